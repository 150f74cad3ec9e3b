/**
 * One player profile. The list of profiles is the record store "farm12345"; each profile's
 * progress is in its own store, storeName.
 */
public final class Plot {
    public String name;
    public byte avatar;
    public int score;
    // seconds
    public long playTime;
    public boolean registered;
    public boolean pendingUpload;
    public String storeName;

    /**
     * Fills FarmCanvas.plots and currentPlot. The first start makes one profile.
     */
    public static void loadAll() {
        byte[] data = FarmCanvas.readRecord("farm12345");
        if (data == null) {
            FarmCanvas.plots = new Plot[0];
            add("PLAYER", 0);
            return;
        }
        ByteStream bs = new ByteStream(data);
        // The first byte is read past and not used.
        bs.readByte();
        // The count and the current index are single signed bytes.
        Plot[] list = new Plot[bs.readByte()];
        FarmCanvas.currentPlot = bs.readByte();
        for (int i = 0; i < list.length; i++) {
            // saveFarm writes each profile's bytes as one array
            ByteStream ps = new ByteStream(bs.readBytes());
            Plot p = new Plot();
            // Decoded with the default encoding, the same one toBytes encodes with.
            p.name = new String(ps.readBytes());
            p.avatar = (byte) ps.readByte();
            p.score = ps.readInt();
            // Stored as an int, so only play times that fit an int come back unchanged.
            p.playTime = ps.readInt();
            p.registered = ps.readByte() == 1;
            p.pendingUpload = ps.readByte() == 1;
            p.storeName = new String(ps.readBytes());
            list[i] = p;
        }
        FarmCanvas.plots = list;
    }

    /**
     * The new profile becomes the current one, with fresh progress in its own store. The
     * progress of the one before is saved first.
     */
    public static void add(String name, int avatar) {
        Plot[] old = FarmCanvas.plots;
        // On the first start there is no current profile to save.
        if (old.length > 0) {
            FarmCanvas.saveProgress();
        }
        Plot p = new Plot();
        p.name = name;
        p.avatar = (byte) avatar;
        // the first store name no profile uses
        for (int n = 0; p.storeName == null; n++) {
            p.storeName = "p" + n;
            for (int i = 0; i < old.length; i++) {
                if (old[i].storeName.equals(p.storeName)) {
                    p.storeName = null;
                }
            }
        }
        Plot[] list = new Plot[old.length + 1];
        System.arraycopy(old, 0, list, 0, old.length);
        list[old.length] = p;
        FarmCanvas.plots = list;
        // The new profile is last in the list.
        FarmCanvas.currentPlot = old.length;
        // Reset before saving, so the new store starts with fresh progress; saveFarm then writes
        // the list that includes it.
        FarmCanvas.resetProgress();
        FarmCanvas.saveProgress();
        FarmCanvas.saveFarm();
    }

    /**
     * The field order must match the reads in loadAll.
     */
    public byte[] toBytes() {
        ByteStream bs = new ByteStream(64);
        bs.write(name.getBytes());
        bs.write(avatar);
        bs.write(score);
        bs.write((int) playTime);
        bs.write((byte) (registered ? 1 : 0));
        bs.write((byte) (pendingUpload ? 1 : 0));
        bs.write(storeName.getBytes());
        return bs.toByteArray();
    }
}
