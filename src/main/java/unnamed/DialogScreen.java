package unnamed;

import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Save manager over the RecordStore named GameData.saveName (slot 0; slot n adds n to the name).
 * Record layout: 1 party, 2 item pack, 3..7 empty, 8 player record (SaveEncoder), 9 switches (one
 * byte each, 0 = on), 10 counters (ints), 11 on one record per non-null per-map table in
 * mapIdTable order. TitleScreen.restoreSave reads the records back.
 */
public final class DialogScreen {
    public RecordStore store;
    // The save slot written by setSlot and save; slot 0 is the store name itself
    public int slot;
    public int selected;
    // Save waiting for setSlot
    public GameData pendingData;
    public byte[] pendingPlayer;

    // The caller's screen is handed in; reading and writing the store needs none of it
    public DialogScreen(GameCanvas canvas, Graphics graphics) {
    }

    private static String storeName(String name, int slot) {
        // Slot 2 of a store named "save" is "save2".
        return slot == 0 ? name : name + slot;
    }

    /**
     * Keeps the save for setSlot and checks that the store can be opened; false when RMS fails.
     */
    public final boolean open(GameData data, byte[] player) {
        return open(data, player, false, false);
    }

    /**
     * write saves at once, otherwise the save waits for setSlot.
     */
    public final boolean open(GameData data, byte[] player, boolean confirm, boolean write) {
        pendingData = data;
        pendingPlayer = player;
        if (write) {
            return save();
        }
        try {
            // The store is created if missing and closed at once. This only checks that RMS can
            // open it.
            closeStore(RecordStore.openRecordStore(storeName(GameData.saveName, slot), true));
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the current slot holds a save (the player record 8 exists).
     */
    public final boolean hasSaveData() {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName(GameData.saveName, slot), false);
            // Record ids start at 1 and save fills them in order, so a next id above 8 means
            // record 8 was added.
            boolean found = rs.getNextRecordID() > 8;
            closeStore(rs);
            return found;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final int currentSlot() {
        return slot;
    }

    public final int selectedSlot() {
        return selected;
    }

    /**
     * Chooses a slot that already holds a save.
     */
    public final boolean selectSlot(int slot, boolean ask) {
        selected = slot;
        return true;
    }

    /**
     * Takes the current slot for a new save; create makes its store at once. False when RMS fails.
     */
    public final boolean promptNew(boolean create) {
        try {
            // Without create, an absent store throws RecordStoreException and false is returned.
            closeStore(RecordStore.openRecordStore(storeName(GameData.saveName, slot), create));
            selected = slot;
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes the slot current and writes the save kept by open into it.
     */
    public final void setSlot(int slot) {
        this.slot = slot;
        // Writes the data handed to the last open call.
        save();
    }

    /**
     * Opens the store of the current slot for reading; with mustExist it must hold a save.
     */
    public final boolean openStore(boolean mustExist) {
        try {
            // With mustExist the store is not created, and a store without record 8 is closed
            // again.
            store = RecordStore.openRecordStore(storeName(GameData.saveName, slot), !mustExist);
            if (mustExist && store.getNextRecordID() <= 8) {
                closeStore(store);
                store = null;
                return false;
            }
            return true;
        } catch (RecordStoreException e) {
            store = null;
            return false;
        }
    }

    public final RecordStore getStore() {
        return store;
    }

    public final void setStore(RecordStore store) {
        this.store = store;
    }

    public static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the running game, then closes the store.
     */
    public final void close(boolean confirm, boolean write) {
        GameController.instance.openShop();
        closeStore(store);
        store = null;
    }

    // Writes the whole save into the current slot
    private boolean save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(GameData.saveName, slot), true);
            // Records are written in ascending id order because putRecord fills every lower id
            // first. A fresh store gets empty records 3 to 7 before record 8.
            putRecord(rs, 1, writeParty());
            putRecord(rs, 2, writePack());
            putRecord(rs, 8, pendingPlayer);
            GameData data = pendingData;
            byte[] flags = new byte[data.flagTable.length];
            for (int i = 0; i < flags.length; i++) {
                // TitleScreen.readFlagRecord takes a 0 byte as on
                flags[i] = (byte) (data.flagTable[i] ? 0 : 1);
            }
            putRecord(rs, 9, flags);
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baStream);
            // Counters are ints in counterTable order. Their count is not written.
            for (int i = 0; i < data.counterTable.length; i++) {
                out.writeInt(data.counterTable[i]);
            }
            out.close();
            putRecord(rs, 10, baStream.toByteArray());
            // Per-map tables fill ids from 11 with no gaps. Only their position is written, not
            // the map id, so null tables shift the tables after them.
            int recordId = 11;
            for (int i = 0; i < data.mapIdTable.length; i++) {
                byte[] table = data.getTable(data.mapIdTable[i]);
                if (table != null) {
                    putRecord(rs, recordId++, table);
                }
            }
            // The store is closed on both the success path and the failure path.
            closeStore(rs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(rs);
            return false;
        }
    }

    // Record ids are given out in order, so the records before id are filled with empty ones
    private static void putRecord(RecordStore rs, int id, byte[] data) throws RecordStoreException {
        while (rs.getNextRecordID() < id) {
            rs.addRecord(new byte[0], 0, 0);
        }
        // An id that already exists, as when saving over an older save, is overwritten in place.
        if (rs.getNextRecordID() == id) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(id, data, 0, data.length);
        }
    }

