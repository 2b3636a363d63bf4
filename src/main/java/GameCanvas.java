/*
 * Runs the game's single canvas. A timed main loop snapshots key and pointer input, swaps scenes
 * behind a screen transition, and paints the current scene, its sprite buttons and the transition
 * overlay. Input callbacks set bits in accumulator masks, and snapshotInput copies them once a
 * frame for wasPressed, isHeld and the hit tests. Scenes are queued by switchTo or changeScene and
 * built in tick only once the covering half of a transition ends. While loading is set, a loading
 * bar repainted by a second thread replaces all other drawing. Two save slots of ints, shorts,
 * bytes and strings live in static arrays and are read or written as fixed-layout records through
 * Resources, and a small menu keeps a cursor over byte tables of item values and turns chosen
 * items into actions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Screen, Runnable {

    /**
     * Largest canvas size seen so far; sizeChanged only raises these values.
     */
    public static int width;
    public static int height;
    /**
     * Target frame time in milliseconds: 1000 / 15 is 66 in integer division, the same value tick
     * sets on each scene change, so the game runs at roughly 15 frames a second.
     */
    public static int frameDelayMs = 1000 / 15;
    public static boolean stopped = false;
    public static boolean paused = false;
    public static boolean soundOn = false;
    /**
     * Per-slot field counts, indexed by slot: ints, shorts, bytes, strings. Each count must not
     * exceed its array in slotInts, slotShorts, slotBytes or slotStrings. Changing a count changes
     * the stored record layout.
     */
    public static final byte[] intCounts = {2, 9};
    public static final byte[] shortCounts = {0, 3};
    public static final byte[] byteCounts = {3, 7};
    public static final byte[] stringCounts = {0, 0};
    /**
     * DataOutputStream writes 4 bytes per int, 2 per short and 1 per byte. Slot 0 therefore stores
     * 2·4 + 3 = 11 bytes and slot 1 stores 9·4 + 3·2 + 7 = 49 bytes.
     */
    private static int[][] slotInts = {new int[2], new int[9]};
    public static short[][] slotShorts = {new short[0], new short[3]};
    private static byte[][] slotBytes = {new byte[3], new byte[7]};
    public static String[][] slotStrings = {new String[0], new String[0]};
    /**
     * Event-side accumulators: keyPressed, keyReleased and the pointer callbacks OR bits in here
     * between frames, and snapshotInput later copies them into framePressed and frameDown.
     */
    private static int keysDown = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static boolean dragged = false;
    private static int pointerX, pointerY;
    /**
     * Per-frame copy read by isHeld and isHeldOrPressed; it and framePressed stay fixed for a
     * whole tick.
     */
    private static int frameDown = 0;
    public static int framePressed = 0;
    public static int touchX, touchY;
    public static GameCanvas instance;
    private static Screen currentScene = null;
    /**
     * Scene to build on the next tick, or -1 once built; starting at 1 makes the first tick build
     * IntroScene.
     */
    private static int nextScene = 1;
    /**
     * Defaults to 0, so the first tick also calls start() on the intro scene with sceneState 0; -1
     * means no start is pending.
     */
    private static int pendingSceneState;
    public static int sceneState;
    public static boolean firstStart = true;
    public static int alphaLevels;
    /**
     * Frame counts per transitionType, indexed 0 to 6 by setTransition.
     */
    private static final byte[] transitionLengths = {8, 10, 10, 8, 8, 16, 16};
    public static int transitionState = 0;
    private static int transitionType = 1;
    /**
     * Evaluated once at class initialisation, so it is true only if transitionType starts as -2;
     * with the initial type 1 it is false.
     */
    private static boolean randomTransition = transitionType == -2;
    private static byte transitionLength;
    private static byte transitionFrame;
    /**
     * -16777216 is 0xFF000000, opaque black in ARGB.
     */
    public static int transitionColor = -16777216;
    public static boolean loading = false;
    /**
     * Progress value the loading bar draws; run moves it toward Resources.progress, and paint ends
     * loading when it reaches 100.
     */
    private static int shownProgress = 0;
    public static boolean showHud = true;
    /**
     * Buttons drawn as the HUD and hit-tested for touch; the search loops walk it from the highest
     * index down.
     */
    public static Button[] sprites = new Button[0];
    public static int primaryIconIndex = 16;
    public static int secondaryIconIndex = 0;
    /**
     * For each menu section, the item value that opens it from another section; -1 means no item
     * leads there, so only item 7 opens a section, section 1.
     */
    private static byte[] menuSectionMap = {-1, 7, -1};
    /**
     * One row per section, holding item values in display order. An item value also indexes the
     * icon sprite shown for it and, when it opens no section, is the action passed to
     * handleMenuAction.
     */
    public static byte[][] menuTable;
    private static byte menuStartSection;
    public static String pageText;
    public static Dialog dialog = null;
    /**
     * Menu cursor: the current section and the index of the highlighted item within its row.
     */
    private static byte menuSection;
    private static byte menuItem;
    private static byte menuStartSectionCopy;
    private static byte menuStartItem;
    /**
     * 0 browses items, while 1 and 2 show a dialog; pendingMenuState is applied at the start of
     * the next updateMenu call, and -1 means nothing is pending.
     */
    public static byte menuState;
    public static byte pendingMenuState;
    private static boolean menuChanged = false;
    private static int menuCenterX;
    public static int menuCenterY;
    private static int offset = 0;
    private static int offsetMin = -7680;
    private static int offsetMax = 9600;

    /**
     * Zeroes every field of the slot, then writes its defaults: slot 0 gets byte 0 = 2, and slot 1
     * gets int 0 plus seven byte values. The slot must be 0 or 1, since other numbers fall outside
     * intCounts and throw ArrayIndexOutOfBoundsException.
     */
    public static void resetSlots(int slot) {
        for (int i = 0; i < intCounts[slot]; ++i) {
            slotInts[slot][i] = 0;
        }

        for (int j = 0; j < shortCounts[slot]; ++j) {
            slotShorts[slot][j] = 0;
        }

        for (int k = 0; k < byteCounts[slot]; ++k) {
            slotBytes[slot][k] = 0;
        }

        for (int l = 0; l < stringCounts[slot]; ++l) {
            slotStrings[slot][l] = "";
        }

        switch (slot) {
            case 0:
                setByteSlotA(0, 2); // sound volume level (2 = 66%)
                return;

            case 1:
                setIntSlotB(0, 0);
                setByteSlotB(0, 8);
                setByteSlotB(1, 0);
                setByteSlotB(2, 0);
                setByteSlotB(3, 4);
                setByteSlotB(4, 3);
                setByteSlotB(5, 1);
                setByteSlotB(6, 5);
                break;

            default:
                break;
        }
    }

    /**
     * Reads the record in the same order saveSlots writes it: ints, shorts, bytes, then strings.
     * Returns false when Resources has no data or the record is too short, since readInt and the
     * others then throw EOFException, an IOException. Fields read before the failure keep their
     * new values, so callers reset the slot on false.
     */
    public static boolean loadSlots(int slot) {
        byte[] data;
        if ((data = Resources.loadBytes(slot)) == null)
            return false;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            int i;
            for (i = 0; i < intCounts[slot]; i++)
                slotInts[slot][i] = stream.readInt();
            for (i = 0; i < shortCounts[slot]; i++)
                slotShorts[slot][i] = stream.readShort();
            for (i = 0; i < byteCounts[slot]; i++)
                slotBytes[slot][i] = stream.readByte();
            for (i = 0; i < stringCounts[slot]; i++) {
                slotStrings[slot][i] = stream.readUTF();
                slotStrings[slot][i] = "";
            }
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serialises the slot's fields big-endian and hands the bytes to Resources.saveBytes. A change
     * made in memory stays unsaved until this runs. An IOException is swallowed, so the caller
     * gets no sign that nothing was written.
     */
    public static void saveSlots(int slot) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(outStream);

        try {
            for (int i = 0; i < intCounts[slot]; ++i) {
                stream.writeInt(slotInts[slot][i]);
            }

            for (int j = 0; j < shortCounts[slot]; ++j) {
                stream.writeShort(slotShorts[slot][j]);
            }

            for (int k = 0; k < byteCounts[slot]; ++k) {
                stream.writeByte(slotBytes[slot][k]);
            }

            for (int l = 0; l < stringCounts[slot]; ++l) {
                stream.writeUTF(slotStrings[slot][l]);
            }

            stream.close();
            byte[] data = outStream.toByteArray();
            outStream.close();
            Resources.saveBytes(slot, data);
        } catch (IOException e) {
        }
    }

    /**
     * Accessors for slot 0 ints, slot 0 bytes (A), slot 1 ints and slot 1 bytes (B); an index is
     * checked only by Java's array bounds.
     */
    private static int getIntSlot(int index) {
        return slotInts[0][index];
    }

    private static void setIntSlot(int index, int value) {
        slotInts[0][index] = value;
    }

    public static byte getByteSlotA(int index) {
        return slotBytes[0][index];
    }

    /**
     * The cast keeps only the low 8 bits, so 200 would be stored as -56.
     */
    public static void setByteSlotA(int index, int value) {
        slotBytes[0][index] = (byte) value;
    }


    public static int getIntSlotB(int index) {
        return slotInts[1][index];
    }

    public static void setIntSlotB(int index, int value) {
        slotInts[1][index] = value;
    }

    public static byte getByteSlotB(int index) {
        return slotBytes[1][index];
    }

    public static void setByteSlotB(int index, int value) {
        slotBytes[1][index] = (byte) value;
    }


    // maps a key code to its input bit
    private static final int keyToMask(
            int keyCode) {
        // Several codes share one bit, e.g. -1 and 1 both give 4096, so either reads as the same
        // key. None of these results contains the pointer bit 0x8000000.
        switch (keyCode) {
            case 35: // '#'
                return 1024;

            case 42: // '*'
                return 2048;

            case 48: // '0'
                return 1;

            case 49: // '1'
                return 2;

            case 50: // '2'
                return 4;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 16;

            case 53: // '5'
                return 32;

            case 54: // '6'
                return 64;

            case 55: // '7'
                return 128;

            case 56: // '8'
                return 256;

            case 57: // '9'
                return 512;

            case -50:
                return 4194304;

            case -1:
            case 1:
                return 4096;

            case -2:
            case 6:
                return 8192;

            case -3:
            case 2:
                return 16384;

            case -4:
            case 5:
                return 32768;

            case -5:
            case -20:
            case 20:
                return 262144;

            case -6:
            case -21:
            case 21:
                return 65536;

            case -7:
            case -22:
            case 22:
                return 131072;

            case -23:
            case 23:
                return 8388608;

            case -12:
                return 16777216;

            case -11:
                return 1048576;

            case -10:
            case 10:
                return 524288;

            case -9:
            case -30:
                return 33554432;

            // 69206016 is 67108864 | 2097152, so this code also sets the bit that -31 sets.
            case -8:
                return 69206016;

            case -31:
                return 67108864;
        }
        // All unmapped codes share the sign bit, so they still set and clear keysDown, but only as
        // one common key.
        return Integer.MIN_VALUE;
    }

    /**
     * Runs on the event thread. The bit stays in keysPressed until the next snapshotInput, so a
     * press and release within one frame still reads as wasPressed.
     */
    public final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keysPressed |= mask;
        keysDown |= mask;
    }

    /**
     * The held bit clears at once, so a key pressed and released in the same frame appears in
     * framePressed but not in frameDown.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keysReleased |= mask;
        keysDown &= ~mask;
    }

    /**
     * A press records the point that isPointerInside tests after the next snapshot.
     */
    public final void pointerPressed(int x, int y) {
        keysPressed |= 0x8000000;
        keysDown |= 0x8000000;
        dragged = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        keysReleased |= 0x8000000;
        keysDown &= ~0x8000000;
        dragged = false;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Only moves the pointer position and sets no press bit, so a drag alone never makes
     * isPointerInside true.
     */
    public final void pointerDragged(int x, int y) {
        dragged = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Called once per frame. framePressed gets the bits that went down since the last snapshot and
     * frameDown those still down. Only presses are cleared, so a held key keeps its frameDown bit
     * across frames.
     */
    private static final void snapshotInput() {
        framePressed = keysPressed;
        frameDown = keysDown;
        touchX = pointerX;
        touchY = pointerY;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Drops every accumulated and per-frame bit. It runs while a transition or loading is active
     * and on resume, so keys held during those times do not act afterwards.
     */
    private static final void clearInput() {
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
        dragged = false;
        framePressed = 0;
        frameDown = 0;
    }

    public static final boolean wasPressed(int mask) {
        if ((framePressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isHeld(int mask) {
        if ((frameDown & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Also true for a tap that went down and up within one frame, which isHeld alone would miss.
     */
    public static final boolean isHeldOrPressed(int mask) {
        if (((framePressed | frameDown) & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the frame in which the pointer went down counts, tested at the position recorded by
     * that frame's snapshot.
     */
    public static final boolean isPointerInside(int x, int y, int width, int height) {
        if (wasPressed(0x8000000) && Resources.containsPoint(touchX, touchY, x, y, width, height)) {
            return true;
        }
        return false;
    }

    /**
     * Stores itself as the static instance that startLoadThread uses to run the loading thread and
     * to repaint.
     */
    public GameCanvas() {
        instance = this;
    }

    public final void start() {
    }

    public final void draw(Graphics g) {
    }

    /**
     * Runs its body once per process, guarded by firstStart. It shows the loading bar, loads or
     * resets slot 0, increments int 0 of slot 0 and saves it, and saves slot 1 only when it was
     * freshly reset. Progress rises by 2 + 2 + 2 + 3·6 = 24 before finishLoad.
     */
    private static void startGame() {
        if (firstStart) {
            firstStart = false;
            startLoading();
            Resources.progress += 2;
            if (!loadSlots(0)) {
                resetSlots(0);
            }
            setIntSlot(0, getIntSlot(0) + 1);
            // For a stored 5 the sum 13 clamps to 11, giving 3; for -1 the sum 7 clamps to 8,
            // giving 0.
            setByteSlotA(0, Resources.clamp(8 + getByteSlotA(0), 8, 11) - 8); // keep the volume level within 0..3

            saveSlots(0);
            Resources.progress += 2;
            if (!loadSlots(1)) {
                resetSlots(1);
                saveSlots(1);
            }
            Resources.progress += 2;

            Resources.loadPak("/snd.pak");

            for (int j = 0; j < 3; j++) {
                Resources.progress += 6;
                Sound.load(j, 1);
            }

            // Levels 0 to 3 map to 0, 33, 66 or 100, the same volumes the menu actions set.
            Sound.setVolume(getByteSlotA(0) * 100 / 3);
            Resources.finishLoad();
        }
    }

    /**
     * Keeps the largest size reported, so width and height never drop below a size seen earlier.
     */
    public final synchronized void sizeChanged(int w, int h) {
        width = Math.max(width, w);
        height = Math.max(height, h);
    }

    /**
     * Does nothing when the state is unchanged; clearing input on resume stops keys held during
     * the pause from acting.
     */
    public static final void setPaused(boolean pause) {
        if (paused == pause) {
            return;
        }
        if (!pause) {
            clearInput();
        }
        paused = pause;
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, width, height);
    }

    private static void setClipToScreen(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    // main loop; runs until the game is stopped
    public final void tick() {
        // Shows this canvas full screen, then reads its alpha support and size once before the
        // loop starts.
        Display.getDisplay(Resources.midlet).setCurrent(this);
        setFullScreenMode(true);
        alphaLevels = Display.getDisplay(Resources.midlet).numAlphaLevels();
        sizeChanged(getWidth(), getHeight());
        try {
            long gt;

            // Each pass takes input, builds or starts a queued scene, ticks it, paints
            // synchronously, and then sleeps for the rest of frameDelayMs.
            while (!stopped) {
                long st = System.currentTimeMillis();

                // Input is read only when no transition runs and nothing loads; otherwise it is
                // discarded, so taps made during an effect do not reach the next scene.
                if (transitionState == 0 && !loading) {
                    snapshotInput();
                } else {
                    clearInput();
                }


                // Scenes are swapped only while not covering (transitionState != 2). The new
                // scene therefore appears as the transition uncovers it.
                if (transitionState != 2 && !loading) {
                    if (nextScene >= 0) {
                        // The old scene is dropped and the menu sprites cleared before the new
                        // scene is built, so each scene starts with an empty sprite list and the
                        // small font.
                        currentScene = null;
                        resetMenu();
                        Resources.setFontSize(Font.SIZE_SMALL);
                        frameDelayMs = 66;
                        // The intro is built without the first-start loading; any other scene
                        // first runs startGame, which does its work only once.
                        if (nextScene != 1) {
                            startGame();
                        }
                        // Reset to -1 so the scene constructor sees no state until start()
                        // receives pendingSceneState.
                        sceneState = -1;
                        switch (nextScene) {

                            case 1:
                                currentScene = new IntroScene();
                                break;
                            case 2:
                                currentScene = new LevelScene();
                                break;
                            case 4:
                            case 11:
                                break;
                            case 6:
                                currentScene = new GameScreen();
                                break;
                            case 7:
                                currentScene = new OptionsScene();
                                break;
                            case 10:
                                currentScene = new HelpScene();
                                break;
                            // Any other id, 0 included, ends the game: stopped is set, a covering
                            // transition starts, and the return leaves the loop while finally
                            // still releases sound.
                            default:
                                stopped = true;
                                setTransition(2);
                                return;
                        }
                        nextScene = -1;
                    }

                    // Runs after a scene is built, so its start() sees the sceneState that was
                    // queued with it. queueNextScene alone restarts the current scene.
                    // Scenes 4 and 11 build none, so the loop runs on with an empty screen.
                    if (pendingSceneState >= 0 && currentScene != null) {
                        sceneState = pendingSceneState;
                        pendingSceneState = -1;
                        currentScene.start();
                    }

                    if (currentScene != null) {
                        currentScene.tick();
                    }
                }
                // Painting completes before the frame time is measured, so drawing time counts
                // toward the frame budget.
                repaint();
                serviceRepaints();
                Resources.frames++;
                // Sleeps for the rest of the frame, e.g. 66 - 20 = 46 ms after a 20 ms frame; a
                // frame that overruns only yields.
                if ((gt = System.currentTimeMillis() - st) < frameDelayMs) {
                    Thread.sleep(frameDelayMs - gt);
                } else {
                    Thread.yield();
                }

            }
        } catch (Exception exception) {
            // Any exception ends the loop once its trace is printed.
            exception.printStackTrace();
        } finally {
            Sound.releaseAll();
        }
    }

    private static void startTransition() {
        setTransition(2);
    }

    /**
     * transitionState is 2 while covering the screen, 1 while uncovering, and 0 when idle. A
     * transitionType of -1 skips the effect entirely. transitionLength is the frame count for the
     * chosen effect, e.g. 10 for transitionType 1.
     */
    private static final void setTransition(int state) {
        // skip the transition when it is disabled
        if (transitionType == -1) {
            transitionState = 0;
            return;
        }

        // Restarting resets the frame count, so a call made mid-transition begins the effect
        // again.
        transitionState = state;
        transitionFrame = 0;

        // A random type is picked on each call, so covering and uncovering may use different
        // effects.
        if (randomTransition) {
            transitionType = Resources.randomRange(0, 6);
        }

        // transitionType must be a valid index into transitionLengths, 0 to 6, at this point.
        transitionLength = transitionLengths[transitionType];
    }

    /**
     * Scene changes through here always start the new scene with state 0 and a transition.
     */
    public static final void switchTo(int scene) {
        changeScene(scene, 0);
    }

    /**
     * Sets both the scene and the state its start() will receive; no transition starts here.
     */
    private static void queueScene(int scene, int state) {
        nextScene = scene;
        pendingSceneState = state;
    }

    private static void changeScene(int scene, int state) {
        queueScene(scene, state);
        startTransition();
    }

    /**
     * Leaves nextScene alone, so only the pending start state changes.
     */
    public static final void queueNextScene(int state) {
        pendingSceneState = state;
    }

    /**
     * Resets both progress values, sets loading, and starts run on a new thread, so the bar keeps
     * animating while the calling thread loads synchronously. The immediate repaint shows the bar
     * before any loading work begins.
     */
    private static void startLoadThread() {
        Resources.progress = 0;
        shownProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    public static void startLoading() {
        startLoadThread();
    }

    /**
     * Behaves exactly like startLoading; both restart progress from 0.
     */
    public static void restartLoading() {
        startLoadThread();
    }

    /**
     * Centres an 8-pixel bar vertically: with height 320, y is (320 - 8) >> 1 = 156, because the
     * subtraction binds tighter than the shift.
     */
    private static void drawLoadingBar(Graphics g) {
        int y = height - 8 >> 1;
        int w = width - 2;
        Resources.drawBar(g, 1, y, w, 8, 1, -65536);
        // Inner fill width scales with shownProgress. With width 240 and shownProgress 50 it is
        // 234·50/100 = 117.
        Resources.fillRect(g, 3, y + 2, (w - 4) * shownProgress / 100, 4, -45233);
    }

    /**
     * Loading-thread body: it keeps repainting at the frame rate until paint clears loading, which
     * happens once shownProgress reaches 100.
     */
    public final void run() {
        long st;
        for (st = System.currentTimeMillis(); loading;) {
            long gt;
            // Moves the shown progress a quarter of the way toward the real progress, by at least
            // 1 a frame, never past it. From progress 24 and shownProgress 0 it steps 6, 10, 13
            // and so on.
            shownProgress += Math.max(1, (Resources.progress - shownProgress) >> 2);
            if (shownProgress > Resources.progress) {
                shownProgress = Resources.progress;
            }

            repaint();
            serviceRepaints();
            try {
                gt = System.currentTimeMillis() - st;
                // Sleeps at least 1 ms, so a slow repaint still gives time to the thread doing the
                // loading.
                Thread.sleep(Math.max(1L, frameDelayMs - gt));
            } catch (InterruptedException ex) {
            }
            st = System.currentTimeMillis();
        }

    }

    /**
     * Drawing order matters: the scene first, then the HUD sprites, then the transition overlay on
     * top. While loading, only the bar is drawn.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(-16777216);
        int y0 = 0;
        if (height < height) {
            y0 = height - height >> 1;
            g.fillRect(0, 0, width, y0);
            g.fillRect(0, height + y0, width, height - height - y0);
        }
        if (width < width) {
            int x0 = width - width >> 1;
            g.fillRect(0, y0, x0, height);
            g.fillRect(x0 + width, y0, width - width - x0, height);
        }
        setClipToScreen(g);

        // Loading ends only here, at shownProgress 100. Whatever starts loading must eventually
        // raise Resources.progress to 100.
        if (loading) {
            drawLoadingBar(g);
            if (shownProgress >= 100) {
                loading = false;
            }
            return;
        }
        if (currentScene != null) {
            currentScene.draw(g);
        }

        if (showHud) {
            drawSprites(g);
        }

        if (transitionState == 0) {
            return;
        }

        switch (transitionType) {
            // grid of growing squares
            case 0:
                // l grows from 0 to transitionLength while covering and shrinks while uncovering.
                // Each 16-pixel cell fills from its centre, e.g. l 5 of transitionLength 8 gives a
                // 10-pixel square.
                int l = transitionState == 2 ? transitionFrame : transitionLength - transitionFrame;
                int cellSize = 16 * l / transitionLength;
                // Both loops run to height / 16 and width / 16 inclusive, so a partial cell at the
                // right and bottom edges is covered too.
                for (int y = height / 16; y >= 0; y--) {
                    for (int x = width / 16; x >= 0; x--) {
                        Resources.fillRect(g, (x * 16) + (16 - cellSize) / 2,
                                (y * 16) + (16 - cellSize) / 2, cellSize, cellSize, transitionColor);
                    }
                }
                break;
            // bars from the top and bottom edges
            case 1:
                l = transitionState == 2 ? transitionFrame : transitionLength - transitionFrame;
                // Each bar reaches (height + 1) / 2 at l == transitionLength, so the two meet. With
                // height 320, transitionLength 10 and l 5, h is 5·321/20 = 80.
                int h = l * (height + 1) / (transitionLength << 1);
                Resources.fillRect(g, 0, 0, width, h, transitionColor);
                Resources.fillRect(g, 0, height - h, width, h, transitionColor);
                break;
            // bars from the left and right edges
            case 2:
                l = transitionState == 2 ? transitionFrame : transitionLength - transitionFrame;
                // Same as case 1 but across the width: with width 240, length 10 and l 5, w is
                // 5·241/20 = 60.
                int w = l * (width + 1) / (transitionLength << 1);
                Resources.fillRect(g, 0, 0, w, height, transitionColor);
                Resources.fillRect(g, width - w, 0, w, height, transitionColor);
                break;
            // fade to color
            case 3:
                l = transitionState == 2 ? transitionFrame : transitionLength - transitionFrame;
                // The colour's own alpha is replaced, so transitionColor's alpha byte is ignored
                // here.
                int alpha = 255 * l / transitionLength;
                // With l 4 of 8, alpha is 255·4/8 = 127.
                int color = (alpha << 24) | (transitionColor & 16777215);
                Resources.fillRect(g, 0, 0, width, height, color);
                break;
            // ellipse at the center
            case 4:
                // The ellipse grows to 1.5 times the screen in each axis, enough to reach the
                // corners. With width 240 and length 8, w reaches 240·3·8/16 = 360 at the last
                // frame; uncovering shrinks it back.
                if (transitionState == 1) {
                    w = (width * 3 * (transitionLength - transitionFrame)) / (transitionLength << 1);
                    h = (height * 3) * (transitionLength - transitionFrame) / (transitionLength << 1);
                } else {
                    w = (width * 3 * transitionFrame) / (transitionLength << 1);
                    h = (height * 3) * transitionFrame / (transitionLength << 1);
                }
                g.setColor(transitionColor);
                // Placed so that its bounding box is centred on the screen.
                g.fillArc(width - w >> 1, height - h >> 1, w, h, 0, 360);
                break;
            // blinds
            case 5:
                int barSize;
                // Ten bars of height / 10, plus an eleventh when the division leaves a remainder;
                // height 325 gives barSize 32 and 11 bars.
                int rowCount = (barSize = height / 10) * 10 < height ? 11 : 10;
                for (int i = 0; i <= rowCount; i++) {
                    // Bar i starts i frames later, and the divisor is transitionLength minus the
                    // bar count. With barSize 32, transitionLength 16, 10 bars, transitionFrame 8
                    // and i 2, pos is 32·6/6 = 32, a full bar.
                    int pos = barSize * (transitionFrame - i) / (transitionLength - rowCount);
                    // Uncovering shrinks each bar from its top edge, while covering grows it
                    // downward from the bar's top.
                    if (transitionState == 1) {
                        Resources.fillRect(g, 0, pos + (i * barSize), width, barSize - pos,
                                transitionColor);
                    } else {
                        Resources.fillRect(g, 0, i * barSize, width, pos, transitionColor);
                    }
                }
                break;
            // blinds vertical
            case 6:
                // Column form of case 5, using widths in place of heights.
                int columnCount = (barSize = width / 10) * 10 < width ? 11 : 10;
                for (int i = 0; i <= columnCount; i++) {
                    int pos = barSize * (transitionFrame - i) / (transitionLength - columnCount);
                    if (transitionState == 1) {
                        Resources.fillRect(g, pos + (i * barSize), 0, barSize - pos, height,
                                transitionColor);
                    } else {
                        Resources.fillRect(g, i * barSize, 0, pos, height, transitionColor);
                    }
                }
                break;

            // An unknown type ends the transition at once.
            default:
                transitionState = 0;
                break;
        }

        // transitionFrame advances once a painted frame. When covering ends, uncovering starts.
        // When uncovering finishes, the transition ends.
        if (transitionFrame >= transitionLength) {
            if (transitionState == 2) {
                setTransition(1);
            } else {
                transitionState = 0;
            }
            return;
        }
        transitionFrame++;
        if (transitionFrame > transitionLength) {
            transitionFrame = transitionLength;
        }
    }

    /**
     * Sound stops and the game pauses whenever the canvas is hidden.
     */
    public final void hideNotify() {
        Sound.pauseAll();
        setPaused(true);
    }

    /**
     * Sound resumes only if soundOn is set, and input is cleared so keys held while hidden do not
     * act; paused is left as it is.
     */
    public final void showNotify() {
        if (soundOn) {
            Sound.resumeAll();
        }
        clearInput();
    }

    /**
     * Stores the sprite at the old length, so sprites keep insertion order. updateMenu reads the
     * arrows at length - 4 and length - 3, which holds only while nothing is added after
     * startMenuTransition.
     */
    public static final void addSprite(Button sprite) {
        int index = sprites.length;
        sprites = Button.resize(sprites, index, 1);
        sprites[index] = sprite;
    }

    /**
     * Sizes the button, hands the position, frame size and anchor to its layout, then appends it.
     */
    public static final void addSpriteAt(Button sprite, int w, int h, int x, int y, int frameWidth,
                                         int frameHeight, int anchor) {
        sprite.setSize(w, h);
        sprite.layout(x, y, frameWidth, frameHeight, anchor);
        addSprite(sprite);
    }

    public static final void clearSprites() {
        sprites = new Button[0];
    }

    private static Button findSpriteById(int id) {
        int i;
        if ((i = indexOfSpriteId(id)) < 0) {
            return null;
        }
        return sprites[i];
    }

    /**
     * Searches from the highest index, so with duplicate ids the last-added sprite is found;
     * returns -1 when none matches.
     */
    public static final int indexOfSpriteId(int id) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Disables every sprite; hitTest ignores disabled ones, so only buttons that setButtonStates
     * re-enables can be touched.
     */
    private static void clearSpriteHits() {
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].enabled = false;
        }
    }

    /**
     * Returns the index of the highest enabled sprite touched this frame, or -1.
     */
    private static int firstHitSpriteIndex() {
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (isSpriteHit(i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSpriteHit(int index) {
        return hitTest(sprites[index]);
    }

    public static final boolean hitTest(Button button) {
        if (button.enabled && isPointerInside(button.x, button.y,
                button.width, button.height)) {
            return true;
        }
        return false;
    }

    /**
     * Reports a hit on any sprite carrying the id, not just the first one found.
     */
    public static final boolean isSpriteIdHit(int id) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i].id == id
                    && isSpriteHit(i)) {
                return true;
            }
        }

        return false;
    }

    private static final void drawSprites(Graphics g) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].draw(g);
        }
    }

    /**
     * Builds the menu from /menu.pak. It loads images 0 to 17 and adds 16 icon buttons with ids 0
     * down to -15, all sharing image 3's size and centre, then two arrows beside an icon and the
     * primary and secondary buttons at the bottom corners. When to exceeds from, it also drives
     * the loading bar: from 0 to 100 it starts loading, and progress goes 5, 35, 65 and finally
     * 100. The cursor starts at item 0 of startSection, with state 0 queued.
     */
    public static void startMenuTransition(int startSection, int from, int to) {
        int progressDelta;
        boolean isLoading;
        if ((isLoading = (progressDelta = to - from) > 0)) {
            if (from == 0) {
                startLoading();
            }

            Resources.progress += 5 * progressDelta / 100;
        }
        pendingMenuState = 0;
        menuStartSection = menuSection = (byte) startSection;
        menuStartSectionCopy = menuSection;
        menuStartItem = menuItem = 0;
        if (isLoading) {
            Resources.progress += 30 * progressDelta / 100;
        }

        Resources.loadPak("/menu.pak");
        ImageList imageList = new ImageList();
        int i;
        for (i = 0; i <= 17; i++) {
            imageList.add(Resources.loadImage(i));
        }
        Resources.finishLoad();
        if (isLoading) {
            Resources.progress += 30 * progressDelta / 100;
        }
        Resources.setFontSize(Font.SIZE_SMALL);
        int spriteWidth = imageList.getImageWidth(3);
        int spriteHeight = imageList.getImageHeight(3);

        menuCenterX = width >> 1;
        // menuCenterY is the height minus two icon heights, e.g. 320 - 2·40 = 240 for a 40-pixel
        // icon.
        menuCenterY = height - (spriteHeight << 1);

        for (i = 0; i < 16; ++i) {
            addSpriteAt(new Button(-i, imageList.images[i]), spriteWidth, spriteHeight, menuCenterX,
                    menuCenterY, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }

        spriteWidth = Resources.textWidth("<<") + 2;
        spriteHeight = Resources.fontHeight + 2;
        // Icon 2 stands for every icon here, because all icons share one size and centre.
        Button sprite = sprites[2];

        addSpriteAt(new Button(Button.leftArrow, "<<"), spriteWidth, spriteHeight,
                sprite.x,
                sprite.y, 0, sprite.height, Graphics.VCENTER | Graphics.RIGHT);
        addSpriteAt(new Button(Button.rightArrow, ">>"), spriteWidth,
                spriteHeight, sprite.x + sprite.width, sprite.y, 0, sprite.height,
                Graphics.VCENTER | Graphics.LEFT);

        // Both bottom buttons take the primary icon's size.
        spriteWidth = imageList.getImageWidth(primaryIconIndex);
        spriteHeight = imageList.getImageHeight(primaryIconIndex);
        addSpriteAt(new Button(Button.primaryButton, imageList.images[primaryIconIndex]),
                spriteWidth, spriteHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
        addSpriteAt(new Button(Button.secondaryButton, imageList.images[secondaryIconIndex]),
                spriteWidth, spriteHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.RIGHT);

        // One row per section; rows left null mark sections that do not exist for this start
        // section.
        menuTable = new byte[menuSectionMap.length][];
        setupMenuButtons();
        if (isLoading) {
            Resources.progress = to;
        }
    }

    public static void resetMenu() {
        menuTable = null;
        clearSprites();
    }

    /**
     * Rebuilds the item rows for the start section and the sound row. With slot B byte 1 above 0,
     * section 0 gains item 4 in front, which moves item 7 from index 1 to index 2.
     */
    private static void setupMenuButtons() {
        switch (menuStartSection) {
            case 0:
                if (getByteSlotB(1) > 0) {
                    menuTable[0] = new byte[]{4, 3, 7, 5, 14, 15, 2};
                } else {
                    menuTable[0] = new byte[]{3, 7, 5, 14, 15, 2};
                }
                break;

            case 2:
                menuTable[2] = new byte[]{0, 1, 7, 5};
                break;
            default:
                // Other start sections get no rows, and the sound row is not built either.
                return;

        }
        // The sound row shows item 8 + level, and choosing it runs the action for the next level,
        // so the volume cycles 0, 1, 2, 3, 0. At level 1 the row shows 9, which sets level 2 and
        // then shows 10. Item 0 in any row leaves the section.
        menuTable[1] = new byte[]{(byte) (8 + getByteSlotA(0)), 0};
    }

    /**
     * Runs the effect of an item that opens no section. The volume and slot B actions set
     * menuChanged and rebuild the rows, so the icons show the new value.
     */
    private static void handleMenuAction(int action) {
        switch (action) {
            case 2:
                // Scene 0 has no case in tick, so this ends the main loop.
                switchTo(0);
                return;
            case 5:
                // Dialog states are queued behind a transition; updateMenu applies them on its
                // next call.
                startTransition();
                pendingMenuState = 1;
                return;
            case 6:
                startTransition();
                pendingMenuState = 2;
                return;
            // Item 7 never reaches here from updateMenu, which first opens section 1 for it.
            case 7:
                return;

            case 8: // sound - small
                setByteSlotA(0, 1);
                Sound.setVolume(33);
                menuChanged = true;
                setupMenuButtons();
                return;

            case 9: // sound - medium
                setByteSlotA(0, 2);
                Sound.setVolume(66);
                menuChanged = true;
                setupMenuButtons();
                return;

            case 10: // sound - max
                setByteSlotA(0, 3);
                Sound.setVolume(100);
                menuChanged = true;
                setupMenuButtons();
                return;

            case 11: // sound - zero
                setByteSlotA(0, 0);
                Sound.setVolume(0);
                menuChanged = true;
                setupMenuButtons();
                return;

            case 12:
            case 13:
                setByteSlotB(1,
                        13 - action); // maps 12 -> 1, 13 -> 0
                menuChanged = true;
                setupMenuButtons();
                return;

            case 14:
                try {
                    // platformRequest asks the device to open the address; its
                    // ConnectionNotFoundException, an IOException, is ignored.
                    Resources.midlet.platformRequest("http://wap.games.example/");
                } catch (IOException ex) {
                }
                return;

            case 15:
                new LoadingScreen(4).start();
                break;

            default:
                break;
        }
    }

    /**
     * Enables only the buttons a state needs: the two bottom buttons as requested and, for
     * browsing, the current item's icon plus both arrows. The icon is the sprite whose index
     * equals the item value. findSpriteById returns null without the menu sprites, so
     * startMenuTransition must have run first.
     */
    private static final void setButtonStates(boolean primaryActive, boolean secondaryActive,
                                              boolean itemActive) {
        clearSpriteHits();
        findSpriteById(Button.primaryButton).enabled = primaryActive;
        findSpriteById(Button.secondaryButton).enabled = secondaryActive;

        if (itemActive) {
            sprites[menuTable[menuSection][menuItem]].enabled = true;
            findSpriteById(Button.leftArrow).enabled = true;
            findSpriteById(Button.rightArrow).enabled = true;
        }
    }

    /**
     * Returns -2 when the user leaves the start section, the action it ran, or -1. A queued state
     * is applied first, then input is handled for the current state.
     */
    public static int updateMenu() {
        // apply a pending state change
        if (pendingMenuState >= 0) {
            menuState = pendingMenuState;
            pendingMenuState = -1;
            dialog = null;

            switch (menuState) {
                case 0:
                    setButtonStates(true, true, true);
                    break;
                case 1:
                    setButtonStates(false, true, false);
                    // The dialog spans the screen width and ends one pixel plus an icon height
                    // above the bottom; its text is entry 23 of /menu.pak.
                    dialog = new Dialog(0, width, height - 1 - sprites[0].height,
                            -1, -16777216, -16777216, 0);
                    dialog.setText(
                            Resources.readText(Resources.loadText("/menu.pak", 23)));
                    break;
                case 2:
                    setButtonStates(false, true, false);
                    dialog = new Dialog(2, width, height - 1 - sprites[0].height,
                            -1, -16777216, -16777216, 0);
                    dialog.setText(pageText);
                    dialog.selection = 3;
                    break;

                default:
                    break;
            }
        }

        // loop
        int action = -1;
        switch (menuState) {
            case 0: {
                // wiggle varies with Resources.frames, moving the arrows in and out around the
                // icon.
                int wiggle = 2 + (MathUtil.sin(Resources.frames << 10) * 2 >> 6);

                // Icon 3 gives the shown icon's position, since all icons share one size and
                // centre; the arrows are the sprites at length - 4 and length - 3.
                Button sprite = sprites[3];
                Button leftArrow = sprites[sprites.length - 4];
                Button rightArrow = sprites[sprites.length - 3];
                leftArrow.x = (short) (sprite.x - leftArrow.width - wiggle);
                rightArrow.x = (short) (sprite.x + sprite.width + wiggle);

                // determine the touched button; menu icons count as the primary button
                int index;
                byte buttonID;
                if ((index = firstHitSpriteIndex()) >= 0) {
                    buttonID = sprites[index].id;
                } else {
                    buttonID = Button.noButton;
                }
                if (buttonID <= 0) {
                    buttonID = Button.primaryButton;
                }

                // The section is left on codes -7/-22/22 or -11 (131072 + 1048576 = 1179648) or on
                // the secondary button. Confirming item 0 also leaves, either with codes
                // -5/-20/20, -6/-21/21 or '5' (262144 + 65536 + 32 = 327712) or with the primary
                // button.
                if (wasPressed(1179648) ||
                        buttonID == Button.secondaryButton ||
                        (menuTable[menuSection][menuItem] == 0 &&
                                (wasPressed(327712)
                                        || buttonID == Button.primaryButton))) {
                    // leave the current section
                    if (menuChanged) {
                        menuChanged = false;
                        saveSlots(0);
                    }
                    // In the start section, leaving means closing the menu, reported as -2.
                    if (menuSection == menuStartSection) {
                        return -2;
                    }

                    // Otherwise the cursor returns to the item that opened this section. Going
                    // back from section 1 lands on item 7 in section 0, at index 2 when item 4 is
                    // shown and at index 1 when it is not.
                    boolean set = false;
                    for (byte section = 0; section < menuTable.length; section++) {
                        if (menuTable[section] != null) {
                            for (byte item = 0; item < menuTable[section].length; ) {
                                if (menuTable[section][item] == menuSectionMap[menuSection]) {
                                    menuSection = section;
                                    menuItem = item;
                                    set = true;
                                    break;
                                }
                                item++;
                            }
                            if (set) {
                                pendingMenuState = 0;
                                break;
                            }
                        }
                    }
                } else if (wasPressed(32832)
                        || buttonID == Button.rightArrow) {
                    // 32832 is 32768 + 64, the bits for codes -4/5 and '6'; the index wraps from
                    // the last item back to 0.
                    ++menuItem;
                    if (menuItem >= menuTable[menuSection].length) {
                        menuItem = 0;
                    }
                    // Re-queuing state 0 makes the next call enable the icon of the newly selected
                    // item.
                    pendingMenuState = 0;
                } else if (wasPressed(16400)
                        || buttonID == Button.leftArrow) {
                    // 16400 is 16384 + 16, the bits for codes -3/2 and '4'; from index 0 it wraps
                    // to the last item.
                    --menuItem;
                    if (menuItem < 0) {
                        menuItem = (byte) (menuTable[menuSection].length - 1);
                    }
                    pendingMenuState = 0;
                } else if (wasPressed(327712)
                        || buttonID == Button.primaryButton) {
                    // Confirming an item that opens an existing section moves into it at item 0;
                    // any other item becomes the action.
                    boolean set = false;
                    for (byte section = 0; section < menuSectionMap.length; section++) {
                        if (menuTable[menuSection][menuItem] == menuSectionMap[section]
                                && menuTable[section] != null) {
                            menuSection = section;
                            menuItem = 0;
                            set = true;
                            break;
                        }
                    }
                    pendingMenuState = 0;
                    if (!set) {
                        action = menuTable[menuSection][menuItem];
                        handleMenuAction(action);
                    }
                }
            }
            break;
            case 1:
            case 2: {
                // In dialog states only the dialog runs; the leave keys or the secondary button
                // queue browsing again behind a transition.
                dialog.update();
                if (wasPressed(1179648) ||
                        isSpriteIdHit(Button.secondaryButton)) {
                    startTransition();
                    pendingMenuState = 0;
                }
            }
            break;
            default:
                break;
        }
        return action;
    }

    /**
     * Draws only the dialog of states 1 and 2, which updateMenu creates together with those
     * states; browsing draws nothing extra.
     */
    public static void drawOverlay(Graphics g) {
        switch (menuState) {
            case 0:
            case 3:
            case 4:
                break;
            case 1:
            case 2:
                dialog.draw(g, 0, 0);
                break;
            default:
                break;
        }
    }
}
