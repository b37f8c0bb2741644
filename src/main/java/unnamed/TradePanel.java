/*
 * Runs a modal shop screen on a 176x200 panel where the player buys listed goods and equipment or
 * sells what the pack holds, blocking inside run() until running is cleared. Each pass, the key
 * handler (handleInput or saleInput) updates selection, scroll and quantity, then paintView or
 * paintSellView redraws the whole panel. Painting is also where selectedGoods, selectedEquip and
 * selectedCount are refreshed from the highlighted row, so drawRoles, buy() and sale() depend on a
 * paint having run first. Confirmations run their own nested key loops that repaint the view on
 * every pass, and all gold and stock changes go through RPGMIDlet.instance.pack.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * In-game trade panel (buy/sell).
 */
public final class TradePanel {
    /**
     * Number of list rows shown at once. With the default 4 and rowHeight 18 the rows take 72
     * pixels, which fits inside the 75-pixel-high list box in rectB.
     */
    public int maxVisibleRows = 4;
    public Graphics g;
    public boolean running = true;
    public int mode; // 1=buy, 2=sell
    public String title;
    public String iconName;
    public Sprite spr_icon;
    public int[] rectA;
    public int[] rectB;
    public int[] rectC;
    public Sprite spr_select;
    public Sprite spr_number_selected;
    public Sprite spr_choice_cursor;
    public Sprite spr_money_bg;
    public Sprite spr_number_lv_exp_money;
    public Sprite spr_number_addability;
    public Sprite spr_number_delability;
    public Sprite spr_one_role;
    public Sprite spr_two_role;
    public Sprite spr_three_role;
    public Sprite spr_arrow;
    public Sprite spr_atk;
    public Sprite spr_def;
    public Sprite spr_addability_icon;
    public Sprite spr_delability_icon;
    public Sprite spr_arrow_right;
    public Sprite spr_usingequipment;
    /**
     * Also used as the line spacing for multi-line messages in drawMultiLineText.
     */
    public int rowHeight = 18;
    /**
     * selectedIndex is an absolute index into listItems and scrollOffset is the index of the first
     * visible row; the key handlers keep scrollOffset <= selectedIndex <= scrollOffset +
     * maxVisibleRows - 1.
     */
    public int selectedIndex;
    public int scrollOffset;
    /**
     * Index 0 is nonzero when the pack reports stock for the highlighted item, and index 1 holds
     * the count shown in the message; written by loadCount and drawRoleStats.
     */
    public int[] selectedCount = new int[2];
    /**
     * At most one of selectedGoods and selectedEquip is non-null; both are set while painting the
     * highlighted row.
     */
    public Goods selectedGoods;
    public Equipment selectedEquip;
    public Vector listItems;
    /**
     * The coordinates below are panel-relative positions plus TitleScreen.offsetX/offsetY, which
     * place the panel on the screen. iconX and iconY carry no offset because the icon is painted
     * through layerm, which adds the offset itself.
     */
    public int textX = 6 + TitleScreen.offsetX;
    public int textY = 4 + TitleScreen.offsetY;
    public int moneyX = 160 + TitleScreen.offsetX;
    public int moneyY = 9 + TitleScreen.offsetY;
    public int leftArrowX = 158 + TitleScreen.offsetX;
    public int leftArrowY = 58 + TitleScreen.offsetY;
    public int rightArrowX = 158 + TitleScreen.offsetX;
    public int rightArrowY = 132 + TitleScreen.offsetY;
    public int slotX = 6 + TitleScreen.offsetX;
    public int slotY = 25 + TitleScreen.offsetY;
    public int listX = 7 + TitleScreen.offsetX;
    public int listY = 65 + TitleScreen.offsetY;
    public int priceX = 130 + TitleScreen.offsetX;
    public int priceY = 68 + TitleScreen.offsetY;
    public int descX = 88 + TitleScreen.offsetX;
    public int descY = 138 + TitleScreen.offsetY;
    public int iconX = 5;
    public int iconY = 161;
    /**
     * Index just after the last '/' in message_Num. It is a field, so if the template no longer
     * holds a '/', it keeps the value found on an earlier call.
     */
    public int slashIndex;
    public String lab_Yes = Labels.getYesText();
    public String lab_No = Labels.getNoText();
    public String lab_finish = Labels.getNothingToSellText();
    /**
     * Defaults come from Labels; the constructor replaces any of them whose argument is a
     * non-empty string.
     */
    public char[] message_Num = Labels.getCountTemplateChars();
    public char[] massage_normal = Labels.getIdleMessageChars();
    public char[] massage_Lack = Labels.getStackFullChars();
    public char[] massage_Poor = Labels.getNoGoldChars();
    public String massage_sell = Labels.getSellQuestion();
    public String massage_buy = Labels.getBuyQuestion();
    public int yesX = 92 + TitleScreen.offsetX;
    public int noX = 132 + TitleScreen.offsetX;
    public int choiceY = 179 + TitleScreen.offsetY;
    public int arrowL_x = 70 + TitleScreen.offsetX;
    public int arrowR_x = 112 + TitleScreen.offsetX;
    public Vector roster;
    /**
     * Quantity chosen with the left/right keys, kept in 0..9; reset when the row changes and after
     * a sale.
     */
    public int selectedNumber;
    /**
     * Entries 0..9 are indexed by digit value. Entry 10 is written over the slash and the
     * character after it before the count's digits are filled in.
     */
    public char[] Number = Labels.getDigitChars();
    /**
     * Set in the constructor from the room left beside the icon.
     */
    public int maxCharsPerLine;
    public int messageX = 52 + TitleScreen.offsetX;
    public int messageY = 160 + TitleScreen.offsetY;
    public Role[] rolelist;
    public LayerManager layerm = new LayerManager();
    public GameCanvas input;
    /**
     * Multiplies the base price when buying and divides it when selling.
     */
    public int rate;
    public int rateTextX;
    public int NORMAL_COLOR = 0xFFFFFF;
    public int HIGH_LIGHT = 0xEEFB04;
    /**
     * Number of characters that fit in 168 pixels; longer descriptions scroll. With charWidth 12
     * this is 14.
     */
    public int nameMaxLen = 168 / TitleScreen.charWidth;
    /**
     * Current x of the description text. It moves 2 pixels left on each paint while a long
     * description is shown.
     */
    public int descScroll = 88 + TitleScreen.offsetX;

