/*
 * Shared base for game screens: it holds the static drawing context, a lazily filled cache of UI
 * images, head portraits and sound players, and the helpers that subclasses call to draw panels,
 * numbers, menus, save slots and unit status. loadGame reads one RMS record into static state
 * spread over GameScreen, BattleUnit, Flags and the canvas's battle scene, and it rebuilds battle
 * units and loads their sprites when the record holds a battle. Most drawing helpers read uiImages
 * by fixed index, so loadImages must run before them. Most helpers leave the clip narrowed, and
 * later helpers reset it when they need more room. Sounds share one Player array, and playSound
 * closes the previous current player before it starts the next one.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base class for all screens. Its drawing helpers go through the shared static graphics and canvas,
 * so both must be set before any draw call. Coordinates assume a fixed 240 by 320 screen.
 */
abstract class BaseScreen {

    public BaseScreen() {
    }

    abstract public void attach(GameCanvas gamecanvas);

    abstract public void paintScreen();

    /**
     * Builds the 88-entry cache once; later calls return at once because uiImages is no longer
     * null. Indices 5, 17 and 18 are skipped, so those entries stay null after this call, and any
     * file that fails to load also leaves a null entry because loadImage returns null on
     * IOException.
     */
    public void loadImages() {
        if (uiImages == null) {
            uiImages = new Image[88];
            for (int i = 0; i < uiImages.length; i++) {
                if (i != 5 && i != 17 && i != 18) {
                    uiImages[i] = loadImage("/normalUI2/" + i + ".png");
                }
            }
        }
    }

    /**
     * Loaded anew on every call; unlike loadImages, there is no cache check.
     */
    public void startLoading() {
        beAttackSprite = new SpriteSheet("/eventSpx/beAttack.sprite", "/eventSpx/beAttack.png");
        deathSprite = new SpriteSheet("/eventSpx/death.sprite", "/eventSpx/death.png");
        return;
    }

    public void onKeyPress(int keyCode) {}

    public void onKeyRelease(int keyCode) {}

    abstract public void onEnter();

    /**
     * state is static, so one state is shared by every screen.
     */
    public void setFrameState(byte newState) {
        state = newState;
    }

    public void loadEvent(int eventId) {
        // Replaces the shared static script, so every screen sees the new loader and the previous
        // one is no longer referenced here.
        script = new EventLoader(eventId);
        return;
    }

    // 读取 RMS 存档到内存
    public boolean loadGame(int slot) {
        // Returns false if the store is absent or empty, if the record for this slot cannot be
        // read, or if parsing throws part way. It returns true only after the whole record has
        // been parsed into the static game state.
        RecordStore recordstore = null;
        byte recordData[];
        ByteArrayInputStream bytearrayinputstream;
        DataInputStream datainputstream;
        try {
            // With createIfNecessary false, a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException, which the catch below turns into false.
            recordstore = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
            if (recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return false;
            }
            // RMS record ids start at 1, so slot 0 reads record 1 and slot 2 reads record 3. An
            // absent id throws InvalidRecordIDException, which is also a RecordStoreException.
            recordData = recordstore.getRecord(slot + 1);
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
            try {
                // If openRecordStore itself failed, recordstore is still null and this call throws
                // NullPointerException, which the empty catch absorbs before false is returned.
                recordstore.closeRecordStore();
            } catch (Exception exception) {
            }
            return false;
        }

        // Every read below must follow the byte layout of the stored record in the same order and
        // with the same widths, because DataInputStream has no field markers; one wrong width
        // shifts every later field. Values are big-endian as DataInputStream defines.
        bytearrayinputstream = new ByteArrayInputStream(recordData);
        datainputstream = new DataInputStream(bytearrayinputstream);
        // A fresh Camera replaces the player before any field is read, so even a record that fails
        // to parse leaves this new object in place.
        GameScreen.player = new Camera();
        try {
            // The header is one byte of progress followed by an eight-byte playTime, then single
            // bytes for the slot flag, event index and save slot.
            progress = datainputstream.readByte();
            playTime = datainputstream.readLong();

            GameMenu.slotFlags[slot] = datainputstream.readByte();
            eventIndex = datainputstream.readByte();
            GameScreen.saveSlot = datainputstream.readByte();
            GameScreen.player.stage = (short) datainputstream.readByte();
            GameScreen.player.position = datainputstream.readShort();
            GameScreen.player.flag = datainputstream.readByte();
            // mapId is read as a signed byte and widened, so stored values range from -128 to 127.
            GameScreen.mapManager.mapId = (short) datainputstream.readByte();
            BattleUnit.gold = datainputstream.readInt();

            // The card list is replaced, not merged. Each card takes 53 bytes: ten bytes, ten
            // shorts, fifteen skill and count bytes, then four shorts of equipment ids; two cards
            // therefore take 106 bytes after the count byte.
            GameScreen.cards = new Vector();
            // The count is a signed byte, so a stored value above 127 reads as negative and the
            // loop reads no cards.
            int cardCount = datainputstream.readByte();
            for (int i = 0; i < cardCount; i++) {
                Card card = new Card();
                card.id = datainputstream.readByte();
                card.kind = datainputstream.readByte();
                card.rank = datainputstream.readByte();
                card.move = datainputstream.readByte();
                card.range = datainputstream.readByte();
                card.element = datainputstream.readByte();
                card.weaponType = datainputstream.readByte();
                card.armorType = datainputstream.readByte();
                card.accessoryType = datainputstream.readByte();
                card.level = datainputstream.readByte();
                card.hp = datainputstream.readShort();
                card.mp = datainputstream.readShort();
                card.sp = datainputstream.readShort();
                card.exp = datainputstream.readShort();
                card.attack = datainputstream.readShort();
                card.defense = datainputstream.readShort();
                card.magic = datainputstream.readShort();
                card.resist = datainputstream.readShort();
                card.agility = datainputstream.readShort();
                card.hit = datainputstream.readShort();
                card.skill0 = datainputstream.readByte();
                card.skill1 = datainputstream.readByte();
                card.skill2 = datainputstream.readByte();
                card.skill3 = datainputstream.readByte();
                card.skill4 = datainputstream.readByte();
                card.skill5 = datainputstream.readByte();
                card.skill6 = datainputstream.readByte();
                card.skill7 = datainputstream.readByte();
                card.skill8 = datainputstream.readByte();
                card.skill9 = datainputstream.readByte();
                card.skill10 = datainputstream.readByte();
                card.skill11 = datainputstream.readByte();
                card.skill12 = datainputstream.readByte();
                card.skill13 = datainputstream.readByte();
                card.skillCount = datainputstream.readByte();
                card.weaponId = datainputstream.readShort();
                card.armorId = datainputstream.readShort();
                card.accessoryId = datainputstream.readShort();
                card.ornamentId = datainputstream.readShort();
                GameScreen.cards.addElement(card);
            }

            // Each inventory entry is three bytes, a short item id followed by a byte count, so 4
            // items take 12 bytes after this two-byte count.
            short itemCount = datainputstream.readShort();
            if (GameScreen.inventory == null) {
                GameScreen.inventory = new Vector();
            }
            for (int j = 0; j < itemCount; j++) {
                Slot stack = new Slot();
                stack.itemId = datainputstream.readShort();
                stack.count = datainputstream.readByte();
                GameScreen.inventory.addElement(stack);
            }

            // A saveSlot of 0 ends the record with two background bytes. Any other value means a
            // battle tail follows: flag arrays, turn count, weather and units.
            if (GameScreen.saveSlot == 0) {
                GameScreen.bgIndex = datainputstream.readByte();
                GameScreen.bgFrame = datainputstream.readByte();
            } else {
                // The number of booleans and shorts read is set by the current lengths of the
                // Flags arrays, so the record layout depends on those lengths matching what was
                // stored.
                for (int k1 = 0; k1 < Flags.occupied.length; k1++) {
                    Flags.occupied[k1] = datainputstream.readBoolean();
                }
                for (int l1 = 0; l1 < Flags.offsets.length; l1++) {
                    Flags.offsets[l1] = datainputstream.readShort();
                }
                // reset and centerCamera use mapId and position read earlier in this record, so
                // those fields must be read before this point.
                canvas.gameScreen.reset(GameScreen.mapManager.mapId);
                GameScreen.player.centerCamera(GameScreen.player.position);
                // After a load the battle always resumes on the player's turn with the cursor
                // shown; only the turn count comes from the record.
                BattleScene.playerTurn = true;
                canvas.battleScene.showCursor = true;
                canvas.battleScene.turnCount = datainputstream.readInt();

                BattleScene.weatherType = datainputstream.readByte();
                canvas.battleScene.weatherTick = datainputstream.readByte();

                // Each unit starts with 12 bytes: two coordinate bytes, an int type, direction and
                // side bytes and an int state. An enemy then adds 4 bytes and any other side adds
                // 40, so an enemy takes 16 bytes and an ally takes 52.
                int unitCount = datainputstream.readInt();
                if (canvas.battleScene.units == null) {
                    canvas.battleScene.units = new Vector();
                }
                for (int u = 0; u < unitCount; u++) {
                    byte tileX = datainputstream.readByte();
                    byte tileY = datainputstream.readByte();
                    int type = datainputstream.readInt();
                    byte direction = datainputstream.readByte();
                    byte side = datainputstream.readByte();
                    // The unit is built from the first five fields, and the remaining fields are
                    // set on it afterward.
                    BattleUnit unit = new BattleUnit(tileX, tileY, type, direction, side);
                    unit.state = datainputstream.readInt();
                    // Monsters store only hp and mana; no other stat is read from the
                    // save for them.
                    if (side == BattleUnit.ENEMY_TEAM) {
                        unit.hp = datainputstream.readShort();
                        unit.mana = datainputstream.readShort();
                    } else {
                        // An ally stores six bytes (group to level), thirteen shorts (hp to
                        // sightRange), seven skill ids and a skill count, in that order.
                        unit.group = datainputstream.readByte();
                        unit.headIndex = datainputstream.readByte();
                        unit.spriteIndex = datainputstream.readByte();
                        unit.moveType = datainputstream.readByte();
                        unit.palette = datainputstream.readByte();
                        unit.level = datainputstream.readByte();
                        unit.hp = datainputstream.readShort();
                        unit.mana = datainputstream.readShort();
                        unit.gauge = datainputstream.readShort();
                        unit.rangeValue = datainputstream.readShort();
                        unit.maxHp = datainputstream.readShort();
                        unit.maxMana = datainputstream.readShort();
                        unit.maxGauge = datainputstream.readShort();
                        unit.attack = datainputstream.readShort();
                        unit.defense = datainputstream.readShort();
                        unit.speed = datainputstream.readShort();
                        unit.dexterity = datainputstream.readShort();
                        unit.agility = datainputstream.readShort();
                        unit.sightRange = datainputstream.readShort();
                        // The skill array always has seven entries here, the same number
                        // drawSkillIcons walks.
                        unit.skillIds = new byte[7];
                        for (int k = 0; k < unit.skillIds.length; k++) {
                            unit.skillIds[k] = datainputstream.readByte();
                        }
                        unit.skillCount = datainputstream.readByte();
                        // A sprite sheet is loaded only when its SlotTable entry is empty, so
                        // units sharing a spriteIndex load the files once. A negative spriteIndex
                        // throws an index exception, which the outer catch turns into false.
                        if (SlotTable.slots[unit.spriteIndex] == null) {
                            SlotTable.slots[unit.spriteIndex] = new SpriteSheet(
                                    "/npcSpx/" + unit.spriteIndex + ".sprite",
                                    "/npcSpx/" + unit.spriteIndex + ".png");
                        }
                        // headIndex must be below 26, the size of spriteCache.
                        if (spriteCache[unit.headIndex] == null) {
                            spriteCache[unit.headIndex] = loadImage("/head/" + unit.headIndex + ".png");
                        }
                    }
                    // Enemies and allies alike are appended here after their fields are filled.
                    canvas.battleScene.units.addElement(unit);
                }
            }
        } catch (Exception exception) {
            // Any read error, including a truncated record, stops parsing here and returns false.
            // Fields already assigned keep their new values.
            exception.printStackTrace();
            return false;
        }

        // Reached only when every read succeeded.
        return true;
    }

