import javax.microedition.lcdui.Graphics;

/**
 * Scene 7: the main menu (menu section 0). Its own items are a new game (3) and the level choice
 * (4); GameCanvas runs the others. In menu state 4 it runs the message screen.
 */
public final class OptionsScene implements Screen {

    public final void start() {
        GameCanvas.startMenuTransition(0, 0, 100);
    }

    public final void tick() {
        // The menu is updated every tick, also in state 4, where its action is ignored.
        int action = GameCanvas.updateMenu();
        if (GameCanvas.menuState == 4) {
            // 1 sent, 2 cancelled: either returns to the menu
            if (GameScreen.updateMessage() != 0) {
                // The state changes through pendingMenuState, not menuState itself.
                GameCanvas.pendingMenuState = 0;
            }
            return;
        }
        switch (action) {
            case 3:
                newGame();
                GameCanvas.switchTo(6);
                break;
            case 4:
                GameCanvas.switchTo(2);
                break;
            default:
                break;
        }
    }

    // stage 0 with the run values of a new slot 1; the unlocked stages and best scores stay
    private static void newGame() {
        // The unlocked stage and the best scores of 8 stages are read before the slot is reset and
        // written back after it. Only these 8 best scores are kept.
        int unlocked = GameCanvas.getByteSlotB(1);
        int[] best = new int[8];
        for (int i = 0; i < best.length; i++) {
            best[i] = GameCanvas.getIntSlotB(1 + i);
        }
        GameCanvas.resetSlots(1);
        GameCanvas.setByteSlotB(1, unlocked);
        for (int i = 0; i < best.length; i++) {
            GameCanvas.setIntSlotB(1 + i, best[i]);
        }
    }

    public final void draw(Graphics g) {
        GameCanvas.fillScreen(g, 0xFF180E33);
        if (GameCanvas.menuState == 4) {
            GameScreen.paintMessage(g);
        }
        GameCanvas.drawOverlay(g);
    }
}
