/*
 * Ordered tests share one game: the VIP shop, the friend's message box, the banner and extra link,
 * then updateSmsFields on varied centre lists. Sends go through MicroEmulator's sms Connection,
 * whose static refuse flag makes them fail and whose sent list keeps each number and text. Links
 * arrive through a Message listener in the shared links vector, which is cleared before each
 * check.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;

/**
 * The VIP shop, tell a friend, the banner and the extra link. Sends succeed only through the
 * test's own sms connection, and fail while it refuses.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmsTest {
    /**
     * Filled by the listener added in start and shared by every test.
     */
    static final Vector<String> links = new Vector<>();
    /**
     * Tapped in their middles, e.g. BUY at (85, 324).
     */
    static final int[] BUY = {20, 304, 130, 40};
    static final int[] NEXT = {244, 180, 56, 56};
    static final int[] PREVIOUS = {20, 180, 56, 56};

    @BeforeAll
    static void start() {
        // Added before the game starts, so messages from startup are caught as well.
        Message.addListener((level, title, text, e) -> links.add(text));
        Phone.start();
    }

    @Test
    @Order(1)
    void vipIsOnAndShowsItsPrice() {
        assertTrue(FarmCanvas.vipEnabled);
        assertEquals("1234", Settings.get("VIP_SMS_NUM"));
        assertEquals("VIP items for 1 EUR each", Settings.get("T119"));
    }

    @Test
    @Order(2)
    void theShopSellsOnlyWhatIsSentAndToggles() {
        FarmCanvas.plotStates[0] = FarmCanvas.plotStates[1] = FarmCanvas.plotStates[2] = 3;
        FarmCanvas.hintsShown[6] = FarmCanvas.hintsShown[15] = FarmCanvas.hintsShown[16] = 1;
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
        // Opens the shop, screen 6, on slot 0.
        Phone.tap(560, 30);
        assertEquals(6, FarmCanvas.screenMode);
        assertEquals(0, FarmCanvas.currentSlot);
        Phone.tap(PREVIOUS);
        // Previous from slot 0 goes to 6, the last of the seven slots that shopStates holds.
        assertEquals(6, FarmCanvas.currentSlot, "wraps");
        // For a slot not on offer the panel target sits 45 px below the toolbar's home Y.
        assertEquals(Phone.field(FarmCanvas.class, Phone.canvas, "toolbarHomeY"), (Integer) Phone.field(FarmCanvas.class, Phone.canvas, "panelTargetY") - 45, "not offered: the panel slides away");
        Phone.tap(NEXT);
        assertEquals(0, FarmCanvas.currentSlot);
        assertEquals(304, Phone.field(FarmCanvas.class, Phone.canvas, "panelTargetY"), "offered: the panel is there");

        Connection.refuse = true;
        Phone.tap(BUY);
        // While sends are refused, buying leaves every slot state as it was.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 1, 0, 0}, FarmCanvas.shopStates, "unsent: nothing changes");
        Connection.refuse = false;
        Phone.tap(BUY);
        // A successful buy sends "FARM VIP" to 1234; slot 0 becomes 2, bought, and its pair, slot
        // 1, becomes 1, offered.
        assertArrayEquals(new String[]{"1234", "FARM VIP"}, Connection.sent.lastElement());
        assertEquals(2, FarmCanvas.shopStates[0]);
        assertEquals(1, FarmCanvas.shopStates[1], "its pair is offered");
        assertEquals(1, FarmCanvas.itemState[0], "and it is on");
        // A bought item costs nothing more: each tap flips it, so the next tap turns it back on.
        Phone.tap(BUY);
        assertEquals(0, FarmCanvas.itemState[0], "a bought item toggles");
        Phone.tap(BUY);
        Phone.tap(NEXT);
        // Buying slot 1 turns item 1 on and its twin, item 0, off.
        Phone.tap(BUY);
        assertEquals(1, FarmCanvas.itemState[1]);
        assertEquals(0, FarmCanvas.itemState[0], "the pair's twin goes off");
        for (int i = 0; i < 3; i++) {
            Phone.tap(NEXT);
        }
        // Slot 4 sets the loan to {0, 500, 1}, and a match then starts with 500 on top of the 170.
        Phone.tap(BUY);
        assertArrayEquals(new int[]{0, 500, 1}, FarmCanvas.loanState);
        Phone.tap(FarmCanvas.backRect);
        assertEquals(3, Phone.canvas.viewMode);
        Phone.call(Phone.canvas, "enterPlot", 0, true);
        assertEquals(170 + 500, Phone.canvas.session.money, "the match starts with the loan");
        MatchTest.leaveMatch();
    }

    /** The friend's text box: waits for it, types, and answers with OK or Cancel. */
    static void answer(String text, boolean ok) {
        Phone.waitFor(() -> Phone.canvas.numberInput != null);
        assertEquals(3, gameMIDlet.displayState);
        Phone.canvas.numberInput.setString(text);
        // Passes the command fetched by reflection to commandAction with the input box, as the
        // emulator would on a soft key.
        Phone.canvas.commandAction((javax.microedition.lcdui.Command) Phone.field(FarmCanvas.class, Phone.canvas,
                ok ? "okCommand" : "cancelCommand"), Phone.canvas.numberInput);
    }

    @Test
    @Order(3)
    void aFriendGetsTheMessageOrTheFailureIsTold() {
        MenuTest.menu(3, 3);
        assertEquals(1, FarmCanvas.overlayId);
        Phone.tap(25, 335);
        // Only spaces are refused: 200 ms later the input box is still open.
        answer("   ", true);
        Phone.sleep(200);
        assertNotNull(Phone.canvas.numberInput, "only spaces: the box stays");
        answer("5550101", true);
        Phone.waitFor(() -> FarmCanvas.overlayId == 2);
        // The last send holds the number and the FRNDT text.
        assertArrayEquals(new String[]{"5550101", Settings.get("FRNDT")}, Connection.sent.lastElement());
        assertEquals(0, FarmCanvas.currentMusic, "the music starts again");
        Phone.tap(FarmCanvas.backRect);
        assertEquals(0, FarmCanvas.screenMode);

        MenuTest.menu(3, 3);
        Phone.tap(25, 335);
        Connection.refuse = true;
        // A refused send leads to overlay 3; refuse is reset at once so later sends succeed.
        answer("5550101", true);
        Phone.waitFor(() -> FarmCanvas.overlayId == 3);
        Connection.refuse = false;
        Phone.tap(25, 335);
        Phone.sleep(300);
        Phone.tap(FarmCanvas.backRect);
        MenuTest.menu(3, 3);
        Phone.tap(25, 335);
        // Cancel closes the box without sending, even with empty text.
        answer("", false);
        Phone.waitFor(() -> !FarmCanvas.overlayActive);
        assertEquals(0, FarmCanvas.screenMode, "cancel goes back to the menu");
    }

    @Test
    @Order(4)
    void theBannerOpensTheDemoLinkWithoutLicenceValuesAndHelpNextTheExtraLink() {
        links.clear();
        // Waits for the moving banner to lie between x 100 and 400, then taps 40 px into it.
        Phone.waitFor(() -> FarmCanvas.bannerRect[0] > 100 && FarmCanvas.bannerRect[0] < 400);
        Phone.tap(FarmCanvas.bannerRect[0] + 40, 25);
        Phone.waitFor(() -> !links.isEmpty());
        // The link itself is the failure message, so a wrong link shows in the report.
        assertTrue(links.get(0).endsWith(Settings.get("DDMGU")), links.get(0));
        links.clear();
        MenuTest.menu(4, 1);
        Phone.tap(25, 335);
        Phone.waitFor(() -> !links.isEmpty());
        assertTrue(links.get(0).endsWith(Settings.get("SEURL")));
        Phone.tap(FarmCanvas.backRect);
    }

    /**
     * Clears both centre keys, puts the key and value pairs, then runs updateSmsFields with fields
     * N, M and P and suffix "+s", returning their new values.
     */
    static String[] update(String... table) {
        Settings.table.remove("SMSC");
        Settings.table.remove("SMSDC");
        for (int i = 0; i < table.length; i += 2) {
            Settings.put(table[i], table[i + 1]);
        }
        Phone.call(Phone.canvas, "updateSmsFields", "N", "M", "P", "+s");
        return new String[]{Settings.get("N"), Settings.get("M"), Settings.get("P")};
    }

    @Test
    @Order(5)
    void smsFieldsFollowTheSmsCentreLists() {
        // With no centre list the values stay as they are and M only gets "+s".
        assertArrayEquals(new String[]{"1", "a+s", "9"}, update("N", "1", "M", "a", "P", "9"), "no list: the suffix only");
        // "+4420" starts with "+44", the second centre, so the second entries are taken: 2, b+s
        // and y.
        assertArrayEquals(new String[]{"2", "b+s", "y"},
                update("N", "1|2", "M", "a|b", "P", "x|y", "SMSC", "49|44", "SMSDC", "+4420"), "the default centre's prefix");
        // "33" matches neither centre, so N is emptied, which turns VIP off.
        assertEquals("", update("N", "1|2", "M", "a|b", "P", "x|y", "SMSC", "49|44", "SMSDC", "33")[0], "no match: VIP off");
        assertEquals("", update("N", "1|2", "M", "a|b", "P", "x|y", "SMSC", "49|44")[0], "no centre known");
        // Leaves no centre list for the tests that follow.
        Settings.table.remove("SMSC");
    }
}
