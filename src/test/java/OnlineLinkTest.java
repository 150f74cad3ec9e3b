/*
 * Checks that, with online mode set to 2 during the splash, a registered profile's online entry
 * and the top list each send a link through MicroEmulator's Message listeners, which this test
 * collects.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

/**
 * YCRT 2: the online profile and the top list open as links in the phone's browser.
 */
class OnlineLinkTest {
    @Test
    void profileAndTopListOpenAsLinks() {
        Vector<String> links = new Vector<>();
        // Keeps each message's text in arrival order, so the later checks take the links from
        // index 0.
        Message.addListener((level, title, text, e) -> links.add(text));
        Phone.start(() -> Settings.onlineMode = 2);
        OnlineTest.openProfiles();
        Phone.tap(50, 50);
        Phone.tap(new int[]{225, 220, 190, 30});
        assertEquals(7, FarmCanvas.overlayId, "not registered");
        Phone.tap(FarmCanvas.backRect);
        // Marks profile 0 registered with id 3 in memory only, so the same taps now give a link
        // instead of overlay 7, and both expected URLs end in id=3.
        FarmCanvas.plots[0].registered = true;
        FarmCanvas.counters[0] = 3;
        Phone.tap(50, 50);
        Phone.tap(new int[]{225, 220, 190, 30});
        Phone.waitFor(() -> !links.isEmpty());
        assertTrue(links.remove(0).endsWith(Settings.get("SRV") + "profile?id=3"));
        Phone.tap(new int[]{225, 300, 190, 30});
        Phone.tap(0, 330);
        Phone.tap(FarmCanvas.backRect);
        MenuTest.menu(0, 3);
        Phone.waitFor(() -> !links.isEmpty());
        assertTrue(links.remove(0).endsWith(Settings.get("SRV") + "top?id=3"));
    }
}
