/*
 * Drives the main menu with the device's keys and checks what each row does. The tests cover
 * cursor movement, going back from a sub-page and the option that is saved to "ropt". They also
 * cover the help and about text pages, erase all with either answer, and exit. The erase test
 * first fills record stores and game state through Phone and the write helper, so that it can
 * check that each one is put back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameTest {
    @Test
    public void cursorWrapsAtTheEndsAndSkipsRowsThatAreOnlyShown() throws Exception {
        Phone.press("UP");
        // UP from row 0 wraps round to the last of the seven rows.
        assertEquals(6, Phone.getInt("cursor"));
        Phone.press("DOWN");
        assertEquals(0, Phone.getInt("cursor"));
        // action 19 (Scores) is row 1; state 1 lists it but the cursor passes it
        ((short[]) Phone.get("dataTable"))[203 + 19 * 4 + 2] = 1;
        Phone.press("DOWN");
        assertEquals(2, Phone.getInt("cursor"));
    }

    @Test
    public void backGoesUpOnePageWithTheCursorWhereItWas() throws Exception {
        // Row 2 opens page 5; SOFT2 pops it and the cursor returns to row 2.
        Phone.press("DOWN", 2);
        Phone.press("SELECT");
        assertEquals("0 5", Phone.pages());
        Phone.press("SOFT2");
        assertEquals("0", Phone.pages());
        assertEquals(2, Phone.getInt("cursor"));
    }

    @Test
    public void optionIsWrittenAndReadAtTheNextStart() throws Exception {
        Phone.press("DOWN", 2);
        Phone.press("SELECT");
        // The first row of page 5 flips option 0, which is in record 1 of "ropt" at once and comes
        // back into settings at the next start.
        Phone.press("SELECT");
        assertEquals(1, Phone.record("ropt")[0]);
        Phone.start();
        assertEquals(1, ((byte[]) Phone.get("settings"))[0]);
    }

    @Test
    public void helpScrollsByTheKeysWhileThereIsMore() throws Exception {
        Phone.press("DOWN", 3);
        Phone.press("SELECT");
        assertEquals("0 4", Phone.pages());
        assertEquals(1, Phone.getInt("menuType"));
        assertEquals(Phone.text(76), Phone.get("currentText"));
        // scrollStopCount - 1 is the last page of the help text; more than 0 means the text runs
        // past one screen, so DOWN has a page to move to.
        int last = Phone.getInt("scrollStopCount") - 1;
        assertTrue(last > 0);
        Phone.press("DOWN");
        assertEquals(1, Phone.getInt("pageIndex"));
        // topLine moves over later passes of the worker, so the test waits for it rather than
        // reading it at once.
        Phone.waitFor("topLine", new Integer(1));
        Phone.press("UP");
        Phone.waitFor("topLine", new Integer(0));
        assertEquals(0, Phone.getInt("scrollPos"));
    }

    @Test
    public void aboutAddsItsFootnote() throws Exception {
        Phone.press("DOWN", 4);
        Phone.press("SELECT");
        assertEquals("0 3", Phone.pages());
        // The about page shows text 77, a blank line, then text 64.
        assertEquals(Phone.text(77) + "\n\n" + Phone.text(64), Phone.get("currentText"));
    }

    @Test
    public void eraseAllYesPutsTablesNamesAndOptionsBack() throws Exception {
        byte[] settings = (byte[]) Phone.get("settings");
        settings[1] = 7;
        settings[3] = 1;
        write("savegame", new byte[] {1});
        write("trophies", new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        ((String[]) Phone.get("playerNames"))[0] = "Zoe";
        // loadRecords(1) makes mode 1's table the loaded one, and its changed top entry is saved,
        // so erase all has a stored table to put back to 20000.
        Phone.call("loadRecords", new Class[] {int.class}, new Object[] {new Integer(1)});
        ((int[]) Phone.get("recordValues"))[0] = 99999;
        Phone.call("saveRecords", new Class[0], new Object[0]);

        // UP twice from row 0 wraps past Exit to row 5, erase all.
        Phone.press("UP", 2);
        Phone.press("SELECT");
        assertEquals(Boolean.TRUE, Phone.get("confirmActive"));
        Phone.press("SELECT");

        assertEquals(Boolean.FALSE, Phone.get("confirmActive"));
        assertNull(Phone.record("savegame"));
        assertNull(Phone.record("trophies"));
        assertNull(Phone.record("names"));
        assertEquals("Anna", ((String[]) Phone.get("playerNames"))[0]);
        // After erase all, every byte of the five in "ropt" is 0, including settings 1 and 3 set
        // above.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, Phone.record("ropt"));
        // the table of the mode last loaded is the one a finished game adds to
        assertEquals(1, Phone.getInt("scoreType"));
        assertEquals(20000, ((int[]) Phone.get("recordValues"))[0]);
    }

    @Test
    public void eraseAllNoChangesNothing() throws Exception {
        write("savegame", new byte[] {1});
        ((byte[]) Phone.get("settings"))[3] = 1;
        Phone.press("UP", 2);
        Phone.press("SELECT");
        // SOFT2 answers the confirm box with no.
        Phone.press("SOFT2");
        assertEquals(Boolean.FALSE, Phone.get("confirmActive"));
        assertArrayEquals(new byte[] {1}, Phone.record("savegame"));
        assertEquals(1, ((byte[]) Phone.get("settings"))[3]);
        assertEquals("0", Phone.pages());
    }

    @Test
    public void exitStopsTheWorkerSavesOptionsAndEndsTheMidlet() throws Exception {
        ((byte[]) Phone.get("settings"))[0] = 1;
        // SOFT2 on the main menu asks whether to exit, and SELECT answers yes.
        Phone.press("SOFT2");
        assertEquals(Boolean.TRUE, Phone.get("confirmActive"));
        Phone.press("SELECT");
        // The sleep gives the worker time to end, after which its thread field is null.
        Thread.sleep(200);
        assertNull(Phone.get("thread"));
        assertEquals(1, Phone.record("ropt")[0]);
        assertFalse(Phone.running());
    }

    /**
     * After startClean the store is new, so the added record is record 1, the one Phone.record
     * reads.
     */
    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