    /**
     * Draws a framed bar at (x,y), width wide and height tall; the inner band is (height-8)/2 high and
     * vertically centred. Example: for height=20 the band is 6 px tall, from y+7 to y+13, with lines at
     * y+5 and y+15. The band and the lines are always 240 wide, whatever width is.
     */
    public void drawPanel(int x, int y, int width, int height) {
        // In battle the background is tiled from a buffer 30 wide and height tall, so pixels must hold
        // 30*height values. Outside battle, solid fills are used instead.
        if (canvas.currentScreen == canvas.battleScene) {
            // fillArray returns its argument, so the buffer is built and filled in one expression.
            // The same 30-wide buffer is then used for the outer fill and for the inner band.
            int pixels[] = fillArray(new int[30 * height], -1625150135);
            drawButton(pixels, -1, 30, height, x, y, width, height);
            graphics.setColor(2174001);
            graphics.drawLine(x, y + (height - (height - 8) / 2) / 2 - 2, x + 240, y + (height - (height - 8) / 2) / 2 - 2);
            graphics.drawLine(x, y + height / 2 + (height - 8) / 2 / 2 + 2, x + 240, y + height / 2 + (height - 8) / 2 / 2 + 2);
            drawButton(pixels, -1, 30, height, x, y + (height - (height - 8) / 2) / 2, 240, (height - 8) / 2);
            tileRegion(pixels, 30, height, x + 3, y + (height - (height - 8) / 2) / 2, 234, (height - 8) / 2);
            // A null buffer skips tiling, so this call only draws the three-pixel frame over what
            // was drawn above.
            drawButton(((int []) (null)), 273993, 30, height, x, y, width, height);
        } else {
            // Outside battle the panel is a solid fill, then the band and its two lines, then
            // three nested one-pixel outlines at insets 0, 1 and 2.
            drawRectColor(true, 3694200, x, y, width, height);
            graphics.setColor(2177098);
            graphics.fillRect(x, y + (height - (height - 8) / 2) / 2, 240, (height - 8) / 2);
            graphics.setColor(2174001);
            graphics.drawLine(x, y + (height - (height - 8) / 2) / 2 - 2, x + 240, y + (height - (height - 8) / 2) / 2 - 2);
            graphics.drawLine(x, y + height / 2 + (height - 8) / 2 / 2 + 2, x + 240, y + height / 2 + (height - 8) / 2 / 2 + 2);
            drawRectColor(false, 2829082, x, y, width, height);
            drawRectColor(false, 4947100, x + 1, y + 1, width - 2, height - 2);
            drawRectColor(false, 2829082, x + 2, y + 2, width - 4, height - 4);
            return;
        }
    }

