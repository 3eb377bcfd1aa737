/*
 * Runs the game's single worker thread. It loads a packed resource table, then either restores a
 * saved session or starts a fresh one, and loops polling keys, driving either a stack-based menu
 * or the in-game state machine, and repainting. All state is static and shared between this loop
 * and the key and paint callbacks; the instance is used only to repaint and to inject one
 * synthetic key press. Menu pages, items and their behaviour come from the menuData short table:
 * pushMenu and popState move along a page stack, loadLevel rebuilds the items, and handleKeyPress
 * sends keys to applyAction, which may first raise a confirmation box through checkAction. In
 * play, a transition requested through nextState is applied at most once per pass, running exit
 * work for the old gameState and entry work for the new one before the per-state update.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] shortTables;
    private static boolean started = false;
    private static byte[] dataBuffer = new byte[6801];
    private static int[] values = new int[51];
    private static int originX;
    private static int originY;
    private static int[] colors;
    /**
     * MIDP Font.getFont(face, style, size): face 64 is proportional, style 1 is bold, size 8 is
     * small and size 0 is medium; the plain font below uses system face 0 and plain style 0.
     */
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Graphics graphics = null;
    private static int frameCounter;
    private static int tickCount;
    private static int lastTick;
    private static int frameDelta;
    /**
     * Clock for key repeat, cursor highlight timing, scroll animation and most state start times;
     * run sets it to 0 when it builds a fresh session.
     */
    private static int gameTime;
    private static int realTime;
    /**
     * Text boxes scroll by scrollUnit * 48 per held key in the main loop.
     */
    private static int scrollUnit;
    private static boolean cursorMoved;
    private static int cursorMoveTime;
    private static boolean fullRedraw;
    private static int pauseTime;
    private static int pauseStart;
    private static int shakeX;
    private static int shakeY;
    private static int startTime;
    private static int[] clipRect = new int[4];
    /**
     * Five persisted option bytes loaded from the "ropt" record. Menu actions of kind 4 toggle
     * options[target], so their targets must be 0..4. A nonzero options[4] is a one-shot flag that
     * enterMenu consumes by running command 13.
     */
    private static byte[] options;
    private static byte[] resourceFlags;
    /**
     * 307 shorts read from resource "i". menuData[188 + page] gives a page's entry offset, and the
     * page record starts at menuData[123 + entry]. Each action a has a four-short record at 203 +
     * a * 4 holding kind, target (also used as the confirm flag), state and label string index.
     * State 0 is selectable, 2 is hidden and any other value is listed but skipped by the cursor.
     */
    private static short[] menuData;
    private static int[] resourceOffsets;
    private static boolean loaded;
    private static boolean justLoaded;
    private static boolean flagsLocked;
    private static DataInputStream input;
    private static String[] strings = new String[1354];
    private static int loadProgress = 0;
    /**
     * Paint handshake: the main loop clears repaintRequested and yields until paintDone is true
     * and no new repaint request arrived during the wait.
     */
    private static boolean repaintRequested;
    private static boolean soundPlaying = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream outBuffer;
    private static ByteArrayInputStream inBuffer;
    private static boolean gameStarted;
    private static boolean playing;
    private static boolean keyBlocked;
    /**
     * While true, the main loop does no work and only sleeps 100 ms per pass.
     */
    public static boolean suspended;
    private static boolean needsRepaint;
    private static ScreenManager midlet;
    /**
     * The worker runs only while this is non-null; stop clears it and run returns at its next
     * check.
     */
    public static Thread thread;
    private static GameScreen instance;
    /**
     * Consumed at the start of the next unsuspended pass, which leaves play and enters the menu.
     */
    private static boolean menuRequested = false;
    private static int lastWakeTime;
    /**
     * Monitor for the idle wait. Waking the worker early requires a notify on this object.
     */
    private static Object sleepLock = new Object();
    private static boolean idle;
    /**
     * Set by action 8. It makes handleState return false, which hands control from the menu to
     * play.
     */
    private static boolean leaveMenu;
    private static boolean splashActive;
    private static boolean confirmActive;
    private static boolean splashKeySent;
    private static boolean menuInitialized;
    /**
     * Action deferred behind a confirmation box and replayed when action 11 runs.
     */
    private static int pendingAction;
    private static String confirmText;
    /**
     * Page ids and saved cursors per menu depth. Six slots limit nesting to depth 5.
     */
    private static int[] menuStack = new int[6];
    private static int[] cursorStack = new int[6];
    /**
     * Action ids of the currently listed rows, at most eight per page.
     */
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int cursor;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int scrollTop;
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleRows;
    private static int confirmCursor;
    private static boolean panelsDirty;
    private static Panel[] panels;
    private static int panelCount;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Key being auto-repeated and the time base for its repeats; the loop clears heldKey once the
     * key is released.
     */
    private static int heldKey;
    private static int repeatCount;
    private static int repeatTime;
    private static int statusX;
    private static int statusY;
    private static int widgetCount;
    private static Widget[] widgets;
    private static int[] widgetOrder;
    private static int focusedWidget;
    private static boolean widgetsLocked;
    private static boolean widgetsChanged;
    private static boolean focusPending;
    private static int previousWidget;
    /**
     * View offset added to widget positions. viewX/viewY hold the scroll target, and
     * scrollStartX/Y/Time record where and when the current animated scroll began.
     */
    private static int viewX;
    private static int viewY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStartTime;
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;
    private static boolean autoScroll;
    private static int scrollMargin;
    private static int scrollDuration;
    private static int currentRecord;
    private static int[] cachedValues;
    private static int textScroll;
    private static int textRow;
    private static int textColumn;
    private static int boxFlags;
    private static int savedBoxFlags;
    private static int pendingBoxFlags;
    private static String statusText;
    private static short[] lineStarts = new short[400];
    private static short[] lineWidths = new short[80];
    private static int lineCount;
    private static int boxX;
    private static int confirmLineCount;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static String boxText;
    private static boolean boxScrollable;
    private static int topLine;
    private static boolean overlayShown;
    private static String levelTitle;
    private static boolean waitingIntro;
    private static int resultStep;
    private static int resultTimer;
    private static int[] resultOrder;
    private static boolean choiceMade;
    private static int creditsLeft;
    private static boolean choiceConfirmed;
    private static boolean noCredits;
    private static boolean choiceAnimating;
    private static int choiceValue;
    private static String[] textLines;
    private static int gameMode;
    private static int playerCount;
    private static int levelIndex;
    private static boolean tutorialShown;
    private static String[] playerNames;
    private static int credits;
    private static boolean[] trophies;
    private static boolean[] newTrophies;
    private static boolean redrawBackground;
    private static boolean textEditing;
    private static int menuAnimX;
    private static int menuAnimY;
    private static PlayerSlot[] players;
    private static boolean quitToMenu;
    /**
     * nextState is -1 when no transition is pending; otherwise the main loop moves gameState to it
     * on the next pass.
     */
    private static int gameState;
    private static int nextState;
    private static int stateStartTime;
    private static boolean savedGameLoaded;
    private static int[] levelList;
    private static int sessionStart;
    private static int progress;
    private static int[] history;
    private static int resumeCount;
    private static int[] selectedIndices;
    private static int round;

    /**
     * Loads the resource tables, builds session state if it is not yet loaded, then runs the main
     * loop until thread becomes null or the worker is suspended and thread is cleared.
     */
    public final void run() {
        loaded = false;
        currentRecord = -1;
        paintDone = true;
        boxFlags = 0;
        setCommands(0, 0);
        textScroll = 0;
        textColumn = 0;
        textRow = 0;
        statusText = null;
        try {
            // The reads below must follow the resource layout exactly: 53 flag bytes, then 307
            // shorts, then 67 ints. Any IOException is swallowed, so a short or missing resource
            // leaves the tables partly filled and execution goes on.
            openResource("i", 0L);
            resourceFlags = new byte[53];
            readBytes(0, 53, resourceFlags);
            menuData = new short[307];
            for (int idx = 0; idx < 307; idx++) {
                menuData[idx] = input.readShort();
            }
            resourceOffsets = new int[67];
            for (int idx = 0; idx < 67; idx++) {
                resourceOffsets[idx] = input.readInt();
            }
            loadResources();
        } catch (IOException e) {}
        // Session setup runs only while loaded is false; it sets loaded to true at its end.
        if (!loaded) {
            startTime = (int) System.currentTimeMillis();
            gameTime = 0;
            pauseTime = 0;
            pauseStart = 0;
            clearInput();
            // A missing record or one whose length is not exactly 5 is replaced by five zero
            // bytes.
            if ((options = loadRecord("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int idx = 0; idx < 5; idx++) {
                    options[idx] = 0;
                }
            }
            widgets = new Widget[20];
            widgetOrder = new int[20];
            widgetCount = 0;
            focusedWidget = -1;
            previousWidget = -1;
            widgetsChanged = false;
            widgetsLocked = false;
            panelsDirty = false;
            panels = new Panel[10];
            panelCount = 0;
            resetPanels(true);
            splashActive = true;
            pendingMenu = -1;
            splashKeySent = false;
            menuInitialized = false;
            menuTitle = -1;
            resumeMenu = -1;
            confirmActive = false;
            sessionStart = gameTime;
            textEditing = false;
            progress = 0;
            tutorialShown = false;
            gameMode = 1;
            playerCount = 2;
            savedGameLoaded = false;
            // Four player slots always exist, whatever playerCount is; slot holds each slot's own
            // index.
            players = new PlayerSlot[4];
            for (int idx = 0; idx < 4; idx++) {
                players[idx] = new PlayerSlot();
                players[idx].name = "";
                players[idx].label = "";
                players[idx].score = 0;
                players[idx].slot = idx;
                players[idx].rank = 0;
            }
            playerNames = new String[4];
            for (int idx = 0; idx < 4; idx++) {
                playerNames[idx] = "";
            }
            trophies = new boolean[10];
            newTrophies = new boolean[10];
            for (int idx = 0; idx < 10; idx++) {
                newTrophies[idx] = false;
            }
            initNames();
            setLevelList(levelList = new int[0]);
            textLines = null;
            selectedIndices = new int[5];
            for (int idx = 0; idx < selectedIndices.length; idx++) {
                selectedIndices[idx] = -1;
            }
            history = new int[250];
            // savedGameLoaded is cleared above, so the restore branch runs only if one of the
            // calls in between sets it.
            if (!savedGameLoaded) {
                // The loop below calls advanceRandom (nextRandom() & 0x7fff) + 1 times, 1 to
                // 32768, because it counts down to zero inclusive.
                round = 1;
                // advance the random generator a random number of steps
                for (int steps = nextRandom() & 0x7fff; steps >= 0; steps--) {
                    advanceRandom();
                }
                resetProgress();
            } else {
                restoreGame();
                resumeCount++;
            }
            setScreen(0);
            loaded = true;
            setPhase(0);
            justLoaded = true;
        }
        // These flags are reset on every start of run, even when the session was already loaded,
        // so the worker always starts in the menu.
        gameStarted = false;
        playing = false;
        keyBlocked = false;
        needsRepaint = false;
        overlayShown = false;
        flagsLocked = false;
        suspended = false;
        enterMenu();
        requestRedraw();
        // One pass per iteration: pending menu request, input, text box scrolling, widget
        // auto-scroll, key repeat, menu or game update, tick, repaint and an optional idle wait.
        // The labelled continue restarts the outer loop; the inner do-while repeats only while
        // suspended.
        mainLoop: while (true) {
            if (thread == null) {
                return;
            }
            idle = false;
            do {
                if (!suspended) {
                    if (menuRequested) {
                        playing = false;
                        enterMenu();
                        menuRequested = false;
                    }
                    pollKeys();
                    processInput();
                    if (thread == null) {
                        return;
                    }
                    // Bit 0 of boxFlags lets key codes 131083 and 131085 scroll the open text box,
                    // but only when no scroll is already running and there is text in that
                    // direction.
                    if (boxFlags != 0 && (boxFlags & 1) != 0) {
                        if (isKeyDown(131083) && !isScrolling() && (topLine > 0 || textScroll > 0)) {
                            scrollBy(-scrollUnit * 48);
                        }
                        if (isKeyDown(131085) && !isScrolling() && topLine < lineCount - 1) {
                            scrollBy(scrollUnit * 48);
                        }
                    }
                    if (overlayShown) {
                        needsRepaint = true;
                    } else {
                        if (focusPending) {
                            focusWidget(-1);
                        }
                        // keep the focused widget inside the viewport
                        if (autoScroll && focusedWidget != -1 && !widgets[focusedWidget].fixed) {
                            int focused = focusedWidget;
                            int left = widgetX(focused) + viewX;
                            int top = widgetY(focused) + viewY;
                            int width = widgets[focused].width;
                            int height = widgets[focused].height;
                            int dx = 0;
                            int dy = 0;
                            // Example: viewport 0..132, widget at left 120 with width 20, margin 4
                            // gives dx = 132 - 120 - 20 - 4 = -12. The left and top tests run
                            // after the right and bottom ones, so a widget larger than the
                            // viewport ends up aligned by its left or top edge.
                            if (left + width + scrollMargin > viewportX + viewportWidth) {
                                dx = viewportX + viewportWidth - left - width - scrollMargin;
                            }
                            if (top + height + scrollMargin > viewportY + viewportHeight) {
                                dy = viewportY + viewportHeight - top - height - scrollMargin;
                            }
                            if (left - scrollMargin < viewportX) {
                                dx = viewportX - left + scrollMargin;
                            }
                            if (top - scrollMargin < viewportY) {
                                dy = viewportY - top + scrollMargin;
                            }
                            int newX = viewX + dx;
                            int newY = viewY + dy;
                            int clampedX = clampViewX(newX);
                            int clampedY = clampViewY(newY);
                            // A new 400 ms scroll starts from currentViewX()/currentViewY() rather
                            // than the old target, and begins only when clamping leaves a real
                            // change.
                            if (clampedX != viewX || clampedY != viewY) {
                                scrollDuration = 400;
                                scrollStartX = currentViewX();
                                scrollStartY = currentViewY();
                                viewX = clampedX;
                                viewY = clampedY;
                                scrollStartTime = gameTime;
                            }
                        }
                        if (!isKeyDown(heldKey)) {
                            heldKey = 0;
                        } else {
                            // key repeat: first after 400 ms, then every 100 ms
                            for (int held = gameTime - repeatTime; held > 400 && repeatCount < 1 || held > 100 && repeatCount >= 1; held = gameTime - repeatTime) {
                                repeatKey(heldKey);
                                if (repeatCount < 1) {
                                    repeatTime += 400;
                                } else {
                                    repeatTime += 100;
                                }
                                repeatCount++;
                            }
                        }
                    }
                    if (playing) {
                        int running;
                        if (quitToMenu) {
                            running = 0;
                        } else {
                            // Exit work for the state being left runs first, then entry work for
                            // nextState, and only then does gameState change, so entry code still
                            // sees the old gameState.
                            if (nextState >= 0) {
                                switch (gameState) {
                                    case 6:
                                        setBoxFlags(0, true);
                                        break;
                                    case 7:
                                        setBoxFlags(0, true);
                                        break;
                                    case 9:
                                        // Leaving state 9 drops the result ordering and snaps
                                        // every active player's displayed score to the real score.
                                        resultOrder = null;
                                        for (int idx = 0; idx < playerCount; idx++) {
                                            players[idx].displayScore = players[idx].score;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (nextState) {
                                    case 5:
                                        startLevel();
                                        break;
                                    case 6:
                                        waitingIntro = false;
                                        if (false != false) {
                                            openTextBox(32769, strings[97], 11, (gameMode == 3 ? (lineHeight(0) << 1) + 2 + 12 : 36) + 2, 110,
                                                    117 - lineHeight(32773) - 2 - 4, 7, 0, 0, true);
                                            setBoxFlags(-1, true);
                                        } else {
                                            beginPlay();
                                        }
                                        stateStartTime = realTime;
                                        break;
                                    case 7:
                                        showResults();
                                        resultStep = 0;
                                        resultTimer = 0;
                                        redrawBackground = false;
                                        prepareResults();
                                        break;
                                    case 8:
                                        {
                                            choiceMade = false;
                                            // The choice state copies credits and flags noCredits
                                            // when credits is zero or negative, before picking its
                                            // value.
                                            creditsLeft = credits;
                                            choiceConfirmed = false;
                                            boolean none = false;
                                            if (credits <= 0) {
                                                none = true;
                                            }
                                            noCredits = none;
                                            choiceAnimating = false;
                                            choiceValue = pickChoice();
                                            break;
                                        }
                                    case 9:
                                        showStandings();
                                        break;
                                    case 10:
                                        // Replaces token 1 of strings[99] with the 1-based level
                                        // number: levelIndex 0 shows "1".
                                        levelTitle = replaceToken(strings[99], new StringBuffer().append(levelIndex + 1).toString(), 1);
                                        break;
                                    default:
                                        break;
                                }
                                stateStartTime = gameTime;
                                gameState = nextState;
                                nextState = -1;
                                requestRedraw();
                            }
                            // Per-state update runs every pass while playing, including the pass
                            // that entered the state.
                            switch (gameState) {
                                case 6:
                                    if (waitingIntro) {
                                        // After 8000 ms of realTime past stateStartTime the intro
                                        // wait ends and play begins without any input.
                                        if (realTime - stateStartTime >= 8000) {
                                            waitingIntro = false;
                                            beginPlay();
                                        }
                                        break;
                                    }
                                    updatePlay();
                                    // The level-over check only requests state 7; the switch
                                    // happens at the start of the next pass.
                                    if (isLevelOver()) {
                                        nextState = 7;
                                    }
                                    break;
                                case 7:
                                    updateResults();
                                    break;
                                case 9:
                                    updateStandings();
                                    break;
                                default:
                                    break;
                            }
                            needsRepaint = true;
                            running = 1;
                        }
                        // Leaving play clears input and game flags, so the next handleState false
                        // starts a fresh game through startGame.
                        if (running == 0) {
                            if (thread == null) {
                                return;
                            }
                            clearInput();
                            gameStarted = false;
                            playing = false;
                            needsRepaint = false;
                            enterMenu();
                            requestRedraw();
                        }
                    } else if (!handleState()) {
                        if (thread == null) {
                            return;
                        }
                        needsRepaint = false;
                        playing = true;
                        // The first hand-over starts the game. Later ones resume it and rebuild
                        // any text box that was open, from its stored geometry, restoring the box
                        // flags saved in pendingBoxFlags.
                        if (!gameStarted) {
                            confirmText = null;
                            clearInput();
                            gameStarted = true;
                            startGame();
                        } else if (boxText != null) {
                            showTextBox(boxX, boxY, boxText, boxWidth, boxHeight, false, boxScrollable);
                            boxFlags = pendingBoxFlags;
                        }
                        requestRedraw();
                    }
                    if (thread == null) {
                        return;
                    }
                    tick();
                    // The worker does not go on until painting has finished, so game state never
                    // changes under a paint in progress.
                    if (needsRepaint) {
                        instance.repaintNow();
                        do {
                            repaintRequested = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintDone || repaintRequested);
                        needsRepaint = false;
                    } else {
                        if (thread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    // Non-short-circuit & on booleans. idle is cleared at the top of the loop, so
                    // this is true only if something sets it during the pass.
                    boolean idleInMenu = !playing & idle;
                    boolean longIdle = false;
                    // The worker waits on sleepLock for up to 10 s only when idle in the menu and
                    // more than 10 s have passed since lastWakeTime.
                    if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                        longIdle = true;
                    }
                    if (idleInMenu & longIdle) {
                        synchronized (sleepLock) {
                            try {
                                sleepLock.wait(10000L);
                            } catch (Exception e) {
                                lastWakeTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (thread != null);
            return;
        }
    }

    /**
     * The worker exits at its next thread check. Options are saved right away, not when the loop
     * ends.
     */
    public static void stop() {
        thread = null;
        saveOptions();
    }

    /**
     * Chooses the menu root: the splash screen while it is active, the in-game menu (page 2, or a
     * requested resumeMenu) once a game has started, otherwise the main menu (page 0) plus any
     * pendingMenu stacked on top.
     */
    private static void enterMenu() {
        if (splashActive) {
            setScreen(1);
            return;
        }
        leaveMenu = false;
        // Depth -1 makes the next pushMenu land at depth 0 without saving a cursor.
        menuDepth = -1;
        if (gameStarted) {
            if (resumeMenu == -1) {
                pushMenu(2);
                return;
            }
            pushMenu(resumeMenu);
            resumeMenu = -1;
        } else {
            setScreen(2);
            if (!menuInitialized && !menuInitialized) {
                menuAnimX = 0;
                menuAnimY = 0;
                loadMenuGraphics();
                // One-shot flag: cleared and saved before the command runs, so it fires only once
                // even if the command fails.
                if (options[4] != 0) {
                    options[4] = 0;
                    saveOptions();
                    runCommand(13);
                }
                menuInitialized = true;
            }
            pushMenu(0);
            if (pendingMenu != -1) {
                pushMenu(pendingMenu);
                pendingMenu = -1;
            }
        }
    }

    /**
     * Runs the menu side of a pass and returns true while the menu keeps control. On the splash
     * screen it injects one key press, menuData[15] - 63, through keyPressed, once and only when
     * no confirmation is open.
     */
    private static boolean handleState() {
        if (splashActive) {
            if (!confirmActive && !splashKeySent) {
                instance.keyPressed(menuData[15] - 63);
                splashKeySent = true;
            }
            needsRepaint = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        // Keeps the cursor inside the visible window. Example: cursor 7, visibleRows 5, scrollTop
        // 0 moves scrollTop to 3, showing rows 3..7.
        while (scrollTop > cursor) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= cursor) {
            scrollTop++;
        }
        updateView();
        redrawBackground = true;
        needsRepaint = true;
        return true;
    }

    // Shows a confirmation box for actions that need one; returns true when the action may run.
    private static boolean checkAction(int action) {
        // The confirm flag is the target field (+1) of the action record. The box shows
        // strings[75] for action 7; otherwise strings[2] with token 1 replaced by the action's
        // label string (+3).
        setViewport(0, 0, 132, 176);
        short confirmFlag = menuData[203 + ((action << 2) + 1)];
        if (!confirmActive && confirmFlag == 1) {
            confirmActive = true;
            pendingAction = action;
            // Box flags are saved so that both confirm (11) and cancel (12) can restore them.
            // Because confirmActive stays true while action 11 replays pendingAction, this check
            // passes on the replay.
            savedBoxFlags = boxFlags;
            if ((confirmText = action == 7 ? strings[75] : null) == null) {
                confirmText = replaceToken(strings[2], strings[menuData[203 + ((action << 2) + 3)]], 1);
            }
            openTextBox(32772, new StringBuffer("\u0016").append(confirmText).toString(), 11, menuTop(), 110, 160 - menuTop(), 0, 0, 12, false);
            setBoxFlags(-1, false);
            confirmCursor = 0;
            return false;
        }
        return true;
    }

    /**
     * Only keyType 1 acts. Kind 1 pushes page target, kind 4 flips options[target] between 0 and 1
     * (for example 1 becomes 0) and saves it, kind 2 runs a built-in action after confirmation,
     * and kind 3 passes the action id to runCommand after confirmation.
     */
    private static void applyAction(int action, int keyType) {
        short kind = menuData[203 + (action << 2)];
        short target = menuData[203 + ((action << 2) + 1)];
        if (kind == 1 && keyType == 1) {
            pushMenu(target);
        }
        if (kind == 4 && keyType == 1) {
            options[target] = (byte) (1 - options[target]);
            saveOptions();
        }
        if (kind == 2 && keyType == 1 && checkAction(action)) {
            if (action == 8) {
                leaveMenu = true;
            }
            if (action == 5) {
                midlet.destroyApp(false);
            }
            if (action == 10) {
                popState();
            }
            // Confirm: the deferred action is replayed before confirmActive is cleared, which lets
            // its own checkAction pass; the saved box flags are restored afterwards.
            if (action == 11) {
                if (pendingAction != -1) {
                    applyAction(pendingAction, 1);
                    confirmActive = false;
                    setBoxFlags(savedBoxFlags, false);
                } else {
                    confirmActive = false;
                }
            }
            if (action == 12) {
                confirmActive = false;
                if (pendingAction != -1) {
                    setBoxFlags(savedBoxFlags, false);
                }
            }
            // Erase everything: clears record slots 0..3 but keeps currentRecord, deletes the
            // savegame, trophies and names stores, and resets options 1..4; options[0] is kept.
            if (action == 7) {
                int savedRecord = currentRecord;
                for (int slot = 0; slot < 4; slot++) {
                    clearRecord(slot);
                }
                currentRecord = savedRecord;
                deleteStore("savegame");
                deleteStore("trophies");
                for (int idx = 0; idx < 10; idx++) {
                    trophies[idx] = false;
                }
                deleteStore("names");
                resetNames();
                options[3] = 0;
                options[4] = 0;
                options[1] = 0;
                options[2] = 0;
                saveOptions();
                progress = 0;
                resetProgress();
            }
        }
        if (kind == 3 && keyType == 1 && checkAction(action)) {
            runCommand(action);
        }
    }

    /**
     * Order matters. Key presses are ignored while leaving the menu, an open confirmation takes
     * every key, and the splash screen closes only after its injected key has been sent; only then
     * do the per-menu handlers run.
     */
    private static void handleKeyPress(int key) {
        if (leaveMenu) {
            return;
        }
        // Key 196623 confirms, key 59 cancels, and keys 131083/131085 move confirmCursor.
        if (confirmActive) {
            if (keyMatches(key, 196623)) {
                applyAction(11, 1);
            }
            if (keyMatches(key, 59)) {
                applyAction(12, 1);
            }
            if (keyMatches(key, 131083) && --confirmCursor < 0) {
                confirmCursor = 0;
            }
            if (keyMatches(key, 131085) && ++confirmCursor >= confirmLineCount - 1) {
                confirmCursor = confirmLineCount - 1;
            }
            return;
        }
        if (splashActive) {
            if (splashKeySent) {
                splashActive = false;
                enterMenu();
                requestRedraw();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (keyMatches(key, 131083)) {
                        step = -1;
                    }
                    if (keyMatches(key, 131085)) {
                        step = 1;
                    }
                    // move the cursor, skipping entries that are not selectable
                    while (step != 0) {
                        cursorMoved = true;
                        cursorMoveTime = gameTime;
                        if ((cursor += step) < 0) {
                            cursor = itemCount - 1;
                        }
                        if (cursor >= itemCount) {
                            cursor = 0;
                        }
                        if (menuData[203 + ((menuItems[cursor] << 2) + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[cursor];
                    if (!keyMatches(key, 196623) && !keyMatches(key, 131096) && !keyMatches(key, 131098)) {
                        break;
                    }
                    // Three activation keys map to keyType 1, 2 and 3, but applyAction acts only
                    // on keyType 1.
                    int keyType = 1;
                    if (!keyMatches(key, 196623)) {
                        if (keyMatches(key, 131096)) {
                            keyType = 2;
                        } else if (keyMatches(key, 131098)) {
                            keyType = 3;
                        }
                    }
                    applyAction(item, keyType);
                    break;
                }
            // Free-layout pages are handled by the page id on top of the stack, and none of them
            // react while text editing is active.
            case 2:
                if (menuDepth >= 0) {
                    int page = menuStack[menuDepth];
                    if (!textEditing) {
                        switch (page) {
                            case 8:
                                if (keyMatches(key, 131076)) {
                                    cycleMode(false);
                                }
                                if (keyMatches(key, 131078)) {
                                    cycleMode(true);
                                }
                                if (keyMatches(key, 59)) {
                                    popState();
                                    setBoxFlags(0, true);
                                }
                                if (keyMatches(key, 131072)) {
                                    moveCursor(4);
                                }
                                if (keyMatches(key, 131074)) {
                                    moveCursor(2);
                                }
                                break;
                            case 9:
                                if (keyMatches(key, 59)) {
                                    popState();
                                    setBoxFlags(0, true);
                                }
                                if (keyMatches(key, 131076)) {
                                    moveSelection(-1);
                                }
                                if (keyMatches(key, 131078)) {
                                    moveSelection(1);
                                }
                                break;
                            case 10:
                                if (keyMatches(key, 59)) {
                                    popState();
                                    setBoxFlags(0, true);
                                }
                                break;
                            case 13:
                                {
                                    if (keyMatches(key, 59) && !textEditing) {
                                        commitScore();
                                        clearEntries();
                                        popState();
                                        break;
                                    }
                                    // Focused widget ids 1001..1004 pick name index 0..3 for
                                    // cycling.
                                    if (getFocusedId() >= 1001 && getFocusedId() <= 1004) {
                                        int nameIndex = getFocusedId() - 1001;
                                        if (keyMatches(key, 131076)) {
                                            cycleName(false, nameIndex);
                                        }
                                        if (keyMatches(key, 131078)) {
                                            cycleName(true, nameIndex);
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
                // The return skips the generic back-key handling below; type 2 pages handle key 59
                // themselves.
                if (keyMatches(key, 131083) || keyMatches(key, 131085)) {
                    cursorMoved = true;
                    cursorMoveTime = gameTime;
                }
                return;
            default:
                break;
        }
        // Back key at the root exits the application (action 5) before a game starts, or resumes
        // play (action 8) after; at deeper levels it pops one page (action 10).
        if (keyMatches(key, 59)) {
            if (menuDepth == 0) {
                if (!gameStarted) {
                    applyAction(5, 1);
                    return;
                }
                applyAction(8, 1);
            } else {
                applyAction(10, 1);
            }
        }
    }

    /**
     * Rebuilds the rows of the page on top of the stack. Its record holds menuType at offset 0,
     * the title at 1 and then type-specific data. It keeps the restored cursor where it can, and
     * clamps scrollTop.
     */
    private static void loadLevel() {
        int page = menuStack[menuDepth];
        short entry = menuData[page + 188];
        menuType = menuData[entry + 123];
        menuTitle = menuData[123 + (entry + 1)];
        itemCount = 0;
        scrollTop = 0;
        setBoxFlags(0, false);
        int rowHeight = lineHeight(32772);
        if (menuType == 5) {
            rowHeight = computeRowHeight();
        }
        // Example: menuTop() 40 and a row height of 12 give (160 - 40) / 12 = 10 visible rows.
        visibleRows = (160 - menuTop()) / rowHeight;
        while (scrollTop > cursor) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= cursor) {
            scrollTop++;
        }
        if (menuType == 5) {
            visibleRows = (160 - menuTop()) / computeRowHeight();
        } else {
            visibleRows = (160 - menuTop()) / lineHeight(32772);
        }
        if (menuType == 0 || menuType == 5) {
            int firstEnabled = -1;
            // Item ids sit at offsets 3 through count + 2. Entries of -1 and hidden actions (state
            // 2) are dropped, so row indexes can differ from record offsets.
            for (int idx = 3; idx < menuData[123 + (entry + 2)] + 3; idx++) {
                short item;
                if ((item = menuData[123 + (entry + idx)]) != -1 && menuData[203 + ((item << 2) + 2)] != 2) {
                    menuItems[itemCount] = item;
                    if (firstEnabled == -1 && menuData[203 + ((item << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // A cursor restored onto an unselectable row jumps to the first selectable row, if
            // there is one.
            if (menuData[203 + ((menuItems[cursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
        } else if (menuType == 1) {
            // Text page: source 1 takes a string (page 3 also appends strings[64]), source 2
            // formats record index when below 256, and any other source gives an empty box. It
            // counts as one row.
            String text = "";
            short source = menuData[123 + (entry + 2)];
            short index = menuData[123 + (entry + 3)];
            switch (source) {
                case 1:
                    text = strings[index];
                    if (page == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[64]).toString();
                    }
                    break;
                case 2:
                    if (index < 256) {
                        text = formatRecord(index);
                    }
                    break;
                default:
                    break;
            }
            openTextBox(32772, text, 11, menuTop(), 110, 160 - menuTop(), 0, 0, 12, false);
            setBoxFlags(-1, false);
            itemCount++;
        } else if (menuType == 2) {
            if (page == 13) {
                buildMenu();
            }
        }
        // menuData[233] is the state field of action 7 (203 + 7 * 4 + 2): it is hidden on page 2
        // and made selectable on page 0.
        if (page == 2) {
            menuData[233] = 2;
        }
        if (page == 0) {
            menuData[233] = 0;
        }
        updateView();
    }

    /**
     * Saves the current cursor before going deeper, and opens the new page with the cursor on row
     * 0. With six stack slots, depth may not pass 5.
     */
    private static void pushMenu(int page) {
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = page;
        cursor = 0;
        loadLevel();
    }

    /**
     * Restores the parent page's cursor. It needs menuDepth >= 1 on entry.
     */
    private static void popState() {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        loadLevel();
    }

    private static void updateView() {
        if (menuType == 0 || menuType == 5) {
            lineHeight(32772);
            if (menuType == 5) {
                computeRowHeight();
            }
            menuTop();
        }
    }

    /**
     * Does nothing while flagsLocked is set; run clears that lock at startup.
     */
    private static void updateFlagsIfAllowed(boolean first, boolean second) {
        if (flagsLocked) {
            return;
        }
        updateFlags(first, second);
    }
}
