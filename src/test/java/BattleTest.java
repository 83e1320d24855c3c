/*
 * Drives the battle screen one frame at a time. toBattle plays a new game through the story into
 * the first sortie, stopping the game's own thread on the way, and sortie also swaps the game's
 * random source for one that returns roll. Each test then calls enter, which turns text rows into
 * a binary level with level() and loads it, and plays through key, which presses, releases and
 * paints exactly one frame. until paints frames until a condition holds. The static canvas, battle
 * and roll are shared by every test, so a test sets roll before any attack whose result it checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle. The game is started and played to the camp menu's first entry; there the
 * game's own loop is stopped and the test runs the frames itself, so that each test can load a
 * small level through BattleScene.loadLevel and press keys as a player does.
 */
public class BattleTest {
    /**
     * The same key codes as GameHarness uses; BACK is not needed here.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6;

    static GameCanvas canvas;
    static BattleScene battle;

    /** What the game's Random.nextInt() returns: 0 hits and rolls 90 for damage, 100 misses. */
    static int roll;

    /**
     * Runs once before all tests. Passing null to Field.set works only because the field is
     * static, and setAccessible lets the write through whatever the field's access.
     */
    @BeforeClass
    public static void sortie() throws Exception {
        toBattle();
        Field random = GameCanvas.class.getDeclaredField("randomSource");
        random.setAccessible(true);
        // Only the no-argument nextInt is overridden; other Random methods, such as nextInt(int),
        // still give real random values.
        random.set(null, new Random() {
            public int nextInt() {
                return roll;
            }
        });
    }

    /**
     * From the main menu the game's loop is stopped and frames run only through frame(): a new
     * game, the story to the camp menu and its first entry, the sortie.
     */
    static void toBattle() throws InterruptedException {
        canvas = GameHarness.start();
        battle = canvas.battleScene;
        GameHarness.toMainMenu();
        // The 200 ms pause lets the loop's last frame finish. From here on, frames advance only
        // through frame(), on the test's thread.
        canvas.stopThread();
        Thread.sleep(200);
        // An offscreen 240 x 320 image, the headless device's size, takes the place of the
        // screen's graphics, so paintScreen has something to draw on.
        BaseScreen.graphics = Image.createImage(240, 320).getGraphics();
        while (canvas.gameMenu.cursor != 0) {
            key(UP);
        }
        key(SELECT);
        // Each pass presses select and then paints ten frames, so a story page that waits for a
        // key and then animates gets through. More than 100 passes fails the test instead of
        // hanging it.
        for (int i = 0; !(canvas.currentScreen == canvas.gameScreen && BaseScreen.state == -1); i++) {
            assertTrue("the story reaches the camp menu", i < 100);
            key(SELECT);
            for (int f = 0; f < 10; f++) {
                frame();
            }
        }
        key(SELECT);
        until("the battle", () -> canvas.currentScreen == battle && BaseScreen.state == 3);
    }

    static void frame() {
        canvas.currentScreen.paintScreen();
        canvas.frameNumber++;
    }

    /**
     * The condition is checked before each frame, so no frame runs if it already holds. The limit
     * is 3000 painted frames rather than wall-clock time, and the error message names the state it
     * stopped in.
     */
    static void until(String what, GameHarness.Condition c) {
        for (int i = 0; !c.holds(); i++) {
            if (i == 3000) {
                throw new AssertionError("no " + what + " (state " + BaseScreen.state + ")");
            }
            frame();
        }
    }

    static void key(int k) {
        canvas.keyPressed(k);
        canvas.keyReleased(k);
        frame();
    }

    /**
     * Moves x first, then y, one tile per key. The loops have no bound, so (x, y) must be a tile
     * the cursor can reach.
     */
    static void cursorTo(int x, int y) {
        while (battle.cursorX != x) {
            key(battle.cursorX < x ? RIGHT : LEFT);
        }
        while (battle.cursorY != y) {
            key(battle.cursorY < y ? DOWN : UP);
        }
    }

    /**
     * Enters the battle as the sortie does (battle state 0) and replaces the level with rows of
     * '.' floor, '#' wall, 'M' monster 0, '0'..'4' the start tiles of cards 0..4.
     */
    static void enter(String... rows) throws IOException {
        canvas.imageLoader.switchTo(canvas.currentScreen, battle, (byte) 0);
        until("battle screen", () -> canvas.currentScreen == battle);
        // Clears the units first so that units from the previous battle are not kept alongside the
        // new level's.
        battle.units.removeAllElements();
        battle.loadLevel(level(rows));
        frame();
        assertEquals(3, BaseScreen.state);
    }

