/*
 * Lets the player choose which unlocked stage to play. The constructor starts from the stage saved
 * in slot B byte 2 and lays out four buttons; start hands them to GameCanvas as sprites so hitTest
 * can find them. Each tick handles at most one of left, right, play or back, in that order of
 * priority. Play stores the chosen stage back in byte 2 before switching to scene 6.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scene 2: the level choice. Left and right pick one of the unlocked stages (slot B byte 1 is the
 * last one unlocked) and show its best score (slot B int 1 + stage); select plays it, back leads
 * to the main menu.
 */
public final class LevelScene implements Screen {

    private int stage;
    private Button play;
    private Button back;
    private Button left;
    private Button right;

    public LevelScene() {
        // Clamped so a saved stage outside 0..last unlocked falls back into range, e.g. byte 2 = 5
        // with byte 1 = 3 gives stage 3.
        stage = Resources.clamp(GameCanvas.getByteSlotB(2), 0, GameCanvas.getByteSlotB(1));
        Resources.loadPak("/menu.pak");
        play = new Button(Button.primaryButton, Resources.loadImage(GameCanvas.primaryIconIndex));
        back = new Button(Button.secondaryButton,
                Resources.loadImage(GameCanvas.secondaryIconIndex));
        // Image loads must come before finishLoad, which clears the open pack; the text arrows
        // need no pack.
        Resources.finishLoad();
        left = new Button(Button.leftArrow, "<<");
        right = new Button(Button.rightArrow, ">>");
        int w = GameCanvas.width;
        int h = GameCanvas.height;
        play.setSize(play.image.getWidth(), play.image.getHeight());
        play.layout(0, 0, w, h, Graphics.BOTTOM | Graphics.LEFT);
        back.setSize(back.image.getWidth(), back.image.getHeight());
        back.layout(0, 0, w, h, Graphics.BOTTOM | Graphics.RIGHT);
        // the arrows stand either side of the stage's name in the middle of the screen
        left.setSize(Resources.textWidth("<<") + 2, Resources.fontHeight + 2);
        // Each arrow is centred in a quarter of the screen width: with w = 240, left spans 0..60
        // and right 180..240, centred at 30 and 210.
        left.layout(0, (h >> 1) - Resources.fontHeight, w >> 2, Resources.fontHeight + 2,
                Graphics.TOP | Graphics.HCENTER);
        right.setSize(Resources.textWidth(">>") + 2, Resources.fontHeight + 2);
        right.layout(w - (w >> 2), (h >> 1) - Resources.fontHeight, w >> 2,
                Resources.fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final void start() {
        GameCanvas.clearSprites();
        Button[] buttons = {play, back, left, right};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].enabled = true;
            GameCanvas.addSprite(buttons[i]);
        }
    }

    public final void tick() {
        int last = last();
        if (GameCanvas.wasPressed(16400) || GameCanvas.hitTest(left)) {
            // Wraps around: left from stage 0 goes to the last unlocked stage, and right past it
            // goes back to 0.
            stage = stage > 0 ? stage - 1 : last;
        } else if (GameCanvas.wasPressed(32832) || GameCanvas.hitTest(right)) {
            stage = stage < last ? stage + 1 : 0;
        } else if (GameCanvas.wasPressed(327712) || GameCanvas.hitTest(play)) {
            GameCanvas.setByteSlotB(2, stage);
            GameCanvas.switchTo(6);
        } else if (GameCanvas.wasPressed(1179648) || GameCanvas.hitTest(back)) {
            GameCanvas.switchTo(7);
        }
    }

    public final void draw(Graphics g) {
        GameCanvas.fillScreen(g, 0xFF180E33);
        int x = GameCanvas.width >> 1;
        int y = (GameCanvas.height >> 1) - Resources.fontHeight;
        Resources.drawString(g, new StringBuffer().append("Stage ").append(stage + 1)
                .append(" of ").append(last() + 1).toString(), x, y, 0xFFFFFFFF, 0,
                Graphics.TOP | Graphics.HCENTER);
        // Best scores are ints 1 onward of slot B, one a stage, so stage 0 reads int 1.
        Resources.drawString(g, new StringBuffer().append("Best score ")
                .append(GameCanvas.getIntSlotB(1 + stage)).toString(), x,
                y + 2 * Resources.fontHeight, 0xFFFFC040, 0, Graphics.TOP | Graphics.HCENTER);
    }

    private static int last() {
        return GameCanvas.getByteSlotB(1);
    }
}
