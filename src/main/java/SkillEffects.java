/**
 * Applies the battle effect chosen by an integer id to an actor and a target BattleUnit, writing
 * results straight into their fields. Effects read shared static state: BattleScene.weatherType
 * and attackTick, the species entry at BattleUnit.tableIndex, BattleUnit.isCounter and the card
 * list in GameScreen. Damage ids index the factor tables by weather and the units' palettes. Ids 4
 * to 8 derive energy, gauge, evade, hit rate and colour, and id 9 applies a level-up by group and
 * rebuilds the skill list.
 */
class SkillEffects {
	
	/**
	 * attackFactors is indexed by weather then actor palette, defenseFactors by target palette
	 * then actor palette; both indices must stay within 0..3.
	 */
	public static final byte[][] attackFactors = { {13, 9, 13, 10}, {13, 13, 7, 9}, {13, 11, 9, 7}, {13, 7, 10, 13} } ;
	public static final byte[][] defenseFactors = { {10, 7, 7, 7}, {13, 10, 7, 13}, {13, 13, 10, 7}, {13, 7, 13, 10} } ;
	
	public static void applySkillEffect(int skillId, BattleUnit actor, BattleUnit target) {
		int count ;
		switch (skillId) {
			// Ids -3 to -1 only compute actor.pendingDamage, with no random spread and no change
			// to hp.
			case -3 :
				// For attack 30, defense 20 and level 5 the base is 35; with factors 13 and 10
				// this gives 35 * 13 * 10 / 100 = 45.
				actor.pendingDamage = ((actor.attack - target.defense + 20 + actor.level)
						* attackFactors[BattleScene.weatherType][actor.palette]
						   * defenseFactors[target.palette][actor.palette] / 100) ;
				return ;
			case -2 :
				actor.pendingDamage = ((((2 * SpeciesData.entries[BattleUnit.tableIndex].baseAttack) / 3) + (((actor.speed - target.speed + (SpeciesData.entries[BattleUnit.tableIndex].baseAttack / 3) + actor.level)
						* defenseFactors[target.palette][actor.palette] * SpeciesData.entries[BattleUnit.tableIndex].affinity[BattleScene.weatherType]  / 100)))) ;
				return ;
			case -1 :
				actor.pendingDamage = ((((2 * SpeciesData.entries[BattleUnit.tableIndex].baseAttack) / 3) + (((((actor.attack * 3) / 5) + ((actor.speed * 2) / 5))
						- target.defense + (SpeciesData.entries[BattleUnit.tableIndex].baseAttack / 3) + actor.level) * defenseFactors[target.palette][actor.palette]
								* SpeciesData.entries[BattleUnit.tableIndex].affinity[BattleScene.weatherType]  / 100))) ;
				return ;
			// Same base as -3, scaled by 13 and a random 90 to 110 percent, then divided by
			// 100000: the same unit with a roll of 100 gets 35 * 13 * 13 * 10 * 100 / 100000 = 59.
			// Damage is at least 1 and hp stops at 0.
			case 0 :
				target.pendingDamage = ((((actor.attack - target.defense + 20 + actor.level) * 13)
						* attackFactors[BattleScene.weatherType][actor.palette] * defenseFactors[target.palette][actor.palette]) * GameCanvas.randomRange(90, 110)) / 100000 ;
				if (target.pendingDamage < 1) { target.pendingDamage = 1 ; } ;
				target.hp -= target.pendingDamage ;
				if (target.hp < 0) { target.hp = 0 ; } ;
				return ;
			case 1 :
				// Two thirds of the species base attack, plus a speed-gap term scaled by the
				// palette factor, the species affinity for the current weather and the roll; the
				// division by 10000 applies only to that second term.
				target.pendingDamage = ((2 * SpeciesData.entries[BattleUnit.tableIndex].baseAttack) / 3) + (((actor.speed - target.speed + (SpeciesData.entries[BattleUnit.tableIndex].baseAttack / 3) + actor.level)
						* defenseFactors[target.palette][actor.palette] * SpeciesData.entries[BattleUnit.tableIndex].affinity[BattleScene.weatherType] * GameCanvas.randomRange(90, 110)) / 10000) ;
				if (target.pendingDamage < 1) { target.pendingDamage = 1 ; } ;
				target.hp -= target.pendingDamage ;
				if (target.hp < 0) { target.hp = 0 ; } ;
				return ;
			// Heals the target; any excess over maxHp is taken off pendingDamage so it holds the
			// amount actually restored. With hp 90, maxHp 100 and a heal of 25, hp reaches 115,
			// pendingDamage drops to 10 and hp is capped at 100.
			case 2 :
				target.pendingDamage = (((actor.speed * 2) + SpeciesData.entries[BattleUnit.tableIndex].baseAttack) * GameCanvas.randomRange(90, 110)) / 100 ;
				target.hp += target.pendingDamage ;
				if (target.hp > target.maxHp) {
					target.pendingDamage -= target.hp - target.maxHp ;
					target.hp = target.maxHp ;
				} ;
				return ;
			// Like id 1, but the gap term mixes three fifths of attack and two fifths of speed
			// against the target's defense.
			case 3 :
				target.pendingDamage = ((2 * SpeciesData.entries[BattleUnit.tableIndex].baseAttack) / 3) + ((((((actor.attack * 3) / 5) + ((actor.speed * 2) / 5)) -
						target.defense + (SpeciesData.entries[BattleUnit.tableIndex].baseAttack / 3) + actor.level) * defenseFactors[target.palette][actor.palette] * SpeciesData.entries[BattleUnit.tableIndex].affinity[BattleScene.weatherType]
						   * GameCanvas.randomRange(90, 110)) / 10000) ;
				if (target.pendingDamage < 1) { target.pendingDamage = 1 ; } ;
				target.hp -= target.pendingDamage ;
				if (target.hp < 0) { target.hp = 0 ; } ;
				return ;
			case 4 :
				// energy gain depends on the level gap; tripled when the target is down
				if (!BattleUnit.isCounter) {
					if (actor.level <= target.level) {
						actor.counterDamage = (short) (8 + (2 * (target.level - actor.level))) ;
					} else {
						// An actor above the target loses one point per level of gap, so a large
						// lead drives the value down to the floor of 1 below.
						actor.counterDamage = (short) (8 + (target.level - actor.level)) ;
					} ;
					if (target.hp <= 0) { actor.counterDamage *= 3 ; }
				} else {
					if (actor.level <= target.level) {
						actor.counterDamage = (short) (10 + (4 * (target.level - actor.level))) ;
					} else {
						actor.counterDamage = (short) (10 + ((target.level - actor.level) / 2)) ;
					} ;
					if (target.hp <= 0) { actor.counterDamage *= 3 ; }
				} ;
				if (actor.counterDamage <= 1) { actor.counterDamage = 1 ; } ;
				// Whole tens go to rangeValue, and a positive remainder adds one more only when
				// counterDamage reaches attackTick. Actor level 5 against level 7 outside a
				// counter gives 8 + 2 * 2 = 12, so rangeValue gains 1, plus 1 if 12 >= attackTick.
				actor.rangeValue += (actor.counterDamage / 10) ;
				if ((actor.counterDamage % 10 < 10) && (actor.counterDamage % 10 > 0)) {
					if (actor.counterDamage >= BattleScene.attackTick) { actor.rangeValue++ ; } ;
				} ;
				return ;
			case 5 :
				actor.gauge = 100 ;
				return ;
			case 6 :
				// Equal agility gives 10 and a gap of 2 gives 20; the result is stored as a byte.
				actor.evade = (byte) (10 + (5 * (actor.agility - target.agility))) ;
				return ;
			case 7 :
				// At least double dexterity gives 100, between equal and double 90 to 100, above
				// half 60 to 90, and otherwise 60 plus the raw gap. Dexterity 15 against 10 gives
				// 90 + 5 * 10 / 10 = 95; 7 against 10 gives 60 + 2 * 30 / 5 = 72.
				if (actor.dexterity >= (2 * target.dexterity)) {
					actor.hitRate = (byte) 100 ;
				} else {
					if (actor.dexterity >= target.dexterity && actor.dexterity <= (2 * target.dexterity)) {
						actor.hitRate = (byte) (90 + ((actor.dexterity - target.dexterity) * 10 / target.dexterity)) ;
					} else if (actor.dexterity < target.dexterity && actor.dexterity > (target.dexterity / 2)) {
						actor.hitRate = (byte) (60 + ((actor.dexterity - (target.dexterity / 2)) * 30 / (target.dexterity / 2))) ;
					} else {
						actor.hitRate = (byte) (60 + actor.dexterity - (target.dexterity / 2)) ;
					} ;
				} ;
				return ;
			case 8 :
				// Each channel is the target's plus four per point of actor agility, truncated to
				// a byte.
				actor.red = (byte) (target.red + (actor.agility * 4)) ;
				actor.green = (byte) (target.green + (actor.agility * 4)) ;
				actor.blue = (byte) (target.blue + (actor.agility * 4)) ;
				return ;
			case 9 :
				// level up: raise stats by class, then rebuild the skill list from the card
				switch (actor.group) {
					case 0 :
						actor.level++ ;
						actor.maxHp += 16 ;
						actor.maxMana += 6 ;
						actor.rangeValue -= 100 ;
						actor.gauge = 100 ;
						actor.attack += 2 ;
						actor.defense += 2 ;
						actor.speed += 1 ;
						break ;
					case 1 :
						actor.level++ ;
						actor.maxHp += 10 ;
						actor.maxMana += 9 ;
						actor.rangeValue -= 100 ;
						actor.gauge = 100 ;
						actor.attack += 1 ;
						actor.defense += 1 ;
						actor.speed += 2 ;
						break ;
					case 2 :
						actor.level++ ;
						actor.maxHp += 21 ;
						actor.maxMana += 3 ;
						actor.rangeValue -= 100 ;
						actor.gauge = 100 ;
						actor.attack += 3 ;
						actor.defense += 3 ;
						actor.speed += 1 ;
						break ;
					case 3 :
						actor.level++ ;
						actor.maxHp += 12 ;
						actor.maxMana += 5 ;
						actor.rangeValue -= 100 ;
						actor.gauge = 100 ;
						actor.attack += 2 ;
						actor.defense += 1 ;
						actor.speed += 1 ;
						break ;
					case 4 :
						actor.level++ ;
						actor.maxHp += 10 ;
						actor.maxMana += 11 ;
						actor.rangeValue -= 100 ;
						actor.gauge = 100 ;
						actor.attack += 2 ;
						actor.defense += 2 ;
						actor.speed += 2 ;
						break ;
				} ;
				// The card pairs each skill with the next field as its level threshold: skill0
				// unlocks at skill1, skill2 at skill3, up to skill8 at skill9. The list is rebuilt
				// from slot 0 on each level, and lastLearned is set only when the new level equals
				// a threshold exactly.
				Card card = (Card) GameScreen.cards.elementAt(actor.typeId) ;
				count = 0 ;
				if (actor.level >= card.skill1) {
					if (actor.level == card.skill1) {
						BattleUnit.lastLearned = card.skill0 ;						
					} ;
					actor.skillIds[count] = card.skill0 ;
					count++ ;
				} ;
				if (actor.level >= card.skill3) {
					if (actor.level == card.skill3) {
						BattleUnit.lastLearned = card.skill2 ;
					} ;
					actor.skillIds[count] = card.skill2 ;
					count++ ;
				} ;
				if (actor.level >= card.skill5) {
					if (actor.level == card.skill5) {
						BattleUnit.lastLearned = card.skill4 ;
					} ;
					actor.skillIds[count] = card.skill4 ;
					count++ ;
				} ;
				if (actor.level >= card.skill7) {
					if (actor.level == card.skill7) {
						BattleUnit.lastLearned = card.skill6 ;
					} ;
					actor.skillIds[count] = card.skill6 ;
					count++ ;
		        } ;
				if (actor.level >= card.skill9) {
					if (actor.level == card.skill9) {
						BattleUnit.lastLearned = card.skill8 ;
					} ;
					actor.skillIds[count] = card.skill8 ;
					count++ ;
		        } ;
				// skill10 and skill12 are added without a level check when positive, skipping an
				// id already in the list so it never appears twice.
				if (card.skill10 > 0) {
					int i = 0 ;
					boolean possessed = false ;
					while (i < count) {
						if (actor.skillIds[i] == card.skill10) {
							possessed = true ;
						} ;
						i++ ;
					} ;
					if (!possessed) {
						actor.skillIds[count] = (card.skill10) ;
						count++ ;
					} ;
				} ;
				if (card.skill12 > 0) {
					int i = 0 ;
					boolean possessed = false ;
					while (i < count) {
						if (actor.skillIds[i] == card.skill12) {
							possessed = true ;
						} ;
						i++ ;
					} ;
					if (!possessed) {
						actor.skillIds[count] = (card.skill12) ;
						count++ ;
					} ;
				} ;
				// The count goes to both card and unit so readers of either see the same list
				// length.
				card.skillCount = (byte) count ;
				actor.skillCount = (byte) count ;
				return ;
			// Any other id leaves both units unchanged.
			default :
		} ;
	} ;
} ;
