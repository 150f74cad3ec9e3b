/*
 * Runs tests in a fixed order against one game and one TopListServer, so each test starts on the
 * screen, profiles and server data the previous one left. The server's address is stored under
 * SRV, and the expected links and requests are built on it. ask queries the same server directly
 * to check what it holds. Results come from Subscriptions.status once waitDone sees it leave 1.
 * Tests 6 and 7 run with the server stopped.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.app.ui.Message;

/**
 * Registration, sending the score, the top list, the world map's online page and the share
 * prompt, against the top list server stand-in on a free loopback port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineTest {
    /**
     * Started once for the class; test 6 stops it and it is not restarted, so test 7 also runs
     * against a stopped server.
     */
    static final TopListServer server = new TopListServer();
    static String address;
    /**
     * Tapped in its middle, (25, 335), by Phone.tap(int[]); the tests use it to step an overlay
     * on.
     */
    static final int[] NEXT = {0, 310, 50, 50};

    @BeforeAll
    static void start() throws Exception {
        Phone.start();
        // start(0) returns the port the server bound, and it forms the base URL, which ends in a
        // slash so paths such as "top" append directly.
        address = "http://127.0.0.1:" + server.start(0) + "/";
        // Set before any test sends a request, so the game's online requests reach this server and
        // not the one in the settings table.
        Settings.put("SRV", address);
        Timing.setSlowdown(-90);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static String ask(String path) throws Exception {
        // Reads the whole body as UTF-8; the server answers one line per entry ending in '\n',
        // e.g. "PLAYER 500\n".
        try (InputStream in = new URL(address + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The profile menu's row r (it opens on the current profile's tile), from the profiles screen. */
    static void profileMenu(int r) {
        // Tiles sit 120 px apart from y=50, so profile 1 is tapped at (50, 170); row r is then
        // tapped at (320, 212 + 40r), the middle of its 30 px box.
        Phone.tap(50, 50 + 120 * FarmCanvas.currentPlot);
        Phone.tap(new int[]{225, 197 + 40 * r, 190, 30});
    }

    static void openProfiles() {
        MenuTest.menu(1, 3);
        Phone.tap(MenuTest.row(4));
        assertEquals(10, FarmCanvas.screenMode);
    }

    static void waitDone() {
        // Waits at most 20 s (Phone.waitFor's limit) until status is no longer 1; callers then
        // read codes such as 0, 203, 401 or -1.
        Phone.waitFor(() -> Subscriptions.status != 1);
    }

    @Test
    @Order(1)
    void aProfileRegistersAfterTheTermsPages() throws Exception {
        openProfiles();
        profileMenu(0);
        assertEquals(4, FarmCanvas.overlayId);
        // Two terms pages give offsets 0 and 1; the next taps check that paging is clamped at both
        // ends.
        Phone.waitFor(() -> Subscriptions.pageReady);
        assertEquals(2, Subscriptions.pageItems.size());
        Phone.tap(Subscriptions.prevRect);
        assertEquals(0, Subscriptions.pageOffset, "no page before the first");
        Phone.tap(Subscriptions.nextRect);
        Phone.tap(Subscriptions.nextRect);
        assertEquals(1, Subscriptions.pageOffset, "no page after the last");
        // Confirming after the last page sends the registration; overlay 5 appears once the server
        // has answered.
        Phone.tap(NEXT);
        Phone.waitFor(() -> FarmCanvas.overlayId == 5);
        assertTrue(FarmCanvas.plots[0].registered);
        // The player query by the stored id answers with its rank line, showing that the server
        // has the new player.
        assertEquals("1. PLAYER 0\n", ask("player?id=" + FarmCanvas.counters[0]));
        // Reloading every profile from its record store shows the flag was saved and not only set
        // in memory.
        Plot.loadAll();
        assertTrue(FarmCanvas.plots[0].registered, "saved");
        Phone.tap(NEXT);
        assertEquals(6, FarmCanvas.overlayId);
        waitDone();
        assertEquals(203, Subscriptions.status, "no score yet");
        Phone.tap(FarmCanvas.backRect);
        assertEquals(10, FarmCanvas.screenMode);
        assertFalse(FarmCanvas.overlayActive);
    }

    @Test
    @Order(2)
    void theScoreIsSentAndAnUnregisteredProfileRegistersFirst() throws Exception {
        // A score of 500 flagged for upload gives row 1's send something to post; the flag must
        // clear once the server accepts it.
        FarmCanvas.plots[0].score = 500;
        FarmCanvas.plots[0].pendingUpload = true;
        profileMenu(1);
        assertEquals(6, FarmCanvas.overlayId);
        waitDone();
        assertEquals(0, Subscriptions.status);
        assertEquals("PLAYER 500\n", ask("top"));
        assertFalse(FarmCanvas.plots[0].pendingUpload, "the score waiting to be sent is sent");
        Phone.tap(FarmCanvas.backRect);

        // A second profile, BEA with 700, starts unregistered, so row 1 shows the register-first
        // overlay 11.
        Plot.add("BEA", 1);
        FarmCanvas.plots[1].score = 700;
        Phone.tap(new int[]{225, 277, 190, 30});
        // Called by reflection, as the game would call it, after the profile list changed.
        Phone.call(Phone.canvas, "rebuildMenu");
        profileMenu(1);
        assertEquals(11, FarmCanvas.overlayId, "not registered");
        Phone.tap(FarmCanvas.backRect);
        // Leaving overlay 11 with Back still sends the score, and the server refuses it with 401.
        waitDone();
        assertEquals(401, Subscriptions.status, "Back sends the score: not registered");
        Phone.tap(FarmCanvas.backRect);
        profileMenu(1);
        // Phone.texts collects the strings the overlay draws; the old 401 text must not be among
        // them.
        assertFalse(Phone.texts(Sprites::drawOverlay).contains(Settings.get("ST401")),
                "a new box tells of no old request");
        Phone.tap(NEXT);
        waitDone();
        assertTrue(FarmCanvas.plots[1].registered);
        // The server's top list is ordered by score, highest first.
        assertEquals("BEA 700\nPLAYER 500\n", ask("top"), "best first");
        Phone.tap(NEXT);
        assertEquals(10, FarmCanvas.screenMode);
        assertFalse(FarmCanvas.overlayActive);
    }

    @Test
    @Order(3)
    void theTopListPagesWhileThereIsMore() throws Exception {
        for (int i = 0; i < 5; i++) {
            // register answers with the new id and a newline, hence trim; P0..P4 get scores 0..4,
            // which with BEA and PLAYER makes seven entries.
            ask("score?id=" + ask("register?name=P" + i).trim() + "&score=" + i);
        }
        Phone.tap(new int[]{225, 277, 190, 30});
        Phone.tap(0, 330);
        Phone.tap(FarmCanvas.backRect);
        MenuTest.menu(0, 3);
        assertEquals(12, FarmCanvas.overlayId);
        Phone.waitFor(() -> Subscriptions.listReady);
        assertEquals(7, Subscriptions.listItems.size());
        assertEquals("BEA 700", Subscriptions.listItems.elementAt(0));
        Phone.tap(Subscriptions.nextRect);
        Phone.tap(Subscriptions.nextRect);
        Phone.tap(Subscriptions.nextRect);
        // Three next taps stop at offset 2, the last offset that still fills a page from seven
        // entries; prev then steps back one.
        assertEquals(2, Subscriptions.listOffset, "stops with the last page showing");
        Phone.tap(Subscriptions.prevRect);
        assertEquals(1, Subscriptions.listOffset);
        Phone.tap(FarmCanvas.backRect);
        assertEquals(0, FarmCanvas.screenMode);
    }

    @Test
    @Order(4)
    void theWorldMapsOnlinePageShowsThePlace() {
        MenuTest.menu(0, 2);
        Phone.tap(NEXT);
        assertEquals(8, FarmCanvas.overlayId);
        Phone.tap(NEXT);
        // After two NEXT taps, overlay 10 lists the place with a rank prefix, unlike the top
        // list's plain "BEA 700".
        Phone.waitFor(() -> FarmCanvas.overlayId == 10);
        assertEquals("1. BEA 700", Subscriptions.listItems.elementAt(0));
        Phone.tap(FarmCanvas.backRect);
        assertEquals(1, FarmCanvas.screenMode);
        // Clearing the flag in memory only sends the next visit through overlay 9 and registration
        // again; the server still knows BEA.
        FarmCanvas.plots[1].registered = false;
        Phone.tap(NEXT);
        Phone.tap(NEXT);
        assertEquals(9, FarmCanvas.overlayId, "not registered");
        Phone.tap(NEXT);
        waitDone();
        assertTrue(FarmCanvas.plots[1].registered);
        // O9R with % replaced by the profile name must be drawn after registering.
        assertTrue(Phone.texts(Sprites::drawOverlay).contains(Settings.get("O9R").replace("%", "BEA")),
                "no sending promised");
        Phone.tap(NEXT);
        assertEquals(1, FarmCanvas.screenMode);
        Phone.tap(FarmCanvas.backRect);
    }

    @Test
    @Order(5)
    void aNewRecordOffersToShareIt() throws Exception {
        // Unregistered again, so YES on step 1 must lead to step 2, registration, before anything
        // is shared.
        FarmCanvas.plots[1].registered = false;
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 1);
        Phone.tap(MatchTest.OK);
        MatchTest.collectUntilEnded();
        Phone.tap(MatchTest.OK);
        // Only a new record raises the prompt; step 1 asks whether to share.
        Phone.waitFor(() -> FarmCanvas.sharePromptStep == 1);
        Phone.tap(MatchTest.YES);
        assertEquals(2, FarmCanvas.sharePromptStep, "not registered");
        Phone.tap(MatchTest.YES);
        // The registration itself must succeed (status 0) and set the profile's flag.
        waitDone();
        assertEquals(0, Subscriptions.status);
        assertTrue(FarmCanvas.plots[1].registered);
        Phone.tap(MatchTest.YES);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
        assertFalse(FarmCanvas.sharePrompt);

        // Now registered, the next prompt's YES goes straight from step 1 to step 3, which sends
        // the score.
        MatchTest.winPlotTwo();
        Phone.tap(MatchTest.OK);
        Phone.waitFor(() -> FarmCanvas.sharePromptStep == 1);
        assertTrue(shareText().contains(Settings.get("SH1")), "a registered player is asked too");
        Phone.tap(MatchTest.YES);
        assertEquals(3, FarmCanvas.sharePromptStep);
        waitDone();
        assertTrue(shareText().contains(Settings.get("ST0")));
        // The server's first line carries BEA's in-memory total, so the new score was posted.
        assertTrue(ask("top").startsWith("BEA " + FarmCanvas.plots[1].score + "\n"), "the server holds the new total");
        Phone.tap(MatchTest.OK);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
    }

    /**
     * Collects the strings the current match session paints, one per line.
     */
    static String shareText() {
        return Phone.texts(g -> MatchTest.session().paint(g));
    }

    @Test
    @Order(6)
    void withTheServerDownEachBoxTellsAndBackLeaves() {
        // With nothing listening, every request ends in status -1; the top list box and the
        // profile send box are both checked, and Back leaves each.
        server.stop();
        Phone.tap(610, 340);
        MenuTest.menu(0, 3);
        waitDone();
        assertEquals(-1, Subscriptions.status);
        Phone.tap(FarmCanvas.backRect);
        assertEquals(0, FarmCanvas.screenMode);
        openProfiles();
        profileMenu(1);
        assertEquals(6, FarmCanvas.overlayId);
        waitDone();
        assertEquals(-1, Subscriptions.status);
        Phone.tap(FarmCanvas.backRect);
        assertEquals(10, FarmCanvas.screenMode);
    }

    @Test
    @Order(7)
    void aFailedRegistrationAtTheSharePromptIsShown() {
        FarmCanvas.plots[1].registered = false;
        ((int[]) Phone.field(FarmCanvas.class, null, "scores"))[2] = 0;
        MatchTest.winPlotTwo();
        Phone.tap(MatchTest.OK);
        Phone.waitFor(() -> FarmCanvas.sharePromptStep == 1);
        Phone.tap(MatchTest.YES);
        // Step 1 for an unregistered profile shows SH2, not the SH1 text a registered player sees.
        assertTrue(shareText().contains(Settings.get("SH2")), "asks before its own request");
        Phone.tap(MatchTest.YES);
        waitDone();
        // The failure text is STX followed by the status in parentheses, here -1, and the prompt
        // stays on step 2.
        assertTrue(shareText().contains(Settings.get("STX") + " (-1)"), "the server is down");
        assertEquals(2, FarmCanvas.sharePromptStep);
    }
}
