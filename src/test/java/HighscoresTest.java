/*
 * Checks the highscore tables as the running game fills and shows them. A round game that ends
 * after Ben's right answer puts his score into the table of mode 0. A restart keeps that table,
 * and the Highscores page reads it back as text. On that page the left and right keys step through
 * the four modes' tables, and each mode's empty table has its own top score. Each test starts at
 * the main menu that GameTest's setup reaches, and openHighscores walks Scores, then Highscores
 * from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighscoresTest extends GameTest {
    /** Main menu, Scores, Highscores. */
    static void openHighscores() throws Exception {
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.press("SELECT");
        // Page 0 is the main menu, 11 is Scores and 8 is Highscores.
        assertEquals("0 11 8", Phone.pages());
    }

    @Test
    public void aFinishedGamesScoreGoesIntoItsModesTable() throws Exception {
        startRoundGame();
        // the last turn of the game: Ben answers right
        Phone.set("roundNumber", new Integer(4));
        Phone.set("currentPlayer", new Integer(1));
        TurnTest.toAnswers();
        TurnTest.answer(true);
        TurnTest.leaveResult();
        assertEquals(9, Phone.getInt("screenState"));
        int[] table = (int[]) Phone.get("recordValues");
        String[] names = (String[]) Phone.get("recordNames");
        // a tie goes below the entry already there, and the entries after it move down
        assertEquals("---", names[7]);
        assertEquals(3000, table[8]);
        assertEquals("Ben", names[8]);
        // recordValues[10 + i] holds the number drawn before row i, so Ben's row 8 reads "9. Ben"
        // and the moved row 9 gets 10.
        assertEquals(9, table[18]);
        assertEquals(2000, table[9]);
        assertEquals(10, table[19]);
        Phone.press("SELECT", 2);

        // The restart keeps the record stores, so the page below shows the table as the ended game
        // saved it.
        Phone.start();
        Phone.press("SELECT");
        openHighscores();
        assertEquals(0, Phone.getInt("gameMode"));
        assertTrue(((String) Phone.get("currentText")).indexOf("9. Ben\u00153000") >= 0);
    }

    @Test
    public void leftAndRightStepThroughTheFourModes() throws Exception {
        openHighscores();
        assertTrue(((String) Phone.get("currentText")).indexOf("1. ---\u001510000") >= 0);
        Phone.press("RIGHT");
        assertEquals(1, Phone.getInt("gameMode"));
        assertTrue(((String) Phone.get("currentText")).indexOf("1. ---\u001520000") >= 0);
        // From mode 1, two presses of LEFT pass mode 0 and wrap round to mode 3.
        Phone.press("LEFT", 2);
        assertEquals(3, Phone.getInt("gameMode"));
        assertTrue(((String) Phone.get("currentText")).indexOf("1. ---\u001540000") >= 0);
        Phone.press("SOFT2");
        assertEquals("0 11", Phone.pages());
    }
}
