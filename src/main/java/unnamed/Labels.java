/*
 * Loads a text table from the /info.txt resource into the static strings array and hands out
 * entries by fixed index. Some entries come back as plain strings, some copied into char arrays,
 * and some split or wrapped by TitleScreen.wrapText; a few values are literals that are not read
 * from the table. loadTable must run first, because every accessor that reads strings depends on
 * it, and it also builds the description overrides used by Goods. Only getWrappedItems keeps its
 * result between calls, and getDelimitedEntries rewrites its table entry in place.
 */
package unnamed;

import java.io.DataInputStream;

public final class Labels {
    //全角数字零
    public static char fullWidthZero = '０';
    public static String strings[];
    /**
     * Filled on the first call to getWrappedItems and reused after that, so it is not rebuilt if
     * strings changes later.
     */
    public static String wrappedCache[];

    //从 /info.txt 读取以 | 分隔的文本表
    public static void loadTable() {
        byte buffer[] = new byte[2180];
        try {
            DataInputStream datainput = new DataInputStream(buffer.getClass().getResourceAsStream("/info.txt"));
            // A stream may return fewer bytes per read than asked, so reads go on until it ends.
            for (int count = 0, n; (n = datainput.read(buffer, count, buffer.length - count)) > 0; count += n) {
            }
            // The buffer is decoded as UTF-8, and the text is split on '|' into the table that
            // every index accessor reads.
            String s = new String(buffer, "UTF-8");
            strings = TitleScreen.wrapText(s, '|', 100000);
            // This call comes after strings is set, because loadNameOverrides reads entries 91 to
            // 93 from it.
            Goods.loadNameOverrides();
            datainput.close();
        } catch (Exception exception) {
            // A failure is only printed and the method returns normally. If it happens before the
            // split, strings keeps its previous value.
            exception.printStackTrace();
        }
        return;
    }

    /**
     * Returns a new array on each call. Indices 0 to 9 hold the full-width digits zero to nine and
     * index 10 a full-width space, so digit d maps to chars[d].
     */
    public static char[] getDigitChars() {
        char chars[] = {
                '０', '１', '２', '３', '４', '５', '６', '７', '８', '９', '　'
        };
        return chars;
    }

    public static String getYesText() {
        String s = "是";
        return s;
    }

    public static String getNoText() {
        String s = "否";
        return s;
    }

    public static String getNothingToSellText() {
        return strings[1];
    }

    /**
     * String.getChars copies the entry into a new array, so callers may change the returned chars
     * without touching the table. The next three methods work the same way.
     */
    public static char[] getCountTemplateChars() {
        char chars[];
        strings[2].getChars(0, strings[2].length(), chars = new char[strings[2].length()], 0);
        return chars;
    }

    public static char[] getIdleMessageChars() {
        char chars[];
        strings[3].getChars(0, strings[3].length(), chars = new char[strings[3].length()], 0);
        return chars;
    }

    public static char[] getStackFullChars() {
        char chars[];
        strings[4].getChars(0, strings[4].length(), chars = new char[strings[4].length()], 0);
        return chars;
    }

    public static char[] getNoGoldChars() {
        char chars[];
        strings[5].getChars(0, strings[5].length(), chars = new char[strings[5].length()], 0);
        return chars;
    }

    public static String getSellQuestion() {
        return strings[6];
    }

    public static String getBuyQuestion() {
        return strings[7];
    }

    public static String[] getWrappedItems() {
        if (wrappedCache == null) {
            // The wrap width is the pixel width of nine copies of one glyph in the title font, and
            // '&' is passed as the separator.
            wrappedCache = TitleScreen.wrapText(strings[73], '&', TitleScreen.font.stringWidth("啊啊啊啊啊啊啊啊啊"));
        }
        return wrappedCache;
    }

    public static String[] getCreditNames() {
        // Credits are laid out as rows: a role title, then one or more name lines, then an empty
        // string as a spacer. The last three lines have no spacer.
        String lines[] = {
                "製作總監", "成員甲", "", "製作副總監", "成員乙", "",
                "主企劃", "成員乙", "", "執行企劃", "成員丙", "", "戰鬥企劃", "成員丁", "", "技術、專案管理", "成員戊", "",
                "視覺總監", "成員己", "", "視覺設計", "成員己、成員庚", "成員辛、成員壬", "", "人物設定", "成員癸", "", "主程式", "成員子、成員丑",
                "", "音樂", "成員寅、成員卯", "", "測試人員", "成員辰、成員巳", "成員午", "", "測試協力", "成員未、成員申", "",
                "行銷", "成員酉", "", "範例遊戲", "工作室", "２００９", "版權所有"
        };
        return lines;
    }

    public static String[] getDelimitedEntries() {
        //把第一个 $ 换成分隔符 &
        int index = strings[9].indexOf("$");
        // The first '$' in entry 9 is turned into '&' and written back into strings, so the change
        // lasts. Each call converts at most one '$', the first one still left, and a '$' at index
        // 0 is not replaced. The result is then wrapped to the screen width.
        if (index > 0) {
            StringBuffer buffer = new StringBuffer(strings[9]);
            buffer.setCharAt(index, '&');
            strings[9] = buffer.toString();
        }
        String lines[] = TitleScreen.wrapText(strings[9], '&', TitleScreen.screenWidth);
        return lines;
    }

    /**
     * Returns a new array of twenty fixed color values on each call; none of them come from the
     * table.
     */
    public static int[] getColorPalette() {
        int colors[] = {
                16750848, 16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
                16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215
        };
        return colors;
    }