    /**
     * @param canvas Input canvas (keyboard input, etc).
     * @param g      Graphics.
     * @param items Item list.
     * @param mode   1=buy, 2=sell.
     * @param rate   Trade rate (buy/sell).
     * @param iconName Icon resource path below "/images/".
     * @param title Title text.
     * @param massage_Num Count message template; the count is written around its "/".
     * @param massage_normal_buy Normal message.
     * @param massage_Lack_buy Message shown when fewer items than requested were bought.
     * @param massage_Poor_buy Message shown when gold is insufficient.
     */
    public TradePanel(GameCanvas canvas, Graphics g, Vector items, int mode, int rate, String iconName, String title, String massage_Num, String massage_normal_buy, String massage_Lack_buy, String massage_Poor_buy) {
        input = canvas;
        this.g = g;
        this.listItems = items;
        this.mode = mode;
        this.rate = rate;
        this.iconName = iconName;
        this.title = title;
        // An empty string keeps the Labels default; any other text replaces the template used by
        // drawQuantity, showSellMessage or buy().
        if (!massage_Num.equals("")) {
            this.message_Num = massage_Num.toCharArray();
        }
        if (!massage_normal_buy.equals("")) {
            this.massage_normal = massage_normal_buy.toCharArray();
        }
        if (!massage_Lack_buy.equals("")) {
            this.massage_Lack = massage_Lack_buy.toCharArray();
        }
        if (!massage_Poor_buy.equals("")) {
            this.massage_Poor = massage_Poor_buy.toCharArray();
        }
        // Limits drawing to the panel area until drawDescription resets the clip.
        this.g.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
        // Must run before the next two lines, which read spr_icon's width.
        initSprites();
        // Example with a 40-pixel icon and charWidth 12: (176 - 40 - 8) / 12 = 10 characters per
        // line, and rateTextX = offsetX + 40 + (176 - 40 - 120) / 2 = offsetX + 48, centring the
        // text block in the space right of the icon.
        maxCharsPerLine = (176 - spr_icon.getWidth() - 8) / TitleScreen.charWidth;
        rateTextX = TitleScreen.offsetX + spr_icon.getWidth() + (176 - spr_icon.getWidth() - maxCharsPerLine * TitleScreen.charWidth) / 2;
    }

    /** Load all sprites. */
    private void initSprites() {
        Image img = TitleScreen.loadImage("/images/system/trade_number_money.png");
        // Ten equal frames, so the frame index equals the digit value.
        spr_number_lv_exp_money = new Sprite(img, img.getWidth() / 10, img.getHeight());
        Image img2 = TitleScreen.loadImage("/images/system/trade_cursor.png");
        spr_select = new Sprite(img2, img2.getWidth(), img2.getHeight());
        spr_select.setPosition(TitleScreen.offsetX, listY);

        Image img3 = TitleScreen.loadImage("/images/system/title_cursor.png");
        spr_choice_cursor = new Sprite(img3, img3.getWidth(), img3.getHeight());
        Image img4 = TitleScreen.loadImage("/images/system/item_icon.png");
        // Six frames, picked by goods.type or equipment.slot when a list row is drawn.
        spr_number_selected = new Sprite(img4, img4.getWidth() / 6, img4.getHeight());
        Image img5 = TitleScreen.loadImage("/images/system/info_money_bg.png");
        spr_money_bg = new Sprite(img5, img5.getWidth(), img5.getHeight());
        spr_money_bg.setPosition(116 + TitleScreen.offsetX, 4 + TitleScreen.offsetY);
        Image img6 = TitleScreen.loadImage(new StringBuffer().append("/images/").append(iconName).toString());
        spr_icon = new Sprite(img6, img6.getWidth(), img6.getHeight());
        spr_icon.setPosition(iconX, iconY);

        // Arrow sprites: frame 0 = up, frame 1 = down (two frames in one sprite).
        Image arrowImg = TitleScreen.loadImage("/images/system/arrow.png");
        spr_arrow = new Sprite(arrowImg, arrowImg.getWidth() / 2, arrowImg.getHeight());
        // Shares the arrow image. Transform 5 is Sprite.TRANS_ROT90, so both frames are turned a
        // quarter turn, and drawSpriteSelect uses them as the pair flanking the quantity.
        spr_arrow_right = new Sprite(arrowImg, arrowImg.getWidth() / 2, arrowImg.getHeight());
        spr_arrow_right.setTransform(5);
        Image img9 = TitleScreen.loadImage("/images/system/info_atk.png");
        spr_atk = new Sprite(img9, img9.getWidth(), img9.getHeight());
        Image img10 = TitleScreen.loadImage("/images/system/info_def.png");
        spr_def = new Sprite(img10, img10.getWidth(), img10.getHeight());
        Image img11 = TitleScreen.loadImage("/images/system/trade_add.png");
        spr_addability_icon = new Sprite(img11, img11.getWidth(), img11.getHeight());
        Image img12 = TitleScreen.loadImage("/images/system/trade_del.png");
        spr_delability_icon = new Sprite(img12, img12.getWidth(), img12.getHeight());
        Image img13 = TitleScreen.loadImage("/images/system/trade__usingequipment.png");
        spr_usingequipment = new Sprite(img13, img13.getWidth(), img13.getHeight());

        // roster must be loaded before the loop below reads its size.
        loadRoles();
        rolelist = new Role[3];
        // rolelist holds three roles, so more than three roles in roster would throw
        // ArrayIndexOutOfBoundsException. Role sheets are cut into 3 columns by 4 rows, and the
        // three slots sit 56 pixels apart.
        for (int i = 0; i < roster.size(); i++) {
            // Each role's title field is its image path below "/images/". Slots past the roster
            // size keep a null sprite, which drawRoles skips.
            rolelist[i] = (Role) roster.elementAt(i);
            Image roleImg = TitleScreen.loadImage(new StringBuffer().append("/images/").append(rolelist[i].title).toString());
            switch (i) {
                case 0:
                    spr_one_role = new Sprite(roleImg, roleImg.getWidth() / 3, roleImg.getHeight() / 4);
                    spr_one_role.setPosition(slotX, slotY);
                    break;
                case 1:
                    spr_two_role = new Sprite(roleImg, roleImg.getWidth() / 3, roleImg.getHeight() / 4);
                    spr_two_role.setPosition(slotX + 56, slotY);
                    break;
                case 2:
                    spr_three_role = new Sprite(roleImg, roleImg.getWidth() / 3, roleImg.getHeight() / 4);
                    spr_three_role.setPosition(slotX + 112, slotY);
                    break;
            }
        }

        // Each box is {x, y, width, height} relative to the panel origin: the role strip holding
        // the slots at slotY, the list box holding rows from listY, and the message box holding
        // text from messageY.
        rectA = new int[]{1, 23, 174, 35};
        rectB = new int[]{2, 63, 172, 75};
        rectC = new int[]{2, 159, 172, 39};

        // Attribute number sprites.
        Image numImg = TitleScreen.loadImage("/images/system/trade_number_addability.png");
        spr_number_addability = new Sprite(numImg, numImg.getWidth() / 10, numImg.getHeight());
        Image numImg2 = TitleScreen.loadImage("/images/system/trade_number_delability.png");
        spr_number_delability = new Sprite(numImg2, numImg2.getWidth() / 10, numImg2.getHeight());
        TitleScreen.loadImage("/images/system/trade_explainbg.png");
        // layerm holds only spr_icon, and paintView paints it shifted by the panel offset.
        layerm.setViewWindow(0, 0, 176, 200);
        layerm.append(spr_icon);
    }