    /**
     * Party record: byte count, then per role: int roleId, boolean alive, int level, maxExp,
     * expCap, baseHp, maxHp (current HP), baseMp, maxMp (current MP), the seven table stats
     * (baseDefence .. baseAttack), byte n + n equipment ids, byte n + n skill ids (UTF).
     */
    private static byte[] writeParty() throws java.io.IOException {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baStream);
        Vector roles = RPGMIDlet.instance.roleManger.roles;
        // One byte, and readParty reads it as a signed byte, so it holds at most 127 roles. The
        // same holds for the equipment and skill counts.
        out.writeByte(roles.size());
        for (int i = 0; i < roles.size(); i++) {
            Role role = (Role) roles.elementAt(i);
            out.writeInt(role.roleId);
            out.writeBoolean(role.alive);
            out.writeInt(role.level);
            out.writeInt(role.maxExp);
            out.writeInt(role.expCap);
            out.writeInt(role.baseHp);
            out.writeInt(role.maxHp);
            out.writeInt(role.baseMp);
            out.writeInt(role.maxMp);
            out.writeInt(role.baseDefence);
            out.writeInt(role.baseMagicDefence);
            out.writeInt(role.baseAgility);
            out.writeInt(role.baseSpirit);
            out.writeInt(role.baseLuck);
            out.writeInt(role.baseSpeed);
            out.writeInt(role.baseAttack);
            out.writeByte(role.equipIds.length);
            for (int j = 0; j < role.equipIds.length; j++) {
                out.writeInt(role.equipIds[j]);
            }
            Vector skills = role.getSkillIds();
            out.writeByte(skills.size());
            for (int j = 0; j < skills.size(); j++) {
                out.writeUTF((String) skills.elementAt(j));
            }
        }
        out.close();
        return baStream.toByteArray();
    }

    /**
     * Restores the party of record recordId into the roles that prepareNewGame loaded.
     */
    public static void readParty(RecordStore rs, int recordId) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
            ComponentManager manager = RPGMIDlet.instance.roleManger;
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                Role role = manager.findRole(id);
                if (role == null) {
                    // A role missing from the roster is loaded first. If that fails, role stays
                    // null and the catch ends the read.
                    manager.addRole(id);
                    role = manager.findRole(id);
                }
                role.alive = in.readBoolean();
                role.level = in.readInt();
                role.maxExp = in.readInt();
                role.expCap = in.readInt();
                role.baseHp = in.readInt();
                int hp = in.readInt();
                role.baseMp = in.readInt();
                int mp = in.readInt();
                role.baseDefence = in.readInt();
                role.baseMagicDefence = in.readInt();
                role.baseAgility = in.readInt();
                role.baseSpirit = in.readInt();
                role.baseLuck = in.readInt();
                role.baseSpeed = in.readInt();
                role.baseAttack = in.readInt();
                int n = in.readByte();
                for (int j = 0; j < n; j++) {
                    // Equipment goes back by slot index j.
                    role.setEquip(j, in.readInt());
                }
                // The current HP and MP go in after the equipment, which setEquip does not touch
                role.maxHp = hp;
                role.maxMp = mp;
                Vector skills = new Vector();
                n = in.readByte();
                for (int j = 0; j < n; j++) {
                    skills.addElement(in.readUTF());
                }
                // The skill list is replaced, not merged.
                role.skillIds = skills;
            }
            in.close();
        } catch (Exception e) {
            // A damaged record leaves the roles read before it already changed.
            e.printStackTrace();
        }
    }

    /**
     * Pack record: int gold, short n + n × (int id, int count) goods, short n + n × (int id,
     * int count) equipment.
     */
    private static byte[] writePack() throws java.io.IOException {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baStream);
        ItemPack pack = RPGMIDlet.instance.pack;
        out.writeInt(pack.gold);
        writeEntries(out, pack.goodsEntries);
        writeEntries(out, pack.itemEntries);
        out.close();
        return baStream.toByteArray();
    }

    private static void writeEntries(DataOutputStream out, Vector entries) throws java.io.IOException {
        // A short count, read back as a signed short, so up to 32767 entries.
        out.writeShort(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            // Each entry is an int pair {id, count}.
            int[] entry = (int[]) entries.elementAt(i);
            out.writeInt(entry[0]);
            out.writeInt(entry[1]);
        }
    }

    public static void readPack(RecordStore rs, int recordId) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
            ItemPack pack = RPGMIDlet.instance.pack;
            pack.gold = in.readInt();
            // Both lists are replaced as a whole.
            pack.goodsEntries = readEntries(in);
            pack.itemEntries = readEntries(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Vector readEntries(DataInputStream in) throws java.io.IOException {
        Vector entries = new Vector();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            entries.addElement(new int[]{in.readInt(), in.readInt()});
        }
        return entries;
    }
}
