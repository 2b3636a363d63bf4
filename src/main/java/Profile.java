// the values a sent message carries
public final class Profile {

    public Profile(String pak) {
    }

    public static String[] load(int i) {
        return new String[] {"", ""};
    }

    public static String game() {
        return "";
    }

    public static String player() {
        return "";
    }

    public static String mode() {
        return "";
    }

    public static String info() {
        return "";
    }

    public static String score() {
        return "";
    }
}