    /** Main loop for the trade panel */
    public final void run() {
        // The two iconIndex values are saved and set to 1 and 2 while the panel is open. At the
        // end the saved array is put back as a whole.
        int[] saveState = new int[2];
        saveState[0] = GameCanvas.iconIndex[0];
        saveState[1] = GameCanvas.iconIndex[1];
        GameCanvas.iconIndex[0] = 1;
        GameCanvas.iconIndex[1] = 2;
        switch (mode) {
            case 1:
                // One paint before the loop, so the panel shows before the first key is read.
                paintView(true);
                input.refresh();
                break;
            case 2:
                // Sell mode rebuilds the list from the pack each time it opens. It takes sellable,
                // non-hidden goods first, then sellable equipment.
                listItems = new Vector();
                Goods goods = null;
                int goodsCount = RPGMIDlet.instance.pack.goodsEntries.size();
                // Each goodsEntries element is an int[] whose first entry is the id passed to
                // getGoods; itemEntries below follows the same shape with getInfo.
                for (int i = 0; i < goodsCount; i++) {
                    int[] shopIds = (int[]) RPGMIDlet.instance.pack.goodsEntries.elementAt(i);
                    goods = RPGMIDlet.instance.pack.getGoods(shopIds[0]);
                    if (!goods.hidden && goods.sellable) {
                        listItems.addElement(goods);
                    }
                }
                Equipment equipment = null;
                int equipCount = RPGMIDlet.instance.pack.itemEntries.size();
                for (int i = 0; i < equipCount; i++) {
                    int[] shopIds = (int[]) RPGMIDlet.instance.pack.itemEntries.elementAt(i);
                    equipment = RPGMIDlet.instance.pack.getInfo(shopIds[0]);
                    if (equipment.sellable) {
                        listItems.addElement(equipment);
                    }
                }
                paintSellView(true);
                input.refresh();
                break;
        }
        System.gc();
        // One key, one repaint, a refresh and a 100 ms sleep per pass. The loop ends when key -7
        // clears running, or when showSellMessage finds nothing left to sell.
        while (running) {
            switch (mode) {
                case 1:
                    handleInput();
                    paintView(true);
                    break;
                case 2:
                    saleInput();
                    paintSellView(true);
                    break;
            }
            input.refresh();
            TitleScreen.sleepMillis(100);
        }
        GameCanvas.iconIndex = saveState;
        // Returns the clip to the full screen for whatever draws next.
        g.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
    }

    private void drawTitle() {
        g.setColor(0x000000);
        g.drawString(this.title, this.textX, this.textY, 0);
        this.spr_money_bg.paint(this.g);
        // Drawn right-aligned, so the last digit sits at moneyX.
        drawSpriteNumber(RPGMIDlet.instance.pack.gold, this.moneyX, this.moneyY);
    }

    private void drawRoles() {
        if (this.spr_one_role != null) {
            // The x values 54, 110 and 166 are 56 apart like the role slots; each stat difference
            // is drawn right-aligned ending there.
            drawRoleStats(this.spr_one_role, 0, 54);
        }
        if (this.spr_two_role != null) {
            drawRoleStats(this.spr_two_role, 1, 110);
        }
        if (this.spr_three_role != null) {
            drawRoleStats(this.spr_three_role, 2, 166);
        }
    }

