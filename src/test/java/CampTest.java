/*
 * Plays the camp menu's screens with the game's own loop running, sending keys through
 * GameHarness.press instead of painting frames by hand. Tests run in name order, a_ to f_, against
 * one shared game, so each one sees the money and items the earlier ones left: e_ equips the item
 * 0 that d_ bought. The asserts track GameScreen state codes: -1 is the camp menu, -10 the buy
 * list, -11 the sell list, -12 the quantity dialog, -18 the not-enough-money popup and -19 the
 * trade-done popup. Each test has to end on the camp menu, because campEntry refuses to start
 * anywhere else.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The camp menu (GameScreen state -1) after a New game: party, equipment, items, shop buy and
 * sell, and the system menu's sound switch. One game runs for the whole class; every test starts
 * and ends on the camp menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {
    /**
     * Camp menu cursor positions for campEntry. Entry 0, the sortie, is never picked here.
     */
    static final int PARTY = 1, EQUIPMENT = 2, ITEMS = 3, BUY = 4, SELL = 5, SYSTEM = 6;
    static GameCanvas canvas;
    static GameScreen game;

    /** New game from the main menu; once its party and stock exist, opens the camp menu the way a load does. */
    @BeforeClass
    public static void newGameThenCamp() {
        canvas = GameHarness.start();
        game = canvas.gameScreen;
        GameHarness.toMainMenu();
        while (canvas.gameMenu.cursor != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor("the story screen", () -> canvas.currentScreen == game);
        // Switching straight to state -1 skips the rest of the story, which is not needed for
        // these tests.
        canvas.imageLoader.switchTo(game, game, (byte)-1);
        GameHarness.waitFor("the camp menu", () -> canvas.currentScreen == game && BaseScreen.state == -1);
        GameHarness.frames(2);
    }

    /**
     * BACK has to land on the camp menu with its cursor still on the entry that opened the screen.
     * Otherwise the test fails at once.
     */
    static void back(int entry) {
        GameHarness.press(GameHarness.BACK);
        assertEquals(-1, BaseScreen.state);
        assertEquals("back on the entry that opened it", entry, game.cursor);
    }

    static int held(int itemId) {
        return game.countHeld((short)itemId);
    }

    static Card card(int i) {
        return (Card)GameScreen.cards.elementAt(i);
    }

    static void pressTimes(int key, int n) {
        for (int i = 0; i < n; i++) {
            GameHarness.press(key);
        }
    }

    /** In the buy list, selects row 0 of the tab and asks for n (Right n times). */
    static void buy(int tab, int n) {
        // The RIGHT count is tab - game.cursor, so only tabs at or to the right of the current one
        // can be reached; a negative count presses nothing. In c_, buy(0, 2) presses no RIGHT for
        // the tab and two for the quantity.
        pressTimes(GameHarness.RIGHT, tab - game.cursor);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(-12, BaseScreen.state);
        pressTimes(GameHarness.RIGHT, n);
        GameHarness.press(GameHarness.SELECT);
    }

    /** Waits out the "trade done" popup back to the list it came from. */
    static void tradeDone(int list) {
        // The popup closes by itself. waitFor polls in real time, up to GameHarness's 20 second
        // limit, until the list's state comes back.
        assertEquals(-19, BaseScreen.state);
        GameHarness.waitFor("the list again", () -> BaseScreen.state == list);
    }

    @Test
    public void a_partyStepsThroughTheCardListBothWays() {
        GameHarness.campEntry(PARTY);
        assertEquals(-3, BaseScreen.state);
        // The card list for the current story progress holds indexes into GameScreen.cards, which
        // card() turns into records.
        byte[] list = ItemTable.cardLists[BaseScreen.progress];
        assertSame(card(list[0]), GameScreen.currentCard);
        GameHarness.press(GameHarness.RIGHT);
        assertSame(card(list[1]), GameScreen.currentCard);
        assertEquals("the sheet shows that card", list[1], GameScreen.cardView.typeId);
        // Two lefts from list[1] pass list[0] and then wrap around to the last card.
        pressTimes(GameHarness.LEFT, 2);
        assertSame("left from the first wraps to the last", card(list[list.length - 1]), GameScreen.currentCard);
        back(PARTY);
    }

    @Test
    public void b_itemsTabWithNothingLeavesTheListKeysHarmless() {
        GameHarness.campEntry(ITEMS);
        assertEquals(-5, BaseScreen.state);
        assertEquals("the starting stock: three kinds of consumables", 3, GameScreen.listItems.size());
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, BaseScreen.listIndex);
        GameHarness.press(GameHarness.LEFT);
        assertEquals("the ornaments tab", 4, game.cursor);
        assertTrue(GameScreen.listItems.isEmpty());
        assertEquals("a new tab starts at the top", 0, BaseScreen.listIndex);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.UP);
        // DOWN, UP and SELECT on the empty ornaments tab must not move the index or open anything.
        GameHarness.press(GameHarness.SELECT);
        assertEquals(-5, BaseScreen.state);
        assertEquals(0, BaseScreen.listIndex);
        back(ITEMS);

        GameHarness.campEntry(SELL);
        GameHarness.press(GameHarness.LEFT);
        assertTrue(GameScreen.listItems.isEmpty());
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        assertEquals("nothing to sell opens no quantity dialog", -11, BaseScreen.state);
        back(SELL);
    }

    @Test
    public void c_buyThenSellMovesMoneyAndItems() {
        // Money and stock are read before buying, because earlier tests may already have changed
        // both.
        int gold = BattleUnit.gold;
        int price = ItemTable.equipment[96].price;
        int had = held(96);
        GameHarness.campEntry(BUY);
        assertEquals(-10, BaseScreen.state);
        assertEquals("consumables first", 96, ((Slot)GameScreen.listItems.elementAt(0)).itemId);
        buy(0, 2);
        tradeDone(-10);
        assertEquals(gold - 2 * price, BattleUnit.gold);
        assertEquals(had + 2, held(96));
        back(BUY);

        int kinds = GameScreen.inventory.size();
        GameHarness.campEntry(SELL);
        assertEquals(-11, BaseScreen.state);
        assertEquals(96, ((Slot)GameScreen.listItems.elementAt(0)).itemId);
        int rows = GameScreen.listItems.size();
        GameHarness.press(GameHarness.SELECT);
        assertEquals(-12, BaseScreen.state);
        // One more press than the stack holds, to check that the quantity stops at the stack.
        pressTimes(GameHarness.RIGHT, had + 3);
        assertEquals("no more than the stack holds", had + 2, game.quantity);
        GameHarness.press(GameHarness.SELECT);
        tradeDone(-11);
        // The sale pays price / 4 per item in integer division: a price of 30 gives 7 each.
        assertEquals("a quarter of the price each", gold - 2 * price + (had + 2) * (price / 4), BattleUnit.gold);
        assertEquals(0, held(96));
        assertEquals("the stack is gone", kinds - 1, GameScreen.inventory.size());
        assertEquals("and the list shrinks", rows - 1, GameScreen.listItems.size());
        back(SELL);
    }

    @Test
    public void d_buyingStopsAtTheMoneyAndAtAStackOf99AndRefusesWhatCostsMore() {
        int price = ItemTable.equipment[0].price;
        int gold = BattleUnit.gold;
        // afford is rounded down: 500 gold at price 120 gives 4.
        int afford = gold / price;
        GameHarness.campEntry(BUY);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("the weapons tab", 1, game.cursor);
        assertEquals(0, ((Slot)GameScreen.listItems.elementAt(0)).itemId);
        GameHarness.press(GameHarness.SELECT);
        // afford + 2 repeats ask for more than the money pays for, and the quantity has to stop at
        // afford.
        hold(GameHarness.RIGHT, afford + 2);
        assertEquals("as many as the money pays for", afford, game.quantity);
        GameHarness.press(GameHarness.SELECT);
        tradeDone(-10);
        assertEquals(gold - afford * price, BattleUnit.gold);
        assertEquals(afford, held(0));

        // What remains is gold mod price, which is always less than price, so a second purchase of
        // the same row must be refused with nothing changed.
        GameHarness.press(GameHarness.SELECT);
        assertEquals("not enough money", -18, BaseScreen.state);
        GameHarness.waitFor("the buy list again", () -> BaseScreen.state == -10);
        assertEquals(gold - afford * price, BattleUnit.gold);
        assertEquals(afford, held(0));

        // A rich party: the quantity still stops at the room left in the stack.
        BattleUnit.gold = 1000000;
        // LEFT goes back to the consumables tab and DOWN to its second row.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(98, ((Slot)GameScreen.listItems.elementAt(BaseScreen.listIndex)).itemId);
        int had = held(98);
        GameHarness.press(GameHarness.SELECT);
        hold(GameHarness.RIGHT, 120);
        // Example: holding 3 of item 98 allows 96 more.
        assertEquals(99 - had, game.quantity);
        GameHarness.press(GameHarness.SELECT);
        tradeDone(-10);
        assertEquals(99, held(98));
        assertEquals("only what is kept is paid for", 1000000 - (99 - had) * ItemTable.equipment[98].price, BattleUnit.gold);
        BattleUnit.gold = gold - afford * price;
        back(BUY);
    }

    @Test
    public void e_equippingSwapsTheItemsAndTheStats() {
        GameHarness.campEntry(EQUIPMENT);
        assertEquals(-4, BaseScreen.state);
        byte[] list = ItemTable.cardLists[BaseScreen.progress];
        // The fourth card is used because its weapon class takes item 0, which d_ bought, so this
        // test depends on d_ having run first.
        pressTimes(GameHarness.RIGHT, 3);
        Card c = card(list[3]);
        assertSame(c, GameScreen.currentCard);
        short old = c.weaponId;
        assertTrue("a card whose weapon class takes item 0", c.weaponType == 0 && old > 0);
        int attack = c.attack;
        int held = held(0);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(-8, BaseScreen.state);
        assertEquals("the weapons that fit", 1, GameScreen.listItems.size());
        BattleUnit before = GameScreen.cardView;
        GameHarness.press(GameHarness.SELECT);
        assertEquals(-4, BaseScreen.state);
        assertEquals(0, c.weaponId);
        assertEquals(held - 1, held(0));
        assertEquals("the old weapon back in the bag", 1, held(old));
        // The stats change by the difference between the two weapons' bonuses: attack 50, old
        // bonus 12 and new bonus 8 give 46.
        assertEquals(attack - ItemTable.equipment[old].attackBonus + ItemTable.equipment[0].attackBonus, c.attack);
        assertEquals(ItemTable.equipment[0].element, c.element);
        assertEquals("the old weapon's skill is gone", -1, c.skill10);
        assertNotSame("the sheet is redrawn", before, GameScreen.cardView);
        assertEquals(c.attack, GameScreen.cardView.attack);

        GameHarness.press(GameHarness.UP);
        assertEquals("the ornament row", 3, BaseScreen.listIndex);
        GameHarness.press(GameHarness.SELECT);
        // With no ornament in the bag, state -9 is shown, and DOWN returns to the equipment sheet.
        assertEquals("no ornament to put on", -9, BaseScreen.state);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(-4, BaseScreen.state);
        back(EQUIPMENT);
    }

    @Test
    public void f_systemSoundSwitch() {
        GameHarness.campEntry(SYSTEM);
        assertEquals(-7, BaseScreen.state);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(-13, BaseScreen.state);
        GameHarness.press(GameHarness.SELECT);
        assertTrue(BaseScreen.soundEnabled);
        assertEquals("the camp track", 2, BaseScreen.currentBgm);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        assertFalse(BaseScreen.soundEnabled);
        // BACK leaves the sound page for the system menu, and back() then leaves that for the camp
        // menu.
        GameHarness.press(GameHarness.BACK);
        assertEquals(-7, BaseScreen.state);
        back(SYSTEM);
    }

    /** A held key: one press, then the device's repeats. */
    static void hold(int key, int repeats) {
        GameHarness.canvas.keyPressed(key);
        for (int i = 0; i < repeats; i++) {
            GameHarness.canvas.keyRepeated(key);
        }
        GameHarness.canvas.keyReleased(key);
        GameHarness.frames(2);
    }
}
