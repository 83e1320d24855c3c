import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The grid battle. Side 0 is the party's cards and side 1 the monsters. The shared screen state
 * is the battle state: 0 and 1 start a new battle, 3 is the player's free cursor, 20 picks a move
 * tile, 21 waits for the walk, 5 is the action menu (set by BattleUnit), 43 is a unit too tired
 * to act, 22, 24 and 26 pick an attack, skill or item target, 23 and 25 are the skill and item
 * lists, 27 plays an action, 28 is the monsters' turn and 30 the save slots.
 */
class BattleScene extends BaseScreen {

    /**
     * The most recently constructed scene, set by the constructor.
     */
    static BattleScene instance;

    /**
     * cameraX and cameraY are the map pixel at the top left of the 240x320 view; paintScreen
     * derives the tile pair from them each frame.
     */
    static int cameraX, cameraY, cameraTileX, cameraTileY;

    static final int tileWidth = 24, tileHeight = 24;

    static int mapWidth, mapHeight;

    // Indexed by /mapImg id; [66] is the shadow drawn under every unit.
    static Image[] tileImages;

    static boolean playerTurn;

    static byte weatherType;

    static int attackTick;

    boolean showCursor;

    /**
     * Starts at 1 in a fresh battle, grows by one per full round in enemyStep and is saved as an
     * int.
     */
    int turnCount;

    byte weatherTick;

    /**
     * Holds both sides. Vector order decides which unit unitAt returns and which monster enemyStep
     * moves next.
     */
    Vector units;

    // Coords in map pixels, added by walking units; drawn as dust and dropped after 8 frames.
    Vector eventQueue;

    /**
     * The unit taking the current action; endAction and enemyStep reset it to null between
     * actions.
     */
    BattleUnit selectedUnit;

    Image cursorImage, moveHighlightImage, skillImage, spellImage, spellImageAlt;

    // One /mapImg id per tile, row-major.
    short[] mapTiles;

    // 1 where a unit may stand, row-major.
    byte[] walkable;

    int cursorX, cursorY;

    // Row of the action menu or of the save slots.
    int menuIndex;

    // Row of the skill or item list.
    int listRow;

    // The unit the current action hits, heals or gives an item to.
    BattleUnit target;

    /**
     * menuIndex 0 to 3 picks these in order, and the key handler for state 5 relies on that order.
     */
    static final String[] COMMANDS = { "攻擊", "技能", "道具", "待機" };

    BattleScene() {
        kind = 4;
        items = new Vector();
        instance = this;
        units = new Vector();
        eventQueue = new Vector();
    }

    public void attach(GameCanvas gamecanvas) {
        canvas = gamecanvas;
        graphics = gamecanvas.graphics;
    }

    /**
     * Clears the image references this scene and BattleUnit hold, so they are null until loaded
     * again.
     */
    public void onEnter() {
        cursorImage = moveHighlightImage = skillImage = spellImage = spellImageAlt = null;
        BattleUnit.hitImage = BattleUnit.healImage = BattleUnit.deathImage = null;
        weatherImages = null;
        tileImages = null;
    }

    // No weather art exists: the array, one entry per weatherType, only ends Scene's loading step.
    void loadWeather() {
        weatherImages = new Image[4];
    }

