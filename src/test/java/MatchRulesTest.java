/*
 * Checks Session's rules directly, calling update, touch, finish and its price methods on Sessions
 * built from plot 0's config and places instead of tapping the screen. start loads that row and
 * the plot data once and puts a match on the screen. plain resets the VIP items, the loan and the
 * minigame index before each test, because these static fields change the money and prices of
 * every new Session. Most tests set the private clock to fix the elapsed time, then compare
 * results, money or prices with values worked out from plot 0's config.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The match's rules on their own: every plot can be won, levels by time, the lose limit, costs
 * and prices with upgrades and VIP items, the loan, saving and restoring, and the trader's offers.
 */
class MatchRulesTest {
    // plot 0: two hens, 170 money, level 3 within 60 s (30 cash), 2 within 120 s (20), else 1 (10)
    static int[] config;
    static int[] places;

    @BeforeAll
    static void start() {
        Phone.start();
        config = ((int[][]) Phone.field(FarmCanvas.class, null, "plotConfig"))[0];
        places = (int[]) Phone.call(Phone.canvas, "loadPlotData", 0);
        // a match on the screen, so that taps find a.l's buttons
        Phone.call(Phone.canvas, "enterPlot", 0, true);
    }

    @BeforeEach
    void plain() {
        FarmCanvas.itemState = new byte[7];
        FarmCanvas.loanState = new int[]{-1, 0, 0};
        FarmCanvas.minigameIndex = -1;
    }

    static Session session(int... levels) {
        // With no levels given, all ten upgrade levels are 0.
        return new Session(Phone.canvas, 0, config, places, levels.length == 0 ? new int[10] : levels);
    }

    static Session at(int seconds) {
        Session s = session();
        // clock is in milliseconds, so at(60) sets 60000.
        Phone.setField(Session.class, s, "clock", seconds * 1000);
        return s;
    }

