/*
 * Keeps one game's state beside program-wide options. The statics hold options that outlive any
 * single game, while each instance holds the hero's starting map and tile, facing and speed, a
 * 60-entry switch array, a 6-entry counter array and one zone-flag byte array per map. Map data is
 * reached through getTable, which turns a map id into that map's array, so mapIdTable, the tableN
 * fields and the switch cases form one set that must grow together. getEffect is a static factory,
 * unrelated to instance state, that builds a new Effect for a small effect number.
 */
package unnamed;

/**
 * Global settings, the hero's start, switches, variables and each map's zone flags; the statics
 * are shared by all instances.
 */
public final class GameData {
    /**
     * These statics belong to the class, so creating a new GameData for a new game does not reset
     * them; values set during one game stay in force for the next within the same run.
     */
    public static int timeLimit = 30000;
    /**
     * soundOn and vibrateOn start true and paused starts false, so a fresh run begins with sound
     * and vibration enabled and not paused.
     */
    public static boolean soundOn = true;
    public static boolean paused = false;
    public static boolean vibrateOn = true;
    /**
     * saveName and loadName start as null and are not assigned anywhere in this class, so readers
     * must handle null until other code sets them.
     */
    public static String saveName;
    public static String loadName;
    public static boolean debugMode = false;
    public static boolean cheatMode = false;
    public String heroImage = "";
    public byte heroFacing = 0;
    /**
     * A fresh instance starts on map 61, so getTable(mapId) first returns table61, whose six
     * entries cover zone ids 0 to 5.
     */
    public int mapId = 61;
    /**
     * Position, like facing and speed, is stored as a byte, so any value written here must fit in
     * -128 to 127.
     */
    public byte heroX = 7;
    public byte heroY = 9;
    public byte heroSpeed = 4;
    public byte heroThinkTimer = 4;
    /**
     * Switches start false and are indexed 0 to 59; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean[] flagTable = new boolean[60];
    /**
     * Counters start at zero and are indexed 0 to 5.
     */
    public int[] counterTable = new int[6];
    /**
     * Map ids in a fixed order; each id here has a matching tableN field and a case in getTable.
     * 87 entries are listed.
     */
    public short[] mapIdTable = new short[]{2, 3, 4, 58, 63, 65, 66, 67, 68, 95, 69, 84, 86, 5, 30, 31, 32, 33, 34, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 77, 23, 80, 24, 25, 26, 27, 28, 29, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 60, 88, 89, 90, 91, 61, 62, 64, 70, 71, 72, 73, 74, 75, 81, 82, 83, 87, 93};
    /**
     * Each tableN holds the zone flags of map id N, one byte per zone id, with its length fixed
     * here; the arrays start zeroed.
     */
    public byte[] table2 = new byte[46];
    public byte[] table3 = new byte[18];
    public byte[] table4 = new byte[33];
    /**
     * The tableN fields are declared in mapIdTable order, not numeric id order; table58 sits after
     * table4 because 58 is the fourth id in that array.
     */
    public byte[] table58 = new byte[5];
    public byte[] table63 = new byte[5];
    public byte[] table65 = new byte[6];
    public byte[] table66 = new byte[5];
    public byte[] table67 = new byte[10];
    public byte[] table68 = new byte[5];
    /**
     * A length of one, as here and for table88, table62, table74 and table93, means only zone id 0
     * is valid on that map.
     */
    public byte[] table95 = new byte[1];
    public byte[] table69 = new byte[6];
    public byte[] table84 = new byte[18];
    public byte[] table86 = new byte[15];
    public byte[] table5 = new byte[8];
    public byte[] table30 = new byte[5];
    public byte[] table31 = new byte[8];
    public byte[] table32 = new byte[7];
    public byte[] table33 = new byte[7];
    public byte[] table34 = new byte[8];
    public byte[] table6 = new byte[11];
    public byte[] table7 = new byte[17];
    public byte[] table8 = new byte[9];
    public byte[] table9 = new byte[15];
    public byte[] table10 = new byte[18];
    public byte[] table11 = new byte[11];
    public byte[] table12 = new byte[15];
    public byte[] table13 = new byte[10];
    public byte[] table14 = new byte[13];
    public byte[] table15 = new byte[9];
    public byte[] table16 = new byte[7];
    public byte[] table17 = new byte[15];
    public byte[] table18 = new byte[8];
    public byte[] table19 = new byte[14];
    public byte[] table20 = new byte[17];
    public byte[] table21 = new byte[11];
    public byte[] table22 = new byte[8];
    public byte[] table77 = new byte[12];
    public byte[] table23 = new byte[7];
    public byte[] table80 = new byte[8];
    public byte[] table24 = new byte[25];
    public byte[] table25 = new byte[24];
    public byte[] table26 = new byte[25];
    public byte[] table27 = new byte[7];
    public byte[] table28 = new byte[13];
    public byte[] table29 = new byte[9];
    public byte[] table35 = new byte[4];
    public byte[] table36 = new byte[7];
    public byte[] table37 = new byte[11];
    public byte[] table38 = new byte[14];
    public byte[] table39 = new byte[5];
    public byte[] table40 = new byte[7];
    public byte[] table41 = new byte[19];
    public byte[] table42 = new byte[12];
    public byte[] table43 = new byte[13];
    public byte[] table44 = new byte[10];
    public byte[] table45 = new byte[16];
    public byte[] table46 = new byte[12];
    public byte[] table47 = new byte[15];
    public byte[] table48 = new byte[11];
    public byte[] table49 = new byte[10];
    public byte[] table50 = new byte[17];
    public byte[] table51 = new byte[12];
    public byte[] table52 = new byte[16];
    public byte[] table53 = new byte[13];
    public byte[] table54 = new byte[4];
    public byte[] table55 = new byte[9];
    public byte[] table56 = new byte[8];
    public byte[] table57 = new byte[8];
    public byte[] table60 = new byte[8];
    public byte[] table88 = new byte[1];
    public byte[] table89 = new byte[15];
    public byte[] table90 = new byte[9];
    public byte[] table91 = new byte[8];
    public byte[] table61 = new byte[6];
    public byte[] table62 = new byte[1];
    public byte[] table64 = new byte[12];
    public byte[] table70 = new byte[12];
    public byte[] table71 = new byte[4];
    public byte[] table72 = new byte[9];
    public byte[] table73 = new byte[3];
    public byte[] table74 = new byte[1];
    public byte[] table75 = new byte[3];
    public byte[] table81 = new byte[16];
    public byte[] table82 = new byte[5];
    public byte[] table83 = new byte[11];
    public byte[] table87 = new byte[8];
    public byte[] table93 = new byte[1];
    /**
     * maxItems is static like the options above, so it is shared across instances even though it
     * is declared among the per-game tables.
     */
    public static int maxItems = 90;

