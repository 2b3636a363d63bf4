import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, in this JVM, and waits on the game's state.
 */
public final class Emulator {

    public interface Condition {
        boolean holds();
    }

    public static void start() {
        // The system class loader puts the MIDlet in the tests' own classes, so the statics read
        // here are those of the running game.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
    }

    // waits until the condition holds, failing after the time given
    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Yields and sleeps so the game's thread can run between checks.
            Thread.yield();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // the main menu is up: section 0 built and no loading bar or transition running
    public static boolean inMainMenu() {
        return GameCanvas.menuTable != null && GameCanvas.menuTable[0] != null
                && !GameCanvas.loading && GameCanvas.transitionState == 0 && GameCanvas.menuState == 0;
    }

    // the menu item value whose icon is shown
    public static int shownItem() {
        for (int i = 0; i < 16; i++) {
            if (GameCanvas.sprites.length > i && GameCanvas.sprites[i].enabled) {
                return i;
            }
        }
        // Returns -1 when no icon is enabled.
        return -1;
    }

    // presses and releases a key, and waits until a frame has taken it in
    public static void press(int keyCode) {
        int frame = Resources.frames;
        GameCanvas.instance.keyPressed(keyCode);
        // The key is released before any frame runs, so this relies on the game keeping the press
        // until a frame reads it.
        GameCanvas.instance.keyReleased(keyCode);
        // Waits past frame + 1: the frame under way may have read the keys before the press, and
        // the one after surely takes it in.
        waitForFrame(frame + 1);
    }

    public static void waitForMainMenu() {
        waitFor("the main menu", 30000, new Condition() {
            public boolean holds() {
                return inMainMenu() && shownItem() >= 0;
            }
        });
    }

    public static void waitForItem(final int item) {
        waitFor("item " + item, 5000, new Condition() {
            public boolean holds() {
                return shownItem() == item;
            }
        });
    }

    // moves right to the item and selects it
    public static void choose(int item) {
        // At most 8 presses right; the assertion then fails if the item was not reached.
        for (int i = 0; i < 8 && shownItem() != item; i++) {
            press(-4);
        }
        assertEquals(item, shownItem());
        press(-5);
    }

    // a touch on the button, and a frame that takes it in
    public static void tap(Button button) {
        int frame = Resources.frames;
        GameCanvas.instance.pointerPressed(button.x + button.width / 2, button.y + button.height / 2);
        GameCanvas.instance.pointerReleased(button.x + button.width / 2, button.y + button.height / 2);
        waitForFrame(frame + 1);
    }

    public static void waitForFrame(final int frame) {
        waitFor("a frame", 5000, new Condition() {
            public boolean holds() {
                return Resources.frames > frame;
            }
        });
    }
}
