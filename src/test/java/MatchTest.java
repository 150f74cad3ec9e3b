/*
 * Plays matches through the canvas with the emulated phone's taps, in a fixed order where each
 * test starts on the screen the previous one left: test 3 pauses the match test 2 left running,
 * and test 6 starts on the world map that test 5 ends on. The helpers read Session's private
 * fields, work out where sites and animals appear on screen from the places array, and leave or
 * win matches. The button rectangles are {x, y, width, height}, and FarmTest uses them too.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Matches played through the canvas: the first plot from the main menu, a plot with a building,
 * the pause menu, help, goal messages, losing, the trader, the pen's shop and two goals met at
 * once. The match clock runs ten times faster than real time (ZAMEDL -90).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatchTest {
    static final int[] OK = {270, 250, 100, 34};
    static final int[] YES = {150, 250, 100, 34};
    static final int[] NO = {390, 250, 100, 34};
    static final int[] PAUSE = {596, 2, 40, 36};

    @BeforeAll
    static void start() {
        Phone.start();
        Timing.setSlowdown(-90);
    }

    static Session session() {
        return Phone.canvas.session;
    }

    static Object get(String field) {
        return Phone.field(Session.class, session(), field);
    }

    /** The farm's confirm on a plot: a new match. */
    static void enterPlot(int plot) {
        // Starting with true shows the goals box, which OK closes before anything else can be
        // tapped.
        Phone.call(Phone.canvas, "enterPlot", plot, true);
        assertTrue(session().dialogOpen, "the goals box opens first");
        Phone.tap(OK);
        assertFalse(session().dialogOpen);
    }

    /** Leaves a running match to the main menu and forgets it. */
    static void leaveMatch() {
        // OK closes any open box, then the pause menu's fourth row (y 213) leaves; clearing
        // gameSave keeps the farm from offering the match again.
        Phone.tap(OK);
        Phone.tap(PAUSE);
        Phone.tap(new int[]{220, 213, 200, 32});
        Phone.setField(FarmCanvas.class, null, "gameSave", null);
    }

    /** Plot 2's one building. */
    static int[] firstSite() {
        // Finds the first built site; places holds an x, y pair per site, so site 2 lies at
        // places[4] and places[5].
        int site = 0;
        while (((int[][]) get("sites"))[site][0] == -1) {
            site++;
        }
        int[] places = (int[]) get("places");
        return new int[]{places[2 * site], places[2 * site + 1], 90, 80};
    }

    /** Plot 2 won by one flour that meets both goals: the 4th, which brings the money to 300. */
    static void winPlotTwo() {
        enterPlot(2);
        int[] rect = firstSite();
        Phone.tap(rect);
        // Three flour made and 260 money, so the next flour, sold for 40, makes 4 and brings the
        // money to 300 at once.
        session().made[0] = 3;
        session().money = 260;
        Phone.waitFor(MatchTest::readyOrIdle);
        Phone.tap(rect);
        assertNotNull(session().results);
    }

    static int[] animal(int i) {
        int[] places = (int[]) get("places");
        // The pen shows five animals per row, 46 apart across and 52 down: animal 7 is at column
        // 2, row 1, which is places[12] + 102 and places[13] + 62.
        return new int[]{places[12] + 10 + i % 5 * 46, places[13] + 10 + i / 5 * 52, 36, 40};
    }

    /** Collects from the plot's animals until the match ends. */
    static void collectUntilEnded() {
        // The animal count is read again on every pass, since the number of animals can change
        // while the loop runs.
        Phone.waitFor(() -> {
            for (int i = 0; i < ((int[][]) get("animals")).length; i++) {
                Phone.tap(animal(i));
            }
            return session().ended;
        });
    }

    @Test
    @Order(1)
    void firstPlotFromTheMenuIsWonAndPaid() {
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 1 && session() != null);
        // On a fresh profile, row 1 of the menu opens plot 0's match.
        assertEquals(0, session().plotIndex);
        Phone.tap(OK);
        collectUntilEnded();
        assertEquals(0, session().stage);
        int[] results = session().results;
        // Level 3 pays c[18], 30 cash; coins and score come from results[6] and results[9].
        assertEquals(3, results[4], "won within c[19] seconds");
        long playTime = session().playTime;
        Phone.tap(OK);
        Phone.waitFor(() -> FarmCanvas.sharePrompt);
        assertEquals(3, FarmCanvas.plotStates[0]);
        assertEquals(30, Phone.field(FarmCanvas.class, null, "cash"), "c[18]");
        assertEquals(results[6], FarmCanvas.coins);
        assertEquals(results[9], FarmCanvas.plots[0].score);
        assertEquals(playTime, FarmCanvas.plots[0].playTime);
        // Answering No to the share prompt returns to the farm and drops the session.
        Phone.tap(NO);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
        assertNull(session());
    }

    @Test
    @Order(2)
    void aBuildingCostsThenSellsAndGoalsTellOfThemselves() {
        enterPlot(2);
        int[] rect = firstSite();
        Phone.tap(rect);
        // The first tap builds for 20, so 190 becomes 170.
        assertEquals(170, session().money, "190 less the cost of 20");
        assertFalse(readyOrIdle(), "busy");
        // Waits until the site is ready or idle and taps it again, until a goal message appears.
        while (session().messageId == -1) {
            Phone.waitFor(MatchTest::readyOrIdle);
            Phone.tap(rect);
        }
        assertEquals(4, session().made[0], "the first goal, 4 flour, is met");
        // Four sold for 40 and three started again for 20: 170 + 160 - 60 = 270.
        assertEquals(170 + 3 * 20 + 40, session().money, "each sold for 40, three started again for 20");
        long clock = session().playTime;
        Phone.sleep(500);
        assertEquals(clock, session().playTime, "the clock stops for the message");
        Phone.tap(OK);
        assertEquals(-1, session().messageId);
    }

    static boolean readyOrIdle() {
        int[][] sites = (int[][]) get("sites");
        for (int[] s : sites) {
            if (s[0] != -1) {
                // Only the first built site is checked; 1 in its third entry means it is still
                // working.
                return s[2] != 1;
            }
        }
        return false;
    }

    @Test
    @Order(3)
    void pauseMenuResumesRestartsSavesAndLeaves() {
        Phone.tap(PAUSE);
        assertTrue(session().menuOpen);
        // The pause menu's rows lie at y 105, 141, 177 and 213: resume, restart, the screen at 177
        // and leave.
        Phone.tap(new int[]{220, 105, 200, 32});
        assertFalse(session().menuOpen);
        assertEquals(4 + FarmCanvas.gameTrack, FarmCanvas.currentMusic, "match music");

        // The order is copied before the restart so it can be compared with the new one
        // afterwards.
        int[] order = ((int[]) Phone.field(FarmCanvas.class, null, "plotOrder")).clone();
        Session before = session();
        Phone.tap(PAUSE);
        Phone.tap(new int[]{220, 141, 200, 32});
        assertNotSame(before, session());
        assertArrayEquals(order, (int[]) Phone.field(FarmCanvas.class, null, "plotOrder"), "same shuffled order");
        Phone.tap(OK);
        Phone.sleep(500);

        Phone.tap(PAUSE);
        int money = session().money;
        long time = session().playTime;
        Phone.tap(new int[]{220, 177, 200, 32});
        assertEquals(4, FarmCanvas.screenMode);
        // Tapping (200, 260) switches between screenMode 4 and 5, and Back returns to the same
        // match.
        Phone.tap(200, 260);
        assertEquals(5, FarmCanvas.screenMode);
        Phone.tap(200, 260);
        assertEquals(4, FarmCanvas.screenMode);
        Phone.tap(FarmCanvas.backRect);
        Phone.waitFor(() -> Phone.canvas.viewMode == 1);
        assertEquals(money, session().money);
        assertEquals(time, session().playTime, "the saved match goes on where it was");
        Phone.tap(OK);

        Phone.tap(PAUSE);
        Phone.tap(new int[]{220, 213, 200, 32});
        assertEquals(0, FarmCanvas.screenMode);
        assertNotNull(Phone.field(FarmCanvas.class, null, "gameSave"), "kept for later");
    }

    @Test
    @Order(4)
    void helpStopsTheClockAndTimeRunsOut() {
        // Clears the save so enterPlot starts a fresh match.
        Phone.setField(FarmCanvas.class, null, "gameSave", null);
        enterPlot(0);
        // (550, 10) opens help, and playTime stays put for 400 ms while it is shown.
        Phone.tap(550, 10);
        assertTrue(session().helpShown);
        long time = session().playTime;
        Phone.sleep(400);
        assertEquals(time, session().playTime);
        Phone.tap(OK);
        assertFalse(session().helpShown);
        Object cash = Phone.field(FarmCanvas.class, null, "cash");
        // -99 runs the clock faster still, so the 240 s limit passes soon; -90 is put back
        // afterwards.
        Timing.setSlowdown(-99);
        Phone.waitFor(() -> session().stage == 0);
        Timing.setSlowdown(-90);
        assertNull(session().results, "lost past 2 * c[21] seconds");
        assertTrue(session().playTime > 240);
        Phone.tap(OK);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
        assertEquals(cash, Phone.field(FarmCanvas.class, null, "cash"), "no rewards");
        // A lost match pays nothing, and plot 0 stays won from test 1.
        assertEquals(3, FarmCanvas.plotStates[0]);
    }

    @Test
    @Order(5)
    void traderSellsAndABoughtRegionArrivesOnTheWorldMap() {
        enterPlot(0);
        Phone.waitFor(() -> session().items[0] != null);
        int[] places = (int[]) get("places");
        // The trader stands 160 and 170 pixels from the pen's corner in places[12] and places[13].
        int[] trader = {places[12] + 160, places[13] + 170, 70, 60};
        Phone.tap(trader);
        // minigameIndex is 0 while the trader's box is open and -1 once it is closed.
        assertEquals(0, FarmCanvas.minigameIndex);
        int money = session().money;
        Phone.tap(NO);
        assertEquals(-1, FarmCanvas.minigameIndex);
        assertEquals(money, session().money, "cancel buys nothing");
        Minigame offer = (Minigame) session().items[0];
        int animals = ((int[][]) get("animals")).length;
        // One short of the price, so YES buys nothing.
        session().money = offer.price - 1;
        Phone.tap(trader);
        Phone.tap(YES);
        assertSame(offer, session().items[0], "too dear: nothing happens");
        session().money = money = 1000;
        Phone.tap(trader);
        Phone.tap(YES);
        assertEquals(money - offer.price, session().money);
        assertNull(session().items[0], "the trader leaves");
        // Offers of kind 0 or 1 add an animal, while other kinds leave the pen as it was.
        assertEquals(offer.kind < 2 ? animals + 1 : animals, ((int[][]) get("animals")).length);
        // A kind-2 offer for region 5 at price 10 records that region as bought.
        session().items[0] = new Minigame(session(), 2, 5, 10);
        Phone.tap(trader);
        Phone.tap(YES);
        assertTrue(Phone.canvas.hasPurchase(5));
        collectUntilEnded();
        Phone.tap(OK);
        // The share prompt may or may not come before the world map, so both cases are handled.
        Phone.waitFor(() -> FarmCanvas.sharePrompt || FarmCanvas.screenMode == 1);
        if (FarmCanvas.sharePrompt) {
            Phone.tap(NO);
        }
        Phone.waitFor(() -> FarmCanvas.screenMode == 1);
        // progress[5] is still 0 when the map opens; it changes only when the region's marker
        // arrives.
        assertEquals(0, FarmCanvas.progress[5], "shown once its marker arrives");
    }

    @Test
    @Order(6)
    void plotOneIsWonWithHensFromThePensShop() {
        // the world map shows the bought region, then Back goes to the farm
        Phone.waitFor(() -> (int) Phone.field(FarmCanvas.class, Phone.canvas, "popupQueueSize") == 0);
        Phone.tap(FarmCanvas.backRect);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
        enterPlot(1);
        // Slot 0 of the pen's shop sells hens for 50: two buys take 190 to 90, and 49 is not
        // enough.
        int[] hen = Sprites.positions(8, 3, 0, 0)[0];
        Phone.tap(hen);
        Phone.tap(hen);
        assertEquals(4, ((int[][]) get("animals")).length);
        assertEquals(90, session().money, "190 less two hens of 50");
        session().money = 49;
        Phone.tap(hen);
        assertEquals(4, ((int[][]) get("animals")).length, "too dear: nothing");
        session().money = 50;
        // The fifth hen spends the last 50 and meets the goal of five hens, message 1.
        Phone.tap(hen);
        assertEquals(0, session().money);
        assertEquals(1, session().messageId, "the goal of five hens is met");
        Phone.tap(OK);
        collectUntilEnded();
        assertNotNull(session().results);
        Phone.tap(OK);
        Phone.waitFor(() -> FarmCanvas.sharePrompt);
        Phone.tap(NO);
        Phone.waitFor(() -> session() == null);
        assertTrue(FarmCanvas.plotStates[1] > 0);
    }

    @Test
    @Order(7)
    void twoGoalsMetByOneUnitShowTheEndScreenAndTheSharePromptWaits() {
        winPlotTwo();
        // Both goals are met by one unit, so the end screen comes up and no goal message.
        assertEquals(-1, session().messageId, "the end screen, no goal message");
        Phone.tap(OK);
        Phone.waitFor(() -> FarmCanvas.sharePrompt);
        Phone.sleep(300);
        // sharePromptStep stays at 1 while the prompt waits, and the plot is not yet registered.
        assertEquals(1, FarmCanvas.sharePromptStep, "the prompt waits for its own answer");
        assertFalse(FarmCanvas.plots[FarmCanvas.currentPlot].registered);
        ByteStream record = new ByteStream(FarmCanvas.readRecord(FarmCanvas.plots[FarmCanvas.currentPlot].storeName));
        // The first byte array of the record is skipped; index 2 of the second holds the level
        // won.
        record.readBytes();
        assertEquals(session().results[4], record.readBytes()[2], "the win is saved while the prompt waits");
        Phone.tap(NO);
        Phone.waitFor(() -> session() == null);
    }
}
