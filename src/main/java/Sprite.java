import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object of a stage. Positions are kept in pixels (x, y) and in fixed point with 6
 * fraction bits (fixedX, fixedY); velocities are fixed point a frame. The sprite is drawn
 * centred on its position, from the images of its current animation (mode), one a frame.
 */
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
    public boolean active = true;
    public int mode;
    // the transform it is drawn with: 0, or 2 mirrored (1 flips it upside down)
    public int facing;
    public int group;
    public int layer;
    public Sprite attached;
    public Sprite[] children;
    public Mount mount = new Mount();
    // the offset of box 0 from the position, as the facing turns it
    public int boxX;
    public int boxY;

    // the images the animations show, their rows of image indexes (-1 shows nothing) and the
    // frame shown
    public Image[] images;
    public short[][] anims = new short[0][];
    public int frame;
    // boxes, four shorts each (x and y offset, width, height); box 0 is the body
    public short[][] boxes = new short[0][];
    // where the images are drawn from the position
    public int drawX;
    public int drawY;

    public final void setPos(int x, int y) {
        // Pixel 3 becomes fixed 192.
        setFixed(x << 6, y << 6);
    }

    public final void setFixed(int fx, int fy) {
        fixedX = fx;
        fixedY = fy;
        // The arithmetic shift rounds down: fixed 100 gives pixel 1, and fixed -1 gives pixel -1.
        x = fx >> 6;
        y = fy >> 6;
    }

    public final int width() {
        return boxes.length > 0 ? boxes[0][2] : 0;
    }

    public final int height() {
        return boxes.length > 0 ? boxes[0][3] : 0;
    }

    // box i; a sprite without that box uses box 0
    public final short[] box(int i) {
        // Needs at least one box; with none, this throws.
        return boxes[i < boxes.length ? i : 0];
    }

    // the left edge of box i from the position, as the facing turns it
    public final int boxLeft(int i) {
        short[] box = box(i);
        // Mirrored, the box is reflected about the position: offset 2 and width 10 give a left
        // edge of -12.
        return (facing & 2) != 0 ? -box[0] - box[2] : box[0];
    }

    public final int boxTop(int i) {
        short[] box = box(i);
        return (facing & 1) != 0 ? -box[1] - box[3] : box[1];
    }

    // a copy with its own position, state and mount; the links to other sprites are not copied
    public final Sprite spawnCopy() {
        Sprite s = new Sprite();
        s.setFixed(fixedX, fixedY);
        s.velX = velX;
        s.velY = velY;
        s.gravity = gravity;
        // A new array, so moving the copy's pos leaves the original's alone; frames, images, anims
        // and boxes stay shared.
        s.pos = new int[] {pos[0], pos[1]};
        System.arraycopy(params, 0, s.params, 0, params.length);
        System.arraycopy(flags, 0, s.flags, 0, flags.length);
        s.kind = kind;
        s.pattern = pattern;
        s.frames = frames;
        s.patterns = patterns;
        s.active = active;
        s.mode = mode;
        s.group = group;
        s.layer = layer;
        s.mount.points = mount.points;
        s.images = images;
        s.anims = anims;
        s.frame = frame;
        s.boxes = boxes;
        s.drawX = drawX;
        s.drawY = drawY;
        // Turned last, after boxes is set, so boxX and boxY come from the copied boxes.
        s.turn(facing);
        return s;
    }

    public final void setAnim(int anim, int frame) {
        mode = anim;
        this.frame = frame;
    }

    public final void playAnim(int anim) {
        setAnim(anim, 0);
    }

    // turns the sprite by the transform t: setMode(2) mirrors it, or mirrors it back
    public final void setMode(int t) {
        // The bits toggle: facing 2 turned by 2 gives 0, and turning by 1 flips only the vertical
        // bit.
        turn(facing ^ t);
    }

    private void turn(int t) {
        facing = t;
        mount.facing = t;
        // Without boxes, boxX and boxY keep their old values.
        if (boxes.length > 0) {
            boxX = boxLeft(0);
            boxY = boxTop(0);
        }
    }

    // moves by the velocity
    public final void animate() {
        setFixed(fixedX + velX, fixedY + velY);
    }

    public final void step() {
        isDone();
    }

    // shows the next frame; true when the animation came to its end and starts again
    public final boolean isDone() {
        if (++frame >= anim().length) {
            frame = 0;
            return true;
        }
        return false;
    }

    public final void tickAnim() {
        isDone();
    }

    public final void moveBy(int dx, int dy) {
        setFixed(fixedX + dx, fixedY + dy);
    }

    // the current animation; one the sprite does not have shows animation 0
    private short[] anim() {
        // anims must hold at least one row, or this throws.
        return anims[mode >= 0 && mode < anims.length ? mode : 0];
    }

    // draws the frame shown, centred on the screen point x, y
    public final void draw(Graphics g, int x, int y) {
        short[] anim = anim();
        // The modulo keeps a frame that setAnim set beyond the new animation's length inside that
        // animation.
        int i = anim[frame % anim.length];
        if (i < 0) {
            return;
        }
        Image image = images[i];
        // Facing 3 sets both bits, which is the half turn, and it negates both offsets.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), facing,
                x + ((facing & 2) != 0 ? -drawX : drawX), y + ((facing & 1) != 0 ? -drawY : drawY),
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