    /**
     * Reads the level in TileMap's order, then the battle tail: the walkable grid, the monsters
     * and the party's start tiles. Units are created only when loadGame has not restored them.
     */
    void loadLevel(DataInputStream dis) throws IOException {
        // The whole stream is read either way so later fields stay aligned; only a fresh battle
        // creates units.
        boolean fresh = units.isEmpty();
        tileImages = new Image[90];
        int imgCount = dis.readByte();
        dis.readByte();
        // The stored count is one more than the ids that follow.
        for (int i = 0; i < imgCount - 1; i++) {
            int id = dis.readByte();
            // Ids outside 0..89 are still read, then ignored.
            if (id >= 0 && id < 90)
                tileImages[id] = loadImage("/mapImg/" + id + ".png");
        }
        // The shadow is loaded even when the level does not list it, because every unit draws it.
        if (tileImages[66] == null)
            tileImages[66] = loadImage("/mapImg/66.png");
        dis.readByte();
        mapWidth = dis.readByte();
        mapHeight = dis.readByte();
        mapTiles = new short[mapWidth * mapHeight];
        for (int i = 0; i < mapTiles.length; i++)
            mapTiles[i] = dis.readShort();
        // Skips sections the battle does not use: each count times its record size in bytes, e.g.
        // a count of 5 here skips 10 bytes.
        dis.skipBytes(dis.readShort() * 2);
        dis.skipBytes(dis.readByte() * 3);
        dis.skipBytes(dis.readByte() * 10);
        // Groups of 6-byte records, each group with its own count.
        for (int i = dis.readByte(); i > 0; i--)
            dis.skipBytes(dis.readByte() * 6);
        dis.readByte();
        walkable = new byte[mapWidth * mapHeight];
        // Exactly mapWidth * mapHeight bytes; a shorter stream throws EOFException.
        dis.readFully(walkable);
        int count = dis.readByte();
        for (int i = 0; i < count; i++) {
            byte x = dis.readByte();
            byte y = dis.readByte();
            byte type = dis.readByte();
            byte dir = dis.readByte();
            // Four bytes per monster are consumed even when a restored save already holds the
            // units.
            if (fresh)
                units.addElement(new BattleUnit(x, y, type, dir, (byte)1));
        }
        count = dis.readByte();
        for (int i = 0; i < count; i++) {
            byte x = dis.readByte();
            byte y = dis.readByte();
            // Start tiles beyond the party size are read and dropped, and cards beyond the tile
            // count get no unit.
            if (fresh && i < GameScreen.cards.size()) {
                BattleUnit unit = new BattleUnit((Card)GameScreen.cards.elementAt(i));
                unit.side = 0;
                unit.tileX = x;
                unit.tileY = y;
                // Unit state 5 is ready to act; 3 is done for this turn.
                unit.state = 5;
                // Sprites and heads are cached by index, so units sharing an index share one load.
                if (SlotTable.slots[unit.spriteIndex] == null)
                    SlotTable.slots[unit.spriteIndex] = new SpriteSheet("/npcSpx/" + unit.spriteIndex + ".sprite", "/npcSpx/" + unit.spriteIndex + ".png");
                if (spriteCache[unit.headIndex] == null)
                    spriteCache[unit.headIndex] = loadImage("/head/" + unit.headIndex + ".png");
                units.addElement(unit);
                // The cursor starts on the first party member's tile; with no cards it stays where
                // it was.
                if (i == 0)
                    setStartTile(y * mapWidth + x);
            }
        }
        if (fresh) {
            turnCount = 1;
            playerTurn = true;
            showCursor = true;
        } else {
            // A save holds no finished flags or exp maximum: state 3 means done this turn.
            for (int i = 0; i < units.size(); i++) {
                BattleUnit unit = (BattleUnit)units.elementAt(i);
                unit.finished = unit.state == 3;
                if (unit.side == 0)
                    unit.maxRange = 100;
            }
        }
        selectedUnit = null;
        centerOn(cursorX, cursorY);
        // startLoading must leave beAttackSprite set, since the next line reads its frame count.
        if (beAttackSprite == null)
            startLoading();
        // resolve waits this many frames plus 44 for a state 6 popup.
        Timing.tick = beAttackSprite.getFrameCount();
    }

    /**
     * Puts the cursor on a tile index (y * mapWidth + x) and centres the camera on it.
     */
    void setStartTile(int tile) {
        // With mapWidth 20, tile 45 gives x 5, y 2.
        cursorX = tile % mapWidth;
        cursorY = tile / mapWidth;
        centerOn(cursorX, cursorY);
    }

    void setStage(int tile) {
        setStartTile(tile);
    }

