import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of GameScreen, played through the MIDlet started headless: each test starts from
 * wherever the one before left the game and gets to the screen it needs by keys and touches.
 */
public class StageJobsTest {

    @BeforeClass
    public static void startGame() {
        Emulator.start();
        Emulator.waitFor("the main menu", 30000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.inMainMenu() && Emulator.shownItem() >= 0;
            }
        });
    }

    // the scene the main loop runs
    static Object scene() {
        try {
            Field f = GameCanvas.class.getDeclaredField("s");
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // the stage being played, once its loading bar and transition are over
    static GameScreen stage() {
        Object s = scene();
        return s instanceof GameScreen && !GameCanvas.loading && GameCanvas.tt == 0
                ? (GameScreen) s : null;
    }

    static void waitFrames(int n) {
        final int end = Resources.frames + n;
        Emulator.waitFor(n + " frames", 60000, new Emulator.Condition() {
            public boolean holds() {
                return Resources.frames >= end;
            }
        });
    }

    static void waitForStage() {
        Emulator.waitFor("a stage in play", 30000, new Emulator.Condition() {
            public boolean holds() {
                return stage() != null && GameCanvas.sceneState == 0;
            }
        });
    }

    // from the main menu, item 3 starts a new game
    static GameScreen newGame() {
        if (!(scene() instanceof OptionsScene)) {
            GameCanvas.switchTo(7);
        }
        Emulator.waitFor("the main menu", 30000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.inMainMenu() && scene() instanceof OptionsScene;
            }
        });
        while (Emulator.shownItem() != 3) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        waitForStage();
        return stage();
    }

    @Test
    public void newGameLoadsStageZeroAndScrollsUpByItself() {
        final GameScreen stage = newGame();
        assertEquals(0, stage.stageIndex);
        final int camY = stage.scene.viewport.camY;
        assertTrue(camY <= stage.scene.sceneHeight - stage.scene.viewport.camH);
        Emulator.waitFor("the scroll", 5000, new Emulator.Condition() {
            public boolean holds() {
                return stage.scene.viewport.camY < camY - 10;
            }
        });
        GameCanvas.frameDelayMs = 5;
        Emulator.waitFor("the top of the stage", 60000, new Emulator.Condition() {
            public boolean holds() {
                return stage.scene.viewport.camY == 0 || !(scene() instanceof GameScreen);
            }
        });
        assertTrue(!GameCanvas.stopped);
    }
}
