/*
 * Lays out text containing control-character tags into flat short arrays, paints that layout
 * scrolled inside a clipped box, and runs a modal frame loop for a dialog, with small helpers for
 * fonts, colours, random shuffling and score-table text. initScrollBox calls wrapText, which fills
 * lineCommands, inlineItems, lineBreaks and boxRanges and sets their counts; it then derives the
 * scroll stops and the box geometry from them. paintItems reads the same arrays and draws the runs
 * and items, offset by a scroll value. moveCursor steps pageIndex between the entries of
 * lineBreaks and animates scrollPos in fixed point. All state is static and shared by these
 * methods, and wrapText must finish before paintItems draws anything, because hasTutorialHint
 * gates drawing.
 */
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static short[][] shortTables;
   private static boolean stateFlag = false;
   private static int[] intValues;
   private static Font mainFont = Font.getFont(0, 0, 8);
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int ticks;
   private static boolean optionFlag;
   private static int[] quadValues = new int[4];
   private static byte[] charTable;
   private static boolean relayoutNeeded;
   private static String[] stringTable = new String[1354];
   private static boolean frameDone;
   private static Graphics mainGraphics;
   private static boolean frameReady;
   private static DataOutputStream dataOut;
   private static boolean deferRefresh;
   private static boolean accumulateTime;
   public static boolean hidden;
   private static boolean firstFrame;
   public static Thread gameThread;
   private static GameScreen instance;
   private static boolean altMode = false;
   private static int auxCounter;
   private static int auxValue;
   private static int auxTimer;
   /**
    * Scroll position in fixed point with 10 fraction bits, as moveCursor compares it with
    * lineBreaks entries shifted left by 10.
    */
   private static int scrollPos;
   private static String currentText;
   // per word: start, length, x, y, width, font height; negative entries are font or colour switches
   private static short[] lineCommands = new short[2400];
   /**
    * Top y of each line in layout order: entry 0 is 0 and every finished line appends the next
    * top, so entries i and i+1 bound line i.
    */
   private static short[] lineBreaks = new short[400];
   // per inline item: id, x, y, height
   private static short[] inlineItems = new short[80];
   // per box: first line, top, height
   private static short[] boxRanges = new short[400];
   /**
    * Number of shorts in use in lineCommands after the last layout; paintItems reads only this
    * many.
    */
   private static int commandCount;
   private static int inlineCount;
   /**
    * One past the furthest line index that scrolling may stop at; initScrollBox turns it into
    * jumpHeight.
    */
   private static int pageCount;
   private static int boxCount;
   private static int lineCount;
   private static int viewHeight;
   /**
    * Total laid-out height in pixels, including any padding added below floats.
    */
   private static int textHeight;
   private static int textColor;
   private static int savedColor;
   private static int linesPerPage;
   /**
    * Set by initScrollBox to the number of view-height pages the text spans, counted from 1.
    */
   private static int moveSpeed;
   /**
    * Highest pageIndex that moveCursor allows.
    */
   private static int jumpHeight;
   /**
    * savedFont through savedCentered hold the arguments of the last wrapText call made with store
    * set.
    */
   private static int savedFont;
   private static int savedWidth;
   private static int savedHeight;
   private static String savedText;
   private static boolean savedCentered;
   private static int boxX;
   private static int panelY;
   private static int boxW;
   private static int boxH;
   /**
    * menuCursorRow and menuCursorCol are the text origin inside the box; paintItems uses the
    * vertical inset menuCursorCol - panelY to trim its clip.
    */
   private static int menuCursorRow;
   private static int menuCursorCol;
   private static int contentWidth;
   private static int inventorySlot;
   private static int pageIndex;
   /**
    * True only after wrapText completes a layout; while it is false, paintItems draws nothing.
    */
   private static boolean hasTutorialHint;
   private static String dialogResult;
   private static boolean dialogOpen;
   private static int cursorSize;
   private static int currentLetterSpriteIndex;
   private static int inputStartTime;
   private static int dialogDepth;
   private static byte[] letterStarts;
   private static byte[] dialogData;
   private static boolean layoutDone;
   private static Random random;
   private static String dialogText;
   private static boolean useVerticalLayout;
   private static boolean useTitleOverlay;
   private static boolean useButtonOverlay;
   /**
    * Index of the selected choice: the markers for item types 1 to 4, and the colour and font
    * rules for tag values, highlight only the choice whose value minus 1 equals it.
    */
   private static int dialogState;
   /**
    * Maps a score-table rank to an index into entries.
    */
   private static int[] dialogChoices;
   /**
    * Ranks above this value are drawn with the font code one higher.
    */
   private static int cursorBlink;
   private static int difficulty;
   private static int entryTotal;
   private static int difficulty2;
   private static ScoreEntry[] entries;
   private static int lastSwitchTime;

   /**
    * Breaks text into lines no wider than width and stores runs of words as six-short records,
    * inline and floating images as four-short records, line tops and box ranges. It then sets
    * textHeight, lineCount, inlineCount, commandCount and pageCount. Control characters in text
    * switch font, colour or alignment, place items, open and close boxes or set an indent. Setting
    * store copies the arguments into the saved fields.
    */
   private static void wrapText(int color, int font, String text, int width, int height, boolean store, boolean centered) {
      pageIndex = 0;
      lineCount = 0;
      scrollPos = 0;
      chooseIndex(0, 0);
      // Timestamp for calling markDirty at most every 250 ms while a long text is laid out.
      int lastTime = (int)System.currentTimeMillis();
      // Cleared first so that paintItems skips drawing while the arrays are being rewritten.
      hasTutorialHint = false;
      if (store) {
         savedColor = color;
         savedFont = font;
         savedWidth = width;
         savedHeight = height;
         savedText = text;
         savedCentered = centered;
      }

      textColor = color;
      currentText = null;
      currentText = text;
      viewHeight = height;
      commandCount = 0;
      pageCount = 0;
      contentWidth = 0;
      int commandIndex = 0;
      int pos = 0;
      int itemX = 0;
      int lineTop = 0;
      // The value returned by computeStatusWidth is used as the line height of this font
      // throughout the layout.
      int fontHeight = computeStatusWidth(font);
      int spaceWidth = measureTextWidth(font, " ");
      int lineHeight = 0;
      // Alignment codes: 0 is left, 1 shifts finished runs fully to the right, and 2 shifts them
      // by half, centring them.
      int align = centered ? 2 : 0;
      lineBreaks[0] = 0;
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
         // The condition reduces to !deferRefresh || !accumulateTime.
         if ((!deferRefresh || !accumulateTime && deferRefresh) && (int)(System.currentTimeMillis() - lastTime) > 250) {
            markDirty();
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
               // and font v as -(v + 1). paintItems computes -x - 1 and treats results from 16383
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
               font = resolveColor(value);
               spaceWidth = measureTextWidth(font, " ");
               fontHeight = computeStatusWidth(font);
               // When nothing has been placed on the line yet, the new font's height replaces the
               // line height, so it can also shrink.
               if (cursorX == lineStartX) {
                  lineHeight = fontHeight;
               }
               break;
            }

            // width in the high half, height in the low half
            int itemSize = getCategoryFlags(value);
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
                     lineBreaks[lineIndex] = (short)(lineTop + extra);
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
               if ((next = pos == length ? -1 : (int)text.charAt(pos)) == 32 || next == 10 || next == 9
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
            // paintItems reads.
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
            lineBreaks[lineIndex] = (short)lineTop;
            ++lineIndex;
         }
      }

      // Adds font-height lines until the text extends past the last float, so the float is not cut
      // off.
      while (lineTop <= floatBottom) {
         lineTop += fontHeight;
         lineBreaks[lineIndex] = (short)lineTop;
         ++lineIndex;
      }

      textHeight = lineTop;
      commandCount = commandIndex;
      inlineCount = itemIndex;
      lineCount = lineIndex;
      while (lineIndex > 1) {
         --lineIndex;
         if (lineBreaks[lineCount - 1] - lineBreaks[lineIndex - 1] > height) {
            ++lineIndex;
            break;
         }
      }

      pageCount = lineIndex;
      // Marks the layout complete, which allows paintItems to draw.
      hasTutorialHint = true;
      relayoutNeeded = false;
   }

   /**
    * Draws the current layout at x, y shifted up by verticalScrollOffset, with the clip
    * intersected with the text box. It plays back runs and switches in order and then draws inline
    * items; font is the starting font, which code 0 restores.
    */
   private static void paintItems(int font, int x, int y, int verticalScrollOffset) {
      if (!hasTutorialHint) {
         return;
      }

      int originalColor = mainGraphics.getColor();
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
      // parenthesised difference is shifted, not panelY alone.
      int bottom = top + boxH - (menuCursorCol - panelY << 1) + 2;
      int left = oldClipX < 0 ? 0 : oldClipX;
      int newTop = top > oldClipY ? top : oldClipY;
      // Clips to the intersection of the old clip and the box, with the right edge capped at 132.
      drawBox(left, newTop, (132 < clipRight ? 132 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - newTop);

      while (index < commandCount) {
         if (lineCommands[index] >= 0) {
            int rowTop;
            // Only runs that overlap the view are drawn. Once a run lies fully below the view,
            // drawing stops, since records follow line order.
            if ((rowTop = lineCommands[index + 3] - verticalScrollOffset) > -lineCommands[index + 5] && rowTop <= viewHeight) {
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
            font = code == 0 ? startFont : resolveColor(code);
         } else {
            code -= 16383;
            int newColor;
            if (code == 0) {
               newColor = originalColor;
            } else {
               // Codes 6 and 8 share one colour. Other codes get the highlight colour when code -
               // 1 equals dialogState or the code is 20, the same rule resolveColor applies to
               // fonts.
               newColor = code == 6 ? 11184640 : code == 8 ? 11184640 : dialogState != code - 1 && code != 20 ? 16777215 : 16711680;
            }

            mainGraphics.setColor(newColor);
         }

         ++index;
      }

      for (int item = 0; item < inlineCount; item += 4) {
         int itemTop;
         if ((itemTop = inlineItems[item + 2] - verticalScrollOffset) >= -inlineItems[item + 3] && itemTop < viewHeight) {
            int itemX = x + inlineItems[item + 1];
            short type = inlineItems[item];
            int itemY = itemTop + y;
            // Choice markers 1 to 4 are drawn only for the choice that dialogState selects.
            if (type >= 1 && type <= 4) {
               if (dialogState == type - 1) {
                  drawRow(3, itemX, itemY, 20, 0);
               }
            } else if (type >= 3000 && type < 9000) {
               itemY += 17;
               drawRow(26, itemX, itemY, 3, 0);
               if (type - 3000 == 10) {
                  drawRow(25, itemX, itemY, 3, 0);
               } else {
                  drawRow(24, itemX, itemY, 3, 0);
               }
            } else if (type >= 9000) {
               // score table row
               int barX = 0;
               // The rank is the item type minus 9000, and dialogChoices maps the rank to the
               // entry whose icon and name are drawn.
               int rank = type - 9000;
               int entryIndex = dialogChoices[rank];
               itemY += 9;
               drawRow(10 + entries[entryIndex].iconIndex, 0, itemY - 9, 20, 0);
               barX += 28;
               drawPanel(28, itemY, 94, 15);
               // Tiles sprite 29 every 11 pixels from x 28 up to 122, between drawPanel and
               // endPanel.
               for (; barX < 122; barX += 11) {
                  drawRow(29, barX, itemY, 20, 0);
               }

               endPanel();
               drawRow(28, 122, itemY, 20, 0);
               // Centres the text vertically in the 15-pixel bar.
               int textY = itemY + (15 - computeStatusWidth(0)) / 2;
               int scoreWidth = measureTextWidth(32769, entries[rank].scoreText);
               int highlight = 0;
               if (rank > cursorBlink) {
                  highlight = 1;
               }

               drawText(highlight + 32769, new StringBuffer().append(entries[rank].scoreText).toString(), 122 - scoreWidth, textY, 20);
               // The name is drawn inside a panel whose width ends where the score text begins.
               drawPanel(0, 0, 122 - scoreWidth, 176);
               // When difficulty is 3, the rank prefix is left out; otherwise rank 0 is shown as
               // "1. " followed by the name.
               if (difficulty == 3) {
                  drawText(32769, entries[entryIndex].name, 28, textY, 20);
               } else {
                  drawText(32769, new StringBuffer().append(rank + 1).append(". ").append(entries[entryIndex].name).toString(), 28,
                        textY, 20);
               }

               endPanel();
            }
         } else if (itemTop >= 0) {
            break;
         }
      }

      // Restores the clip and colour that were current on entry.
      drawBox(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      mainGraphics.setColor(originalColor);
   }

   /**
    * Lays out text inside a box padded by padX and padY, counts its pages, and sets the box
    * position and size from the align bits. Afterwards paintItems and moveCursor can run with
    * pageIndex at 0.
    */
   private static void initScrollBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean store) {
      int innerHeight = height - (padY << 1);
      int innerWidth = width - (padX << 1);
      // Always centred, with colour -1, and with 2 more pixels removed from the wrap width.
      wrapText(-1, font, text, innerWidth - 2, innerHeight, store, true);
      if ((linesPerPage = innerHeight / computeStatusWidth(font)) < 1) {
         linesPerPage = 1;
      }

      moveSpeed = 1;
      // pageIndex serves as scratch here: each time a line would reach past viewHeight from the
      // current page start, a new page begins. For example, tops 0, 10, 20, 30, 40 with viewHeight
      // 25 give moveSpeed 2. pageIndex is reset to 0 at the end.
      for (int line = 1; line < lineCount; ++line) {
         if (lineBreaks[line] - lineBreaks[pageIndex] >= viewHeight) {
            pageIndex = line - 1;
            ++moveSpeed;
         }
      }

      jumpHeight = pageCount - 1;
      boxX = x + padX;
      panelY = y + padY;
      boxW = width - (padX << 1);
      boxH = height - (padY << 1);
      menuCursorRow = boxX;
      menuCursorCol = panelY;
      int totalHeight = textHeight;
      // Text shorter than the box is centred vertically by moving the text origin down half the
      // spare height.
      if (totalHeight < boxH) {
         menuCursorCol += boxH - totalHeight >> 1;
      }

      // bits 1/2: horizontal alignment, bits 4/8: vertical alignment
      if (align != 0) {
         // Vertical alignment applies only when the text fits one page. Both bits centre it, bit 4
         // alone pins it to the bottom, and bit 8 alone keeps it at the top. In each case the box
         // shrinks to the text; for example, a spare height of 50 with both bits moves panelY down
         // 25 and shrinks boxH by 50.
         if (moveSpeed == 1) {
            int spareY = height - (padY << 1) - totalHeight;
            if ((align & 4) != 0 && (align & 8) != 0) {
               panelY += spareY >> 1;
               boxH -= spareY;
            } else if ((align & 4) != 0) {
               panelY = menuCursorCol = panelY + boxH - totalHeight;
               boxH = totalHeight;
            } else if ((align & 8) != 0) {
               menuCursorCol = panelY;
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
      panelY -= padY;
      boxW += padX << 1;
      boxH += padY << 1;
      inventorySlot = font;
      pageIndex = 0;
   }

   /**
    * Direction 2 scrolls forward one stop and direction 4 back one, returning false when already
    * at an end. A step back from a position between stops, while no animation runs, first returns
    * to the current stop. Any other direction scrolls again to the current stop. Deltas are in the
    * 10-bit fixed point of scrollPos.
    */
   private static boolean moveCursor(int direction) {
      if (direction == 4 && (scrollPos & 1023) != 0 && !isAnimating()) {
         chooseIndex(250, -(scrollPos - (lineBreaks[pageIndex] << 10)));
         return true;
      } else if (direction == 2 && ++pageIndex > jumpHeight) {
         pageIndex = jumpHeight;
         return false;
      } else if (direction == 4 && --pageIndex < 0) {
         pageIndex = 0;
         return false;
      } else {
         chooseIndex(250, (lineBreaks[pageIndex] << 10) - scrollPos);
         return true;
      }
   }

   /**
    * Runs a modal frame loop until layoutDone is set or gameThread becomes null, and returns
    * dialogResult. dialogResult starts as options, or as an empty string when options is null.
    * accumulateTime is turned off during the loop and restored afterwards.
    */
   private static String showDialog(String title, String options, int defaultIndex, int minValidIndex) {
      dialogData = loadBytes(0, 0, 51, (byte[])null);
      letterStarts = loadBytes(0, 51, 11, (byte[])null);
      cursorSize = 8;
      if (options == null) {
         dialogResult = "";
      } else {
         dialogResult = options;
      }

      dialogDepth = 0;
      dialogOpen = true;
      layoutDone = false;
      currentLetterSpriteIndex = -1;
      inputStartTime = ticks;
      boolean hadSettings = accumulateTime;
      accumulateTime = false;
      clearKeyStates();
      firstFrame = true;
      while (!layoutDone && gameThread != null) {
         // While hidden, the loop sleeps in 100 ms steps and leaves at once if the thread is
         // cleared.
         while (hidden) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (gameThread == null) {
               break;
            }
         }

         updateFrameTimer();
         processKeys();
         if (gameThread == null) {
            break;
         }

         // Requests a frame and yields, repeating while frameReady is false or frameDone has been
         // set during the yield.
         do {
            instance.requestFrame();
            frameDone = false;
            try {
               Thread.yield();
            } catch (Exception e) {
            }
         } while (!frameReady || frameDone);

         firstFrame = false;
      }

      // Drops the loaded buffers, which are only needed while the dialog is open.
      dialogData = null;
      letterStarts = null;
      dialogOpen = false;
      accumulateTime = hadSettings;
      return dialogResult;
   }

   /**
    * charTable holds group offsets starting at index 3: the group at startIndex runs from
    * charTable[startIndex] to charTable[startIndex + 1], and its characters sit 4 entries past
    * those offsets. The method returns the position of character within the group, or 0 when
    * nothing matches.
    */
   private static int indexOfChar(int startIndex, char character) {
      for (int i = 0; i < charTable[3 + (startIndex + 1 - 3)] - charTable[3 + (startIndex - 3)]; ++i) {
         if (charTable[4 + (charTable[3 + (startIndex - 3)] + i)] == character) {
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
    * Maps a tag value to the font code used by wrapText and paintItems. Values 6 to 9 are fixed,
    * and other values give 32770 for the selected choice or value 20, and 32769 otherwise.
    */
   private static int resolveColor(int colorCode) {
      if (colorCode == 6) {
         return 32770;
      } else if (colorCode == 7) {
         return 32772;
      } else if (colorCode == 8) {
         return 32769;
      } else if (colorCode == 9) {
         return 32773;
      } else {
         return dialogState != colorCode - 1 && colorCode != 20 ? 32769 : 32770;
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
            mainGraphics.setColor(15396848);
         }
         break;
      case 2:
         if (apply) {
            mainGraphics.setColor(16762368);
         }
         break;
      case 3:
         if (apply) {
            mainGraphics.setColor(11979737);
         }
         break;
      case 4:
         if (apply) {
            mainGraphics.setColor(15396848);
         }
         break;
      case 5:
         if (apply) {
            mainGraphics.setColor(16762368);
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

   private static void initText() {
      lastSwitchTime = ticks;
      // Fills the token in string 99 with difficulty2 counted from 1, then caches each score as
      // text for paintItems.
      dialogText = replaceToken(stringTable[99], (new StringBuffer()).append(difficulty2 + 1).toString(), 1);

      for (int i = 0; i < entryTotal; ++i) {
         entries[i].scoreText = (new StringBuffer()).append(entries[i].score).toString();
      }

      updateFlags();
   }

   /**
    * With more than one entry, finds the widest name. If two such names plus 58 exceed 132 pixels,
    * a vertical layout is chosen; for example, a widest name of 40 gives 138. The title overlay is
    * added when 94 plus four line heights exceeds 161, and the button overlay when a name is wider
    * than 66.
    */
   private static void updateFlags() {
      useVerticalLayout = false;
      useTitleOverlay = false;
      useButtonOverlay = false;
      if (entryTotal > 1) {
         int maxSkillWidth = 0;

         for (int i = 0; i < entryTotal; ++i) {
            maxSkillWidth = maxSkillWidth >= measureTextWidth(32769, entries[i].name) ? maxSkillWidth : measureTextWidth(32769, entries[i].name);
         }

         if (58 + maxSkillWidth * 2 > 132) {
            useVerticalLayout = true;
            if (64 + (computeStatusWidth(0) << 2) + 30 > 161) {
               useTitleOverlay = true;
            }

            if (maxSkillWidth > 66) {
               useButtonOverlay = true;
            }
         }
      }
   }
}
