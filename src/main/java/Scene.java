import javax.microedition.lcdui.Graphics;

// the world of a stage: its tiles, sprite templates, layers and spawn list
public final class Scene {

    public Sprite[] templates = new Sprite[33];
    public Sprite[][] layers = new Sprite[12][0];
    public int sceneWidth;
    public int sceneHeight;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public Viewport viewport = new Viewport();

    public final int loadLevel(int stage, String pak, int progress) {
        Resources.progress = progress;
        return stage;
    }

    public final void activate(int level, int mode) {
    }

    public final void prepare() {
    }

    public final void addSprite(int layer, Sprite s) {
        s.layer = layer;
    }

    public final void removeSprite(int layer, Sprite s) {
    }

    public final void removeAt(int layer, int i) {
    }

    public final void recycle(Sprite s) {
    }

    public final short[][] scrollTarget(int x, int y, int w, int h) {
        return new short[0][];
    }

    public final void draw(Graphics g) {
    }

    public static boolean overlaps(Sprite a, int boxA, Sprite b, int boxB, boolean exact) {
        return false;
    }
}
