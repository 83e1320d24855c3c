/*
 * Runs the title and menu screens. Both onKeyPress and paintScreen switch on the inherited state
 * value, so each state pairs one key handler with one draw routine, and handlers move between
 * screens by setting state and cursor. loadLogo starts the splash in state 0. After it,
 * setState(0) on canvas.gameMenu opens the sound prompt in state 9. Answering it leads to the
 * flashing title in state 10, and any key from there opens the main menu in state 3, which
 * branches to load slots, the sound switch, about and help and back again. Save-slot summaries
 * live in static arrays filled from a record store, and loading a slot rebuilds party Card objects
 * from a resource file plus equipment bonuses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Title/menu screen; state selects which handler and draw routine run: 0 logo splash, 3 main menu,
 * 4 about page, 5 load slots, 6 help, 7 sound switch, 9 sound prompt, 10 title with flashing
 * banner.
 */
public class GameMenu extends BaseScreen {
    /**
     * Selected row of the list on screen. It wraps at the row count of the current state: 6 in the
     * main menu, 3 for the load slots and 2 for the sound screens.
     */
    public byte cursor = 0;
    public int frameCount = 0;
    /**
     * setState sets this to 1.
     */
    public byte pendingAction = -1;
    public Image background;
    public Image menuFrame;
    public Image bannerImage;
    public Image panelImage;
    public Image titleImage;
    public Image spriteSheet;
    public Image arrowImage;
    public Image extraImage;
    /**
     * Top of the main menu list. Each row is 19 pixels lower, so the arrows for row n sit at row1Y
     * + 1 + n * 19.
     */
    int row1Y = 174;
    int row2Y = 214;
    int bannerY = 228;
    Image logo = null;
    /**
     * Holds one 52-byte character record, filled by readGeneralData and parsed by loadPlayer.
     */
    byte[] recordBuffer;
    public static int saveVersion = 1;
    /**
     * Status byte per save slot, indexed 0 to 2. loadSaveData resets it to -1 before reading, and
     * -1 means the slot is empty.
     */
    static byte[] slotStatus = new byte[3];
    static long[] slotTimes = new long[3];
    static byte[] slotFlags = new byte[3];
    /**
     * Per-slot score derived from bytes 1 to 4 of a non-empty slot record. loadSaveData does not
     * reset it, so an empty slot keeps its previous value.
     */
    public static int[] slotScores = new int[3];
    /**
     * Shared by the splash, which counts to 50, and the title intro, which counts to 18. loadLogo
     * and setState both reset it to 0, so the intro replays after each reset.
     */
    int frameTimer;
    byte phase, focus, dirty;
    /**
     * Set for each non-empty slot in index order, so after loading it holds the time of the
     * highest-numbered non-empty slot, not the latest one.
     */
    static long lastSaveTime;
    public byte entryMode;

    public GameMenu() {
        // -1 matches no case in either switch, so nothing is drawn or handled until loadLogo or
        // setState picks a screen.
        state = -1;
        items = new Vector();
        phase = 0;
        loadSaveData();
        kind = 1;
    }

