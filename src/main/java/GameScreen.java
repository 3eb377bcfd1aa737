/*
 * Loads palette-indexed images and string tables from bundled resources, builds flipped and
 * rotated variants of each image, and draws images and text on a game canvas using either device
 * fonts or bitmap-glyph fonts. It also keeps a smoothed frame clock, stores byte arrays in record
 * stores, and queues key presses. Palettes are read once into tileMap. Image groups are then
 * decoded through the shared dataIn stream, with pixelBuffer and scores passed as scratch buffers
 * between loadImage and the copy routines. cellValues records which transform each stored variant
 * holds, so addPair can find that variant at draw time. Key events come in through the
 * synchronized keyPressed and are shifted into range before being queued.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * One palette per palette index, each entry an RGB565 short; entry 0 is never read from the
     * stream and stays 0, because index 0 means transparent.
     */
    private static short[][] tileMap;
    /**
     * Set only after the palettes load without an exception; while false, every isGroupPressed
     * call tries to read them again.
     */
    private static boolean dirty = false;
    /**
     * Scratch buffer for one image's raw index bytes, so width times height (or four times that
     * when mode is 255) must fit in 6801.
     */
    private static byte[] drawTitledPanel = new byte[6801];
    private static int[] pixelBuffer;
    /**
     * Slots indexed by frame: an image's base frame is followed directly by its transformed
     * variants.
     */
    private static Image[] frameImages = new Image[51];
    /**
     * For slot i, the transform code of the variant stored at frame i+1; the value 15 marks the
     * last variant of an image.
     */
    private static int[] cellValues = new int[51];

    private static int bufferWidth, bufferHeight;
    /**
     * Destination of the flip and rotate copies; during decoding it is set to the same array as
     * pixelBuffer.
     */
    private static int[] scores;

    private static Font headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * lastFontIndex, lastFontParam and screenGraphics cache the last font set, so drawText calls
     * setFont only when the graphics object, the frame count or the font key changes.
     */
    private static int lastFontIndex =-1;
	private static int lastFontParam=-1;
	private static Graphics screenGraphics=null;
    private static int clipX2;
    private static int clipY2;
    private static int viewWidth;
    private static int viewHeight2;
    /**
     * Incremented once per updateFrameTimer call; because it is part of the font cache key, the
     * font is set again at least once per frame.
     */
    private static int cursorIndex;
    /**
     * Smoothed clock in milliseconds, measured from System.currentTimeMillis minus pendingArg.
     */
    private static int gameTime;
    private static int clock;
    /**
     * How far gameTime moved on the last update, clamped to be non-negative.
     */
    private static int frameDelta;
    private static boolean autoRepeat;
    private static int blinkTimer;
    private static boolean frameFlag;
    private static int nowTime;
    private static int handleCommand;
    /**
     * Number of timestamps in frameTimeHistory, capped at 4, which the averaging uses.
     */
    private static int changeSelection;
    private static int avgFrameTime;
    private static int pendingArg;
    /**
     * The last four raw timestamps, oldest first.
     */
    private static int[] frameTimeHistory = new int[4];
    private static byte[] flags;
    private static byte[] fontData;
    private static short[] dataTable;
    private static int[] itemIds;
    private static boolean gameOver2;
    private static boolean blinking;
    private static boolean ignoreInput;
    private static int dotCounter;
    private static DataInputStream dataIn;
    private static String[] strings = new String[1354];

    private static int[] keyQueue = new int[20];
    /**
     * One flag per shifted key code; raw codes -63 to 124 map to 0 to 187.
     */
    private static boolean[] keyDown = new boolean[188];
    private static boolean[] keyHandled = new boolean[20];

    /**
     * Number of entries in keyQueue and keyHandled; it is reset to 0 when the queue is cleared.
     */
    private static int frameCounter = 0;
    private static boolean frameDone;
    private static javax.microedition.lcdui.Graphics graphics;
    private static boolean isRunning = false;
    private static boolean layoutDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream saveReader;
    private static boolean hasBack;
    private static boolean accumulateTime;
    private static boolean isTrophyLocked;
    public static boolean hidden;
    private static boolean busy;
    private static MenuScreen menuScreen;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean getCategoryFlags=false;
    private static int lastKeyTime;
    /**
     * keyPressed calls notifyAll on this lock for every press, waking any thread that waits for
     * input.
     */
    private static Object keyLock=new Object();
    private static boolean menuOpen;
    private static boolean helpOpen;
    private static boolean gameActive;
    private static boolean compactLayout;
    private static boolean soundLoaded;
    private static boolean fadeActive;
    private static int loadProgress;
    private static String statusText;
    private static int[] playerStats = new int[6];
    private static int[] menuLayoutB = new int[6];
    private static int[] itemSlots = new int[8];
    private static int cursorX;
    private static int cursor;
    private static int itemCount3;
    private static int lastX2;
    private static int focusIndex;
    private static int firstVisible;
    private static int comboCount;
    private static int bestCombo;
    private static int ammo;
    private static int lives;
    private static boolean dirtyMenu;
    private static Sprite[] sprites;
    private static int lastX;
    private static int leftOffset;
    private static int columnWidth;
    private static int bottomOffset;
    private static int cursorPos;
    private static int scoreRowX;
    private static int maxRows;
    private static int rowHeight;
    private static boolean needsRepaint;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int itemCount;
    private static MenuItem[] items;
    private static int[] drawOrder;
    private static boolean bossActive;
    private static int bossHealth;
    private static boolean frozen;
    private static boolean loseFlag;
    private static boolean firstPass;
    private static boolean blockingMode;
    private static boolean hasSelection;
    private static boolean hintShown;
    private static boolean selectionEnabled;
    private static int pendingItem;
    private static boolean cheatEnabled;
    private static int offsetX;
    private static int offsetY;
    private static int scrollX;
    private static int flashTimer;
    private static int ballSpeed;
    private static int clipX;
    private static int clipY;
    private static int brickCount;
    private static int brickRows;
    private static boolean debugMode;
    private static boolean hasNextSelection;
    private static int margin;
    private static int menuCount;
    private static int cachedMode;
    private static int[] menuItemIds;
    private static String[] menuLabels;
    private static int scrollPos;
    private static int scrollBase;
    private static int hitsNeeded;
    private static int levelIndex;
    private static int levelCount;
    private static int selectedLevel;
    private static int menuTop;
    private static int menuBottom;
    private static int lineHeight;
    private static int textTop;
    private static String titleText;
    private static short[] mapData = new short[2400];
    private static short[] layerData = new short[400];
    private static short[] pathData = new short[80];
    private static short[] overlayData = new short[400];
    private static int mapColumns;
    private static int mapRows;
    private static int viewColumns;
    private static int viewRows;
    private static int cameraX;
    private static int cameraY;
    private static int targetCameraX;
    private static int targetCameraY;
    private static int tileSize;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int spawnX;
    private static int spawnY;
    private static int exitX;
    private static int exitY;
    private static String messageText;
    private static boolean messageVisible;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageLines;
    private static int messageScroll;
    private static int messageStyle;
    private static int messageColor;
    private static boolean promptVisible;
    private static String promptText;
    private static boolean confirmPending;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static byte[] saveData;
    private static byte[] progressData;
    private static boolean progressLoaded;
    private static Random random;
    private static String playerName;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicPlaying;
    private static boolean paused;
    private static int score;
    private static int highScore;
    private static int bonusScore;
    private static int displayedScore;
    private static int[] highScores;
    private static String scoreText;
    private static int timeLeft;
    private static boolean timerRunning;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static int stateTimer;
    private static boolean transitionActive;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static int fadeLevel;
    private static int[] optionValues;
    private static String[] optionLabels;
    private static int optionCount;
    private static int optionIndex;
    private static int optionTop;
    private static int optionSpacing;
    private static int optionWidth;
    private static boolean listScrollable;
    private static boolean listWraps;
    private static String headerText;
    private static String[] listEntries;
    private static int listCount;
    private static int listOffset;
    private static boolean[] unlockedFlags;
    private static boolean[] completedFlags;
    private static int unlockedCount;
    private static int completedCount;
    private static boolean achievementPending;
    private static boolean achievementShown;
    private static String achievementText;
    private static int achievementTimer;
    private static int achievementIndex;
    private static Entity[] entities;
    private static boolean entitiesActive;
    private static int entityCount;
    private static int activeEntity;
    private static int playerX;
    private static int playerY;
    private static int playerSpeed;
    private static int playerDirection;
    private static int playerFrame;
    private static boolean playerAlive;
    private static int[] inventory;
    private static int lastUpdateTime;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyY;
    private static int animationFrame;
    private static int animationTimer;
    private static int animationSpeed;
    private static int[] animationFrames;
    private static int effectCount;
    private static int[] effectTimers;
    private static int screenWidth;
    private static int screenHeight;

    // Copies pixelBuffer into scores, mirrored horizontally and/or vertically.
    private static void drawFrames(boolean flipX, boolean flipY) {
        int step = 1;
        int rowSkip = 0;
        int dstIndex = 0;
        int srcIndex = 0;

        if (flipX) {
            step = -1;
            // A horizontal mirror starts at the last pixel of the first destination row and writes
            // backward.
            dstIndex = 0 + (bufferWidth - 1);
            if (!flipY) {
                // A backward row ends one slot before its own start, so adding two widths lands on
                // the end of the next row; with width 4, row 0 fills 3,2,1,0, leaving -1, and
                // -1+8=7.
                rowSkip = bufferWidth << 1;
            }
        }
        if (flipY) {
            // A vertical mirror starts at the first pixel of the last destination row.
            dstIndex += bufferWidth * (bufferHeight - 1);
            if (!flipX) {
                // With width 4 and height 3, the first row fills 8 to 11, leaving 12, and 12-8=4
                // starts the row above. When both flags are set, rowSkip stays 0 and the single
                // backward run from the last pixel produces a 180-degree turn.
                rowSkip = -bufferWidth << 1;
            }
        }

        for (int row = 0; row < bufferHeight; row++) {
            for (int col = 0; col < bufferWidth; col++) {
                scores[dstIndex] = pixelBuffer[srcIndex];
                dstIndex += step;
                srcIndex++;
            }
            dstIndex += rowSkip;
        }
    }

    // Copies pixelBuffer into scores rotated by 90 degrees (width and height swap).
    private static void drawMenuFrames(boolean flipX, boolean flipY) {
        // Each source row becomes a destination column, and the destination row length is
        // bufferHeight. With no flags, source (row r, column c) lands at c*H+r; for W=3, H=2, row
        // 0 writes 0,2,4 and ends at 6, and 6-6+1=1 starts row 1.
        int stepY = bufferHeight;
        int rowStep = -bufferWidth * bufferHeight + 1;
        int dstIndex = 0;
        int srcIndex = 0;

        // Both flags give the anti-transpose: source (r,c) goes to destination row W-1-c, column
        // H-1-r.
        if (flipX && flipY) {
            stepY = -bufferHeight;
            rowStep = bufferHeight * bufferWidth - 1;
            dstIndex = 0 + (bufferWidth * bufferHeight - 1);
        } else if (flipX) {
            rowStep = -bufferHeight * bufferWidth - 1;
            dstIndex = 0 + (bufferHeight - 1);
        } else if (flipY) {
            rowStep = bufferHeight * bufferWidth + 1;
            stepY = -bufferHeight;
            dstIndex = 0 + bufferHeight * (bufferWidth - 1);
        }

        for (int row = 0; row < bufferHeight; row++) {
            for (int col = 0; col < bufferWidth; col++) {
                scores[dstIndex] = pixelBuffer[srcIndex];
                dstIndex += stepY;
                srcIndex++;
            }
            dstIndex += rowStep;
        }
    }

    /**
     * Returns the base frame of entry index from dataTable when kind is 0. Otherwise it walks the
     * codes that loadImage stored in cellValues. Finding kind at slot i returns i+1, where that
     * variant's image sits; reaching the 15 marker returns the marker's own slot.
     */
    private static int addPair(int index, int kind) {
        int result = dataTable[index + 61];
        if (kind != 0) {
            int cell;
            do {
                if ((cell = cellValues[result]) == 15) {
                    return result;
                }
                result++;
            } while (cell != kind);
            return result;
        }
        return result;
    }

    /**
     * Loads all palettes on the first successful call, then decodes the frames of group, from
     * dataTable[group+58] up to the next group's start. It returns early if that group's first
     * frame already exists. All exceptions are swallowed.
     */
    private static void isGroupPressed(int group) {
        int start = dataTable[group + 58];
        if (!dirty) {
            try {
                openResource("p", 0L);
                int count;
                // readByte is signed, so adding 256 maps the count into 0 to 255; the same is done
                // for each palette length below.
                if ((count = dataIn.readByte()) < 0) {
                    count += 256;
                }
                tileMap = new short[count][];
                for (int g = 0; g < count; g++) {
                    int len;
                    if ((len = dataIn.readByte()) < 0) {
                        len += 256;
                    }
                    tileMap[g] = new short[len];
                    // Each palette stores len-1 shorts, because slot 0 is reserved for
                    // transparency.
                    for (int k = 1; k < len; k++) {
                        tileMap[g][k] = dataIn.readShort();
                    }
                }
                dirty = true;
            } catch (Exception e) {
            }
        }
        if (frameImages[start] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            while (start < dataTable[58 + (group + 1)]) {
                // Between images, tick keeps the frame clock and refreshState running during long
                // loads, but only while gameOver2 is set.
                tick(2, start);
                start = loadImage(start);
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Reads one image record from dataIn: width, height, a palette byte, the pixel indices, then a
     * header whose low 4 bits count the transformed copies. Each copy is stored in the next frame
     * slot. It returns the first free slot after them, even when reading fails.
     */
    private static int loadImage(int index) {
        try {
            int width = dataIn.readUnsignedShort();
            int height = dataIn.readUnsignedShort();
            int mode;
            // When mode is 255, four bytes per pixel are read, but only the first width*height are
            // converted below.
            readBytesFully(0, ((mode = dataIn.readUnsignedByte()) == 255 ? width << 2 : width) * height, drawTitledPanel);
            boolean hasAlpha = false;
            pixelBuffer = new int[width * height];
            bufferWidth = width;
            bufferHeight = height;
            scores = pixelBuffer;
            for (int p = 0; p < width * height; p++) {
                int colorIndex = drawTitledPanel[p] & 0xff;
                short shade = tileMap[mode][colorIndex];
                int argb = 0;
                if (colorIndex != 0) {
                    // palette entry is RGB565; expand to opaque ARGB8888
                    argb = shade << 3 & 0xf8 | shade << 5 & 0xfc00 | shade << 8 & 0xf80000 | 0xff000000;
                } else {
                    // Any index-0 pixel makes the whole image use alpha, so those pixels, left at
                    // ARGB 0, come out transparent.
                    hasAlpha = true;
                }
                pixelBuffer[p] = argb;
            }
            frameImages[index] = Image.createRGBImage(pixelBuffer, width, height, hasAlpha);
            int pixelCount = width * height;
            byte header;
            int transformCount;
            if ((transformCount = (header = dataIn.readByte()) & 0xf) > 0) {
                for (int t = 0; t < transformCount; t++) {
                    // Each variant gets a fresh zero-filled array. A code outside 1 to 7 copies
                    // nothing, so that variant is built from zeros.
                    scores = new int[pixelCount];
                    byte transform;
                    byte transformType = transform = dataIn.readByte();
                    int rotated = 0;
                    switch (transformType) {
                        case 1:
                            drawMenuFrames(true, false);
                            rotated = 1;
                            break;
                        case 2:
                            drawFrames(true, true);
                            break;
                        case 3:
                            drawMenuFrames(false, true);
                            rotated = 1;
                            break;
                        case 4:
                            drawFrames(true, false);
                            break;
                        case 5:
                            drawFrames(false, true);
                            break;
                        case 6:
                            drawMenuFrames(false, false);
                            rotated = 1;
                            break;
                        case 7:
                            drawMenuFrames(true, true);
                            rotated = 1;
                            break;
                        default:
                            break;
                    }
                    int turned = rotated;
                    // Codes 1, 3, 6 and 7 are the rotating copies, whose output is height pixels
                    // wide and width pixels tall.
                    if (rotated == 0) {
                        frameImages[index + 1] = Image.createRGBImage(scores, width, height, hasAlpha);
                    } else {
                        frameImages[index + 1] = Image.createRGBImage(scores, height, width, hasAlpha);
                    }
                    // The code is written at the slot before the variant's image, which is exactly
                    // where addPair looks for it.
                    cellValues[index] = transform;
                    index++;
                    scores = null;
                }
                // marks the end of this image's transform variants
                cellValues[index] = 15;
            }
        } catch (Exception e) {
        }
        // Drops the scratch pixels; the created images no longer need them.
        pixelBuffer = null;
        return index + 1;
    }

    /**
     * Draws frame entry index at (x,y). The size is taken from the base frame and swapped for
     * rotating transforms, because the variant's own dimensions are swapped. The anchor offset is
     * subtracted here, and the variant chosen by transform is then drawn from its top-left corner;
     * transform 0 draws the base frame.
     */
    private static void drawRow(int index, int x, int y, int anchorMode, int transform) {
        int frameIndex;
        int frameA;
        int width;
        frameIndex = index;
        frameA = addPair(index, 0);
        width = frameImages[frameA] == null ? 0 : frameImages[frameA].getWidth();
        frameIndex = index;
        int frameB = addPair(index, 0);
        int height = frameImages[frameB] == null ? 0 : frameImages[frameB].getHeight();
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int drawX = x - anchorX(anchorMode, width);
        int drawY = y - anchorY(anchorMode, height);
        int frameC = addPair(frameIndex, transform);
        graphics.drawImage(frameImages[frameC], drawX, drawY, 0);
    }

    /**
     * Matches the Graphics constants: HCENTER (1) shifts by half the size, and RIGHT (8) by the
     * full size. A 30-pixel-wide image anchored HCENTER moves left by 15, while TOP|LEFT (20)
     * gives 0.
     */
    private static int anchorX(int anchor, int size) {
        if ((anchor & 1) != 0) {
            return size >> 1;
        }
        if ((anchor & 8) != 0) {
            return size;
        }
        return 0;
    }

    /**
     * VCENTER (2) shifts by half the height, and BOTTOM (0x20) by the full height.
     */
    private static int anchorY(int anchor, int size) {
        if ((anchor & 2) != 0) {
            return size >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return size;
        }
        return 0;
    }

    /**
     * The low 7 style bits select the font: 0, 1, 2 and 16 are device fonts, and 3 or more are
     * bitmap fonts. Bit 0x2000 forces upper case and 0x4000 forces lower case.
     */
    private static void drawText(int style, String text, int x, int y, int anchor) {
        while (true) {
            if (text == null) {
                text = "";
            }
            if ((style & 0x2000) != 0) {
                text = text.toUpperCase();
            }
            if ((style & 0x4000) != 0) {
                text = text.toLowerCase();
            }
            // Device fonts without 0x8000 leave positioning to drawString's own anchor; bitmap
            // fonts and 0x8000 styles are shifted here by the measured width and height.
            if ((style & 0x7f) >= 3 || (style & 0x8000) != 0) {
                x -= anchorX(anchor, measureTextWidth(style, text));
                y -= anchorY(anchor, computeStatusWidth(style));
            }
            if ((style & 0x8000) == 0) {
                break;
            }
            // For 0x8000, the position is already anchored, so the loop continues with the style
            // returned by applyStyle and anchor 20 (TOP|LEFT). This keeps a second pass from
            // shifting the text again.
            int plain = style & ~0x8000;
            int savedY = y;
            int savedX = x;
            String savedText = text;
            int savedPlain = plain;
            int unusedPlain = plain;
            int reduced;
            int next = reduced = applyStyle(plain, true);
            anchor = 20;
            y = savedY;
            x = savedX;
            text = savedText;
            style = next;
        }
        Graphics current = graphics;
        int styleBase = style & 0x7f;
        Graphics target = current;
        int fontKey = styleBase & 0x7f;
        // Calling setFont only on a change of target, frame count or font key avoids repeating the
        // call for every string.
        if (screenGraphics != target || lastFontParam != cursorIndex || lastFontIndex != fontKey) {
            screenGraphics = target;
            lastFontParam = cursorIndex;
            lastFontIndex = fontKey;
            target.setFont(fontForStyle(fontKey));
        }
        if ((style & 0x7f) >= 3) {
            // bitmap font: each glyph is drawn as an image frame
            int penY = y;
            int penX = x;
            String s2 = text;
            int fontIndex = style & 0x7f;
            for (int ci = 0; ci < s2.length(); ci++) {
                // Each character is first mapped to a table index through addPair. The base
                // offsets stored at the head of fontData for this font then select the
                // per-character glyph frame, the x and y offsets, and the advance.
                int charIndex = addPair(fontIndex, s2.charAt(ci));
                byte glyph;
                // Glyph values are stored as frame plus one, so 0 draws nothing but the pen still
                // advances; fontData is signed, so offsets may be negative.
                if ((glyph = fontData[53 + (fontData[52 + (fontIndex - 3)] + charIndex) ]) > 0) {
                    drawRow(glyph - 1, penX + fontData[2 + (fontData[1 + (fontIndex - 3) ] + charIndex)], penY + fontData[3 + (fontData[2 + (fontIndex - 3) ] + charIndex)], 20, 0);
                }
                penX += fontData[1 + (fontData[fontIndex - 3] + charIndex)];
            }
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Applies the same case and 0x8000 reduction as drawText, but with false passed to applyStyle.
     * It sums the glyph advances for bitmap fonts and otherwise asks the device font. Unlike
     * drawText, it does not replace a null text.
     */
    private static int measureTextWidth(int style, String text) {
        while (true) {
            if ((style & 0x2000) != 0) {
                text = text.toUpperCase();
            }
            if ((style & 0x4000) != 0) {
                text = text.toLowerCase();
            }
            if ((style & 0x8000) == 0) {
                break;
            }
            int plain = style & ~0x8000;
            String savedText = text;
            int savedPlain = plain;
            int reduced = applyStyle(plain, false);
          
            text = savedText;
            style = reduced;
        }
        if ((style & 0x7f) >= 3) {
            String s2 = text;
            int fontKey = style & 0x7f;
            int width = 0;
            for (int ci = 0; ci < s2.length(); ci++) {
                int charIndex = addPair(fontKey, s2.charAt(ci));
                width += fontData[1 + (fontData[fontKey - 3] + charIndex)];
            }
            return width;
        }
        Font font;
        return (font = fontForStyle(style)).stringWidth(text);
    }

    /**
     * Returns null for every key other than the four device fonts, including all bitmap font keys.
     */
    private static Font fontForStyle(int style) {
        int fontKey;
        switch (fontKey = style & 0x7f) {
            case 0:
                return headingFont;
            case 1:
                return bodyFont;
            case 2:
                return titleFont;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    /**
     * Returns a line height rather than a width. Bitmap fonts read their height from fontData,
     * device fonts use Font.getHeight, and an unknown key gives -1.
     */
    private static int computeStatusWidth(int style) {
        int plain;
        for (; (style & 0x8000) != 0; style = applyStyle(plain = style & ~0x8000, false)) {
        }
        int fontKey;
        if ((fontKey = style & 0x7f) >= 3) {
            return fontData[4 + (fontKey - 3)];
        }
        switch (fontKey) {
            case 0:
                return headingFont.getHeight();
            case 1:
                return bodyFont.getHeight();
            case 2:
                return titleFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Records the rectangle before applying it as the clip, so the current clip can be read back
     * from these fields.
     */
    private static void drawBox(int x, int y, int w, int h) {
        clipX2 = x;
        clipY2 = y;
        viewWidth = w;
        viewHeight2 = h;
        graphics.setClip(clipX2, clipY2, viewWidth, viewHeight2);
    }

 /**
  * Resets all frame-timing state so averaging starts from zero samples. It must run before the
  * first updateFrameTimer; otherwise stale history would distort the first averages.
  */
 private static void initRandom() {
        cursorIndex = 0;
        changeSelection = 0;
        frameDelta = 0;
        clock = 0;
        frameFlag = false;
        // Subtracting pendingArg gives every clock value the same origin as nowTime in
        // updateFrameTimer.
        gameTime = (int) System.currentTimeMillis() - pendingArg;
        for (int i = 0; i < 4; i++) {
            frameTimeHistory[i] = 0;
        }
        autoRepeat = true;
        blinkTimer = 0;
    }

    // Advances the smoothed game clock using the average of the last frame times.
    private static void updateFrameTimer() {
        cursorIndex++;
        handleCommand = gameTime;
        // jump is the gap between real time and the smoothed clock, used below to detect pauses or
        // clock changes.
        int jump = (nowTime = (int) System.currentTimeMillis() - pendingArg) - handleCommand;
        for (int idx = 0; idx < 3; idx++) {
            frameTimeHistory[idx] = frameTimeHistory[idx + 1];
        }
        frameTimeHistory[3] = nowTime;
        if (changeSelection < 4) {
            changeSelection++;
        }
        if (changeSelection > 1) {
            // With n samples, the average spacing is (newest minus oldest) divided by n-1; stamps
            // 100, 133, 166, 200 give (200-100)/3=33.
            avgFrameTime = (nowTime - frameTimeHistory[4 - changeSelection]) / (changeSelection - 1);
        } else {
            avgFrameTime = 0;
        }
        frameDelta = gameTime;
        // gameTime advances by the average, then by a quarter of the remaining gap to real time,
        // and Java evaluates the second term after the first assignment. With gameTime 1000,
        // average 33 and now 1045, the result is 1033+(12>>2)=1036, so frameDelta is 36.
        frameDelta = (gameTime = (gameTime += avgFrameTime) + (nowTime - gameTime >> 2)) - frameDelta;
        // A gap of more than a second either way replaces the step with a fixed 10 ms, but
        // gameTime itself is left as computed.
        if (jump < -1000 || jump > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (accumulateTime) {
            clock += frameDelta;
        }
        // autoRepeat flips after every 300 ms of game time, giving a blink phase.
        if (gameTime - blinkTimer > 300) {
            autoRepeat = !autoRepeat;
            blinkTimer = gameTime;
        }
    }

       private static void clearRows() {
        // A failed write is ignored here; writeRecordStore reports it only through its return
        // value.
        writeRecordStore("ropt", flags);
    }

     private static void tick(int kind, int arg) {
        // Does nothing unless gameOver2 is set; the kind and arg parameters are not used.
        if (!gameOver2) {
            return;
        }
        updateFrameTimer();
        // Throttles refreshState to at most once per 200 ms of smoothed time.
        if (gameTime - lastUpdateTime > 200) {
            refreshState();
            lastUpdateTime = gameTime;
        }
    }

    private static void markDirty() {
        ignoreInput = true;
        refreshState();
    }
 
    public final synchronized void hideNotify() {
        if (gameActive && !compactLayout) {
            // Queues a synthetic press. keyPressed adds 63 back, so the queued code is
            // dataTable[15] itself.
            instance.keyPressed(dataTable[15] - 63);
        }
        hidden = true;
    }

    public final synchronized void showNotify() {
        // Forgets keys queued or held before the canvas was hidden, so they are not acted on after
        // it returns.
        clearKeyStates();
        busy = true;
        if (gameActive && !compactLayout) {
            instance.keyPressed(dataTable[15] - 63);
        }
        hidden = false;
        if (accumulateTime) {
            getCategoryFlags = true;
        }
    }

        /**
         * Opens the store without creating it and returns record 1, or null if the store or record
         * is missing or any step fails. The store is closed whenever it was opened.
         */
        private static byte[] readRecordStore(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean writeRecordStore(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            // Creates the store if needed. The first write adds record 1 and later writes
            // overwrite it. It returns false if opening or writing throws, but a failure to close
            // does not change the result.
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return ok;
    }

    private static void deleteSaveStore(String name) {
        try {
            // Deleting a store that does not exist throws, and that is silently ignored.
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e) {
            return;
        }
    }

private static void closeStream() {
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (Exception e) {
            }
            // Clearing the field lets the next openResource start cleanly and makes reads after a
            // close fail fast.
            dataIn = null;
        }
    }
  
    /**
     * Runs tick, closes any previous stream, then opens the named class resource and skips offset
     * bytes. skip may skip fewer bytes than asked, so the loop repeats with the remainder. If
     * anything throws, dataIn stays null from the earlier close.
     */
    private static void openResource(String name, long offset) {
        try {
            tick(4, (int) offset);
            closeStream();
            DataInputStream stream = new DataInputStream(((Object) instance).getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            for (; offset > 0L; offset -= stream.skip(offset)) {
            }
            dataIn = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

   private static void readBytesFully(int offset, int length, byte[] buf) {
        try {
            int read;
            // read may return fewer bytes than requested, so reading continues at the advanced
            // offset until length reaches zero.
            for (; length > 0; length -= read) {
                read = dataIn.read(buf, offset, length);
                offset += read;
            }
        } catch (Throwable failure) {
            // Any failure is passed to rethrow, and whatever it returns is thrown to the caller.
            throw rethrow(failure);
        }
    }
  
    /**
     * Reads size bytes at offset from the single resource named b0; group and the last parameter
     * are not used. A failed read still returns the zero-filled array.
     */
    private static byte[] loadBytes(int group, int offset, int size, byte[] unused) {
        byte[] result = new byte[size];
        try {
            openResource(new StringBuffer("b").append(0).toString(), offset);
            readBytesFully(0, size, result);
            closeStream();
        } catch (Exception e) {
        }
        return result;
    }

    private static void loadStringTable(int index) {
        // The table counts as loaded once its first string exists, so repeated calls skip the
        // resource.
        if (strings[dataTable[index + 28]] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("l").append(fontData[index + 4]).toString(), itemIds[index]);
            // The strings for this index fill slots dataTable[index+28] up to the next index's
            // start, read as modified UTF-8 from resource l followed by fontData[index+4], at
            // offset itemIds[index].
            for (int k = dataTable[index + 28]; k < dataTable[28 + (index + 1)]; k++) {
                strings[k] = dataIn.readUTF();
            }
            closeStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Replaces the first "%index" placeholder in text with value.
    private static String replaceToken(String text, String value, int index) {
        String token = new StringBuffer("%").append(index).toString();
        int at;
        // Only the first occurrence is replaced, and "%1" also matches the start of "%10":
        // replacing with x turns "%10" into "x0".
        if ((at = text.indexOf(token)) == -1) {
            return text;
        }
        String result;
        return result = new StringBuffer().append(text.substring(0, at)).append(value).append(text.substring(at + token.length(), text.length())).toString();
    }

 private static String replaceTokens(String text, String[] values) {
        // Tokens are replaced in order from %1 upward, so a value that itself contains a later
        // token gets replaced on a following pass.
        for (int i = 0; i < values.length; i++) {
            text = replaceToken(text, values[i], i + 1);
        }
        return text;
    }

    private static void clearKeyStates() {
        // Earlier entries in keyQueue and keyHandled stay in memory but are overwritten, because
        // new presses start again at index 0.
        frameCounter = 0;
        for (int i = 0; i < 188; i++) {
            keyDown[i] = false;
        }
    }

 public final synchronized void keyPressed(int key) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            // Waiting threads wake on every press, including presses rejected below.
            keyLock.notifyAll();
        }
        int high = 0;
        // Only raw codes -63 to 124 fit keyDown's 188 slots once shifted; for example, -7 becomes
        // 56.
        if (key + 63 >= 188) {
            high = 1;
        }
        int low = 0;
        if (key < -63) {
            low = 1;
        }
        if ((high | low) != 0) {
            return;
        }
        frameDone = true;
        // A queue holding 19 entries is emptied before the new key is added, dropping those
        // presses, so at most 19 entries are ever queued.
        if (frameCounter >= 19) {
            clearKeyStates();
        }
        key += 63;
        // The blocked check comes after frameDone is set and after any clearing, so a blocked key
        // still counts as input activity.
        if (isKeyBlocked(key)) {
            return;
        }
        keyQueue[frameCounter] = key;
        keyHandled[frameCounter] = true;
        frameCounter++;
    }
    
 }
