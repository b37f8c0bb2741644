/*
 * Builds a hero Role from the resource /text/Hero/<id>, reading its fields in a fixed order, then
 * fills level-based stats from the ten-int entry for its level in /text/Lv/<id>. Either read
 * failing returns null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StageLoader {
	public DataInputStream stream;

	public static StageLoader create() {
		return new StageLoader();
	}

	public final Role loadHero(int heroId) {
		Vector items = new Vector();
		Role hero = new Role();
		try {
			InputStream resource = this.getClass().getResourceAsStream("/text/Hero/"+heroId);
			this.stream = new DataInputStream(resource);
			hero.title = this.stream.readUTF();
			hero.portrait = this.stream.readUTF();
			hero.face = this.stream.readUTF();
			hero.note = this.stream.readUTF();
			hero.normalAnimId = this.stream.readInt();
			hero.weakAnimId = this.stream.readInt();
			hero.downAnimId = this.stream.readInt();
			hero.victoryAnimationId = this.stream.readInt();
			hero.animationId = this.stream.readInt();
			hero.itemEffectId = this.stream.readInt();
			hero.roleId = heroId;
			hero.name = this.stream.readUTF();
			hero.levelCap = this.stream.readInt();
			hero.level = this.stream.readInt();
			hero.baseStrength = this.stream.readInt();
			hero.baseWisdom = this.stream.readInt();
			hero.baseMagicAttack = this.stream.readInt();
			hero.baseEvade = this.stream.readInt();
			hero.setExpCap(this.stream.readInt());
			hero.gold = this.stream.readInt();
			// A count byte, then one int per equipment slot; the slot index is the position in the
			// list, and values of zero or less are skipped, so that slot is never set.
			byte b = this.stream.readByte();
			for(int i = 0; i < b; ++i) {
				int equip = this.stream.readInt();
				if(equip <= 0) continue;
				hero.setEquip(i,equip);
			}
			b = this.stream.readByte();
			for(int j = 0; j < b; ++j) {
				items.addElement(this.stream.readUTF());
			}
			hero.skillIds = items;
			// A count byte, then three ints per row of learnTable.
			int n = this.stream.readByte();
			hero.learnTable = new int[n][3];
			for(int j = 0; j < n; ++j) {
				hero.learnTable[j][0] = this.stream.readInt();
				hero.learnTable[j][1] = this.stream.readInt();
				hero.learnTable[j][2] = this.stream.readInt();
			}
			hero.growthValues = new int[6];
			this.stream.close();
			this.stream = null;
		}catch(Exception exception) {
			return null;
		}
		int[] stats = this.readLevelStats(heroId,hero.level);
		if(stats == null) {
			return null;
		}
		hero.maxExp = stats[0];
		hero.baseHp = stats[1];
		hero.maxHp = stats[1];
		hero.baseMp = stats[2];
		hero.maxMp = stats[2];
		hero.baseDefence = stats[3];
		hero.baseMagicDefence = stats[4];
		hero.baseAgility = stats[5];
		hero.baseSpirit = stats[6];
		hero.baseLuck = stats[7];
		hero.baseSpeed = stats[8];
		hero.baseAttack = stats[9];
		return hero;
	}

	public final int[] readLevelStats(int heroId, int level) {
		try {
			InputStream resource = this.getClass().getResourceAsStream("/text/Lv/"+heroId);
			DataInputStream lvStream = new DataInputStream(resource);
			// each level entry holds ten ints
			lvStream.skipBytes((level-1)*40);
			int[] stats = new int[10];
			int i = 0;
			while(i < 10) {
				stats[i] = lvStream.readInt();
				++i;
			}
			lvStream.close();
			return stats;
		}catch(IOException exception) {
			return null;
		}
	}
}