    public void drawBattleUnit(BattleUnit unit) {
        // Nothing is drawn for a null unit or outside the player's turn. Positions are written as
        // a*(1-side)+b*side, which gives a when side is 0 and b when side is 1. For example, the
        // panel y is 320-46=274 for side 0 and 320-262=58 for side 1.
        if (unit != null && BattleScene.playerTurn) {
            // uiImages[5] holds two 188 by 46 panels stacked vertically, and the source y of
            // side*46 picks the half for this side.
            drawImageClipped(uiImages[5], unit.side * 52, 320 - 46 * (1 - unit.side) - unit.side * 262, 188, 46, 0, unit.side * 46);
            if (unit.side == BattleUnit.PLAYER_TEAM) {
                graphics.setClip(0, 218, 77, 102);
                // positions gives a per-head x and y offset inside the 77 by 102 portrait box at
                // the bottom left.
                graphics.drawImage(spriteCache[unit.headIndex], ItemTable.positions[unit.headIndex][0], 216 + ItemTable.positions[unit.headIndex][1], 0);
            } else if (unit.side == BattleUnit.ENEMY_TEAM) {
                if (unit.headIndex == 1) {
                    graphics.setClip(143, 0, 97, 102);
                    // In MIDP, transform 2 is Sprite.TRANS_MIRROR, so enemy heads are mirrored
                    // horizontally. Head 1 uses a fixed placement in place of its positions entry.
                    graphics.drawRegion(spriteCache[unit.headIndex], 0, 0, spriteCache[unit.headIndex].getWidth(), spriteCache[unit.headIndex].getHeight(), 2, 158, -20, 0);
                } else {
                    graphics.setClip(163 + ItemTable.positions[unit.headIndex][0], ItemTable.positions[unit.headIndex][1], 77 - ItemTable.positions[unit.headIndex][0], 102 - ItemTable.positions[unit.headIndex][1]);
                    // The clip box shrinks by the same offsets it is moved by, so it still ends at
                    // the screen's right edge (163+77=240).
                    graphics.drawRegion(spriteCache[unit.headIndex], 0, 0, spriteCache[unit.headIndex].getWidth(), spriteCache[unit.headIndex].getHeight(), 2, 163 + ItemTable.positions[unit.headIndex][0], ItemTable.positions[unit.headIndex][1], 0);
                }
            }

            // uiImages[3+side] is a strip of 13-pixel rows, and shifting it up by group*13 shows
            // row group through the one-row clip.
            graphics.setClip(80 * (1 - unit.side) + 77 * unit.side, 320 - (1 - unit.side) * 42 - unit.side * 257, uiImages[3 + unit.side].getWidth(), 13);
            graphics.drawImage(uiImages[3 + unit.side], 80 * (1 - unit.side) + 77 * unit.side, 320 - (1 - unit.side) * 42 - unit.side * 257 - unit.group * 13, 0);

            graphics.setClip(0, 0, 240, 320);
            // The clip is reset to the full screen so the level label is not trimmed by the
            // portrait clip.
            graphics.drawImage(uiImages[1], 240 - 114 * (1 - unit.side) - 110 * unit.side, 320 - 39 * (1 - unit.side) - 255 * unit.side, 0);

            drawNumberFromLeft(unit.level, 240 - 96 * (1 - unit.side) - 92 * unit.side, 320 - 40 * (1 - unit.side) - 256 * unit.side, 0, uiImages[2], graphics);

            // typeId indexes GameScreen.cards, so an ally needs a card at that index. Its icon is
            // drawn only when that card's weaponId is non-negative, while an enemy's icon is drawn
            // without that check. uiImages[7] has four equal columns, and palette picks the
            // column.
            if (unit.side == BattleUnit.PLAYER_TEAM && ((Card) GameScreen.cards.elementAt(unit.typeId)).weaponId >= 0) {
                graphics.setClip(240 - 79 * (1 - unit.side) - 83 * unit.side, 320 - 42 * (1 - unit.side) - 258 * unit.side, uiImages[7].getWidth() / 4, uiImages[7].getHeight());
                graphics.drawImage(uiImages[7], 240 - 79 * (1 - unit.side) - 83 * unit.side - unit.palette * uiImages[7].getWidth() / 4, 320 - 42 * (1 - unit.side) - 258 * unit.side, 0);
            } else if (unit.side == BattleUnit.ENEMY_TEAM) {
                graphics.setClip(240 - 79 * (1 - unit.side) - 78 * unit.side, 320 - 42 * (1 - unit.side) - 258 * unit.side, uiImages[7].getWidth() / 4, uiImages[7].getHeight());
                graphics.drawImage(uiImages[7], 240 - 79 * (1 - unit.side) - 78 * unit.side - unit.palette * uiImages[7].getWidth() / 4, 320 - 42 * (1 - unit.side) - 258 * unit.side, 0);
            }

            // The loop draws three rows for side 0 and two for side 1, spaced 8 and 11 pixels
            // apart. Shifting uiImages[6] up by i*8 shows its i-th 8-pixel band as the row label,
            // and uiImages[8] is the separator between current and maximum values.
            for (int i = 0; i < 3 - unit.side; i++) {
                graphics.setClip(240 - 160 * (1 - unit.side) - 164 * unit.side, 320 - 26 * (1 - unit.side) - 240 * unit.side + i * (8 + unit.side * 3), uiImages[6].getWidth(), uiImages[6].getHeight() / 3);
                graphics.drawImage(uiImages[6], 240 - 160 * (1 - unit.side) - 164 * unit.side, 320 - 26 * (1 - unit.side) - 240 * unit.side + i * (8 + unit.side * 3) - i * 8, 0);
                graphics.setClip(240 - 113 * (1 - unit.side) - 107 * unit.side, 320 - 26 * (1 - unit.side) - 240 * unit.side + i * (8 + unit.side * 3), uiImages[8].getWidth(), uiImages[8].getHeight());
                graphics.drawImage(uiImages[8], 240 - 113 * (1 - unit.side) - 107 * unit.side, 320 - 26 * (1 - unit.side) - 240 * unit.side + i * (8 + unit.side * 3), 0);
            }

            // For side 0, hp ends at x 128, the separator from the loop sits at 127, and maxHp
            // starts at 136, so the pair reads as current / maximum.
            drawNumber(unit.hp, 240 - 112 * (1 - unit.side) - unit.side * 109, 320 - 26 * (1 - unit.side) - 240 * unit.side, 0, uiImages[0], graphics);

            drawNumberFromLeft(unit.maxHp, 240 - 104 * (1 - unit.side) - unit.side * 98, 320 - 26 * (1 - unit.side) - 240 * unit.side, 0, uiImages[0], graphics);

            drawNumber(unit.mana, 240 - 112 * (1 - unit.side) - unit.side * 109, 320 - 18 * (1 - unit.side) - 229 * unit.side, 0, uiImages[0], graphics);

            drawNumberFromLeft(unit.maxMana, 240 - 104 * (1 - unit.side) - unit.side * 98, 320 - 18 * (1 - unit.side) - 229 * unit.side, 0, uiImages[0], graphics);

            // Only an ally shows the third gauge value and the vertical bar.
            if (unit.side == BattleUnit.PLAYER_TEAM) {
                drawNumber(unit.gauge, 128, 310, 0, uiImages[0], graphics);

                drawNumberFromLeft(unit.maxGauge, 136, 310, 0, uiImages[0], graphics);

                graphics.setClip(0, 0, 240, 320);
                int offset = 0;
                // The bar is at most 42 pixels tall. Values of 100 or more start again from zero:
                // rangeValue 50 gives 42*50/100 = 21, and 150 gives 42*50/100 = 21 as well.
                if (unit.rangeValue < 100) {
                    offset = 42 * unit.rangeValue / 100;
                } else {
                    offset = 42 * (unit.rangeValue - 100) / 100;
                }
                // The clip grows upward from y 318 while the image stays fixed at 277, so a taller
                // offset uncovers more of the image from its bottom.
                graphics.setClip(160, 318 - offset, 30, offset);
                graphics.drawImage(uiImages[55], 160, 277, 0);
            }
        }
        return;
    }

    /**
     * When drawLeft is set, the left end is drawn, and a positive skipRight then returns before the right end
     * is drawn.
     */
    public void drawMessageBar(int i, int skipRight, boolean drawLeft) {
        // Flag 4 draws the left end and flag 8 the right end of uiImages[39], so with drawLeft
        // false only the right end is drawn.
        if (drawLeft) {
            drawImageEdges(uiImages[39], 10, 305, 220, 4);
            if (skipRight > 0) {
                return;
            }
        }
        drawImageEdges(uiImages[39], 10, 305, 220, 8);
    }

    public void drawBarByType(int type, int j) {
        // Type 0 draws only the right end, type 1 only the left end, and type 2 both. Any other
        // type draws nothing.
        if (type == 0) {
            drawMessageBar(j, 0, false);
        } else if (type == 1) {
            drawMessageBar(j, 1, true);
        } else if (type == 2) {
            drawMessageBar(j, 0, true);
        }
    }

