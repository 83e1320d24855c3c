/**
 * One row of the item table.
 */
class EquipmentItem
{
	short id;
	byte category;
	short price;
	byte iconIndex;
	byte element;
	byte skill;
	byte secondSkill;
	/**
	 * The nine bonuses follow the order of Card's stats from hp to hit, with no exp bonus.
	 */
	short hpBonus;
	short mpBonus;
	short spBonus;
	short attackBonus;
	short defenseBonus;
	short magicBonus;
	short resistBonus;
	short agilityBonus;
	short hitBonus;
	byte flags;
	short bonusB;
}
