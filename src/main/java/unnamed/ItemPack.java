package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The party's goods, equipment and gold. Stock entries are int[]{id, count}; ids starting with 11
 * are goods (consumables), ids starting with 12 equipment. The Goods and Equipment
 * records are read from /text/item on first use and kept in records and cache, which callers clear
 * to free memory.
 */
public final class ItemPack {
    // Counts are shown with two digits, so a stack holds at most 99
    public static final int maxCount = 99;
    public int gold;
    public Vector goodsEntries = new Vector();
    public Vector itemEntries = new Vector();
    // Goods by id
    public Hashtable records = new Hashtable();
    // Equipment by id
    public Hashtable cache = new Hashtable();

    /**
     * Returns null for an id with no goods record.
     */
    public final Goods getGoods(int id) {
        Goods goods = (Goods) records.get(new Integer(id));
        if (goods == null) {
            goods = (Goods) readRecord(id, false);
            if (goods != null) {
                records.put(new Integer(id), goods);
            }
        }
        return goods;
    }

    /**
     * Returns null for an id with no equipment record, such as 0 for an empty slot.
     */
    public final Equipment getInfo(int id) {
        Equipment info = (Equipment) cache.get(new Integer(id));
        if (info == null) {
            info = (Equipment) readRecord(id, true);
            if (info != null) {
                cache.put(new Integer(id), info);
            }
        }
        return info;
    }

    // Reads /text/item up to the record with this id: short nGoods, the goods records, short nEquip,
    // the equipment records
    private Object readRecord(int id, boolean equipment) {
        // Every cache miss opens the file again and parses from the start, so a lookup reads every
        // record before the match.
        InputStream resource = getClass().getResourceAsStream("/text/item");
        if (resource == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(resource);
        Object found = null;
        try {
            int count = stream.readShort();
            for (int i = 0; i < count && found == null; i++) {
                Goods goods = new Goods(stream);
                if (!equipment && goods.id == id) {
                    found = goods;
                }
            }
            // Records differ in length and the file has no offsets. An equipment lookup therefore
            // has to parse all goods records first.
            if (equipment) {
                count = stream.readShort();
                for (int i = 0; i < count && found == null; i++) {
                    Equipment info = new Equipment(stream);
                    if (info.id == id) {
                        found = info;
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    private static boolean isGoods(int id) {
        // Only the decimal prefix counts: 1100 and 110000 are both goods, while 1231002 is not.
        return String.valueOf(id).startsWith("11");
    }

    private static int[] findEntry(Vector entries, int id) {
        for (int i = 0; i < entries.size(); i++) {
            int[] entry = (int[]) entries.elementAt(i);
            if (entry[0] == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds up to n of the item, as far as the stack limit allows, and returns how many were added.
     */
    public final int addItem(int id, int n) {
        // Any id that does not start with 11 goes to the equipment list.
        Vector entries = isGoods(id) ? goodsEntries : itemEntries;
        int[] entry = findEntry(entries, id);
        if (entry == null) {
            entry = new int[]{id, 0};
            entries.addElement(entry);
        }
        // For example, with 95 held and n 10, 4 are added and the count reaches 99. Once 99 are
        // held, 0 are added.
        int added = Math.min(n, maxCount - entry[1]);
        entry[1] += added;
        return added;
    }

    /**
     * Removes up to n of the item; the entry goes when its count reaches 0.
     */
    public final void removeItem(int id, int n) {
        // The item is taken from each list it appears in, up to n from each.
        removeFrom(goodsEntries, id, n);
        removeFrom(itemEntries, id, n);
    }

    // Returns how many were removed
    private static int removeFrom(Vector entries, int id, int n) {
        int[] entry = findEntry(entries, id);
        if (entry == null) {
            return 0;
        }
        // Asking for more than is held removes only what is held. For example, with 3 held and n
        // 5, 3 are removed and the entry is dropped.
        int removed = Math.min(n, entry[1]);
        entry[1] -= removed;
        if (entry[1] <= 0) {
            entries.removeElement(entry);
        }
        return removed;
    }

    public final void addGold(int n) {
        gold += n;
    }

    public final void payGold(int n) {
        gold -= n;
    }

    /**
     * Shop purchase: adds up to n of the goods and returns how many were added.
     */
    public final int affordableCount(Goods goods, int n) {
        // Gold is not changed here.
        return addItem(goods.id, n);
    }

    public final int affordableCount(Equipment equipment, int n) {
        return addItem(equipment.id, n);
    }

    /**
     * The stock entry {id, count} of goods or equipment, or null if none is held.
     */
    public final int[] findStock(int id) {
        int[] entry = findEntry(goodsEntries, id);
        // Goods are searched first, so if an id is in both lists the goods entry is returned.
        return entry != null ? entry : findEntry(itemEntries, id);
    }

    /**
     * Shop sale: removes up to n of the goods and returns how many were removed.
     */
    public final int sellableGoodsCount(int id, int n) {
        return removeFrom(goodsEntries, id, n);
    }

    // The goods stock left after a sale, or null when none is left
    public final int[] goodsStockAfterSell(int id) {
        // The returned array is the stored entry itself, so changing its count changes the stock.
        return findEntry(goodsEntries, id);
    }

    public final int sellableEquipCount(int id, int n) {
        return removeFrom(itemEntries, id, n);
    }

    public final int[] equipStockAfterSell(int id) {
        return findEntry(itemEntries, id);
    }
}
