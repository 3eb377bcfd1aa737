/*
 * Plays survival until its lives run out. A right answer adds one to the tally in settings[1], and
 * each wrong answer takes one of the three lives. After the third wrong answer, leaving the result
 * ends the game on the game-over screen. The tally is saved in "ropt" and grows again in a game
 * after a restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SurvivalTest extends GameTest {
    @Test
    public void livesRunOutAndTheGameEndsWithTheTallyKept() throws Exception {
        startSurvival();
        assertEquals(3, Phone.getInt("gameMode"));
        assertEquals(1, Phone.getInt("playerCount"));
        Object player = ((Object[]) Phone.get("players"))[0];

        TurnTest.toAnswers();
        TurnTest.answer(true);
        assertEquals(1, ((byte[]) Phone.get("settings"))[1]);
        // The lives left after each wrong answer go 2, 1, 0.
        for (int lives = 2; lives >= 0; lives--) {
            TurnTest.leaveResult();
            assertEquals(5, Phone.getInt("screenState"));
            TurnTest.toAnswers();
            TurnTest.answer(false);
            assertEquals(new Integer(lives), Phone.member(player, "lives"));
        }
        assertEquals(3, Phone.getInt("roundNumber"));
        TurnTest.leaveResult();
        assertEquals(9, Phone.getInt("screenState"));
        assertEquals(Boolean.TRUE, Phone.get("gameOverShown"));
        // Three presses of SELECT leave the end screens for the main menu.
        Phone.press("SELECT", 3);
        assertEquals("0", Phone.pages());
        assertEquals(1, Phone.record("ropt")[1]);

        // the tally goes on in the next game, and after a new start of the program
        Phone.start();
        // SELECT passes the splash of the new start.
        Phone.press("SELECT");
        startSurvival();
        TurnTest.toAnswers();
        TurnTest.answer(true);
        assertEquals(2, ((byte[]) Phone.get("settings"))[1]);
    }
}