    private void drawRoleStats(Sprite s, int roleIndex, int x) {
        s.paint(this.g);
        // Stats are shown only for roles listed in the equipment's roleIds.
        if (selectedEquip != null && containsId(this.rolelist[roleIndex].roleId, selectedEquip)) {
            this.spr_atk.setPosition(s.getX() + s.getWidth(), s.getY());
            this.spr_atk.paint(this.g);
            this.spr_def.setPosition(s.getX() + s.getWidth(), s.getY() + this.spr_atk.getHeight() + 7);
            this.spr_def.paint(this.g);
            Equipment equipped = findRoleEquip(selectedEquip, this.rolelist[roleIndex]);
            // Slot 0 compares strength on the attack row (y 28); every other slot compares
            // magicAttack on the defence row (y 46), 18 pixels lower.
            if (selectedEquip.slot == 0) {
                short equippedAttack = 0;
                if (equipped != null) {
                    equippedAttack = equipped.strength;
                    // The role wears a different item in this slot, so the difference is drawn:
                    // new strength 12 against worn 8 gives +4 in add-digit sprites, and 5 against
                    // 8 gives 3 in del-digit sprites.
                    if (equipped.id != selectedEquip.id) {
                        this.drawSpriteNumberSigned(selectedEquip.strength - equippedAttack, x + TitleScreen.offsetX, 28 + TitleScreen.offsetY);
                        return;
                    }

                    // The role already wears this exact item, so a marker is drawn instead of a
                    // number, and the message count includes the worn copy.
                    this.spr_usingequipment.setPosition(this.spr_atk.getX() + this.spr_atk.getWidth(), this.spr_atk.getY());
                    this.spr_usingequipment.paint(this.g);
                    // The pack holds none, so the count becomes the worn copy alone: {id, 1}.
                    if (selectedCount[0] == 0) {
                        selectedCount[0] = selectedEquip.id;
                        selectedCount[1] = 1;
                        return;
                    }

                    // Reloading the pack count first stops the +1 from piling up over frames. In
                    // buy mode one is added for the worn copy; in sell mode the pack count is left
                    // as it is.
                    loadCount(selectedEquip.id);
                    if (mode == 1) {
                        selectedCount[1]++;
                    }

                    return;
                }
                // Nothing is worn in this slot, so equippedAttack stays 0 and the full strength is
                // shown as a gain.
                this.drawSpriteNumberSigned(selectedEquip.strength - equippedAttack, x + TitleScreen.offsetX, 28 + TitleScreen.offsetY);
            } else {
                short equippedDefense = 0;
                if (equipped != null) {
                    // Mirrors the attack branch, using magicAttack and the defence row.
                    equippedDefense = equipped.magicAttack;
                    if (equipped.id != selectedEquip.id) {
                        this.drawSpriteNumberSigned(selectedEquip.magicAttack - equippedDefense, x + TitleScreen.offsetX, 46 + TitleScreen.offsetY);
                        return;
                    }

                    this.spr_usingequipment.setPosition(this.spr_def.getX() + this.spr_def.getWidth(), this.spr_def.getY());
                    this.spr_usingequipment.paint(this.g);
                    if (selectedCount[0] == 0) {
                        selectedCount[0] = equipped.id;
                        selectedCount[1] = 1;
                        return;
                    }

                    loadCount(equipped.id);
                    if (mode == 1) {
                        selectedCount[1]++;
                    }

                    return;
                }
                this.drawSpriteNumberSigned(selectedEquip.magicAttack - equippedDefense, x + TitleScreen.offsetX, 46 + TitleScreen.offsetY);
            }
        }
    }

    private void drawProducts() {
        // Only min(size, maxVisibleRows) rows are drawn, starting at scrollOffset. elementAt needs
        // scrollOffset + max <= size, or it throws.
        int max = Math.min(this.listItems.size(), this.maxVisibleRows);
        for (int i = 0; i < max; ++i) {
            Object obj = this.listItems.elementAt(this.scrollOffset + i);
            if (obj instanceof Goods) {
                Goods goods;
                goods = (Goods) obj;
                // Selection state is set here during paint. paintView calls drawRoles and
                // drawDescription after this, and buy() reads the same fields.
                if (this.selectedIndex == scrollOffset + i) {
                    this.g.setColor(this.HIGH_LIGHT);
                    drawSpriteSelect(i);
                    this.selectedGoods = goods;
                    this.selectedEquip = null;
                    loadCount(goods.id);
                } else {
                    this.g.setColor(this.NORMAL_COLOR);
                }

                this.spr_number_selected.setFrame(goods.type);
                this.spr_number_selected.setPosition(this.listX, this.listY + this.rowHeight * i);
                this.spr_number_selected.paint(this.g);
                // Buy prices are the base price times rate. drawSellProducts divides by rate for
                // selling instead.
                drawSpriteNumber(goods.price * this.rate, this.priceX, this.priceY + this.rowHeight * i);
                // The name starts just right of the type icon, in the highlight or normal colour
                // set above.
                this.g.drawString(goods.name, this.listX + this.spr_number_selected.getWidth(), this.listY + this.rowHeight * i, 0);
            } else if (obj instanceof Equipment) {
                Equipment equipment;
                equipment = (Equipment) obj;
                if (this.selectedIndex == scrollOffset + i) {
                    this.g.setColor(this.HIGH_LIGHT);
                    this.drawSpriteSelect(i);
                    this.selectedEquip = equipment;
                    this.selectedGoods = null;
                    this.loadCount(equipment.id);
                } else {
                    this.g.setColor(this.NORMAL_COLOR);
                }

                this.spr_number_selected.setFrame(equipment.slot);
                this.spr_number_selected.setPosition(this.listX, this.listY + this.rowHeight * i);
                this.spr_number_selected.paint(this.g);
                drawSpriteNumber(equipment.price * this.rate, this.priceX, this.priceY + this.rowHeight * i);
                this.g.drawString(equipment.name, this.listX + this.spr_number_selected.getWidth(), this.listY + this.rowHeight * i, 0);
            }
        }

    }

    private void drawSpriteSelect(int row) {
        this.spr_select.setPosition(TitleScreen.offsetX, this.listY + row * rowHeight);
        this.spr_select.paint(this.g);
        byte frame = 0;
        // The right arrow sits 5 pixels in from the panel's right edge. Example with an 8-pixel
        // arrow and 6-pixel digits: arrow at 163, quantity digit at 154, left arrow at 163 - 16 -
        // 6 = 141, all plus offsetX.
        int x = 176 - this.spr_arrow_right.getWidth() - 5 + TitleScreen.offsetX;
        this.spr_arrow_right.setFrame(frame);
        this.spr_arrow_right.setPosition(x, this.listY + row * rowHeight + 1);
        this.spr_arrow_right.paint(this.g);
        // selectedNumber stays in 0..9, so a single digit is drawn.
        this.drawSpriteNumber(selectedNumber, x - this.spr_number_lv_exp_money.getWidth() - 3, this.listY + row * rowHeight + 3);
        this.spr_arrow_right.setFrame(frame + 1);
        this.spr_arrow_right.setPosition(x - this.spr_arrow_right.getWidth() * 2 - this.spr_number_lv_exp_money.getWidth(), this.listY + row * rowHeight + 1);
        this.spr_arrow_right.paint(this.g);
    }

    private void drawDescription() {
        // The clip is widened so the scrolling text is not cut at the panel edge.
        this.g.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 200, 220);

