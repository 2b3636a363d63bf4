import javax.microedition.lcdui.Graphics;

// anything that draws itself on the screen
public interface Painter {
    /**
     * No position is passed, so the thing draws at its own place.
     */
    void draw(Graphics g);
}
