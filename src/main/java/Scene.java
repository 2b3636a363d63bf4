import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of a stage: its tile map, sprite templates, layers and spawn list, read from the
 * texts of the stage pack (Resources.data): entry i is stage i, entry 8 the templates and entry 9
 * the enemy tables. Each line of them is a word and numbers; '#' starts a comment. The images are
 * the entries of /g.pak.
 */
public final class Scene {

    /**
     * Templates are indexed by the kind number of a template line, so the kind must be below 33.
     */
    public Sprite[] templates = new Sprite[33];
    /**
     * The 12 layers are drawn from 0 up, so higher layers cover lower ones.
     */
    public Sprite[][] layers = new Sprite[12][0];
    public int sceneWidth;
    public int sceneHeight;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public Viewport viewport = new Viewport();

    /**
     * The /g.pak images are read once, on the first loadLevel, and shared by every Scene and
     * template.
     */
    private static Image[] images;
    // the map, a tile a byte, row by row, and the image of each tile
    private byte[] map = new byte[0];
    private int columns;
    private short[] tiles = new short[0];
    // the spawn entries {kind, tileX, tileY, side, pattern} and which of them have spawned
    private short[][] spawns = new short[0][];
    private boolean[] spawned = new boolean[0];

    /**
     * Reads the stage, the templates and the enemy tables, and raises Resources.progress to the
     * given value on the way.
     */
    public final int loadLevel(int stage, String pak, int progress) {
        // Progress moves from its present value to the target in thirds. For example, from 40 to
        // 100 it reads 60, then 80, then 100.
        int from = Resources.progress;
        if (images == null) {
            Resources.loadPak("/g.pak");
            Image[] list = new Image[0];
            Image image;
            // Images are read 0, 1, 2 and on until the first missing number, so an image after a
            // gap is never loaded.
            while ((image = Resources.loadImage(list.length)) != null) {
                Image[] grown = new Image[list.length + 1];
                System.arraycopy(list, 0, grown, 0, list.length);
                grown[list.length] = image;
                list = grown;
            }
            Resources.finishLoad();
            images = list;
        }
        Resources.progress = from + (progress - from) / 3;
        // Templates and enemy tables are read again on each load. A template kind absent from the
        // file keeps its earlier sprite.
        readTemplates(read(pak, 8));
        readEnemies(read(pak, 9));
        Resources.progress = from + (progress - from) * 2 / 3;
        readStage(read(pak, stage));
        Resources.progress = progress;
        return stage;
    }

    // the lines of a text entry, each cut into its words, without comments and empty lines
    private static String[][] read(String pak, int entry) {
        String[] lines = Resources.split(Resources.loadText(pak, entry), '\n');
        String[][] result = new String[lines.length][];
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Everything from the first '#' on is dropped. A line left without words is skipped.
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            String[] words = new String[0];
            int start = -1;
            for (int j = 0; j <= line.length(); j++) {
                // Any character up to a space, tab and '\r' among them, separates words. The end
                // of the line closes the last word.
                boolean blank = j == line.length() || line.charAt(j) <= ' ';
                if (!blank && start < 0) {
                    start = j;
                } else if (blank && start >= 0) {
                    String[] grown = new String[words.length + 1];
                    System.arraycopy(words, 0, grown, 0, words.length);
                    grown[words.length] = line.substring(start, j);
                    words = grown;
                    start = -1;
                }
            }
            if (words.length > 0) {
                result[count++] = words;
            }
        }
        String[][] trimmed = new String[count][];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    // the numbers of a line from its word 'from' on
    private static short[] numbers(String[] words, int from) {
        short[] values = new short[words.length - from];
        for (int i = 0; i < values.length; i++) {
            // Each number is cut to a short. A word that is not a number throws
            // NumberFormatException.
            values[i] = (short) Integer.parseInt(words[from + i]);
        }
        return values;
    }

    private static short[][] append(short[][] rows, short[] row) {
        short[][] grown = new short[rows.length + 1][];
        System.arraycopy(rows, 0, grown, 0, rows.length);
        grown[rows.length] = row;
        return grown;
    }