    /**
     * States 0, 1, 2 and 8 ignore keys, so the logo splash cannot be skipped.
     */
    public void onKeyPress(int keyCode) {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 8:
            default:
                break;
            case 3:
                handleMenuKey(keyCode);
                break;
            case 4:
                handleAboutKey(keyCode);
                break;
            case 5:
                handleLoadKey(keyCode);
                break;
            case 6:
                handleHelpKey(keyCode);
                break;
            case 7:
                handleSoundSwitchKey(keyCode);
                break;
            case 9:
                handleSoundPromptKey(keyCode);
                break;
            case 10:
                handleBannerKey(keyCode);
        }

    }

    /**
     * frameCount advances on every call whatever the state. dirty is cleared after drawing.
     */
    public void paintScreen() {
        ++this.frameCount;

        switch (state) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.logo, (240 - this.logo.getWidth()) / 2, (320 - this.logo.getHeight()) / 2, 0);
                // The splash holds for 50 rendered frames before handing off to gameMenu.
                if (++frameTimer == 50) {
                    frameTimer = 0;
                    // Moves canvas.gameMenu into the sound prompt (state 9) with cursor 0 before
                    // the transition to it begins.
                    canvas.gameMenu.setState((byte) 0);
                    canvas.imageLoader.startTransition(this, canvas.gameMenu);
                }
                break;
            case 3:
                this.drawTitleIntro();
                // Draws six menu rows starting at x 60 and y row1Y, 120 pixels wide, with the
                // cursor row highlighted.
                this.paintMenu(this.menuFrame, 6, this.cursor, 60, this.row1Y, 120, 0);
                // The arrow offset is a triangle wave. frameNumber / 3 % 5 runs 0 to 4, the inner
                // abs turns that into 2,1,0,1,2, and the outer one into 0,1,2,1,0. For example,
                // frameNumber 6 gives 2, then 0, then 2, so the left half is drawn at x 32.
                this.drawImageClipped(this.arrowImage, 34 - Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2), this.row1Y + 1 + this.cursor * 19, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, 0);
                // The right half of the arrow image moves outward by the same offset, to 171 in
                // the example above, so both arrows pulse symmetrically every 15 frames.
                this.drawImageClipped(this.arrowImage, 169 + Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2), this.row1Y + 1 + this.cursor * 19, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), this.arrowImage.getWidth() / 2, 0);
                this.drawBarByType(1, 1);
                break;
            case 4:
                this.drawAbout();
                break;
            case 5:
                this.drawTitleIntro();
                this.drawSaveSlots(this.cursor);
                this.drawImageEdges(uiImages[39], 10, 305, 220, 12);
                break;
            case 6:
                this.drawHelp();
                break;
            case 7:
                this.drawTitleIntro();
                // The sound switch reuses the same layout with two rows at row2Y.
                this.paintMenu(uiImages[70], 2, this.cursor, 60, this.row2Y, 120, 0);
                this.drawImageClipped(this.arrowImage, 34 - Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2), this.row2Y + 1 + this.cursor * 19, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, 0);
                this.drawImageClipped(this.arrowImage, 169 + Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2), this.row2Y + 1 + this.cursor * 19, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), this.arrowImage.getWidth() / 2, 0);
                this.drawMessageBar(1, 0, true);
                break;
            case 9:
                this.drawSoundPrompt();
                this.drawMessageBar(1, 0, true);
                break;
            case 10:
                this.drawTitleWithBanner();
                break;
            default:
                break;
        }

        dirty = 0;
    }

    public void onKeyRelease(int keyCode) {
    }

    public void attach(GameCanvas host) {
        // attach must run before any painting, since graphics is taken from the host here.
        canvas = host;
        graphics = host.graphics;
    }

    public void onEnter() {
        // Drops every image reference, including the shared uiImages 17 and 18. handleLoadKey
        // reloads those two only when it goes to gameScreen.
        canvas.clearImageCache();
        this.background = null;
        this.menuFrame = null;
        this.bannerImage = null;
        this.panelImage = null;
        this.titleImage = null;
        this.spriteSheet = null;
        this.arrowImage = null;
        this.extraImage = null;
        uiImages[17] = null;
        uiImages[18] = null;
    }

    /**
     * Entered after the logo to show the sound prompt; pendingAction 1 and state 9 route keys to
     * handleSoundPromptKey, with the cursor starting on the given slot.
     */
    public void setState(byte initialCursor) {
        this.pendingAction = 1;
        items.removeAllElements();
        // The splash is finished once the prompt is shown, so the logo image is released.
        this.logo = null;
        frameTimer = 0;
        this.cursor = initialCursor;
        state = 9;
    }

    public void loadLogo() {
        try {
            // If the image cannot be read, the error is only printed, logo stays null and state 0
            // is still entered.
            this.logo = Image.createImage("/logo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        frameTimer = 0;
        state = 0;
    }

    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                // Each submenu later returns to state 3 with the cursor on its own row (1 load, 2
                // sound, 3 about, 4 help), so the highlight stays on the entry just left.
                switch (this.cursor) {
                    case 0:
                        this.stopAllSounds();
                        focus = 0;
                        // A new game discards any inventory and party left from an earlier session
                        // before switching to gameScreen.
                        GameScreen.inventory = null;
                        GameScreen.cards = null;
                        canvas.imageLoader.switchTo(this, canvas.gameScreen, (byte) 1);
                        return;
                    case 1:
                        // Slot summaries are re-read so the slot screen reflects the record store
                        // as it is now.
                        loadSaveData();
                        this.cursor = 0;
                        state = 5;
                        return;
                    case 2:
                        this.cursor = 0;
                        state = 7;
                        return;
                    case 3:
                        state = 4;
                        return;
                    case 4:
                        state = 6;
                        return;
                    case 5:
                        // The menu only raises the flag here; the exit itself is left to the
                        // canvas.
                        canvas.exitRequested = true;
                        return;
                    default:
                        return;
                }
            case -2:
                // -2 steps to the next row and -1 to the previous one, wrapping between 0 and 5.
                ++this.cursor;
                if (this.cursor >= 6) {
                    this.cursor = 0;
                }
                break;
            case -1:
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 5;
                }
        }

    }

    private void handleLoadKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.cursor = 1;
                state = 3;
                break;
            case -6:
            case -5:
                // Re-reads the summaries so the empty check below uses stored data, not values
                // from when the screen opened.
                loadSaveData();
                // Status -1 marks an empty slot, so selecting one does nothing.
                if (slotStatus[this.cursor] > -1) {
                    // loadGame appends to the inventory, so the old one is dropped first.
                    GameScreen.inventory = null;
                    this.onEnter();
                    this.loadGame(this.cursor);
                    focus = 0;
                    // After loadGame, a saveSlot of 1 resumes in battleScene on a 20 by 27 map at
                    // stage 48 with track 3. Any other value resumes in gameScreen with track 2.
                    if (GameScreen.saveSlot == 1) {
                        canvas.imageLoader.switchTo(this, canvas.battleScene, (byte) 3);
                        BattleScene.mapWidth = 20;
                        BattleScene.mapHeight = 27;
                        canvas.battleScene.setStage(48);
                        currentBgm = 3;
                    } else {
                        uiImages[17] = this.loadImage("/normalUI2/17.png");
                        uiImages[18] = this.loadImage("/normalUI2/18.png");
                        canvas.imageLoader.switchTo(this, canvas.gameScreen, (byte) -1);
                        currentBgm = 2;
                    }

                    this.playSound(currentBgm);
                }
                break;
            case -2:
                ++this.cursor;
                this.cursor = (byte) (this.cursor % 3);
                break;
            case -1:
                // Adding 2 modulo 3 steps back one row without going negative, for example 0
                // becomes 2 and 2 becomes 1.
                this.cursor += 2;
                this.cursor = (byte) (this.cursor % 3);
        }

    }

    private void handleSoundSwitchKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.cursor = 2;
                state = 3;
                break;
            case -6:
            case -5:
                // Cursor 0 is the sound-on row and 1 is the sound-off row.
                if (this.cursor == 0) {
                    // soundEnabled guards against restarting track 0 if the prompt is answered
                    // again.
                    if (!soundEnabled) {
                        soundEnabled = true;
                        currentBgm = 0;
                        this.playSound(currentBgm);
                    }
                } else {
                    soundEnabled = false;
                    this.stopAllSounds();
                }

                // Any confirm returns to the main menu with the cursor on row 2, the sound entry.
                this.cursor = 2;
                state = 3;
                break;
            case -2:
            case -1:
                // With only two rows, both direction keys simply toggle between 0 and 1.
                ++this.cursor;
                this.cursor = (byte) (this.cursor % 2);
        }

    }

    private void handleAboutKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // Only these three codes leave the about page; the empty default ignores every
                // other key.
                this.cursor = 3;
                state = 3;
            default:
        }
    }

    private void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                this.cursor = 4;
                state = 3;
            default:
        }
    }

    /**
     * Left soft key confirms only when the cursor is 0. Either choice leaves state 10 and switches
     * to gameMenu screen 10, but the right soft key only closes the prompt.
     */
    private void handleSoundPromptKey(int keyCode) {
        switch (keyCode) {
            // The right soft key turns sound off and sets state 10 directly, without the screen
            // transition used by the left soft key. Code -5 is ignored here.
            case -7:
                soundEnabled = false;
                this.stopAllSounds();
                // Cursor 1 carries over because handleBannerKey does not change it, so the main
                // menu opens on row 1.
                this.cursor = 1;
                state = 10;
                break;
            case -6:
                if (this.cursor == 0) {
                    soundEnabled = true;
                    currentBgm = 0;
                    this.playSound(currentBgm);
                    this.cursor = 1;
                    state = 10;
                } else {
                    soundEnabled = false;
                    this.stopAllSounds();
                    this.cursor = 1;
                    state = 10;
                }

                // Both branches above have already set state 10 before this transition to
                // canvas.gameMenu with screen 10 starts.
                canvas.imageLoader.switchTo(this, canvas.gameMenu, (byte) 10);
                break;
            case -2:
            case -1:
                this.cursor = (byte) ((this.cursor + 1) % 2);
        }

    }

    private void handleBannerKey(int keyCode) {
        // Any key press leaves the title banner for the main menu, keeping whatever cursor was set
        // before.
        state = 3;
    }

    public static void loadSaveData() {
        RecordStore store = null;
        DataInputStream data = null;

        int i;
        // Only status and flags are reset here. Times and scores keep their old values for slots
        // that turn out empty.
        for(i = 0; i < slotStatus.length; ++i) {
            slotStatus[i] = -1;
        }

        for(i = 0; i < slotFlags.length; ++i) {
            slotFlags[i] = -1;
        }

        try {
            // The second argument creates the store if it does not exist.
            store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
            // Records 1 to 3 hold the slots and record 4 holds the version, so a store without
            // records gets this layout before any read.
            if (store.getNumRecords() == 0) {
                // Fresh store: three empty slot records followed by a version record
                for(i = 0; i < 3; ++i) {
                    byte[] emptySlot = new byte[]{-1};
                    store.addRecord(emptySlot, 0, emptySlot.length);
                }

                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(buf);
                dos.writeInt(1);
                byte[] versionData = buf.toByteArray();
                buf.close();
                dos.close();
                store.addRecord(versionData, 0, versionData.length);
                store.closeRecordStore();
                // A new store has only empty slots, so reading is skipped and every status stays
                // -1.
                return;
            }
        } catch (Exception e) {
            // If the store cannot be opened, every slot reads as empty.
            return;
        }

        try {
            for(i = 0; i < 3; ++i) {
                // Record ids start at 1, so slot i is record i + 1.
                byte[] record = store.getRecord(i + 1);
                slotStatus[i] = record[0];
                // A one-byte record holds only the status. A longer one continues with an 8-byte
                // time and a flag byte.
                if (record.length != 1) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    data = new DataInputStream(bais);
                    data.skipBytes(1);
                    lastSaveTime = slotTimes[i] = data.readLong();
                    slotFlags[i] = data.readByte();
                    data.close();
                }

                if (record.length != 1) {
                    // Bytes 1-4 form a big-endian int less one; the lower three bytes are masked, so
                    // only record[1] carries the sign. Example: 00 00 00 0B gives 11 - 1 = 10.
                    slotScores[i] = (record[1] << 24 | (record[2] & 255) << 16 | (record[3] & 255) << 8 | record[4] & 255) - 1;
                }
            }

            // If record 4 is missing, the catch below runs after all three slots have been read,
            // so their values stay.
            byte[] recordLast = store.getRecord(4);
            store.closeRecordStore();
        } catch (Exception e) {
            // A failure partway through keeps the slots already read. Status and flags of the
            // slots after it stay -1.
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            return;
        }
    }

    private void drawTitleIntro() {
        int baseY = 0;
        int spriteY = 132;
        int logoY = 0;
        int targetY = 65;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        // Frames 0 to 9 slide the title down from above the screen. The y value is -h + t * (h +
        // 65) / 10, so t = 10 lands exactly at 65. With h = 50, t = 1 gives -50 + 11 = -39.
        if (frameTimer < 10) {
            ++frameTimer;
            graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, -this.titleImage.getHeight() + frameTimer * (this.titleImage.getHeight() + targetY + logoY) / 10, 0);
        } else if (frameTimer < 13) {
            int[] bounce = new int[]{-3, 3, -3, 3};
            // Only frames 10 to 12 use this table, so the title shakes -3, +3, -3 around y 65.
            graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, targetY + logoY + bounce[frameTimer - 10], 0);
            ++frameTimer;
        } else if (frameTimer < 18) {
            // Frames 13 to 17 slide the sprite in from the right edge toward rest = 140 - width /
            // 2. With width 60, rest is 110, t = 13 gives 240 - 26 = 214 and t = 17 gives 110.
            int offsetX = 240 - (frameTimer - 12) * (240 - (120 - this.spriteSheet.getWidth() / 2 + 20)) / 5;
            // The sheet stacks three frames, each one third of its height; frameNumber / 5 % 3
            // picks the frame, changing every 5 frames.
            drawImageClipped(this.spriteSheet, offsetX, spriteY, this.spriteSheet.getWidth(), this.spriteSheet.getHeight() / 3, 0, canvas.frameNumber / 5 % 3 * (this.spriteSheet.getHeight() / 3));
            // Restores the full-screen clip so the title drawn over the sprite is not cut off.
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, targetY + logoY, 0);
            ++frameTimer;
        } else {
            // Once frameTimer reaches 18 it stops counting, and the sprite and title stay at rest.
            // States 3, 5 and 7 share this, so the intro does not replay between them.
            drawImageClipped(this.spriteSheet, 120 - this.spriteSheet.getWidth() / 2 + 20, spriteY, this.spriteSheet.getWidth(), this.spriteSheet.getHeight() / 3, 0, canvas.frameNumber / 5 % 3 * (this.spriteSheet.getHeight() / 3));
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, targetY + logoY, 0);
        }

    }

    private void drawSoundPrompt() {
        // Clears the whole screen to black, then shows the two-row sound choice at y 141 with
        // arrows 1 pixel lower.
        this.drawRectColor(true, 0, 0, 0, 240, 320);
        this.paintMenu(uiImages[70], 2, this.cursor, 60, 141, 120, 0);
        this.drawImageClipped(this.arrowImage, 34 - Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2), 142 + this.cursor * 19, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, 0);
        this.drawImageClipped(this.arrowImage, 169 + Math.abs(Math.abs(2 - canvas.frameNumber / 3 % 5) - 2), 142 + this.cursor * 19, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), this.arrowImage.getWidth() / 2, 0);
    }

    private void drawTitleWithBanner() {
        this.drawTitleIntro();
        // The banner appears only once the title has stopped sliding. frameNumber / 3 % 6 below 3
        // shows it for 9 frames, then hides it for 9.
        if (frameTimer >= 13) {
            int flashPhase = canvas.frameNumber / 3 % 6;
            if (flashPhase < 3) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.bannerImage, 79, this.bannerY, 0);
            }
        }

    }

    private void drawAbout() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        int pColor = -1625150135;
        // 900 ints form a 30 by 30 tile of one colour, which drawButton spreads over a region 3
        // pixels larger than the screen on every side.
        int[] patBuf = new int[900];
        int[] pixels = fillArray(patBuf, pColor);
        drawButton(pixels, 273993, 30, 30, -3, -3, 246, 326);
        graphics.setColor(16777215);
        graphics.setFont(ItemTable.font);

        for(int i = 0; i < ItemTable.aboutLines.length; ++i) {
            // The block of n lines is n * (lineHeight + 1) tall and centred vertically. For
            // example, 10 lines of height 15 start at y 80 and step by 16.
            graphics.drawString(ItemTable.aboutLines[i], 4, (320 - ItemTable.aboutLines.length * (ItemTable.lineHeight + 1)) / 2 + i * (ItemTable.lineHeight + 1), 0);
        }

    }

    private void drawHelp() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        int pColor = -1625150135;
        int[] patBuf = new int[900];
        int[] pixels = fillArray(patBuf, pColor);
        drawButton(pixels, 273993, 30, 30, -3, -3, 246, 326);
        graphics.setFont(ItemTable.font);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);

        for(int i = 0; i < ItemTable.helpLines.length; ++i) {
            // Anchor 17 is HCENTER plus TOP, so each line is centred on x 120 and the block is
            // centred vertically by lineSpacing.
            graphics.drawString(ItemTable.helpLines[i], 120, (320 - ItemTable.lineSpacing * ItemTable.helpLines.length) / 2 + ItemTable.lineSpacing * i, 17);
        }

    }

    public void loadPlayer(int slotId) {
        // slotId selects both the record in general.bin and the id given to the new card.
        this.readGeneralData(slotId);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.recordBuffer));
        if (GameScreen.cards == null) {
            GameScreen.cards = new Vector();
        }

        // The reads below consume exactly 52 bytes: 9 bytes, 10 shorts, 15 skill and count bytes,
        // and 4 equipment shorts. A change to the order or widths must match the file.
        Card card = new Card();

        try {
            card.id = (byte) slotId;
            card.kind = dis.readByte();
            card.rank = dis.readByte();
            card.move = dis.readByte();
            card.range = dis.readByte();
            card.element = dis.readByte();
            card.weaponType = dis.readByte();
            card.armorType = dis.readByte();
            card.accessoryType = dis.readByte();
            card.level = dis.readByte();
            card.hp = dis.readShort();
            card.mp = dis.readShort();
            card.sp = dis.readShort();
            card.exp = dis.readShort();
            // The stored exp value is read to keep the stream aligned but is then discarded.
            card.exp = 0;
            card.attack = dis.readShort();
            card.defense = dis.readShort();
            card.magic = dis.readShort();
            card.resist = dis.readShort();
            card.agility = dis.readShort();
            card.hit = dis.readShort();
            card.skill0 = dis.readByte();
            card.skill1 = dis.readByte();
            card.skill2 = dis.readByte();
            card.skill3 = dis.readByte();
            card.skill4 = dis.readByte();
            card.skill5 = dis.readByte();
            card.skill6 = dis.readByte();
            card.skill7 = dis.readByte();
            card.skill8 = dis.readByte();
            card.skill9 = dis.readByte();
            card.skill10 = dis.readByte();
            card.skill11 = dis.readByte();
            card.skill12 = dis.readByte();
            card.skill13 = dis.readByte();
            card.skillCount = dis.readByte();
            card.weaponId = dis.readShort();
            card.armorId = dis.readShort();
            card.accessoryId = dis.readShort();
            card.ornamentId = dis.readShort();
            // The card is added only if every read succeeds; an IOException leaves the cards
            // Vector unchanged.
            GameScreen.cards.addElement(card);
            // card.id is the index passed to applyItemBonus, which takes it as the Vector
            // position, so this only works when cards are added in slot order from 0.
            this.applyItemBonus(card.id, card.weaponId);
            this.applyItemBonus(card.id, card.armorId);
            this.applyItemBonus(card.id, card.accessoryId);
            this.applyItemBonus(card.id, card.ornamentId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative item id means an empty equipment slot. Ids 0-51 also overwrite element and may set
     * skill10 and skill12. Every id then adds its positive bonuses to the card's matching stats.
     */
    public void applyItemBonus(int index, int itemId) {
        if (itemId < 0) {
            return;
        }

        if (itemId >= 0 && itemId <= 51) {
            ((Card) GameScreen.cards.elementAt(index)).element = ItemTable.equipment[itemId].element;
            if (ItemTable.equipment[itemId].skill > 0) {
                ((Card) GameScreen.cards.elementAt(index)).skill10 = ItemTable.equipment[itemId].skill;
            }

            if (ItemTable.equipment[itemId].secondSkill > 0) {
                ((Card) GameScreen.cards.elementAt(index)).skill12 = ItemTable.equipment[itemId].secondSkill;
            }
        }

        if (ItemTable.equipment[itemId].hpBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).hp += ItemTable.equipment[itemId].hpBonus;
        }

        if (ItemTable.equipment[itemId].mpBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).mp += ItemTable.equipment[itemId].mpBonus;
        }

        if (ItemTable.equipment[itemId].spBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).sp += ItemTable.equipment[itemId].spBonus;
        }

        if (ItemTable.equipment[itemId].attackBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).attack += ItemTable.equipment[itemId].attackBonus;
        }

        if (ItemTable.equipment[itemId].defenseBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).defense += ItemTable.equipment[itemId].defenseBonus;
        }

        if (ItemTable.equipment[itemId].magicBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).magic += ItemTable.equipment[itemId].magicBonus;
        }

        if (ItemTable.equipment[itemId].resistBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).resist += ItemTable.equipment[itemId].resistBonus;
        }

        if (ItemTable.equipment[itemId].agilityBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).agility += ItemTable.equipment[itemId].agilityBonus;
        }

        if (ItemTable.equipment[itemId].hitBonus > 0) {
            ((Card) GameScreen.cards.elementAt(index)).hit += ItemTable.equipment[itemId].hitBonus;
        }

    }

    public void readGeneralData(int index) {
        // The resource is opened again on every call and read from the start.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/general.bin"));

        try {
            // One header byte, then fixed 52-byte records
            dis.readByte();
            // Record n starts after the header byte plus n * 52 bytes; for example, index 2 skips
            // 104 bytes.
            dis.skipBytes(index * 52);
            // A fresh buffer on each call means a short read leaves the remaining bytes at zero.
            this.recordBuffer = new byte[52];
            dis.readFully(this.recordBuffer, 0, this.recordBuffer.length);
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Starting stock for a new game: item counts given to gameScreen plus the starting gold.
     */
    public void setInitialState() {
        canvas.gameScreen.addItems((short) 96, 3);
        canvas.gameScreen.addItems((short) 98, 2);
        canvas.gameScreen.addItems((short) 107, 1);
        // Gold is assigned, not added, so any earlier amount is replaced.
        BattleUnit.gold = 500;
    }
}
