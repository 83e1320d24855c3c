import java.util.HashSet;
import java.util.Set;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside the test's JVM (no display, record store in memory) and
 * drives it as a player does: keys go through the canvas, and the game's own loop runs the frames.
 */
class GameHarness {
    /**
     * The same codes as BattleTest, plus BACK.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the sound prompt that follows the logo. */
    static GameCanvas start() {
        // With the system class loader the game's classes are the test's own, so the statics read
        // here belong to the running game.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "GameAppBase"});
        // Set once the game has built its canvas.
        waitFor("the canvas", () -> BaseScreen.canvas != null);
        canvas = BaseScreen.canvas;
        waitFor("the sound prompt", () -> canvas.currentScreen == canvas.gameMenu && BaseScreen.state == 9);
        return canvas;
    }

    /** From the sound prompt (sound off) through the title to the main menu. */
    static void toMainMenu() {
        press(DOWN);
        press(SELECT);
        waitFor("the title", () -> canvas.currentScreen == canvas.gameMenu && BaseScreen.state == 10);
        press(SELECT);
        waitFor("the main menu", () -> BaseScreen.state == 3);
    }

    /**
     * Presses select wherever the story waits for a key until the camp menu opens (so its sortie
     * is not picked), and returns the story states passed on the way.
     */
    static Set<Integer> storyToTheCamp() {
        Set<Integer> seen = new HashSet<Integer>();
        waitFor("the camp menu", () -> {
            // Recorded before the check, so the camp's -1 is in the set too.
            seen.add((int)BaseScreen.state);
            // SELECT only on story states 2 and up; never on -1, where it would pick the sortie.
            if (canvas.currentScreen == canvas.gameScreen && BaseScreen.state >= 2) {
                canvas.keyPressed(SELECT);
                canvas.keyReleased(SELECT);
            }
            return canvas.currentScreen == canvas.gameScreen && BaseScreen.state == -1;
        });
        return seen;
    }

    /** Moves the camp menu's cursor to the entry and selects it. */
    static void campEntry(int entry) {
        if (BaseScreen.state != -1) {
            throw new AssertionError("not on the camp menu: state " + BaseScreen.state);
        }
        while (canvas.gameScreen.cursor != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(3);
    }

    static void frames(int n) {
        // Counts game frames, not time; this only finishes while the game's loop runs.
        int end = canvas.frameNumber + n;
        waitFor(n + " frames", () -> canvas.frameNumber >= end);
    }

    static void waitFor(String what, Condition c) {
        // 20 s limit per wait; the message gives the state and the screen.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + BaseScreen.state
                        + ", screen " + (canvas == null ? null : canvas.currentScreen) + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
