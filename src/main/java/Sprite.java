import javax.microedition.lcdui.Graphics;

// a game object of a stage
public final class Sprite {

    public int x;
    public int y;
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    public int gravity;
    public int[] pos = new int[2];
    public short[] params = new short[7];
    public byte[] flags = new byte[3];
    public byte kind;
    public byte pattern;
    public short[][] frames;
    public short[][] patterns;
    public boolean active;
    public int mode;
    public int facing;
    public int group;
    public int layer;
    public Sprite attached;
    public Sprite[] children;
    public Mount mount = new Mount();
    public int boxX;
    public int boxY;

    public final void setPos(int x, int y) {
        setFixed(x << 6, y << 6);
    }

    public final void setFixed(int fx, int fy) {
        fixedX = fx;
        fixedY = fy;
        x = fx >> 6;
        y = fy >> 6;
    }

    public final int width() {
        return 0;
    }

    public final int height() {
        return 0;
    }

    public final Sprite spawnCopy() {
        return new Sprite();
    }

    public final void setAnim(int anim, int frame) {
        mode = anim;
    }

    public final void playAnim(int anim) {
        mode = anim;
    }

    public final void setMode(int t) {
    }

    public final void animate() {
    }

    public final void step() {
    }

    public final boolean isDone() {
        return false;
    }

    public final void tickAnim() {
    }

    public final void moveBy(int dx, int dy) {
        setFixed(fixedX + dx, fixedY + dy);
    }

    public final void draw(Graphics g, int x, int y) {
    }
}