    static void touch(Session s, int[] r) {
        // Touches the rectangle's centre: {10, 20, 30, 40} is touched at (25, 40).
        s.touch(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /**
     * Each row of plotConfig, played with the best a player can have (every upgrade at its top,
     * VIP items 1 and 3, the loan of 500: plot 47 starts with no money and no animals): taps on the
     * buildings, the ready animals, and the pen's shop for the animals that the goals ask for.
     */
    @Test
    void everyPlotCanBeWon() {
        int[][] rows = (int[][]) Phone.field(FarmCanvas.class, null, "plotConfig");
        FarmCanvas.itemState[1] = 1;
        FarmCanvas.itemState[3] = 1;
        FarmCanvas.loanState = new int[]{0, 500, 1};
        int[][] shop = Sprites.positions(8, 3, 0, 0);
        for (int p = 0; p < rows.length; p++) {
            int[] c = rows[p];
            int[] wanted = new int[3];
            // Goals are code and count pairs from index 23, at most four, ended by -1. Codes 10 to
            // 12 want that count of animal kind 0 to 2, and codes 6 to 8 want at least one of kind
            // 0 to 2: the pair (11, 4) wants 4 of kind 1.
            for (int g = 23; g < 31 && c[g] != -1; g += 2) {
                if (c[g] >= 10 && c[g] <= 12) {
                    wanted[c[g] - 10] = c[g + 1];
                } else if (c[g] >= 6 && c[g] <= 8) {
                    wanted[c[g] - 6] = Math.max(1, wanted[c[g] - 6]);
                }
            }
            Session s = new Session(Phone.canvas, p, c, (int[]) Phone.call(Phone.canvas, "loadPlotData", p),
                    new int[]{5, 5, 5, 5, 5, 5, 4, 4, 3, 4});
            s.dialogOpen = false;
            while (!s.ended) {
                // Clearing messageId on every round keeps a goal message from holding the clock.
                s.messageId = -1;
                s.update();
                // Each round touches every site twice and every animal once, then buys from the
                // pen's shop each kind that is still short of its goal; rounds go on until the
                // session ends.
                for (int i = 0; i < 6; i++) {
                    touch(s, (int[]) Phone.call(s, "siteRect", i));
                    touch(s, (int[]) Phone.call(s, "siteRect", i));
                }
                int[][] animals = (int[][]) Phone.field(Session.class, s, "animals");
                int[] kinds = new int[5];
                for (int i = 0; i < animals.length; i++) {
                    kinds[animals[i][0]]++;
                    touch(s, (int[]) Phone.call(s, "animalRect", i));
                }
                for (int k = 0; k < 3; k++) {
                    if (kinds[k] < wanted[k]) {
                        touch(s, shop[k]);
                    }
                }
            }
            // Non-null results mean a win; a lost match leaves them null.
            assertNotNull(s.results, "plot " + p);
        }
    }

    @Test
    void levelAndCashFollowTheTime() {
        // Each row is {seconds, level, cash}: 60 s still gives level 3, 61 s gives 2, 121 s gives
        // 1. The score in results[9] is 170 plus 10 for each second under 120, so 60 s gives 770
        // and 121 s gives 170.
        int[][] expected = {{60, 3, 30}, {61, 2, 20}, {120, 2, 20}, {121, 1, 10}};
        for (int[] e : expected) {
            Session s = at(e[0]);
            s.finish(false);
            assertEquals(e[1], s.results[4], e[0] + " s");
            assertEquals(e[2], s.results[5]);
            assertEquals(170 + 10 * Math.max(0, 120 - e[0]), s.results[9], "money left and 10 a second under c[21]");
        }
        Session s = at(10);
        // add(6) earns 10 (the save test reads 180 after it), and a tenth of that is 1 coin.
        s.add(6);
        s.finish(false);
        assertEquals(1, s.results[6], "coins: a tenth of the money earned");
        // A second finish leaves the results as they were.
        s.finish(true);
        assertNotNull(s.results, "a finished match stays as it ended");
    }

    @Test
    void theMatchIsLostPastTwiceTheSecondLimit() {
        // The second limit is 120 s, so the match is lost past 240 s: 239 s goes on, while 240900
        // ms ends the match with null results and stage 0.
        Session s = at(239);
        s.dialogOpen = false;
        s.update();
        assertFalse(s.ended);
        Phone.setField(Session.class, s, "clock", 240900);
        s.update();
        assertTrue(s.ended);
        assertNull(s.results);
        assertEquals(0, s.stage);
    }

    @Test
    void costsAndPricesFollowUpgradesAndVipItems() {
        Session s = session();
        // The values at level 0: build cost 20, build time 8000 ms, price 40, animal time 6000 ms,
        // trader price 60.
        assertEquals(20, s.buildCost(0));
        assertEquals(8000, s.buildTime(0, 0));
        assertEquals(40, s.price(0));
        assertEquals(6000, s.animalTime(0));
        assertEquals(60, s.traderPrice(0));
        s = session(3, 0, 0, 0, 0, 0, 4, 4, 3, 4);
        assertEquals(12, s.buildCost(0), "upgrade 9");
        // 8000 * 10 / 15 is 5333 in integer arithmetic.
        assertEquals(8000 * 10 / 15, s.buildTime(0, 2), "building level 2 and upgrade 0 at 3");
        assertEquals(56, s.price(0), "upgrade 7");
        assertEquals(3333, s.animalTime(0), "upgrade 6");
        assertEquals(24, s.traderPrice(0), "upgrade 8");
        s = session();
        FarmCanvas.itemState[0] = 1;
        assertEquals(6000, s.buildTime(0, 0), "VIP item 0: a quarter faster");
        FarmCanvas.itemState[1] = 1;
        // With items 0 and 1 both on, the time is 4000, which is item 1's half.
        assertEquals(4000, s.buildTime(0, 0), "VIP item 1: half");
        FarmCanvas.itemState[2] = 1;
        assertEquals(50, s.price(0), "VIP item 2: a quarter more");
        FarmCanvas.itemState[3] = 1;
        assertEquals(60, s.price(0), "VIP item 3: half more");
    }

    @Test
    void aLoanAddsToTheStartingMoneyWhileOn() {
        // 170 + 700 = 870 while the third entry is 1; with it at 0 the money is just 170.
        FarmCanvas.loanState = new int[]{1, 700, 1};
        assertEquals(870, session().money);
        FarmCanvas.loanState[2] = 0;
        assertEquals(170, session().money);
    }

    @Test
    void aSavedMatchRestoresWhole() {
        Session s = at(15);
        s.dialogOpen = false;
        s.add(6);
        // traderTime 0 brings the trader in on the next update, so items[0] is part of the save as
        // well.
        Phone.setField(Session.class, s, "traderTime", 0);
        s.update();
        assertNotNull(s.items[0]);
        byte[] saved = s.saveState();
        Session back = new Session(Phone.canvas, saved);
        // Saving the restored session must give the same bytes again.
        assertArrayEquals(saved, back.saveState());
        assertEquals(180, back.money);
        assertEquals(15, back.playTime);
        assertEquals(((Minigame) s.items[0]).price, ((Minigame) back.items[0]).price);
    }

    @Test
    void theTraderOffersAnimalsAndTheFirstRegionNeitherShownNorBought() {
        // Regions 0 and 1 shown and 2 bought, so the trader offers region 3.
        FarmCanvas.progress[0] = 1;
        FarmCanvas.progress[1] = 1;
        Phone.canvas.recordPurchase(2);
        Session s = session();
        s.dialogOpen = false;
        Phone.setField(Session.class, s, "traderTime", 0);
        s.update();
        Minigame trader = (Minigame) s.items[0];
        assertEquals(3, trader.region);
        Minigame region = new Minigame(s, 2, 3, 100);
        s.items[0] = region;
        // Buying region 3 for 100 leaves 170 - 100 = 70, and the kind-1 offer for 70 then leaves
        // 0.
        region.confirm();
        assertTrue(Phone.canvas.hasPurchase(3));
        assertEquals(70, s.money);
        new Minigame(s, 1, -1, 70).confirm();
        int[][] animals = (int[][]) Phone.field(Session.class, s, "animals");
        assertEquals(3, animals.length);
        assertEquals(2, animals[2][0], "offer 1: a sheep into the pen");
        assertEquals(0, s.money);
    }
}
