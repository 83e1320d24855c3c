import javax.microedition.lcdui.Font;

/**
 * Static holder: the item table (filled by GameCanvas.loadEquipment), menu texts, font and tables.
 */
class ItemTable
{
	// The item table, indexed by item id.
	static EquipmentItem[] equipment;
	// Line shown on the pause screen.
	static String[] pauseLines = {"遊戲暫停 按5鍵繼續"};
	/**
	 * Shared by every screen; BattleScene sets it before drawing its command and item text.
	 */
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Measured once, when the class loads.
	 */
	static final int fontHeight = font.getHeight();
	// GameScreen's static initialiser divides by this, so it is a constant.
	static final int lineHeight = 20;
	/**
	 * 22 pixels: a 20-pixel line plus a 2-pixel gap.
	 */
	static final int lineSpacing = lineHeight + 2;
	// The about page (main menu entry 3).
	static String[] aboutLines = {
		"關於本遊戲",
		"",
		"戰棋角色扮演遊戲",
		"版本 1.0",
		"",
		"帶領隊伍在地圖上作戰，",
		"擊敗全部敵人即可獲勝。",
		"",
		"按5鍵或#鍵返回"
	};
	// The help page (main menu entry 4).
	static String[] helpLines = {
		"操作說明",
		"",
		"2、4、6、8鍵：移動",
		"5鍵、*鍵、左軟鍵：確定",
		"#鍵、右軟鍵：返回"
	};
	// Portrait offset inside the battle status window, per head id.
	static int[][] positions = new int[26][2];
	// Dialog speaker slot to portrait index.
	static byte[] portraitIndex = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
		13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
	};
	// Cards shown in the party screens, one row per progress value.
	static byte[][] cardLists = {
		{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
		{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
		{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
		{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}
	};
	// Shop stock [tier][tab][]: consumables, weapons, armour, accessories, ornaments.
	static short[][][] shopItems = {
		{{96, 98}, {0, 20, 40}, {52, 59, 66}, {73, 79}, {86}},
		{{96, 97, 98, 99}, {0, 1, 20, 21, 40, 41}, {52, 53, 59, 60, 66, 67}, {73, 74, 79, 80}, {86, 87}},
		{{96, 97, 98, 99, 100, 101}, {1, 2, 21, 22, 41, 42}, {53, 54, 60, 61, 67, 68}, {74, 75, 80, 81}, {87, 88, 89}}
	};
}
