import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// scene 1: the title, shown for a moment before the main menu
public final class IntroScene implements Screen {

    // two seconds at 15 frames a second
    private int timer = 30;
    private Image title;

    public IntroScene() {
        Resources.loadPak("/menu.pak");
        title = Resources.loadImage(21);
        Resources.finishLoad();
    }

    public final void start() {
    }

    public final void tick() {
        // The timer counts down from 30, and the switch happens once, on the 30th tick.
        if (--timer == 0) {
            GameCanvas.switchTo(7);
        }
    }

    public final void draw(Graphics g) {
        GameCanvas.fillScreen(g, 0xFF000000);
        // The title is centred on the screen over black.
        g.drawImage(title, GameCanvas.width >> 1, GameCanvas.height >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
