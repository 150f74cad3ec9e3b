/**
 * The trader who turns up during a match with one offer: an animal of kind 1 or 2 for the pen,
 * or a region of the world map.
 */
public final class Minigame {
    private Session session;
    // 0: an animal of kind 1, 1: of kind 2, 2: the region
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
        // Without enough money nothing changes and the offer stays open.
        if (session.money < price) {
            return;
        }
        session.money -= price;
        session.items[0] = null;
        // The next visit comes 40 s later, as after an offer left unsold.
        session.traderTime = 40000;
        FarmCanvas.playSound(3, false);
        if (kind == 2) {
            session.canvas.recordPurchase(region);
        } else {
            // Offer kinds 0 and 1 become animals of kind 1 and 2.
            session.addAnimal(1 + kind);
        }
    }
}
