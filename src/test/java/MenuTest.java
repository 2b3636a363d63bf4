import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu's own jobs, by keys and by touch, in the MIDlet started headless.
 */
public class MenuTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.waitForMainMenu();
    }

    // the last sprites are the arrows, the primary and the secondary button
    static Button sprite(int fromEnd) {
        return GameCanvas.sprites[GameCanvas.sprites.length - fromEnd];
    }

    @Test
    public void theSoundItemOpensItsSectionAndEachBackReturnsToIt() {
        Emulator.choose(7);
        // The sound item is 8 plus the volume level saved in byte slot A 0, so it runs from 8 to
        // 11.
        final int soundItem = 8 + GameCanvas.getByteSlotA(0);
        Emulator.waitForItem(soundItem);
        // -7 is back: it leaves the section for item 7.
        Emulator.press(-7);
        Emulator.waitForItem(7);

        // by touch: the item's icon, then the secondary button
        Emulator.tap(GameCanvas.sprites[7]);
        Emulator.waitForItem(soundItem);
        Emulator.tap(sprite(1));
        Emulator.waitForItem(7);

        // the section's item 0, reached by the right arrow and chosen by the primary button
        Emulator.press(-5);
        Emulator.waitForItem(soundItem);
        // sprite(3) is the right arrow, moving from the sound item to the section's item 0.
        Emulator.tap(sprite(3));
        Emulator.waitForItem(0);
        Emulator.tap(sprite(2));
        Emulator.waitForItem(7);

        // back in section 0 leaves the menu where it is
        Emulator.press(-7);
        assertTrue(Emulator.inMainMenu());
        assertEquals(7, Emulator.shownItem());
    }

    @Test
    public void helpShowsText23PagedByUpAndDownAndBackClosesIt() {
        Emulator.choose(5);
        Emulator.waitFor("the help dialog", 5000, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.menuState == 1 && GameCanvas.transitionState == 0;
            }
        });
        assertEquals("Help", GameCanvas.dialog.lines[0]);
        assertTrue(GameCanvas.dialog.pageCount() > 1);
        // Down moves to page 1, and up moves back to page 0.
        Emulator.press(-2);
        assertEquals(1, GameCanvas.dialog.selection);
        Emulator.press(-1);
        assertEquals(0, GameCanvas.dialog.selection);

        Emulator.press(-7);
        Emulator.waitForMainMenu();
        assertEquals(5, Emulator.shownItem());
    }

    @Test
    public void moreGamesAsksTheHostToOpenTheAddress() {
        final String[] shown = new String[1];
        // The headless host reports the request to open an address as a message, and the listener
        // keeps its text.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown[0] = text;
            }
        });
        Emulator.choose(14);
        Emulator.waitFor("the host's message", 5000, new Emulator.Condition() {
            public boolean holds() {
                return shown[0] != null;
            }
        });
        assertTrue(shown[0], shown[0].endsWith("http://wap.games.example/"));
    }

    @Test
    public void theHostsPauseAndResumeDropTheKeysPressedMeanwhile() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(Resources.midlet);
        int item = Emulator.shownItem();
        // right after a frame, so that none falls between the key and the resume
        Emulator.waitForFrame(Resources.frames);
        host.pauseApp();
        assertTrue(GameCanvas.paused);
        // The key is sent while paused; the test expects the resume to drop it, so the shown item
        // stays.
        GameCanvas.instance.keyPressed(-4);
        GameCanvas.instance.keyReleased(-4);
        host.startApp();

        // Waits two frames past the one read, so the resumed loop has run a whole frame.
        Emulator.waitForFrame(Resources.frames + 1);
        assertEquals(item, Emulator.shownItem());
    }
}