    void centerOn(int x, int y) {
        // Centres the tile's middle (x*24+12) in the 240-pixel view, clamped to the map. With
        // mapWidth 20 and x 10: 252-120 = 132, inside 0..240. A map narrower than the view clamps
        // to 0.
        cameraX = Math.max(0, Math.min(x * tileWidth + 12 - 120, mapWidth * tileWidth - 240));
        cameraY = Math.max(0, Math.min(y * tileHeight + 12 - 160, mapHeight * tileHeight - 320));
    }

    boolean isWalkable(int x, int y) {
        // Bounds are checked before indexing; only the value 1 counts as walkable.
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && walkable[y * mapWidth + x] == 1;
    }

    /**
     * Returns null for an empty tile.
     */
    BattleUnit unitAt(int x, int y) {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit)units.elementAt(i);
            if (unit.tileX == x && unit.tileY == y)
                return unit;
        }
        return null;
    }

    /**
     * The selected unit attacks the unit on this tile: it swings (state 1), and the hit lands when
     * the swing has played (paintScreen). The AI calls this at the end of its walk.
     */
    void selectTile(int x, int y) {
        // The tile must hold a unit, since face reads it directly.
        BattleUnit unit = unitAt(x, y);
        face(unit);
        selectedUnit.state = 1;
        selectedUnit.animFrame = 0;
        begin(unit);
    }

    void face(BattleUnit unit) {
        // Only a change of column turns the unit: 3 faces left, 4 right; the same column keeps its
        // direction.
        if (unit.tileX != selectedUnit.tileX)
            selectedUnit.moveDirection = (byte)(unit.tileX < selectedUnit.tileX ? 3 : 4);
        selectedUnit.savedDirection = selectedUnit.moveDirection;
    }

    /**
     * State 27 makes paintScreen call resolve every frame until the action ends.
     */
    void begin(BattleUnit unit) {
        target = unit;
        showCursor = false;
        state = 27;
    }

    // Skills and items show the hit sprite as their effect.
    void setEffect() {
        // resolve uses SlotTable.count to time the popup of target states 8 and 9.
        SlotTable.current = beAttackSprite;
        SlotTable.count = beAttackSprite.getFrameCount();
    }

    /**
     * Entries are {x, y, steps left}; returns null for a tile the selected unit cannot reach.
     */
    int[] reachableAt(int x, int y) {
        for (int i = 0; i < BattleUnit.reachableTiles.size(); i++) {
            int[] tile = (int[])BattleUnit.reachableTiles.elementAt(i);
            if (tile[0] == x && tile[1] == y)
                return tile;
        }
        return null;
    }

    /**
     * Walks back from a reachable tile to the selected unit through neighbours with one step more
     * left; path[0] is the unit's own tile.
     */
    int[][] buildPath(int x, int y) {
        // Needs reachableTiles computed for selectedUnit.
        Vector steps = new Vector();
        int[] tile = reachableAt(x, y);
        steps.addElement(tile);
        // Each step tries left, right, up, then down, so ties go to the first of these with one
        // more step left.
        while (tile[0] != selectedUnit.tileX || tile[1] != selectedUnit.tileY) {
            int[] next = reachableAt(tile[0] - 1, tile[1]);
            if (next == null || next[2] != tile[2] + 1)
                next = reachableAt(tile[0] + 1, tile[1]);
            if (next == null || next[2] != tile[2] + 1)
                next = reachableAt(tile[0], tile[1] - 1);
            if (next == null || next[2] != tile[2] + 1)
                next = reachableAt(tile[0], tile[1] + 1);
            tile = next;
            // Inserting at the front makes the path run from the unit out to the target tile.
            steps.insertElementAt(tile, 0);
        }
        int[][] path = new int[steps.size()][];
        steps.copyInto(path);
        return path;
    }

    /**
     * With unfinished set, units that have already acted this turn are left out.
     */
    int count(int side, boolean unfinished) {
        int n = 0;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit)units.elementAt(i);
            if (unit.side == side && !(unfinished && unit.finished))
                n++;
        }
        return n;
    }

    public void paintScreen() {
        cameraTileX = cameraX / tileWidth;
        cameraTileY = cameraY / tileHeight;
        // States 0 and 1 last one frame before the free cursor.
        if (state == 0 || state == 1)
            state = 3;
        int cx = cameraX;
        int cy = cameraY;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // From here until the matching translate, drawing is in map pixels.
        graphics.translate(-cx, -cy);
        // Only tiles that meet the view are drawn: with cy 30 the rows run from 1 to 349/24 = 14.
        for (int y = cy / tileHeight; y <= (cy + 319) / tileHeight && y < mapHeight; y++) {
            for (int x = cx / tileWidth; x <= (cx + 239) / tileWidth && x < mapWidth; x++) {
                // Ids of 90 and above, as in TileMap, are not images.
                int id = mapTiles[y * mapWidth + x];
                if (id >= 0 && id < 90 && tileImages[id] != null)
                    drawTile(tileImages[id], x, y);
            }
        }
        // Range highlights go over the tiles and under the units.
        if (state == 20)
            drawTiles(moveHighlightImage, BattleUnit.reachableTiles);
        else if (state == 22)
            drawTiles(skillImage, selectedUnit.getWalkTiles());
        else if (state == 24)
            drawTiles(SpeciesData.entries[BattleUnit.tableIndex].effectKind == 1 ? spellImageAlt : spellImage, selectedUnit.getAttackTiles());
        else if (state == 26)
            drawTiles(spellImageAlt, selectedUnit.getAdjacentTiles());
        // draw() also moves the units, so every unit runs every frame.
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit)units.elementAt(i);
            unit.draw(graphics);
            // The hit or skill lands once the swing has played every frame of the unit's sprite.
            if (unit == selectedUnit && (unit.state == 1 || unit.state == 2) && unit.animFrame >= SlotTable.slots[unit.spriteIndex].getFrameCount()) {
                if (unit.state == 1)
                    unit.attackTarget(target);
                else
                    unit.useSkill(target);
            }
        }
        // The clip is in map coordinates while the translation is still applied.
        graphics.setClip(cx, cy, 240, 320);
        graphics.setColor(0xc8b48c);
        // Walks backwards so removing an entry does not skip the next.
        for (int i = eventQueue.size() - 1; i >= 0; i--) {
            Coord dust = (Coord)eventQueue.elementAt(i);
            // flags is the age: at age 4 the ring is 8 by 6 pixels at column+8, row-8, growing and
            // rising as it ages.
            graphics.drawArc(dust.column + 10 - dust.flags / 2, dust.row - 4 - dust.flags, 4 + dust.flags, 4 + dust.flags / 2, 0, 360);
            dust.flags++;
            if (dust.flags > 8)
                eventQueue.removeElementAt(i);
        }
        // Adding 12 centres the cursor on its 24-pixel tile.
        if (showCursor)
            graphics.drawImage(cursorImage, cursorX * tileWidth + 12, cursorY * tileHeight + 12, Graphics.HCENTER | Graphics.VCENTER);
        // The status windows and menus after this are in screen pixels.
        graphics.translate(cx, cy);
        graphics.setClip(0, 0, 240, 320);
        if (state == 3 || state == 20 || state == 22 || state == 24 || state == 26) {
            drawBattleUnit(unitAt(cursorX, cursorY));
        } else if (state == 5 || state == 43) {
            drawBattleUnit(selectedUnit);
            if (state == 5)
                paintCommands();
            else
                paintMessage("氣力不足");
        } else if (state == 23) {
            // The camp menu's skill screen: the unit's stats (mana among them) over its skills.
            drawRectColor(true, 1056826, 0, 0, 240, 320);
            paintUnit(selectedUnit);
            drawSkillIcons(selectedUnit);
            // Skills sit in two columns: even rows left, odd right. Row 3 boxes at 106, 221.
            drawRectColor(false, 16776960, 16 + listRow % 2 * 90, 203 + listRow / 2 * 18, 88, 16);
        } else if (state == 25) {
            paintItems();
        } else if (state == 30) {
            drawSaveSlots(menuIndex);
            drawImageEdges(uiImages[39], 10, 305, 220, 12);
        } else if (state == 27) {
            // Battle logic for states 27 and 28 advances only as frames are painted.
            resolve();
        } else if (state == 28) {
            enemyStep();
        }
    }

    void drawTile(Image image, int x, int y) {
        graphics.setClip(x * tileWidth, y * tileHeight, tileWidth, tileHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the clip cuts an image larger than one tile.
        graphics.drawImage(image, x * tileWidth, y * tileHeight, 20);
    }

    void drawTiles(Image image, Vector tiles) {
        for (int i = 0; i < tiles.size(); i++)
            drawTile(image, ((int[])tiles.elementAt(i))[0], ((int[])tiles.elementAt(i))[1]);
    }

    void paintCommands() {
        graphics.setFont(ItemTable.font);
        for (int k = 0; k < COMMANDS.length; k++) {
            drawRectColor(true, k == menuIndex ? 6902824 : 273993, 168, 120 + k * 19, 64, 19);
            drawRectColor(false, 4947100, 168, 120 + k * 19, 64, 19);
            graphics.setColor(0xffffff);
            graphics.drawString(COMMANDS[k], 200, 122 + k * 19, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void paintMessage(String text) {
        drawRectColor(true, 1056826, 60, 140, 120, 24);
        graphics.setFont(ItemTable.font);
        graphics.setColor(0xffffff);
        graphics.drawString(text, 120, 144, Graphics.TOP | Graphics.HCENTER);
    }

    // Ten rows of the consumables in GameScreen.listItems, scrolled to keep listRow shown.
    void paintItems() {
        // The list scrolls only once listRow passes row 9: listRow 12 shows rows 3 to 12 with the
        // highlight on the last.
        int top = listRow > 9 ? listRow - 9 : 0;
        drawRectColor(true, 1056826, 8, 176, 224, 138);
        drawRectColor(true, 301748, 8, 180 + (listRow - top) * 13, 223, 13);
        for (int i = top; i < GameScreen.listItems.size() && i < top + 10; i++) {
            Slot slot = (Slot)GameScreen.listItems.elementAt(i);
            // The result gives a uiImages index and the 12-pixel strip holding the name.
            int name[] = locateItemName(new int[] { slot.itemId, 0 });
            drawImageClipped(uiImages[name[0]], 94, 181 + (i - top) * 13, uiImages[name[0]].getWidth(), 12, 0, name[1] * 12);
            drawNumber(slot.count, 220, 181 + (i - top) * 13, 0, uiImages[0], graphics);
        }
    }

    /**
     * State 27: after the swing, waits for the target's popup (44 frames after its effect), then
     * for its death animation, and ends the action.
     */
    void resolve() {
        // Nothing happens until the actor's swing has landed and left states 1 and 2.
        if (selectedUnit.state == 1 || selectedUnit.state == 2)
            return;
        if (target.state == 6 || target.state == 8 || target.state == 9) {
            // With Timing.tick 10, a state 6 popup ends on frame 54.
            if (target.animFrame >= (target.state == 6 ? Timing.tick : SlotTable.count) + 44) {
                // Zero hp starts the death animation; otherwise the target returns to done or
                // ready as it was before the hit.
                target.state = target.hp == 0 ? 7 : target.finished ? 3 : 5;
                target.animFrame = 0;
            }
            return;
        }
        if (target.state == 7) {
            if (target.animFrame < deathSprite.getFrameCount())
                return;
            // A dead unit leaves the list only after its death animation has played.
            units.removeElement(target);
        }
        endAction();
    }

    /**
     * A side-0 actor gains energy and may level up; its card keeps the new level and stats. Then
     * the battle ends, the turn passes to the monsters, or the player picks the next unit.
     */
    void endAction() {
        BattleUnit actor = selectedUnit;
        // target is null after Wait or a too-tired unit, so no energy is given then.
        if (actor.side == 0 && target != null) {
            SkillEffects.applySkillEffect(4, actor, target);
            // rangeValue is the exp written to the card; 100 or more triggers effect 9.
            if (actor.rangeValue >= 100)
                SkillEffects.applySkillEffect(9, actor, null);
            // A party unit's typeId must be its index in GameScreen.cards.
            Card card = (Card)GameScreen.cards.elementAt(actor.typeId);
            card.level = actor.level;
            card.hp = actor.maxHp;
            card.mp = actor.maxMana;
            card.exp = actor.rangeValue;
            card.attack = actor.attack;
            card.defense = actor.defense;
            card.magic = actor.speed;
        }
        // State 3 together with finished lets a restored save recover finished from state.
        actor.finished = true;
        actor.state = 3;
        selectedUnit = null;
        target = null;
        // The monster side is checked first, so if both sides empty at once the battle counts as
        // won (1); a lost one passes -1.
        if (count(1, false) == 0) {
            endBattle((byte)1);
        } else if (count(0, false) == 0) {
            endBattle((byte)-1);
        } else if (!playerTurn) {
            // During the monsters' turn control goes back to enemyStep for the next monster.
            state = 28;
        } else if (count(0, true) == 0) {
            // The turn passes only once every party unit has acted.
            playerTurn = false;
            showCursor = false;
            state = 28;
        } else {
            showCursor = true;
            state = 3;
        }
    }

    void endBattle(byte next) {
        // Emptying units makes the next loadLevel treat the battle as fresh.
        units.removeAllElements();
        eventQueue.removeAllElements();
        canvas.imageLoader.switchTo(this, canvas.gameScreen, next);
    }

    /**
     * State 28: one monster at a time walks to its last free reachable tile; BattleUnit then
     * attacks through selectTile or stops in state 3. With every monster done a new round starts.
     */
    void enemyStep() {
        if (selectedUnit != null) {
            // Waits for the moving monster to reach state 3 after its walk or attack.
            if (selectedUnit.state == 3) {
                selectedUnit.finished = true;
                selectedUnit = null;
            }
            return;
        }
        // Picks the first unfinished monster in list order.
        for (int i = 0; i < units.size() && selectedUnit == null; i++) {
            BattleUnit unit = (BattleUnit)units.elementAt(i);
            if (unit.side == 1 && !unit.finished)
                selectedUnit = unit;
        }
        if (selectedUnit == null) {
            turnCount++;
            // A new round makes every unit of both sides ready and unfinished.
            for (int i = 0; i < units.size(); i++) {
                ((BattleUnit)units.elementAt(i)).finished = false;
                ((BattleUnit)units.elementAt(i)).state = 5;
            }
            playerTurn = true;
            showCursor = true;
            centerOn(cursorX, cursorY);
            state = 3;
            return;
        }
        selectedUnit.computeReachable();
        int[] tile = selectedUnit.findEmptyTile();
        // -1 means no free tile: the monster stays put on a one-step path.
        if (tile[0] == -1) {
            tile[0] = selectedUnit.tileX;
            tile[1] = selectedUnit.tileY;
        }
        centerOn(selectedUnit.tileX, selectedUnit.tileY);
        // buildPath reads the tiles that computeReachable just produced for this monster.
        selectedUnit.startPath(buildPath(tile[0], tile[1]));
    }

    void moveCursor(int key) {
        // Keys -1 to -4 move the cursor up, down, left and right; it stops at the map edge.
        if (key == -1 && cursorY > 0)
            cursorY--;
        else if (key == -2 && cursorY < mapHeight - 1)
            cursorY++;
        else if (key == -3 && cursorX > 0)
            cursorX--;
        else if (key == -4 && cursorX < mapWidth - 1)
            cursorX++;
        // The camera scrolls only as far as needed to keep the cursor tile in view: at cursorX 12
        // (pixels 288 to 312) cameraX is held between 72 and 288.
        cameraX = Math.max(cursorX * tileWidth + tileWidth - 240, Math.min(cameraX, cursorX * tileWidth));
        cameraY = Math.max(cursorY * tileHeight + tileHeight - 320, Math.min(cameraY, cursorY * tileHeight));
    }

    public void onKeyPress(int key) {
        // The unit under the cursor is looked up before every state's handling.
        BattleUnit unit = unitAt(cursorX, cursorY);
        switch (state) {
        case 3:
            if (key == -6) {
                // Only party units that have not acted this turn can be selected.
                if (unit != null && unit.side == 0 && !unit.finished) {
                    selectedUnit = unit;
                    unit.computeReachable();
                    state = 20;
                }
            } else if (key == -7) {
                // The other soft key opens the save slots from the top row.
                menuIndex = 0;
                state = 30;
            } else {
                moveCursor(key);
            }
            break;

        case 20:
            if (key == -6) {
                // The destination must be reachable and empty, or the unit's own tile to stay in
                // place.
                if (reachableAt(cursorX, cursorY) != null && (unit == null || unit == selectedUnit)) {
                    menuIndex = 0;
                    showCursor = false;
                    state = 21;
                    selectedUnit.startPath(buildPath(cursorX, cursorY));
                }
            } else if (key == -7) {
                selectedUnit = null;
                state = 3;
            } else {
                moveCursor(key);
            }
            break;

        case 5:
            if (key == -1) {
                // Adding length - 1 wraps upward without a negative remainder: 0 goes to 3.
                menuIndex = (menuIndex + COMMANDS.length - 1) % COMMANDS.length;
            } else if (key == -2) {
                menuIndex = (menuIndex + 1) % COMMANDS.length;
            } else if (key == -6) {
                if (menuIndex == 0) {
                    showCursor = true;
                    state = 22;
                } else if (menuIndex == 1 && selectedUnit.skillCount > 0) {
                    // Skills open only when the unit has at least one.
                    listRow = 0;
                    state = 23;
                } else if (menuIndex == 2) {
                    // filterConsumables refills listItems; with nothing usable the menu stays
                    // open.
                    canvas.gameScreen.filterConsumables();
                    if (!GameScreen.listItems.isEmpty()) {
                        listRow = 0;
                        state = 25;
                    }
                } else if (menuIndex == 3) {
                    endAction();
                }
            }
            break;

        case 43:
            // The too-tired message ends the unit's action on any key.
            endAction();
            break;

        case 22:
        case 24:
        case 26:
            if (key == -6) {
                if (unit != null)
                    chooseTarget(unit);
            } else if (key == -7) {
                cursorX = selectedUnit.tileX;
                cursorY = selectedUnit.tileY;
                // Cancel returns the cursor to the unit; an attack goes back to the menu, a skill
                // or item target to its list.
                state = (byte)(state == 22 ? 5 : state - 1);
            } else {
                moveCursor(key);
            }
            break;

        case 23:
        case 25: {
            // rows is not zero here, since states 23 and 25 are entered only with a nonempty list.
            int rows = state == 23 ? selectedUnit.skillCount : GameScreen.listItems.size();
            if (key == -1 || key == -3) {
                listRow = (listRow + rows - 1) % rows;
            } else if (key == -2 || key == -4) {
                listRow = (listRow + 1) % rows;
            } else if (key == -6) {
                // tableIndex holds the chosen skill for the range drawing and chooseTarget.
                if (state == 23)
                    BattleUnit.tableIndex = selectedUnit.skillIds[listRow];
                showCursor = true;
                // 23 becomes 24 and 25 becomes 26, the matching target states.
                state = (byte)(state + 1);
            } else if (key == -7) {
                state = 5;
            }
            break;
        }

        case 30:
            if (key == -1) {
                // Three save slots; adding 2 moves up with wrap, so 0 goes to 2.
                menuIndex = (menuIndex + 2) % 3;
            } else if (key == -2) {
                menuIndex = (menuIndex + 1) % 3;
            } else if (key == -6) {
                // If saveBattle refuses, the state still returns to 3 with nothing written.
                saveBattle(menuIndex);
                state = 3;
            } else if (key == -7) {
                state = 3;
            }
            break;
        }
    }

    /**
     * States 22, 24 and 26: an attack needs a foe in the attack shape, a heal skill or an item a
     * unit of the actor's side, a damage skill a foe, each in its range.
     */
    void chooseTarget(BattleUnit unit) {
        if (state == 22) {
            if (selectedUnit.canAttack(unit))
                selectTile(unit.tileX, unit.tileY);
        } else if (state == 24) {
            // effectKind 1 needs a unit on the actor's side; any other kind needs a foe.
            if (selectedUnit.inAttackRange(unit.tileX, unit.tileY) && (unit.side == selectedUnit.side) == (SpeciesData.entries[BattleUnit.tableIndex].effectKind == 1)) {
                face(unit);
                selectedUnit.state = 2;
                selectedUnit.animFrame = 0;
                BattleUnit.enraged = false;
                setEffect();
                begin(unit);
            }
        } else if (selectedUnit.isAdjacent(unit.tileX, unit.tileY) && unit.side == selectedUnit.side) {
            // The item is applied first, then one of that id leaves the inventory.
            selectedIndex = listRow;
            selectedUnit.applyEffect(unit);
            canvas.gameScreen.removeItem(((Slot)GameScreen.listItems.elementAt(listRow)).itemId);
            BattleUnit.enraged = true;
            setEffect();
            // Target state 8 shows the effect; resolve waits SlotTable.count plus 44 frames.
            unit.state = 8;
            unit.animFrame = 0;
            begin(unit);
        }
    }

    /**
     * Writes record slot+1 through GameScreen.saveGame with saveSlot 1, so that the battle follows
     * the party and the inventory. Only while every unit is idle (3 or 5): the save keeps no path
     * or animation.
     */
    void saveBattle(int slot) {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit)units.elementAt(i);
            // A unit that is walking or animating makes the save return without writing.
            if (unit.state != 3 && unit.state != 5)
                return;
        }
        // saveSlot is put back afterwards, so the field is unchanged for later saves.
        byte saved = GameScreen.saveSlot;
        GameScreen.saveSlot = 1;
        canvas.gameScreen.saveGame(slot);
        GameScreen.saveSlot = saved;
    }

    /**
     * The battle part of a save, in the order loadGame's battle branch reads it.
     */
    void writeBattle(DataOutputStream out) throws IOException {
        for (int i = 0; i < Flags.occupied.length; i++)
            out.writeBoolean(Flags.occupied[i]);
        for (int i = 0; i < Flags.offsets.length; i++)
            out.writeShort(Flags.offsets[i]);
        out.writeInt(turnCount);
        out.writeByte(weatherType);
        out.writeByte(weatherTick);
        // The unit list goes in its current order, which sets monster move order after a load.
        out.writeInt(units.size());
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit)units.elementAt(i);
            out.writeByte(unit.tileX);
            out.writeByte(unit.tileY);
            out.writeInt(unit.typeId);
            out.writeByte(unit.moveDirection);
            out.writeByte(unit.side);
            out.writeInt(unit.state);
            // Monsters keep only hp and mana beyond the common fields; party units carry their
            // full stats.
            if (unit.side == BattleUnit.ENEMY_TEAM) {
                out.writeShort(unit.hp);
                out.writeShort(unit.mana);
            } else {
                out.writeByte(unit.group);
                out.writeByte(unit.headIndex);
                out.writeByte(unit.spriteIndex);
                out.writeByte(unit.moveType);
                out.writeByte(unit.palette);
                out.writeByte(unit.level);
                out.writeShort(unit.hp);
                out.writeShort(unit.mana);
                out.writeShort(unit.gauge);
                out.writeShort(unit.rangeValue);
                out.writeShort(unit.maxHp);
                out.writeShort(unit.maxMana);
                out.writeShort(unit.maxGauge);
                out.writeShort(unit.attack);
                out.writeShort(unit.defense);
                out.writeShort(unit.speed);
                out.writeShort(unit.dexterity);
                out.writeShort(unit.agility);
                out.writeShort(unit.sightRange);
                // All seven skill ids are written every time; skillCount says how many are in use.
                for (int k = 0; k < 7; k++)
                    out.writeByte(unit.skillIds[k]);
                out.writeByte(unit.skillCount);
            }
        }
    }
}
