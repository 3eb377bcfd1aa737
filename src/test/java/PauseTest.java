/*
 * Pauses a running round game in two ways, then checks what comes back. In the first way the back
 * key is pressed during a question; in the second the canvas is hidden and shown again. setUp
 * starts a two-player round game and presses SELECT twice to reach screenState 6. The first test
 * compares the question text and its position there with what the resume brings back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTest {
    @Before
    public void setUp() throws Exception {
        startRoundGame();
        Phone.press("SELECT", 2);
        assertEquals(6, Phone.getInt("screenState"));
    }

    @Test
    public void backDuringAQuestionPausesAndResumeGoesOnWithIt() throws Exception {
        String question = (String) Phone.get("currentText");
        int textY = Phone.getInt("textY");
        Phone.press("SOFT2");
        // The in-game menu is page 2, alone on the stack, and play stops while it shows.
        assertEquals("2", Phone.pages());
        assertEquals(Boolean.FALSE, Phone.get("inPlay"));
        // erase all is hidden in the in-game menu
        int[] rows = (int[]) Phone.get("menuItems");
        for (int i = 0; i < Phone.getInt("rowCount"); i++) {
            assertFalse(rows[i] == 7);
        }
        // Row 2 of the in-game menu opens the help page 4; after SOFT2 goes back, row 0 resumes.
        Phone.press("DOWN", 2);
        Phone.press("SELECT");
        assertEquals("2 4", Phone.pages());
        Phone.press("SOFT2");
        Phone.press("UP", 2);
        Phone.press("SELECT");
        assertEquals(Boolean.TRUE, Phone.get("inPlay"));
        assertEquals(6, Phone.getInt("screenState"));
        assertEquals(question, Phone.get("currentText"));
        assertEquals(textY, Phone.getInt("textY"));
        assertEquals(-1, Phone.getInt("boxFlags"));

        // the menu ends the game
        Phone.press("SOFT2");
        // Row 3 ends the game once SELECT is pressed a second time, leaving only the main menu and
        // gameStarted false.
        Phone.press("DOWN", 3);
        Phone.press("SELECT");
        Phone.press("SELECT");
        assertEquals("0", Phone.pages());
        assertEquals(Boolean.FALSE, Phone.get("gameStarted"));
    }

    @Test
    public void hidingTheCanvasDuringPlayBringsItBackPaused() throws Exception {
        // hideNotify is called on the shown canvas directly, as the phone would call it.
        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        canvas.getClass().getMethod("hideNotify", new Class[0]).invoke(canvas, new Object[0]);
        assertEquals(Boolean.TRUE, Phone.get("hidden"));
        // The first sleep lets a pass already under way finish; after that, clockTicks stands
        // still for 300 ms while hidden.
        Thread.sleep(150);
        int passes = Phone.getInt("clockTicks");
        Thread.sleep(300);
        assertEquals(passes, Phone.getInt("clockTicks"));
        // a key held while hidden is forgotten when the canvas shows again
        canvas.getClass().getMethod("keyPressed", new Class[] {int.class}).invoke(canvas,
                new Object[] {new Integer(-60)});
        canvas.getClass().getMethod("showNotify", new Class[0]).invoke(canvas, new Object[0]);
        // The passes give the worker time to run after showNotify, so its state can be read.
        Phone.passes(3);
        assertEquals(Boolean.FALSE, Phone.get("hidden"));
        assertFalse(((boolean[]) Phone.get("keyStates"))[3]);
        // Showing the canvas again opens the in-game menu with the cursor on row 0 instead of
        // going straight back to play.
        assertEquals("2", Phone.pages());
        assertEquals(Boolean.FALSE, Phone.get("inPlay"));
        assertEquals(0, Phone.getInt("cursor"));

        // pauseApp and startApp of the MIDlet set and clear hidden as well.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Boolean.TRUE, Phone.get("hidden"));
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(Boolean.FALSE, Phone.get("hidden"));
    }
}
