/*
 * Holds one combatant on a tactical battle grid. Its stats come from a Card for the player's units
 * or from a 40-byte record in /monster.bin for monsters, and it also keeps its tile position and
 * per-frame animation state. Each draw call moves the unit along a path set by startPath, scrolls
 * the camera, and paints the sprite chosen by state. Helpers fill static Vectors that every unit
 * shares: reachableTiles and tileListBuffer, which each call empties and refills. attackTarget,
 * useSkill and applyEffect set a target's state and its pendingDamage, bonusDamage and
 * extraDamage, which later draw calls show as numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUnit {

    byte typeId;
    byte group;
    byte headIndex;
    byte spriteIndex;
    byte moveType;
    byte palette;
    byte level;
    short hp;
    short maxHp;
    short mana;
    short maxMana;

    short attack;
    short defense;
    short speed;
    short dexterity;
    short agility;

    short sightRange;
    byte attackRange;
    byte attackDelay;

    byte dodgeChance;
    byte critChance;
    byte blockChance;

    byte poisonPower;
    byte stunTurns;
    short healAmount;
    byte buffTurns;
    short buffPower;
    byte debuffTurns;

    short summonCount;
    byte summonType;
    short cellWidth;

    byte hitRate;
    byte spareByte;

    /**
     * Learned skill ids built by the Card constructor. An empty slot holds -1, and skillCount
     * gives how many leading slots are filled.
     */
    byte[] skillIds;

    /**
     * Index into SpeciesData.entries read by inAttackRange and useSkill. It is static, so it
     * applies to whichever unit calls them, not to a particular unit.
     */
    static byte tableIndex;
    static byte stateFlag;
    /**
     * Added to 3 to choose the state-2 animation, which is capped at the sprite's last animation.
     */
    static byte frameBoost;

    byte skillCount;
    /**
     * Set to 100 for monsters and taken from the card's sp for cards. After a card unit's walk it
     * is compared against fleeThreshold.
     */
    short gauge;
    short maxGauge;
    short rangeValue;
    short maxRange;
    short spareShort;

    static byte fleeThreshold;

    static byte lastLearned;

    public static boolean paused;

    public static boolean enraged;

    public static boolean showHealth;

    public static int gold;

    public static int cycleLength;

    public static Random random;

    static byte PLAYER_TEAM;

    static byte ENEMY_TEAM;

    /**
     * Digit images handed to drawNumberAligned: hitImage for damage in states 6 and 9, and
     * healImage for restored amounts in state 8.
     */
    static Image hitImage;

    static Image healImage;

    /**
     * Drawn through drawCursorAt in states 6 and 9 when no damage is pending.
     */
    static Image deathImage;

    /**
     * Cleared by every constructor and by startPath, and set once a unit's walk has ended its
     * turn.
     */
    boolean finished;

    /**
     * Chooses the walk and draw behaviour in draw: 4 walks the path, 5 is idle, 6 and 9 play a hit
     * effect then a number, 7 plays only the death sprite, 8 shows restored amounts, and 1, 2 and
     * 3 pick other body animations.
     */
    int state;

    int spawnTick;

    int tileX;

    int tileY;

    /**
     * Pixel offset from the tile corner while walking. It moves 4 px per draw and is reset to 0
     * when the unit reaches the next tile.
     */
    byte offsetX;

    byte offsetY;

    /**
     * Raw 40-byte monster record filled by readRecord and parsed by loadStats.
     */
    byte[] statBlock;

    /**
     * Counts down by one per draw call and stops at 0.
     */
    int cooldown;

    /**
     * Waypoints from startPath: element [0] is x and [1] is y. pathIndex is the next one to walk
     * to.
     */
    int[][] path;

    int pathIndex;

    /**
     * Entries are {x, y, stepsLeft} from the last computeReachable. The list is static, so the
     * most recent caller overwrites it for every unit.
     */
    static Vector reachableTiles;

    static Vector blockedTiles;

    /**
     * Shared result list for getWalkTiles, getAttackTiles and getAdjacentTiles. Each call empties
     * it, so a Vector returned earlier changes when any of them runs again.
     */
    static Vector tileListBuffer;

    /**
     * A new array is made for each stored tile so that the entries in a Vector stay distinct.
     */
    int[] scratchTile;

    /**
     * Counts draw calls. Attack, skill and item code sets it to 0 so the target's effect starts at
     * its first frame.
     */
    int animFrame;

    /**
     * Unit found by the most recent tileCost lookup, or null.
     */
    static BattleUnit occupant;

    byte side;

    /**
     * draw sets it to 4 when stepping to a larger x and to 3 when stepping to a smaller x.
     * drawSprite paints direction 3 anchored one tile further right.
     */
    byte moveDirection;

    /**
     * Restored into moveDirection after an attack, skill or item when moveDirection is 1 or 2.
     */
    byte savedDirection;

    /**
     * Work queue for computeMoveRange. Each run leaves it empty.
     */
    Vector openList;

    TileNode currentNode;

    /**
     * Amount shown above the unit: damage in states 6 and 9, restored hp in state 8. In state 6 a
     * value of 0 shows deathImage instead of a number.
     */
    public int pendingDamage;

    public byte extraDamage;

    /**
     * Mana restored by applyEffect, shown in state 8 only while enraged is set.
     */
    public short bonusDamage;

    short counterDamage;

    byte evade;

    byte red, green, blue;

    static boolean isCounter;

    /**
     * Copies a subset of the other unit's stats. Position, side, sprite indices and skills keep
     * Java default values.
     */
    BattleUnit(BattleUnit other) {
        finished = false;
        openList = new Vector();
        typeId = other.typeId;
        headIndex = other.headIndex;
        hp = other.hp;
        maxHp = other.maxHp;
        level = other.level;
        mana = other.mana;
        maxMana = other.maxMana;
        attack = other.attack;
        defense = other.defense;
        speed = other.speed;
        dexterity = other.dexterity;
        agility = other.agility;
        sightRange = other.sightRange;
    }

    /**
     * Places a unit at a tile facing the given direction and starts it idle in state 5.
     */
    BattleUnit(byte x, byte y, int type, byte direction, byte team) {
        finished = false;
        openList = new Vector();
        tileX = x;
        tileY = y;
        typeId = (byte)type;
        moveDirection = direction;
        side = team;
        state = 5;
        // Only monsters load a stat record. Other units keep zero stats and sprite index 0.
        if (side == ENEMY_TEAM)
            loadStats(typeId);
    }

    /**
     * Builds a player unit from a card. hp, mana and gauge all start full, and speed, dexterity
     * and sightRange take the card's magic, resist and hit.
     */
    BattleUnit(Card card) {
        finished = false;
        openList = new Vector();
        typeId = card.id;
        group = card.kind;
        headIndex = card.rank;
        spriteIndex = card.move;
        moveType = card.range;
        palette = card.element;
        level = card.level;
        hp = maxHp = card.hp;
        mana = maxMana = card.mp;
        gauge = maxGauge = card.sp;
        rangeValue = card.exp;
        attack = card.attack;
        defense = card.defense;
        speed = card.magic;
        dexterity = card.resist;
        agility = card.agility;
        // sightRange is also the step budget of computeMoveRange, so the card's hit value sets how
        // far this unit can walk.
        sightRange = card.hit;
        maxRange = 100;
        // Seven slots hold five tier skills plus two bonus skills, so filled never passes 7. -1 marks
        // an empty slot.
        skillIds = new byte[7];
        skillIds = new byte[7];
        for (int i = 0; i < 7; i++)
            skillIds[i] = -1;

        // skills unlocked by tier, then the two bonus skills unless already present
        int filled = 0;
        // Each odd-numbered card field is the level needed for the skill id just before it.
        // Example: level 5 with skill1 = 1, skill3 = 4 and skill5 = 8 fills slots 0 and 1 with
        // skill0 and skill2, leaving filled = 2.
        if (level >= card.skill1) {
            skillIds[filled] = card.skill0;
            filled++;
        }
        if (level >= card.skill3) {
            skillIds[filled] = card.skill2;
            filled++;
        }
        if (level >= card.skill5) {
            skillIds[filled] = card.skill4;
            filled++;
        }
        if (level >= card.skill7) {
            skillIds[filled] = card.skill6;
            filled++;
        }
        if (level >= card.skill9) {
            skillIds[filled] = card.skill8;
            filled++;
        }
        // A bonus skill is added only when its id is positive and none of the slots filled so far
        // already holds it, so duplicates are not stored.
        if (card.skill10 > 0) {
            boolean alreadyKnown = false;
            for (int k = 0; k < filled; k++)
                if (skillIds[k] == card.skill10)
                    alreadyKnown = true;

            if (!alreadyKnown) {
                skillIds[filled] = card.skill10;
                filled++;
            }
        }
        if (card.skill12 > 0) {
            boolean alreadyKnown = false;
            for (int l = 0; l < filled; l++)
                if (skillIds[l] == card.skill12)
                    alreadyKnown = true;

            if (!alreadyKnown) {
                skillIds[filled] = card.skill12;
                filled++;
            }
        }
        // The count is written back to the card so that the card and the unit agree on how many
        // slots are in use.
        card.skillCount = (byte)filled;
        skillCount = (byte)filled;
        skillCount = card.skillCount;
    }

    /**
     * Parses the record in a fixed big-endian order. The reads use exactly 40 bytes: 6 single
     * bytes, 2 shorts for hp and mana, 6 stat shorts, 7 single bytes, then shortened fields that
     * add 11 more bytes.
     */
    private void loadStats(int recordIndex) {
        readRecord(recordIndex);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(statBlock));
        try {
            typeId = (byte)recordIndex;
            group = in.readByte();
            headIndex = in.readByte();
            spriteIndex = in.readByte();
            moveType = in.readByte();
            palette = in.readByte();
            level = in.readByte();
            hp = maxHp = in.readShort();
            mana = maxMana = in.readShort();
            // The record has no gauge field, so monsters always start with a full gauge of 100.
            maxGauge = 100;
            gauge = 100;
            attack = in.readShort();
            defense = in.readShort();
            speed = in.readShort();
            dexterity = in.readShort();
            agility = in.readShort();
            sightRange = in.readShort();
            attackRange = in.readByte();
            attackDelay = in.readByte();
            dodgeChance = in.readByte();
            critChance = in.readByte();
            blockChance = in.readByte();
            poisonPower = in.readByte();
            stunTurns = in.readByte();
            healAmount = in.readShort();
            buffTurns = in.readByte();
            buffPower = in.readShort();
            debuffTurns = in.readByte();
            summonCount = in.readShort();
            summonType = in.readByte();
            cellWidth = in.readShort();
            // Sprite sheets and head images are loaded once per index and cached, so units with
            // the same spriteIndex or headIndex share them.
            if (SlotTable.slots[spriteIndex] == null)
                SlotTable.slots[spriteIndex] = new SpriteSheet("/npcSpx/" + spriteIndex + ".sprite", "/npcSpx/" + spriteIndex + ".png");
            if (BaseScreen.spriteCache[headIndex] == null)
                BaseScreen.spriteCache[headIndex] = BaseScreen.loadImage("/head/" + headIndex + ".png");
        } catch (Exception exception) {
            // A failed read is only printed, and fields read before the failure keep their new
            // values.
            exception.printStackTrace();
        }
    }

    /**
     * Reads record recordIndex from /monster.bin into statBlock. Any exception is swallowed.
     */
    private void readRecord(int recordIndex) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/monster.bin"));
        try {
            in.readShort();
            // A 2-byte short heads the file, so record recordIndex starts at byte 2 + 40 * recordIndex.
            // For example, recordIndex = 3 starts at byte 122.
            in.skipBytes(recordIndex * 40);
            statBlock = new byte[40];
            in.readFully(statBlock, 0, statBlock.length);
            in.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Called once per frame for this unit. It first advances a walk in state 4, then paints
     * according to state, then advances animFrame. Every g.translate is followed by the opposite
     * translate, so the Graphics origin is the same for the next unit.
     */
    void draw(Graphics g) {
        if (cooldown > 0)
            cooldown--;
        if (state == 4) {
            if (pathIndex < path.length) {
                // Each call moves 4 px toward the waypoint on each axis that differs, so a
                // diagonal waypoint moves both x and y.
                if (path[pathIndex][0] > tileX) {
                    moveDirection = 4;
                    offsetX += 4;
                    // 240 / tileWidth / 2 is the centre column of a 240-px-wide view, for example
                    // 5 with 24-px tiles. At the centre the camera follows at 4 px; past it, it
                    // moves 6 px to catch up. It is then clamped so it never shows beyond the map
                    // edge.
                    if (tileX - BattleScene.cameraTileX == 240 / BattleScene.tileWidth / 2) {
                        BattleScene.cameraX += 4;
                    } else if (tileX - BattleScene.cameraTileX > 240 / BattleScene.tileWidth / 2) {
                        BattleScene.cameraX += 6;
                    }
                    if (BattleScene.cameraX > BattleScene.mapWidth * BattleScene.tileWidth - 240) {
                        BattleScene.cameraX = BattleScene.mapWidth * BattleScene.tileWidth - 240;
                    }
                } else if (path[pathIndex][0] < tileX) {
                    moveDirection = 3;
                    offsetX -= 4;
                    if (tileX - BattleScene.cameraTileX == 240 / BattleScene.tileWidth / 2) {
                        BattleScene.cameraX -= 4;
                    } else if (tileX - BattleScene.cameraTileX < 240 / BattleScene.tileWidth / 2) {
                        BattleScene.cameraX -= 6;
                    }
                    if (BattleScene.cameraX < 0) {
                        BattleScene.cameraX = 0;
                    }
                }
                // Vertical scrolling follows the same rule against the centre row of a 320-px-tall
                // view.
                if (path[pathIndex][1] > tileY) {
                    offsetY += 4;
                    if (tileY - BattleScene.cameraTileY == 320 / BattleScene.tileHeight / 2) {
                        BattleScene.cameraY += 4;
                    } else if (tileY - BattleScene.cameraTileY > 320 / BattleScene.tileHeight / 2) {
                        BattleScene.cameraY += 6;
                    }
                    if (BattleScene.cameraY > BattleScene.mapHeight * BattleScene.tileHeight - 320) {
                        BattleScene.cameraY = BattleScene.mapHeight * BattleScene.tileHeight - 320;
                    }
                } else if (path[pathIndex][1] < tileY) {
                    offsetY -= 4;
                    if (tileY - BattleScene.cameraTileY == 320 / BattleScene.tileHeight / 2) {
                        BattleScene.cameraY -= 4;
                    } else if (tileY - BattleScene.cameraTileY < 320 / BattleScene.tileHeight / 2) {
                        BattleScene.cameraY -= 6;
                    }
                    if (BattleScene.cameraY < 0) {
                        BattleScene.cameraY = 0;
                    }
                }
                // The step ends when either offset reaches a full tile. Offsets move in steps of 4
                // and are bytes, so tileWidth and tileHeight must be multiples of 4 below 128, or
                // the offset never matches.
                if (offsetX == -BattleScene.tileWidth || offsetX == BattleScene.tileWidth || offsetY == -BattleScene.tileHeight || offsetY == BattleScene.tileHeight) {
                    offsetX = 0;
                    offsetY = 0;
                    tileX = path[pathIndex][0];
                    tileY = path[pathIndex][1];
                    pathIndex++;
                }
            } else if (side == PLAYER_TEAM) {
                state = 5;
                if (side == ENEMY_TEAM) {
                    finished = true;
                } else {
                    BaseScreen.state = 5;
                    // After its walk, a card unit whose gauge is below fleeThreshold (20) switches
                    // uiMode to 43 and ends its turn.
                    if (gauge < fleeThreshold) {
                        BaseScreen.state = 43;
                        finished = true;
                    }
                }
            } else {
                // A monster at the end of its path looks for a target. Any target found scores far
                // above 0, so a non-positive score means none, and the monster switches to state
                // 3.
                int[] best = findBestTarget(BattleScene.instance.units);
                if (best[2] > 0) {
                    BattleScene.instance.selectTile(best[0], best[1]);
                } else {
                    state = 3;
                }
            }
        } else {
            // Outside state 4 the offsets are held at 0, so the sprite stands exactly on its tile.
            offsetX = 0;
            offsetY = 0;
        }
        if (state == 1) {
            // Each state clips a 20x9 strip at the unit's feet and draws tile image 66 there
            // before painting the body.
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20);
            SlotTable.slots[spriteIndex].forceAnimation(2);
            SlotTable.slots[spriteIndex].setFrameIndex(animFrame % SlotTable.slots[spriteIndex].getFrameCount());
            drawSprite(g);
        } else if (state == 2) {
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20);
            // frameBoost + 3 is capped at the last animation index. Example: with frameBoost 2 and
            // 4 animations, the index is min(5, 3) = 3.
            SlotTable.slots[spriteIndex].forceAnimation(Math.min(frameBoost + 3, SlotTable.slots[spriteIndex].animations.length - 1));
            SlotTable.slots[spriteIndex].setFrameIndex(animFrame % SlotTable.slots[spriteIndex].getFrameCount());
            drawSprite(g);
        } else if (state == 3) {
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20);
            // State 3 shows animation 0 held on frame 0, unlike state 5, which cycles the frames
            // of animation 0.
            SlotTable.slots[spriteIndex].setAnimation(0);
            SlotTable.slots[spriteIndex].setFrameIndex(0);
            drawSprite(g);
        } else if (state == 4) {
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6 + offsetY, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6 + offsetY, 20);
            SlotTable.slots[spriteIndex].forceAnimation(1);
            SlotTable.slots[spriteIndex].setFrameIndex(animFrame % SlotTable.slots[spriteIndex].getFrameCount());
            drawSprite(g);
            // Every third frame of walking queues the current pixel position in eventQueue.
            if (animFrame % 3 == 0)
                BattleScene.instance.eventQueue.addElement(new Coord(tileX * BattleScene.tileWidth + offsetX, tileY * BattleScene.tileHeight + offsetY + 24));
        } else if (state == 5) {
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20);
            SlotTable.slots[spriteIndex].forceAnimation(0);
            SlotTable.slots[spriteIndex].setFrameIndex(animFrame % SlotTable.slots[spriteIndex].getFrameCount());
            drawSprite(g);
        } else if (state == 6) {
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20);
            SlotTable.slots[spriteIndex].setAnimation(0);
            SlotTable.slots[spriteIndex].setFrameIndex(animFrame % SlotTable.slots[spriteIndex].getFrameCount());
            drawSprite(g);
            // The hit sprite plays first. After its last frame, the damage number is shown, or
            // deathImage when pendingDamage is 0. The last argument counts the frames since then,
            // halved.
            if (animFrame < BaseScreen.beAttackSprite.getFrameCount()) {
                g.translate(tileX * BattleScene.tileWidth + offsetX + 2, tileY * BattleScene.tileHeight + BattleScene.tileHeight - 5 + offsetY);
                BaseScreen.beAttackSprite.setFrameIndex(animFrame % BaseScreen.beAttackSprite.getFrameCount());
                BaseScreen.beAttackSprite.paintSprite(g);
                g.translate(-tileX * BattleScene.tileWidth - offsetX - 2, -tileY * BattleScene.tileHeight - BattleScene.tileHeight + 5 - offsetY);
            } else if (pendingDamage > 0) {
                BattleScene.instance.drawNumberAligned(pendingDamage, tileX * BattleScene.tileWidth + offsetX + 12, tileY * BattleScene.tileHeight - 5 + offsetY, hitImage, g, (animFrame - Timing.tick) / 2);
            } else {
                BattleScene.instance.drawCursorAt(tileX * BattleScene.tileWidth + offsetX + 5, tileY * BattleScene.tileHeight - 5 + offsetY, deathImage, g, (animFrame - Timing.tick) / 2);
            }
        } else if (state == 9) {
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20);
            SlotTable.slots[spriteIndex].setAnimation(0);
            SlotTable.slots[spriteIndex].setFrameIndex(animFrame % SlotTable.slots[spriteIndex].getFrameCount());
            drawSprite(g);
            // State 9 plays the shared effect sheet SlotTable.current for SlotTable.count frames
            // before showing the damage number.
            if (animFrame < SlotTable.count) {
                g.translate(tileX * BattleScene.tileWidth + offsetX, tileY * BattleScene.tileHeight + BattleScene.tileHeight + offsetY);
                SlotTable.current.setFrameIndex(animFrame % SlotTable.count);
                SlotTable.current.paintSprite(g);
                g.translate(-tileX * BattleScene.tileWidth - offsetX, -tileY * BattleScene.tileHeight - BattleScene.tileHeight - offsetY);
            } else if (pendingDamage > 0) {
                BattleScene.instance.drawNumberAligned(pendingDamage, tileX * BattleScene.tileWidth + offsetX + 12, tileY * BattleScene.tileHeight - 5 + offsetY, hitImage, g, (animFrame - SlotTable.count) / 2);
            } else {
                BattleScene.instance.drawCursorAt(tileX * BattleScene.tileWidth + offsetX + 5, tileY * BattleScene.tileHeight - 5 + offsetY, deathImage, g, (animFrame - Timing.tick) / 2);
            }
        } else if (state == 7) {
            if (animFrame < BaseScreen.deathSprite.getFrameCount()) {
                g.translate(tileX * BattleScene.tileWidth + offsetX, tileY * BattleScene.tileHeight + BattleScene.tileHeight - 5 + offsetY);
                BaseScreen.deathSprite.setFrameIndex(animFrame % BaseScreen.deathSprite.getFrameCount());
                BaseScreen.deathSprite.paintSprite(g);
                g.translate(-tileX * BattleScene.tileWidth - offsetX, -tileY * BattleScene.tileHeight - BattleScene.tileHeight + 5 - offsetY);
            }
        } else if (state == 8) {
            g.setClip(tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20, 9);
            g.drawImage(BattleScene.tileImages[66], tileX * BattleScene.tileWidth + 2 + offsetX, tileY * BattleScene.tileHeight + 6, 20);
            SlotTable.slots[spriteIndex].forceAnimation(0);
            SlotTable.slots[spriteIndex].setFrameIndex(animFrame % SlotTable.slots[spriteIndex].getFrameCount());
            drawSprite(g);
            if (animFrame < SlotTable.count) {
                g.translate(tileX * BattleScene.tileWidth + offsetX, tileY * BattleScene.tileHeight + BattleScene.tileHeight + offsetY);
                SlotTable.current.setFrameIndex(animFrame);
                SlotTable.current.paintSprite(g);
                g.translate(-tileX * BattleScene.tileWidth - offsetX, -tileY * BattleScene.tileHeight - BattleScene.tileHeight - offsetY);
            } else if (enraged) {
                if (pendingDamage > 0)
                    BattleScene.instance.drawNumberAligned(pendingDamage, tileX * BattleScene.tileWidth + offsetX + 12, tileY * BattleScene.tileHeight - 5 + offsetY, healImage, g, (animFrame - SlotTable.count) / 2);
                else if (bonusDamage > 0)
                    BattleScene.instance.drawNumberAligned(bonusDamage, tileX * BattleScene.tileWidth + offsetX + 12, tileY * BattleScene.tileHeight - 5 + offsetY, healImage, g, (animFrame - SlotTable.count) / 2);
                else if (extraDamage > 0)
                    BattleScene.instance.drawNumberAligned(extraDamage, tileX * BattleScene.tileWidth + offsetX + 12, tileY * BattleScene.tileHeight - 5 + offsetY, healImage, g, (animFrame - SlotTable.count) / 2);
            } else if (pendingDamage > 0)
                BattleScene.instance.drawNumberAligned(pendingDamage, tileX * BattleScene.tileWidth + offsetX + 12, tileY * BattleScene.tileHeight - 5 + offsetY, healImage, g, (animFrame - SlotTable.count) / 2);
        }

        // animFrame is reset before it can overflow. A negative counter would give negative frame
        // indices from the % operations above.
        animFrame++;
        if (animFrame == 0x7fffffff)
            animFrame = 0;
    }

    /**
     * Paints the unit's sprite sheet with its origin at the tile's bottom-left corner, shifted by
     * the walk offsets.
     */
    public void drawSprite(Graphics g) {
        // The other branch runs when moveDirection is 3, or when savedDirection is 3 while
        // moveDirection is 1 or 2 and state is 1 or 2.
        if (moveDirection != 3 && (savedDirection != 3 || moveDirection != 1 && moveDirection != 2 || state != 1 && state != 2)) {
            g.translate(tileX * BattleScene.tileWidth + offsetX, tileY * BattleScene.tileHeight + BattleScene.tileHeight + offsetY);
            SlotTable.slots[spriteIndex].paintSprite(g);
            g.translate(-tileX * BattleScene.tileWidth - offsetX, -(tileY * BattleScene.tileHeight + BattleScene.tileHeight) - offsetY);
        } else {
            // This branch anchors one tile further right and calls advanceFrame both before and
            // after painting.
            g.translate(tileX * BattleScene.tileWidth + BattleScene.tileWidth + offsetX, tileY * BattleScene.tileHeight + BattleScene.tileHeight + offsetY);
            SlotTable.slots[spriteIndex].advanceFrame();
            SlotTable.slots[spriteIndex].paintSprite(g);
            SlotTable.slots[spriteIndex].advanceFrame();
            g.translate(-tileX * BattleScene.tileWidth - BattleScene.tileWidth - offsetX, -(tileY * BattleScene.tileHeight + BattleScene.tileHeight) - offsetY);
        }
    }

    /**
     * Returns {x, y, score} for the highest-scoring PLAYER_TEAM unit this unit can attack. A
     * strict comparison keeps the first of several equal scores.
     */
    public int[] findBestTarget(Vector units) {
        int[] best = new int[3];
        // -5000 stays when no unit qualifies, which draw reads as "no target".
        best[2] = -5000;
        for (Enumeration enumeration = units.elements(); enumeration.hasMoreElements();) {
            BattleUnit unit = (BattleUnit)enumeration.nextElement();
            if (unit.side == PLAYER_TEAM && canAttack(unit)) {
                int score = scoreTarget(unit);
                if (score > best[2]) {
                    best[0] = unit.tileX;
                    best[1] = unit.tileY;
                    best[2] = score;
                }
            }
        }
        return best;
    }

    /**
     * Starts a walk: state 4 makes the next draw calls move the unit. Each row of steps needs at
     * least two entries, x and y.
     */
    void startPath(int[][] steps) {
        finished = false;
        path = new int[steps.length][3];
        System.arraycopy(steps, 0, path, 0, steps.length);
        offsetX = 0;
        offsetY = 0;
        // Walking starts at entry 1, so entry 0 is never walked to.
        pathIndex = 1;
        state = 4;
    }

    /**
     * Must run before findEmptyTile, which reads the list filled here.
     */
    public void computeReachable() {
        reachableTiles.removeAllElements();
        computeMoveRange(tileX, tileY, sightRange);
    }

    // Breadth-first flood fill of the tiles reachable within sightRange steps.
    private void computeMoveRange(int startX, int startY, int k) {
        // Each cell is a tile within sightRange of the unit on each axis, centred on tileX and
        // tileY. It holds the most steps left on arrival, or -1 if the tile was not reached.
        byte steps[][] = new byte[sightRange * 2 + 1][sightRange * 2 + 1];
        for (int l = 0; l < steps.length; l++)
            for (int i1 = 0; i1 < steps[l].length; i1++)
                steps[l][i1] = -1;

        currentNode = new TileNode(startX, startY, sightRange);
        openList.addElement(currentNode);
        // Example with sightRange 2: the 5x5 grid has its centre [2][2] = 2, an open neighbour
        // gets 1, and the next ring gets 0.
        steps[sightRange][sightRange] = (byte)sightRange;
        for (; !openList.isEmpty(); openList.removeElementAt(0)) {
            currentNode = (TileNode)openList.elementAt(0);
            // Nodes with no steps left are not expanded. A node's distance plus its steps left
            // never exceeds sightRange, so indices never leave the grid.
            if (currentNode.left <= 0)
                continue;
            // A neighbour is queued again only if this route reaches it with more steps left than
            // recorded. Each tile therefore ends with its best remaining budget, and the loop ends
            // because budgets only shrink.
            if (tileCost(currentNode.x - 1, currentNode.y) == 1 && currentNode.left - 1 > steps[(currentNode.y - tileY) + sightRange][(currentNode.x - tileX) + sightRange - 1])
            {
                steps[(currentNode.y - tileY) + sightRange][(currentNode.x - tileX) + sightRange - 1] = (byte)(currentNode.left - 1);
                openList.addElement(new TileNode(currentNode.x - 1, currentNode.y, currentNode.left - 1));
            }
            if (tileCost(currentNode.x + 1, currentNode.y) == 1 && currentNode.left - 1 > steps[(currentNode.y - tileY) + sightRange][(currentNode.x - tileX) + sightRange + 1])
            {
                steps[(currentNode.y - tileY) + sightRange][(currentNode.x - tileX) + sightRange + 1] = (byte)(currentNode.left - 1);
                openList.addElement(new TileNode(currentNode.x + 1, currentNode.y, currentNode.left - 1));
            }
            if (tileCost(currentNode.x, currentNode.y - 1) == 1 && currentNode.left - 1 > steps[(currentNode.y - tileY + sightRange) - 1][currentNode.x - tileX + sightRange])
            {
                steps[(currentNode.y - tileY + sightRange) - 1][currentNode.x - tileX + sightRange] = (byte)(currentNode.left - 1);
                openList.addElement(new TileNode(currentNode.x, currentNode.y - 1, currentNode.left - 1));
            }
            if (tileCost(currentNode.x, currentNode.y + 1) == 1 && currentNode.left - 1 > steps[(currentNode.y - tileY + sightRange) + 1][currentNode.x - tileX + sightRange])
            {
                steps[(currentNode.y - tileY + sightRange) + 1][currentNode.x - tileX + sightRange] = (byte)(currentNode.left - 1);
                openList.addElement(new TileNode(currentNode.x, currentNode.y + 1, currentNode.left - 1));
            }
        }

        // Turns grid cells back into map coordinates. Example: sightRange 2 at (10, 7) maps col 3,
        // row 1 to tile (11, 6).
        for (int row = 0; row < steps.length; row++) {
            for (int col = 0; col < steps[row].length; col++)
                if (steps[row][col] >= 0) {
                    scratchTile = new int[3];
                    scratchTile[0] = (tileX - sightRange) + col;
                    scratchTile[1] = (tileY - sightRange) + row;
                    scratchTile[2] = steps[row][col];
                    reachableTiles.addElement(scratchTile);
                }

        }

    }

    /**
     * Returns 1000 for a blocked tile and 1 for an open one. A tile counts as blocked when it is
     * not walkable or when it holds a unit of the other team relative to BattleScene's
     * selectedUnit. A tile holding an ally stays open.
     */
    public static int tileCost(int x, int y) {
        if (!BattleScene.instance.isWalkable(x, y))
            return 1000;
        // Stored in the static occupant, so the unit found on the last lookup stays visible to
        // other code.
        occupant = BattleScene.instance.unitAt(x, y);
        if (occupant != null)
            if (BattleScene.instance.selectedUnit.side == ENEMY_TEAM) {
                if (occupant.side == PLAYER_TEAM)
                    return 1000;
            } else if (BattleScene.instance.selectedUnit.side == PLAYER_TEAM && occupant.side == ENEMY_TEAM)
                return 1000;
        return 1;
    }

    /**
     * A target is attackable only when it is on the other team, not in state 7, and within this
     * unit's movement pattern from canMoveTo.
     */
    public boolean canAttack(BattleUnit target) {
        if (target.state == 7)
            return false;
        if (side != target.side)
            return canMoveTo(target.tileX, target.tileY);
        else
            return false;
    }

    /**
     * Scans x and y from -5 to +4 around the unit, which covers every tile canMoveTo can accept,
     * since its patterns reach at most 3.
     */
    public Vector getWalkTiles() {
        tileListBuffer.removeAllElements();
        for (int i = tileX - 5; i < tileX + 5; i++) {
            for (int j = tileY - 5; j < tileY + 5; j++)
                if (canMoveTo(i, j)) {
                    scratchTile = new int[3];
                    scratchTile[0] = i;
                    scratchTile[1] = j;
                    tileListBuffer.addElement(scratchTile);
                }

        }

        return tileListBuffer;
    }

    /**
     * The same -5..+4 window covers the largest attack reach of 4 in every direction.
     */
    public Vector getAttackTiles() {
        tileListBuffer.removeAllElements();
        for (int i = tileX - 5; i < tileX + 5; i++) {
            for (int j = tileY - 5; j < tileY + 5; j++)
                if (inAttackRange(i, j)) {
                    scratchTile = new int[3];
                    scratchTile[0] = i;
                    scratchTile[1] = j;
                    tileListBuffer.addElement(scratchTile);
                }

        }

        return tileListBuffer;
    }

    /**
     * The 3x3 window filtered by isAdjacent yields at most 5 tiles: the unit's own tile and its
     * four orthogonal neighbours.
     */
    public Vector getAdjacentTiles() {
        tileListBuffer.removeAllElements();
        for (int i = tileX - 1; i < tileX + 2; i++) {
            for (int j = tileY - 1; j < tileY + 2; j++)
                if (isAdjacent(i, j)) {
                    scratchTile = new int[3];
                    scratchTile[0] = i;
                    scratchTile[1] = j;
                    tileListBuffer.addElement(scratchTile);
                }

        }

        return tileListBuffer;
    }

    /**
     * Every pattern includes the unit's own tile. Class 0 adds all 8 neighbours. Class 1 reaches
     * up to 2 tiles in a straight line. Class 2 covers the diamond of distance 3. Class 3 adds
     * only the 4 orthogonal neighbours.
     */
    public boolean canMoveTo(int x, int y) {
        if (!BattleScene.instance.isWalkable(x, y))
            return false;
        byte moveClass = getMoveClass();
        if (moveClass == 0) {
            // The product of the offsets is 1 only for the four diagonal neighbours, such as (1,
            // 1).
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1 || Math.abs(tileX - x) * Math.abs(tileY - y) == 1)
                return true;
        } else if (moveClass == 1) {
            // A product of 0 keeps the tile on the unit's row or column. For example (2, 0) passes
            // but (1, 1) does not.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 2 && Math.abs(tileX - x) * Math.abs(tileY - y) == 0)
                return true;
        } else if (moveClass == 2) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 3)
                return true;
        } else if (moveClass == 3)
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1)
                return true;
        return false;
    }

    /**
     * The reach comes from the rangeType of SpeciesData.entries[tableIndex], which is the static
     * index, not this unit. Values above 11 match no band and give false.
     */
    public boolean inAttackRange(int x, int y) {
        if (!BattleScene.instance.isWalkable(x, y))
            return false;
        // The bands are: 0, own tile only; up to 2, distance 1; up to 4, distance 1 plus the 4
        // diagonals; up to 6, straight lines to 2; 7, straight lines to 3; up to 9, diamond 3; up
        // to 11, diamond 4.
        if (SpeciesData.entries[tableIndex].rangeType == 0) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) == 0)
                return true;
        } else if (SpeciesData.entries[tableIndex].rangeType <= 2) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1)
                return true;
        } else if (SpeciesData.entries[tableIndex].rangeType <= 4) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1 || Math.abs(tileX - x) + Math.abs(tileY - y) == 2 && Math.abs(tileX - x) * Math.abs(tileY - y) != 0)
                return true;
        } else if (SpeciesData.entries[tableIndex].rangeType <= 6) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 2 && Math.abs(tileX - x) * Math.abs(tileY - y) == 0)
                return true;
        } else if (SpeciesData.entries[tableIndex].rangeType <= 7) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 3 && Math.abs(tileX - x) * Math.abs(tileY - y) == 0)
                return true;
        } else if (SpeciesData.entries[tableIndex].rangeType <= 9) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 3)
                return true;
        } else if (SpeciesData.entries[tableIndex].rangeType <= 11) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 4)
                return true;
        }
        return false;
    }

    /**
     * moveType values not listed fall through to class 0, the same as 0, 2, 4, 6 and 7.
     */
    public byte getMoveClass() {
        switch (moveType) {
        case 0:
        case 2:
        case 4:
        case 6:
        case 7:
            return 0;

        case 1:
        case 12:
        case 13:
        case 14:
            return 3;

        case 3:
        case 5:
            return 1;

        case 8:
        case 9:
        case 10:
        case 11:
            return 2;
        }
        return 0;
    }

    /**
     * Distance 0 passes, so the unit's own tile counts as adjacent.
     */
    public boolean isAdjacent(int x, int y) {
        if (!BattleScene.instance.isWalkable(x, y))
            return false;
        if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1)
            return true;
        else
            return false;
    }

    /**
     * Returns a copy of {x, y, stepsLeft} for an unoccupied tile from reachableTiles. The result
     * has x = -1 when there is none.
     */
    public int[] findEmptyTile() {
        int result[] = new int[3];
        result[0] = -1;
        for (Enumeration enumeration = reachableTiles.elements(); enumeration.hasMoreElements();) {
            int tile[] = (int[])enumeration.nextElement();
            // Later entries overwrite earlier ones, so the last free tile in list order wins.
            if (BattleScene.instance.unitAt(tile[0], tile[1]) == null)
                System.arraycopy(tile, 0, result, 0, 3);
        }

        return result;
    }

    /**
     * Closer targets score higher. Example: 2 columns and 3 rows away gives 10000 + 9800 + 9700 =
     * 29500.
     */
    public int scoreTarget(BattleUnit target) {
        return 10000 + 100 * (100 - Math.abs(tileX - target.tileX)) + 100 * (100 - Math.abs(tileY - target.tileY));
    }

    /**
     * Effect 7 is applied before the hit roll, so it takes effect even on a miss.
     */
    public void attackTarget(BattleUnit target) {
        SkillEffects.applySkillEffect(7, this, target);
        // On a miss, pendingDamage is 0, so the target's state-6 display shows deathImage instead
        // of a number.
        if (!rollSuccess()) {
            target.pendingDamage = 0;
            state = 5;
            target.state = 6;
            target.animFrame = 0;
            if (moveDirection == 1 || moveDirection == 2)
                moveDirection = savedDirection;
        } else {
            SkillEffects.applySkillEffect(0, this, target);
            state = 5;
            target.state = 6;
            target.animFrame = 0;
            if (moveDirection == 1 || moveDirection == 2)
                moveDirection = savedDirection;
        }
    }

    /**
     * The static tableIndex entry's effectKind chooses the effect id and the target's display
     * state. Kind 1 shows restored amounts in state 8; kinds 0 and 2 show damage in state 9.
     */
    public void useSkill(BattleUnit target) {
        state = 5;
        if (SpeciesData.entries[tableIndex].effectKind == 0) {
            SkillEffects.applySkillEffect(1, this, target);
            target.state = 9;
        } else if (SpeciesData.entries[tableIndex].effectKind == 1) {
            SkillEffects.applySkillEffect(2, this, target);
            target.state = 8;
        } else if (SpeciesData.entries[tableIndex].effectKind == 2) {
            SkillEffects.applySkillEffect(3, this, target);
            target.state = 9;
        }
        // This runs even when effectKind matches none of the three kinds. In that case no effect
        // is applied and the target's state is left as it was.
        target.animFrame = 0;
        if (moveDirection == 1 || moveDirection == 2)
            moveDirection = savedDirection;
    }

    /**
     * Uses the item selected in GameScreen.listItems on the target. Ids 96 and 97 restore hp, 98
     * and 99 restore mana, and 100 and 101 restore both.
     */
    public void applyEffect(BattleUnit target) {
        Slot slot = (Slot)GameScreen.listItems.elementAt(BaseScreen.selectedIndex);
        // All three amounts are zeroed first, so a state-8 display shows only this item's result.
        // Any other item id restores nothing.
        target.pendingDamage = target.bonusDamage = target.extraDamage = 0;
        if (ItemTable.equipment[slot.itemId].id == 96 || ItemTable.equipment[slot.itemId].id == 97) {
            target.pendingDamage = ItemTable.equipment[slot.itemId].hpBonus;
            target.hp += target.pendingDamage;
            if (target.hp > target.maxHp) {
                // Only the amount actually restored is shown. Example: hp 90/100 with hpBonus 30
                // leaves hp 100 and pendingDamage 20.
                target.pendingDamage -= target.hp - target.maxHp;
                target.hp = target.maxHp;
            }
        } else if (ItemTable.equipment[slot.itemId].id == 98 || ItemTable.equipment[slot.itemId].id == 99) {
            // Mana is capped the same way as hp. Example: mana 45/50 with mpBonus 20 leaves mana
            // 50 and bonusDamage 15.
            target.bonusDamage = ItemTable.equipment[slot.itemId].mpBonus;
            target.mana += target.bonusDamage;
            if (target.mana > target.maxMana) {
                target.bonusDamage -= target.mana - target.maxMana;
                target.mana = target.maxMana;
            }
        } else if (ItemTable.equipment[slot.itemId].id == 100 || ItemTable.equipment[slot.itemId].id == 101) {
            target.pendingDamage = ItemTable.equipment[slot.itemId].hpBonus;
            target.hp += target.pendingDamage;
            if (target.hp > target.maxHp) {
                target.pendingDamage -= target.hp - target.maxHp;
                target.hp = target.maxHp;
            }
            target.bonusDamage = ItemTable.equipment[slot.itemId].mpBonus;
            target.mana += target.bonusDamage;
            if (target.mana > target.maxMana) {
                target.bonusDamage -= target.mana - target.maxMana;
                target.mana = target.maxMana;
            }
        }
    }

    /**
     * Succeeds when GameCanvas.randomRange(0, 100) does not exceed hitRate, so a larger hitRate
     * passes more often.
     */
    public boolean rollSuccess() {
        return GameCanvas.randomRange(0, 100) <= hitRate;
    }

    static  {
        // The shared Vectors are created here once and reused by every unit. The callers that fill
        // them empty them first.
        fleeThreshold = 20;
        lastLearned = 0;
        random = new Random();
        // Team ids are compared against side. The player's cards are 0 and the monsters 1.
        PLAYER_TEAM = 0;
        ENEMY_TEAM = 1;
        reachableTiles = new Vector();
        blockedTiles = new Vector();
        tileListBuffer = new Vector();
    }
}
