import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story job: a new game runs the script of /event.bin from its first event through the camp
 * menu and, after a victory, to the end credits and back to the title; then the script's rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startAtTheMainMenu() {
        canvas = GameHarness.start();
        GameHarness.toMainMenu();
    }

    /** Main-menu entry 0, then waits for the first portrait dialog. */
    static void newGame() {
        while (canvas.gameMenu.cursor != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the first dialog",
                () -> canvas.currentScreen == canvas.gameScreen && BaseScreen.state == 2);
    }

    @Test
    public void newGamePlaysBlockZeroToTheCampMenuAndAfterAVictoryBlockOneToTheCreditsAndTheTitle() {
        newGame();
        assertEquals("block 0", 0, GameScreen.eventIndex);
        assertTrue("the opening group set its story flag", Flags.occupied[1]);
        assertEquals("and changed the background", 2, GameScreen.bgIndex);
        assertEquals("then the music", 1, BaseScreen.currentBgm);
        assertSame("the dialog shows the block's first table", EventLoader.dialogs[0].labels, GameScreen.dialogText);
        // Its second line (code 1110) brings speaker 1 in on the right with expression 1 over the portrait.
        for (int i = 0; canvas.gameScreen.rightSlot != 1; i++) {
            assertTrue("speaker 1 comes in", i < 50);
            GameHarness.press(GameHarness.SELECT);
        }
        assertEquals(1, canvas.gameScreen.rightAnim);

        Set<Integer> seen = GameHarness.storyToTheCamp();
        // Scene states the story passes through on its way to the camp.
        for (int s : new int[] {10, 4, 3, 9}) {
            assertTrue("scene state " + s + " in " + seen, seen.contains(s));
        }
        assertEquals("the map change loaded map 1", 1, GameScreen.mapManager.mapId);
        assertEquals("the camp menu's group moved the story stage", 1, GameScreen.player.stage);

        assertEquals("the sortie entry", 0, canvas.gameScreen.cursor);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the battle", () -> canvas.currentScreen == canvas.battleScene);
        // The victory return as BattleScene makes it, between two frames.
        Display.getDisplay(canvas.app).callSerially(
                () -> canvas.imageLoader.switchTo(canvas.battleScene, canvas.gameScreen, (byte)1));
        GameHarness.waitFor("the credits", () -> canvas.currentScreen == canvas.gameScreen && BaseScreen.state == 8);
        assertEquals("block 1", 1, GameScreen.eventIndex);
        assertEquals("its background", 1, GameScreen.bgIndex);

        // Presses SELECT while the credits show, to page through them until the title returns.
        GameHarness.waitFor("the title after the credits", () -> {
            if (canvas.currentScreen == canvas.gameScreen && BaseScreen.state == 8) {
                GameHarness.press(GameHarness.SELECT);
            }
            return canvas.currentScreen == canvas.gameMenu && BaseScreen.state == 3;
        });
        assertNull("the script is dropped", BaseScreen.script);
        newGame();
        assertEquals("a new game starts at block 0 again", 0, GameScreen.eventIndex);
        // The new game loads block 0 again, with all 11 events.
        assertEquals(11, EventLoader.events.length);
    }

    /** Drives state 1 by hand with the game loop stopped, over block 0 loaded afresh. */
    @Test
    public void scriptSkipsEventsOutsideTheStageRunsChainedGroupsTogetherAndLoadsTheNextBlock() throws Exception {
        if (canvas.currentScreen != canvas.gameScreen) {
            newGame();
        }
        // The pause lets a frame already under way finish, so only step() changes the state from
        // here on.
        canvas.stopThread();
        Thread.sleep(200);
        GameScreen screen = canvas.gameScreen;

        // A chained group runs together: the flag and then the background, in one pass.
        screen.loadEvent(0);
        // Cleared first, so the assert shows that this pass set the flag.
        Flags.occupied[1] = false;
        step(screen);
        assertTrue(Flags.occupied[1]);
        assertEquals("the last member is handled", 11, BaseScreen.state);
        assertEquals("both members are passed", 2, EventLoader.eventIndex);

        // ... and advances only when all are finished: a first member that waits two passes.
        screen.loadEvent(0);
        // Turns the first member into a wait of two passes.
        EventLoader.events[0].kind = 6;
        EventLoader.events[0].waitTicks = 2;
        step(screen);
        assertEquals(11, BaseScreen.state);
        assertEquals("held while the wait runs", 0, EventLoader.eventIndex);
        step(screen);
        assertEquals(2, EventLoader.eventIndex);

        // An event outside the stage range is skipped: the message shown is the next one's.
        EventLoader.eventIndex = 4;
        step(screen);
        assertFalse(EventLoader.events[4].finished);
        assertEquals(4, BaseScreen.state);
        assertSame(EventLoader.dialogs[1].labels, GameScreen.dialogText);
        assertEquals(6, EventLoader.eventIndex);

        // The end of a block loads the next one, also when its last event (text over a picture)
        // moves the index itself.
        EventEntry[] block = new EventEntry[8];
        System.arraycopy(EventLoader.events, 0, block, 0, 8);
        EventLoader.events = block;
        EventLoader.eventIndex = 7;
        step(screen);
        assertEquals(9, BaseScreen.state);
        step(screen);
        step(screen);
        assertEquals(1, GameScreen.eventIndex);
        assertEquals("block 1", 2, EventLoader.events.length);
        assertEquals(0, EventLoader.eventIndex);
        assertEquals(7, EventLoader.events[0].kind);
        // Restarts the game loop that was stopped above, so later tests find it running.
        canvas.startThread();
    }

    /** One pass of the story state. */
    static void step(GameScreen screen) {
        // Each pass leaves a different state (11, 4 or 9), so the script state 1 is set again
        // before every pass.
        BaseScreen.state = 1;
        screen.paintScreen();
    }
}