    public static String[] getText10Wrapped() {
        // Entries 10, 11, 13 and 14 are wrapped to the same nine-glyph width that getWrappedItems
        // uses.
        String lines[] = TitleScreen.wrapText(strings[10], '|', TitleScreen.font.stringWidth("啊啊啊啊啊啊啊啊啊"));
        return lines;
    }

    public static String[] getWrappedText11() {
        String lines[] = TitleScreen.wrapText(strings[11], '|', TitleScreen.font.stringWidth("啊啊啊啊啊啊啊啊啊"));
        return lines;
    }

    public static String[] getSingleText12() {
        // Puts one entry, unwrapped, into a one-element array, the same shape the wrapped getters
        // return. getSingleText22 to getSingleText25 do the same.
        String lines[] =  {
                strings[12]
        };
        return lines;
    }

    public static String[] getWrappedText13() {
        String lines[] = TitleScreen.wrapText(strings[13], '|', TitleScreen.font.stringWidth("啊啊啊啊啊啊啊啊啊"));
        return lines;
    }

    public static String[] getWrappedText14() {
        String lines[] = TitleScreen.wrapText(strings[14], '|', TitleScreen.font.stringWidth("啊啊啊啊啊啊啊啊啊"));
        return lines;
    }

    public static String getText15() {
        return strings[15];
    }

    public static String getText16() {
        return strings[16];
    }

    public static String getVolumeLabel() {
        String s = "音量大小";
        return s;
    }

    public static String getText17() {
        return strings[17];
    }

    public static String getText19() {
        return strings[19];
    }

    public static String getText20() {
        return strings[20];
    }

    public static String[] getSingleText22() {
        return (new String[] {
                strings[22]
        });
    }

    public static String[] getSingleText23() {
        return (new String[] {
                strings[23]
        });
    }

    public static String[] getSingleText24() {
        return (new String[] {
                strings[24]
        });
    }

    public static String[] getSingleText25() {
        return (new String[] {
                strings[25]
        });
    }

    public static String[] getTextList26() {
        // Returns seven items: entries 26 to 31 in order, with a literal inserted between entries
        // 27 and 28.
        return (new String[] {
                strings[26], strings[27], "或是", strings[28], strings[29], strings[30], strings[31]
        });
    }

    public static String getText32() {
        return strings[32];
    }

    public static String getText33() {
        return strings[33];
    }

    public static String getText34() {
        return strings[34];
    }

    public static String getEscapeSuccessText() {
        return "逃跑成功";
    }

    public static String getText35() {
        return strings[35];
    }

    public static String getText36() {
        return strings[36];
    }

    public static String getText37() {
        return strings[37];
    }

    public static String getText38() {
        return strings[38];
    }

    public static String getText39() {
        return strings[39];
    }

    public static String getText40() {
        return strings[40];
    }

    /**
     * Indices 0 to 4 map to entries 41 to 45; any other index returns null.
     */
    public static String getTextByIndex(int i) {
        String s = null;
        switch (i) {
            case 0: // '\0'
                s = strings[41];
                break;

            case 1: // '\001'
                s = strings[42];
                break;

            case 2: // '\002'
                s = strings[43];
                break;

            case 3: // '\003'
                s = strings[44];
                break;

            case 4: // '\004'
                s = strings[45];
                break;
        }
        return s;
    }

    public static String getText46() {
        return strings[46];
    }

    public static String getText47() {
        return strings[47];
    }

    public static String getText48() {
        return strings[48];
    }

    public static String getText49() {
        return strings[49];
    }

    public static String getText50() {
        return strings[50];
    }

    public static String getText51() {
        return strings[51];
    }

    public static String getText52() {
        return strings[52];
    }

    public static String getText53() {
        return strings[53];
    }

    public static String getText54() {
        return strings[54];
    }

    public static String getUnequipText() {
        return "卸下";
    }

    public static String[] getTextList55() {
        // Mixes table entries 61 and 64 to 66 with the volume label literal in second place, the
        // same text that getVolumeLabel returns.
        return (new String[] {
                strings[61], "音量大小", strings[64], strings[65], strings[66]
        });
    }

    public static String getLevelOneText() {
        return "一";
    }

    public static String getUpgradeText() {
        return "升級";
    }

    public static String[] getStatNames() {
        // Returns nine names: table entries 67 to 70 at positions 0, 3, 7 and 8, and literals
        // everywhere else.
        String names[] =  {
                strings[67], "法力最大值+", "力量+", strings[68], "敏捷+", "智慧+", "命中+", strings[69], strings[70]
        };
        return names;
    }

    public static String getText71() {
        return strings[71];
    }

    /**
     * Entry 72 must hold at least two characters. This method returns its first character and
     * getSecondChar72 its second; OptionMenu shows the first while music is on and the second
     * while it is off.
     */
    public static String getFirstChar72() {
        return strings[72].substring(0, 1);
    }

    public static String getSecondChar72() {
        return strings[72].substring(1, 2);
    }

    public static String getText74() {
        return strings[74];
    }

    public static String getText75() {
        return strings[75];
    }

    /**
     * Only the five codes 1231002 to 1231006 have text, mapped in order to entries 76 to 80. Any
     * other code returns an empty string, not null as getTextByIndex does.
     */
    public static String getTextByCode(int i) {
        switch (i) {
            default:
                return "";

            case 1231002:
                return strings[76];

            case 1231003:
                return strings[77];

            case 1231004:
                return strings[78];

            case 1231005:
                return strings[79];

            case 1231006:
                return strings[80];
        }
    }

    public static String[] getTextListA() {
        return (new String[] {
                strings[81], strings[82], strings[83], strings[84], strings[85], strings[86], strings[87]
        });
    }

    public static String[] getTextListB() {
        return (new String[] {
                strings[88], strings[89]
        });
    }


}
