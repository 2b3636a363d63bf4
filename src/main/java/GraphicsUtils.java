import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// image drawing beyond what Graphics offers
public final class GraphicsUtils {

    // the image, turned by a Sprite transform, placed in the rectangle by the Graphics anchor bits
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h,
                                       int transform, int anchor) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        // The placement uses the image's own width and height.
        g.drawRegion(img, 0, 0, iw, ih, transform, Resources.alignX(x, w, iw, anchor),
                Resources.alignY(y, h, ih, anchor), Graphics.TOP | Graphics.LEFT);
    }

    // the image at x, y (top left), scaled by s in fixed point (64 is the image's own size)
    public static void drawImageScaled(Graphics g, Image img, int x, int y, int s) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        // For example, s 96 on an image 40 pixels wide gives 60, and s 32 gives 20.
        int w = iw * s >> 6;
        int h = ih * s >> 6;
        // A scale too small to give a whole pixel draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] source = new int[iw * ih];
        img.getRGB(source, 0, iw, 0, 0, iw, ih);
        int[] row = new int[w];
        for (int j = 0; j < h; j++) {
            // Nearest pixel: each row and column takes the source pixel at the same fraction of
            // the size, and sy is that source row's start.
            int sy = j * ih / h * iw;
            for (int i = 0; i < w; i++) {
                row[i] = source[sy + i * iw / w];
            }
            // true keeps the image's alpha. Drawing row by row needs only one row buffer.
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