    /**
     * "template i l" starts template i, on layer l; "box x y w h", "mount x y gap" and
     * "anim images.." add to it in order, "at x y" moves its images from its position and
     * "pattern p" sets its pattern byte.
     */
    private void readTemplates(String[][] lines) {
        Sprite t = null;
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i];
            String word = words[0];
            // Every word after the first is read as a number, so each of these lines may hold only
            // numbers after its word.
            short[] values = numbers(words, 1);
            if (word.equals("template")) {
                t = new Sprite();
                t.images = images;
                t.kind = (byte) values[0];
                t.layer = values[1];
                templates[values[0]] = t;
            } else if (word.equals("box")) {
                // Box, mount, anim, at and pattern lines need a template line before them to add
                // to.
                t.boxes = append(t.boxes, values);
                t.setMode(0);
            } else if (word.equals("mount")) {
                short[] points = new short[t.mount.points.length + 3];
                System.arraycopy(t.mount.points, 0, points, 0, t.mount.points.length);
                // A mount line needs at least three numbers; any more are ignored.
                System.arraycopy(values, 0, points, t.mount.points.length, 3);
                t.mount.points = points;
            } else if (word.equals("anim")) {
                t.anims = append(t.anims, values);
            } else if (word.equals("at")) {
                t.drawX = values[0];
                t.drawY = values[1];
            } else if (word.equals("pattern")) {
                t.pattern = (byte) values[0];
            }
        }
    }

    /**
     * "kind k" starts the tables of enemy kind k; each "frame" line adds a row of
     * Screen.frames[k] and each "pattern" line a row of Screen.patterns[k].
     */
    private static void readEnemies(String[][] lines) {
        int kind = 0;
        for (int i = 0; i < lines.length; i++) {
            String word = lines[i][0];
            short[] values = numbers(lines[i], 1);
            if (word.equals("kind")) {
                // A kind line starts that kind's tables afresh, so a kind given twice keeps only
                // its last block.
                kind = values[0];
                Screen.frames[kind] = new short[0][];
                Screen.patterns[kind] = new short[0][];
            } else if (word.equals("frame")) {
                Screen.frames[kind] = append(Screen.frames[kind], values);
            } else if (word.equals("pattern")) {
                Screen.patterns[kind] = append(Screen.patterns[kind], values);
            }
        }
    }

    /**
     * "tiles images.." gives the image of each tile, "row digits" adds a row of the map (one
     * tile a digit) and "spawn kind tileX tileY side pattern" an entry of the spawn list.
     */
    private void readStage(String[][] lines) {
        byte[] rows = new byte[0];
        spawns = new short[0][];
        for (int i = 0; i < lines.length; i++) {
            String word = lines[i][0];
            if (word.equals("tiles")) {
                tiles = numbers(lines[i], 1);
            } else if (word.equals("row")) {
                String row = lines[i][1];
                // Each row sets the width, and the map is read columns a row, so every row must
                // have the same length.
                columns = row.length();
                byte[] grown = new byte[rows.length + columns];
                System.arraycopy(rows, 0, grown, 0, rows.length);
                for (int j = 0; j < columns; j++) {
                    // Each character minus '0' is the tile number, an index into tiles.
                    grown[rows.length + j] = (byte) (row.charAt(j) - '0');
                }
                rows = grown;
            } else if (word.equals("spawn")) {
                spawns = append(spawns, numbers(lines[i], 1));
            }
        }
        map = rows;
        sceneWidth = columns * tileWidth;
        // This needs at least one row line; with columns at 0 the division throws.
        sceneHeight = map.length / columns * tileHeight;
    }

    // makes the loaded level the one played: empty layers and a camera inside its bounds
    public final void activate(int level, int mode) {
        // Every layer is emptied, dropping the sprites of the earlier level.
        layers = new Sprite[12][0];
        viewport.sceneW = sceneWidth;
        viewport.sceneH = sceneHeight;
    }

    // every spawn entry waits for the view to reach it
    public final void prepare() {
        // This must follow loadLevel, since spawned has to match the length of the spawn list just
        // read for scrollTarget's indexes.
        spawned = new boolean[spawns.length];
    }

    public final void addSprite(int layer, Sprite s) {
        // The sprite keeps the number of its layer, which recycle uses to find it.
        s.layer = layer;
        Sprite[] old = layers[layer];
        Sprite[] grown = new Sprite[old.length + 1];
        System.arraycopy(old, 0, grown, 0, old.length);
        grown[old.length] = s;
        layers[layer] = grown;
    }

    // takes the sprite off the layer; nothing happens when it is not there
    public final void removeSprite(int layer, Sprite s) {
        // The search runs from the end, and only the last match is removed.
        for (int i = layers[layer].length - 1; i >= 0; i--) {
            if (layers[layer][i] == s) {
                removeAt(layer, i);
                return;
            }
        }
    }

    public final void removeAt(int layer, int i) {
        Sprite[] old = layers[layer];
        // i must be an index of the layer.
        Sprite[] shrunk = new Sprite[old.length - 1];
        System.arraycopy(old, 0, shrunk, 0, i);
        System.arraycopy(old, i + 1, shrunk, i, old.length - i - 1);
        layers[layer] = shrunk;
    }

    // takes the sprite off its layer
    public final void recycle(Sprite s) {
        removeSprite(s.layer, s);
    }

    /**
     * The spawn entries whose tile centre lies inside the rectangle and that have not spawned
     * yet; they count as spawned from now on.
     */
    public final short[][] scrollTarget(int x, int y, int w, int h) {
        short[][] found = new short[0][];
        for (int i = 0; i < spawns.length; i++) {
            short[] entry = spawns[i];
            // The test is at the tile's centre. For example, tile 3, 5 with 16 pixel tiles is the
            // point 56, 88.
            if (!spawned[i] && Resources.containsPoint(entry[1] * tileWidth + (tileWidth >> 1),
                    entry[2] * tileHeight + (tileHeight >> 1), x, y, w, h)) {
                // Marked at once, so each entry is returned by one call only, however long it
                // stays in view.
                spawned[i] = true;
                found = append(found, entry);
            }
        }
        return found;
    }

    // the tiles in view, then the active sprites layer by layer
    public final void draw(Graphics g) {
        Viewport v = viewport;
        // Adding dx, dy turns a scene position into a screen position.
        int dx = v.screenX - v.camX;
        int dy = v.screenY - v.camY;
        // Clipped to the view, so tiles and sprites reaching past it are cut. The clip is opened
        // to the whole screen at the end.
        g.setClip(v.screenX, v.screenY, v.camW, v.camH);
        // The loop runs from the tile under the view's first pixel to the one under its last. For
        // example, camX 20 and camW 100 with 16 pixel tiles give columns 1 to 7.
        for (int row = v.camY / tileHeight; row <= (v.camY + v.camH - 1) / tileHeight; row++) {
            for (int col = v.camX / tileWidth; col <= (v.camX + v.camW - 1) / tileWidth; col++) {
                // Cells past the end of the map are skipped.
                if (row * columns + col < map.length) {
                    // A map byte picks an entry of tiles, which picks an image of /g.pak.
                    g.drawImage(images[tiles[map[row * columns + col]]], dx + col * tileWidth,
                            dy + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int l = 0; l < layers.length; l++) {
            Sprite[] layer = layers[l];
            for (int i = 0; i < layer.length; i++) {
                // Inactive sprites stay on their layer but are not drawn.
                if (layer[i].active) {
                    layer[i].draw(g, dx + layer[i].x, dy + layer[i].y);
                }
            }
        }
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    // true when box boxA of a and box boxB of b overlap; a sprite without boxes touches nothing
    public static boolean overlaps(Sprite a, int boxA, Sprite b, int boxB, boolean exact) {
        if (a.boxes.length == 0 || b.boxes.length == 0) {
            return false;
        }
        int ax = a.x + a.boxLeft(boxA);
        int ay = a.y + a.boxTop(boxA);
        int bx = b.x + b.boxLeft(boxB);
        int by = b.y + b.boxTop(boxB);
        // The comparisons are strict, so boxes that only share an edge do not overlap. Fields 2
        // and 3 of a box are its width and height.
        return ax < bx + b.box(boxB)[2] && bx < ax + a.box(boxA)[2]
                && ay < by + b.box(boxB)[3] && by < ay + a.box(boxA)[3];
    }
}
