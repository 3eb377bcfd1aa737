import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/** Each test starts S with no record stores and passes the splash to the main menu. */
public abstract class GameTest {
    @Before
    public void startAtTheMainMenu() throws Exception {
        Phone.startClean();
        Phone.press("SELECT");
    }

    @After
    public void stopTheGame() throws Exception {
        Phone.stop();
    }

    /** From the main menu: Play, 5 rounds, 2 players, start with the default names. */
    static void startRoundGame() throws Exception {
        Phone.press("SELECT", 3);
        Phone.press("SELECT");
        Phone.waitFor("screenState", new Integer(5));
    }

    /** From the main menu: Play, survival, start with the one default name. */
    static void startSurvival() throws Exception {
        Phone.press("SELECT");
        Phone.press("UP");
        Phone.press("SELECT");
        assertEquals("0 7 13", Phone.pages());
        Phone.press("SELECT");
        Phone.waitFor("screenState", new Integer(5));
    }
}
