/*
 * Plays the headless MIDlet with JUnit: keys and touches go in through the Emulator and
 * GameCanvas, and the assertions read or set fields of the running GameScreen and Scene. Waits
 * poll a condition until a timeout, and most of them count frames through Resources.frames.
 * pause() and resume() each wait two frames around a change, so the main loop stops before fields
 * are written and runs once again before anything is asserted. Private stage methods are run by
 * reflection through call(), which lets a rule be checked one update at a time. The rule tests
 * also build a Scene apart from the game and query its spawn list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stages, played through the MIDlet started headless: first a test for each job of
 * GameScreen, then the rules they rest on. Each test gets from wherever the game is to the screen
 * it needs. To set up a case the game is paused (its stage then stands still), changed and
 * resumed.
 */
public class StageTest {

    /**
     * Runs once for the class, so every test shares one running game, and the scene, save slots
     * and frame delay one test leaves are where the next one starts.
     */
    @BeforeClass
    public static void startGame() {
        Emulator.start();
        Emulator.waitForMainMenu();
    }

    // ----- jobs -----

    @Test
    public void newGameShowsTheLoadingBarThenStageZeroScrollsUpByItself() {
        toMainMenu();
        // Steps the menu cursor with -4 until item 3 is shown, then -5 picks it.
        while (Emulator.shownItem() != 3) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        // Holds only while the loading flag is set and the GameScreen is already current, so it
        // sees the loading bar and not a finished load.
        Emulator.waitFor("the loading bar", 10000, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.loading && scene() instanceof GameScreen;
            }
        });
        final GameScreen stage = waitForStage();
        // A new game starts at stage 0 with 3 lives.
        assertEquals(0, stage.stageIndex);
        assertEquals(3, stage.lives);
        // Taken once play has begun; no key is pressed after this, so camY falling by 10 or more
        // shows that the view scrolls up by itself.
        final int camY = stage.scene.viewport.camY;
        Emulator.waitFor("the scroll", 5000, new Emulator.Condition() {
            public boolean holds() {
                return stage.scene.viewport.camY <= camY - 10;
            }
        });
    }

    @Test
    public void keysAndTouchMoveTheHeroInsideTheScrollBounds() {
        final GameScreen stage = playing();
        final Sprite hero = stage.hero;
        int x = hero.x;
        // holdUntil keeps -4 down until the hero sits exactly on scrollMaxX, then releases it in a
        // finally block.
        holdUntil(-4, "the hero at the right bound", new Emulator.Condition() {
            public boolean holds() {
                return hero.x == stage.scrollMaxX;
            }
        });
        // Shows that the hero moved, and did not simply start on the bound.
        assertTrue(hero.x > x);
        waitFrames(3);
        // Three frames after the key is let go, the hero is still clamped on the bound.
        assertEquals(stage.scrollMaxX, hero.x);
        // 52 is KEY_NUM4 in MIDP; the hero has to get more than 20 pixels left of the bound.
        holdUntil(52, "the hero going left on 4", new Emulator.Condition() {
            public boolean holds() {
                return hero.x < stage.scrollMaxX - 20;
            }
        });
        // 50 is KEY_NUM2. The top bound is in screen space: hero.y minus camY, because the camera
        // keeps scrolling while the hero moves.
        holdUntil(50, "the hero at the top bound on 2", new Emulator.Condition() {
            public boolean holds() {
                return hero.y - stage.scene.viewport.camY == stage.scrollMinY;
            }
        });
        final int left = hero.x;
        // 55 is KEY_NUM7, which moves on both axes; each one has to change by more than 10 pixels.
        holdUntil(55, "the hero going down and left on 7", new Emulator.Condition() {
            public boolean holds() {
                return hero.x < left - 10
                        && hero.y - stage.scene.viewport.camY > stage.scrollMinY + 10;
            }
        });
        // a touch to the right of the hero and below it draws it there
        final int from = hero.x;
        // Screen-space y, because the view scrolls while the hero flies.
        final int fromY = hero.y - stage.scene.viewport.camY;
        // pointerPressed takes screen coordinates, so camX and camY are taken off, and the touch
        // is 60 pixels right of the hero and 60 below it.
        GameCanvas.instance.pointerPressed(hero.x - stage.scene.viewport.camX + 60, fromY + 60);
        try {
            Emulator.waitFor("the hero flying to the touch", 5000, new Emulator.Condition() {
                public boolean holds() {
                    return hero.x > from + 10 && hero.y - stage.scene.viewport.camY > fromY + 10;
                }
            });
        } finally {
            // Released in finally so a failed wait doesn't leave the pointer down for later tests.
            GameCanvas.instance.pointerReleased(0, 0);
        }
    }

    @Test
    public void gunsFireMoreWithEachLevelSelectSwitchesSpreadAndZeroThrowsBombs() {
        final GameScreen stage = playing();
        pause();
        // Level and guns are changed while paused, and addGun runs at once so the guns of the new
        // level are in place before the shots are counted.
        stage.weaponLevel = 1;
        call(stage, "addGun");
        // 0 is straight fire; the select key below sets it to 1, which fires spread.
        stage.shotToggle = 0;
        resume(stage);
        // Counts the distinct shot sprites seen during 30 frames.
        int level1 = shotsIn(stage, 30);
        pause();
        stage.weaponLevel = 4;
        call(stage, "addGun");
        resume(stage);
        int level4 = shotsIn(stage, 30);
        // Level 4 needs at least twice the shots of level 1: with 10 shots at level 1 it needs 20
        // or more. The message gives both counts.
        assertTrue(level1 + " shots at level 1, " + level4 + " at 4", level4 >= 2 * level1);

        // the main guns fire 30 degrees outward in spread fire
        Emulator.press(-5);
        // press() is checked straight away, so the toggle happens when the key is handled and not
        // on a later frame.
        assertEquals(1, stage.shotToggle);
        waitFrames(6);
        // A shot moving sideways at shotSpeedHalf, in either direction, shows spread fire.
        assertTrue(anyShot(stage, stage.shotSpeedHalf));
        // 53 is KEY_NUM5, which sets the toggle back to 0.
        Emulator.press(53);
        assertEquals(0, stage.shotToggle);
        // Twelve frames pass before the check finds no sideways shot.
        waitFrames(12);
        assertFalse(anyShot(stage, stage.shotSpeedHalf));
        // The offset of 2 puts the touch just inside the zone's first corner, read as x, y; the
        // same holds for fireZone below.
        touch(stage.modeZone[0] + 2, stage.modeZone[1] + 2);
        assertEquals(1, stage.shotToggle);

        pause();
        stage.bombCount = 2;
        resume(stage);
        // 48 is KEY_NUM0, which throws one bomb; the touch in fireZone throws the second, so two
        // bombs leave 0.
        Emulator.press(48);
        touch(stage.fireZone[0] + 2, stage.fireZone[1] + 2);
        assertEquals(0, stage.bombCount);
        Emulator.waitFor("a bomb", 2000, new Emulator.Condition() {
            public boolean holds() {
                // Bombs are kind-21 sprites in layer 4, the layer that also holds the kind-32 gun
                // shots.
                return count(stage.scene.layers[4], 21) > 0;
            }
        });
        // Waits until the bombs have left, so any kind-21 sprite seen after 0 is pressed again
        // would be a new bomb.
        Emulator.waitFor("the bombs gone", 5000, new Emulator.Condition() {
            public boolean holds() {
                return count(stage.scene.layers[4], 21) == 0;
            }
        });
        Emulator.press(48);
        waitFrames(10);
        // With no bombs left, 0 throws nothing.
        assertEquals(0, stage.bombCount);
        assertEquals(0, count(stage.scene.layers[4], 21));
    }

    @Test
    public void enemiesSpawnAsTheViewReachesThemFireDieAndCarriersDropPickups() {
        final GameScreen stage = playing();
        // Gives the view up to 20 seconds to reach an enemy in layer 5 that has a shot in layer 6.
        Emulator.waitFor("enemies and their shots", 20000, new Emulator.Condition() {
            public boolean holds() {
                return stage.scene.layers[5].length > 0 && stage.scene.layers[6].length > 0;
            }
        });
        final Sprite enemy = stage.scene.layers[5][0];
        // a carrier is shot down, away from the hero, and leaves a pick-up where it fell
        pause();
        enemy.setPos(stage.scrollMinX, stage.scene.viewport.camY + 40);
        stage.hero.setPos(stage.scrollMaxX, stage.scene.viewport.camY + stage.scrollMaxY);
        // A template-26 sprite in layer 11, set as the enemy's attached sprite, makes it a carrier
        // for this test.
        Sprite marker = stage.scene.templates[26].spawnCopy();
        stage.scene.addSprite(11, marker);
        enemy.attached = marker;
        // params[4] is the health that clear() also zeroes; 0 kills the carrier on its next
        // update.
        enemy.params[4] = 0;
        // Kills and pick-ups are counted before resume, so any change comes from this carrier.
        int kills = stage.killCount;
        int pickups = stage.scene.layers[2].length;
        resume(stage);
        // The two frames in resume are enough for the pick-up to be in layer 2 and the marker out
        // of layer 11.
        assertEquals(pickups + 1, stage.scene.layers[2].length);
        assertEquals(-1, indexOf(stage.scene.layers[11], marker));
        // The carrier itself can take longer to leave layer 5, so this is a wait and not an
        // assertion.
        Emulator.waitFor("the carrier gone", 5000, new Emulator.Condition() {
            public boolean holds() {
                return indexOf(stage.scene.layers[5], enemy) < 0;
            }
        });
        assertTrue(stage.killCount > kills);
    }

    @Test
    public void pickupsRaiseTheWeaponToFourBombsToNineAndHealthToThree() {
        final GameScreen stage = playing();
        pause();
        // Each value is one below its cap: weapon 3 of 4, bombs 8 of 9, lives 2 of 3.
        stage.weaponLevel = 3;
        stage.bombCount = 8;
        stage.lives = 2;
        resume(stage);
        // Each of the kinds 0 to 2 is dropped twice; the second drop shows the cap holds, so bombs
        // go 8, 9, 9.
        for (int i = 0; i < 2; i++) {
            for (int kind = 0; kind < 3; kind++) {
                drop(stage, kind);
            }
        }
        assertEquals(4, stage.weaponLevel);
        assertEquals(9, stage.bombCount);
        assertEquals(3, stage.lives);
    }

    @Test
    public void hudShowsHealthPipsWeaponModeAndTheTickerRuns() throws Exception {
        final GameScreen stage = playing();
        pause();
        stage.lives = 1;
        stage.shotToggle = 0;
        stage.weaponIcon.setAnim(1, 0);
        // Draws into an offscreen image of canvas size so that single pixels can be read back with
        // getRGB.
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        int offset = GameScreen.scrollOffset;
        stage.draw(screen.getGraphics());
        // One draw call moves the ticker by exactly one.
        assertEquals(offset + 1, GameScreen.scrollOffset);
        // The ticker text is text 3 of /s.pak.
        assertEquals(Resources.readText(Resources.loadText("/s.pak", 3)), GameScreen.creditsText);
        // pip 1 lit, pips 2 and 3 dark (ui images 4 and 3), straight fire shown (image 54)
        int stageY = 19 + 2;
        // Pips are 10 pixels apart, at x 2, 12 and 22, all on one row; each is compared with the
        // top-left pixel of its ui image.
        assertEquals(colour("/ui.pak/4.png"), pixel(screen, 2, stageY));
        assertEquals(colour("/ui.pak/3.png"), pixel(screen, 12, stageY));
        assertEquals(colour("/ui.pak/3.png"), pixel(screen, 22, stageY));
        // The mode icon is sampled at a point measured from the bottom-right corner of the screen.
        int cursorX = GameCanvas.width - 15;
        int cursorY = GameCanvas.height - 14 - 20;
        assertEquals(colour("/g.pak/54.png"), pixel(screen, cursorX, cursorY));
        // Resumes so the stage is in play again for the next test.
        resume(stage);
    }

    @Test
    public void leftSoftKeyAndThePauseButtonPauseTheSameResume() {
        final GameScreen stage = playing();
        // -6 turns pause on here, and the second press turns it off.
        Emulator.press(-6);
        assertTrue(GameCanvas.paused);
        int camY = stage.scene.viewport.camY;
        waitFrames(5);
        // camY stays the same for 5 counted frames, so frames still run while the stage stands
        // still.
        assertEquals(camY, stage.scene.viewport.camY);
        Emulator.press(-6);
        assertFalse(GameCanvas.paused);
        waitFrames(3);
        // After resuming, camY must be lower, unless it was already at 0, the top.
        assertTrue(stage.scene.viewport.camY < camY || stage.scene.viewport.camY == 0);

        // Touching helpButton pauses, and touching quitButton then resumes; resume() later puts
        // the buttons back as they are during play.
        touch(stage.helpButton.x + 2, stage.helpButton.y + 2);
        assertTrue(GameCanvas.paused);
        touch(stage.quitButton.x + 2, stage.quitButton.y + 2);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void rightSoftKeyOpensTheMenuBackResumesAndItemOneSavesAndLeaves() {
        GameScreen stage = playing();
        Emulator.press(-7);
        waitForMenu();
        // -7 opens the in-game menu: sceneState 3, with item 0 shown.
        assertEquals(3, GameCanvas.sceneState);
        assertEquals(0, Emulator.shownItem());
        // A second -7 closes the menu and play goes on: sceneState 0 and no menuTable.
        Emulator.press(-7);
        Emulator.waitFor("play again", 5000, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sceneState == 0 && GameCanvas.menuTable == null;
            }
        });
        assertTrue(stage.levelButton.enabled);
        // levelButton opens the same menu during play.
        touch(stage.levelButton.x + 2, stage.levelButton.y + 2);
        waitForMenu();
        Emulator.press(-4);
        assertEquals(1, Emulator.shownItem());
        // Slot 1 is emptied first, so 49 bytes afterwards can only come from the save made by item
        // 1.
        Resources.saveBytes(1, new byte[0]);
        Emulator.press(-5);
        waitForScene(LevelScene.class);
        assertEquals(49, Resources.loadBytes(1).length);
    }

    @Test
    public void losingSpendsAContinueThenTheContinueScreenRetriesOrCountsDownToTheChoice() {
        final GameScreen stage = playing();
        pause();
        // One life and one coin; invulnTimer 0 lets the coming hit land.
        stage.lives = 1;
        stage.coinCount = 1;
        stage.invulnTimer = 0;
        resume(stage);
        hit(stage);
        Emulator.waitFor("the hero back", 5000, new Emulator.Condition() {
            public boolean holds() {
                // Either of the two states is accepted.
                return stage.playerState == 4 || stage.playerState == 0 && stage.lives == 3;
            }
        });
        // The coin is spent and all 3 lives come back.
        assertEquals(0, stage.coinCount);
        assertEquals(3, stage.lives);

        // With no coins left, losing the last life leads to the continue screen, sceneState 2.
        loseAll(stage);
        Emulator.press(-5);
        Emulator.waitFor("play on", 5000, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sceneState == 0 && stage.lives == 3;
            }
        });
        // After -5 on that screen, play goes on with 4 coins.
        assertEquals(4, stage.coinCount);

        pause();
        stage.coinCount = 0;
        resume(stage);
        loseAll(stage);
        // The countdown is shown as timeLeft / 15: a shown 10 means timeLeft is from 150 to 164,
        // and after 20 frames it must show 9 or less.
        final int shown = stage.timeLeft / 15;
        waitFrames(20);
        assertTrue(stage.timeLeft / 15 < shown);
        // frameDelayMs is lowered to 5 before waiting for the countdown to end in LevelScene.
        GameCanvas.frameDelayMs = 5;
        waitForScene(LevelScene.class);
    }

    @Test
    public void clearingAStageKeepsItsBestUnlocksTheNextShowsItsHelpAndTheLastLeadsToTheMenu() {
        GameScreen stage = playing();
        int stageIndex = stage.stageIndex;
        // clear() returns the kills that count for this stage.
        int kills = clear(stage);
        waitForScene(HelpScene.class);
        // The best score of stage n is kept in int slot 1 + n.
        assertTrue(GameCanvas.getIntSlotB(1 + stageIndex) >= kills);
        // Byte slot 2 holds the stage to play next.
        assertEquals(stageIndex + 1, GameCanvas.getByteSlotB(2));
        // as a new start of the game reads it
        assertTrue(GameCanvas.loadSlots(1));
        // Byte slot 1 holds the highest unlocked stage, which is at least the next one.
        assertTrue(GameCanvas.getByteSlotB(1) >= stageIndex + 1);
        assertEquals(stageIndex + 1, GameCanvas.getByteSlotB(2));
        // -5 leaves the help screen and starts the next stage.
        Emulator.press(-5);
        stage = waitForStage();
        assertEquals(stageIndex + 1, stage.stageIndex);

        // Unlocks stage 7, the last of the 8 stages the data test walks, and sets it as the one to
        // play.
        GameCanvas.setByteSlotB(1, 7);
        GameCanvas.setByteSlotB(2, 7);
        GameCanvas.switchTo(2);
        waitForScene(LevelScene.class);
        Emulator.press(-5);
        stage = waitForStage();
        assertEquals(7, stage.stageIndex);
        clear(stage);
        // Clearing the last stage leads to OptionsScene, the main menu.
        waitForScene(OptionsScene.class);
    }

    @Test
    public void levelChoiceShowsUnlockedStagesWithTheirBestAndPlaysTheOnePicked() {
        toMainMenu();
        // At least stage 2 has to be unlocked, so that the wrap and the moves right are both seen.
        if (GameCanvas.getByteSlotB(1) < 2) {
            GameCanvas.setByteSlotB(1, 2);
            GameCanvas.switchTo(7);
            toMainMenu();
        }
        // A best score of 17 for stage 1, so the level list has a value to draw.
        GameCanvas.setIntSlotB(1 + 1, 17);
        // Item 4 of the main menu opens the level choice.
        while (Emulator.shownItem() != 4) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        waitForScene(LevelScene.class);
        // -7 leaves it back to the main menu.
        Emulator.press(-7);
        waitForScene(OptionsScene.class);
        // Reopened with byte slot 2 at 0, so the choice starts on stage 0.
        GameCanvas.setByteSlotB(2, 0);
        GameCanvas.switchTo(2);
        waitForScene(LevelScene.class);
        // left from the first stage wraps to the last unlocked one; right goes back round
        Emulator.press(-3);
        // field returns the boxed int, so the expected value is boxed as well.
        assertEquals(Integer.valueOf(GameCanvas.getByteSlotB(1)), field(scene(), "stage"));
        // From the last unlocked stage, two presses right wrap to 0 and then 1: with 2 unlocked,
        // 2, 0, 1.
        Emulator.press(-4);
        Emulator.press(-4);
        assertEquals(1, field(scene(), "stage"));
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        ((Screen) scene()).draw(screen.getGraphics());
        Emulator.press(-5);
        GameScreen stage = waitForStage();
        assertEquals(1, stage.stageIndex);
        // The picked stage is also kept in byte slot 2.
        assertEquals(1, GameCanvas.getByteSlotB(2));
    }

    // ----- rules -----

    @Test
    public void boxesTurnWithTheSpriteShotsHurtWhatTheyTouchAndMinesPassShots() {
        GameScreen stage = playing();
        pause();
        Scene scene = stage.scene;
        // Two sprites of template 3 overlap at 17 pixels apart and not at 18, so their boxes reach
        // just under 18 together along x.
        Sprite a = scene.templates[3].spawnCopy();
        Sprite b = scene.templates[3].spawnCopy();
        a.setPos(100, 100);
        b.setPos(100 + 18, 100);
        assertFalse(Scene.overlaps(a, 0, b, 0, false));
        b.setPos(100 + 17, 100);
        assertTrue(Scene.overlaps(a, 0, b, 0, false));
        // a box off the centre moves to the other side when the sprite is mirrored
        Sprite gun = scene.templates[24].spawnCopy();
        Sprite shot = scene.templates[32].spawnCopy();
        gun.setPos(100, 100);
        shot.setPos(100 - 22, 110);
        // The shot, 22 pixels left of the gun and 10 below, overlaps it; after setMode(2) it
        // doesn't, and it does again on the right side.
        assertTrue(Scene.overlaps(shot, 0, gun, 0, false));
        gun.setMode(2);
        assertFalse(Scene.overlaps(shot, 0, gun, 0, false));
        shot.setPos(100 + 22, 110);
        assertTrue(Scene.overlaps(shot, 0, gun, 0, false));
        // offsetX(1) gives the 22-pixel offset used above.
        assertEquals(22, gun.mount.offsetX(1));

        clearLayers(scene);
        // enemy and mine get 10 health in layer 5; dead keeps its template's health.
        Sprite enemy = put(scene, 4, 5, 150, 100);
        enemy.params[4] = 10;
        Sprite mine = put(scene, 12, 5, 150, 100);
        mine.params[4] = 10;
        Sprite dead = put(scene, 4, 5, 150, 100);
        Sprite hit = put(scene, 32, 4, 150, 100);
        // The shot's params[1] is taken from the enemy's health, 10 - 3 = 7; the mine keeps 10,
        // and dead drops to 0.
        hit.params[0] = 10;
        hit.params[1] = 3;
        call(stage, "updatePlayerShots");
        assertEquals(7, enemy.params[4]);
        assertEquals(10, mine.params[4]);
        assertEquals(0, dead.params[4]);
        // A shot that hits is taken out of layer 4.
        assertEquals(-1, indexOf(scene.layers[4], hit));

        Sprite bomb = put(scene, 21, 4, 150, 100);
        // With pos[1] at 0 and animation 1, the bomb hurts on the next update: 7 - 20 = -13.
        bomb.pos[1] = 0;
        bomb.setAnim(1, 0);
        call(stage, "updatePlayerShots");
        assertEquals(7 - 20, enemy.params[4]);
        clearLayers(scene);
        resume(stage);
    }

    @Test
    public void theSpawnListSpawnsEachEntryOnceWhenTheViewReachesIt() {
        Scene scene = new Scene();
        // A Scene apart from the game, for stage 0; the order loadLevel, activate, prepare is the
        // one both data tests use.
        scene.loadLevel(0, Resources.data, Resources.progress);
        scene.activate(0, 0);
        scene.prepare();
        int h = scene.tileHeight;
        // stage 0 has an entry of kind 12 at tile 10, 30, and none in row 31
        short[][] none = scene.scrollTarget(0, 30 * h + h / 2 + 1, scene.sceneWidth, 2 * h - 1);
        short[][] found = scene.scrollTarget(0, 30 * h + h / 2, scene.sceneWidth, 1);
        assertEquals(0, none.length);
        assertEquals(1, found.length);
        assertEquals(12, found[0][0]);
        assertEquals(10, found[0][1]);
        // The band 30h to 31h - 1 holds that point, yet it returns nothing, because the entry was
        // already returned once above.
        assertEquals(0, scene.scrollTarget(0, 30 * h, scene.sceneWidth, h).length);
        short[][] all = scene.scrollTarget(0, 0, scene.sceneWidth, scene.sceneHeight);
        // Of the entries not yet taken, the last one returned is the boss, kind 10.
        assertEquals("stage 0 ends in a boss", 10, all[all.length - 1][0]);
    }

    @Test
    public void patternsRunTheirPairsInTurnAndTheSideBoundsTakeTheNextPattern() {
        GameScreen stage = playing();
        pause();
        Scene scene = stage.scene;
        clearLayers(scene);
        short[][] patterns = Screen.patterns[0];
        short[][] frames = Screen.frames[0];
        // A kind-0 grunt in layer 5, 40 pixels below the top of the view, with 2 health and
        // pattern 0.
        Sprite grunt = put(scene, 0, 5, 150, stage.scene.viewport.camY + 40);
        grunt.frames = frames;
        grunt.patterns = patterns;
        grunt.params[4] = 2;
        grunt.pattern = 0;
        // A pattern is pairs of frame row and frame count, then one next-pattern index, so a
        // length of 7 has 3 pairs.
        int pairs = (patterns[0].length - 1) / 2;
        // Runs pairs + 1 times, so the last pass checks the wrap back to pair 0: with 3 pairs, 0,
        // 1, 2, 0.
        for (int pair = 0; pair <= pairs; pair++) {
            call(stage, "updateEnemies");
            short[] row = frames[patterns[0][pair % pairs * 2]];
            // Each step copies row[0] into flags[0] and row[3] into velY, and takes its count into
            // params[0].
            assertEquals(row[0], grunt.flags[0]);
            assertEquals(row[3], grunt.velY);
            assertEquals(patterns[0][pair % pairs * 2 + 1], grunt.params[0]);
            // Zeroing the count makes the next update move on to the next pair.
            grunt.params[0] = 0;
        }
        // past the right bound it is held there and goes on with the next pattern
        grunt.setPos(stage.scrollMaxX + 5, grunt.y);
        grunt.velX = 64;
        grunt.params[0] = 5;
        grunt.flags[0] = 1;
        call(stage, "updateEnemies");
        // Clamped to the bound, it switches to the pattern named by the last value of pattern 0,
        // and params[1] starts again at 0.
        assertEquals(stage.scrollMaxX, grunt.x);
        assertEquals(patterns[0][patterns[0].length - 1], grunt.pattern);
        assertEquals(0, grunt.params[1]);
        clearLayers(scene);
        resume(stage);
    }

    @Test
    public void theContinueRuleRestoresHealthAndBombsAndKeepsTheWeaponOnlyOnTheFirstContinue() {
        GameScreen stage = playing();
        pause();
        // the last life lost to a deadly enemy stays lost when a harmless one touches in that frame
        clearLayers(stage.scene);
        // A harmless kind-1 enemy and a deadly one, its kind set to 5, both on the hero;
        // invulnTimer -1 lets the touch count.
        put(stage.scene, 1, 5, stage.hero.x, stage.hero.y).params[4] = 10;
        Sprite deadly = put(stage.scene, 1, 5, stage.hero.x, stage.hero.y);
        deadly.kind = 5;
        deadly.params[4] = 10;
        stage.lives = 1;
        stage.invulnTimer = -1;
        call(stage, "updatePlayer");
        // State 3 with 0 lives: the deadly touch is not undone by the harmless one.
        assertEquals(3, stage.playerState);
        assertEquals(0, stage.lives);
        clearLayers(stage.scene);

        // Five coins and weapon level 3, with its guns added, before the first continue.
        stage.coinCount = 5;
        stage.weaponLevel = 3;
        call(stage, "addGun");
        // dieNow puts the hero in the state of a lost last life, so the next updatePlayer runs the
        // continue.
        dieNow(stage);
        call(stage, "updatePlayer");
        // The first continue costs one coin, brings back 3 lives and 5 bombs, and keeps weapon
        // level 3.
        assertEquals(4, stage.coinCount);
        assertEquals(3, stage.lives);
        assertEquals(5, stage.bombCount);
        assertEquals(3, stage.weaponLevel);
        dieNow(stage);
        call(stage, "updatePlayer");
        // The second continue costs one more coin and drops the weapon to level 1.
        assertEquals(3, stage.coinCount);
        assertEquals(1, stage.weaponLevel);
        // Back in play and out of harm before resuming, so later tests find a playable stage.
        stage.playerState = 0;
        stage.invulnTimer = 30000;
        resume(stage);
    }

    @Test
    public void theScoreIsTheStagesKillsTheBestOnlyGrowsAndUnlockingNeverLocks() {
        GameScreen stage = playing();
        pause();
        int stageIndex = stage.stageIndex;
        // Int slot 0 holds the kills counted before this stage, so the stage's score is killCount
        // minus it.
        GameCanvas.setIntSlotB(0, 100);
        GameCanvas.setIntSlotB(1 + stageIndex, 7);
        GameCanvas.setByteSlotB(1, 6);
        stage.killCount = 105;
        call(stage, "saveProgress");
        // 105 - 100 = 5 is below the best of 7, so the best stays, while slot 0 becomes 105.
        assertEquals(105, GameCanvas.getIntSlotB(0));
        assertEquals(7, GameCanvas.getIntSlotB(1 + stageIndex));
        // Byte slot 1 stays at 6, because saving never lowers it.
        assertEquals(6, GameCanvas.getByteSlotB(1));
        stage.killCount = 115;
        call(stage, "saveProgress");
        // 115 - 105 = 10 beats 7 and becomes the best.
        assertEquals(10, GameCanvas.getIntSlotB(1 + stageIndex));
        assertEquals(stageIndex + 1, GameCanvas.getByteSlotB(2));
        resume(stage);
        // Once resumed, the stage goes on to HelpScene.
        waitForScene(HelpScene.class);
    }

    @Test
    public void aBossMovesTwentyFramesAStepAndFortyOnViewsTallerThan220() {
        GameScreen stage = playing();
        pause();
        Scene scene = stage.scene;
        clearLayers(scene);
        // Row computed from camY in 16-pixel rows, 12 rows below the top of the view.
        short row = (short) (scene.viewport.camY / 16 + 12);
        // The entry follows the spawn-list layout, kind then column then row: a kind-10 boss at
        // column 7.
        call(stage, "spawnEntity", new short[] {10, 7, row, 0, 0});
        Sprite boss = scene.layers[5][0];
        assertEquals(3, boss.children.length);
        // Layer 5 holds the boss and its 3 parts.
        assertEquals(4, scene.layers[5].length);
        boss.params[0] = 0;
        call(stage, "updateBossParts", boss);
        assertEquals(-192, boss.velY);
        // With params[0] at 0 a step starts: velY becomes -192 and 19 frames are left, which makes
        // 20 with this one.
        assertEquals(19, boss.params[0]);
        stage.vh = 240;
        boss.params[0] = 0;
        call(stage, "updateBossParts", boss);
        // A view height of 240, above 220, doubles the step: 39 frames left.
        assertEquals(39, boss.params[0]);
        // vh is put back so the game goes on with its own height.
        stage.vh = GameCanvas.height;
        // the body's death blows the boss up and takes it off with its parts
        boss.children[0].params[4] = 0;
        int kills = stage.killCount;
        for (int i = 0; i < 22; i++) {
            call(stage, "updateBossParts", boss);
        }
        assertEquals(0, scene.layers[5].length);
        // The 22 updates take off all 4 sprites and add 5 kills.
        assertEquals(kills + 5, stage.killCount);
        resume(stage);
    }

    @Test
    public void everyStageEndsInABossAndItsDataPointsOnlyAtWhatExists() {
        // Marks each enemy kind from 0 to 11 seen in any stage.
        boolean[] used = new boolean[12];
        for (int i = 0; i < 8; i++) {
            Scene scene = new Scene();
            scene.loadLevel(i, Resources.data, Resources.progress);
            scene.activate(i, 0);
            scene.prepare();
            short[][] all = scene.scrollTarget(0, 0, scene.sceneWidth, scene.sceneHeight);
            int bosses = 0;
            for (int j = 0; j < all.length; j++) {
                short[] entry = all[j];
                // Kinds 12 and above OR false into used[11], so they never mark kind 11.
                used[entry[0] < 12 ? entry[0] : 11] |= entry[0] < 12;
                // Every kind in the data has a template in that stage.
                assertNotNull(scene.templates[entry[0]]);
                if (entry[0] == 10 || entry[0] == 11) {
                    bosses++;
                    // Each stage's boss is in rows 0 to 3.
                    assertTrue("the boss of stage " + i + " is at the top", entry[2] <= 3);
                } else if (entry[0] < 10) {
                    // The low 3 bits of the entry's last value pick the pattern, which must exist,
                    // except for kind 1.
                    int pattern = entry[4] & 7;
                    assertTrue(pattern < Screen.patterns[entry[0]].length
                            || entry[0] == 1);
                }
            }
            // Exactly one boss per stage.
            assertEquals(1, bosses);
        }
        for (int kind = 0; kind < 12; kind++) {
            assertTrue("kind " + kind + " plays in some stage", used[kind]);
        }
        for (int kind = 0; kind < 10; kind++) {
            short[][] patterns = Screen.patterns[kind];
            for (int p = 0; p < patterns.length; p++) {
                // Odd lengths: the pairs plus the next-pattern index.
                assertEquals(1, patterns[p].length % 2);
                // kind 1 changes pattern by the hero's place, keeping its place in the pattern
                if (kind == 1) {
                    assertEquals(patterns[0].length, patterns[p].length);
                }
                assertTrue(patterns[p][patterns[p].length - 1] < patterns.length);
                for (int j = 0; j + 1 < patterns[p].length; j += 2) {
                    // Each pair's frame row leaves at least two rows of the table after it.
                    assertTrue(patterns[p][j] < Screen.frames[kind].length - 2);
                }
            }
            // Kind 1 needs at least 3 patterns; every other kind needs at least one.
            assertTrue(Screen.patterns[kind].length > (kind == 1 ? 2 : 0));
            for (int row = 0; row < Screen.frames[kind].length; row++) {
                // Every frame row has 8 values.
                assertEquals(8, Screen.frames[kind][row].length);
            }
        }
    }

    // ----- helpers -----

    // the scene the main loop runs
    static Object scene() {
        return field(null, "currentScene");
    }

    static Object field(Object o, String name) {
        try {
            // With a null object it reads a static field of GameCanvas. getDeclaredField looks
            // only in the class itself, not in its superclasses.
            Field f = (o == null ? GameCanvas.class : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // Any reflection failure ends the test as an AssertionError with its cause.
            throw new AssertionError(e);
        }
    }

    // runs a private method of the stage, as its own frame would
    static void call(GameScreen stage, String name, Object... args) {
        try {
            // Takes the first method with that name whatever its parameters, so args must match
            // it; an exception thrown inside the stage method fails the test.
            for (Method m : GameScreen.class.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    m.invoke(stage, args);
                    return;
                }
            }
            throw new AssertionError("no method " + name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFrames(int n) {
        // The end frame is fixed before the wait starts; the timeout of 60 seconds covers slow
        // frames.
        final int end = Resources.frames + n;
        Emulator.waitFor(n + " frames", 60000, new Emulator.Condition() {
            public boolean holds() {
                return Resources.frames >= end;
            }
        });
    }

    static void waitForScene(final Class<?> type) {
        Emulator.waitFor(type.getName(), 60000, new Emulator.Condition() {
            public boolean holds() {
                // The scene must be current and done loading, and no transition may be running.
                return type.isInstance(scene()) && !GameCanvas.loading && GameCanvas.transitionState == 0;
            }
        });
    }

    static void waitForMenu() {
        Emulator.waitFor("the in-game menu", 10000, new Emulator.Condition() {
            public boolean holds() {
                // The menu counts as shown once its table has entry 2, no transition runs and the
                // Emulator reports a cursor.
                return GameCanvas.menuTable != null && GameCanvas.menuTable[2] != null
                        && GameCanvas.transitionState == 0 && Emulator.shownItem() >= 0;
            }
        });
    }

    static GameScreen waitForStage() {
        waitForScene(GameScreen.class);
        Emulator.waitFor("play", 10000, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sceneState == 0 && GameCanvas.menuTable == null;
            }
        });
        return (GameScreen) scene();
    }

    static void toMainMenu() {
        // switchTo(7) leads to OptionsScene, and it is skipped when the main menu is already
        // current.
        if (!(scene() instanceof OptionsScene)) {
            GameCanvas.switchTo(7);
        }
        Emulator.waitFor("the main menu", 30000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.inMainMenu() && scene() instanceof OptionsScene;
            }
        });
    }

    // a stage in play, with the hero out of harm's way unless a test says otherwise
    static GameScreen playing() {
        GameScreen stage;
        // A stage already in play, sceneState 0, is reused; otherwise stage 0 is started through
        // switchTo(6) with byte slot 2 at 0.
        if (scene() instanceof GameScreen && GameCanvas.sceneState == 0) {
            stage = waitForStage();
        } else {
            GameCanvas.setByteSlotB(2, 0);
            GameCanvas.switchTo(6);
            stage = waitForStage();
        }
        if (GameCanvas.paused) {
            resume(stage);
        }
        // A long invulnerability keeps the hero from being hit while a test runs.
        stage.invulnTimer = 30000;
        return stage;
    }

    static void pause() {
        GameCanvas.setPaused(true);
        // Two frames let the loop take up the pause before any field is written.
        waitFrames(2);
    }

    static void resume(GameScreen stage) {
        // Puts the buttons as they are during play: quit off, level and help on.
        stage.quitButton.enabled = false;
        stage.levelButton.enabled = true;
        stage.helpButton.enabled = true;
        GameCanvas.setPaused(false);
        waitFrames(2);
    }

    static void touch(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
        GameCanvas.instance.pointerReleased(x, y);
        // Two frames let the touch be handled before anything is asserted.
        waitFrames(2);
    }

    static void holdUntil(int key, String what, Emulator.Condition condition) {
        GameCanvas.instance.keyPressed(key);
        try {
            Emulator.waitFor(what, 10000, condition);
        } finally {
            GameCanvas.instance.keyReleased(key);
            waitFrames(2);
        }
    }

    static Sprite put(Scene scene, int template, int layer, int x, int y) {
        // A new copy of the template, placed and added to whatever layer the caller names.
        Sprite s = scene.templates[template].spawnCopy();
        s.setPos(x, y);
        scene.addSprite(layer, s);
        return s;
    }

    static void clearLayers(Scene scene) {
        // Empties every layer but 0 and 3, giving each a new empty array.
        for (int l = 1; l < scene.layers.length; l++) {
            if (l != 3) {
                scene.layers[l] = new Sprite[0];
            }
        }
    }

    // the shots the guns fire in so many frames
    static int shotsIn(GameScreen stage, int frames) {
        // Identity keys count each shot sprite once, however many polls see it; a shot that comes
        // and goes between two polls is not seen.
        final IdentityHashMap<Sprite, Boolean> seen = new IdentityHashMap<Sprite, Boolean>();
        final int end = Resources.frames + frames;
        final Scene scene = stage.scene;
        Emulator.waitFor("the shots", 60000, new Emulator.Condition() {
            public boolean holds() {
                Sprite[] shots = scene.layers[4];
                for (int i = 0; i < shots.length; i++) {
                    if (shots[i].kind == 32) {
                        seen.put(shots[i], Boolean.TRUE);
                    }
                }
                return Resources.frames >= end;
            }
        });
        return seen.size();
    }

    static boolean anyShot(GameScreen stage, int velX) {
        Sprite[] shots = stage.scene.layers[4];
        for (int i = 0; i < shots.length; i++) {
            // The absolute value counts spread shots going left and right alike.
            if (shots[i].kind == 32 && Math.abs(shots[i].velX) == velX) {
                return true;
            }
        }
        return false;
    }

    static int count(Sprite[] layer, int kind) {
        int n = 0;
        for (int i = 0; i < layer.length; i++) {
            n += layer[i].kind == kind ? 1 : 0;
        }
        return n;
    }

    static int indexOf(Sprite[] layer, Sprite s) {
        for (int i = 0; i < layer.length; i++) {
            if (layer[i] == s) {
                return i;
            }
        }
        return -1;
    }

    // a pick-up of the kind put on the hero, and taken
    static void drop(final GameScreen stage, int kind) {
        pause();
        // A template-14 sprite in layer 2 on the hero, with its kind set to the pick-up kind.
        final Sprite item = put(stage.scene, 14, 2, stage.hero.x, stage.hero.y);
        item.kind = (byte) kind;
        resume(stage);
        Emulator.waitFor("the pick-up taken", 5000, new Emulator.Condition() {
            public boolean holds() {
                // Taken once it has left layer 2.
                return indexOf(stage.scene.layers[2], item) < 0;
            }
        });
    }

    // an enemy shot put on the hero
    static void hit(GameScreen stage) {
        pause();
        // invulnTimer 0 lets the hit land, and the template-32 shot goes in layer 6 with params[0]
        // at 100.
        stage.invulnTimer = 0;
        Sprite shot = put(stage.scene, 32, 6, stage.hero.x, stage.hero.y);
        shot.params[0] = 100;
        resume(stage);
    }

    static void loseAll(final GameScreen stage) {
        pause();
        stage.lives = 1;
        resume(stage);
        hit(stage);
        Emulator.waitFor("the continue screen", 10000, new Emulator.Condition() {
            public boolean holds() {
                // Continue screen reached: sceneState 2 with no transition running.
                return GameCanvas.sceneState == 2 && GameCanvas.transitionState == 0;
            }
        });
    }

    static void dieNow(GameScreen stage) {
        stage.lives = 0;
        stage.playerState = 3;
        // invulnTimer 1, so the very next updatePlayer deals with the loss.
        stage.invulnTimer = 1;
    }

    // plays the stage to its top, then takes every enemy's health: the boss's death ends it
    static int clear(final GameScreen stage) {
        // The frame delay is lowered for the climb to the top.
        GameCanvas.frameDelayMs = 2;
        Emulator.waitFor("the boss", 60000, new Emulator.Condition() {
            public boolean holds() {
                // Set again on each poll so the hero lives through the whole climb.
                stage.invulnTimer = 30000;
                Sprite[] enemies = stage.scene.layers[5];
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].kind == 10 || enemies[i].kind == 11) {
                        // Ready once a boss, kind 10 or 11, is in layer 5 and the view is at the
                        // top.
                        return stage.scene.viewport.camY == 0;
                    }
                }
                return false;
            }
        });
        pause();
        Sprite[] enemies = stage.scene.layers[5];
        for (int i = 0; i < enemies.length; i++) {
            // Zero health for every sprite in layer 5, the boss and its parts included.
            enemies[i].params[4] = 0;
        }
        // Counted as saveProgress counts it: killCount minus int slot 0.
        int kills = stage.killCount - GameCanvas.getIntSlotB(0);
        resume(stage);
        return kills;
    }

    static int colour(String path) throws Exception {
        int[] rgb = new int[1];
        Image.createImage(path).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // ORing 0xFF000000 makes the pixel opaque, so the comparison leaves alpha out.
        return rgb[0] | 0xFF000000;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] | 0xFF000000;
    }
}
