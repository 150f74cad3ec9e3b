import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, once per test JVM, and plays it the way a
 * player does: taps on the canvas, then waits for the game thread's 100 ms ticks.
 */
final class Phone {
    /**
     * Set once and kept for the JVM. start() does nothing once it is set, so later tests go on
     * from the state earlier ones left.
     */
    static FarmCanvas canvas;

    /**
     * Starts the MIDlet; during the splash, before the menus are built, runs beforeMenu.
     */
    static void start(Runnable beforeMenu) {
        Headless.main(new String[]{"--device", "farm640/device.xml", "--rms", "memory", "--appclassloader", "system",
                "gameMIDlet"});
        // Screen mode 7 is the splash window in which beforeMenu runs; the menus are only built
        // after it.
        waitFor(() -> gameMIDlet.canvas != null && FarmCanvas.screenMode == 7);
        canvas = gameMIDlet.canvas;
        if (beforeMenu != null) {
            beforeMenu.run();
        }
        // Waits for the plots to be loaded and the menu and view to be back at 0 before any tap.
        waitFor(() -> FarmCanvas.plots != null && FarmCanvas.screenMode == 0 && canvas.viewMode == 0);
    }

    static void start() {
        // Only the first call launches. start(Runnable) launches every time it is called.
        if (canvas == null) {
            start(null);
        }
    }

    static void tap(int x, int y) {
        // A 150 ms hold spans at least one 100 ms game tick, so the game sees the press.
        press(x, y, 150);
    }

    /** A press held for ms. */
    static void press(int x, int y, long ms) {
        canvas.pointerPressed(x, y);
        sleep(ms);
        canvas.pointerReleased(x, y);
        // Gives the game ticks to act on the release before the next tap or assertion.
        sleep(250);
    }

    /**
     * Taps the middle of a rectangle {x, y, w, h}.
     */
    static void tap(int[] r) {
        // Integer halves: {225, 197, 190, 30} is tapped at (320, 212).
        tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    static void waitFor(BooleanSupplier condition) {
        // 20 s limit. The error names screen, view and overlay to show where the game stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + FarmCanvas.screenMode + ", view " + canvas.viewMode
                        + ", overlay " + FarmCanvas.overlayId);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A field the game keeps to itself; target null for a static one.
     */
    static Object field(Class<?> type, Object target, String name) {
        try {
            // getDeclaredField looks only at the given class, not at its superclasses.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A method the game keeps to itself, as the game would call it.
     */
    static Object call(Object target, String name, Object... args) {
        // Matches on name and argument count only; the first declared method that fits is called.
        // Inherited methods are not searched.
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // No method of that name and argument count.
        throw new IllegalArgumentException(name);
    }

    static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts that paint draws, a line each; the rest is not drawn. */
    static String texts(Consumer<Graphics> paint) {
        // Collects drawString texts in drawing order. The image, colour and font calls here draw
        // nothing.
        StringBuilder out = new StringBuilder();
        paint.accept(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                out.append(text).append('\n');
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }
        });
        return out.toString();
    }
}