    /**
     * The level layout of the README: TileMap's fields, then the walkable grid, monsters, starts.
     * Floor rows fill it to 10 x 14, the size of the game's levels: the camera needs one as large
     * as the screen.
     */
    static DataInputStream level(String... top) throws IOException {
        // Rows not given are filled with floor: enter with 6 rows gets rows 6 to 13 as '.'.
        int w = 10, h = 14;
        String[] rows = new String[h];
        for (int y = 0; y < h; y++) {
            rows[y] = y < top.length ? top[y] : "..........";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2); // imgCount: one image id follows
        out.writeByte(0); // mapVariant
        out.writeByte(0); // /mapImg/0.png
        out.writeByte(0); // pad
        out.writeByte(w);
        out.writeByte(h);
        // One tile id of 0 for each of the w * h cells.
        for (int i = 0; i < w * h; i++) {
            out.writeShort(0);
        }
        out.writeShort(0); // scnt
        out.writeInt(0); // objCount, shapeCount, baseCount, layerCount
        ByteArrayOutputStream monsters = new ByteArrayOutputStream();
        int monsterCount = 0;
        int[][] starts = new int[5][];
        int startCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = rows[y].charAt(x);
                // Only '#' is written as not walkable. 'M' and the digits stand on walkable tiles.
                out.writeByte(c == '#' ? 0 : 1);
                if (c == 'M') {
                    monsters.write(new byte[] {(byte) x, (byte) y, 0, 3});
                    monsterCount++;
                } else if (c >= '0' && c <= '4') {
                    starts[c - '0'] = new int[] {x, y};
                    startCount = Math.max(startCount, c - '0' + 1);
                }
            }
        }
        out.writeByte(monsterCount);
        out.write(monsters.toByteArray());
        out.writeByte(startCount);
        for (int i = 0; i < startCount; i++) {
            out.writeByte(starts[i][0]);
            out.writeByte(starts[i][1]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** The player attacks with the unit on (x, y) the unit on (tx, ty) without moving. */
    static void attack(int x, int y, int tx, int ty) {
        // The second select picks the unit's own tile as its destination, so the unit stays where
        // it is. The select in the action menu takes its first entry, and the last step waits
        // until the state is no longer 27.
        cursorTo(x, y);
        key(SELECT);
        key(SELECT);
        until("action menu", () -> BaseScreen.state == 5);
        key(SELECT);
        cursorTo(tx, ty);
        key(SELECT);
        until("end of the attack", () -> BaseScreen.state != 27);
    }

    /** SkillEffects case 0 at a roll of 90. */
    static int damage(BattleUnit actor, BattleUnit target) {
        // All multiplications come before the single division, so only one truncation happens.
        // Example: attack 30, defense 10 and level 1 give 41 * 13 = 533; if both factors were 10,
        // 533 * 10 * 10 * 90 / 100000 = 47. A result below 1 becomes 1.
        int d = (actor.attack - target.defense + 20 + actor.level) * 13
                * SkillEffects.attackFactors[BattleScene.weatherType][actor.palette]
                * SkillEffects.defenseFactors[target.palette][actor.palette] * 90 / 100000;
        return Math.max(1, d);
    }

    @Test
    public void aMoveGoesWhereTheRangeAllowsAndNotThroughAMonster() throws IOException {
        // The walls at (3, 3) and (5, 3) close off the monster at (4, 3). Going round to (4, 2)
        // runs (3,4), (2,4), (2,3), (2,2), (3,2), (4,2): 6 steps against a sight range of 3.
        enter("..........",
              "..........",
              "..........",
              "...#M#....",
              "....0.....",
              "..........");
        BattleUnit card = battle.unitAt(4, 4);
        assertEquals(3, card.sightRange);
        cursorTo(4, 4);
        key(SELECT);
        assertEquals("its move range is shown", 20, BaseScreen.state);
        cursorTo(4, 2);
        key(SELECT);
        cursorTo(0, 4);
        key(SELECT);
        assertEquals("2 steps through the monster (6 round it) and 4 steps ask too much", 20, BaseScreen.state);
        // (2, 5) is 2 left and 1 down, 3 steps, exactly the range.
        cursorTo(2, 5);
        key(SELECT);
        until("action menu", () -> BaseScreen.state == 5);
        assertEquals(2, card.tileX);
        assertEquals(5, card.tileY);
    }

    @Test
    public void anAttackLowersHpBySkillEffectsRuleAndAMissLeavesIt() throws IOException {
        enter("..........",
              "...1M.....",
              "....0.....",
              "..........");
        BattleUnit monster = battle.unitAt(4, 1);
        BattleUnit card = battle.unitAt(4, 2);
        // At 100 hp the first hit cannot kill the monster, so it is still there to be the target
        // of the second attack.
        monster.hp = 100;
        int hp = monster.hp;
        roll = 0;
        attack(4, 2, 4, 1);
        assertEquals(hp - damage(card, monster), monster.hp);
        assertEquals("the next card's turn", 3, BaseScreen.state);
        hp = monster.hp;
        roll = 100;
        // After card 0 has acted, state 3 hands the turn to card 1 at (3, 1), which is next to the
        // monster.
        attack(3, 1, 4, 1);
        assertEquals(hp, monster.hp);
    }

    @Test
    public void aMonsterWalksToItsLastFreeTileAndAttacks() throws IOException {
        enter("..........",
              "....M.....",
              "..........",
              "..........",
              "....0.....",
              "..........");
        BattleUnit monster = battle.unitAt(4, 1);
        BattleUnit card = battle.unitAt(4, 4);
        int hp = card.hp;
        roll = 0;
        cursorTo(4, 4);
        key(SELECT);
        key(SELECT);
        until("action menu", () -> BaseScreen.state == 5);
        // Three downs from the action menu's first entry select the entry that hands the turn to
        // the monsters.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertEquals("the monsters' turn", 28, BaseScreen.state);
        until("the next round", () -> BaseScreen.state == 3);
        // Within 3 steps of (4, 1) the reach goes down to row 3. Row 4's free tiles, (3, 4) and
        // (5, 4), are 4 steps away. Row 3's right-most tile in reach is (5, 3), at 1 + 2 steps.
        assertEquals("the bottom-most, right-most free tile in 3 steps", 5, monster.tileX);
        assertEquals(3, monster.tileY);
        assertEquals(hp - damage(monster, card), card.hp);
        assertEquals(2, battle.turnCount);
        assertTrue(BattleScene.playerTurn);
    }

    @Test
    public void victoryCopiesTheLevelUpToTheCardAndGoesOnWithTheStory() throws IOException {
        enter("..........",
              "....M.....",
              "....0.....",
              "..........");
        BattleUnit card = battle.unitAt(4, 2);
        Card record = (Card) GameScreen.cards.elementAt(card.typeId);
        int level = record.level;
        // At 1 hp any hit with roll 0 kills the monster, which ends the battle in a victory.
        battle.unitAt(4, 1).hp = 1;
        // The test relies on rangeValue 99 to turn this one kill into the level-up asserted below.
        card.rangeValue = 99;
        roll = 0;
        attack(4, 2, 4, 1);
        until("the return", () -> canvas.currentScreen == canvas.gameScreen);
        assertEquals("GameScreen's event step", 1, BaseScreen.state);
        assertEquals(level + 1, record.level);
        assertEquals(card.maxHp, record.hp);
        assertEquals(0, battle.units.size());
        assertNull(battle.selectedUnit);
    }

    /** /extended.sprite: two frames of (part, extra int); part 1 draws 10 px right of part 0. */
    @Test
    public void aSpriteInTheExtendedFormatDrawsEachFramesOwnPart() {
        SpriteSheet sprite = new SpriteSheet("/extended.sprite", "/npcSpx/0.png");
        // A new mutable MIDP image is all white, so any pixel that is not white was drawn by the
        // sprite.
        Image image = Image.createImage(20, 4);
        sprite.setAnimation(0);
        sprite.setFrameIndex(1);
        sprite.paintSprite(image.getGraphics());
        int[] rgb = new int[20];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 1);
        assertEquals("part 0's place stays blank", 0xffffff, rgb[0] & 0xffffff);
        assertTrue("part 1 is drawn", (rgb[10] & 0xffffff) != 0xffffff);
    }

    @Test
    public void defeatReturnsToTheCampMenu() throws IOException {
        enter("..........",
              "....M.....",
              "....0.....",
              "..........");
        // At 1 hp the monster's hit with roll 0 ends the card. UP then SELECT in the action menu
        // is the same wait that BattleSaveTest's moveAndWait uses.
        battle.unitAt(4, 2).hp = 1;
        roll = 0;
        cursorTo(4, 2);
        key(SELECT);
        key(SELECT);
        until("action menu", () -> BaseScreen.state == 5);
        key(UP);
        key(SELECT);
        until("the return", () -> canvas.currentScreen == canvas.gameScreen);
        assertEquals("the camp menu", -1, BaseScreen.state);
        assertEquals(0, battle.units.size());
    }
}
