/*
 * Runs a fixed 132 by 176 pixel turn-based game with players, rounds, questions and scores, and
 * keeps all of its state in static fields shared by input handling and drawing. Key callbacks only
 * queue events as shifted key indices. processKeys later drains that queue: it updates the key
 * state table, feeds multi-tap text entry, and moves the round flow by writing nextScreenState.
 * Drawing happens only through requestFrame, which flags a wanted frame so that paint renders the
 * loading, text entry, menu or game view picked by those same flags and by screenState.
 * refreshState uses that path to show a loading frame synchronously, waiting until paint reports
 * that it has finished.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every method reads and writes the same fields. The single instance is
 * kept so that static code such as refreshState can call requestFrame on it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] shortTables;
    private static boolean stateFlag = false;
    private static int[] intValues = new int[51];
    private static int[] intTable;
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Reset to -1 at the start of every paint call, whether or not that call draws anything.
     */
    private static int cachedStyle = -1;
    private static Graphics bufferGraphics = null;
    private static int tickCount;
    private static int posX;
    private static int posY;
    private static int areaWidth;
    private static int areaHeight;
    private static int currentTime;
    private static int gameTime;
    private static int frameDelta;
    private static boolean textChanged;
    private static boolean redrawNeeded;
    private static int menuCursor;
    private static int menuOffset;
    private static int menuSize;
    private static int menuSelection;
    /**
     * A flat table of key indices. A group value with 65536 or more selects a run of entries from
     * it; isGroupPressed shows the encoding.
     */
    private static short[] keyGroups;
    private static boolean fontsLoaded;
    private static boolean showLoadingOverlay;
    private static int dotCounter;
    /**
     * Indexed by fixed ids, such as 17 for the loading caption, so every id used must be below
     * 1354.
     */
    private static String[] texts = new String[1354];
    /**
     * Pending key events in arrival order, each already shifted into 0 to 187. keyQueuePressed
     * tells whether the entry at the same position is a press or a release.
     */
    private static int[] keyQueue = new int[20];
    /**
     * One flag per shifted key index. The 188 slots match the key codes keyReleased accepts, -63
     * to 124.
     */
    private static boolean[] keyStates = new boolean[188];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEventPending;
    private static Graphics canvasGraphics;
    /**
     * Set only by requestFrame and cleared by paint, so a repaint the platform starts on its own
     * draws nothing.
     */
    private static boolean repaintRequested = false;
    /**
     * False from requestFrame until paint has finished a frame; refreshState polls it.
     */
    private static boolean paintDone;
    private static boolean gameScreenActive;
    private static boolean loading;
    private static boolean loadingFinished;
    private static GameScreen instance;
    private static int pointerX;
    private static int pointerY;
    private static int eventCount;
    private static boolean softKeysEnabled;
    private static int lastKey;
    private static int keyRepeatCount;
    private static int lastKeyTime;
    private static boolean keyConsumed;
    private static int keyHoldTime;
    private static int keyRepeatDelay;
    private static int buttonCount;
    private static MenuItem[] buttons;
    private static int[] buttonStates;
    private static int selectedButton;
    private static boolean buttonsLocked;
    private static boolean inputBlocked;
    private static boolean frameDrawn;
    /**
     * Fixed point with 10 fractional bits: paint passes scrollPosition >> 10 to drawScrollText, so
     * 3072 becomes 3.
     */
    private static int scrollPosition;
    /**
     * Bit 1 turns on the option shortcut keys in processKeys.
     */
    private static int optionFlags;
    private static int pageCount;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int textId;
    private static int currentPage;
    private static String inputText;
    private static boolean textInputActive;
    private static int maxInputLength;
    private static int lastInputKey;
    private static int lastInputTime;
    private static int charCycleIndex;
    /**
     * Start offset into keyChars for each digit. The entry at digit + 1 marks where that digit's
     * letters end, so the table needs eleven entries.
     */
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputConfirmed;
    private static String statusMessage;
    private static boolean countdownActive;
    private static String roundTitle;
    private static int pendingMessage;
    private static boolean pauseScreen;
    private static boolean rankingPending;
    private static boolean hasRank;
    private static int scoreRow;
    private static boolean hasKeyboard;
    private static boolean timedOut;
    private static boolean scoreCountStarted;
    private static int scoreRemaining;
    private static int gameMode;
    private static int playerCount;
    private static int currentPlayer;
    private static int roundNumber;
    private static int roundLimit;
    private static boolean answerCorrect;
    private static String[] hints;
    private static int hintIndex;
    private static int pendingTrophy;
    private static String inputDisplay;
    private static ScoreEntry[] players;
    private static boolean gameOver;
    /**
     * screenState values 5 to 10 select the game view. processKeys writes nextScreenState to ask
     * for a change, and any value of 0 or more counts as a pending change.
     */
    private static int screenState;
    private static int nextScreenState;
    /**
     * Time at which the current state began. State 6 moves it back to shorten its countdown, and
     * state 9 resets it after a pause.
     */
    private static int stateStartTime;

    /**
     * Queues a release instead of handling it at once, so all key handling happens together, in
     * arrival order, in processKeys.
     */
    public final void keyReleased(int keyCode) {
        // Rejects codes outside -63 to 124, the only range whose shifted index fits keyStates.
        if (keyCode + 63 >= 188 | keyCode < -63) {
            return;
        }
        keyEventPending = true;
        // With 19 entries used, clearKeyStates is called before appending, and slot 19 of the 20
        // remains for this entry.
        if (keyQueueLength >= 19) {
            clearKeyStates();
        }
        // key codes are shifted by 63 so they index the key state table
        keyQueue[keyQueueLength] = keyCode + 63;
        // false marks a release; processKeys treats entries marked true as presses.
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    /**
     * Drains the key queue in order. A press sets keyStates and then goes to text entry, the
     * option shortcuts, onKeyDown, menu handling or the current game state. A release clears
     * keyStates and may act on the selected soft button.
     */
    private static void processKeys() {
        for (int i = 0; i < keyQueueLength; i++) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                // Marked as held before any handling, so checks made by the handlers below already
                // see this key as down.
                keyStates[key] = true;
                if (textInputActive) {
                    // Key index 1 forgets the last digit, so the next digit tap starts a new
                    // character.
                    if (matchesKey(key, 1)) {
                        lastInputKey = -1;
                    } else {
                        // digit keys cycle through their letters (multi-tap entry)
                        int digit = key - 111;
                        if (digit < 0 || digit > 9) {
                            digit = -1;
                        }
                        if (digit != -1) {
                            // The same digit again within 1000 of currentTime replaces the last
                            // character with that key's next letter. With offsets 3 and 6 for this
                            // digit, taps cycle index 0, 1, 2, and a fourth tap wraps back to 0.
                            if (lastInputKey == digit && currentTime - lastInputTime < 1000) {
                                if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                                    charCycleIndex = 0;
                                }
                                // Removes the character being cycled before its replacement is
                                // appended.
                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                            } else if (lastInputKey != digit || currentTime - lastInputTime >= 1000) {
                                charCycleIndex = 0;
                                if (inputText.length() == maxInputLength) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                            }
                            // Recording the time and the digit is what lets the next tap choose
                            // between cycling and appending.
                            lastInputTime = currentTime;
                            lastInputKey = digit;
                        } else if (matchesKey(key, 196623)) {
                            inputConfirmed = true;
                        } else if (matchesKey(key, 59)) {
                            if (inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                                charCycleIndex = 0;
                                textChanged = true;
                            }
                            lastInputTime = currentTime;
                            lastInputKey = -1;
                        }
                    }
                } else {
                    // With bit 1 of optionFlags set, the two-entry groups 131083 and 131085 pick
                    // option 4 and option 2 and the key goes no further. Any other key falls
                    // through to normal handling.
                    if (optionFlags != 0) {
                        if (optionFlags == 0) {
                            continue;
                        }
                        boolean handled;
                        if ((optionFlags & 1) == 1) {
                            if (matchesKey(key, 131083)) {
                                selectOption(4);
                                handled = true;
                            } else if (matchesKey(key, 131085)) {
                                selectOption(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    // Cleared before onKeyDown, so the menu and game handling below runs unless
                    // keyConsumed is set again during that call.
                    keyConsumed = false;
                    // While inputBlocked is set, the key is not recorded as lastKey and onKeyDown
                    // is skipped, but menu and game handling still see it.
                    if (!inputBlocked) {
                        lastKey = key;
                        // Recording the key and its press time restarts repeat tracking for this
                        // key.
                        keyRepeatCount = 0;
                        lastKeyTime = currentTime;
                        onKeyDown(key);
                    }
                    if (!keyConsumed) {
                        // Outside the game screen every key goes to the menu. Inside it, key index
                        // 59 leaves the game, and any other key depends on screenState.
                        if (!gameScreenActive) {
                            handleMenuKey(key);
                        } else if (matchesKey(key, 59)) {
                            gameScreenActive = false;
                            leaveGameScreen();
                        } else {
                            switch (screenState) {
                                // State 5: the confirm group 196616, three entries from keyGroups
                                // offset 8, starts a question at once in mode 3. In other modes it
                                // moves to state 10 first.
                                case 5:
                                    if (matchesKey(key, 196616)) {
                                        if (gameMode == 3) {
                                            nextScreenState = 6;
                                            startQuestion();
                                            break;
                                        }
                                        nextScreenState = 10;
                                    }
                                    break;
                                case 6:
                                    // During the countdown a skip key moves stateStartTime back.
                                    // Before 3000 have passed it jumps to exactly 3000 elapsed,
                                    // and after that to 8000 elapsed. At 1200 elapsed, for
                                    // example, the first press makes it 3000 and a second makes it
                                    // 8000.
                                    if (countdownActive) {
                                        if (!matchesKey(key, 62) && !matchesKey(key, 196616) && !matchesKey(key, 131076)
                                                && !matchesKey(key, 131078)) {
                                            break;
                                        }
                                        if (gameTime - stateStartTime <= 3000) {
                                            stateStartTime = gameTime - 3000;
                                            break;
                                        }
                                        stateStartTime = gameTime - 8000;
                                        break;
                                    }
                                    // Without a countdown, the same four keys move on to state 7.
                                    if (!matchesKey(key, 62) && !matchesKey(key, 196616) && !matchesKey(key, 131076)
                                            && !matchesKey(key, 131078)) {
                                        break;
                                    }
                                    nextScreenState = 7;
                                    break;
                                case 7:
                                    handleKey(key);
                                    break;
                                case 8:
                                    // State 8 on confirm: a pending trophy is shown in a text box
                                    // and the turn does not advance. Each confirm therefore shows
                                    // one more trophy for as long as takePendingTrophy returns 0
                                    // or more.
                                    if (matchesKey(key, 196616)) {
                                        pendingTrophy = takePendingTrophy();
                                        hasRank = pendingTrophy >= 0;
                                        if (hasRank) {
                                            // The fourth argument is the same frame top used by
                                            // the question view: 36 outside mode 3. The sixth
                                            // argument is 176 minus that top minus 15, which is
                                            // 125 when the top is 36.
                                            showTextBox(32769, new StringBuffer().append('\u0019').append(3024).append(":\n").append('\u0013').append("6:").append(texts[getDigitFrame(pendingTrophy)]).append("\n").append('\u0013').append("8:").append(texts[getDigitAltFrame(pendingTrophy)]).toString(), 16,
                                                    gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36, 96,
                                                    176 - (gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36) - 15, 7, 7, 12, true);
                                            setScrollTarget(-1, true);
                                        } else {
                                            setScrollTarget(0, true);
                                        }
                                        if (!hasRank) {
                                            // Outside mode 3, a wrong answer shows the current
                                            // hint once. hasKeyboard stops it from showing again,
                                            // so the next confirm advances the turn.
                                            if (gameMode != 3 && !answerCorrect && !hasKeyboard) {
                                                hasKeyboard = true;
                                                showTextBox(32769, new StringBuffer().append(texts[96]).append(": \n").append('\u0013').append(20).append(':').append(hints[hintIndex]).toString(), 11,
                                                        (gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36) + 2, 110,
                                                        117 - computeStatusWidth(32773) - 2 - 4, 7, 0, 0, true);
                                                setScrollTarget(-1, true);
                                                break;
                                            }
                                            boolean nextTurn;
                                            // In mode 3 the game ends once the first player's
                                            // remaining count is 0 or below.
                                            if (gameMode == 3 && players[0].remaining <= 0) {
                                                nextTurn = false;
                                            } else if (++currentPlayer >= playerCount) {
                                                roundNumber++;
                                                // Mode 3 awards trophy 2 from round 9 and trophy 5
                                                // from round 29. Both calls are made again on every
                                                // later wrap.
                                                if (gameMode == 3) {
                                                    if (roundNumber >= 9) {
                                                        awardTrophy(2);
                                                    }
                                                    if (roundNumber >= 29) {
                                                        awardTrophy(5);
                                                    }
                                                }
                                                currentPlayer = 0;
                                                // Other modes end when roundNumber reaches
                                                // roundLimit. Otherwise drawNewGame and saveGame run
                                                // before play continues.
                                                if (gameMode != 3 && roundNumber >= roundLimit) {
                                                    nextTurn = false;
                                                } else {
                                                    drawNewGame();
                                                    saveGame();
                                                    nextTurn = true;
                                                }
                                            } else {
                                                // In the middle of a round, only saveGame runs
                                                // before the next player's turn.
                                                saveGame();
                                                nextTurn = true;
                                            }
                                            if (nextTurn) {
                                                // Outside mode 3, the start of every fifth round (5,
                                                // 10 and so on) passes through state 9 instead of
                                                // state 5.
                                                if (gameMode != 3 && currentPlayer == 0 && roundNumber % 5 == 0 && roundNumber > 0) {
                                                    nextScreenState = 9;
                                                    break;
                                                }
                                                nextScreenState = 5;
                                                break;
                                            }
                                            // A finished game also goes to state 9, where gameOver
                                            // is set later.
                                            nextScreenState = 9;
                                        }
                                    }
                                    break;
                                case 9:
                                    // State 9 on confirm clears one layer per press: first the
                                    // ranking, then the pause screen, then any pending message.
                                    // Only when none is left does it end the game or return to
                                    // state 5.
                                    if (matchesKey(key, 196616)) {
                                        if (rankingPending) {
                                            rankingPending = false;
                                            drawRankList();
                                            break;
                                        }
                                        if (pauseScreen) {
                                            pauseScreen = false;
                                            // Restarts the timing of this state once the pause is
                                            // dismissed.
                                            stateStartTime = currentTime;
                                            break;
                                        }
                                        if (pendingMessage < 0) {
                                            if (roundNumber >= roundLimit) {
                                                gameOver = true;
                                                break;
                                            }
                                            nextScreenState = 5;
                                            break;
                                        }
                                        pendingMessage = -1;
                                    }
                                    break;
                                case 10:
                                    if (matchesKey(key, 196616)) {
                                        startQuestion();
                                        nextScreenState = 6;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Called only while a state change is pending (nextScreenState 0 or
                            // more); with -1 the held keys are left as they are.
                            if (nextScreenState >= 0) {
                                clearKeyStates();
                            }
                        }
                    }
                }
            } else if (keyStates[key]) {
                keyStates[key] = false;
                if (!textInputActive) {
                    keyConsumed = false;
                    // Soft button actions fire on release, and only while input and buttons are
                    // unlocked, at least one button exists and soft keys are enabled.
                    if (!inputBlocked && (!buttonsLocked && buttonCount > 0)) {
                        if (softKeysEnabled) {
                            if (selectedButton != -1) {
                                // Confirm sends action 0 for the selected button. Buttons of type
                                // 1 also take the two-entry groups 131076 and 131078 as actions 1
                                // and 2.
                                if (matchesKey(key, 196616)) {
                                    addTriple(selectedButton, 0, 1);
                                } else if (selectedButton != -1 && buttons[selectedButton].type == 1) {
                                    if (matchesKey(key, 131076)) {
                                        addTriple(selectedButton, 1, 1);
                                    } else if (matchesKey(key, 131078)) {
                                        addTriple(selectedButton, 2, 1);
                                    }
                                }
                            }
                        }
                    }
                    if ((!keyConsumed || selectedButton == -1) && gameScreenActive) {
                        // The same pending-change rule as for presses, applied on the game screen
                        // after a release.
                        if (nextScreenState >= 0) {
                            clearKeyStates();
                        }
                    }
                }
            }
        }
        // Reached after every entry, including those skipped with continue, so no event is
        // processed twice.
        keyQueueLength = 0;
    }

    // values from 65536 up encode a group: count in the high half, offset into keyGroups in the low half
    private static boolean isGroupPressed(int i1) {
        // For example, 196616 checks three entries, keyGroups[8] to keyGroups[10]. (char) -1 is
        // 65535, the mask for the low half.
        if (i1 >= 65536) {
            for (int i2 = 0; i2 < i1 >> 16; i2++) {
                short i3 = keyGroups[(i1 & (char) -1) + i2];
                // Entries of 188 or above cannot be key indices and are skipped.
                if (i3 < 188 && keyStates[i3]) {
                    return true;
                }
            }
            return false;
        }
        // Plain values below 188 are read directly. Larger values below 65536 never count as
        // pressed.
        if (i1 < 188) {
            return keyStates[i1];
        }
        return false;
    }

    /**
     * Uses the same group encoding as isGroupPressed, but compares one key index instead of
     * reading held state. Values below 65536 must equal keyCode exactly.
     */
    private static boolean matchesKey(int keyCode, int mask) {
        if (mask < 65536) {
            return keyCode == mask;
        }
        for (int i = 0; i < mask >> 16; i++) {
            if (keyGroups[(mask & (char) -1) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a frame as wanted, then blocks in serviceRepaints while the pending paint is handled.
     * paint draws only when repaintRequested is set.
     */
    private void requestFrame() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one requested frame, choosing in this order: loading screen, text entry, menu, then
     * the game view for screenState. drawOverlay always comes last, and paintDone is set only
     * after it.
     */
    public final synchronized void paint(Graphics graphics) {
        cachedStyle = -1;
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        // The helpers draw through canvasGraphics, so it must be set before any of them runs.
        canvasGraphics = graphics;
        frameDrawn = false;
        if (loading) {
            // The overlay variant draws a box over what is already on screen. It appears once per
            // request, because showLoadingOverlay is cleared afterwards.
            if (showLoadingOverlay) {
                String captionBuf = texts[17];
                // Appends one to three dots that cycle with dotCounter: 0 gives one dot, 1 gives
                // two, 2 gives three and 3 gives one again.
                for (int i = 0; i < 1 + dotCounter % 3; i++) {
                    captionBuf = new StringBuffer().append(captionBuf).append('.').toString();
                }
                dotCounter++;
                // The width is measured with three dots so the box keeps its size while the dot
                // count changes. A caption 40 wide gives minimum 40 + 10 = 50, a box from x 41 to
                // 91 around the centre 66.
                int captionWidth = measureTextWidth(0, new StringBuffer().append(texts[17]).append("...").toString());
                int minimum = captionWidth + (captionWidth >> 2);
                int hA = smallBoldFont.getHeight();
                // The box is two font heights tall and starts one and a half heights above y 88.
                int overlayY = 88 - (hA >> 1) - hA;
                canvasGraphics.setColor(0);
                // This first fill is shifted 1 left and 2 down, so it lies under the main box as a
                // shadow offset.
                canvasGraphics.fillRect(66 - (minimum >> 1) - 1, overlayY + 2, minimum, hA << 1);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(66 - (minimum >> 1), overlayY, minimum, hA << 1);
                canvasGraphics.setColor(15396848);
                canvasGraphics.drawRect(66 - (minimum >> 1), overlayY, minimum, hA << 1);
                drawText(0, captionBuf, 66 - (measureTextWidth(0, new StringBuffer().append(texts[17]).append("...").toString()) >> 1), 88, 36);
                showLoadingOverlay = false;
            } else {
                // Full loading screen: three markers 14 pixels apart appear one by one.
                drawBox(0, 0, 132, 176);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 132, 176);
                // currentTime >> 10 steps once every 1024 units, so splashFrame counts 0 to 3 and
                // that many markers are shown.
                int splashFrame = (currentTime >> 10) % 4;
                // Without loaded fonts, 7 by 7 red squares are drawn instead of the text and rows.
                if (fontsLoaded) {
                    drawText(32773, texts[17], 66, 88, 33);
                    if (splashFrame > 0) {
                        drawRow(0, 52, 88, 17, 0);
                    }
                    if (splashFrame > 1) {
                        drawRow(0, 66, 88, 17, 0);
                    }
                    if (splashFrame > 2) {
                        drawRow(0, 80, 88, 17, 0);
                    }
                } else {
                    canvasGraphics.setColor(0xff0000);
                    if (splashFrame > 0) {
                        canvasGraphics.fillRect(52, 88, 7, 7);
                    }
                    if (splashFrame > 1) {
                        canvasGraphics.fillRect(66, 88, 7, 7);
                    }
                    if (splashFrame > 2) {
                        canvasGraphics.fillRect(80, 88, 7, 7);
                    }
                }
            }
        } else if (textInputActive) {
            // The trailing underscore marks the cursor at the end of the text.
            inputDisplay = new StringBuffer().append(inputText).append('_').toString();
            drawInputBackground();
            drawInputScreen();
        } else if (!gameScreenActive) {
            drawMenuScreen();
        } else {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 132, 176);
            canvasGraphics.setColor(0xffffff);
            switch (screenState) {
                case 5:
                    // Player panels rely on fall-through. With 4 players, panel 3 is drawn, then
                    // panels 2, 1 and 0; 3 players start at panel 2; 2 players draw panels 1 and
                    // 0. A single player gets the background instead.
                    switch (playerCount) {
                        case 1:
                            drawBackground();
                            break;
                        case 4:
                            drawPlayerPanel(3, 103, 129, 36);
                        case 3:
                            drawPlayerPanel(2, 0, 129, 40);
                        case 2:
                            drawPlayerPanel(1, 103, 0, 20);
                            drawPlayerPanel(0, 0, 0, 24);
                            break;
                        default:
                            break;
                    }
                    if (gameMode == 3) {
                        drawMessage(statusMessage, 66, 88);
                    } else {
                        drawMessage(texts[98], 66, 80);
                    }
                    drawSoftKeys(3, 55);
                    break;
                case 6: {
                    drawBackground();
                    // The frame top is 36, except in mode 3, where it is twice
                    // computeStatusWidth(0) plus 14. Its height is 117 minus
                    // computeStatusWidth(32773).
                    int itemY = gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36;
                    if (gameMode == 3) {
                        itemY = (computeStatusWidth(0) << 1) + 2 + 12;
                    }
                    drawFrame(11, itemY, 110, 117 - computeStatusWidth(32773));
                    // Shifting by 10 drops the fractional bits of scrollPosition.
                    drawScrollText(textId, textX, textY, scrollPosition >> 10);
                    boolean canLeft = false;
                    // The left arrow shows when there is an earlier page or the text is scrolled;
                    // the right arrow shows only when a later page exists.
                    if (currentPage > 0 || scrollPosition > 0) {
                        canLeft = true;
                    }
                    boolean canRight = false;
                    if (currentPage < pageCount - 1) {
                        canRight = true;
                    }
                    drawScrollArrows(canLeft, canRight);
                    // Row 3 is drawn at x 127 plus the selection offset, vertically centred on the
                    // question frame.
                    drawRow(3, 127 + getSelectionOffset(), (gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36) + (117 - computeStatusWidth(32773)) / 2, 3, 0);
                    drawOptions();
                    drawSoftKeys(3, 55);
                    break;
                }
                case 7: {
                    drawBackground();
                    int itemY = gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36;
                    if (gameMode == 3) {
                        itemY = (computeStatusWidth(0) << 1) + 2 + 12;
                    }
                    drawFrame(11, itemY, 110, 117 - computeStatusWidth(32773));
                    drawScrollText(textId, textX, textY, scrollPosition >> 10);
                    boolean canLeft = false;
                    if (currentPage > 0 || scrollPosition > 0) {
                        canLeft = true;
                    }
                    boolean canRight = false;
                    if (currentPage < pageCount - 1) {
                        canRight = true;
                    }
                    drawScrollArrows(canLeft, canRight);
                    // Same layout as state 6, but row 2 is drawn on the left, at x 5 plus the
                    // selection offset.
                    drawRow(2, 5 + getSelectionOffset(), (gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36) + (117 - computeStatusWidth(32773)) / 2, 3, 0);
                    drawOptions();
                    drawSoftKeys(3, 55);
                    break;
                }
                case 8:
                    drawBackground();
                    // State 8 shows the trophy box when a trophy is pending, otherwise the hint
                    // box, otherwise the result message with the score count.
                    if (hasRank) {
                        drawFrame(boxX, boxY, boxWidth, boxHeight);
                        drawScrollText(textId, textX, textY, scrollPosition >> 10);
                        boolean canLeft = false;
                        if (currentPage > 0 || scrollPosition > 0) {
                            canLeft = true;
                        }
                        boolean canRight = false;
                        if (currentPage < pageCount - 1) {
                            canRight = true;
                        }
                        drawScrollArrows(canLeft, canRight);
                    } else if (hasKeyboard) {
                        drawFrame(11, gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36, 110, 117 - computeStatusWidth(32773));
                        drawScrollText(textId, textX, textY, scrollPosition >> 10);
                        boolean canLeft = false;
                        if (currentPage > 0 || scrollPosition > 0) {
                            canLeft = true;
                        }
                        boolean canRight = false;
                        if (currentPage < pageCount - 1) {
                            canRight = true;
                        }
                        drawScrollArrows(canLeft, canRight);
                    } else {
                        if (!timedOut) {
                            drawMessage(answerCorrect ? texts[93] : texts[94], 66, 88);
                        } else {
                            drawMessage(texts[103], 66, 88);
                        }
                        // count the awarded points into the current player's score
                        if (currentTime > stateStartTime + 500 && answerCorrect) {
                            if (!scoreCountStarted) {
                                scoreCountStarted = true;
                            }
                            if (scoreRemaining > 0) {
                                scoreRemaining -= 3 * frameDelta;
                            } else {
                                scoreRemaining = 0;
                            }
                            players[currentPlayer].label = new StringBuffer().append(players[currentPlayer].base - scoreRemaining).toString();
                        }
                        drawScoreCount(scoreRow, scoreRemaining);
                    }
                    drawSoftKeys(3, 55);
                    break;
                case 9: {
                    // State 9 draws the ranking text box, the pause message, or the results text.
                    // The results title switches to texts[92] once roundNumber reaches roundLimit.
                    if (rankingPending) {
                        drawFrame(11, gameMode == 3 ? (computeStatusWidth(0) << 1) + 2 + 12 : 36, 110, 117 - computeStatusWidth(32773));
                        drawScrollText(textId, textX, textY, scrollPosition >> 10);
                        boolean canLeft = false;
                        if (currentPage > 0 || scrollPosition > 0) {
                            canLeft = true;
                        }
                        boolean canRight = false;
                        if (currentPage < pageCount - 1) {
                            canRight = true;
                        }
                        drawScrollArrows(canLeft, canRight);
                        drawSoftKeys(3, -1);
                        drawSoftKeys(3, 55);
                        break;
                    }
                    if (pauseScreen) {
                        drawMessage(texts[100], 66, 88);
                        drawSoftKeys(3, 55);
                        break;
                    }
                    drawScrollText(textId, textX, textY, scrollPosition >> 10);
                    if (roundNumber >= roundLimit) {
                        drawText(32771, texts[92], 66, 2, 17);
                    } else {
                        drawText(32771, roundTitle, 66, 2, 17);
                    }
                    boolean canLeft = false;
                    if (currentPage > 0 || scrollPosition > 0) {
                        canLeft = true;
                    }
                    boolean canRight = false;
                    if (currentPage < pageCount - 1) {
                        canRight = true;
                    }
                    drawScrollArrows(canLeft, canRight);
                    drawSoftKeys(3, 55);
                    break;
                }
                case 10:
                    drawBackground();
                    drawMessage(statusMessage, 66, 88);
                    drawSoftKeys(3, 55);
                    break;
                default:
                    break;
            }
        }
        // Drawn on every requested frame, after whichever view was chosen.
        drawOverlay();
        // Set last, so refreshState stops waiting only after the whole frame, overlay included, is
        // drawn.
        paintDone = true;
    }

    /**
     * Shows a loading frame synchronously. It does nothing unless the last requested frame has
     * finished; otherwise it sets loading, requests a frame and yields until paint marks it done,
     * then clears loading again.
     */
    private static void refreshState() {
        if (!paintDone) {
            return;
        }
        loadingFinished = false;
        loading = true;
        // instance must already be set, because this static method draws through it.
        instance.requestFrame();
        // Polls paintDone after requestFrame returns, yielding each time so other threads can run,
        // until the frame is drawn.
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!paintDone);
        // Cleared only after the loading frame is drawn, so later paints go back to the normal
        // views.
        loading = false;
    }
}
