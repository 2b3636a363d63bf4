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
    }
}
