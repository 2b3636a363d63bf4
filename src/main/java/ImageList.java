import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList
{
    public ImageList()
    {
        images = new Image[0];
    }
    
    /**
     * An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
     */
    public final int getImageWidth(int i)
    {
        return images[i].getWidth();
    }
    
    public final int getImageHeight(int i)
    {
        return images[i].getHeight();
    }
    
    // Grows the array by one and appends the image at the end
    public final void add(Image img)
    {
        int i = images.length;
        Image oldImages[] = images;
        // Each add copies the whole array, so adding n images costs O(n²) copies; indices keep
        // their insertion order.
        images = new Image[i + 1];
        System.arraycopy(oldImages, 0, images, 0, i);
        images[i] = img;
    }
    
    public final void drawImageAt(Graphics g, int i, int x, int y)
    {
        // The anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
        g.drawImage(images[i], x, y, 20);
    }
    
    public final void drawImageScaled(Graphics g, int i, int x, int y, int s)
    {
        GraphicsUtils.drawImageScaled(g, images[i], x, y, s);
    }

    public final void drawImageRegion(Graphics g, int i, int w, int h, int x, int y, int anchor, int den) 
    {
        GraphicsUtils.drawImageRegion(g, images[i], w, h, x, y, anchor, den);
    }

    public Image images[];
}
