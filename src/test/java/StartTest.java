/*
 * Starts the game in the emulator, checks the main menu shows its first item, presses key code -4
 * and waits for the next item, then switches to scene 4 and on to scene 7, expecting the main menu
 * again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsIntoTheMainMenuAndTheRightKeyMovesToTheNextItem() {
        Emulator.start();
        Emulator.waitForMainMenu();
        assertEquals(GameCanvas.menuTable[0][0], Emulator.shownItem());

        Emulator.press(-4);
        Emulator.waitForItem(GameCanvas.menuTable[0][1]);

        // scene 4 builds nothing: the loop runs on, and takes the next switch
        GameCanvas.switchTo(4);
        Emulator.waitFor("the menu gone", 5000, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.menuTable == null;
            }
        });
        // Waiting two frames past the current count shows the loop still runs after scene 4
        // cleared the menu, before scene 7 is requested.
        Emulator.waitForFrame(Resources.frames + 2);
        GameCanvas.switchTo(7);
        Emulator.waitForMainMenu();
    }
}
