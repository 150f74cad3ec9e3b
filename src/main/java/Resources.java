/**
 * Where the resources for this screen size live, and the sizes that go with them.
 */
public final class Resources {
    // folder of the 640x360 resources: knopi.png, img/l0-2.png and the layouts m.n, a.l, b.l, c.l
    public static String basePath = "/640";
    // width of popup text, also how far a popup opening to the left is shifted
    public static int textWidth = 220;
    public static int maxProfiles = 8;
    // fonts load from "/f" + fontDirs[i] + "/"
    public static String[] fontDirs = {"0", "1", "2", "3", "4"};
}
