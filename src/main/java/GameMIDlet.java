import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas and runs its main loop on a thread of its own; the MIDlet is
 * destroyed when the loop returns.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    private boolean started = false;

    protected void startApp() {
        // startApp comes again after each pause; the loop runs only once.
        if (started) {
            return;
        }
        started = true;
        Resources.midlet = this;
        new GameCanvas();
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopped = true;
    }

    public void run() {
        GameCanvas.instance.tick();
        notifyDestroyed();
    }
}
