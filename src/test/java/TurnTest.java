/*
 * Plays turns of a started game by pressing keys and reading or setting its fields through Phone,
 * then checks the screenState codes and values that result. The helpers chain together: toAnswers
 * goes from the player panels (5) through 6 to the answers (7), answer moves to a choice and
 * confirms it (8), and leaveResult confirms result boxes until the state leaves 8. The tests cover
 * scoring, timeouts, the end of a game, standings in longer games, question order and answer
 * scrolling, each starting from startRoundGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TurnTest extends GameTest {
    @Before
    public void setUp() throws Exception {
        startRoundGame();
    }

    /** From the player panels to the answers: state 5, the round message, the question, the answers. */
    static void toAnswers() throws Exception {
        Phone.press("SELECT");
        // State 10 can come up before state 6; one more SELECT gets past it.
        if (Phone.getInt("screenState") == 10) {
            Phone.press("SELECT");
        }
        assertEquals(6, Phone.getInt("screenState"));
        Phone.press("RIGHT");
        assertEquals(7, Phone.getInt("screenState"));
    }

    static void answer(boolean right) throws Exception {
        int correct = Phone.getInt("correctAnswer");
        // For a wrong answer (correct + 1) % 4 always names a different index among the four, for
        // example 3 gives 0.
        Phone.press("DOWN", right ? correct : (correct + 1) % 4);
        Phone.press("SELECT");
        assertEquals(8, Phone.getInt("screenState"));
    }

    /** Confirms the result of a turn, with any trophy boxes and the hint, until the turn is over. */
    static void leaveResult() throws Exception {
        // A do-while presses at least once and keeps going while the state is 8, however many
        // boxes follow.
        do {
            Phone.press("SELECT");
        } while (Phone.getInt("screenState") == 8);
    }

    @Test
    public void aRightAnswerCountsItsPointsIntoTheScore() throws Exception {
        toAnswers();
        String[] answers = (String[]) Phone.get("answers");
        int question = Phone.getInt("currentItem");
        // The question text sits at 105 + question * 5, so question 2 is text 115, and it must
        // match the answer at correctAnswer.
        assertEquals(Phone.text(105 + question * 5), answers[Phone.getInt("correctAnswer")]);
        answer(true);
        assertEquals(Boolean.TRUE, Phone.get("answerCorrect"));
        Object anna = ((Object[]) Phone.get("players"))[0];
        assertEquals(new Integer(3000), Phone.member(anna, "score"));
        // The shown score text lags behind the score, so the test waits before comparing them.
        Thread.sleep(2000);
        assertEquals("3000", Phone.member(anna, "scoreText"));
        Phone.press("SELECT");
        assertEquals(5, Phone.getInt("screenState"));
        assertEquals(1, Phone.getInt("currentPlayer"));
    }

    @Test
    public void timeRunningOutCountsAsWrongAndShowsTheAnswerOnce() throws Exception {
        toAnswers();
        // A small timeLeft lets the timer run out on its own, and waitFor blocks until the result
        // state 8 appears.
        Phone.set("timeLeft", new Integer(5));
        Phone.waitFor("screenState", new Integer(8));
        assertEquals(Boolean.TRUE, Phone.get("timedOut"));
        assertEquals(Boolean.FALSE, Phone.get("answerCorrect"));
        assertEquals(0, Phone.getInt("scoreRemaining"));
        Phone.press("SELECT");
        assertEquals(Boolean.TRUE, Phone.get("answerHintShown"));
        assertTrue(((String) Phone.get("currentText")).endsWith(
                ((String[]) Phone.get("answers"))[Phone.getInt("correctAnswer")]));
        Phone.press("SELECT");
        assertEquals(5, Phone.getInt("screenState"));
        assertEquals(1, Phone.getInt("currentPlayer"));
        assertEquals(new Integer(0), Phone.member(((Object[]) Phone.get("players"))[0], "score"));
    }

    @Test
    public void afterTheLastRoundTheFinalResultsEndTheGame() throws Exception {
        // Ten turns end on round number 5, and only turns 0 and 1 are answered right, so player 0
        // keeps the single 3000 from turn 0.
        for (int turn = 0; turn < 10; turn++) {
            toAnswers();
            answer(turn < 2);
            leaveResult();
            if (turn == 0) {
                // A save record exists once a turn is over, and it must be gone after the game
                // ends.
                assertNotNull(Phone.record("savegame"));
            }
        }
        assertEquals(9, Phone.getInt("screenState"));
        assertEquals(5, Phone.getInt("roundNumber"));
        Phone.press("SELECT");
        assertEquals(-1, Phone.getInt("revealIndex"));
        assertEquals("3000", Phone.member(((Object[]) Phone.get("players"))[0], "scoreText"));
        Phone.press("SELECT");
        assertEquals(Boolean.FALSE, Phone.get("inPlay"));
        assertEquals("0", Phone.pages());
        assertNull(Phone.record("savegame"));
        assertEquals(0, ((byte[]) Phone.get("settings"))[3]);
    }

    @Test
    public void everyFifthRoundOfALongerGameShowsTheStandings() throws Exception {
        // With a limit of 10 rounds, round 4 and player 1, this turn finishes round 5. The wrong
        // answer needs two SELECTs, result and hint, before the standings come up.
        Phone.set("roundLimit", new Integer(10));
        Phone.set("roundNumber", new Integer(4));
        Phone.set("currentPlayer", new Integer(1));
        toAnswers();
        answer(false);
        Phone.press("SELECT", 2);
        assertEquals(9, Phone.getInt("screenState"));
        assertEquals("After round 5", Phone.get("roundTitle"));
        Phone.press("SELECT", 2);
        assertEquals(5, Phone.getInt("screenState"));
        assertEquals(0, Phone.getInt("currentPlayer"));
        assertTrue(((Boolean) Phone.get("inPlay")).booleanValue());
    }

    @Test
    public void questionsFollowTheShuffledOrderAndSkipEmptySlots() throws Exception {
        int[] order = (int[]) Phone.get("itemOrder");
        for (int i = 0; i < 12; i++) {
            int position = Phone.getInt("orderPosition");
            Phone.call("pickNextItem", new Class[0], new Object[0]);
            int item = Phone.getInt("currentItem");
            assertTrue(item < 50);
            for (int p = Phone.getInt("orderPosition") + 1; p < position; p++) {
                assertEquals("", Phone.text(104 + order[p] * 5));
            }
            // The picked item has non-empty text at 104 + item * 5.
            assertFalse(Phone.text(104 + item * 5).length() == 0);
            assertEquals(item, order[Phone.getInt("orderPosition")]);
        }
    }

    @Test
    public void choosingTheAnswerBelowScrollsPastTheLinesOfThoseAbove() throws Exception {
        Phone.press("SELECT");
        if (Phone.getInt("screenState") == 10) {
            Phone.press("SELECT");
        }
        String[] answers = (String[]) Phone.get("answers");
        for (int i = 0; i < 4; i++) {
            // The answers are made long before RIGHT shows them, so each one takes several lines
            // and choosing answer 1 has to move pageIndex past 0.
            answers[i] = "an answer long enough to take up a few of the lines in the box";
        }
        Phone.press("RIGHT");
        Phone.press("DOWN");
        assertEquals(1, Phone.getInt("selectedAnswer"));
        assertTrue(Phone.getInt("pageIndex") > 0);
    }
}
