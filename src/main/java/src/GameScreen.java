/*
 * Runs a full-screen MIDP game canvas that asks a question with four shuffled answers, keeps
 * per-player score entries, and draws menus, framed panels and trophy text on a fixed 132 by 176
 * layout. All state lives in static fields shared by every method. The menu kind at
 * menuStack[menuDepth] picks layout offsets; when no menu is open it counts as kind 0. The clip is
 * tracked in clipX..clipHeight with a single save slot, and all text comes from the strings table.
 * Questions flow from restartRound or drawNewGame into pickNextItem, which walks a seeded shuffled
 * itemOrder and loads each new item group's string table. Trophies and a packed savegame record
 * pass through record stores via byte-array data streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] shortTable;
    private static boolean dirty = false;
    private static byte[] resourceData = new byte[6801];
    private static int[] cellValues = new int[51];
    private static int[] scores;
    /**
     * Font.getFont(64, 1, 16) is the proportional face, bold, large size; smallFont is the system
     * face, plain, small size.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int currentIndex;
    private static int gameTime;
    private static int frameDelta;
    private static int nowTime;
    private static int sceneCode;
    private static int spawnTimer;
    private static int avgFrameTime;
    private static int[] frameTimeHistory = new int[4];
    private static byte[] flags;
    /**
     * Shared lookup table of shorts: menu groups are read from index 123, each kind's group start
     * from 188 + kind, and four-short item records from 203.
     */
    private static short[] dataTable;
    private static int[] itemIds;
    /**
     * Text looked up by id; the question for item n sits at 104 + 5n, and its four answers sit in
     * the next four slots.
     */
    private static String[] strings = new String[1354];
    private static int[] keyQueue = new int[20];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream saveReader;
    private static boolean hasBack;
    private static boolean altMode;
    private static boolean hudVisible;
    public static boolean hidden;
    private static boolean busy;
    private static MenuScreen menuScreen;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean firstRun = false;
    private static int lastKeyTime;
    private static boolean helpOpen;
    private static boolean compactLayout;
    private static boolean menuActive;
    /**
     * Menu kinds by depth; the entry at menuDepth is the kind that getMenuTop, computeRowHeight
     * and the draw methods branch on.
     */
    private static int[] menuStack = new int[6];
    private static int[] menuSelections = new int[6];
    private static int[] itemSlots = new int[8];
    private static int menuDepth;
    private static int cursorIndex;
    private static int itemCount;
    private static int menuStyle;
    private static int lastX;
    private static int lastY;
    private static int itemTotal;
    private static int maxY;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int[] drawOrder;
    private static int bossHealth;
    private static int pendingItem;
    private static int offsetX;
    private static int offsetY;
    private static int[] menuItemIds;
    private static short[] collisionTiles = new short[400];
    private static int boxX;
    private static int panelY;
    private static int boxW;
    private static int boxH;
    private static int dialogX;
    private static boolean hasRank;
    private static int[] animFrames;
    private static String[] playerNames;
    private static int difficulty;
    private static int entryTotal;
    private static int activeEntry;
    private static int progressValue;
    private static int bonusPoints;
    private static boolean bonusActive;
    private static boolean bonusCollected;
    private static String questionText;
    private static String[] answerLines;
    private static int correctAnswer;
    private static int bonusTimer;
    private static boolean[] trophyUnlocked;
    private static boolean[] trophyPending;
    private static int trophyIndex;
    private static int menuIndex;
    private static boolean lastChoice;
    private static int clipRight;
    private static ScoreEntry[] entries;
    private static boolean gameOver;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    private static int screenState;
    private static int nextState;
    private static boolean loadedFromSave;
    /**
     * Single save slot for the clip: saveClip overwrites it and intersectClip both reads and
     * overwrites it, so saves do not nest.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int currentItem;
    /**
     * Permutation of item numbers, consumed from the end through orderPosition.
     */
    private static int[] itemOrder;
    private static int orderPosition;
    /**
     * Item groups (item / 10) whose string tables were loaded most recently, oldest first.
     */
    private static int[] recentIds;
    /**
     * Seed for nextOrderRandom; the savegame restores it together with orderPosition.
     */
    private static int randomSeed;
    /**
     * Seed value in force just before the latest shuffle began.
     */
    private static int randomSeedSaved;

    /**
     * Picks the next question and places its answers at random. Answer string k (offset 1 + k
     * after the question) goes to slot order[k], and correctAnswer is order[0], so the first
     * stored answer is always the right one wherever it lands. For example, order {2,0,3,1} puts
     * it in answerLines[2] and sets correctAnswer to 2.
     */
    private static void drawNewGame() {
        pickNextItem();
        int[] order = new int[4];
        for (int index = 0; index < 4; index++) {
            order[index] = index;
        }
        shuffle(order);
        questionText = currentItemText();
        correctAnswer = order[0];
        for (int index = 0; index < 4; index++) {
            answerLines[order[index]] = strings[104 + currentItem * 5 + 1 + index];
        }
        nextRandom();
        dialogX = 0;
    }

    /**
     * Arms a bonus countdown of 25000, which tickBonus lowers by each frame's frameDelta;
     * bonusCollected is cleared so the new window starts uncollected.
     */
    private static void resetBonus() {
        bonusCollected = false;
        bonusTimer = 25000;
    }

    private static void tickBonus() {
        bonusTimer -= frameDelta;
    }

    /**
     * Trophies are awarded only when difficulty is 3, except id 4, which is accepted at any
     * difficulty; ids outside 0..9 and ids already unlocked do nothing. A new unlock is marked
     * pending for takePendingTrophy. All ten flags are then rewritten as ten booleans to the
     * trophies record, so the record always holds the full set.
     */
    private static void unlockTrophy(int id) {
        if (difficulty != 3 && id != 4) {
            return;
        }
        if (id >= 0 && id < 10) {
            if (!trophyUnlocked[id]) {
                trophyUnlocked[id] = true;
                trophyPending[id] = true;
                try {
                    byteOut = new ByteArrayOutputStream();
                    saveWriter = new DataOutputStream(byteOut);
                    for (int k = 0; k < 10; k++) {
                        saveWriter.writeBoolean(trophyUnlocked[k]);
                    }
                    byte[] data = byteOut.toByteArray();
                    byteOut = null;
                    saveWriter = null;
                    writeRecordStore("trophies", data);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Hands out one newly unlocked trophy at a time, lowest id first, clearing its pending flag;
     * returns -1 when none remain.
     */
    private static int takePendingTrophy() {
        for (int i = 0; i < 10; i++) {
            if (trophyPending[i]) {
                trophyPending[i] = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a command id to menu changes and game setup; ids without a case do nothing. Choosing
     * difficulty 0..3 resets activeEntry to -1. Commands 22..24 set how many entries take part (2
     * to 4), while difficulty 3 fixes that count at one.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 1:
                // flags[3] decides which of two menus command 1 opens.
                if (flags[3] == 0) {
                    openMenu(7);
                    break;
                }
                openMenu(6);
                return;
            case 6:
                difficulty = 0;
                clearScreenState();
                openMenu(8);
                setScrollTarget(-1, true);
                return;
            case 9:
                flags[4] = 0;
                clearRows();
                helpOpen = true;
                gameOver = true;
                break;
            case 13:
                // Loads the savegame record. Its first int packs five fields: bits 0-1 difficulty,
                // 2-4 entryTotal, 5-7 activeEntry, 8-12 bonusPoints and 13-28 progressValue. For
                // example, 59950 gives difficulty 2, entryTotal 3, activeEntry 1, bonusPoints 10
                // and progressValue 7.
                byte[] data;
                if ((data = readRecordStore("savegame")) != null) {
                    try {
                        byteIn = new ByteArrayInputStream(data);
                        int readInt;
                        difficulty = (readInt = (saveReader = new DataInputStream(byteIn)).readInt()) & 3;
                        entryTotal = readInt >> 2 & 7;
                        activeEntry = readInt >> 5 & 7;
                        bonusPoints = readInt >> 8 & 31;
                        progressValue = readInt >> 13 & '\uffff';
                        // Difficulty 3 ignores the stored bonus field and uses -1, the same value
                        // resetGame assigns.
                        if (difficulty == 3) {
                            bonusPoints = -1;
                        }
                        // Each entry then holds four ints, or five for difficulty 3, in exactly
                        // this order. Names and frames come from playerNames and animFrames rather
                        // than the record, and scoreText is rebuilt from score.
                        for (int i = 0; i < entryTotal; i++) {
                            entries[i].distance = saveReader.readInt();
                            entries[i].score = saveReader.readInt();
                            if (difficulty == 3) {
                                entries[i].extra = saveReader.readInt();
                            }
                            entries[i].stage = saveReader.readInt();
                            entries[i].level = saveReader.readInt();
                            entries[i].name = playerNames[i];
                            entries[i].scoreText = new StringBuffer().append(entries[i].score).toString();
                            entries[i].frame = animFrames[i];
                        }
                        // The shuffle seed and position are read last, so the record must be
                        // written in this same order for the reads to line up.
                        randomSeed = saveReader.readInt();
                        orderPosition = saveReader.readInt();
                        byteIn = null;
                        saveReader = null;
                    } catch (Exception e) {}
                }
                // loadedFromSave is set even when no record exists, so resetGame then keeps the
                // current difficulty, entries and progress instead of resetting them.
                loadedFromSave = true;
                helpOpen = true;
                return;
            case 14:
                openMenu(7);
                return;
            case 15:
                activeEntry = -1;
                difficulty = 0;
                openMenu(12);
                return;
            case 16:
                activeEntry = -1;
                difficulty = 1;
                openMenu(12);
                return;
            case 17:
                activeEntry = -1;
                difficulty = 2;
                openMenu(12);
                return;
            case 18:
                activeEntry = -1;
                entryTotal = 1;
                difficulty = 3;
                openMenu(13);
                return;
            case 19:
                openMenu(11);
                return;
            case 20:
                trophyIndex = 0;
                changeSelection(0);
                openMenu(9);
                setScrollTarget(-1, true);
                return;
            case 22:
                activeEntry = -1;
                entryTotal = 2;
                openMenu(13);
                return;
            case 23:
                activeEntry = -1;
                entryTotal = 3;
                openMenu(13);
                return;
            case 24:
                activeEntry = -1;
                entryTotal = 4;
                openMenu(13);
                return;
            default:
                break;
        }
    }

    /**
     * Steps trophyIndex by the sign of delta, wrapping 9 to 0 and 0 to 9; a delta of 0 only
     * refreshes. It then builds the scroll box text: an unlocked trophy shows number 3000 + index
     * with its text from trophyTextIndex, and a locked one shows 3010 with strings[34 + index].
     */
    private static void changeSelection(int delta) {
        if (delta > 0) {
            trophyIndex++;
        } else if (delta < 0) {
            trophyIndex--;
        }
        if (trophyIndex >= 10) {
            trophyIndex = 0;
        }
        if (trophyIndex < 0) {
            trophyIndex = 9;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append('\u0019');
        if (trophyUnlocked[trophyIndex]) {
            buffer.append(3000 + trophyIndex);
            buffer.append(":\n");
            buffer.append(strings[trophyTextIndex(trophyIndex)]);
        } else {
            buffer.append(3010);
            buffer.append(":\n");
            String[] texts = strings;
            int rank;
            int textId;
            switch (rank = trophyIndex) {
                case 0:
                    textId = 34;
                    break;
                case 1:
                    textId = 35;
                    break;
                case 2:
                    textId = 36;
                    break;
                case 3:
                    textId = 37;
                    break;
                case 4:
                    textId = 38;
                    break;
                case 5:
                    textId = 39;
                    break;
                case 6:
                    textId = 40;
                    break;
                case 7:
                    textId = 41;
                    break;
                case 8:
                    textId = 42;
                    break;
                case 9:
                    textId = 43;
                    break;
                default:
                    textId = 0;
                    break;
            }
            buffer.append(texts[textId]);
        }
        // The box starts just below the header: with fontHeight(0) = 12 its top is 4 + 12 + 12 + 7
        // = 35 and its height is 176 - 16 - 6 - 15 - 12 - 2 = 125, so it ends at y 160.
        initScrollBox(32769, buffer.toString(), 16, 2 * (fontHeight(0) / 6) + fontHeight(0) + fontHeight(0) + 6 + 1, 96, 176 - (2 * (fontHeight(0) / 6) + fontHeight(0)) - 6 - 15 - fontHeight(0) - 2, 7, 0, 8, true);
    }

    /**
     * Clears the whole screen to black, then paints the panel behind the current menu. Kind 13
     * draws one row per entry, kind 0 draws a box sized to its widest label, and any other kind
     * draws a fixed-width box only when menuStyle is 1.
     */
    private static void drawItemPanel() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        int selected = 0;
        if (menuActive && menuDepth >= 0) {
            selected = menuStack[menuDepth];
        }
        if (selected == 13) {
            applyClip(0, getMenuTop(), 132, 176 - getMenuTop() - 15);
            for (int index = 0; index < entryTotal; index++) {
                int animFrame = animFrames[index];
                int itemId;
                int itemIndex;
                int frameHeight;
                // The row top comes from computeFrameHeight for item id 1001 + index, or is -1
                // when findItemIndex finds no such item.
                int rowY = frameHeight = (itemIndex = findItemIndex(itemId = index + 1001)) != -1 ? computeFrameHeight(itemIndex) : -1;
                int animX = animFrame;
                int rowTop = rowY;
                int y = 11;
                drawSprite(animX + 10, 11, rowTop - 9, 20, 0);
                y += 28;
                // Sprite 29 is tiled every 11 pixels from x 39 and clipped to 39..113, so the last
                // tile stops at the end cap drawn at 113. intersectClip narrows the last saved
                // clip, not the live one.
                intersectClip(39, rowTop, 74, 15);
                clipRight = 113;
                for (; y < 113; y += 11) {
                    drawSprite(29, y, rowTop, 20, 0);
                }
                restoreClip();
                drawSprite(28, 113, rowTop, 20, 0);
                // menuIndex keeps the largest row top plus 24 seen so far.
                menuIndex = menuIndex >= frameHeight + 24 ? menuIndex : frameHeight + 24;
            }
            applyClip(0, 0, 132, 176);
            // lastChoice picks which label pair is drawn under the rows.
            if (lastChoice) {
                drawLabelPair(3, 86);
                return;
            }
            drawLabelPair(3, 4);
            return;
        }
        int selectedKind = 0;
        if (menuActive && menuDepth >= 0) {
            selectedKind = menuStack[menuDepth];
        }
        if (selectedKind == 0) {
            int textCode;
            int offset;
            short flagIndex;
            int width;
            // Compact layout just frames the stored box with a 3-pixel margin on every side.
            if (compactLayout) {
                drawEdgeBox(boxX - 3, panelY - 3, boxW + 6, boxH + 6);
                return;
            }
            int maxLabelW;
            if (menuStyle == 0 || menuStyle == 5) {
                // cursorIndex is borrowed to walk each slot and put back afterwards. Each item
                // record is four shorts at dataTable[203 + slot * 4]: field 0 is the kind, field 1
                // a flag index and field 3 a string id. Kind 4 appends " : " and strings[8] or
                // strings[9], depending on whether the flag is non-zero.
                int savedX = cursorIndex;
                int maxWidth = 0;
                for (int index = 0; index < itemCount; index++) {
                    cursorIndex = index;
                    textCode = 32772;
                    offset = itemSlots[cursorIndex] << 2;
                    flagIndex = dataTable[203 + (offset + 1)];
                    StringBuffer label;
                    (label = new StringBuffer()).append(strings[dataTable[203 + (offset + 3)]]);
                    if (dataTable[offset + 203] == 4) {
                        label.append(" : ");
                        label.append(flags[flagIndex] != 0 ? strings[8] : strings[9]);
                    }
                    width = measureTextWidth(textCode, label.toString());
                    int width2 = width;
                    int width3 = width;
                    if (width > maxWidth) {
                        maxWidth = width3;
                    }
                }
                cursorIndex = savedX;
                maxLabelW = maxWidth;
            } else {
                maxLabelW = 0;
            }
            int labelW = maxLabelW;
            int boxH2;
            if (menuStyle == 0 || menuStyle == 5) {
                int lineH = fontHeight(32772);
                int total;
                if (menuStyle == 5) {
                    lineH = computeRowHeight();
                }
                // Box height is item count times row height, capped so the box ends at y 160. Row
                // height is computeRowHeight for style 5 and the font height otherwise.
                if ((total = itemCount * lineH) > 160 - getMenuTop()) {
                    total = 160 - getMenuTop();
                }
                boxH2 = total;
            } else {
                boxH2 = 0;
            }
            int panelH = boxH2;
            int top = getMenuTop();
            // Centred on x 66, half the 132-pixel width, with 12 pixels of padding on each side; a
            // 60-pixel label gives x 24 and width 84.
            drawEdgeBox(66 - labelW / 2 - 12, top - 3, labelW + 24, panelH + 6);
            return;
        }
        if (menuStyle == 1) {
            drawEdgeBox(7, getMenuTop(), 118, 176 - getMenuTop() - 15);
        }
    }

    /**
     * Top y of the menu content. Kind 0 starts at fontHeight(0) + 6, or at fontHeight(0) - 15 in
     * compact layout. Every other kind starts below a header of fontHeight(0) plus twice a sixth
     * of it, which is 16 for a 12-pixel font.
     */
    private static int getMenuTop() {
        int kind = 0;
        if (menuActive && menuDepth >= 0) {
            kind = menuStack[menuDepth];
        }
        int kindCopy = kind;
        if (kind == 0) {
            if (compactLayout) {
                return fontHeight(0) - 15;
            }
            return fontHeight(0) + 6;
        } else {
            return 2 * (fontHeight(0) / 6) + fontHeight(0);
        }
    }

    /**
     * Maps a code to a sprite id; unlisted codes give -1.
     */
    private static int getIconId(int code) {
        switch (code) {
            case 0:
            case 3:
            case 5:
                return 22;
            case 1:
                return 21;
            case 4:
            case 7:
                return 20;
            case 55:
                return 23;
            default:
                return -1;
        }
    }

    private static void selectItem(int id) {
        addItem(id, "", 5, 20, 0, 0, 0, 0);
        drawSelection(id, false);
    }

    private static boolean isDifferentChoice(int choice) {
        boolean different = false;
        if (choice != activeEntry) {
            different = true;
        }
        return different;
    }

    /**
     * Draws the top ornament (sprite 4) and the bottom one (sprite 1) at x 66; the value named x
     * or xEnd is their vertical position. The first branch runs only when hasBack and altMode are
     * both true and then depends on screenState and hasRank. Otherwise the open menu kind and
     * menuStyle choose the offsets.
     */
    private static void drawSideFrames(boolean drawTop, boolean drawBottom) {
        if (drawTop) {
            int x;
            if (hasBack && (altMode || !hasBack)) {
                if (screenState == 8 && hasRank) {
                    // For difficulty 3 the base is 2 * fontHeight(0) + 14 instead of 36; a
                    // 12-pixel font gives 38, minus 6 here.
                    x = (difficulty == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) - 6;
                } else if (screenState == 6 || screenState == 7 || screenState == 8) {
                    x = (difficulty == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) - 6 - 1;
                } else {
                    x = getMenuTop() - 6;
                }
            } else {
                int selected = 0;
                if (menuActive && menuDepth >= 0) {
                    selected = menuStack[menuDepth];
                }
                int selectedKind = selected;
                if (selected == 13) {
                    x = getMenuTop() - 6 - 1;
                } else if (selectedKind == 9 || selectedKind == 8) {
                    x = 2 * (fontHeight(0) / 6) + fontHeight(0) + fontHeight(0) + 6 + 1 - 6;
                } else if (menuStyle == 0 || menuStyle == 5) {
                    x = getMenuTop() - 7;
                } else {
                    x = getMenuTop() - 6;
                }
            }
            drawSprite(4, 66, x, 17, 0);
        }
        if (drawBottom) {
            int xEnd;
            if (hasBack && (altMode || !hasBack)) {
                if (screenState == 8 && hasRank) {
                    xEnd = 160;
                } else if (screenState == 6 || screenState == 7 || screenState == 8) {
                    xEnd = (difficulty == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + (117 - fontHeight(32773));
                } else {
                    xEnd = 160;
                }
            } else {
                int selected = 0;
                if (menuActive && menuDepth >= 0) {
                    selected = menuStack[menuDepth];
                }
                if (selected == 13) {
                    xEnd = getMenuTop() + (176 - getMenuTop() - 15) - 1;
                } else if (menuStyle == 0 || menuStyle == 5) {
                    xEnd = 162;
                } else {
                    xEnd = 160;
                }
            }
            drawSprite(1, 66, xEnd + 1, 17, 0);
        }
    }

    /**
     * Draws h / 8 sprites stepped 2 pixels apart over a black 17 by 8 backing, at y + w / 2 - 4,
     * so w serves as the height to centre on. For example, h 40 gives five sprites at x, x+2 …
     * x+8.
     */
    private static void drawProgressBar(int x, int y, int w, int h) {
        int barY = y + w / 2 - 4;
        graphics.setColor(0);
        graphics.fillRect(x - 1, barY - 1, 17, 8);
        int segments = h / 8;
        for (int seg = 0; seg < segments; seg++) {
            drawSprite(5, x + (seg << 1), barY, 20, 0);
        }
    }

    /**
     * Row height is based on fontHeight(32769). Kinds 6, 11 and 12 share the space from the menu
     * top to y 160 among 2 rows (kind 6) or 3 rows, clamped between the font height + 2 and twice
     * the font height. With a 10-pixel font and top 16, 144 / 3 = 48 is cut to 20. Kind 7 adds two
     * lines of fontHeight(0).
     */
    private static int computeRowHeight() {
        int width = fontHeight(32769);
        int kind = 0;
        if (menuActive && menuDepth >= 0) {
            kind = menuStack[menuDepth];
        }
        int kindCopy = kind;
        switch (kind) {
            case 6:
            case 11:
            case 12:
                int bonus = 0;
                if (kindCopy == 6) {
                    bonus = 1;
                }
                int divisor = 3 - bonus;
                int minH = width + 2;
                int maxH = width * 2;
                int fit;
                if ((fit = (160 - getMenuTop()) / divisor) > maxH) {
                    return maxH;
                }
                if (fit < minH) {
                    return minH;
                }
                return fit;
            case 7:
                return width + 2 + 2 * fontHeight(0) + 2;
            default:
                return width + 2;
        }
    }

    /**
     * Widest label in the current menu group. dataTable[188 + kind] gives the group start, the
     * item count sits at dataTable[123 + start + 2], and item refs follow from 123 + start + 3.
     * Only items whose field 2 is 0 or 1 are measured. Kind 4 appends strings[8] when the flag
     * equals 1 and strings[9] otherwise; kind 5 measures the text plus " : " and reserves 30 more
     * pixels.
     */
    private static int measureMaxLabelWidth() {
        int kind = 0;
        if (menuActive && menuDepth >= 0) {
            kind = menuStack[menuDepth];
        }
        int kindCopy = kind;
        int kindCopy2 = kind;
        short count = dataTable[123 + (dataTable[kindCopy2 + 188] + 2)];
        int maxW = 0;
        for (int i5 = 0; i5 < count; i5++) {
            int index = i5;
            short groupStart = dataTable[kindCopy + 188];
            short itemRef = dataTable[123 + (groupStart + index + 3)];
            short s4;
            if ((s4 = dataTable[203 + ((itemRef << 2) + 2)]) == 0 || s4 == 1) {
                short itemRecord = itemRef;
                int textCode = 32769;
                short s6;
                int width;
                if ((s6 = dataTable[203 + (itemRecord << 2)]) != 5) {
                    String text = strings[dataTable[203 + ((itemRecord << 2) + 3)]];
                    if (s6 == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (flags[dataTable[203 + ((itemRecord << 2) + 1)]] == 1) {
                            text = new StringBuffer().append(prefix).append(strings[8]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(strings[9]).toString();
                        }
                    }
                    width = measureTextWidth(textCode, text);
                } else {
                    int width2;
                    width = (width2 = measureTextWidth(textCode, new StringBuffer().append(strings[dataTable[203 + ((itemRecord << 2) + 3)]]).append(" : ").toString())) + 16 + 2 + 12;
                }
                int width3 = width;
                if (width > maxW) {
                    maxW = width3;
                }
            }
        }
        return maxW;
    }

    /**
     * Prepares a round: loads string table 3, clears gameOver, nextState and bonus state, then
     * draws a new question and sets screenState 5. Unless loadedFromSave is set, difficulty 0, 1,
     * 2 or 3 sets bonusPoints to 5, 10, 20 or -1 and resets all four entries (extra starts at 3)
     * and progress. Any other difficulty skips that reset.
     */
    private static void resetGame() {
        loadStringTable(3);
        isGroupPressed(1);
        gameOver = false;
        nextState = -1;
        bonusActive = false;
        bonusTimer = 0;
        if (!loadedFromSave) {
            int mode;
            switch (mode = difficulty) {
                case 0:
                    bonusPoints = 5;
                    break;
                case 1:
                    bonusPoints = 10;
                    break;
                case 2:
                    bonusPoints = 20;
                    break;
                case 3:
                    bonusPoints = -1;
                    break;
                default:
                    drawNewGame();
                    screenState = 5;
                    initText();
                    return;
            }
            difficulty = mode;
            for (int i = 0; i < 4; i++) {
                entries[i].distance = 0;
                entries[i].score = 0;
                entries[i].extra = 3;
                entries[i].stage = 0;
                entries[i].level = 0;
            }
            activeEntry = 0;
            progressValue = 0;
        }
        drawNewGame();
        screenState = 5;
        initText();
    }

    /**
     * Draws a shadow (sprite 15) and the icon (sprite base + 6) offset 2 pixels right and down,
     * then the face at the given point: sprite 16 when pressed, 14 otherwise. Later draws cover
     * earlier ones, so the order matters.
     */
    private static void drawButton(int base, int x, int y, boolean pressed) {
        x += 2;
        y += 2;
        drawSprite(15, x, y, 20, 0);
        drawSprite(base + 6, x, y, 20, 0);
        x -= 2;
        y -= 2;
        drawSprite(pressed ? 16 : 14, x, y, 20, 0);
    }

    /**
     * Centres a banner on x 66: 16-pixel end caps (sprites 32 and 33) around a middle of sprite
     * 31, tiled every 16 pixels and clipped to the text width. Width 50 puts the left cap at 25,
     * the middle at 41..91 and the right cap at 91. The banner is raised 15 pixels, and the text
     * is centred in its 30-pixel height.
     */
    private static void drawCaption(String text, int x, int y) {
        int width = measureTextWidth(32771, text);
        int left = 66 - (width + 32) / 2;
        y -= 15;
        drawSprite(32, left, y, 20, 0);
        left += 16;
        int start = left;
        saveClip();
        applyClip(left, 0, width, 176);
        for (int i = 0; i < width; i += 16) {
            drawSprite(31, left + i, y, 20, 0);
        }
        restoreClip();
        drawSprite(33, left + width, y, 20, 0);
        drawText(32771, text, start, y + (30 - fontHeight(0)) / 2, 20);
    }

    /**
     * Cycles through 0, 1, 2, 1, 0, -1, -2, -1, one step per 100 of gameTime, giving a repeating
     * back-and-forth offset.
     */
    private static int getSelectionOffset() {
        int offset;
        switch (offset = gameTime / 100 % 8) {
            case 3:
                return 1;
            case 4:
                return 0;
            case 5:
            case 7:
                return -1;
            case 6:
                return -2;
            default:
                return offset;
        }
    }

    /**
     * The arrows at x 16 and 110 move in opposite directions by the same offset, so they pulse
     * toward and away from the centred text; their positions are kept in the arrow fields.
     */
    private static void drawTooltip(String text, int y, boolean flag) {
        measureTextWidth(32771, text);
        leftArrowX = 16;
        leftArrowY = y + 1;
        rightArrowX = 110;
        rightArrowY = y + 1;
        int offset = getSelectionOffset();
        drawSprite(2, leftArrowX + offset, leftArrowY, 20, 0);
        drawSprite(3, rightArrowX - offset, rightArrowY, 20, 0);
        drawText(32773, text, 66, y, 17);
    }

    /**
     * Tiles sprite 17 in 16-pixel steps; the clip, intersected with the saved clip, trims the last
     * row and column when w or h is not a multiple of 16.
     */
    private static void fillCells(int x, int y, int w, int h) {
        saveClip();
        intersectClip(x, y, w, h);
        for (int dy = 0; dy < h; dy += 16) {
            for (int dx = 0; dx < w; dx += 16) {
                drawSprite(17, x + dx, y + dy, 20, 0);
            }
        }
        restoreClip();
    }

    /**
     * Widens the rectangle by 8 pixels on each side before tiling and outlining it.
     */
    private static void drawPanelFrame(int x, int y, int w, int h) {
        int unused = 0;
        int height = h;
        int width = w;
        int top = y;
        int left = x;
        left -= 8;
        width += 16;
        fillCells(left, top, width, height);
        graphics.setColor(16769155);
        graphics.drawRect(left, top, width, height);
    }

    /**
     * Same widening and tiling as drawPanelFrame, with a different outline colour.
     */
    private static void drawOutlineBox(int x, int y, int w, int h) {
        x -= 8;
        w += 16;
        fillCells(x, y, w, h);
        graphics.setColor(15396848);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Classifies an id by range: 1..4, 3000..8999 and 9000 up; everything else, including 0 and
     * 5..2999, gives 0.
     */
    private static int getCategoryFlags(int id) {
        if (id >= 1 && id <= 4) {
            return 524296;
        }
        if (id >= 3000 && id < 9000) {
            return 34;
        }
        if (id >= 9000) {
            return 24;
        }
        return 0;
    }

    private static void saveClip() {
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
    }

    private static void restoreClip() {
        applyClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Intersects the requested rectangle with the last saved clip, then saves the live clip so
     * restoreClip can undo the change. For example, saved 0,0,132,176 with request 39,20,74,15
     * applies 39,20,74,15; rectangles with no overlap give a negative width or height.
     */
    private static void intersectClip(int x, int y, int w, int h) {
        int left = savedClipX >= x ? savedClipX : x;
        int top = savedClipY >= y ? savedClipY : y;
        int right = savedClipX + savedClipWidth <= x + w ? savedClipX + savedClipWidth : x + w;
        int bottom = savedClipY + savedClipHeight <= y + h ? savedClipY + savedClipHeight : y + h;
        saveClip();
        applyClip(left, top, right - left, bottom - top);
    }

    // Linear feedback shift step on the shuffle seed
    private static int nextOrderRandom() {
        // & binds tighter than ^, so the masks apply only to the feedback term: an even seed is
        // just shifted right, and an odd one is shifted and XORed with 536870953.
        return randomSeed = randomSeed >> 1 ^ -(randomSeed & 1) & 536870953 & 1073741823;
    }

    /**
     * Refills itemOrder with 0..n-1 and shuffles it from the end. Each step picks a random index
     * below the remaining length and swaps it into the last unfilled slot, so the result is always
     * a permutation.
     */
    private static void shuffleItemOrder() {
        for (int index = 0; index < itemOrder.length; index++) {
            itemOrder[index] = index;
        }
        randomSeedSaved = randomSeed;
        int length = itemOrder.length;
        while (length > 0) {
            int pick = nextOrderRandom() % length;
            if (--length != pick) {
                int tmp = itemOrder[pick];
                itemOrder[pick] = itemOrder[length];
                itemOrder[length] = tmp;
            }
        }
    }

    /**
     * Setting orderPosition to the length lets pickNextItem's pre-decrement take the last slot of
     * the fresh order first.
     */
    private static void restartRound() {
        shuffleItemOrder();
        orderPosition = itemOrder.length;
        pickNextItem();
    }

    /**
     * Takes items from itemOrder back to front, reshuffling when the position drops below 0. Each
     * item belongs to group currentItem / 10, whose string table (group + 4) is loaded only when
     * the group is not in recentIds; the oldest entry is then dropped and the group appended. Item
     * 37, for example, needs table 7. Items with empty question text are skipped by repeating the
     * loop.
     */
    private static void pickNextItem() {
        do {
            clearKeyStates();
            if (--orderPosition < 0) {
                shuffleItemOrder();
                orderPosition = itemOrder.length - 1;
            }
            int item = (currentItem = itemOrder[orderPosition]) / 10;
            int index = 0;
            while (true) {
                if (index >= recentIds.length) {
                    for (int k = 1; k < recentIds.length; k++) {
                        recentIds[k - 1] = recentIds[k];
                    }
                    loadStringTable(item + 4);
                    recentIds[recentIds.length - 1] = item;
                    break;
                }
                if (recentIds[index] == item) {
                    break;
                }
                index++;
            }
            clearKeyStates();
        } while (currentItemText().length() == 0);
    }

    private static String currentItemText() {
        return strings[104 + currentItem * 5];
    }

    /**
     * Plain constructor; it leaves the static state unchanged.
     */
    public GameScreen() {
        super(false);
    }

    /**
     * Registers this canvas as the shared instance and creates, but does not start here, the
     * thread that runs run(). super(false) leaves key events delivered to the canvas.
     */
    public GameScreen(MenuScreen menu) {
        super(false);
        menuScreen = menu;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
