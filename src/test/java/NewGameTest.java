/*
 * Walks the new-game pages from the main menu: mode, player count, then the names page, where a
 * name can be typed with the number keys or stepped through the default names. Starting from there
 * builds the players from those choices. The names are written to the "names" store, which the
 * next start reads back. The other two tests check that an empty entry keeps the old name, and
 * that stepping a player's picture after typing keeps the typed name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class NewGameTest extends GameTest {
    @Test
    public void modeCountTypedAndSteppedNamesStartTheGame() throws Exception {
        Phone.press("SELECT");
        assertEquals("0 7", Phone.pages());
        Phone.press("DOWN");
        // Mode row 1 is the ten-round game, gameMode 1.
        Phone.press("SELECT");
        assertEquals("0 7 12", Phone.pages());
        Phone.press("DOWN");
        // Count row 1 gives three players.
        Phone.press("SELECT");
        assertEquals("0 7 12 13", Phone.pages());

        // player 1 types "Bo": 2 twice is b, the right key ends it, 6 three times is o
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertEquals(Boolean.TRUE, Phone.get("textInputActive"));
        // Each SOFT2 removes one letter, so four presses empty "Anna" before typing.
        for (int i = 0; i < 4; i++) {
            Phone.press("SOFT2");
        }
        Phone.press("2", 2);
        Phone.press("RIGHT");
        Phone.press("6", 3);
        Phone.press("SELECT");
        // player 3 steps from Clara to David
        Phone.press("DOWN", 2);
        Phone.press("RIGHT");
        String[] names = (String[]) Phone.get("playerNames");
        assertEquals("Bo", names[0]);
        assertEquals("David", names[2]);

        // UP three times from row 3 returns to the start row.
        Phone.press("UP", 3);
        Phone.press("SELECT");
        Phone.waitFor("inPlay", Boolean.TRUE);
        assertEquals(1, Phone.getInt("gameMode"));
        assertEquals(3, Phone.getInt("playerCount"));
        assertEquals(10, Phone.getInt("roundLimit"));
        assertEquals(5, Phone.getInt("screenState"));
        assertEquals(0, Phone.getInt("currentPlayer"));
        Object[] players = (Object[]) Phone.get("players");
        assertEquals("Bo", Phone.member(players[0], "name"));
        assertEquals("Ben", Phone.member(players[1], "name"));
        assertEquals("David", Phone.member(players[2], "name"));
        // The avatar is the default-name index that RIGHT stepped to.
        assertEquals(new Integer(3), Phone.member(players[2], "avatar"));
        assertEquals(new Integer(0), Phone.member(players[0], "score"));

        // The record opens with an int, 0 here, before the first name in UTF form.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("names")));
        assertEquals(0, in.readInt());
        assertEquals("Bo", in.readUTF());
        // The restart reads that record back, bringing both the typed name and David's index 3.
        Phone.start();
        assertEquals("Bo", ((String[]) Phone.get("playerNames"))[0]);
        assertEquals(3, ((int[]) Phone.get("defaultNameIndex"))[2]);
    }

    @Test
    public void anEmptyEntryKeepsTheOldName() throws Exception {
        Phone.press("SELECT");
        Phone.press("UP");
        Phone.press("SELECT");
        assertEquals("0 7 13", Phone.pages());
        // Survival has one name row, row 1.
        Phone.press("DOWN");
        Phone.press("SELECT");
        // The fifth SOFT2 presses on an already empty entry, which stays empty.
        for (int i = 0; i < 5; i++) {
            Phone.press("SOFT2");
        }
        assertEquals("", Phone.get("inputText"));
        Phone.press("SELECT");
        assertEquals("Anna", ((String[]) Phone.get("playerNames"))[0]);
        // SOFT2 leaves the names page for the modes page, and the names store has been written by
        // then.
        Phone.press("SOFT2");
        assertEquals("0 7", Phone.pages());
        assertNotNull(Phone.record("names"));
    }

    @Test
    public void aTypedNameStaysWhenItsPictureIsStepped() throws Exception {
        Phone.press("SELECT");
        Phone.press("UP");
        Phone.press("SELECT");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.press("SOFT2", 4);
        Phone.press("2", 2);
        Phone.press("SELECT");
        // RIGHT steps the index from 0 to 1, but the typed "B" stays the name.
        Phone.press("RIGHT");
        assertEquals(1, ((int[]) Phone.get("defaultNameIndex"))[0]);
        assertEquals("B", ((String[]) Phone.get("playerNames"))[0]);
    }
}
