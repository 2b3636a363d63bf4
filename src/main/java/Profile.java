/**
 * The values a score message carries, read from what the game already holds: its MIDlet
 * properties and the run saved in slot B.
 */
public final class Profile {

    // the pack whose texts load reads
    private static String pak;

    public Profile(String pak) {
        // The pack is static, so every new Profile replaces it for all, and load uses the latest.
        Profile.pak = pak;
    }

    // the lines of text i of the pack
    public static String[] load(int i) {
        // Lines are cut at '\n' only, so a '\r' before it stays at the end of its line.
        return Resources.split(Resources.loadText(pak, i), '\n');
    }

    public static String game() {
        return property("MIDlet-Name");
    }

    // the lives the player has left
    public static String player() {
        // Numbers are given as decimal strings.
        return String.valueOf(GameCanvas.getByteSlotB(4));
    }

    // the weapon level
    public static String mode() {
        return String.valueOf(GameCanvas.getByteSlotB(5));
    }

    public static String info() {
        return property("MIDlet-Version");
    }

    // the score of the run so far
    public static String score() {
        return String.valueOf(GameCanvas.getIntSlotB(0));
    }

    // a property of the MIDlet suite, empty when the host gives none
    private static String property(String name) {
        // This needs Resources.midlet, which startApp sets.
        String value = Resources.midlet.getAppProperty(name);
        return value == null ? "" : value;
    }
}
