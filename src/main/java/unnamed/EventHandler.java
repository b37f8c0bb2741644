/*
 * A conditional script step (type 37) that tests one fact about game state and runs either
 * passList or failList through the triggering MapEvent. kind selects the test: 0 compares a goods
 * entry with threshold, 1 checks whether a role holds an equipment id, 2 to 4 compare a role's
 * level, maxHp or maxMp with threshold, 5 compares gold with minGold, and 7 reads a flag. The
 * constructors only store the operands that evaluate reads for that kind, and evaluate runs no
 * list for any other kind.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

public final class EventHandler extends Action {
	public byte kind;
	public int goodsId;
	public int threshold;
	public int equipId;
	public int roleId;
	public int minGold;
	public int flagIndex;
	public Vector passList;
	public Vector failList;

	/**
	 * For kind 0, value is the goods id and limit the threshold; for kind 1, value is the role id
	 * and limit the equipment id; for kinds 2 to 4, value is the role id and limit the threshold.
	 */
	public EventHandler(Vector passList, Vector failList, int value, int limit, byte kind) {
		this.passList = passList;
		this.failList = failList;
		this.type = 37;
		this.kind = kind;
		switch (kind) {
			case 0:
				this.goodsId = value;
				this.threshold = limit;
				return;
			case 1:
				this.roleId = value;
				this.equipId = limit;
				return;
			case 2:
				this.roleId = value;
				this.threshold = limit;
				return;
			case 3:
				this.roleId = value;
				this.threshold = limit;
				return;
			case 4:
				this.roleId = value;
				this.threshold = limit;
				return;
			default:
				return;
		}
	}

	/**
	 * value becomes minGold for kind 5 or flagIndex for kind 7; for other kinds it is dropped.
	 */
	public EventHandler(Vector passList, Vector failList, int value, byte kind) {
		this.passList = passList;
		this.failList = failList;
		this.type = 37;
		this.kind = kind;
		switch (kind) {
			case 5:
				this.minGold = value;
				break;
			default:
				break;
			case 7:
				this.flagIndex = value;
		}

	}

	/**
	 * Both strings are ignored; only the lists and kind are kept.
	 */
	public EventHandler(Vector passList, Vector failList, String text, String text2, byte kind) {
		this.passList = passList;
		this.failList = failList;
		this.type = 37;
		this.kind = kind;
	}

	public final void evaluate(MapEvent trigger) {
		Role role;
		int[] entry;
		switch (this.kind) {
			case 0:
				int size = RPGMIDlet.instance.pack.goodsEntries.size();

				for (int i = 0; i < size; i++) {
					entry = (int[]) RPGMIDlet.instance.pack.goodsEntries.elementAt(i);

					// Only the first goods entry with a matching id whose entry[1] is strictly
					// greater than threshold passes; a threshold of 2 needs at least 3.
					if (entry[0] == this.goodsId && entry[1] > this.threshold) {
						trigger.runEvents(this.passList);
						return;
					}
				}

				trigger.runEvents(this.failList);
				break;
			case 1:
				// An earlier role with the same id that fails does not stop the search; any
				// matching role that passes is enough.
				for (int i = 0; i < RPGMIDlet.instance.roleManger.roles.size(); i++) {
					role = (Role) RPGMIDlet.instance.roleManger.roles.elementAt(i);

					if (role.roleId == this.roleId && role.hasEquip(this.equipId)) {
						trigger.runEvents(this.passList);
						return;
					}
				}

				trigger.runEvents(this.failList);
				break;
			case 2:
				for (int i = 0; i < RPGMIDlet.instance.roleManger.roles.size(); i++) {
					role = (Role) RPGMIDlet.instance.roleManger.roles.elementAt(i);

					if (role.roleId == this.roleId && role.level > this.threshold) {
						trigger.runEvents(this.passList);
						return;
					}
				}

				trigger.runEvents(this.failList);
				break;
			case 3:
				for (int i = 0; i < RPGMIDlet.instance.roleManger.roles.size(); i++) {
					role = (Role) RPGMIDlet.instance.roleManger.roles.elementAt(i);

					if (role.roleId == this.roleId && role.maxHp > this.threshold) {
						trigger.runEvents(this.passList);
						return;
					}
				}

				trigger.runEvents(this.failList);
				break;
			case 4:
				for (int i = 0; i < RPGMIDlet.instance.roleManger.roles.size(); i++) {
					role = (Role) RPGMIDlet.instance.roleManger.roles.elementAt(i);

					if (role.roleId == this.roleId && role.maxMp > this.threshold) {
						trigger.runEvents(this.passList);
						return;
					}
				}

				trigger.runEvents(this.failList);
				break;
			case 5:
				// Unlike the other tests this one is inclusive: gold equal to minGold passes.
				if (RPGMIDlet.instance.pack.gold >= this.minGold) {
					trigger.runEvents(this.passList);
					return;
				}

				trigger.runEvents(this.failList);
				break;
			default:
				break;
			case 7:
				// flagIndex must lie within flagTable, or the lookup throws.
				if (GameController.instance.config.flagTable[this.flagIndex]) {
					trigger.runEvents(this.passList);
					return;
				}

				trigger.runEvents(this.failList);
		}

	}
}
