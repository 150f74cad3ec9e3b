import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Music and sound effects from the files in /s/, and the vibration. Nothing plays while music is
 * off.
 */
public final class SoundPlayer {
    public static boolean musicOn = false;
    public static boolean vibraOn = false;
    private static Display display;
    private String[] paths;
    private String type;
    private Player[] players;
    private int playing = -1;

    /**
     * type is SMTYPE: 1 for MIDI files, anything else for WAV. With preload every sound is loaded
     * at once, else each on its first play.
     */
    public SoundPlayer(MIDlet midlet, Canvas canvas, String[] paths, int type, boolean preload) {
        display = Display.getDisplay(midlet);
        this.paths = paths;
        this.type = type == 1 ? "audio/midi" : "audio/x-wav";
        players = new Player[paths.length];
        // With preload false the loop condition fails at once, so sounds load on first play
        // instead.
        for (int i = 0; preload && i < paths.length; i++) {
            load(i);
        }
    }

    /**
     * The sounds in the comma separated list are loaded now, so they start without delay.
     */
    public void setPriority(String list) {
        String[] ids = Settings.split(list, ',');
        for (int i = 0; i < ids.length; i++) {
            try {
                load(Integer.parseInt(ids[i].trim()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives null when the sound cannot be made or prefetched. The slot then stays null, so every
     * later call tries again.
     */
    private Player load(int index) {
        if (players[index] == null) {
            try {
                players[index] = Manager.createPlayer(getClass().getResourceAsStream(paths[index]), type);
                players[index].prefetch();
            } catch (Exception e) {
                players[index] = null;
            }
        }
        return players[index];
    }

    /**
     * loops -1 plays until stop().
     */
    public void play(int index, int loops) {
        // Sound effects also go through here, so turning music off silences them too.
        if (!musicOn) {
            return;
        }
        // Only one sound plays at a time. Starting any sound stops the one before it.
        stop();
        Player player = load(index);
        if (player != null) {
            try {
                player.setLoopCount(loops);
                player.start();
                playing = index;
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (playing != -1) {
            try {
                players[playing].stop();
                // Rewinding means the next play of the same index starts from the beginning.
                players[playing].setMediaTime(0);
            } catch (Exception e) {
            }
            // Cleared even when stopping threw, so stop never retries a broken player.
            playing = -1;
        }
    }

    public static void vibrate(int ms) {
        // display is set by the first constructor. Before any SoundPlayer exists, vibrate does
        // nothing.
        if (vibraOn && display != null) {
            display.vibrate(ms);
        }
    }
}
