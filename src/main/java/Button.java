import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touchable thing of the frame: a menu icon, an arrow or a soft-key button, drawn from an image
 * or a text. It is drawn and touchable only while enabled is set.
 */
public final class Button {

    // Menu icons take ids 0 and below, so these are all above 0.
    public static final byte primaryButton = 1;
    public static final byte secondaryButton = 2;
    public static final byte leftArrow = 3;
    public static final byte rightArrow = 4;
    public static final byte noButton = 5;

    public byte id;
    public Image image;
    public String text;
    public short x;
    public short y;
    public short width;
    public short height;
    // GameScreen's pause, exit, retry and back buttons are shown from the start; the menu sets
    // its own
    public boolean enabled = true;

    /**
     * The id is cut to a byte, so only values from -128 to 127 keep their value.
     */
    public Button(int id, Image image) {
        this.id = (byte) id;
        this.image = image;
    }

    public Button(int id, String text) {
        this.id = (byte) id;
        this.text = text;
    }

    // sets the size
    public final void setSize(int w, int h) {
        width = (short) w;
        height = (short) h;
    }

    // places the button in the rectangle x, y, w, h by the Graphics anchor bits
    public final void layout(int x, int y, int w, int h, int anchor) {
        // setSize must come first, as the placement uses width and height; positions are then cut
        // to shorts.
        this.x = (short) Resources.alignX(x, w, width, anchor);
        this.y = (short) Resources.alignY(y, h, height, anchor);
    }

    public final void draw(Graphics g) {
        if (!enabled) {
            return;
        }
        // When an image is set it is drawn at its own size instead of the text.
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The text is centred on the middle of the width, a pixel below the top, white with a
            // black outline.
            Resources.drawString(g, text, x + (width >> 1), y + 1, 0xFFFFFFFF, 0xFF000000,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // a copy of the array with count empty places opened at index at
    public static Button[] resize(Button[] buttons, int at, int count) {
        // For example, length 3 with at 1 and count 2 gives b0, null, null, b1, b2. at must lie
        // from 0 to the length.
        Button[] result = new Button[buttons.length + count];
        System.arraycopy(buttons, 0, result, 0, at);
        System.arraycopy(buttons, at, result, at + count, buttons.length - at);
        return result;
    }
}
