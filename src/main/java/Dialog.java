import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is wrapped to the box's width and shown a page at a time; the up and down
 * keys turn the pages. Colours are ARGB, and a colour with alpha 0 is not drawn.
 */
public final class Dialog {

    public int style;
    public int width;
    public int height;
    public int textColor;
    public int bgColor;
    public int borderColor;
    // pixels between the border and the text
    public int margin;
    // the page shown
    public int selection;
    public String[] lines = new String[0];

    public Dialog(int style, int width, int height, int textColor, int bgColor, int borderColor,
                  int margin) {
        this.style = style;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.margin = margin;
    }

    // wraps the text at spaces and line breaks to the width inside the margins
    public final void setText(String text) {
        Vector result = new Vector();
        // Two pixels between margin and text on each side, as in draw. For example, width 176 and
        // margin 4 leave 164.
        int room = width - 2 * margin - 4;
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The test uses <= so that a text ending in a space or line break still gives a last,
        // empty word. An empty text gives one empty line, so lines is never empty after this.
        while (start <= text.length()) {
            int space = text.indexOf(' ', start);
            int end = text.indexOf('\n', start);
            // A line break ends the line only when it comes before the next space.
            boolean lineEnds = end >= 0 && (space < 0 || end < space);
            if (!lineEnds) {
                end = space < 0 ? text.length() : space;
            }
            String word = text.substring(start, end);
            // A word moves down only when the line already holds something, so one word wider than
            // room stays alone on its line.
            if (line.length() > 0
                    && Resources.textWidth(line.toString() + " " + word) > room) {
                result.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (lineEnds || end == text.length()) {
                result.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        lines = new String[result.size()];
        result.copyInto(lines);
        // A new text starts again at the first page.
        selection = 0;
    }

    public final int linesPerPage() {
        // At least one line a page, even in a box shorter than a line, so pageCount never divides
        // by zero.
        return Math.max(1, (height - 2 * margin - 4) / Resources.fontHeight);
    }

    public final int pageCount() {
        // This rounds up: 7 lines at 3 a page make 3 pages.
        return (lines.length + linesPerPage() - 1) / linesPerPage();
    }

    // turns the page with the up (4100) and down (8448) keys
    public final void update() {
        // At most one page turn a frame, and up wins when both are pressed.
        if (GameCanvas.wasPressed(4100) && selection > 0) {
            selection--;
        } else if (GameCanvas.wasPressed(8448) && selection < pageCount() - 1) {
            selection++;
        }
    }

    // true while the last page is shown
    public final boolean isFinished() {
        // This is also true for a text of a single page.
        return selection >= pageCount() - 1;
    }

    public final void draw(Graphics g, int x, int y) {
        Resources.fillRect(g, x, y, width, height, bgColor);
        Resources.drawBar(g, x, y, width, height, 1, borderColor);
        int perPage = linesPerPage();
        int first = Math.min(selection, pageCount() - 1) * perPage;
        for (int i = 0; i < perPage && first + i < lines.length; i++) {
            // Outline 0 has alpha 0, so no outline is drawn, and anchor 0 stands for top left.
            Resources.drawString(g, lines[first + i], x + margin + 2,
                    y + margin + 2 + i * Resources.fontHeight, textColor, 0, 0);
        }
    }

    // drawn in the rectangle x, y, w, h, placed by the Graphics anchor bits
    public final void draw(Graphics g, int x, int y, int w, int h, int anchor) {
        draw(g, Resources.alignX(x, w, width, anchor), Resources.alignY(y, h, height, anchor));
    }
}