        if (selectedGoods != null) {
            this.g.setColor(0x000000);
            // Example with charWidth 12 (nameMaxLen 14): a 20-character description scrolls 2
            // pixels per paint. Once x drops below offsetX - 240 it restarts at offsetX + 168,
            // re-entering from the right.
            if (selectedGoods.description.length() > nameMaxLen) {
                this.descScroll -= 2;
                if (this.descScroll < -selectedGoods.description.length() * TitleScreen.charWidth + TitleScreen.offsetX) {
                    this.descScroll = nameMaxLen * TitleScreen.charWidth + TitleScreen.offsetX;
                }

                // Anchor 20 is TOP|LEFT, so descScroll is the text's left edge.
                this.g.drawString(selectedGoods.description, this.descScroll + 2, this.descY, 20);
            } else {
                this.descScroll = this.descX;
                // Anchor 17 is TOP|HCENTER, so a short description is centred on descX + 2 and the
                // scroll position is reset.
                this.g.drawString(selectedGoods.description, this.descScroll + 2, this.descY, 17);
            }
        } else if (selectedEquip != null) {
            this.g.setColor(0x000000);
            if (selectedEquip.description.length() > nameMaxLen) {
                this.descScroll -= 2;
                if (this.descScroll < -selectedEquip.description.length() * TitleScreen.charWidth + TitleScreen.offsetX) {
                    this.descScroll = nameMaxLen * TitleScreen.charWidth + TitleScreen.offsetX;
                }

                this.g.drawString(selectedEquip.description, this.descScroll + 2, this.descY, 20);
            } else {
                this.descScroll = this.descX;
                this.g.drawString(selectedEquip.description, this.descScroll + 2, this.descY, 17);
            }
        }

