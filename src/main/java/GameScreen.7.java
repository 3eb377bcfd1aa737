/*
 * Runs the screens of a multi-player quiz: player panels, the question and its four answers, the
 * countdown bar, the animated results, the highscore table and the player-name menu, and stores
 * names, trophies, highscores and a resumable game. All methods are static and share their state
 * through static fields. A question turn runs showQuestion, then updateQuestion each frame (the
 * first call lays out the answers), handleAnswerKeys for input, and submitAnswer, which scores the
 * answer and sets nextState. startResults ranks the players and, after the last round, writes
 * highscores, and updateResults then counts the shown scores up. Records go through the shared
 * byteOut/dataOut and byteIn/dataIn streams and are serialized in the same field order they are
 * read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static short[][] shortTables;
	private static boolean running = false;
	private static int gameState;
	private static int[] intValues;
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static Graphics graphics = null;
	private static int lastTime;
	private static int currentTime;
	private static int keysDown;
	private static int keysPressed;
	private static boolean repaintNeeded;
	private static int frameCount;
	private static int screenState;
	/**
	 * Persistent option bytes: index 1 counts correct survival answers (stops rising at 100),
	 * index 2 is a bitmask of edited player names, and indexes 3 and 4 are set to 1 when a game is
	 * saved and to 0 when a game ends.
	 */
	private static byte[] settings;
	private static byte[] resourceData;
	private static boolean soundEnabled;
	private static String[] texts = new String[1354];
	private static boolean[] questionUsed = new boolean[188];
	private static boolean[] optionFlags = new boolean[20];
	private static boolean menuActive;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream dataIn;
	private static boolean keyRepeat;
	private static boolean softKeysShown;
	private static int[] menuBounds = new int[6];
	private static int textFont;
	private static int textX;
	private static int textY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textColor;
	private static int textStyle;
	private static int textAlign;
	private static int lineCount;
	private static int firstLine;
	private static boolean menuWraps;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuItemCount;
	private static int menuSelection;
	private static int menuScroll;
	private static int menuOffset;
	private static int savedClipX;
	private static int savedClipY;
	private static boolean menuShown;
	private static int loadedScoreMode;
	/**
	 * Five columns of ten entries, at offsets 0, 10, 20, 30 and 40: score, shown rank, a zero,
	 * seconds since the epoch, and a flag that lets equal scores share a rank.
	 */
	private static int[] highscoreValues;
	private static String[] highscoreNames;
	private static short[] paragraphInfo = new short[80];
	/**
	 * Three shorts per entry; entry answer*3+2 is read as the pixel height of that answer's
	 * laid-out text.
	 */
	private static short[] lineInfo = new short[400];
	private static int scrollY;
	private static boolean compactLayout;
	private static boolean hideAvatars;
	private static boolean splitScreen;
	private static boolean backRequested;
	private static int selectedAnswer;
	private static int lifeLostTime;
	private static int textAreaHeight;
	private static int hiddenLines;
	private static int[] ranking;
	private static String roundTitle;
	private static int revealIndex;
	private static boolean survivalMode;
	private static boolean resultsListed;
	private static int[] defaultNameIndex;
	private static String[] playerNames;
	private static int gameMode;
	private static int playerCount;
	private static int currentPlayer;
	private static int round;
	private static int roundCount;
	private static boolean answerCorrect;
	private static boolean answered;
	private static String questionText;
	private static String[] answers;
	private static int correctAnswer;
	private static int timeLeft;
	private static boolean[] trophies;
	private static int selectionTimer;
	private static boolean answersPending;
	private static int menuDelay;
	private static Player[] players;
	private static int nextState;
	private static int stateStartTime;
	private static int questionsAnswered;
	private static int questionIndex;
	private static int questionSeed;

	// Draws a player's avatar, name and score at the given anchor (Graphics anchor values).
	private static void drawPlayer(int index, int x, int y, int anchor) {
		Player player = players[index];
		// Bottom anchors (36 TOP? no: 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT) are lifted by two
		// text lines in the compact layout so name and score fit above the anchor.
		if (compactLayout && (anchor == 36 || anchor == 40)) {
			y -= 2 * fontHeight(0);
		}
		if (!hideAvatars) {
			// For 1500 ms after the state starts the current player's avatar blinks in 300 ms
			// steps, drawn only when blinkTime/300 is odd: at 200 ms in, 1300/300 = 4 hides it,
			// and at 500 ms in, 1000/300 = 3 shows it. Survival mode (gameMode 3) never blinks.
			int blinkTime = stateStartTime + 1500 - currentTime;
			if (gameMode == 3 || blinkTime < 0 || blinkTime / 300 % 2 == 1 || index != currentPlayer) {
				int avatar = player.avatar;
				int avatarX = x;
				int avatarY = y;
				boolean highlighted = false;
				if (index == currentPlayer) {
					highlighted = true;
				}
				drawAvatar(avatar, avatarX, avatarY, highlighted);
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
		if (splitScreen) {
			if (anchor != 24 && anchor != 40) {
				setClip(66, 0, 66, 176);
			} else {
				setClip(0, 0, 66, 176);
			}
		}
		// Compact layout swaps left and right anchors so the text sits on the far side of the
		// avatar, and then moves it below the 32-pixel avatar.
		if (compactLayout) {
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
				if (splitScreen && stringWidth(32769, player.name) + 2 > 66) {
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
		int scoreY = y + fontHeight(0);
		drawText(font, player.scoreText, x, scoreY, anchor);
		// Resets the clip to the full 132 by 176 screen, which the other drawing here also
		// expects.
		setClip(0, 0, 132, 176);
	}

	private static void showQuestion() {
		// The text starts below the header; survival mode needs two text lines plus 14 pixels to
		// fit the lives row, the other modes a fixed 36.
		layoutText(32769, questionText, 11, (gameMode == 3 ? (fontHeight(0) << 1) + 2 + 12 : 36) + 2, 110,
				117 - fontHeight(32773) - 2 - 4, 7, 0, 0, true);
		setTextMode(-1, true);
	}

	private static void drawPlayerHeader() {
		Player player = players[currentPlayer];
		int shift = 0;
		// A name wider than the 66 pixels to the right of the centre gives a negative shift that
		// moves the whole header left; an 80-pixel name moves it by -14.
		if (66 - stringWidth(32772, player.name) < 0) {
			shift = 66 - stringWidth(32772, player.name);
		}
		int offsetX = shift;
		if (fontHeight(0) << 1 < 26) {
			drawImage(30, offsetX + 63, fontHeight(0) << 1, 20, 4);
		}
		drawAvatar(player.avatar, offsetX + 37, 0, true);
		drawText(32772, player.name, offsetX + 66, 1, 20);
		drawText(32773, player.scoreText, offsetX + 66, fontHeight(0), 20);
		if (gameMode == 3) {
			int lives = player.lives;
			int livesY = (fontHeight(0) << 1) + 2;
			int unusedOne = 1;
			int unusedAnchor = 20;
			int iconY = livesY;
			int iconX = offsetX + 66;
			int remaining = lives;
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

	private static void drawTimer() {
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
		int fillHeight = height;
		int fillWidth = width;
		int fillY = y;
		int fillX = x;
		saveClip();
		// The background is tiled in 16-pixel steps, clipped to the frame, and the clip is
		// restored before the border is drawn.
		setClip(fillX, fillY, fillWidth, fillHeight);
		for (int row = 0; row < fillHeight; row += 16) {
			for (int column = 0; column < fillWidth; column += 16) {
				drawImage(17, fillX + column, fillY + row, 20, 0);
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
		setTextMode(2, true);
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
		// Either of the first two keys leaves the question with nextState 6 and backRequested set,
		// without scoring an answer.
		if (!isKey(key, 131076) && !isKey(key, 131078)) {
			if (isKey(key, 131072) && --selectedAnswer < 0) {
				selectedAnswer = 0;
			}
			if (isKey(key, 131074)) {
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
			if (isKey(key, 196616)) {
				submitAnswer(selectedAnswer);
			}
			return;
		}
		nextState = 6;
		backRequested = true;
	}

	// Counts the text lines of the selected answer that lie below the visible area.
	private static void updateHiddenLines() {
		if (lineInfo[selectedAnswer * 3 + 2] > textAreaHeight) {
			// A 80-pixel answer in a 60-pixel area with a 12-pixel font gives (80 - 60) / 12 + 1 =
			// 2 hidden lines.
			hiddenLines = (lineInfo[selectedAnswer * 3 + 2] - textAreaHeight) / fontHeight(0) + 1;
			return;
		}
		hiddenLines = 0;
	}

	private static void scrollToSelection() {
		// Scrolls up scrollY/fontHeight + 1 times to return to the top, then down by the whole
		// lines of every answer above the selection; partial lines are dropped by the division.
		for (int offset = scrollY; offset >= 0; offset -= fontHeight(0)) {
			scrollText(4);
		}
		for (int answer = 0; answer < selectedAnswer; answer++) {
			for (int line = lineInfo[answer * 3 + 2] / fontHeight(0); line > 0; line--) {
				scrollText(2);
			}
		}
		updateHiddenLines();
	}

	private static void submitAnswer(int answer) {
		int chosen = answer;
		// Only the first call per question scores, so a timeout and a key press in the same turn
		// cannot both count; nextState is set either way.
		if (!answered) {
			answered = true;
			int points = 0;
			boolean correct = false;
			if (chosen == correctAnswer) {
				correct = true;
			}
			answerCorrect = correct;
			// A choice made after time is up scores as wrong even when it matches correctAnswer.
			if (isTimeUp()) {
				answerCorrect = false;
			}
			if (++questionsAnswered >= 50) {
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
			int unusedPoints = points;
		}
		nextState = 8;
	}

	private static void startResults() {
		boolean survival = false;
		if (gameMode == 3) {
			survival = true;
		}
		survivalMode = survival;
		resultsListed = false;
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
		if (round >= roundCount) {
			deleteRecord("savegame");
			settings[3] = 0;
			settings[4] = 0;
			saveSettings();
			for (int p = 0; p < playerCount; p++) {
				int mode = gameMode;
				String name = players[p].name;
				int score = players[p].score;
				Object unusedEntry = null;
				int unusedFirst = 0;
				int unusedSecond = 0;
				int newScore = score;
				String newName = name;
				int scoreMode = mode;
				// The table is reloaded only when the mode differs from the one already cached.
				if (loadedScoreMode != scoreMode || highscoreValues == null) {
					loadHighscores(scoreMode);
				}
				int insertedAt = -1;
				for (int pos = 0; pos < 10; pos++) {
					// Inserts only when strictly greater, so a tied score lands below the existing
					// entry; the entries from pos to 8 move down one place in every column and the
					// tenth entry is dropped.
					if (newScore > highscoreValues[pos]) {
						for (int from = 8; from >= pos; from--) {
							for (int column = 0; column < 5; column++) {
								highscoreValues[from + 1 + column * 10] = highscoreValues[from + column * 10];
							}
							for (int column = 0; column < 2; column++) {
								highscoreNames[from + 1 + column * 10] = highscoreNames[from + column * 10];
							}
						}
						highscoreValues[pos] = newScore;
						highscoreValues[pos + 10] = pos;
						highscoreValues[pos + 20] = 0;
						highscoreValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
						highscoreValues[pos + 40] = 0;
						highscoreNames[pos] = newName;
						highscoreNames[pos + 10] = "";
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
						if (highscoreValues[pos] == previousScore && highscoreValues[pos + 40] != 0) {
							highscoreValues[pos + 10] = rank;
						} else {
							highscoreValues[pos + 10] = pos + 1;
							rank = pos + 1;
							previousScore = highscoreValues[pos];
						}
					}
					saveHighscores();
					int unusedPosition = insertedAt;
				}
			}
		}
		if (!resultsListed) {
			showResultLabels();
		}
		roundTitle = insertValue(texts[95], new StringBuffer().append(round).toString(), 1);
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
		setTextMode(-1, true);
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
		// Reloads the table for gameMode on every call, so changeHighscoreMode only needs to step
		// the mode.
		loadHighscores(gameMode);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			String rank = new StringBuffer().append(highscoreValues[i + 10]).toString();
			String name = highscoreNames[i];
			String score = new StringBuffer().append(highscoreValues[i]).toString();
			String[] values = {rank, name, score};
			buffer.append(formatText(texts[83], values));
		}
		// The list starts below a title area measured in font heights and ends above the 15-pixel
		// soft-key strip.
		layoutText(32769, buffer.toString(), 16, 2 * (fontHeight(0) / 6) + fontHeight(0) + fontHeight(0) + 6 + 1, 96,
				176 - (2 * (fontHeight(0) / 6) + fontHeight(0)) - 15 - 6 - fontHeight(0) - 4, 7, 0, 12, true);
		setTextMode(-1, true);
	}

	private static void changeHighscoreMode(boolean next) {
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
		int y = menuTop();
		clearMenu();
		setMenuArea(0, menuTop(), 132, 176 - menuTop() - 15);
		boolean shown = true;
		menuShown = true;
		boolean wraps = true;
		menuWraps = true;
		showMenu(true);
		// Item 1000 heads the menu; each player gets row item 1001 + i and two 24-pixel-high
		// buttons, 2000 + 2i and 2001 + 2i, at x = 30 and x = 2.
		addMenuItem(1000, texts[72], 5, 20, 11, y, 110, fontHeight(0));
		setItemVisible(1000, true);
		y += 25;
		for (int i = 0; i < playerCount; i++) {
			int itemId = i + 1001;
			String name = playerNames[i];
			int itemHeight = 24;
			int itemY = y;
			String itemText = name;
			int visibleId = itemId;
			addMenuItem(itemId, itemText, 5, 20, 66, itemY, 110, 24);
			setItemVisible(visibleId, true);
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
		menuDelay = 45;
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

	private static void cycleDefaultName(boolean next, int player) {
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
		if ((settings[2] & 1 << player) == 0) {
			playerNames[player] = texts[57 + defaultNameIndex[player]];
			setMenuItemText(player + 1001, playerNames[player]);
		}
	}

	private static void loadNames() {
		playerNames = new String[4];
		defaultNameIndex = new int[4];
		byte[] data;
		// Without a stored record every player gets default name i. A read error returns with only
		// the entries read before it filled in.
		if ((data = readRecord("names")) == null) {
			resetNames();
			return;
		}
		try {
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < 4; i++) {
				defaultNameIndex[i] = dataIn.readInt();
				playerNames[i] = dataIn.readUTF();
			}
			byteIn = null;
			dataIn = null;
			return;
		} catch (Exception ex) {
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
				int previousMask = mask;
				int bit = 0;
				if (!playerNames[i].equals(texts[57 + defaultNameIndex[i]])) {
					bit = 1 << i;
				}
				mask = previousMask | bit;
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			writeRecord("names", data);
		} catch (Exception ex) {}
		// Settings are written only when the edited-name mask changed.
		if (mask != oldMask) {
			settings[2] = (byte) mask;
			saveSettings();
		}
	}

	private static int digitImage(int digit) {
		// Digits 0 to 9 map to image indexes 24 to 33; any other value gives 0.
		switch (digit) {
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

	private static int smallDigitImage(int digit) {
		// Digits 0 to 9 map to image indexes 44 to 53; any other value gives 0.
		switch (digit) {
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
				header |= roundCount << 8;
			}
			int packed = header | round << 13;
			dataOut.writeInt(packed);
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
			dataOut.writeInt(questionSeed);
			dataOut.writeInt(questionIndex);
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			writeRecord("savegame", data);
			// Both flags mark that a saved game exists; startResults clears them when the game
			// ends.
			settings[3] = 1;
			settings[4] = 1;
			saveSettings();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void loadTrophies() {
		byte[] data;
		// Reads ten flags into the existing trophies array; if there is no record the array is
		// left as it was.
		if ((data = readRecord("trophies")) != null) {
			try {
				byteIn = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(byteIn);
				for (int i = 0; i < 10; i++) {
					trophies[i] = dataIn.readBoolean();
				}
				byteIn = null;
				dataIn = null;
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

	private static boolean isTimeUp() {
		// Only a negative value counts as time up, so timeLeft 0 still scores the 1000-point
		// minimum.
		if (timeLeft < 0) {
			return true;
		}
		return false;
	}
}
