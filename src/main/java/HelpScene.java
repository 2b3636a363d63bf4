import javax.microedition.lcdui.Graphics;

/**
 * Scene 10: between two stages, the text of the stage about to be played (slot B byte 2), /s.pak
 * text 10 + stage, paged with up and down; select plays the stage.
 */
public final class HelpScene implements Screen {

    private Dialog dialog;
    private Button play;

    public HelpScene() {
        Resources.loadPak("/menu.pak");
        play = new Button(Button.primaryButton, Resources.loadImage(GameCanvas.primaryIconIndex));
        Resources.finishLoad();
        // This relies on the image having loaded.
        play.setSize(play.image.getWidth(), play.image.getHeight());
        play.layout(0, 0, GameCanvas.width, GameCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
        // The box fills the screen above the play button, with one pixel between. Text colour -1
        // is opaque white.
        dialog = new Dialog(0, GameCanvas.width, GameCanvas.height - 1 - play.height, -1,
                0xFF180E33, 0xFFFFFFFF, 4);
        dialog.setText(Resources.readText(
                Resources.loadText("/s.pak", 10 + GameCanvas.getByteSlotB(2))));
    }

    public final void start() {
        GameCanvas.clearSprites();
        play.enabled = true;
        GameCanvas.addSprite(play);
    }

    public final void tick() {
        dialog.update();
        // Either the select key or a touch on the button plays the stage.
        if (GameCanvas.wasPressed(327712) || GameCanvas.hitTest(play)) {
            GameCanvas.switchTo(6);
        }
    }

    public final void draw(Graphics g) {
        GameCanvas.fillScreen(g, 0xFF000000);
        dialog.draw(g, 0, 0);
    }
}
