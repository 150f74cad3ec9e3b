/*
 * Drives the main menu and its screens on the emulated phone, in a fixed order on one shared
 * canvas. start collects every text the emulator passes to its message listener into links, which
 * is how a link opened from help is seen. menu is also used by FarmTest and MatchTest: it waits
 * for the main menu, scrolls it back to the top, steps it down and then taps a row.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The main menu with the shipped settings (friends and online on: the scrolling menu), options,
 * help, soft keys, pause, orientation and exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    static final Vector<String> links = new Vector<>();

    @BeforeAll
    static void start() {
        Message.addListener((level, title, text, e) -> links.add(text));
        Phone.start();
    }

    static int[] row(int i) {
        // Row rectangles of the menu sprite; while the menu scrolls, row 0 scrolls up, row 4
        // scrolls down and rows 1 to 3 show entries.
        return Sprites.positions(FarmCanvas.spriteIds[0], 2, 0, 0)[i];
    }

    /** Scrolls the menu to the top, then down by steps, and taps row r. */
    static void menu(int steps, int r) {
        // viewMode 0 or 7 with screenMode 0 means the main menu is showing.
        Phone.waitFor(() -> FarmCanvas.screenMode == 0 && (Phone.canvas.viewMode == 0 || Phone.canvas.viewMode == 7));
        while (Settings.menuScroll > 0) {
            Phone.tap(row(0));
        }
        for (int i = 0; i < steps; i++) {
            Phone.tap(row(4));
        }
        // Row r runs entry steps + r - 1: menu(4, 1) runs entry 4, help, and menu(0, 1) runs entry
        // 0.
        Phone.tap(row(r));
    }

    @Test
    @Order(1)
    void startShowsScrollingMenuOfSeven() {
        assertEquals(0, FarmCanvas.screenMode);
        assertTrue(Settings.scrollMenu);
        assertEquals(7, FarmCanvas.menuTexts.length);
        Phone.tap(row(0));
        assertEquals(0, Settings.menuScroll, "no scrolling above the first entry");
        for (int i = 0; i < 6; i++) {
            Phone.tap(row(4));
        }
        // Seven entries with three showing, so the scroll stops at 7 - 3 = 4.
        assertEquals(4, Settings.menuScroll, "stops with the last three entries showing");
        Phone.tap(row(1));
        assertEquals(3, FarmCanvas.screenMode, "row 1 runs menuActions[4]: help");
        Phone.tap(FarmCanvas.backRect);
        assertEquals(0, FarmCanvas.screenMode);
    }

    @Test
    @Order(2)
    void optionsToggleMusicVibrationAndLanguage() {
        menu(1, 3);
        assertEquals(2, FarmCanvas.screenMode);
        // In the options, row 1 switches music, row 2 vibration, row 3 an option that stays at -1,
        // and row 0 opens the language list.
        Phone.tap(row(1));
        assertEquals(1, FarmCanvas.saveBytes[0]);
        assertTrue(SoundPlayer.musicOn);
        assertEquals(0, FarmCanvas.currentMusic, "menu music plays");
        assertTrue(FarmCanvas.musicLooping);
        Phone.tap(row(2));
        assertTrue(SoundPlayer.vibraOn);
        Phone.tap(row(3));
        assertEquals(-1, FarmCanvas.saveBytes[3], "the option is not available, so it stays");

        Phone.tap(row(0));
        assertTrue(FarmCanvas.languageListOpen);
        // The list entry at y 210 makes T1 read "Beenden" and saves 1 in byte 2; the one at y 175
        // makes it "Exit" again.
        Phone.tap(new int[]{245, 210, 150, 30});
        assertFalse(FarmCanvas.languageListOpen);
        assertEquals("Beenden", Settings.get("T1"));
        // Byte 2 of the first byte array in the profile's record holds the language.
        byte[] saved = new ByteStream(FarmCanvas.readRecord(FarmCanvas.plots[0].storeName)).readBytes();
        assertEquals(1, saved[2], "the choice is saved");
        Phone.tap(row(0));
        Phone.tap(new int[]{245, 175, 150, 30});
        assertEquals("Exit", Settings.get("T1"));

        Phone.tap(FarmCanvas.backRect);
        assertEquals(0, FarmCanvas.screenMode);
    }

    static void softKey(int key) {
        Phone.canvas.keyPressed(key);
        Phone.sleep(300);
    }

    /**
     * A soft key taps the screen's Back or Next button: where there is none, nothing changes.
     */
    @Test
    @Order(3)
    void softKeysActAsBackAndNext() {
        int left = Phone.canvas.leftSoftKey;
        int right = Phone.canvas.rightSoftKey;
        byte language = FarmCanvas.saveBytes[2];
        int scroll = Settings.menuScroll;
        softKey(left);
        softKey(right);
        assertEquals(0, FarmCanvas.screenMode, "the main menu has neither");
        assertEquals(scroll, Settings.menuScroll);
        menu(1, 3);
        // In the options the left soft key changes nothing, neither in memory nor in the stored
        // record.
        softKey(left);
        assertEquals(2, FarmCanvas.screenMode, "Options has no Next");
        assertEquals(language, FarmCanvas.saveBytes[2]);
        assertEquals(language, new ByteStream(FarmCanvas.readRecord(FarmCanvas.plots[0].storeName)).readBytes()[2]);
        // Row 4 then (50, 50) opens the profile menu; the two taps after the checks close it and
        // return to the options.
        Phone.tap(row(4));
        Phone.tap(50, 50);
        assertTrue((Boolean) Phone.field(FarmCanvas.class, null, "profileMenuOpen"));
        softKey(left);
        softKey(right);
        assertTrue((Boolean) Phone.field(FarmCanvas.class, null, "profileMenuOpen"), "the profile menu has neither");
        assertEquals(language, FarmCanvas.saveBytes[2]);
        Phone.tap(new int[]{225, 277, 190, 30});
        Phone.tap(0, 300);
        assertEquals(2, FarmCanvas.screenMode);
        softKey(right);
        assertEquals(0, FarmCanvas.screenMode, "right soft key: Back");
        menu(4, 1);
        assertEquals(3, FarmCanvas.screenMode);
        links.clear();
        // The link arrives through the listener, so the test waits for it instead of sleeping.
        Phone.canvas.keyPressed(left);
        Phone.waitFor(() -> !links.isEmpty());
        assertTrue(links.get(0).endsWith(Settings.get("SEURL")), "left soft key: Next, the help's extra link");
        softKey(right);
        assertEquals(0, FarmCanvas.screenMode);
    }

    @Test
    @Order(4)
    void hidingStopsMusicAndShowingRestartsIt() {
        assertTrue(SoundPlayer.musicOn);
        Phone.canvas.hideNotify();
        assertTrue((Boolean) Phone.field(FarmCanvas.class, null, "hidden"));
        Phone.canvas.showNotify();
        // resumePending stays set until the canvas has handled the show, after which the menu
        // music loops again.
        assertTrue(Phone.canvas.resumePending);
        Phone.waitFor(() -> !Phone.canvas.resumePending);
        assertEquals(0, FarmCanvas.currentMusic);
        assertTrue(FarmCanvas.musicLooping);
    }

    @Test
    @Order(5)
    void portraitShowsNoFlipUntilLandscape() {
        // A portrait size flips the view and stops viewTick; going back to 640 by 360 makes it run
        // again.
        Phone.canvas.sizeChanged(360, 640);
        assertTrue(FarmCanvas.flipped);
        Phone.waitFor(() -> Phone.field(FarmCanvas.class, null, "noFlipImage") != null);
        int tick = FarmCanvas.viewTick;
        Phone.sleep(300);
        assertEquals(tick, FarmCanvas.viewTick, "the game stands still");
        Phone.canvas.sizeChanged(640, 360);
        assertFalse(FarmCanvas.flipped);
        Phone.waitFor(() -> FarmCanvas.viewTick > tick);
        assertEquals(640, FarmCanvas.screenWidth);
    }

    @Test
    @Order(6)
    void drawTextWrapsAtTheWidth() {
        Image image = Image.createImage(640, 360);
        String text = "one two three four five six seven eight";
        // The width fits "one two three", so the eight words take three or four lines; at a width
        // of 1, "abcde" breaks into five lines.
        int width = FarmCanvas.fonts[1].width("one two three");
        assertEquals(1, Sprites.drawText(image.getGraphics(), "one", 1, 0, 0, 20, width, 0));
        int lines = Sprites.drawText(image.getGraphics(), text, 1, 0, 0, 20, width, 0);
        assertTrue(lines >= 3 && lines <= 4, "" + lines);
        assertEquals(5, Sprites.drawText(image.getGraphics(), "abcde", 1, 0, 0, 20, 1, 0), "a word too long breaks");
    }

    @Test
    @Order(9)
    void exitSavesAndEnds() {
        FarmCanvas.coins = 77;
        // Entry 6, the last one, exits.
        menu(4, 3);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != gameMIDlet.instance);
        ByteStream record = new ByteStream(FarmCanvas.readRecord(FarmCanvas.plots[0].storeName));
        // The record holds six byte arrays, with an int array after the second, and then the coins
        // as an int.
        for (int i = 0; i < 6; i++) {
            record.readBytes();
            if (i == 1) {
                record.readInts();
            }
        }
        assertEquals(77, record.readInt(), "coins were saved");
    }
}
