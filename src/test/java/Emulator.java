import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, in this JVM, and waits on the game's state.
 */
public final class Emulator {

    public interface Condition {
        boolean holds();
    }

    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
    }

    // waits until the condition holds, failing after the time given
    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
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
                && !GameCanvas.loading && GameCanvas.tt == 0 && GameCanvas.menuState == 0;
    }

    // the menu item value whose icon is shown
    public static int shownItem() {
        for (int i = 0; i < 16; i++) {
            if (GameCanvas.sprites.length > i && GameCanvas.sprites[i]._active) {
                return i;
            }
        }
        return -1;
    }

    // presses and releases a key, and waits until a frame has taken it in
    public static void press(int keyCode) {
        final int frame = Resources.frames;
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        waitFor("a frame", 5000, new Condition() {
            public boolean holds() {
                return Resources.frames > frame + 1;
            }
        });
    }
}
