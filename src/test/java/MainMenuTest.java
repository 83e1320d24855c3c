/*
 * Covers the main menu's entries and the pause screen, using one game that answers ON at the sound
 * prompt, unlike GameHarness.toMainMenu, which answers OFF. Tests run in name order and each ends
 * on the main menu (state 3). z_ comes last because it destroys the MIDlet. Sound is checked
 * through the MMAPI Player objects in BaseScreen.sounds, and what is drawn is checked by painting
 * the canvas into an image that paintCanvas makes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's other entries: the sound prompt and sound switch, credits, help, exit, and the
 * pause screen. One game runs for the whole class; every test starts and ends on the main menu
 * except the exit test, which runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static GameCanvas canvas;
    static GameMenu menu;

    /** Answers the sound prompt after the logo with ON, then goes on through the title. */
    @BeforeClass
    public static void startWithSoundOn() {
        canvas = GameHarness.start();
        menu = canvas.gameMenu;
        // Row 0 of the prompt is ON, so a plain SELECT switches sound on.
        assertEquals("the prompt opens on ON", 0, menu.cursor);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the title", () -> canvas.currentScreen == menu && BaseScreen.state == 10);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the main menu", () -> BaseScreen.state == 3);
    }

    /** Moves the main-menu cursor to the entry and selects it. */
    static void open(int entry) {
        moveTo(entry);
        GameHarness.press(GameHarness.SELECT);
    }

    static void moveTo(int entry) {
        // At most six downs are pressed. An entry the cursor never reaches fails the assert
        // instead of looping forever.
        for (int i = 0; i < 6 && menu.cursor != entry; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("the main menu's cursor", entry, menu.cursor);
    }

    /** Main-menu entry 2: row 0 is ON, row 1 OFF. */
    static void switchSound(boolean on) {
        open(2);
        assertEquals(7, BaseScreen.state);
        if (!on) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
        assertEquals(3, BaseScreen.state);
        assertEquals("back on the entry that opened it", 2, menu.cursor);
    }

    /**
     * A track with no Player counts as not playing.
     */
    static boolean playing(int track) {
        Player p = BaseScreen.sounds[track];
        return p != null && p.getState() == Player.STARTED;
    }

    @Test
    public void a_soundPromptAndSwitchPlayStopAndStaySilentWhileOff() {
        assertTrue("ON at the prompt switches sound on", BaseScreen.soundEnabled);
        assertEquals("the title track", 0, BaseScreen.currentBgm);
        assertTrue("and plays it", playing(0));

        switchSound(false);
        assertFalse(BaseScreen.soundEnabled);
        assertFalse("OFF stops the title track", playing(0));

        // With sound off, playSound must leave the slot empty rather than making a Player that
        // stays silent.
        menu.playSound(3);
        assertNull("playSound makes no player while sound is off", BaseScreen.sounds[3]);
        assertFalse(playing(0));

        switchSound(true);
        assertTrue(BaseScreen.soundEnabled);
        assertTrue("ON plays the title track again", playing(0));
    }

    @Test
    public void b_creditsAndHelpShowTheirTextAndReturnToTheirEntry() {
        open(3);
        assertEquals("credits", 4, BaseScreen.state);
        assertTrue("the credits lines are drawn", whitePixels() > 0);
        GameHarness.press(GameHarness.BACK);
        assertEquals(3, BaseScreen.state);
        assertEquals(3, menu.cursor);

        open(4);
        assertEquals("help", 6, BaseScreen.state);
        assertTrue("the help lines are drawn", whitePixels() > 0);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(3, BaseScreen.state);
        assertEquals(4, menu.cursor);
    }

    static int whitePixels() {
        return whitePixels(paintCanvas());
    }

    /**
     * Alpha is masked off, so only fully white RGB counts. Text drawn in white on the black pause
     * screen shows up as a count above zero.
     */
    static int whitePixels(int[] rgb) {
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xffffff) {
                white++;
            }
        }
        return white;
    }

    /** Stops the loop, paints the canvas into an image and returns its pixels. */
    static int[] paintCanvas() {
        // The loop counts as stopped once frameNumber holds still for 100 ms, so its own paint
        // cannot run while this one draws into the image. The loop is started again before
        // returning.
        canvas.stopThread();
        GameHarness.waitFor("the loop to stop", () -> {
            int n = canvas.frameNumber;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return n == canvas.frameNumber;
        });
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        canvas.startThread();
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void c_hideStopsTheMusicAndPausesUntilSelectResumesIt() {
        assertTrue(playing(0));
        // hideNotify and showNotify are called on the test's thread, just as the device would call
        // them.
        canvas.hideNotify();
        assertTrue(canvas.isHidden);
        assertFalse("hiding stops the music", playing(0));
        int[] pause = paintCanvas();
        assertEquals("the pause screen is black", 0, pause[0] & 0xffffff);
        assertTrue("with its line of text", whitePixels(pause) > 0);
        int cursor = menu.cursor;
        // DOWN while paused must not move the menu cursor, and showNotify alone must not lift the
        // pause.
        GameHarness.press(GameHarness.DOWN);
        canvas.showNotify();
        assertTrue("only the select key leaves the pause screen", canvas.isHidden);
        assertEquals("keys do not reach the menu while paused", cursor, menu.cursor);
        assertFalse(playing(0));

        GameHarness.press(GameHarness.SELECT);
        assertFalse(canvas.isHidden);
        assertEquals("the resuming key is not passed on", 3, BaseScreen.state);
        assertTrue("resuming replays the current track", playing(0));

        // A new Player object for track 0 shows that showNotify started the track again rather
        // than leaving the old one running.
        Player before = BaseScreen.sounds[0];
        canvas.showNotify();
        assertNotSame("showNotify starts the current track again", before, BaseScreen.sounds[0]);
        assertTrue(playing(0));

        // The same hide and resume again, this time with sound off. Switching sound back on at the
        // end leaves the next test with the starting setup.
        switchSound(false);
        canvas.hideNotify();
        GameHarness.press(GameHarness.SELECT);
        canvas.showNotify();
        assertFalse(canvas.isHidden);
        assertFalse("with sound off neither resume plays anything", playing(0));
        switchSound(true);
    }

    @Test
    public void d_aTransitionOutsideInstantModeLoadsTheWholeScreenInOneUpdate() {
        // callSerially runs the transition on the display's event thread instead of the test's
        // thread.
        Display.getDisplay(canvas.app).callSerially(
                () -> canvas.imageLoader.startTransitionInstant(menu, menu, false));
        GameHarness.waitFor("the main menu again", () -> canvas.currentScreen == menu);
        assertNotNull("the title screen's own images are loaded again", menu.background);
        assertNotNull(menu.arrowImage);
        assertEquals(3, BaseScreen.state);
    }

    @Test
    public void z_exitDestroysTheMidlet() {
        // Entry 5 is exit. Only keyPressed is sent, since the MIDlet may already be gone by the
        // time a release would arrive.
        moveTo(5);
        canvas.keyPressed(GameHarness.SELECT);
        GameHarness.waitFor("the loop to stop", () -> canvas.gameThread == null);
        assertTrue(canvas.exitRequested);
        // The MIDlet's context disappears from MIDletBridge once the MIDlet has been destroyed.
        GameHarness.waitFor("the MIDlet to be destroyed",
                () -> MIDletBridge.getMIDletContext(canvas.app) == null);
        assertNotSame(canvas.app, MIDletBridge.getCurrentMIDlet());
    }
}
