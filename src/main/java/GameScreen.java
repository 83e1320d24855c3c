/*
 * Runs the story script and the in-game menus, driven each frame by the shared state value. In
 * state 1 paintScreen reads the current EventLoader event and hands it to a presenting state
 * (portrait dialogue, fading pages, a message, a background fade, credits or a map change), most
 * of which return to state 1 when done. Negative states form the menu tree under the main menu -1:
 * cards, equipment, item lists, shop buy and sell, sound, save and load. The menus share the
 * static listItems, currentItem, inventory and cards plus cursor, listIndex and scrollOffset;
 * inventory helpers keep Slot stacks capped at 99, and saveGame writes the party to a record
 * store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Story and menu screen: one state value picks both the key handler in onKeyPress and the
 * painter in paintScreen, so a new state needs a case in both switches.
 */
public class GameScreen extends BaseScreen {
    /**
     * Expression overlays indexed as [portrait slot][expression - 1], where the expression is the
     * tens digit of a dialogue row's code; paintBattle draws them over the portraits, and
     * releaseImages drops them.
     */
    public Image[][] expressionImages;
    /**
     * Animation strips indexed by the units digit of a row's code minus one; each strip holds
     * frames 25 pixels wide, so a strip of width 75 has 3 frames.
     */
    public Image[] digitImages;
    /**
     * Nine backgrounds indexed by bgIndex; paintBackground receives the image together with
     * bgFrame.
     */
    static Image[] bgImages = new Image[9];   // 背景图
    /**
     * Set by event kind 7 from its cgIndex, and written into the save tail when saveSlot is 0.
     */
    public static byte bgIndex;
    public static byte bgFrame;
    int dialogY = 215;
    /**
     * Example: with lineHeight 16 this is 220 / 16 = 13 characters per line, so one dialogue page
     * of two lines holds 26 characters.
     */
    static final int listLimit;      // 每行字数 (220/行高)
    static {
        listLimit = 220 / ItemTable.lineHeight;
    }
    /**
     * Centres a full line in the 240-pixel width: with lineHeight 16, 13 * 16 = 208, so textX =
     * (240 - 208) / 2 = 16.
     */
    static final int textX = (240 - listLimit * ItemTable.lineHeight) / 2;
    /**
     * Top of the first of two dialogue lines; with lineHeight 16 this is 307 - 32 = 275, and the
     * second line is drawn 3 pixels below the next row.
     */
    static final int textY = 307 - ItemTable.lineHeight * 2;
    /**
     * Written into each save; handleSelect treats 1 as a battle save and then sets -1,
     * releaseImages rebuilds spriteCache only when it is not -1, and saveGame writes the battle
     * instead of the background when it is not 0.
     */
    public static byte saveSlot;
    public static byte menuSlot = 0;
    /**
     * Row of dialogText being presented; reset to 0 whenever a presenting state hands control back
     * to state 1.
     */
    static byte textLine = 0;                    // 对话行
    /**
     * Starts at -2 so painters spend frames counting up before drawing; it then serves as the
     * typed character count in paintBattle, the curtain frame counter, and the fade step counter
     * in paintDialog and paintScroll.
     */
    static short textPos = -2;                 // 打字位置
    /**
     * Set by paintBattle when the typed text reaches a page end or the end of the line;
     * handleTyping ignores keys while it is false.
     */
    static boolean typing;
    /**
     * In portrait dialogue each row is [code, text]; in paintMessage row[0] is the text; in
     * paintDialog and paintScroll each row is one page of lines.
     */
    static String[][] dialogText = null;
    static byte menuTab;
    /**
     * Credit lines filled by initCredits and scrolled by paintCredits.
     */
    private String[] footerLines;
    /**
     * Set by paintCredits once the last line has scrolled off; handleCredits only leaves the
     * credits when it is true.
     */
    private boolean footerDone = false;
    /**
     * Party cards; element 0 supplies the level stored in the save summary and opens the card
     * screens, so the vector must not be empty when those run.
     */
    public static Vector cards;
    public static Card currentCard;
    /**
     * Holds an item id, not a card: the item the current card has in the chosen part, or -1 when
     * the part is empty, compared against in paintItemList.
     */
    public short selectedCard;                      // 当前部位已装备的物品
    public static BattleUnit cardView;
    /**
     * Slot stacks of held items; listItems built by the filter methods shares these same Slot
     * objects, so count changes reach the inventory.
     */
    public static Vector inventory = null;          // 道具背包
    /**
     * Rows of the list state on screen; filter methods fill it with inventory Slots, loadShopItems
     * with fresh Slots of count 1.
     */
    public static Vector listItems = new Vector();  // 显示列表
    public static Enumeration itemEnum;              // 物品枚举
    /**
     * Also the scratch variable of every inventory helper, which set it to null on exit, so a
     * caller that needs it must assign it after calling them.
     */
    public static Slot currentItem;                 // 当前物品槽
    /**
     * Index of the first visible row; row r is painted at (r - scrollOffset) rows below the list
     * top.
     */
    public byte scrollOffset;                        // 列表滚动偏移
    /**
     * Units chosen in the quantity step; reset to 0 after confirming or cancelling.
     */
    public int quantity = 0;                             // 购买/出售数量
    public static MapManager mapManager;
    /**
     * Its stage, position and flag are part of the save, and stage 0 changes how event kinds 16
     * and 20 start.
     */
    public static Camera player = new Camera();
    public static byte gameMode = 0;
    public byte shopTab = 0;
    static int[] shopCounts = null;
    int shopCursor = 0;
    /**
     * Portraits are placed at 180 - baseY and menus at their base y minus (baseY - 47), so at 47
     * the menus sit at their nominal y.
     */
    int baseY = 47;                                   // 基准Y坐标
    byte leftSlot = -1;                            // 左侧人物 (-1空)
    /**
     * Portrait slot shown on the right side, -1 when empty.
     */
    byte rightSlot = -1;
    /**
     * Phase of paintBattle: 0 left portrait leaves, 1 right leaves, 2 new speaker enters left, 3
     * enters right, -1 or -2 speaker already on left or right, -3 text typing.
     */
    byte resultType = -1;
    /**
     * Frame counter for the digitImages strip; reset to 0 each time a new row starts.
     */
    byte slotFrame = 0;
    byte leftLevel;
    /**
     * Number of strings in the row last shown; above 1 means a text panel was up, so closing
     * curtain frames are played before the next portrait move.
     */
    byte rightCount;
    /**
     * Expression of the left portrait from the code's tens digit; 0 draws no overlay.
     */
    byte leftAnim = 0;
    byte rightAnim = 0;
    /**
     * Text colour for paintDialog and paintScroll, moved by the same step on each of the fade
     * frames; events 16 and 20 preset it.
     */
    public int fadeColor;
    /**
     * Outline colour passed to drawOutlinedString in paintScroll, stepped together with fadeColor.
     */
    public int fadeX;
    /**
     * Set by any key in states 3 and 9; the painter then fades the page out and clears it again.
     */
    boolean fadingOut;
    /**
     * Page of dialogText shown by paintDialog and paintScroll; reset to 0 after the last page.
     */
    int textIndex;
    Image dialogBg;                 // 动态对话背景
    public static byte displayMode = 0;
    String pendingText = null;
    /**
     * Back keys set it to their own row in the parent menu, so returning lands on the row that
     * opened the submenu.
     */
    int cursor;                                      // 菜单/列表光标
    /**
     * Visible rows in the shop and item lists; handleMenu sets it back to 12 on each key.
     */
    int rowsPerPage = 12;                            // 列表每页行数
    /**
     * -10 marks buying and -11 selling; handleQuantity, paintTrade and paintSuccess all branch on
     * it, and the quantity step returns to this state.
     */
    byte nextAction;                                 // 数量选择或提示后返回的状态
    /**
     * Main-menu row or card index to restore when a sublist closes.
     */
    int savedCursor;                                 // 打开子列表时保存的主菜单光标
    int frameTick;

    /**
     * Starts in state 0 with an empty item list; the map manager gets this screen so it can call
     * back into it.
     */
    public GameScreen() {
        items = new Vector();
        mapManager = new MapManager(this);
        state = 0;
        frameTick = 0;
    }

    /**
     * Must run before any painting, since every painter draws through the canvas graphics taken
     * here.
     */
    public void attach(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        graphics = canvas.graphics;
    }

    /**
     * Drops the current map before loading mapId, then empties the item list.
     */
    public void reset(short mapId) {
        mapManager.map = null;
        mapManager.loadMap(mapId);
        clearList(mapId);
    }

    public void clearList(short mapId) {
        items.removeAllElements();
    }

    /**
     * Frees portrait, expression and strip images and the canvas cache so another screen's images
     * fit in memory.
     */
    public void releaseImages() {
        canvas.clearImageCache();
        if (expressionImages != null) {
            for (int i1 = 0; i1 < expressionImages.length; i1++) {
                if (expressionImages[i1] != null) {
                    for (int i2 = 0; i2 < expressionImages[i1].length; i2++) {
                        if (expressionImages[i1][i2] != null) {
                            expressionImages[i1][i2] = null;
                        }
                    }
                }
            }
        }
        expressionImages = null;
        if (digitImages != null) {
            for (int i1 = 0; i1 < digitImages.length; i1++) {
                if (digitImages[i1] != null) {
                    digitImages[i1] = null;
                }
            }
        }
        digitImages = null;
        // A battle save marks saveSlot -1, and then the sprite cache is kept; otherwise it is
        // replaced by 26 empty entries.
        if (saveSlot != -1) {
            if (spriteCache != null) {
                for (int i1 = 0; i1 < spriteCache.length; i1++) {
                    spriteCache[i1] = null;
                }
            }
            spriteCache = null;
            spriteCache = new Image[26];
        }
        // Menu frame images are released too; state -2 clears them again before a battle.
        uiImages[17] = null;
        uiImages[18] = null;
    }

    /**
     * Entering the screen always starts from freed images, so states load what they need afresh.
     */
    public void onEnter() {
        releaseImages();
    }

    /**
     * States with no case here ignore keys; -9 leaves the no-equipment message on any key value,
     * including 0.
     */
    public void onKeyPress(int key) {
        switch (state) {
        case -19:
            handleTurnSelectKey(key);
            break;
        case -15:
            handleSelect(key);
            break;
        case -14:
            handleIntro(key);
            break;
        case -13:
            handleToggle(key);
            break;
        case -12:
            handleQuantity(key);
            break;
        case -11:
            handleDetailList(key);
            break;
        case -10:
            handleFilterList(key);
            break;
        case -9:
            setFrameState((byte)-4);
            break;
        case -8:
            handleSortList(key);
            break;
        case -7:
            handleTabs(key);
            break;
        case -5:
            handleCategory(key);
            break;
        case -4:
            handleCardDetail(key);
            break;
        case -3:
            handleCardList(key);
            break;
        case -1:
            handleMenu(key);
            break;
        case 2:
            handleTyping(key);
            break;
        case 3:
            handleAdvance(key);
            break;
        case 4:
            handleReturn(key);
            break;
        case 8:
            handleCredits(key);
            break;
        case 9:
            handleScroll(key);
            break;
        case 11:
            handleEndDialog(key);
            break;
        default:
            break;
        }
    }

    /**
     * Keys act on press only.
     */
    public void onKeyRelease(int key) {
    }

