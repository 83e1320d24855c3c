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
     * Loads the 88 UI images once; later calls do nothing while the array exists.
     */
    public void loadImages() {
        if (uiImages == null) {
            uiImages = new Image[88];
            for (int i = 0; i < uiImages.length; i++) {
                // Indices 5, 17 and 18 are skipped and stay null after this loop.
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

    public void loadEvent(int i) {
        script = new EventLoader(i);
        return;
    }

    // 读取 RMS 存档到内存
    public boolean loadGame(int slot) {
        RecordStore recordstore = null;
        byte abyte[];
        ByteArrayInputStream bytearrayinputstream;
        DataInputStream datainputstream;
        try {
            // Opening with create set to false throws a RecordStoreException when no store exists,
            // which returns false.
            recordstore = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
            if (recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return false;
            }
            // RMS record IDs start at 1, so slot 0 is record 1.
            abyte = recordstore.getRecord(slot + 1);
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception exception) {
            }
            return false;
        }

        bytearrayinputstream = new ByteArrayInputStream(abyte);
        datainputstream = new DataInputStream(bytearrayinputstream);
        // A fresh camera replaces the old one before parsing starts, even if parsing later fails.
        GameScreen.player = new Camera();
        try {
            // Every read below must mirror the writer byte for byte. Inserting, removing or
            // resizing a field shifts every later field.
            progress = datainputstream.readByte();
            playTime = datainputstream.readLong();

            GameMenu.slotFlags[slot] = datainputstream.readByte();
            eventIndex = datainputstream.readByte();
            GameScreen.saveSlot = datainputstream.readByte();
            GameScreen.player.stage = (short) datainputstream.readByte();
            GameScreen.player.position = datainputstream.readShort();
            GameScreen.player.flag = datainputstream.readByte();
            GameScreen.mapManager.mapId = (short) datainputstream.readByte();
            BattleUnit.gold = datainputstream.readInt();

            GameScreen.cards = new Vector();
            // The card count is one signed byte. A stored count above 127 reads as negative, and
            // then no cards load.
            int cardCount = datainputstream.readByte();
            for (int i = 0; i < cardCount; i++) {
                // Each card is 10 bytes, then 10 shorts, then 15 bytes, then 4 shorts: 53 bytes in
                // all.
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

            short itemCount = datainputstream.readShort();
            // An existing inventory is kept, and the saved entries are appended to it. The count
            // is a short, and each entry is 3 bytes: a short id and a byte amount.
            if (GameScreen.inventory == null) {
                GameScreen.inventory = new Vector();
            }
            for (int j = 0; j < itemCount; j++) {
                Slot stack = new Slot();
                stack.itemId = datainputstream.readShort();
                stack.count = datainputstream.readByte();
                GameScreen.inventory.addElement(stack);
            }

            // A saveSlot of 0 stores only the background index and frame. Any other value stores
            // the full battle state below.
            if (GameScreen.saveSlot == 0) {
                GameScreen.bgIndex = datainputstream.readByte();
                GameScreen.bgFrame = datainputstream.readByte();
            } else {
                // The lengths of Flags.occupied and Flags.offsets decide how many values are read,
                // so resizing either array changes the save format.
                for (int k1 = 0; k1 < Flags.occupied.length; k1++) {
                    Flags.occupied[k1] = datainputstream.readBoolean();
                }
                for (int l1 = 0; l1 < Flags.offsets.length; l1++) {
                    Flags.offsets[l1] = datainputstream.readShort();
                }
                // This depends on the state read near the top, so it must come after that read.
                // The camera is centred on the position read earlier.
                canvas.gameData.reset(GameScreen.mapManager.mapId);
                GameScreen.player.centerCamera(GameScreen.player.position);
                BattleScene.playerTurn = true;
                canvas.battleData.showCursor = true;
                // The battle always resumes on the player's turn with the cursor shown; only the
                // turn count comes from the save.
                canvas.battleData.turnCount = datainputstream.readInt();

                BattleScene.weatherType = datainputstream.readByte();
                canvas.battleData.weatherTick = datainputstream.readByte();

                // The unit count is a full int. Units are appended to any existing list.
                int unitCount = datainputstream.readInt();
                if (canvas.battleData.units == null) {
                    canvas.battleData.units = new Vector();
                }
                for (int u = 0; u < unitCount; u++) {
                    byte tileX = datainputstream.readByte();
                    byte tileY = datainputstream.readByte();
                    int type = datainputstream.readInt();
                    byte direction = datainputstream.readByte();
                    byte side = datainputstream.readByte();
                    BattleUnit unit = new BattleUnit(tileX, tileY, type, direction, side);
                    unit.state = datainputstream.readInt();
                    // Monsters store only hp and mana; no other stat is read from the
                    // save for them.
                    if (side == BattleUnit.ENEMY_TEAM) {
                        unit.hp = datainputstream.readShort();
                        unit.mana = datainputstream.readShort();
                    } else {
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
                        // Exactly 7 skill ids are always read, whatever skillCount says.
                        unit.skillIds = new byte[7];
                        for (int k = 0; k < unit.skillIds.length; k++) {
                            unit.skillIds[k] = datainputstream.readByte();
                        }
                        unit.skillCount = datainputstream.readByte();
                        // Sprite sheets are cached per spriteIndex and loaded only the first time
                        // that index appears.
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
                    canvas.battleData.units.addElement(unit);
                }
            }
        } catch (Exception exception) {
            // Any read error, including a truncated record, stops parsing here and returns false.
            // Fields already assigned keep their new values.
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Draws a framed bar of height l at (i,j) with width k; the inner band is (l-8)/2 high and
     * vertically centred. Example: for l=20 the band is 6 px tall, from j+7 to j+13, with lines at
     * j+5 and j+15. The band and the lines are always 240 wide, whatever k is.
     */
    public void drawPanel(int i, int j, int k, int l) {
        // In battle the background is tiled from a buffer 30 wide and l tall, so ai must hold 30*l
        // values. Outside battle, solid fills are used instead.
        if (canvas.currentScreen == canvas.battleData) {
            int ai[] = fillArray(new int[30 * l], -1625150135);
            drawButton(ai, -1, 30, l, i, j, k, l);
            graphics.setColor(2174001);
            graphics.drawLine(i, j + (l - (l - 8) / 2) / 2 - 2, i + 240, j + (l - (l - 8) / 2) / 2 - 2);
            graphics.drawLine(i, j + l / 2 + (l - 8) / 2 / 2 + 2, i + 240, j + l / 2 + (l - 8) / 2 / 2 + 2);
            drawButton(ai, -1, 30, l, i, j + (l - (l - 8) / 2) / 2, 240, (l - 8) / 2);
            tileRegion(ai, 30, l, i + 3, j + (l - (l - 8) / 2) / 2, 234, (l - 8) / 2);
            drawButton(((int []) (null)), 273993, 30, l, i, j, k, l);
        } else {
            drawRectColor(true, 3694200, i, j, k, l);
            graphics.setColor(2177098);
            graphics.fillRect(i, j + (l - (l - 8) / 2) / 2, 240, (l - 8) / 2);
            graphics.setColor(2174001);
            graphics.drawLine(i, j + (l - (l - 8) / 2) / 2 - 2, i + 240, j + (l - (l - 8) / 2) / 2 - 2);
            graphics.drawLine(i, j + l / 2 + (l - 8) / 2 / 2 + 2, i + 240, j + l / 2 + (l - 8) / 2 / 2 + 2);
            drawRectColor(false, 2829082, i, j, k, l);
            drawRectColor(false, 4947100, i + 1, j + 1, k - 2, l - 2);
            drawRectColor(false, 2829082, i + 2, j + 2, k - 4, l - 4);
            return;
        }
    }

    /**
     * side must be 0 or 1. Every position is written as a*(1-side) + b*side, which picks a for
     * side 0 and b for side 1. Example: the panel y is 320-46 = 274 for side 0 and 320-262 = 58
     * for side 1.
     */
    public void drawBattleUnit(BattleUnit battleunit) {
        if (battleunit != null && BattleScene.playerTurn) {
            // uiImages[5] holds one 46-pixel row per side, and side*46 selects the row.
            drawImageClipped(uiImages[5], battleunit.side * 52, 320 - 46 * (1 - battleunit.side) - battleunit.side * 262, 188, 46, 0, battleunit.side * 46);
            if (battleunit.side == BattleUnit.PLAYER_TEAM) {
                graphics.setClip(0, 218, 77, 102);
                graphics.drawImage(spriteCache[battleunit.headIndex], ItemTable.positions[battleunit.headIndex][0], 216 + ItemTable.positions[battleunit.headIndex][1], 0);
            } else if (battleunit.side == BattleUnit.ENEMY_TEAM) {
                if (battleunit.headIndex == 1) {
                    graphics.setClip(143, 0, 97, 102);
                    graphics.drawRegion(spriteCache[battleunit.headIndex], 0, 0, spriteCache[battleunit.headIndex].getWidth(), spriteCache[battleunit.headIndex].getHeight(), 2, 158, -20, 0);
                } else {
                    graphics.setClip(163 + ItemTable.positions[battleunit.headIndex][0], ItemTable.positions[battleunit.headIndex][1], 77 - ItemTable.positions[battleunit.headIndex][0], 102 - ItemTable.positions[battleunit.headIndex][1]);
                    graphics.drawRegion(spriteCache[battleunit.headIndex], 0, 0, spriteCache[battleunit.headIndex].getWidth(), spriteCache[battleunit.headIndex].getHeight(), 2, 163 + ItemTable.positions[battleunit.headIndex][0], ItemTable.positions[battleunit.headIndex][1], 0);
                }
            }

            graphics.setClip(80 * (1 - battleunit.side) + 77 * battleunit.side, 320 - (1 - battleunit.side) * 42 - battleunit.side * 257, uiImages[3 + battleunit.side].getWidth(), 13);
            graphics.drawImage(uiImages[3 + battleunit.side], 80 * (1 - battleunit.side) + 77 * battleunit.side, 320 - (1 - battleunit.side) * 42 - battleunit.side * 257 - battleunit.group * 13, 0);

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(uiImages[1], 240 - 114 * (1 - battleunit.side) - 110 * battleunit.side, 320 - 39 * (1 - battleunit.side) - 255 * battleunit.side, 0);

            drawNumberFromLeft(battleunit.level, 240 - 96 * (1 - battleunit.side) - 92 * battleunit.side, 320 - 40 * (1 - battleunit.side) - 256 * battleunit.side, 0, uiImages[2], graphics);

            // typeId must be a valid index into GameScreen.cards.
            if (battleunit.side == BattleUnit.PLAYER_TEAM && ((Card) GameScreen.cards.elementAt(battleunit.typeId)).weaponId >= 0) {
                graphics.setClip(240 - 79 * (1 - battleunit.side) - 83 * battleunit.side, 320 - 42 * (1 - battleunit.side) - 258 * battleunit.side, uiImages[7].getWidth() / 4, uiImages[7].getHeight());
                // uiImages[7] holds four equal-width frames side by side, and palette picks one of
                // them.
                graphics.drawImage(uiImages[7], 240 - 79 * (1 - battleunit.side) - 83 * battleunit.side - battleunit.palette * uiImages[7].getWidth() / 4, 320 - 42 * (1 - battleunit.side) - 258 * battleunit.side, 0);
            } else if (battleunit.side == BattleUnit.ENEMY_TEAM) {
                graphics.setClip(240 - 79 * (1 - battleunit.side) - 78 * battleunit.side, 320 - 42 * (1 - battleunit.side) - 258 * battleunit.side, uiImages[7].getWidth() / 4, uiImages[7].getHeight());
                graphics.drawImage(uiImages[7], 240 - 79 * (1 - battleunit.side) - 78 * battleunit.side - battleunit.palette * uiImages[7].getWidth() / 4, 320 - 42 * (1 - battleunit.side) - 258 * battleunit.side, 0);
            }

            // Side 0 draws three rows 8 px apart; side 1 draws two rows 11 px apart.
            for (int i = 0; i < 3 - battleunit.side; i++) {
                graphics.setClip(240 - 160 * (1 - battleunit.side) - 164 * battleunit.side, 320 - 26 * (1 - battleunit.side) - 240 * battleunit.side + i * (8 + battleunit.side * 3), uiImages[6].getWidth(), uiImages[6].getHeight() / 3);
                graphics.drawImage(uiImages[6], 240 - 160 * (1 - battleunit.side) - 164 * battleunit.side, 320 - 26 * (1 - battleunit.side) - 240 * battleunit.side + i * (8 + battleunit.side * 3) - i * 8, 0);
                graphics.setClip(240 - 113 * (1 - battleunit.side) - 107 * battleunit.side, 320 - 26 * (1 - battleunit.side) - 240 * battleunit.side + i * (8 + battleunit.side * 3), uiImages[8].getWidth(), uiImages[8].getHeight());
                graphics.drawImage(uiImages[8], 240 - 113 * (1 - battleunit.side) - 107 * battleunit.side, 320 - 26 * (1 - battleunit.side) - 240 * battleunit.side + i * (8 + battleunit.side * 3), 0);
            }

            drawNumber(battleunit.hp, 240 - 112 * (1 - battleunit.side) - battleunit.side * 109, 320 - 26 * (1 - battleunit.side) - 240 * battleunit.side, 0, uiImages[0], graphics);

            drawNumberFromLeft(battleunit.maxHp, 240 - 104 * (1 - battleunit.side) - battleunit.side * 98, 320 - 26 * (1 - battleunit.side) - 240 * battleunit.side, 0, uiImages[0], graphics);

            drawNumber(battleunit.mana, 240 - 112 * (1 - battleunit.side) - battleunit.side * 109, 320 - 18 * (1 - battleunit.side) - 229 * battleunit.side, 0, uiImages[0], graphics);

            drawNumberFromLeft(battleunit.maxMana, 240 - 104 * (1 - battleunit.side) - battleunit.side * 98, 320 - 18 * (1 - battleunit.side) - 229 * battleunit.side, 0, uiImages[0], graphics);

            if (battleunit.side == BattleUnit.PLAYER_TEAM) {
                drawNumber(battleunit.gauge, 128, 310, 0, uiImages[0], graphics);

                drawNumberFromLeft(battleunit.maxGauge, 136, 310, 0, uiImages[0], graphics);

                graphics.setClip(0, 0, 240, 320);
                int offset = 0;
                // Values of 100 and above wrap: 150 fills 42*50/100 = 21 px, the same as 50. The
                // fill grows upward from y 318 and is at most 42 px tall.
                if (battleunit.rangeValue < 100) {
                    offset = 42 * battleunit.rangeValue / 100;
                } else {
                    offset = 42 * (battleunit.rangeValue - 100) / 100;
                }
                graphics.setClip(160, 318 - offset, 30, offset);
                graphics.drawImage(uiImages[55], 160, 277, 0);
            }
        }
        return;
    }

    /**
     * When flag1 is set, the left end is drawn, and a positive j then returns before the right end
     * is drawn.
     */
    public void drawMessageBar(int i, int j, boolean flag1) {
        if (flag1) {
            drawImageEdges(uiImages[39], 10, 305, 220, 4);
            if (j > 0) {
                return;
            }
        }
        drawImageEdges(uiImages[39], 10, 305, 220, 8);
    }

    /**
     * Type 0 draws the right end only, type 1 the left end only, and type 2 both ends.
     */
    public void drawBarByType(int i, int j) {
        if (i == 0) {
            drawMessageBar(j, 0, false);
        } else if (i == 1) {
            drawMessageBar(j, 1, true);
        } else if (i == 2) {
            drawMessageBar(j, 0, true);
        }
    }

    /**
     * Counts the positive stats among the nine. The result, 0 to 9, is the l passed to
     * drawScrollText.
     */
    public int getItemText(int i) {
        int j = 0;
        if (ItemTable.equipment[i].hpBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].mpBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].spBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].attackBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].defenseBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].magicBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].resistBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].agilityBonus > 0) {
            j++;
        }
        if (ItemTable.equipment[i].hitBonus > 0) {
            j++;
        }
        return j;
    }

    /**
     * l must be the count from getItemText for item i. Each positive stat is drawn at a
     * slot j1 that starts at 1 and drops by one per drawn stat. Because l counts exactly those
     * stats, the division by l only runs when l is at least 1.
     */
    public void drawScrollText(int i, int j, int k, int l, int i1) {
        int j1;
        int k1;
        j1 = 1;
        // Integer arithmetic makes k1 equal 0 only when l is 1 (0 / -1) and 1 otherwise (for l=2,
        // 10/9 = 1). With k1=0 the single stat sits at 120-32 = 88. With k1=1 the step is 140/l:
        // for l=3, x is 74, 128 and 182 as j1 goes 1, 0, -1, with the 8*(1-j1) term adding 0, 8
        // and 16.
        k1 = Math.abs(1 - l) * 10 / (10 * Math.abs(1 - l) - 1);

        if (l == 10) {
            return;
        }
        if (ItemTable.equipment[i].hpBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1, 258 + i1, 17, 8);
            graphics.drawImage(uiImages[6], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1, 258 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].hpBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);
            j1--;
        }
        if (ItemTable.equipment[i].mpBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 258 + i1, 17, 8);
            graphics.drawImage(uiImages[6], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 250 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].mpBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);

            j1--;
        }
        if (ItemTable.equipment[i].spBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 258 + i1, 17, 8);
            graphics.drawImage(uiImages[6], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 242 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].spBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);
            j1--;
        }
        if (ItemTable.equipment[i].attackBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 255 + i1, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 190 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].attackBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);
            j1--;
        }
        if (ItemTable.equipment[i].defenseBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 255 + i1, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 177 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].defenseBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);
            j1--;
        }
        if (ItemTable.equipment[i].magicBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 255 + i1, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 164 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].magicBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);
            j1--;
        }
        if (ItemTable.equipment[i].resistBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 255 + i1, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 151 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].resistBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);
            j1--;
        }
        if (ItemTable.equipment[i].agilityBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 255 + i1, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 138 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].agilityBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);
            j1--;
        }
        if (ItemTable.equipment[i].hitBonus > 0) {
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 255 + i1, 26, 13);
            graphics.drawImage(uiImages[21], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1), 125 + i1, 0);
            graphics.setClip(120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 8, 7);
            graphics.drawImage(uiImages[82], 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4, 258 + i1, 0);
            drawNumberFromLeft(ItemTable.equipment[i].hitBonus, 120 - (140 * k1 / l + (1 - k1) * 64 / 2) * j1 + 8 * (1 - j1) + 26 + 4 + 8, 258 + i1, 0, uiImages[0], graphics);

            j1--;
        }
        return;
    }

    /**
     * Draws a non-negative number right-aligned, with its last digit ending at x=j; l is extra
     * spacing between digits. The digit strip holds ten equal glyphs in the order 1..9 then 0, so
     * digit d sits at (d-1)*w and 0 sits at 9*w. Example: with a 100-wide strip, w=10, and the 7
     * in 47 is drawn with the image at j-10-60.
     */
    public void drawNumber(int i, int j, int k, int l, Image image, Graphics graphics1) {
        int i1 = (image.getWidth() * 1) / 10;
        int j1 = image.getHeight();
        int k1;
        // Zero is drawn as a single glyph whose left edge is at j-6, not flush to j. Negative
        // values draw nothing.
        if (i == 0) {
            graphics1.setClip(j - 6, k, i1, j1);
            graphics1.drawImage(image, j - 6 - 9 * i1, k, 20);
        } else {
            k1 = 0;
            while (i > 0) {
                int l1 = i % 10;
                i /= 10;
                j -= i1 + l;
                graphics1.setClip(j, k, i1, j1);
                if (l1 != 0) {
                    graphics1.drawImage(image, j - (l1 - 1) * i1, k, 20);
                } else {
                    graphics1.drawImage(image, j - 9 * i1, k, 20);
                }
                k1++;
            }
        }
    }

    /**
     * Uses the same strip and spacing as drawNumber, but left-aligned at j. x first moves right by
     * digits*w, then digits are placed leftward. Example: 125 with w=8 and l=0 draws 1 at j, 2 at
     * j+8 and 5 at j+16. With a nonzero l, the leftmost digit lands left of j by digits*l.
     */
    void drawNumberFromLeft(int i, int j, int k, int l, Image image, Graphics graphics1) {
        int i1 = (image.getWidth() * 1) / 10;
        int j1 = image.getHeight();
        int k1 = countDigits(i);
        if (i == 0) {
            graphics1.setClip(j, k, i1, j1);
            graphics1.drawImage(image, j - 9 * i1, k, 0);
        } else {
            j += k1 * i1;
            while (i > 0) {
                int l1 = i % 10;
                i /= 10;
                j -= i1 + l;
                graphics1.setClip(j, k, i1, j1);
                if (l1 != 0) {
                    graphics1.drawImage(image, j - (l1 - 1) * i1, k, 20);
                } else {
                    graphics1.drawImage(image, j - 9 * i1, k, 20);
                }
            }
        }
    }

    /**
     * Never returns less than 1; zero and negative inputs count as one digit.
     */
    public static int countDigits(int i) {
        int j = 0;
        while (i > 0) {
            i /= 10;
            j++;
        }
        if (j == 0) {
            j++;
        }
        return j;
    }

    /**
     * Draws up to three digits centred on j, with a per-digit bounce. l/2 picks the pose, each
     * pose is held for two values of l, and poses over 10 draw nothing. Unlike drawNumber, this
     * strip is ordered 0..9, so digit d spans d*w/10 to (d+1)*w/10. Example: for a strip of width
     * 100, digit 4 is drawn with the image at j-45 and clipped to j-5..j+5. In pose 0, and in pose
     * 1 for three digits, only the low digits are drawn, so the number builds up digit by digit.
     */
    public void drawNumberAligned(int i, int j, int k, Image image, Graphics graphics1, int l) {
        int i1 = l / 2;
        if (countDigits(i) == 1) {
            if (i1 == 0) {
                graphics1.setClip(j - image.getWidth() / 20, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 26, 0);
            } else if (i1 == 1) {
                graphics1.setClip(j - image.getWidth() / 20, k - 32, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 32, 0);
            } else if (i1 == 2) {
                graphics1.setClip(j - image.getWidth() / 20, k - 38, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 38, 0);
            } else if (i1 == 3) {
                graphics1.setClip(j - image.getWidth() / 20, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 26, 0);
            } else if (i1 == 4) {
                graphics1.setClip(j - image.getWidth() / 20, k - 22, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 22, 0);
            } else if (i1 == 5) {
                graphics1.setClip(j - image.getWidth() / 20, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 26, 0);
            } else if (i1 == 6) {
                graphics1.setClip(j - image.getWidth() / 20, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 26, 0);
            } else if (i1 == 7 || i1 == 8 || i1 == 9 || i1 == 10) {
                graphics1.setClip(j - image.getWidth() / 20, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20, k - 26, 0);
            }
        } else if (countDigits(i) == 2) {
            // Two digits shift right by half a glyph so that the pair is centred on j.
            int i2 = image.getWidth() / 20;
            if (i1 == 0) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 26, 0);
            } else if (i1 == 1) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 32, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 32, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + i2, k - 20, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + i2, k - 20, 0);
            } else if (i1 == 2) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 38, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 38, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + i2, k - 30, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + i2, k - 30, 0);
            } else if (i1 == 3) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + i2, k - 36, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + i2, k - 36, 0);
            } else if (i1 == 4) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 22, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 22, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + i2, k - 30, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + i2, k - 30, 0);
            } else if (i1 == 5) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + i2, k - 20, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + i2, k - 20, 0);
            } else if (i1 == 6) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + i2, k - 32, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + i2, k - 32, 0);
            } else if (i1 == 7 || i1 == 8 || i1 == 9 || i1 == 10) {
                graphics1.setClip(j - image.getWidth() / 20 + i2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + i2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + i2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + i2, k - 26, 0);
            }
        } else if (countDigits(i) == 3) {
            // Three digits shift right by a whole glyph, which centres the middle digit on j.
            int j2 = image.getWidth() / 10;
            if (i1 == 0) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 26, 0);
            } else if (i1 == 1) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 32, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 32, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + j2, k - 20, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + j2, k - 20, 0);
            } else if (i1 == 2) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 38, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 38, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + j2, k - 30, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + j2, k - 30, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 5 + j2, k - 22, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 100 * 2 + 5) * image.getWidth() / 20 + j2, k - 22, 0);
            } else if (i1 == 3) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + j2, k - 36, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + j2, k - 36, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 5 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 100 * 2 + 5) * image.getWidth() / 20 + j2, k - 26, 0);
            } else if (i1 == 4) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 22, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 22, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + j2, k - 30, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + j2, k - 30, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 5 + j2, k - 36, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 100 * 2 + 5) * image.getWidth() / 20 + j2, k - 36, 0);
            } else if (i1 == 5) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + j2, k - 20, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + j2, k - 20, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 5 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 100 * 2 + 5) * image.getWidth() / 20 + j2, k - 26, 0);
            } else if (i1 == 6) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + j2, k - 32, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + j2, k - 32, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 5 + j2, k - 20, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 100 * 2 + 5) * image.getWidth() / 20 + j2, k - 20, 0);
            } else if (i1 == 7 || i1 == 8 || i1 == 9 || i1 == 10) {
                graphics1.setClip(j - image.getWidth() / 20 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i % 10 * 2 + 1) * image.getWidth() / 20 + j2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 3 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 10 % 10 * 2 + 3) * image.getWidth() / 20 + j2, k - 26, 0);
                graphics1.setClip(j - image.getWidth() / 20 * 5 + j2, k - 26, image.getWidth() / 10, image.getHeight());
                graphics1.drawImage(image, j - (i / 100 * 2 + 5) * image.getWidth() / 20 + j2, k - 26, 0);
            }
        }
    }

    /**
     * Uses the same per-pose heights as the last digit in drawNumberAligned (26, 32, 38, 26, 22,
     * then 26), so a cursor drawn with the same k moves in step with it.
     */
    public void drawCursorAt(int i, int j, Image image, Graphics graphics1, int k) {
        int l = k / 2;
        if (l == 0) {
            graphics1.setClip(i - 8, j - 26, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 26, 0);
        } else if (l == 1) {
            graphics1.setClip(i - 8, j - 32, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 32, 0);
        } else if (l == 2) {
            graphics1.setClip(i - 8, j - 38, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 38, 0);
        } else if (l == 3) {
            graphics1.setClip(i - 8, j - 26, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 26, 0);
        } else if (l == 4) {
            graphics1.setClip(i - 8, j - 22, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 22, 0);
        } else if (l == 5) {
            graphics1.setClip(i - 8, j - 26, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 26, 0);
        } else if (l == 6) {
            graphics1.setClip(i - 8, j - 26, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 26, 0);
        } else if (l == 7 || l == 8 || l == 9 || l == 10) {
            graphics1.setClip(i - 8, j - 26, 32, image.getHeight());
            graphics1.drawImage(image, i - 8, j - 26, 0);
        }
    }

    /**
     * The outline colour i is drawn at the four 1-pixel offsets first, then the fill colour j on
     * top. Reversing the order would cover the text with the outline.
     */
    public void drawOutlinedString(String s, int i, int j, int k, int l, int i1, Graphics graphics1) {
        graphics1.setColor(i);
        graphics1.drawString(s, k - 1, l, i1);
        graphics1.drawString(s, k + 1, l, i1);
        graphics1.drawString(s, k, l - 1, i1);
        graphics1.drawString(s, k, l + 1, i1);
        graphics1.setColor(j);
        graphics1.drawString(s, k, l, i1);
    }

    /**
     * Maps a flat index in ai[0] to an image index in ai[0] and a row in ai[1], in place. The
     * ranges are 0-51 to image 41, 52-72 to 42, 73-85 to 43, 86-95 to 44, and 96-110 to 45.
     * Example: 60 becomes image 42, row 8. Out-of-range values, including negatives, leave both
     * entries unchanged.
     */
    int[] locateItemName(int ai[]) {
        if (ai[0] >= 0 && ai[0] <= 51) {
            ai[1] = ai[0];
            ai[0] = 41;
            return ai;
        }
        if (ai[0] >= 52 && ai[0] <= 72) {
            ai[1] = ai[0] - 52;
            ai[0] = 42;
            return ai;
        }
        if (ai[0] >= 73 && ai[0] <= 85) {
            ai[1] = ai[0] - 73;
            ai[0] = 43;
            return ai;
        }
        if (ai[0] >= 86 && ai[0] <= 95) {
            ai[1] = ai[0] - 86;
            ai[0] = 44;
            return ai;
        }
        if (ai[0] >= 96 && ai[0] <= 110) {
            ai[1] = ai[0] - 96;
            ai[0] = 45;
            return ai;
        } else {
            return ai;
        }
    }

    /**
     * Any exception ends the loop, so the remaining players are not stopped.
     */
    public void stopAllSounds() {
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

    /**
     * Only one sound is kept at a time. stopAllSounds runs first, then the previous player is
     * closed and its slot cleared before the new one loads. When sound is disabled, nothing is
     * stopped either.
     */
    public void playSound(int i) {
        if (!soundEnabled) {
            return;
        }
        stopAllSounds();
        if (currentSound >= 0) {
            if (sounds[currentSound] != null) {
                sounds[currentSound].close();
            }
            sounds[currentSound] = null;
            currentSound = -1;
        }
        // If the player can't be created, the slot stays null, realize throws, and the exception
        // is swallowed. currentSound is set only after prefetch succeeds.
        try {
            if (sounds[i] == null) {
                loadSound(i);
            }
            sounds[i].realize();
            sounds[i].prefetch();
            currentSound = i;
            if (sounds[i] != null) {
                if (i == 5) {
                    sounds[i].setLoopCount(1); //只播放一次
                } else {
                    sounds[i].setLoopCount(-1); //不断循环
                }
                sounds[i].start();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns null when creation fails with an IO or media error.
     */
    private Player createPlayer(String s, String s1) {
        Player player = null;
        InputStream inputstream = getClass().getResourceAsStream(s);

        try {
            player = Manager.createPlayer(inputstream, s1);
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

    private void loadSound(int i) {
        sounds[i] = createPlayer("/sound/" + i + ".mid", "audio/midi");

    }

    /**
     * Reads an image packed at byte offset l in a resource: a 4-byte length followed by the image
     * data. Returns null if reading fails. Decoding sits outside the try, so bad image data is not
     * turned into null.
     */
    public Image loadImageAt(String s, long l) {
        byte data[];
        InputStream stream1 = null;
        try {
            stream1 = getClass().getResourceAsStream(s);
            stream1.skip(l);

            // 前 4 字节为大端序的图片数据长度
            data = new byte[((stream1.read() & 0xff) << 24 | (stream1.read() & 0xff) << 16 | (stream1.read() & 0xff) << 8 | stream1.read() & 0xff)];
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

        return Image.createImage(data, 0, data.length);
    }

    /**
     * Returns null when the resource can't be read, instead of throwing.
     */
    public static Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (IOException ioexception) {
        }

        return image;
    }

    /**
     * Fills the array in place and returns the same array, so it can be created and filled in one
     * expression.
     */
    public static int[] fillArray(int ai[], int i) {
        for (int j = 0; j < ai.length; j++) {
            ai[j] = i;
        }

        return ai;
    }

    /**
     * Tiles an ARGB buffer i wide and j tall over the rectangle (k, l, i1, j1) with alpha, so ai
     * must hold at least i*j values. One extra tile per axis covers the remainder, and the clip
     * trims it: a width of 234 with 30-wide tiles draws 8 tiles, 240 px. The clip is left set to
     * the rectangle afterward. Each tile is cut to the rectangle and the screen here, because the
     * host's drawRGB ignores the clip and refuses pixels outside the screen.
     */
    public static void tileRegion(int ai[], int i, int j, int k, int l, int i1, int j1) {
        graphics.setClip(k, l, i1, j1);
        int k1 = i1 / i + 1;
        int l1 = j1 / j + 1;
        for (int i2 = 0; i2 < l1; i2++) {
            for (int j2 = 0; j2 < k1; j2++) {
                int x = Math.max(k + j2 * i, Math.max(k, 0));
                int y = Math.max(l + i2 * j, Math.max(l, 0));
                int w = Math.min(k + j2 * i + i, Math.min(k + i1, 240)) - x;
                int h = Math.min(l + i2 * j + j, Math.min(l + j1, 320)) - y;
                if (w > 0 && h > 0) {
                    graphics.drawRGB(ai, (y - l - i2 * j) * i + (x - k - j2 * i), i, x, y, w, h, true);
                }
            }

        }

    }

    public static void drawColorLine(int i, int j, int k, int l, int i1) {
        graphics.setColor(i);
        graphics.drawLine(j, k, l, i1);
    }

    /**
     * The outline uses l-1 and i1-1 because drawRect covers one pixel more than its width and
     * height; this keeps it inside the clip. The clip is left set to the rectangle afterward.
     */
    public static void drawRectColor(boolean flag1, int i, int j, int k, int l, int i1) {
        graphics.setColor(i);
        graphics.setClip(j, k, l, i1);
        if (flag1) {
            graphics.fillRect(j, k, l, i1);
        } else {
            graphics.drawRect(j, k, l - 1, i1 - 1);
        }
    }

    /**
     * Copies the k by l sub-region at (i1,j1) of the image to (i,j) by offsetting the image and
     * clipping. The clip stays set afterward.
     */
    public static void drawImageClipped(Image image, int i, int j, int k, int l, int i1, int j1) {
        graphics.setClip(i, j, k, l);
        graphics.drawImage(image, i - i1, j - j1, 0);
    }

    /**
     * The image is two stacked halves. When bit 4 of l is set, the top half is drawn as the left
     * end at i. When bit 8 is set, the bottom half is drawn as the right end, right-aligned at
     * i+k.
     */
    public void drawImageEdges(Image image, int i, int j, int k, int l) {
        int i1 = image.getWidth();
        int j1 = image.getHeight() / 2;
        if ((l & 4) != 0) {
            drawImageClipped(image, i, j, i1, j1, 0, 0);
        }
        if ((l & 8) != 0) {
            drawImageClipped(image, (i + k) - i1, j, i1, j1, 0, j1);
        }
    }

    /**
     * k1 cycles 0,1,2,1,0 with frameNumber/3, so each step is held for three frames. The left
     * image moves left by k1 and the right image moves right by k1, making the pair pulse outward.
     * Bits 4 and 8 of l select which images are drawn.
     */
    public void drawImagePair(Image image, Image image1, int i, int j, int k, int l) {
        int i1 = image.getWidth();
        int j1 = image.getHeight();
        int k1 = Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2);
        graphics.setClip(0, 0, 240, 320);
        if ((l & 4) != 0) {
            graphics.drawImage(image, i - k1, j, 0);
        }
        if ((l & 8) != 0) {
            graphics.drawImage(image1, i + ((k - i1) + k1), j, 0);
        }
    }

    /**
     * Draws "i / j": i is right-aligned ending at k, the separator glyph sits at k, and j starts
     * at k+8.
     */
    public void drawStatusLine(int i, int j, int k, int l) {
        drawImageClipped(uiImages[8], k, l, 7, 7, 0, 0);
        drawNumber(i, k, l, 0, uiImages[0], graphics);
        drawNumberFromLeft(j, k + 8, l, 0, uiImages[0], graphics);
    }

    /**
     * Tiles ai, a j by k tile, when one is given. Then, if i is non-negative, draws a three-pixel
     * frame of nested outlines. i must be one of the four listed frame colours; any other
     * non-negative value throws IllegalArgumentException. Pass -1 to skip the frame.
     */
    protected void drawButton(int ai[], int i, int j, int k, int l, int i1, int j1, int k1) {
        if (ai != null) {
            tileRegion(ai, j, k, l, i1, j1, k1);
        }
        if (i >= 0) {
            int ai1[] = null;
            if (6902824 == i) {
                ai1 = (new int[]{
                        5251340, 13208094, 5251340
                });
            } else if (273993 == i) {
                ai1 = (new int[]{
                        858658, 4947100, 858658
                });
            } else if (7878715 == i) {
                ai1 = (new int[]{
                        5117978, 14422812, 5117978
                });
            } else {
                if (10251083 != i) {
                    throw new IllegalArgumentException();
                }
                ai1 = (new int[]{
                        2502182, 10251083, 2502182
                });
            }
            for (int l1 = 0; l1 < 3; l1++) {
                drawRectColor(false, ai1[l1], l + l1, i1 + l1, j1 - l1 * 2, k1 - l1 * 2);
            }

        }
    }

    /**
     * The image holds i labels stacked vertically, each height/i tall. Row j is drawn with the
     * highlighted fill and frame. The 570-value buffers are 30 by 19 tiles.
     */
    public void paintMenu(Image image, int i, int j, int k, int l, int i1, int j1) {
        int ai[] = fillArray(new int[570], -1620487128);
        int ai1[] = fillArray(new int[570], -1627115959);
        int k1 = 19;
        int l1 = image.getWidth();
        int i2 = image.getHeight() / i;
        for (int j2 = 0; j2 < i; j2++) {
            drawButton(j == j2 ? ai : ai1, j == j2 ? 6902824 : 273993, 30, k1, k, l + j2 * k1, i1, 19);
            drawImageClipped(image, k + (i1 - l1) / 2, (l + 4) + j2 * 19, l1, i2, 0, j2 * i2);
        }

    }

    /**
     * Draws three save slots 48 px apart, starting at y 88, with i as the selected slot. A
     * negative slotStatus marks an empty slot.
     */
    protected void drawSaveSlots(int i) {
        int j = 48;
        int k = 47;
        int ai[] = fillArray(new int[j * k], -1615784663);
        int ai1[] = fillArray(new int[j * k], -1625150135);
        int ai2[] = fillArray(new int[570], -1622524908);
        int i1 = 48;
        int j1 = 88;
        for (int k1 = 0; k1 < 3; k1++) {
            drawButton(i == k1 ? ai : ai1, -1, j, k, 0, j1 + k1 * i1, 240, k);
            drawButton(ai2, 6902824, 30, 19, 100, j1 + k1 * i1 + 4, 140, 20);
            drawButton(ai1, 273993, j, k, 100, (j1 + k1 * i1 + 24) - 0, 140, 20);
            drawButton(((int []) (null)), i == k1 ? 7878715 : 273993, j, k, 0, j1 + k1 * i1, 240, k);
            int l1 = uiImages[0x1c].getWidth() / 3;
            drawImageClipped(uiImages[0x1c], 28, (j1 + k1 * i1 + 25) - 0, l1, uiImages[0x1c].getHeight(), k1 * l1, 0);
            if (GameMenu.slotStatus[k1] < 0) {
                drawImageClipped(uiImages[0x49], 55, (j1 + k1 * i1 + 19) - 0, 36, 11, 0, 0);
            } else {
                drawImageClipped(uiImages[0x13], 39, (j1 + k1 * i1 - 14) - 0, 51, 58, 0, 0);
                graphics.drawImage(uiImages[0x21], 159, (j1 + k1 * i1 + 27) - 0 + 1, 0);
                drawImageClipped(uiImages[0x21], 113, (j1 + k1 * i1 + 8) - 0, 29, 12, 0, 0);
                drawImageClipped(uiImages[0x3d], 144, (j1 + k1 * i1 + 8) - 0, uiImages[0x3d].getWidth(), 12, 0, GameMenu.slotStatus[k1] * 12);
                drawImageClipped(uiImages[0x21], 113, (j1 + k1 * i1 + 28) - 0, 29, 12, 0, 12);
                // The divisors treat slotTimes as 25 ticks per second: 1500 = 25*60 ticks per
                // minute, and 0x15f90 = 90000 = 1500*60 ticks per hour. Example: 93000 ticks shows
                // as 1:02:00.
                drawNumber((int) (GameMenu.slotTimes[k1] / 25L % 60L), 215, (j1 + k1 * i1 + 30) - 0, 0, uiImages[0], graphics);
                drawNumber((int) (GameMenu.slotTimes[k1] / 1500L % 60L), 194, (j1 + k1 * i1 + 30) - 0, 0, uiImages[0], graphics);
                drawNumber((int) (GameMenu.slotTimes[k1] / 0x15f90L), 175, (j1 + k1 * i1 + 30) - 0, 0, uiImages[0], graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(uiImages[0x3c], 196, (j1 + k1 * i1 + 31) - 0, 0);
                graphics.drawImage(uiImages[0x3c], 176, (j1 + k1 * i1 + 31) - 0, 0);
            }
        }

        // The selection marker alternates between x 11 and x 12, switching every three frames.
        drawImageClipped(uiImages[0xd], 11 + canvas.frameNumber / 3 % 2, (j1 + i * i1 + 22) - 0, 6, 6, 0, 0);
    }

    /**
     * When no image is given, the background is loaded from /dialogCgImg/ by GameScreen.bgIndex on
     * every call. uiImages[0x12] is split in halves: the top half goes at the top of the screen,
     * and the bottom half sits flush with the bottom.
     */
    protected void paintBackground(Image image, int i) {
        if (image == null) {
            image = loadImage("/dialogCgImg/" + GameScreen.bgIndex + ".png");
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(image, 120, 160, 3);
        int j = uiImages[0x12].getHeight() / 2;
        drawImageClipped(uiImages[0x12], 0, 0, 240, j, 0, 0);
        int ai[] = fillArray(new int[570], -1620487128);
        drawButton(ai, 6902824, 30, 19, -3, j, 100, 19);
        // Row i of uiImages[0x33], 12 px tall each, is the title.
        drawImageClipped(uiImages[0x33], (100 - uiImages[0x33].getWidth()) / 2, j + 4, 240, 12, 0, 12 * i);
        drawImageClipped(uiImages[0x12], 0, 320 - (uiImages[0x12].getHeight() - j), 240, uiImages[0x12].getHeight() - j, 0, j);
    }

    /**
     * Layouts 0 and 1 draw four narrow panels and a lower block, one block for layout 0 and two
     * for layout 1. Layouts 2 and 3 draw three full-width panels. The right end of the bottom bar
     * is always drawn; layouts 1 and 3 add the left end.
     */
    protected void paintMenuFrame(Image image, int i) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(image, 120, 160, 3);
        int ai[] = fillArray(new int[570], -1620487128);
        int ai1[] = fillArray(new int[1156], -1626324379);
        drawButton(ai, 6902824, 30, 19, 0, 0, 240, 19);
        drawButton(ai, 6902824, 30, 19, 0, 301, 240, 19);
        if (i == 0 || i == 1) {
            tileRegion(ai1, 34, 34, 66, 30, 166, 34);
            tileRegion(ai1, 34, 34, 66, 69, 166, 32);
            tileRegion(ai1, 34, 34, 66, 107, 166, 48);
            tileRegion(ai1, 34, 34, 66, 160, 166, 15);
            if (i == 0) {
                tileRegion(ai1, 34, 34, 8, 180, 224, 115);
            } else if (i == 1) {
                tileRegion(ai1, 34, 34, 8, 180, 224, 65);
                tileRegion(ai1, 34, 34, 8, 248, 224, 46);
            }
        } else if (i == 2 || i == 3) {
            tileRegion(ai1, 34, 34, 8, 30, 224, 24);
            tileRegion(ai1, 34, 34, 8, 59, 224, 162);
            tileRegion(ai1, 34, 34, 8, 226, 224, 70);
        }
        int i1 = 0 | 8;
        if (i == 1 || i == 3) {
            i1 |= 4;
        }
        drawImageEdges(uiImages[0x27], 10, 305, 220, i1);
    }

    /**
     * The first three rows pair current and max values (hp, mana, gauge). They are followed by six
     * single stats in two columns 95 px apart and three rows 14 px apart.
     */
    protected void paintUnit(BattleUnit battleunit) {
        drawImagePair(uiImages[0x1f], uiImages[0x20], 18, 4, 85, 12);
        int i = uiImages[3].getWidth();
        drawImageClipped(uiImages[3], 18 + (85 - i) / 2, 3, i, 13, 0, battleunit.group * 13);
        drawImageClipped(uiImages[1], 171, 5, 15, 8, 0, 0);
        drawNumberFromLeft(battleunit.level, 186, 5, 0, uiImages[0], graphics);
        graphics.setClip((240 - 79 * (1 - battleunit.side) - 83 * battleunit.side + 40) - 0, 3, uiImages[7].getWidth() / 4, uiImages[7].getHeight());
        graphics.drawImage(uiImages[7], ((240 - 79 * (1 - battleunit.side) - 83 * battleunit.side - battleunit.palette * uiImages[7].getWidth() / 4) + 40) - 0, 3, 0);
        // Per-head horizontal offsets into the portrait image; heads above 4 use 0.
        int j = 0;
        if (battleunit.headIndex == 0) {
            j = -3;
        } else if (battleunit.headIndex == 1) {
            j = 17;
        } else if (battleunit.headIndex == 2) {
            j = 13;
        } else if (battleunit.headIndex == 3) {
            j = 11;
        } else if (battleunit.headIndex == 4) {
            j = 20;
        }
        drawImageClipped(spriteCache[battleunit.headIndex], 8, 33, 55, 320, 20 + j, 0);
        // A state of -8 hides the stat block.
        if (state != -8) {
            int ai[] = {
                    battleunit.hp, battleunit.maxHp, battleunit.mana, battleunit.maxMana, battleunit.gauge, battleunit.maxGauge, battleunit.attack, battleunit.defense, battleunit.speed, battleunit.dexterity,
                    battleunit.agility, battleunit.sightRange
            };
            for (int k = 0; k < 6; k++) {
                if (k < 3) {
                    drawImageClipped(uiImages[6], 74, 32 + k * 11, 22, 8, 0, 8 * k);
                    drawStatusLine(ai[2 * k], ai[2 * k + 1], 122, 32 + k * 11);
                }
                drawImageClipped(uiImages[0x15], 73 + k % 2 * 95, 111 + k / 2 * 14, uiImages[0x15].getWidth(), 13, 0, (5 + k) * 13);
                drawNumberFromLeft(ai[6 + k], 103 + k % 2 * 95, 114 + k / 2 * 14, 0, uiImages[0], graphics);
            }
        }

        drawImageClipped(uiImages[0x15], 68, 161, uiImages[0x15].getWidth(), 13, 0, 143);
        drawStatusLine(battleunit.rangeValue, battleunit.maxRange, 143, 161);
        drawRectColor(true, 0, 104, 168, 90, 5);
        // The fill width is 88*range/maxRange, and Math.max keeps a zero maxRange from dividing by
        // zero. Example: a range of 30 out of 60 fills 44 px.
        drawRectColor(true, 16040704, 105, 169, 88 * battleunit.rangeValue / Math.max(1, battleunit.maxRange), 3);
        graphics.setClip(68, 71, uiImages[0x15].getWidth(), 13);
        graphics.drawImage(uiImages[0x15], 68, 45, 0);
        graphics.setClip(107, 71, uiImages[0x41].getWidth(), 12);
        graphics.drawImage(uiImages[0x41], 107, 71 - ((Card) GameScreen.cards.elementAt(battleunit.typeId)).kind * 12, 0);
        graphics.setClip(68, 86, uiImages[0x15].getWidth(), 13);
        graphics.drawImage(uiImages[0x15], 68, 47, 0);
        if (((Card) GameScreen.cards.elementAt(battleunit.typeId)).weaponType == 0) {
            graphics.setClip(137, 86, 22, 13);
            graphics.drawImage(uiImages[0x3b], 137, 86, 0);
        } else if (((Card) GameScreen.cards.elementAt(battleunit.typeId)).weaponType == 1) {
            graphics.setClip(137, 86, 22, 13);
            graphics.drawImage(uiImages[0x3b], 115, 86, 0);
        } else {
            graphics.setClip(137, 86, 12, 13);
            graphics.drawImage(uiImages[0x3b], 93, 86, 0);
        }
    }

    /**
     * Seven skill slots are laid out in two columns 90 px apart and rows 18 px apart. Slots at or
     * beyond skillCount show an empty marker. Each drawn id must be a valid index into
     * SpeciesData.species.
     */
    protected void drawSkillIcons(BattleUnit battleunit) {
        int i = 0;
        int j = 18;
        drawImageClipped(uiImages[0x15], 18, 186 + i, uiImages[0x15].getWidth(), 13, 0, 52);
        for (int k = 0; k < 7; k++) {
            if (battleunit.skillCount > k) {
                drawImageClipped(uiImages[0xf], 18 + k % 2 * 90, (205 + k / 2 * j) + i, uiImages[0xf].getWidth(), 12, 0, SpeciesData.entries[battleunit.skillIds[k]].iconIndex * 12);
            } else {
                drawImageClipped(uiImages[0x44], 21 + k % 2 * 90, (205 + k / 2 * j) + i, 12, 11, 0, 0);
            }
        }
    }

    /**
     * Lists the four skills of the unit's card, and negative ids show an empty marker. For the
     * selected row, the description image uiImages[ai[0]+0x22] and the stat icons are also drawn.
     */
    protected void drawItemList(BattleUnit battleunit) {
        int i = 0;
        int j = 14;
        short itemIds[] = new short[4];
        itemIds[0] = ((Card) GameScreen.cards.elementAt(battleunit.typeId)).weaponId;
        itemIds[1] = ((Card) GameScreen.cards.elementAt(battleunit.typeId)).armorId;
        itemIds[2] = ((Card) GameScreen.cards.elementAt(battleunit.typeId)).accessoryId;
        itemIds[3] = ((Card) GameScreen.cards.elementAt(battleunit.typeId)).ornamentId;
        drawRectColor(true, 301748, 8, (180 + listIndex * j) - 0, 223, 13);
        int ai[] = new int[2];
        for (int k = 0; k < 4; k++) {
            ai[0] = itemIds[k];
            locateItemName(ai);
            graphics.setClip(24, (180 + k * j) - 0, uiImages[0x19].getWidth(), 13);
            graphics.drawImage(uiImages[0x19], 24, ((180 + k * j) - (k + 1) * 13) - 0, 0);
            if (itemIds[k] >= 0) {
                graphics.setClip(70, (181 + k * j) - 0, 11, 13);
                graphics.drawImage(uiImages[0x3b], 70 - ItemTable.equipment[itemIds[k]].iconIndex * 11, (181 + k * j) - 0, 0);
                graphics.setClip(93, 1 + ((180 + k * j) - 0), uiImages[ai[0]].getWidth(), 12);
                graphics.drawImage(uiImages[ai[0]], 93, (1 + (180 + k * j)) - ai[1] * 12, 0);
                if (k == listIndex) {
                    graphics.setClip(0, 279, 240, 11);
                    graphics.drawImage(uiImages[ai[0] + 0x22], 120, 279 - ai[1] * 11, 17);
                    drawScrollText(itemIds[k], 0, 0, getItemText(itemIds[k]), 0);
                }
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(uiImages[0x44], 93, (181 + k * j) - 0, 0);
            }
        }

    }

    /**
     * Draws up to two icons. The second moves right by 58 only when the first was drawn, and the
     * label appears only when at least one icon is drawn.
     */
    public void drawEquipIcons(int i) {
        int j = 0;
        if (ItemTable.equipment[i].skill >= 0) {
            drawImageClipped(uiImages[0xf], 79, 230, uiImages[0xf].getWidth(), 12, 0, ItemTable.equipment[i].skill * 12);
            j++;
        }
        if (ItemTable.equipment[i].secondSkill >= 0) {
            drawImageClipped(uiImages[0xf], 79 + j * 58, 230, uiImages[0xf].getWidth(), 12, 0, ItemTable.equipment[i].secondSkill * 12);
            j++;
        }
        if (j > 0) {
            drawImageClipped(uiImages[0x15], 17, 230, uiImages[0x15].getWidth(), 13, 0, 52);
        }
    }

    /**
     * A true flag1 draws the unselected style; false draws the highlighted one.
     */
    protected void paintSavePanel(boolean flag1) {
        if (flag1) {
            drawButton(fillArray(new int[570], -1627115959), 273993, 30, 19, 0, 151, 240, 19);
        } else {
            drawButton(fillArray(new int[570], -1620487128), 6902824, 30, 19, 0, 151, 240, 19);
        }
    }

    static GameCanvas canvas;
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
    static Image spriteCache[];
    static Image weatherImages[];
    static byte mapVariant;
    static MapObject mapObjects[];
    static long playTime;

    static Image dialogImages[] = null;

    static SpriteSheet beAttackSprite;
    static SpriteSheet deathSprite;
    public static Effect effects[];

    public static boolean soundEnabled;
    /**
     * sounds is sized from soundSlots once, at class load. Changing soundSlots later does not
     * resize it.
     */
    public static int soundSlots = 12;
    public static Player sounds[];
    public static int currentSound;
    Vector items;
    static byte currentBgm;
    static byte fadeState;

    static  {
        screenWidth = GameCanvas.screenHeight;
        screenHeight = GameCanvas.screenWidth;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        progress = 0;
        eventIndex = 0;
        script = null;
        currentSound = -1;
        spriteCache = new Image[26];
        sounds = new Player[soundSlots];
        currentBgm = -1;
    }
}
