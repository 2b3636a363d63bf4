import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas and runs its main loop on a thread of its own; the MIDlet is
 * destroyed when the loop returns.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    private boolean started = false;

    protected void startApp() {
        // startApp comes again after each pause; the loop runs only once, and the canvas is
        // shown again.
        if (started) {
            GameCanvas.instance.showNotify();
            return;
        }
        started = true;
        // Set before anything else, as Profile reads the MIDlet's properties through it.
        Resources.midlet = this;
        new GameCanvas();
        new Thread(this).start();
    }

    // A host may hide the screen by pausing the MIDlet, without telling the canvas: MicroEmulator
    // does so when its window is minimised, and calls startApp when it is restored.
    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopped = true;
    }

    public void run() {
        // This holds the thread for the whole game; notifyDestroyed follows only once tick
        // returns.
        GameCanvas.instance.tick();
        notifyDestroyed();
    }
}
