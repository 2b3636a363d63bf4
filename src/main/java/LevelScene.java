import javax.microedition.lcdui.Graphics;

public final class LevelScene implements Screen {

    public final void start() {
    }

    public final void tick() {
    }

    public final void draw(Graphics g) {
    }
}