    /**
     * Maps a map id to its zone flag table; ids with no case, including 0, 1, 59, 76, 78, 79, 85, 92, 94
     * and anything above 95, return null.
     */
    public final byte[] getTable(int idx) {
        // Each case returns the field itself, not a copy, so a caller writing into the result
        // changes this instance's zone flags directly; getTable(2)[45] is the last cell of the
        // largest table.
        switch (idx) {
            // The cases run in numeric id order while the fields follow mapIdTable order; a new
            // map id needs both a field and a case here, or getTable returns null for it.
            case 2: {
                return this.table2;
            }
            case 3: {
                return this.table3;
            }
            case 4: {
                return this.table4;
            }
            case 5: {
                return this.table5;
            }
            case 6: {
                return this.table6;
            }
            case 7: {
                return this.table7;
            }
            case 8: {
                return this.table8;
            }
            case 9: {
                return this.table9;
            }
            case 10: {
                return this.table10;
            }
            case 11: {
                return this.table11;
            }
            case 12: {
                return this.table12;
            }
            case 13: {
                return this.table13;
            }
            case 14: {
                return this.table14;
            }
            case 15: {
                return this.table15;
            }
            case 16: {
                return this.table16;
            }
            case 17: {
                return this.table17;
            }
            case 18: {
                return this.table18;
            }
            case 19: {
                return this.table19;
            }
            case 20: {
                return this.table20;
            }
            case 21: {
                return this.table21;
            }
            case 22: {
                return this.table22;
            }
            case 23: {
                return this.table23;
            }
            case 24: {
                return this.table24;
            }
            case 25: {
                return this.table25;
            }
            case 26: {
                return this.table26;
            }
            case 27: {
                return this.table27;
            }
            case 28: {
                return this.table28;
            }
            case 29: {
                return this.table29;
            }
            case 30: {
                return this.table30;
            }
            case 31: {
                return this.table31;
            }
            case 32: {
                return this.table32;
            }
            case 33: {
                return this.table33;
            }
            case 34: {
                return this.table34;
            }
            case 35: {
                return this.table35;
            }
            case 36: {
                return this.table36;
            }
            case 37: {
                return this.table37;
            }
            case 38: {
                return this.table38;
            }
            case 39: {
                return this.table39;
            }
            case 40: {
                return this.table40;
            }
            case 41: {
                return this.table41;
            }
            case 42: {
                return this.table42;
            }
            case 43: {
                return this.table43;
            }
            case 44: {
                return this.table44;
            }
            case 45: {
                return this.table45;
            }
            case 46: {
                return this.table46;
            }
            case 47: {
                return this.table47;
            }
            case 48: {
                return this.table48;
            }
            case 49: {
                return this.table49;
            }
            case 50: {
                return this.table50;
            }
            case 51: {
                return this.table51;
            }
            case 52: {
                return this.table52;
            }
            case 53: {
                return this.table53;
            }
            case 54: {
                return this.table54;
            }
            case 55: {
                return this.table55;
            }
            case 56: {
                return this.table56;
            }
            case 57: {
                return this.table57;
            }
            case 58: {
                return this.table58;
            }
            case 60: {
                return this.table60;
            }
            case 61: {
                return this.table61;
            }
            case 62: {
                return this.table62;
            }
            case 63: {
                return this.table63;
            }
            case 64: {
                return this.table64;
            }
            case 65: {
                return this.table65;
            }
            case 66: {
                return this.table66;
            }
            case 67: {
                return this.table67;
            }
            case 68: {
                return this.table68;
            }
            case 69: {
                return this.table69;
            }
            case 70: {
                return this.table70;
            }
            case 71: {
                return this.table71;
            }
            case 72: {
                return this.table72;
            }
            case 73: {
                return this.table73;
            }
            case 74: {
                return this.table74;
            }
            case 75: {
                return this.table75;
            }
            case 77: {
                return this.table77;
            }
            case 80: {
                return this.table80;
            }
            case 81: {
                return this.table81;
            }
            case 82: {
                return this.table82;
            }
            case 83: {
                return this.table83;
            }
            case 84: {
                return this.table84;
            }
            case 86: {
                return this.table86;
            }
            case 87: {
                return this.table87;
            }
            case 88: {
                return this.table88;
            }
            case 89: {
                return this.table89;
            }
            case 90: {
                return this.table90;
            }
            case 91: {
                return this.table91;
            }
            case 93: {
                return this.table93;
            }
            case 95: {
                return this.table95;
            }
        }
        // Indexing this null without a check throws NullPointerException, so callers must test the
        // result before reading a zone flag.
        return null;
    }

