// the camera of a stage: the part of the scene shown on the screen
public final class Viewport {

    public int camX;
    public int camY;
    public int camW;
    public int camH;
    public int screenX;
    public int screenY;

    public final void setSize(int w, int h) {
        camW = w;
        camH = h;
    }

    public final void setPosition(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public final void lookAt(int x, int y) {
    }

    public final void scrollBy(int dx, int dy) {
    }

    public final void drawLater(int x, int y, int w, int h) {
    }
}
