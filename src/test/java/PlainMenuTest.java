/*
 * Starts the game with friends and online turned off during the splash, then checks the
 * non-scrolling menu: row 1 opens screen 2, row 3 screen 3, Back returns to 0, and row 4 ends the
 * MIDlet.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * A distribution with neither friends nor online: the plain menu of five entries.
 */
class PlainMenuTest {
    @Test
    void fiveEntriesEachRunTheirJob() {
        // Phone.start(Runnable) always launches, so the settings change before this run builds its
        // menus.
        Phone.start(() -> {
            Settings.friendsEnabled = false;
            Settings.onlineEnabled = false;
            Settings.onlineMode = 0;
        });
        assertFalse(Settings.scrollMenu);
        Phone.tap(MenuTest.row(1));
        assertEquals(2, FarmCanvas.screenMode, "options");
        Phone.tap(FarmCanvas.backRect);
        Phone.tap(MenuTest.row(3));
        assertEquals(3, FarmCanvas.screenMode, "help");
        Phone.tap(FarmCanvas.backRect);
        assertEquals(0, FarmCanvas.screenMode);
        Phone.tap(MenuTest.row(4));
        // The game has ended once the emulator's current MIDlet is no longer its instance.
        Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != gameMIDlet.instance);
    }
}
