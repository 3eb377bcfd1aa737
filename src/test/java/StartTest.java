import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void startsOnTheSplashAndAnyKeyOpensTheMainMenu() throws Exception {
        Phone.startClean();
        assertEquals(Boolean.TRUE, Phone.get("splashActive"));
        assertEquals("Loading", Phone.text(17));

        Phone.press("5");
        assertEquals(Boolean.FALSE, Phone.get("splashActive"));
        assertEquals("0", Phone.pages());
        int[] rows = (int[]) Phone.get("menuItems");
        short[] table = (short[]) Phone.get("menuData");
        assertEquals(7, Phone.getInt("menuCount"));
        assertEquals("Play", Phone.text(table[203 + rows[0] * 4 + 3]));
        assertEquals("Exit", Phone.text(table[203 + rows[6] * 4 + 3]));
    }
}
