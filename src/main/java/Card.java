/**
 * One party member, field for field in the order of its save record.
 */
public class Card
{
	byte id, kind, rank, move, range, element, weaponType, armorType, accessoryType, level;
	/**
	 * BattleScene.endAction writes level, hp, mp, exp, attack, defense and magic back after each
	 * party action.
	 */
	short hp, mp, sp, exp, attack, defense, magic, resist, agility, hit;
	// Seven (skill id, unlock level) pairs; pairs 5 and 6 are the skills granted by equipment.
	byte skill0, skill1, skill2, skill3, skill4, skill5, skill6;
	byte skill7, skill8, skill9, skill10, skill11, skill12, skill13;
	byte skillCount;
	// Equipped item ids, -1 for none.
	short weaponId, armorId, accessoryId, ornamentId;
}
