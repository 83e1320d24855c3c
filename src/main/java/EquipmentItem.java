/**
 * One row of the item table; each value is also kept under the other names its readers use.
 */
class EquipmentItem
{
	short id, effectType;
	byte category;
	short price;
	byte iconIndex, frame;
	byte element, mp;
	byte skill, icon, attack;
	byte secondSkill, iconAlt, magic;
	short hpBonus, strength, amountA;
	short mpBonus, agility, intellect, amountB;
	short spBonus, wisdom, exp;
	short attackBonus, vitality;
	short defenseBonus, luck;
	short magicBonus, resist, defense;
	short resistBonus, charm, resistance;
	short agilityBonus, guard;
	short hitBonus, spirit, stamina;
	byte flags;
	short bonusB;
}
