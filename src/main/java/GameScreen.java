/*
 * Runs one playable stage of a vertically scrolling shooter as a Screen and Painter. The
 * constructor loads images, the stage and the saved player values; tick advances one frame and
 * draw renders it. During play, tick calls scrollLevel, updatePlayer, the shot, enemy, hazard,
 * missile, explosion and particle updates and collectPickups in that order, so each step sees the
 * camera and hit points as the earlier steps left them. Game objects live in numbered scene
 * layers, positions use 64 fixed-point units per pixel, and enemies step through data-driven
 * patterns kept in their params and flags slots. Player values go to and come from GameCanvas save
 * slots, and the static methods at the end build a message dialog and scroll a credits line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen, Painter {

    // --- Viewport & Margins ---
    public int vx = 0;
    public int vy = 0;

    /**
     * Copied from GameCanvas once, when the object is built. Field initializers run from top to
     * bottom, so groundY, bombVelocityBias and the HUD coordinates further down are computed from
     * these copies.
     */
    public int vw = GameCanvas.width;
    public int vh = GameCanvas.height;

    /**
     * Space kept clear at the bottom of the screen for the bottom HUD row; with vh 208 the fire
     * icon sits at 208 - 14 - 18 = 176.
     */
    public int margin = 14;

    /**
     * Holds the level, the viewport, the sprite templates and the numbered layers that every
     * update method walks.
     */
    public Scene scene = new Scene();

    // --- Sprite Image Strips ---
    public ImageList hudSprites;       // HUD images (/ui.pak)
    /**
     * Ten digit images loaded in order, so the image for digit n is at index n; the text calls use
     * '0' as the first character.
     */
    public ImageList digitFont;        // Digit images (/ui.pak)
    /**
     * List positions follow the order of the add calls in the constructor, not the pak ids. The
     * buttons use positions 0, 1, 2, 5 and 6; draw uses 3 as the pause overlay and 4 as the
     * continue overlay.
     */
    public ImageList menuSprites;      // Menu images (/menu.pak)

    // --- Menu Buttons ---
    public Button helpButton;
    /**
     * Pressing it during play queues scene 3 (see tick).
     */
    public Button levelButton;
    public Button quitButton;
    public Button retryButton;
    /**
     * Leaves the continue screen before the countdown ends.
     */
    public Button backButton;

    // --- Touch Zones ---
    public short[] fireZone = new short[4];
    /**
     * Each zone is x, y, width, height, as passed to GameCanvas.isPointerInside. fireZone throws a
     * bomb and modeZone toggles the shot pattern; the constructor fills both from HUD positions.
     */
    public short[] modeZone = new short[4];

    // --- Player-like State ---
    public Sprite weaponIcon;

    /**
     * Once this is set, the hero is no longer carried by the scroll, and the stage ends as soon as
     * layer 5 is empty.
     */
    public byte scrollFinished = 0;    // end-of-level scroll complete flag

    /**
     * Hit points, at most 3, drawn as three icons by drawHud; at 0 or below, playerState becomes
     * 3.
     */
    public short lives;
    /**
     * Continues left. Each death spends one, and a death with none left queues scene 2. Drawn as
     * the digits at the top left.
     */
    public short coinCount;

    /**
     * Read from byte slot 2. It selects the level to load and also the best-score slot, 1 +
     * stageIndex.
     */
    public short stageIndex = 0;

    /**
     * The x limits are in scene pixels. The y limits are relative to the camera top, so they move
     * with the scroll.
     */
    public int scrollMinX;
    public int scrollMaxX;
    public int scrollMinY;
    public int scrollMaxY;

    /**
     * Running total carried between stages in int slot 0; saveProgress subtracts the saved value
     * to get this stage's score.
     */
    public int killCount = 0;

    /**
     * Capped at 9 by pickups and reset to 5 on a continue.
     */
    public int bombCount = 5;
    /**
     * Set to 149 by start and shown as timeLeft / 15, so the shown digit counts from 9 down to 0.
     */
    public int timeLeft;               // countdown on the continue screen

    /**
     * Templates 30 and 31, used directly rather than copied. The aim sprite is kept on the hero
     * position and supplies the gun mount points for shots and bombs.
     */
    public Sprite hero;
    public Sprite aimSprite;

    /**
     * Starting hit points, indexed by kind 0 to 11. Player shots subtract shotPower from
     * params[4], so a kind 4 enemy with 3 points falls to two power-2 shots.
     */
    private short[] enemyHealth = {2, 2, 1, 1, 3, 5, 8, 100, 100, 100, 200, 400};

    /**
     * Camera movement per frame in 1/64 pixels; -128 moves the view up 2 pixels each frame. The
     * hero's idle vertical speed uses the same value, so an idle hero keeps its place on screen.
     */
    public int scrollAccel = -128;
    /**
     * Fraction of a pixel that scrollLevel carries from one frame to the next.
     */
    public int scrollRemainder = 0;
    /**
     * Non-zero from a bomb press until the bomb is thrown; while it is set, the guns do not fire.
     */
    public byte burstMode = 0;
    /**
     * 3 is dying, 4 is flying back in after a continue and 5 is knockback. Every other value,
     * including the 2 set by hits, runs the normal-control branch of updatePlayer.
     */
    public byte playerState;
    public int walkSpeed = 320;
    /**
     * On a diagonal each axis gets 7/10 of walkSpeed, 224 for the default 320, so diagonal moves
     * are about as fast as straight ones.
     */
    public int diagonalSpeed = walkSpeed * 7 / 10;

    /**
     * Default weapon stats; addGun overwrites all of them for the loaded weapon level.
     */
    public int shotSpeed = 960;
    public int spreadSpeed = 192;
    /**
     * Velocity parts for the angled shot mode. The half and the 0.866 part are sin 30° and cos 30°
     * of shotSpeed, 480 and 831 at 960. The 0.707 diagonals are 678 at 960.
     */
    public int shotSpeedHalf = shotSpeed >> 1;
    public int shotSpeedCos30 = shotSpeed * 866 / 1000;
    public int spreadDiagX = shotSpeed * 707 / 1000;
    public int spreadDiagY = shotSpeed * 707 / 1000;

    /**
     * updatePlayer lowers it by one each frame. Hits are taken only while it is 0 or below, and
     * the hero blinks while it is 0 or above; -1 at start means no protection.
     */
    public int invulnTimer = -1;
    /**
     * 0 fires straight up and 1 fires the angled pattern; the mode key or modeZone toggles it.
     */
    public byte shotToggle = 0;

    /**
     * fireCounter is reloaded with this value, and a volley goes out once the counter passes 0, so
     * 4 gives a volley every 5 frames.
     */
    public short fireDelay = 4;

    /**
     * 1 to 4. It selects the stats in addGun, and any level above 1 adds two spread shots.
     */
    public byte weaponLevel = 1;
    /**
     * Animation row used for every player shot at the current weapon level.
     */
    public short shotFrame = 0;
    public short fireCounter = fireDelay;

    /**
     * Damage each player shot subtracts from an enemy's params[4].
     */
    public short shotPower;

    /**
     * Added to the hero's vertical speed when a bomb is thrown, so bombs on screens 176 or more
     * pixels tall get twice the upward push.
     */
    private final int bombVelocityBias = vh >= 176 ? -512 : -256;
    /**
     * Three quarters of the view height, measured from the camera top. Enemies below this line
     * stop firing and walkers bounce off it; with vh 208 it is 156.
     */
    private int groundY = vh * 3 >> 2;

    /**
     * Formation masks read by spawnFromMask, indexed by bits 4-7 of a spawn entry's pattern byte.
     * Entry 0 has no direction bits, so it spawns no formation.
     */
    public final int[] itemTypes = new int[] {0, 10289, 10290, 1058865, 1058866,
            3145777, 12833, 12834, 1323553, 1323554, 3932193 };

    // --- HUD Layout Coordinates ---
    private int hudX = vx;
    /**
     * Top-left HUD anchor. The positions below are offsets from it or from the screen corners, all
     * fixed when the object is built.
     */
    private int hudY = vy;

    private int livesIconX = hudX + 15;
    private int livesIconY = hudY + 13;

    /**
     * Position of the coinCount digits, next to the icon drawn at livesIcon.
     */
    private int livesTextX = livesIconX + 6;
    private int livesTextY = hudY + 4;

    /**
     * Left edge of the three life icons, which are drawn 10 pixels apart.
     */
    private int stageIconsX = hudX;
    private int stageIconsY = hudY + 19;

    /**
     * Top-right HUD block; the kill count is drawn aligned against bombTextX at the right edge.
     */
    private int bombIconX = vx + vw - 50;
    private int bombIconY = vy;

    private int bombTextX = vx + vw;
    private int bombTextY = bombIconY + 22;

    /**
     * Bottom-left icon. The same spot, 10 by 18 pixels, is the fireZone touch area that throws a
     * bomb.
     */
    private int fireIconX = vx + 6;
    private int fireIconY = vy + vh - margin - 18;

    private int shieldIconX = fireIconX + 10;
    private int shieldIconY = fireIconY + 12;

    /**
     * Where the bombCount digits are drawn.
     */
    private int ammoTextX = shieldIconX + 8;
    private int ammoTextY = fireIconY + 3;

    /**
     * Where the weapon mode icon is drawn. modeZone is a 29 by 40 touch box that starts 14 pixels
     * left of and 20 pixels above this point.
     */
    private int cursorX = vx + vw - 15;
    private int cursorY = vy + vh - margin - 20;

    // --- Credits / Meta State ---
    private static Image[] backgroundImages;
    /**
     * Shared by the static message methods. openMessage builds it and updateMessage and
     * paintMessage use it, so openMessage has to run first.
     */
    private static Dialog dialogBox;
    private static String statusText;
    private static String toText;

    /**
     * drawCredits advances it by one pixel on each draw until the text has left the screen.
     */
    public static int scrollOffset;    // horizontal scroll offset for credits text
    public static String creditsText;
    /**
     * Pixel width of creditsText, used to tell when the line has scrolled fully off.
     */
    public static int creditsWidth;

    /**
     * Load the HUD and menu images, the current stage and the saved player state.
     */
    public GameScreen() {
        // Each pak load is closed with finishLoad before the next one is opened, and image ids
        // refer to the pak that is currently open.
        GameCanvas.restartLoading();
        Resources.loadPak("/ui.pak");
        hudSprites = new ImageList();
        digitFont = new ImageList();
        // UI pak images 0-5 are HUD pieces and 6-15 are the ten digits, in digit order.
        for (int i = 0; i <= 5; i++) {
            hudSprites.add(Resources.loadImage(i));
        }
        for (int i = 6; i <= 15; i++) {
            digitFont.add(Resources.loadImage(i));
        }
        Resources.finishLoad();

        Resources.loadPak("/menu.pak");
        menuSprites = new ImageList();
        // The list is built in this order so that button and overlay code can refer to fixed
        // positions: position 0 holds image 18 and position 6 holds image 0 of the menu pak.
        menuSprites.add(Resources.loadImage(18));
        menuSprites.add(Resources.loadImage(19));
        menuSprites.add(Resources.loadImage(20));
        menuSprites.add(Resources.loadImage(17));
        menuSprites.add(Resources.loadImage(22));
        menuSprites.add(Resources.loadImage(16));
        menuSprites.add(Resources.loadImage(0));
        helpButton = new Button(Button.primaryButton, menuSprites.images[1]);
        quitButton = new Button(Button.primaryButton, menuSprites.images[2]);
        levelButton = new Button(Button.secondaryButton, menuSprites.images[0]);
        retryButton = new Button(Button.primaryButton, menuSprites.images[5]);
        backButton = new Button(Button.secondaryButton, menuSprites.images[6]);
        // Each button takes the size of its image before layout is called with the view rectangle.
        levelButton.setSize(levelButton.image.getWidth(), levelButton.image.getHeight());
        levelButton.layout(vx, vy, vw, vh, 40);
        helpButton.setSize(helpButton.image.getWidth(), helpButton.image.getHeight());
        helpButton.layout(vx, vy, vw, vh, 36);
        quitButton.setSize(quitButton.image.getWidth(), quitButton.image.getHeight());
        quitButton.layout(vx, vy, vw, vh, 36);
        retryButton.setSize(retryButton.image.getWidth(), retryButton.image.getHeight());
        retryButton.layout(vx, vy, vw, vh, 36);
        backButton.setSize(backButton.image.getWidth(), backButton.image.getHeight());
        backButton.layout(vx, vy, vw, vh, 40);
        Resources.finishLoad();

        // The touch zones copy the fire icon and weapon cursor positions, so moving those fields
        // moves the zones with them.
        fireZone[0] = (short) fireIconX;
        fireZone[1] = (short) fireIconY;
        fireZone[2] = 10;
        fireZone[3] = 18;
        modeZone[0] = (short) (cursorX - 14);
        modeZone[1] = (short) (cursorY - 20);
        modeZone[2] = 29;
        modeZone[3] = 40;

        // The stage number comes from slot 2, which saveProgress sets to the next stage, and the
        // level data comes from Resources.data.
        stageIndex = GameCanvas.getByteSlotB(2);
        scene.activate(scene.loadLevel(stageIndex, Resources.data, 100), 0);
        scene.prepare();

        // Center the scene horizontally when it is narrower than the screen.
        if (vw > scene.sceneWidth) {
            // vw - sceneWidth >> 1 parses as (vw - sceneWidth) >> 1; a 240-pixel view and a
            // 176-pixel scene give a 32-pixel margin on each side.
            scene.viewport.setSize(scene.sceneWidth, vh);
            scene.viewport.setPosition(vx + (vw - scene.sceneWidth >> 1), vy);
        } else {
            scene.viewport.setSize(vw, vh);
            scene.viewport.setPosition(vx, vy);
        }

        // Limits are three tiles plus 4 pixels in from each side; with 16-pixel tiles scrollMinX
        // is 52 and scrollMaxX is sceneWidth - 52. The y limits are screen offsets: 27 from the
        // top and vh - 10 with 16-pixel tiles.
        scrollMinX = scene.tileWidth * 3 + 4;
        scrollMaxX = scene.sceneWidth - scene.tileWidth * 3 - 4;
        scrollMinY = scene.tileHeight * 2 - 5;
        scrollMaxY = vh - scene.tileHeight + 6;

        // The hero and the aim sprite are the template objects themselves, not copies, and both go
        // onto layer 3.
        hero = scene.templates[30];
        aimSprite = scene.templates[31];
        hero.active = true;
        aimSprite.active = true;
        // The hero starts at the horizontal centre, 50 pixels above the bottom of the level, in
        // 1/64-pixel units. The camera is then pointed 50 pixels above the hero.
        hero.setFixed(scene.sceneWidth >> 1 << 6, scene.sceneHeight - 50 << 6);
        aimSprite.setFixed(hero.fixedX, hero.fixedY);
        scene.addSprite(3, hero);
        scene.addSprite(3, aimSprite);
        hero.setAnim(0, 0);
        aimSprite.setAnim(0, 0);
        scene.viewport.lookAt(hero.x, hero.y - 50);
        shotPower = 2;

        new StringBuffer().append("act X = ").append(hero.x).toString();
        new StringBuffer().append("act Y = ").append(hero.y).toString();
        new StringBuffer().append("cam X = ").append(scene.viewport.camX).toString();
        new StringBuffer().append("cam Y = ").append(scene.viewport.camY).toString();

        // Spawns the entries scrollTarget returns for the starting camera band across the full
        // scene width, before the first tick.
        spawnEntities(scene.scrollTarget(0, scene.viewport.camY,
                scene.sceneWidth, scene.viewport.camH));

        weaponIcon = scene.templates[20];
        weaponIcon.setAnim(1, 6);

        // Player values come back from byte slots 4, 3, 5 and 6 and the kill total from int slot
        // 0. addGun has to follow the weapon level read, so the shot stats match it; it also
        // replaces the shotPower set above.
        lives = GameCanvas.getByteSlotB(4);
        coinCount = GameCanvas.getByteSlotB(3);
        weaponLevel = GameCanvas.getByteSlotB(5);
        addGun();
        bombCount = GameCanvas.getByteSlotB(6);
        killCount = GameCanvas.getIntSlotB(0);
        scrollFinished = 0;
        // Reads the credits line that draw scrolls across the bottom in every state.
        loadCredits();
        GameCanvas.setPaused(false);
    }

    // -----------------------------------------------------------------
    // ACTION / GAMEPLAY METHODS
    // -----------------------------------------------------------------

    /**
     * Spawn an explosion at the given position, optionally with debris.
     */
    private void spawnEffect(int x, int y, int variant, int debris) {
        // Adds a template 13 explosion on layer 10. updateExplosions reads flags[0] to decide whom
        // it hurts: 2 hurts the hero, 1 hurts the enemies once, and other values hurt no one. The
        // sound plays on every call.
        Sprite effect = scene.templates[13].spawnCopy();
        effect.setPos(x, y);
        effect.flags[0] = (byte) variant;
        scene.addSprite(10, effect);

        // Debris 1 or 2 adds three template 22 particles on layer 9 that fly up, left and right at
        // 320. The other axis drifts by randomRange(-2, 2) << 6, which is -128 to 128 in steps of
        // 64. Debris 1 picks animations 0-2 and debris 2 picks 3-5.
        if (debris == 1) {
            Sprite particle;
            particle = scene.templates[22].spawnCopy();
            particle.setPos(x, y);
            particle.velX = Resources.randomRange(-2, 2) << 6;
            particle.velY = -320;
            particle.setAnim(Resources.randomRange(0, 2), 0);
            scene.addSprite(9, particle);

            particle = scene.templates[22].spawnCopy();
            particle.setPos(x, y);
            particle.velY = Resources.randomRange(-2, 2) << 6;
            particle.velX = -320;
            particle.setAnim(Resources.randomRange(0, 2), 0);
            scene.addSprite(9, particle);

            particle = scene.templates[22].spawnCopy();
            particle.setPos(x, y);
            particle.velY = Resources.randomRange(-2, 2) << 6;
            particle.velX = 320;
            particle.setAnim(Resources.randomRange(0, 2), 0);
            scene.addSprite(9, particle);
        } else if (debris == 2) {
            Sprite particle;
            particle = scene.templates[22].spawnCopy();
            particle.setPos(x, y);
            particle.velX = Resources.randomRange(-2, 2) << 6;
            particle.velY = -320;
            particle.setAnim(Resources.randomRange(3, 5), 0);
            scene.addSprite(9, particle);

            particle = scene.templates[22].spawnCopy();
            particle.setPos(x, y);
            particle.velY = Resources.randomRange(-2, 2) << 6;
            particle.velX = -320;
            particle.setAnim(Resources.randomRange(3, 5), 0);
            scene.addSprite(9, particle);

            particle = scene.templates[22].spawnCopy();
            particle.setPos(x, y);
            particle.velY = Resources.randomRange(-2, 2) << 6;
            particle.velX = 320;
            particle.setAnim(Resources.randomRange(3, 5), 0);
            scene.addSprite(9, particle);
        }

        Sound.play(0);
    }

    /**
     * Update all player shots and bombs.
     */
    private void updatePlayerShots() {
        Sprite shot;
        Sprite enemy;
        Sprite effect;

        // Layer 4 holds both gun shots and bombs; kind 21 marks a bomb. Like every layer loop
        // here, it runs from the last index down, so removing the current entry does not shift the
        // entries still to visit.
        for (int i = scene.layers[4].length - 1; i >= 0; i--) {
            shot = scene.layers[4][i];
            // A shot damages every live enemy it overlaps in this frame, skipping kind 12 and
            // enemies at 0 hit points. Each hit zeroes the shot's lifetime, so the check below
            // removes it with a spark in the same frame.
            if (shot.kind != 21) {
                shot.animate();
                shot.isDone();

                for (int j = scene.layers[5].length - 1; j >= 0; j--) {
                    enemy = scene.layers[5][j];
                    if (enemy.kind != 12 && enemy.params[4] > 0
                            && Scene.overlaps(shot, 0, enemy, 0, false)) {
                        enemy.params[4] -= shot.params[1];
                        shot.params[0] = 0;

                        effect = scene.templates[17].spawnCopy();
                        effect.setPos(shot.x, shot.y);
                        effect.setAnim(1, 0);
                        scene.addSprite(9, effect);
                    }
                }

                // params[0] is tested before it is decremented, so a shot that starts at 10 is
                // recycled on its 11th update unless a hit zeroed it.
                if (shot != null && shot.params[0]-- <= 0) {
                    effect = scene.templates[17].spawnCopy();
                    effect.setPos(shot.x, shot.y);
                    scene.addSprite(9, effect);
                    scene.recycle(shot);
                }
            } else if (shot.pos[1] >= 0) {
                // Bomb has landed: damage the enemies it touches
                for (int j = scene.layers[5].length - 1; j >= 0; j--) {
                    // While the landing animation plays, each overlapping live enemy loses 20
                    // points every frame and gets a small explosion. The bomb leaves layer 4 when
                    // its animation is done.
                    enemy = scene.layers[5][j];
                    if (enemy.kind != 12 && enemy.params[4] > 0
                            && Scene.overlaps(shot, 0, enemy, 0, false)) {
                        enemy.params[4] -= 20;
                        spawnEffect(enemy.x, enemy.y - 10, 0, 0);
                    }
                }
                if (shot.isDone()) {
                    scene.removeSprite(4, shot);
                }
            } else {
                // Bomb in flight: leave a trail and fall
                effect = scene.templates[19].spawnCopy();
                // Trail puffs start at mount point 0 and drift 64 per frame on each axis, away
                // from the bomb in the direction of that offset.
                effect.setPos(shot.x + shot.mount.offsetX(0), shot.y + shot.mount.offsetY(0));
                effect.velX = shot.mount.offsetX(0) > 0 ? 64 : -64;
                effect.velY = shot.mount.offsetY(0) > 0 ? 64 : -64;
                scene.addSprite(9, effect);

                // Same arc as updateFalling. pos[1] is the height, starting at -640 (10 pixels
                // up); with gravity starting at -64 it climbs to -736 and reaches 0 on the tenth
                // update.
                shot.moveBy(shot.velX, shot.velY + shot.gravity);
                shot.step();
                shot.pos[0] += shot.velY;
                shot.pos[1] += shot.gravity;
                shot.gravity += 32;

                // On landing the bomb switches to its blast animation and takes the landed branch
                // from the next frame on.
                if (shot.pos[1] >= 0) {
                    shot.setAnim(1, 0);
                    // The blast clears all enemy missiles.
                    for (int j = scene.layers[6].length - 1; j >= 0; j--) {
                        scene.removeAt(6, j);
                    }
                    Sound.play(0);
                }
            }
        }
    }

    /**
     * Returns true if the sprite is outside the visible viewport.
     */
    private boolean isOutOfView(Sprite sprite) {
        // Horizontal bounds are the scene's, vertical bounds the camera's.
        return sprite.x + sprite.boxX < scene.sceneWidth
                && sprite.x + sprite.boxX + sprite.width() > 0
                && sprite.y + sprite.boxY < scene.viewport.camY + scene.viewport.camH
                && sprite.y + sprite.boxY + sprite.height() > scene.viewport.camY - 32
                ? false : true;
    }

    /**
     * Apply falling physics to a sprite (gravity accumulation).
     */
    private void updateFalling(Sprite sprite) {
        // On screen the sprite moves by velX and by velY plus the current gravity, while pos[1]
        // tracks its height. A grenade that starts at -1664 with gravity -192 peaks at -2336 and
        // lands on its 19th update.
        sprite.moveBy(sprite.velX, sprite.velY + sprite.gravity);
        sprite.step();
        sprite.pos[0] += sprite.velY;
        sprite.pos[1] += sprite.gravity;
        sprite.gravity += 32;

        // Explode on ground hit.
        if (sprite.pos[1] >= 0) {
            // The explosion inherits flags[0], so grenades that spawnProjectile marks with 2
            // produce explosions that hurt the hero.
            spawnEffect(sprite.x, sprite.y, sprite.flags[0], 0);
            scene.recycle(sprite);
        }
    }

    /**
     * Update explosions and apply their damage.
     */
    private void updateExplosions() {
        Sprite shot;
        Sprite enemy;

        // Explosions stay on layer 10 until their animation is done; flags[0] is the variant
        // passed to spawnEffect.
        for (int i = scene.layers[10].length - 1; i >= 0; i--) {
            shot = scene.layers[10][i];

            if (shot.flags[0] == 2) {
                // Explosion that hurts the player
                if (invulnTimer <= 0 && Scene.overlaps(shot, 0, hero, 0, false)) {
                    // A hit sets state 2, takes a life and gives 20 frames of protection; the last
                    // life switches to state 3, which updatePlayer runs as the dying blink.
                    playerState = 2;
                    invulnTimer = 20;
                    lives--;

                    if (lives <= 0) {
                        playerState = 3;
                        Sound.play(1);
                        hero.setAnim(2, 0);
                        aimSprite.active = false;
                    }
                }
            } else if (shot.flags[0] == 1) {
                // Explosion that hurts enemies, applied once
                for (int j = scene.layers[5].length - 1; j >= 0; j--) {
                    enemy = scene.layers[5][j];
                    if (enemy.kind != 12 && enemy.flags[0] != 5
                            && Scene.overlaps(shot, 0, enemy, 0, false)) {
                        enemy.params[4] -= 3;
                        enemy.params[0] = 6;
                    }
                }
                // Cleared after one pass, so the blast damages enemies only on its first frame.
                // Enemies already blinking in state 5 are skipped, and every other enemy it
                // touches gets its state timer set to 6.
                shot.flags[0] = 0;
            }

            if (shot.isDone()) {
                scene.removeSprite(10, shot);
            }
        }
    }

    /**
     * Update enemy missiles.
     */
    private void updateMissiles() {
        Sprite missile;
        Sprite effect;

        for (int i = scene.layers[6].length - 1; i >= 0; i--) {
            missile = scene.layers[6][i];

            // Kind 16 missiles are lobbed grenades moved by updateFalling; all other missiles
            // animate and expire through their params[0] lifetime.
            if (missile.kind == 16) {
                updateFalling(missile);
            } else {
                missile.animate();
                missile.isDone();

                // Contact takes a life and gives 20 frames of protection. The missile is recycled
                // at once and set to null, so the lifetime check below skips it.
                if (invulnTimer <= 0 && Scene.overlaps(missile, 0, hero, 0, false)) {
                    missile.params[0] = 0;
                    playerState = 2;
                    invulnTimer = 20;
                    lives--;
                    Sound.play(1);

                    if (lives <= 0) {
                        playerState = 3;
                        hero.setAnim(2, 0);
                        aimSprite.active = false;
                    }

                    effect = scene.templates[28].spawnCopy();
                    effect.setPos(missile.x, missile.y);
                    scene.addSprite(9, effect);

                    // Missiles in mode 4 also leave an explosion that hurts the hero, both on
                    // contact and on expiry.
                    if (missile.mode == 4) {
                        spawnEffect(missile.x, missile.y, 2, 0);
                    }

                    scene.recycle(missile);
                    missile = null;
                }

                // Tested before the decrement, so a lifetime of 100 ends on the 101st update; boss
                // shots of type 6 start at 20.
                if (missile != null && missile.params[0]-- <= 0) {
                    if (missile.mode == 4) {
                        spawnEffect(missile.x, missile.y, 2, 0);
                    } else {
                        effect = scene.templates[17].spawnCopy();
                        effect.setPos(missile.x, missile.y);
                        effect.setMode(1);
                        scene.addSprite(9, effect);
                    }
                    scene.recycle(missile);
                }
            }
        }
    }

    /**
     * Check player↔enemy collision and process enemy AI.
     *
     * <p>State machine via enemy.flags[0]:
     * <ul>
     *   <li>0 = idle</li>
     *   <li>1 = move</li>
     *   <li>2 = charge toward player</li>
     *   <li>3 = move and fire</li>
     *   <li>4 = knocked back after death</li>
     *   <li>5 = blinking before removal</li>
     *   <li>6 = falling</li>
     * </ul>
     * When the state timer runs out, the next entry of the pattern is executed.
     */
    private void updateEnemies() {
        // Dispatches by kind: 5 goes to updateSpinner, 6 to updateHopper, 7-9 to updateWalker and
        // 10-11 to updateBossParts. The shared state machine below runs only for kinds up to 4,
        // and kinds 12 and above get no update here.
        Sprite enemy;

        for (int i = scene.layers[5].length - 1; i >= 0; i--) {
            enemy = scene.layers[5][i];

            if (enemy.kind == 5) {
                updateSpinner(enemy);
            } else if (enemy.kind == 6) {
                updateHopper(enemy);
            } else if (enemy.kind != 7 && enemy.kind != 8 && enemy.kind != 9) {
                if (enemy.kind != 10 && enemy.kind != 11) {
                    if (enemy.kind <= 4) {
                        // Death animation
                        if (enemy.flags[0] != 4 && enemy.flags[0] != 5
                                && enemy.params[4] <= 0) {
                            // Death starts when the hit points reach 0. The second-to-last frames
                            // row gives the knockback animation and speed, and the enemy is
                            // launched from height 0 with gravity -96 for 6 frames before it
                            // starts blinking.
                            enemy.flags[0] = 4;
                            enemy.setAnim(enemy.frames[
                                    enemy.frames.length - 2][1], 0);
                            enemy.params[0] = 6;
                            enemy.velX = enemy.frames[
                                    enemy.frames.length - 2][2];
                            enemy.velY = enemy.frames[
                                    enemy.frames.length - 2][3];
                            enemy.pos[1] = 0;
                            enemy.gravity = -96;

                            // A carried power-up is removed and replaced by a random pickup at the
                            // enemy's position.
                            if (enemy.attached != null) {
                                scene.removeSprite(11, enemy.attached);
                                enemy.attached = null;
                                spawnPowerUp(enemy.x, enemy.y);
                            }
                        }

                        new StringBuffer().append("type = ")
                                .append(enemy.kind).toString();

                        // While the state timer params[0] is positive, the current state runs;
                        // once it reaches 0, the else branch loads the next pattern step.
                        if (enemy.params[0] > 0) {
                            new StringBuffer().append("state =")
                                    .append(enemy.flags[0]).toString();

                            enemy.params[0]--;

                            switch (enemy.flags[0]) {
                                case 0:
                                    enemy.step();
                                    break;
                                case 1:
                                    enemy.step();
                                    enemy.animate();
                                    break;
                                case 2:
                                    enemy.isDone();
                                    // A charging enemy stops moving down once it passes the ground
                                    // line.
                                    if (enemy.y >= scene.viewport.camY + groundY) {
                                        enemy.velY = 0;
                                    }
                                    enemy.animate();
                                    // Contact with the hero uses the enemy's box 2, not the box 0
                                    // that shots test.
                                    if (invulnTimer <= 0
                                            && Scene.overlaps(
                                                enemy, 2, hero, 0, false)) {
                                        playerState = 2;
                                        invulnTimer = 20;
                                        lives--;

                                        if (lives <= 0) {
                                            playerState = 3;
                                            Sound.play(1);
                                            hero.setAnim(2, 0);
                                            aimSprite.active = false;
                                        }
                                    }
                                    break;
                                case 3:
                                    // Fire accumulator: params[3] is added each frame and every
                                    // 128 fires one projectile, so a rate of 32 fires every 4
                                    // frames. Below the ground line nothing fires and the total
                                    // keeps growing, so the enemy fires as soon as it is back
                                    // above the line.
                                    enemy.params[2] += enemy.params[3];
                                    enemy.tickAnim();
                                    enemy.animate();
                                    if (enemy.params[2] >= 128
                                            && enemy.y < scene.viewport.camY + groundY) {
                                        enemy.params[2] -= 128;
                                        enemy.isDone();
                                        boolean targetPlayer = enemy.kind == 6
                                                || enemy.kind == 7
                                                || enemy.kind == 8;
                                        spawnProjectile(
                                                enemy.flags[1],
                                                enemy.x + enemy.mount.offsetX(2),
                                                enemy.y + enemy.mount.offsetY(2),
                                                enemy.params[5],
                                                enemy.params[6],
                                                targetPlayer);
                                    }
                                    break;
                                case 4:
                                    // Knockback arc with the same gravity step as updateFalling.
                                    // It ends when the 6-frame timer runs out, not on landing; the
                                    // last frames row then gives the blink animation for 10
                                    // frames.
                                    enemy.moveBy(enemy.velX,
                                            enemy.velY + enemy.gravity);
                                    enemy.step();
                                    enemy.pos[0] += enemy.velY;
                                    enemy.pos[1] += enemy.gravity;
                                    enemy.gravity += 32;

                                    if (enemy.params[0] <= 0) {
                                        enemy.flags[0] = 5;
                                        enemy.setAnim(enemy.frames[
                                                enemy.frames.length - 1][1], 0);
                                        enemy.params[0] = 10;
                                        enemy.velX = 0;
                                        enemy.velY = 0;
                                    }
                                    break;
                                case 5:
                                    // Blinks by toggling visibility every frame. When the timer
                                    // ends the enemy is recycled and one kill is counted.
                                    enemy.active = !enemy.active;
                                    if (enemy.params[0] <= 0) {
                                        scene.recycle(enemy);
                                        killCount++;
                                    }
                                    break;
                                case 6:
                                    // State 6 is the fall that spawnFromMask gives to formation
                                    // members.
                                    enemy.moveBy(enemy.velX,
                                            enemy.velY + enemy.gravity);
                                    enemy.step();
                                    enemy.pos[0] += enemy.velY;
                                    enemy.pos[1] += enemy.gravity;
                                    enemy.gravity += 32;
                                    break;
                            }
                        } else {
                            new StringBuffer().append("enemy.type = ")
                                    .append(enemy.kind).toString();

                            // Execute current pattern
                            short[] patternEntry =
                                    enemy.frames[enemy.patterns[enemy.pattern][
                                            enemy.params[1]]];
                            // A pattern is a list of (frames row, duration) pairs whose last
                            // element names the pattern to switch to at a side wall. params[1]
                            // points at the current pair and wraps to 0 once the next pair would
                            // reach past the end: with 5 elements, the pairs at 0 and 2 are used
                            // and element 4 is never read as a pair.
                            short duration =
                                    enemy.patterns[enemy.pattern][
                                            enemy.params[1] + 1];

                            enemy.params[1] += 2;
                            if (enemy.params[1] + 1 > enemy.patterns[
                                    enemy.pattern].length - 1) {
                                enemy.params[1] = 0;
                            }

                            // Column 0 of the frames row is the state and column 1 the animation.
                            // Columns 2 and 3 are the speeds, except in state 2, where column 2 is
                            // a total speed. In state 3, column 4 is the fire rate, 5 the
                            // projectile type and 6-7 its speeds.
                            enemy.flags[0] = (byte) patternEntry[0];

                            switch (enemy.flags[0]) {
                                case 0:
                                    enemy.setAnim(patternEntry[1], 0);
                                    enemy.params[0] = duration;
                                    enemy.velX = 0;
                                    enemy.velY = 0;
                                    break;
                                case 1:
                                    enemy.setAnim(patternEntry[1], 0);
                                    enemy.params[0] = duration;
                                    enemy.velX = patternEntry[2];
                                    enemy.velY = patternEntry[3];
                                    break;
                                case 2:
                                    enemy.setAnim(patternEntry[1], 0);
                                    enemy.params[0] = duration;

                                    int absX;
                                    int absY;
                                    int totalDist;

                                    // Aims by splitting column 2 between the axes in proportion to
                                    // the distances: speed 256 with the hero 30 across and 10 down
                                    // gives velX 192 and velY 64. If the hero is on the same
                                    // point, absY becomes 1, so the division never divides by zero
                                    // and the enemy moves straight down.
                                    if (hero.x - enemy.x >= 0) {
                                        absX = hero.x - enemy.x;
                                    } else {
                                        absX = enemy.x - hero.x;
                                    }

                                    if (hero.y - enemy.y >= 0) {
                                        absY = hero.y - enemy.y;
                                    } else {
                                        absY = enemy.y - hero.y;
                                    }

                                    if (absX + absY == 0) {
                                        absY = 1;
                                    }
                                    totalDist = absX + absY;

                                    if (hero.x >= enemy.x) {
                                        enemy.velX = patternEntry[2] * absX
                                                / totalDist;
                                    } else {
                                        enemy.velX = -patternEntry[2] * absX
                                                / totalDist;
                                    }

                                    if (hero.y >= enemy.y) {
                                        enemy.velY = patternEntry[2] * absY
                                                / totalDist;
                                    } else {
                                        enemy.velY = -patternEntry[2] * absY
                                                / totalDist;
                                    }
                                    break;
                                case 3:
                                    enemy.setAnim(patternEntry[1], 0);
                                    enemy.params[0] = duration;
                                    enemy.velX = patternEntry[2];
                                    enemy.velY = patternEntry[3];
                                    enemy.params[3] = patternEntry[4];
                                    enemy.params[2] = 0;
                                    enemy.flags[1] = (byte) patternEntry[5];
                                    enemy.params[5] = patternEntry[6];
                                    enemy.params[6] = patternEntry[7];
                                    break;
                                case 6:
                                    enemy.setAnim(patternEntry[1], 0);
                                    enemy.params[0] = duration;
                                    enemy.velX = patternEntry[2];
                                    enemy.velY = patternEntry[3];
                                    break;
                                case 4:
                                case 5:
                                    enemy.setAnim(patternEntry[1], 0);
                                    enemy.params[0] = duration;
                                    enemy.velX = patternEntry[2];
                                    enemy.velY = patternEntry[3];
                                break;
                            }
                        }

                        // World-boundary collision
                        if (enemy.velX != 0) {
                            // At a side limit the enemy is clamped and switches to the pattern
                            // stored in the last element of its current one. Both params are
                            // reset, so the new pattern starts at its first step on the next
                            // frame.
                            if (enemy.x < scrollMinX) {
                                enemy.setFixed(scrollMinX << 6, enemy.fixedY);
                                enemy.pattern = (byte) enemy.patterns[
                                        enemy.pattern][
                                        enemy.patterns[enemy.pattern].length
                                                - 1];
                                enemy.params[1] = 0;
                                enemy.params[0] = 0;
                            } else if (enemy.x > scrollMaxX) {
                                enemy.setFixed(scrollMaxX << 6, enemy.fixedY);
                                enemy.pattern = (byte) enemy.patterns[
                                        enemy.pattern][
                                        enemy.patterns[enemy.pattern].length
                                                - 1];
                                enemy.params[1] = 0;
                                enemy.params[0] = 0;
                            }
                        }

                        // AI: aim toward player
                        if (enemy.flags[0] != 4) {
                            boolean shouldTurn = false;

                            // Kind 1 calls setMode(2) when it faces away from the hero (facing 2
                            // with the hero to its left, facing 0 with the hero to its right). It
                            // picks pattern 2 when the hero is above it. With the hero below, it
                            // picks 0 if the across distance is under half the down distance, 2 if
                            // it is over twice the down distance, and 1 otherwise. With the hero
                            // 100 below, 40 across gives 0, 120 gives 1 and 250 gives 2.
                            if (enemy.kind == 1) {
                                if (enemy.x >= hero.x && enemy.facing == 2) {
                                    shouldTurn = true;
                                } else if (enemy.x < hero.x && enemy.facing == 0) {
                                    shouldTurn = true;
                                }

                                if (shouldTurn) {
                                    enemy.setMode(2);
                                }

                                if (enemy.y - hero.y > 0) {
                                    enemy.pattern = 2;
                                } else if (Math.abs(enemy.x - hero.x) < (
                                        hero.y - enemy.y >> 1)) {
                                    enemy.pattern = 0;
                                } else if (Math.abs(enemy.x - hero.x) > (
                                        hero.y - enemy.y << 1)) {
                                    enemy.pattern = 2;
                                } else {
                                    enemy.pattern = 1;
                                }
                            } else if (enemy.kind == 3) {
                                // Kind 3 uses the opposite facing test to kind 1 and keeps its
                                // pattern.
                                shouldTurn = false;
                                if (enemy.x >= hero.x && enemy.facing == 0) {
                                    shouldTurn = true;
                                } else if (enemy.x < hero.x && enemy.facing == 2) {
                                    shouldTurn = true;
                                }
                                if (shouldTurn) {
                                    enemy.setMode(2);
                                }
                            }
                        }

                        // Clean up departed enemies
                        if (enemy.flags[0] != 6 && isOutOfView(enemy)) {
                            // Falling formation members are exempt, so they can fly in from
                            // outside the view. An enemy that leaves the view takes its carried
                            // power-up with it and drops nothing.
                            if (enemy.attached != null) {
                                scene.removeSprite(11, enemy.attached);
                                enemy.attached = null;
                            }
                            scene.recycle(enemy);
                        }

                        // Update attached powerup position
                        if (enemy.flags[0] != 4 && enemy.flags[0] != 5
                                && enemy.attached != null) {
                            // The carried power-up follows mount point 3 until the enemy starts
                            // dying.
                            enemy.attached.setPos(
                                    enemy.x + enemy.mount.offsetX(3),
                                    enemy.y + enemy.mount.offsetY(3));
                        }
                    }
                } else {
                    updateBossParts(enemy);
                }
            } else {
                updateWalker(enemy);
            }
        }
    }

    /**
     * Update spinner type enemies (type 5).
     */
    private void updateSpinner(Sprite enemy) {
        // At 0 hit points the spinner explodes with variant 1, which hurts nearby enemies once,
        // adds debris and counts one kill.
        if (enemy.params[4] <= 0) {
            spawnEffect(enemy.x, enemy.y, 1, 1);
            scene.recycle(enemy);
            killCount++;
        }

        // Only states 1 (animate in place) and 6 (fall) act here; other states just wait out the
        // timer.
        if (enemy.params[0] > 0) {
            enemy.params[0]--;

            switch (enemy.flags[0]) {
                case 1:
                    enemy.animate();
                    break;
                case 6:
                    enemy.moveBy(enemy.velX, enemy.velY + enemy.gravity);
                    enemy.pos[0] += enemy.velY;
                    enemy.pos[1] += enemy.gravity;
                    enemy.gravity += 32;
                    break;
            }

            // Each time isDone reports true, a template 29 puff rises from mount point 3 at 64 per
            // frame.
            if (enemy.isDone()) {
                Sprite effect = scene.templates[29].spawnCopy();
                effect.setPos(enemy.x + enemy.mount.offsetX(3),
                        enemy.y + enemy.mount.offsetY(3));
                effect.velX = 0;
                effect.velY = -64;
                scene.addSprite(9, effect);
                enemy.step();
            }
        } else {
            // Execute pattern
            short[] entry =
                    enemy.frames[enemy.patterns[enemy.pattern][
                            enemy.params[1]]];
            // Same pattern stepping as updateEnemies. Only states 0, 1 and 6 set a speed and a
            // timer, so a step with any other state leaves the timer at 0 or below, and the next
            // step follows on the next frame.
            short delay = enemy.patterns[enemy.pattern][
                    enemy.params[1] + 1];

            enemy.params[1] += 2;
            if (enemy.params[1] + 1 > enemy.patterns[
                    enemy.pattern].length - 1) {
                enemy.params[1] = 0;
            }

            enemy.flags[0] = (byte) entry[0];

            switch (enemy.flags[0]) {
                case 0:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = 0;
                    enemy.velY = 0;
                    break;
                case 1:
                case 6:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = entry[2];
                    enemy.velY = entry[3];
                    break;
            }
        }

        // Out-of-view spinners are recycled unless they are falling.
        if (enemy.flags[0] != 6 && isOutOfView(enemy)) {
            scene.recycle(enemy);
        }
    }

    /**
     * Update hopper type enemies (type 6).
     */
    private void updateHopper(Sprite enemy) {
        // Worth two kills; its variant 1 explosion also hurts nearby enemies once.
        if (enemy.params[4] <= 0) {
            spawnEffect(enemy.x, enemy.y, 1, 1);
            scene.recycle(enemy);
            killCount += 2;
        }

        if (enemy.params[0] > 0) {
            enemy.params[0]--;

            switch (enemy.flags[0]) {
                // Unlike the shared state machine, the accumulator is reduced even while the
                // hopper is below the ground line, so those shots are dropped.
                case 3:
                    enemy.params[2] += enemy.params[3];
                    enemy.animate();

                    if (enemy.params[2] >= 128) {
                        enemy.params[2] -= 128;
                        if (enemy.y < scene.viewport.camY + groundY) {
                            spawnProjectile(
                                    enemy.flags[1],
                                    enemy.x + enemy.mount.offsetX(2),
                                    enemy.y + enemy.mount.offsetY(2),
                                    enemy.params[5], enemy.params[6], true);
                        }
                    }
                    break;
                case 6:
                    enemy.moveBy(enemy.velX, enemy.velY + enemy.gravity);
                    enemy.pos[0] += enemy.velY;
                    enemy.pos[1] += enemy.gravity;
                    enemy.gravity += 32;
                    break;
            }

            // Two puffs rise, the second shifted sideways by the mount's gap value for point 3.
            if (enemy.isDone()) {
                Sprite effect = scene.templates[29].spawnCopy();
                effect.setPos(enemy.x + enemy.mount.offsetX(3),
                        enemy.y + enemy.mount.offsetY(3));
                effect.velX = 0;
                effect.velY = -64;
                scene.addSprite(9, effect);

                effect = scene.templates[29].spawnCopy();
                effect.setPos(enemy.x + enemy.mount.offsetX(3)
                        + enemy.mount.gap(3),
                        enemy.y + enemy.mount.offsetY(3));
                effect.velX = 0;
                effect.velY = -64;
                scene.addSprite(9, effect);
                enemy.step();
            }
        } else {
            short[] entry =
                    enemy.frames[enemy.patterns[enemy.pattern][
                            enemy.params[1]]];
            short delay = enemy.patterns[enemy.pattern][
                    enemy.params[1] + 1];

            enemy.params[1] += 2;
            if (enemy.params[1] + 1 > enemy.patterns[
                    enemy.pattern].length - 1) {
                enemy.params[1] = 0;
            }

            enemy.flags[0] = (byte) entry[0];

            switch (enemy.flags[0]) {
                case 0:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = 0;
                    enemy.velY = 0;
                    break;
                case 3:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = entry[2];
                    enemy.velY = entry[3];
                    enemy.params[3] = entry[4];
                    enemy.params[2] = 0;
                    enemy.flags[1] = (byte) entry[5];
                    enemy.params[5] = entry[6];
                    enemy.params[6] = entry[7];
                    break;
                case 6:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = entry[2];
                    enemy.velY = entry[3];
                    break;
            }
        }

        // World-boundary collision
        if (enemy.velX != 0) {
            // Hitting a side switches to the pattern named in the last element, as in
            // updateEnemies.
            if (enemy.x < scrollMinX) {
                enemy.setFixed(scrollMinX << 6, enemy.fixedY);
                enemy.pattern = (byte) enemy.patterns[enemy.pattern][
                        enemy.patterns[enemy.pattern].length - 1];
                enemy.params[1] = 0;
                enemy.params[0] = 0;
            } else if (enemy.x > scrollMaxX) {
                enemy.setFixed(scrollMaxX << 6, enemy.fixedY);
                enemy.pattern = (byte) enemy.patterns[enemy.pattern][
                        enemy.patterns[enemy.pattern].length - 1];
                enemy.params[1] = 0;
                enemy.params[0] = 0;
            }
        }

        if (enemy.flags[0] != 6 && isOutOfView(enemy)) {
            scene.recycle(enemy);
        }
    }

    /**
     * Update bouncing enemies (types 7-9).
     */
    private void updateWalker(Sprite enemy) {
        // Death animation
        if (enemy.flags[0] != 4 && enemy.flags[0] != 5
                && enemy.params[4] <= 0) {
            // Counts one kill when death starts and another when the walker is removed, two in
            // all.
            enemy.flags[0] = 4;
            enemy.setAnim(enemy.frames[enemy.frames.length - 2][1], 0);
            enemy.params[0] = 6;
            enemy.velX = enemy.frames[enemy.frames.length - 2][2];
            enemy.velY = enemy.frames[enemy.frames.length - 2][3];
            enemy.pos[1] = 0;
            enemy.gravity = -96;
            killCount++;
        }

        if (enemy.params[0] > 0) {
            enemy.params[0]--;

            switch (enemy.flags[0]) {
                case 0:
                    enemy.step();
                    break;
                case 1:
                    enemy.step();
                    // A rising walker is turned downward once it comes within 73 pixels of the
                    // camera top (y - camY - 25 < 48).
                    if (enemy.y - scene.viewport.camY - 25 < 48 && enemy.velY < 0) {
                        enemy.velY = -enemy.velY;
                    }
                    enemy.animate();
                    break;
                case 2:
                    enemy.isDone();
                    enemy.animate();
                    if (invulnTimer <= 0
                            && Scene.overlaps(enemy, 2, hero, 0, false)) {
                        playerState = 2;
                        invulnTimer = 20;
                        lives--;
                        Sound.play(1);

                        if (lives <= 0) {
                            playerState = 3;
                            hero.setAnim(2, 0);
                            aimSprite.active = false;
                        }
                    }
                    break;
                case 3:
                    // In this state the accumulator fires at any height.
                    enemy.params[2] += enemy.params[3];
                    enemy.step();

                    if (enemy.y - scene.viewport.camY - 25 < 48 && enemy.velY < 0) {
                        enemy.velY = -enemy.velY;
                    }
                    enemy.animate();

                    if (enemy.params[2] >= 128) {
                        enemy.params[2] -= 128;
                        spawnProjectile(
                                enemy.flags[1],
                                enemy.x + enemy.mount.offsetX(2),
                                enemy.y + enemy.mount.offsetY(2),
                                enemy.params[5],
                                enemy.params[6], true);
                    }
                    break;
                case 4:
                    enemy.moveBy(enemy.velX, enemy.velY + enemy.gravity);
                    enemy.step();
                    enemy.pos[0] += enemy.velY;
                    enemy.pos[1] += enemy.gravity;
                    enemy.gravity += 32;

                    if (enemy.params[0] <= 0) {
                        enemy.flags[0] = 5;
                        enemy.setAnim(enemy.frames[enemy.frames.length - 1][1], 0);
                        enemy.params[0] = 10;
                        enemy.velX = 0;
                        enemy.velY = 0;
                    }
                    break;
                case 5:
                    enemy.active = !enemy.active;
                    if (enemy.params[0] <= 0) {
                        scene.recycle(enemy);
                        killCount++;
                        // Returns at once so the boundary code below does not move the recycled
                        // sprite.
                        return;
                    }
                    break;
                case 6:
                    enemy.moveBy(enemy.velX, enemy.velY + enemy.gravity);
                    enemy.step();
                    enemy.pos[0] += enemy.velY;
                    enemy.pos[1] += enemy.gravity;
                    enemy.gravity += 32;
                    break;
            }
        } else {
            // Execute pattern
            short[] entry =
                    enemy.frames[enemy.patterns[enemy.pattern][
                            enemy.params[1]]];
            // Same stepping as updateEnemies; states 4 and 5 read from a pattern take the row's
            // speeds like a move.
            short delay = enemy.patterns[enemy.pattern][
                    enemy.params[1] + 1];

            enemy.params[1] += 2;
            if (enemy.params[1] + 1 > enemy.patterns[
                    enemy.pattern].length - 1) {
                enemy.params[1] = 0;
            }

            enemy.flags[0] = (byte) entry[0];

            switch (enemy.flags[0]) {
                case 0:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = 0;
                    enemy.velY = 0;
                    break;
                case 1:
                case 4:
                case 5:
                case 6:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = entry[2];
                    enemy.velY = entry[3];
                    break;
                case 2: {
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;

                    int absX;
                    int absY;

                    if (hero.x - enemy.x >= 0) {
                        absX = hero.x - enemy.x;
                    } else {
                        absX = enemy.x - hero.x;
                    }

                    if (hero.y - enemy.y >= 0) {
                        absY = hero.y - enemy.y;
                    } else {
                        absY = enemy.y - hero.y;
                    }

                    // Same proportional aim as in updateEnemies, dividing by absX + absY directly.
                    if (absX + absY == 0) {
                        absY = 1;
                    }

                    if (hero.x >= enemy.x) {
                        enemy.velX = entry[2] * absX / (absX + absY);
                    } else {
                        enemy.velX = -entry[2] * absX / (absX + absY);
                    }

                    if (hero.y >= enemy.y) {
                        enemy.velY = entry[2] * absY / (absX + absY);
                    } else {
                        enemy.velY = -entry[2] * absY / (absX + absY);
                    }
                    break;
                }
                case 3:
                    enemy.setAnim(entry[1], 0);
                    enemy.params[0] = delay;
                    enemy.velX = entry[2];
                    enemy.velY = entry[3];
                    // Fire in only about half of the attack phases.
                    if (Resources.randomRange(0, 99) >= 49) {
                        enemy.params[3] = entry[4];
                    } else {
                        enemy.params[3] = 0;
                    }
                    enemy.params[2] = 0;
                    enemy.flags[1] = (byte) entry[5];
                    enemy.params[5] = entry[6];
                    enemy.params[6] = entry[7];
                    break;
            }
        }

        // Boundary collision
        if (enemy.velX != 0) {
            // Walkers reverse at the side limits instead of switching pattern.
            if (enemy.x < scrollMinX) {
                enemy.setFixed(scrollMinX << 6, enemy.fixedY);
                enemy.velX = -enemy.velX;
            } else if (enemy.x > scrollMaxX) {
                enemy.setFixed(scrollMaxX << 6, enemy.fixedY);
                enemy.velX = -enemy.velX;
            }
        }

        // Bounce at ground
        if (enemy.velY >= 0 && enemy.y > scene.viewport.camY
                + groundY && enemy.flags[0] != 2) {
            // Below the ground line a descending walker reverses, except while it charges in state
            // 2.
            enemy.velY = -enemy.velY;
        }

        // Bounce at top
        if (enemy.velY < 0 && enemy.y < scene.viewport.camY + 40) {
            // 40 pixels below the screen top, the same line the test uses, so the walker cannot
            // stick above it.
            enemy.setFixed(enemy.fixedX, scene.viewport.camY + 40 << 6);
            enemy.velY = -enemy.velY;
        }
    }

    /**
     * Update bosses (types 10 and 11) and their three parts.
     */
    private void updateBossParts(Sprite enemy) {
        // State 5 is the boss death: 20 frames of random explosions within ±20 by ±24 pixels, then
        // the boss and its three parts are removed and five kills counted. The return skips all
        // other boss logic meanwhile.
        if (enemy.flags[0] == 5) {
            if (enemy.params[0]-- <= 0) {
                scene.removeSprite(5, enemy.children[0]);
                scene.removeSprite(5, enemy.children[1]);
                scene.removeSprite(5, enemy.children[2]);
                scene.removeSprite(5, enemy);
                killCount += 5;
            } else {
                spawnEffect(enemy.x + Resources.randomRange(-20, 20),
                        enemy.y + Resources.randomRange(-24, 24), 0, 2);
            }
            return;
        }

        // Only the body part's hit points decide the boss's death; the gun and the brain are
        // destroyed separately.
        if (enemy.children[0].params[4] <= 0) {
            spawnEffect(enemy.x + enemy.mount.offsetX(1),
                    enemy.y + enemy.mount.offsetY(1), 0, 2);
            enemy.children[0].flags[0] = 5;
            enemy.flags[0] = 5;
            enemy.params[0] = 20;
        } else {
            // Movement: rise when low on screen, otherwise sometimes descend
            if (enemy.params[0] <= 0) {
                // Below a third of the view height from the camera top, the boss rises at 192.
                // Otherwise randomRange values of 70 and above start a descent at 192, drifting 64
                // sideways toward a hero more than 30 pixels away.
                if (enemy.y > scene.viewport.camY + scene.viewport.camH / 3) {
                    enemy.velY = -192;
                    enemy.velX = 0;
                    // Views taller than 220 give each move 40 frames, as bombVelocityBias
                    // scales bombs by vh.
                    enemy.params[0] = (short) (vh > 220 ? 40 : 20);
                } else if (Resources.randomRange(0, 99) >= 70) {
                    if (hero.x - enemy.x > 30) {
                        enemy.velX = 64;
                    } else if (hero.x - enemy.x < -30) {
                        enemy.velX = -64;
                    }
                    enemy.velY = 192;
                    enemy.params[0] = (short) (vh > 220 ? 40 : 20);
                }
            }

            // While moving: animate, step, move child parts
            if (enemy.params[0]-- > 0) {
                // The timer is decremented on every frame, even when no move runs, so it goes
                // negative and a new move is chosen on the next frame. Rising stops above y 44.
                if (enemy.velY < 0 && enemy.y - 28 < 16) {
                    enemy.velY = 0;
                }
                enemy.animate();
                enemy.step();

                // All three parts are kept on the boss position; their own mount offsets place
                // what they fire.
                enemy.children[0].setPos(enemy.x, enemy.y);
                enemy.children[1].setPos(enemy.x, enemy.y);
                enemy.children[2].setPos(enemy.x, enemy.y);
            }

            // Body part aims at the player; type 11 always fires downwards
            enemy.children[0].params[2] += 6;
            // The body's accumulator grows by 6 a frame, so it fires about every 21 or 22 frames
            // (22 × 6 = 132, leaving 4 toward the next shot).
            if (enemy.children[0].params[2] >= 128) {
                enemy.children[0].params[2] -= 128;

                if (enemy.kind != 11) {
                    // Down, left, right and the two downward diagonals each get a matching body
                    // animation and shot. Up and the upward diagonals fall to the default, a
                    // horizontal shot toward the hero's side.
                    switch (directionCode(enemy.x, enemy.y, hero.x, hero.y)) {
                        case 2:
                            enemy.children[0].setAnim(0, 0);
                            spawnProjectile(6,
                                    enemy.children[0].x
                                            + enemy.children[0].mount.offsetX(1),
                                    enemy.children[0].y
                                            + enemy.children[0].mount.offsetY(1),
                                    0, 384, false);
                            break;
                        case 3:
                            enemy.children[0].setAnim(3, 0);
                            spawnProjectile(6,
                                    enemy.children[0].x
                                            + enemy.children[0].mount.offsetX(1),
                                    enemy.children[0].y
                                            + enemy.children[0].mount.offsetY(1),
                                    -384, 0, false);
                            break;
                        case 4:
                            enemy.children[0].setAnim(4, 0);
                            spawnProjectile(6,
                                    enemy.children[0].x
                                            + enemy.children[0].mount.offsetX(1),
                                    enemy.children[0].y
                                            + enemy.children[0].mount.offsetY(1),
                                    384, 0, false);
                            break;
                        case 7:
                            enemy.children[0].setAnim(1, 0);
                            spawnProjectile(6,
                                    enemy.children[0].x
                                            + enemy.children[0].mount.offsetX(1),
                                    enemy.children[0].y
                                            + enemy.children[0].mount.offsetY(1),
                                    -256, 256, false);
                            break;
                        case 8:
                            enemy.children[0].setAnim(2, 0);
                            spawnProjectile(6,
                                    enemy.children[0].x
                                            + enemy.children[0].mount.offsetX(1),
                                    enemy.children[0].y
                                            + enemy.children[0].mount.offsetY(1),
                                    256, 256, false);
                            break;
                        default:
                            if (hero.x > enemy.x) {
                                enemy.children[0].setAnim(4, 0);
                                spawnProjectile(6,
                                        enemy.children[0].x
                                                + enemy.children[0].mount.offsetX(1),
                                        enemy.children[0].y
                                                + enemy.children[0].mount.offsetY(1),
                                        384, 0, false);
                            } else {
                                enemy.children[0].setAnim(3, 0);
                                spawnProjectile(6,
                                        enemy.children[0].x
                                                + enemy.children[0].mount.offsetX(1),
                                        enemy.children[0].y
                                                + enemy.children[0].mount.offsetY(1),
                                        -384, 0, false);
                            }
                            break;
                    }
                } else {
                    // A type 11 boss that has lost its gun (state 7) keeps the body animation that
                    // was set when the gun fell.
                    if (enemy.flags[0] != 7) {
                        enemy.children[0].setAnim(0, 0);
                    }
                    spawnProjectile(6,
                            enemy.children[0].x
                                    + enemy.children[0].mount.offsetX(1),
                            enemy.children[0].y
                                    + enemy.children[0].mount.offsetY(1),
                            0, 384, false);
                }
            }

            // Extra attack once the gun part of a type 11 boss is destroyed
            if (enemy.flags[0] == 7) {
                enemy.children[0].isDone();

                // The gun part's timer and accumulator are reused here. Each time the timer runs
                // out, randomRange values above 49 start a 30-frame burst at rate 6 of type 5
                // shots aimed at the hero at speed 256, which gives one or two shots per burst.
                if (enemy.children[1].params[0]-- <= 0) {
                    if (Resources.randomRange(0, 99) > 49) {
                        enemy.children[1].params[0] = 30;
                        enemy.children[1].params[3] = 6;
                        enemy.children[1].flags[1] = 5;
                    }
                } else {
                    enemy.children[1].params[2] += enemy.children[1].params[3];
                    if (enemy.children[1].params[2] >= 128) {
                        enemy.children[1].params[2] -= 128;
                        spawnProjectile(
                                enemy.children[1].flags[1],
                                enemy.x + enemy.children[0].mount.offsetX(2),
                                enemy.y + enemy.children[0].mount.offsetY(2),
                                256, 256, true);
                    }
                }
            }
        }

        // Gun handler
        if (enemy.children[1].flags[0] != 5
                && enemy.children[1].params[4] <= 0) {
            // On the first frame the gun has no hit points left, it explodes and shows its broken
            // animation; flags[0] 5 keeps this from repeating. A type 11 boss then enters state 7.
            spawnEffect(enemy.x + enemy.mount.offsetX(3),
                    enemy.y + enemy.mount.offsetY(3), 0, 2);
            enemy.children[1].flags[0] = 5;
            enemy.children[1].setAnim(1, 0);

            if (enemy.kind == 11) {
                enemy.flags[0] = 7;
                enemy.children[0].setAnim(5, 0);
            }
        } else if (enemy.children[1].flags[0] != 5) {
            // Every 30 frames the gun picks one of three modes at random. Mode 0 sets rate 0, so
            // the accumulator never reaches 128 and it stops firing; mode 1 fires the sweep every
            // 2 frames; mode 2 fires a three-way spread every 4 frames.
            if (enemy.children[1].params[0]-- <= 0) {
                switch (Resources.randomRange(0, 2)) {
                    case 0:
                        enemy.children[1].params[0] = 30;
                        enemy.children[1].params[3] = 0;
                        break;
                    case 1:
                        enemy.children[1].params[0] = 30;
                        enemy.children[1].params[3] = 64;
                        enemy.children[1].flags[1] = 0;
                        break;
                    case 2:
                        enemy.children[1].params[0] = 30;
                        enemy.children[1].params[3] = 32;
                        enemy.children[1].flags[1] = 2;
                        break;
                }
            }

            enemy.children[1].params[2] += enemy.children[1].params[3];
            if (enemy.children[1].params[2] >= 128) {
                enemy.children[1].params[2] -= 128;

                if (enemy.children[1].flags[1] == 0) {
                    enemy.children[1].params[3] = 64;

                    int gx = enemy.x + enemy.children[1].mount.offsetX(1);
                    int gy = enemy.y + enemy.children[1].mount.offsetY(1);

                    // Sweep the shot direction back and forth.
                    switch (enemy.children[1].flags[2]) {
                        // flags[2] runs 1 through 8 and back to 1, sweeping shots from down-right
                        // through straight down to down-left and back. A starting 0 hits the
                        // default, fires straight down and joins the cycle at 4.
                        case 1:
                            spawnProjectile(0, gx, gy, 320, 192, true);
                            enemy.children[1].flags[2] = 2;
                            break;
                        case 2:
                            spawnProjectile(0, gx, gy, 256, 256, true);
                            enemy.children[1].flags[2] = 3;
                            break;
                        case 3:
                            spawnProjectile(0, gx, gy, 0, 384, true);
                            enemy.children[1].flags[2] = 4;
                            break;
                        case 4:
                            spawnProjectile(0, gx, gy, -256, 256, true);
                            enemy.children[1].flags[2] = 5;
                            break;
                        case 5:
                            spawnProjectile(0, gx, gy, -320, 192, true);
                            enemy.children[1].flags[2] = 6;
                            break;
                        case 6:
                            spawnProjectile(0, gx, gy, -256, 256, true);
                            enemy.children[1].flags[2] = 7;
                            break;
                        case 7:
                            spawnProjectile(0, gx, gy, 0, 384, true);
                            enemy.children[1].flags[2] = 8;
                            break;
                        case 8:
                            spawnProjectile(0, gx, gy, 256, 256, true);
                            enemy.children[1].flags[2] = 1;
                            break;
                        default:
                            spawnProjectile(0, gx, gy, 0, 384, true);
                            enemy.children[1].flags[2] = 4;
                            break;
                    }
                } else if (enemy.children[1].flags[1] == 2) {
                    // The spread sends the outer shots 256 sideways and 192 down and the middle
                    // shot 384 straight down.
                    enemy.children[1].params[3] = 32;
                    spawnProjectile(2,
                            enemy.x + enemy.children[1].mount.offsetX(1),
                            enemy.y + enemy.children[1].mount.offsetY(1),
                            256, 384, true);
                }
            }
        }

        // Brain handler
        if (enemy.children[2].flags[0] != 5
                && enemy.children[2].params[4] <= 0) {
            // A destroyed brain only changes its own flag and animation; the body alone decides
            // the boss's death.
            spawnEffect(enemy.x + enemy.mount.offsetX(2),
                    enemy.y + enemy.mount.offsetY(2), 0, 0);
            enemy.children[2].flags[0] = 5;
            enemy.children[2].setAnim(1, 0);
        }
    }

    /**
     * Update layer 1 objects, which hurt the player on contact.
     */
    private void updateHazards() {
        Sprite item;

        // Layer 1 sprites leave the layer once out of view. Otherwise they move, and contact with
        // the hero's box 1 costs a life with no knockback and no change to state 2.
        for (int i = scene.layers[1].length - 1; i >= 0; i--) {
            item = scene.layers[1][i];

            if (isOutOfView(item)) {
                scene.removeSprite(1, item);
            } else {
                item.step();

                if (invulnTimer <= 0
                        && Scene.overlaps(item, 0, hero, 1, false)) {
                    lives--;
                    Sound.play(1);
                    invulnTimer = 20;

                    if (lives <= 0) {
                        playerState = 3;
                        hero.setAnim(2, 0);
                        aimSprite.active = false;
                    }
                }
            }
        }
    }

    /**
     * Determine direction code from source to target position.
     *
     * <p>Returns one of: 1=up, 2=down, 3=left, 4=right,
     * 5=up-left, 6=up-right, 7=down-left, 8=down-right.
     */
    private static byte directionCode(
            int sx, int sy, int tx, int ty) {
        // An axis wins when its distance is more than twice the other's. A target 10 across and 30
        // down gives 2, 30 across and 10 down gives 4, and 20 and 20 gives 8. When target and
        // source are the same point, the diagonal branch returns 5.
        int dx = Math.abs(tx - sx);
        int dy;

        if ((dy = Math.abs(ty - sy)) >> 1 > dx) {
            // Vertical bias
            return ty > sy ? (byte) 2 : (byte) 1;
        }
        if (dx >> 1 > dy) {
            // Horizontal bias
            return tx > sx ? (byte) 4 : (byte) 3;
        }
        // Diagonal
        if (tx > sx) {
            return ty > sy ? (byte) 8 : (byte) 6;
        }
        return ty > sy ? (byte) 7 : (byte) 5;
    }

    /**
     * Spawn an enemy projectile of the given type on the missile layer.
     * Types 1, 4 and 5 aim at the player with speedX as their speed.
     */
    private void spawnProjectile(int type, int x, int y,
            int speedX, int speedY, boolean flash) {
        Sprite projectile;
        Sprite effect;

        // Types 0 and 6 fly at the given speeds, 1 and 5 aim at the hero, 2 is a spread of three,
        // and 3 and 4 are lobbed grenades; any other type spawns nothing. All of them go on layer
        // 6, where updateMissiles moves them.
        switch (type) {
            case 0:
                projectile = scene.templates[32].spawnCopy();
                projectile.setPos(x, y);
                projectile.velX = speedX;
                projectile.velY = speedY;
                projectile.params[0] = 100;
                projectile.setAnim(1, 0);
                // The flash, a template 18 effect on layer 9, is optional for types 0, 1, 2 and 5;
                // type 6 always adds a template 29 effect.
                if (flash) {
                    effect = scene.templates[18].spawnCopy();
                    effect.setPos(x, y);
                    effect.setAnim(1, 0);
                    scene.addSprite(9, effect);
                }
                scene.addSprite(6, projectile);
                break;
            case 1: {
                projectile = scene.templates[32].spawnCopy();
                projectile.setPos(x, y);

                int absX;
                int absY;

                // Same proportional split as the enemy aim, with speedX as the total speed; speedY
                // is not read by this type.
                if (hero.x - x >= 0) {
                    absX = hero.x - x;
                } else {
                    absX = x - hero.x;
                }

                if (hero.y - y >= 0) {
                    absY = hero.y - y;
                } else {
                    absY = y - hero.y;
                }

                if (absX + absY == 0) {
                    absY = 1;
                }

                if (hero.x >= x) {
                    projectile.velX = speedX * absX / (absX + absY);
                } else {
                    projectile.velX = -speedX * absX / (absX + absY);
                }

                if (hero.y >= y) {
                    projectile.velY = speedX * absY / (absX + absY);
                } else {
                    projectile.velY = -speedX * absY / (absX + absY);
                }
                projectile.params[0] = 100;
                projectile.setAnim(1, 0);
                if (flash) {
                    effect = scene.templates[18].spawnCopy();
                    effect.setPos(x, y);
                    effect.setAnim(1, 0);
                    scene.addSprite(9, effect);
                }
                scene.addSprite(6, projectile);
                break;
            }
            case 2: {
                // Three-way spread
                Sprite left = scene.templates[32].spawnCopy();
                Sprite right = scene.templates[32].spawnCopy();
                Sprite middle = scene.templates[32].spawnCopy();
                left.setPos(x, y);
                right.setPos(x, y);
                middle.setPos(x, y);
                left.velX = -speedX;
                right.velX = speedX;
                middle.velX = 0;
                left.velY = speedY >> 1;
                right.velY = speedY >> 1;
                middle.velY = speedY;
                left.params[0] = 100;
                right.params[0] = 100;
                middle.params[0] = 100;
                left.setAnim(1, 0);
                right.setAnim(1, 0);
                middle.setAnim(1, 0);
                if (flash) {
                    effect = scene.templates[18].spawnCopy();
                    effect.setPos(x, y);
                    effect.setAnim(1, 0);
                    scene.addSprite(9, effect);
                }
                scene.addSprite(6, left);
                scene.addSprite(6, right);
                scene.addSprite(6, middle);
                break;
            }
            case 3:
                // Lobbed grenade
                projectile = scene.templates[16].spawnCopy();
                // Starts 26 pixels up: pos[1] is -(26 << 6) = -1664, and the sprite is drawn at y
                // - 26 to match. updateFalling brings it down, and landing ends it, so no lifetime
                // is set.
                projectile.pos[0] = y << 6;
                projectile.pos[1] = -1664;
                projectile.setPos(x, y - 26);
                projectile.velX = speedX;
                projectile.velY = speedY;
                projectile.gravity = -192;
                // flags[0] is copied to the explosion made on landing. Value 2 marks an explosion
                // that hurts the player in updateExplosions.
                projectile.flags[0] = 2;
                scene.addSprite(6, projectile);
                break;
            case 4: {
                // Lobbed grenade aimed at the player
                projectile = scene.templates[16].spawnCopy();
                projectile.setPos(x, y);

                int absX;
                int absY;

                if (hero.x - x >= 0) {
                    absX = hero.x - x;
                } else {
                    absX = x - hero.x;
                }

                if (hero.y - y >= 0) {
                    absY = hero.y - y;
                } else {
                    absY = y - hero.y;
                }

                if (absX + absY == 0) {
                    absY = 1;
                }

                projectile.pos[0] = y << 6;
                projectile.pos[1] = -1664;
                projectile.setPos(x, y - 26);
                projectile.gravity = -192;

                if (hero.x >= x) {
                    projectile.velX = speedX * absX / (absX + absY);
                } else {
                    projectile.velX = -speedX * absX / (absX + absY);
                }

                if (hero.y >= y) {
                    projectile.velY = speedX * absY / (absX + absY);
                } else {
                    projectile.velY = -speedX * absY / (absX + absY);
                }
                // Aimed grenades start at the same height and also leave explosions that hurt the
                // hero.
                projectile.flags[0] = 2;
                scene.addSprite(6, projectile);
                break;
            }
            case 5: {
                projectile = scene.templates[32].spawnCopy();
                projectile.setPos(x, y);

                int absX;
                int absY;

                if (hero.x - x >= 0) {
                    absX = hero.x - x;
                } else {
                    absX = x - hero.x;
                }

                if (hero.y - y >= 0) {
                    absY = hero.y - y;
                } else {
                    absY = y - hero.y;
                }

                if (absX + absY == 0) {
                    absY = 1;
                }

                if (hero.x >= x) {
                    projectile.velX = speedX * absX / (absX + absY);
                } else {
                    projectile.velX = -speedX * absX / (absX + absY);
                }

                if (hero.y >= y) {
                    projectile.velY = speedX * absY / (absX + absY);
                } else {
                    projectile.velY = -speedX * absY / (absX + absY);
                }
                projectile.params[0] = 100;
                projectile.setAnim(3, 0);
                if (flash) {
                    effect = scene.templates[18].spawnCopy();
                    effect.setPos(x, y);
                    effect.setAnim(1, 0);
                    scene.addSprite(9, effect);
                }
                scene.addSprite(6, projectile);
                break;
            }
            case 6:
                projectile = scene.templates[32].spawnCopy();
                projectile.setPos(x, y);
                projectile.velX = speedX;
                projectile.velY = speedY;
                // Boss shots last 20 updates.
                projectile.params[0] = 20;
                projectile.setAnim(4, 0);
                effect = scene.templates[29].spawnCopy();
                effect.setPos(x, y);
                effect.setAnim(0, 0);
                scene.addSprite(9, effect);
                scene.addSprite(6, projectile);
                break;
            default:
                return;
        }
    }

    /**
     * Update all particle effects.
     */
    private void updateParticles() {
        Sprite particle;

        // Layer 9 effects are only animated here and are removed when their animation is done.
        for (int i = scene.layers[9].length - 1; i >= 0; i--) {
            particle = scene.layers[9][i];
            particle.animate();
            if (particle.isDone()) {
                scene.removeSprite(9, particle);
            }
        }
    }

    /**
     * Drop an item at the given position from a destroyed enemy.
     */
    private void spawnPowerUp(int x, int y) {
        // Below weapon level 2 the drop is always a weapon upgrade (kind 0). From level 2 on,
        // randomRange values below 40 give an upgrade, 40 to 74 a bomb (kind 1) and 75 and above a
        // life (kind 2). The kind also selects the pickup's animation.
        byte kind = 0;
        int rand = Resources.randomRange(0, 99);

        if (weaponLevel >= 2) {
            if (rand < 40) {
                // Weapon upgrade
            } else if (rand < 75) {
                kind = 1;
            } else {
                kind = 2;
            }
        }

        Sprite pickup = scene.templates[14].spawnCopy();
        pickup.kind = kind;
        pickup.setPos(x, y);
        pickup.setAnim(kind, 0);
        scene.addSprite(2, pickup);
    }

    /**
     * Collect pickups the player touches (weapon up, bomb, health).
     */
    private void collectPickups() {
        Sprite item;
        Sprite effect;

        for (int i = scene.layers[2].length - 1; i >= 0; i--) {
            item = scene.layers[2][i];
            item.step();

            // Pickups test the hero's box 1. Upgrades stop at level 4, bombs at 9 and lives at 3,
            // but the pickup is still used up and its effect shown when the value is already at
            // its cap.
            if (Scene.overlaps(item, 0, hero, 1, false)) {
                switch (item.kind) {
                    case 0:
                        if (weaponLevel < 4) {
                            weaponLevel++;
                            // addGun has to follow every change to weaponLevel so the shot stats
                            // match it.
                            addGun();
                        }
                        effect = scene.templates[15].spawnCopy();
                        effect.setPos(item.x, item.y);
                        effect.setAnim(0, 0);
                        scene.addSprite(9, effect);
                        break;
                    case 1:
                        if (bombCount < 9) {
                            bombCount++;
                        }
                        effect = scene.templates[15].spawnCopy();
                        effect.setPos(item.x, item.y);
                        effect.setAnim(1, 0);
                        scene.addSprite(9, effect);
                        break;
                    case 2:
                        lives++;
                        if (lives >= 3) {
                            lives = 3;
                        }
                        effect = scene.templates[15].spawnCopy();
                        effect.setPos(item.x, item.y);
                        effect.setAnim(2, 0);
                        scene.addSprite(9, effect);
                        break;
                }

                scene.removeSprite(2, item);
            }

            if (isOutOfView(item)) {
                scene.removeSprite(2, item);
            }
        }
    }

    /**
     * Apply weapon stats for the current weapon level.
     */
    private void addGun() {
        // Level 1 fires at power 3 every 5 frames. Level 2 adds the spread at power 2. Levels 3
        // and 4 raise shot speed to 1280 (angled parts 640 and 1108, diagonals 904) and fire every
        // 4 frames, level 4 at power 3. Any other value leaves the stats unchanged.
        switch (weaponLevel) {
            case 1:
                shotFrame = 0;
                shotSpeed = 960;
                spreadSpeed = 192;
                shotSpeedHalf = shotSpeed >> 1;
                shotSpeedCos30 = shotSpeed * 866 / 1000;
                spreadDiagX = shotSpeed * 707 / 1000;
                spreadDiagY = shotSpeed * 707 / 1000;
                shotPower = 3;
                fireDelay = 4;
                break;
            case 2:
                shotFrame = 5;
                shotSpeed = 960;
                spreadSpeed = 192;
                shotSpeedHalf = shotSpeed >> 1;
                shotSpeedCos30 = shotSpeed * 866 / 1000;
                spreadDiagX = shotSpeed * 707 / 1000;
                spreadDiagY = shotSpeed * 707 / 1000;
                shotPower = 2;
                fireDelay = 4;
                break;
            case 3:
                shotFrame = 6;
                shotSpeed = 1280;
                spreadSpeed = 192;
                shotSpeedHalf = shotSpeed >> 1;
                shotSpeedCos30 = shotSpeed * 866 / 1000;
                spreadDiagX = shotSpeed * 707 / 1000;
                spreadDiagY = shotSpeed * 707 / 1000;
                shotPower = 2;
                fireDelay = 3;
                break;
            case 4:
                shotFrame = 2;
                shotSpeed = 1280;
                spreadSpeed = 192;
                shotSpeedHalf = shotSpeed >> 1;
                shotSpeedCos30 = shotSpeed * 866 / 1000;
                spreadDiagX = shotSpeed * 707 / 1000;
                spreadDiagY = shotSpeed * 707 / 1000;
                shotPower = 3;
                fireDelay = 3;
                break;
        }
    }

    /**
     * Check if a touch zone is being pressed.
     */
    private static boolean isTouchZone(short[] zone) {
        // zone holds x, y, width and height, in that order.
        return GameCanvas.isPointerInside(zone[0], zone[1], zone[2], zone[3]);
    }

    /**
     * Fire player weapon(s) based on weapon level.
     */
    private void fireShots() {
        Sprite shot;

        // Left gun
        shot = scene.templates[32].spawnCopy();
        // The left gun uses aim mount point 1 and the right gun point 0. Straight mode fires both
        // guns up at shotSpeed; angled mode tilts each 30° outward, giving (-480, -831) and (480,
        // -831) at speed 960.
        shot.setPos(aimSprite.x + aimSprite.mount.offsetX(1),
                aimSprite.y + aimSprite.mount.offsetY(1));

        if (shotToggle == 0) {
            shot.velX = 0;
            shot.velY = -shotSpeed;
        } else {
            shot.velX = -shotSpeedHalf;
            shot.velY = -shotSpeedCos30;
        }
        shot.params[0] = 10;
        shot.params[1] = shotPower;
        shot.setAnim(shotFrame, 0);
        scene.addSprite(4, shot);

        // Left spread
        if (weaponLevel > 1) {
            // Above level 1, each gun adds a spread shot from the same point. In straight mode it
            // drifts 192 sideways; in angled mode it flies at 45°, 678 per axis at speed 960.
            // Every shot gets lifetime 10 and carries shotPower in params[1].
            Sprite spread = scene.templates[32].spawnCopy();
            spread.setPos(shot.x, shot.y);

            if (shotToggle == 0) {
                spread.velX = -spreadSpeed;
                spread.velY = -shotSpeed;
            } else {
                spread.velX = -spreadDiagX;
                spread.velY = -spreadDiagY;
            }
            spread.params[0] = 10;
            spread.params[1] = shotPower;
            spread.setAnim(shotFrame, 0);
            scene.addSprite(4, spread);
        }

        // Right gun
        shot = scene.templates[32].spawnCopy();
        shot.setPos(aimSprite.x + aimSprite.mount.offsetX(0),
                aimSprite.y + aimSprite.mount.offsetY(0));

        if (shotToggle == 0) {
            shot.velX = 0;
            shot.velY = -shotSpeed;
        } else {
            shot.velX = shotSpeedHalf;
            shot.velY = -shotSpeedCos30;
        }
        shot.params[0] = 10;
        shot.params[1] = shotPower;
        shot.setAnim(shotFrame, 0);
        scene.addSprite(4, shot);

        // Right spread
        if (weaponLevel > 1) {
            Sprite spread = scene.templates[32].spawnCopy();
            spread.setPos(shot.x, shot.y);

            if (shotToggle == 0) {
                spread.velX = spreadSpeed;
                spread.velY = -shotSpeed;
            } else {
                spread.velX = spreadDiagX;
                spread.velY = -spreadDiagY;
            }
            spread.params[0] = 10;
            spread.params[1] = shotPower;
            spread.setAnim(shotFrame, 0);
            scene.addSprite(4, spread);
        }
    }

    /**
     * Player state update: moving, knockback, dying, respawning.
     */
    private void updatePlayer() {
        switch (playerState) {
            case 3: {
                // Death state
                if (invulnTimer-- >= 2) {
                    // The hero blinks while the timer counts down from the 20 set by the fatal
                    // hit. Then a continue is spent, or, with none left, scene 2 is queued.
                    hero.active = !hero.active;
                } else {
                    if (coinCount > 0) {
                        coinCount--;
                        // The hero reappears 30 pixels below the camera bottom and flies up at 576
                        // with 50 frames of protection, full lives and 5 bombs.
                        hero.setFixed(scene.sceneWidth >> 1 << 6,
                                scene.viewport.camY + scene.viewport.camH + 30 << 6);
                        hero.setAnim(0, 0);
                        aimSprite.setAnim(0, 0);
                        aimSprite.setFixed(hero.fixedX, hero.fixedY);
                        invulnTimer = 50;
                        hero.velX = 0;
                        hero.velY = -576;
                        playerState = 4;
                        burstMode = 0;

                        lives = 3;
                        bombCount = 5;

                        // The weapon level is kept only when coinCount was 5 before this continue;
                        // otherwise it drops back to 1.
                        if (coinCount != 4) {
                            weaponLevel = 1;
                            addGun();
                        }
                    } else {
                        GameCanvas.queueNextScene(2);
                    }
                }
                break;
            }
            case 4: {
                // Respawn: fly in from below the screen
                hero.animate();
                // The fly-in lasts while the timer falls from 50 to 40, ten frames, with the hero
                // and the aim sprite blinking in turn. State 0 then continues the blink until the
                // timer drops below 0.
                hero.step();
                aimSprite.setFixed(hero.fixedX, hero.fixedY);
                aimSprite.active = !hero.active;
                hero.active = !hero.active;

                if (invulnTimer-- <= 40) {
                    playerState = 0;
                }
                break;
            }
            case 5: {
                // Knocked back after touching an enemy
                hero.moveBy(hero.velX, hero.velY + hero.gravity);
                // Knockback follows the same height arc; with gravity -64 from height 0 it lands
                // on the fifth update. Meanwhile the hero is kept inside the scroll limits.
                hero.pos[0] += hero.velY;
                hero.pos[1] += hero.gravity;
                hero.gravity += 32;

                // Clamp position
                if (hero.x < scrollMinX) {
                    hero.setFixed(scrollMinX << 6, hero.fixedY);
                } else if (hero.x > scrollMaxX) {
                    hero.setFixed(scrollMaxX << 6, hero.fixedY);
                }

                if (hero.y - scene.viewport.camY < scrollMinY) {
                    hero.setFixed(hero.fixedX,
                            scene.viewport.camY + scrollMinY << 6);
                } else if (hero.y - scene.viewport.camY > scrollMaxY) {
                    hero.setFixed(hero.fixedX,
                            scene.viewport.camY + scrollMaxY << 6);
                }

                aimSprite.setFixed(hero.fixedX, hero.fixedY);

                if (invulnTimer-- >= 0) {
                    aimSprite.active = !hero.active;
                    hero.active = !hero.active;
                } else {
                    aimSprite.active = true;
                    hero.active = true;
                }

                // Landed on ground
                if (hero.pos[1] >= 0) {
                    hero.pos[1] = 0;
                    hero.gravity = 0;
                    playerState = 0;
                }
                break;
            }
            default: {
                // While the level scrolls, every vertical speed includes scrollAccel, so with no
                // input the hero stays put on screen. After the scroll ends, the speeds are the
                // plain walk values.
                if (scrollFinished == 0) {
                    // Normal movement, carried along with the scroll
                    switch (readInput()) {
                        case 0:
                            hero.velX = 0;
                            hero.velY = scrollAccel;
                            break;
                        case 1:
                            hero.velX = 0;
                            hero.velY = scrollAccel - walkSpeed;
                            break;
                        case 2:
                            hero.velX = 0;
                            hero.velY = scrollAccel + walkSpeed;
                            break;
                        case 3:
                            hero.velX = -walkSpeed;
                            hero.velY = scrollAccel;
                            break;
                        case 4:
                            hero.velX = walkSpeed;
                            hero.velY = scrollAccel;
                            break;
                        case 5:
                            hero.velX = -diagonalSpeed;
                            hero.velY = scrollAccel - diagonalSpeed;
                            break;
                        case 6:
                            hero.velX = diagonalSpeed;
                            hero.velY = scrollAccel - diagonalSpeed;
                            break;
                        case 7:
                            hero.velX = -diagonalSpeed;
                            hero.velY = scrollAccel + diagonalSpeed;
                            break;
                        case 8:
                            hero.velX = diagonalSpeed;
                            hero.velY = scrollAccel + diagonalSpeed;
                            break;
                    }
                } else {
                    // Scroll finished: plain movement
                    switch (readInput()) {
                        case 0:
                            hero.velX = 0;
                            hero.velY = 0;
                            break;
                        case 1:
                            hero.velX = 0;
                            hero.velY = -walkSpeed;
                            break;
                        case 2:
                            hero.velX = 0;
                            hero.velY = walkSpeed;
                            break;
                        case 3:
                            hero.velX = -walkSpeed;
                            hero.velY = 0;
                            break;
                        case 4:
                            hero.velX = walkSpeed;
                            hero.velY = 0;
                            break;
                        case 5:
                            hero.velX = -diagonalSpeed;
                            hero.velY = -diagonalSpeed;
                            break;
                        case 6:
                            hero.velX = diagonalSpeed;
                            hero.velY = -diagonalSpeed;
                            break;
                        case 7:
                            hero.velX = -diagonalSpeed;
                            hero.velY = diagonalSpeed;
                            break;
                        case 8:
                            hero.velX = diagonalSpeed;
                            hero.velY = diagonalSpeed;
                            break;
                    }
                }

                // Animate based on movement
                if (hero.velX == 0 && hero.velY == 0) {
                    // Standing still shows animation 1; moving calls playAnim(0) when hero.mode is
                    // not 0 and then animates.
                    hero.setAnim(1, 0);
                } else {
                    if (hero.mode != 0) {
                        hero.playAnim(0);
                    }
                    hero.animate();
                }

                hero.step();

                // Clamp hero to scroll bounds
                if (hero.x < scrollMinX) {
                    // Clamping comes after step, so the hero never ends a frame outside the
                    // limits. The y limits use the camera position that scrollLevel already moved
                    // in this tick.
                    hero.setFixed(scrollMinX << 6, hero.fixedY);
                } else if (hero.x > scrollMaxX) {
                    hero.setFixed(scrollMaxX << 6, hero.fixedY);
                }

                if (hero.y - scene.viewport.camY < scrollMinY) {
                    hero.setFixed(hero.fixedX,
                            scene.viewport.camY + scrollMinY << 6);
                } else if (hero.y - scene.viewport.camY > scrollMaxY) {
                    hero.setFixed(hero.fixedX,
                            scene.viewport.camY + scrollMaxY << 6);
                }

                aimSprite.setFixed(hero.fixedX, hero.fixedY);
                aimSprite.isDone();

                // Bomb input (touch or keyboard)
                if (bombCount > 0
                        && (GameCanvas.wasPressed(1) || isTouchZone(fireZone))) {
                    // A press spends the bomb at once and sets the counter to 6. The press frame's
                    // own decrement counts, so the bomb leaves 6 frames after the press.
                    burstMode = 1;
                    fireCounter = 6;
                    aimSprite.setAnim(4, 0);
                    bombCount--;
                }

                // Toggle between straight and spread fire
                if (GameCanvas.wasPressed(262176) || isTouchZone(modeZone)) {
                    // Toggling also reloads fireDelay, so the first volley in the new mode waits a
                    // full interval.
                    if (shotToggle == 0) {
                        shotToggle = 1;
                        weaponIcon.setAnim(0, 0);
                    } else {
                        shotToggle = 0;
                        weaponIcon.setAnim(1, 0);
                    }
                    fireCounter = fireDelay;
                    aimSprite.setAnim(5, 0);
                }

                weaponIcon.isDone();

                // Fire shots
                if (burstMode != 0) {
                    if (fireCounter-- <= 0) {
                        fireCounter = 6;
                        Sprite bomb = scene.templates[21].spawnCopy();
                        // The bomb starts at the right gun's mount point, drawn 10 pixels up to
                        // match its height of -640 (10 << 6), with the hero's speed plus
                        // bombVelocityBias vertically. flags[0] 1 marks it as a player bomb.
                        int spawnY = hero.y + aimSprite.mount.offsetY(0);
                        int spawnX = hero.x + aimSprite.mount.offsetX(0);
                        bomb.pos[0] = spawnY << 6;
                        bomb.pos[1] = -640;
                        bomb.setPos(spawnX, spawnY - 10);
                        bomb.velX = hero.velX;
                        bomb.velY = hero.velY + bombVelocityBias;
                        bomb.gravity = -64;
                        bomb.flags[0] = 1;
                        scene.addSprite(4, bomb);
                        burstMode = 0;
                    }
                } else {
                    // Volleys go out once the counter passes 0; with fireDelay 4 that is every 5
                    // frames.
                    if (fireCounter-- <= 0) {
                        fireCounter = fireDelay;
                        if (shotToggle == 0) {
                            aimSprite.setAnim(1, 0);
                        } else {
                            aimSprite.setAnim(3, 0);
                        }
                        fireShots();
                    }
                }

                // Invulnerability flicker
                if (invulnTimer-- >= 0) {
                    // invulnTimer is decremented on every normal-control frame, so after the
                    // protection ends it keeps falling below 0.
                    aimSprite.active = !hero.active;
                    hero.active = !hero.active;
                } else {
                    aimSprite.active = true;
                    hero.active = true;

                    // Check collision with enemies
                    Sprite enemy;
                    // Contact with a live enemy other than kind 12 pushes the hero down into state
                    // 5. Only kinds 5, 6, 10 and 11 also take a life; other kinds just push.
                    for (int i = scene.layers[5].length - 1; i >= 0; i--) {
                        enemy = scene.layers[5][i];
                        // Several overlapping enemies on one frame can each take a life, because
                        // invulnTimer is set but not checked again inside the loop; the last life
                        // ends it, so no later overlap turns the death into a knockback.
                        if (enemy.kind != 12
                                && enemy.params[4] > 0
                                && Scene.overlaps(
                                    hero, 0, enemy, 1, false)) {
                            hero.gravity = -64;
                            hero.velY = 192;
                            playerState = 5;

                            if (enemy.kind == 5 || enemy.kind == 6
                                    || enemy.kind == 10
                                    || enemy.kind == 11) {
                                invulnTimer = 20;
                                lives--;

                                if (lives <= 0) {
                                    playerState = 3;
                                    Sound.play(1);
                                    hero.setAnim(2, 0);
                                    aimSprite.active = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Decode directional input from keys and touch.
     */
    private byte readInput() {
        // Diagonal keys
        if (GameCanvas.isHeld(2)) {
            return 5;           // up-left
        }
        if (GameCanvas.isHeld(8)) {
            return 6;           // up-right
        }
        if (GameCanvas.isHeld(128)) {
            return 7;           // down-left
        }
        if (GameCanvas.isHeld(512)) {
            return 8;           // down-right
        }

        // Up, possibly combined with left or right
        if (GameCanvas.isHeld(4100)) {
            // Up combined with left gives 5 and with right gives 6, the same codes as the
            // dedicated diagonal keys; the key checks run in this priority order, ahead of touch.
            if (GameCanvas.isHeld(16400)) {
                return 5;
            }
            if (GameCanvas.isHeld(32832)) {
                return 6;
            }
            return 1;           // up
        }

        // Down, possibly combined with left or right
        if (GameCanvas.isHeld(8448)) {
            if (GameCanvas.isHeld(16400)) {
                return 7;
            }
            if (GameCanvas.isHeld(32832)) {
                return 8;
            }
            return 2;           // down
        }

        // Left and right
        if (GameCanvas.isHeld(16400)) {
            return 3;
        }
        if (GameCanvas.isHeld(32832)) {
            return 4;
        }

        // Touch input: move toward the touched point
        if (GameCanvas.isHeldOrPressed(134217728)) {
            // Touch steers toward the touched point. The hero's screen position is its scene
            // position minus the camera, compared with the touch point through directionCode, so
            // the codes match the key codes.
            return directionCode(hero.x - scene.viewport.camX,
                    hero.y - scene.viewport.camY,
                    GameCanvas.touchX, GameCanvas.touchY);
        }

        // Code 0 stands the hero still, or lets it ride with the scroll.
        return 0;
    }

    /**
     * Scroll the level, spawn the entities that come into view and
     * save progress once the top is reached and all enemies are gone.
     * Returns true when the top of the level has been reached.
     */
    private boolean scrollLevel() {
        if (scrollFinished == 0) {
            // Accumulate velocity and move viewport
            scrollRemainder += scrollAccel;
            // The accumulated 1/64 pixels are applied in whole pixels and the rest is kept. >>
            // rounds negative values down, so the remainder stays between 0 and 63. With
            // scrollAccel -128 the view moves exactly 2 pixels up each frame and nothing is
            // carried.
            scene.viewport.scrollBy(0, scrollRemainder >> 6);
            scrollRemainder -= scrollRemainder >> 6 << 6;

            // Every frame spawns the entries that scrollTarget returns for the current camera
            // band.
            spawnEntities(scene.scrollTarget(0, scene.viewport.camY,
                    scene.sceneWidth, scene.viewport.camH));

            // At the level top camY is 0 or below, so comparing an enemy's y with groundY directly
            // compares it with the ground line on screen.
            if (scene.viewport.camY <= 0) {
                scrollFinished = 1;

                // Drop the low-ranked enemies left in the lower part of the screen
                for (int i = scene.layers[5].length - 1; i >= 0; i--) {
                    Sprite s;
                    if ((s = scene.layers[5][i]).kind < 7
                            && s.y > groundY) {
                        scene.removeSprite(5, s);
                    }
                }
            }
        } else if (scene.layers[5].length <= 0) {
            // The stage ends only after the scroll has finished and layer 5, which also holds boss
            // parts, is empty.
            saveProgress();
        }

        scene.viewport.drawLater(hero.x, scene.viewport.camY + (
                scene.viewport.camH >> 1), 20, 0);

        // The result reports whether the top has been reached.
        if (scene.viewport.camY <= 0) {
            scrollFinished = 1;
            return true;
        }
        return false;
    }

    /**
     * Save player progress after level completion.
     */
    private void saveProgress() {
        byte nextScene = 10;
        int score;

        // Writes lives, continues, weapon level and bombs to the slots the constructor reads, so
        // the next stage starts with them.
        GameCanvas.setByteSlotB(4, lives);
        GameCanvas.setByteSlotB(3, coinCount);
        GameCanvas.setByteSlotB(5, weaponLevel);
        GameCanvas.setByteSlotB(6, bombCount);

        // The stage score is the kills made in this stage: the total minus the total saved at the
        // start. With 57 now and 40 saved it is 17, which replaces the best in slot 1 + stageIndex
        // only if it is higher.
        score = killCount - GameCanvas.getIntSlotB(0);
        GameCanvas.setIntSlotB(0, killCount);

        if (score > GameCanvas.getIntSlotB(1 + stageIndex)) {
            GameCanvas.setIntSlotB(1 + stageIndex, score);
        }

        // Stage 7 goes to scene 7 and unlocks nothing. Other stages raise the unlocked count in
        // slot 1 if needed and set slot 2 to the next stage, which the next GameScreen loads.
        if (stageIndex == 7) {
            nextScene = 7;
        } else {
            if (GameCanvas.getByteSlotB(1) < stageIndex + 1) {
                GameCanvas.setByteSlotB(1, stageIndex + 1);
            }
            GameCanvas.setByteSlotB(2, stageIndex + 1);
        }

        GameCanvas.switchTo(nextScene);
        GameCanvas.saveSlots(1);
    }

    /**
     * Set up the buttons for the current game state.
     */
    public final void start() {
        // State 0 (play) shows the level, help and quit buttons, with quit disabled until the game
        // is paused. State 2 (continue) starts the 149-frame countdown and shows retry and back.
        // State 3 starts the menu transition.
        switch (GameCanvas.sceneState) {
            case 0:
                GameCanvas.clearSprites();
                GameCanvas.addSprite(levelButton);
                GameCanvas.addSprite(helpButton);
                GameCanvas.addSprite(quitButton);
                quitButton.enabled = false;
                break;
            case 2:
                timeLeft = 149;
                GameCanvas.clearSprites();
                GameCanvas.addSprite(retryButton);
                GameCanvas.addSprite(backButton);
                break;
            case 3:
                GameCanvas.clearSprites();
                GameCanvas.startMenuTransition(2, 0, 0);
                break;
        }
    }

    /**
     * Enemy spawning system: activate scripted enemies at scroll positions.
     *
     * <p>Format per entry: short[] {type, x, y, side, pattern}
     */
    private void spawnEntities(short[][] entityData) {
        // Entries are spawned from the last to the first.
        for (int i = entityData.length - 1; i >= 0; i--) {
            spawnEntity(entityData[i]);
        }
    }

    /**
     * Spawn one entity; enemies up to kind 9 and bosses have their own setup.
     */
    private void spawnEntity(short[] entityDef) {
        // Kinds 0-9 go to spawnShooter and 10-11 to spawnBoss; higher kinds become plain sprites
        // on their template's layer.
        if (entityDef[0] <= 9) {
            spawnShooter(entityDef);
        } else if (entityDef[0] < 12) {
            spawnBoss(entityDef);
        } else {
            // Create and register the sprite
            Sprite entity = scene.templates[entityDef[0]].spawnCopy();
            // Grid cell to fixed point: column 5 with 16-pixel tiles is 5 × 16 + 8 = 88 pixels,
            // and 88 << 6 = 5632.
            entity.setFixed(entityDef[1] * scene.tileWidth
                    + (scene.tileWidth >> 1) << 6,
                    entityDef[2] * scene.tileHeight
                    + (scene.tileHeight >> 1) << 6);
            entity.group = 2;   // enemy group
            // A side value of 3 calls setMode(2) on the new sprite.
            if (entityDef[3] == 3) {
                entity.setMode(2);
            }

            entity.kind = (byte) entityDef[0];
            entity.pattern = (byte) entityDef[4];

            scene.addSprite(entity.layer, entity);
        }
    }

    /**
     * Spawn a regular enemy, optionally carrying a power-up or in a formation.
     */
    private void spawnShooter(short[] entityDef) {
        Sprite entity = scene.templates[entityDef[0]].spawnCopy();
        entity.setFixed(entityDef[1] * scene.tileWidth + (
                scene.tileWidth >> 1) << 6,
                entityDef[2] * scene.tileHeight + (
                scene.tileHeight >> 1) << 6);
        entity.group = 2;   // enemy group
        if (entityDef[3] == 3) {
            entity.setMode(2);
        }

        entity.kind = (byte) entityDef[0];
        // The byte packs more than the pattern: 0x1A gives formation index 1, bit 3 set and
        // pattern 2 once it is masked below.
        entity.pattern = (byte) entityDef[4];

        // Bits 4-7 select the formation, bit 3 adds a carried power-up
        // (or triple health for kinds 7 and up).
        int dropType = (entity.pattern & 0xf0) >> 4;
        boolean hasShieldAnim = false;

        // With bit 3 set, kinds below 7 carry a template 26 sprite on layer 11 that becomes a
        // pickup when the enemy dies. Kinds 7 and up instead get triple hit points, so 100 becomes
        // 300.
        if ((entity.pattern & 8) != 0) {
            if (entity.kind < 7) {
                Sprite shield = scene.templates[26].spawnCopy();
                scene.addSprite(11, shield);
                entity.attached = shield;
            } else {
                hasShieldAnim = true;
            }
        }

        entity.pattern &= 7;   // keep only the pattern bits

        // frames and patterns come from the shared Screen tables by kind, and the pattern stepping
        // in the update methods indexes them.
        entity.frames = Screen.frames[entity.kind];
        entity.patterns = Screen.patterns[entity.kind];

        if (hasShieldAnim) {
            entity.params[4] =
                    (short) (enemyHealth[entity.kind] * 3);
        } else {
            entity.params[4] = enemyHealth[entity.kind];
        }

        scene.addSprite(entity.layer, entity);

        // The formation is spawned after the leader is added, from copies of it.
        spawnFromMask(itemTypes[dropType], entity);
    }

    /**
     * Spawn a boss enemy with its three parts.
     */
    private void spawnBoss(short[] entityDef) {
        Sprite boss = scene.templates[entityDef[0]].spawnCopy();
        boss.setFixed(entityDef[1] * scene.tileWidth
                + (scene.tileWidth >> 1) << 6,
                entityDef[2] * scene.tileHeight
                + (scene.tileHeight >> 1) << 6);
        boss.group = 2;
        if (entityDef[3] == 3) {
            boss.setMode(2);
        }

        boss.kind = (byte) entityDef[0];

        // The shield bit is read from the pattern field the template copy carries.
        boolean hasShield = (boss.pattern & 8) != 0;

        // Initialize boss HP
        boss.params[4] = enemyHealth[boss.kind];

        // Create 3 sub-parts: body(0), gun(1), brain(2)
        boss.children = new Sprite[3];

        // The boss goes on its template's layer and its parts on layer 5, where player shots reach
        // them; updateBossParts drives the parts through boss.children.
        scene.addSprite(boss.layer, boss);

        // Body part
        Sprite bodyPart = scene.templates[25].spawnCopy();
        bodyPart.setPos(boss.x, boss.y);

        // With the shield bit, the body gets triple hit points (600 for kind 10), the gun 300
        // instead of 100 and the brain 150 instead of 50.
        bodyPart.params[4] = (short) (hasShield
                ? enemyHealth[boss.kind] * 3
                : enemyHealth[boss.kind]);
        scene.addSprite(5, bodyPart);
        boss.children[0] = bodyPart;

        // Gun part
        Sprite gunPart = scene.templates[24].spawnCopy();
        gunPart.setPos(boss.x, boss.y);
        gunPart.params[4] = (short) (hasShield ? 300 : 100);
        scene.addSprite(5, gunPart);
        boss.children[1] = gunPart;

        // Brain part
        Sprite brainPart = scene.templates[23].spawnCopy();
        brainPart.setPos(boss.x, boss.y);
        brainPart.params[4] = (short) (hasShield ? 150 : 50);
        scene.addSprite(5, brainPart);
        boss.children[2] = brainPart;
    }

    /**
     * Spawn the other members of a formation described by a packed mask:
     * bits 0-3 direction (1 = to the right, otherwise to the left),
     * bits 4-7 member count, bits 8-15 x step and bits 16-23 y step.
     */
    private void spawnFromMask(int mask, Sprite entity) {
        // Direction bits of 0 mean no formation.
        if ((mask & 0xf) == 0) {
            return;
        }
        // Steps are the mask values times 4, and member i, from count - 1 down to 1, gets i steps,
        // so farther members move faster and spread out. Mask 0x0831 gives direction 1, count 3
        // and stepX 8 << 2 = 32, making two copies with velX 64 and 32.
        int count = (mask & 0xf0) >> 4;
        int stepX = (mask & 0xff00) >> 8 << 2;
        int stepY = (mask & 0xff0000) >> 16 << 2;
        // The leader gets 17 frames in its current state. Members fly out in falling state 6 with
        // gravity -256, also for 17 frames, and then follow the leader's pattern.
        entity.params[0] = 17;

        if ((mask & 0xf) == 1) {
            for (int i = count - 1; i > 0; i--) {
                Sprite member = entity.spawnCopy();
                member.velX = stepX * i;
                member.velY = stepY * i;
                member.pos[1] = 0;
                member.gravity = -256;
                member.flags[0] = 6;
                member.params[0] = 17;
                member.pattern = entity.pattern;
                member.frames = entity.frames;
                member.patterns = entity.patterns;
                member.setAnim(member.frames[0][1], 0);
                scene.addSprite(member.layer, member);
            }
            return;
        }

        // Any direction value other than 1 sends the members to the left.
        for (int i = count - 1; i > 0; i--) {
            Sprite member = entity.spawnCopy();
            member.velX = -stepX * i;
            member.velY = stepY * i;
            member.pos[1] = 0;
            member.gravity = -256;
            member.flags[0] = 6;
            member.params[0] = 17;
            member.pattern = entity.pattern;
            member.frames = entity.frames;
            member.patterns = entity.patterns;
            member.setAnim(member.frames[0][1], 0);
            scene.addSprite(member.layer, member);
        }
    }

    /**
     * Advance the screen by one frame: dialog, pause menu, gameplay
     * or the continue countdown.
     */
    public final void tick() {
        // A menu takes priority and unpauses the game. Result -2 queues scene 0 and result 1 saves
        // and switches to scene 2; other results keep the menu open.
        if (GameCanvas.menuTable != null) {
            GameCanvas.setPaused(false);
            switch (GameCanvas.updateMenu()) {
                case -2:
                    GameCanvas.resetMenu();
                    GameCanvas.queueNextScene(0);
                    break;
                case 1:
                    GameCanvas.resetMenu();
                    GameCanvas.saveSlots(1);
                    GameCanvas.switchTo(2);
                    break;
            }
        } else if (GameCanvas.paused) {
            // While paused, only the quit button responds, and it or the same key that paused
            // resumes play.
            quitButton.enabled = true;
            levelButton.enabled = false;
            helpButton.enabled = false;

            if (GameCanvas.wasPressed(65536) || GameCanvas.hitTest(quitButton)) {
                GameCanvas.setPaused(false);
                quitButton.enabled = false;
                levelButton.enabled = true;
                helpButton.enabled = true;
            }
        } else {
            // Play runs the updates in a fixed order. The camera comes first so the player clamps
            // use the new camera, and shots come before enemies so hit points lowered this frame
            // trigger deaths in the same frame; hazards, missiles, explosions, particles and
            // pickups follow.
            switch (GameCanvas.sceneState) {
                case 0: {
                    scrollLevel();
                    updatePlayer();
                    updatePlayerShots();
                    updateEnemies();
                    updateHazards();
                    updateMissiles();
                    updateExplosions();
                    updateParticles();
                    collectPickups();

                    // That key or the level button leaves through scene 3; the help button or its
                    // key pauses the game.
                    if (GameCanvas.wasPressed(1179648) || GameCanvas.hitTest(levelButton)) {
                        GameCanvas.queueNextScene(3);
                    } else if (GameCanvas.wasPressed(65536) || GameCanvas.hitTest(helpButton)) {
                        GameCanvas.setPaused(true);
                        quitButton.enabled = true;
                        levelButton.enabled = false;
                        helpButton.enabled = false;
                    }
                    break;
                }
                case 2: {
                    // Retry restores five continues and queues scene 0. Otherwise the end of the
                    // countdown, the key or the back button switches to scene 2.
                    if (GameCanvas.wasPressed(327712) || GameCanvas.hitTest(retryButton)) {
                        coinCount = 5;
                        GameCanvas.queueNextScene(0);
                    } else {
                        if (timeLeft-- <= 0 || GameCanvas.wasPressed(1179648)
                                || GameCanvas.hitTest(backButton)) {
                            GameCanvas.switchTo(2);   // back to menu
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Render the current game screen.
     */
    public final void draw(Graphics g) {
        // States 0 and 2 draw the level and the HUD under an overlay: menu image 3 when paused,
        // image 4 and the countdown on the continue screen. State 3 draws a 30-pixel black band at
        // the menu centre line before the overlay.
        switch (GameCanvas.sceneState) {
            case 0: {
                scene.draw(g);
                drawHud(g);

                if (GameCanvas.paused) {
                    menuSprites.drawImageRegion(g, 3, vx, vy, vw, vh, 0, 3);
                }
                break;
            }
            case 2: {
                scene.draw(g);
                drawHud(g);

                menuSprites.drawImageRegion(g, 4, vx, vy,
                        vw, vh - 16, 0, 3);

                // timeLeft / 15 shows 9 down to 0 as timeLeft runs from 149 to 1.
                if (timeLeft > 0) {
                    Resources.drawTextAligned(g, digitFont, '0', 1, new StringBuffer().append("").append(
                            timeLeft / 15).toString(),
                            vx, vy + 16, vw, vh,
                            3);
                }
                break;
            }
            case 3: {
                scene.draw(g);
                Resources.fillRect(g, vx, GameCanvas.menuCenterY - 15,
                        vw, 30, 0xFF000000);
                GameCanvas.drawOverlay(g);
                break;
            }
        }

        // Credits are drawn on top in every state.
        drawCredits(g);
    }

    /**
     * Draw the HUD (lives, health, score, bombs, weapon mode).
     */
    private void drawHud(Graphics g) {
        // The top-left digits show coinCount and the three icons show lives. The top-right number
        // is killCount, the bottom-left digits are bombCount and the weapon mode icon sits at the
        // cursor position.
        hudSprites.drawImageAt(g, 2, hudX, hudY);

        hudSprites.drawImageAt(g, 0, livesIconX, livesIconY);
        Resources.drawText(g, digitFont, '0', 1, new StringBuffer().append("").append(coinCount).toString(),
                livesTextX, livesTextY);

        // Image 4 marks a life still held and 3 a lost one, so lives 2 draws two image-4 icons and
        // then one image-3 icon.
        hudSprites.drawImageAt(g, lives >= 1 ? 4 : 3,
                stageIconsX, stageIconsY);
        hudSprites.drawImageAt(g, lives >= 2 ? 4 : 3,
                stageIconsX + 10, stageIconsY);
        hudSprites.drawImageAt(g, lives >= 3 ? 4 : 3,
                stageIconsX + 20, stageIconsY);

        hudSprites.drawImageAt(g, 5, bombIconX, bombIconY);
        Resources.drawTextAligned(g, digitFont, '0', 1, new StringBuffer().append("").append(killCount).toString(),
                bombTextX, bombTextY, 0, 15, 24);

        hudSprites.drawImageAt(g, 1, fireIconX, fireIconY);
        hudSprites.drawImageAt(g, 0, shieldIconX, shieldIconY);
        Resources.drawText(g, digitFont, '0', 1, new StringBuffer().append("").append(bombCount).toString(),
                ammoTextX, ammoTextY);

        weaponIcon.draw(g, cursorX, cursorY);
    }

    // -----------------------------------------------------------------
    // MESSAGE / CREDITS METHODS
    // -----------------------------------------------------------------

    /**
     * Build the message text and the dialog for the given mode.
     */
    public static final void openMessage(int mode) {
        String[] lines;

        new Profile(Resources.texts);
        statusText = (lines = Profile.load(1))[0];
        toText = lines[1];

        lines = Resources.split(Resources.loadText("/s.pak", 0), '\n');

        statusText = new StringBuffer().append(statusText).append(" ")
                .append(lines[2]).append(" ")
                .append(lines[5]).append(" ")
                .append(Profile.game()).append(" ")
                .append(Profile.player()).append(" ")
                .append(Profile.mode()).append(" ")
                .append(Profile.info()).append(" ")
                .append(Profile.score()).append(" ")
                .toString();

        // The dialog spans the screen less 24 pixels on each side.
        dialogBox = new Dialog(0,
                GameCanvas.width - 24 - 24,
                GameCanvas.height - 24 - 24,
                -1, 0, 0, 2);

        switch (mode) {
            case 0:
                // Mode 0 appends the stage from slot 2 after " 0", so stage 3 becomes " 03".
                statusText = new StringBuffer().append(statusText).append(
                        lines[3]).append(" 0").append(GameCanvas.getByteSlotB(2)).toString();
                dialogBox.setText(lines[0]);
                break;
        }

        statusText = new StringBuffer().append(statusText).append(" ")
                .append(lines[5]).toString();

        // The split lines are cleared once they have been used.
        int length = lines.length;
        while (--length >= 0) {
            lines[length] = null;
        }
    }

    /**
     * Handle input on the message dialog: 1 when confirmed and sent,
     * 2 when cancelled, otherwise 0.
     */
    public static final int updateMessage() {
        // The confirm key works only after the dialog has finished its text, but the primary
        // button works at any time.
        if ((dialogBox.isFinished() && GameCanvas.wasPressed(327712))
                || GameCanvas.isSpriteIdHit(Button.primaryButton)) {
            new StringBuffer().append(statusText).append(" to ").append(
                    toText).toString();

            // Result 1 is reported only when sendMessage returns 1. Otherwise the dialog stays
            // open and 0 is returned.
            if (Resources.sendMessage(statusText, toText) == 1) {
                return 1;
            }
        } else if (GameCanvas.wasPressed(1179648) || GameCanvas.isSpriteIdHit(Button.secondaryButton)) {
            return 2;
        }
        return 0;
    }

    /**
     * Draw the message screen: background and dialog.
     */
    public static final void paintMessage(Graphics g) {
        // The background is drawn only when both image entries are present; the dialog is given
        // the full screen rectangle.
        GameCanvas.fillScreen(g, 0xFF180E33);

        // Draw background images if available
        if (backgroundImages != null && backgroundImages[0] != null
                && backgroundImages[1] != null) {
            Resources.drawImage(g, backgroundImages[0],
                    backgroundImages[1],
                    0, 0, GameCanvas.width, GameCanvas.height);
        }

        dialogBox.draw(g, 0, 0, GameCanvas.width, GameCanvas.height, 3);
    }

    /**
     * Load credits text from /s.pak.
     */
    private static void loadCredits() {
        // The width is measured once so drawCredits can tell when the line has left the screen.
        creditsText = Resources.readText(
                Resources.loadText("/s.pak", 3));
        creditsWidth = Resources.textWidth(
                creditsText);
    }

    /**
     * Draw the scrolling credits text.
     */
    private static void drawCredits(Graphics g) {
        // The text starts at the right edge, one font height above the bottom, and moves one pixel
        // left per draw until it has passed the left edge. A 176-pixel screen and a 300-pixel line
        // take 476 draws.
        if (scrollOffset < GameCanvas.width + creditsWidth) {
            Resources.drawString(g, creditsText,
                    0 + GameCanvas.width - scrollOffset,
                    0 + GameCanvas.height - Resources.fontHeight,
                    0xFFFFFFFF, 0, 0);
            scrollOffset++;
        }
    }
}
