// the camera of a stage: the part of the scene shown on the screen
public final class Viewport {

    public int camX;
    public int camY;
    public int camW;
    public int camH;
    // where the view is drawn on the screen
    public int screenX;
    public int screenY;
    // the size of the scene, which the camera stays inside
    public int sceneW;
    public int sceneH;

    public final void setSize(int w, int h) {
        camW = w;
        camH = h;
    }

    public final void setPosition(int x, int y) {
        screenX = x;
        screenY = y;
    }

    // centres the view on the point, inside the scene
    public final void lookAt(int x, int y) {
        camX = x - (camW >> 1);
        camY = y - (camH >> 1);
        // Only clamps the new position into the scene.
        scrollBy(0, 0);
    }

    public final void scrollBy(int dx, int dy) {
        // The max with 0 pins the camera to 0 when the scene is smaller than the view.
        camX = Resources.clamp(camX + dx, 0, Math.max(0, sceneW - camW));
        camY = Resources.clamp(camY + dy, 0, Math.max(0, sceneH - camH));
    }

    // follows the point, once it is more than w pixels sideways or h up or down from the centre
    public final void drawLater(int x, int y, int w, int h) {
        int dx = x - (camX + (camW >> 1));
        int dy = y - (camY + (camH >> 1));
        // With w at 16, a point 20 right of the centre scrolls the view by 4; within 16, nothing
        // moves.
        scrollBy(dx > w ? dx - w : (dx < -w ? dx + w : 0),
                dy > h ? dy - h : (dy < -h ? dy + h : 0));
    }
}
