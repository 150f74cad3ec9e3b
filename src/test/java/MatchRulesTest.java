import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The match's rules on their own: levels by time, the lose limit, costs and prices with
 * upgrades and VIP items, the loan, saving and restoring, and the trader's region.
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
    }

    @BeforeEach
    void plain() {
        FarmCanvas.itemState = new byte[7];
        FarmCanvas.loanState = new int[]{-1, 0, 0};
        FarmCanvas.minigameIndex = -1;
    }

    static Session session(int... levels) {
        return new Session(Phone.canvas, 0, config, places, levels.length == 0 ? new int[10] : levels);
    }

    static Session at(int seconds) {
        Session s = session();
        Phone.setField(Session.class, s, "clock", seconds * 1000);
        return s;
    }

    @Test
    void levelAndCashFollowTheTime() {
        int[][] expected = {{60, 3, 30}, {61, 2, 20}, {120, 2, 20}, {121, 1, 10}};
        for (int[] e : expected) {
            Session s = at(e[0]);
            s.finish(false);
            assertEquals(e[1], s.results[4], e[0] + " s");
            assertEquals(e[2], s.results[5]);
            assertEquals(170 + 10 * Math.max(0, 120 - e[0]), s.results[9], "money left and 10 a second under c[21]");
        }
        Session s = at(10);
        s.add(6, true);
        s.finish(false);
        assertEquals(1, s.results[6], "coins: a tenth of the money earned");
        s.finish(true);
        assertNotNull(s.results, "a finished match stays as it ended");
    }

    @Test
    void theMatchIsLostPastTwiceTheSecondLimit() {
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
        assertEquals(20, s.buildCost(0));
        assertEquals(8000, s.buildTime(0, 0));
        assertEquals(40, s.price(0));
        assertEquals(6000, s.animalTime(0));
        assertEquals(60, s.traderPrice(0));
        s = session(3, 0, 0, 0, 0, 0, 4, 4, 3, 4);
        assertEquals(12, s.buildCost(0), "upgrade 9");
        assertEquals(8000 * 10 / 15, s.buildTime(0, 2), "building level 2 and upgrade 0 at 3");
        assertEquals(56, s.price(0), "upgrade 7");
        assertEquals(3333, s.animalTime(0), "upgrade 6");
        assertEquals(24, s.traderPrice(0), "upgrade 8");
        s = session();
        FarmCanvas.itemState[0] = 1;
        assertEquals(6000, s.buildTime(0, 0), "VIP item 0: a quarter faster");
        FarmCanvas.itemState[1] = 1;
        assertEquals(4000, s.buildTime(0, 0), "VIP item 1: half");
        FarmCanvas.itemState[2] = 1;
        assertEquals(50, s.price(0), "VIP item 2: a quarter more");
        FarmCanvas.itemState[3] = 1;
        assertEquals(60, s.price(0), "VIP item 3: half more");
    }

    @Test
    void aLoanAddsToTheStartingMoneyWhileOn() {
        FarmCanvas.loanState = new int[]{1, 700, 1};
        assertEquals(870, session().money);
        FarmCanvas.loanState[2] = 0;
        assertEquals(170, session().money);
    }

    @Test
    void aSavedMatchRestoresWhole() {
        Session s = at(15);
        s.dialogOpen = false;
        s.add(6, true);
        Phone.setField(Session.class, s, "traderTime", 0);
        s.update();
        assertNotNull(s.items[0]);
        byte[] saved = s.saveState();
        Session back = new Session(Phone.canvas, saved);
        assertArrayEquals(saved, back.saveState());
        assertEquals(180, back.money);
        assertEquals(15, back.playTime);
        assertEquals(((Minigame) s.items[0]).price, ((Minigame) back.items[0]).price);
    }

    @Test
    void theTraderOffersTheFirstRegionNeitherShownNorBought() {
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
        region.confirm();
        assertTrue(Phone.canvas.hasPurchase(3));
        assertEquals(70, s.money);
    }
}
