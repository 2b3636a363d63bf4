/*
 * Keeps MIDP images in the order they were added and draws one, picked by that index, either whole
 * or through GraphicsUtils as a scaled image or a transformed region.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList
{
    public ImageList()
    {
        // Starting with an empty array lets add copy without a null check.
        images = new Image[0];
    }
    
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
        images = new Image[i + 1];
        // Copying earlier entries first keeps every existing index valid.
        System.arraycopy(oldImages, 0, images, 0, i);
        images[i] = img;
    }
    
    public final void drawImageAt(Graphics g, int i, int x, int y)
    {
        // TOP | LEFT makes x and y the image's upper-left corner.
        g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void drawImageScaled(Graphics g, int i, int x, int y, int s)
    {
        GraphicsUtils.drawImageScaled(g, images[i], x, y, s);
    }

    public final void drawImageRegion(Graphics g, int i, int x, int y, int w, int h, int transform,
                                      int anchor)
    {
        GraphicsUtils.drawImageRegion(g, images[i], x, y, w, h, transform, anchor);
    }

    public Image images[];
}