    /**
     * Builds a new Effect on every call, so callers get separate objects even for the same id; ids
     * outside 1 to 12 return null. In every case the fourth argument equals the length of the int
     * array passed after it, 5, 4 or 10.
     */
    public static Effect getEffect(int idx) {
        switch (idx) {
            case 1: {
                // Cases 1 to 7 pass identical numbers and differ only in the image name.
                return new Effect("effect01001.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
            }
            case 2: {
                return new Effect("effect01002.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
            }
            case 3: {
                return new Effect("effect01003.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
            }
            case 4: {
                return new Effect("effect01004.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
            }
            case 5: {
                return new Effect("effect01005.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
            }
            case 6: {
                return new Effect("effect01006.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
            }
            case 7: {
                return new Effect("effect01007.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
            }
            case 8: {
                // Case 8 is the only one passing 1 and 1 as the second and third arguments.
                return new Effect("effect01008.png", 1, 1, 5, new int[]{100, 100, 100, 100, 100});
            }
            case 9: {
                return new Effect("effect01009.png", 2, 2, 5, new int[]{80, 80, 80, 80, 50});
            }
            case 10: {
                // Cases 10 and 12 load the same image with the same 1, 2, 4 arguments and differ
                // only in the values of their four-entry arrays.
                return new Effect("effect01010.png", 1, 2, 4, new int[]{70, 70, 70, 70});
            }
            case 11: {
                // Case 11 passes the longest array, ten entries, matched by the 10 before it.
                return new Effect("effect01011.png", 1, 2, 10, new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50});
            }
            case 12: {
                return new Effect("effect01010.png", 1, 2, 4, new int[]{150, 180, 200, 250});
            }
        }
        // Unlisted ids, including 0 and negatives, return null rather than a default effect.
        return null;
    }
}
