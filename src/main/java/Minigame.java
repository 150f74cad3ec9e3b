/**
 * The trader who turns up during a match with one offer: a unit of product 11 or 12, or a
 * region of the world map.
 */
public final class Minigame {
    private Session session;
    // 0: a unit of product 11, 1: of product 12, 2: the region
    int kind;
    int region;
    int price;

    Minigame(Session session, int kind, int region, int price) {
        this.session = session;
        this.kind = kind;
        this.region = region;
        this.price = price;
    }

    /**
     * Pays and takes the goods, when the money is there; the trader then leaves.
     */
    public void confirm() {
        if (session.money < price) {
            return;
        }
        session.money -= price;
        session.items[0] = null;
        session.traderTime = 40000;
        FarmCanvas.playSound(3, false);
        if (kind == 2) {
            session.canvas.recordPurchase(region);
        } else {
            session.add(11 + kind, false);
        }
    }
}
