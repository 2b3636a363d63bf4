import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers of the game: resource packs, text, drawing, random numbers and saves.
 *
 * A pack (".pak") is a folder of numbered entries in the jar: entry i is "i.png" for an image,
 * "i.wav" for a sound and "i.txt" for a text.
 */
public final class Resources {

    public static MIDlet midlet;
    // 0..100, read by the loading bar
    public static int progress;
    // frames drawn since the start
    public static int frames;
    public static Font font = Font.getDefaultFont();
    /**
     * This must always match the font's height; setFontSize updates both.
     */
    public static int fontHeight = font.getHeight();
    // the pack of the stage data and the pack of the message texts
    public static String data = "/d.pak";
    public static String texts = "/s.pak";

    private static String pak;
    private static final Random random = new Random();
    private static final String store = "save";

    // selects the text font by its size (Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE)
    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // a whole number from lo to hi, both included
    public static int randomRange(int lo, int hi) {
        // ">>> 1" clears the sign bit, so the remainder is never negative. For example, lo 3 and
        // hi 5 give 3, 4 or 5. hi must not be below lo; when hi is lo - 1 the remainder divides by
        // zero.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    public static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges lie outside, so a rectangle of width or height 0 holds no
        // point.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Fills with an ARGB colour. Alpha 0 draws nothing, 255 fills plainly, and anything between
     * is blended through an image with an alpha channel.
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // ">>>" keeps the alpha from 0 to 255 even for colours that are negative ints.
        int alpha = argb >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        // One row of the colour, drawn once for each line of the rectangle.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            // true makes the colour blend with what is already drawn.
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // the outline of a rectangle, border pixels thick
    public static void drawBar(Graphics g, int x, int y, int w, int h, int border, int argb) {
        fillRect(g, x, y, w, border, argb);
        fillRect(g, x, y + h - border, w, border, argb);
        // The sides run only between the top and bottom bars, so no corner is drawn twice, which
        // would show as darker with a half-transparent colour.
        fillRect(g, x, y + border, border, h - 2 * border, argb);
        fillRect(g, x + w - border, y + border, border, h - 2 * border, argb);
    }

    public static void loadPak(String name) {
        // Only one pack is open at a time. loadText opens its own and closes it, so it must not be
        // called between loadPak and finishLoad of another pack.
        pak = name;
    }

    public static void finishLoad() {
        pak = null;
    }

    // image entry i of the open pack
    public static Image loadImage(int i) {
        try {
            // The path is the pack, a slash, the number and ".png", e.g. /menu.pak/21.png.
            return Image.createImage(new StringBuffer().append(pak).append('/').append(i)
                    .append(".png").toString());
        } catch (IOException e) {
            // A missing image gives null; Scene.loadLevel counts on this to find the end of the
            // list.
            return null;
        }
    }

    // the whole of an entry of the open pack, or null when it is missing
    public static byte[] loadEntry(int i, String type) {
        return readAll(new StringBuffer().append(pak).append('/').append(i).append(type)
                .toString());
    }

    // text entry i of a pack, as its bytes
    public static byte[] loadText(String name, int i) {
        loadPak(name);
        byte[] text = loadEntry(i, ".txt");
        finishLoad();
        return text;
    }

    public static String readText(byte[] text) {
        try {
            // Where the platform lacks UTF-8, the platform's default encoding is used instead.
            return new String(text, "UTF-8");
        } catch (IOException e) {
            return new String(text);
        }
    }

    // the lines of a text, cut at each separator
    public static String[] split(byte[] text, char separator) {
        String s = readText(text);
        // n separators give n + 1 parts: an empty text gives one empty part, and separators side
        // by side give empty parts.
        int count = 1;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    private static byte[] readAll(String path) {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // Reading stops at the end of the stream, when read gives -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Draws a string of glyph images: the glyph of character c is image c - base of the list, and
     * spacing pixels stand between two glyphs.
     */
    public static void drawText(Graphics g, ImageList glyphs, char base, int spacing, String s,
                                int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            // The character minus base must be an index of the list; with base '0', '7' is glyph
            // 7.
            int glyph = s.charAt(i) - base;
            glyphs.drawImageAt(g, glyph, x, y);
            x += glyphs.getImageWidth(glyph) + spacing;
        }
    }

    // as drawText, placed in the rectangle x, y, w, h by the Graphics anchor bits
    public static void drawTextAligned(Graphics g, ImageList glyphs, char base, int spacing,
                                       String s, int x, int y, int w, int h, int anchor) {
        int tw = 0;
        int th = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = s.charAt(i) - base;
            // Spacing is counted only between glyphs, n - 1 times, and the height is that of the
            // tallest glyph.
            tw += glyphs.getImageWidth(glyph) + (i > 0 ? spacing : 0);
            th = Math.max(th, glyphs.getImageHeight(glyph));
        }
        drawText(g, glyphs, base, spacing, s, alignX(x, w, tw, anchor), alignY(y, h, th, anchor));
    }

    // the left edge of a width-wide thing placed in x..x+w by the anchor bits
    public static int alignX(int x, int w, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Odd leftovers round toward zero. For example, x 0, w 176 and width 50 give 63.
            return x + (w - width) / 2;
        }
        // HCENTER is tested first, so it wins over RIGHT; with neither, the thing sits at the
        // left.
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + w - width;
        }
        return x;
    }

    public static int alignY(int y, int h, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + (h - height) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y + h - height;
        }
        return y;
    }

    // a string in the ARGB colour, with a one pixel outline in the second colour unless its alpha
    // is 0
    public static void drawString(Graphics g, String s, int x, int y, int argb, int outline,
                                  int anchor) {
        // Anchor 0 stands for top left, so callers may pass 0.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.setFont(font);
        // The outline is the string drawn four times, one pixel off each way, under the string
        // itself.
        if ((outline >>> 24) != 0) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        if ((argb >>> 24) != 0) {
            g.setColor(argb);
            g.drawString(s, x, y, anchor);
        }
    }

    // a background: the first image tiled over the rectangle, the second one centred on it
    public static void drawImage(Graphics g, Image tile, Image centre, int x, int y, int w,
                                 int h) {
        // The tile must have a size above 0. The last row and column may run past the rectangle.
        for (int ty = y; ty < y + h; ty += tile.getHeight()) {
            for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(centre, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Sends the text as a short message to the number: 1 when it went, 0 when it could not.
     */
    public static int sendMessage(String text, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(
                    new StringBuffer().append("sms://").append(number).toString());
            TextMessage message = (TextMessage) connection.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return 1;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // the saved record of a slot, or null when there is none
    public static byte[] loadBytes(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = null;
            // Record ids start at 1, so slot s is record s + 1. The id matches the slot only while
            // records are added in order and never deleted.
            if (rs.getNumRecords() > slot) {
                data = rs.getRecord(slot + 1);
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // one record a slot: record slot + 1, with empty records added before it where needed
    public static void saveBytes(int slot, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // The store is padded with empty records so that record slot + 1 exists. For example,
            // saving slot 2 into an empty store adds three.
            while (rs.getNumRecords() <= slot) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(slot + 1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
