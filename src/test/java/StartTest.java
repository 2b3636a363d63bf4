import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsIntoTheMainMenuAndTheRightKeyMovesToTheNextItem() {
        Emulator.start();
        Emulator.waitFor("the main menu", 30000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.inMainMenu() && Emulator.shownItem() >= 0;
            }
        });
        assertEquals(GameCanvas.menuTable[0][0], Emulator.shownItem());

        Emulator.press(-4);
        Emulator.waitFor("the next item", 5000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.shownItem() == GameCanvas.menuTable[0][1];
            }
        });
    }
}
