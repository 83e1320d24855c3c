import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battle save and resume: a save made with the back key on the player's turn, loaded
 * from the title, gives back the same battle. Frames and keys run through BattleTest's helpers.
 */
public class BattleSaveTest {
    /**
     * The state a resumed battle must give back, compared as one string so a failure shows every
     * unit.
     */
    static String describe(BattleScene battle) {
        StringBuffer s = new StringBuffer("turn " + battle.turnCount + " weather " + BattleScene.weatherType);
        for (int i = 0; i < battle.units.size(); i++) {
            BattleUnit u = (BattleUnit) battle.units.elementAt(i);
            s.append("\nside " + u.side + " type " + u.typeId + " at " + u.tileX + "," + u.tileY
                    + " hp " + u.hp + " mana " + u.mana + " state " + u.state);
        }
        return s.toString();
    }

    /** The card on (x, y) moves by (dx, dy) and waits. */
    static void moveAndWait(int x, int y, int dx, int dy) {
        BattleTest.cursorTo(x, y);
        BattleTest.key(BattleTest.SELECT);
        BattleTest.cursorTo(x + dx, y + dy);
        BattleTest.key(BattleTest.SELECT);
        // The second SELECT ends the move; in the action menu UP then SELECT picks wait.
        BattleTest.until("action menu", () -> BaseScreen.state == 5);
        BattleTest.key(BattleTest.UP);
        BattleTest.key(BattleTest.SELECT);
    }

    @Test
    public void aSavedBattleLoadsFromTheTitleWithTheSameUnitsPositionsHpAndTurn() throws Exception {
        BattleTest.toBattle();
        GameCanvas canvas = BattleTest.canvas;
        BattleScene battle = BattleTest.battle;
        // A round in which every card waits lets the monsters walk, so the save is no level's start.
        for (int i = 0; i < battle.units.size(); i++) {
            BattleUnit u = (BattleUnit) battle.units.elementAt(i);
            if (u.side == 0) {
                moveAndWait(u.tileX, u.tileY, 0, 0);
            }
        }
        // Once every card has waited the monsters act, and state 3 comes back for turn 2.
        BattleTest.until("the second round", () -> BaseScreen.state == 3);
        BattleUnit card = (BattleUnit) battle.units.lastElement();
        moveAndWait(card.tileX, card.tileY, 1, 0);
        // BACK on the player's turn opens the save slots; SELECT saves into the slot the load
        // picks later.
        BattleTest.key(GameHarness.BACK);
        assertEquals("the save slots", 30, BaseScreen.state);
        BattleTest.key(BattleTest.SELECT);
        // Taken before endBattle, which empties units.
        String saved = describe(battle);
        assertTrue(saved, saved.startsWith("turn 2 "));

        // Leave as a defeat does, then from the camp menu (system, back to the title) load slot 1.
        battle.endBattle((byte) -1);
        BattleTest.until("the camp menu", () -> canvas.currentScreen == canvas.gameScreen);
        BattleTest.key(BattleTest.UP);
        BattleTest.key(BattleTest.SELECT);
        for (int i = 0; i < 3; i++) {
            BattleTest.key(BattleTest.DOWN);
        }
        BattleTest.key(BattleTest.SELECT);
        BattleTest.until("the main menu", () -> canvas.currentScreen == canvas.gameMenu && BaseScreen.state == 3);
        // Main-menu entry 1 is load; the two SELECTs open it and take the saved slot.
        while (canvas.gameMenu.cursor != 1) {
            BattleTest.key(BattleTest.DOWN);
        }
        BattleTest.key(BattleTest.SELECT);
        BattleTest.key(BattleTest.SELECT);
        BattleTest.until("the battle", () -> canvas.currentScreen == battle);

        assertEquals(saved, describe(battle));
        assertEquals("the player's turn", 3, BaseScreen.state);
        assertTrue(BattleScene.playerTurn);
        // setStage index 48 on a 20-wide map: x = 48 % 20 = 8, y = 48 / 20 = 2.
        assertEquals("setStage(48) on a 20-wide map: tile (8, 2)", 8, battle.cursorX);
        assertEquals(2, battle.cursorY);
    }
}
