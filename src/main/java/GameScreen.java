/*
 * Loads palette-indexed images and string tables from bundled resources, builds flipped and
 * rotated variants of each image, and draws images and text on a game canvas using either device
 * fonts or bitmap-glyph fonts. It also keeps a smoothed frame clock, stores byte arrays in record
 * stores, and queues key presses. The palettes are read once into palettes. Image groups are then
 * decoded through the shared dataIn stream, with pixelBuffer and variantPixels passed as scratch buffers
 * between loadImage and the copy routines. variantTransforms records which transform each stored variant
 * holds, so findFrame can find that variant at draw time. Key events come in through the
 * synchronized keyPressed and are shifted into range before being queued.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
    private static short[][] palettes;
    /**
     * Set only after the palettes load without an exception; while false, every loadImageGroup
     * call tries to read them again.
     */
    private static boolean palettesLoaded = false;
    /**
     * Scratch buffer for one image's raw index bytes, so width times height (or four times that
     * when the palette is 255) must fit in 6801.
     */
    private static byte[] rawPixels = new byte[6801];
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
    private static int[] variantTransforms = new int[51];

    private static int bufferWidth, bufferHeight;
    /**
     * Destination of the flip and rotate copies; during decoding it is set to the same array as
     * pixelBuffer.
     */
    private static int[] variantPixels;

    private static Font headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Font.getFont(64, 1, 16) is the proportional face, bold, large size; smallFont is the system
     * face, plain, small size.
     */
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * lastFontIndex, lastFontFrame and lastFontGraphics cache the last font set, so drawText calls
     * setFont only when the graphics object, the frame count or the font key changes.
     */
    private static int lastFontIndex =-1;
	private static int lastFontFrame=-1;
	private static Graphics lastFontGraphics=null;
    /**
     * Incremented once per updateFrameTimer call; because it is part of the font cache key, the
     * font is set again at least once per frame.
     */
    private static int clockTicks;
    /**
     * How far gameTime moved on the last update, clamped to be non-negative.
     */
    private static int frameDelta;
    private static boolean autoRepeat;
    private static int blinkTimer;
    private static boolean frameFlag;
    private static int nowTime;
    private static int previousClock;
    /**
     * Number of timestamps in frameTimeHistory, capped at 4, which the averaging uses.
     */
    private static int sampleCount;
    private static int avgFrameTime;
    private static int clockOrigin;
    /**
     * The last four raw timestamps, oldest first.
     */
    private static int[] frameTimeHistory = new int[4];
    private static byte[] fontData;
    private static int[] stringOffsets;
    private static boolean refreshWhileLoading;
    private static boolean blinking;
    private static DataInputStream dataIn;

    /**
     * Pending key events in arrival order, each already shifted into 0 to 187. keyQueuePressed
     * tells whether the entry at the same position is a press or a release.
     */
    private static int[] keyQueue = new int[20];
    private static boolean inputArrived;
    private static Graphics graphics;
    private static boolean isRunning = false;
    private static boolean inPlay;
    private static boolean isTrophyLocked;
    /**
     * While true, the main loop does no work and only sleeps 100 ms per pass.
     */
    public static boolean hidden;
    private static boolean busy;
    private static GameScreen instance;
    /**
     * keyPressed calls notifyAll on this lock for every press, waking any thread that waits for
     * input.
     *
     * Monitor for the idle wait. Waking the worker early requires a notify on this object.
     */
    private static Object keyLock=new Object();
    private static boolean menuOpen;
    private static boolean helpOpen;
    private static boolean soundLoaded;
    private static boolean fadeActive;
    private static int loadProgress;
    private static String statusText;
    private static int[] playerStats = new int[6];
    private static int[] menuLayoutB = new int[6];
    private static int cursorX;
    private static int itemCount3;
    private static int lastX2;
    private static int focusIndex;
    private static int firstVisible;
    private static int comboCount;
    private static int bestCombo;
    private static int ammo;
    private static int lives;
    private static boolean dirtyMenu;
    private static int lastX;
    private static int leftOffset;
    private static int columnWidth;
    private static int bottomOffset;
    private static int cursorPos;
    private static int scoreRowX;
    private static int maxRows;
    private static int rowHeight;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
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
    private static int scrollX;
    private static int flashTimer;
    private static int ballSpeed;
    private static int brickCount;
    private static int brickRows;
    private static boolean debugMode;
    private static boolean hasNextSelection;
    private static int margin;
    private static int cachedMode;
    private static int[] menuItemIds;
    private static String[] menuLabels;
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

    // Copies pixelBuffer into variantPixels, mirrored horizontally and/or vertically.
    private static void copyMirrored(boolean flipX, boolean flipY) {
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
                variantPixels[dstIndex] = pixelBuffer[srcIndex];
                dstIndex += step;
                srcIndex++;
            }
            dstIndex += rowSkip;
        }
    }

    // Copies pixelBuffer into variantPixels rotated by 90 degrees (width and height swap).
    private static void copyRotated(boolean flipX, boolean flipY) {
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
                variantPixels[dstIndex] = pixelBuffer[srcIndex];
                dstIndex += stepY;
                srcIndex++;
            }
            dstIndex += rowStep;
        }
    }

    /**
     * Returns the base frame of entry image from dataTable when transform is 0. Otherwise it walks the
     * codes that loadImage stored in variantTransforms. Finding transform at slot i returns i+1, where that
     * variant's image sits; reaching the 15 marker returns the marker's own slot.
     */
    private static int findFrame(int image, int transform) {
        int result = dataTable[image + 61];
        if (transform != 0) {
            int code;
            do {
                if ((code = variantTransforms[result]) == 15) {
                    return result;
                }
                result++;
            } while (code != transform);
            return result;
        }
        return result;
    }

    /**
     * Loads all palettes on the first successful call, then decodes the frames of group, from
     * dataTable[group+58] up to the next group's start. It returns early if that group's first
     * frame already exists. All exceptions are swallowed.
     */
    private static void loadImageGroup(int group) {
        int start = dataTable[group + 58];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // readByte is signed, so adding 256 maps the count into 0 to 255; the same is done
                // for each palette length below.
                if ((count = dataIn.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int g = 0; g < count; g++) {
                    int len;
                    if ((len = dataIn.readByte()) < 0) {
                        len += 256;
                    }
                    palettes[g] = new short[len];
                    // Each palette stores len-1 shorts, because slot 0 is reserved for
                    // transparency.
                    for (int k = 1; k < len; k++) {
                        palettes[g][k] = dataIn.readShort();
                    }
                }
                palettesLoaded = true;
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
                // loads, but only while refreshWhileLoading is set.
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
            int palette;
            // When palette is 255, four bytes per pixel are read: alpha, red, green and blue.
            readBytesFully(0, ((palette = dataIn.readUnsignedByte()) == 255 ? width << 2 : width) * height, rawPixels);
            boolean hasAlpha = false;
            pixelBuffer = new int[width * height];
            bufferWidth = width;
            bufferHeight = height;
            variantPixels = pixelBuffer;
            for (int p = 0; p < width * height; p++) {
                if (palette == 255) {
                    pixelBuffer[p] = (rawPixels[p << 2] & 0xff) << 24 | (rawPixels[(p << 2) + 1] & 0xff) << 16
                            | (rawPixels[(p << 2) + 2] & 0xff) << 8 | rawPixels[(p << 2) + 3] & 0xff;
                    hasAlpha = true;
                    continue;
                }
                int colorIndex = rawPixels[p] & 0xff;
                short shade = palettes[palette][colorIndex];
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
            int transformCount;
            if ((transformCount = dataIn.readByte() & 0xf) > 0) {
                for (int t = 0; t < transformCount; t++) {
                    // Each variant gets a fresh zero-filled array. A code outside 1 to 7 copies
                    // nothing, so that variant is built from zeros.
                    variantPixels = new int[pixelCount];
                    byte transform = dataIn.readByte();
                    int rotated = 0;
                    switch (transform) {
                        case 1:
                            copyRotated(true, false);
                            rotated = 1;
                            break;
                        case 2:
                            copyMirrored(true, true);
                            break;
                        case 3:
                            copyRotated(false, true);
                            rotated = 1;
                            break;
                        case 4:
                            copyMirrored(true, false);
                            break;
                        case 5:
                            copyMirrored(false, true);
                            break;
                        case 6:
                            copyRotated(false, false);
                            rotated = 1;
                            break;
                        case 7:
                            copyRotated(true, true);
                            rotated = 1;
                            break;
                        default:
                            break;
                    }
                    // Codes 1, 3, 6 and 7 are the rotating copies, whose output is height pixels
                    // wide and width pixels tall.
                    if (rotated == 0) {
                        frameImages[index + 1] = Image.createRGBImage(variantPixels, width, height, hasAlpha);
                    } else {
                        frameImages[index + 1] = Image.createRGBImage(variantPixels, height, width, hasAlpha);
                    }
                    // The code is written at the slot before the variant's image, which is exactly
                    // where findFrame looks for it.
                    variantTransforms[index] = transform;
                    index++;
                    variantPixels = null;
                }
                // marks the end of this image's transform variants
                variantTransforms[index] = 15;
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
    private static void drawImage(int index, int x, int y, int anchorMode, int transform) {
        int frame = findFrame(index, 0);
        int width = frameImages[frame] == null ? 0 : frameImages[frame].getWidth();
        int height = frameImages[frame] == null ? 0 : frameImages[frame].getHeight();
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int drawX = x - anchorX(anchorMode, width);
        int drawY = y - anchorY(anchorMode, height);
        graphics.drawImage(frameImages[findFrame(index, transform)], drawX, drawY, 0);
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
                y -= anchorY(anchor, fontHeight(style));
            }
            if ((style & 0x8000) == 0) {
                break;
            }
            // For 0x8000, the position is already anchored, so the loop continues with the style
            // returned by applyStyle and anchor 20 (TOP|LEFT). This keeps a second pass from
            // shifting the text again.
            style = applyStyle(style & ~0x8000, true);
            anchor = 20;
        }
        int fontKey = style & 0x7f;
        // Calling setFont only on a change of target, frame count or font key avoids repeating the
        // call for every string.
        if (lastFontGraphics != graphics || lastFontFrame != clockTicks || lastFontIndex != fontKey) {
            lastFontGraphics = graphics;
            lastFontFrame = clockTicks;
            lastFontIndex = fontKey;
            graphics.setFont(fontForStyle(fontKey));
        }
        if ((style & 0x7f) >= 3) {
            // bitmap font: each glyph is drawn as an image frame
            int penX = x;
            for (int ci = 0; ci < text.length(); ci++) {
                // Each character is first mapped to a table index through findFrame. The base
                // offsets stored at the head of fontData for this font then select the
                // per-character glyph frame, the x and y offsets, and the advance.
                int charIndex = findFrame(fontKey, text.charAt(ci));
                byte glyph;
                // Glyph values are stored as frame plus one, so 0 draws nothing but the pen still
                // advances; fontData is signed, so offsets may be negative.
                if ((glyph = fontData[53 + (fontData[52 + (fontKey - 3)] + charIndex) ]) > 0) {
                    drawImage(glyph - 1, penX + fontData[2 + (fontData[1 + (fontKey - 3) ] + charIndex)], y + fontData[3 + (fontData[2 + (fontKey - 3) ] + charIndex)], 20, 0);
                }
                penX += fontData[1 + (fontData[fontKey - 3] + charIndex)];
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
            style = applyStyle(style & ~0x8000, false);
        }
        if ((style & 0x7f) >= 3) {
            int fontKey = style & 0x7f;
            int width = 0;
            for (int ci = 0; ci < text.length(); ci++) {
                int charIndex = findFrame(fontKey, text.charAt(ci));
                width += fontData[1 + (fontData[fontKey - 3] + charIndex)];
            }
            return width;
        }
        return fontForStyle(style).stringWidth(text);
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
    private static int fontHeight(int style) {
        for (; (style & 0x8000) != 0; style = applyStyle(style & ~0x8000, false)) {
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
    private static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

 /**
  * Resets all frame-timing state so averaging starts from zero samples. It must run before the
  * first updateFrameTimer; otherwise stale history would distort the first averages.
  */
 private static void resetFrameTimer() {
        clockTicks = 0;
        sampleCount = 0;
        frameDelta = 0;
        gameTime = 0;
        frameFlag = false;
        // Subtracting clockOrigin gives every clock value the same origin as nowTime in
        // updateFrameTimer.
        currentTime = (int) System.currentTimeMillis() - clockOrigin;
        for (int i = 0; i < 4; i++) {
            frameTimeHistory[i] = 0;
        }
        autoRepeat = true;
        blinkTimer = 0;
    }

    // Advances the smoothed game clock using the average of the last frame times.
    private static void updateFrameTimer() {
        clockTicks++;
        previousClock = currentTime;
        // jump is the gap between real time and the smoothed clock, used below to detect pauses or
        // clock changes.
        int jump = (nowTime = (int) System.currentTimeMillis() - clockOrigin) - previousClock;
        for (int idx = 0; idx < 3; idx++) {
            frameTimeHistory[idx] = frameTimeHistory[idx + 1];
        }
        frameTimeHistory[3] = nowTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // With n samples, the average spacing is (newest minus oldest) divided by n-1; stamps
            // 100, 133, 166, 200 give (200-100)/3=33.
            avgFrameTime = (nowTime - frameTimeHistory[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgFrameTime = 0;
        }
        frameDelta = currentTime;
        // gameTime advances by the average, then by a quarter of the remaining gap to real time,
        // and Java evaluates the second term after the first assignment. With gameTime 1000,
        // average 33 and now 1045, the result is 1033+(12>>2)=1036, so frameDelta is 36.
        frameDelta = (currentTime = (currentTime += avgFrameTime) + (nowTime - currentTime >> 2)) - frameDelta;
        // A gap of more than a second either way replaces the step with a fixed 10 ms, but
        // gameTime itself is left as computed.
        if (jump < -1000 || jump > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inPlay) {
            gameTime += frameDelta;
        }
        // autoRepeat flips after every 300 ms of game time, giving a blink phase.
        if (currentTime - blinkTimer > 300) {
            autoRepeat = !autoRepeat;
            blinkTimer = currentTime;
        }
    }

       private static void saveOptions() {
        // A failed write is ignored here; writeRecordStore reports it only through its return
        // value.
        writeRecordStore("ropt", settings);
    }

     private static void tick(int kind, int arg) {
        // Does nothing unless refreshWhileLoading is set; the kind and arg parameters are not used.
        if (!refreshWhileLoading) {
            return;
        }
        updateFrameTimer();
        // Throttles refreshState to at most once per 200 ms of smoothed time.
        if (currentTime - lastUpdateTime > 200) {
            refreshState();
            lastUpdateTime = currentTime;
        }
    }

    private static void paintLoadingOverlay() {
        showLoadingOverlay = true;
        refreshState();
    }
 
    public final synchronized void hideNotify() {
        if (splashActive && !confirmActive) {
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
        if (splashActive && !confirmActive) {
            instance.keyPressed(dataTable[15] - 63);
        }
        hidden = false;
        if (inPlay) {
            menuRequested = true;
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

    private static void deleteStore(String name) {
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
            DataInputStream stream = new DataInputStream(instance.getClass()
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
     * Turns a failure into an unchecked exception, so readBytesFully can throw it without a throws
     * clause; a runtime exception is returned unchanged.
     */
    private static RuntimeException rethrow(Throwable failure) {
        if (failure instanceof RuntimeException) {
            return (RuntimeException) failure;
        }
        return new RuntimeException(failure.toString());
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
        if (texts[dataTable[index + 28]] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("l").append(fontData[index + 4]).toString(), stringOffsets[index]);
            // The strings for this index fill slots dataTable[index+28] up to the next index's
            // start, read as modified UTF-8 from resource l followed by fontData[index+4], at
            // offset stringOffsets[index].
            for (int k = dataTable[index + 28]; k < dataTable[28 + (index + 1)]; k++) {
                texts[k] = dataIn.readUTF();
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
        return new StringBuffer().append(text.substring(0, at)).append(value).append(text.substring(at + token.length(), text.length())).toString();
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
        // Earlier entries in keyQueue and keyQueuePressed stay in memory but are overwritten, because
        // new presses start again at index 0.
        keyQueueLength = 0;
        for (int i = 0; i < 188; i++) {
            keyStates[i] = false;
        }
    }

 public final synchronized void keyPressed(int key) {
        lastWakeTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            // Waiting threads wake on every press, including presses rejected below.
            keyLock.notifyAll();
        }
        int high = 0;
        // Only raw codes -63 to 124 fit keyStates' 188 slots once shifted; for example, -7 becomes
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
        inputArrived = true;
        // A queue holding 19 entries is emptied before the new key is added, dropping those
        // presses, so at most 19 entries are ever queued.
        if (keyQueueLength >= 19) {
            clearKeyStates();
        }
        key += 63;
        // The blocked check comes after inputArrived is set and after any clearing, so a blocked key
        // still counts as input activity.
        if (isKeyDown(key)) {
            return;
        }
        keyQueue[keyQueueLength] = key;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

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
    /**
     * All state is static, so every method reads and writes the same fields. The single instance is
     * kept so that static code such as refreshState can call requestFrame on it.
     */
    private static short[][] shortTables;
    private static boolean stateFlag = false;
    private static int[] intValues = new int[51];
    private static int[] intTable;
    /**
     * Font.getFont(64, 1, 16) asks for the proportional face, bold style, large size; getFont(0,
     * 0, 8) below asks for the system face, plain style, small size.
     */
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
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
    /**
     * Smoothed clock in milliseconds, measured from System.currentTimeMillis minus clockOrigin.
     *
     * Clock for key repeat, cursor highlight timing, scroll animation and most state start times;
     * run sets it to 0 when it builds a fresh session.
     */
    private static int currentTime;
    private static int gameTime;
    private static boolean textChanged;
    private static int menuCursor;
    private static int menuSize;
    private static int menuSelection;
    private static boolean fontsLoaded;
    private static boolean showLoadingOverlay;
    private static int dotCounter;
    /**
     * Indexed by fixed ids, such as 17 for the loading caption, so every id used must be below
     * 1354.
     *
     * Text table indexed by the text ids stored in dataTable and by the fixed ids used for soft
     * keys, titles and hints.
     *
     * Text looked up by id; the question for item n sits at 104 + 5n, and its four answers sit in
     * the next four slots.
     */
    private static String[] texts = new String[1354];
    /**
     * One flag per shifted key index. The 188 slots match the key codes keyReleased accepts, -63
     * to 124.
     *
     * One flag per shifted key code; raw codes -63 to 124 map to 0 to 187.
     */
    private static boolean[] keyStates = new boolean[188];
    private static boolean[] keyQueuePressed = new boolean[20];
    /**
     * Number of entries in keyQueue and keyQueuePressed; it is reset to 0 when the queue is cleared.
     */
    private static int keyQueueLength = 0;
    /**
     * Set only by requestFrame and cleared by paint, so a repaint the platform starts on its own
     * draws nothing.
     */
    private static boolean repaintRequested = false;
    /**
     * False from requestFrame until paint has finished a frame; refreshState polls it.
     */
    private static boolean paintDone;
    private static boolean loading;
    private static boolean loadingFinished;
    private static int pointerX;
    private static int pointerY;
    private static int eventCount;
    private static boolean keyConsumed;
    private static int keyHoldTime;
    private static int keyRepeatDelay;
    private static int[] buttonStates;
    /**
     * One past the furthest line index that scrolling may stop at; layoutText turns it into
     * maxPageIndex.
     */
    private static int scrollStopCount;
    private static int boxX;
    /**
     * textX and textY are the text origin inside the box; drawScrollText uses the
     * vertical inset textY - boxY to trim its clip.
     */
    private static int textX;
    private static int textY;
    private static int boxFont;
    private static int topLine;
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
    private static String statusMessage;
    private static String roundTitle;
    private static boolean gameOverShown;
    private static boolean rankingPending;
    private static boolean showingTrophy;
    private static int answerTimeLeft;
    private static boolean answerHintShown;
    private static boolean timedOut;
    private static boolean scoreCountStarted;
    private static int scoreRemaining;
    private static int gameMode;
    private static int playerCount;
    private static int currentPlayer;
    private static int roundNumber;
    private static boolean answerCorrect;
    private static int pendingTrophy;
    private static ScoreEntry[] players;
    private static boolean gameOver;
    /**
     * screenState values 5 to 10 select the game view. processKeys writes nextScreenState to ask
     * for a change, and any value of 0 or more counts as a pending change.
     *
     * nextScreenState is -1 when no transition is pending; otherwise the main loop moves screenState to it
     * on the next pass.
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
        inputArrived = true;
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
     * option shortcuts, handleNavigation, menu handling or the current game state. A release clears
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
                    if (keyMatches(key, 1)) {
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
                        } else if (keyMatches(key, 196623)) {
                            inputDone = true;
                        } else if (keyMatches(key, 59)) {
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
                    if (boxFlags != 0) {
                        if (boxFlags == 0) {
                            continue;
                        }
                        boolean handled;
                        if ((boxFlags & 1) == 1) {
                            if (keyMatches(key, 131083)) {
                                scrollText(4);
                                handled = true;
                            } else if (keyMatches(key, 131085)) {
                                scrollText(2);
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
                    // Cleared before handleNavigation, so the menu and game handling below runs unless
                    // keyConsumed is set again during that call.
                    keyConsumed = false;
                    // While editing is set, the key is not recorded as heldKey and handleNavigation
                    // is skipped, but menu and game handling still see it.
                    if (!editing) {
                        heldKey = key;
                        // Recording the key and its press time restarts repeat tracking for this
                        // key.
                        repeatCount = 0;
                        repeatTime = currentTime;
                        handleNavigation(key);
                    }
                    if (!keyConsumed) {
                        // Outside the game screen every key goes to the menu. Inside it, key index
                        // 59 leaves the game, and any other key depends on screenState.
                        if (!inPlay) {
                            handleMenuKey(key);
                        } else if (keyMatches(key, 59)) {
                            inPlay = false;
                            enterMenu();
                        } else {
                            switch (screenState) {
                                // State 5: the confirm group 196616, three entries from dataTable
                                // offset 8, starts a question at once in mode 3. In other modes it
                                // moves to state 10 first.
                                case 5:
                                    if (keyMatches(key, 196616)) {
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
                                    if (waitingIntro) {
                                        if (!keyMatches(key, 62) && !keyMatches(key, 196616) && !keyMatches(key, 131076)
                                                && !keyMatches(key, 131078)) {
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
                                    if (!keyMatches(key, 62) && !keyMatches(key, 196616) && !keyMatches(key, 131076)
                                            && !keyMatches(key, 131078)) {
                                        break;
                                    }
                                    nextScreenState = 7;
                                    break;
                                case 7:
                                    handleAnswerKeys(key);
                                    break;
                                case 8:
                                    // State 8 on confirm: a pending trophy is shown in a text box
                                    // and the turn does not advance. Each confirm therefore shows
                                    // one more trophy for as long as takePendingTrophy returns 0
                                    // or more.
                                    if (keyMatches(key, 196616)) {
                                        pendingTrophy = takePendingTrophy();
                                        showingTrophy = pendingTrophy >= 0;
                                        if (showingTrophy) {
                                            // The fourth argument is the same frame top used by
                                            // the question view: 36 outside mode 3. The sixth
                                            // argument is 176 minus that top minus 15, which is
                                            // 125 when the top is 36.
                                            layoutText(32769, new StringBuffer().append('\u0019').append(3024).append(":\n").append('\u0013').append("6:").append(texts[trophyNameIndex(pendingTrophy)]).append("\n").append('\u0013').append("8:").append(texts[trophyTextIndex(pendingTrophy)]).toString(), 16,
                                                    gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36, 96,
                                                    176 - (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) - 15, 7, 7, 12, true);
                                            setBoxFlags(-1, true);
                                        } else {
                                            setBoxFlags(0, true);
                                        }
                                        if (!showingTrophy) {
                                            // Outside mode 3, a wrong answer shows the current
                                            // hint once. answerHintShown stops it from showing again,
                                            // so the next confirm advances the turn.
                                            if (gameMode != 3 && !answerCorrect && !answerHintShown) {
                                                answerHintShown = true;
                                                layoutText(32769, new StringBuffer().append(texts[96]).append(": \n").append('\u0013').append(20).append(':').append(answers[correctAnswer]).toString(), 11,
                                                        (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + 2, 110,
                                                        117 - fontHeight(32773) - 2 - 4, 7, 0, 0, true);
                                                setBoxFlags(-1, true);
                                                break;
                                            }
                                            boolean nextTurn;
                                            // In mode 3 the game ends once the first player's
                                            // remaining count is 0 or below.
                                            if (gameMode == 3 && players[0].lives <= 0) {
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
                                                // roundLimit. Otherwise nextQuestion and saveGame run
                                                // before play continues.
                                                if (gameMode != 3 && roundNumber >= roundLimit) {
                                                    nextTurn = false;
                                                } else {
                                                    nextQuestion();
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
                                    if (keyMatches(key, 196616)) {
                                        if (rankingPending) {
                                            rankingPending = false;
                                            showResultLabels();
                                            break;
                                        }
                                        if (gameOverShown) {
                                            gameOverShown = false;
                                            // Restarts the timing of this state once the pause is
                                            // dismissed.
                                            stateStartTime = currentTime;
                                            break;
                                        }
                                        if (revealIndex < 0) {
                                            if (roundNumber >= roundLimit) {
                                                gameOver = true;
                                                break;
                                            }
                                            nextScreenState = 5;
                                            break;
                                        }
                                        revealIndex = -1;
                                    }
                                    break;
                                case 10:
                                    if (keyMatches(key, 196616)) {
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
                    if (!editing && (!itemsLocked && itemCount > 0)) {
                        if (inputEnabled) {
                            if (focusedElement != -1) {
                                // Confirm sends action 0 for the selected button. Buttons of type
                                // 1 also take the two-entry groups 131076 and 131078 as actions 1
                                // and 2.
                                if (keyMatches(key, 196616)) {
                                    triggerElement(focusedElement, 0, 1);
                                } else if (focusedElement != -1 && items[focusedElement].kind == 1) {
                                    if (keyMatches(key, 131076)) {
                                        triggerElement(focusedElement, 1, 1);
                                    } else if (keyMatches(key, 131078)) {
                                        triggerElement(focusedElement, 2, 1);
                                    }
                                }
                            }
                        }
                    }
                    if ((!keyConsumed || focusedElement == -1) && inPlay) {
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

    // values from 65536 up encode a group: count in the high half, offset into dataTable in the low half
    private static boolean isKeyDown(int keyOrGroup) {
        // For example, 196616 checks three entries, dataTable[8] to dataTable[10]. (char) -1 is
        // 65535, the mask for the low half.
        if (keyOrGroup >= 65536) {
            for (int i = 0; i < keyOrGroup >> 16; i++) {
                short groupKey = dataTable[(keyOrGroup & (char) -1) + i];
                // Entries of 188 or above cannot be key indices and are skipped.
                if (groupKey < 188 && keyStates[groupKey]) {
                    return true;
                }
            }
            return false;
        }
        // Plain values below 188 are read directly. Larger values below 65536 never count as
        // pressed.
        if (keyOrGroup < 188) {
            return keyStates[keyOrGroup];
        }
        return false;
    }

    /**
     * Uses the same group encoding as isKeyDown, but compares one key index instead of
     * reading held state. Values below 65536 must equal keyCode exactly.
     */
    private static boolean keyMatches(int keyCode, int keyOrGroup) {
        if (keyOrGroup < 65536) {
            return keyCode == keyOrGroup;
        }
        for (int i = 0; i < keyOrGroup >> 16; i++) {
            if (dataTable[(keyOrGroup & (char) -1) + i] == keyCode) {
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
     * the game view for screenState. renderItems always comes last, and paintDone is set only
     * after it.
     */
    public final synchronized void paint(Graphics graphics) {
        cachedStyle = -1;
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        // The helpers draw through canvasGraphics, so it must be set before any of them runs.
        GameScreen.graphics = graphics;
        itemsRendered = false;
        if (loading) {
            // The overlay variant draws a box over what is already on screen. It appears once per
            // request, because showLoadingOverlay is cleared afterwards.
            if (showLoadingOverlay) {
                String captionText = texts[17];
                // Appends one to three dots that cycle with dotCounter: 0 gives one dot, 1 gives
                // two, 2 gives three and 3 gives one again.
                for (int i = 0; i < 1 + dotCounter % 3; i++) {
                    captionText = new StringBuffer().append(captionText).append('.').toString();
                }
                dotCounter++;
                // The width is measured with three dots so the box keeps its size while the dot
                // count changes. A caption 40 wide gives overlayWidth 40 + 10 = 50, a box from x 41 to
                // 91 around the centre 66.
                int captionWidth = measureTextWidth(0, new StringBuffer().append(texts[17]).append("...").toString());
                int overlayWidth = captionWidth + (captionWidth >> 2);
                int headingHeight = headingFont.getHeight();
                // The box is two font heights tall and starts one and a half heights above y 88.
                int overlayY = 88 - (headingHeight >> 1) - headingHeight;
                graphics.setColor(0);
                // This first fill is shifted 1 left and 2 down, so it lies under the main box as a
                // shadow offset.
                graphics.fillRect(66 - (overlayWidth >> 1) - 1, overlayY + 2, overlayWidth, headingHeight << 1);
                graphics.setColor(0);
                graphics.fillRect(66 - (overlayWidth >> 1), overlayY, overlayWidth, headingHeight << 1);
                graphics.setColor(15396848);
                graphics.drawRect(66 - (overlayWidth >> 1), overlayY, overlayWidth, headingHeight << 1);
                drawText(0, captionText, 66 - (measureTextWidth(0, new StringBuffer().append(texts[17]).append("...").toString()) >> 1), 88, 36);
                showLoadingOverlay = false;
            } else {
                // Full loading screen: three markers 14 pixels apart appear one by one.
                setClip(0, 0, 132, 176);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                // currentTime >> 10 steps once every 1024 units, so splashFrame counts 0 to 3 and
                // that many markers are shown.
                int splashFrame = (currentTime >> 10) % 4;
                // Without loaded fonts, 7 by 7 red squares are drawn instead of the text and rows.
                if (fontsLoaded) {
                    drawText(32773, texts[17], 66, 88, 33);
                    if (splashFrame > 0) {
                        drawImage(0, 52, 88, 17, 0);
                    }
                    if (splashFrame > 1) {
                        drawImage(0, 66, 88, 17, 0);
                    }
                    if (splashFrame > 2) {
                        drawImage(0, 80, 88, 17, 0);
                    }
                } else {
                    graphics.setColor(0xff0000);
                    if (splashFrame > 0) {
                        graphics.fillRect(52, 88, 7, 7);
                    }
                    if (splashFrame > 1) {
                        graphics.fillRect(66, 88, 7, 7);
                    }
                    if (splashFrame > 2) {
                        graphics.fillRect(80, 88, 7, 7);
                    }
                }
            }
        } else if (textInputActive) {
            // The trailing underscore marks the cursor at the end of the text.
            nameBuffer = new StringBuffer().append(inputText).append('_').toString();
            drawMenuBackground();
            drawMenu();
        } else if (!inPlay) {
            drawMenu();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
            graphics.setColor(0xffffff);
            switch (screenState) {
                case 5:
                    // Player panels rely on fall-through. With 4 players, panel 3 is drawn, then
                    // panels 2, 1 and 0; 3 players start at panel 2; 2 players draw panels 1 and
                    // 0. A single player gets the background instead.
                    switch (playerCount) {
                        case 1:
                            drawPlayerHeader();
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
                    drawPlayerHeader();
                    // The frame top is 36, except in mode 3, where it is twice
                    // fontHeight(0) plus 14. Its height is 117 minus
                    // fontHeight(32773).
                    int itemY = gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36;
                    if (gameMode == 3) {
                        itemY = (fontHeight(0) << 1) + 2 + 12;
                    }
                    drawFrame(11, itemY, 110, 117 - fontHeight(32773));
                    // Shifting by 10 drops the fractional bits of scrollPos.
                    drawScrollText(boxFont, textX, textY, scrollPos >> 10);
                    boolean canLeft = false;
                    // The left arrow shows when there is an earlier page or the text is scrolled;
                    // the right arrow shows only when a later page exists.
                    if (topLine > 0 || scrollPos > 0) {
                        canLeft = true;
                    }
                    boolean canRight = false;
                    if (topLine < scrollStopCount - 1) {
                        canRight = true;
                    }
                    drawScrollArrows(canLeft, canRight);
                    // Row 3 is drawn at x 127 plus the selection offset, vertically centred on the
                    // question frame.
                    drawImage(3, 127 + getArrowPulse(), (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + (117 - fontHeight(32773)) / 2, 3, 0);
                    drawTurnTimeBar();
                    drawSoftKeys(3, 55);
                    break;
                }
                case 7: {
                    drawPlayerHeader();
                    int itemY = gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36;
                    if (gameMode == 3) {
                        itemY = (fontHeight(0) << 1) + 2 + 12;
                    }
                    drawFrame(11, itemY, 110, 117 - fontHeight(32773));
                    drawScrollText(boxFont, textX, textY, scrollPos >> 10);
                    boolean canLeft = false;
                    if (topLine > 0 || scrollPos > 0) {
                        canLeft = true;
                    }
                    boolean canRight = false;
                    if (topLine < scrollStopCount - 1) {
                        canRight = true;
                    }
                    drawScrollArrows(canLeft, canRight);
                    // Same layout as state 6, but row 2 is drawn on the left, at x 5 plus the
                    // selection offset.
                    drawImage(2, 5 + getArrowPulse(), (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + (117 - fontHeight(32773)) / 2, 3, 0);
                    drawTurnTimeBar();
                    drawSoftKeys(3, 55);
                    break;
                }
                case 8:
                    drawPlayerHeader();
                    // State 8 shows the trophy box when a trophy is pending, otherwise the hint
                    // box, otherwise the result message with the score count.
                    if (showingTrophy) {
                        drawFrame(boxX, boxY, boxW, boxH);
                        drawScrollText(boxFont, textX, textY, scrollPos >> 10);
                        boolean canLeft = false;
                        if (topLine > 0 || scrollPos > 0) {
                            canLeft = true;
                        }
                        boolean canRight = false;
                        if (topLine < scrollStopCount - 1) {
                            canRight = true;
                        }
                        drawScrollArrows(canLeft, canRight);
                    } else if (answerHintShown) {
                        drawFrame(11, gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36, 110, 117 - fontHeight(32773));
                        drawScrollText(boxFont, textX, textY, scrollPos >> 10);
                        boolean canLeft = false;
                        if (topLine > 0 || scrollPos > 0) {
                            canLeft = true;
                        }
                        boolean canRight = false;
                        if (topLine < scrollStopCount - 1) {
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
                            }
                            if (scoreRemaining < 0) {
                                scoreRemaining = 0;
                            }
                            players[currentPlayer].scoreText = new StringBuffer().append(players[currentPlayer].score - scoreRemaining).toString();
                        }
                        drawTimeBar(answerTimeLeft, scoreRemaining);
                    }
                    drawSoftKeys(3, 55);
                    break;
                case 9: {
                    // State 9 draws the ranking text box, the pause message, or the results text.
                    // The results title switches to texts[92] once roundNumber reaches roundLimit.
                    if (rankingPending) {
                        drawFrame(11, gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36, 110, 117 - fontHeight(32773));
                        drawScrollText(boxFont, textX, textY, scrollPos >> 10);
                        boolean canLeft = false;
                        if (topLine > 0 || scrollPos > 0) {
                            canLeft = true;
                        }
                        boolean canRight = false;
                        if (topLine < scrollStopCount - 1) {
                            canRight = true;
                        }
                        drawScrollArrows(canLeft, canRight);
                        drawSoftKeys(3, -1);
                        drawSoftKeys(3, 55);
                        break;
                    }
                    if (gameOverShown) {
                        drawMessage(texts[100], 66, 88);
                        drawSoftKeys(3, 55);
                        break;
                    }
                    drawScrollText(boxFont, textX, textY, scrollPos >> 10);
                    if (roundNumber >= roundLimit) {
                        drawText(32771, texts[92], 66, 2, 17);
                    } else {
                        drawText(32771, roundTitle, 66, 2, 17);
                    }
                    boolean canLeft = false;
                    if (topLine > 0 || scrollPos > 0) {
                        canLeft = true;
                    }
                    boolean canRight = false;
                    if (topLine < scrollStopCount - 1) {
                        canRight = true;
                    }
                    drawScrollArrows(canLeft, canRight);
                    drawSoftKeys(3, 55);
                    break;
                }
                case 10:
                    drawPlayerHeader();
                    drawMessage(statusMessage, 66, 88);
                    drawSoftKeys(3, 55);
                    break;
                default:
                    break;
            }
        }
        // Drawn on every requested frame, after whichever view was chosen.
        renderItems();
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

    /*
     * Runs the game's single worker thread. It loads a packed resource table, then either restores a
     * saved session or starts a fresh one, and loops polling keys, driving either a stack-based menu
     * or the in-game state machine, and repainting. All state is static and shared between this loop
     * and the key and paint callbacks; the instance is used only to repaint and to inject one
     * synthetic key press. Menu pages, items and their behaviour come from the dataTable short table:
     * openMenu and popMenu move along a page stack, loadMenuPage rebuilds the items, and handleMenuKey
     * sends keys to applyAction, which may first raise a confirmation box through checkAction. In
     * play, a transition requested through nextScreenState is applied at most once per pass, running exit
     * work for the old screenState and entry work for the new one before the per-state update.
     */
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
    private static int frameCounter;
    private static int lastTick;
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
    private static int[] clipRect = new int[4];
    /**
     * 307 shorts read from resource "i". dataTable[188 + page] gives a page's entry offset, and the
     * page record starts at dataTable[123 + entry]. Each action a has a four-short record at 203 +
     * a * 4 holding kind, target (also used as the confirm flag), state and label string index.
     * State 0 is selectable, 2 is hidden and any other value is listed but skipped by the cursor.
     */
    // Menu item table; each item takes four entries from offset 203: type, option, state, text id
    /**
     * A flat table of key indices. A group value with 65536 or more selects a run of entries from
     * it; isKeyDown shows the encoding.
     *
     * Shared lookup table of shorts: menu groups are read from index 123, each kind's group start
     * from 188 + kind, and four-short item records from 203.
     */
    private static short[] dataTable;
    private static boolean loaded;
    private static boolean flagsLocked;
    /**
     * Paint handshake: the main loop clears repaintRequested and yields until paintDone is true
     * and no new repaint request arrived during the wait.
     */
    private static boolean redrawNeeded;
    private static boolean soundPlaying = false;
    private static boolean gameStarted;
    private static boolean needsRepaint;
    /**
     * The worker runs only while this is non-null; stop clears it and run returns at its next
     * check.
     */
    public static Thread thread;
    /**
     * Consumed at the start of the next unsuspended pass, which leaves play and enters the menu.
     */
    private static boolean menuRequested = false;
    private static int lastWakeTime;
    private static boolean idle;
    /**
     * Set by action 8. It makes updateMenu return false, which hands control from the menu to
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
     *
     * Menu kinds by depth; the entry at menuDepth is the kind that getMenuTop, computeRowHeight
     * and the draw methods branch on.
     *
     * Indexed by menuDepth, so nesting depth stays within 0..5; menuStack[menuDepth] chooses the
     * layout in menuType 2 and 5.
     */
    private static int[] menuStack = new int[6];
    private static int[] cursorStack = new int[6];
    /**
     * Action ids of the currently listed rows, at most eight per page.
     *
     * Maps a screen row index to a menu item number; the item's four entries start at dataTable[203
     * + item * 4].
     */
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int cursor;
    private static int rowCount;
    private static int menuType;
    private static int menuTitle;
    private static int scrollTop;
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleRows;
    private static int confirmCursor;
    private static boolean panelsDirty;
    private static int panelCount;
    private static int areaX;
    private static int areaY;
    /**
     * Key being auto-repeated and the time base for its repeats; the loop clears heldKey once the
     * key is released.
     */
    private static int heldKey;
    private static int repeatCount;
    private static int repeatTime;
    private static int statusX;
    private static int statusY;
    /**
     * A permutation of item indices; renderItems paints from position 0 upward, so the entry at
     * the end is drawn on top.
     */
    private static int[] widgetOrder;
    private static boolean focusPending;
    private static boolean autoScroll;
    private static int[] cachedValues;
    private static int textRow;
    private static int textColumn;
    /**
     * Bit 1 turns on the option shortcut keys in processKeys.
     */
    private static int boxFlags;
    private static int savedBoxFlags;
    private static int pendingBoxFlags;
    private static short[] lineStarts = new short[400];
    private static short[] lineWidths = new short[80];
    private static String boxText;
    private static boolean overlayShown;
    private static boolean waitingIntro;
    private static int resultStep;
    private static int resultTimer;
    private static String[] textLines;
    private static boolean tutorialShown;
    private static boolean[] trophies;
    private static boolean redrawBackground;
    private static int menuAnimX;
    private static int menuAnimY;
    private static int[] levelList;
    private static int sessionStart;
    private static int answersGiven;
    private static int resumeCount;

    /**
     * Loads the resource tables, builds session state if it is not yet loaded, then runs the main
     * loop until thread becomes null or the worker is suspended and thread is cleared.
     */
    public final void run() {
        loaded = false;
        scoreType = -1;
        paintDone = true;
        boxFlags = 0;
        startScroll(0, 0);
        scrollPos = 0;
        textColumn = 0;
        textRow = 0;
        currentText = null;
        try {
            // The reads below must follow the resource layout exactly: 53 flag bytes, then 307
            // shorts, then 67 ints. Any IOException is swallowed, so a short or missing resource
            // leaves the tables partly filled and execution goes on.
            openResource("i", 0L);
            fontData = new byte[53];
            readBytesFully(0, 53, fontData);
            dataTable = new short[307];
            for (int idx = 0; idx < 307; idx++) {
                dataTable[idx] = dataIn.readShort();
            }
            stringOffsets = new int[67];
            for (int idx = 0; idx < 67; idx++) {
                stringOffsets[idx] = dataIn.readInt();
            }
            loadResources();
        } catch (IOException e) {}
        // Session setup runs only while loaded is false; it sets loaded to true at its end.
        if (!loaded) {
            clockOrigin = (int) System.currentTimeMillis();
            currentTime = 0;
            pauseTime = 0;
            pauseStart = 0;
            clearKeyStates();
            // A missing record or one whose length is not exactly 5 is replaced by five zero
            // bytes.
            if ((settings = readRecordStore("ropt")) == null || settings.length != 5) {
                settings = new byte[5];
                for (int idx = 0; idx < 5; idx++) {
                    settings[idx] = 0;
                }
            }
            items = new MenuItem[20];
            widgetOrder = new int[20];
            itemCount = 0;
            focusedElement = -1;
            pendingElementId = -1;
            itemsChanged = false;
            itemsLocked = false;
            panelsDirty = false;
            panelCount = 0;
            setVerticalOnly(true);
            splashActive = true;
            pendingMenu = -1;
            splashKeySent = false;
            menuInitialized = false;
            menuTitle = -1;
            resumeMenu = -1;
            confirmActive = false;
            sessionStart = currentTime;
            editing = false;
            answersGiven = 0;
            tutorialShown = false;
            gameMode = 1;
            playerCount = 2;
            loadedFromSave = false;
            // Four player slots always exist, whatever playerCount is; slot holds each slot's own
            // index.
            players = new ScoreEntry[4];
            for (int idx = 0; idx < 4; idx++) {
                players[idx] = new ScoreEntry();
                players[idx].name = "";
                players[idx].scoreText = "";
                players[idx].score = 0;
                players[idx].slot = idx;
                players[idx].rank = 0;
            }
            answers = new String[4];
            for (int idx = 0; idx < 4; idx++) {
                answers[idx] = "";
            }
            trophies = new boolean[10];
            trophyPending = new boolean[10];
            for (int idx = 0; idx < 10; idx++) {
                trophyPending[idx] = false;
            }
            loadNames();
            shuffle(levelList = new int[0]);
            textLines = null;
            recentIds = new int[5];
            for (int idx = 0; idx < recentIds.length; idx++) {
                recentIds[idx] = -1;
            }
            itemOrder = new int[250];
            // loadedFromSave is cleared above, so the restore branch runs only if one of the
            // calls in between sets it.
            if (!loadedFromSave) {
                // The loop below calls nextOrderRandom (nextRandom() & 0x7fff) + 1 times, 1 to
                // 32768, because it counts down to zero inclusive.
                randomSeed = 1;
                // advance the random generator a random number of steps
                for (int steps = nextRandom() & 0x7fff; steps >= 0; steps--) {
                    nextOrderRandom();
                }
                resetProgress();
            } else {
                shuffleItemOrder();
                resumeCount++;
            }
            loadStringTable(0);
            loaded = true;
            loadImageGroup(0);
            menuActive = true;
        }
        // These flags are reset on every start of run, even when the session was already loaded,
        // so the worker always starts in the menu.
        gameStarted = false;
        inPlay = false;
        refreshWhileLoading = false;
        needsRepaint = false;
        overlayShown = false;
        flagsLocked = false;
        hidden = false;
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
                if (!hidden) {
                    if (menuRequested) {
                        inPlay = false;
                        enterMenu();
                        menuRequested = false;
                    }
                    updateScroll();
                    processKeys();
                    if (thread == null) {
                        return;
                    }
                    // Bit 0 of boxFlags lets key codes 131083 and 131085 scroll the open text box,
                    // but only when no scroll is already running and there is text in that
                    // direction.
                    if (boxFlags != 0 && (boxFlags & 1) != 0) {
                        if (isKeyDown(131083) && !isAnimating() && (topLine > 0 || scrollPos > 0)) {
                            scrollBy(-scrollUnit * 48);
                        }
                        if (isKeyDown(131085) && !isAnimating() && topLine < scrollStopCount - 1) {
                            scrollBy(scrollUnit * 48);
                        }
                    }
                    if (overlayShown) {
                        needsRepaint = true;
                    } else {
                        if (focusPending) {
                            setSelected(-1);
                        }
                        // keep the focused widget inside the viewport
                        if (autoScroll && focusedElement != -1 && !items[focusedElement].fixed) {
                            int focused = focusedElement;
                            int left = itemX(focused) + offsetX;
                            int top = itemY(focused) + offsetY;
                            int width = items[focused].width;
                            int height = items[focused].height;
                            int dx = 0;
                            int dy = 0;
                            // Example: viewport 0..132, widget at left 120 with width 20, margin 4
                            // gives dx = 132 - 120 - 20 - 4 = -12. The left and top tests run
                            // after the right and bottom ones, so a widget larger than the
                            // viewport ends up aligned by its left or top edge.
                            if (left + width + viewMargin > viewX + viewWidth) {
                                dx = viewX + viewWidth - left - width - viewMargin;
                            }
                            if (top + height + viewMargin > viewY + viewHeight) {
                                dy = viewY + viewHeight - top - height - viewMargin;
                            }
                            if (left - viewMargin < viewX) {
                                dx = viewX - left + viewMargin;
                            }
                            if (top - viewMargin < viewY) {
                                dy = viewY - top + viewMargin;
                            }
                            int newX = offsetX + dx;
                            int newY = offsetY + dy;
                            int clampedX = clampX(newX);
                            int clampedY = clampY(newY);
                            // A new 400 ms scroll starts from computeOffsetX()/computeOffsetY() rather
                            // than the old target, and begins only when clamping leaves a real
                            // change.
                            if (clampedX != offsetX || clampedY != offsetY) {
                                offsetDuration = 400;
                                startOffsetX = computeOffsetX();
                                startOffsetY = computeOffsetY();
                                offsetX = clampedX;
                                offsetY = clampedY;
                                offsetStartTime = currentTime;
                            }
                        }
                        if (!isKeyDown(heldKey)) {
                            heldKey = 0;
                        } else {
                            // key repeat: first after 400 ms, then every 100 ms
                            for (int held = currentTime - repeatTime; held > 400 && repeatCount < 1 || held > 100 && repeatCount >= 1; held = currentTime - repeatTime) {
                                handleNavigation(heldKey);
                                if (repeatCount < 1) {
                                    repeatTime += 400;
                                } else {
                                    repeatTime += 100;
                                }
                                repeatCount++;
                            }
                        }
                    }
                    if (inPlay) {
                        int running;
                        if (gameOver) {
                            running = 0;
                        } else {
                            // Exit work for the state being left runs first, then entry work for
                            // nextScreenState, and only then does screenState change, so entry code still
                            // sees the old screenState.
                            if (nextScreenState >= 0) {
                                switch (screenState) {
                                    case 6:
                                        setBoxFlags(0, true);
                                        break;
                                    case 7:
                                        setBoxFlags(0, true);
                                        break;
                                    case 9:
                                        // Leaving state 9 drops the result ordering and snaps
                                        // every active player's displayed score to the real score.
                                        ranking = null;
                                        for (int idx = 0; idx < playerCount; idx++) {
                                            players[idx].previousScore = players[idx].score;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (nextScreenState) {
                                    case 5:
                                        initRoundScreen();
                                        break;
                                    case 6:
                                        waitingIntro = false;
                                        if (false != false) {
                                            layoutText(32769, texts[97], 11, (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + 2, 110,
                                                    117 - fontHeight(32773) - 2 - 4, 7, 0, 0, true);
                                            setBoxFlags(-1, true);
                                        } else {
                                            showQuestion();
                                        }
                                        stateStartTime = gameTime;
                                        break;
                                    case 7:
                                        showAnswers();
                                        resultStep = 0;
                                        resultTimer = 0;
                                        redrawBackground = false;
                                        scrollToSelection();
                                        break;
                                    case 8:
                                        {
                                            scoreCountStarted = false;
                                            // The result state copies timeLeft and flags timedOut
                                            // when it is zero or negative, before picking its
                                            // value.
                                            answerTimeLeft = timeLeft;
                                            answerHintShown = false;
                                            timedOut = timeLeft <= 0;
                                            showingTrophy = false;
                                            scoreRemaining = earnedPoints();
                                            break;
                                        }
                                    case 9:
                                        startResults();
                                        break;
                                    case 10:
                                        // Replaces token 1 of strings[99] with the 1-based level
                                        // number: levelIndex 0 shows "1".
                                        statusMessage = replaceToken(texts[99], new StringBuffer().append(roundNumber + 1).toString(), 1);
                                        break;
                                    default:
                                        break;
                                }
                                stateStartTime = currentTime;
                                screenState = nextScreenState;
                                nextScreenState = -1;
                                requestRedraw();
                            }
                            // Per-state update runs every pass while playing, including the pass
                            // that entered the state.
                            switch (screenState) {
                                case 6:
                                    if (waitingIntro) {
                                        // After 8000 ms of gameTime past stateStartTime the intro
                                        // wait ends and play begins without any input.
                                        if (gameTime - stateStartTime >= 8000) {
                                            waitingIntro = false;
                                            showQuestion();
                                        }
                                        break;
                                    }
                                    updateTimeLeft();
                                    // The level-over check only requests state 7; the switch
                                    // happens at the start of the next pass.
                                    if (isTimeUp()) {
                                        nextScreenState = 7;
                                    }
                                    break;
                                case 7:
                                    updateQuestion();
                                    break;
                                case 9:
                                    updateResults();
                                    break;
                                default:
                                    break;
                            }
                            needsRepaint = true;
                            running = 1;
                        }
                        // Leaving play clears input and game flags, so the next updateMenu false
                        // starts a fresh game through resetGame.
                        if (running == 0) {
                            if (thread == null) {
                                return;
                            }
                            clearKeyStates();
                            gameStarted = false;
                            inPlay = false;
                            needsRepaint = false;
                            enterMenu();
                            requestRedraw();
                        }
                    } else if (!updateMenu()) {
                        if (thread == null) {
                            return;
                        }
                        needsRepaint = false;
                        inPlay = true;
                        // The first hand-over starts the game. Later ones resume it and rebuild
                        // any text box that was open, from its stored geometry, restoring the box
                        // flags saved in pendingBoxFlags.
                        if (!gameStarted) {
                            confirmText = null;
                            clearKeyStates();
                            gameStarted = true;
                            resetGame();
                        } else if (boxText != null) {
                            layoutText(savedFont, boxText, savedLayout[0], savedLayout[1], savedLayout[2], savedLayout[3], savedLayout[4],
                                    savedLayout[5], savedLayout[6], false);
                            boxFlags = pendingBoxFlags;
                        }
                        requestRedraw();
                    }
                    if (thread == null) {
                        return;
                    }
                    updateFrameTimer();
                    // The worker does not go on until painting has finished, so game state never
                    // changes under a paint in progress.
                    if (needsRepaint) {
                        instance.requestFrame();
                        do {
                            redrawNeeded = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintDone || redrawNeeded);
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
                    boolean idleInMenu = !inPlay & idle;
                    boolean longIdle = false;
                    // The worker waits on keyLock for up to 10 s only when idle in the menu and
                    // more than 10 s have passed since lastWakeTime.
                    if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                        longIdle = true;
                    }
                    if (idleInMenu & longIdle) {
                        synchronized (keyLock) {
                            try {
                                keyLock.wait(10000L);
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
     * Runs once the tables of "i" are read: string table 0 and image group 0 are loaded with the
     * loading screen ticking, then the loading screen is drawn with its text.
     */
    private static void loadResources() {
        // The frame clock counts from clockOrigin; run sets it again as the session starts.
        clockOrigin = (int) System.currentTimeMillis();
        resetFrameTimer();
        refreshWhileLoading = true;
        loadStringTable(0);
        loadImageGroup(0);
        fontsLoaded = true;
        refreshState();
    }

    // The main loop repaints at the end of the pass.
    private static void requestRedraw() {
        needsRepaint = true;
    }

    /**
     * Chooses the menu root: the splash screen while it is active, the in-game menu (page 2, or a
     * requested resumeMenu) once a game has started, otherwise the main menu (page 0) plus any
     * pendingMenu stacked on top.
     */
    private static void enterMenu() {
        if (splashActive) {
            loadStringTable(1);
            return;
        }
        leaveMenu = false;
        // Depth -1 makes the next openMenu land at depth 0 without saving a cursor.
        menuDepth = -1;
        if (gameStarted) {
            if (resumeMenu == -1) {
                openMenu(2);
                return;
            }
            openMenu(resumeMenu);
            resumeMenu = -1;
        } else {
            loadStringTable(2);
            if (!menuInitialized && !menuInitialized) {
                menuAnimX = 0;
                menuAnimY = 0;
                loadTrophies();
                // One-shot flag: cleared and saved before the command runs, so it fires only once
                // even if the command fails.
                if (settings[4] != 0) {
                    settings[4] = 0;
                    saveOptions();
                    runCommand(13);
                }
                menuInitialized = true;
            }
            openMenu(0);
            if (pendingMenu != -1) {
                openMenu(pendingMenu);
                pendingMenu = -1;
            }
        }
    }

    /**
     * Runs the menu side of a pass and returns true while the menu keeps control. On the splash
     * screen it injects one key press, dataTable[15] - 63, through keyPressed, once and only when
     * no confirmation is open.
     */
    private static boolean updateMenu() {
        if (splashActive) {
            if (!confirmActive && !splashKeySent) {
                instance.keyPressed(dataTable[15] - 63);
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
        short confirmFlag = dataTable[203 + ((action << 2) + 1)];
        if (!confirmActive && confirmFlag == 1) {
            confirmActive = true;
            pendingAction = action;
            // Box flags are saved so that both confirm (11) and cancel (12) can restore them.
            // Because confirmActive stays true while action 11 replays pendingAction, this check
            // passes on the replay.
            savedBoxFlags = boxFlags;
            if ((confirmText = action == 7 ? texts[75] : null) == null) {
                confirmText = replaceToken(texts[2], texts[dataTable[203 + ((action << 2) + 3)]], 1);
            }
            layoutText(32772, new StringBuffer("\u0016").append(confirmText).toString(), 11, getMenuTop(), 110, 160 - getMenuTop(), 0, 0, 12, false);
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
        short kind = dataTable[203 + (action << 2)];
        short target = dataTable[203 + ((action << 2) + 1)];
        if (kind == 1 && keyType == 1) {
            openMenu(target);
        }
        if (kind == 4 && keyType == 1) {
            settings[target] = (byte) (1 - settings[target]);
            saveOptions();
        }
        if (kind == 2 && keyType == 1 && checkAction(action)) {
            if (action == 8) {
                leaveMenu = true;
            }
            if (action == 5) {
                owner.destroyApp(false);
            }
            if (action == 10) {
                popMenu();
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
            // Erase everything: clears record slots 0..3 and loads the table of scoreType again,
            // deletes the savegame, trophies and names stores, and resets options 1..4; options[0]
            // is kept.
            if (action == 7) {
                int savedScoreType = scoreType;
                for (int tableType = 0; tableType < 4; tableType++) {
                    resetRecords(tableType);
                }
                loadRecords(savedScoreType);
                deleteStore("savegame");
                deleteStore("trophies");
                for (int idx = 0; idx < 10; idx++) {
                    trophies[idx] = false;
                }
                deleteStore("names");
                resetNames();
                settings[3] = 0;
                settings[4] = 0;
                settings[1] = 0;
                settings[2] = 0;
                saveOptions();
                answersGiven = 0;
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
    private static void handleMenuKey(int key) {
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
            if (keyMatches(key, 131085) && ++confirmCursor >= lineCount - 1) {
                confirmCursor = lineCount - 1;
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
                        cursorMoveTime = currentTime;
                        if ((cursor += step) < 0) {
                            cursor = rowCount - 1;
                        }
                        if (cursor >= rowCount) {
                            cursor = 0;
                        }
                        if (dataTable[203 + ((menuItems[cursor] << 2) + 2)] == 0) {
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
                    if (!editing) {
                        switch (page) {
                            case 8:
                                if (keyMatches(key, 131076)) {
                                    cycleMode(false);
                                }
                                if (keyMatches(key, 131078)) {
                                    cycleMode(true);
                                }
                                if (keyMatches(key, 59)) {
                                    popMenu();
                                    setBoxFlags(0, true);
                                }
                                if (keyMatches(key, 131072)) {
                                    scrollText(4);
                                }
                                if (keyMatches(key, 131074)) {
                                    scrollText(2);
                                }
                                break;
                            case 9:
                                if (keyMatches(key, 59)) {
                                    popMenu();
                                    setBoxFlags(0, true);
                                }
                                if (keyMatches(key, 131076)) {
                                    stepTrophy(-1);
                                }
                                if (keyMatches(key, 131078)) {
                                    stepTrophy(1);
                                }
                                break;
                            case 10:
                                if (keyMatches(key, 59)) {
                                    popMenu();
                                    setBoxFlags(0, true);
                                }
                                break;
                            case 13:
                                {
                                    if (keyMatches(key, 59) && !editing) {
                                        saveNames();
                                        resetItems();
                                        popMenu();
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
                    cursorMoveTime = currentTime;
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
    private static void loadMenuPage() {
        int page = menuStack[menuDepth];
        // dataTable[233] is the state field of action 7 (203 + 7 * 4 + 2): it is hidden on page 2
        // and made selectable on page 0.
        if (page == 2) {
            dataTable[233] = 2;
        }
        if (page == 0) {
            dataTable[233] = 0;
        }
        short entry = dataTable[page + 188];
        menuType = dataTable[entry + 123];
        menuTitle = dataTable[123 + (entry + 1)];
        rowCount = 0;
        scrollTop = 0;
        setBoxFlags(0, false);
        int rowHeight = fontHeight(32772);
        if (menuType == 5) {
            rowHeight = computeRowHeight();
        }
        // Example: menuTop() 40 and a row height of 12 give (160 - 40) / 12 = 10 visible rows.
        visibleRows = (160 - getMenuTop()) / rowHeight;
        while (scrollTop > cursor) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= cursor) {
            scrollTop++;
        }
        if (menuType == 5) {
            visibleRows = (160 - getMenuTop()) / computeRowHeight();
        } else {
            visibleRows = (160 - getMenuTop()) / fontHeight(32772);
        }
        if (menuType == 0 || menuType == 5) {
            int firstEnabled = -1;
            // Item ids sit at offsets 3 through count + 2. Entries of -1 and hidden actions (state
            // 2) are dropped, so row indexes can differ from record offsets.
            for (int idx = 3; idx < dataTable[123 + (entry + 2)] + 3; idx++) {
                short item;
                if ((item = dataTable[123 + (entry + idx)]) != -1 && dataTable[203 + ((item << 2) + 2)] != 2) {
                    menuItems[rowCount] = item;
                    if (firstEnabled == -1 && dataTable[203 + ((item << 2) + 2)] == 0) {
                        firstEnabled = rowCount;
                    }
                    rowCount++;
                }
            }
            // A cursor restored onto an unselectable row jumps to the first selectable row, if
            // there is one.
            if (dataTable[203 + ((menuItems[cursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
        } else if (menuType == 1) {
            // Text page: source 1 takes a string (page 3 also appends strings[64]), source 2
            // formats record index when below 256, and any other source gives an empty box. It
            // counts as one row.
            String text = "";
            short source = dataTable[123 + (entry + 2)];
            short index = dataTable[123 + (entry + 3)];
            switch (source) {
                case 1:
                    text = texts[index];
                    if (page == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[64]).toString();
                    }
                    break;
                case 2:
                    if (index < 256) {
                        text = recordsText(index);
                    }
                    break;
                default:
                    break;
            }
            layoutText(32772, text, 11, getMenuTop(), 110, 160 - getMenuTop(), 0, 0, 12, false);
            setBoxFlags(-1, false);
            rowCount++;
        } else if (menuType == 2) {
            if (page == 13) {
                showPlayerMenu();
            }
        }
        updateView();
    }

    /**
     * Saves the current cursor before going deeper, and opens the new page with the cursor on row
     * 0. With six stack slots, depth may not pass 5.
     */
    private static void openMenu(int page) {
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = page;
        cursor = 0;
        loadMenuPage();
    }

    /**
     * Restores the parent page's cursor. It needs menuDepth >= 1 on entry.
     */
    private static void popMenu() {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        loadMenuPage();
    }

    private static void updateView() {
        if (menuType == 0 || menuType == 5) {
            fontHeight(32772);
            if (menuType == 5) {
                computeRowHeight();
            }
            getMenuTop();
        }
    }

    /*
     * Draws a menu screen in a 132 by 176 draw area and moves keyboard focus between laid-out
     * elements, all through static state. drawMenu picks a layout from confirmActive, splashActive and
     * menuType, reads item rows from dataTable through menuItems, then adds scroll arrows and
     * soft-key labels or icons. placeButton gives an element a fixed size, derives its corner through
     * updateElementPosition and rebuilds the bounds rectangle. handleNavigation reads those bounds to
     * measure how far movable elements reach past the view, then uses pickCandidate and
     * compareDistance to choose the next focus in the pressed direction, so placement must come before
     * navigation.
     */
	private static short[][] tableData;

	private static int firstMark = -1;

	private static int secondMark = -1;

	private static Graphics canvasGraphics = null;
	private static int counter;
	private static int counterLimit;
	private static int spareValue;
	private static int spareCount;
	private static int[] intBuffer;

	private static boolean softKeyIconsEnabled;
	private static boolean softKeysHidden;
	private static DataInputStream dataInput;
	private static boolean extraFlag;
	private static boolean secondaryFlag;
	private static boolean menuDrawn;
	private static int[] menuStackIndices = new int[6];
	private static boolean focusEnabled;
	/**
	 * The four shift fields are rebuilt on every directional key press and read by shiftedX and
	 * shiftedY.
	 */
	private static int shiftLeft;
	private static int shiftRight;
	private static int shiftDown;
	private static int shiftUp;
	/**
	 * Union rectangle of all elements, rebuilt by placeButton and read during navigation.
	 */
	private static int boundsLeft;
	private static int boundsRight;
	private static int boundsTop;
	private static int boundsBottom;
	private static boolean focusInitialized;
	/**
	 * Index into elements, not an element id; -1 means nothing has focus.
	 *
	 * Holds -1 when no item is selected.
	 */
	private static int focusedElement;
	private static boolean horizontalNavigation;
	private static boolean verticalOnly;
	private static int pendingElementId;
	private static int viewWidth;
	private static int viewHeight;

	private static void drawSoftKeys(int leftLabel, int rightLabel) {
		if (softKeysHidden) {
			return;
		}
		// A soft key drawn as an icon gets no text label
		if (drawSoftKeyIcon(true, leftLabel)) {
			leftLabel = -1;
		}
		if (drawSoftKeyIcon(false, rightLabel)) {
			rightLabel = -1;
		}
		graphics.setColor(11184810);
		if (leftLabel != -1) {
			// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in the bottom
			// corners at x 2 and x 130.
			drawText(32769, texts[leftLabel], 2, 175, 36);
		}
		if (rightLabel != -1) {
			drawText(32769, texts[rightLabel], 130, 175, 40);
		}
	}

	private static void drawTitle() {
		graphics.setColor(16711680);
		// x 66 is the horizontal centre of the 132-wide area, and anchor 17 (TOP|HCENTER) centres
		// the title on it.
		drawText(49155, texts[menuTitle], 66, fontHeight(0) / 6, 17);
	}

	private static void drawMenu() {
		setClip(0, 0, 132, 176);
		if (confirmActive) {
			drawMenuBackground();
			graphics.setColor(11184810);
			// scrollPos carries 10 fraction bits; only its integer part reaches drawScrollText,
			// e.g. 3072 >> 10 = 3.
			drawScrollText(32772, textX, textY, scrollPos >> 10);
			boolean canScrollUp = false;
			// The up arrow also shows on page 0 once the text has scrolled, while the down arrow
			// depends only on later pages.
			if (topLine > 0 || scrollPos > 0) {
				canScrollUp = true;
			}
			boolean canScrollDown = false;
			if (topLine < scrollStopCount - 1) {
				canScrollDown = true;
			}
			drawScrollArrows(canScrollUp, canScrollDown);
			drawSoftKeys(0, 1);
			return;
		}
		// A prompt draws only its single soft key over whatever the screen already shows, with no
		// background.
		if (splashActive) {
			drawSoftKeys(61, -1);
			return;
		}
		menuDrawn = true;
		drawMenuBackground();
		int rowY = getMenuTop();
		drawTitle();
		int leftLabel = -1;
		boolean canScrollUp = false;
		boolean canScrollDown = false;
		int rightLabel;
		// The right soft key reads text 4 inside a submenu and otherwise text 7 or 6 depending on
		// gameStarted.
		if (menuDepth > 0) {
			rightLabel = 4;
		} else if (gameStarted) {
			rightLabel = 7;
		} else {
			rightLabel = 6;
		}
		switch (menuType) {
		case 0:
			// Draws at most visibleRows rows starting at scrollTop; with 10 items, 6 rows and
			// offset 4, rows 4 to 9 are drawn.
			for (int row = scrollTop; row < rowCount && row - scrollTop < visibleRows; row++) {
				int base = menuItems[row] << 2;
				short type = dataTable[base + 203];
				short option = dataTable[203 + (base + 1)];
				short state = dataTable[203 + (base + 2)];
				short textId = dataTable[203 + (base + 3)];
				String label = texts[textId];
				int color = 11184810;
				// Type 4 items show their toggle state after the label, texts[8] when the option
				// byte is 1 and texts[9] otherwise.
				if (type == 4) {
					String prefix = label + " : ";
					if (settings[option] == 1) {
						label = prefix + texts[8];
					} else {
						label = prefix + texts[9];
					}
				}
				// The state check comes first, so an item in state 1 keeps the darker colour and
				// sets no left soft key even when it is selected.
				if (state == 1) {
					color = 5592405;
				} else if (row == cursor) {
					color = 16777215;
					if (type == 4) {
						leftLabel = 5;
					} else if (type == 5) {
						int offset = 0;
						if (settings[option] != 0) {
							offset = 1;
						}
						// Type 5 items offer text 8 as the left key while their option byte is
						// zero and text 9 otherwise.
						leftLabel = offset + 8;
					} else {
						leftLabel = 3;
					}
				}
				graphics.setColor(color);
				drawText(row == cursor ? 32773 : 32772, label, 66, rowY, 17);
				rowY += fontHeight(32772);
			}
			if (scrollTop > 0) {
				canScrollUp = true;
			}
			// Down scrolling is possible while rows remain past the last shown one; with 10 items
			// and 6 rows the offset can reach 4.
			if (scrollTop < rowCount - visibleRows) {
				canScrollDown = true;
			}
			drawScrollArrows(canScrollUp, canScrollDown);
			drawSoftKeys(leftLabel, rightLabel);
			return;
		case 1:
			{
				graphics.setColor(11184810);
				// Help text is drawn at x 11 and at the text box's y, scrolled by scrollPos.
				drawScrollText(32772, 11, textY, scrollPos >> 10);
				boolean moreAbove = false;
				if (topLine > 0 || scrollPos > 0) {
					moreAbove = true;
				}
				boolean moreBelow = false;
				if (topLine < scrollStopCount - 1) {
					moreBelow = true;
				}
				drawScrollArrows(moreAbove, moreBelow);
				drawSoftKeys(-1, rightLabel);
				return;
			}
		case 2:
			{
				int page;
				// Type 9 and type 8 both draw a framed scrolled text with a heading; 9 takes the
				// heading from trophyNameIndex, 8 from gameMode.
				if ((page = menuStack[menuDepth]) == 9) {
					drawFrame(7, getMenuTop(), 118, 176 - getMenuTop() - 15);
					drawScrollText(boxFont, textX, textY, scrollPos >> 10);
					drawArrowTitle(texts[trophyNameIndex(trophyIndex)], getMenuTop() + 5, true);
					boolean moreAbove = false;
					if (topLine > 0 || scrollPos > 0) {
						moreAbove = true;
					}
					boolean moreBelow = false;
					if (topLine < scrollStopCount - 1) {
						moreBelow = true;
					}
					drawScrollArrows(moreAbove, moreBelow);
					drawSoftKeys(-1, 4);
					return;
				}
				if (page == 8) {
					drawFrame(7, getMenuTop(), 118, 176 - getMenuTop() - 15);
					drawScrollText(boxFont, textX, textY, scrollPos >> 10);
					String rankLabel;
					// Rank indices 0 to 3 map to texts 18 to 21; any other value leaves the
					// heading empty.
					switch (gameMode) {
					case 0:
						rankLabel = texts[18];
						break;
					case 1:
						rankLabel = texts[19];
						break;
					case 2:
						rankLabel = texts[20];
						break;
					case 3:
						rankLabel = texts[21];
						break;
					default:
						rankLabel = "";
						break;
					}
					drawArrowTitle(rankLabel, getMenuTop() + 5, true);
					boolean moreAbove = false;
					if (topLine > 0 || scrollPos > 0) {
						moreAbove = true;
					}
					boolean moreBelow = false;
					if (topLine < scrollStopCount - 1) {
						moreBelow = true;
					}
					drawScrollArrows(moreAbove, moreBelow);
					drawSoftKeys(-1, 4);
					return;
				}
				// Type 13 draws only arrows, showing whether the element bounds, moved by offsetY,
				// extend above or below the view; no soft keys are drawn here.
				if (page == 13) {
					boolean moreAbove = false;
					if (boundsTop + offsetY < viewY) {
						moreAbove = true;
					}
					boolean moreBelow = false;
					if (boundsBottom + offsetY > viewY + viewHeight) {
						moreBelow = true;
					}
					drawScrollArrows(moreAbove, moreBelow);
				}
				break;
			}
		case 5:
			// Same row window as mode 0, but each row is framed and type 5 items show a value with
			// arrows on both sides.
			for (int row = scrollTop; row < rowCount && row - scrollTop < visibleRows; row++) {
				int base = menuItems[row] << 2;
				short type = dataTable[base + 203];
				if (dataTable[203 + (base + 2)] != 1 && row == cursor) {
					if (type != 4 && type != 5) {
						leftLabel = 3;
					} else {
						leftLabel = 5;
					}
				}
				int item = base >> 2;
				int itemY = rowY;
				int isSelected = 0;
				// Selection is found by comparing item numbers, and item equals menuItems[row],
				// so this matches row == cursor whenever item numbers are distinct.
				if (menuItems[cursor] == item) {
					isSelected = 1;
				}
				int normalFont = 32769;
				int selectedFont = 32770;
				int lineHeight = fontHeight(normalFont);
				int boxWidth = measureMaxLabelWidth();
				int plainRow = 1;
				int stackType = 0;
				if (menuActive && menuDepth >= 0) {
					stackType = menuStack[menuDepth];
				}
				// Menu types 6, 11 and 12 centre the text vertically in the row and frame
				// unselected rows; type 7 frames without centering; others shift one pixel down.
				switch (stackType) {
				case 6:
				case 11:
				case 12:
					itemY += (computeRowHeight() - lineHeight) / 2;
					plainRow = 0;
					break;
				case 7:
					plainRow = 0;
					break;
				default:
					itemY++;
					break;
				}
				itemY++;
				if (isSelected != 0) {
					drawPanelFrame(66 - boxWidth / 2, itemY, boxWidth, lineHeight + 2);
				} else if (plainRow == 0) {
					drawOutlineBox(66 - boxWidth / 2, itemY, boxWidth, lineHeight + 2);
				}
				itemY++;
				short itemType;
				// All item types except 5 draw a centred label; type 5 draws the label
				// left-aligned so that label plus 16 pixels for the value is centred on x 66.
				if ((itemType = dataTable[203 + (item << 2)]) != 5) {
					String label = texts[dataTable[203 + ((item << 2) + 3)]];
					if (itemType == 4) {
						String prefix = label + " : ";
						if (settings[dataTable[203 + ((item << 2) + 1)]] == 1) {
							label = prefix + texts[8];
						} else {
							label = prefix + texts[9];
						}
					}
					drawText(isSelected != 0 ? selectedFont : normalFont, label, 66, itemY, 17);
				} else {
					short option = dataTable[203 + ((item << 2) + 1)];
					String label = texts[dataTable[203 + ((item << 2) + 3)]] + " : ";
					int labelWidth = measureTextWidth(normalFont, label);
					drawText(isSelected != 0 ? selectedFont : normalFont, label, 66 - (labelWidth + 16) / 2, itemY, 20);
					drawProgressBar(66 - (labelWidth + 16) / 2 + labelWidth, itemY, lineHeight, settings[option]);
					if (isSelected != 0) {
						// Arrows on both sides of a selected value item
						int arrowFontHeight = fontHeight(32769);
						// The arrows sit one pixel beyond half the width of label plus 16; a
						// 60-pixel label gives (76 >> 1) + 1 = 39, so arrows at x 27 and 105.
						int arrowOffset = (measureTextWidth(32772,
								texts[dataTable[203 + ((item << 2) + 3)]] + " : ") + 16 >> 1) + 1;
						drawImage(2, 66 - arrowOffset, itemY + arrowFontHeight / 2, 10, 0);
						drawImage(3, arrowOffset + 66, itemY + arrowFontHeight / 2, 6, 0);
					}
				}
				int currentType = 0;
				if (menuActive && menuDepth >= 0) {
					currentType = menuStack[menuDepth];
				}
				// Type 7 rows add two hint lines under the label, texts 88 and 89 for item 18 and
				// texts 90 and 91 for every other item.
				if (currentType == 7) {
					int hintY = itemY + (lineHeight + 1 + 1);
					if (item == 18) {
						drawText(32769, texts[88], 66, hintY, 17);
						drawText(32769, texts[89], 66, hintY + fontHeight(0), 17);
					} else {
						drawText(32769, texts[90], 66, hintY, 17);
						drawText(32769, texts[91], 66, hintY + fontHeight(0), 17);
					}
				}
				rowY += computeRowHeight();
			}
			if (scrollTop > 0) {
				canScrollUp = true;
			}
			if (scrollTop < rowCount - visibleRows) {
				canScrollDown = true;
			}
			drawScrollArrows(canScrollUp, canScrollDown);
			drawSoftKeys(leftLabel, rightLabel);
			return;
		default:
			break;
		}
	}

	/**
	 * Returns true only when an icon was drawn, which tells drawSoftKeys to skip the text label
	 * for that side.
	 */
	private static boolean drawSoftKeyIcon(boolean left, int label) {
		int icon;
		if (softKeyIconsEnabled) {
			int iconIndex;
			int found;
			// A lookup result of 0 or less counts as no icon.
			if ((found = (iconIndex = getIconId(label)) > 0 ? iconIndex : -1) != -1) {
				icon = found;
			} else {
				icon = -1;
			}
		} else {
			icon = -1;
		}
		if (icon == -1) {
			return false;
		}
		int anchor = left ? 36 : 40;
		int x = 1;
		// Masking the anchor with 0xd keeps the HCENTER, LEFT and RIGHT bits; 40 & 0xd is 8, so
		// the right icon goes at x 131, while 36 & 0xd is 4, giving x 1.
		if ((anchor & 0xd) == 8) {
			x = 131;
		}
		drawImage(icon, x, 175, anchor, 0);
		return true;
	}

	/**
	 * Only action 0 in mode 0 fires anything, event 1 on the element; mode 1 and other actions do
	 * nothing, and index -1 is ignored.
	 */
	private static void triggerElement(int index, int action, int mode) {
		// Mode 2 runs the action once in mode 0, then continues in mode 1
		while (true) {
			if (index == -1) {
				return;
			}
			if (mode != 2) {
				break;
			}
			triggerElement(index, action, 0);
			mode = 1;
		}
		switch (action) {
		case 0:
			if (mode == 0) {
				dispatchCommand(index, 1, true);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Does nothing when the element at this index is hidden, so focus can stay at -1.
	 */
	private static void focusIfVisible(int index) {
		if (items[index].visible) {
			setSelected(index);
		}
	}

	/**
	 * Runs once until focusInitialized is cleared: fires event 9 for a pending element id and
	 * clears it, then focuses the element whose id is 0 if nothing has focus and it is visible.
	 */
	private static void initFocus(boolean force) {
		if (!focusInitialized) {
			focusInitialized = true;
			if (itemCount > 0) {
				if (pendingElementId != -1) {
					dispatchCommand(pendingElementId, 9, false);
					pendingElementId = -1;
				}
				if (focusedElement == -1) {
					int first;
					if ((first = findElement(0)) != -1) {
						focusIfVisible(first);
					}
				}
			}
		}
	}

	/**
	 * Movable elements left of the view centre are pushed left by shiftLeft and the rest right by
	 * shiftRight, spreading them apart before distances are compared.
	 */
	private static int shiftedX(int index) {
		int x = itemX(index);
		boolean movable;
		// The mask clears bits 24 to 27 of the index before the array lookup; indices below 2^24
		// are unchanged.
		if (!(movable = items[index & 0xf0ffffff].movable)) {
			return x;
		}
		if (x < viewX + (viewWidth >> 1)) {
			return x - shiftLeft;
		}
		return x + shiftRight;
	}

	private static int shiftedY(int index) {
		int y = itemY(index);
		boolean movable;
		if (!(movable = items[index & 0xf0ffffff].movable)) {
			return y;
		}
		if (y < viewY + (viewHeight >> 1)) {
			return y - shiftUp;
		}
		return y + shiftDown;
	}

	// Compares how close two candidates lie to the current element; -1 means the first is closer
	private static int compareDistance(int pos, int size, int firstPos, int firstSize, int secondPos, int secondSize,
			int unused, int crossPos, int crossSize, int firstCross, int firstCrossSize, int secondCross,
			int secondCrossSize) {
		int firstDistance = pos + (size >> 1) - (firstPos + (firstSize >> 1)) < 0
				? -(pos + (size >> 1) - (firstPos + (firstSize >> 1)))
				: pos + (size >> 1) - (firstPos + (firstSize >> 1));
		int secondDistance = pos + (size >> 1) - (secondPos + (secondSize >> 1)) < 0
				? -(pos + (size >> 1) - (secondPos + (secondSize >> 1)))
				: pos + (size >> 1) - (secondPos + (secondSize >> 1));
		int firstCrossDistance = crossPos + (crossSize >> 1) - (firstCross + (firstCrossSize >> 1)) < 0
				? -(crossPos + (crossSize >> 1) - (firstCross + (firstCrossSize >> 1)))
				: crossPos + (crossSize >> 1) - (firstCross + (firstCrossSize >> 1));
		int secondCrossDistance = crossPos + (crossSize >> 1) - (secondCross + (secondCrossSize >> 1)) < 0
				? -(crossPos + (crossSize >> 1) - (secondCross + (secondCrossSize >> 1)))
				: crossPos + (crossSize >> 1) - (secondCross + (secondCrossSize >> 1));
		// The score is d * 65536 / (d² + c²) for main-axis distance d and cross distance c, and
		// the higher score wins. With d 10, c 0 the score is 6553; with d 10, c 10 it is 3276, so
		// a candidate in line with the focus beats an offset one.
		int firstScore = (firstDistance << 16)
				/ (firstDistance * firstDistance + firstCrossDistance * firstCrossDistance);
		int secondScore = (secondDistance << 16)
				/ (secondDistance * secondDistance + secondCrossDistance * secondCrossDistance);
		if (firstScore == secondScore) {
			return 0;
		}
		if (firstScore > secondScore) {
			return -1;
		}
		return 1;
	}

	// Returns the candidate if it lies in the moving direction and beats the current best
	private static int pickCandidate(int dx, int dy, int currentX, int currentY, int currentWidth,
			int currentHeight, int candidateX, int candidateY, int candidateWidth, int candidateHeight,
			int candidate, int best) {
		// A candidate counts only if it lies strictly past the current element in the moving
		// direction (for dx > 0 its right edge must exceed the current right edge) and is visible.
		if (dx > 0 && candidateX + candidateWidth <= currentX + currentWidth || dx < 0 && candidateX >= currentX
				|| dy > 0 && candidateY + candidateHeight <= currentY + currentHeight
				|| dy < 0 && candidateY >= currentY || !items[candidate & 0xf0ffffff].visible) {
			return best;
		}
		if (best == -1) {
			return candidate;
		}
		// Later comparisons use the focused element's own shifted geometry, not the current
		// position passed in.
		int focusedX = shiftedX(focusedElement);
		int focusedY = shiftedY(focusedElement);
		int focusedWidth = items[focusedElement & 0xf0ffffff].width;
		int focusedHeight = items[focusedElement & 0xf0ffffff].height;
		int candX = shiftedX(candidate);
		int candY = shiftedY(candidate);
		int candWidth = items[candidate & 0xf0ffffff].width;
		int candHeight = items[candidate & 0xf0ffffff].height;
		int bestX = shiftedX(best);
		int bestY = shiftedY(best);
		int bestWidth = items[best & 0xf0ffffff].width;
		int bestHeight = items[best & 0xf0ffffff].height;
		// With vertical-only navigation every x collapses to 0 and width to 1, so only vertical
		// distance and alignment count.
		if (verticalOnly) {
			focusedX = 0;
			candX = 0;
			bestX = 0;
			focusedWidth = 1;
			candWidth = 1;
			bestWidth = 1;
		}
		int takeCandidate;
		if (dy == 0) {
			int result = compareDistance(focusedX, focusedWidth, candX, candWidth, bestX, bestWidth, 0, focusedY,
					focusedHeight, candY, candHeight, bestY, bestHeight);
			takeCandidate = 0;
			if (result == -1) {
				takeCandidate = 1;
			}
		} else if (dx == 0) {
			int result = compareDistance(focusedY, focusedHeight, candY, candHeight, bestY, bestHeight, 0, focusedX,
					focusedWidth, candX, candWidth, bestX, bestWidth);
			takeCandidate = 0;
			if (result == -1) {
				takeCandidate = 1;
			}
		} else {
			// When both dx and dy are non-zero the first valid candidate found is kept.
			takeCandidate = 0;
		}
		if (takeCandidate != 0) {
			return candidate;
		}
		return best;
	}

	private static void handleNavigation(int keys) {
		if (!itemsLocked && itemCount > 0) {
			if (!focusEnabled) {
				return;
			}
			int hasFocus = 0;
			// hasFocus is sampled before focus is set up, so a key press that finds no focus only
			// establishes focus and moves nothing.
			if (focusedElement != -1) {
				hasFocus = 1;
			}
			if (focusInitialized && focusedElement == -1) {
				setSelected(0);
			}
			if (!focusInitialized) {
				initFocus(true);
				if (focusedElement == -1) {
					focusIfVisible(0);
				}
			}
			int handled = 0;
			if (hasFocus != 0) {
				if (keyMatches(keys, 196616)) {
					triggerElement(focusedElement, 0, 0);
					handled = 1;
				}
				if (handled == 0) {
					int stepX = 0;
					int stepY = 0;
					// Left and right keys change stepX only when horizontalNavigation is on;
					// opposite keys pressed together cancel to zero.
					if (keyMatches(keys, 131076) && horizontalNavigation) {
						stepX--;
					}
					if (keyMatches(keys, 131078) && horizontalNavigation) {
						stepX++;
					}
					if (keyMatches(keys, 131072)) {
						stepY--;
					}
					if (keyMatches(keys, 131074)) {
						stepY++;
					}
					if (stepX != 0 || stepY != 0) {
						int best = -1;
						int currentX;
						int currentY;
						int currentWidth;
						int currentHeight;
						// With no focus the search starts from a 1 by 1 box at the origin.
						if (focusedElement != -1) {
							currentX = shiftedX(focusedElement);
							currentY = shiftedY(focusedElement);
							currentWidth = items[focusedElement].width;
							currentHeight = items[focusedElement].height;
						} else {
							currentX = 0;
							currentY = 0;
							currentHeight = 1;
							currentWidth = 1;
						}
						shiftLeft = 0;
						shiftRight = 0;
						shiftDown = 0;
						shiftUp = 0;
						// Measure how far movable elements reach past the view on each side
						for (int index = 0; index < itemCount; index++) {
							if (items[index].movable && items[index].visible) {
								int left = itemX(index);
								int top = itemY(index);
								int width = items[index].width;
								if (top + items[index].height > boundsTop && top < boundsBottom) {
									if (left < viewX && left > boundsLeft) {
										int reach;
										if ((reach = left - boundsLeft) > shiftLeft) {
											shiftLeft = reach;
										}
									} else {
										int reach;
										if (left > viewX + viewWidth && left < boundsRight
												&& (reach = boundsRight - left) > shiftRight) {
											shiftRight = reach;
										}
									}
								}
								if (left + width > boundsLeft && left < boundsRight) {
									if (top < viewY && top > boundsTop) {
										int reach;
										if ((reach = top - boundsTop) > shiftUp) {
											shiftUp = reach;
										}
									} else {
										int reach;
										if (top > viewY + viewHeight && top < boundsBottom
												&& (reach = boundsBottom - top) > shiftDown) {
											shiftDown = reach;
										}
									}
								}
							}
						}
						for (int index = 0; index < itemCount; index++) {
							// Only focusable elements other than the current one are tried;
							// pickCandidate also rejects hidden ones.
							if (index != focusedElement && items[index].focusable) {
								int candidateX = shiftedX(index);
								int candidateY = shiftedY(index);
								int candidateWidth = items[index].width;
								int candidateHeight = items[index].height;
								if (verticalOnly) {
									best = pickCandidate(0, stepY, 0, currentY, 1, currentHeight, 0, candidateY, 1,
											candidateHeight, index, best);
								} else {
									best = pickCandidate(stepX, stepY, currentX, currentY, currentWidth, currentHeight,
											candidateX, candidateY, candidateWidth, candidateHeight, index, best);
								}
							}
						}
						if (best != -1) {
							setSelected(best & 0xf0ffffff);
						}
						return;
					}
				}
			}
			return;
		}
	}

	// Eases from one value to another as time runs from 0 to duration, clamped to the range
	private static int interpolate(int from, int to, int time, int duration) {
		if (time < 0) {
			return from;
		}
		if (time > duration) {
			return to;
		}
		int value;
		if ((value = (from * (duration - (time * (-(time << 8) / duration + 512) >> 8))
				+ to * (time * (-(time << 8) / duration + 512) >> 8)) / duration) < (from < to ? from : to)) {
			value = from < to ? from : to;
		}
		if (value > (from > to ? from : to)) {
			value = from > to ? from : to;
		}
		return value;
	}

	private static int getFocusedId() {
		if (focusedElement == -1) {
			return -1;
		}
		return items[focusedElement].id;
	}

	private static int findElement(int id) {
		for (int index = 0; index < itemCount; index++) {
			if (items[index].id == id) {
				return index;
			}
		}
		return -1;
	}

	private static void setVerticalOnly(boolean vertical) {
		horizontalNavigation = !vertical;
		verticalOnly = vertical;
	}

	/**
	 * The width and height arguments are ignored; every placed element becomes 18 by 24 pixels.
	 */
	private static void placeButton(int id, int x, int y, int ignoredWidth, int ignoredHeight) {
		int index;
		if ((index = findElement(id)) == -1) {
			return;
		}
		items[index].anchorX = x;
		items[index].anchorY = y;
		items[index].width = 18;
		items[index].height = 24;
		updateElementPosition(items[index]);
		// Bounds start at the opposite extremes so the first element sets all four sides; every
		// element counts, visible or not.
		boundsLeft = Integer.MAX_VALUE;
		boundsTop = Integer.MAX_VALUE;
		boundsRight = Integer.MIN_VALUE;
		boundsBottom = Integer.MIN_VALUE;
		for (int i = 0; i < itemCount; i++) {
			MenuItem element = items[i];
			int left = itemX(i);
			int top = itemY(i);
			int right = left + element.width;
			int bottom = top + element.height;
			if (left < boundsLeft) {
				boundsLeft = left;
			}
			if (top < boundsTop) {
				boundsTop = top;
			}
			if (right > boundsRight) {
				boundsRight = right;
			}
			if (bottom > boundsBottom) {
				boundsBottom = bottom;
			}
		}
	}

	private static void setItemVisible(int id, boolean visible) {
		int index;
		if ((index = findElement(id)) != -1) {
			items[index].visible = visible;
		}
	}

	/**
	 * An element that is not focusable is still drawn and still answers its id, but the keys move
	 * the focus past it.
	 */
	private static void setItemFocusable(int id, boolean focusable) {
		int index;
		if ((index = findElement(id)) != -1) {
			items[index].focusable = focusable;
		}
	}

	// Derives the element's top-left corner from its anchor point and alignment flags
	private static void updateElementPosition(MenuItem item) {
		// A multiplier of 2 shifts the corner by the whole width or height and 1 by half, so width
		// 18 with multiplier 2 gives x = anchorX - 18.
		int anchor = item.originOffset;
		int align = item.flags;
		int xMultiplier = 0;
		int yMultiplier = 0;
		if ((align & 0x10) == 0) {
			if ((anchor & 8) != 0) {
				xMultiplier = 2;
			}
			// This check comes after the bit 8 check, so anchor bit 1 wins when both are set.
			if ((anchor & 1) != 0) {
				xMultiplier = 1;
			}
			// Align bit 8 reverses the shift, so multiplier -2 puts the corner at anchorX + width.
			if ((align & 8) != 0) {
				xMultiplier = -xMultiplier;
			}
		} else {
			// With align bit 0x10 set only half-width shifts apply, and anchor bit 8 overrides bit
			// 4.
			if ((anchor & 4) != 0) {
				xMultiplier = 1;
			}
			if ((anchor & 8) != 0) {
				xMultiplier = -1;
			}
		}
		if ((align & 0x20) == 0) {
			if ((anchor & 0x20) != 0) {
				yMultiplier = 2;
			}
			if ((anchor & 2) != 0) {
				yMultiplier = 1;
			}
			if ((align & 2) != 0) {
				yMultiplier = -yMultiplier;
			}
		} else {
			if ((anchor & 0x10) != 0) {
				yMultiplier = 1;
			}
			if ((anchor & 0x20) != 0) {
				yMultiplier = -1;
			}
		}
		item.x = item.anchorX - (xMultiplier * item.width >> 1);
		// The arithmetic shift rounds toward minus infinity, so a negative multiplier on an odd
		// size moves the corner one extra pixel; -1 * 23 >> 1 is -12.
		item.y = item.anchorY - (yMultiplier * item.height >> 1);
	}

    /*
     * Runs a 132x176 game canvas whose state all lives in static fields. It covers four areas: a menu
     * of MenuItem entries with a drawing order, a selection and command dispatch; a camera offset that
     * eases toward a target and is clamped to the items' bounding box; high-score tables stored in
     * record stores named "420" plus the table type; and a text view that scrolls in fixed point. A
     * menu is built by calling resetItems, then addItem for each entry. Focus changes go through
     * setSelected, and activation events go through dispatchCommand. renderItems then paints the
     * entries in itemOrder, shifted by the interpolated offset.
     */

	private static short[][] tables;

	private static boolean ready = false;

	private static byte[] resourceBuffer = new byte[6801];

	private static Image[] images = new Image[51];

	private static int gameSubMode;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int previousTime;

	private static int startTime;

	private static int keyCode;

	private static int keyState;

	/**
	 * Persistent option bytes: index 1 counts correct survival answers (stops rising at 100),
	 * index 2 is a bitmask of edited player names, and indexes 3 and 4 are set to 1 when a game is
	 * saved and to 0 when a game ends.
	 *
	 * Five persisted option bytes loaded from the "ropt" record. Menu actions of kind 4 toggle
	 * options[target], so their targets must be 0..4. A nonzero options[4] is a one-shot flag that
	 * enterMenu consumes by running command 13.
	 */
	private static byte[] settings;

	private static byte[] savedState;

	private static int[] counters;

	private static int volume;

	private static DataInputStream resourceInput;

	private static boolean[] eventFlags = new boolean[188];

	private static int loadStep = 0;

	private static boolean running = false;

	private static boolean repaintNeeded;

	private static boolean inputEnabled;

	private static int menuTicks;

	private static int menuScroll;

	private static int menuOffset;

	private static boolean itemsChanged;

	private static int itemCount;

	/**
	 * Slots filled in insertion order; an item's position here is the index that itemOrder,
	 * focusedElement and dispatchCommand use.
	 */
	private static MenuItem[] items;

	private static boolean itemsLocked;

	private static boolean clampEnabled;

	private static boolean editing;

	private static boolean allowDeselect;

	private static boolean itemsRendered;

	/**
	 * Target camera offset; computeOffsetX eases from startOffsetX to this value over
	 * offsetDuration ms, starting at offsetStartTime.
	 *
	 * View offset added to widget positions. offsetX/offsetY hold the scroll target, and
	 * startOffsetX/Y and offsetStartTime record where and when the current animated scroll began.
	 */
	private static int offsetX;

	private static int offsetY;

	private static int startOffsetX;

	private static int startOffsetY;

	private static int offsetStartTime;

	private static int viewX;

	private static int viewY;

	private static int viewMargin;

	private static int offsetDuration;

	private static int scoreType;

	/**
	 * Layout: [0..9] scores, [10..19] ranks, [20..29] and [40..49] zeros, [30..39] creation times
	 * in seconds; recordNames holds names in [0..9] and empty strings in [10..19].
	 *
	 * Five columns of ten entries, at offsets 0, 10, 20, 30 and 40: score, shown rank, a zero,
	 * seconds since the epoch, and a flag that lets equal scores share a rank.
	 */
	private static int[] recordValues;

	private static String[] recordNames;

	/**
	 * Fixed point with 10 fractional bits, so scrollPos >> 10 is a pixel offset comparable to
	 * lineTops.
	 *
	 * Scroll position in fixed point with 10 fraction bits, as scrollText compares it with
	 * lineTops entries shifted left by 10.
	 *
	 * Fixed point with 10 fractional bits: paint passes scrollPos >> 10 to drawScrollText, so
	 * 3072 becomes 3.
	 */
	private static int scrollPos;

	private static int scrollStart;

	private static int scrollDuration;

	private static int scrollStartTime;

	private static int scrollDelta;

	private static int scrollVelocity;

	private static int scrollTimeAccum;

	private static short[] lineLengths = new short[400];

	private static String[] playerNames;

	private static boolean nameEditing;

	private static String nameBuffer;

	private static int nameColumnLeft;

	private static int nameColumnRight;

	// Moves the entry at the given position to the end of the drawing order.
	private static void bringToFront(int index) {
		int end;
		int moved = widgetOrder[index];
		// The empty loop only leaves end equal to itemCount. The shift below then covers every
		// later entry, for example order [2,0,1] with index 0 becomes [0,1,2].
		for (end = index + 1; end < itemCount; end++) {
		}
		for (int k = index; k < end - 1; k++) {
			widgetOrder[k] = widgetOrder[k + 1];
		}
		widgetOrder[end - 1] = moved;
	}

	/**
	 * Does nothing when no item carries that id.
	 */
	private static void setItemLabel(int id, String label) {
		int index;
		if ((index = findElement(id)) != -1) {
			items[index].label = label;
		}
	}

	/**
	 * Drops every item and restores menu defaults: no selection, a 400 ms offset animation, a
	 * full-screen viewport and zero offsets.
	 */
	private static void resetItems() {
		for (int i = 0; i < itemCount; i++) {
			MenuItem it;
			if ((it = items[i]).points != null) {
				it.points = null;
			}
			it.label = null;
			it.history = null;
			items[i] = null;
		}
		itemCount = 0;
		focusedElement = -1;
		focusEnabled = false;
		allowDeselect = true;
		if (itemsLocked) {
			for (int k = 0; k < itemCount; k++) {
				dispatchCommand(k, 6, false);
			}
		}
		itemsLocked = false;
		inputEnabled = false;
		menuTicks = 0;
		setVerticalOnly(false);
		viewMargin = 0;
		offsetDuration = 400;
		autoScroll = false;
		setViewport(0, 0, 132, 176);
		offsetStartTime = 0;
		startOffsetY = 0;
		startOffsetX = 0;
		offsetY = 0;
		offsetX = 0;
		focusInitialized = false;
		editing = false;
		menuOffset = 0;
		clampEnabled = true;
		// The bounds are inverted so that the first non-fixed item added replaces all four edges
		// through the min/max checks in addItem.
		boundsLeft = Integer.MAX_VALUE;
		boundsTop = Integer.MAX_VALUE;
		boundsRight = Integer.MIN_VALUE;
		boundsBottom = Integer.MIN_VALUE;
	}

	/**
	 * Fills a template item, then copies it into a new slot that also gets a 12-entry history set
	 * to Integer.MIN_VALUE, meaning no command seen yet. The items and itemOrder arrays must have
	 * room for one more entry.
	 */
	private static void addItem(int id, String label, int loopCount, int loopHeight, int x, int y, int width, int height) {
		MenuItem template;
		(template = new MenuItem()).kind = 0;
		template.id = id;
		template.x = x;
		template.y = y;
		template.width = width;
		template.height = height;
		template.label = label;
		template.state = 1;
		// Flags 5 sets bits 1 and 4, so itemY and itemX return the given y and x unchanged.
		template.flags = 5;
		template.points = null;
		template.wrapped = false;
		template.hidden = false;
		boolean fixed = false;
		template.anchorX = template.x;
		template.anchorY = template.y;
		template.originOffset = 20;
		updateElementPosition(template);
		items[itemCount] = new MenuItem();
		items[itemCount].history = new int[12];
		for (int k = 0; k < 12; k++) {
			items[itemCount].history[k] = Integer.MIN_VALUE;
		}
		MenuItem item = items[itemCount];
		item.kind = template.kind;
		item.id = template.id;
		item.index = template.index;
		item.flags = template.flags;
		item.originOffset = template.originOffset;
		item.x = template.x;
		item.y = template.y;
		item.width = template.width;
		item.height = template.height;
		item.label = template.label;
		item.state = template.state;
		item.wrapped = template.wrapped;
		item.hidden = template.hidden;
		if (template.points != null) {
			item.points = new int[template.points.length];
			for (int k = 0; k < template.points.length; k++) {
				item.points[k] = template.points[k];
			}
		} else {
			item.points = null;
		}
		items[itemCount].index = itemCount;
		items[itemCount].lastAction = -1;
		items[itemCount].enabled = true;
		items[itemCount].focusable = true;
		items[itemCount].visible = true;
		items[itemCount].order = 0;
		// Shifts the draw order right so the new index lands at position 0; bringToFront(0) at the
		// end then moves it to the top. For example, [0,1] becomes [2,0,1] and then [0,1,2].
		for (int k = itemCount - 1; k >= 0; k--) {
			widgetOrder[k + 1] = widgetOrder[k];
		}
		widgetOrder[0] = itemCount;
		items[itemCount].fixed = fixed;
		if (!fixed) {
			// itemCount has not been incremented yet, so it is the new item's index; its screen
			// rectangle widens the bounds that clampX/clampY and the bit shifts in itemX/itemY
			// rely on.
			int left = itemX(itemCount);
			int top = itemY(itemCount);
			int right = left + template.width;
			int bottom = top + template.height;
			if (left < boundsLeft) {
				boundsLeft = left;
			}
			if (top < boundsTop) {
				boundsTop = top;
			}
			if (right > boundsRight) {
				boundsRight = right;
			}
			if (bottom > boundsBottom) {
				boundsBottom = bottom;
			}
		}
		// Command 6 is only recorded in lastAction and history; dispatchCommand returns without
		// further effect.
		int newIndex = ++itemCount - 1;
		dispatchCommand(newIndex, 6, false);
		bringToFront(0);
	}

	// Bits 0x4000000 / 0x8000000 of the id shift the item by the width of the item bounds.
	private static int itemX(int index) {
		// Flag 4 keeps x as a left coordinate, and flag 0x10 centres the item on column 66.
		// Otherwise x counts from the right edge at 132. For example, with x 10, width 20 and flag
		// 0x10 the result is 66+10-10 = 66. The shift is the bounds span << 2, so a 50-pixel span
		// moves the item by 200.
		int span = boundsRight - boundsLeft;
		int shift = 0;
		if ((index & 0x4000000) != 0) {
			shift = -span << 2;
		}
		if ((index & 0x8000000) != 0) {
			shift = span << 2;
		}
		// Clears bits 24-27 so what remains is the item index.
		index &= 0xf0ffffff;
		if ((items[index].flags & 4) != 0) {
			return items[index].x + shift;
		}
		if ((items[index].flags & 0x10) != 0) {
			return 66 + items[index].x - (items[index].width >> 1) + shift;
		}
		return 132 - items[index].x + shift;
	}

	// Bits 0x1000000 / 0x2000000 of the id shift the item by the height of the item bounds.
	private static int itemY(int index) {
		// Flag 1 keeps y as a top coordinate, and flag 0x20 centres the item on row 88. Otherwise
		// y counts up from the bottom at 176.
		int span = boundsBottom - boundsTop;
		int shift = 0;
		if ((index & 0x1000000) != 0) {
			shift = -span << 2;
		}
		if ((index & 0x2000000) != 0) {
			shift = span << 2;
		}
		index &= 0xf0ffffff;
		if ((items[index].flags & 1) != 0) {
			return items[index].y + shift;
		}
		if ((items[index].flags & 0x20) != 0) {
			return 88 + items[index].y - (items[index].height >> 1) + shift;
		}
		return 176 - items[index].y + shift;
	}

	/**
	 * Fixed items stay in screen coordinates; all others follow the animated camera offset.
	 */
	private static int itemScreenY(int index) {
		int i = index & 0xf0ffffff;
		if (!items[i].fixed) {
			return itemY(i) + computeOffsetY();
		}
		return itemY(i);
	}

	private static void selectMenuItem(int id) {
		if (id == -1) {
			setSelected(-1);
		}
		int index;
		if ((index = findElement(id)) != -1) {
			setSelected(index);
		}
	}

	/**
	 * Sends command 5 to the previous item and 4 to the new one; dispatchCommand ignores index -1,
	 * so only the valid side is notified. The selected item is then raised to the end of the draw
	 * order.
	 */
	private static void setSelected(int index) {
		if (index == -1 && !allowDeselect) {
			return;
		}
		if (focusedElement != index) {
			dispatchCommand(focusedElement, 5, false);
			focusedElement = index;
			dispatchCommand(index, 4, false);
		}
		if (index != -1) {
			for (int k = 0; k < itemCount; k++) {
				if (widgetOrder[k] == index) {
					bringToFront(k);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Ignored while itemsLocked or for a negative index, and disabled items accept only command 7.
	 * Because history is indexed by cmd-1, cmd must lie between 1 and 12.
	 */
	private static void dispatchCommand(int index, int cmd, boolean click) {
		if (!itemsLocked && index >= 0) {
			if (!items[index].enabled && cmd != 7) {
				return;
			}
			itemsChanged = true;
			items[index].lastAction = cmd;
			items[index].lastTime = currentTime;
			items[index].history[cmd - 1] = currentTime;
			switch (cmd) {
				case 1:
					// Activation only applies when bit 1 of state is set; the first item with the
					// same id decides whether it is enabled.
					if ((items[index].state & 1) != 0) {
						int id = items[index].id;
						int first = findElement(id);
						if (first < -1 || items[first].enabled) {
							if (id == 268435456) {
								resetItems();
								applyAction(11, 1);
							} else if (id == 268435457) {
								resetItems();
								applyAction(12, 1);
							} else if (id == 268435458) {
								resetItems();
								applyAction(10, 1);
							}
							switch (id) {
								// Copies the edited player names and scores into players,
								// then persists them. It clears settings[3] and settings[4] before
								// saveOptions and marks the game as started with no continue.
								case 1000:
									resetItems();
									for (int p = 0; p < playerCount; p++) {
										players[p].name = playerNames[p];
										players[p].avatar = defaultNameIndex[p];
									}
									saveNames();
									deleteStore("savegame");
									settings[3] = 0;
									settings[4] = 0;
									saveOptions();
									loadedFromSave = false;
									leaveMenu = true;
									break;
								case 1001:
								case 1002:
								case 1003:
								case 1004:
									{
										inputEnabled = false;
										editing = true;
										// enterText runs with input disabled and editing set. A
										// non-empty result is stored with its first letter
										// upper-cased and the rest lower-cased, so "aNNa" becomes
										// "Anna". An empty result keeps the old name.
										currentPlayer = id - 1001;
										nameBuffer = playerNames[currentPlayer];
										nameEditing = true;
										String name;
										if ((name = enterText(texts[54], playerNames[currentPlayer], 56, 8)).length() > 0 && currentPlayer >= 0) {
											if (name.length() > 0) {
												name = new StringBuffer().append(name.substring(0, 1).toUpperCase())
														.append(name.substring(1).toLowerCase()).toString();
											}
											playerNames[currentPlayer] = name;
											setItemLabel(id, name);
										}
										nameEditing = false;
										clearKeyStates();
										inputEnabled = true;
										editing = false;
										return;
									}
								case 2000:
								case 2001:
								case 2002:
								case 2003:
								case 2004:
								case 2005:
								case 2006:
								case 2007:
									{
										// Two ids per player: player = (id-2000)/2, and even ids
										// pass true. For example, 2005 gives player 2 with false.
										currentPlayer = (id - 2000) / 2;
										selectMenuItem(1001 + currentPlayer);
										cycleName(id % 2 == 0, currentPlayer);
										return;
									}
								default:
									break;
							}
						}
					}
					break;
				case 4:
				case 5:
				case 9:
				case 10:
					break;
				case 6:
					return;
				default:
					return;
			}
			return;
		}
	}

	/**
	 * Paints only once until itemsRendered is cleared, and paints nothing while itemsLocked. It
	 * saves the caller's clip and restores it at the end.
	 */
	private static void renderItems() {
		if (itemsRendered) {
			return;
		}
		itemsRendered = true;
		if (itemsLocked) {
			return;
		}
		int outerClipX = clipX;
		int outerClipY = clipY;
		int outerClipWidth = clipWidth;
		int outerClipHeight = clipHeight;
		for (int k = 0; k < itemCount; k++) {
			int index = widgetOrder[k];
			int id = items[index].id;
			int i = index & 0xf0ffffff;
			int screenX = !items[i].fixed ? itemX(i) + computeOffsetX() : itemX(i);
			int screenY = itemScreenY(index);
			if (items[index].visible) {
				if (!items[index].fixed) {
					// Camera-following items are clipped to the viewport; fixed ones may use the
					// whole screen.
					setClip(viewX, viewY, viewWidth, viewHeight);
				} else {
					setClip(0, 0, 132, 176);
				}
				switch (items[index].kind) {
					case 0:
						{
							String label = items[index].label;
							int selected = 0;
							if (focusedElement == index) {
								selected = 1;
							}
							int player = id - 1001;
							switch (id) {
								// The heading is drawn with a full-screen clip, and the text
								// chosen depends on whether there is more than one player. The
								// item box is the label width plus 4, centred on column 66.
								case 1000:
									{
										saveClip();
										setClip(0, 0, 132, 176);
										if (playerCount > 1) {
											drawText(49155, texts[74], 66, fontHeight(0) / 6, 17);
										} else {
											drawText(49155, texts[73], 66, fontHeight(0) / 6, 17);
										}
										restoreClip();
										int boxWidth = measureTextWidth(32772, label) + 4;
										screenY++;
										if (selected != 0) {
											drawPanelFrame(66 - boxWidth / 2, screenY - 1, boxWidth, fontHeight(0) + 2);
										} else {
											drawOutlineBox(66 - boxWidth / 2, screenY - 1, boxWidth, fontHeight(0) + 2);
										}
										currentPlayer = -1;
										break;
									}
								case 1001:
								case 1002:
								case 1003:
								case 1004:
									{
										if (selected != 0) {
											currentPlayer = player;
										}
										// Centres the text vertically in a 15-pixel row.
										int textY = screenY + (15 - fontHeight(0)) / 2;
										if (nameEditing && currentPlayer == player) {
											// While editing, the text is right-aligned at column
											// 113 over a black fill. The fill's left edge is the
											// further left of 44 and the width of eight 'm's plus
											// cursor, and moves further left if the typed text is
											// wider still.
											int maxWidth = measureTextWidth(32770, "mmmmmmmm_");
											int typedWidth = measureTextWidth(32770, new StringBuffer().append(inputText).append('_').toString());
											int fillLeft = 44 >= 113 - maxWidth ? 44 : 113 - maxWidth;
											if (113 - typedWidth < fillLeft) {
												fillLeft = 113 - typedWidth;
											}
											graphics.setColor(0);
											graphics.fillRect(fillLeft - 1, textY, 113 - fillLeft + 2, fontHeight(0));
											drawText(32770, nameBuffer, 113, textY, 24);
											continue;
										}
										int font;
										int nameWidth = measureTextWidth(font = selected + 32769, label);
										// Right-aligns at 113 but never starts left of
										// nameColumnLeft, and clips to the name column.
										int nameX = 113 - nameWidth >= nameColumnLeft ? 113 - nameWidth : nameColumnLeft;
										intersectClip(nameColumnLeft, 0, nameColumnRight - nameColumnLeft, 176);
										drawText(font, label, nameX, textY, 20);
										restoreClip();
										continue;
									}
								case 2000:
								case 2002:
								case 2004:
								case 2006:
									// Even ids draw row 3 and odd ids row 2, offset (6,8) from the
									// item, unless isOtherPlayer is true for that player.
									if (!isOtherPlayer((id - 2000) / 2)) {
										drawImage(3, screenX + 6, screenY + 8, 20, 0);
									}
									continue;
								case 2001:
								case 2003:
								case 2005:
								case 2007:
									if (!isOtherPlayer((id - 2000) / 2)) {
										drawImage(2, screenX + 6, screenY + 8, 20, 0);
									}
									continue;
								default:
									break;
							}
							// Selected items use the font id one above the normal one.
							drawText(selected + 32772, label, 66, screenY, 17);
							break;
						}
					default:
						break;
				}
			}
		}
		setClip(outerClipX, outerClipY, outerClipWidth, outerClipHeight);
	}

	private static int computeOffsetX() {
		// Passes elapsed ms since offsetStartTime, together with the start and target values, to
		// interpolate over offsetDuration.
		return interpolate(startOffsetX, offsetX, currentTime - offsetStartTime, offsetDuration);
	}

	private static int computeOffsetY() {
		return interpolate(startOffsetY, offsetY, currentTime - offsetStartTime, offsetDuration);
	}

	/**
	 * When clamping is off, returns the current target offsetX and ignores x. When the content is
	 * wider than the view, an offset that leaves a gap at one edge is snapped back. For example,
	 * with bounds 0..300, view 0..132 and margin 0: x=10 becomes 0, and x=-200 (right edge 100 <
	 * 132) becomes 132-300 = -168.
	 */
	private static int clampX(int x) {
		if (!clampEnabled) {
			return offsetX;
		}
		int k = boundsRight - boundsLeft + 2 * viewMargin;
		int pastLeft = 0;
		if (boundsLeft - viewMargin + x > viewX) {
			pastLeft = 1;
		}
		int insideRight = 0;
		if (boundsRight + viewMargin + x < viewX + viewWidth) {
			insideRight = 1;
		}
		if (k < viewWidth) {
			if (pastLeft != 0 && insideRight == 0) {
				x = viewX + viewWidth - viewMargin - boundsRight - 1;
			}
			if (pastLeft == 0 && insideRight != 0 || pastLeft == 0) {
				x = viewX + viewMargin - boundsLeft + 1;
			}
		} else {
			if (pastLeft != 0 && insideRight == 0) {
				x = viewX + viewMargin - boundsLeft;
			}
			if (pastLeft == 0 && insideRight != 0) {
				x = viewX + viewWidth - viewMargin - boundsRight;
			}
		}
		return x;
	}

	/**
	 * Applies the same rules vertically but does not consult clampEnabled.
	 */
	private static int clampY(int y) {
		int k = boundsBottom - boundsTop + 2 * viewMargin;
		int pastTop = 0;
		if (boundsTop - viewMargin + y > viewY) {
			pastTop = 1;
		}
		int insideBottom = 0;
		if (boundsBottom + viewMargin + y < viewY + viewHeight) {
			insideBottom = 1;
		}
		if (k < viewHeight) {
			if (pastTop != 0 && insideBottom == 0) {
				y = viewY + viewHeight - viewMargin - boundsBottom - 1;
			}
			if (pastTop == 0 && insideBottom != 0 || pastTop == 0) {
				y = viewY + viewMargin - boundsTop + 1;
			}
		} else {
			if (pastTop != 0 && insideBottom == 0) {
				y = viewY + viewMargin - boundsTop;
			}
			if (pastTop == 0 && insideBottom != 0) {
				y = viewY + viewHeight - viewMargin - boundsBottom;
			}
		}
		return y;
	}

	/**
	 * Only y and height are taken from the arguments; the horizontal extent is always 0..132.
	 */
	private static void setViewport(int x, int y, int w, int h) {
		viewX = 0;
		viewY = y;
		viewWidth = 132;
		viewHeight = h;
	}

	/**
	 * Store name is "420" plus the type, for example "4202" for type 2. It reads 50 ints then 20
	 * UTF strings, the order saveRecords writes. When the store is missing or cannot be read,
	 * resetRecords writes defaults and false is returned.
	 */
	private static boolean loadRecords(int type) {
		if (recordValues == null) {
			recordValues = new int[50];
			recordNames = new String[20];
		}
		scoreType = type;
		byte[] data;
		if ((data = readRecordStore(new StringBuffer("420").append(scoreType).toString())) != null) {
			try {
				byteIn = new ByteArrayInputStream(data);
				saveReader = new DataInputStream(byteIn);
				for (int k = 0; k < recordValues.length; k++) {
					recordValues[k] = saveReader.readInt();
				}
				for (int k = 0; k < recordNames.length; k++) {
					recordNames[k] = saveReader.readUTF();
				}
				byteIn = null;
				saveReader = null;
				return true;
			} catch (Exception exception1) {
			}
		}
		resetRecords(type);
		return false;
	}

	/**
	 * Returns false when no table is loaded (negative scoreType) or when serialising or writing
	 * throws.
	 */
	private static boolean saveRecords() {
		if (scoreType < 0) {
			return false;
		}
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int k = 0; k < recordValues.length; k++) {
				dataOut.writeInt(recordValues[k]);
			}
			for (int k = 0; k < recordNames.length; k++) {
				dataOut.writeUTF(recordNames[k]);
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			return writeRecordStore(new StringBuffer("420").append(scoreType).toString(), data);
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Default table: ranks 1 to 10, names "---" and descending scores. Type 0 runs 10000, 9000, …
	 * 1000; type 1 steps by 2000; types 2 and 3 step by 4000; other types get 0. The table is
	 * saved at once.
	 */
	private static void resetRecords(int type) {
		if (recordValues == null) {
			recordValues = new int[50];
			recordNames = new String[20];
		}
		scoreType = type;
		for (int k = 0; k < 10; k++) {
			recordValues[k + 10] = k + 1;
			int defaultScore;
			switch (type) {
				case 0:
					defaultScore = 10000 - k * 1000;
					break;
				case 1:
					defaultScore = 20000 - k * 2000;
					break;
				case 2:
				case 3:
					defaultScore = 40000 - k * 4000;
					break;
				default:
					defaultScore = 0;
					break;
			}
			recordValues[k] = defaultScore;
			recordValues[k + 20] = 0;
			recordNames[k] = "---";
			recordValues[k + 40] = 0;
			recordValues[k + 30] = (int) (System.currentTimeMillis() / 1000L);
			recordNames[k + 10] = "";
		}
		saveRecords();
	}

	/**
	 * Loads the table first when another type is current. Each of the ten rows is '\024', rank,
	 * space, name, then '\025' and the score.
	 */
	private static String recordsText(int type) {
		if (scoreType != type) {
			loadRecords(type);
		}
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < 10; k++) {
			sb.append('\024');
			sb.append(recordValues[k + 10]);
			sb.append(' ');
			sb.append(recordNames[k]);
			sb.append('\025');
			sb.append(recordValues[k]);
		}
		return sb.toString();
	}

	private static boolean isAnimating() {
		return scrollStartTime + scrollDuration > currentTime;
	}

	/**
	 * Starts a timed scroll of distance units over duration ms from the current position and cancels any
	 * momentum.
	 */
	private static void startScroll(int duration, int distance) {
		scrollStart = scrollPos;
		scrollStartTime = currentTime;
		scrollDelta = distance;
		scrollDuration = duration;
		scrollVelocity = 0;
	}

	/**
	 * Zeroing the delta means that once the velocity dies out, updateScroll keeps the position
	 * where the momentum left it.
	 */
	private static void scrollBy(int i) {
		scrollVelocity += i;
		scrollDelta = 0;
	}

	private static void clampScroll() {
		if (scrollPos < 0) {
			scrollPos = 0;
			return;
		}
		// The upper limit is the last line's start, in the same fixed-point scale as scrollPos.
		if (scrollStopCount > 0 && scrollPos > lineTops[scrollStopCount - 1] << 10) {
			scrollPos = lineTops[scrollStopCount - 1] << 10;
		}
	}

	private static void updateScroll() {
		if (currentText == null) {
			return;
		}
		if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
			// eased movement: slow at the start and at the end of the animation
			int i = currentTime - scrollStartTime - (scrollDuration >> 1);
			int k = i < 0 ? -i : i;
			k = (scrollDuration >> 1) - k;
			k = (k * k) / (scrollDuration >> 1);
			k = (scrollDuration >> 1) - k;
			k = i < 0 ? -k : k;
			k += scrollDuration >> 1;
			scrollPos = scrollStart + k * scrollDelta / scrollDuration;
			return;
		}
		if (scrollVelocity != 0) {
			// Momentum advances once per 10 ms of accumulated frame time, and each step keeps
			// about 920/1024 of the velocity, for example 100, 89, 79. Below magnitude 10 it
			// stops; scrollStart tracks the position so the rest branch holds still.
			scrollTimeAccum += frameDelta;
			while (scrollTimeAccum > 10) {
				scrollStart = scrollPos += scrollVelocity;
				if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
					scrollVelocity = 0;
				}
				clampScroll();
				scrollTimeAccum -= 10;
			}
		} else {
			// After a timed scroll ends, this pins the position to its exact end point.
			scrollPos = scrollStart + scrollDelta;
		}
		clampScroll();
		for (int i = 0; i < scrollStopCount; i++) {
			// Picks the line whose character range contains the integer part of scrollPos.
			if ((lineTops[i] <= scrollPos >> 10) && (lineTops[i + 1] > scrollPos >> 10)) {
				topLine = i;
				return;
			}
		}
	}

	/**
	 * When keepPending is true the flags are also kept in pendingBoxFlags.
	 */
	private static void setBoxFlags(int flags, boolean keepPending) {
		if (keepPending) {
			pendingBoxFlags = flags;
		}
		boxFlags = flags;
	}

    /*
     * Lays out text containing control-character tags into flat short arrays, paints that layout
     * scrolled inside a clipped box, and runs a modal frame loop for a dialog, with small helpers for
     * fonts, colours, random shuffling and score-table text. layoutText calls wrapText, which fills
     * lineCommands, inlineItems, lineTops and boxRanges and sets their counts; it then derives the
     * scroll stops and the box geometry from them. drawScrollText reads the same arrays and draws the runs
     * and items, offset by a scroll value. scrollText steps pageIndex between the entries of
     * lineTops and animates scrollPos in fixed point. All state is static and shared by these
     * methods, and wrapText must finish before drawScrollText draws anything, because layoutReady
     * gates drawing.
     */
   private static Font mainFont = Font.getFont(0, 0, 8);
   private static boolean optionFlag;
   private static int[] quadValues = new int[4];
   private static boolean relayoutNeeded;
   private static boolean deferRefresh;
   private static boolean firstFrame;
   private static boolean altMode = false;
   private static int auxCounter;
   private static int auxValue;
   private static int auxTimer;
   private static String currentText;
   // per word: start, length, x, y, width, font height; negative entries are font or colour switches
   private static short[] lineCommands = new short[2400];
   /**
    * Top y of each line in layout order: entry 0 is 0 and every finished line appends the next
    * top, so entries i and i+1 bound line i.
    *
    * Start offset of each wrapped line; updateScroll also reads the entry at lineCount, so one
    * more entry than lineCount must be filled.
    */
   private static short[] lineTops = new short[400];
   // per inline item: id, x, y, height
   private static short[] inlineItems = new short[80];
   /**
    * per box: first line, top, height
    *
    * Three shorts per entry; entry answer*3+2 is read as the pixel height of that answer's
    * laid-out text.
    */
   private static short[] boxRanges = new short[400];
   /**
    * Number of shorts in use in lineCommands after the last layout; drawScrollText reads only this
    * many.
    */
   private static int commandCount;
   private static int inlineCount;
   private static int boxCount;
   private static int lineCount;
   /**
    * Total laid-out height in pixels, including any padding added below floats.
    */
   private static int textHeight;
   private static int textColor;
   /**
    * Set by layoutText to the number of view-height pages the text spans, counted from 1.
    */
   private static int viewPageCount;
   /**
    * Highest pageIndex that scrollText allows.
    */
   private static int maxPageIndex;
   /**
    * savedFont holds the font of the last wrapText call made with store set.
    */
   private static int savedFont;
   /**
    * x, y, width, height, padX, padY and align of the last layoutText call made with store set.
    */
   private static int[] savedLayout;
   private static int boxY;
   private static int boxW;
   private static int boxH;
   private static int contentWidth;
   private static int pageIndex;
   /**
    * True only after wrapText completes a layout; while it is false, drawScrollText draws nothing.
    */
   private static boolean layoutReady;
   private static boolean inputDone;
   private static Random random;
   private static boolean useVerticalLayout;
   private static boolean hideAvatars;
   private static boolean clipNamesToHalf;

   /**
    * Breaks text into lines no wider than width and stores runs of words as six-short records,
    * inline and floating images as four-short records, line tops and box ranges. It then sets
    * textHeight, lineCount, inlineCount, commandCount and scrollStopCount. Control characters in text
    * switch font, colour or alignment, place items, open and close boxes or set an indent. Setting
    * store keeps the font and text in savedFont and boxText.
    */
   private static void wrapText(int color, int font, String text, int width, int height, boolean store, boolean centered) {
      pageIndex = 0;
      lineCount = 0;
      scrollPos = 0;
      startScroll(0, 0);
      // Timestamp for calling paintLoadingOverlay at most every 250 ms while a long text is laid out.
      int lastTime = (int)System.currentTimeMillis();
      // Cleared first so that drawScrollText skips drawing while the arrays are being rewritten.
      layoutReady = false;
      if (store) {
         savedFont = font;
         boxText = text;
      }

      textColor = color;
      currentText = null;
      currentText = text;
      textAreaHeight = height;
      commandCount = 0;
      scrollStopCount = 0;
      contentWidth = 0;
      int commandIndex = 0;
      int pos = 0;
      int itemX = 0;
      int lineTop = 0;
      // The value returned by fontHeight is used as the line height of this font
      // throughout the layout.
      int fontHeight = fontHeight(font);
      int spaceWidth = measureTextWidth(font, " ");
      int lineHeight = 0;
      // Alignment codes: 0 is left, 1 shifts finished runs fully to the right, and 2 shifts them
      // by half, centring them.
      int align = centered ? 2 : 0;
      lineTops[0] = 0;
      int lineIndex = 1;
      int cursorX = 0;
      // rightEdge is the right limit for the current line and is narrowed by right floats,
      // right-aligned runs and right-aligned tabs.
      int rightEdge = width;
      int itemIndex = 0;
      // Float state: leftFloatWidth is the space reserved on the left, rightFloatEdge is the x
      // where a right float begins, and floatBottom is the y where the float ends, with -1 meaning
      // no float.
      int leftFloatWidth = 0;
      int rightFloatEdge = width;
      int floatBottom = -1;
      // The Start indices mark the first records not yet centred vertically on their line or
      // shifted for alignment.
      int itemLineStart = 0;
      int itemAlignStart = 0;
      int indentX = 0;
      int tabWidth;
      // Tab stops are placed every eighth of the width and are at least 1 pixel apart, so the
      // divisions below never divide by zero; for example, width 120 gives stops every 15 pixels.
      if ((tabWidth = width / 8) == 0) {
         tabWidth = 1;
      }

      int wordWidth = 0;
      int commandLineStart = 0;
      boolean alignChanged = false;
      int commandAlignStart = 0;
      int lineStartX = 0;
      int lineEndX = 0;
      int nextAlign = align;
      int length = text.length();
      boxCount = 0;
      boolean boxOpen = false;
      short boxStartLine = 0;
      short boxTop = 0;

      while (pos < length) {
         // The condition reduces to !deferRefresh || !inPlay.
         if ((!deferRefresh || !inPlay && deferRefresh) && (int)(System.currentTimeMillis() - lastTime) > 250) {
            paintLoadingOverlay();
            lastTime = (int)System.currentTimeMillis();
         }

         char ch = text.charAt(pos);
         ++pos;
         boolean lineBreak = false;
         boolean forcedBreak = false;
         switch (ch) {
         case '\t':
            if (align == 1) {
               // A right-aligned tab moves the right edge left to the previous stop measured from
               // width; for example, width 120 with stops of 15 takes rightEdge from 120 to 105,
               // and then to 90.
               rightEdge = width + (rightEdge - width - tabWidth) / tabWidth * tabWidth;
            } else {
               // Advances to the next stop; for example, x 20 with stops of 15 gives (35 / 15) *
               // 15 = 30.
               cursorX = (cursorX + tabWidth) / tabWidth * tabWidth;
            }
            break;
         case '\n':
            indentX = 0;
            // If a float reaches below this line, lineTop is raised so that adding lineHeight at
            // the break lands exactly on floatBottom, and the next line starts below the float.
            if (lineTop < floatBottom - lineHeight) {
               lineTop = floatBottom - lineHeight;
            }

            floatBottom = -1;
            lineBreak = true;
            forcedBreak = true;
            break;
         case '\u0013':
         case '\u0019':
         case '\u001b':
         case '\u001c': {
            // tag followed by a decimal number terminated by ':'
            int tagStart = pos - 1;
            int value = 0;
            // Reads decimal digits up to the ':' terminator, and the parse relies on that
            // terminator being present; for example, "12:" yields 12, and pos is left just past
            // the colon.
            for (; text.charAt(pos) != ':'; ++pos) {
               value = value * 10 + (text.charAt(pos) - 48);
            }

            ++pos;
            if (ch != '\u0019' && ch != '\u001c') {
               // Switches take a single negative short: colour value v is stored as -(v + 16384)
               // and font v as -(v + 1). drawScrollText computes -x - 1 and treats results from 16383
               // up as colours. For example, colour 5 is stored as -16389, decodes to 16388, and
               // gives 5 after subtracting 16383.
               if (ch == '\u001b') {
                  // colour switch
                  lineCommands[commandIndex++] = (short)(-(value + 1 + 16383));
                  break;
               }

               // font switch
               lineCommands[commandIndex++] = (short)(-(value + 1));
               // The tag value is mapped to a font code, and the space width and line height are
               // measured again for the new font.
               font = fontForTag(value);
               spaceWidth = measureTextWidth(font, " ");
               fontHeight = fontHeight(font);
               // When nothing has been placed on the line yet, the new font's height replaces the
               // line height, so it can also shrink.
               if (cursorX == lineStartX) {
                  lineHeight = fontHeight;
               }
               break;
            }

            // width in the high half, height in the low half
            int itemSize = getInlineItemSize(value);
            int itemWidth = itemSize >> 16 & 0xffff;
            int itemHeight = itemSize & 0xffff;
            if (ch == '\u0019') {
               itemX = cursorX;
               // If the item overflows but would fit on a fresh line, pos is rewound to the tag so
               // the tag is read again after the break. Items wider than a fresh line are placed
               // anyway, which avoids an endless wrap.
               if ((cursorX += itemWidth) > rightEdge && width - indentX >= itemWidth) {
                  pos = tagStart;
                  lineBreak = true;
                  break;
               }

               inlineItems[itemIndex++] = (short)value;
               inlineItems[itemIndex++] = (short)itemX;
               inlineItems[itemIndex++] = (short)lineTop;
               inlineItems[itemIndex++] = (short)itemHeight;
               if (lineHeight < itemHeight) {
                  lineHeight = itemHeight;
               }

               lineEndX = cursorX;
               if (pos == length) {
                  lineBreak = true;
               }
               break;
            }

            // floating item, only placed at the start of a line
            if (cursorX == 0) {
               // A left float reserves space and moves the cursor, a right float narrows the right
               // edge, and a centred float takes whole lines of its own.
               switch (align) {
               case 0:
                  itemX = 0;
                  leftFloatWidth = itemWidth;
                  cursorX = itemWidth;
                  break;
               case 1: {
                  int floatX = width - itemWidth;
                  itemX = floatX;
                  rightFloatEdge = floatX;
                  rightEdge = floatX;
                  break;
               }
               case 2:
                  itemX = (width - itemWidth) / 2;
                  lineHeight = itemHeight;
                  lineBreak = true;
                  forcedBreak = true;
                  // Adds extra scroll stops every font height within the item's height; for
                  // example, font height 10 and item height 35 add stops at lineTop + 10, + 20 and
                  // + 30.
                  for (int extra = fontHeight; extra < itemHeight; extra += fontHeight) {
                     lineTops[lineIndex] = (short)(lineTop + extra);
                     ++lineIndex;
                  }
                  break;
               default:
                  break;
               }

               lineStartX = cursorX;
               // Lines wrap around the float until 2 pixels below its bottom.
               floatBottom = lineTop + itemHeight + 2;
               inlineItems[itemIndex++] = (short)value;
               inlineItems[itemIndex++] = (short)itemX;
               inlineItems[itemIndex++] = (short)lineTop;
               inlineItems[itemIndex++] = (short)itemHeight;
               // Moving both start markers past the float keeps it out of the text's vertical
               // centring and alignment shift.
               itemLineStart = itemIndex;
               itemAlignStart = itemIndex;
               break;
            }

            // A float met mid-line forces a break, and the tag is read again so the float lands at
            // the start of the next line.
            indentX = 0;
            lineBreak = true;
            forcedBreak = true;
            pos = tagStart;
            break;
         }
         case '\u0014':
         case '\u0015':
         case '\u0016':
            // alignment switch
            alignChanged = true;
            // Characters 0x14, 0x15 and 0x16 give alignments 0, 1 and 2.
            nextAlign = ch - 20;
            if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
               lineBreak = true;
            }

            if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
               lineBreak = true;
            }
            break;
         case '\u0018':
            // opens or closes a box
            if (boxOpen) {
               // Box record: index of the first line, top y, and a height that covers the current
               // line plus 2 pixels.
               boxRanges[boxCount++] = boxStartLine;
               boxRanges[boxCount++] = boxTop;
               boxRanges[boxCount++] = (short)(lineTop - boxTop + lineHeight + 2);
               boxOpen = false;
               break;
            }

            // lineIndex - 1 is the index of the line now being filled.
            boxStartLine = (short)(lineIndex - 1);
            boxTop = (short)lineTop;
            boxOpen = true;
            break;
         case '\u001a':
            // Following lines start at the current x until a newline resets the indent.
            indentX = cursorX;
            break;
         case ' ':
            // A space at the start of a line adds no width, and a run of spaces counts as one
            // space.
            if (cursorX > lineStartX) {
               cursorX += spaceWidth;
            }

            for (; pos < length && text.charAt(pos) == ' '; ++pos) {
            }
            break;
         default: {
            // pos moves back to the first character of the word, which is not a control character.
            --pos;
            int wordStart = pos;
            int lastFit = -1;
            int room = rightEdge - cursorX;
            boolean breakAfter = false;
            // minRoom is the width an empty line would offer beside the floats and the indent; it
            // decides whether a break could help.
            int minRoom = rightFloatEdge - leftFloatWidth - indentX;
            for (; pos <= length; ++pos) {
               int next;
               // A word ends at a space, newline, tab, tag characters 19 to 28, or the end of
               // text. At a space the loop keeps going, so one record may cover several words
               // while they still fit.
               if ((next = pos == length ? -1 : text.charAt(pos)) == 32 || next == 10 || next == 9
                     || next >= 19 && next <= 28 || next == -1) {
                  int measured;
                  if ((measured = measureTextWidth(font, text.substring(wordStart, pos))) > room) {
                     if (lastFit >= 0) {
                        pos = lastFit;
                        // breakAfter is set when the overflowing part would fit on a fresh line,
                        // so the line ends right after this run.
                        if (next == 32 && measured - wordWidth < minRoom) {
                           breakAfter = true;
                        }
                        break;
                     }

                     // Not even the first word fits; if it would fit on an empty line, the line
                     // breaks before it.
                     if (room < minRoom && measured < minRoom) {
                        pos = wordStart;
                        lineBreak = true;
                        break;
                     }

                     // word too long for a line: split it where it stops fitting
                     pos = wordStart + 1;
                     int partWidth = measureTextWidth(font, text.substring(wordStart, pos));
                     int fittingWidth = partWidth;
                     // Grows the run one character at a time until it reaches room; fittingWidth
                     // keeps the last width that fitted.
                     for (; partWidth < room; partWidth = measureTextWidth(font, text.substring(wordStart, pos))) {
                        ++pos;
                        fittingWidth = partWidth;
                     }

                     wordWidth = fittingWidth;
                     // If not one character fits, the line breaks when the character would fit on
                     // a fresh line; otherwise one character is forced onto the line so that
                     // layout always advances.
                     if (wordStart == --pos) {
                        if (partWidth < minRoom) {
                           lineBreak = true;
                           break;
                        }

                        ++pos;
                        wordWidth = measureTextWidth(font, text.substring(wordStart, pos));
                     }
                     break;
                  }

                  lastFit = pos;
                  wordWidth = measured;
                  if (next != 32) {
                     // At a non-space terminator, spaces gathered between words at the end of the
                     // run are trimmed, and the run is measured again.
                     for (; text.charAt(pos - 1) == ' '; --pos) {
                     }

                     int trimmedWidth = 0;
                     if (pos > wordStart) {
                        trimmedWidth = measureTextWidth(font, text.substring(wordStart, pos));
                     }

                     wordWidth = trimmedWidth;
                     break;
                  }
               }
            }

            // The record stores start, length, x, y, width and font height, matching the layout
            // drawScrollText reads.
            if (!lineBreak) {
               itemX = cursorX;
               lineEndX = cursorX += wordWidth;
               lineCommands[commandIndex++] = (short)wordStart;
               lineCommands[commandIndex++] = (short)(pos - wordStart);
               lineCommands[commandIndex++] = (short)itemX;
               lineCommands[commandIndex++] = (short)lineTop;
               lineCommands[commandIndex++] = (short)wordWidth;
               lineCommands[commandIndex++] = (short)fontHeight;
               if (breakAfter) {
                  lineBreak = true;
               }

               if (lineHeight < fontHeight) {
                  lineHeight = fontHeight;
               }
            }
            break;
         }
         }

         if (pos == length) {
            lineBreak = true;
         }

         // An alignment change or a line end closes the current run of records for horizontal
         // shifting.
         if (alignChanged || lineBreak) {
            if (contentWidth < cursorX) {
               contentWidth = cursorX;
            }

            if (align != 0) {
               // shift the finished run right (1) or to the centre (2)
               int shift = rightEdge - lineEndX;
               if (align == 2) {
                  // Example: rightEdge 100 and lineEndX 60 shift by 40 for right alignment, or by
                  // (40 + 1) / 2 = 20 for centring.
                  shift = (shift + 1) / 2;
               }

               while (commandAlignStart < commandIndex) {
                  // Negative entries are one-short switches and are stepped over one at a time;
                  // word records advance by 6.
                  if (lineCommands[commandAlignStart] >= 0) {
                     lineCommands[commandAlignStart + 2] += shift;
                     commandAlignStart += 6;
                     continue;
                  }

                  ++commandAlignStart;
               }

               for (; itemAlignStart < itemIndex; itemAlignStart += 4) {
                  inlineItems[itemAlignStart + 1] += shift;
               }

               // After a right-aligned run, the next right-aligned content must end where this run
               // starts, so the edge is pulled in by the shift.
               if (align == 1) {
                  contentWidth = rightEdge;
                  cursorX = lineStartX;
                  rightEdge = lineStartX + shift;
               } else if (nextAlign == 1) {
                  cursorX = lineEndX;
               } else {
                  cursorX = lineStartX;
                  rightEdge -= lineEndX;
               }
            } else {
               // Left-aligned records need no shift, so the markers just jump to the end.
               commandAlignStart = commandIndex;
               itemAlignStart = itemIndex;
            }

            lineStartX = cursorX;
            alignChanged = false;
            align = nextAlign;
         }

         if (lineBreak) {
            // centre everything on the finished line vertically
            while (commandLineStart < commandIndex) {
               if (lineCommands[commandLineStart] >= 0) {
                  // Example: line height 20 and font height 12 move the word down by (20 - 12) / 2
                  // = 4.
                  lineCommands[commandLineStart + 3] += (lineHeight - lineCommands[commandLineStart + 5]) / 2;
                  commandLineStart += 6;
                  continue;
               }

               ++commandLineStart;
            }

            for (; itemLineStart < itemIndex; itemLineStart += 4) {
               inlineItems[itemLineStart + 2] += (lineHeight - inlineItems[itemLineStart + 3]) / 2;
            }

            lineTop += lineHeight;
            lineHeight = fontHeight;
            // Once below the float, the line regains the full width; otherwise it keeps the float
            // margins and starts at the larger of the indent and the left float.
            if (lineTop > floatBottom) {
               cursorX = indentX;
               rightEdge = width;
               leftFloatWidth = 0;
               rightFloatEdge = width;
            } else {
               cursorX = indentX > leftFloatWidth ? indentX : leftFloatWidth;
               rightEdge = rightFloatEdge;
            }

            lineStartX = cursorX;
            lineEndX = cursorX;
            lineTops[lineIndex] = (short)lineTop;
            ++lineIndex;
         }
      }

      // Adds font-height lines until the text extends past the last float, so the float is not cut
      // off.
      while (lineTop <= floatBottom) {
         lineTop += fontHeight;
         lineTops[lineIndex] = (short)lineTop;
         ++lineIndex;
      }

      textHeight = lineTop;
      commandCount = commandIndex;
      inlineCount = itemIndex;
      lineCount = lineIndex;
      while (lineIndex > 1) {
         --lineIndex;
         if (lineTops[lineCount - 1] - lineTops[lineIndex - 1] > height) {
            ++lineIndex;
            break;
         }
      }

      scrollStopCount = lineIndex;
      // Marks the layout complete, which allows drawScrollText to draw.
      layoutReady = true;
      relayoutNeeded = false;
   }

   /**
    * Draws the current layout at x, y shifted up by verticalScrollOffset, with the clip
    * intersected with the text box. It plays back runs and switches in order and then draws inline
    * items; font is the starting font, which code 0 restores.
    */
   private static void drawScrollText(int font, int x, int y, int verticalScrollOffset) {
      if (!layoutReady) {
         return;
      }

      int originalColor = graphics.getColor();
      int startFont = font;
      int index = 0;
      int oldClipX = clipX;
      int oldClipY = clipY;
      int oldClipWidth = clipWidth;
      int oldClipHeight = clipHeight;
      int clipRight = oldClipX + oldClipWidth;
      int clipBottom = oldClipY + oldClipHeight;
      int top = y - 1;
      // The bottom is trimmed by twice the vertical inset of the text origin inside the box; the
      // parenthesised difference is shifted, not boxY alone.
      int bottom = top + boxH - (textY - boxY << 1) + 2;
      int left = oldClipX < 0 ? 0 : oldClipX;
      int newTop = top > oldClipY ? top : oldClipY;
      // Clips to the intersection of the old clip and the box, with the right edge capped at 132.
      setClip(left, newTop, (132 < clipRight ? 132 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - newTop);

      while (index < commandCount) {
         if (lineCommands[index] >= 0) {
            int rowTop;
            // Only runs that overlap the view are drawn. Once a run lies fully below the view,
            // drawing stops, since records follow line order.
            if ((rowTop = lineCommands[index + 3] - verticalScrollOffset) > -lineCommands[index + 5] && rowTop <= textAreaHeight) {
               int rowY = rowTop + y;
               int rowX = x + lineCommands[index + 2];
               short start = lineCommands[index];
               drawText(font, currentText.substring(start, start + lineCommands[index + 1]), rowX, rowY, 20);
            } else if (rowTop >= 0) {
               break;
            }

            index += 6;
            continue;
         }

         int code;
         // Decodes the switch records built by wrapText; values from 16383 up are colours.
         if ((code = -lineCommands[index] - 1) < 16383) {
            font = code == 0 ? startFont : fontForTag(code);
         } else {
            code -= 16383;
            int newColor;
            if (code == 0) {
               newColor = originalColor;
            } else {
               // Codes 6 and 8 share one colour. Other codes get the highlight colour when code -
               // 1 equals selectedAnswer or the code is 20, the same rule fontForTag applies to
               // fonts.
               newColor = code == 6 ? 11184640 : code == 8 ? 11184640 : selectedAnswer != code - 1 && code != 20 ? 16777215 : 16711680;
            }

            graphics.setColor(newColor);
         }

         ++index;
      }

      for (int item = 0; item < inlineCount; item += 4) {
         int itemTop;
         if ((itemTop = inlineItems[item + 2] - verticalScrollOffset) >= -inlineItems[item + 3] && itemTop < textAreaHeight) {
            int itemX = x + inlineItems[item + 1];
            short type = inlineItems[item];
            int itemY = itemTop + y;
            // Choice markers 1 to 4 are drawn only for the choice that selectedAnswer selects.
            if (type >= 1 && type <= 4) {
               if (selectedAnswer == type - 1) {
                  drawImage(3, itemX, itemY, 20, 0);
               }
            } else if (type >= 3000 && type < 9000) {
               itemY += 17;
               drawImage(26, itemX, itemY, 3, 0);
               if (type - 3000 == 10) {
                  drawImage(25, itemX, itemY, 3, 0);
               } else {
                  drawImage(24, itemX, itemY, 3, 0);
               }
            } else if (type >= 9000) {
               // score table row
               int barX = 0;
               // The rank is the item type minus 9000, and ranking maps the rank to the
               // entry whose icon and name are drawn.
               int rank = type - 9000;
               int entryIndex = ranking[rank];
               itemY += 9;
               drawImage(10 + players[entryIndex].avatar, 0, itemY - 9, 20, 0);
               barX += 28;
               intersectClip(28, itemY, 94, 15);
               // Tiles sprite 29 every 11 pixels from x 28 up to 122, between intersectClip and
               // restoreClip.
               for (; barX < 122; barX += 11) {
                  drawImage(29, barX, itemY, 20, 0);
               }

               restoreClip();
               drawImage(28, 122, itemY, 20, 0);
               // Centres the text vertically in the 15-pixel bar.
               int textY = itemY + (15 - fontHeight(0)) / 2;
               int scoreWidth = measureTextWidth(32769, players[rank].scoreText);
               int highlight = 0;
               if (rank > revealIndex) {
                  highlight = 1;
               }

               drawText(highlight + 32769, new StringBuffer().append(players[rank].scoreText).toString(), 122 - scoreWidth, textY, 20);
               // The name is drawn inside a panel whose width ends where the score text begins.
               intersectClip(0, 0, 122 - scoreWidth, 176);
               // When gameMode is 3, the rank prefix is left out; otherwise rank 0 is shown as
               // "1. " followed by the name.
               if (gameMode == 3) {
                  drawText(32769, players[entryIndex].name, 28, textY, 20);
               } else {
                  drawText(32769, new StringBuffer().append(rank + 1).append(". ").append(players[entryIndex].name).toString(), 28,
                        textY, 20);
               }

               restoreClip();
            }
         } else if (itemTop >= 0) {
            break;
         }
      }

      // Restores the clip and colour that were current on entry.
      setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      graphics.setColor(originalColor);
   }

   /**
    * Lays out text inside a box padded by padX and padY, counts its pages, and sets the box
    * position and size from the align bits. Afterwards drawScrollText and scrollText can run with
    * pageIndex at 0.
    */
   private static void layoutText(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean store) {
      if (store) {
         savedLayout = new int[] {x, y, width, height, padX, padY, align};
      }
      int innerHeight = height - (padY << 1);
      int innerWidth = width - (padX << 1);
      // Always centred, with colour -1, and with 2 more pixels removed from the wrap width.
      wrapText(-1, font, text, innerWidth - 2, innerHeight, store, true);
      if ((scrollUnit = innerHeight / fontHeight(font)) < 1) {
         scrollUnit = 1;
      }

      viewPageCount = 1;
      // pageIndex serves as scratch here: each time a line would reach past viewHeight from the
      // current page start, a new page begins. For example, tops 0, 10, 20, 30, 40 with viewHeight
      // 25 give viewPageCount 2. pageIndex is reset to 0 at the end.
      for (int line = 1; line < lineCount; ++line) {
         if (lineTops[line] - lineTops[pageIndex] >= textAreaHeight) {
            pageIndex = line - 1;
            ++viewPageCount;
         }
      }

      maxPageIndex = scrollStopCount - 1;
      boxX = x + padX;
      boxY = y + padY;
      boxW = width - (padX << 1);
      boxH = height - (padY << 1);
      textX = boxX;
      textY = boxY;
      int totalHeight = textHeight;
      // Text shorter than the box is centred vertically by moving the text origin down half the
      // spare height.
      if (totalHeight < boxH) {
         textY += boxH - totalHeight >> 1;
      }

      // bits 1/2: horizontal alignment, bits 4/8: vertical alignment
      if (align != 0) {
         // Vertical alignment applies only when the text fits one page. Both bits centre it, bit 4
         // alone pins it to the bottom, and bit 8 alone keeps it at the top. In each case the box
         // shrinks to the text; for example, a spare height of 50 with both bits moves boxY down
         // 25 and shrinks boxH by 50.
         if (viewPageCount == 1) {
            int spareY = height - (padY << 1) - totalHeight;
            if ((align & 4) != 0 && (align & 8) != 0) {
               boxY += spareY >> 1;
               boxH -= spareY;
            } else if ((align & 4) != 0) {
               boxY = textY = boxY + boxH - totalHeight;
               boxH = totalHeight;
            } else if ((align & 8) != 0) {
               textY = boxY;
               boxH = totalHeight;
            }
         }

         // Horizontal: both bits centre the box on the widest line and narrow it by all the spare
         // width, bit 1 shifts it and narrows it by half, and bit 2 narrows it by half from the
         // right.
         int spareX = width - (padX << 1) - contentWidth;
         if ((align & 1) != 0 && (align & 2) != 0) {
            boxX += spareX >> 1;
            boxW -= spareX;
         } else if ((align & 1) != 0) {
            boxX += spareX >> 1;
            boxW -= spareX >> 1;
         } else if ((align & 2) != 0) {
            boxW -= spareX >> 1;
         }
      }

      // Adds the padding back, so the box fields describe the outer frame.
      boxX -= padX;
      boxY -= padY;
      boxW += padX << 1;
      boxH += padY << 1;
      boxFont = font;
      pageIndex = 0;
   }

   /**
    * Direction 2 scrolls forward one stop and direction 4 back one, returning false when already
    * at an end. A step back from a position between stops, while no animation runs, first returns
    * to the current stop. Any other direction scrolls again to the current stop. Deltas are in the
    * 10-bit fixed point of scrollPos.
    */
   private static boolean scrollText(int direction) {
      if (direction == 4 && (scrollPos & 1023) != 0 && !isAnimating()) {
         startScroll(250, -(scrollPos - (lineTops[pageIndex] << 10)));
         return true;
      } else if (direction == 2 && ++pageIndex > maxPageIndex) {
         pageIndex = maxPageIndex;
         return false;
      } else if (direction == 4 && --pageIndex < 0) {
         pageIndex = 0;
         return false;
      } else {
         startScroll(250, (lineTops[pageIndex] << 10) - scrollPos);
         return true;
      }
   }

   /**
    * Runs a modal frame loop until inputDone is set or thread becomes null, and returns
    * inputText. inputText starts as initialText, or as an empty string when initialText is null.
    * inPlay is turned off during the loop and restored afterwards.
    */
   private static String enterText(String title, String initialText, int defaultIndex, int minValidIndex) {
      keyChars = loadBytes(0, 0, 51, null);
      keyCharOffsets = loadBytes(0, 51, 11, null);
      maxInputLength = 8;
      if (initialText == null) {
         inputText = "";
      } else {
         inputText = initialText;
      }

      charCycleIndex = 0;
      textInputActive = true;
      inputDone = false;
      lastInputKey = -1;
      lastInputTime = currentTime;
      boolean wasInPlay = inPlay;
      inPlay = false;
      clearKeyStates();
      firstFrame = true;
      while (!inputDone && thread != null) {
         // While hidden, the loop sleeps in 100 ms steps and leaves at once if the thread is
         // cleared.
         while (hidden) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (thread == null) {
               break;
            }
         }

         updateFrameTimer();
         processKeys();
         if (thread == null) {
            break;
         }

         // Requests a frame and yields, repeating while paintDone is false or inputArrived has been
         // set during the yield.
         do {
            instance.requestFrame();
            inputArrived = false;
            try {
               Thread.yield();
            } catch (Exception e) {
            }
         } while (!paintDone || inputArrived);

         firstFrame = false;
      }

      // Drops the loaded buffers, which are only needed while the dialog is open.
      keyChars = null;
      keyCharOffsets = null;
      textInputActive = false;
      inPlay = wasInPlay;
      return inputText;
   }

   /**
    * fontData holds group offsets starting at index 3: the group at startIndex runs from
    * fontData[startIndex] to fontData[startIndex + 1], and its characters sit 4 entries past
    * those offsets. The method returns the position of character within the group, or 0 when
    * nothing matches.
    */
   private static int indexOfChar(int startIndex, char character) {
      for (int i = 0; i < fontData[3 + (startIndex + 1 - 3)] - fontData[3 + (startIndex - 3)]; ++i) {
         if (fontData[4 + (fontData[3 + (startIndex - 3)] + i)] == character) {
            return i;
         }
      }

      return 0;
   }

   private static int nextRandom() {
      if (random == null) {
         random = new Random();
      }

      // Masking the sign bit keeps results non-negative, so modulo gives a valid index.
      return random.nextInt() & Integer.MAX_VALUE;
   }

   /**
    * Shuffles in place by swapping each position i with a random position from i to the end; for
    * example, with 4 elements, position 0 picks from 0 to 3 and position 3 keeps its value.
    */
   private static void shuffle(int[] arrayToShuffle) {
      int arrayLength = arrayToShuffle.length;

      for (int i = 0; i < arrayLength; ++i) {
         int swapIndex = i + nextRandom() % (arrayLength - i);
         int temp = arrayToShuffle[i];
         arrayToShuffle[i] = arrayToShuffle[swapIndex];
         arrayToShuffle[swapIndex] = temp;
      }
   }

   /**
    * Maps a tag value to the font code used by wrapText and drawScrollText. Values 6 to 9 are fixed,
    * and other values give 32770 for the selected choice or value 20, and 32769 otherwise.
    */
   private static int fontForTag(int colorCode) {
      if (colorCode == 6) {
         return 32770;
      } else if (colorCode == 7) {
         return 32772;
      } else if (colorCode == 8) {
         return 32769;
      } else if (colorCode == 9) {
         return 32773;
      } else {
         return selectedAnswer != colorCode - 1 && colorCode != 20 ? 32769 : 32770;
      }
   }

   /**
    * The low bits, with 0xe000 masked off, select a colour for styles 1 to 5, set only when apply
    * is true. The return keeps just the 8192 and 16384 bits of the input; for example, 8195 sets
    * the colour of style 3 and returns 8192.
    */
   private static int applyStyle(int in, boolean apply) {
      boolean bold = (in & 8192) != 0;
      boolean italic = (in & 16384) != 0;
      int out = 0;
      switch (in & ~0xe000) {
      case 1:
         if (apply) {
            graphics.setColor(15396848);
         }
         break;
      case 2:
         if (apply) {
            graphics.setColor(16762368);
         }
         break;
      case 3:
         if (apply) {
            graphics.setColor(11979737);
         }
         break;
      case 4:
         if (apply) {
            graphics.setColor(15396848);
         }
         break;
      case 5:
         if (apply) {
            graphics.setColor(16762368);
         }
         break;
      default:
         break;
      }

      if (bold) {
         out = 8192;
      }

      if (italic) {
         out |= 16384;
      }

      return out;
   }

   private static void initRoundScreen() {
      stateStartTime = currentTime;
      // Fills the token in string 99 with the round number counted from 1, then caches each score as
      // text for drawScrollText.
      statusMessage = replaceToken(texts[99], (new StringBuffer()).append(roundNumber + 1).toString(), 1);

      for (int i = 0; i < playerCount; ++i) {
         players[i].scoreText = (new StringBuffer()).append(players[i].score).toString();
      }

      updatePanelLayout();
   }

   /**
    * With more than one entry, finds the widest name. If two such names plus 58 exceed 132 pixels,
    * a vertical layout is chosen; for example, a widest name of 40 gives 138. The avatars are
    * hidden when 94 plus four line heights exceeds 161, and the names are clipped to half the
    * screen when one is wider than 66.
    */
   private static void updatePanelLayout() {
      useVerticalLayout = false;
      hideAvatars = false;
      clipNamesToHalf = false;
      if (playerCount > 1) {
         int maxSkillWidth = 0;

         for (int i = 0; i < playerCount; ++i) {
            maxSkillWidth = maxSkillWidth >= measureTextWidth(32769, players[i].name) ? maxSkillWidth : measureTextWidth(32769, players[i].name);
         }

         if (58 + maxSkillWidth * 2 > 132) {
            useVerticalLayout = true;
            if (64 + (fontHeight(0) << 2) + 30 > 161) {
               hideAvatars = true;
            }

            if (maxSkillWidth > 66) {
               clipNamesToHalf = true;
            }
         }
      }
   }

    /*
     * Runs the screens of a multi-player quiz: player panels, the question and its four answers, the
     * countdown bar, the animated results, the highscore table and the player-name menu, and stores
     * names, trophies, highscores and a resumable game. All methods are static and share their state
     * through static fields. A question turn runs showQuestion, then updateQuestion each frame (the
     * first call lays out the answers), handleAnswerKeys for input, and submitAnswer, which scores the
     * answer and sets nextScreenState. startResults ranks the players and, after the last round, writes
     * highscores, and updateResults then counts the shown scores up. Records go through the shared
     * byteOut/dataOut and byteIn/dataIn streams and are serialized in the same field order they are
     * read.
     */
	private static int lastTime;
	private static int keysDown;
	private static int keysPressed;
	private static int frameCount;
	private static byte[] resourceData;
	private static boolean[] questionUsed = new boolean[188];
	private static boolean[] optionFlags = new boolean[20];
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static boolean keyRepeat;
	private static boolean softKeysShown;
	private static int[] menuBounds = new int[6];
	private static int textStyle;
	private static int textAlign;
	private static int firstLine;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuItemCount;
	private static short[] paragraphInfo = new short[80];
	private static boolean backRequested;
	/**
	 * Index of the selected choice: the markers for item types 1 to 4, and the colour and font
	 * rules for tag values, highlight only the choice whose value minus 1 equals it.
	 */
	private static int selectedAnswer;
	private static int lifeLostTime;
	private static int textAreaHeight;
	private static int hiddenLines;
	/**
	 * Maps a score-table rank to an index into entries.
	 */
	private static int[] ranking;
	/**
	 * Ranks above this value are drawn with the font code one higher.
	 */
	private static int revealIndex;
	private static int[] defaultNameIndex;
	private static boolean answered;
	private static String questionText;
	private static String[] answers;
	private static int correctAnswer;
	private static int timeLeft;
	private static int selectionTimer;
	private static boolean answersPending;

	// Draws a player's avatar, name and score at the given anchor (Graphics anchor values).
	private static void drawPlayerPanel(int index, int x, int y, int anchor) {
		ScoreEntry player = players[index];
		// Bottom anchors (36 TOP? no: 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT) are lifted by two
		// text lines in the compact layout so name and score fit above the anchor.
		if (useVerticalLayout && (anchor == 36 || anchor == 40)) {
			y -= 2 * fontHeight(0);
		}
		if (!hideAvatars) {
			// For 1500 ms after the state starts the current player's avatar blinks in 300 ms
			// steps, drawn only when blinkTime/300 is odd: at 200 ms in, 1300/300 = 4 hides it,
			// and at 500 ms in, 1000/300 = 3 shows it. Survival mode (gameMode 3) never blinks.
			int blinkTime = stateStartTime + 1500 - currentTime;
			if (gameMode == 3 || blinkTime < 0 || blinkTime / 300 % 2 == 1 || index != currentPlayer) {
				drawAvatar(player.avatar, x, y, index == currentPlayer);
			}
		} else {
			// Without avatars, the top anchors move the text up into the 32-pixel row the avatar
			// would have filled.
			if (anchor == 24 || anchor == 20) {
				y -= 32;
			}
			switch (anchor) {
				case 20:
					y += 2;
					break;
				case 24:
					y += 2;
					break;
				default:
					break;
			}
		}
		int fontOffset = 0;
		if (currentPlayer == index) {
			fontOffset = 1;
		}
		// The current player's name and score use the font code one above everyone else's.
		int font = fontOffset + 32769;
		// In split screen, right-anchored panels are clipped to the left 66 pixels and the others
		// to the right 66 pixels, so each name stays in its half.
		if (clipNamesToHalf) {
			if (anchor != 24 && anchor != 40) {
				setClip(66, 0, 66, 176);
			} else {
				setClip(0, 0, 66, 176);
			}
		}
		// Compact layout swaps left and right anchors so the text sits on the far side of the
		// avatar, and then moves it below the 32-pixel avatar.
		if (useVerticalLayout) {
			switch (anchor) {
				case 20:
					anchor = 24;
					x -= 2;
					break;
				case 24:
					anchor = 20;
					x += 2;
					break;
				case 36:
					anchor = 24;
					x -= 2;
					break;
				case 40:
					anchor = 20;
					x += 2;
					break;
				default:
					break;
			}
			if (anchor == 24 || anchor == 40) {
				x += 29;
				// A name too wide for its half is pinned at the screen centre, x = 66, and
				// left-anchored instead.
				if (clipNamesToHalf && measureTextWidth(32769, player.name) + 2 > 66) {
					x = 66;
					if (anchor == 24) {
						anchor = 20;
					}
					if (anchor == 40) {
						anchor = 36;
					}
				}
			}
			y += 32;
		} else {
			// Centres two text lines in the 32-pixel avatar row; with a 12-pixel font, (32 - 24) /
			// 2 = 4, so top anchors move down 4 and bottom anchors move up 4.
			int centering = (32 - 2 * fontHeight(0)) / 2;
			if (anchor != 24 && anchor != 20) {
				y -= centering;
			} else {
				y += centering;
			}
			switch (anchor) {
				case 20:
					anchor = 24;
					x--;
					break;
				case 24:
					anchor = 20;
					x += 30;
					break;
				case 36:
					anchor = 40;
					x--;
					y += 32 - fontHeight(0);
					break;
				case 40:
					anchor = 36;
					x += 30;
					y += 32 - fontHeight(0);
					break;
				default:
					break;
			}
		}
		drawText(font, player.name, x, y, anchor);
		drawText(font, player.scoreText, x, y + fontHeight(0), anchor);
		// Resets the clip to the full 132 by 176 screen, which the other drawing here also
		// expects.
		setClip(0, 0, 132, 176);
	}

	private static void showQuestion() {
		// The text starts below the header; survival mode needs two text lines plus 14 pixels to
		// fit the lives row, the other modes a fixed 36.
		layoutText(32769, questionText, 11, (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + 2, 110,
				117 - fontHeight(32773) - 2 - 4, 7, 0, 0, true);
		setBoxFlags(-1, true);
	}

	private static void drawPlayerHeader() {
		ScoreEntry player = players[currentPlayer];
		int shift = 0;
		// A name wider than the 66 pixels to the right of the centre gives a negative shift that
		// moves the whole header left; an 80-pixel name moves it by -14.
		if (66 - measureTextWidth(32772, player.name) < 0) {
			shift = 66 - measureTextWidth(32772, player.name);
		}
		if (fontHeight(0) << 1 < 26) {
			drawImage(30, shift + 63, fontHeight(0) << 1, 20, 4);
		}
		drawAvatar(player.avatar, shift + 37, 0, true);
		drawText(32772, player.name, shift + 66, 1, 20);
		drawText(32773, player.scoreText, shift + 66, fontHeight(0), 20);
		if (gameMode == 3) {
			int iconY = (fontHeight(0) << 1) + 2;
			int iconX = shift + 66;
			int remaining = player.lives;
			// Draws one life icon every 14 pixels, so iconX ends on the slot just after the
			// remaining lives.
			while (--remaining >= 0) {
				drawImage(0, iconX, iconY, 20, 0);
				iconX += 14;
			}
			// Animation frame of the life that was just lost
			int frame;
			// lifeLostTime is set 500 ms ahead, so the lost life first stays whole and then plays
			// frames 0 to 4 at 200 ms each. Integer division rounds toward zero, so -300 ms gives
			// frame -1 (whole icon) but -100 ms already gives frame 0; after frame 4 the slot
			// stays empty.
			if ((frame = (currentTime - lifeLostTime) / 200) < 0) {
				drawImage(0, iconX, iconY, 20, 0);
				return;
			}
			if (frame < 5) {
				drawImage(frame + 38, iconX, iconY, 20, 0);
			}
			return;
		}
	}

	private static void drawTurnTimeBar() {
		drawTimeBar(timeLeft, currentPoints());
	}

	private static void drawTimeBar(int time, int points) {
		// The empty rail is 98 pixels of 11-pixel tiles from x = 17, clipped at the right end,
		// between two end caps at 15 and 115.
		drawImage(37, 15, 160, 20, 0);
		setClip(17, 0, 98, 176);
		for (int barX = 0; barX < 98; barX += 11) {
			drawImage(36, barX + 17, 160, 20, 0);
		}
		setClip(0, 0, 132, 176);
		drawImage(37, 115, 160, 20, 4);
		if (time > 0) {
			// A full 25000 ms fills 96 pixels; 12500 ms left gives 12500 * 96 / 25000 = 48.
			int barWidth = time * 96 / 25000;
			drawImage(35, 18, 161, 24, 4);
			setClip(18, 0, barWidth, 176);
			for (int barX = 0; barX < barWidth; barX += 2) {
				drawImage(34, barX + 18, 161, 20, 0);
			}
			setClip(0, 0, 132, 176);
			drawImage(35, barWidth + 18, 161, 20, 0);
		}
		if (points > 0) {
			// Anchor 33 is Graphics.HCENTER|BOTTOM, so the points are centred on the screen's
			// middle column.
			drawText(32773, new StringBuffer().append(points).toString(), 66, 161, 33);
		}
	}

	private static void drawFrame(int x, int y, int width, int height) {
		saveClip();
		// The background is tiled in 16-pixel steps, clipped to the frame, and the clip is
		// restored before the border is drawn.
		setClip(x, y, width, height);
		for (int row = 0; row < height; row += 16) {
			for (int column = 0; column < width; column += 16) {
				drawImage(17, x + column, y + row, 20, 0);
			}
		}
		restoreClip();
		// The border sits inside the frame: one pixel in from the top-left, and width and height
		// shrink by 3.
		x++;
		width -= 3;
		y++;
		height -= 3;
		drawImage(18, x, y, 40, 0);
		drawImage(18, x + width, y, 36, 4);
		drawImage(18, x, y + height, 24, 5);
		drawImage(18, x + width, y + height, 20, 2);
		saveClip();
		// Horizontal edges are clipped to the frame width and vertical edges to its height, so the
		// last 16-pixel tile never overruns a corner.
		setClip(x, y - 3, width, height + 6);
		for (int edgeX = x; edgeX < x + width; edgeX += 16) {
			drawImage(19, edgeX, y, 36, 0);
			drawImage(19, edgeX, y + height, 20, 2);
		}
		setClip(x - 16, y, width + 32, height);
		for (int edgeY = y; edgeY < y + height; edgeY += 16) {
			drawImage(19, x, edgeY, 24, 1);
			drawImage(19, x + width, edgeY, 20, 3);
		}
		restoreClip();
	}

	private static void showAnswers() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append('\u0014');
		for (int number = 1; number <= 4; number++) {
			buffer.append('\u0018');
			buffer.append('\u0019');
			buffer.append(number);
			buffer.append(':');
			buffer.append('\u0013');
			buffer.append(number);
			buffer.append(':');
			buffer.append(number);
			buffer.append('.');
			buffer.append(' ');
			buffer.append('\u001a');
			buffer.append(answers[number - 1]);
			buffer.append('\u0018');
			buffer.append('\n');
		}
		// Stored because answer scrolling and updateHiddenLines measure against this visible
		// height.
		textAreaHeight = 117 - fontHeight(32773) - 2 - 4;
		layoutText(32769, buffer.toString(), 5, (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + 2, 122,
				textAreaHeight, 7, 0, 0, true);
		setBoxFlags(2, true);
	}

	private static void updateQuestion() {
		// On the first update after answersPending is set, the answers are laid out and scrolled
		// to the selection, and the timer is not checked in that frame.
		if (answersPending) {
			showAnswers();
			scrollToSelection();
			answersPending = false;
			return;
		}
		updateTimeLeft();
		if (isTimeUp()) {
			// Timing out submits -1, which is treated like any other choice and scored as a wrong
			// answer.
			submitAnswer(-1);
		}
	}

	private static void handleAnswerKeys(int key) {
		// Either of the first two keys leaves the question with nextScreenState 6 and backRequested set,
		// without scoring an answer.
		if (!keyMatches(key, 131076) && !keyMatches(key, 131078)) {
			if (keyMatches(key, 131072) && --selectedAnswer < 0) {
				selectedAnswer = 0;
			}
			if (keyMatches(key, 131074)) {
				// Moving down first pages through the hidden lines of the current answer, at most
				// one screenful per press: with a 60-pixel area and a 12-pixel font, 7 hidden
				// lines scroll 5 lines and then 2.
				if (hiddenLines > 0) {
					int lines = textAreaHeight / fontHeight(0) <= hiddenLines ? textAreaHeight / fontHeight(0)
							: hiddenLines;
					for (int i = 0; i < lines; i++) {
						scrollText(2);
					}
					hiddenLines -= lines;
					return;
				}
				// Moving down past the last answer keeps answer 3 and returns without
				// re-scrolling.
				if (++selectedAnswer >= 4) {
					selectedAnswer = 3;
					return;
				}
			}
			scrollToSelection();
			// The confirm key is checked only after scrolling, so it submits the selection as it
			// stands after this key press.
			if (keyMatches(key, 196616)) {
				submitAnswer(selectedAnswer);
			}
			return;
		}
		nextScreenState = 6;
		backRequested = true;
	}

	// Counts the text lines of the selected answer that lie below the visible area.
	private static void updateHiddenLines() {
		if (boxRanges[selectedAnswer * 3 + 2] > textAreaHeight) {
			// A 80-pixel answer in a 60-pixel area with a 12-pixel font gives (80 - 60) / 12 + 1 =
			// 2 hidden lines.
			hiddenLines = (boxRanges[selectedAnswer * 3 + 2] - textAreaHeight) / fontHeight(0) + 1;
			return;
		}
		hiddenLines = 0;
	}

	private static void scrollToSelection() {
		// Scrolls up textHeight/fontHeight + 1 times to return to the top, then down by the whole
		// lines of every answer above the selection; partial lines are dropped by the division.
		for (int offset = textHeight; offset >= 0; offset -= fontHeight(0)) {
			scrollText(4);
		}
		for (int answer = 0; answer < selectedAnswer; answer++) {
			for (int line = boxRanges[answer * 3 + 2] / fontHeight(0); line > 0; line--) {
				scrollText(2);
			}
		}
		updateHiddenLines();
	}

	private static void submitAnswer(int answer) {
		// Only the first call per question scores, so a timeout and a key press in the same turn
		// cannot both count; nextScreenState is set either way.
		if (!answered) {
			answered = true;
			int points = 0;
			answerCorrect = answer == correctAnswer;
			// A choice made after time is up scores as wrong even when it matches correctAnswer.
			if (isTimeUp()) {
				answerCorrect = false;
			}
			if (++answersGiven >= 50) {
				awardTrophy(6);
			}
			if (answerCorrect) {
				byte survivalCount;
				// The survival tally is kept in settings, so it carries over between games;
				// trophies 7, 8 and 9 fire only when it reaches exactly 10, 30 and 50.
				if (gameMode == 3 && (survivalCount = settings[1]) < 100) {
					byte newCount = (byte) (survivalCount + 1);
					settings[1] = newCount;
					if (newCount == 10) {
						awardTrophy(7);
					}
					if (newCount == 30) {
						awardTrophy(8);
					}
					if (newCount == 50) {
						awardTrophy(9);
					}
				}
				players[currentPlayer].correctCount++;
				players[currentPlayer].streak++;
				if (timeLeft < 2000) {
					awardTrophy(3);
				}
				// Checking for exactly 3 awards trophy 0 once per streak, not on every later
				// answer.
				if (players[currentPlayer].streak == 3) {
					awardTrophy(0);
				}
				points = currentPoints();
				players[currentPlayer].score += points;
				if (points >= 3000) {
					awardTrophy(1);
				}
				if (gameMode != 3 && players[currentPlayer].score >= 30000) {
					awardTrophy(4);
				}
			} else {
				players[currentPlayer].streak = 0;
				if (gameMode == 3) {
					players[currentPlayer].lives--;
					// Half a second in the future, which delays the life-lost animation in
					// drawPlayerHeader.
					lifeLostTime = currentTime + 500;
				}
			}
		}
		nextScreenState = 8;
	}

	private static void startResults() {
		gameOverShown = gameMode == 3;
		rankingPending = false;
		stateStartTime = currentTime;
		revealIndex = playerCount - 1;
		int[] scores = new int[playerCount];
		ranking = new int[playerCount];
		for (int i = 0; i < playerCount; i++) {
			ranking[i] = i;
			scores[i] = players[i].score;
		}
		// Sort the ranking by score, highest first
		for (int pass = 0; pass < playerCount; pass++) {
			for (int i = 0; i < playerCount - 1; i++) {
				if (scores[i] < scores[i + 1]) {
					int score = scores[i];
					scores[i] = scores[i + 1];
					scores[i + 1] = score;
					int index = ranking[i];
					ranking[i] = ranking[i + 1];
					ranking[i + 1] = index;
				}
			}
		}
		// After the final round the saved game is deleted and its flags cleared, and each player's
		// score is offered to that mode's highscore table.
		if (roundNumber >= roundLimit) {
			deleteStore("savegame");
			settings[3] = 0;
			settings[4] = 0;
			saveOptions();
			for (int p = 0; p < playerCount; p++) {
				int newScore = players[p].score;
				String newName = players[p].name;
				// The table is reloaded only when the mode differs from the one already cached.
				if (scoreType != gameMode || recordValues == null) {
					loadRecords(gameMode);
				}
				int insertedAt = -1;
				for (int pos = 0; pos < 10; pos++) {
					// Inserts only when strictly greater, so a tied score lands below the existing
					// entry; the entries from pos to 8 move down one place in every column and the
					// tenth entry is dropped.
					if (newScore > recordValues[pos]) {
						for (int from = 8; from >= pos; from--) {
							for (int column = 0; column < 5; column++) {
								recordValues[from + 1 + column * 10] = recordValues[from + column * 10];
							}
							for (int column = 0; column < 2; column++) {
								recordNames[from + 1 + column * 10] = recordNames[from + column * 10];
							}
						}
						recordValues[pos] = newScore;
						recordValues[pos + 10] = pos;
						recordValues[pos + 20] = 0;
						recordValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
						recordValues[pos + 40] = 0;
						recordNames[pos] = newName;
						recordNames[pos + 10] = "";
						insertedAt = pos;
						break;
					}
				}
				if (insertedAt >= 0) {
					int rank = 1;
					int previousScore = -1;
					// Recomputes the shown ranks: an entry equal to the one above shares its rank
					// only when its column-4 flag is nonzero, and new entries write 0 there, so
					// they get their own rank.
					for (int pos = 0; pos < 10; pos++) {
						if (recordValues[pos] == previousScore && recordValues[pos + 40] != 0) {
							recordValues[pos + 10] = rank;
						} else {
							recordValues[pos + 10] = pos + 1;
							rank = pos + 1;
							previousScore = recordValues[pos];
						}
					}
					saveRecords();
				}
			}
		}
		if (!rankingPending) {
			showResultLabels();
		}
		roundTitle = replaceToken(texts[95], new StringBuffer().append(roundNumber).toString(), 1);
	}

	private static void showResultLabels() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < playerCount; i++) {
			buffer.append('\u0019');
			// One line per player, each carrying the number 9000 + i and a colon for layoutText to
			// read.
			buffer.append(i + 9000);
			buffer.append(":\n");
		}
		layoutText(32769, buffer.toString(), 16, 24, 96, 137, 7, 0, 8, true);
		setBoxFlags(-1, true);
	}

	// Counts the shown scores up from the previous to the new score, one player at a time.
	private static void updateResults() {
		for (int i = 0; i < playerCount; i++) {
			int ranked = ranking[i];
			// The text is written into row slot i but taken from the ranked player, so the slot's
			// Player object provides only the row. Rows above revealIndex still show the previous
			// score.
			players[i].scoreText = new StringBuffer().append(players[ranked].previousScore).toString();
			if (i > revealIndex) {
				players[i].scoreText = new StringBuffer().append(players[ranked].score).toString();
			} else if (i == revealIndex) {
				int elapsed;
				// The row being revealed counts up over 750 ms, then the next row up starts: going
				// from 1000 to 2500 with 300 ms elapsed shows 1000 + 1500 * 300 / 750 = 1600. Once
				// revealIndex goes below 0, every row shows its final score.
				if ((elapsed = currentTime - stateStartTime) > 750) {
					elapsed = 750;
					revealIndex--;
					stateStartTime = currentTime;
				}
				players[i].scoreText = new StringBuffer().append(players[ranked].previousScore
						+ (players[ranked].score - players[ranked].previousScore) * elapsed / 750).toString();
			}
		}
	}

	private static void showHighscores() {
		// Reloads the table for gameMode on every call, so cycleMode only needs to step
		// the mode.
		loadRecords(gameMode);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			String rank = new StringBuffer().append(recordValues[i + 10]).toString();
			String name = recordNames[i];
			String score = new StringBuffer().append(recordValues[i]).toString();
			String[] values = {rank, name, score};
			buffer.append(replaceTokens(texts[83], values));
		}
		// The list starts below a title area measured in font heights and ends above the 15-pixel
		// soft-key strip.
		layoutText(32769, buffer.toString(), 16, 2 * (fontHeight(0) / 6) + fontHeight(0) + fontHeight(0) + 6 + 1, 96,
				176 - (2 * (fontHeight(0) / 6) + fontHeight(0)) - 15 - 6 - fontHeight(0) - 4, 7, 0, 12, true);
		setBoxFlags(-1, true);
	}

	private static void cycleMode(boolean next) {
		if (next) {
			gameMode++;
		} else {
			gameMode--;
		}
		// The mode wraps through 0 to 3 in both directions.
		if (gameMode >= 4) {
			gameMode = 0;
		}
		if (gameMode < 0) {
			gameMode = 3;
		}
		showHighscores();
	}

	private static void showPlayerMenu() {
		int y = getMenuTop();
		resetItems();
		setViewport(0, getMenuTop(), 132, 176 - getMenuTop() - 15);
		focusEnabled = true;
		autoScroll = true;
		setVerticalOnly(true);
		// Item 1000 heads the menu; each player gets row item 1001 + i and two 24-pixel-high
		// buttons, 2000 + 2i and 2001 + 2i, at x = 30 and x = 2.
		addItem(1000, texts[72], 5, 20, 11, y, 110, fontHeight(0));
		setItemVisible(1000, true);
		y += 25;
		for (int i = 0; i < playerCount; i++) {
			int itemId = i + 1001;
			addItem(itemId, playerNames[i], 5, 20, 66, y, 110, 24);
			setItemVisible(itemId, true);
			if (i == currentPlayer) {
				selectMenuItem(i + 1001);
			}
			int buttonId;
			addButton(buttonId = 2000 + (i << 1));
			addButton(buttonId + 1);
			placeButton(buttonId, 30, y + 3 - 8, 18, 24);
			placeButton(buttonId + 1, 2, y + 3 - 8, 18, 24);
			y += 24;
		}
		nameColumnLeft = 45;
		// Restores the selection to the current player's row, or to item 1000 when there is none;
		// currentPlayer is then cleared to -1, so the next call starts on item 1000.
		if (currentPlayer < 0) {
			selectMenuItem(1000);
		} else {
			selectMenuItem(1001 + currentPlayer);
		}
		currentPlayer = -1;
		selectionTimer = 0;
	}

	private static void cycleName(boolean next, int player) {
		// A name typed on this page and not saved yet differs from its default name
		boolean typed = !playerNames[player].equals(texts[57 + defaultNameIndex[player]]);
		if (next) {
			defaultNameIndex[player]++;
		} else {
			defaultNameIndex[player]--;
		}
		// The default-name index wraps through 0 to 3 in both directions.
		if (defaultNameIndex[player] < 0) {
			defaultNameIndex[player] = 3;
		}
		if (defaultNameIndex[player] >= 4) {
			defaultNameIndex[player] = 0;
		}
		// Only names the player has not edited follow the default name
		if ((settings[2] & 1 << player) == 0 && !typed) {
			playerNames[player] = texts[57 + defaultNameIndex[player]];
			setItemLabel(player + 1001, playerNames[player]);
		}
	}

	private static void loadNames() {
		playerNames = new String[4];
		defaultNameIndex = new int[4];
		byte[] data;
		// Without a stored record, or when it cannot be read, every player gets default name i.
		if ((data = readRecordStore("names")) == null) {
			resetNames();
			return;
		}
		try {
			byteIn = new ByteArrayInputStream(data);
			saveReader = new DataInputStream(byteIn);
			for (int i = 0; i < 4; i++) {
				defaultNameIndex[i] = saveReader.readInt();
				playerNames[i] = saveReader.readUTF();
			}
			byteIn = null;
			saveReader = null;
			return;
		} catch (Exception ex) {
			resetNames();
			return;
		}
	}

	private static void resetNames() {
		for (int i = 0; i < 4; i++) {
			defaultNameIndex[i] = i;
			playerNames[i] = texts[i + 57];
		}
	}

	private static void saveNames() {
		// Each player's default index and name are written in the order loadNames reads them,
		// while the bitmask marks names that differ from their default text.
		byte oldMask = settings[2];
		int mask = 0;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < 4; i++) {
				dataOut.writeInt(defaultNameIndex[i]);
				dataOut.writeUTF(playerNames[i]);
				if (!playerNames[i].equals(texts[57 + defaultNameIndex[i]])) {
					mask |= 1 << i;
				}
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			writeRecordStore("names", data);
		} catch (Exception ex) {}
		// Settings are written only when the edited-name mask changed.
		if (mask != oldMask) {
			settings[2] = (byte) mask;
			saveOptions();
		}
	}

	private static int trophyNameIndex(int trophy) {
		// Trophies 0 to 9 map to their names, strings 24 to 33; any other value gives 0.
		switch (trophy) {
			case 0:
				return 24;
			case 1:
				return 25;
			case 2:
				return 26;
			case 3:
				return 27;
			case 4:
				return 28;
			case 5:
				return 29;
			case 6:
				return 30;
			case 7:
				return 31;
			case 8:
				return 32;
			case 9:
				return 33;
			default:
				return 0;
		}
	}

	private static int trophyTextIndex(int trophy) {
		// Trophies 0 to 9 map to their texts, strings 44 to 53; any other value gives 0.
		switch (trophy) {
			case 0:
				return 44;
			case 1:
				return 45;
			case 2:
				return 46;
			case 3:
				return 47;
			case 4:
				return 48;
			case 5:
				return 49;
			case 6:
				return 50;
			case 7:
				return 51;
			case 8:
				return 52;
			case 9:
				return 53;
			default:
				return 0;
		}
	}

	private static void saveGame() {
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			// Mode, player count, current player, round count and round packed into one int
			int header = 0 | gameMode | playerCount << 2 | currentPlayer << 5;
			if (gameMode != 3) {
				header |= roundLimit << 8;
			}
			dataOut.writeInt(header | roundNumber << 13);
			for (int i = 0; i < playerCount; i++) {
				dataOut.writeInt(players[i].previousScore);
				dataOut.writeInt(players[i].score);
				if (gameMode == 3) {
					// Lives are written only in survival mode, so a reader must use the mode from
					// the header to know whether each player record holds four or five ints.
					dataOut.writeInt(players[i].lives);
				}
				dataOut.writeInt(players[i].streak);
				dataOut.writeInt(players[i].correctCount);
			}
			// The seed and index are stored so a resumed game continues the same question
			// sequence.
			dataOut.writeInt(randomSeedSaved);
			dataOut.writeInt(orderPosition);
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			writeRecordStore("savegame", data);
			// Both flags mark that a saved game exists; startResults clears them when the game
			// ends.
			settings[3] = 1;
			settings[4] = 1;
			saveOptions();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void loadTrophies() {
		byte[] data;
		// Reads ten flags into the existing trophies array; if there is no record the array is
		// left as it was.
		if ((data = readRecordStore("trophies")) != null) {
			try {
				byteIn = new ByteArrayInputStream(data);
				saveReader = new DataInputStream(byteIn);
				for (int i = 0; i < 10; i++) {
					trophies[i] = saveReader.readBoolean();
				}
				byteIn = null;
				saveReader = null;
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	// Points for answering now: 0 when time is up, else 1000 to 3000 by the time left.
	private static int currentPoints() {
		if (timeLeft < 0) {
			return 0;
		}
		// More than 23000 ms left gives the full 3000; below that the points fall linearly: 11500
		// ms gives 11500 * 2000 / 23000 + 1000 = 2000, and 0 ms gives 1000.
		if (timeLeft + 2000 > 25000) {
			return 3000;
		}
		return timeLeft * 2000 / 23000 + 1000;
	}

	// Points the answer just scored, which the result counts into the score: none when it was wrong.
	private static int earnedPoints() {
		return answerCorrect ? currentPoints() : 0;
	}

	private static boolean isTimeUp() {
		// Only a negative value counts as time up, so timeLeft 0 still scores the 1000-point
		// minimum.
		if (timeLeft < 0) {
			return true;
		}
		return false;
	}

    /*
     * Runs a full-screen MIDP game canvas that asks a question with four shuffled answers, keeps
     * per-player score entries, and draws menus, framed panels and trophy text on a fixed 132 by 176
     * layout. All state lives in static fields shared by every method. The menu kind at
     * menuStack[menuDepth] picks layout offsets; when no menu is open it counts as kind 0. The clip is
     * tracked in clipX..clipHeight with a single save slot, and all text comes from the strings table.
     * Questions flow from resetProgress or nextQuestion into pickNextItem, which walks a seeded shuffled
     * itemOrder and loads each new item group's string table. Trophies and a packed savegame record
     * pass through record stores via byte-array data streams.
     */
    private static short[][] shortTable;
    private static int currentIndex;
    private static int sceneCode;
    private static int spawnTimer;
    private static DataInputStream saveReader;
    private static boolean hudVisible;
    private static S owner;
    private static boolean firstRun = false;
    private static int lastKeyTime;
    private static boolean menuActive;
    private static int[] menuSelections = new int[6];
    private static int lastY;
    private static int itemTotal;
    private static short[] collisionTiles = new short[400];
    private static int roundLimit;
    private static boolean bonusActive;
    private static boolean[] trophyPending;
    private static int trophyIndex;
    private static int menuIndex;
    private static boolean lastChoice;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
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
     * it in answers[2] and sets correctAnswer to 2.
     */
    private static void nextQuestion() {
        pickNextItem();
        int[] order = new int[4];
        for (int index = 0; index < 4; index++) {
            order[index] = index;
        }
        shuffle(order);
        questionText = currentItemText();
        correctAnswer = order[0];
        for (int index = 0; index < 4; index++) {
            answers[order[index]] = texts[104 + currentItem * 5 + 1 + index];
        }
        nextRandom();
        selectedAnswer = 0;
    }

    /**
     * Arms an answer countdown of 25000, which updateTimeLeft lowers by each frame's frameDelta;
     * answered is cleared so the new question can be answered once.
     */
    private static void startQuestion() {
        answered = false;
        timeLeft = 25000;
    }

    private static void updateTimeLeft() {
        timeLeft -= frameDelta;
    }

    /**
     * Trophies are awarded only when gameMode is 3, except id 4, which is accepted in any
     * mode; ids outside 0..9 and ids already unlocked do nothing. A new unlock is marked
     * pending for takePendingTrophy. All ten flags are then rewritten as ten booleans to the
     * trophies record, so the record always holds the full set.
     */
    private static void awardTrophy(int id) {
        if (gameMode != 3 && id != 4) {
            return;
        }
        if (id >= 0 && id < 10) {
            if (!trophies[id]) {
                trophies[id] = true;
                trophyPending[id] = true;
                try {
                    byteOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(byteOut);
                    for (int k = 0; k < 10; k++) {
                        dataOut.writeBoolean(trophies[k]);
                    }
                    byte[] data = byteOut.toByteArray();
                    byteOut = null;
                    dataOut = null;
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
     * gameMode 0..3 resets currentPlayer to -1. Commands 22..24 set how many players take part (2
     * to 4), while mode 3 fixes that count at one.
     */
    private static void runCommand(int command) {
        switch (command) {
            case 1:
                // flags[3] decides which of two menus command 1 opens.
                if (settings[3] == 0) {
                    openMenu(7);
                    break;
                }
                openMenu(6);
                return;
            case 6:
                gameMode = 0;
                showHighscores();
                openMenu(8);
                setBoxFlags(-1, true);
                return;
            case 9:
                settings[4] = 0;
                saveOptions();
                leaveMenu = true;
                gameOver = true;
                break;
            case 13:
                // Loads the savegame record. Its first int packs five fields: bits 0-1 gameMode,
                // 2-4 playerCount, 5-7 currentPlayer, 8-12 roundLimit and 13-28 roundNumber. For
                // example, 59950 gives gameMode 2, playerCount 3, currentPlayer 1, roundLimit 10
                // and roundNumber 7.
                byte[] data;
                if ((data = readRecordStore("savegame")) != null) {
                    try {
                        byteIn = new ByteArrayInputStream(data);
                        int packedHeader;
                        gameMode = (packedHeader = (saveReader = new DataInputStream(byteIn)).readInt()) & 3;
                        playerCount = packedHeader >> 2 & 7;
                        currentPlayer = packedHeader >> 5 & 7;
                        roundLimit = packedHeader >> 8 & 31;
                        roundNumber = packedHeader >> 13 & '\uffff';
                        // Mode 3 ignores the stored roundLimit field and uses -1, the same value
                        // resetGame assigns.
                        if (gameMode == 3) {
                            roundLimit = -1;
                        }
                        // Each entry then holds four ints, or five for mode 3, in exactly
                        // this order. Names and frames come from playerNames and defaultNameIndex rather
                        // than the record, and scoreText is rebuilt from score.
                        for (int i = 0; i < playerCount; i++) {
                            players[i].previousScore = saveReader.readInt();
                            players[i].score = saveReader.readInt();
                            if (gameMode == 3) {
                                players[i].lives = saveReader.readInt();
                            }
                            players[i].streak = saveReader.readInt();
                            players[i].correctCount = saveReader.readInt();
                            players[i].name = playerNames[i];
                            players[i].scoreText = new StringBuffer().append(players[i].score).toString();
                            players[i].avatar = defaultNameIndex[i];
                        }
                        // The shuffle seed and position are read last, so the record must be
                        // written in this same order for the reads to line up.
                        randomSeed = saveReader.readInt();
                        orderPosition = saveReader.readInt();
                        // The saved seed is the one the question order was shuffled from, so
                        // shuffling from it again brings the same order back.
                        shuffleItemOrder();
                        byteIn = null;
                        saveReader = null;
                    } catch (Exception e) {}
                }
                // loadedFromSave is set even when no record exists, so resetGame then keeps the
                // current gameMode, players and round instead of resetting them.
                loadedFromSave = true;
                leaveMenu = true;
                return;
            case 14:
                openMenu(7);
                return;
            case 15:
                currentPlayer = -1;
                gameMode = 0;
                openMenu(12);
                return;
            case 16:
                currentPlayer = -1;
                gameMode = 1;
                openMenu(12);
                return;
            case 17:
                currentPlayer = -1;
                gameMode = 2;
                openMenu(12);
                return;
            case 18:
                currentPlayer = -1;
                playerCount = 1;
                gameMode = 3;
                openMenu(13);
                return;
            case 19:
                openMenu(11);
                return;
            case 20:
                trophyIndex = 0;
                stepTrophy(0);
                openMenu(9);
                setBoxFlags(-1, true);
                return;
            case 22:
                currentPlayer = -1;
                playerCount = 2;
                openMenu(13);
                return;
            case 23:
                currentPlayer = -1;
                playerCount = 3;
                openMenu(13);
                return;
            case 24:
                currentPlayer = -1;
                playerCount = 4;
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
    private static void stepTrophy(int delta) {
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
        if (trophies[trophyIndex]) {
            buffer.append(3000 + trophyIndex);
            buffer.append(":\n");
            buffer.append(texts[trophyTextIndex(trophyIndex)]);
        } else {
            buffer.append(3010);
            buffer.append(":\n");
            int textId;
            switch (trophyIndex) {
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
        layoutText(32769, buffer.toString(), 16, 2 * (fontHeight(0) / 6) + fontHeight(0) + fontHeight(0) + 6 + 1, 96, 176 - (2 * (fontHeight(0) / 6) + fontHeight(0)) - 6 - 15 - fontHeight(0) - 2, 7, 0, 8, true);
    }

    /**
     * Clears the whole screen to black, then paints the panel behind the current menu. Kind 13
     * draws one row per entry, kind 0 draws a box sized to its widest label, and any other kind
     * draws a fixed-width box only when menuType is 1.
     */
    private static void drawMenuBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        int selected = 0;
        if (menuActive && menuDepth >= 0) {
            selected = menuStack[menuDepth];
        }
        if (selected == 13) {
            setClip(0, getMenuTop(), 132, 176 - getMenuTop() - 15);
            for (int index = 0; index < playerCount; index++) {
                int itemIndex;
                // The row top comes from itemScreenY for item id 1001 + index, or is -1
                // when findElement finds no such item.
                int rowTop = (itemIndex = findElement(index + 1001)) != -1 ? itemScreenY(itemIndex) : -1;
                int y = 11;
                drawImage(defaultNameIndex[index] + 10, 11, rowTop - 9, 20, 0);
                y += 28;
                // Sprite 29 is tiled every 11 pixels from x 39 and clipped to 39..113, so the last
                // tile stops at the end cap drawn at 113.
                intersectClip(39, rowTop, 74, 15);
                nameColumnRight = 113;
                for (; y < 113; y += 11) {
                    drawImage(29, y, rowTop, 20, 0);
                }
                restoreClip();
                drawImage(28, 113, rowTop, 20, 0);
                // menuIndex keeps the largest row top plus 24 seen so far.
                menuIndex = menuIndex >= rowTop + 24 ? menuIndex : rowTop + 24;
            }
            setClip(0, 0, 132, 176);
            // lastChoice picks which label pair is drawn under the rows.
            if (lastChoice) {
                drawSoftKeys(3, 86);
                return;
            }
            drawSoftKeys(3, 4);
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
            if (confirmActive) {
                drawFrame(boxX - 3, boxY - 3, boxW + 6, boxH + 6);
                return;
            }
            int maxLabelW;
            if (menuType == 0 || menuType == 5) {
                // cursor is borrowed to walk each slot and put back afterwards. Each item
                // record is four shorts at dataTable[203 + slot * 4]: field 0 is the kind, field 1
                // a flag index and field 3 a string id. Kind 4 appends " : " and strings[8] or
                // strings[9], depending on whether the flag is non-zero.
                int savedCursor = cursor;
                int maxWidth = 0;
                for (int index = 0; index < rowCount; index++) {
                    cursor = index;
                    textCode = 32772;
                    offset = menuItems[cursor] << 2;
                    flagIndex = dataTable[203 + (offset + 1)];
                    StringBuffer label;
                    (label = new StringBuffer()).append(texts[dataTable[203 + (offset + 3)]]);
                    if (dataTable[offset + 203] == 4) {
                        label.append(" : ");
                        label.append(settings[flagIndex] != 0 ? texts[8] : texts[9]);
                    }
                    width = measureTextWidth(textCode, label.toString());
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }
                cursor = savedCursor;
                maxLabelW = maxWidth;
            } else {
                maxLabelW = 0;
            }
            int boxH2;
            if (menuType == 0 || menuType == 5) {
                int lineH = fontHeight(32772);
                int total;
                if (menuType == 5) {
                    lineH = computeRowHeight();
                }
                // Box height is item count times row height, capped so the box ends at y 160. Row
                // height is computeRowHeight for style 5 and the font height otherwise.
                if ((total = rowCount * lineH) > 160 - getMenuTop()) {
                    total = 160 - getMenuTop();
                }
                boxH2 = total;
            } else {
                boxH2 = 0;
            }
            int top = getMenuTop();
            // Centred on x 66, half the 132-pixel width, with 12 pixels of padding on each side; a
            // 60-pixel label gives x 24 and width 84.
            drawFrame(66 - maxLabelW / 2 - 12, top - 3, maxLabelW + 24, boxH2 + 6);
            return;
        }
        if (menuType == 1) {
            drawFrame(7, getMenuTop(), 118, 176 - getMenuTop() - 15);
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
        if (kind == 0) {
            if (confirmActive) {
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

    private static void addButton(int id) {
        addItem(id, "", 5, 20, 0, 0, 0, 0);
        setItemFocusable(id, false);
    }

    private static boolean isOtherPlayer(int player) {
        return player != currentPlayer;
    }

    /**
     * Draws the top ornament (sprite 4) at topY and the bottom one (sprite 1) below bottomY, both at
     * x 66. The first branch runs only when gameStarted and inPlay are
     * both true and then depends on screenState and showingTrophy. Otherwise the open menu kind and
     * menuType choose the offsets.
     */
    private static void drawScrollArrows(boolean drawTop, boolean drawBottom) {
        if (drawTop) {
            int topY;
            if (gameStarted && (inPlay || !gameStarted)) {
                if (screenState == 8 && showingTrophy) {
                    // For mode 3 the base is 2 * fontHeight(0) + 14 instead of 36; a
                    // 12-pixel font gives 38, minus 6 here.
                    topY = (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) - 6;
                } else if (screenState == 6 || screenState == 7 || screenState == 8) {
                    topY = (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) - 6 - 1;
                } else {
                    topY = getMenuTop() - 6;
                }
            } else {
                int selected = 0;
                if (menuActive && menuDepth >= 0) {
                    selected = menuStack[menuDepth];
                }
                if (selected == 13) {
                    topY = getMenuTop() - 6 - 1;
                } else if (selected == 9 || selected == 8) {
                    topY = 2 * (fontHeight(0) / 6) + fontHeight(0) + fontHeight(0) + 6 + 1 - 6;
                } else if (menuType == 0 || menuType == 5) {
                    topY = getMenuTop() - 7;
                } else {
                    topY = getMenuTop() - 6;
                }
            }
            drawImage(4, 66, topY, 17, 0);
        }
        if (drawBottom) {
            int bottomY;
            if (gameStarted && (inPlay || !gameStarted)) {
                if (screenState == 8 && showingTrophy) {
                    bottomY = 160;
                } else if (screenState == 6 || screenState == 7 || screenState == 8) {
                    bottomY = (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + (117 - fontHeight(32773));
                } else {
                    bottomY = 160;
                }
            } else {
                int selected = 0;
                if (menuActive && menuDepth >= 0) {
                    selected = menuStack[menuDepth];
                }
                if (selected == 13) {
                    bottomY = getMenuTop() + (176 - getMenuTop() - 15) - 1;
                } else if (menuType == 0 || menuType == 5) {
                    bottomY = 162;
                } else {
                    bottomY = 160;
                }
            }
            drawImage(1, 66, bottomY + 1, 17, 0);
        }
    }

    /**
     * Draws value / 8 sprites stepped 2 pixels apart over a black 17 by 8 backing, centred on a row
     * of rowHeight from y. For example, value 40 gives five sprites at x, x+2 …
     * x+8.
     */
    private static void drawProgressBar(int x, int y, int rowHeight, int value) {
        int barY = y + rowHeight / 2 - 4;
        graphics.setColor(0);
        graphics.fillRect(x - 1, barY - 1, 17, 8);
        int segments = value / 8;
        for (int seg = 0; seg < segments; seg++) {
            drawImage(5, x + (seg << 1), barY, 20, 0);
        }
    }

    /**
     * Row height is based on fontHeight(32769). Kinds 6, 11 and 12 share the space from the menu
     * top to y 160 among 2 rows (kind 6) or 3 rows, clamped between the font height + 2 and twice
     * the font height. With a 10-pixel font and top 16, 144 / 3 = 48 is cut to 20. Kind 7 adds two
     * lines of fontHeight(0).
     */
    private static int computeRowHeight() {
        int fontH = fontHeight(32769);
        int kind = 0;
        if (menuActive && menuDepth >= 0) {
            kind = menuStack[menuDepth];
        }
        switch (kind) {
            case 6:
            case 11:
            case 12:
                int fewerRows = 0;
                if (kind == 6) {
                    fewerRows = 1;
                }
                int rows = 3 - fewerRows;
                int minH = fontH + 2;
                int maxH = fontH * 2;
                int fit;
                if ((fit = (160 - getMenuTop()) / rows) > maxH) {
                    return maxH;
                }
                if (fit < minH) {
                    return minH;
                }
                return fit;
            case 7:
                return fontH + 2 + 2 * fontHeight(0) + 2;
            default:
                return fontH + 2;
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
        short count = dataTable[123 + (dataTable[kind + 188] + 2)];
        int maxW = 0;
        for (int index = 0; index < count; index++) {
            short groupStart = dataTable[kind + 188];
            short itemRef = dataTable[123 + (groupStart + index + 3)];
            short state;
            if ((state = dataTable[203 + ((itemRef << 2) + 2)]) == 0 || state == 1) {
                int textCode = 32769;
                short type;
                int width;
                if ((type = dataTable[203 + (itemRef << 2)]) != 5) {
                    String text = texts[dataTable[203 + ((itemRef << 2) + 3)]];
                    if (type == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (settings[dataTable[203 + ((itemRef << 2) + 1)]] == 1) {
                            text = new StringBuffer().append(prefix).append(texts[8]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(texts[9]).toString();
                        }
                    }
                    width = measureTextWidth(textCode, text);
                } else {
                    width = measureTextWidth(textCode, new StringBuffer().append(texts[dataTable[203 + ((itemRef << 2) + 3)]]).append(" : ").toString()) + 16 + 2 + 12;
                }
                if (width > maxW) {
                    maxW = width;
                }
            }
        }
        return maxW;
    }

    /**
     * Prepares a round: loads string table 3, clears gameOver, nextScreenState and the time left, then
     * draws a new question and sets screenState 5. Unless loadedFromSave is set, gameMode 0, 1,
     * 2 or 3 sets roundLimit to 5, 10, 20 or -1 and resets all four players (lives start at 3)
     * and the round. Any other mode skips that reset.
     */
    private static void resetGame() {
        loadStringTable(3);
        loadImageGroup(1);
        gameOver = false;
        nextScreenState = -1;
        bonusActive = false;
        timeLeft = 0;
        if (!loadedFromSave) {
            switch (gameMode) {
                case 0:
                    roundLimit = 5;
                    break;
                case 1:
                    roundLimit = 10;
                    break;
                case 2:
                    roundLimit = 20;
                    break;
                case 3:
                    roundLimit = -1;
                    break;
                default:
                    nextQuestion();
                    screenState = 5;
                    initRoundScreen();
                    return;
            }
            for (int i = 0; i < 4; i++) {
                players[i].previousScore = 0;
                players[i].score = 0;
                players[i].lives = 3;
                players[i].streak = 0;
                players[i].correctCount = 0;
            }
            currentPlayer = 0;
            roundNumber = 0;
        }
        nextQuestion();
        screenState = 5;
        initRoundScreen();
    }

    /**
     * Draws a shadow (sprite 15) and the icon (sprite avatar + 6) offset 2 pixels right and down,
     * then the face at the given point: sprite 16 when highlighted, 14 otherwise. Later draws cover
     * earlier ones, so the order matters.
     */
    private static void drawAvatar(int avatar, int x, int y, boolean highlighted) {
        x += 2;
        y += 2;
        drawImage(15, x, y, 20, 0);
        drawImage(avatar + 6, x, y, 20, 0);
        x -= 2;
        y -= 2;
        drawImage(highlighted ? 16 : 14, x, y, 20, 0);
    }

    /**
     * Centres a banner on x 66: 16-pixel end caps (sprites 32 and 33) around a middle of sprite
     * 31, tiled every 16 pixels and clipped to the text width. Width 50 puts the left cap at 25,
     * the middle at 41..91 and the right cap at 91. The banner is raised 15 pixels, and the text
     * is centred in its 30-pixel height.
     */
    private static void drawMessage(String text, int x, int y) {
        int width = measureTextWidth(32771, text);
        int left = 66 - (width + 32) / 2;
        y -= 15;
        drawImage(32, left, y, 20, 0);
        left += 16;
        saveClip();
        setClip(left, 0, width, 176);
        for (int i = 0; i < width; i += 16) {
            drawImage(31, left + i, y, 20, 0);
        }
        restoreClip();
        drawImage(33, left + width, y, 20, 0);
        drawText(32771, text, left, y + (30 - fontHeight(0)) / 2, 20);
    }

    /**
     * Cycles through 0, 1, 2, 1, 0, -1, -2, -1, one step per 100 of gameTime, giving a repeating
     * back-and-forth offset.
     */
    private static int getArrowPulse() {
        int offset;
        switch (offset = currentTime / 100 % 8) {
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
    private static void drawArrowTitle(String text, int y, boolean flag) {
        measureTextWidth(32771, text);
        leftArrowX = 16;
        leftArrowY = y + 1;
        rightArrowX = 110;
        rightArrowY = y + 1;
        int offset = getArrowPulse();
        drawImage(2, leftArrowX + offset, leftArrowY, 20, 0);
        drawImage(3, rightArrowX - offset, rightArrowY, 20, 0);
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
                drawImage(17, x + dx, y + dy, 20, 0);
            }
        }
        restoreClip();
    }

    /**
     * Widens the rectangle by 8 pixels on each side before tiling and outlining it.
     */
    private static void drawPanelFrame(int x, int y, int w, int h) {
        x -= 8;
        w += 16;
        fillCells(x, y, w, h);
        graphics.setColor(16769155);
        graphics.drawRect(x, y, w, h);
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
    private static int getInlineItemSize(int id) {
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
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Intersects the requested rectangle with the live clip, then saves the live clip so
     * restoreClip can undo the change. For example, live 0,0,132,176 with request 39,20,74,15
     * applies 39,20,74,15; rectangles with no overlap give a negative width or height.
     */
    private static void intersectClip(int x, int y, int w, int h) {
        int left = clipX >= x ? clipX : x;
        int top = clipY >= y ? clipY : y;
        int right = clipX + clipWidth <= x + w ? clipX + clipWidth : x + w;
        int bottom = clipY + clipHeight <= y + h ? clipY + clipHeight : y + h;
        saveClip();
        setClip(left, top, right - left, bottom - top);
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
    private static void resetProgress() {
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
        return texts[104 + currentItem * 5];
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
    public GameScreen(S midlet) {
        super(false);
        owner = midlet;
        instance = this;
        setFullScreenMode(true);
        thread = new Thread(this);
    }
}
