/*
 * Runs a 132x176 game canvas whose state all lives in static fields. It covers four areas: a menu
 * of MenuItem entries with a drawing order, a selection and command dispatch; a camera offset that
 * eases toward a target and is clamped to the items' bounding box; high-score tables stored in
 * record stores named "420" plus the table type; and a text view that scrolls in fixed point. A
 * menu is built by calling resetItems, then addItem for each entry. Focus changes go through
 * setSelected, and activation events go through dispatchCommand. renderItems then paints the
 * entries in itemOrder, shifted by the interpolated offset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static short[][] tables;

	private static boolean ready = false;

	private static byte[] resourceBuffer = new byte[6801];

	private static Image[] images = new Image[51];

	private static int gameMode;

	private static int gameSubMode;

	private static Font titleFont = Font.getFont(64, 1, 0);

	private static Font smallFont = Font.getFont(0, 0, 8);

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int previousTime;

	private static int currentTime;

	private static int startTime;

	private static int frameDelta;

	private static boolean paused;

	private static int keyCode;

	private static int keyState;

	private static byte[] settings;

	private static byte[] savedState;

	private static int[] counters;

	private static boolean soundEnabled;

	private static boolean vibrationEnabled;

	private static int volume;

	private static DataInputStream resourceInput;

	private static String[] texts = new String[1354];

	private static boolean[] eventFlags = new boolean[188];

	private static boolean[] keyStates = new boolean[20];

	private static int loadStep = 0;

	private static boolean loaded;

	private static Graphics graphics;

	private static boolean running = false;

	private static boolean repaintNeeded;

	private static ByteArrayOutputStream recordOutBytes;

	private static DataOutputStream recordOutput;

	private static ByteArrayInputStream recordInBytes;

	private static DataInputStream recordInput;

	private static boolean gameStarted;

	private static boolean inputEnabled;

	private static int menuTicks;

	private static int menuScroll;

	private static int menuOffset;

	private static boolean itemsChanged;

	private static int boundsLeft;

	private static int boundsRight;

	private static int boundsTop;

	private static int boundsBottom;

	private static int itemCount;

	/**
	 * Slots filled in insertion order; an item's position here is the index that itemOrder,
	 * selectedIndex and dispatchCommand use.
	 */
	private static MenuItem[] items;

	/**
	 * A permutation of item indices; renderItems paints from position 0 upward, so the entry at
	 * the end is drawn on top.
	 */
	private static int[] itemOrder;

	/**
	 * Holds -1 when no item is selected.
	 */
	private static int selectedIndex;

	private static boolean itemsLocked;

	private static boolean clampEnabled;

	private static boolean menuBusy;

	private static boolean editing;

	private static boolean allowDeselect;

	private static boolean itemsRendered;

	/**
	 * Target camera offset; computeOffsetX eases from startOffsetX to this value over
	 * offsetDuration ms, starting at offsetStartTime.
	 */
	private static int offsetX;

	private static int offsetY;

	private static int startOffsetX;

	private static int startOffsetY;

	private static int offsetStartTime;

	private static int viewX;

	private static int viewY;

	private static int viewWidth;

	private static int viewHeight;

	private static boolean offsetMoving;

	private static boolean pointerDown;

	private static int viewMargin;

	private static int offsetDuration;

	private static int scoreType;

	/**
	 * Layout: [0..9] scores, [10..19] ranks, [20..29] and [40..49] zeros, [30..39] creation times
	 * in seconds; recordNames holds names in [0..9] and empty strings in [10..19].
	 */
	private static int[] recordValues;

	private static String[] recordNames;

	/**
	 * Fixed point with 10 fractional bits, so scrollPos >> 10 is a character offset comparable to
	 * lineOffsets.
	 */
	private static int scrollPos;

	private static int scrollStart;

	private static int scrollDuration;

	private static int scrollStartTime;

	private static int scrollDelta;

	private static int scrollVelocity;

	private static int scrollTimeAccum;

	private static int scrollTarget;

	private static int scrollTargetSaved;

	private static String scrollText;

	/**
	 * Start offset of each wrapped line; updateScroll also reads the entry at lineCount, so one
	 * more entry than lineCount must be filled.
	 */
	private static short[] lineOffsets = new short[400];

	private static short[] lineLengths = new short[400];

	private static int lineCount;

	private static int currentLine;

	private static String editText;

	private static int[] playerScores;

	private static String[] playerNames;

	private static int playerCount;

	private static int currentPlayer;

	private static boolean nameEditing;

	private static String nameBuffer;

	private static int nameColumnLeft;

	private static int nameColumnRight;

	private static ScoreEntry[] scoreEntries;

	private static boolean continueAvailable;

	// Moves the entry at the given position to the end of the drawing order.
	private static void drawFrameRow(int index) {
		int instr;
		int i = itemOrder[index];
		// The empty loop only leaves instr equal to itemCount. The shift below then covers every
		// later entry, for example order [2,0,1] with index 0 becomes [0,1,2].
		for (instr = index + 1; instr < itemCount; instr++) {
		}
		for (int k = index; k < instr - 1; k++) {
			itemOrder[k] = itemOrder[k + 1];
		}
		itemOrder[instr - 1] = i;
	}

	/**
	 * Does nothing when no item carries that id.
	 */
	private static void setItemLabel(int id, String label) {
		int i0;
		if ((i0 = findItemIndex(id)) != -1) {
			items[i0].label = label;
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
		selectedIndex = -1;
		menuBusy = false;
		allowDeselect = true;
		if (itemsLocked) {
			for (int k = 0; k < itemCount; k++) {
				dispatchCommand(k, 6, false);
			}
		}
		itemsLocked = false;
		inputEnabled = false;
		menuTicks = 0;
		setActive(false);
		viewMargin = 0;
		offsetDuration = 400;
		pointerDown = false;
		setViewport(0, 0, 132, 176);
		offsetStartTime = 0;
		startOffsetY = 0;
		startOffsetX = 0;
		offsetY = 0;
		offsetX = 0;
		offsetMoving = false;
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
		MenuItem it0;
		(it0 = new MenuItem()).kind = 0;
		it0.id = id;
		it0.x = x;
		it0.y = y;
		it0.width = width;
		it0.height = height;
		it0.label = label;
		it0.state = 1;
		// Flags 5 sets bits 1 and 4, so itemY and itemX return the given y and x unchanged.
		it0.flags = 5;
		it0.points = null;
		it0.wrapped = false;
		it0.hidden = false;
		boolean b0 = false;
		it0.originX = it0.x;
		it0.originY = it0.y;
		it0.originOffset = 20;
		computeItemOffset(it0);
		items[itemCount] = new MenuItem();
		items[itemCount].history = new int[12];
		for (int k = 0; k < 12; k++) {
			items[itemCount].history[k] = Integer.MIN_VALUE;
		}
		MenuItem it5 = items[itemCount];
		it5.kind = it0.kind;
		it5.id = it0.id;
		it5.index = it0.index;
		it5.flags = it0.flags;
		it5.originOffset = it0.originOffset;
		it5.x = it0.x;
		it5.y = it0.y;
		it5.width = it0.width;
		it5.height = it0.height;
		it5.label = it0.label;
		it5.state = it0.state;
		it5.wrapped = it0.wrapped;
		it5.hidden = it0.hidden;
		if (it0.points != null) {
			it5.points = new int[it0.points.length];
			for (int k = 0; k < it0.points.length; k++) {
				it5.points[k] = it0.points[k];
			}
		} else {
			it5.points = null;
		}
		items[itemCount].index = itemCount;
		items[itemCount].lastAction = -1;
		items[itemCount].enabled = true;
		items[itemCount].dirty = true;
		items[itemCount].visible = true;
		items[itemCount].order = 0;
		// Shifts the draw order right so the new index lands at position 0; drawFrameRow(0) at the
		// end then moves it to the top. For example, [0,1] becomes [2,0,1] and then [0,1,2].
		for (int k = itemCount - 1; k >= 0; k--) {
			itemOrder[k + 1] = itemOrder[k];
		}
		itemOrder[0] = itemCount;
		items[itemCount].fixed = b0;
		if (!b0) {
			// itemCount has not been incremented yet, so it is the new item's index; its screen
			// rectangle widens the bounds that clampX/clampY and the bit shifts in itemX/itemY
			// rely on.
			int z0 = itemX(itemCount);
			int k1 = itemY(itemCount);
			int k5 = z0 + it0.width;
			int l5 = k1 + it0.height;
			if (z0 < boundsLeft) {
				boundsLeft = z0;
			}
			if (k1 < boundsTop) {
				boundsTop = k1;
			}
			if (k5 > boundsRight) {
				boundsRight = k5;
			}
			if (l5 > boundsBottom) {
				boundsBottom = l5;
			}
		}
		// Command 6 is only recorded in lastAction and history; dispatchCommand returns without
		// further effect.
		int i6 = ++itemCount - 1;
		dispatchCommand(i6, 6, false);
		drawFrameRow(0);
	}

	// Bits 0x4000000 / 0x8000000 of the id shift the item by the width of the item bounds.
	private static int itemX(int aid) {
		// Flag 4 keeps x as a left coordinate, and flag 0x10 centres the item on column 66.
		// Otherwise x counts from the right edge at 132. For example, with x 10, width 20 and flag
		// 0x10 the result is 66+10-10 = 66. The shift is the bounds span << 2, so a 50-pixel span
		// moves the item by 200.
		int k3 = boundsRight - boundsLeft;
		int i4 = 0;
		if ((aid & 0x4000000) != 0) {
			i4 = -k3 << 2;
		}
		if ((aid & 0x8000000) != 0) {
			i4 = k3 << 2;
		}
		// Clears bits 24-27 so what remains is the item index.
		aid &= 0xf0ffffff;
		int l3 = items[aid].width;
		if ((items[aid].flags & 4) != 0) {
			return items[aid].x + i4;
		}
		if ((items[aid].flags & 0x10) != 0) {
			return 66 + items[aid].x - (l3 >> 1) + i4;
		}
		return 132 - items[aid].x + i4;
	}

	// Bits 0x1000000 / 0x2000000 of the id shift the item by the height of the item bounds.
	private static int itemY(int aid) {
		// Flag 1 keeps y as a top coordinate, and flag 0x20 centres the item on row 88. Otherwise
		// y counts up from the bottom at 176.
		int k3 = boundsBottom - boundsTop;
		int i4 = 0;
		if ((aid & 0x1000000) != 0) {
			i4 = -k3 << 2;
		}
		if ((aid & 0x2000000) != 0) {
			i4 = k3 << 2;
		}
		aid &= 0xf0ffffff;
		int j4 = items[aid].height;
		if ((items[aid].flags & 1) != 0) {
			return items[aid].y + i4;
		}
		if ((items[aid].flags & 0x20) != 0) {
			return 88 + items[aid].y - (j4 >> 1) + i4;
		}
		return 176 - items[aid].y + i4;
	}

	/**
	 * Fixed items stay in screen coordinates; all others follow the animated camera offset.
	 */
	private static int computeFrameHeight(int aid) {
		int i = aid & 0xf0ffffff;
		if (!items[i].fixed) {
			return itemY(i) + computeOffsetY();
		}
		return itemY(i);
	}

	private static void selectById(int aid) {
		if (aid == -1) {
			setSelected(-1);
		}
		int i0;
		if ((i0 = findItemIndex(aid)) != -1) {
			setSelected(i0);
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
		if (selectedIndex != index) {
			dispatchCommand(selectedIndex, 5, false);
			selectedIndex = index;
			dispatchCommand(index, 4, false);
		}
		if (index != -1) {
			int k1 = index;
			for (int k = 0; k < itemCount; k++) {
				if (itemOrder[k] == k1) {
					drawFrameRow(k);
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
						int i0;
						int k = i0 = items[index].id;
						int i2 = 0;
						int k2;
						while (true) {
							if (i2 >= itemCount) {
								k2 = -1;
								break;
							}
							if (items[i2].id == k) {
								k2 = i2;
								break;
							}
							i2++;
						}
						int i3 = k2;
						if (k2 < -1 || items[i3].enabled) {
							if (i0 == 268435456) {
								resetItems();
								triggerEvent(11, 1);
							} else if (i0 == 268435457) {
								resetItems();
								triggerEvent(12, 1);
							} else if (i0 == 268435458) {
								resetItems();
								triggerEvent(10, 1);
							}
							switch (i0) {
								// Copies the edited player names and scores into scoreEntries,
								// then persists them. It clears settings[3] and settings[4] before
								// initGame and marks the game as started with no continue.
								case 1000:
									resetItems();
									for (int i5 = 0; i5 < playerCount; i5++) {
										scoreEntries[i5].name = playerNames[i5];
										scoreEntries[i5].score = playerScores[i5];
									}
									updateScores();
									saveData("savegame");
									settings[3] = 0;
									settings[4] = 0;
									initGame();
									continueAvailable = false;
									gameStarted = true;
									break;
								case 1001:
								case 1002:
								case 1003:
								case 1004:
									{
										inputEnabled = false;
										editing = true;
										// readText runs with input disabled and editing set. A
										// non-empty result is stored with its first letter
										// upper-cased and the rest lower-cased, so "aNNa" becomes
										// "Anna". An empty result keeps the old name.
										currentPlayer = i0 - 1001;
										nameBuffer = playerNames[currentPlayer];
										nameEditing = true;
										String st0;
										if ((st0 = readText(texts[54], playerNames[currentPlayer], 56, 8)).length() > 0 && currentPlayer >= 0) {
											if (st0.length() > 0) {
												st0 = new StringBuffer().append(st0.substring(0, 1).toUpperCase())
														.append(st0.substring(1).toLowerCase()).toString();
											}
											playerNames[currentPlayer] = st0;
											setItemLabel(i0, st0);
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
										currentPlayer = (i0 - 2000) / 2;
										selectById(1001 + currentPlayer);
										boolean b0 = false;
										if (i0 % 2 == 0) {
											b0 = true;
										}
										cycleName(b0, currentPlayer);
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
		int e1 = clipX;
		int f1 = clipY;
		int g1 = clipWidth;
		int h1 = clipHeight;
		for (int k = 0; k < itemCount; k++) {
			int j0 = itemOrder[k];
			int id = items[j0].id;
			int i = j0 & 0xf0ffffff;
			int l0 = !items[i].fixed ? itemX(i) + computeOffsetX() : itemX(i);
			int l1 = computeFrameHeight(j0);
			if (items[j0].visible) {
				if (!items[j0].fixed) {
					// Camera-following items are clipped to the viewport; fixed ones may use the
					// whole screen.
					setClip(viewX, viewY, viewWidth, viewHeight);
				} else {
					setClip(0, 0, 132, 176);
				}
				switch (items[j0].kind) {
					case 0:
						{
							String st1 = items[j0].label;
							int k3 = 0;
							if (selectedIndex == j0) {
								k3 = 1;
							}
							int j1 = l1;
							int l2 = l0;
							int i3 = id - 1001;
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
										int i12 = measureTextWidth(32772, st1) + 4;
										j1++;
										if (k3 != 0) {
											drawSelectionBox(66 - i12 / 2, j1 - 1, i12, fontHeight(0) + 2);
										} else {
											drawItemBox(66 - i12 / 2, j1 - 1, i12, fontHeight(0) + 2);
										}
										currentPlayer = -1;
										break;
									}
								case 1001:
								case 1002:
								case 1003:
								case 1004:
									{
										if (k3 != 0) {
											currentPlayer = i3;
										}
										// Centres the text vertically in a 15-pixel row.
										int textY = j1 + (15 - fontHeight(0)) / 2;
										if (nameEditing && currentPlayer == i3) {
											// While editing, the text is right-aligned at column
											// 113 over a black fill. The fill's left edge is the
											// further left of 44 and the width of eight 'm's plus
											// cursor, and moves further left if the typed text is
											// wider still.
											int k2 = measureTextWidth(32770, "mmmmmmmm_");
											int i4 = measureTextWidth(32770, new StringBuffer().append(editText).append('_').toString());
											int l3 = 44 >= 113 - k2 ? 44 : 113 - k2;
											if (113 - i4 < l3) {
												l3 = 113 - i4;
											}
											graphics.setColor(0);
											graphics.fillRect(l3 - 1, textY, 113 - l3 + 2, fontHeight(0));
											drawText(32770, nameBuffer, 113, textY, 24);
											continue;
										}
										int font;
										int k2 = measureTextWidth(font = k3 + 32769, st1);
										// Right-aligns at 113 but never starts left of
										// nameColumnLeft, and clips to the name column.
										int j3 = 113 - k2 >= nameColumnLeft ? 113 - k2 : nameColumnLeft;
										clipTo(nameColumnLeft, 0, nameColumnRight - nameColumnLeft, 176);
										drawText(font, st1, j3, textY, 20);
										restoreClip();
										continue;
									}
								case 2000:
								case 2002:
								case 2004:
								case 2006:
									// Even ids draw row 3 and odd ids row 2, offset (6,8) from the
									// item, unless isCollided is true for that player.
									if (!isCollided((id - 2000) / 2)) {
										drawRow(3, l2 + 6, j1 + 8, 20, 0);
									}
									continue;
								case 2001:
								case 2003:
								case 2005:
								case 2007:
									if (!isCollided((id - 2000) / 2)) {
										drawRow(2, l2 + 6, j1 + 8, 20, 0);
									}
									continue;
								default:
									break;
							}
							// Selected items use the font id one above the normal one.
							drawText(k3 + 32772, st1, 66, j1, 17);
							break;
						}
					default:
						break;
				}
			}
		}
		setClip(e1, f1, g1, h1);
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
	 * UTF strings, the order saveRecords writes. When the store is missing, resetRecords writes
	 * defaults and false is returned.
	 */
	private static boolean loadRecords(int type) {
		if (recordValues == null) {
			recordValues = new int[50];
			recordNames = new String[20];
		}
		scoreType = type;
		byte[] b0;
		if ((b0 = readRecordStore(new StringBuffer("420").append(scoreType).toString())) != null) {
			try {
				recordInBytes = new ByteArrayInputStream(b0);
				recordInput = new DataInputStream(recordInBytes);
				for (int k = 0; k < recordValues.length; k++) {
					recordValues[k] = recordInput.readInt();
				}
				for (int k = 0; k < recordNames.length; k++) {
					recordNames[k] = recordInput.readUTF();
				}
				recordInBytes = null;
				recordInput = null;
				return true;
			} catch (Exception exception1) {
			}
			return true;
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
			recordOutBytes = new ByteArrayOutputStream();
			recordOutput = new DataOutputStream(recordOutBytes);
			for (int k = 0; k < recordValues.length; k++) {
				recordOutput.writeInt(recordValues[k]);
			}
			for (int k = 0; k < recordNames.length; k++) {
				recordOutput.writeUTF(recordNames[k]);
			}
			byte[] b0 = recordOutBytes.toByteArray();
			recordOutBytes = null;
			recordOutput = null;
			return writeRecordStore(new StringBuffer("420").append(scoreType).toString(), b0);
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
			int[] ai0 = recordValues;
			int k0 = k;
			int i = k;
			int instr;
			switch (type) {
				case 0:
					instr = 10000 - i * 1000;
					break;
				case 1:
					instr = 20000 - i * 2000;
					break;
				case 2:
				case 3:
					instr = 40000 - i * 4000;
					break;
				default:
					instr = 0;
					break;
			}
			ai0[k0] = instr;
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
		boolean b0 = false;
		if (scrollStartTime + scrollDuration > currentTime) {
			b0 = true;
		}
		return b0;
	}

	/**
	 * Starts a timed scroll of j units over i ms from the current position and cancels any
	 * momentum.
	 */
	private static void chooseIndex(int i, int j) {
		scrollStart = scrollPos;
		scrollStartTime = currentTime;
		scrollDelta = j;
		scrollDuration = i;
		scrollVelocity = 0;
	}

	/**
	 * Zeroing the delta means that once the velocity dies out, updateScroll keeps the position
	 * where the momentum left it.
	 */
	private static void addScroll(int i) {
		scrollVelocity += i;
		scrollDelta = 0;
	}

	private static void clampScroll() {
		if (scrollPos < 0) {
			scrollPos = 0;
			return;
		}
		// The upper limit is the last line's start, in the same fixed-point scale as scrollPos.
		if (lineCount > 0 && scrollPos > lineOffsets[lineCount - 1] << 10) {
			scrollPos = lineOffsets[lineCount - 1] << 10;
		}
	}

	private static void updateScroll() {
		if (scrollText == null) {
			return;
		}
		if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
			// eased movement: slow at the start and at the end of the animation
			int i0 = currentTime - scrollStartTime;
			int i = i0 - (scrollDuration >> 1);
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
		for (int i = 0; i < lineCount; i++) {
			// Picks the line whose character range contains the integer part of scrollPos.
			if ((lineOffsets[i] <= scrollPos >> 10) && (lineOffsets[i + 1] > scrollPos >> 10)) {
				currentLine = i;
				return;
			}
		}
	}

	/**
	 * When b is true the target is also remembered in scrollTargetSaved.
	 */
	private static void setScrollTarget(int i, boolean b) {
		if (b) {
			scrollTargetSaved = i;
		}
		scrollTarget = i;
	}

}
