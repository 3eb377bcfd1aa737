/*
 * Checks trophy 1, which a survival answer at full points earns. After the answer it shows in a
 * box at screenState 8, and it is stored as byte 1 of the "trophies" record. After a restart it is
 * listed on the Trophies page, where the left and right keys step through the trophies. In a round
 * game the same full-point answer leaves the trophy unearned and the store unwritten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrophiesTest extends GameTest {
    @Test
    public void aTrophyEarnedInPlayShowsInABoxAndThenOnTheTrophiesPage() throws Exception {
        startSurvival();
        TurnTest.toAnswers();
        // answered at once: the full 3000 points
        TurnTest.answer(true);
        // SELECT leaves the result for the trophy box, and the next SELECT goes on to the next
        // question, state 5.
        Phone.press("SELECT");
        assertEquals(8, Phone.getInt("screenState"));
        assertEquals(Boolean.TRUE, Phone.get("showingTrophy"));
        assertEquals(1, Phone.getInt("pendingTrophy"));
        assertTrue(((String) Phone.get("currentText")).indexOf(Phone.text(25)) >= 0);
        assertEquals(1, Phone.record("trophies")[1]);
        Phone.press("SELECT");
        assertEquals(5, Phone.getInt("screenState"));
        // end the game from the in-game menu, so the next start does not continue it
        Phone.press("SOFT2");
        Phone.press("DOWN", 3);
        Phone.press("SELECT");
        Phone.press("SELECT");
        assertEquals("0", Phone.pages());

        Phone.start();
        Phone.press("SELECT");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.press("DOWN");
        Phone.press("SELECT");
        // On the Scores page, row 1 opens the Trophies page 9.
        assertEquals("0 11 9", Phone.pages());
        assertTrue(((String) Phone.get("currentText")).endsWith(Phone.text(34)));
        Phone.press("RIGHT");
        assertEquals(1, Phone.getInt("trophyIndex"));
        assertEquals("\u00193001:\n" + Phone.text(45), Phone.get("currentText"));
        // Two presses of LEFT from trophy 1 pass 0 and wrap round to the last of the ten trophies,
        // 9.
        Phone.press("LEFT", 2);
        assertEquals(9, Phone.getInt("trophyIndex"));
    }

    @Test
    public void onlySurvivalAwardsTheFullPointsTrophy() throws Exception {
        startRoundGame();
        TurnTest.toAnswers();
        TurnTest.answer(true);
        // The score is the same full 3000 as in survival, but trophy 1 stays unearned.
        assertEquals(new Integer(3000), Phone.member(((Object[]) Phone.get("players"))[0], "score"));
        Phone.press("SELECT");
        assertEquals(5, Phone.getInt("screenState"));
        assertFalse(((boolean[]) Phone.get("trophies"))[1]);
        assertNull(Phone.record("trophies"));
    }
}
