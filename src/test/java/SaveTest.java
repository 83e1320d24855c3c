/*
 * Drives one running game through the camp's and the title's save and load screens with simulated
 * key presses. It checks that a load gives back a text snapshot of the game's static state taken
 * at save time. The tests share the canvas, screen and menu set once before the class, plus
 * `saved` and `savedTime` from b, so they depend on the name-ordered run. c, d and e compare
 * against b's save, and f writes slot 2, which a and d expect to be empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving in the camp menu (system, save) and loading from the camp menu and from the title's
 * load entry. One game runs for the whole class, in order: the fresh store, a New game and a save,
 * a load from the camp, an empty slot, and a load from the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Slot 1 is the one b fills; slot 2 stays empty until f, so a and d use it for the empty-slot
     * case.
     */
    static final int SLOT = 1;
    static GameCanvas canvas;
    static GameScreen game;
    static GameMenu menu;
    /**
     * Snapshot taken during b's save countdown; c, d and e compare loads against it.
     */
    static String saved;
    /**
     * Play time recorded in the slot by b's save; e expects the title's slot list to read the same
     * value back from the store.
     */
    static long savedTime;

    @BeforeClass
    public static void startToTheMainMenu() {
        // The screen and menu are cached so the helpers can tell which one `canvas.currentScreen`
        // is.
        canvas = GameHarness.start();
        game = canvas.gameScreen;
        menu = canvas.gameMenu;
        GameHarness.toMainMenu();
    }

    /** Everything a save should give back: story position, money, party and inventory. */
    static String snapshot() throws IllegalAccessException {
        // One header line of story, map and gold fields, then one line per card, then the
        // inventory as itemId x count pairs; two snapshots are equal only if all of these match.
        StringBuffer b = new StringBuffer();
        b.append("progress ").append(BaseScreen.progress).append(" block ").append(BaseScreen.eventIndex)
                .append(" stage ").append(GameScreen.player.stage).append(" position ").append(GameScreen.player.position)
                .append(" map ").append(GameScreen.mapManager.mapId).append(" bg ").append(GameScreen.bgIndex)
                .append('/').append(GameScreen.bgFrame).append(" gold ").append(BattleUnit.gold).append("\n");
        for (int i = 0; i < GameScreen.cards.size(); i++) {
            Object card = GameScreen.cards.elementAt(i);
            // Every declared Card field is written, so a change in any card field makes the
            // snapshots differ.
            for (Field f : Card.class.getDeclaredFields()) {
                // Needed to read non-public fields; without it `f.get` can throw the
                // IllegalAccessException that snapshot declares.
                f.setAccessible(true);
                b.append(f.getName()).append('=').append(f.get(card)).append(' ');
            }
            b.append("\n");
        }
        for (int i = 0; i < GameScreen.inventory.size(); i++) {
            Slot s = (Slot)GameScreen.inventory.elementAt(i);
            b.append(s.itemId).append('x').append(s.count).append(' ');
        }
        return b.toString();
    }

    /** Camp menu, system, then its entry: 1 load, 2 save, 3 back to the title. */
    static void system(int entry) {
        // Camp entry 6 opens the system submenu in state -7; the loop below only ends if `entry`
        // is a value the cursor reaches.
        GameHarness.campEntry(6);
        assertEquals(-7, BaseScreen.state);
        while (game.cursor != entry) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
    }

    /** Picks a slot in the camp's or the title's slot list. */
    static void slot(int slot) {
        // The camp's slot list keeps its cursor on GameScreen and the title's on GameMenu, so the
        // cursor read depends on the current screen.
        while ((canvas.currentScreen == game ? game.cursor : menu.cursor) != slot) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
    }

    static void waitForTheCamp() {
        // State -1 on the game screen is the camp menu; two more frames pass before the caller
        // sends keys.
        GameHarness.waitFor("the camp menu", () -> canvas.currentScreen == game && BaseScreen.state == -1);
        GameHarness.frames(2);
    }

    @Test
    public void a_theFirstStartMakesThreeEmptySlotsAndAnEmptySlotDoesNotLoad() throws Exception {
        // The first start makes exactly one record store with four records: slots 1 to 3 each hold
        // the single byte -1 for an empty slot.
        String[] stores = RecordStore.listRecordStores();
        assertEquals("the game's one store", 1, stores.length);
        RecordStore store = RecordStore.openRecordStore(stores[0], false);
        assertEquals("three slots and the version", 4, store.getNumRecords());
        for (int i = 1; i <= 3; i++) {
            assertArrayEquals(new byte[] {-1}, store.getRecord(i));
        }
        store.closeRecordStore();

        // Main-menu entry 1 opens the load slots in state 5; selecting the empty slot 2 keeps
        // state 5 and the menu screen, and BACK returns to state 3.
        while (menu.cursor != 1) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
        assertEquals("the load slots", 5, BaseScreen.state);
        slot(2);
        assertEquals("an empty slot does nothing", 5, BaseScreen.state);
        assertSame(menu, canvas.currentScreen);
        GameHarness.press(GameHarness.BACK);
        assertEquals(3, BaseScreen.state);
    }

    @Test
    public void b_saveInTheCampFillsTheSlotList() throws Exception {
        while (menu.cursor != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the story screen", () -> canvas.currentScreen == game);
        canvas.imageLoader.switchTo(game, game, (byte)-1);
        waitForTheCamp();
        // A party further on in the story.
        BaseScreen.progress = 2;
        BaseScreen.eventIndex = 1;
        GameScreen.player.stage = 3;
        GameScreen.player.position = 93;
        GameScreen.mapManager.mapId = 1;
        GameScreen.bgIndex = 2;
        ((Card)GameScreen.cards.elementAt(0)).level = 4;

        // System entry 2 is save, giving state -14; slot 1 status -1 means it is still empty.
        system(2);
        assertEquals("the save slots", -14, BaseScreen.state);
        assertEquals(-1, GameMenu.slotStatus[SLOT]);
        slot(SLOT);
        assertEquals("the countdown", -16, BaseScreen.state);
        // Taken during the countdown (state -16), before the write ends, so it holds the state the
        // save records.
        saved = snapshot();
        GameHarness.waitFor("saved", () -> BaseScreen.state == -17);
        savedTime = GameMenu.slotTimes[SLOT];
        // The slot shows progress 2 as its chapter and the first card's level 4 as its flag, both
        // set above.
        assertEquals("the chapter", 2, GameMenu.slotStatus[SLOT]);
        assertEquals("the level", 4, GameMenu.slotFlags[SLOT]);
        assertTrue("the play time", savedTime > 0 && savedTime <= BaseScreen.playTime);
        GameHarness.waitFor("the slot list again", () -> BaseScreen.state == -14);
        GameHarness.frames(2);
        // Play time keeps counting after the save, so it is now larger than the saved time.
        assertTrue("play time counts on", BaseScreen.playTime > savedTime);
        // Backs out of the slot list and the system menu to the camp.
        GameHarness.press(GameHarness.BACK);
        GameHarness.press(GameHarness.BACK);
    }

    @Test
    public void c_loadInTheCampGivesTheSaveBackOnce() throws Exception {
        // Camp entry 4 and these keys reach the buy list (state -10); the next check confirms the
        // snapshot now differs from the save, so the later equality shows the load restored it.
        GameHarness.campEntry(4);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the buy list", () -> BaseScreen.state == -10);
        GameHarness.press(GameHarness.BACK);
        assertNotEquals("a purchase since the save", saved, snapshot());

        // System entry 1 is load, giving state -15.
        system(1);
        assertEquals("the load slots", -15, BaseScreen.state);
        slot(SLOT);
        waitForTheCamp();
        assertEquals(saved, snapshot());
        assertNotNull("the script block is loaded anew", BaseScreen.script);
    }

    @Test
    public void d_anEmptySlotInTheCampChangesNothing() throws Exception {
        // Slot 2 is still empty here, so the list stays at -15 and nothing is restored.
        system(1);
        slot(2);
        assertEquals(-15, BaseScreen.state);
        assertEquals(saved, snapshot());
        GameHarness.press(GameHarness.BACK);
        GameHarness.press(GameHarness.BACK);
    }

    @Test
    public void e_loadFromTheTitleAfterGoingBackToIt() throws Exception {
        // Entry 3 goes back to the title, state 3, and the check below shows the inventory was
        // emptied.
        system(3);
        GameHarness.waitFor("the main menu", () -> canvas.currentScreen == menu && BaseScreen.state == 3);
        assertEquals("the game is cleared", 0, GameScreen.inventory.size());
        while (menu.cursor != 1) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
        assertEquals(5, BaseScreen.state);
        // Opening the title's load list rereads the slot from the store: status 2 and b's time.
        assertEquals("the slot list reads the save back", 2, GameMenu.slotStatus[SLOT]);
        assertEquals(savedTime, GameMenu.slotTimes[SLOT]);
        slot(SLOT);
        waitForTheCamp();
        assertEquals(saved, snapshot());
    }

    @Test
    public void f_aCampSaveOfTheStoryLoadedFromTheTitleGoesOnToBlockOneAfterTheVictory() throws Exception {
        // Plays a new game to the camp, saves it into slot 2, returns to the title and loads it
        // back, which must land on block 0.
        system(3);
        GameHarness.waitFor("the main menu", () -> canvas.currentScreen == menu && BaseScreen.state == 3);
        while (menu.cursor != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the story screen", () -> canvas.currentScreen == game);
        GameHarness.storyToTheCamp();
        system(2);
        slot(2);
        GameHarness.waitFor("saved", () -> BaseScreen.state == -17);
        GameHarness.waitFor("the slot list again", () -> BaseScreen.state == -14);
        GameHarness.press(GameHarness.BACK);
        GameHarness.press(GameHarness.BACK);
        system(3);
        GameHarness.waitFor("the main menu", () -> canvas.currentScreen == menu && BaseScreen.state == 3);
        while (menu.cursor != 1) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
        slot(2);
        waitForTheCamp();
        assertEquals("block 0", 0, BaseScreen.eventIndex);

        GameHarness.campEntry(0);
        GameHarness.waitFor("the battle", () -> canvas.currentScreen == canvas.battleScene);
        // Ends the battle with code 1 on the display thread via callSerially, so it runs between
        // frames.
        Display.getDisplay(canvas.app).callSerially(() -> canvas.battleScene.endBattle((byte)1));
        // The camp menu must not reappear before the credits (state 8); reaching them means block
        // 1 was loaded.
        GameHarness.waitFor("the credits", () -> {
            assertFalse("the camp menu comes back", canvas.currentScreen == game && BaseScreen.state == -1);
            return canvas.currentScreen == game && BaseScreen.state == 8;
        });
        assertEquals("block 1", 1, BaseScreen.eventIndex);
    }
}
