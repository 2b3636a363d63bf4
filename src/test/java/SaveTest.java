import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Exit and the saves across starts: the MIDlet is ended by the menu and started again in the
 * same headless host, whose record store lives in memory.
 */
public class SaveTest {

    /**
     * It is volatile because the appender may set it on another thread while the test thread polls
     * it.
     */
    private static volatile boolean destroyed;

    @BeforeClass
    public static void start() {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if ("notifyDestroyed".equals(event.getMessage())) {
                    destroyed = true;
                }
            }
        });
        Emulator.start();
        Emulator.waitForMainMenu();
    }

    // item 2 of the main menu, the last one
    static void exit() {
        destroyed = false;
        Emulator.choose(2);
        Emulator.waitFor("the host told of the end", 10000, new Emulator.Condition() {
            public boolean holds() {
                return destroyed;
            }
        });
    }

    // a new start of the MIDlet in the host, with the game's classes as a fresh load leaves them
    static void startAgain() throws Exception {
        // The classes stay loaded in this JVM, so without the reset the new start would find the
        // old run's state, such as stopped.
        freshStatics(new String[] {"GameCanvas", "Resources", "Sound"});
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emulator.waitForMainMenu();
    }

    /**
     * Sets the classes' statics to their values in copies of the classes loaded anew. A value
     * that is an object of a copy's own classes cannot be set (GameCanvas.sprites, an empty
     * array): the first scene replaces it.
     */
    static void freshStatics(String[] names) throws Exception {
        URL classes = GameCanvas.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] {classes}, SaveTest.class.getClassLoader()) {
            // the game's classes (the default package) anew, the host's from the test's loader
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names with a dot come from the test's loader, so the copies use the same host
                // and platform classes as the running game.
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                // A default-package class this loader already defined is reused, since defining it
                // again would throw a LinkageError.
                return loaded != null ? loaded : findClass(name);
            }
        };
        for (int i = 0; i < names.length; i++) {
            // Initializing the copy runs its static initializers, which gives the values a first
            // load starts with.
            Class<?> copy = Class.forName(names[i], true, fresh);
            Field[] fields = Class.forName(names[i]).getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                Field field = fields[j];
                int modifiers = field.getModifiers();
                // Static finals cannot be set through reflection, so they are skipped.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                Field anew = copy.getDeclaredField(field.getName());
                field.setAccessible(true);
                anew.setAccessible(true);
                Object value = anew.get(null);
                // An object of a copy's class is no instance of the original type, so setting it
                // would throw; such a field keeps its value.
                if (value == null || field.getType().isPrimitive() || field.getType().isInstance(value)) {
                    field.set(null, value);
                }
            }
        }
    }

    // the launch counter, the first int of slot 0's record
    static int launches() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Resources.loadBytes(0))).readInt();
    }

    static int volume() throws Exception {
        Field volume = Sound.class.getDeclaredField("volume");
        volume.setAccessible(true);
        return volume.getInt(null);
    }

    @Test
    public void exitEndsTheLoopAndTheNextStartCountsOneLaunchMore() throws Exception {
        int launches = launches();
        exit();
        assertTrue(GameCanvas.stopped);
        startAgain();
        assertEquals(launches + 1, launches());
    }

    @Test
    public void eachSelectInTheSoundSectionSetsTheNextLevelKeptByTheNextStart() throws Exception {
        Emulator.choose(7);
        int[] percent = {0, 33, 66, 100};
        int level = GameCanvas.getByteSlotA(0);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-5);
            // The level wraps: 3 goes to 0, which is 0 percent with the sound off.
            level = (level + 1) % 4;
            Emulator.waitForItem(8 + level);
            assertEquals(level, GameCanvas.getByteSlotA(0));
            assertEquals(percent[level], volume());
            assertEquals(level > 0, GameCanvas.soundOn);
        }
        // saved when the section is left
        Emulator.press(-7);
        Emulator.waitForItem(7);
        // Byte 8 of slot 0's record holds the level.
        assertEquals(level, Resources.loadBytes(0)[8]);

        exit();
        startAgain();
        assertEquals(level, GameCanvas.getByteSlotA(0));
        assertEquals(percent[level], volume());
        assertEquals(level > 0, GameCanvas.soundOn);
    }

    @Test
    public void shortRecordsGiveTheDefaults() throws Exception {
        // a launch count of 7 and no volume level; three bytes of slot 1
        Resources.saveBytes(0, new byte[] {0, 0, 0, 7});
        Resources.saveBytes(1, new byte[] {1, 2, 3});
        exit();
        startAgain();
        assertEquals(1, launches());
        assertEquals(2, GameCanvas.getByteSlotA(0));
        assertEquals(66, volume());
        assertEquals(8, GameCanvas.getByteSlotB(0));
        assertEquals(49, Resources.loadBytes(1).length);
    }
}
