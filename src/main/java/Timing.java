/**
 * How much slower than real time the match clock runs.
 */
public final class Timing {
    // percent, from the ZAMEDL setting
    public static int slowdown = 0;

    public static void setSlowdown(int percent) {
        // Stored as given, with no range limit.
        slowdown = percent;
    }
}
