/*
 * Draws a menu screen in a 132 by 176 draw area and moves keyboard focus between laid-out
 * elements, all through static state. drawMenu picks a layout from showingText, promptShown and
 * menuMode, reads item rows from menuData through visibleItems, then adds scroll arrows and
 * soft-key labels or icons. placeElement gives an element a fixed size, derives its corner through
 * updateElementPosition and rebuilds the bounds rectangle. handleNavigation reads those bounds to
 * measure how far movable elements reach past the view, then uses pickCandidate and
 * compareDistance to choose the next focus in the pressed direction, so placement must come before
 * navigation.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static short[][] tableData;
	private static boolean loaded = false;
	private static int[] intTable;

	/**
	 * Font.getFont(64, 1, 16) asks for the proportional face, bold style, large size; getFont(0,
	 * 0, 8) below asks for the system face, plain style, small size.
	 */
	private static Font largeBoldFont = Font.getFont(64, 1, 16);

	private static Font smallFont = Font.getFont(0, 0, 8);

	private static int firstMark = -1;

	private static int secondMark = -1;

	private static Graphics canvasGraphics = null;

	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	private static int counter;
	private static int counterLimit;
	private static int spareValue;
	private static int spareCount;
	private static byte[] optionValues;
	// Menu item table; each item takes four entries from offset 203: type, option, state, text id
	private static short[] menuData;
	private static int[] intBuffer;

	private static boolean softKeyIconsEnabled;
	private static boolean softKeysHidden;
	private static DataInputStream dataInput;
	/**
	 * Text table indexed by the text ids stored in menuData and by the fixed ids used for soft
	 * keys, titles and hints.
	 */
	private static String[] texts = new String[1354];

	private static Graphics graphics;

	private static boolean useAltRightLabel;
	private static boolean extraFlag;
	private static boolean secondaryFlag;
	private static boolean menuDrawn;
	private static boolean promptShown;
	private static boolean showingText;
	private static boolean menuStackActive;

	/**
	 * Indexed by menuDepth, so nesting depth stays within 0..5; menuTypes[menuDepth] chooses the
	 * layout in menuMode 2 and 5.
	 */
	private static int[] menuTypes = new int[6];
	private static int[] menuStackIndices = new int[6];
	/**
	 * Maps a screen row index to a menu item number; the item's four entries start at menuData[203
	 * + item * 4].
	 */
	private static int[] visibleItems = new int[8];

	private static int menuDepth;
	private static int selectedItem;
	private static int itemCount;
	private static int menuMode;
	private static int titleText;
	private static int scrollOffset;
	private static int visibleRows;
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
	 * Union rectangle of all elements, rebuilt by placeElement and read during navigation.
	 */
	private static int boundsLeft;
	private static int boundsRight;
	private static int boundsTop;
	private static int boundsBottom;
	private static int elementCount;
	private static MenuItem[] elements;
	private static boolean focusInitialized;
	/**
	 * Index into elements, not an element id; -1 means nothing has focus.
	 */
	private static int focusedElement;
	private static boolean inputLocked;
	private static boolean horizontalNavigation;
	private static boolean verticalOnly;
	private static int pendingElementId;
	private static int scrollY;
	private static int viewLeft;
	private static int viewTop;
	private static int viewWidth;
	private static int viewHeight;
	private static int textScroll;
	private static int pageCount;
	private static int helpTextLength;
	private static int textOffset;
	private static int textLength;
	private static int textFont;
	private static int currentPage;
	private static int rankIndex;
	private static int infoTextId;

	private static void drawSoftKeys(int leftKey, int rightKey) {
		if (softKeysHidden) {
			return;
		}
		// A soft key drawn as an icon gets no text label
		if (drawSoftKeyIcon(true, leftKey)) {
			leftKey = -1;
		}
		if (drawSoftKeyIcon(false, rightKey)) {
			rightKey = -1;
		}
		graphics.setColor(11184810);
		if (leftKey != -1) {
			// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in the bottom
			// corners at x 2 and x 130.
			drawString(32769, texts[leftKey], 2, 175, 36);
		}
		if (rightKey != -1) {
			drawString(32769, texts[rightKey], 130, 175, 40);
		}
	}

	private static void drawTitle() {
		graphics.setColor(16711680);
		// x 66 is the horizontal centre of the 132-wide area, and anchor 17 (TOP|HCENTER) centres
		// the title on it.
		drawString(49155, texts[titleText], 66, fontHeight(0) / 6, 17);
	}

	private static void drawMenu() {
		setDrawArea(0, 0, 132, 176);
		if (showingText) {
			drawMenuBackground();
			int textRow = textLength;
			graphics.setColor(11184810);
			// textScroll carries 10 fraction bits; only its integer part reaches drawScrolledText,
			// e.g. 3072 >> 10 = 3.
			drawScrolledText(32772, textOffset, textRow, textScroll >> 10);
			boolean canScrollUp = false;
			// The up arrow also shows on page 0 once the text has scrolled, while the down arrow
			// depends only on later pages.
			if (currentPage > 0 || textScroll > 0) {
				canScrollUp = true;
			}
			boolean canScrollDown = false;
			if (currentPage < pageCount - 1) {
				canScrollDown = true;
			}
			drawScrollArrows(canScrollUp, canScrollDown);
			drawSoftKeys(0, 1);
			return;
		}
		// A prompt draws only its single soft key over whatever the screen already shows, with no
		// background.
		if (promptShown) {
			drawSoftKeys(61, -1);
			return;
		}
		menuDrawn = true;
		drawMenuBackground();
		int rowY = contentTop();
		drawTitle();
		int leftKey = -1;
		boolean canScrollUp = false;
		boolean canScrollDown = false;
		int rightKey;
		// The right soft key reads text 4 inside a submenu and otherwise text 7 or 6 depending on
		// useAltRightLabel.
		if (menuDepth > 0) {
			rightKey = 4;
		} else if (useAltRightLabel) {
			rightKey = 7;
		} else {
			rightKey = 6;
		}
		switch (menuMode) {
		case 0:
			// Draws at most visibleRows rows starting at scrollOffset; with 10 items, 6 rows and
			// offset 4, rows 4 to 9 are drawn.
			for (int row = scrollOffset; row < itemCount && row - scrollOffset < visibleRows; row++) {
				int base = visibleItems[row] << 2;
				short type = menuData[base + 203];
				short option = menuData[203 + (base + 1)];
				short state = menuData[203 + (base + 2)];
				short textId = menuData[203 + (base + 3)];
				String label = texts[textId];
				int color = 11184810;
				// Type 4 items show their toggle state after the label, texts[8] when the option
				// byte is 1 and texts[9] otherwise.
				if (type == 4) {
					String prefix = label + " : ";
					if (optionValues[option] == 1) {
						label = prefix + texts[8];
					} else {
						label = prefix + texts[9];
					}
				}
				// The state check comes first, so an item in state 1 keeps the darker colour and
				// sets no left soft key even when it is selected.
				if (state == 1) {
					color = 5592405;
				} else if (row == selectedItem) {
					color = 16777215;
					if (type == 4) {
						leftKey = 5;
					} else if (type == 5) {
						int offset = 0;
						if (optionValues[option] != 0) {
							offset = 1;
						}
						// Type 5 items offer text 8 as the left key while their option byte is
						// zero and text 9 otherwise.
						leftKey = offset + 8;
					} else {
						leftKey = 3;
					}
				}
				graphics.setColor(color);
				drawString(row == selectedItem ? 32773 : 32772, label, 66, rowY, 17);
				rowY += fontHeight(32772);
			}
			if (scrollOffset > 0) {
				canScrollUp = true;
			}
			// Down scrolling is possible while rows remain past the last shown one; with 10 items
			// and 6 rows the offset can reach 4.
			if (scrollOffset < itemCount - visibleRows) {
				canScrollDown = true;
			}
			drawScrollArrows(canScrollUp, canScrollDown);
			drawSoftKeys(leftKey, rightKey);
			return;
		case 1:
			{
				graphics.setColor(11184810);
				// Help text always starts at text id 11 and runs for helpTextLength entries.
				drawScrolledText(32772, 11, helpTextLength, textScroll >> 10);
				boolean moreAbove = false;
				if (currentPage > 0 || textScroll > 0) {
					moreAbove = true;
				}
				boolean moreBelow = false;
				if (currentPage < pageCount - 1) {
					moreBelow = true;
				}
				drawScrollArrows(moreAbove, moreBelow);
				drawSoftKeys(-1, rightKey);
				return;
			}
		case 2:
			{
				int menuType;
				// Type 9 and type 8 both draw a framed scrolled text with a heading; 9 takes the
				// heading from infoTextIndex, 8 from rankIndex.
				if ((menuType = menuTypes[menuDepth]) == 9) {
					drawPanel(7, contentTop(), 118, 176 - contentTop() - 15);
					drawScrolledText(textFont, textOffset, textLength, textScroll >> 10);
					drawTextBlock(texts[infoTextIndex(infoTextId)], contentTop() + 5, true);
					boolean moreAbove = false;
					if (currentPage > 0 || textScroll > 0) {
						moreAbove = true;
					}
					boolean moreBelow = false;
					if (currentPage < pageCount - 1) {
						moreBelow = true;
					}
					drawPanelArrows(moreAbove, moreBelow);
					drawSoftKeys(-1, 4);
					return;
				}
				if (menuType == 8) {
					drawPanel(7, contentTop(), 118, 176 - contentTop() - 15);
					drawScrolledText(textFont, textOffset, textLength, textScroll >> 10);
					int rank;
					String rankLabel;
					// Rank indices 0 to 3 map to texts 18 to 21; any other value leaves the
					// heading empty.
					switch (rank = rankIndex) {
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
					drawTextBlock(rankLabel, contentTop() + 5, true);
					boolean moreAbove = false;
					if (currentPage > 0 || textScroll > 0) {
						moreAbove = true;
					}
					boolean moreBelow = false;
					if (currentPage < pageCount - 1) {
						moreBelow = true;
					}
					drawPanelArrows(moreAbove, moreBelow);
					drawSoftKeys(-1, 4);
					return;
				}
				// Type 13 draws only arrows, showing whether the element bounds, moved by scrollY,
				// extend above or below the view; no soft keys are drawn here.
				if (menuType == 13) {
					boolean moreAbove = false;
					if (boundsTop + scrollY < viewTop) {
						moreAbove = true;
					}
					boolean moreBelow = false;
					if (boundsBottom + scrollY > viewTop + viewHeight) {
						moreBelow = true;
					}
					drawPanelArrows(moreAbove, moreBelow);
				}
				break;
			}
		case 5:
			// Same row window as mode 0, but each row is framed and type 5 items show a value with
			// arrows on both sides.
			for (int row = scrollOffset; row < itemCount && row - scrollOffset < visibleRows; row++) {
				int base = visibleItems[row] << 2;
				short type = menuData[base + 203];
				short state;
				if ((state = menuData[203 + (base + 2)]) != 1 && row == selectedItem) {
					if (type != 4 && type != 5) {
						leftKey = 3;
					} else {
						leftKey = 5;
					}
				}
				int item = base >> 2;
				int itemY = rowY;
				int selectedFlag = 0;
				// Selection is found by comparing item numbers, and item equals visibleItems[row],
				// so this matches row == selectedItem whenever item numbers are distinct.
				if (visibleItems[selectedItem] == item) {
					selectedFlag = 1;
				}
				int isSelected = selectedFlag;
				int normalFont = 32769;
				int selectedFont = 32770;
				int lineHeight = fontHeight(normalFont);
				int boxWidth = selectionWidth();
				int plainRow = 1;
				int stackType = 0;
				if (menuStackActive && menuDepth >= 0) {
					stackType = menuTypes[menuDepth];
				}
				// Menu types 6, 11 and 12 centre the text vertically in the row and frame
				// unselected rows; type 7 frames without centering; others shift one pixel down.
				switch (stackType) {
				case 6:
				case 11:
				case 12:
					itemY += (rowHeight() - lineHeight) / 2;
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
					drawSelection(66 - boxWidth / 2, itemY, boxWidth, lineHeight + 2);
				} else if (plainRow == 0) {
					drawItemFrame(66 - boxWidth / 2, itemY, boxWidth, lineHeight + 2);
				}
				itemY++;
				short itemType;
				// All item types except 5 draw a centred label; type 5 draws the label
				// left-aligned so that label plus 16 pixels for the value is centred on x 66.
				if ((itemType = menuData[203 + (item << 2)]) != 5) {
					String label = texts[menuData[203 + ((item << 2) + 3)]];
					if (itemType == 4) {
						String prefix = label + " : ";
						if (optionValues[menuData[203 + ((item << 2) + 1)]] == 1) {
							label = prefix + texts[8];
						} else {
							label = prefix + texts[9];
						}
					}
					drawString(isSelected != 0 ? selectedFont : normalFont, label, 66, itemY, 17);
				} else {
					short option = menuData[203 + ((item << 2) + 1)];
					String label = texts[menuData[203 + ((item << 2) + 3)]] + " : ";
					int labelWidth = stringWidth(normalFont, label);
					drawString(isSelected != 0 ? selectedFont : normalFont, label, 66 - (labelWidth + 16) / 2, itemY, 20);
					drawOptionValue(66 - (labelWidth + 16) / 2 + labelWidth, itemY, lineHeight, optionValues[option]);
					if (isSelected != 0) {
						// Arrows on both sides of a selected value item
						int arrowY = itemY;
						int arrowItem = item;
						int leftArrow = 1;
						int rightArrow = 1;
						int arrowFontHeight = fontHeight(32769);
						int wideWidth;
						// The arrows sit one pixel beyond half the width of label plus 16; a
						// 60-pixel label gives (76 >> 1) + 1 = 39, so arrows at x 27 and 105.
						int arrowOffset = ((wideWidth = stringWidth(32772,
								texts[menuData[203 + ((arrowItem << 2) + 3)]] + " : ")) + 16 >> 1) + 1;
						drawIcon(2, 66 - arrowOffset, arrowY + arrowFontHeight / 2, 10, 0);
						drawIcon(3, arrowOffset + 66, arrowY + arrowFontHeight / 2, 6, 0);
					}
				}
				int currentType = 0;
				if (menuStackActive && menuDepth >= 0) {
					currentType = menuTypes[menuDepth];
				}
				// Type 7 rows add two hint lines under the label, texts 88 and 89 for item 18 and
				// texts 90 and 91 for every other item.
				if (currentType == 7) {
					int hintY = itemY + (lineHeight + 1 + 1);
					if (item == 18) {
						drawString(32769, texts[88], 66, hintY, 17);
						drawString(32769, texts[89], 66, hintY + fontHeight(0), 17);
					} else {
						drawString(32769, texts[90], 66, hintY, 17);
						drawString(32769, texts[91], 66, hintY + fontHeight(0), 17);
					}
				}
				rowY += rowHeight();
			}
			if (scrollOffset > 0) {
				canScrollUp = true;
			}
			if (scrollOffset < itemCount - visibleRows) {
				canScrollDown = true;
			}
			drawScrollArrows(canScrollUp, canScrollDown);
			drawSoftKeys(leftKey, rightKey);
			return;
		default:
			break;
		}
	}

	/**
	 * Returns true only when an icon was drawn, which tells drawSoftKeys to skip the text label
	 * for that side.
	 */
	private static boolean drawSoftKeyIcon(boolean left, int key) {
		int keyIndex = key;
		int icon;
		if (softKeyIconsEnabled) {
			int lookupKey = keyIndex;
			int iconIndex;
			int found;
			// A lookup result of 0 or less counts as no icon.
			if ((found = (iconIndex = softKeyIcon(keyIndex)) > 0 ? iconIndex : -1) != -1) {
				icon = found;
			} else {
				icon = -1;
			}
		} else {
			icon = -1;
		}
		int iconId = icon;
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
		drawIcon(iconId, x, 175, anchor, 0);
		return true;
	}

	/**
	 * Only action 0 in mode 0 fires anything, event 1 on the element; mode 1 and other actions do
	 * nothing, and id -1 is ignored.
	 */
	private static void triggerElement(int elementId, int action, int mode) {
		// Mode 2 runs the action once in mode 0, then continues in mode 1
		while (true) {
			if (elementId == -1) {
				return;
			}
			if (mode != 2) {
				break;
			}
			triggerElement(elementId, action, 0);
			mode = 1;
		}
		switch (action) {
		case 0:
			if (mode == 0) {
				fireElementEvent(elementId, 1, true);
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
		if (elements[index].visible) {
			focusElement(index);
		}
	}

	/**
	 * Runs once until focusInitialized is cleared: fires event 9 for a pending element id and
	 * clears it, then focuses the element whose id is 0 if nothing has focus and it is visible.
	 */
	private static void initFocus(boolean force) {
		if (!focusInitialized) {
			focusInitialized = true;
			if (elementCount > 0) {
				if (pendingElementId != -1) {
					int elementId = pendingElementId;
					int event = 9;
					int pendingId = elementId;
					fireElementEvent(elementId, event, false);
					pendingElementId = -1;
				}
				if (focusedElement == -1) {
					int firstId = 0;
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
		int x = elementX(index);
		boolean movable;
		// The mask clears bits 24 to 27 of the index before the array lookup; indices below 2^24
		// are unchanged.
		if (!(movable = elements[index & 0xf0ffffff].movable)) {
			return x;
		}
		if (x < viewLeft + (viewWidth >> 1)) {
			return x - shiftLeft;
		}
		return x + shiftRight;
	}

	private static int shiftedY(int index) {
		int y = elementY(index);
		boolean movable;
		if (!(movable = elements[index & 0xf0ffffff].movable)) {
			return y;
		}
		if (y < viewTop + (viewHeight >> 1)) {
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
				|| dy < 0 && candidateY >= currentY || !elements[candidate & 0xf0ffffff].visible) {
			return best;
		}
		if (best == -1) {
			return candidate;
		}
		// Later comparisons use the focused element's own shifted geometry, not the current
		// position passed in.
		int focused = focusedElement;
		int stepY = dy;
		int stepX = dx;
		int bestIndex = best;
		int candidateIndex = candidate;
		int focusedIndex = focused;
		int focusedX = shiftedX(focused);
		int focusedY = shiftedY(focusedIndex);
		int focusedWidth = elements[focusedIndex & 0xf0ffffff].width;
		int focusedHeight = elements[focusedIndex & 0xf0ffffff].height;
		int candX = shiftedX(candidateIndex);
		int candY = shiftedY(candidateIndex);
		int candWidth = elements[candidateIndex & 0xf0ffffff].width;
		int candHeight = elements[candidateIndex & 0xf0ffffff].height;
		int bestX = shiftedX(bestIndex);
		int bestY = shiftedY(bestIndex);
		int bestWidth = elements[bestIndex & 0xf0ffffff].width;
		int bestHeight = elements[bestIndex & 0xf0ffffff].height;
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
		if (stepY == 0) {
			int result = compareDistance(focusedX, focusedWidth, candX, candWidth, bestX, bestWidth, 0, focusedY,
					focusedHeight, candY, candHeight, bestY, bestHeight);
			takeCandidate = 0;
			if (result == -1) {
				takeCandidate = 1;
			}
		} else if (stepX == 0) {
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
		if (!inputLocked && elementCount > 0) {
			int keyState = keys;
			if (!focusEnabled) {
				return;
			}
			int hadFocus = 0;
			// hasFocus is sampled before focus is set up, so a key press that finds no focus only
			// establishes focus and moves nothing.
			if (focusedElement != -1) {
				hadFocus = 1;
			}
			int hasFocus = hadFocus;
			if (focusInitialized && focusedElement == -1) {
				focusElement(0);
			}
			if (!focusInitialized) {
				initFocus(true);
				if (focusedElement == -1) {
					focusIfVisible(0);
				}
			}
			int handled = 0;
			if (hasFocus != 0) {
				if (isKeyPressed(keys, 196616)) {
					triggerElement(focusedElement, 0, 0);
					handled = 1;
				}
				if (handled == 0) {
					int stepX = 0;
					int stepY = 0;
					// Left and right keys change stepX only when horizontalNavigation is on;
					// opposite keys pressed together cancel to zero.
					if (isKeyPressed(keys, 131076) && horizontalNavigation) {
						stepX--;
					}
					if (isKeyPressed(keys, 131078) && horizontalNavigation) {
						stepX++;
					}
					if (isKeyPressed(keys, 131072)) {
						stepY--;
					}
					if (isKeyPressed(keys, 131074)) {
						stepY++;
					}
					if (stepX != 0 || stepY != 0) {
						int dy = stepY;
						int dx = stepX;
						int best = -1;
						int currentX;
						int currentY;
						int currentWidth;
						int currentHeight;
						// With no focus the search starts from a 1 by 1 box at the origin.
						if (focusedElement != -1) {
							currentX = shiftedX(focusedElement);
							currentY = shiftedY(focusedElement);
							currentWidth = elements[focusedElement].width;
							currentHeight = elements[focusedElement].height;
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
						for (int index = 0; index < elementCount; index++) {
							if (elements[index].movable && elements[index].visible) {
								int left = elementX(index);
								int top = elementY(index);
								int width = elements[index].width;
								if (top + elements[index].height > boundsTop && top < boundsBottom) {
									if (left < viewLeft && left > boundsLeft) {
										int reach;
										if ((reach = left - boundsLeft) > shiftLeft) {
											shiftLeft = reach;
										}
									} else {
										int reach;
										if (left > viewLeft + viewWidth && left < boundsRight
												&& (reach = boundsRight - left) > shiftRight) {
											shiftRight = reach;
										}
									}
								}
								if (left + width > boundsLeft && left < boundsRight) {
									if (top < viewTop && top > boundsTop) {
										int reach;
										if ((reach = top - boundsTop) > shiftUp) {
											shiftUp = reach;
										}
									} else {
										int reach;
										if (top > viewTop + viewHeight && top < boundsBottom
												&& (reach = boundsBottom - top) > shiftDown) {
											shiftDown = reach;
										}
									}
								}
							}
						}
						for (int index = 0; index < elementCount; index++) {
							// Only focusable elements other than the current one are tried;
							// pickCandidate also rejects hidden ones.
							if (index != focusedElement && elements[index].focusable) {
								int candidateX = shiftedX(index);
								int candidateY = shiftedY(index);
								int candidateWidth = elements[index].width;
								int candidateHeight = elements[index].height;
								if (verticalOnly) {
									best = pickCandidate(0, dy, 0, currentY, 1, currentHeight, 0, candidateY, 1,
											candidateHeight, index, best);
								} else {
									best = pickCandidate(dx, dy, currentX, currentY, currentWidth, currentHeight,
											candidateX, candidateY, candidateWidth, candidateHeight, index, best);
								}
							}
						}
						if (best != -1) {
							focusElement(best & 0xf0ffffff);
						}
						return;
					}
				}
			}
			return;
		}
	}

	// Eases from one value to another as time runs from 0 to duration, clamped to the range
	private static int easeValue(int from, int to, int time, int duration) {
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

	private static int focusedElementId() {
		if (focusedElement == -1) {
			return -1;
		}
		return elements[focusedElement].id;
	}

	private static int findElement(int id) {
		for (int index = 0; index < elementCount; index++) {
			if (elements[index].id == id) {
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
	private static void placeElement(int id, int x, int y, int ignoredWidth, int ignoredHeight) {
		int index;
		if ((index = findElement(id)) == -1) {
			return;
		}
		elements[index].anchorX = x;
		elements[index].anchorY = y;
		elements[index].width = 18;
		elements[index].height = 24;
		updateElementPosition(elements[index]);
		// Bounds start at the opposite extremes so the first element sets all four sides; every
		// element counts, visible or not.
		boundsLeft = Integer.MAX_VALUE;
		boundsTop = Integer.MAX_VALUE;
		boundsRight = Integer.MIN_VALUE;
		boundsBottom = Integer.MIN_VALUE;
		for (int i = 0; i < elementCount; i++) {
			MenuItem element = elements[i];
			int left = elementX(i);
			int top = elementY(i);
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

	private static void setElementVisible(int id, boolean visible) {
		int index;
		if ((index = findElement(id)) != -1) {
			elements[index].visible = visible;
		}
	}

	// Derives the element's top-left corner from its anchor point and alignment flags
	private static void updateElementPosition(MenuItem item) {
		// A multiplier of 2 shifts the corner by the whole width or height and 1 by half, so width
		// 18 with multiplier 2 gives x = anchorX - 18.
		int anchor = item.anchor;
		int align = item.alignFlags;
		int dx = 0;
		int dy = 0;
		if ((align & 0x10) == 0) {
			if ((anchor & 8) != 0) {
				dx = 2;
			}
			// This check comes after the bit 8 check, so anchor bit 1 wins when both are set.
			if ((anchor & 1) != 0) {
				dx = 1;
			}
			// Align bit 8 reverses the shift, so multiplier -2 puts the corner at anchorX + width.
			if ((align & 8) != 0) {
				dx = -dx;
			}
		} else {
			// With align bit 0x10 set only half-width shifts apply, and anchor bit 8 overrides bit
			// 4.
			if ((anchor & 4) != 0) {
				dx = 1;
			}
			if ((anchor & 8) != 0) {
				dx = -1;
			}
		}
		if ((align & 0x20) == 0) {
			if ((anchor & 0x20) != 0) {
				dy = 2;
			}
			if ((anchor & 2) != 0) {
				dy = 1;
			}
			if ((align & 2) != 0) {
				dy = -dy;
			}
		} else {
			if ((anchor & 0x10) != 0) {
				dy = 1;
			}
			if ((anchor & 0x20) != 0) {
				dy = -1;
			}
		}
		item.x = item.anchorX - (dx * item.width >> 1);
		// The arithmetic shift rounds toward minus infinity, so a negative multiplier on an odd
		// size moves the corner one extra pixel; -1 * 23 >> 1 is -12.
		item.y = item.anchorY - (dy * item.height >> 1);
	}
}