    /**
     * Counts the positive stats among the nine. The result, 0 to 9, is the statCount passed to
     * drawScrollText.
     */
    public int getItemText(int itemId) {
        // itemId must be a valid index into ItemTable.equipment. Zero and negative bonuses are not
        // counted.
        int count = 0;
        if (ItemTable.equipment[itemId].hpBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].mpBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].spBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].attackBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].defenseBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].magicBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].resistBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].agilityBonus > 0) {
            count++;
        }
        if (ItemTable.equipment[itemId].hitBonus > 0) {
            count++;
        }
        return count;
    }

    /**
     * statCount must be the count from getItemText for item itemId. Each positive stat is drawn at a
     * slot that starts at 1 and drops by one per drawn stat. Because statCount counts exactly those
     * stats, the division by statCount only runs when statCount is at least 1.
     */
    public void drawScrollText(int itemId, int j, int k, int statCount, int yOffset) {
        int slot;
        int k1;
        slot = 1;
        // Integer arithmetic makes k1 equal 0 only when statCount is 1 (0 / -1) and 1 otherwise (for statCount=2,
        // 10/9 = 1). With k1=0 the single stat sits at 120-32 = 88. With k1=1 the step is 140/statCount:
        // for statCount=3, x is 74, 128 and 182 as slot goes 1, 0, -1, with the 8*(1-slot) term adding 0, 8
        // and 16.
        k1 = Math.abs(1 - statCount) * 10 / (10 * Math.abs(1 - statCount) - 1);

        if (statCount == 10) {
            return;
        }
        if (ItemTable.equipment[itemId].hpBonus > 0) {
            // uiImages[6] is clipped to a 17 by 8 label, uiImages[82] to an 8 by 7 glyph 30 pixels
            // to the right, and the value starts at +38. The first stat has no 8*(1-slot) term
            // because slot is still 1, where that term is 0.
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot, 258 + yOffset, 17, 8);
            graphics.drawImage(uiImages[6], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot, 258 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].hpBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);
            slot--;
        }
        if (ItemTable.equipment[itemId].mpBonus > 0) {
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 258 + yOffset, 17, 8);
            // The image is drawn 8 pixels above the clip, so the clip shows the second 8-pixel
            // band of uiImages[6]. The sp label below uses 242 and so shows the third band.
            graphics.drawImage(uiImages[6], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 250 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].mpBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);

            slot--;
        }
        if (ItemTable.equipment[itemId].spBonus > 0) {
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 258 + yOffset, 17, 8);
            graphics.drawImage(uiImages[6], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 242 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].spBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);
            slot--;
        }
        if (ItemTable.equipment[itemId].attackBonus > 0) {
            // From attack on, labels come from uiImages[21] in 13-pixel rows. The image y sets the
            // row: 255-190 = 65 is row 5 for attack, and defense, magic, resist, agility and hit
            // use 177, 164, 151, 138 and 125, which are rows 6 to 10.
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 255 + yOffset, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 190 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].attackBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);
            slot--;
        }
        if (ItemTable.equipment[itemId].defenseBonus > 0) {
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 255 + yOffset, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 177 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].defenseBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);
            slot--;
        }
        if (ItemTable.equipment[itemId].magicBonus > 0) {
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 255 + yOffset, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 164 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].magicBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);
            slot--;
        }
        if (ItemTable.equipment[itemId].resistBonus > 0) {
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 255 + yOffset, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 151 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].resistBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);
            slot--;
        }
        if (ItemTable.equipment[itemId].agilityBonus > 0) {
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 255 + yOffset, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 138 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].agilityBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);
            slot--;
        }
        if (ItemTable.equipment[itemId].hitBonus > 0) {
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 255 + yOffset, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot), 125 + yOffset, 0);
            graphics.setClip(120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4, 258 + yOffset, 0);
            drawNumberFromLeft(ItemTable.equipment[itemId].hitBonus, 120 - (140 * k1 / statCount + (1 - k1) * 64 / 2) * slot + 8 * (1 - slot) + 26 + 4 + 8, 258 + yOffset, 0, uiImages[0], graphics);

            slot--;
        }
        return;
    }

    /**
     * Draws a non-negative number right-aligned, with its last digit ending at x; spacing is extra
     * spacing between digits. The digit strip holds ten equal glyphs in the order 1..9 then 0, so
     * digit d sits at (d-1)*w and 0 sits at 9*w. Example: with a 100-wide strip, w=10, and the 7
     * in 47 is drawn with the image at x-10-60.
     */
    public void drawNumber(int value, int x, int y, int spacing, Image strip, Graphics g) {
        int glyphWidth = (strip.getWidth() * 1) / 10;
        int glyphHeight = strip.getHeight();
        int k1;
        // Zero is drawn as a single glyph whose left edge is at x-6, not flush to x. Negative
        // values draw nothing.
        if (value == 0) {
            g.setClip(x - 6, y, glyphWidth, glyphHeight);
            // Anchor 20 is TOP|LEFT. Shifting the strip left by nine glyphs puts the 0 glyph, the
            // last one, under the clip.
            g.drawImage(strip, x - 6 - 9 * glyphWidth, y, 20);
        } else {
            k1 = 0;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                // x moves left before each glyph, so the ones digit is drawn first at the
                // rightmost place. For 47 with w=10, spacing 0 and x=100, the 7 lands at 90 and
                // the 4 at 80.
                x -= glyphWidth + spacing;
                g.setClip(x, y, glyphWidth, glyphHeight);
                if (digit != 0) {
                    g.drawImage(strip, x - (digit - 1) * glyphWidth, y, 20);
                } else {
                    g.drawImage(strip, x - 9 * glyphWidth, y, 20);
                }
                k1++;
            }
        }
    }

    /**
     * Uses the same strip and spacing as drawNumber, but left-aligned at x. x first moves right by
     * digits*w, then digits are placed leftward. Example: 125 with w=8 and spacing=0 draws 1 at x, 2 at
     * x+8 and 5 at x+16. With a nonzero spacing, the leftmost digit lands left of x by digits*spacing.
     */
    void drawNumberFromLeft(int value, int x, int y, int spacing, Image strip, Graphics g) {
        int glyphWidth = (strip.getWidth() * 1) / 10;
        int glyphHeight = strip.getHeight();
        // countDigits returns 1 for zero, which matches the single glyph drawn in the zero branch.
        int digitCount = countDigits(value);
        // A negative value fails both value == 0 and value > 0, so it draws nothing.
        if (value == 0) {
            g.setClip(x, y, glyphWidth, glyphHeight);
            // MIDP treats anchor 0 as TOP|LEFT, so this is the same placement as anchor 20 used
            // below.
            g.drawImage(strip, x - 9 * glyphWidth, y, 0);
        } else {
            x += digitCount * glyphWidth;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= glyphWidth + spacing;
                g.setClip(x, y, glyphWidth, glyphHeight);
                if (digit != 0) {
                    g.drawImage(strip, x - (digit - 1) * glyphWidth, y, 20);
                } else {
                    g.drawImage(strip, x - 9 * glyphWidth, y, 20);
                }
            }
        }
    }

    public static int countDigits(int value) {
        // Counts decimal digits by repeated division: 125 gives 3 and 7 gives 1. Zero and negative
        // values skip the loop, and the fix-up returns 1 for them.
        int count = 0;
        while (value > 0) {
            value /= 10;
            count++;
        }
        if (count == 0) {
            count++;
        }
        return count;
    }

    /**
     * Draws up to three digits centred on x, with a per-digit bounce. frame/2 picks the pose, each
     * pose is held for two values of frame, and poses over 10 draw nothing. Unlike drawNumber, this
     * strip is ordered 0..9, so digit d spans d*w/10 to (d+1)*w/10. Example: for a strip of width
     * 100, digit 4 is drawn with the image at x-45 and clipped to x-5..x+5. In pose 0, and in pose
     * 1 for three digits, only the low digits are drawn, so the number builds up digit by digit.
     */
    public void drawNumberAligned(int value, int x, int y, Image strip, Graphics g, int frame) {
        int pose = frame / 2;
        if (countDigits(value) == 1) {
            if (pose == 0) {
                // The clip is one glyph wide and centred on x (from x-w/20 to x+w/20). Shifting
                // the strip by (2d+1) half-glyphs puts the centre of digit d at x.
                g.setClip(x - strip.getWidth() / 20, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 26, 0);
            } else if (pose == 1) {
                g.setClip(x - strip.getWidth() / 20, y - 32, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 32, 0);
            } else if (pose == 2) {
                g.setClip(x - strip.getWidth() / 20, y - 38, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 38, 0);
            } else if (pose == 3) {
                g.setClip(x - strip.getWidth() / 20, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 26, 0);
            } else if (pose == 4) {
                g.setClip(x - strip.getWidth() / 20, y - 22, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 22, 0);
            } else if (pose == 5) {
                g.setClip(x - strip.getWidth() / 20, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 26, 0);
            } else if (pose == 6) {
                g.setClip(x - strip.getWidth() / 20, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 26, 0);
            } else if (pose == 7 || pose == 8 || pose == 9 || pose == 10) {
                g.setClip(x - strip.getWidth() / 20, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20, y - 26, 0);
            }
        } else if (countDigits(value) == 2) {
            // Two digits shift right by half a glyph so that the pair is centred on x.
            int halfGlyphWidth = strip.getWidth() / 20;
            if (pose == 0) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 26, 0);
            } else if (pose == 1) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 32, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 32, 0);
                // The tens glyph sits one glyph left of the ones glyph (offset 3 half-glyphs
                // instead of 1). Its heights over poses 1 to 6 (20, 30, 36, 30, 20, 32) trail the
                // ones digit's, which gives the rolling bounce.
                g.setClip(x - strip.getWidth() / 20 * 3 + halfGlyphWidth, y - 20, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + halfGlyphWidth, y - 20, 0);
            } else if (pose == 2) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 38, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 38, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + halfGlyphWidth, y - 30, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + halfGlyphWidth, y - 30, 0);
            } else if (pose == 3) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + halfGlyphWidth, y - 36, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + halfGlyphWidth, y - 36, 0);
            } else if (pose == 4) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 22, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 22, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + halfGlyphWidth, y - 30, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + halfGlyphWidth, y - 30, 0);
            } else if (pose == 5) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + halfGlyphWidth, y - 20, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + halfGlyphWidth, y - 20, 0);
            } else if (pose == 6) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + halfGlyphWidth, y - 32, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + halfGlyphWidth, y - 32, 0);
            } else if (pose == 7 || pose == 8 || pose == 9 || pose == 10) {
                g.setClip(x - strip.getWidth() / 20 + halfGlyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + halfGlyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + halfGlyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + halfGlyphWidth, y - 26, 0);
            }
        } else if (countDigits(value) == 3) {
            // Three digits shift right by a whole glyph, which centres the middle digit on x.
            int glyphWidth = strip.getWidth() / 10;
            if (pose == 0) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
            } else if (pose == 1) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 32, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 32, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + glyphWidth, y - 20, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + glyphWidth, y - 20, 0);
            } else if (pose == 2) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 38, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 38, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + glyphWidth, y - 30, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + glyphWidth, y - 30, 0);
                // The hundreds digit uses value/100 directly, which is safe because this branch
                // has exactly three digits. It first appears in pose 2, and its heights over poses
                // 2 to 6 are 22, 26, 36, 26 and 20.
                g.setClip(x - strip.getWidth() / 20 * 5 + glyphWidth, y - 22, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 100 * 2 + 5) * strip.getWidth() / 20 + glyphWidth, y - 22, 0);
            } else if (pose == 3) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + glyphWidth, y - 36, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + glyphWidth, y - 36, 0);
                g.setClip(x - strip.getWidth() / 20 * 5 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 100 * 2 + 5) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
            } else if (pose == 4) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 22, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 22, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + glyphWidth, y - 30, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + glyphWidth, y - 30, 0);
                g.setClip(x - strip.getWidth() / 20 * 5 + glyphWidth, y - 36, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 100 * 2 + 5) * strip.getWidth() / 20 + glyphWidth, y - 36, 0);
            } else if (pose == 5) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + glyphWidth, y - 20, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + glyphWidth, y - 20, 0);
                g.setClip(x - strip.getWidth() / 20 * 5 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 100 * 2 + 5) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
            } else if (pose == 6) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + glyphWidth, y - 32, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + glyphWidth, y - 32, 0);
                g.setClip(x - strip.getWidth() / 20 * 5 + glyphWidth, y - 20, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 100 * 2 + 5) * strip.getWidth() / 20 + glyphWidth, y - 20, 0);
            } else if (pose == 7 || pose == 8 || pose == 9 || pose == 10) {
                g.setClip(x - strip.getWidth() / 20 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value % 10 * 2 + 1) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 3 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 10 % 10 * 2 + 3) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
                g.setClip(x - strip.getWidth() / 20 * 5 + glyphWidth, y - 26, strip.getWidth() / 10, strip.getHeight());
                g.drawImage(strip, x - (value / 100 * 2 + 5) * strip.getWidth() / 20 + glyphWidth, y - 26, 0);
            }
        }
    }

    /**
     * Uses the same per-pose heights as the last digit in drawNumberAligned (26, 32, 38, 26, 22,
     * then 26), so a cursor drawn with the same frame moves in step with it.
     */
    public void drawCursorAt(int x, int y, Image cursorImage, Graphics g, int frame) {
        int pose = frame / 2;
        if (pose == 0) {
            // The cursor is drawn 8 pixels left of x and clipped to 32 pixels wide, whatever the
            // image width.
            g.setClip(x - 8, y - 26, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 26, 0);
        } else if (pose == 1) {
            g.setClip(x - 8, y - 32, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 32, 0);
        } else if (pose == 2) {
            g.setClip(x - 8, y - 38, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 38, 0);
        } else if (pose == 3) {
            g.setClip(x - 8, y - 26, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 26, 0);
        } else if (pose == 4) {
            g.setClip(x - 8, y - 22, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 22, 0);
        } else if (pose == 5) {
            g.setClip(x - 8, y - 26, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 26, 0);
        } else if (pose == 6) {
            g.setClip(x - 8, y - 26, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 26, 0);
        } else if (pose == 7 || pose == 8 || pose == 9 || pose == 10) {
            g.setClip(x - 8, y - 26, 32, cursorImage.getHeight());
            g.drawImage(cursorImage, x - 8, y - 26, 0);
        }
    }

    /**
     * outlineColor is drawn at the four 1-pixel offsets first, then fillColor on
     * top. Reversing the order would cover the text with the outline.
     */
    public void drawOutlinedString(String text, int outlineColor, int fillColor, int x, int y, int anchor, Graphics g) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Maps a flat index in nameInfo[0] to an image index in nameInfo[0] and a row in nameInfo[1], in place. The
     * ranges are 0-51 to image 41, 52-72 to 42, 73-85 to 43, 86-95 to 44, and 96-110 to 45.
     * Example: 60 becomes image 42, row 8. Out-of-range values, including negatives, leave both
     * entries unchanged.
     */
    int[] locateItemName(int nameInfo[]) {
        if (nameInfo[0] >= 0 && nameInfo[0] <= 51) {
            nameInfo[1] = nameInfo[0];
            nameInfo[0] = 41;
            return nameInfo;
        }
        if (nameInfo[0] >= 52 && nameInfo[0] <= 72) {
            nameInfo[1] = nameInfo[0] - 52;
            nameInfo[0] = 42;
            return nameInfo;
        }
        if (nameInfo[0] >= 73 && nameInfo[0] <= 85) {
            nameInfo[1] = nameInfo[0] - 73;
            nameInfo[0] = 43;
            return nameInfo;
        }
        if (nameInfo[0] >= 86 && nameInfo[0] <= 95) {
            nameInfo[1] = nameInfo[0] - 86;
            nameInfo[0] = 44;
            return nameInfo;
        }
        if (nameInfo[0] >= 96 && nameInfo[0] <= 110) {
            nameInfo[1] = nameInfo[0] - 96;
            nameInfo[0] = 45;
            return nameInfo;
        } else {
            return nameInfo;
        }
    }

    public void stopAllSounds() {
        // 400 is Player.STARTED. Any exception ends the loop and is swallowed, so slots after the
        // failing one are not checked.
        try {
            int i = 0;
            do {
                if (i >= soundSlots) {
                    break;
                }
                if (sounds[i] != null && sounds[i].getState() == 400) //400代表正在播放
                {
                    sounds[i].stop();
                }
                i++;
            } while (true);
        } catch (Exception exception) {
        }
    }

    public void playSound(int soundId) {
        // With sound disabled this returns before stopping anything, so a sound that is already
        // playing keeps playing.
        if (!soundEnabled) {
            return;
        }
        // Every player is stopped first. Then the previous current player is closed and its slot
        // cleared, so replaying the same id later re-creates it from the resource.
        stopAllSounds();
        if (currentSound >= 0) {
            if (sounds[currentSound] != null) {
                sounds[currentSound].close();
            }
            sounds[currentSound] = null;
            currentSound = -1;
        }
        try {
            // Players are created lazily. If creation failed and left the slot null, realize
            // throws, the catch absorbs it and currentSound stays -1.
            if (sounds[soundId] == null) {
                loadSound(soundId);
            }
            // realize and prefetch run before start so the player has its resources before
            // playback; currentSound is set only after both succeed.
            sounds[soundId].realize();
            sounds[soundId].prefetch();
            currentSound = soundId;
            if (sounds[soundId] != null) {
                if (soundId == 5) {
                    sounds[soundId].setLoopCount(1); //只播放一次
                } else {
                    sounds[soundId].setLoopCount(-1); //不断循环
                }
                sounds[soundId].start();
            }
        } catch (Exception exception) {
        }
    }

    private Player createPlayer(String path, String contentType) {
        // The stream is closed here only when no player was created; a created Player keeps
        // reading from it. A missing resource gives a null stream, and createPlayer then throws
        // IllegalArgumentException, which is not caught here and passes to the caller.
        Player player = null;
        InputStream inputstream = getClass().getResourceAsStream(path);

        try {
            player = Manager.createPlayer(inputstream, contentType);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        } catch (MediaException mediaexception) {
            mediaexception.printStackTrace();
        }
        if (player == null) {
            try {
                inputstream.close();
            } catch (Exception exception) {
            }
        }
        return player;
    }

    private void loadSound(int soundId) {
        // The id maps straight to a file name, so id 3 loads /sound/3.mid.
        sounds[soundId] = createPlayer("/sound/" + soundId + ".mid", "audio/midi");

    }

    /**
     * Reads an image packed at byte offset `offset` in the resource at path: a 4-byte length
     * followed by the image data. Returns null if reading fails. Decoding sits outside the try, so bad image data is not
     * turned into null.
     */
    public Image loadImageAt(String path, long offset) {
        byte data[];
        InputStream stream1 = null;
        try {
            stream1 = getClass().getResourceAsStream(path);
            stream1.skip(offset);

            // 前 4 字节为大端序的图片数据长度
            data = new byte[((stream1.read() & 0xff) << 24 | (stream1.read() & 0xff) << 16 | (stream1.read() & 0xff) << 8 | stream1.read() & 0xff)];
            // readFully throws EOFException if the resource ends before data.length bytes. That
            // case lands in the catch and returns null.
            new DataInputStream(stream1).readFully(data, 0, data.length);
            stream1.close();
            stream1 = null;
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                stream1.close();
            } catch (Exception exception1) {
            }
            return null;
        }

        // Any failure in createImage propagates, because this call is outside the try.
        return Image.createImage(data, 0, data.length);
    }

    public static Image loadImage(String path) {
        // Image.createImage throws IOException when the resource is missing or cannot be decoded,
        // and that is turned into null here. Other exceptions still propagate.
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ioexception) {
        }

        return image;
    }

    public static int[] fillArray(int array[], int value) {
        // Returns the same array it was given, which lets callers build and fill a buffer in one
        // expression.
        for (int j = 0; j < array.length; j++) {
            array[j] = value;
        }

        return array;
    }

    /**
     * Tiles an ARGB buffer tileWidth wide and tileHeight tall over the rectangle (left, top, width,
     * height) with alpha, so pixels must hold at least tileWidth*tileHeight values. One extra tile per axis covers the remainder, and the clip
     * trims it: a width of 234 with 30-wide tiles draws 8 tiles, 240 px. The clip is left set to
     * the rectangle afterward. Each tile is cut to the rectangle and the screen here, because the
     * host's drawRGB ignores the clip and refuses pixels outside the screen.
     */
    public static void tileRegion(int pixels[], int tileWidth, int tileHeight, int left, int top, int width, int height) {
        graphics.setClip(left, top, width, height);
        int columns = width / tileWidth + 1;
        int rows = height / tileHeight + 1;
        for (int i2 = 0; i2 < rows; i2++) {
            for (int j2 = 0; j2 < columns; j2++) {
                // x and y are the tile's top-left corner pulled inside the rectangle and the
                // screen. For example, left=-3 with j2=0 gives x = max(-3, 0) = 0.
                int x = Math.max(left + j2 * tileWidth, Math.max(left, 0));
                int y = Math.max(top + i2 * tileHeight, Math.max(top, 0));
                // The width is cut to the tile, the rectangle and the 240-pixel screen. For the
                // left=-3, width=100 case, the first tile gives min(27, 97) - 0 = 27.
                int w = Math.min(left + j2 * tileWidth + tileWidth, Math.min(left + width, 240)) - x;
                int h = Math.min(top + i2 * tileHeight + tileHeight, Math.min(top + height, 320)) - y;
                if (w > 0 && h > 0) {
                    // The start index skips the tile pixels cut off at the top and left. In the
                    // left=-3 case the column skip is 0-(-3)-0 = 3, so drawing starts at tile
                    // column 3; the stride stays tileWidth.
                    graphics.drawRGB(pixels, (y - top - i2 * tileHeight) * tileWidth + (x - left - j2 * tileWidth), tileWidth, x, y, w, h, true);
                }
            }

        }

    }

    public static void drawColorLine(int color, int x1, int y1, int x2, int y2) {
        // The colour stays set on the shared graphics after the call.
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * The outline uses width-1 and height-1 because drawRect covers one pixel more than its width and
     * height; this keeps it inside the clip. The clip is left set to the rectangle afterward.
     */
    public static void drawRectColor(boolean fill, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.setClip(x, y, width, height);
        if (fill) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * Copies the width by height sub-region at (srcX,srcY) of the image to (x,y) by offsetting the image and
     * clipping. The clip stays set afterward.
     */
    public static void drawImageClipped(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
    }

    /**
     * The image is two stacked halves. When bit 4 of flags is set, the top half is drawn as the left
     * end at x. When bit 8 is set, the bottom half is drawn as the right end, right-aligned at
     * x+width.
     */
    public void drawImageEdges(Image image, int x, int y, int width, int flags) {
        int edgeWidth = image.getWidth();
        int edgeHeight = image.getHeight() / 2;
        // Bit 4 takes the top half of the image from source (0,0), and bit 8 takes the bottom half
        // from source (0, edgeHeight).
        if ((flags & 4) != 0) {
            drawImageClipped(image, x, y, edgeWidth, edgeHeight, 0, 0);
        }
        if ((flags & 8) != 0) {
            drawImageClipped(image, (x + width) - edgeWidth, y, edgeWidth, edgeHeight, 0, edgeHeight);
        }
    }

    /**
     * pulse cycles 0,1,2,1,0 with frameNumber/3, so each step is held for three frames. The left
     * image moves left by pulse and the right image moves right by pulse, making the pair pulse outward.
     * Bits 4 and 8 of flags select which images are drawn.
     */
    public void drawImagePair(Image leftImage, Image rightImage, int x, int y, int width, int flags) {
        int imageWidth = leftImage.getWidth();
        int imageHeight = leftImage.getHeight();
        int pulse = Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2);
        // The clip is reset to the full screen, so a clip left by an earlier helper cannot trim
        // the pair.
        graphics.setClip(0, 0, 240, 320);
        if ((flags & 4) != 0) {
            graphics.drawImage(leftImage, x - pulse, y, 0);
        }
        if ((flags & 8) != 0) {
            // The right image is placed so that its right edge meets x+width when pulse is 0,
            // using the left image's width for both.
            graphics.drawImage(rightImage, x + ((width - imageWidth) + pulse), y, 0);
        }
    }

    /**
     * Draws "current / maximum": current is right-aligned ending at x, the separator glyph sits at
     * x, and maximum starts at x+8.
     */
    public void drawStatusLine(int current, int maximum, int x, int y) {
        // The separator is the top-left 7 by 7 area of uiImages[8], placed at x, between the two
        // numbers.
        drawImageClipped(uiImages[8], x, y, 7, 7, 0, 0);
        drawNumber(current, x, y, 0, uiImages[0], graphics);
        drawNumberFromLeft(maximum, x + 8, y, 0, uiImages[0], graphics);
    }

    /**
     * Tiles pixels, a tileWidth by tileHeight tile, when one is given. Then, if frameColor is
     * non-negative, draws a three-pixel frame of nested outlines. frameColor must be one of the four listed frame colours; any other
     * non-negative value throws IllegalArgumentException. Pass -1 to skip the frame.
     */
    protected void drawButton(int pixels[], int frameColor, int tileWidth, int tileHeight, int x, int y, int width, int height) {
        if (pixels != null) {
            tileRegion(pixels, tileWidth, tileHeight, x, y, width, height);
        }
        if (frameColor >= 0) {
            int frameColors[] = null;
            if (6902824 == frameColor) {
                frameColors = (new int[]{
                        5251340, 13208094, 5251340
                });
            } else if (273993 == frameColor) {
                frameColors = (new int[]{
                        858658, 4947100, 858658
                });
            } else if (7878715 == frameColor) {
                frameColors = (new int[]{
                        5117978, 14422812, 5117978
                });
            } else {
                if (10251083 != frameColor) {
                    throw new IllegalArgumentException();
                }
                frameColors = (new int[]{
                        2502182, 10251083, 2502182
                });
            }
            // Each outline is inset one more pixel and shrinks by two in each dimension, so a 240
            // by 19 button gets outlines of 240 by 19, 238 by 17 and 236 by 15, using the outer,
            // middle and inner colours in turn.
            for (int l1 = 0; l1 < 3; l1++) {
                drawRectColor(false, frameColors[l1], x + l1, y + l1, width - l1 * 2, height - l1 * 2);
            }

        }
    }

    /**
     * The image holds count labels stacked vertically, each height/count tall. Row selected is drawn with the
     * highlighted fill and frame. The 570-value buffers are 30 by 19 tiles.
     */
    public void paintMenu(Image image, int count, int selected, int x, int y, int width, int j1) {
        int selectedFill[] = fillArray(new int[570], -1620487128);
        int normalFill[] = fillArray(new int[570], -1627115959);
        int rowHeight = 19;
        int labelWidth = image.getWidth();
        int labelHeight = image.getHeight() / count;
        for (int j2 = 0; j2 < count; j2++) {
            // Rows are 19 pixels apart and each is tiled from a 30 by 19 buffer. The selected row
            // gets its own fill and the 6902824 frame pair, and the others get 273993.
            drawButton(selected == j2 ? selectedFill : normalFill, selected == j2 ? 6902824 : 273993, 30, rowHeight, x, y + j2 * rowHeight, width, 19);
            // The label for row j2 is the j2-th slice of the image, centred horizontally in the
            // row and 4 pixels below its top.
            drawImageClipped(image, x + (width - labelWidth) / 2, (y + 4) + j2 * 19, labelWidth, labelHeight, 0, j2 * labelHeight);
        }

    }

    /**
     * Draws three save slots 48 px apart, starting at y 88, with selectedSlot as the selected slot. A
     * negative slotStatus marks an empty slot.
     */
    protected void drawSaveSlots(int selectedSlot) {
        int tileWidth = 48;
        int tileHeight = 47;
        int selectedFill[] = fillArray(new int[tileWidth * tileHeight], -1615784663);
        int normalFill[] = fillArray(new int[tileWidth * tileHeight], -1625150135);
        int ai2[] = fillArray(new int[570], -1622524908);
        int rowSpacing = 48;
        int top = 88;
        for (int k1 = 0; k1 < 3; k1++) {
            // Each slot is a 240 by 47 button tiled from a 48 by 47 buffer, with a brighter fill
            // for the selected slot. The frame is drawn last, after the two inner boxes, so it
            // sits on top.
            drawButton(selectedSlot == k1 ? selectedFill : normalFill, -1, tileWidth, tileHeight, 0, top + k1 * rowSpacing, 240, tileHeight);
            drawButton(ai2, 6902824, 30, 19, 100, top + k1 * rowSpacing + 4, 140, 20);
            drawButton(normalFill, 273993, tileWidth, tileHeight, 100, (top + k1 * rowSpacing + 24) - 0, 140, 20);
            drawButton(((int []) (null)), selectedSlot == k1 ? 7878715 : 273993, tileWidth, tileHeight, 0, top + k1 * rowSpacing, 240, tileHeight);
            int iconWidth = uiImages[0x1c].getWidth() / 3;
            // uiImages[0x1c] has three columns, and the slot number k1 picks the column.
            drawImageClipped(uiImages[0x1c], 28, (top + k1 * rowSpacing + 25) - 0, iconWidth, uiImages[0x1c].getHeight(), k1 * iconWidth, 0);
            if (GameMenu.slotStatus[k1] < 0) {
                drawImageClipped(uiImages[0x49], 55, (top + k1 * rowSpacing + 19) - 0, 36, 11, 0, 0);
            } else {
                drawImageClipped(uiImages[0x13], 39, (top + k1 * rowSpacing - 14) - 0, 51, 58, 0, 0);
                graphics.drawImage(uiImages[0x21], 159, (top + k1 * rowSpacing + 27) - 0 + 1, 0);
                drawImageClipped(uiImages[0x21], 113, (top + k1 * rowSpacing + 8) - 0, 29, 12, 0, 0);
                // slotStatus, when non-negative, picks a 12-pixel row of uiImages[0x3d].
                drawImageClipped(uiImages[0x3d], 144, (top + k1 * rowSpacing + 8) - 0, uiImages[0x3d].getWidth(), 12, 0, GameMenu.slotStatus[k1] * 12);
                drawImageClipped(uiImages[0x21], 113, (top + k1 * rowSpacing + 28) - 0, 29, 12, 0, 12);
                // slotTimes is split into three fields: /25 %60, /1500 %60 and /90000 (0x15f90).
                // For example, 93750 gives 30 at x 215, 2 at 194 and 1 at 175, each right-aligned.
                drawNumber((int) (GameMenu.slotTimes[k1] / 25L % 60L), 215, (top + k1 * rowSpacing + 30) - 0, 0, uiImages[0], graphics);
                drawNumber((int) (GameMenu.slotTimes[k1] / 1500L % 60L), 194, (top + k1 * rowSpacing + 30) - 0, 0, uiImages[0], graphics);
                drawNumber((int) (GameMenu.slotTimes[k1] / 0x15f90L), 175, (top + k1 * rowSpacing + 30) - 0, 0, uiImages[0], graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(uiImages[0x3c], 196, (top + k1 * rowSpacing + 31) - 0, 0);
                graphics.drawImage(uiImages[0x3c], 176, (top + k1 * rowSpacing + 31) - 0, 0);
            }
        }

        // The marker shifts between x 11 and 12 every three frames, on the row of the selected
        // slot.
        drawImageClipped(uiImages[0xd], 11 + canvas.frameNumber / 3 % 2, (top + selectedSlot * rowSpacing + 22) - 0, 6, 6, 0, 0);
    }

    protected void paintBackground(Image background, int titleRow) {
        // With no background given, the image is loaded from GameScreen.bgIndex on every call and
        // not kept.
        if (background == null) {
            background = loadImage("/dialogCgImg/" + GameScreen.bgIndex + ".png");
        }
        graphics.setClip(0, 0, 240, 320);
        // Anchor 3 is HCENTER|VCENTER, so the background is centred on the 240 by 320 screen.
        graphics.drawImage(background, 120, 160, 3);
        int halfHeight = uiImages[0x12].getHeight() / 2;
        // uiImages[0x12] is two stacked halves: the top half is drawn at the top of the screen and
        // the bottom half flush with the bottom edge.
        drawImageClipped(uiImages[0x12], 0, 0, 240, halfHeight, 0, 0);
        int barFill[] = fillArray(new int[570], -1620487128);
        // The title bar starts at x -3, so its left frame edge falls off screen; tileRegion trims
        // that tile to the screen.
        drawButton(barFill, 6902824, 30, 19, -3, halfHeight, 100, 19);
        // Row titleRow of uiImages[0x33], 12 px tall each, is the title.
        drawImageClipped(uiImages[0x33], (100 - uiImages[0x33].getWidth()) / 2, halfHeight + 4, 240, 12, 0, 12 * titleRow);
        drawImageClipped(uiImages[0x12], 0, 320 - (uiImages[0x12].getHeight() - halfHeight), 240, uiImages[0x12].getHeight() - halfHeight, 0, halfHeight);
    }

    protected void paintMenuFrame(Image background, int layout) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 120, 160, 3);
        int barFill[] = fillArray(new int[570], -1620487128);
        // 1156 values make a 34 by 34 tile for the panel regions below.
        int panelFill[] = fillArray(new int[1156], -1626324379);
        drawButton(barFill, 6902824, 30, 19, 0, 0, 240, 19);
        drawButton(barFill, 6902824, 30, 19, 0, 301, 240, 19);
        // Layouts 0 and 1 draw four narrow panels at x 66 and then a lower panel, which is one
        // block for layout 0 and two blocks for layout 1. Layouts 2 and 3 draw three full-width
        // panels. Any other layout draws only the two bars.
        if (layout == 0 || layout == 1) {
            tileRegion(panelFill, 34, 34, 66, 30, 166, 34);
            tileRegion(panelFill, 34, 34, 66, 69, 166, 32);
            tileRegion(panelFill, 34, 34, 66, 107, 166, 48);
            tileRegion(panelFill, 34, 34, 66, 160, 166, 15);
            if (layout == 0) {
                tileRegion(panelFill, 34, 34, 8, 180, 224, 115);
            } else if (layout == 1) {
                tileRegion(panelFill, 34, 34, 8, 180, 224, 65);
                tileRegion(panelFill, 34, 34, 8, 248, 224, 46);
            }
        } else if (layout == 2 || layout == 3) {
            tileRegion(panelFill, 34, 34, 8, 30, 224, 24);
            tileRegion(panelFill, 34, 34, 8, 59, 224, 162);
            tileRegion(panelFill, 34, 34, 8, 226, 224, 70);
        }
        // The right end of the bottom bar is always drawn, and layouts 1 and 3 also get the left
        // end.
        int edgeFlags = 0 | 8;
        if (layout == 1 || layout == 3) {
            edgeFlags |= 4;
        }
        drawImageEdges(uiImages[0x27], 10, 305, 220, edgeFlags);
    }

    protected void paintUnit(BattleUnit unit) {
        // Flags 12 set bits 4 and 8, so both halves of the pulsing pair are drawn around the
        // 85-pixel name area.
        drawImagePair(uiImages[0x1f], uiImages[0x20], 18, 4, 85, 12);
        int labelWidth = uiImages[3].getWidth();
        drawImageClipped(uiImages[3], 18 + (85 - labelWidth) / 2, 3, labelWidth, 13, 0, unit.group * 13);
        drawImageClipped(uiImages[1], 171, 5, 15, 8, 0, 0);
        drawNumberFromLeft(unit.level, 186, 5, 0, uiImages[0], graphics);
        // This is the icon placement from drawBattleUnit shifted right by 40 and moved to y 3,
        // with palette picking the same quarter column of uiImages[7].
        graphics.setClip((240 - 79 * (1 - unit.side) - 83 * unit.side + 40) - 0, 3, uiImages[7].getWidth() / 4, uiImages[7].getHeight());
        graphics.drawImage(uiImages[7], ((240 - 79 * (1 - unit.side) - 83 * unit.side - unit.palette * uiImages[7].getWidth() / 4) + 40) - 0, 3, 0);
        int headOffset = 0;
        // Heads 0 to 4 get their own horizontal offsets into the portrait, and any other head uses
        // 0. The source x is 20 plus that offset.
        if (unit.headIndex == 0) {
            headOffset = -3;
        } else if (unit.headIndex == 1) {
            headOffset = 17;
        } else if (unit.headIndex == 2) {
            headOffset = 13;
        } else if (unit.headIndex == 3) {
            headOffset = 11;
        } else if (unit.headIndex == 4) {
            headOffset = 20;
        }
        drawImageClipped(spriteCache[unit.headIndex], 8, 33, 55, 320, 20 + headOffset, 0);
        // A state of -8 hides the stat block.
        if (state != -8) {
            // Current and maximum values come in pairs, followed by six single stats.
            int stats[] = {
                    unit.hp, unit.maxHp, unit.mana, unit.maxMana, unit.gauge, unit.maxGauge, unit.attack, unit.defense, unit.speed, unit.dexterity,
                    unit.agility, unit.sightRange
            };
            for (int k = 0; k < 6; k++) {
                if (k < 3) {
                    drawImageClipped(uiImages[6], 74, 32 + k * 11, 22, 8, 0, 8 * k);
                    drawStatusLine(stats[2 * k], stats[2 * k + 1], 122, 32 + k * 11);
                }
                // Label rows (5+k)*13 are the same rows 5 to 10 of uiImages[0x15] that
                // drawScrollText uses for attack to hit.
                drawImageClipped(uiImages[0x15], 73 + k % 2 * 95, 111 + k / 2 * 14, uiImages[0x15].getWidth(), 13, 0, (5 + k) * 13);
                drawNumberFromLeft(stats[6 + k], 103 + k % 2 * 95, 114 + k / 2 * 14, 0, uiImages[0], graphics);
            }
        }

        drawImageClipped(uiImages[0x15], 68, 161, uiImages[0x15].getWidth(), 13, 0, 143);
        drawStatusLine(unit.rangeValue, unit.maxRange, 143, 161);
        drawRectColor(true, 0, 104, 168, 90, 5);
        // The bar is at most 88 pixels wide, and Math.max keeps the divisor at least 1 when
        // maxRange is 0. For rangeValue 30 and maxRange 60, the bar is 88*30/60 = 44 pixels.
        drawRectColor(true, 16040704, 105, 169, 88 * unit.rangeValue / Math.max(1, unit.maxRange), 3);
        graphics.setClip(68, 71, uiImages[0x15].getWidth(), 13);
        // Drawing the image at y 45 under a clip at y 71 shows the 13-pixel row starting at 26,
        // which is row 2; the next label uses 86-47 = 39, row 3.
        graphics.drawImage(uiImages[0x15], 68, 45, 0);
        graphics.setClip(107, 71, uiImages[0x41].getWidth(), 12);
        // The card's kind picks a 12-pixel row of uiImages[0x41]. typeId must index
        // GameScreen.cards.
        graphics.drawImage(uiImages[0x41], 107, 71 - ((Card) GameScreen.cards.elementAt(unit.typeId)).kind * 12, 0);
        graphics.setClip(68, 86, uiImages[0x15].getWidth(), 13);
        graphics.drawImage(uiImages[0x15], 68, 47, 0);
        // weaponType 0 shows the first 22-pixel column of uiImages[0x3b], 1 shows the next column
        // (offset 22), and any other value shows a 12-pixel-wide area at offset 44.
        if (((Card) GameScreen.cards.elementAt(unit.typeId)).weaponType == 0) {
            graphics.setClip(137, 86, 22, 13);
            graphics.drawImage(uiImages[0x3b], 137, 86, 0);
        } else if (((Card) GameScreen.cards.elementAt(unit.typeId)).weaponType == 1) {
            graphics.setClip(137, 86, 22, 13);
            graphics.drawImage(uiImages[0x3b], 115, 86, 0);
        } else {
            graphics.setClip(137, 86, 12, 13);
            graphics.drawImage(uiImages[0x3b], 93, 86, 0);
        }
    }

    protected void drawSkillIcons(BattleUnit unit) {
        int yOffset = 0;
        int rowHeight = 18;
        // Source y 52 is row 4 of the 13-pixel label rows.
        drawImageClipped(uiImages[0x15], 18, 186 + yOffset, uiImages[0x15].getWidth(), 13, 0, 52);
        for (int k = 0; k < 7; k++) {
            // Slots below skillCount show the icon row given by that skill's SpeciesData
            // iconIndex, and the rest show an empty marker. For example, k=5 falls in column 1 at
            // x 108 and row 2 at y 241.
            if (unit.skillCount > k) {
                drawImageClipped(uiImages[0xf], 18 + k % 2 * 90, (205 + k / 2 * rowHeight) + yOffset, uiImages[0xf].getWidth(), 12, 0, SpeciesData.entries[unit.skillIds[k]].iconIndex * 12);
            } else {
                drawImageClipped(uiImages[0x44], 21 + k % 2 * 90, (205 + k / 2 * rowHeight) + yOffset, 12, 11, 0, 0);
            }
        }
    }

    /**
     * Lists the four skills of the unit's card, and negative ids show an empty marker. For the
     * selected row, the description image uiImages[nameInfo[0]+0x22] and the stat icons are also drawn.
     */
    protected void drawItemList(BattleUnit unit) {
        int i = 0;
        int rowHeight = 14;
        short itemIds[] = new short[4];
        itemIds[0] = ((Card) GameScreen.cards.elementAt(unit.typeId)).weaponId;
        itemIds[1] = ((Card) GameScreen.cards.elementAt(unit.typeId)).armorId;
        itemIds[2] = ((Card) GameScreen.cards.elementAt(unit.typeId)).accessoryId;
        itemIds[3] = ((Card) GameScreen.cards.elementAt(unit.typeId)).ornamentId;
        // The highlight is drawn first, so the rows draw over it. listIndex should be 0 to 3 for
        // it to fall on a listed row.
        drawRectColor(true, 301748, 8, (180 + listIndex * rowHeight) - 0, 223, 13);
        int nameInfo[] = new int[2];
        for (int k = 0; k < 4; k++) {
            nameInfo[0] = itemIds[k];
            // nameInfo is reused for each row, and locateItemName rewrites it in place into an
            // image index and a 12-pixel row.
            locateItemName(nameInfo);
            graphics.setClip(24, (180 + k * rowHeight) - 0, uiImages[0x19].getWidth(), 13);
            // The clip is at the row top while the image sits (k+1)*13 higher, so row k shows the
            // (k+1)-th 13-pixel band of uiImages[0x19].
            graphics.drawImage(uiImages[0x19], 24, ((180 + k * rowHeight) - (k + 1) * 13) - 0, 0);
            if (itemIds[k] >= 0) {
                graphics.setClip(70, (181 + k * rowHeight) - 0, 11, 13);
                // iconIndex picks an 11-pixel column of uiImages[0x3b].
                graphics.drawImage(uiImages[0x3b], 70 - ItemTable.equipment[itemIds[k]].iconIndex * 11, (181 + k * rowHeight) - 0, 0);
                graphics.setClip(93, 1 + ((180 + k * rowHeight) - 0), uiImages[nameInfo[0]].getWidth(), 12);
                graphics.drawImage(uiImages[nameInfo[0]], 93, (1 + (180 + k * rowHeight)) - nameInfo[1] * 12, 0);
                if (k == listIndex) {
                    graphics.setClip(0, 279, 240, 11);
                    // Anchor 17 is HCENTER|TOP, so the description row is centred on x 120. Name
                    // images 41 to 45 map to description images 75 to 79.
                    graphics.drawImage(uiImages[nameInfo[0] + 0x22], 120, 279 - nameInfo[1] * 11, 17);
                    // The stat count passed is getItemText's result for the same item, as
                    // drawScrollText requires.
                    drawScrollText(itemIds[k], 0, 0, getItemText(itemIds[k]), 0);
                }
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(uiImages[0x44], 93, (181 + k * rowHeight) - 0, 0);
            }
        }

    }

    public void drawEquipIcons(int itemId) {
        int iconCount = 0;
        // Up to two skill icons are drawn 58 pixels apart, and the second moves left into the
        // first place when the first skill is negative.
        if (ItemTable.equipment[itemId].skill >= 0) {
            drawImageClipped(uiImages[0xf], 79, 230, uiImages[0xf].getWidth(), 12, 0, ItemTable.equipment[itemId].skill * 12);
            iconCount++;
        }
        if (ItemTable.equipment[itemId].secondSkill >= 0) {
            drawImageClipped(uiImages[0xf], 79 + iconCount * 58, 230, uiImages[0xf].getWidth(), 12, 0, ItemTable.equipment[itemId].secondSkill * 12);
            iconCount++;
        }
        // The label (row 4 of uiImages[0x15]) appears only when at least one icon was drawn.
        if (iconCount > 0) {
            drawImageClipped(uiImages[0x15], 17, 230, uiImages[0x15].getWidth(), 13, 0, 52);
        }
    }

    /**
     * unselected true draws the unselected style; false draws the highlighted one.
     */
    protected void paintSavePanel(boolean unselected) {
        if (unselected) {
            drawButton(fillArray(new int[570], -1627115959), 273993, 30, 19, 0, 151, 240, 19);
        } else {
            drawButton(fillArray(new int[570], -1620487128), 6902824, 30, 19, 0, 151, 240, 19);
        }
    }

    /**
     * Shared by every screen and read by the drawing helpers to check the current screen, reach
     * the battle scene and get the frame count.
     */
    static GameCanvas canvas;
    /**
     * The single Graphics that all helpers draw through; the clip and colour they leave behind
     * carry over to the next call.
     */
    static Graphics graphics;

    static byte state;

    byte unitState;
    int timer;
    int pendingLoad = 0;
    byte flag = 0;
    byte kind;

    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    public static byte progress;
    public static byte eventIndex;
    public byte cursorIndex;
    public static int selectedIndex;
    public static int tickCount;

    public static byte mode;
    public static int listIndex;
    public static int scrollOffset;
    public static EventLoader script;

    /**
     * Stays null until loadImages runs.
     */
    static Image uiImages[] = null;
    /**
     * Head portraits indexed by headIndex. loadGame fills entries lazily, and the drawing helpers
     * read them without a null check.
     */
    static Image spriteCache[];
    static Image weatherImages[];
    static byte mapVariant;
    static MapObject mapObjects[];
    /**
     * Filled from the save record by loadGame.
     */
    static long playTime;

    static Image dialogImages[] = null;

    static SpriteSheet beAttackSprite;
    static SpriteSheet deathSprite;
    public static Effect effects[];

    public static boolean soundEnabled;
    /**
     * Read once by the static initializer to size sounds, so changing it later does not resize the
     * array; stopAllSounds still loops up to its current value.
     */
    public static int soundSlots = 12;
    public static Player sounds[];
    /**
     * -1 means no current player. playSound sets it only after a player has been realized and
     * prefetched.
     */
    public static int currentSound;
    Vector items;
    static byte currentBgm;
    static byte fadeState;

    static  {
        // The screen size is copied from GameCanvas when this class is initialized, so later
        // changes there are not seen by these fields.
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        progress = 0;
        eventIndex = 0;
        script = null;
        currentSound = -1;
        // 26 slots, so any headIndex used with this cache must be below 26.
        spriteCache = new Image[26];
        sounds = new Player[soundSlots];
        currentBgm = -1;
    }
}
