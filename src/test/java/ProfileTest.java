/*
 * Ordered tests share one game started with the German locale, so the profile list carries from
 * test to test. The first checks the single default profile and German text, the second types a
 * new name on the on-screen keyboard, and the third renames, switches, reloads from the record
 * stores and deletes down to one profile.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * First start on a German phone, then the profiles screen: new, rename, switch, delete, and what
 * the record stores keep.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProfileTest {
    @BeforeAll
    static void start() {
        // Set before Phone.start, which does nothing if this JVM already runs the game.
        System.setProperty("microedition.locale", "de-DE");
        Phone.start();
    }

    /** Key k of the on-screen keyboard. */
    static void key(int k) {
        // Sprites.positions gives the keyboard's key rectangles, and key k is tapped in its
        // middle.
        Phone.tap(Sprites.positions(FarmCanvas.keyboardSprite, 0, 50, 125)[k]);
    }

    static void openProfiles() {
        MenuTest.menu(1, 3);
        Phone.tap(MenuTest.row(4));
        assertEquals(10, FarmCanvas.screenMode);
    }

    @Test
    @Order(1)
    void firstStartMakesOneProfileInTheLocalesLanguage() {
        assertEquals(1, FarmCanvas.plots.length);
        assertEquals(1, FarmCanvas.saveBytes[2]);
        assertEquals("Beenden", Settings.get("T1"));
    }

    @Test
    @Order(2)
    void newProfileFromTheKeyboard() {
        openProfiles();
        Phone.tap(518, 70);
        assertTrue(FarmCanvas.editingName);
        for (int i = 0; i < 6; i++) {
            // Key 26 removes one letter, as the rename shows (ANNA to ANN); six presses clear the
            // field so the empty confirm can be tried.
            key(26);
        }
        key(27);
        assertTrue(FarmCanvas.editingName, "an empty name cannot be confirmed");
        // Keys 0, 13, 13, 0 spell ANNA, as the name check shows; key 28 is pressed before
        // confirming, and the avatar is then expected to be 1.
        key(0);
        key(13);
        key(13);
        key(0);
        key(28);
        key(27);
        assertFalse(FarmCanvas.editingName);
        assertEquals(2, FarmCanvas.plots.length);
        assertEquals(1, FarmCanvas.currentPlot);
        assertEquals("ANNA", FarmCanvas.plots[1].name);
        assertEquals(1, FarmCanvas.plots[1].avatar);
        ByteStream record = new ByteStream(FarmCanvas.readRecord(FarmCanvas.plots[1].storeName));
        // The record starts with one byte array; the second, 48 zero bytes, stands for no plot
        // played.
        record.readBytes();
        assertArrayEquals(new byte[48], record.readBytes(), "a new profile starts with no plot played");
    }

    @Test
    @Order(3)
    void renameSwitchAndDelete() {
        Phone.tap(518, 155);
        key(26);
        key(27);
        assertEquals("ANN", FarmCanvas.plots[1].name);

        // Test 1 pairs save byte 2 = 1 with German; setting it to 0 and saving makes profile 1
        // English, which shows after switching to it.
        FarmCanvas.saveBytes[2] = 0;
        FarmCanvas.saveProgress();
        Phone.tap(50, 50);
        assertEquals(0, FarmCanvas.currentPlot);
        assertEquals("Beenden", Settings.get("T1"));
        Phone.tap(50, 170);
        assertEquals(1, FarmCanvas.currentPlot);
        assertEquals("Exit", Settings.get("T1"), "the switched-to profile's language applies");

        // Reloading must bring back both profiles and keep profile 1 current.
        Plot.loadAll();
        assertEquals(2, FarmCanvas.plots.length, "the list comes back from its record store");
        assertEquals("ANN", FarmCanvas.plots[1].name);
        assertEquals(1, FarmCanvas.currentPlot);

        Phone.tap(518, 240);
        // Confirms the delete in the dialog box; profile 1 goes and the default PLAYER stays.
        Phone.tap(210 + 27, 210 + 15);
        assertEquals(1, FarmCanvas.plots.length);
        assertEquals("PLAYER", FarmCanvas.plots[0].name);
        Phone.tap(518, 240);
        // -1 means no delete is pending: with one profile left, the delete tap is ignored.
        assertEquals(-1, Phone.field(FarmCanvas.class, Phone.canvas, "deletePending"), "the last one stays");
    }
}