        // The clip is left at the full screen, not back at the panel size.
        g.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
    }

    private void drawQuantity() {
        this.g.setColor(this.NORMAL_COLOR);

        // Scans for the last '/'. On the first call the template must contain one, since
        // slashIndex starts at 0 and index slashIndex - 1 would be out of range.
        for (int i = 0; i < this.message_Num.length; ++i) {
            if (this.message_Num[i] == '/') {
                this.slashIndex = i + 1;
            }
        }

        // Blanks the slash and the character after it, then writes the count's digits right to
        // left, starting at slashIndex. A count of 12 puts '2' at slashIndex and '1' where the
        // slash was. The template is changed in place.
        this.message_Num[this.slashIndex - 1] = this.Number[10];
        this.message_Num[this.slashIndex] = this.Number[10];
        if (this.selectedCount[0] != 0) {
            int num = this.selectedCount[1];
            int offset = 0;

            while (num > 0) {
                int digit = num % 10;
                this.message_Num[this.slashIndex - offset] = this.Number[digit];
                num = (num - digit) / 10;
                ++offset;
            }

            this.drawMultiLineText(this.message_Num, this.maxCharsPerLine);
        } else {
            // With no stock reported, the idle message is shown instead of a count.
            this.drawMultiLineText(this.massage_normal, this.maxCharsPerLine);
        }

    }

    private void drawSlotArrows() {
        if (scrollOffset > 0) {
            this.spr_arrow.setPosition(this.leftArrowX, this.leftArrowY);

            // Point up.
            this.spr_arrow.setFrame(0);

            this.spr_arrow.paint(this.g);
        }
        // Example: with 6 items and scrollOffset 2, 2 + 4 is not less than 6, so no down arrow is
        // drawn.
        if (scrollOffset + this.maxVisibleRows < listItems.size()) {
            this.spr_arrow.setPosition(this.rightArrowX, this.rightArrowY);

            // Point down.
            this.spr_arrow.setFrame(1);

            this.spr_arrow.paint(this.g);
        }

    }

    private void handleInput() {
        int key;
        // Key -1 moves up and -2 moves down, each clamped to the list. Changing row resets the
        // quantity and restarts the description at descX.
        if ((key = input.pollKey()) == -1) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }

            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }

            selectedNumber = 0;
            descScroll = descX;
        } else if (key == -2) {
            ++selectedIndex;
            if (selectedIndex > listItems.size() - 1) {
                selectedIndex = listItems.size() - 1;
            }

            // The window follows the selection one row at a time. With scrollOffset 0, moving from
            // index 3 to 4 exceeds 0 + 3, so scrollOffset becomes 1.
            if (selectedIndex > scrollOffset + maxVisibleRows - 1) {
                ++scrollOffset;
            }

            selectedNumber = 0;
            descScroll = descX;
        } else if (key == -3) {
            // Keys -3 and -4 lower and raise the quantity within 0..9.
            --selectedNumber;
            if (selectedNumber < 0) {
                selectedNumber = 0;
            }
        } else if (key == -4) {
            ++selectedNumber;
            if (selectedNumber > 9) {
                selectedNumber = 9;
            }
        } else if (key == -5 || key == -6) {
            if (selectedNumber > 0) {
                buy();
            }
        } else if (key == -7) {
            running = false;
        }
    }

    private void paintView(boolean withMessage) {
        // Draw order: background panel, icon layer, the three brown boxes, then the contents.
        // drawProducts must come before drawRoles and drawDescription because they read the
        // selection it sets.
        TitleScreen.drawPanel(TitleScreen.offsetX, TitleScreen.offsetY, this.g);
        this.layerm.paint(this.g, TitleScreen.offsetX, TitleScreen.offsetY);
        TitleScreen.fillBrownRect(TitleScreen.offsetX + this.rectA[0], TitleScreen.offsetY + this.rectA[1], this.rectA[2], this.rectA[3], this.g);
        TitleScreen.fillBrownRect(TitleScreen.offsetX + this.rectB[0], TitleScreen.offsetY + this.rectB[1], this.rectB[2], this.rectB[3], this.g);
        TitleScreen.fillBrownRect(TitleScreen.offsetX + this.rectC[0], TitleScreen.offsetY + this.rectC[1], this.rectC[2], this.rectC[3], this.g);
        this.drawTitle();
        this.drawProducts();
        this.drawRoles();
        this.drawDescription();
        this.drawSlotArrows();
        // Dialogs and drawMultiLineText pass false, so that they can write their own text into the
        // message box.
        if (withMessage) {
            this.drawQuantity();
        }

        TitleScreen.clearBottomArea(this.g);
    }

    private void buy() {
        // Spins until pollKey reports 0, so a key still reported from the press that opened the
        // dialog is not read as the answer.
        while (this.input.pollKey() != 0) {
        }

        int key = this.input.pollKey();
        byte choice = 0;
        int choiceRowY = this.choiceY;
        // Both iconIndex values are 0 while the dialog is up; they are set back to 1 and 2 after
        // it closes.
        GameCanvas.iconIndex[1] = 0;
        GameCanvas.iconIndex[0] = 0;

        // Only key -5 closes the dialog. Key -4 picks No (choice 0, the default) and key -3 picks
        // Yes. Each pass repaints the view without the message box text, draws the question and
        // both labels, then redraws the chosen one highlighted.
        while (key != -5) {
            key = this.input.pollKey();
            this.paintView(false);
            this.g.setColor(this.NORMAL_COLOR);
            this.g.drawString(this.massage_buy, this.messageX, this.messageY, 0);
            this.g.drawString(this.lab_Yes, this.yesX, choiceRowY, 0);
            this.g.drawString(this.lab_No, this.noX, choiceRowY, 0);
            switch (key) {
                case -4:
                    choice = 0;
                    break;
                case -3:
                    choice = 1;
            }

            // A nonzero choice means Yes: that label is highlighted and the cursor moves to
            // arrowL_x.
            if (choice != 0) {
                this.g.setColor(this.HIGH_LIGHT);
                this.g.drawString(this.lab_Yes, this.yesX, choiceRowY, 0);
                this.spr_choice_cursor.setPosition(this.arrowL_x, this.choiceY);
            } else {
                this.g.setColor(this.HIGH_LIGHT);
                this.g.drawString(this.lab_No, this.noX, choiceRowY, 0);
                this.spr_choice_cursor.setPosition(this.arrowR_x, this.choiceY);
            }

            this.spr_choice_cursor.paint(this.g);
            this.input.refresh();
            TitleScreen.sleepMillis(100);
        }

        if (choice != 0) {
            if (this.selectedGoods != null) {
                int cost;
                // The total is checked against gold before the pack is touched. Example: price 10,
                // rate 2, quantity 3 gives a cost of 60, so gold must be at least 60.
                if ((cost = this.selectedGoods.price * this.selectedNumber * this.rate) <= RPGMIDlet.instance.pack.gold) {
                    // The pack reports how many it took in. If that is fewer than requested, gold
                    // is charged only for those (10 * 2 * 2 = 40 if it took 2), and the Lack
                    // message is shown.
                    int bought = RPGMIDlet.instance.pack.affordableCount(this.selectedGoods, this.selectedNumber);
                    int paid = this.selectedGoods.price * this.rate * bought;
                    if (bought < this.selectedNumber) {
                        if (bought > 0) {
                            RPGMIDlet.instance.pack.payGold(paid);
                        }

                        this.drawMultiLineText(this.massage_Lack, this.maxCharsPerLine);
                    } else {
                        RPGMIDlet.instance.pack.payGold(paid);
                        this.loadCount(this.selectedGoods.id);
                        this.paintView(true);
                    }
                } else {
                    // Not enough gold: nothing changes and the Poor message is shown.
                    this.drawMultiLineText(this.massage_Poor, this.maxCharsPerLine);
                }
            } else if (this.selectedEquip != null) {
                int cost;
                if ((cost = this.selectedEquip.price * this.selectedNumber * this.rate) <= RPGMIDlet.instance.pack.gold) {
                    int bought = RPGMIDlet.instance.pack.affordableCount(this.selectedEquip, this.selectedNumber);
                    int paid = this.selectedEquip.price * this.rate * bought;
                    if (bought < this.selectedNumber) {
                        if (bought > 0) {
                            RPGMIDlet.instance.pack.payGold(paid);
                        }

                        this.drawMultiLineText(this.massage_Lack, this.maxCharsPerLine);
                    } else {
                        RPGMIDlet.instance.pack.payGold(paid);
                        this.loadCount(this.selectedEquip.id);
                        this.paintView(true);
                    }
                } else {
                    this.drawMultiLineText(this.massage_Poor, this.maxCharsPerLine);
                }
            }
        } else {
            this.paintView(true);
        }

        GameCanvas.iconIndex[0] = 1;
        GameCanvas.iconIndex[1] = 2;
        this.input.refresh();
        // One second's pause keeps the result message visible; keys are then drained again so the
        // pause does not leave a stale press.
        TitleScreen.sleepMillis(1000);

        while (this.input.pollKey() != 0) {
        }

    }

    private void loadCount(int id) {
        // The stock array's two entries are copied as they are; null means the pack holds none and
        // both become 0.
        int[] stock = RPGMIDlet.instance.pack.findStock(id);
        if (stock != null) {
            this.selectedCount[0] = stock[0];
            this.selectedCount[1] = stock[1];
        } else {
            this.selectedCount[0] = 0;
            this.selectedCount[1] = 0;
        }

    }

    /**
     * Positive and zero values use the add-digit sheet and add icon; negative values use the
     * del-digit sheet on their absolute value. Steps use the money digit width, so the three digit
     * sheets are taken to share one frame width.
     */
    private void drawSpriteNumberSigned(int value, int x, int y) {
        if (value >= 0) {
            this.spr_number_addability.setPosition(x, y);
            if (value == 0) {
                this.spr_number_addability.setFrame(0);
                this.spr_number_addability.paint(this.g);
                this.spr_number_addability.move(-this.spr_number_lv_exp_money.getWidth(), 0);
            }

            while (value > 0) {
                int digit;
                this.spr_number_addability.setFrame(digit = value % 10);
                this.spr_number_addability.paint(this.g);
                this.spr_number_addability.move(-this.spr_number_lv_exp_money.getWidth(), 0);
                value = (value - digit) / 10;
            }

            // After the loop the sprite sits one step left of the highest digit, so the sign icon
            // lands there. For -3: '3' at x, icon at x minus one digit width.
            this.spr_addability_icon.setPosition(this.spr_number_addability.getX(), y);
            this.spr_addability_icon.paint(this.g);
        } else {
            this.spr_number_delability.setPosition(x, y);

            int abs = Math.abs(value);
            while (abs > 0) {
                int digit;
                this.spr_number_delability.setFrame(digit = abs % 10);
                this.spr_number_delability.paint(this.g);
                this.spr_number_delability.move(-this.spr_number_lv_exp_money.getWidth(), 0);
                abs = (abs - digit) / 10;
            }

            this.spr_delability_icon.setPosition(this.spr_number_delability.getX(), y);
            this.spr_delability_icon.paint(this.g);
        }

    }

    /**
     * Draws right-aligned with the lowest digit at x. Example 305: '5' at x, '0' one digit width
     * left, '3' two widths left. Zero draws one '0'; negative values draw nothing.
     */
    private void drawSpriteNumber(int value, int x, int y) {
        this.spr_number_lv_exp_money.setPosition(x, y);
        if (value == 0) {
            this.spr_number_lv_exp_money.setFrame(0);
            this.spr_number_lv_exp_money.paint(this.g);
        }

        while (value > 0) {
            int digit;
            this.spr_number_lv_exp_money.setFrame(digit = value % 10);
            this.spr_number_lv_exp_money.paint(this.g);
            this.spr_number_lv_exp_money.move(-this.spr_number_lv_exp_money.getWidth(), 0);
            value = (value - digit) / 10;
        }

    }

    private void loadRoles() {
        // roster refers to the role manager's own Vector.
        this.roster = RPGMIDlet.instance.roleManger.roles;
    }

    private static Equipment findRoleEquip(Equipment equip, Role role) {
        // Returns what the role wears in the same slot as equip, for drawRoleStats to compare
        // against.
        return role.getEquip(equip.slot);
    }

    /**
     * Like drawQuantity, except that with no stock reported nothing is drawn, and an empty list
     * ends the panel.
     */
    private void showSellMessage() {
        this.g.setColor(this.NORMAL_COLOR);

        for (int i = 0; i < this.message_Num.length; ++i) {
            if (this.message_Num[i] == '/') {
                this.slashIndex = i + 1;
            }
        }

        this.message_Num[this.slashIndex - 1] = this.Number[10];
        this.message_Num[this.slashIndex] = this.Number[10];
        // An empty list shows the nothing-to-sell text and waits on GameController.instance,
        // polling every 500 ms, for any key. It then clears running, so run() stops after this
        // pass.
        if (this.listItems.size() != 0) {
            if (this.selectedCount[0] != 0) {
                int num = this.selectedCount[1];
                int offset = 0;

                while (num > 0) {
                    int digit = num % 10;
                    this.message_Num[this.slashIndex - offset] = this.Number[digit];
                    num = (num - digit) / 10;
                    ++offset;
                }

                this.drawMultiLineText(this.message_Num, this.maxCharsPerLine);
            }
        } else {
            this.drawMultiLineText(this.lab_finish.toCharArray(), this.maxCharsPerLine);
            this.input.refresh();

            while (GameController.instance.pollKey() == 0) {
                TitleScreen.sleepMillis(500);
            }

            this.running = false;
        }

    }

    private void saleInput() {
        int key;
        if ((key = input.pollKey()) == -1) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }

            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }

            selectedNumber = 0;
            descScroll = descX;
        } else if (key == -2) {
            ++selectedIndex;
            if (selectedIndex > listItems.size() - 1) {
                selectedIndex = listItems.size() - 1;
            }

            if (selectedIndex > scrollOffset + maxVisibleRows - 1) {
                ++scrollOffset;
            }

            selectedNumber = 0;
            descScroll = descX;
        } else if (key == -3) {
            --selectedNumber;
            if (selectedNumber < 0) {
                selectedNumber = 0;
            }
        } else if (key == -4) {
            ++selectedNumber;
            if (selectedNumber > 9) {
                selectedNumber = 9;
            }

            // Selling is also capped at the held count when stock is known: holding 3 limits the
            // quantity to 3.
            if (selectedCount[0] != 0 && selectedNumber > selectedCount[1]) {
                selectedNumber = selectedCount[1];
            }
        } else if (key == -5 || key == -6) {
            if (selectedNumber > 0) {
                sale();
            }
        } else if (key == -7) {
            running = false;
        }

    }

    private void sale() {
        while (this.input.pollKey() != 0) {
        }

        int key = this.input.pollKey();
        byte choice = 0;
        int choiceRowY = this.choiceY;
        GameCanvas.iconIndex[1] = 0;
        GameCanvas.iconIndex[0] = 0;

        while (key != -5) {
            key = this.input.pollKey();
            this.paintSellView(false);
            this.g.setColor(this.NORMAL_COLOR);
            this.g.drawString(this.massage_sell, this.messageX, this.messageY, 0);
            this.g.drawString(this.lab_Yes, this.yesX, choiceRowY, 0);
            this.g.drawString(this.lab_No, this.noX, choiceRowY, 0);
            switch (key) {
                case -4:
                    choice = 0;
                    break;
                case -3:
                    choice = 1;
            }

            if (choice != 0) {
                this.g.setColor(this.HIGH_LIGHT);
                this.g.drawString(this.lab_Yes, this.yesX, choiceRowY, 0);
                this.spr_choice_cursor.setPosition(this.arrowL_x, this.choiceY);
            } else {
                this.g.setColor(this.HIGH_LIGHT);
                this.g.drawString(this.lab_No, this.noX, choiceRowY, 0);
                this.spr_choice_cursor.setPosition(this.arrowR_x, this.choiceY);
            }

            this.spr_choice_cursor.paint(this.g);
            // Unlike buy(), this loop sets the two iconIndex values back to 1 and 2 on every pass.
            GameCanvas.iconIndex[0] = 1;
            GameCanvas.iconIndex[1] = 2;
            this.input.refresh();
            TitleScreen.sleepMillis(100);
        }

        if (choice != 0) {
            if (this.selectedGoods != null) {
                // The pack reports how many it removed. The unit price is divided by rate before
                // multiplying: price 25, rate 2, 3 sold gives 12 * 3 = 36 gold.
                int qty = RPGMIDlet.instance.pack.sellableGoodsCount(this.selectedGoods.id, this.selectedNumber);
                int exchangeprice = this.selectedGoods.price / this.rate * qty;

                RPGMIDlet.instance.pack.addGold(exchangeprice);
                // When the pack has none left, the row is removed and both selection and scroll
                // step back one, clamped at 0. Removing index 2 selects index 1; removing index 0
                // keeps 0, now on the item that slid up.
                if (RPGMIDlet.instance.pack.goodsStockAfterSell(this.selectedGoods.id) == null) {
                    this.listItems.removeElementAt(this.selectedIndex);
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }

                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    this.selectedGoods = null;
                } else {
                    // Stock remains, so the count is reloaded for the message.
                    this.loadCount(this.selectedGoods.id);
                }
            } else if (this.selectedEquip != null) {
                int qty = RPGMIDlet.instance.pack.sellableEquipCount(this.selectedEquip.id, this.selectedNumber);
                int exchangeprice = this.selectedEquip.price / this.rate * qty;

                RPGMIDlet.instance.pack.addGold(exchangeprice);
                if (RPGMIDlet.instance.pack.equipStockAfterSell(this.selectedEquip.id) == null) {
                    this.listItems.removeElementAt(this.selectedIndex);
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }

                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    this.selectedEquip = null;
                } else {
                    this.loadCount(this.selectedEquip.id);
                }
            }

            this.selectedNumber = 0;
        }

        this.paintSellView(true);
        GameCanvas.iconIndex[0] = 1;
        GameCanvas.iconIndex[1] = 2;
        this.input.refresh();
        TitleScreen.sleepMillis(1000);
        // Key state is cleared after the one-second result pause, so presses made during it are
        // dropped.
        TitleScreen.clearKeyState(this.input);
    }

    private void drawSellProducts() {
        int max = Math.min(this.listItems.size(), this.maxVisibleRows);

        for (int i = 0; i < max; ++i) {
            Object obj = this.listItems.elementAt(this.scrollOffset + i);
            if (obj instanceof Goods) {
                Goods goods;
                goods = (Goods) obj;
                if (this.selectedIndex == this.scrollOffset + i) {
                    this.g.setColor(this.HIGH_LIGHT);
                    this.drawSpriteSelect(i);
                    this.selectedGoods = goods;
                    this.selectedEquip = null;
                    this.loadCount(goods.id);
                } else {
                    this.g.setColor(this.NORMAL_COLOR);
                }

                this.spr_number_selected.setFrame(goods.type);
                this.spr_number_selected.setPosition(this.listX, this.listY + this.rowHeight * i);
                this.spr_number_selected.paint(this.g);
                // rate must be nonzero here; zero would throw ArithmeticException. Integer
                // division rounds down: price 25 at rate 2 shows 12.
                drawSpriteNumber(goods.price / this.rate, this.priceX, this.priceY + this.rowHeight * i);
                this.g.drawString(goods.name, this.listX + this.spr_number_selected.getWidth(), this.listY + this.rowHeight * i, 0);
            } else if (obj instanceof Equipment) {
                Equipment equipment;
                equipment = (Equipment) obj;
                if (this.selectedIndex == this.scrollOffset + i) {
                    this.g.setColor(this.HIGH_LIGHT);
                    this.drawSpriteSelect(i);
                    this.selectedEquip = equipment;
                    this.selectedGoods = null;
                    this.loadCount(equipment.id);
                } else {
                    this.g.setColor(this.NORMAL_COLOR);
                }

                this.spr_number_selected.setFrame(equipment.slot);
                this.spr_number_selected.setPosition(this.listX, this.listY + this.rowHeight * i);
                this.spr_number_selected.paint(this.g);
                drawSpriteNumber(equipment.price / this.rate, this.priceX, this.priceY + this.rowHeight * i);
                this.g.drawString(equipment.name, this.listX + this.spr_number_selected.getWidth(), this.listY + this.rowHeight * i, 0);
            }
        }

    }

    private void paintSellView(boolean withMessage) {
        TitleScreen.drawPanel(TitleScreen.offsetX, TitleScreen.offsetY, this.g);
        this.layerm.paint(this.g, TitleScreen.offsetX, TitleScreen.offsetY);
        TitleScreen.fillBrownRect(TitleScreen.offsetX + this.rectA[0], TitleScreen.offsetY + this.rectA[1], this.rectA[2], this.rectA[3], this.g);
        TitleScreen.fillBrownRect(TitleScreen.offsetX + this.rectB[0], TitleScreen.offsetY + this.rectB[1], this.rectB[2], this.rectB[3], this.g);
        TitleScreen.fillBrownRect(TitleScreen.offsetX + this.rectC[0], TitleScreen.offsetY + this.rectC[1], this.rectC[2], this.rectC[3], this.g);
        this.drawTitle();
        this.drawSellProducts();
        this.drawRoles();
        this.drawDescription();
        this.drawSlotArrows();
        if (withMessage) {
            this.showSellMessage();
        }

        TitleScreen.clearBottomArea(this.g);
    }

    private void drawMultiLineText(char[] text, int lineLength) {
        // Line count rounds up. Example: 30 characters at 12 per line gives 3 lines of 12, 12 and
        // 6.
        int lines = text.length / lineLength;
        if (text.length % lineLength > 0) {
            ++lines;
        }

        // The view is repainted without its message first, so the text lands on a freshly drawn
        // message box.
        switch (this.mode) {
            case 1:
                this.paintView(false);
                break;
            case 2:
                this.paintSellView(false);
        }

        for (int line = 0; line < lines; ++line) {
            this.g.setColor(this.NORMAL_COLOR);
            // Each line takes the next lineLength characters, or fewer for the last, starting at
            // rateTextX and rowHeight pixels below the previous line.
            this.g.drawChars(text, line * lineLength, text.length - line * lineLength > lineLength ? lineLength : text.length - line * lineLength, this.rateTextX, this.messageY + line * this.rowHeight, 0);
        }

    }

    /**
     * This is a linear search through roleIds for the role id.
     */
    private static boolean containsId(int id, Equipment equip) {
        for (int i = 0; i < equip.roleIds.length; i++) {
            if (id == equip.roleIds[i]) {
                return true;
            }
        }
        return false;
    }
}