    /**
     * Called once per frame; states 1, 5, 6, 7 and -2 only advance logic, so they paint nothing
     * except the black fills used before a switch.
     */
    public void paintScreen() {
        System.out.println("m_i_FrameState=" + state);
        switch (state) {
        default:
            break;

        // Trade success panel; paintSuccess counts timer down and then returns to nextAction.
        case -19:
            paintSuccess();
            drawMessageBar(0, 0, true);
            break;

        case -18:
            paintNoGold();
            drawMessageBar(0, 0, false);
            break;

        case -17:
            paintBackground(bgImages[bgIndex], bgFrame);    // 背景
            paintWarning();
            break;

        // Both the save list (-14) and the load list (-15) show the three save slots with the same
        // painter.
        case -15:
        case -14:
            paintBackground(bgImages[bgIndex], bgFrame);    // 背景
            drawSaveSlots(cursor);
            drawImageEdges(uiImages[39], 10, 305, 220, 12);
            break;

        case -13:
            paintBackground(bgImages[bgIndex], bgFrame);    // 背景

            // Two-row sound menu; the arrow beside the row is offset by 1 pixel every 3 frames to
            // blink, and rows are 19 pixels apart.
            paintMenu(uiImages[70], 2, cursor, -3, 235 - (baseY - 47), 100, 0);
            drawImageClipped(uiImages[13], 11 + canvas.frameNumber / 3 % 2, 235 - (baseY - 47) + 7 + cursor * 19, 6, 6, 0, 0);

            drawImageEdges(uiImages[39], 10, 305, 220, 12);
            break;

        case -16:
            paintBackground(bgImages[bgIndex], bgFrame);    // 背景
            paintCountdown();
            break;

        case -12:
            paintTrade();
            break;

        case -5:
            paintMenuFrame(uiImages[17], 2);           // 菜单装饰
            paintCommandMenu();
            paintHint();
            break;

        case -7:
            paintBackground(bgImages[bgIndex], bgFrame);    // 背景

            paintMenu(uiImages[24], 4, cursor, -3, 197 - (baseY - 47), 100, 0);
            drawImageClipped(uiImages[13], 11 + canvas.frameNumber / 3 % 2, 197 - (baseY - 47) + 7 + cursor * 19, 6, 6, 0, 0);

            drawImageEdges(uiImages[39], 10, 305, 220, 12);
            break;

        case -11:
            paintMenuFrame(uiImages[17], 3);           // 菜单装饰
            paintCommandMenu();
            paintTitleBar();
            break;

        case -10:
            paintMenuFrame(uiImages[17], 3);           // 菜单装饰
            paintCommandMenu();
            paintTitleBar();
            break;

        case -8:
            paintMenuFrame(uiImages[17], 1);           // 菜单装饰
            paintUnit(cardView);
            paintItemList();
            break;

        case -9:
            paintNoEquip();
            drawMessageBar(0, 0, false);
            break;

        case -4:
            paintMenuFrame(uiImages[17], 1);
            paintUnit(cardView);
            drawItemList(cardView);
            break;

        case -3:
            paintMenuFrame(uiImages[17], 0);           // 菜单装饰
            paintUnit(cardView);
            drawSkillIcons(cardView);
            break;

        // Leaves for the battle scene in mode 0 with battle music, clears weather state and
        // releases the menu frame images before reloading image 5.
        case -2:
            {
                canvas.imageLoader.switchTo(this, canvas.battleScene, (byte)0);
                currentBgm = 3;
                playSound((int)currentBgm);
                cursor = 0;
                BattleScene.weatherType = 0;
                canvas.battleScene.weatherTick = 0;
                uiImages[17] = null;
                uiImages[18] = null;
                // A failed load only prints the stack trace; the switch to the battle scene has
                // already been requested.
                try {
                    uiImages[5] = Image.createImage("/normalUI2/5.png");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            break;

        case -1:
            paintBackground(bgImages[bgIndex], bgFrame);    // 背景

            paintMenu(uiImages[23], 7, cursor, -3, 140 - (baseY - 47), 100, 0);
            drawImageClipped(uiImages[13], 11 + canvas.frameNumber / 3 % 2, 140 - (baseY - 47) + 7 + cursor * 19, 6, 6, 0, 0);

            drawImageEdges(uiImages[39], 10, 305, 220, 4);
            break;

        // Event driver: reads the event at EventLoader.eventIndex, starts the state that presents
        // it, then advances the index if the event is finished.
        case 1:     // 事件处理
            timer = 0;
            // The script ran out on an earlier frame: resetScript clears it, the script number
            // eventIndex moves on and loadEvent loads the next script before the driver runs
            // again.
            if (EventLoader.eventsDone) {
                resetScript();
                eventIndex++;
                loadEvent((int)eventIndex);
                setFrameState((byte)1);
                return;
            }
            try {
                // Kinds 16 and 20 at story stage 0 move the index themselves and return before the
                // check at the end of this case, so the index can already be past the last event
                // here; the script is then done.
                if (EventLoader.eventIndex >= EventLoader.events.length) {
                    EventLoader.eventsDone = true;
                }
                // advanceEvents may finish the script, in which case nothing is presented this
                // frame and the block at the top runs next frame.
                script.advanceEvents();
                if (EventLoader.eventsDone) {
                    return;
                }
                byte eventType;
                EventEntry event;    // the record the type comes from
                // When several events run as a group of eventStep entries, the type comes from the
                // last of them: eventIndex 5 with eventStep 3 reads events[7].
                if (EventLoader.eventPending) {
                    event = EventLoader.events[EventLoader.eventIndex + EventLoader.eventStep - 1];
                } else {
                    event = EventLoader.events[EventLoader.eventIndex];
                }
                eventType = event.kind;
                switch (eventType) {
                // Portrait dialogue: a row code packs the portrait slot in code / 1000, the side
                // in the hundreds digit, the expression in the tens digit and a strip in the units
                // digit.
                case 0:     // 对话显示
                    if (dialogText != null) {
                        timer = -10;
                        rightCount = (byte)dialogText[textLine].length;
                        int code = Integer.parseInt(dialogText[textLine][0]);
                        // Side 0 gives resultType 2 (enter on the left) and side 1 gives 3 (enter
                        // on the right); for code 3120 the portrait is slot 3, entering on the
                        // right with expression 2 and no strip.
                        leftLevel = resultType = (byte)(Integer.parseInt(dialogText[textLine][0]) % 1000 / 100 + 2);
                        if (resultType == 0 && code % 100 / 10 > 0) {
                            leftAnim = (byte)(code % 100 / 10);
                        } else {
                            rightAnim = (byte)(code % 100 / 10);
                        }
                        setFrameState((byte)2);
                    }
                    break;

                // Full-screen text over an image: the image is loaded from the event's extraArg,
                // then state 9 takes over.
                case 20:
                    if (dialogText != null) {
                        dialogBg = loadImage("/dialogBg/" + event.extraArg + ".png");
                        // At story stage 0 the index is moved here and the frame is cleared black,
                        // returning before the shared advance step below.
                        if (player.stage == 0) {
                            setFrameState((byte)9);
                            fadeColor = 0;
                            fadeX = 0;
                            if (EventLoader.eventPending) {
                                EventLoader.eventIndex += EventLoader.eventStep;
                                EventLoader.eventStep = 1;
                                EventLoader.eventPending = false;
                            } else {
                                EventLoader.eventIndex++;
                            }
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.fillRect(0, 0, 240, 320);
                            return;
                        }
                        setFrameState((byte)9);
                        fadeColor = 251658240;
                    }
                    break;

                // Map change: the index is moved first so events[eventIndex - 1] is this event,
                // whose targetId names the map to load and targetValue the camera target.
                case 8:
                    {
                        if (EventLoader.eventPending) {
                            EventLoader.eventIndex += EventLoader.eventStep;
                            EventLoader.eventStep = 1;
                            EventLoader.eventPending = false;
                        } else {
                            EventLoader.eventIndex++;
                        }
                        short mapId = EventLoader.events[EventLoader.eventIndex - 1].targetValue;
                        // The sprite cache is emptied and rebuilt with 30 entries for the new map.
                        for (int i1 = 0; i1 < spriteCache.length; i1++) {
                            spriteCache[i1] = null;
                        }
                        spriteCache = null;
                        spriteCache = new Image[30];
                        reset(EventLoader.events[EventLoader.eventIndex - 1].targetId);
                        if (EventLoader.events[EventLoader.eventIndex - 1].direction < 0) {
                            player.centerCamera(mapId);
                        } else {
                            player.centerCamera(mapId);
                        }
                        // This screen is re-entered in state 7, where advanceScript returns it to
                        // the event driver.
                        canvas.imageLoader.switchTo(this, canvas.gameScreen, (byte)7);
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                        return;
                    }

                // Background change: the new background is shown through paintFade in state 11.
                case 7:           // 背景更换
                    bgIndex = (byte)event.cgIndex;
                    bgFrame = (byte)event.cgSlot;
                    // paintFade paints black only while timer is above 10, so 5 gives five frames
                    // of the new background before state 1 resumes.
                    timer = 5;
                    setFrameState((byte)11);
                    break;

                case 10:     // 文本显示
                    if (dialogText != null) {
                        setFrameState((byte)4);
                    }
                    break;

                // Credits start with timer 0, so the first line begins at the bottom edge of the
                // screen.
                case 11:     // 制作人员名单
                    initCredits();

                    timer = 0;
                    currentBgm = 8;
                    playSound((int)currentBgm);
                    setFrameState((byte)8);
                    return;

                // Fading pages: paintDialog presents each row of dialogText as a page; at stage 0
                // the colour starts from a different preset and the index moves here.
                case 16:
                    if (dialogText != null) {
                        if (player.stage == 0) {
                            setFrameState((byte)3);
                            fadeColor = -16777216;
                            if (EventLoader.eventPending) {
                                EventLoader.eventIndex += EventLoader.eventStep;
                                EventLoader.eventStep = 1;
                                EventLoader.eventPending = false;
                            } else {
                                EventLoader.eventIndex++;
                            }
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.fillRect(0, 0, 240, 320);
                            return;
                        }
                        setFrameState((byte)3);
                        fadeColor = 251658240;
                    }
                    break;

                // Opens the main menu only while player.stage lies within offsetX to offsetY
                // inclusive; outside that range the event just goes through the advance step.
                case 4:
                    if (player.stage >= event.
                        offsetX &&
                        player.stage <= event.
                        offsetY) {
                        currentBgm=2;
                        playSound((int)currentBgm);
                        setFrameState((byte)-1);
                    }
                    break;

                // Changes the music to the event's stance value and stays in the event driver.
                case 21:
                    currentBgm = event.
                        stance;
                    playSound((int)currentBgm);
                    setFrameState((byte)1);
                    break;

                default:
                    break;
                }
                // A group moves on only when every one of its eventStep entries is finished: index
                // 5, step 3, with events 5 to 7 finished, gives index 8; otherwise the index stays
                // and the next pass reads events[5] alone.
                if (EventLoader.eventPending) {
                    boolean allFinished = true;
                    for (int i1 = 0; i1 < EventLoader.eventStep; i1++) {
                        allFinished &= EventLoader.events[EventLoader.eventIndex + i1].
                            finished;
                    }
                    if (allFinished) {
                        EventLoader.eventIndex += EventLoader.eventStep;
                    }
                    EventLoader.eventStep = 1;
                    EventLoader.eventPending = false;
                } else if (EventLoader.events[EventLoader.eventIndex].finished) {
                    EventLoader.eventIndex++;
                }
                // Past the last event the script is done, and the next frame loads the following
                // script.
                if (EventLoader.eventIndex >= EventLoader.events.length) {
                    EventLoader.eventsDone = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            break;

        case 2:
            paintBattle();
            break;

        case 3:
            paintDialog();
            break;

        case 4:
            paintMessage();
            break;

        // Passes through to state 6 on the next frame.
        case 5:
            setFrameState((byte)6);

            timer = 0;
            break;

        // Enters the battle scene in mode 1 with the frame counter reset.
        case 6:
            {
                graphics.setClip(0, 0, 240, 320);
                canvas.frameNumber = 0;
                canvas.imageLoader.switchTo(this, canvas.battleScene, (byte)1);
            }
            break;

        case 7:
            advanceScript();
            break;

        // Credits scroll until footerDone, then a prompt blinks between two colours on alternate
        // frames.
        case 8:
            if (!footerDone) {
                paintCredits();
            } else {
                // 名单滚完后闪烁提示
                if (timer % 2 == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
                graphics.setFont(Font.getFont(0, 0, 8));
                graphics.drawString("按任意鍵返回...", centerX, 190, 17);
            }
            // Runs in both phases, so it drives the scroll and the blink.
            timer++;
            break;

        case 9:
            paintScroll();
            break;

        case 10:
            paintAttackResult();
            break;

        case 11:
            paintFade();
            break;
        }
    }

    /**
     * Main menu of seven rows; confirming opens: 0 battle, 1 card view, 2 equipment, 3 items, 4
     * shop, 5 selling, 6 system menu.
     */
    protected void handleMenu(int key) {
        rowsPerPage = 12;
        switch (key) {
        case -6:
            switch (cursor) {
            case 0:
                cursor = 0;
                setFrameState((byte)-2);
                break;

            case 1:
                cursor = 0;
                currentCard = new Card();
                // The card screens start from the first card, so at least one card must be held.
                currentCard = (Card)cards.elementAt(0);
                cardView = new BattleUnit(currentCard);
                setFrameState((byte)-3);
                break;

            case 2:
                cursor = 0;
                currentCard = new Card();
                currentCard = (Card)cards.elementAt(0);
                cardView = new BattleUnit(currentCard);
                listIndex = 0;
                setFrameState((byte)-4);
                break;

            case 3:
                cursor = 0;
                listIndex = 0;
                scrollOffset = 0;
                // State -5 uses cursor as its tab index, and tab 0 selects the same items as
                // filterConsumables.
                filterConsumables();
                setFrameState((byte)-5);
                break;

            case 4:           // 商店
                savedCursor = cursor;
                cursor = 0;
                listIndex = 0;
                scrollOffset = 0;
                // currentItem is set after loading because loadShopItems leaves it null.
                loadShopItems(0);
                if (!listItems.isEmpty()) {
                    currentItem = (Slot)listItems.elementAt(0);
                }
                setFrameState((byte)-10);
                break;

            case 5:
                // Tab 0 of the selling list, matching selectFilter(0) when the tab changes later.
                filterConsumables();
                if (!listItems.isEmpty()) {
                    currentItem = (Slot)listItems.elementAt(0);
                }
                savedCursor = cursor;
                cursor = 0;
                listIndex = 0;
                scrollOffset = 0;
                setFrameState((byte)-11);
                break;

            case 6:
                cursor = 0;
                setFrameState((byte)-7);
                break;

            default:
                break;
            }
            break;

        case -1:
            // Adding 6 modulo 7 steps back with wrap: row 0 goes to row 6.
            cursor = (cursor + 6) % 7;
            break;

        case -2:
            cursor = (cursor + 1) % 7;
            break;

        default:
            break;
        }
    }

    /**
     * Card viewer: left and right walk ItemTable.cardLists[progress], the indices into cards
     * available at this progress, and rebuild the displayed BattleUnit.
     */
    private void handleCardList(int key) {
        switch (key) {
        case -4:
            // Wraps at both ends: with 3 listed cards, right from 2 gives 0 and left from 0 gives
            // (0 + 3 - 1) % 3 = 2.
            cursor = (cursor + 1) % ItemTable.cardLists[progress].length;
            currentCard = (Card)cards.elementAt(ItemTable.cardLists[progress][cursor]);
            cardView = new BattleUnit(currentCard);
            break;

        case -3:
            cursor = (cursor + ItemTable.cardLists[progress].length - 1) %
                ItemTable.cardLists[progress].length;
            currentCard = (Card)cards.elementAt(ItemTable.cardLists[progress][cursor]);
            cardView = new BattleUnit(currentCard);
            break;

        // Returns to main menu row 1, the row that opened this screen.
        case -7:
            cursor = 1;
            currentCard = null;
            cardView = null;
            setFrameState((byte)-1);
            break;

        default:
            break;
        }
    }

    /**
     * Equipment screen: up and down pick one of four parts in listIndex (0 weapon ids, 1 armour, 2
     * accessories, 3 ornaments), left and right change the card.
     */
    private void handleCardDetail(int key) {
        switch (key) {
        case -2:
            // Four parts wrap: down from 3 goes to 0, up from 0 to 3.
            listIndex = (listIndex + 1) % 4;
            break;

        case -1:
            listIndex = (listIndex + 3) % 4;
            break;

        case -4:
            cursor = (cursor + 1) % ItemTable.cardLists[progress].length;
            currentCard = (Card)cards.elementAt(ItemTable.cardLists[progress][cursor]);
            cardView = new BattleUnit(currentCard);
            listIndex = 0;
            break;

        case -3:
            cursor = (cursor + ItemTable.cardLists[progress].length - 1) %
                ItemTable.cardLists[progress].length;
            currentCard = (Card)cards.elementAt(ItemTable.cardLists[progress][cursor]);
            cardView = new BattleUnit(currentCard);
            listIndex = 0;
            break;

        // Confirming lists the inventory items that fit the card's type for the chosen part and
        // records the item already equipped there.
        case -6:
            switch (listIndex) {
            case 0:
                filterWeaponsOfType(currentCard.weaponType);
                selectedCard = currentCard.weaponId;
                break;

            case 1:
                filterArmorOfType(currentCard.armorType);
                selectedCard = currentCard.armorId;
                break;

            case 2:
                filterAccessoriesOfType(currentCard.accessoryType);
                selectedCard = currentCard.accessoryId;
                break;

            case 3:
                // Part 3 always uses category 8, the only one filterOrnamentsOfType accepts.
                filterOrnamentsOfType(8);
                selectedCard = currentCard.ornamentId;
                break;

            default:
                break;
            }
            // 没有可换的装备时提示
            if (listItems.size() < 1) {
                setFrameState((byte)-9);
                return;
            }
            // The card index is kept in savedCursor so the item list returns to the same card.
            scrollOffset = 0;
            currentItem = (Slot)listItems.elementAt(0);
            savedCursor = cursor;
            cursor = 0;
            setFrameState((byte)-8);
            break;

        case -7:
            cursor = 2;
            listIndex = 0;
            currentCard = null;
            cardView = null;
            setFrameState((byte)-1);
            break;

        default:
            break;
        }
    }

    /**
     * Item list of state -5: up and down move listIndex through listItems, left and right change
     * the five tabs.
     */
    private void handleCategory(int key) {
        switch (key) {
        // Scroll rule: reaching the last row shows the final page, wrapping to row 0 shows the
        // top, and otherwise the page moves one row once the cursor passes row rowsPerPage - 2
        // while rows remain below.
        case -2:
            if (listItems.isEmpty()) {
                return;
            }
            listIndex = (listIndex + 1) % listItems.size();
            if (listIndex == listItems.size() - 1) {
                // Example with 20 items and 12 rows: row 19 gives offset 8; moving from row 10 to
                // 11 gives 11 > 10 and 0 < 8, so offset becomes 1.
                scrollOffset = (byte)(listItems.size() - rowsPerPage);
                if (listItems.size() < rowsPerPage) {
                    scrollOffset = 0;
                }
            } else if (listIndex == 0) {
                scrollOffset = 0;
            } else if (listIndex > rowsPerPage - 2 && scrollOffset < listItems.size() - rowsPerPage) {
                scrollOffset++;
            }
            break;

        case -1:
            if (listItems.isEmpty()) {
                return;
            }
            // Moving up scrolls only when the cursor reaches the top visible row.
            listIndex = (listIndex + listItems.size() - 1) % listItems.size();
            if (listIndex == 0) {
                scrollOffset = 0;
            } else if (listIndex == listItems.size() - 1) {
                scrollOffset = (byte)(listItems.size() - rowsPerPage);
                if (listItems.size() < rowsPerPage) {
                    scrollOffset = 0;
                }
            } else if (listIndex == scrollOffset && scrollOffset > 0) {
                scrollOffset--;
            }
            break;

        // selectFilter rebuilds the list for the new tab and resets listIndex and scrollOffset.
        case -4:
            cursor = (cursor + 1) % 5;
            selectFilter(cursor);
            break;

        case -3:
            cursor = (cursor + 4) % 5;
            selectFilter(cursor);
            break;

        // Back to main menu row 3.
        case -7:
            cursor = 3;
            setFrameState((byte)-1);
            break;

        default:
            break;
        }
    }

    /**
     * System menu of four rows: 0 sound, 1 load, 2 save, 3 back to the title.
     */
    private void handleTabs(int key) {
        switch (key) {
        case -1:
            cursor = (byte)((cursor + 3) % 4);
            break;

        case -2:
            cursor = (byte)((cursor + 1) % 4);
            break;

        case -6:
            switch (cursor) {
            case 0:
                cursor = 0;
                setFrameState((byte)-13);
                break;

            case 1:
                cursor = 0;
                setFrameState((byte)-15);
                break;

            case 2:
                cursor = 0;
                setFrameState((byte)-14);
                break;

            // Returning to the title discards the script, story counters, party and inventory
            // before switching to the game menu in mode 3.
            case 3:           // 回到标题
                canvas.gameScreen.resetScript();
                canvas.gameScreen.resetGame();
                inventory.removeAllElements();
                cursor = 1;
                canvas.gameMenu.entryMode = 1;
                canvas.imageLoader.switchTo(this, canvas.gameMenu, (byte)3);
                currentBgm = 0;
                playSound((int)currentBgm);
                break;

            default:
                break;
            }
            break;
        // Back to main menu row 6.
        case -7:
            cursor = 6;
            setFrameState((byte)-1);
            break;

        default:
            break;
        }
    }

    /**
     * Equipment choice list of state -8, five rows at a time; the cursor indexes listItems and
     * currentItem follows it.
     */
    private void handleSortList(int key) {
        switch (key) {
        case -2:
            cursor = (cursor + 1) % listItems.size();
            // On reaching the last row the page shows the last five; with 8 items it starts at 3,
            // and with fewer than 5 items it stays at 0.
            if (cursor == listItems.size() - 1) {
                scrollOffset = (byte)(listItems.size() - 5);
                if (listItems.size() < 5) {
                    scrollOffset = 0;
                }
            } else if (cursor == 0) {
                scrollOffset = 0;
            } else if (cursor > 3 && scrollOffset < listItems.size() - 5) {
                scrollOffset++;
            }
            currentItem = (Slot)listItems.elementAt(cursor);
            break;

        case -1:
            cursor = (cursor + listItems.size() - 1) % listItems.size();
            if (cursor == 0) {
                scrollOffset = 0;
            } else if (cursor == listItems.size() - 1) {
                scrollOffset = (byte)(listItems.size() - 5);
                if (listItems.size() < 5) {
                    scrollOffset = 0;
                }
            } else if (listItems.size() - cursor - 4 > 0 && scrollOffset > 0) {
                scrollOffset--;
            }
            currentItem = (Slot)listItems.elementAt(cursor);
            break;

        // Equips the chosen item, rebuilds the displayed unit from the changed card, and returns
        // to the equipment screen on the saved card.
        case -6:
            currentItem = (Slot)listItems.elementAt(cursor);
            // equipItem moves the old item back into the inventory and takes one of the new, so
            // listItems is stale afterwards and is emptied below.
            equipItem(currentCard, (Slot)listItems.elementAt(cursor));
            cardView = new BattleUnit(currentCard);
            scrollOffset = 0;
            currentItem = null;
            listItems.removeAllElements();
            cursor = savedCursor;
            setFrameState((byte)-4);
            break;

        case -7:
            scrollOffset = 0;
            currentItem = null;
            listItems.removeAllElements();
            cursor = savedCursor;
            setFrameState((byte)-4);
            break;

        default:
            break;
        }
    }

    /**
     * Shop buy list: rows are fresh shop Slots from loadShopItems, left and right load the next or
     * previous of five shop tabs.
     */
    private void handleFilterList(int key) {
        switch (key) {
        case -2:
            if (listItems.isEmpty()) {
                return;
            }
            listIndex = (listIndex + 1) % listItems.size();
            if (listIndex == listItems.size() - 1) {
                scrollOffset = (byte)(listItems.size() - rowsPerPage);
                if (listItems.size() < rowsPerPage) {
                    scrollOffset = 0;
                }
            } else if (listIndex == 0) {
                scrollOffset = 0;
            } else if (listIndex > rowsPerPage - 2 && scrollOffset < listItems.size() - rowsPerPage) {
                scrollOffset++;
            }
            break;

        case -1:
            if (listItems.isEmpty()) {
                return;
            }
            listIndex = (listIndex + listItems.size() - 1) % listItems.size();
            if (listIndex == 0) {
                scrollOffset = 0;
            } else if (listIndex == listItems.size() - 1) {
                scrollOffset = (byte)(listItems.size() - rowsPerPage);
                if (listItems.size() < rowsPerPage) {
                    scrollOffset = 0;
                }
            } else if (listIndex == scrollOffset && scrollOffset > 0) {
                scrollOffset--;
            }
            break;

        // Changing tabs starts the new tab at its first row.
        case -4:
            listIndex = 0;
            scrollOffset = 0;
            cursor = (cursor + 1) % 5;
            loadShopItems(cursor);
            break;

        case -3:
            listIndex = 0;
            scrollOffset = 0;
            cursor = (cursor + 4) % 5;
            loadShopItems(cursor);
            break;

        // Buying needs the price of one unit within gold; otherwise a message shows for 20 frames
        // and returns to this list.
        case -6:
            if (!listItems.isEmpty()) {
                currentItem = (Slot)listItems.elementAt(listIndex);
                nextAction = -10;
                // Example: price 120 with 100 gold shows the message; price 80 opens the quantity
                // step.
                if (ItemTable.equipment[currentItem.itemId].price >
                    BattleUnit.gold) {
                    currentItem = null;
                    timer = 20;
                    setFrameState((byte)-18);
                    return;
                }
                setFrameState((byte)-12);
            }
            break;

        // Closing restores the main-menu row and clears the list.
        case -7:
            cursor = savedCursor;
            listItems.removeAllElements();
            currentItem = null;
            setFrameState((byte)-1);
            break;

        default:
            break;
        }
    }

    /**
     * Selling list: the same tabs and scrolling as the item list, with no gold check because
     * selling adds gold.
     */
    private void handleDetailList(int key) {
        switch (key) {
        case -2:
            if (listItems.isEmpty()) {
                return;
            }
            listIndex = (listIndex + 1) % listItems.size();
            if (listIndex == listItems.size() - 1) {
                scrollOffset = (byte)(listItems.size() - rowsPerPage);
                if (listItems.size() < rowsPerPage) {
                    scrollOffset = 0;
                }
            } else if (listIndex == 0) {
                scrollOffset = 0;
            } else if (listIndex > rowsPerPage - 2 && scrollOffset < listItems.size() - rowsPerPage) {
                scrollOffset++;
            }
            break;

        case -1:
            if (listItems.isEmpty()) {
                return;
            }
            listIndex = (listIndex + listItems.size() - 1) % listItems.size();
            if (listIndex == 0) {
                scrollOffset = 0;
            } else if (listIndex == listItems.size() - 1) {
                scrollOffset = (byte)(listItems.size() - rowsPerPage);
                if (listItems.size() < rowsPerPage) {
                    scrollOffset = 0;
                }
            } else if (listIndex == scrollOffset && scrollOffset > 0) {
                scrollOffset--;
            }
            break;

        case -4:
            cursor = (cursor + 1) % 5;
            selectFilter(cursor);
            break;
        case -3:
            cursor = (cursor + 4) % 5;
            selectFilter(cursor);
            break;

        // The quantity step knows to sell because nextAction is -11.
        case -6:
            if (!listItems.isEmpty()) {
                nextAction = -11;
                currentItem = (Slot)listItems.elementAt(listIndex);
                setFrameState((byte)-12);
            }
            break;

        case -7:
            cursor = savedCursor;
            currentItem = null;
            listItems.removeAllElements();
            setFrameState((byte)-1);
            break;

        default:
            break;
        }
    }

    // 商店交易数量选择
    private void handleQuantity(int key) {
        // Left lowers and right raises quantity, confirm applies it, and back returns to the list
        // in nextAction.
        switch (key) {
        case -3:     // 减少
            // quantity never drops below 0.
            if (quantity > 0) {
                quantity--;
            }
            break;

        case -4:     // 增加
            if (nextAction == -10) {
                // When buying, each step up must still be affordable at the new quantity, and the
                // quantity is capped by the room left in the stack, 99 less the number held. When
                // selling, it is capped at the number held.
                if (ItemTable.equipment[currentItem.itemId].
                    price * (quantity + 1) <= BattleUnit.gold && quantity < 99 - countHeld(currentItem.itemId)) {
                    quantity++;
                }
            } else if (nextAction == -11) {
                // When selling, quantity may reach the stack count but not exceed it.
                if (currentItem.count > quantity ) {
                    quantity++;
                }
            }
            break;

        // Cancelling discards the quantity and returns to the buy or sell list.
        case -7:
            quantity = 0;
            setFrameState(nextAction);
            break;

        case -6:     // 确认买入/卖出
            // Buying takes price times quantity: price 30 and quantity 3 cost 90 gold. A quantity
            // of 0 changes nothing and stays in this step.
            if (nextAction == -10 && quantity > 0) {
                BattleUnit.gold -= ItemTable.equipment[currentItem.itemId].
                    price * quantity;
                addItems(currentItem.itemId, quantity);
                timer = 30;
                setFrameState((byte)-19);
            } else if (nextAction == -11
                       && quantity > 0) {
                // Selling pays a quarter of the price per unit, rounded down first: price 30 gives
                // 7 per unit, so 3 units pay 21.
                BattleUnit.gold += ItemTable.equipment[currentItem.itemId].
                    price / 4 * quantity;
                removeItems(currentItem.itemId, 0,
                                     quantity);
                // The stack may have shrunk or vanished, so the selling list is rebuilt for the
                // current tab.
                selectFilter(cursor);
                // paintSuccess shows the result for this many frames before returning to
                // nextAction.
                timer = 30;
                setFrameState((byte)-19);
            }
            quantity = 0;
            // Keeps listIndex inside the list after its size changed.
            if (listIndex >= listItems.size()) {
                listIndex = listItems.size() - 1;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Confirm skips the rest of the success message and goes straight to nextAction.
     */
    private void handleTurnSelectKey(int key) {
        switch (key) {
        case -6:
            timer = 0;
            setFrameState(nextAction);
            break;

        default:
            break;
        }
    }

    /**
     * Sound menu: row 0 turns sound on and starts music 2, row 1 turns it off and stops all
     * sounds; either stays on this screen.
     */
    private void handleToggle(int key) {
        switch (key) {
        case -6:
            switch (cursor) {
            case 0:
                if (!soundEnabled) {
                    soundEnabled = true;
                    currentBgm = 2;
                    playSound((int)currentBgm);
                }
                return;

            case 1:
                if (soundEnabled) {
                    soundEnabled = false;
                    stopAllSounds();
                }
                return;

            default:
                return;
            }

        // With two rows, stepping by one in either direction switches rows.
        case -2:
            cursor = (cursor + 1) % 2;
            break;

        case -1:
            cursor = (cursor + 1) % 2;
            break;

        case -7:
            cursor = 0;
            setFrameState((byte)-7);
            break;

        default:
            break;
        }
    }

    /**
     * Save-slot list of state -14, opened from system row 2; the cursor picks one of three slots.
     */
    private void handleIntro(int key) {
        switch (key) {
        case -7:
            cursor = 2;
            setFrameState((byte)-7);
            break;

        // Confirm starts a 20-frame countdown in state -16, which saves into slot cursor as
        // saveSlot 0, so the save ends with the background.
        case -6:
            timer = 20;
            saveSlot = 0;
            setFrameState((byte)-16);
            break;

        case -2:
            cursor++;
            cursor %= 3;
            break;

        case -1:
            cursor += 2;
            cursor %= 3;
            break;

        default:
            break;
        }
    }

    // 存档选择
    private void handleSelect(int key) {
        // Load list: only slots whose summary status is 0 or more can be loaded.
        switch (key) {
        case -6:
            if (GameMenu.slotStatus[cursor] >= 0) {
                // Script, party and inventory are cleared and images freed before loadGame refills
                // them.
                canvas.gameScreen.resetScript();
                canvas.gameScreen.resetGame();
                inventory.removeAllElements();
                releaseImages();
                loadGame(cursor);
                cursor = 0;
                // A battle save reopens the battle scene on a 20 by 27 map at start tile 48 with
                // battle music; any other save reopens this screen at the main menu.
                if (saveSlot == 1) {
                    saveSlot = -1;
                    canvas.imageLoader.switchTo(this, canvas.battleScene, (byte)3);
                    BattleScene.mapWidth = 20;
                    BattleScene.mapHeight = 27;
                    canvas.battleScene.setStartTile(48);
                    currentBgm = 3;
                } else {
                    canvas.imageLoader.switchTo(this, canvas.gameScreen, (byte)-1);
                    currentBgm = 2;
                }
                playSound((int)currentBgm);
            }
            break;

        case -2:
            cursor++;
            cursor %= 3;
            break;

        case -1:
            cursor += 2;
            cursor %= 3;
            break;

        case -7:
            cursor = 1;
            setFrameState((byte)-7);
            break;

        default:
            break;
        }
    }

    /**
     * State 2 key handler: acts only while typing is true, when a page is full or the line has
     * been typed out.
     */
    private void handleTyping(int key) {
        if (typing && key != 0) {
            // Mid-line: one more character makes the page no longer full, so paintBattle resumes
            // typing the next page; with 13 characters per line, a 40-character line pauses at 26
            // and resumes to 40.
            if (textPos < dialogText[textLine][1].length()) {
                textPos++;
            } else {
                // Line finished: the next row is prepared the same way paintBattle does it for
                // rows without text.
                textLine++;
                if (textLine >= dialogText.length) {
                    textPos = 0;
                    timer = -10;
                    setFrameState((byte)10);
                } else {
                    // A speaker already on the left gives -1, on the right -2; a new speaker gives
                    // the side digit 0 or 1, which first clears that side.
                    int code = Integer.parseInt(dialogText[textLine][0]);
                    rightCount = (byte)dialogText[textLine - 1].length;
                    if (leftSlot == code / 1000) {
                        resultType = -1;
                    } else if (rightSlot == code / 1000) {
                        resultType = -2;
                    } else {
                        resultType = (byte)(code % 1000 / 100);
                    }
                    slotFrame = 0;
                    timer = -10;
                    textPos = 0;
                }
                typing = false;
            }
        }
    }

    /**
     * Any non-zero key starts fading out the current page of paintDialog.
     */
    private void handleAdvance(int key) {
        if (key != 0) {
            fadingOut = true;
        }
    }

    /**
     * Same as handleAdvance, for the paged text over an image in state 9.
     */
    public void handleScroll(int key) {
        if (key != 0) {
            fadingOut = true;
        }
    }

    /**
     * Equipment choice list: highlights the cursor row, shows the item's name and description,
     * lists up to five items, then previews the card's stats with the item on.
     */
    private void paintItemList() {
        int yOffset = 0;
        int[] nameInfo = new int[2];
        // The cursor row is drawn 13 pixels per row below the list top, counted from scrollOffset.
        if (!listItems.isEmpty()) {
            drawRectColor(true, 301748, 8, 180 + (cursor - scrollOffset) * 13 + yOffset,
              223, 13);
            graphics.drawImage(uiImages[13], 46 + canvas.frameNumber / 3 % 2,
                         183 + (cursor - scrollOffset) * 13 + yOffset, 0);
            Slot slot = (Slot)listItems.elementAt(cursor);
            nameInfo[0] = slot.itemId;
            // locateItemName turns nameInfo[0] into an image index and fills nameInfo[1], used as
            // the row within that image strip.
            locateItemName(nameInfo);
            graphics.setClip(0, 279, 240, 11);
            graphics.drawImage(uiImages[nameInfo[0] + 34], 120, 279 - nameInfo[1] * 11,
                         17);
            drawScrollText(slot.itemId, 0, 0,
                              getItemText(slot.itemId),
                              0);
        }
        // Stops after the fifth row.
        for (int i2 = 0; i2 < listItems.size(); i2++) {
            Slot slot = (Slot)listItems.elementAt(scrollOffset +
                i2);
            nameInfo[0] = slot.itemId;
            locateItemName(nameInfo);
            graphics.setClip(70, 181 + i2 * 13 + yOffset, 11, 13);
            // Item icons sit in one strip 11 pixels per icon; the clip shows one cell after
            // shifting the strip left by iconIndex cells.
            graphics.drawImage(uiImages[59], 70 - ItemTable.equipment[slot.itemId].
                         iconIndex *
                         11, 181 + i2 * 13 + yOffset, 0);
            graphics.setClip(94, 180 + i2 * 13 + 1 + yOffset,
                       uiImages[nameInfo[0]].getWidth(),
                       12);
            graphics.drawImage(uiImages[nameInfo[0]], 94, 180 + i2 * 13 + 1 - nameInfo[1] * 12 + yOffset, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(uiImages[64], 190, 183 + i2 * 13 + yOffset, 0);
            drawNumberFromLeft(slot.count, 203, 182 + i2 * 13 + yOffset, 0, uiImages[0], graphics);
            // Only ids below 52 get an element icon, 14 pixels per element in its strip.
            if (slot.itemId < 52) {
                graphics.setClip(165, 179 + i2 * 13 + yOffset, 14, 14);
                graphics.drawImage(uiImages[83], 165 - ItemTable.equipment[slot.itemId].element * 14, 179 + i2 * 13 + yOffset, 0);
            }
            if (i2 == 4) {
                break;
            }
        }
        // Nine maxima first; the last three are current values shown beside the first three
        // maxima.
        int[] unitStats = {
            cardView.maxHp, cardView.maxMana, cardView.maxGauge,
            cardView.attack, cardView.defense, cardView.speed,
            cardView.dexterity, cardView.agility, cardView.sightRange,
            cardView.hp, cardView.mana, cardView.gauge
        };
        int[] itemBonus = {
            ItemTable.equipment[currentItem.itemId].hpBonus, ItemTable.equipment[currentItem.itemId].mpBonus,
            ItemTable.equipment[currentItem.itemId].spBonus, ItemTable.equipment[currentItem.itemId].attackBonus, ItemTable.equipment[
                currentItem.itemId].defenseBonus,
            ItemTable.equipment[currentItem.itemId].magicBonus, ItemTable.equipment[currentItem.itemId].resistBonus, ItemTable.equipment[
                currentItem.itemId].agilityBonus,
            ItemTable.equipment[currentItem.itemId].hitBonus
        };
        int[] equippedBonus = null;
        // With nothing equipped in this part there is no old bonus to subtract.
        if (selectedCard >= 0) {
            equippedBonus = new int[]{
                ItemTable.equipment[selectedCard].hpBonus, ItemTable.equipment[selectedCard].mpBonus,
                ItemTable.equipment[selectedCard].spBonus, ItemTable.equipment[selectedCard].attackBonus, ItemTable.equipment[
                    selectedCard].defenseBonus,
                ItemTable.equipment[selectedCard].magicBonus, ItemTable.equipment[selectedCard].resistBonus, ItemTable.equipment[
                    selectedCard].agilityBonus,
                ItemTable.equipment[selectedCard].hitBonus
            };
        }
        // A stat the new item raises is shown as it would be after the swap in digit set 58:
        // attack 50 with old bonus 10 and new bonus 15 shows 55.
        for (int i2 = 0; i2 < 9; i2++) {
            int statValue = unitStats[i2];
            int digitImage = 0;
            // Stats the new item does not raise are shown unchanged in the normal digits.
            if (selectedCard >= 0 && itemBonus[i2] > 0) {
                statValue += -equippedBonus[i2] + itemBonus[i2];
                // 换装后的数值用另一套数字图
                digitImage = 58;
            } else if (selectedCard < 0 && itemBonus[i2] > 0) {
                statValue += itemBonus[i2];
                digitImage = 58;
            }
            // The first three rows show current value, a separator image and the previewed
            // maximum.
            if (i2 < 3) {
                drawImageClipped(uiImages[6], 74, 32 + i2 * 11, 22, 8, 0,
                            8 * i2);
                drawImageClipped(uiImages[8], 122, 32 + i2 * 11, 7, 7, 0,
                            0);
                drawNumber(unitStats[9 + i2], 122, 32 + i2 * 11, 0, uiImages[0], graphics);
                drawNumberFromLeft(statValue, 130, 32 + i2 * 11, 0,
                                 uiImages[digitImage], graphics);
            } else {
                // The other six stats form two columns 95 pixels apart and rows 14 pixels apart:
                // stat 3 is column 0 row 0, stat 4 column 1 row 0, stat 8 column 0 row 2.
                drawImageClipped(uiImages[21], 73 + (i2 - 3) % 2 * 95,
                            111 + (i2 - 3) / 2 * 14,
                            uiImages[21].getWidth(), 13, 0, (2 + i2) * 13);
                drawNumberFromLeft(statValue, 103 + (i2 - 3) % 2 * 95,
                                 114 + (i2 - 3) / 2 * 14, 0,
                                 uiImages[digitImage], graphics);
            }
        }
    }

    /**
     * Centred panel two lines tall plus 12 pixels: with lineHeight 16 it is 44 high from y 138.
     */
    private void paintNoEquip() {
        drawPanel(0, (320 - ItemTable.lineHeight * 2 - 12) / 2, 240,
                  ItemTable.lineHeight * 2 + 12);
        graphics.setColor(0xffffff);
        graphics.setFont(ItemTable.font);
        graphics.setClip(0, 0, 240, 320);
        graphics.
            drawString("無可更換裝備", 120, (320 - ItemTable.lineHeight * 2 - 12) / 2 +
                       (ItemTable.lineHeight * 2 + 12 -
                        ItemTable.font.getHeight()) / 2, 17);
    }

    /**
     * Same clip as paintTitleBar, but drawing the image 12 pixels higher shows its second band.
     */
    private void paintHint() {
        graphics.setClip(16, 4, 32, 12);
        graphics.drawImage(uiImages[71], 16, -8, 0);
    }

    /**
     * Shows the first 12-pixel band of image 71 at the top left.
     */
    private void paintTitleBar() {
        graphics.setClip(16, 4, 32, 12);
        graphics.drawImage(uiImages[71], 16, 4, 0);
    }

    /**
     * The buy or sell list stays behind a panel that shows the total price and the quantity.
     */
    private void paintTrade() {
        paintMenuFrame(uiImages[17], 3);
        paintCommandMenu();
        paintTitleBar();
        drawPanel(0, 126, 240, 34);
        graphics.setClip(42, 248, 66, 13);
        if (nextAction == -10) {
            graphics.drawImage(uiImages[21], 42, 53, 0);
            graphics.setClip(42, 136, 61, 13);
            graphics.drawImage(uiImages[21], 42, -46, 0);
            // Total is unit price times quantity; selling uses the quarter price, as
            // handleQuantity pays.
            drawNumberFromLeft(ItemTable.equipment[currentItem.itemId].price *
                             quantity, 105, 253, 0, uiImages[0], graphics);
        } else if (nextAction == -11) {
            graphics.drawImage(uiImages[46], 42, 212, 0);
            graphics.drawImage(uiImages[60], 61, 215, 0);
            graphics.setClip(42, 136, 61, 13);
            graphics.drawImage(uiImages[84], 42, 136, 0);
            drawNumberFromLeft(ItemTable.equipment[currentItem.itemId].price /
                             4 * quantity, 105, 253, 0, uiImages[0], graphics);
        }
        drawImagePair(uiImages[31], uiImages[32], 180, 138, 49, 12);
        // Two-digit quantities start 4 pixels further left.
        if (quantity < 10) {
            drawNumberFromLeft(quantity, 200, 139, 0, uiImages[0],
                             graphics);
        } else {
            drawNumberFromLeft(quantity, 196, 139, 0, uiImages[0],
                             graphics);
        }
    }

    /**
     * Counts timer down once per frame; timer 30 shows the message for 31 frames before going to
     * nextAction.
     */
    private void paintSuccess() {
        if (--timer < 0) {
            timer = 0;
            setFrameState(nextAction);
        }
        drawPanel(0, (320 - ItemTable.lineHeight * 2 - 12) / 2, 240,
                  ItemTable.lineHeight * 2 + 12);
        graphics.setColor(0xffffff);
        graphics.setFont(ItemTable.font);
        graphics.setClip(0, 0, 240, 320);
        graphics.
            drawString("交易成功", 120,
                       (320 - ItemTable.lineHeight) / 2 - 2, 17);
    }

    /**
     * State -16: counts 20 frames, then saves into the highlighted slot and shows the saved
     * message for another 20 frames.
     */
    private void paintCountdown() {
        if (--timer <= 0) {
            timer = 20;
            saveGame(cursor);
            setFrameState((byte)-17);
        }
        paintSavePanel(false);
        graphics.setClip(101, 153, 38, uiImages[26].getHeight());
        graphics.drawImage(uiImages[26], 101, 153, 0);
        // 0 to 2 dots, changing every 6 frames, follow the saving image.
        for (int i1 = 0; i1 < timer / 6 % 3; i1++) {
            graphics.setClip(0,0,240,320);
            graphics.drawImage(uiImages[27], 140 + i1 * 5, 160, 0);
        }
    }

    /**
     * After the saved message's frames the slot list returns.
     */
    private void paintWarning() {
        if (--timer <= 0) {
            setFrameState((byte)-14);
        }
        paintSavePanel(true);
        graphics.setClip(94, 153, 26, uiImages[26].getHeight());
        graphics.drawImage(uiImages[26], 94, 153, 0);
        graphics.setClip(120, 153, 26, uiImages[26].getHeight());
        graphics.drawImage(uiImages[26], 82, 153, 0);
    }

    /**
     * Counts the 20 frames set by handleFilterList, then returns to the shop list.
     */
    private void paintNoGold() {
        if (--timer <= 0) {
            setFrameState((byte)-10);
        }
        drawPanel(0, (320 - ItemTable.lineHeight * 2 - 12) / 2, 240,
                  ItemTable.lineHeight * 2 + 12);
        graphics.setColor(0xffffff);
        graphics.setFont(ItemTable.font);
        graphics.setClip(0, 0, 240, 320);
        graphics.
            drawString("金錢不足", 120, (320 - ItemTable.lineHeight) / 2 - 2,
                       17);
    }

    /**
     * Frames above 10 are black; frames 10 down to 1 show the background; at 0 the text position
     * resets and the event driver resumes.
     */
    private void paintFade() {
        if (timer > 10) {
            timer--;
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (timer > 0) {
            timer--;
            paintCurrentBackground();
        } else {
            timer = 0;
            textPos = -2;
            textLine = 0;
            setFrameState((byte)1);
        }
    }

    /**
     * textPos -2 skips two frames before the single-line panel appears.
     */
    private void paintMessage() {
        if (textPos < -1) {
            textPos++;
            return;
        }
        if (textPos < 0) {
            textPos++;
            return;
        }
        paintCurrentBackground();
        drawPanel(0, 145, 240, 30);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameCanvas.font);
        // The panel is 30 pixels high and the text top is centred by the font height.
        int topPadding = (30 - ItemTable.font.getHeight()) / 2;
        graphics.setColor(0xffffff);
        graphics.drawString(dialogText[textLine][0], 120,
                            145 + topPadding, 17);
    }

    /**
     * Any key in state 11 ends the background fade early and resumes the event driver.
     */
    private void handleEndDialog(int key) {
        if (key != 0) {
            timer = 0;
            textPos = -2;
            textLine = 0;
            setFrameState((byte)1);
        }
    }

    /**
     * Any key closes the message of state 4 and resumes the event driver.
     */
    private void handleReturn(int key) {
        if (key != 0) {
            textPos = -2;
            textLine = 0;
            setFrameState((byte)1);
        }
    }

    /**
     * Dialogue panel at the bottom: kind 0 or 1 adds a name plate on the left or right, kind 2 a
     * band 2/3 as tall and 160 wide, kinds above 2 a band 1/3 as tall and 80 wide; kinds 2 and 3
     * serve as open and close frames.
     */
    private void paintCurtain(int x, int y, int width, int height, int kind) {
        // One 24 by 24 pixel block of a single colour that drawButton fills each shape with.
        int[] pixels = fillArray(new int[576],
                                      2132946249);
        int panelHeight = 49;
        int bottomY = 320;
        int rowHeight = 6 + ItemTable.lineHeight;
        // With lineHeight 16, rowHeight is 22 and 2 rows are 44 < 49, so the panel is 49 high from
        // y 271.
        if (kind == 0 || kind == 1) {
            drawButton(pixels, 6902824, 24, 24, (kind - 1) * 3 + 160 * kind,
                        panelHeight >= rowHeight * 2 ? 320 - panelHeight - 21 : 320 - rowHeight * 2 - 21, 83, 24);
            drawImageClipped(uiImages[50], kind * 157 + 17,
                        panelHeight >= rowHeight * 2 ? 320 - panelHeight - 15 : 320 - rowHeight * 2 - 15, 48, 12, 0,
                        (kind == 0 ? leftSlot : rightSlot) * 12);
        } else if (kind == 2) {
            // With the 49-pixel panel the band is 32 high at y 271 + 8 = 279.
            drawButton(pixels, 273993, 24, 24, 40,
                        panelHeight >= rowHeight * 2 ? 320 - panelHeight +
                         (panelHeight - panelHeight * 2 / 3) / 2 : 320 - rowHeight * 2 +
                         (rowHeight * 2 - rowHeight * 2 * 2 / 3) / 2, 160,
                        panelHeight >= rowHeight * 2 ? panelHeight * 2 / 3 : rowHeight * 2 * 2 / 3);
            return;
        } else if (kind > 2) {
            // With the 49-pixel panel the band is 16 high at y 271 + 16 = 287.
            drawButton(pixels, 273993, 24, 24, 80,
                        panelHeight >= rowHeight * 2 ? 320 - panelHeight + (panelHeight - panelHeight / 3) / 2 : 320 -
                         rowHeight * 2 + (rowHeight * 2 - rowHeight * 2 / 3) / 2, 80,
                        panelHeight >= rowHeight * 2 ? panelHeight / 3 : rowHeight * 2 / 3);
            return;
        }
        // Kinds 0 and 1 reach here to draw the full panel beneath their name plate.
        drawButton(pixels, 273993, 24, 24, 0,
                    panelHeight >= rowHeight * 2 ? 320 - panelHeight : bottomY - rowHeight * 2, 240,
                    panelHeight >= rowHeight * 2 ? panelHeight : rowHeight * 2);
    }

    /**
     * State 10, after the last row: closes the panel, slides both portraits off, then clears the
     * sides and resumes the event driver with timer -20.
     */
    private void paintAttackResult() {
        paintCurrentBackground();
        graphics.setClip(0, 0, 240, 320);
        // Four closing frames: textPos / 3 turns kind 2 into kind 3 as textPos passes 3.
        if (textPos < 4) {
            textPos++;
            if (leftSlot >= 0) {
                graphics.drawImage(spriteCache[ItemTable.portraitIndex[
                             leftSlot]], 0, 180 - baseY, 0);
            }
            if (rightSlot >= 0) {
                graphics.drawRegion(spriteCache[ItemTable.portraitIndex[
                              rightSlot]], 0, 0, 110,
                              140, 2, 130, 180 - baseY, 0);
            }
            paintCurtain(240 / ((2 - textPos / 3) * 3), 290 - 5 * (2 - textPos / 3),
                         240 * (2 - textPos / 3) / 3, 10 * (2 - textPos / 3), 2 + textPos / 3);
        } else if (timer < 0) {
            // Portraits move 11 pixels per two frames: at timer -9 the left one is at x -66, and
            // at 0 at -110; the right one moves from 196 to 240.
            timer++;
            if (leftSlot >= 0) {
                graphics.drawImage(spriteCache[ItemTable.portraitIndex[leftSlot]],
                             (-10 - timer / 2) * 11, 180 - baseY, 0);
            }
            if (rightSlot >= 0) {
                graphics.drawRegion(spriteCache[ItemTable.portraitIndex[rightSlot]], 0, 0,
                              110, 140, 2, 240 + timer / 2 * 11,
                              180 - baseY, 0);
            }
        } else if (timer == 0) {
            // One still frame between the slide and the reset.
            timer++;
        } else {
            textPos = -2;
            textLine = 0;
            leftSlot = -1;
            rightSlot = -1;
            resultType = -1;
            timer = -20;
            slotFrame = 0;
            setFrameState((byte)1);
        }
    }

    /**
     * State 2: presents one row of portrait dialogue, entering and leaving portraits, optional
     * strip animation, then typed text in two-line pages.
     */
    private void paintBattle() {
        paintCurrentBackground();
        // Parsed every frame, since the code of the current row drives every phase below.
        int code = Integer.parseInt(dialogText[textLine][0]);
        graphics.setClip(0, 0, 240, 320);
        // Phase 0 clears the left side: the right portrait stays drawn, the panel closes if text
        // was up, then the left portrait slides off.
        if (resultType == 0) {
            if (rightSlot >= 0) {
                graphics.drawRegion(spriteCache[ItemTable.portraitIndex[rightSlot]], 0, 0, 110,
                              140, 2, 130, 180 - baseY, 0);
                if (rightAnim > 0) {
                    graphics.drawRegion(expressionImages[rightSlot][rightAnim - 1], 0, 0, 94, 63,
                                  2, 137, 180 - baseY + 13, 0);
                }
            }
            if (leftSlot >= 0) {
                // Two curtain frames at most, and only when the last row showed text.
                if (textPos < 2 && rightCount > 1) {
                    textPos++;
                    graphics.drawImage(spriteCache[ItemTable.portraitIndex[
                                 leftSlot]], 0, 180 - baseY, 0);
                    if (leftAnim > 0) {
                        graphics.drawImage(expressionImages[leftSlot][leftAnim - 1], 7,
                                     180 - baseY + 13, 0);
                    }
                    paintCurtain(0, 0, 0, 0, 2 + textPos / 2);
                } else if (timer < 0) {
                    // Left portrait moves out from x 0 to -110 as timer runs from -10 to 0.
                    timer++;
                    if (leftSlot >= 0) {
                        graphics.drawImage(spriteCache[ItemTable.portraitIndex[
                                     leftSlot]],
                                     (-10 - timer / 2) * 11, 180 - baseY, 0);
                    }
                    if (leftAnim > 0) {
                        graphics.drawImage(expressionImages[leftSlot][leftAnim - 1],
                                     7 + (-10 - timer / 2) * 11,
                                     180 - baseY + 13, 0);
                    }
                    // The left side is free, so phase 2 brings the new speaker in from the left.
                    if (timer == 0) {
                        leftLevel = 0;
                        leftSlot = -1;
                        resultType = 2;
                        timer = -10;
                    }
                }
                return;
            }
            // No left portrait: only the curtain closes before phase 2.
            if (rightSlot >= 0) {
                if (timer < 0) {
                    timer = 0;
                }
                if (timer < 2 && rightCount > 1) {
                    timer++;
                    paintCurtain(0, 0, 0, 0, 2 + timer / 2);
                    if (timer == 2) {
                        leftLevel = 0;
                        leftSlot = -1;
                        resultType = 2;
                        timer = -10;
                    }
                }
                return;
            }
            // Neither side held anyone, so the new speaker enters at once.
            leftLevel = 0;
            leftSlot = -1;
            resultType = 2;
            timer = -10;
            return;
        }
        // Phase 1 mirrors phase 0 on the right side and leads to phase 3.
        if (resultType == 1) {
            if (leftSlot >= 0) {
                graphics.drawImage(spriteCache[ItemTable.portraitIndex[
                             leftSlot]], 0, 180 - baseY, 0);
                if (leftAnim > 0) {
                    graphics.drawImage(expressionImages[leftSlot][leftAnim - 1], 7,
                                 180 - baseY + 13, 0);
                }
            }
            if (rightSlot >= 0) {
                if (textPos < 2 && rightCount > 1) {
                    textPos++;
                    graphics.drawRegion(spriteCache[ItemTable.portraitIndex[rightSlot]],
                                  0, 0, 110, 140, 2, 130, 180 - baseY, 0);
                    if (rightAnim > 0) {
                        graphics.drawRegion(expressionImages[rightSlot][rightAnim - 1], 0, 0, 94, 63,
                                      2, 137, 180 - baseY + 13, 0);
                    }
                    paintCurtain(0, 0, 0, 0, 2 + textPos / 2);
                } else if (timer < 0) {
                    timer++;
                    // timer * 110 / 10 is 11 pixels per frame: at timer -10 the portrait is at its
                    // normal x 130, at 0 it is off the edge at 240.
                    graphics.drawRegion(spriteCache[ItemTable.portraitIndex[rightSlot]],
                                  0, 0, 110, 140, 2,
                                  240 + timer * 110 / 10, 180 - baseY, 0);
                    if (rightAnim > 0) {
                        graphics.drawRegion(expressionImages[rightSlot][rightAnim - 1], 0, 0, 94,
                                      63, 2, 240 + timer * 110 / 10 + 7,
                                      180 - baseY + 13, 0);
                    }
                    if (timer == 0) {
                        leftLevel = 1;
                        rightSlot = -1;
                        resultType = 3;
                        timer = -10;
                    }
                }
                return;
            }
            if (leftSlot >= 0) {
                if (timer < 0) {
                    timer = 0;
                }
                if (timer < 2 && rightCount > 1) {
                    timer++;
                    paintCurtain(0, 0, 0, 0, 2 + timer / 2);
                    if (timer == 2) {
                        leftLevel = 1;
                        rightSlot = -1;
                        resultType = 3;
                        timer = -10;
                    }
                }
                return;
            }
            leftLevel = 1;
            rightSlot = -1;
            resultType = 3;
            timer = -10;
            return;
        }
        // Phase 2: the new speaker code / 1000 slides in on the left, waits 12 frames, plays the
        // strip if there is one, then opens the panel.
        if (resultType == 2) {
            if (rightSlot >= 0) {
                graphics.drawRegion(spriteCache[ItemTable.portraitIndex[
                             rightSlot]], 0, 0, 110, 140, 2, 130, 180 - baseY, 0);
                if (rightAnim > 0) {
                    graphics.drawRegion(expressionImages[rightSlot][rightAnim - 1], 0, 0, 94, 63, 2, 137, 180 - baseY + 13, 0);
                }
            }
            // 左侧新出场人物
            if (timer >= 0) {
                graphics.drawImage(spriteCache[ItemTable.portraitIndex[
                             code / 1000]], 0, 180 - baseY, 0);
                if (code % 100 / 10 > 0) {
                    graphics.drawImage(expressionImages[code / 1000][code % 100 / 10 -
                                 1], 7, 180 - baseY + 13, 0);
                }
            }
            // Entry slide: x = timer * 11, from -99 at timer -9 to 0.
            if (leftSlot < 0) {
                if (timer < 0) {
                    timer++;
                    graphics.drawImage(spriteCache[ItemTable.portraitIndex[
                                 code / 1000]], timer * 110 / 10, 180 - baseY, 0);
                    if (code % 100 / 10 > 0) {
                        graphics.drawImage(expressionImages[code / 1000][code % 100 / 10 - 1],
                                     7 + timer * 110 / 10, 180 - baseY + 13, 0);
                    }
                } else if (slotFrame < 12) {
                    // A pause of 12 frames once the portrait is in place.
                    slotFrame++;
                } else if (code % 10 > 0 && slotFrame <
                           12 +
                           (digitImages[code % 10 - 1].getWidth() / 25 * 2 - 1) * 10) {
                    graphics.setClip(70, 180 - baseY, 25, 31);
                    // With n frames in the strip the index runs 0, 1 up to n-1 and back to 0, each
                    // held 10 frames; a 75-pixel strip plays 0,1,2,1,0 over 50 frames.
                    int frame = Math.abs(Math.abs(digitImages[code % 10 - 1].getWidth()
                             / 25 - 1 -
                             (slotFrame - 12) / 10) -
                             (digitImages[code % 10 - 1].getWidth() / 25 - 1));
                    slotFrame++;
                    graphics.drawImage(digitImages[code % 10 - 1],
                                 70 - 25 * frame, 180 - baseY, 0);
                    // A row with no text ends at the strip's last frame and goes straight to the
                    // text phase.
                    if (slotFrame ==
                        12 +
                        (digitImages[code % 10 - 1].getWidth() / 25 * 2 - 1) * 10 &&
                        dialogText[textLine].length <= 1) {
                        textPos = 0;
                        leftSlot = (byte)(code / 1000);
                        leftAnim =
                            (byte)(code % 100 /
                                              10);
                        resultType = -3;
                    }
                } else if (timer < 2 && dialogText[textLine].length > 1) {
                    // A row with text opens the panel over two frames, kind 3 then kind 2, before
                    // the text phase.
                    timer++;
                    paintCurtain(0, 0, 0, 0, 3 - timer / 2);
                    if (timer == 2) {
                        textPos = 0;
                        leftSlot = (byte)(code / 1000);
                        leftAnim =
                            (byte)(code % 100 /
                                              10);
                        resultType = -3;
                    }
                }
                return;
            }
        }
        // Phase 3 mirrors phase 2 on the right.
        if (resultType == 3) {
            if (leftSlot >= 0) {
                graphics.drawImage(spriteCache[ItemTable.portraitIndex[
                             leftSlot]], 0, 180 - baseY, 0);
                if (leftAnim > 0) {
                    graphics.drawImage(expressionImages[leftSlot][leftAnim - 1], 7,
                                 180 - baseY + 13, 0);
                }
            }
            // 右侧新出场人物
            if (timer >= 0) {
                graphics.drawRegion(spriteCache[ItemTable.portraitIndex[
                              code / 1000]], 0, 0, 110,
                              140, 2, 130, 180 - baseY, 0);
                if (code % 100 / 10 > 0) {
                    graphics.drawRegion(expressionImages[code / 1000][code % 100 / 10 -
                                  1], 0, 0, 94, 63, 2,
                                  137, 180 - baseY + 13, 0);
                }
            }
            if (rightSlot < 0) {
                if (timer < 0) {
                    timer++;
                    // Entry slide from the right edge: x = 130 - timer * 11, from 229 at timer -9
                    // to 130.
                    graphics.drawRegion(spriteCache[ItemTable.portraitIndex[
                                  code / 1000]], 0, 0,
                                  110, 140, 2,
                                  130 - timer * 110 / 10, 180 - baseY, 0);
                    if (code % 100 / 10 > 0) {
                        graphics.drawRegion(expressionImages[code / 1000][code % 100 / 10 -
                                      1], 0, 0, 94, 63, 2,
                                      130 - timer * 110 / 10 + 7,
                                      180 - baseY + 13, 0);
                    }
                } else if (slotFrame < 12) {
                    slotFrame++;
                } else if (code % 10 > 0 && slotFrame <
                           12 +
                           (digitImages[code % 10 - 1].getWidth() / 25 * 2 - 1) *
                           10) {
                    int frame = Math.abs(Math.abs(digitImages[code % 10 - 1].getWidth() / 25 - 1 - (slotFrame - 12) / 10) - (digitImages[code % 10 - 1].getWidth() / 25 - 1));
                    slotFrame++;
                    graphics.setClip(150, 180 - baseY, 25, 31);
                    // Strip 3 is drawn unmirrored at x 215; the others are drawn mirrored.
                    if (code % 10 - 1 == 2) {
                        graphics.setClip(215, 180 - baseY, 25, 31);
                        graphics.drawImage(digitImages[2], 215 - 25 * frame, 180 - baseY, 0);
                    } else {
                        graphics.drawRegion(digitImages[code % 10 - 1], 0, 0,
                                      digitImages[code % 10 - 1].
                                      getWidth(),
                                      digitImages[code % 10 - 1]
                                      .getHeight(), 2,
                                      150 - 25 * (3 - frame), 180 - baseY, 0);
                    }
                    if (slotFrame ==
                        12 +
                        (digitImages[code % 10 - 1].getWidth() / 25 * 2 - 1) * 10 &&
                        dialogText[textLine].length <= 1) {
                        textPos = 0;
                        rightSlot = (byte)(code / 1000);
                        rightAnim =
                            (byte)(code % 100 /
                                              10);
                        resultType = -3;
                    }
                } else if (timer < 2 && dialogText[textLine].length > 1) {
                    timer++;
                    paintCurtain(0, 0, 0, 0, 3 - timer / 2);
                    if (timer == 2) {
                        textPos = 0;
                        rightSlot = (byte)(code / 1000);
                        rightAnim =
                            (byte)(code % 100 /
                                              10);
                        resultType = -3;
                    }
                }
            }
            return;
        }
        // Text phase and returning speakers: both sides are redrawn in place first.
        graphics.setClip(0, 0, 240, 320);
        if (leftSlot >= 0) {
            graphics.drawImage(spriteCache[ItemTable.portraitIndex[leftSlot]],
                         0, 180 - baseY, 0);
            if (leftAnim > 0) {
                graphics.drawImage(expressionImages[leftSlot][leftAnim - 1],
                             7, 180 - baseY + 13, 0);
            }
        }
        if (rightSlot >= 0) {
            graphics.drawRegion(spriteCache[ItemTable.portraitIndex[rightSlot]], 0, 0,
                          110, 140, 2, 130, 180 - baseY, 0);
            if (rightAnim > 0) {
                graphics.drawRegion(expressionImages[rightSlot][rightAnim - 1], 0, 0, 94, 63, 2,
                              137, 180 - baseY + 13, 0);
            }
        }
        // A speaker already on screen with a strip first closes the panel, then plays the strip
        // without the 12-frame pause, then reopens the panel.
        if ((resultType == -1 || resultType == -2) && code % 10 > 0) {
            if (timer < 0) {
                // After a row with text the closing takes two frames instead of ten.
                if (timer < -2 && rightCount > 1) {
                    timer = -2;
                }
                timer++;
                paintCurtain(0, 0, 0, 0, 2 - timer / 2);
                return;
            }
            if (code % 10 > 0 &&
                slotFrame < (digitImages[code % 10 - 1].getWidth() / 25 * 2 - 1) *
                10) {
                int frame = Math.abs(Math.abs(digitImages[code % 10 - 1].getWidth() / 25 - 1 - slotFrame / 10) - (digitImages[code % 10 - 1].getWidth() / 25 - 1));
                slotFrame++;
                if (resultType == -1) {
                    graphics.setClip(70, 180 - baseY, 25, 31);
                    graphics.drawImage(digitImages[code % 10 - 1],
                                 70 - 25 * frame, 180 - baseY, 0);
                } else if (resultType == -2) {
                    graphics.setClip(150, 180 - baseY, 25, 31);
                    if (code % 10 - 1 == 2) {
                        graphics.setClip(215, 180 - baseY, 25, 31);
                        graphics.drawImage(digitImages[2], 215 - 25 * frame, 180 - baseY, 0);
                    } else {
                        graphics.drawRegion(digitImages[code % 10 - 1], 0, 0,
                                      digitImages[code % 10 - 1].
                                      getWidth(),
                                      digitImages[code % 10 - 1]
                                      .getHeight(), 2,
                                      150 - 25 * (3 - frame), 180 - baseY, 0);
                    }
                }
                return;
            }
            // Panel reopening over two frames, as in phases 2 and 3.
            if (timer < 2 && dialogText[textLine].length > 1) {
                timer++;
                paintCurtain(0, 0, 0, 0, 3 - timer / 2);
                return;
            }
            resultType = -3;
        }
        // A row with only a code stays 50 frames from timer -10, shows the closing panel for one
        // frame, then moves to the next row.
        if (dialogText[textLine].length < 2) {
            if (timer++ < 40) {
                return;
            }
            if (timer++ < 42) {
                paintCurtain(0, 0, 0, 0, 2);
                return;
            }
            // The next row is set up exactly as in handleTyping; past the last row state 10 closes
            // the scene.
            paintCurtain(240 / (3 + 3 * (timer / 3)),
                         290 - 5 * (1 + timer / 3),
                         240 * (1 + timer / 3) / 3,
                         10 * (1 + timer / 3), 2);
            // 下一句对话
            textLine++;
            if (textLine >= dialogText.length) {
                textPos = 0;
                timer = -10;
                setFrameState((byte)10);
            } else {
                int nextCode = Integer.parseInt(dialogText[textLine][0]);
                rightCount = (byte)dialogText[
                    textLine - 1].length;
                if (leftSlot == nextCode / 1000) {
                    resultType = -1;
                } else if (rightSlot == nextCode / 1000) {
                    resultType = -2;
                } else {
                    resultType = (byte)(nextCode % 1000 / 100);
                }
                slotFrame = 0;
                timer = -10;
                textPos = -2;
            }
            typing = false;
            return;
        }
        // Rows arriving with textPos -2 start typing at character 0.
        if (textPos < 0) {
            textPos = 0;
        }

        // One character per frame, stopping at each full page of 2 * listLimit characters and at
        // the end of the line.
        if(textPos==0 || ((textPos% (2*listLimit))!=0) && textPos < (dialogText[textLine][1].length())){
            textPos ++;
        }
        if (textLine == -1) {
        	textLine = 0;
        }

        // Side digit 0 or 1 puts the name plate on that side.
        paintCurtain(0, 320 - (ItemTable.lineHeight * 2 + 22) - 1,240, ItemTable.lineHeight*2 + 23, code % 1000 / 100);
        graphics.setClip(0, 0, 240, 320);
        // The advance arrow bobs 0 to 2 pixels, changing every 3 frames.
        graphics.drawImage(uiImages[72], 223, 308 + canvas.frameNumber / 3 % 3, 0);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(0xffffff);

        if((textPos-1)%(2*listLimit)<listLimit){
            graphics.drawSubstring(dialogText[textLine][1],((textPos-1)/(2*listLimit))*(2*listLimit),(((textPos-1) % (2 * listLimit)) + 1),
                    textX, textY, 0);
        }else{
            graphics.drawSubstring(dialogText[textLine][1], ((textPos-1)/(2*listLimit))*(2*listLimit),listLimit,
            		textX, textY, 0);

        }
        // The second line appears only once the first is full.
        if((textPos-1)%(2*listLimit)>=listLimit){
            graphics.drawSubstring(dialogText[textLine][1],
                    (textPos-1)/(2*listLimit)*(2*listLimit)+listLimit, (((textPos-1) % (2 * listLimit)) + 1-listLimit),
                    textX, textY + ItemTable.lineHeight + 3,
                    0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Typing is set true only at a page end or the end of the line, which is when handleTyping
        // accepts a key.
        if(textPos%(2*listLimit)!=0 && textPos!=(dialogText[textLine][1].length())){
            typing=false;
        }else{
            typing=true;
        }
    }

    /**
     * State 3: pages of centred lines fade in, stay until a key, fade out, and after the last page
     * the event driver resumes.
     */
    private void paintDialog() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        // Fade-in: textPos counts up to 14, adding one colour step per frame.
        if (!fadingOut) {
            if (textPos < 14) {
                textPos++;
                fadeColor += 986895;
            }
            graphics.setColor(fadeColor);
            graphics.setFont(GameCanvas.font);
            // Lines are centred on y 160: with lineHeight 16 and three lines they start at 134,
            // 152 and 170.
            for (int i1 = 0; i1 < dialogText[textIndex].length; i1++) {
                graphics.drawString(dialogText[textIndex][i1],
                              120,
                              160 - (ItemTable.lineHeight / 2) -
                              ((ItemTable.lineHeight + 2) / 2) * (dialogText[textIndex].length - 1) + i1 * (ItemTable.lineHeight + 2),
                              17);
            }
            return;
        }
        // Fade-out: the same step is taken off each frame until textPos reaches 0.
        if (textPos > 0) {
            textPos--;
            fadeColor -= 986895;
            graphics.setColor(fadeColor);
            graphics.setFont(GameCanvas.font);
            for (int i1 = 0; i1 < dialogText[textIndex].length; i1++) {
                graphics.drawString(dialogText[textIndex][i1],
                              120, 160 - (ItemTable.lineHeight / 2) -
                              ((ItemTable.lineHeight + 2) / 2) * (dialogText[textIndex].length - 1) + i1 * (ItemTable.lineHeight + 2),
                              17);
            }
        } else {
            // The next page starts fading in on the following frame.
            fadingOut = false;
            textIndex++;
            if (textIndex >= dialogText.length) {
                fadeColor = 0xff000000;
                textIndex = 0;
                textPos = -2;
                setFrameState((byte)1);
            }
        }
    }

    // 带背景图的渐显文字
    private void paintScroll() {
        // State 9: like paintDialog but over dialogBg, with an outline colour that fades alongside
        // the text.
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        // The image is centred vertically on y 160.
        graphics.drawImage(dialogBg, 0, 160 - (dialogBg.getHeight() / 2), 0);
        if (!fadingOut) {
            if (textPos < 14) {
                textPos++;
                fadeColor += 986895;
                // The outline colour moves by its own step with each text colour step.
                fadeX += 263172;
            }
            graphics.setColor(fadeColor);
            graphics.setFont(GameCanvas.font);
            for (int i1 = 0; i1 < dialogText[textIndex].length; i1++) {
                drawOutlinedString(dialogText[textIndex][i1], fadeX, fadeColor, 120,
                            150 - (ItemTable.lineHeight / 2) -
                            ((ItemTable.lineHeight + 2) / 2) *
                            (dialogText[textIndex].length - 1) + i1 * (ItemTable.lineHeight + 2),
                            17, graphics);
            }
            return;
        }
        if (textPos > 0) {
            textPos--;
            fadeColor -= 986895;
            fadeX -= 263172;
            graphics.setColor(fadeColor);
            graphics.setFont(GameCanvas.font);
            for (int i1 = 0; i1 < dialogText[textIndex].length; i1++) {
                // 160 - 10 gives the same baseline of 150 as the fade-in lines.
                drawOutlinedString(dialogText[textIndex][i1], fadeX, fadeColor, 120,
                            160 - (ItemTable.lineHeight / 2) - 10 -
                            ((ItemTable.lineHeight + 2) / 2) *
                            (dialogText[textIndex].length - 1) + i1 * (ItemTable.lineHeight + 2),
                            17, graphics);
            }
        } else {
            fadingOut = false;
            textIndex++;
            if (textIndex >= dialogText.length) {
                fadeColor = 0xff000000;
                textIndex = 0;
                textPos = -2;
                setFrameState((byte)1);
            }
        }
    }

    // 脚本结束时由状态1载入下一段，脚本不存在时回到状态0
    private void advanceScript() {
        // textPos -2 gives the next presenting state its two idle frames.
        textPos = -2;
        // Either branch resumes the driver; past the last event eventsDone makes state 1 load the
        // next script.
        if (EventLoader.events != null) {
            if (EventLoader.eventIndex >= EventLoader.events.length) {
                EventLoader.eventsDone = true;
                setFrameState((byte)1);
            } else {
                setFrameState((byte)1);
            }
        } else {
            setFrameState((byte)0);
        }
    }

    // 结束名单
    private void initCredits() {
        // Credits restart from the top each time they begin.
        footerDone = false;
        // Two text lines followed by fifteen empty lines, which only lengthen the scroll.
        footerLines = new String[17];
        footerLines[0] = "遊戲結束";
        footerLines[1] = "謝謝支持！";
        footerLines[2] = "";
        footerLines[3] = "";
        footerLines[4] = "";
        footerLines[5] = "";
        footerLines[6] = "";
        footerLines[7] = "";
        footerLines[8] = "";
        footerLines[9] = "";
        footerLines[10] = "";
        footerLines[11] = "";
        footerLines[12] = "";
        footerLines[13] = "";
        footerLines[14] = "";
        footerLines[15] = "";
        footerLines[16] = "";

    }

    // 向上滚动名单
    private void paintCredits() {
        // Lines rise 2 pixels per frame from the bottom, spaced by the main font height.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(0, 0, 8));
        for (int i1 = 0; i1 < footerLines.length; i1++) {
            graphics.drawString(footerLines[i1], 120,
                          320 - timer * 2 + i1 * GameCanvas.font.getHeight()
                          + 4, 17);
        }
        // Done once the top line is 327 pixels above the screen: 320 - 2 * 324 = -328 at timer
        // 324.
        if (320 - timer * 2 < -327) {
            footerDone = true;
        } else {
            footerDone = false;
        }
    }

    /**
     * Keys while names still scroll are ignored; only footerDone lets a key leave.
     */
    private void handleCredits(int key) {
        // 名单结束后按键返回
        if (key != 0 && footerDone) {
            // The game is over: clear it as the system menu's return to the title does.
            resetScript();
            resetGame();
            canvas.imageLoader.switchTo(this, canvas.gameMenu, (byte)3);
        }
    }

    /**
     * Clears the event position and the loaded script; the script number eventIndex is left for
     * resetGame.
     */
    void resetScript() {
        EventLoader.eventIndex = 0;
        EventLoader.eventsDone = false;
        EventLoader.dialogs = null;
        EventLoader.events = null;
        dialogText = null;
        script = null;
    }

    /**
     * Resets the story counters, empties party and item vectors in place so shared references stay
     * valid, and clears the first 400 flag entries.
     */
    public void resetGame() {
        player.stage = 0;
        eventIndex = 0;
        progress = 0;
        listItems.removeAllElements();
        inventory.removeAllElements();
        cards.removeAllElements();
        for (int i1 = 0; i1 < 400; i1++) {
            Flags.occupied[i1] = false;
            Flags.offsets[i1] = -1;
        }
    }

    /**
     * Record slotIndex+1 holds slot slotIndex, since record ids start at 1. The field order here is the save
     * format, so loading must read the same fields in the same order.
     */
    void saveGame(int slotIndex) {
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // The in-memory slot summary is updated even if the write below fails.
            GameMenu.slotStatus[slotIndex] = progress;
            GameMenu.slotTimes[slotIndex] = playTime;
            // Uses the first card's level, so cards must not be empty.
            GameMenu.slotFlags[slotIndex] = ((Card)cards.elementAt(0)).level;
            // This is the progress byte. GameMenu.slotStatus gets the same value, and a slot with
            // status >= 0 can be loaded.
            dataStream.writeByte(progress);
            // Header is 22 bytes in all: progress, 8-byte play time, level, event index, save
            // slot, stage, 2-byte position, flag, map id, 4-byte gold and card count.
            dataStream.writeLong(playTime);
            dataStream.writeByte(GameMenu.slotFlags[slotIndex]);
            dataStream.writeByte(eventIndex);
            dataStream.writeByte(saveSlot);
            dataStream.writeByte(player.stage);
            dataStream.writeShort(player.position);
            dataStream.writeByte(player.flag);
            dataStream.writeByte(mapManager.mapId);
            dataStream.writeInt(BattleUnit.gold);
            // Card count as one byte; each card then takes 53 bytes: 10 bytes, 10 shorts, 15 bytes
            // for the skills and their count, and 4 shorts of equipped ids.
            dataStream.writeByte(cards.size());
            for (int i2 = 0; i2 < cards.size(); i2++) {
                dataStream.writeByte(((Card)cards.elementAt(i2)).id);
                dataStream.writeByte(((Card)cards.elementAt(i2)).kind);
                dataStream.writeByte(((Card)cards.elementAt(i2)).rank);
                dataStream.writeByte(((Card)cards.elementAt(i2)).move);
                dataStream.writeByte(((Card)cards.elementAt(i2)).range);
                dataStream.writeByte(((Card)cards.elementAt(i2)).element);
                dataStream.writeByte(((Card)cards.elementAt(i2)).weaponType);
                dataStream.writeByte(((Card)cards.elementAt(i2)).armorType);
                dataStream.writeByte(((Card)cards.elementAt(i2)).accessoryType);
                dataStream.writeByte(((Card)cards.elementAt(i2)).level);
                dataStream.writeShort(((Card)cards.elementAt(i2)).hp);
                dataStream.writeShort(((Card)cards.elementAt(i2)).mp);
                dataStream.writeShort(((Card)cards.elementAt(i2)).sp);
                dataStream.writeShort(((Card)cards.elementAt(i2)).exp);
                dataStream.writeShort(((Card)cards.elementAt(i2)).attack);
                dataStream.writeShort(((Card)cards.elementAt(i2)).defense);
                dataStream.writeShort(((Card)cards.elementAt(i2)).magic);
                dataStream.writeShort(((Card)cards.elementAt(i2)).resist);
                dataStream.writeShort(((Card)cards.elementAt(i2)).agility);
                dataStream.writeShort(((Card)cards.elementAt(i2)).hit);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill0);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill1);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill2);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill3);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill4);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill5);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill6);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill7);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill8);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill9);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill10);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill11);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill12);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skill13);
                dataStream.writeByte(((Card)cards.elementAt(i2)).skillCount);
                dataStream.writeShort(((Card)cards.elementAt(i2)).weaponId);
                dataStream.writeShort(((Card)cards.elementAt(i2)).armorId);
                dataStream.writeShort(((Card)cards.elementAt(i2)).accessoryId);
                dataStream.writeShort(((Card)cards.elementAt(i2)).ornamentId);
            }

            // Stack count as a short, then 3 bytes per stack: item id short and count byte.
            short count = (short)inventory.size();
            dataStream.writeShort(count);
            for (int i2 = 0; i2 < count; i2++) {
                Slot slot = (Slot)inventory.elementAt(i2);
                dataStream.writeShort(slot.itemId);
                dataStream.writeByte(slot.count);
            }

            // A save made in battle (saveSlot 1) ends with the battle that loadGame reads back.
            if (saveSlot != 0) {
                canvas.battleScene.writeBattle(dataStream);
            } else {
            dataStream.writeByte(bgIndex);
            dataStream.writeByte(bgFrame);
            }
            // The streams are closed only after the byte array is taken.
            data = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
        }
        catch (Exception exception) {
        }
        // If building the bytes failed, data stays null and this write fails into its own handler,
        // leaving the record as it was.
        try {
            // The store is created if missing and is closed even when the write throws.
            RecordStore recordstore = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
            try {
                // setRecord replaces an existing record, so the slot's record must already exist;
                // otherwise the exception is printed and nothing is saved.
                recordstore.setRecord(slotIndex + 1, data, 0, data.length);
            } finally {
                recordstore.closeRecordStore();
            }
        }
        catch (Exception exception1) {
            exception1.printStackTrace();
            return;
        }
    }

    /**
     * Adds one unit of itemId: to its stack if present, otherwise as a new stack of 1.
     */
    public void addItem(short itemId) {
        int notFound = 1;
        if (inventory.size() != 0) {
            itemEnum = inventory.elements();
            while (itemEnum.hasMoreElements()) {
                currentItem = (Slot)itemEnum.nextElement();
                if (itemId == currentItem.itemId) {
                    notFound = 0;
                    // A full stack of 99 takes no more; the extra unit is dropped.
                    if (currentItem.count < 99) {
                        currentItem.count++;
                    }
                    break;
                }
            }
            // Not held yet: a new stack is appended at the end.
            if (notFound != 0) {
                currentItem = new Slot();
                currentItem.itemId = itemId;
                currentItem.count = 1;
                inventory.addElement(currentItem);
            }
        } else {
            // With an empty inventory a new Vector replaces the old one.
            inventory = new Vector();
            currentItem = new Slot();
            currentItem.itemId = itemId;
            currentItem.count = 1;
            inventory.addElement(currentItem);
        }
        currentItem = null;
    }

    /**
     * Adds amount units, capping the stack at 99: a stack of 95 plus 10 becomes 99.
     */
    public void addItems(short itemId, int amount) {
        int notFound = 1;
        if (inventory.size() != 0) {
            itemEnum = inventory.elements();
            while (itemEnum.hasMoreElements()) {
                currentItem = (Slot)itemEnum.nextElement();
                if (itemId == currentItem.itemId) {
                    notFound = 0;
                    if (currentItem.count <= 99 -
                        amount) {
                        currentItem.count += amount;
                    } else {
                        currentItem.count = 99;
                    }
                    break;
                }
            }
            if (notFound != 0) {
                currentItem = new Slot();
                currentItem.itemId = itemId;
                // A new stack stores amount as a byte; handleQuantity keeps purchases at 99 or
                // less.
                currentItem.count = (byte)amount;
                inventory.addElement(currentItem);
            }
        } else {
            inventory = new Vector();
            currentItem = new Slot();
            currentItem.itemId = itemId;
            currentItem.count = (byte)amount;
            inventory.addElement(currentItem);
        }
        currentItem = null;
    }

    // Number of itemId held in the inventory (0 when there is no stack).
    int countHeld(short itemId) {
        // Returns the first matching stack's count, or 0 if none matches.
        for (int i1 = 0; i1 < inventory.size(); i1++) {
            Slot slot = (Slot)inventory.elementAt(i1);
            if (slot.itemId == itemId) {
                return slot.count;
            }
        }
        return 0;
    }

    /**
     * Removes one unit of itemId; a stack reaching 0 is removed. An id not held changes nothing.
     */
    public void removeItem(short itemId) {
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            if (itemId == currentItem.itemId) {
                currentItem.count--;
                if (currentItem.count == 0) {
                    inventory.removeElement(currentItem);
                }
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Removes amount units from the stack matching both itemId and slotType; 5 taken from a stack
     * of 5 removes the stack.
     */
    public void removeItems(short itemId, int slotType, int amount) {
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            if (itemId == currentItem.itemId &&
                slotType == currentItem.slotType) {
                currentItem.count -= amount;
                if (currentItem.count <= 0) {
                    inventory.removeElement(currentItem);
                }
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Rebuilds listItems with held stacks of ids 0 to 51; the entries are the inventory's own Slot
     * objects.
     */
    public void filterWeapons() {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            if (currentItem.itemId >= 0 && currentItem.itemId <= 51) {
                listItems.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Rebuilds listItems with held stacks of ids 52 to 72.
     */
    public void filterArmor() {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            if (currentItem.itemId >= 52 && currentItem.itemId <= 72) {
                listItems.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Rebuilds listItems with held stacks of ids 73 to 85.
     */
    public void filterAccessories() {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            if (currentItem.itemId >= 73 && currentItem.itemId <= 85) {
                listItems.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Rebuilds listItems with held stacks of ids 86 to 95.
     */
    public void filterOrnaments() {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            if (currentItem.itemId >= 86 && currentItem.itemId <= 95) {
                listItems.addElement(currentItem);
            }
        }
        currentItem = null;
    }


    /**
     * Rebuilds listItems with held stacks of ids 96 to 110.
     */
    public void filterConsumables() {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            if (currentItem.itemId >= 96 && currentItem.itemId <= 110) {
                listItems.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Tab order for item and selling lists: 0 ids 96 to 110, 1 ids 0 to 51, 2 ids 52 to 72, 3 ids
     * 73 to 85, 4 ids 86 to 95; each starts at the top.
     */
    public void selectFilter(int tab) {
        listIndex = 0;
        scrollOffset = 0;
        switch (tab) {
        case 0:
            filterConsumables();
            break;

        case 1:
            filterWeapons();
            break;

        case 2:
            filterArmor();
            break;

        case 3:
            filterAccessories();
            break;

        case 4:
            filterOrnaments();
            break;

        default:
            break;
        }
    }

    /**
     * Categories 0, 1 and 2 take ids 0 to 19, 20 to 39 and 40 to 51; any other category gives an
     * empty list, which shows the no-equipment message.
     */
    public void filterWeaponsOfType(int category) {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            switch (category) {
            case 0:
                if (currentItem.itemId <= 19) {
                    listItems.addElement(currentItem);
                }
                break;

            case 1:
                if (currentItem.itemId >= 20 && currentItem.itemId <= 39) {
                    listItems.addElement(currentItem);
                }
                break;

            case 2:
                if (currentItem.itemId >= 40 && currentItem.itemId <= 51) {
                    listItems.addElement(currentItem);
                }
                break;

            default:
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Categories 3, 4 and 5 take ids 52 to 58, 59 to 65 and 66 to 72.
     */
    public void filterArmorOfType(int category) {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            switch (category) {
            case 3:
                if (currentItem.itemId >= 52 && currentItem.itemId <= 58) {
                    listItems.addElement(currentItem);
                }
                break;

            case 4:
                if (currentItem.itemId >= 59 && currentItem.itemId <= 65) {
                    listItems.addElement(currentItem);
                }
                break;

            case 5:
                if (currentItem.itemId >= 66 && currentItem.itemId <= 72) {
                    listItems.addElement(currentItem);
                }
                break;

            default:
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Categories 6 and 7 take ids 73 to 78 and 79 to 85.
     */
    public void filterAccessoriesOfType(int category) {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            switch (category) {
            case 6:
                if (currentItem.itemId >= 73 && currentItem.itemId <= 78) {
                    listItems.addElement(currentItem);
                }
                break;

            case 7:
                if (currentItem.itemId >= 79 && currentItem.itemId <= 85) {
                    listItems.addElement(currentItem);
                }
                break;

            default:
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Only category 8 matches, taking ids 86 to 95.
     */
    public void filterOrnamentsOfType(int category) {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        itemEnum = inventory.elements();
        while (itemEnum.hasMoreElements()) {
            currentItem = (Slot)itemEnum.nextElement();
            switch (category) {
            case 8:
                if (currentItem.itemId >= 86 && currentItem.itemId <= 95) {
                    listItems.addElement(currentItem);
                }
                break;

            default:
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Fills listItems with the shop's stock for the current progress and tab.
     */
    public void loadShopItems(int tab) {
        if (listItems == null) {
            listItems = new Vector();
        } else if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        // Progress 0 to 3 gives tier 0, 4 to 8 tier 1, 9 and above tier 2; progress 6 reads
        // shopItems[1][tab].
        int tier = 0;
        if (progress >= 9) {
            tier = 2;
        } else if (progress >= 4) {
            tier = 1;
        } else if (progress >= 0) {
            tier = 0;
        }
        for (int i = 0; i < ItemTable.shopItems[tier][tab].length; i++) {
            currentItem = new Slot();
            currentItem.itemId = ItemTable.shopItems[tier][tab][i];
            currentItem.count = 1;
            // Shop rows are fresh Slots of count 1, not inventory stacks.
            currentItem.slotType = 0;
            listItems.addElement(currentItem);
        }
        currentItem = null;
    }

    /**
     * Unequipping takes the bonuses off and returns one unit to the inventory; equipping adds them
     * and takes one unit out.
     */
    private void applyItem(Card card, Slot slot, boolean unequip) {
        if (unequip) {        // 卸下并放回背包
            applyStats(card, slot, false);
            addItem(slot.itemId);
        } else {
            applyStats(card, slot, true);
            removeItem(slot.itemId);
        }
    }

    /**
     * The id range picks the part; an item already in that part is unequipped before the new one
     * is applied.
     */
    private void equipItem(Card card, Slot slot) {
        if (slot.itemId >= 0 && slot.itemId <= 51) {
            if (card.weaponId == -1) {
                applyItem(card, slot, false);
            } else if (card.weaponId != -1) {
                Slot oldSlot;
                oldSlot = new Slot();
                oldSlot.itemId = card.weaponId;
                oldSlot.count = 1;
                oldSlot.slotType = 0;
                // Unequipping first matters: it resets element and skills 10 and 12, which
                // applying the new item then sets again.
                applyItem(card, oldSlot, true);
                applyItem(card, slot, false);
            }
            // Stored as a byte; ids up to 110 fit.
            card.weaponId = ((byte)slot.itemId);
        } else if (slot.itemId >= 52 && slot.itemId <=
                   72) {
            if (card.armorId == -1) {
                applyItem(card, slot, false);
            } else if (card.armorId != -1) {
                Slot oldSlot;
                oldSlot = new Slot();
                oldSlot.itemId = card.armorId;
                oldSlot.count = 1;
                oldSlot.slotType = 0;
                applyItem(card, oldSlot, true);
                applyItem(card, slot, false);
            }
            card.armorId = ((byte)slot.itemId);
        } else if (slot.itemId >= 73 && slot.itemId <=
                   85) {
            if (card.accessoryId == -1) {
                applyItem(card, slot, false);
            } else if (card.accessoryId != -1) {
                Slot oldSlot;
                oldSlot = new Slot();
                oldSlot.itemId = card.accessoryId;
                oldSlot.count = 1;
                oldSlot.slotType = 0;
                applyItem(card, oldSlot, true);
                applyItem(card, slot, false);
            }
            card.accessoryId = ((byte)slot.itemId);
        } else if (slot.itemId >= 86 && slot.itemId <=
                   95) {
            if (card.ornamentId == -1) {
                applyItem(card, slot, false);
            } else if (card.ornamentId != -1) {
                Slot oldSlot;
                oldSlot = new Slot();
                oldSlot.itemId = card.ornamentId;
                oldSlot.count = 1;
                oldSlot.slotType = 0;
                applyItem(card, oldSlot, true);
                applyItem(card, slot, false);
            }
            card.ornamentId = ((byte)slot.itemId);
        }
    }

    // 更新角色属性
    private void applyStats(Card card, Slot slot, boolean equip) {
        // Equipping adds each bonus and unequipping subtracts the same bonus, so equipping then
        // removing an item restores the card's stats.
        if (equip) {        // 装备
            // Items of equipment category below 3 also set the card's element and fill skill slots
            // 10 and 12, counting each skill in skillCount.
            if (ItemTable.equipment[slot.itemId].category <
                3) {
                card.element = ItemTable.equipment[slot.itemId].element;
                if (ItemTable.equipment[slot.itemId].skill > 0) {
                    card.skill10 = ItemTable.equipment[slot.itemId].skill;
                    card.skillCount ++;
                }
                if (ItemTable.equipment[slot.itemId].secondSkill > 0) {
                    card.skill12 = ItemTable.equipment[slot.itemId].secondSkill;
                    card.skillCount++;
                }
            }
            card.hp +=ItemTable.equipment[slot.itemId].hpBonus;
            card.mp +=ItemTable.equipment[slot.itemId].mpBonus;
            card.sp +=ItemTable.equipment[slot.itemId].spBonus;
            card.attack +=ItemTable.equipment[slot.itemId].attackBonus;
            card.defense +=ItemTable.equipment[slot.itemId].defenseBonus;
            card.magic +=ItemTable.equipment[slot.itemId].magicBonus;
            card.resist +=ItemTable.equipment[slot.itemId].resistBonus;
            card.agility +=ItemTable.equipment[slot.itemId].agilityBonus;
            card.hit +=ItemTable.equipment[slot.itemId].hitBonus;
        } else {
            // Removing such an item resets element and both skill slots to -1 and drops skillCount
            // for each skill it gave.
            if(ItemTable.equipment[slot.itemId].category<3){
                card.element=-1;
                card.skill10=-1;
                if(ItemTable.equipment[slot.itemId].skill>0) card.skillCount--;
                card.skill12=-1;
                if(ItemTable.equipment[slot.itemId].secondSkill>0) card.skillCount--;
            }
            card.hp-= ItemTable.equipment[slot.itemId].hpBonus;
            card.mp-= ItemTable.equipment[slot.itemId].mpBonus;
            card.sp-= ItemTable.equipment[slot.itemId].spBonus;
            card.attack-= ItemTable.equipment[slot.itemId].attackBonus;
            card.defense-= ItemTable.equipment[slot.itemId].defenseBonus;
            card.magic-= ItemTable.equipment[slot.itemId].magicBonus;
            card.resist-= ItemTable.equipment[slot.itemId].resistBonus;
            card.agility-= ItemTable.equipment[slot.itemId].agilityBonus;
            card.hit-= ItemTable.equipment[slot.itemId].hitBonus;
        }
    }

    // 绘制背景
    private void paintCurrentBackground() {
        // Draws the background selected by the last kind 7 event.
        paintBackground(bgImages[bgIndex], bgFrame);
    }

    /**
     * Shared painter of the item, shop and selling lists: gold, tab icons, highlighted row with
     * its name and description, then up to rowsPerPage rows.
     */
    public void paintCommandMenu() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[34], 140, 4, 0);
        drawNumberFromLeft(BattleUnit.gold, 172, 8, 0, uiImages[0], graphics);
        // The tab label strip has 13-pixel rows; the clip shows the row of the current tab.
        graphics.setClip(43, 35, uiImages[25].getWidth(), 13);
        graphics.drawImage(uiImages[25], 43, 35 - cursor * 13, 0);
        drawImagePair(uiImages[31], uiImages[32], 118,
                    37, 108, 12);
        for (int i2 = 0; i2 < 5; i2++) {
            // 当前页签为0，其他为1
            int inactive = Math.abs(i2 - cursor) *
                10 / (10 * Math.abs(i2 - cursor) - 1);
            // The current tab draws icon i2 + 5 and the others icon i2: with cursor 2, tab 2 uses
            // icon 7.
            graphics.setClip(137 + i2 * 14, 36, 14, 14);
            graphics.drawImage(uiImages[49], 137 + i2 * 14 -
                         (i2 + (1 - inactive) * 5) * 14, 36, 0);
        }
        int[] nameInfo = new int[2];
        // The highlight follows listIndex, counted from scrollOffset.
        if (!listItems.isEmpty()) {
            drawRectColor(true, 301748, 8, 59 + (listIndex - scrollOffset) * 13,
              223, 13);
            graphics.drawImage(uiImages[13], 21 + canvas.frameNumber / 3 % 2,
                         62 + (listIndex - scrollOffset) * 13, 0);
            // During the quantity step the description and equipment icons are left out.
            if (state != -12) {
                Slot slot = (Slot)listItems.elementAt(listIndex);
                nameInfo[0] = slot.itemId;
                locateItemName(nameInfo);
                graphics.setClip(0, 280, 240, 11);
                graphics.drawImage(uiImages[nameInfo[0] + 34], 120, 280 - nameInfo[1] * 11,
                             17);
                drawScrollText(slot.itemId, 0, 0,
                                  getItemText(slot.itemId),
                                  -2);
                drawEquipIcons(slot.itemId);
            }
        }
        for (int i2 = 0; i2 < listItems.size(); i2++) {
            Slot slot = (Slot)listItems.elementAt(scrollOffset +
                i2);
            nameInfo[0] = slot.itemId;
            locateItemName(nameInfo);
            graphics.setClip(38, 60 + i2 * 13, 11, 13);
            graphics.drawImage(uiImages[59], 38 - ItemTable.equipment[slot.itemId].
                         iconIndex *
                         11, 60 + i2 * 13, 0);
            if (slot.itemId < 52) {
                graphics.setClip(211, 57 + i2 * 13, 14, 14);
                graphics.drawImage(uiImages[83], 211 - ItemTable.equipment[slot.itemId].element *
                             14, 57 + i2 * 13, 0);
            }
            graphics.setClip( (240 - uiImages[nameInfo[0]].getWidth()) / 2 - 28, 59 + i2 * 13 + 1, uiImages[nameInfo[0]].getWidth(), 12);
            graphics.drawImage(uiImages[nameInfo[0]], (240 - uiImages[nameInfo[0]].getWidth()) / 2 - 28, 59 + i2 * 13 + 1 - nameInfo[1] * 12, 0);
            // The buy list shows the full price, the selling list a quarter of it rounded down.
            if (state == -10) {
                drawNumberFromLeft(ItemTable.equipment[slot.itemId].price, 145,
                                 62 + i2 * 13, 0, uiImages[0], graphics);
            } else if (state == -11) {
                drawNumberFromLeft(ItemTable.equipment[slot.itemId].price / 4,
                                 145, 62 + i2 * 13, 0, uiImages[0], graphics);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(uiImages[64], 182, 63 + i2 * 13, 0);
            drawNumberFromLeft(slot.count, 192, 62 + i2 * 13, 0, uiImages[0], graphics);
            // Stops after rowsPerPage rows.
            if (i2 == rowsPerPage - 1) {
                break;
            }
        }
    }
}
