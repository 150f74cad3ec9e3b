/*
 * Drives the farm screen through the emulated phone, with the tests run in a fixed order because
 * each one leaves the canvas where the next expects it. start marks plot 0 as won and three hints
 * as already shown, then opens the farm from the main menu. The helpers read FarmCanvas's private
 * fields through Phone.field, tap plots at their scrolled screen position and close hint popups.
 * Several tests restore plotStates or return to the farm before they end, so the following test
 * starts from the farm with only plot 0 won.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The farm map, the upgrades screen and the world map, with a profile that has won plot 0.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FarmTest {
    /**
     * Rectangles are {x, y, width, height}; the scroll arrows are pressed at their centre, x + 18
     * and y + 20.
     */
    static final int[] RIGHT = {600, 160, 36, 40};
    static final int[] LEFT = {4, 160, 36, 40};
    static final int[] UPGRADES = {20, 304, 130, 40};
    static final int[] BADGE = {0, 0, 120, 36};

    @BeforeAll
    static void start() {
        Phone.start();
        // Uses the same slowdown as MatchTest, so the timed waits below end sooner.
        Timing.setSlowdown(-90);
        // 3 is the state a won plot holds, as MatchTest asserts after winning plot 0.
        FarmCanvas.plotStates[0] = 3;
        // With hints 6, 15 and 16 marked as shown, their popups stay away until test 5 clears
        // them.
        FarmCanvas.hintsShown[6] = FarmCanvas.hintsShown[15] = FarmCanvas.hintsShown[16] = 1;
        // Row 1 of the unscrolled menu; viewMode 3 is the farm.
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
    }

    static Object get(String field) {
        return Phone.field(FarmCanvas.class, Phone.canvas, field);
    }

    /**
     * Called after every direct change to plotStates, so that nodeStates, the arrows and the
     * scroll are worked out again from it; the sleep gives the canvas time to act before the next
     * read.
     */
    static void resetView() {
        Phone.call(Phone.canvas, "resetView", true);
        Phone.sleep(200);
    }

    /** Taps plot p where the scrolled map shows it. */
    static void tapPlot(int p) {
        // plotPositions are map coordinates, so the scroll is subtracted and 25 added to land
        // inside the plot: a plot at (400, 100) with scrollX 80 and scrollY 0 is tapped at (345,
        // 125).
        int[] at = ((int[][]) get("plotPositions"))[p];
        Phone.tap(at[0] - Sprites.scrollX + 25, at[1] - Sprites.scrollY + 25);
    }

    static int cash() {
        return (Integer) get("cash");
    }

    @Test
    @Order(1)
    void farmShowsPlotStatesScrollsWhereTheMapGoesOnAndCentresTheNextPlot() {
        // In nodeStates, 3 is a won plot, 4 a plot next to a won one, and 0 one that cannot be
        // opened yet.
        int[] states = (int[]) get("nodeStates");
        assertEquals(3, states[0]);
        assertEquals(4, states[1], "the neighbour of a won plot can be opened");
        assertEquals(0, states[2]);
        assertEquals(0, Sprites.scrollX);
        // At scroll 0 only flags 2 and 3 are on; flag 0 turns on once the map can scroll left, and
        // flag 2 turns off at the right edge.
        assertArrayEquals(new int[]{0, 0, 1, 1}, (int[]) get("scrollArrows"));
        // A 400 ms hold scrolls part of the way, while a 3000 ms hold runs to the end of the map.
        Phone.press(RIGHT[0] + 18, RIGHT[1] + 20, 400);
        assertTrue(Sprites.scrollX > 0);
        assertEquals(1, ((int[]) get("scrollArrows"))[0], "now the map goes on to the left");
        Phone.press(RIGHT[0] + 18, RIGHT[1] + 20, 3000);
        // 640 is the screen width, so the largest scrollX puts the map's right edge at the
        // screen's right edge.
        assertEquals(Sprites.mapWidth - 640, Sprites.scrollX, "stops at the map's edge");
        assertEquals(0, ((int[]) get("scrollArrows"))[2]);
        Phone.press(LEFT[0] + 18, LEFT[1] + 20, 3000);
        assertEquals(0, Sprites.scrollX);

        // With plots 0 to 20 won, the first plot in state 4 lies further along the map, so
        // resetView has to scroll to bring it to the middle; the loop finds that plot's index.
        for (int i = 0; i <= 20; i++) {
            FarmCanvas.plotStates[i] = 3;
        }
        resetView();
        states = (int[]) get("nodeStates");
        int next = 0;
        while (states[next] != 4) {
            next++;
        }
        int[] at = ((int[][]) get("plotPositions"))[next];
        // Within 20 pixels of (320, 180), the middle of the 640 by 360 screen.
        assertTrue(at[0] - Sprites.scrollX >= 300 && at[0] - Sprites.scrollX <= 340, "centred");
        assertTrue(at[1] - Sprites.scrollY >= 160 && at[1] - Sprites.scrollY <= 200);
        // Puts the profile back to only plot 0 won.
        for (int i = 1; i <= 20; i++) {
            FarmCanvas.plotStates[i] = 0;
        }
        resetView();
    }

    @Test
    @Order(2)
    void aChosenPlotShowsItsRequirements() {
        // In the plot's panel, (400, 210) is cancel and (185, 210) is confirm.
        tapPlot(1);
        assertEquals(1, get("selectedPlot"));
        Phone.tap(400, 210);
        assertEquals(-1, get("selectedPlot"), "cancel closes the panel");
        tapPlot(1);
        Phone.tap(185, 210);
        Phone.waitFor(() -> Phone.canvas.viewMode == 1);
        assertEquals(1, Phone.canvas.session.plotIndex, "confirm starts the match");
        // Leaving and reopening the farm from the menu gets back to viewMode 3 for the next step.
        MatchTest.leaveMatch();
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);

        // With plot 1 won, plot 2 can be chosen; its requirement is not met, and its confirm at
        // (185, 228) leads to the upgrades (viewMode 4) instead of a match.
        FarmCanvas.plotStates[1] = 3;
        resetView();
        tapPlot(2);
        assertEquals(0, get("requirementsMet"), "plot 2 needs the mill at level 1");
        Phone.tap(185, 228);
        assertEquals(4, Phone.canvas.viewMode, "confirm opens the upgrades");
        assertEquals(34, get("popupId"), "with the popup that names the mill");
        closeHint(34);
        assertEquals(-1, get("popupId"));
    }

    @Test
    @Order(3)
    void upgradesAreBoughtWithCashAndTheNextMatchUsesThem() {
        // cash is static and upgradeStates belongs to the canvas; after each cash change
        // upgradeStates is cleared and 200 ms pass before tapping, so the buttons are judged
        // against the new amount.
        Phone.setField(FarmCanvas.class, null, "cash", 1000);
        Phone.setField(FarmCanvas.class, Phone.canvas, "upgradeStates", null);
        Phone.sleep(200);
        // The button at (272, 300) raises upgrade 7 for 150 (1000 to 850), and the one at (20,
        // 150) raises upgrade 0 for 100 (850 to 750).
        Phone.tap(new int[]{272, 300, 100, 30});
        assertEquals(850, cash(), "the market costs 150 at level 0");
        assertEquals(1, FarmCanvas.upgrades[7][0]);
        Phone.tap(new int[]{20, 150, 100, 30});
        assertEquals(750, cash());
        assertEquals(1, FarmCanvas.upgrades[0][0]);
        Phone.setField(FarmCanvas.class, null, "cash", 10);
        Phone.setField(FarmCanvas.class, Phone.canvas, "upgradeStates", null);
        Phone.sleep(200);
        // With 10 cash, the button for upgrade 8 buys nothing and takes nothing.
        Phone.tap(new int[]{398, 300, 100, 30});
        assertEquals(0, FarmCanvas.upgrades[8][0], "too dear");
        assertEquals(10, cash());
        Phone.tap(FarmCanvas.backRect);
        assertEquals(3, Phone.canvas.viewMode);
        tapPlot(2);
        Phone.tap(185, 228);
        Phone.waitFor(() -> Phone.canvas.viewMode == 1);
        // The new match's levels follow the bought upgrades: indices 0 and 7 at 1, the other eight
        // at 0.
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 1, 0, 0}, (int[]) Phone.field(Session.class, Phone.canvas.session, "levels"));
        MatchTest.leaveMatch();
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
    }

    @Test
    @Order(4)
    void aCritterTappedWhileOutGivesCoins() {
        // Setting critterFrame and critterSlot to 0 brings a critter in; once critterHit reads 0
        // it can be caught.
        int coins = FarmCanvas.coins;
        Phone.setField(FarmCanvas.class, Phone.canvas, "critterFrame", 0);
        Phone.setField(FarmCanvas.class, Phone.canvas, "critterSlot", 0);
        Phone.waitFor(() -> (Integer) get("critterHit") == 0);
        // The critter is tapped twice, once straight through the canvas and once through
        // Phone.tap, and 10 is expected to be paid only once.
        Phone.canvas.pointerPressed(600, 95);
        Phone.canvas.pointerReleased(600, 95);
        Phone.sleep(150);
        Phone.tap(600, 95);
        assertEquals(coins + 10, FarmCanvas.coins, "a caught critter pays once");
        assertEquals(1, get("popupQueueSize"), "a floating +10");
        // Waits until the first reward is done before the critter in slot 105, which pays 100, for
        // a total of coins + 110.
        Phone.waitFor(() -> (Integer) get("critterReward") == -1);
        Phone.setField(FarmCanvas.class, Phone.canvas, "critterFrame", 0);
        Phone.setField(FarmCanvas.class, Phone.canvas, "critterSlot", 105);
        Phone.waitFor(() -> (Integer) get("critterHit") == 105);
        Phone.tap(435, 330);
        assertEquals(coins + 110, FarmCanvas.coins, "the bonus critter gives 100");
    }

    static void closeHint(int id) {
        // Waits for both the popup id and its closeRect, since the tap needs that rectangle.
        Phone.waitFor(() -> (Integer) get("popupId") == id && get("closeRect") != null);
        Phone.tap((int[]) get("closeRect"));
    }

    @Test
    @Order(5)
    void tutorialHintsOpenOnceAndCloseWithOk() {
        FarmCanvas.hintsShown[6] = FarmCanvas.hintsShown[15] = FarmCanvas.hintsShown[16] = 0;
        // Resets upgrade 0, raised in test 3, to level 0 as well, before the hints are made to
        // open again.
        FarmCanvas.upgrades[0][0] = 0;
        resetView();
        // resetView shows hint 6, tapping plot 2 shows hint 16, and the tap at (400, 228) shows
        // hint 15.
        closeHint(6);
        assertEquals(-1, get("popupId"));
        tapPlot(2);
        closeHint(16);
        Phone.tap(400, 228);
        closeHint(15);
        // After 1.5 s no hint has opened again.
        Phone.sleep(1500);
        assertEquals(-1, get("popupId"), "each opens once");
        assertEquals(1, FarmCanvas.hintsShown[15]);
    }

    /** Leaves the match to the main menu, then starts: the farm with its resume box. */
    static void leaveToTheFarm() {
        // Like MatchTest.leaveMatch, but gameSave is kept, so the farm opens with its resume box.
        Phone.tap(MatchTest.OK);
        Phone.tap(MatchTest.PAUSE);
        Phone.tap(new int[]{220, 213, 200, 32});
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
        Phone.sleep(200);
    }

    @Test
    @Order(6)
    void aMatchLeftToTheMenuWaitsInTheResumeBox() {
        // Starts a match on plot 0 without going through the farm's panel.
        Phone.call(Phone.canvas, "enterPlot", 0, true);
        leaveToTheFarm();
        // In the resume box, (210, 210) is OK and (375, 210) is Cancel.
        Phone.tap(210, 210);
        Phone.waitFor(() -> Phone.canvas.viewMode == 1);
        assertEquals(0, Phone.canvas.session.plotIndex, "OK resumes it");
        leaveToTheFarm();
        Phone.tap(375, 210);
        assertNull(get("gameSave"), "Cancel drops it");
    }

    @Test
    @Order(7)
    void menuButtonLeavesAndVipButtonOpensTheShop() {
        // The button at (610, 340) leaves the farm for the main menu: screenMode 0, viewMode 0.
        Phone.tap(610, 340);
        assertEquals(0, FarmCanvas.screenMode);
        assertEquals(0, Phone.canvas.viewMode);
        FarmCanvas.plotStates[2] = 1;
        MenuTest.menu(0, 1);
        Phone.waitFor(() -> Phone.canvas.viewMode == 3);
        // The VIP button at (560, 30) opens screenMode 6, and Back from there returns to the farm.
        Phone.tap(560, 30);
        assertEquals(6, FarmCanvas.screenMode);
        Phone.tap(FarmCanvas.backRect);
        assertEquals(3, Phone.canvas.viewMode);
    }

    @Test
    @Order(8)
    void worldMapNamesRegionsAndBringsInTheBoughtOnes() {
        Phone.tap(610, 340);
        // Row 2 of the unscrolled menu opens the world map, screenMode 1.
        MenuTest.menu(0, 2);
        assertEquals(1, FarmCanvas.screenMode);
        Phone.tap(170, 80);
        assertEquals(1, get("selectedRegion"), "a tapped region shakes and names itself");
        Phone.tap(FarmCanvas.backRect);
        assertEquals(0, FarmCanvas.screenMode, "back to the menu it came from");

        // Two bought regions give four queued popups, a blink and a move for each; progress of 4
        // and 6 becomes 1 once they are done.
        Phone.canvas.recordPurchase(4);
        Phone.canvas.recordPurchase(6);
        Phone.call(Phone.canvas, "endMatch");
        assertEquals(1, FarmCanvas.screenMode);
        assertEquals(4, get("popupQueueSize"), "each region blinks, then moves to its place");
        Phone.waitFor(() -> FarmCanvas.progress[4] == 1 && FarmCanvas.progress[6] == 1);
        Phone.waitFor(() -> (Integer) get("popupQueueSize") == 0);
        // Because endMatch opened the map, Back leads to the farm rather than the menu.
        Phone.tap(FarmCanvas.backRect);
        assertEquals(3, Phone.canvas.viewMode, "after a match, back to the farm");
    }

    /** short (0) and long (1) presses on the corner badge */
    static void pattern() {
        // Three short (50 ms), three long (600 ms) and three short presses at the badge's centre
        // (60, 18).
        for (int step : new int[]{0, 0, 0, 1, 1, 1, 0, 0, 0}) {
            Phone.press(BADGE[0] + 60, BADGE[1] + 18, step == 0 ? 50 : 600);
        }
    }

    @Test
    @Order(9)
    void theCheatPatternOpensEverythingOnce() {
        // cheatsAllowed is set first; the pattern then gives 200002 cash, marks all 48 plots as
        // won and sets progress[17].
        Settings.cheatsAllowed = true;
        pattern();
        assertEquals(200002, cash());
        for (int i = 0; i < 48; i++) {
            assertEquals(3, FarmCanvas.plotStates[i]);
        }
        assertEquals(1, FarmCanvas.progress[17]);
        Phone.setField(FarmCanvas.class, null, "cash", 5);
        // The pattern run again leaves the cash at 5.
        pattern();
        assertEquals(5, cash(), "only once");
    }

    @Test
    @Order(10)
    void statesMarkTheNeighboursOfOpenPlotsAndUnlockUpgrades() {
        // With only plot 6 at state 2: plot 0 is at 4 even with nothing won, its neighbours 5, 7
        // and 13 are at 4, and plot 6 keeps 2.
        FarmCanvas.plotStates = new byte[48];
        FarmCanvas.plotStates[6] = 2;
        // Entry 2 of upgrade 2 starts at 0 and must equal entry 1 once computeStates has run.
        FarmCanvas.upgrades[2][2] = 0;
        int[] states = (int[]) Phone.call(Phone.canvas, "computeStates");
        int[] expected = new int[48];
        expected[0] = 4;
        expected[5] = expected[7] = expected[13] = 4;
        expected[6] = 2;
        assertArrayEquals(expected, states);
        assertEquals(FarmCanvas.upgrades[2][1], FarmCanvas.upgrades[2][2], "plot 7 in view unlocks upgrade 2");
        // clampScroll pulls a negative x up to 0 and a y past the map down to mapHeight - 360, the
        // last scroll that fills the 360-high screen.
        Sprites.scrollX = -30;
        Sprites.scrollY = 5000;
        Sprites.clampScroll();
        assertEquals(0, Sprites.scrollX);
        assertEquals(Sprites.mapHeight - 360, Sprites.scrollY);
    }
}
