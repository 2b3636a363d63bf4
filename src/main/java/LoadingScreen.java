// prepares the message screen behind the loading bar, then puts the main menu in the given state
public final class LoadingScreen extends Thread {

    private int menuState;

    public LoadingScreen(int menuState) {
        this.menuState = menuState;
    }

    public void run() {
        GameCanvas.restartLoading();
        GameScreen.openMessage(0);
        // Set before the bar can fill: loading ends only once it is drawn full, and the menu runs
        // again after that in the new state.
        GameCanvas.pendingMenuState = (byte) menuState;
        // 100 fills the bar. It is set last, so the menu state is already in place when loading
        // can end.
        Resources.progress = 100;
    }
}
