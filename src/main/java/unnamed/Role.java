/*
 * Holds one party member's or monster's data: ids, text, battle animation ids, base stats, five
 * equipment slots, skills and drops. Each calc method sums one field over the equipped items, adds
 * a base field and, for most, clamps the result. gainLevels refreshes the base fields and maxExp
 * from StageLoader's level table, recomputes maxHp and maxMp, and applies learnTable rows for the
 * levels crossed. Skills are stored as strings in skillIds, which must exist before addSkill or
 * removeSkill is called.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

public final class Role {
	public int roleId;
	public String name;
	public String title;
	public String portrait;
	public String face;
	public String note;
	public int normalAnimId;
	public int weakAnimId;
	public int downAnimId;
	public int victoryAnimationId;
	public int animationId;
	public int itemEffectId;
	
	
	public int maxHp;
	public int baseHp;
	public int maxMp;
	public int baseMp;
	public int expCap;
	public int maxExp;
	public int level;
	public int levelCap;
	public int baseDefence;
	public int baseMagicDefence;
	public int baseAgility;
	public int baseSpirit;
	public int baseStrength;
	public int baseWisdom;
	public int baseLuck;
	public int baseSpeed;
	public int baseAttack;
	public int baseMagicAttack;
	public int baseEvade;
	public boolean alive;
	
	public static int defaultSlots = 5;
	public int[] dropItemIds;
	public int[] dropRates;
	public int[] dropConditions;
	public Vector skillIds;
	private Vector skillWeights;
	// A monster's resisted status ids (the int list at the end of /text/<id>).
	public int[] resistedStatusIds;
	/**
	 * Parallel slots: equipIds holds the id and equipment holds the item that setEquip resolves
	 * for it.
	 */
	public int[] equipIds = new int[5];
	public Equipment[] equipment = new Equipment[5];
	public int gold;
	public int rank;
	public int job;
	public int[][] learnTable;
	public int[] growthValues;
	// Battle data. The animation ids are the six ints after note in /text/Hero/<id> in this order
	// (normal, weak, down, victory, hurt, item use); a monster's normal pose and hurt animation
	// are the first two ints of /text/<id>.
	// The hero file has no attack skill, so the party attacks with skill 1; loadMonster sets a
	// monster's first skill.
	public int defaultSkillId = 1;
	// Chance in percent (1..100 roll) that a monster flees instead of acting.
	public int escapeChance;
	// [1] is where the unit's battle animation clock starts.
	public int[] stats = new int[6];
	
	/**
	 * Every animation id starts at -1, and face starts as "none_face".
	 */
	public Role() {
		this.portrait = "";
		this.face = "none_face";
		this.note = "";
		this.normalAnimId = - 1;
		this.weakAnimId = - 1;
		this.downAnimId = - 1;
		this.victoryAnimationId = - 1;
		this.animationId = - 1;
		this.itemEffectId = - 1;
	}

	public final void gainLevels(int amount) {
		int oldLevel = this.level;
		// The level is capped at levelCap; for example, level 9 with a cap of 10 gaining 3 ends at
		// 10, and the table is then read for levels 10 and 9.
		this.level = Math.min(this.level + amount, this.levelCap);
		int[] stats = StageLoader.create().readLevelStats(this.roleId, this.level);
		int[] previousStats = StageLoader.create().readLevelStats(this.roleId, this.level - 1);
		// Row layout: [0] maxExp, [1] hp, [2] mp, [3] defence, [4] magic defence, [5] agility, [6]
		// spirit, [7] luck, [8] speed, [9] attack.
		this.maxExp = stats[0];
		
		// maxExp is set first, so the previous level's value is capped by the new maxExp.
		this.setExpCap(previousStats[0]);
		
		this.baseHp = stats[1];
		this.maxHp = this.calcAttack(0);
		this.baseMp = stats[2];
		this.maxMp = this.calcMaxMp();
		this.baseDefence = stats[3];
		this.baseMagicDefence = stats[4];
		this.baseAgility = stats[5];
		this.baseSpirit = stats[6];
		this.baseLuck = stats[7];
		this.baseSpeed = stats[8];
		this.baseAttack = stats[9];
		// A row is [level, id to add, id to drop or 0]; it applies when its level lies in
		// (oldLevel, level], e.g. going from 4 to 6 applies rows for 5 and 6. addSkill and
		// removeSkill need skillIds to be non-null first.
		if (this.learnTable != null) {
			for (int i = 0; i < this.learnTable.length; ++i) {
				// entries unlocked by this level-up: drop the replaced one, add the new one
				if (this.learnTable[i][0] <= this.level && this.learnTable[i][0] > oldLevel) {
					if (this.learnTable[i][2] != 0) {
						// Skill ids are stored as the string form of Skill.id.
						this.removeSkill(String.valueOf((new Skill(this.learnTable[i][2])).id));
					}

					this.addSkill(String.valueOf((new Skill(this.learnTable[i][1])).id));
				}
			}
		}
	}

	public final Vector getSkillWeights() {
		if (this.skillWeights == null) {
			this.skillWeights = new Vector();
		}

		return this.skillWeights;
	}

	/**
	 * Sums equipment hp onto baseHp; mode 0 clamps to 1..9999 and any other mode to 1..99999. For
	 * example, 9800 + 300 gives 9999 for mode 0 and 10100 otherwise.
	 */
	public final int calcAttack(int mode) {
		int total = 0;
		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].hp : 0;
		}

		total += this.baseHp;
		return mode == 0 ? Math.min(Math.max(total, 1), 9999) : Math.min(Math.max(total, 1), 99999);
	}

	/**
	 * Equipment mp plus baseMp, clamped to 1..9999.
	 */
	public final int calcMaxMp() {
		int total = 0;
		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].mp : 0;
		}

		return Math.min(Math.max(total += this.baseMp, 1), 9999);
	}

	/**
	 * Equipment strength plus baseStrength, with no clamp.
	 */
	public final int calcStrength() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].strength : 0;
		}

		return total + this.baseStrength;
	}

	/**
	 * Equipment magicAttack plus baseWisdom, with no clamp.
	 */
	public final int calcMagicAttack() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].magicAttack : 0;
		}

		return total + this.baseWisdom;
	}

	/**
	 * Equipment defence plus baseDefence, clamped to 1..999; calcMagicDefence and calcAgility
	 * follow the same pattern with their own fields.
	 */
	public final int calcDefence() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].defence : 0;
		}

		return Math.min(Math.max(total += this.baseDefence, 1), 999);
	}

	public final int calcMagicDefence() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].magicDefence : 0;
		}

		return Math.min(Math.max(total += this.baseMagicDefence, 1), 999);
	}

	public final int calcAgility() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].agility : 0;
		}

		return Math.min(Math.max(total += this.baseAgility, 1), 999);
	}

	/**
	 * Equipment spirit plus baseLuck, clamped to 1..999.
	 */
	public final int calcSpirit() {
		int total = 0;
		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].spirit : 0;
		}

		return Math.min(Math.max(total += this.baseLuck, 1), 999);
	}

	/**
	 * Equipment wisdom plus baseSpeed, clamped to 1..999.
	 */
	public final int calcWisdom() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].wisdom : 0;
		}

		return Math.min(Math.max(total += this.baseSpeed, 1), 999);
	}

	/**
	 * Equipment luck plus baseEvade, clamped to 1..100.
	 */
	public final int calcLuck() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].luck : 0;
		}

		return Math.min(Math.max(total += this.baseEvade, 1), 100);
	}

	/**
	 * A maxExp of 0 or less leaves the cap as given; otherwise the cap is the smaller value, e.g.
	 * a maxExp of 500 with a cap of 800 gives 500.
	 */
	public final void setExpCap(int cap) {
		this.expCap = cap;
		if (this.maxExp > 0) {
			this.expCap = Math.min(this.maxExp, this.expCap);
		}
	}

	public final Vector getSkillIds() {
		if (this.skillIds == null) {
			this.skillIds = new Vector();
		}

		return this.skillIds;
	}

	/**
	 * Adds the id only if no equal string is already present; skillIds must be non-null, which
	 * getSkillIds ensures.
	 */
	public final void addSkill(String skillId) {
		for (int i = 0; i < this.skillIds.size(); ++i) {
			String existing = (String) this.skillIds.elementAt(i);
			if (existing.equals(skillId)) {
				return;
			}
		}

		this.skillIds.addElement(skillId);
	}

	/**
	 * Removes the first equal string only; an absent id is a no-op.
	 */
	public final void removeSkill(String skillId) {
		for (int i = 0; i < this.skillIds.size(); ++i) {
			String existing = (String) this.skillIds.elementAt(i);
			if (existing.equals(skillId)) {
				this.skillIds.removeElementAt(i);
				return;
			}
		}
	}

	public final boolean hasEquip(int equipId) {
		for (int i = 0; i < this.equipIds.length; ++i) {
			if (this.equipIds[i] == equipId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * slot must be 0..4. maxHp and maxMp are not recomputed here; gainLevels is the only method
	 * shown that refreshes them.
	 */
	public final void setEquip(int slot, int equipId) {
		this.equipIds[slot] = equipId;
		this.equipment[slot] = RPGMIDlet.instance.pack.getInfo(this.equipIds[slot]);
	}

	public final Equipment getEquip(int slot) {
		return this.equipment[slot];
	}

	/**
	 * Equipment speed plus baseMagicAttack, with no clamp.
	 */
	public final int calcSpeed() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].speed : 0;
		}

		return total + this.baseMagicAttack;
	}

	/**
	 * Equipment evade plus baseAttack, with no clamp.
	 */
	public final int calcEvade() {
		int total = 0;

		for (int i = 0; i < this.equipment.length; ++i) {
			total += this.equipment[i] != null ? this.equipment[i].evade : 0;
		}

		return total + this.baseAttack;
	}
}
