/*
 * Checks the start of S without GameTest's setup. The splash stays until any key, and then the
 * main menu lists its seven rows. loadImage decodes a hand-built record of four bytes a pixel into
 * an image of the right colours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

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
        short[] table = (short[]) Phone.get("dataTable");
        assertEquals(7, Phone.getInt("rowCount"));
        // A row's label is the short at offset 3 of its action's four-short entry from 203 in
        // dataTable, taken as an index into texts.
        assertEquals("Play", Phone.text(table[203 + rows[0] * 4 + 3]));
        assertEquals("Exit", Phone.text(table[203 + rows[6] * 4 + 3]));
    }

    @Test
    public void anImageOfFourBytesAPixelKeepsItsColours() throws Exception {
        Phone.startClean();
        // 2 x 1 pixels, palette byte 255: an opaque pixel and a clear one, then no copies
        byte[] record = {0, 2, 0, 1, (byte) 255, (byte) 255, 0x11, 0x22, 0x33, 0, 0, 0, 0, 0};
        // loadImage reads from the static dataIn stream, so the record is put there first.
        Phone.set("dataIn", new DataInputStream(new ByteArrayInputStream(record)));
        Object[] frames = (Object[]) Phone.get("frameImages");
        // The slot is cleared, so the image found there afterwards is the one this call made.
        frames[50] = null;
        Phone.call("loadImage", new Class[] {int.class}, new Object[] {new Integer(50)});
        int[] pixels = new int[2];
        ((Image) frames[50]).getRGB(pixels, 0, 2, 0, 0, 2, 1);
        // The first pixel's bytes 255, 0x11, 0x22, 0x33 give 0xff112233; the clear pixel's four
        // zeros give 0.
        assertArrayEquals(new int[] {0xff112233, 0}, pixels);
    }
}
