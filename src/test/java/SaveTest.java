/*
 * Saves a round game after its first turn and continues it in a fresh start of S. The players,
 * their scores, the question order and the turn all come back. Finishing the game then removes the
 * savegame record and sets option bytes 3 and 4 of "ropt" back to 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaveTest extends GameTest {
    @Test
    public void aGameSavedInOneRunContinuesInTheNextStart() throws Exception {
        startRoundGame();
        TurnTest.toAnswers();
        TurnTest.answer(true);
        TurnTest.leaveResult();
        // Once a turn is played, settings[3] is 1, which marks that a saved game exists.
        assertEquals(1, ((byte[]) Phone.get("settings"))[3]);
        // The order and position are copied here, to compare with what the next start reads from
        // the savegame.
        int[] order = (int[]) ((int[]) Phone.get("itemOrder")).clone();
        int position = Phone.getInt("orderPosition");

        // the one-shot mark continues the game as the program starts
        Phone.start();
        Phone.press("SELECT");
        Phone.waitFor("inPlay", Boolean.TRUE);
        assertEquals(5, Phone.getInt("screenState"));
        // The turn has passed to player 1, while the round is still 0 of 5.
        assertEquals(1, Phone.getInt("currentPlayer"));
        assertEquals(0, Phone.getInt("roundNumber"));
        assertEquals(5, Phone.getInt("roundLimit"));
        Object[] players = (Object[]) Phone.get("players");
        assertEquals("Anna", Phone.member(players[0], "name"));
        assertEquals(new Integer(3000), Phone.member(players[0], "score"));
        assertEquals("3000", Phone.member(players[0], "scoreText"));
        assertEquals(new Integer(1), Phone.member(players[0], "streak"));
        assertEquals(new Integer(1), Phone.member(players[1], "avatar"));
        assertArrayEquals(order, (int[]) Phone.get("itemOrder"));
        assertEquals(order[Phone.getInt("orderPosition")], Phone.getInt("currentItem"));
        assertEquals(true, Phone.getInt("orderPosition") < position);
        // After the continue, settings[4] reads 0, because the one-shot mark has been used.
        assertEquals(0, ((byte[]) Phone.get("settings"))[4]);

        // the last turn ends the game, which takes the saved game and its marks away
        Phone.set("roundNumber", new Integer(4));
        TurnTest.toAnswers();
        TurnTest.answer(false);
        TurnTest.leaveResult();
        assertEquals(9, Phone.getInt("screenState"));
        assertNull(Phone.record("savegame"));
        assertEquals(0, Phone.record("ropt")[3]);
        assertEquals(0, Phone.record("ropt")[4]);
    }
}
