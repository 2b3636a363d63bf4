/**
 * A scene of the main loop: start() runs when it is entered (GameCanvas.sceneState holds the
 * state it was entered with), tick() once a frame and draw() on each repaint.
 */
public interface Screen extends Painter {
    /**
     * The enemy tables, indexed by enemy kind 0-9 and filled when a stage loads. frames[kind] has
     * rows {state, anim, velX, velY, rate, shotType, speed1, speed2}, the last two being the
     * knock-back and the blink rows; patterns[kind] has rows of (frameRow, frames) pairs that end
     * in the index of the next pattern.
     */
    short[][][] frames = new short[10][][];
    /**
     * Interface fields are static and final, so one pair of tables is shared by every screen; a
     * stage load replaces their rows, never the arrays.
     */
    short[][][] patterns = new short[10][][];

    void start();

    void tick();
}
