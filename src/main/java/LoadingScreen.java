// prepares the message screen behind the loading bar, then puts the menu in the given state
public final class LoadingScreen extends Thread {

    private int menuState;

    public LoadingScreen(int menuState) {
        this.menuState = menuState;
    }

    public void run() {
    }
}
