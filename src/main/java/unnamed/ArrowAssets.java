/*
 * Runs the in-game status menu: a command bar over the party list, plus pages for parameters,
 * skills, skill casting, item use, equipment changes and options. runLoop repeats handleInput,
 * drawMenu, a canvas refresh and a sleep until finished is set. Input and drawing both branch
 * first on menuState and then on that page's own sub-state field, so handlers steer the next frame
 * by writing those fields. setMenuState builds a page's rects and sprites on entry, and
 * releaseMenuAssets drops them on exit. The load methods refill the shared Vectors that the
 * handlers index and the drawers read, and all list drawers share one set of fields that scroll
 * the selected entry's description sideways.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Construction loads roles, inventory, shared sprites and texts, then opens the main page; runLoop
 * then blocks the calling thread until finished is set. The static helpers (createFilledArray,
 * createSprite, drawBar, compareStat, equipItem, loadRoleStats, clampStats) cannot touch instance
 * state, so they work only on what they are passed.
 */
public final class ArrowAssets extends ScreenLayout {
    /**
     * Ends runLoop once true. closeMenu sets it, and so do the options page's shop and title
     * choices; on each of those paths the loop stops after the frame in progress completes its
     * refresh and sleep.
     */
    public boolean finished;
    /**
     * Counts frames since a non-zero key was seen. handleInput polls every frame but dispatches
     * only once this passes 3, and any non-zero key resets it, so the three frames after a key are
     * polled without being acted on.
     */
    public int inputDelay = 0;
    /**
     * Page ID as listed at setMenuState. Pages are entered through setMenuState, but every handler
     * leaves by writing 0 here and calling releaseMenuAssets itself, which keeps mainMenuIndex on
     * the command that was just used.
     */
    public byte menuState;
    /**
     * Sub-state of page 1: 0 draws the party list with a highlight, 1 the stat view, 2 the skill
     * list under the stats. setMenuState(1) starts it at 1, and the vertical keys move between 1
     * and 2.
     */
    public byte listState;
    /**
     * Sub-state of page 2: 0 picks the caster from the party list, 1 the skill grid, 2 the target
     * list, 3 a ten-frame pause after casting that drawMenu counts down back to 1.
     */
    public byte skillState;
    /**
     * Sub-state of page 3: 0 the inventory list, 1 the target list, 2 a ten-frame pause after use,
     * after which drawMenu reloads the inventory and returns to 0.
     */
    public byte itemState;
    /**
     * Sub-state of page 4: 0 the party list, 1 the slot list, 2 the candidate popup, which is
     * always paired with entryMode true. setMenuState(4) starts it at 1.
     */
    public byte statState;
    /**
     * View of page 5: 0 is the option list and 3 the text opened from option 2. The key and draw
     * code also handle 1 and 2, which scroll with infoScroll in the same way as 3.
     */
    public byte infoPage;
    /**
     * Party size captured by loadRoles. Every role index in this class wraps within 0..roleCount -
     * 1, and loadEquipped, loadEquipCandidates and loadSkills do nothing when it is 0.
     */
    public int roleCount;
    /**
     * Blink phases for scroll arrows: cursorBlink serves the stat view and page 1's skill list,
     * upBlink and downBlink the page arrows of the inventory and the candidate popup. Each flips
     * when animTimer passes tabCount, moving its arrow between two positions.
     */
    public boolean cursorBlink;
    public boolean upBlink;
    public boolean downBlink;
    /**
     * One frame counter shared by all blinks. Setting it to tabCount on entering a view makes the
     * next increment pass the > tabCount test; drawParamsMenu positions its arrow only on that
     * test, so this places the arrow on the first frame.
     */
    public int animTimer;
    /**
     * Filled by loadRoles with the role manager's own Role objects, so HP, MP and equipment
     * changes made here act on the party itself. nameSprites and subtitleSprites are parallel
     * arrays indexed the same way.
     */
    public Role[] roles;
    /**
     * Loaded from each role's portrait and note paths. createSprite returns null on a failed load,
     * and drawRoleRow skips a null subtitle sprite.
     */
    public Sprite[] nameSprites;
    public Sprite[] subtitleSprites;
    /**
     * Set to RPGMIDlet.instance.pack, which several methods also reach directly through that path,
     * so both names refer to one pack and changes through either are seen by the other.
     */
    public ItemPack inventory;
    /**
     * Digit strips of 7x7 frames. drawNumber sets frame n for digit n, so each image needs frames
     * 0 to 9; the drawers choose red, blue or white per value.
     */
    public Sprite redNumberSprite;
    public Sprite blueNumberSprite;
    public Sprite whiteNumberSprite;
    /**
     * Rectangles stored as x, y, width, height for the stat view and page 1's skill list.
     * setMenuState(1) creates them and releaseMenuAssets(1) clears them, so they exist only while
     * page 1 is open.
     */
    public int[] paramsRect;
    public int[] paramsLeftRect;
    public int[] paramsRightRect;
    public int[] paramsDividerRect;
    /**
     * paramsSprite is placed once at labelRects[0..1] and painted there without moving;
     * paramsButtonSprite holds 28x12 frames, of which drawParamsMenu paints frames 0 and 1 at two
     * fixed spots.
     */
    public Sprite paramsSprite;
    public Sprite paramsButtonSprite;
    /**
     * Three 180x47 panels, 52 pixels apart, drawn behind the party rows by drawMainMenu; their
     * size equals selectBuffer's 180x47.
     */
    public int[] topPanelRect;
    public int[] middlePanelRect;
    public int[] bottomPanelRect;
    /**
     * Upper and lower panels of the skill page, created by setMenuState(2) and cleared by
     * releaseMenuAssets(2) when the page is left.
     */
    public int[] upperRect;
    public int[] lowerRect;
    /**
     * MP cost background for the skill grid, placed once at (131, 160) from the panel origin when
     * page 2 opens and painted under the cost number.
     */
    public Sprite mpBgSprite;
    /**
     * Header panel for drawRoleList. Pages 2 and 3 each create their own copy on entry, 182 and
     * 172 pixels wide, and each clears it on exit.
     */
    public int[] headerRect;
    public int[] listRect;
    /**
     * Panels and captions of the equipment page, created by setMenuState(4). The two caption
     * sprites are placed once, 64 pixels apart on the same row, above the strength and magic
     * attack numbers.
     */
    public int[] attackRect;
    public int[] defenseRect;
    public Sprite attackSprite;
    public Sprite defenseSprite;
    /**
     * Command bar art: the background is placed once at the panel origin, while the select and
     * enter strips hold 16x17 frames chosen by mainMenuIndex.
     */
    public Sprite cmdBgSprite;
    public Sprite cmdSelectSprite;
    public Sprite cmdEnterSprite;
    /**
     * Shared pointer sprite. One sprite serves the party rows, lists, popups and options, so each
     * drawer sets its position just before painting.
     */
    public Sprite cursorSprite;
    public Sprite moneyBgSprite;
    public Sprite blueBarSprite;
    /**
     * 1x3 frames painted one pixel column at a time by drawBar: frame 0 at the left end, 2 at the
     * right end, 1 between.
     */
    public Sprite redBarSprite;
    public Sprite stateBarSprite;
    /**
     * Scroll cue strip: every drawer paints frame 0 for the upward cue and frame 1 for the
     * downward one.
     */
    public Sprite upDownSprite;
    public Sprite leftRightSprite;
    /**
     * 13x13 icon frames. Item frames come from the slot index on the parameter and equipment pages
     * and from Goods.type or Equipment.slot in the inventory; skill frames come from
     * Skill.iconFrame.
     */
    public Sprite itemIconSprite;
    public Sprite skillIconSprite;
    /**
     * Popup background; when it is null the drawers paint a 102x83 framed rectangle at the same
     * spot instead. plusSprite and minusSprite mark gains and losses in the candidate popup, and
     * minusSprite also prefixes negative numbers in drawNumber.
     */
    public Sprite subSprite;
    public Sprite plusSprite;
    public Sprite minusSprite;
    /**
     * ARGB pixels, each set to bgColor, drawn with drawRGB and alpha processing as the highlight
     * behind a chosen party row. The width and height fields that follow size both the array and
     * the drawRGB call.
     */
    private int[] selectBuffer;
    private int selectBufWidth = 180;
    private int selectBufHeight = 47;
    /**
     * 78x16 highlight for one cell of the skill grid, drawn at the cell drawSkillPicker computes
     * from skillCursor.
     */
    private int[] slotBuffer;
    private int slotBufWidth = 78;
    private int slotBufHeight = 16;
    /**
     * One-row highlight for lists. loadResources replaces the height with fontHeight before
     * allocating, so the 18 set here is overwritten before use.
     */
    private int[] listBuffer;
    private int listBufWidth = 180;
    private int listBufHeight = 18;
    /**
     * Command index on the bar, wrapped between firstCommand and lastCommand. Confirming maps it
     * to a page, and drawCommandBar uses it both as frame and as horizontal position.
     */
    public int mainMenuIndex;
    /**
     * selectedRole is the role a page shows, or the caster; targetRole receives a skill or item.
     * Both wrap over roleCount, and setMenuState resets them to 0 on the pages that use them.
     */
    public int selectedRole;
    public int targetRole;
    /**
     * Equipment slot highlighted on page 4, wrapping within 0..slotListSize - 1. The same value is
     * the slot index given to loadEquipCandidates and equipItem.
     */
    public int listCursor;
    /**
     * Paging of the candidate popup: entryIndex is absolute, entryPage is entryIndex /
     * entriesPerPage, and entryPageCount rounds entryCount up, so 9 candidates at 4 per page give
     * pages 0 to 2.
     */
    public int entryIndex;
    public int entryCount;
    public int entriesPerPage = 4;
    public int entryPage;
    public int entryPageCount;
    /**
     * Inventory paging: inventoryCursor is absolute, inventoryMax is the last index, inventoryPage
     * is inventoryCursor / itemsPerPage. loadInventory sets all four together when the list is not
     * empty.
     */
    public int inventoryCursor;
    public int inventoryMax;
    public int itemsPerPage = 6;
    public int inventoryPage;
    public int inventoryPageCount;
    /**
     * Skill paging. The constructor replaces skillsPerPage and skillsPerRow from skillColumns.
     * skillScroll is a page index, set to skillCursor / skillsPerRow after each move on the grid
     * and stepped directly on page 1's list.
     */
    public int skillCursor;
    public int skillCount;
    public int skillsPerPage = 12;
    public int skillsPerRow = 11;
    public int skillScroll;
    public int skillPageCount;
    /**
     * Options page scrolling: infoScroll runs within 0..infoMaxScroll, and visibleLines,
     * recomputed in the constructor from the font, is how many text lines fit.
     */
    public int infoCursor;
    public int infoScroll;
    public int infoMaxScroll;
    public int visibleLines = 6;
    /**
     * True while page 4's candidate popup is open; drawEquipMenu then hides the equipped item's
     * description and moves the pointer into the popup.
     */
    public boolean entryMode;
    /**
     * Request for a popup. Only drawInventory paints it, with Labels.getText52(), and on the
     * inventory list the next key dismisses it instead of doing its usual action.
     */
    public boolean pendingMessage;
    /**
     * List contents: skillEntries holds Skill objects, nameEntries one Equipment or null per slot,
     * candidateItems Equipment, and inventoryItems Goods or Equipment, with inventoryCounts
     * holding the matching count as a string at the same index.
     */
    public Vector skillEntries;
    public Vector nameEntries;
    public Vector candidateItems;
    public Vector inventoryItems;
    public Vector inventoryCounts;
    /**
     * The entry chosen for use, set by selectInventoryItem and selectSkill and read by applyAction
     * and drawRoleList; each must be set before its page enters target choice.
     */
    public Goods selectedItem;
    public Skill selectedSkill;
    public GameCanvas gameCanvas;
    public Graphics graphics;
    /**
     * Frames left in the pause after a skill or item is used; drawMenu decrements it once per
     * frame and changes state when it reaches 0.
     */
    public int actionFrames;
    /**
     * Consecutive volume steps in one direction. Each press adds one to its own counter and zeroes
     * the other, so repeated presses pass growing steps to OptionMenu.adjustMusicVolume.
     */
    public int leftStep;
    public int rightStep;
    /**
     * Largest count of charWidth-wide characters that fits in 166 pixels, set by computeColumns.
     * It is the marquee window: a description longer than this scrolls sideways.
     */
    public int maxChars;
    /**
     * 1 or 2, fixed in the constructor from the font: the number of skill grid columns, and the
     * cursor step of the vertical keys on the grid.
     */
    public final int skillColumns;
    /**
     * Width of Labels.getLevelOneText() in the current font, used as a fixed per-character width
     * for marquee offsets and for placing the target list prompt.
     */
    public final int charWidth;
    /**
     * Shared image for page 3's scroll cues; drawInfoPage draws its 11-pixel-wide part at x 0 near
     * the top and its part at x 11 near the bottom.
     */
    public static Image scrollImage;
    /**
     * Result of StageMap.loadScript in useItem; a non-null value means the script loaded, a unit
     * was spent and the menu closed.
     */
    public MapEvent encounter;
    /**
     * Marquee state shared by every list drawer: textScrollPos is the first character shown,
     * textScrollSub how many character widths the text is pushed right, lastScrollTime the time of
     * the last step, lastTextIndex the entry the state belongs to. drawTextList traces one cycle.
     */
    public int textScrollPos;
    public long lastScrollTime;
    public long currentTime;
    public int textScrollSub;
    public int lastTextIndex;

    /**
     * Sets icon slots 0 and 1 to 1 and 2 while the menu runs, which closeMenu puts back to 0 and
     * 3. A failure while loading is printed and construction still goes on to size the
     * font-dependent fields.
     */
    public ArrowAssets(GameCanvas gc, Graphics g2d) {
        GameCanvas.iconIndex[0] = 1;
        GameCanvas.iconIndex[1] = 2;
        this.gameCanvas = gc;
        this.graphics = g2d;
        try {
            this.loadResources();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.finished = false;
        // charWidth is final and must be set before computeColumns, which counts how many such
        // widths fit; that loop needs a positive width to end.
        this.charWidth = g2d.getFont().stringWidth(Labels.getLevelOneText());
        g2d.getFont().getHeight();
        this.skillColumns = this.computeColumns();
        // One column gives pages of 6 skills in both views; two columns give 12 on page 1's list
        // and 11 on the casting grid.
        this.skillsPerPage = this.skillColumns == 1 ? 6 : 12;
        this.skillsPerRow = this.skillColumns == 1 ? 6 : 11;
        // Lines of the current font height that fit in 210 pixels, rounded down: a 14-pixel font
        // gives 15.
        this.visibleLines = 210 / g2d.getFont().getHeight();
    }

    /**
     * Grows maxChars until maxChars * charWidth passes 166, then steps back one, leaving the
     * largest count that fits: a 12-pixel width stops at 14 (168 pixels) and keeps 13. It then
     * returns 1 column when four characters are wider than 73 pixels, else 2; 12 pixels give 48,
     * so 2.
     */
    private int computeColumns() {
        do {
            if (this.maxChars * this.charWidth <= 166) {
                ++this.maxChars;
            } else {
                --this.maxChars;
                if (this.charWidth * 4 > 73) {
                    return 1;
                }

                return 2;
            }
        } while (true);
    }

    /**
     * Stops runLoop after the current frame and restores icon slots 0 and 1 to 0 and 3, the values
     * replaced in the constructor.
     */
    private void closeMenu() {
        this.finished = true;
        GameCanvas.iconIndex[0] = 0;
        GameCanvas.iconIndex[1] = 3;
    }

    /**
     * listBufHeight is set to fontHeight before its buffer is allocated, so the list highlight
     * spans one text row. The panels and sprites made here last for the whole menu, unlike the
     * per-page ones from setMenuState. setMenuState(0) runs last, with menuState still 0, so it
     * releases nothing.
     */
    private void loadResources() {
        this.loadRoles();
        this.inventory = RPGMIDlet.instance.pack;
        this.topPanelRect = new int[]{offsetX + 4, offsetY + 22, 180, 47};
        this.middlePanelRect = new int[]{offsetX + 4, offsetY + 74, 180, 47};
        this.bottomPanelRect = new int[]{offsetX + 4, offsetY + 126, 180, 47};
        this.selectBuffer = createFilledArray(this.selectBufWidth, this.selectBufHeight, bgColor);
        this.slotBuffer = createFilledArray(this.slotBufWidth, this.slotBufHeight, bgColor);
        this.listBufHeight = fontHeight;
        this.listBuffer = createFilledArray(this.listBufWidth, this.listBufHeight, bgColor);
        this.cmdBgSprite = createSprite(this.cmdBgSprite, "system/", "info_cmd_bg.png", 0, 0);
        this.cmdBgSprite.setPosition(offsetX, offsetY);
        this.cmdSelectSprite = createSprite(this.cmdSelectSprite, "system/", "info_cmd_select.png", 16, 17);
        this.cmdEnterSprite = createSprite(this.cmdEnterSprite, "system/", "info_cmd_enter.png", 16, 17);
        this.redNumberSprite = createSprite(this.redNumberSprite, "system/", "number_s_red.png", 7, 7);
        this.blueNumberSprite = createSprite(this.blueNumberSprite, "system/", "number_s_blue.png", 7, 7);
        this.whiteNumberSprite = createSprite(this.whiteNumberSprite, "system/", "number_s_white.png", 7, 7);
        this.cursorSprite = createSprite(this.cursorSprite, "system/", "title_cursor.png", 0, 0);
        this.moneyBgSprite = createSprite(this.moneyBgSprite, "system/", "info_money_bg.png", 0, 0);
        this.upDownSprite = createSprite(this.upDownSprite, "system/", "info_updown.png", 15, 12);
        this.leftRightSprite = createSprite(this.leftRightSprite, "system/", "info_leftright.png", 0, 0);
        this.redBarSprite = createSprite(this.redBarSprite, "system/", "info_bar_red.png", 1, 3);
        this.blueBarSprite = createSprite(this.blueBarSprite, "system/", "info_bar_blue.png", 1, 3);
        this.stateBarSprite = createSprite(this.stateBarSprite, "system/", "info_statebar.png", 0, 0);
        this.itemIconSprite = createSprite(this.itemIconSprite, "system/", "item_icon.png", 13, 13);
        this.skillIconSprite = createSprite(this.skillIconSprite, "system/", "skill_icon.png", 13, 13);
        this.subSprite = createSprite(this.subSprite, "system/", "info_sub.png", 0, 0);
        this.plusSprite = createSprite(this.plusSprite, "system/", "info_plus.png", 0, 0);
        this.minusSprite = createSprite(this.minusSprite, "system/", "info_nagative.png", 0, 0);
        this.skillEntries = new Vector();
        this.nameEntries = new Vector();
        this.candidateItems = new Vector();
        this.inventoryItems = new Vector();
        this.inventoryCounts = new Vector();
        this.loadTexts();
        this.setMenuState((byte) 0);
    }

    /**
     * Fills the shared text arrays: labels are the option rows, whose length bounds infoCursor,
     * descriptions the text of page 3, and names and hints the texts drawn on info pages 2 and 1.
     */
    private void loadTexts() {
        names = Labels.getCreditNames();
        hints = Labels.getDelimitedEntries();
        descriptions = Labels.getWrappedItems();
        labels = Labels.getTextList55();
    }

    /**
     * Copies the party from the role manager and loads one portrait sprite and one note sprite per
     * role, passing an empty subdirectory so each path is taken under /images/ as stored on the
     * role.
     */
    private void loadRoles() {
        Vector roleList = RPGMIDlet.instance.roleManger.roles;
        this.roleCount = roleList.size();
        this.roles = new Role[this.roleCount];
        this.nameSprites = new Sprite[this.roleCount];
        this.subtitleSprites = new Sprite[this.roleCount];
        for (int i = 0; i < this.roleCount; ++i) {
            this.roles[i] = (Role) roleList.elementAt(i);
            this.nameSprites[i] = createSprite(this.nameSprites[i], "", this.roles[i].portrait, 0, 0);
            this.subtitleSprites[i] = createSprite(this.subtitleSprites[i], "", this.roles[i].note, 0, 0);
        }
    }

    /**
     * Switches to a new menu state, creating the rects and sprites that state needs,
     * then releases the resources of the previous state.
     *
     * Menu state IDs:
     *   0 = main menu (role list), 1 = parameter view, 2 = skill menu,
     *   3 = item inventory, 4 = equipment menu, 5 = options page
     */
    private void setMenuState(byte state) {
        // Kept so the old page's assets are released only after the new page's have been made.
        byte previousState = this.menuState;
        switch (state) {
            case 0:
                this.mainMenuIndex = 0;
                break;
            case 1:
                this.paramsRect = new int[]{offsetX + 4, offsetY + 21, 180, 49};
                this.paramsLeftRect = new int[]{offsetX + 5, offsetY + 72, 60, 109};
                this.paramsRightRect = new int[]{offsetX + 67, offsetY + 72, 121, 109};
                this.paramsDividerRect = new int[]{offsetX + 65, offsetY + 72, 2, 109};
                this.paramsSprite = createSprite(this.paramsSprite, "system/", "info_params.png", 0, 0);
                // Placed at labelRects[0..1] once; drawParamsMenu paints it there every frame
                // without moving it.
                this.paramsSprite.setPosition(labelRects[0], labelRects[1]);
                this.paramsButtonSprite = createSprite(this.paramsButtonSprite, "system/", "info_params2.png", 28, 12);
                this.selectedRole = 0;
                // Lets the first drawParamsMenu frame pass its blink test and place the down arrow
                // at once.
                this.animTimer = tabCount;
                this.listState = 1;
                // Fills nameEntries for role 0 so the slot names are ready on the first frame.
                this.loadEquipped(this.selectedRole);
                break;
            case 2:
                this.upperRect = new int[]{offsetX + 4, offsetY + 21, 190, 49};
                this.lowerRect = new int[]{offsetX + 4, offsetY + 71, 190, 106};
                this.mpBgSprite = createSprite(this.mpBgSprite, "system/", "info_mp_bg.png", 0, 0);
                this.mpBgSprite.setPosition(131 + offsetX, 160 + offsetY);
                this.headerRect = new int[]{offsetX + 2, offsetY + 2, 182, 24};
                this.selectedRole = 0;
                this.targetRole = 0;
                break;
            case 3:
                this.listRect = new int[]{offsetX + 2, offsetY + 21, 182, 156};
                this.headerRect = new int[]{offsetX + 2, offsetY + 2, 172, 24};
                this.animTimer = tabCount;
                // Goods first, then equipment; cursor and page restart at 0 when the pack is not
                // empty.
                this.loadInventory(0);
                this.targetRole = 0;
                this.pendingMessage = false;
                break;
            case 4:
                this.attackRect = new int[]{offsetX + 4, offsetY + 21, 180, 62};
                this.defenseRect = new int[]{offsetX + 4, offsetY + 84, 180, 113};
                this.attackSprite = createSprite(this.attackSprite, "system/", "info_atk.png", 0, 0);
                this.attackSprite.setPosition(11 + offsetX, 70 + offsetY);
                this.defenseSprite = createSprite(this.defenseSprite, "system/", "info_def.png", 0, 0);
                this.defenseSprite.setPosition(75 + offsetX, 70 + offsetY);
                this.selectedRole = 0;
                this.listCursor = 0;
                this.entryIndex = 0;
                this.loadEquipped(this.selectedRole);
                // The page opens on the slot list rather than the party list.
                this.statState = 1;
                break;
            case 5:
                // Only the cursor is reset; infoPage keeps its value, and since -7 on pages 1 to 3
                // returns it to 0, the page is only left from 0.
                this.infoCursor = 0;
        }

        // Release runs after creation, so the old page must not share fields with the new one. On
        // every shown path the previous page here is 0, whose release only runs System.gc().
        this.releaseMenuAssets(previousState);
        this.menuState = state;
    }

    /**
     * Drops the rects and sprites setMenuState created for a page so they can be collected; IDs 0
     * and 5 own none. Handlers call it when leaving a page, right after writing 0 to menuState.
     */
    private void releaseMenuAssets(byte state) {
        switch (state) {
            case 1:
                this.paramsRect = null;
                this.paramsLeftRect = null;
                this.paramsRightRect = null;
                this.paramsDividerRect = null;
                this.paramsSprite = null;
                this.paramsButtonSprite = null;
                break;
            case 2:
                this.upperRect = null;
                this.lowerRect = null;
                this.mpBgSprite = null;
                this.headerRect = null;
                break;
            case 3:
                this.listRect = null;
                this.headerRect = null;
                break;
            case 4:
                this.attackRect = null;
                this.defenseRect = null;
                this.attackSprite = null;
                this.defenseSprite = null;
        }
        // Requests a collection on every call, including for pages with nothing to release.
        System.gc();
    }

    /**
     * Polls one key per frame and routes it by page; the delay is kept here so the per-page
     * handlers need none of their own.
     */
    private void handleInput() {
        int kc = this.gameCanvas.pollKey();
        // The counter grows every frame, so dispatch resumes on the fourth frame after the last
        // key.
        if (++this.inputDelay > 3) {
            switch (this.menuState) {
                case 0:
                    this.handleMainMenuKey(kc);
                    break;
                case 1:
                    this.handleParamsKey(kc);
                    break;
                case 2:
                    this.handleSkillKey(kc);
                    break;
                case 3:
                    this.handleItemKey(kc);
                    break;
                case 4:
                    this.handleEquipKey(kc);
                    break;
                case 5:
                    this.handleInfoKey(kc);
            }

            // Only a real key restarts the delay; a poll of 0 on a dispatching frame leaves it
            // counting.
            if (kc != 0) {
                this.inputDelay = 0;
            }

        }
    }

    /**
     * Only -3, -4, -5, -6 and -7 act here; -7 closes the whole menu through closeMenu, and any
     * other key does nothing.
     */
    private void handleMainMenuKey(int keyCode) {
        if (keyCode == -3) {
            --this.mainMenuIndex;
            // The menu cursor wraps between firstCommand and lastCommand. Confirming maps index
            // 0..4 to states 1..5.
            if (this.mainMenuIndex < firstCommand) {
                this.mainMenuIndex = lastCommand;
                return;
            }
        } else {
            if (keyCode == -4) {
                ++this.mainMenuIndex;
                if (this.mainMenuIndex > lastCommand) {
                    this.mainMenuIndex = firstCommand;
                }
                return;
            }

            if (keyCode == -5 || keyCode == -6) {
                switch (this.mainMenuIndex) {
                    case 0:
                        this.setMenuState((byte) 1);
                        break;
                    case 1:
                        this.setMenuState((byte) 2);
                        break;
                    case 2:
                        this.setMenuState((byte) 3);
                        break;
                    case 3:
                        this.setMenuState((byte) 4);
                        break;
                    case 4:
                        this.setMenuState((byte) 5);
                }

                return;
            }

            if (keyCode == -7) {
                this.closeMenu();
            }
        }

    }

    /**
     * Vertical keys switch between the stat view (listState 1) and the skill list (2), or scroll
     * that list; horizontal keys cycle the shown role and reload its equipment, and in the list
     * its skills as well. Confirm only acts from the party list.
     */
    private void handleParamsKey(int keyCode) {
        if (keyCode == -1) {
            switch (this.listState) {
                case 0:
                    --this.selectedRole;
                    if (this.selectedRole < 0) {
                        this.selectedRole = this.roleCount - 1;
                        return;
                    }
                    break;
                case 1:
                    return;
                case 2:
                    // skillScroll counts pages of the list; stepping above page 0 returns to the
                    // stat view, leaving skillScroll at -1 until the list is reopened and
                    // loadSkills resets it.
                    --this.skillScroll;
                    if (this.skillScroll < 0) {
                        this.listState = 1;
                    }
            }

            return;
        } else if (keyCode == -2) {
            switch (this.listState) {
                case 0:
                    ++this.selectedRole;
                    if (this.selectedRole > this.roleCount - 1) {
                        this.selectedRole = 0;
                        return;
                    }
                    break;
                case 1:
                    // Opens the list with every skill of the role, in pages of skillsPerPage, and
                    // restarts the blink timer so the arrows are placed on the first frame.
                    this.loadSkills(this.selectedRole, this.skillsPerPage, false);
                    this.animTimer = tabCount;
                    this.listState = 2;
                    this.lastScrollTime = System.currentTimeMillis();
                    return;
                case 2:
                    ++this.skillScroll;
                    // Clamped at the last page; loadSkills makes skillPageCount at least 1, so
                    // this never sets it below 0.
                    if (this.skillScroll > this.skillPageCount - 1) {
                        this.skillScroll = this.skillPageCount - 1;
                    }
            }

            return;
        } else if (keyCode == -3) {
            switch (this.listState) {
                case 0:
                    return;
                case 1:
                    --this.selectedRole;
                    if (this.selectedRole < 0) {
                        this.selectedRole = this.roleCount - 1;
                    }

                    this.loadEquipped(this.selectedRole);
                    return;
                case 2:
                    // In the list, changing role also reloads the skills, which puts skillScroll
                    // and skillCursor back at 0.
                    --this.selectedRole;
                    if (this.selectedRole < 0) {
                        this.selectedRole = this.roleCount - 1;
                    }

                    this.loadEquipped(this.selectedRole);
                    this.loadSkills(this.selectedRole, this.skillsPerPage, false);
                    this.animTimer = tabCount;
                default:
                    return;
            }
        } else if (keyCode == -4) {
            switch (this.listState) {
                case 0:
                    return;
                case 1:
                    ++this.selectedRole;
                    if (this.selectedRole > this.roleCount - 1) {
                        this.selectedRole = 0;
                    }

                    this.loadEquipped(this.selectedRole);
                    return;
                case 2:
                    ++this.selectedRole;
                    if (this.selectedRole > this.roleCount - 1) {
                        this.selectedRole = 0;
                    }

                    this.loadEquipped(this.selectedRole);
                    this.loadSkills(this.selectedRole, this.skillsPerPage, false);
                    this.animTimer = tabCount;
                default:
                    return;
            }
        } else {
            // From the party list, confirming shows the highlighted role's stats.
            if (keyCode == -5 || keyCode == -6) {
                switch (this.listState) {
                    case 0:
                        this.loadEquipped(this.selectedRole);
                        this.listState = 1;
                        return;
                    default:
                        return;
                }
            } else if (keyCode == -7) {
                switch (this.listState) {
                    case 1:
                        this.menuState = 0;
                        this.releaseMenuAssets((byte) 1);
                        return;
                    case 2:
                        this.menuState = 0;
                        this.releaseMenuAssets((byte) 1);
                }
            }

        }
    }

    /**
     * Works by skillState: the party list picks the caster, the grid picks a skill, the target
     * list picks who receives it. On the grid every move keeps skillScroll equal to the cursor's
     * page.
     */
    private void handleSkillKey(int keyCode) {
        if (keyCode == -1) {
            switch (this.skillState) {
                case 0:
                    --this.selectedRole;
                    if (this.selectedRole < 0) {
                        this.selectedRole = this.roleCount - 1;
                        return;
                    }
                    break;
                case 1:
                    // Up and down move by one grid row, that is skillColumns entries. Left and
                    // right move by one entry.
                    this.skillCursor -= this.skillColumns;
                    // Moving up from the first row clamps to entry 0 and page 0 rather than
                    // wrapping.
                    if (this.skillCursor < 0) {
                        this.skillCursor = 0;
                        this.skillScroll = 0;
                        return;
                    }

                    // The page is skillCursor / skillsPerRow: with 11 per page, entry 14 is on
                    // page 1.
                    this.skillScroll = this.skillCursor / this.skillsPerRow;
                    return;
                case 2:
                    --this.targetRole;
                    if (this.targetRole < 0) {
                        this.targetRole = this.roleCount - 1;
                    }
            }

            return;
        } else if (keyCode == -2) {
            switch (this.skillState) {
                case 0:
                    ++this.selectedRole;
                    if (this.selectedRole > this.roleCount - 1) {
                        this.selectedRole = 0;
                        return;
                    }
                    break;
                case 1:
                    // Past the last skill the cursor clamps to it and the page to the last one:
                    // with 13 skills in two columns, entry 12 plus 2 gives 14, which clamps to 12.
                    this.skillCursor += this.skillColumns;
                    if (this.skillCursor > this.skillCount - 1) {
                        this.skillCursor = this.skillCount - 1;
                        this.skillScroll = this.skillPageCount - 1;
                        return;
                    }

                    this.skillScroll = this.skillCursor / this.skillsPerRow;
                    return;
                case 2:
                    ++this.targetRole;
                    if (this.targetRole > this.roleCount - 1) {
                        this.targetRole = 0;
                    }
            }

            return;
        } else if (keyCode == -3) {
            switch (this.skillState) {
                case 0:
                    return;
                case 1:
                    // Horizontal keys step one entry, with the same clamps and page rule as the
                    // vertical ones.
                    --this.skillCursor;
                    if (this.skillCursor < 0) {
                        this.skillCursor = 0;
                        this.skillScroll = 0;
                        return;
                    }

                    this.skillScroll = this.skillCursor / this.skillsPerRow;
            }

            return;
        } else if (keyCode == -4) {
            switch (this.skillState) {
                case 0:
                    return;
                case 1:
                    ++this.skillCursor;
                    if (this.skillCursor > this.skillCount - 1) {
                        this.skillCursor = this.skillCount - 1;
                        this.skillScroll = this.skillPageCount - 1;
                        return;
                    }

                    this.skillScroll = this.skillCursor / this.skillsPerRow;
            }

            return;
        } else {
            if (keyCode == -5 || keyCode == -6) {
                switch (this.skillState) {
                    case 0:
                        // Entering the grid reloads the caster's skills filtered to scope 0 or 2,
                        // paged by skillsPerRow, with cursor and page at 0.
                        this.skillState = 1;
                        this.loadSkills(this.selectedRole, this.skillsPerRow, true);
                        return;
                    case 1:
                        // selectSkill either opens target choice or sets pendingMessage.
                        this.selectSkill();
                        return;
                    case 2:
                        if (this.selectedSkill == null) {
                            return;
                        }

                        // Types 1 and 3 act on targetRole only, 2 and 4 on every role. The MP cost
                        // is taken from the caster after the effects, and state 3 shows the result
                        // for ten frames.
                        if (this.selectedSkill.type == 1 || this.selectedSkill.type == 3) {
                            this.applyAction(this.roles[this.targetRole], (byte) 2);
                        } else if (this.selectedSkill.type == 2 || this.selectedSkill.type == 4) {
                            for (int i = 0; i < this.roleCount; ++i) {
                                this.applyAction(this.roles[i], (byte) 2);
                            }
                        }

                        this.roles[this.selectedRole].maxMp -= this.selectedSkill.mpCost;
                        this.actionFrames = 10;
                        this.skillState = 3;
                        return;
                }
            }

            // -7 steps back one level: target list to grid, grid to party list, party list out of
            // the page.
            if (keyCode == -7) {
                switch (this.skillState) {
                    case 0:
                        this.menuState = 0;
                        this.releaseMenuAssets((byte) 2);
                        return;
                    case 1:
                        this.skillState = 0;
                        return;
                    case 2:
                        this.skillState = 1;
                }
            }

        }
    }

    /**
     * On the list, vertical keys move one entry and horizontal keys one page, clamped at both
     * ends; while pendingMessage is set, any of these keys only dismisses the popup. On the target
     * list, vertical keys wrap targetRole.
     */
    private void handleItemKey(int keyCode) {
        if (keyCode == -1) {
            switch (this.itemState) {
                case 0:
                    if (this.pendingMessage) {
                        this.pendingMessage = false;
                        return;
                    }

                    --this.inventoryCursor;
                    if (this.inventoryCursor < 0) {
                        this.inventoryCursor = 0;
                        this.inventoryPage = 0;
                        return;
                    }

                    // The page follows the cursor: with 6 per page, entry 7 is on page 1.
                    this.inventoryPage = this.inventoryCursor / this.itemsPerPage;
                    return;
                case 1:
                    --this.targetRole;
                    if (this.targetRole < 0) {
                        this.targetRole = this.roleCount - 1;
                    }
            }

            return;
        } else if (keyCode == -2) {
            switch (this.itemState) {
                case 0:
                    if (this.pendingMessage) {
                        this.pendingMessage = false;
                        return;
                    }

                    ++this.inventoryCursor;
                    if (this.inventoryCursor > this.inventoryMax) {
                        this.inventoryCursor = this.inventoryMax;
                        // Clamped at the last entry and page; inventoryMax and inventoryPageCount
                        // come from the last loadInventory.
                        this.inventoryPage = this.inventoryPageCount - 1;
                        return;
                    }

                    this.inventoryPage = this.inventoryCursor / this.itemsPerPage;
                    return;
                case 1:
                    ++this.targetRole;
                    if (this.targetRole > this.roleCount - 1) {
                        this.targetRole = 0;
                    }
                default:
                    return;
            }
        } else if (keyCode == -3) {
            switch (this.itemState) {
                case 0:
                    if (this.pendingMessage) {
                        this.pendingMessage = false;
                        return;
                    }

                    // Paging puts the cursor on the first entry of the new page: from page 1 at 6
                    // per page, left gives entry 0, and right gives entry 12 when a page 2 exists,
                    // else entry 6.
                    --this.inventoryPage;
                    if (this.inventoryPage < 0) {
                        this.inventoryPage = 0;
                    }

                    this.inventoryCursor = this.inventoryPage * this.itemsPerPage;
                default:
                    return;
            }
        } else if (keyCode == -4) {
            switch (this.itemState) {
                case 0:
                    if (this.pendingMessage) {
                        this.pendingMessage = false;
                        return;
                    }

                    ++this.inventoryPage;
                    if (this.inventoryPage > this.inventoryPageCount - 1) {
                        this.inventoryPage = this.inventoryPageCount - 1;
                    }

                    this.inventoryCursor = this.inventoryPage * this.itemsPerPage;
                default:
                    return;
            }
        } else {
            if (keyCode == -5 || keyCode == -6) {
                switch (this.itemState) {
                    case 0:
                        if (this.pendingMessage) {
                            this.pendingMessage = false;
                            return;
                        }

                        // selectInventoryItem may run the item's script, open target choice, or
                        // set pendingMessage for equipment.
                        this.selectInventoryItem();
                        return;
                    case 1:
                        // minLevel chooses the target: 1 or 3 the chosen role, 2 or 4 every role,
                        // the same values that let selectInventoryItem enter this state. One unit
                        // is removed after the effects, and state 2 shows the result for ten
                        // frames.
                        if (this.selectedItem.minLevel == 1 || this.selectedItem.minLevel == 3) {
                            this.applyAction(this.roles[this.targetRole], (byte) 3);
                        } else if (this.selectedItem.minLevel == 2 || this.selectedItem.minLevel == 4) {
                            for (int i = 0; i < this.roleCount; ++i) {
                                this.applyAction(this.roles[i], (byte) 3);
                            }
                        }

                        this.inventory.removeItem(this.selectedItem.id, 1);
                        this.actionFrames = 10;
                        this.itemState = 2;
                        return;
                }
            }

            if (keyCode == -7) {
                switch (this.itemState) {
                    case 0:
                        if (this.pendingMessage) {
                            this.pendingMessage = false;
                            return;
                        }

                        // Leaves the page without setMenuState, keeping mainMenuIndex on the item
                        // command.
                        this.menuState = 0;
                        this.releaseMenuAssets((byte) 3);
                        return;
                    case 1:
                        this.itemState = 0;
                }
            }

        }
    }

    /**
     * On the slot list, vertical keys wrap over the slots, horizontal keys cycle the role and
     * reload its equipment, and confirm builds the candidate popup. In the popup, vertical keys
     * move over candidates clamped at both ends, confirm equips, and -7 closes it.
     */
    private void handleEquipKey(int keyCode) {
        if (keyCode == -1) {
            switch (this.statState) {
                case 0:
                    --this.selectedRole;
                    if (this.selectedRole < 0) {
                        this.selectedRole = this.roleCount - 1;
                        return;
                    }
                    break;
                case 1:
                    --this.listCursor;
                    if (this.listCursor < 0) {
                        this.listCursor = this.slotListSize - 1;
                        return;
                    }
                    break;
                case 2:
                    --this.entryIndex;
                    if (this.entryIndex < 0) {
                        this.entryIndex = 0;
                        this.entryPage = 0;
                        return;
                    }

                    this.entryPage = this.entryIndex / this.entriesPerPage;
            }

            return;
        } else if (keyCode == -2) {
            switch (this.statState) {
                case 0:
                    ++this.selectedRole;
                    if (this.selectedRole > this.roleCount - 1) {
                        this.selectedRole = 0;
                        return;
                    }
                    break;
                case 1:
                    ++this.listCursor;
                    if (this.listCursor > this.slotListSize - 1) {
                        this.listCursor = 0;
                        return;
                    }
                    break;
                case 2:
                    ++this.entryIndex;
                    // With no candidates this clamp leaves entryIndex at -1; confirm and
                    // drawEquipMenu only index candidateItems when it has entries.
                    if (this.entryIndex >= this.entryCount) {
                        this.entryIndex = this.entryCount - 1;
                        this.entryPage = this.entryPageCount - 1;
                        return;
                    }

                    this.entryPage = this.entryIndex / this.entriesPerPage;
            }

            return;
        } else if (keyCode == -3) {
            switch (this.statState) {
                case 0:
                    return;
                case 1:
                    --this.selectedRole;
                    if (this.selectedRole < 0) {
                        this.selectedRole = this.roleCount - 1;
                    }

                    this.loadEquipped(this.selectedRole);
            }

            return;
        } else if (keyCode == -4) {
            switch (this.statState) {
                case 0:
                    return;
                case 1:
                    ++this.selectedRole;
                    if (this.selectedRole > this.roleCount - 1) {
                        this.selectedRole = 0;
                    }

                    this.loadEquipped(this.selectedRole);
            }

            return;
        } else {
            Role role;
            if (keyCode == -5 || keyCode == -6) {
                switch (this.statState) {
                    case 0:
                        return;
                    case 1:
                        // Candidates for the highlighted slot; the page count rounds up, so 9
                        // entries at 4 per page give 3 pages.
                        this.loadEquipCandidates(this.selectedRole, this.listCursor);
                        this.entryIndex = 0;
                        this.entryCount = this.candidateItems.size();
                        this.entryPage = 0;
                        this.entryPageCount = this.entryCount / this.entriesPerPage;
                        if (this.entryCount % this.entriesPerPage != 0) {
                            ++this.entryPageCount;
                        }

                        this.entryMode = true;
                        this.statState = 2;
                        return;
                    case 2:
                        if (this.candidateItems.size() > 0) {
                            role = this.roles[this.selectedRole];
                            // The role's level must reach the candidate's requiredLevel. drawTextList
                            // dims the same entries, and showMessage blocks here until a key is
                            // pressed.
                            if (role.level < ((Equipment) this.candidateItems.elementAt(this.entryIndex)).requiredLevel) {
                                this.showMessage(Labels.getText51(), 4);
                                return;
                            }

                            // equipItem swaps the items between pack and role, clampStats caps
                            // maxHp and maxMp at calcAttack(0) and calcMaxMp(), and loadEquipped
                            // refreshes the slot names before the popup closes.
                            equipItem(this.roles[this.selectedRole], this.inventory, this.listCursor, ((Equipment) this.candidateItems.elementAt(this.entryIndex)).id);
                            clampStats(this.roles[this.selectedRole]);
                            this.entryMode = false;
                            this.statState = 1;
                            this.loadEquipped(this.selectedRole);
                        }
                }
            }

            // -7 leaves the page from states 0 and 1, keeping mainMenuIndex, and from state 2 only
            // closes the popup.
            if (keyCode == -7) {
                switch (this.statState) {
                    case 0:
                        this.menuState = 0;
                        this.releaseMenuAssets((byte) 4);
                        return;
                    case 1:
                        this.menuState = 0;
                        this.releaseMenuAssets((byte) 4);
                        return;
                    case 2:
                        this.entryMode = false;
                        this.statState = 1;
                }
            }

        }
    }

    /**
     * On the option list, vertical keys wrap infoCursor over labels, confirm acts on options 0, 2,
     * 3 and 4, and horizontal keys change the volume on option 1. On pages 1 to 3 vertical keys
     * scroll, clamped within 0..infoMaxScroll.
     */
    private void handleInfoKey(int keyCode) {
        if (keyCode == -1) {
            switch (this.infoPage) {
                case 0:
                    --this.infoCursor;
                    if (this.infoCursor < 0) {
                        this.infoCursor = labels.length - 1;
                        return;
                    }
                    break;
                case 1:
                    --this.infoScroll;
                    if (this.infoScroll < 0) {
                        this.infoScroll = 0;
                        return;
                    }
                    break;
                case 2:
                    --this.infoScroll;
                    if (this.infoScroll < 0) {
                        this.infoScroll = 0;
                        return;
                    }
                    break;
                case 3:
                    --this.infoScroll;
                    if (this.infoScroll < 0) {
                        this.infoScroll = 0;
                        return;
                    }
            }

            return;
        } else if (keyCode == -2) {
            switch (this.infoPage) {
                case 0:
                    ++this.infoCursor;
                    if (this.infoCursor > labels.length - 1) {
                        this.infoCursor = 0;
                        return;
                    }
                    break;
                case 1:
                    ++this.infoScroll;
                    if (this.infoScroll > this.infoMaxScroll) {
                        this.infoScroll = this.infoMaxScroll;
                        return;
                    }
                    break;
                case 2:
                    ++this.infoScroll;
                    if (this.infoScroll > this.infoMaxScroll) {
                        this.infoScroll = this.infoMaxScroll;
                        return;
                    }
                    break;
                case 3:
                    ++this.infoScroll;
                    if (this.infoScroll > this.infoMaxScroll) {
                        this.infoScroll = this.infoMaxScroll;
                        return;
                    }
            }

            return;
        } else {
            switch (keyCode) {
                case -7:
                    switch (this.infoPage) {
                        case 0:
                            this.menuState = 0;
                            this.releaseMenuAssets((byte) 5);
                            return;
                        case 1:
                        case 2:
                        case 3:
                            this.infoPage = 0;
                            GameCanvas.iconIndex[0] = 1;
                            return;
                        default:
                            return;
                    }
                case -6:
                case -5:
                    switch (this.infoPage) {
                        case 0:
                            switch (this.infoCursor) {
                                case 0:
                                    // Option 0 flips the music flag and passes the new setting to
                                    // OptionMenu.
                                    TitleScreen.musicEnabled = !TitleScreen.musicEnabled;
                                    OptionMenu.setMusicEnabled(TitleScreen.musicEnabled);
                                    return;
                                case 2:
                                    // Option 2 opens page 3 at its top; icon slot 0, set to 0
                                    // here, goes back to 1 when -7 returns to the list.
                                    // infoMaxScroll is the line count minus visibleLines, at least
                                    // 0: 20 lines with 15 visible allow 5 steps.
                                    GameCanvas.iconIndex[0] = 0;
                                    this.infoPage = 3;
                                    this.infoScroll = 0;
                                    this.infoMaxScroll = Math.max(0, descriptions.length - this.visibleLines);
                                    return;
                                case 3:
                                    // Option 3 ends the menu loop, calls openShop and restores the
                                    // icon slots as closeMenu does.
                                    this.finished = true;
                                    GameController.instance.openShop();
                                    GameCanvas.iconIndex[0] = 0;
                                    GameCanvas.iconIndex[1] = 3;
                                    return;
                                case 4:
                                    // Option 4 ends the menu loop and calls finishTitle(false);
                                    // the icon slots keep the values the constructor set.
                                    this.finished = true;
                                    GameController.instance.finishTitle(false);
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                case -4:
                    switch (this.infoPage) {
                        case 0:
                            switch (this.infoCursor) {
                                case 1:
                                    // Option 1 changes volume only when TitleScreen.volumeControl
                                    // exists. The step grows with each press in one direction:
                                    // three presses right pass 1, 2 and 3, and a press left after
                                    // them passes -1.
                                    if (TitleScreen.volumeControl != null) {
                                        this.rightStep++;
                                        this.leftStep = 0;
                                        OptionMenu.adjustMusicVolume(this.rightStep);
                                    }
                                case 0:
                                default:
                                    return;
                            }
                        case 1:
                            return;
                        default:
                            return;
                    }
                case -3:
                    switch (this.infoPage) {
                        case 0:
                            switch (this.infoCursor) {
                                case 0:
                                default:
                                    break;
                                case 1:
                                    if (TitleScreen.volumeControl != null) {
                                        this.rightStep = 0;
                                        this.leftStep++;
                                        OptionMenu.adjustMusicVolume(-this.leftStep);
                                    }
                            }
                        case 1:
                        default:
                            return;
                    }
                case -2:
                case -1:
                default:
            }
        }
    }

    /**
     * Paints the frame panel every frame, then the view chosen by page and sub-state. The
     * post-action pauses count down here, one step per frame, so they last ten frames.
     */
    private void drawMenu() {
        TitleScreen.drawPanel(offsetX, offsetY, this.graphics);
        switch (this.menuState) {
            case 0:
                this.drawMainMenu();
                break;
            case 1:
                switch (this.listState) {
                    case 0:
                        this.drawMainMenu();
                        break;
                    case 1:
                        this.drawParamsMenu();
                        break;
                    case 2:
                        this.drawSkillMenu();
                }
                break;
            case 2:
                switch (this.skillState) {
                    case 0:
                        this.drawMainMenu();
                        break;
                    case 1:
                        this.drawSkillPicker();
                        break;
                    case 2:
                        this.drawRoleList();
                        break;
                    case 3:
                        this.drawRoleList();
                        --this.actionFrames;
                        if (this.actionFrames == 0) {
                            this.skillState = 1;
                        }
                }
                break;
            case 3:
                switch (this.itemState) {
                    case 0:
                        this.drawInventory();
                        break;
                    case 1:
                        this.drawRoleList();
                        break;
                    case 2:
                        this.drawRoleList();
                        --this.actionFrames;
                        if (this.actionFrames == 0) {
                            this.itemState = 0;
                            // Reloads because the use may have removed the last unit of an item;
                            // this also returns the cursor to entry 0.
                            this.loadInventory(0);
                        }
                }
                break;
            case 4:
                switch (this.statState) {
                    case 0:
                        this.drawMainMenu();
                        break;
                    case 1:
                        this.drawEquipMenu();
                        break;
                    case 2:
                        this.drawEquipMenu();
                }
                break;
            case 5:
                this.drawInfoPage();
        }

    }

    /**
     * Used by the main, parameter, skill, inventory and equipment views; the target list and the
     * options page draw no command bar.
     */
    private void drawCommandBar() {
        this.cmdBgSprite.paint(this.graphics);
        if (this.menuState != 0) {
            // The bar shows the entered frame inside a page and the select frame on the main menu,
            // offset by commandSpacing pixels per command.
            this.cmdEnterSprite.setFrame(this.mainMenuIndex);
            this.cmdEnterSprite.setPosition(offsetX + this.mainMenuIndex * commandSpacing, offsetY);
            this.cmdEnterSprite.paint(this.graphics);
        } else {
            this.cmdSelectSprite.setFrame(this.mainMenuIndex);
            this.cmdSelectSprite.setPosition(offsetX + this.mainMenuIndex * commandSpacing, offsetY);
            this.cmdSelectSprite.paint(this.graphics);
        }

    }

    /**
     * Draws one party row at yOffset below the menuRects positions. When selected is true and
     * roleIdx equals highlightIdx, the row gets the highlight buffer, a shifted name and the
     * pointer; callers pass -1 or false for no highlight. Every caller passes 0 for the four rect
     * offsets.
     */
    private void drawRoleRow(int roleIdx, int highlightIdx, int yOffset, int rect0X, int rect0Y, int rect1X, int rect1Y, boolean selected) {
        if (selected && roleIdx == highlightIdx) {
            // Scanline length 180 equals selectBufWidth, so the buffer is read row by row.
            this.graphics.drawRGB(this.selectBuffer, 0, 180, highlightX, highlightY + yOffset, this.selectBufWidth, this.selectBufHeight, true);
            this.nameSprites[roleIdx].setPosition(this.menuRects[0] + highlightNameShift, this.menuRects[1] + yOffset);
            this.nameSprites[roleIdx].paint(this.graphics);
            this.cursorSprite.setPosition(roleCursorX, roleCursorY + yOffset);
            this.cursorSprite.paint(this.graphics);
        } else {
            this.nameSprites[roleIdx].setPosition(this.menuRects[0] + rect0X, this.menuRects[1] + yOffset + rect0Y);
            this.nameSprites[roleIdx].paint(this.graphics);
        }

        // The status bar is painted before the subtitle and numbers, which sit on top of it.
        this.stateBarSprite.setPosition(this.menuRects[4], this.menuRects[5] + yOffset);
        this.stateBarSprite.paint(this.graphics);
        if (this.subtitleSprites[roleIdx] != null) {
            this.subtitleSprites[roleIdx].setPosition(this.menuRects[2] + rect1X, this.menuRects[3] + yOffset + rect1Y);
            this.subtitleSprites[roleIdx].paint(this.graphics);
        }

        this.drawRoleStats(roleIdx, yOffset);
    }

    /**
     * Right-aligned numbers (anchor 24): maxHp over calcAttack(0) with a red bar, maxMp over
     * calcMaxMp() with a blue bar, then level, expCap and maxExp, the last in red.
     */
    private void drawRoleStats(final int roleIdx, final int yOffset) {
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[roleIdx].maxHp, this.menuRects[6], this.menuRects[7] + yOffset, this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[roleIdx].calcAttack(0), this.menuRects[8], this.menuRects[9] + yOffset, this.directions[0], 24);
        // Bar length scales maxHp against calcAttack(0): 30 of 120 with a defaultSize of 40 gives
        // 10 pixel columns.
        drawBar(this.graphics, this.redBarSprite, this.roles[roleIdx].maxHp, this.roles[roleIdx].calcAttack(0), this.menuRects[10], this.menuRects[11] + yOffset, defaultSize);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[roleIdx].maxMp, this.menuRects[12], this.menuRects[13] + yOffset, this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[roleIdx].calcMaxMp(), this.menuRects[14], this.menuRects[15] + yOffset, this.directions[0], 24);
        drawBar(this.graphics, this.blueBarSprite, this.roles[roleIdx].maxMp, this.roles[roleIdx].calcMaxMp(), this.menuRects[16], this.menuRects[17] + yOffset, defaultSize);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[roleIdx].level, this.menuRects[18], this.menuRects[19] + yOffset, this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[roleIdx].expCap, this.menuRects[20], this.menuRects[21] + yOffset, this.directions[0], 24);
        this.drawNumber(this.graphics, this.redNumberSprite, this.roles[roleIdx].maxExp, this.menuRects[22], this.menuRects[23] + yOffset, this.directions[0], 24);
    }

    /**
     * Party list for page 0 and for the sub-states that pick a role; only page 0 also shows the
     * gold total from the pack.
     */
    private void drawMainMenu() {
        this.drawCommandBar();
        TitleScreen.fillBrownRect(this.topPanelRect[0], this.topPanelRect[1], this.topPanelRect[2], this.topPanelRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.middlePanelRect[0], this.middlePanelRect[1], this.middlePanelRect[2], this.middlePanelRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.bottomPanelRect[0], this.bottomPanelRect[1], this.bottomPanelRect[2], this.bottomPanelRect[3], this.graphics);

        for (int i = 0; i < this.roles.length; ++i) {
            // Rows are roleRowSpacing pixels apart. The highlight appears only outside the main
            // menu, where a role is being picked.
            int y = roleRowSpacing * i;
            this.drawRoleRow(i, this.selectedRole, y, 0, 0, 0, 0, this.menuState != 0);
        }

        if (this.menuState == 0) {
            this.moneyBgSprite.setPosition(arrowRects[0], arrowRects[1]);
            this.moneyBgSprite.paint(this.graphics);
            this.drawNumber(this.graphics, this.whiteNumberSprite, RPGMIDlet.instance.pack.gold, arrowRects[2], arrowRects[3], this.directions[0], 24);
        }

    }

    /**
     * Stat view of selectedRole: its party row without highlight, the derived stats from the calc
     * methods at labelRects positions, and the item name in each equipment slot.
     */
    private void drawParamsMenu() {
        this.drawCommandBar();
        TitleScreen.fillBrownRect(this.paramsRect[0], this.paramsRect[1], this.paramsRect[2], this.paramsRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.paramsLeftRect[0], this.paramsLeftRect[1], this.paramsLeftRect[2], this.paramsLeftRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.paramsRightRect[0], this.paramsRightRect[1], this.paramsRightRect[2], this.paramsRightRect[3], this.graphics);
        this.drawRoleRow(this.selectedRole, -1, 0, 0, 0, 0, 0, false);
        this.paramsSprite.paint(this.graphics);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcDefence(), this.labelRects[2], this.labelRects[3], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcMagicDefence(), this.labelRects[4], this.labelRects[5], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcAgility(), this.labelRects[6], this.labelRects[7], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcEvade(), this.labelRects[8], this.labelRects[9], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcSpeed(), this.labelRects[10], this.labelRects[11], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcLuck(), this.labelRects[12], this.labelRects[13], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcWisdom(), this.labelRects[14], this.labelRects[15], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcSpirit(), this.labelRects[16], this.labelRects[17], this.directions[0], 24);
        this.paramsButtonSprite.setFrame(0);
        this.paramsButtonSprite.setPosition(this.labelRects[18], this.labelRects[19]);
        this.paramsButtonSprite.paint(this.graphics);
        this.paramsButtonSprite.setFrame(1);
        this.paramsButtonSprite.setPosition(this.labelRects[20], this.labelRects[21]);
        this.paramsButtonSprite.paint(this.graphics);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcStrength(), this.labelRects[22], this.labelRects[23], this.directions[0], 24);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcMagicAttack(), this.labelRects[24], this.labelRects[25], this.directions[0], 24);

        // One row per equipment slot, bottomRects[2] apart. loadEquipped fills nameEntries with
        // equipSlotCount entries, and empty slots hold null and are skipped.
        for (int i = 0; i < equipSlotCount; ++i) {
            this.itemIconSprite.setFrame(i);
            this.itemIconSprite.setPosition(this.bottomRects[0], this.bottomRects[1] + i * this.bottomRects[2]);
            this.itemIconSprite.paint(this.graphics);
            if (this.nameEntries.size() > 0) {
                this.graphics.setColor(lightColor);
                if (this.nameEntries.elementAt(i) != null) {
                    this.graphics.drawString(((Equipment)this.nameEntries.elementAt(i)).name, this.bottomRects[3], this.bottomRects[4] + i * this.bottomRects[5], 20);
                }
            }
        }

        // Down arrow toward the skill list; it moves between y 183 and 185 each time animTimer
        // passes tabCount and keeps its last position between moves.
        this.upDownSprite.setFrame(1);
        if (!this.cursorBlink) {
            ++this.animTimer;
            if (this.animTimer > tabCount) {
                this.upDownSprite.setPosition(132 + offsetX, 185 + offsetY);
                this.cursorBlink = true;
                this.animTimer = 0;
            }
        } else {
            ++this.animTimer;
            if (this.animTimer > tabCount) {
                this.upDownSprite.setPosition(132 + offsetX, 183 + offsetY);
                this.cursorBlink = false;
                this.animTimer = 0;
            }
        }

        this.upDownSprite.paint(this.graphics);
        this.cmdSelectSprite.setFrame(1);
        this.cmdSelectSprite.setPosition(148 + offsetX, 183 + offsetY);
        this.cmdSelectSprite.paint(this.graphics);
    }

    /**
     * Stat panels plus page 1's skill list; a selectedIdx of -1 means no entry is highlighted and
     * no description scrolls.
     */
    private void drawSkillMenu() {
        this.drawCommandBar();
        TitleScreen.fillBrownRect(this.paramsRect[0], this.paramsRect[1], this.paramsRect[2], this.paramsRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.paramsLeftRect[0], this.paramsLeftRect[1], this.paramsLeftRect[2], this.paramsLeftRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.paramsRightRect[0], this.paramsRightRect[1], this.paramsRightRect[2], this.paramsRightRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.paramsDividerRect[0], this.paramsDividerRect[1], this.paramsDividerRect[2], this.paramsDividerRect[3], this.graphics);
        this.drawRoleRow(this.selectedRole, -1, 0, 0, 0, 0, 0, false);
        this.drawSkillGrid(this.graphics, this.skillEntries, -1, this.skillScroll, this.skillsPerPage, this.skillPageCount, this.skillColumns, this.barRects[2], this.barRects[3], this.barWidth, this.barHeight);
        this.drawIconGrid(this.graphics, this.skillEntries, this.skillIconSprite, this.skillScroll, this.skillsPerPage, this.skillPageCount, this.skillColumns, this.barRects[0], this.barRects[1], this.barWidth, this.barHeight);
        // The upper arrow is painted whenever skillScroll is 0 or more; the lower one only while a
        // later page exists.
        if (this.skillScroll >= 0) {
            this.upDownSprite.setFrame(0);
            if (!this.cursorBlink) {
                this.upDownSprite.setPosition(this.barRects[4], this.barRects[5]);
            } else {
                this.upDownSprite.setPosition(this.barRects[6], this.barRects[7]);
            }

            this.upDownSprite.paint(this.graphics);
        }

        if (this.skillScroll < this.skillPageCount - 1) {
            this.upDownSprite.setFrame(1);
            if (!this.cursorBlink) {
                this.upDownSprite.setPosition(this.barRects[8], this.barRects[9]);
            } else {
                this.upDownSprite.setPosition(this.barRects[10], this.barRects[11]);
            }

            this.upDownSprite.paint(this.graphics);
        }

        // The blink flips after the arrows are painted, so a change shows on the following frame.
        if (!this.cursorBlink) {
            if (this.animTimer > tabCount) {
                this.cursorBlink = true;
                this.animTimer = 0;
            }
        } else if (this.animTimer > tabCount) {
            this.cursorBlink = false;
            this.animTimer = 0;
        }

        ++this.animTimer;
    }

    /**
     * Casting grid of page 2: caster row, highlight cell, skill names and icons of page
     * skillScroll, the highlighted skill's MP cost, and scroll cues.
     */
    private void drawSkillPicker() {
        this.drawCommandBar();
        TitleScreen.fillBrownRect(this.upperRect[0], this.upperRect[1], this.upperRect[2], this.upperRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.lowerRect[0], this.lowerRect[1], this.lowerRect[2], this.lowerRect[3], this.graphics);
        this.drawRoleRow(this.selectedRole, -1, 0, 0, 0, 0, 0, false);
        if (this.skillCount > 0) {
            int clipX;
            int clipY;
            if (this.skillColumns == 2) {
                // The cell is the cursor's position within its page: with 11 per page and 2
                // columns, entry 16 is index 5, column 1, row 2.
                clipX = this.skillCursor % this.skillsPerRow % 2 * panelWidth;
                clipY = this.skillCursor % this.skillsPerRow / 2 * panelHeight;
            } else {
                clipX = 0;
                clipY = this.skillCursor % this.skillsPerRow * panelHeight;
            }

            this.graphics.drawRGB(this.slotBuffer, 0, this.slotBufWidth, this.iconRects[0] + clipX, this.iconRects[1] + clipY, this.slotBufWidth, this.slotBufHeight, true);
            this.drawSkillGrid(this.graphics, this.skillEntries, this.skillCursor, this.skillScroll, this.skillsPerRow, this.skillPageCount, this.skillColumns, this.iconRects[4], this.iconRects[5], panelWidth, panelHeight);
            this.drawIconGrid(this.graphics, this.skillEntries, this.skillIconSprite, this.skillScroll, this.skillsPerRow, this.skillPageCount, this.skillColumns, this.iconRects[2], this.iconRects[3], panelWidth, panelHeight);
            this.mpBgSprite.paint(this.graphics);
            // MP cost of the highlighted skill, in red over mpBgSprite.
            this.drawNumber(this.graphics, this.redNumberSprite, ((Skill) this.skillEntries.elementAt(this.skillCursor)).mpCost, this.iconRects[10], this.iconRects[11], this.directions[0], 20);
        }

        if (this.skillScroll > 0) {
            this.drawNumber(this.graphics, this.blueNumberSprite, 7, this.iconRects[12] + 2, this.iconRects[13] + 7, this.directions[0], 20);
            this.upDownSprite.setFrame(0);
            this.upDownSprite.setPosition(this.iconRects[12], this.iconRects[13]);
            this.upDownSprite.paint(this.graphics);
        }

        if (this.skillScroll < this.skillPageCount - 1) {
            this.drawNumber(this.graphics, this.blueNumberSprite, 9, this.iconRects[14] + 2, this.iconRects[15] - 7, this.directions[0], 20);
            this.upDownSprite.setFrame(1);
            this.upDownSprite.setPosition(this.iconRects[14], this.iconRects[15]);
            this.upDownSprite.paint(this.graphics);
        }

    }

    /**
     * List panel first, then the command bar over it. When the list is empty only those two are
     * drawn; otherwise icons, names, counts and pointer follow the page, then either the
     * pendingMessage popup or the page arrows.
     */
    private void drawInventory() {
        TitleScreen.fillBrownRect(this.listRect[0], this.listRect[1], this.listRect[2], this.listRect[3], this.graphics);
        this.drawCommandBar();
        if (this.inventoryItems.size() > 0) {
            // The highlight sits on the cursor's row within its page: entry 8 at 6 per page is row
            // 2, two font heights down.
            this.graphics.drawRGB(this.listBuffer, 0, this.listBufWidth, this.itemRects[0], this.itemRects[1] + this.inventoryCursor % this.itemsPerPage * fontHeight, this.listBufWidth, this.listBufHeight, true);
            this.drawIconGrid(this.graphics, this.inventoryItems, this.itemIconSprite, this.inventoryPage, this.itemsPerPage, this.inventoryPageCount, 1, this.itemRects[2], this.itemRects[3], 0, fontHeight);
            this.drawItemList(this.graphics, this.inventoryItems, this.inventoryCursor, this.inventoryPage, this.itemsPerPage, this.inventoryPageCount, this.itemRects[4], this.itemRects[5], fontHeight);
            // Counts use mode 0, strings centred on their column, with selectedIdx choosing their
            // colour.
            this.drawTextList(this.graphics, this.inventoryCounts, 0, this.inventoryCursor, this.inventoryPage, this.itemsPerPage, this.inventoryPageCount, this.itemRects[6], this.itemRects[7], fontHeight, false);
            this.cursorSprite.setPosition(this.itemRects[8], this.itemRects[9] + this.inventoryCursor % this.itemsPerPage * fontHeight);
            this.cursorSprite.paint(this.graphics);
            if (this.pendingMessage) {
                if (this.subSprite != null) {
                    this.subSprite.setPosition(this.buttonRects[0][0], this.buttonRects[0][1]);
                    this.subSprite.paint(this.graphics);
                } else {
                    TitleScreen.drawFramedRect(this.buttonRects[0][0], this.buttonRects[0][1], 102, 83, this.graphics);
                }

                this.graphics.setColor(16777215);
                char[] msg = Labels.getText52().toCharArray();
                int idx = this.buttonRects[0][0] + 3;
                int posY = this.buttonRects[0][1] + 17;

                for (int i = 0; i < msg.length; ++i) {
                    if (idx + this.graphics.getFont().charWidth(msg[i]) > this.buttonRects[0][0] + 102) {
                        idx = this.buttonRects[0][0] + 3;
                        posY += this.graphics.getFont().getHeight();
                    }

                    this.graphics.drawChar(msg[i], idx, posY, 0);
                    idx += this.graphics.getFont().charWidth(msg[i]);
                }
            } else if (this.inventoryPageCount > 1) {
                // The first page shows only a down arrow, the last only an up arrow, pages between
                // show both.
                boolean down = false;
                boolean up = false;
                if (this.inventoryPage == 0) {
                    down = true;
                } else if (this.inventoryPage == this.inventoryPageCount - 1) {
                    up = true;
                } else {
                    down = true;
                    up = true;
                }

                int arrowX = 84 + offsetX;
                if (down) {
                    this.upDownSprite.setFrame(1);
                    if (!this.downBlink) {
                        this.upDownSprite.setPosition(arrowX, 162 + offsetY);
                        ++this.animTimer;
                        if (this.animTimer > tabCount) {
                            this.downBlink = true;
                            this.animTimer = 0;
                        }
                    } else {
                        this.upDownSprite.setPosition(arrowX, 164 + offsetY);
                        ++this.animTimer;
                        if (this.animTimer > tabCount) {
                            this.downBlink = false;
                            this.animTimer = 0;
                        }
                    }

                    this.upDownSprite.paint(this.graphics);
                }

                if (up) {
                    this.upDownSprite.setFrame(0);
                    if (!this.upBlink) {
                        this.upDownSprite.setPosition(arrowX, 22 + offsetY);
                        ++this.animTimer;
                        if (this.animTimer > tabCount) {
                            this.upBlink = true;
                            this.animTimer = 0;
                        }
                    } else {
                        this.upDownSprite.setPosition(arrowX, 24 + offsetY);
                        ++this.animTimer;
                        if (this.animTimer > tabCount) {
                            this.upBlink = false;
                            this.animTimer = 0;
                        }
                    }

                    this.upDownSprite.paint(this.graphics);
                }
            }
        }

    }

    /**
     * Equipment page: role row, strength and magic attack totals, the slot list with icons and
     * names, the equipped item's description, and in entryMode the candidate popup with stat
     * differences and its own paging arrows.
     */
    private void drawEquipMenu() {
        this.drawCommandBar();
        TitleScreen.fillBrownRect(this.attackRect[0], this.attackRect[1], this.attackRect[2], this.attackRect[3], this.graphics);
        TitleScreen.fillBrownRect(this.defenseRect[0], this.defenseRect[1], this.defenseRect[2], this.defenseRect[3], this.graphics);
        this.drawRoleRow(this.selectedRole, -1, 0, 0, 0, 0, 0, false);
        this.attackSprite.paint(this.graphics);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcStrength(), this.statRects[0], this.statRects[1], this.directions[0], 24);
        this.defenseSprite.paint(this.graphics);
        this.drawNumber(this.graphics, this.whiteNumberSprite, this.roles[this.selectedRole].calcMagicAttack(), this.statRects[2], this.statRects[3], this.directions[0], 24);
        // The slot highlight moves one fontHeight per slot. listCursor wraps within 0..slotListSize
        // - 1.
        this.graphics.drawRGB(this.listBuffer, 0, this.listBufWidth, this.slotRects[0], this.slotRects[1] + this.listCursor * fontHeight, this.listBufWidth, this.listBufHeight, true);

        int i;
        for (i = 0; i < this.slotListSize; ++i) {
            this.itemIconSprite.setFrame(i);
            this.itemIconSprite.setPosition(this.slotRects[2], this.slotRects[3] + i * fontHeight);
            this.itemIconSprite.paint(this.graphics);
            if (this.nameEntries.size() > 0) {
                if (i == this.listCursor) {
                    // The equipped item's description scrolls as in drawTextList, but only on the
                    // slot list; in entryMode the popup scrolls the candidate's description
                    // instead.
                    if (this.nameEntries.elementAt(i) != null && !this.entryMode) {
                        this.graphics.setColor(shopColor);
                        Equipment item = (Equipment) this.nameEntries.elementAt(this.listCursor);
                        int length = item.description.length();
                        if (this.lastTextIndex != this.listCursor) {
                            this.lastTextIndex = this.listCursor;
                            this.textScrollPos = 0;
                            this.textScrollSub = 0;
                        }

                        length = item.description.length();
                        this.graphics.setColor(shopColor);
                        if (length <= this.maxChars) {
                            this.graphics.drawString(item.description, iconX, iconY, 20);
                        } else if (length - this.textScrollPos >= this.maxChars) {
                            this.graphics.drawSubstring(item.description, this.textScrollPos, this.maxChars - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                        } else if (this.textScrollPos < length) {
                            this.graphics.drawSubstring(item.description, this.textScrollPos, length - this.textScrollPos - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                        }

                        this.currentTime = System.currentTimeMillis();
                        if (this.currentTime - this.lastScrollTime > (long) (300 + (this.textScrollPos == 0 ? (this.textScrollSub == 0 ? 1700 : 0) : 0))) {
                            this.lastScrollTime = this.currentTime;
                            --this.textScrollSub;
                            if (this.textScrollSub < 0) {
                                this.textScrollSub = 0;
                                ++this.textScrollPos;
                            }

                            if (this.textScrollPos >= length + 3) {
                                this.textScrollPos = 0;
                                this.textScrollSub = this.maxChars - 1;
                            }
                        }
                    }

                    this.graphics.setColor(frameColor);
                } else {
                    this.graphics.setColor(lightColor);
                }

                if (this.nameEntries.elementAt(i) != null) {
                    this.graphics.drawString(((Equipment)this.nameEntries.elementAt(i)).name, this.slotRects[4], this.slotRects[5] + i * fontHeight, 20);
                }
            }
        }

        // In the popup the pointer follows the candidate's row within its page; otherwise it
        // follows the slot row.
        if (this.entryMode) {
            if (this.candidateItems.size() > 0) {
                this.cursorSprite.setPosition(candidateCursorX, candidateCursorY + this.entryIndex % this.entriesPerPage * fontHeight);
            }
        } else {
            this.cursorSprite.setPosition(slotCursorX, slotCursorY + this.listCursor * fontHeight);
        }

        if (this.entryMode) {
            // Popup comparing the equipped item with the highlighted candidate:
            // a gain is drawn in blue with a plus sign, a loss in red with a minus sign.
            if (this.subSprite != null) {
                this.subSprite.setPosition(this.buttonRects[1][0], this.buttonRects[1][1]);
                this.subSprite.paint(this.graphics);
            } else {
                TitleScreen.drawFramedRect(this.buttonRects[1][0], this.buttonRects[1][1], 102, 83, this.graphics);
            }

            int difference;
            if (this.candidateItems.size() > 0) {
                // Differences compare the slot's current item with the highlighted candidate; an
                // empty slot is null, which compareStat counts as 0.
                difference = compareStat((Equipment) this.nameEntries.elementAt(this.listCursor), (Equipment) this.candidateItems.elementAt(this.entryIndex), 0);
                if (difference > 0) {
                    this.plusSprite.setPosition(this.equipRects[0][0], this.equipRects[0][1]);
                    this.plusSprite.paint(this.graphics);
                    this.drawNumber(this.graphics, this.blueNumberSprite, Math.abs(difference), this.equipRects[0][2], this.equipRects[0][3], this.directions[0], 20);
                } else if (difference == 0) {
                    this.drawNumber(this.graphics, this.whiteNumberSprite, Math.abs(difference), this.equipRects[0][2], this.equipRects[0][3], this.directions[0], 20);
                } else {
                    this.minusSprite.setPosition(this.equipRects[0][0], this.equipRects[0][1]);
                    this.minusSprite.paint(this.graphics);
                    this.drawNumber(this.graphics, this.redNumberSprite, Math.abs(difference), this.equipRects[0][2], this.equipRects[0][3], this.directions[0], 20);
                }

                difference = compareStat((Equipment) this.nameEntries.elementAt(this.listCursor), (Equipment) this.candidateItems.elementAt(this.entryIndex), 1);
                if (difference > 0) {
                    this.plusSprite.setPosition(this.equipRects[1][0], this.equipRects[1][1]);
                    this.plusSprite.paint(this.graphics);
                    this.drawNumber(this.graphics, this.blueNumberSprite, Math.abs(difference), this.equipRects[1][2], this.equipRects[1][3], this.directions[0], 20);
                } else if (difference == 0) {
                    this.drawNumber(this.graphics, this.whiteNumberSprite, Math.abs(difference), this.equipRects[1][2], this.equipRects[1][3], this.directions[0], 20);
                } else {
                    this.minusSprite.setPosition(this.equipRects[1][0], this.equipRects[1][1]);
                    this.minusSprite.paint(this.graphics);
                    this.drawNumber(this.graphics, this.redNumberSprite, Math.abs(difference), this.equipRects[1][2], this.equipRects[1][3], this.directions[0], 20);
                }

                this.drawTextList(this.graphics, this.candidateItems, 1, this.entryIndex, this.entryPage, this.entriesPerPage, this.entryPageCount, this.buttonRects[1][0] + 8, this.buttonRects[1][1] + 4, fontHeight, true);
                // Same arrow rules as the inventory, at fixed spots inside the popup.
                if (this.entryPageCount > 1) {
                    boolean down = false;
                    boolean up = false;
                    if (this.entryPage == 0) {
                        down = true;
                    } else if (this.entryPage == this.entryPageCount - 1) {
                        up = true;
                    } else {
                        down = true;
                        up = true;
                    }

                    if (down) {
                        this.upDownSprite.setFrame(1);
                        if (!this.downBlink) {
                            this.upDownSprite.setPosition(154 + offsetX, 174 + offsetY);
                            ++this.animTimer;
                            if (this.animTimer > tabCount) {
                                this.downBlink = true;
                                this.animTimer = 0;
                            }
                        } else {
                            this.upDownSprite.setPosition(154 + offsetX, 176 + offsetY);
                            ++this.animTimer;
                            if (this.animTimer > tabCount) {
                                this.downBlink = false;
                                this.animTimer = 0;
                            }
                        }

                        this.upDownSprite.paint(this.graphics);
                    }

                    if (up) {
                        this.upDownSprite.setFrame(0);
                        if (!this.upBlink) {
                            this.upDownSprite.setPosition(154 + offsetX, 114 + offsetY);
                            ++this.animTimer;
                            if (this.animTimer > tabCount) {
                                this.upBlink = true;
                                this.animTimer = 0;
                            }
                        } else {
                            this.upDownSprite.setPosition(154 + offsetX, 116 + offsetY);
                            ++this.animTimer;
                            if (this.animTimer > tabCount) {
                                this.upBlink = false;
                                this.animTimer = 0;
                            }
                        }

                        this.upDownSprite.paint(this.graphics);
                    }
                }
            }
        }

        this.cursorSprite.paint(this.graphics);
    }

    /**
     * Draws the options view chosen by infoPage: page 0 the labels, the music setting text and a
     * volume bar, the other pages scrolled text with up and down cues.
     */
    private void drawInfoPage() {
        int startX;
        int startY;
        if (this.infoPage == 0) {
            // Highlight and pointer share the row infoCursor * fontHeight below infoRects[6..7].
            this.graphics.drawRGB(this.listBuffer, 0, this.listBufWidth, this.infoRects[6], this.infoRects[7] + this.infoCursor * fontHeight, this.listBufWidth, this.listBufHeight, true);
            this.cursorSprite.setPosition(this.infoRects[6], this.infoRects[7] + this.infoCursor * fontHeight);
            this.cursorSprite.paint(this.graphics);
            this.graphics.setColor(0);

            // Labels are drawn one fontHeight apart from infoRects[0..1], the same spacing as the
            // highlight rows.
            for (int i = 0; i < labels.length; ++i) {
                this.graphics.drawString(labels[i], this.infoRects[0], this.infoRects[1] + i * fontHeight, 20);
            }

            // Shows one of two label texts depending on TitleScreen.musicEnabled.
            this.graphics.drawString(TitleScreen.musicEnabled ? Labels.getFirstChar72() : Labels.getSecondChar72(), this.infoRects[2], this.infoRects[3], 20);
            this.graphics.setColor(4733454);
            this.graphics.drawRect(this.infoRects[20], this.infoRects[21], 50, 7);
            this.graphics.setColor(5639951);
            this.graphics.fillRect(this.infoRects[20], this.infoRects[21], 50, 7);
            this.graphics.setColor(15256174);
            // Volume 0..100 from OptionMenu scales to the 50-pixel bar: 60 gives 30 pixels over a
            // full-width fill in another colour.
            this.graphics.fillRect(this.infoRects[20], this.infoRects[21], OptionMenu.getVolume() * 50 / 100, 7);
        } else if (this.infoPage == 1) {
            this.graphics.setColor(0);
            startX = this.infoRects[10];
            startY = this.infoRects[11];
            // Wrap width is the width of a fixed nine-character string in the current font, so
            // lines break by pixels rather than by count.
            int maxWidth = this.graphics.getFont().stringWidth("\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a");

            for (int i = this.infoScroll; i < this.visibleLines && i < hints.length; ++i) {
                char c;
                for (int j = 0; j < hints[i].length(); ++j) {
                    c = hints[i + this.infoScroll].charAt(j);
                    if ((startX + this.graphics.getFont().charWidth(c)) > (this.infoRects[10] + maxWidth)) {
                        startX = this.infoRects[10];
                        startY += this.graphics.getFont().getHeight();
                    }
                    this.graphics.drawChar(c, startX, startY, 0);
                    startX += this.graphics.getFont().charWidth(c);
                }
            }

            if (this.infoScroll > 0) {
                this.upDownSprite.setFrame(0);
                this.upDownSprite.setPosition(this.infoRects[16], this.infoRects[17]);
                this.upDownSprite.paint(this.graphics);
            }

            if (this.infoScroll < this.infoMaxScroll) {
                this.upDownSprite.setFrame(1);
                this.upDownSprite.setPosition(this.infoRects[18], this.infoRects[19]);
                this.upDownSprite.paint(this.graphics);
            }
        } else if (this.infoPage == 2) {
            this.graphics.setColor(0);

            for (int i = 0; i < this.visibleLines; ++i) {
                // Draws visibleLines names from infoScroll on, centred on infoRects[12] by anchor
                // 17.
                this.graphics.drawString(names[i + this.infoScroll], this.infoRects[12], this.infoRects[13] + i * fontHeight, 17);
            }

            if (this.infoScroll > 0) {
                this.upDownSprite.setFrame(0);
                this.upDownSprite.setPosition(this.infoRects[16], this.infoRects[17]);
                this.upDownSprite.paint(this.graphics);
            }

            if (this.infoScroll < this.infoMaxScroll) {
                this.upDownSprite.setFrame(1);
                this.upDownSprite.setPosition(this.infoRects[18], this.infoRects[19]);
                this.upDownSprite.paint(this.graphics);
            }
        } else if (this.infoPage == 3) {
            this.graphics.setColor(0);

            // Draws up to visibleLines descriptions starting at infoScroll and stops at the end of
            // the array.
            for (int i = this.infoScroll; i < this.infoScroll + this.visibleLines && i != descriptions.length; ++i) {
                this.graphics.drawString(descriptions[i], offsetX + 10, offsetY + 10 + (i - this.infoScroll) * fontHeight, 0);
            }

            // Cues sit against the right edge, 200 pixels from offsetX: the part at x 11 near the
            // bottom while more text follows, the part at x 0 near the top once scrolled.
            startX = offsetX + 200 - scrollImage.getWidth();
            if (this.infoScroll < this.infoMaxScroll) {
                startY = offsetY + 220 - scrollImage.getHeight() - 5;
                TitleScreen.drawClippedImage(this.graphics, scrollImage, 11, 0, 11, scrollImage.getHeight(), startX, startY);
            }

            if (this.infoScroll > 0) {
                TitleScreen.drawClippedImage(this.graphics, scrollImage, 0, 0, 11, scrollImage.getHeight(), startX, offsetY + 5);
            }
        }

    }

    /**
     * Target list for skills and items: a header with the chosen entry's name and a prompt, then
     * every party row 8 pixels lower than on the main page, highlighted for the target or for all.
     */
    private void drawRoleList() {
        TitleScreen.fillBrownRect(this.headerRect[0], this.headerRect[1], this.headerRect[2], this.headerRect[3], this.graphics);
        int idx = 6 + offsetX;
        int posY = 4 + offsetY;
        this.graphics.setColor(frameColor);
        if (this.menuState == 3) {
            this.graphics.drawString(this.selectedItem.name, idx, posY, 20);
            // The prompt starts after the name, whose width is estimated at charWidth per
            // character rather than measured.
            idx += this.selectedItem.name.length() * this.charWidth;
        } else if (this.menuState == 2) {
            this.graphics.drawString(this.selectedSkill.name, idx, posY, 20);
            idx += this.selectedSkill.name.length() * this.charWidth;
        }

        this.graphics.setColor(0);
        this.graphics.drawString(Labels.getText53(), idx, posY, 20);

        for (int i = 0; i < this.roles.length; ++i) {
            int y = roleRowSpacing * i;
            // Items with minLevel 2 or 4, and skills with type 2 or 4, affect every role, so
            // every row is highlighted.
            if (this.menuState == 3 && (this.selectedItem.minLevel == 2 || this.selectedItem.minLevel == 4) || this.menuState == 2 && (this.selectedSkill.type == 2 || this.selectedSkill.type == 4)) {
                this.drawRoleRow(i, i, y + 8, 0, 0, 0, 0, true);
            } else {
                this.drawRoleRow(i, this.targetRole, y + 8, 0, 0, 0, 0, true);
            }
        }

    }

    /**
     * Rebuilds nameEntries for one role; with no roles it leaves nameEntries as it was.
     */
    private void loadEquipped(int roleIdx) {
        if (this.roleCount > 0) {
            Role role = this.roles[roleIdx];
            int[] equips = role.equipIds;
            this.nameEntries.removeAllElements();
            Equipment mapInfo;

            // One entry per slot, with null for a slot id of 0, so entry i always belongs to slot
            // i. The drawing code skips null entries. equipIds needs at least equipSlotCount ids.
            for (int i = 0; i < equipSlotCount; ++i) {
                mapInfo = null;
                if (equips[i] != 0) {
                    mapInfo = RPGMIDlet.instance.pack.getInfo(equips[i]);
                }

                this.nameEntries.addElement(mapInfo);
            }

        }
    }

    /**
     * Lists the equipment in the pack that fits slotLevel for the role, led by an unequip entry
     * when the slot is filled. A failure is printed and leaves the list as far as it was built.
     */
    private void loadEquipCandidates(int roleIdx, int slotLevel) {
        try {
            if (this.roleCount > 0) {
                Role role = this.roles[roleIdx];
                this.candidateItems.removeAllElements();

                // The unequip entry is a new Equipment built from two label texts, so when present
                // it is always at index 0.
                if (role.getEquip(slotLevel) != null) {
                    this.candidateItems.addElement(new Equipment(Labels.getText54(), Labels.getUnequipText()));
                }

                int size = RPGMIDlet.instance.pack.itemEntries.size();

                for (int i = 0; i < size; ++i) {
                    int[] entry = (int[]) RPGMIDlet.instance.pack.itemEntries.elementAt(i);
                    Equipment item = RPGMIDlet.instance.pack.getInfo(entry[0]);
                    // A candidate must have slot equal to the slot index and list the role's
                    // roleId among its roleIds. It is added once per matching id, and once per
                    // inventory entry whatever the count.
                    if (item != null && item.slot == slotLevel) {
                        int[] roleIds = item.roleIds;
                        if (roleIds != null) {
                            for (int j = 0; j < roleIds.length; ++j) {
                                if (roleIds[j] == role.roleId) {
                                    this.candidateItems.addElement(item);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the parallel inventoryItems and inventoryCounts from the pack. t 0 lists goods then
     * equipment, t 1 equipment then goods; ids the pack cannot resolve are skipped in both lists
     * together so indexes stay aligned.
     */
    private void loadInventory(int t) {
        this.inventoryItems.removeAllElements();
        this.inventoryCounts.removeAllElements();
        Goods item;
        Equipment mapItem;
        int[] entry;
        int count;

        switch (t) {
            case 0:
                count = this.inventory.goodsEntries.size();

                for (int i = 0; i < count; ++i) {
                    entry = (int[]) this.inventory.goodsEntries.elementAt(i);
                    item = RPGMIDlet.instance.pack.getGoods(entry[0]);
                    if (item != null) {
                        this.inventoryItems.addElement(item);
                        // Counts are stored as strings for drawTextList's mode 0.
                        this.inventoryCounts.addElement(Integer.toString(entry[1]));
                    }
                }

                count = this.inventory.itemEntries.size();

                for (int i = 0; i < count; ++i) {
                    entry = (int[]) this.inventory.itemEntries.elementAt(i);
                    mapItem = RPGMIDlet.instance.pack.getInfo(entry[0]);
                    if (mapItem != null) {
                        this.inventoryItems.addElement(mapItem);
                        this.inventoryCounts.addElement(Integer.toString(entry[1]));
                    }
                }

                break;
            case 1:
                count = this.inventory.itemEntries.size();

                for (int i = 0; i < count; ++i) {
                    entry = (int[]) this.inventory.itemEntries.elementAt(i);
                    mapItem = RPGMIDlet.instance.pack.getInfo(entry[0]);
                    if (mapItem != null) {
                        this.inventoryItems.addElement(mapItem);
                        this.inventoryCounts.addElement(Integer.toString(entry[1]));
                    }
                }

                count = this.inventory.goodsEntries.size();

                for (int i = 0; i < count; ++i) {
                    entry = (int[]) this.inventory.goodsEntries.elementAt(i);
                    item = RPGMIDlet.instance.pack.getGoods(entry[0]);
                    if (item != null) {
                        this.inventoryItems.addElement(item);
                        this.inventoryCounts.addElement(Integer.toString(entry[1]));
                    }
                }
        }

        // Paging rounds up: 13 items at 6 per page give 3 pages. When the list is empty the cursor
        // and page fields keep their old values, and the inventory code tests the list size before
        // using them.
        if (this.inventoryItems.size() > 0) {
            this.inventoryCursor = 0;
            this.inventoryMax = this.inventoryItems.size() - 1;
            this.inventoryPage = 0;
            this.inventoryPageCount = this.inventoryItems.size() / this.itemsPerPage;
            if (this.inventoryItems.size() % this.itemsPerPage > 0) {
                ++this.inventoryPageCount;
            }
        }

    }

    /**
     * Builds Skill objects from the role's skill ids, which are stored as strings. With filter set
     * only scope 0 or 2 is kept, as on the casting grid; page 1's list shows every skill.
     */
    private void loadSkills(int roleIdx, int pageSize, boolean filter) {
        if (this.roleCount > 0) {
            Role role = this.roles[roleIdx];
            this.skillEntries.removeAllElements();
            int size = role.getSkillIds().size();
            Skill skill;

            for (int i = 0; i < size; ++i) {
                skill = new Skill(Integer.parseInt((String) role.getSkillIds().elementAt(i)));
                if (!filter || skill.scope == 0 || skill.scope == 2) {
                    this.skillEntries.addElement(skill);
                }
            }

            this.skillCount = this.skillEntries.size();
            // The page count rounds up and is at least 1: 14 skills at 11 per page give 2, no
            // skills give 1.
            this.skillPageCount = this.skillEntries.size() > 0 ? this.skillEntries.size() / pageSize : 1;
            if (this.skillEntries.size() % pageSize != 0) {
                ++this.skillPageCount;
            }

            this.skillScroll = 0;
            this.skillCursor = 0;
        }
    }

    /**
     * Returns width * height pixels, each set to colour, for the drawRGB highlights.
     */
    private static int[] createFilledArray(int width, int height, int colour) {
        int[] array = new int[width * height];

        for (int i = 0; i < array.length; ++i) {
            array[i] = colour;
        }

        return array;
    }

    /**
     * Main loop. An exception in input or drawing is printed and the loop goes on, so one failing
     * frame does not close the menu. The canvas is refreshed and the thread sleeps timeStep
     * between frames; anything a handler does, such as showMessage, runs inside a frame.
     */
    public final void runLoop() {
        while (!this.finished) {
            try {
                this.handleInput();
                this.drawMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.gameCanvas.refresh();

            try {
                Thread.sleep(timeStep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Acts on the entry under the cursor. For goods, useItem runs any script first; goods with
     * maxLevel 1 then stop, and minLevel 1 to 4 opens target choice. Equipment only raises the
     * pendingMessage popup.
     */
    private void selectInventoryItem() {
        if (this.inventoryItems.size() > 0) {
            Object selected = this.inventoryItems.elementAt(this.inventoryCursor);
            if (selected instanceof Goods) {
                this.selectedItem = (Goods) selected;
                this.useItem(this.selectedItem);
                if (this.selectedItem.maxLevel == 1) {
                    return;
                }

                if (this.selectedItem.minLevel >= 1 && this.selectedItem.minLevel <= 4) {
                    this.itemState = 1;
                    this.targetRole = 0;
                    return;
                }
            } else if (selected instanceof Equipment) {
                this.pendingMessage = true;
            }
        }

    }

    private void useItem(Goods item) {
        // A non-zero scriptId names a script. The item is consumed and the menu closed only when that
        // script loads.
        if (item.scriptId != 0) {
            this.encounter = StageMap.loadScript(item.scriptId);
            if (this.encounter != null) {
                this.inventory.removeItem(item.id, 1);
                this.closeMenu();
            }
        }

    }

    private void selectSkill() {
        if (this.skillEntries.size() > 0) {
            Role role = this.roles[this.selectedRole];
            this.selectedSkill = (Skill) this.skillEntries.elementAt(this.skillCursor);
            // Target selection opens only when the caster's current MP, held in maxMp, covers the
            // cost and type is 1..4. So confirming in skill state 2 always has one of those
            // types.
            if (role.maxMp >= this.selectedSkill.mpCost && this.selectedSkill.type >= 1 && this.selectedSkill.type <= 4) {
                this.skillState = 2;
                this.targetRole = 0;
            } else {
                // A skill that cannot be cast sets pendingMessage and the grid stays open.
                this.pendingMessage = true;
            }
        }

    }

    /**
     * Returns loadSprite unchanged when it is already set, so repeated calls reuse sprites.
     * Otherwise loads /images/ + subDir + file, such as /images/system/info_cmd_bg.png; both frame
     * sizes must be at least 1 for a framed sprite, else the whole image is one frame. On failure
     * the names are printed and null is returned.
     */
    private static Sprite createSprite(Sprite loadSprite, String subDir, String file, int fWidth, int fHeight) {
        if (loadSprite != null) {
            return loadSprite;
        } else {
            Sprite newSprite = null;

            try {
                if (fWidth >= 1 && fHeight >= 1) {
                    newSprite = new Sprite(Image.createImage((new StringBuffer()).append("/images/").append(subDir).append(file).toString()), fWidth, fHeight);
                } else {
                    newSprite = new Sprite(Image.createImage((new StringBuffer()).append("/images/").append(subDir).append(file).toString()));
                }

                return newSprite;
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("path = ").append(subDir).append(" err!!").toString());
                System.err.println((new StringBuffer()).append("image's name = ").append(file).append(" err!!").toString());
                e.printStackTrace();
                return newSprite;
            }
        }
    }

    /**
     * Paints currentVal * totalWidth / maxVal pixel columns, one sprite step each: 30 of 120 over
     * 40 gives 10 columns, frame 0 at the first, 2 at the last, 1 between. A zero value draws
     * nothing, and a single column shows only frame 0.
     */
    private static void drawBar(Graphics g2d, Sprite barSprite, int currentVal, int maxVal, int xCor, int yCor, int totalWidth) {
        int lineLong = currentVal * totalWidth / maxVal;
        if (currentVal != 0) {
            for (int x = xCor; x < lineLong + xCor; ++x) {
                if (x == xCor) {
                    barSprite.setFrame(0);
                } else if (x == lineLong + xCor - 1) {
                    barSprite.setFrame(2);
                } else {
                    barSprite.setFrame(1);
                }

                barSprite.setPosition(x, yCor);
                barSprite.paint(g2d);
            }
        }

    }

    private static int compareStat(Equipment oldItem, Equipment newItem, int useNumber) {
        int result;
        if (useNumber == 0) {
            // Difference the candidate would make to the stat compared: strength for useNumber 0,
            // magicAttack otherwise. An empty slot counts as 0 and a missing candidate gives 0.
            // Example: old 5, new 8 gives +3, drawn in blue after a plus sign.
            result = newItem == null ? 0 : newItem.strength - (oldItem == null ? 0 : oldItem.strength);
        } else {
            result = newItem == null ? 0 : newItem.magicAttack - (oldItem == null ? 0 : oldItem.magicAttack);
        }

        return result;
    }

    /**
     * The last page holds the remainder: 13 items at 6 per page give 1 icon on page 2. On the item
     * page the frame comes from Goods.type or Equipment.slot, on skill pages from iconFrame, and
     * elsewhere frame 0 is used.
     */
    private void drawIconGrid(Graphics g, Vector items, Sprite iconSprite, int pageIdx, int pageSize, int totalPages, int cols, int startX, int startY, int pageWidth, int pageHeight) {
        if (items.size() > 0) {
            int count;
            if (pageIdx == totalPages - 1) {
                if (items.size() % pageSize != 0) {
                    count = items.size() % pageSize;
                } else {
                    count = pageSize;
                }
            } else {
                count = pageSize;
            }

            // Position inside the page is column i % cols and row i / cols; the inventory passes
            // one column and a width of 0, so its icons stack vertically.
            for (int i = 0; i < count; ++i) {
                int idx = pageIdx * pageSize + i;
                int column = i % cols;
                int row = i / cols;
                int frameIndex = 0;
                Object entry;
                if (this.menuState == 3) {
                    if ((entry = items.elementAt(idx)) instanceof Goods) {
                        frameIndex = ((Goods) entry).type;
                    } else if (entry instanceof Equipment) {
                        frameIndex = ((Equipment) entry).slot;
                    }
                } else if (this.menuState == 2 || this.menuState == 1) {
                    frameIndex = ((Skill) items.elementAt(idx)).iconFrame;
                }

                iconSprite.setFrame(frameIndex);
                iconSprite.setPosition(startX + column * pageWidth, startY + row * pageHeight);
                iconSprite.paint(g);
            }

        }
    }

    /**
     * Draws the entries of one page. Mode 0 draws strings centred on startX, coloured by
     * selectedIdx; mode 1 draws Equipment names, scrolls the selected entry's description, and
     * with dimUnequippable draws entries above the role's level in a fixed colour.
     */
    private void drawTextList(Graphics g, Vector items, int mode, int selectedIdx, int pageIdx, int pageSize, int totalPages, int startX, int startY, int step, boolean dimUnequippable) {
        if (items.size() > 0) {
            int count;
            if (pageIdx == totalPages - 1) {
                if (items.size() % pageSize != 0) {
                    count = items.size() % pageSize;
                } else {
                    count = pageSize;
                }
            } else {
                count = pageSize;
            }

            int length;
            Equipment item;
            if (mode == 0) {
                for (int i = 0; i < count; ++i) {
                    int index;
                    if ((index = pageIdx * pageSize + i) == selectedIdx) {
                        g.setColor(frameColor);
                    } else {
                        g.setColor(lightColor);
                    }

                    // Anchor 17 is TOP | HCENTER, so each string is centred on startX.
                    g.drawString((String) items.elementAt(index), startX, startY + i * step, 17);
                }
            } else if (mode == 1) {
                for (int j = 0; j < count; ++j) {
                    int index;
                    if ((index = pageIdx * pageSize + j) == selectedIdx) {
                        g.setColor(shopColor);
                        item = (Equipment) items.elementAt(index);
                        length = item.description.length();
                        // Marquee for the selected description, shared with the other drawers; a
                        // new selection restarts position and shift at 0. With maxChars 13 and a
                        // 20-character text, 13 characters show for 2 s, then every 300 ms
                        // textScrollPos advances one, showing fewer characters from position 8;
                        // from 20 to 22 nothing shows, at 23 it resets to 0 with textScrollSub 12,
                        // and the text slides back in from the right one character width per step.
                        if (this.lastTextIndex != selectedIdx) {
                            this.lastTextIndex = selectedIdx;
                            this.textScrollPos = 0;
                            this.textScrollSub = 0;
                        }

                        length = item.description.length();
                        g.setColor(shopColor);
                        if (length <= this.maxChars) {
                            g.drawString(item.description, iconX, iconY, 20);
                        } else if (length - this.textScrollPos >= this.maxChars) {
                            g.drawSubstring(item.description, this.textScrollPos, this.maxChars - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                        } else if (this.textScrollPos < length) {
                            g.drawSubstring(item.description, this.textScrollPos, length - this.textScrollPos - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                        }

                        this.currentTime = System.currentTimeMillis();
                        // The interval is 300 ms, or 2000 ms while the text rests at its start
                        // with no shift.
                        if (this.currentTime - this.lastScrollTime > (long) (300 + (this.textScrollPos == 0 ? (this.textScrollSub == 0 ? 1700 : 0) : 0))) {
                            this.lastScrollTime = this.currentTime;
                            --this.textScrollSub;
                            if (this.textScrollSub < 0) {
                                this.textScrollSub = 0;
                                ++this.textScrollPos;
                            }

                            if (this.textScrollPos >= length + 3) {
                                this.textScrollPos = 0;
                                this.textScrollSub = this.maxChars - 1;
                            }
                        }

                        g.setColor(frameColor);
                    } else {
                        g.setColor(lightColor);
                    }

                    // Candidates whose requiredLevel is above the role's level are drawn in a fixed
                    // colour. This is the same test that blocks equipping them.
                    if (dimUnequippable && this.roles[this.selectedRole].level < ((Equipment) items.elementAt(index)).requiredLevel) {
                        g.setColor(9830420);
                    }

                    g.drawString(((Equipment) items.elementAt(index)).name, startX, startY + j * step, 20);
                }
            }

        }
    }

    /**
     * Inventory names for one page, Goods and Equipment coloured differently, with the selected
     * entry's description scrolled as in drawTextList.
     */
    private void drawItemList(Graphics g, Vector items, int selectedIdx, int pageIdx, int pageSize, int totalPages, int startX, int startY, int step) {
        if (items.size() > 0) {
            int count;
            if (pageIdx == totalPages - 1) {
                if (items.size() % pageSize != 0) {
                    count = items.size() % pageSize;
                } else {
                    count = pageSize;
                }
            } else {
                count = pageSize;
            }

            Goods item;
            Equipment mapItem;

            for (int j = 0; j < count; ++j) {
                int index = pageIdx * pageSize + j;
                Object entry = items.elementAt(index);
                if (entry instanceof Goods) {
                    item = (Goods) entry;
                    if (index == selectedIdx) {
                        if (this.lastTextIndex != selectedIdx) {
                            this.lastTextIndex = selectedIdx;
                            this.textScrollPos = 0;
                            this.textScrollSub = 0;
                        }

                        int length = item.description.length();
                        g.setColor(shopColor);
                        if (length <= this.maxChars) {
                            g.drawString(item.description, iconX, iconY, 20);
                        } else {
                            // Long goods descriptions are clipped to the 200x220 panel while
                            // drawn, then the clip goes back to the full screen.
                            g.setClip(offsetX, offsetY, 200, 220);
                            if (length - this.textScrollPos >= this.maxChars) {
                                g.drawSubstring(item.description, this.textScrollPos, this.maxChars - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                            } else if (this.textScrollPos < length) {
                                g.drawSubstring(item.description, this.textScrollPos, length - this.textScrollPos - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                            }

                            g.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                        }

                        this.currentTime = System.currentTimeMillis();
                        if (this.currentTime - this.lastScrollTime > (long) (300 + (this.textScrollPos == 0 ? (this.textScrollSub == 0 ? 1700 : 0) : 0))) {
                            this.lastScrollTime = this.currentTime;
                            --this.textScrollSub;
                            if (this.textScrollSub < 0) {
                                this.textScrollSub = 0;
                                ++this.textScrollPos;
                            }

                            if (this.textScrollPos >= length + 3) {
                                this.textScrollPos = 0;
                                this.textScrollSub = this.maxChars - 1;
                            }
                        }

                        // Goods with maxLevel 1 take shadowColor when selected and grayColor
                        // otherwise, as every equipment entry does; hidden goods take
                        // highlightColor when not selected.
                        g.setColor(item.maxLevel == 1 ? shadowColor : frameColor);
                    } else {
                        g.setColor(item.hidden ? highlightColor : (item.maxLevel == 1 ? grayColor : lightColor));
                    }

                    g.drawString(item.name, startX, startY + j * step, 20);
                } else if (entry instanceof Equipment) {
                    mapItem = (Equipment) entry;
                    if (index == selectedIdx) {
                        if (this.lastTextIndex != selectedIdx) {
                            this.lastTextIndex = selectedIdx;
                            this.textScrollPos = 0;
                            this.textScrollSub = 0;
                        }

                        int length = mapItem.description.length();
                        g.setColor(shopColor);
                        if (length <= this.maxChars) {
                            g.drawString(mapItem.description, iconX, iconY, 20);
                        } else if (length - this.textScrollPos >= this.maxChars) {
                            g.drawSubstring(mapItem.description, this.textScrollPos, this.maxChars - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                        } else if (this.textScrollPos < length) {
                            g.drawSubstring(mapItem.description, this.textScrollPos, length - this.textScrollPos - this.textScrollSub, iconX + this.textScrollSub * this.charWidth, iconY, 20);
                        }

                        this.currentTime = System.currentTimeMillis();
                        if (this.currentTime - this.lastScrollTime > (long) (300 + (this.textScrollPos == 0 ? (this.textScrollSub == 0 ? 1700 : 0) : 0))) {
                            this.lastScrollTime = this.currentTime;
                            --this.textScrollSub;
                            if (this.textScrollSub < 0) {
                                this.textScrollSub = 0;
                                ++this.textScrollPos;
                            }

                            if (this.textScrollPos >= length + 3) {
                                this.textScrollPos = 0;
                                this.textScrollSub = this.maxChars - 1;
                            }
                        }

                        g.setColor(shadowColor);
                    } else {
                        g.setColor(grayColor);
                    }

                    g.drawString(mapItem.name, startX, startY + j * step, 20);
                }
            }

        }
    }

    /**
     * Names of one page in cols columns, in one fixed colour unless selected; the selected one is
     * drawn in frameColor and scrolls its description at iconRects[8..9] as in drawTextList.
     */
    private void drawSkillGrid(Graphics g, Vector items, int selectedIdx, int pageIdx, int pageSize, int totalPages, int cols, int startX, int startY, int pageWidth, int pageHeight) {
        if (items.size() > 0) {
            int count;
            if (pageIdx == totalPages - 1) {
                if (items.size() % pageSize != 0) {
                    count = items.size() % pageSize;
                } else {
                    count = pageSize;
                }
            } else {
                count = pageSize;
            }

            for (int i = 0; i < count; ++i) {
                int index = pageIdx * pageSize + i;
                int column = i % cols;
                int row = i / cols;
                Skill skill = (Skill) items.elementAt(index);
                g.setColor(16777215);
                if (selectedIdx == index) {
                    if (this.lastTextIndex != selectedIdx) {
                        this.lastTextIndex = selectedIdx;
                        this.textScrollPos = 0;
                        this.textScrollSub = 0;
                    }

                    g.setColor(shopColor);

                    int length;
                    if ((length = skill.description.length()) <= this.maxChars) {
                        g.drawString(skill.description, this.iconRects[8], this.iconRects[9], 20);
                    } else if (length - this.textScrollPos >= this.maxChars) {
                        g.drawSubstring(skill.description, this.textScrollPos, this.maxChars - this.textScrollSub, this.iconRects[8] + this.textScrollSub * this.charWidth, this.iconRects[9], 20);
                    } else if (this.textScrollPos < length) {
                        g.drawSubstring(skill.description, this.textScrollPos, length - this.textScrollPos - this.textScrollSub, this.iconRects[8] + this.textScrollSub * this.charWidth, this.iconRects[9], 20);
                    }

                    this.currentTime = System.currentTimeMillis();
                    if (this.currentTime - this.lastScrollTime > (long) (300 + (this.textScrollPos == 0 ? (this.textScrollSub == 0 ? 1700 : 0) : 0))) {
                        this.lastScrollTime = this.currentTime;
                        --this.textScrollSub;
                        if (this.textScrollSub < 0) {
                            this.textScrollSub = 0;
                            ++this.textScrollPos;
                        }

                        if (this.textScrollPos >= length + 3) {
                            this.textScrollPos = 0;
                            this.textScrollSub = this.maxChars - 1;
                        }
                    }

                    g.setColor(frameColor);
                }

                g.drawString(skill.name, startX + column * pageWidth, startY + row * pageHeight, 20);
            }

        }
    }

    /**
     * Shows a message box and redraws it every 33 ms until a key is pressed.
     * The text is split into chunks of charsPerLine characters inside the
     * popup area at buttonRects[0].
     *
     * @param message  the text to display
     * @param charsPerLine  number of characters per rendered line
     */
    private void showMessage(String message, int charsPerLine) {
        // Drain pending key events before showing the popup
        while (this.gameCanvas.pollKey() != 0) {
        }

        // Rows hold charsPerLine characters each, one fontHeight apart from (40, 95) past the
        // panel origin; a 16-character message at 4 per line gives rows starting at characters 0,
        // 4, 8 and 12.
        int lineCount = message.length() / charsPerLine;
        int textX = 40 + offsetX;
        int textY = 95 + offsetY;
        int lineSpacing = fontHeight;

        do {
            // Popup background: the sprite if available, else a drawn frame
            if (this.subSprite != null) {
                this.subSprite.setPosition(this.buttonRects[0][0], this.buttonRects[0][1]);
                this.subSprite.paint(this.graphics);
            } else {
                TitleScreen.drawFramedRect(this.buttonRects[0][0], this.buttonRects[0][1], 102, 83, this.graphics);
            }

            this.graphics.setColor(16777215);

            for (int row = 0; row < lineCount; ++row) {
                if (row == lineCount - 1 && message.length() % 8 != 0) {
                    this.graphics.drawSubstring(message, row * charsPerLine, lineCount % charsPerLine, textX, textY + lineSpacing * row, 20);
                }

                this.graphics.drawSubstring(message, row * charsPerLine, charsPerLine, textX, textY + lineSpacing * row, 20);
            }

            // Each pass paints only the popup over the current screen and then checks for a key;
            // runLoop is held until then, so nothing else updates.
            this.gameCanvas.refresh();
            if (this.gameCanvas.pollKey() != 0) {
                return;  // any keypress dismisses the message
            }

            try {
                Thread.sleep(33L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
    }

    /**
     * Paints number with one digit sprite per decimal digit. valign takes MIDP Graphics anchor
     * sums, such as 24 = TOP | RIGHT, 20 = TOP | LEFT and 3 = HCENTER | VCENTER; direction adds
     * extra pixels between digits. A negative number gets minusSprite just left of its first
     * digit.
     */
    private void drawNumber(Graphics g, Sprite numSprite, int number, int startX, int startY, int direction, int valign) {
        int x = startX;
        int y = startY;
        int i = 0;
        int j = Math.abs(number);
        boolean negative = false;
        if (number < 0) {
            negative = true;
            number *= -1;
        }

        // Counts the decimal digits of the absolute value; 0 counts as one digit.
        do {
            ++i;
        } while ((j /= 10) != 0);

        // Other anchor values leave the start point unchanged. Example: 305 with 7-pixel digits,
        // direction 1 and anchor 24 starts 3 * 8 = 24 pixels left of startX.
        switch (valign) {
            case 3:
                x = startX - i * (numSprite.getWidth() + direction) / 2;
                y = startY - numSprite.getHeight() / 2;
                break;
            case 6:
                x = startX;
                y = startY - numSprite.getHeight() / 2;
                break;
            case 10:
                x = startX - i * (numSprite.getWidth() + direction);
                y = startY - numSprite.getHeight() / 2;
                break;
            case 17:
                x = startX - i * (numSprite.getWidth() + direction) / 2;
                y = startY;
                break;
            case 20:
                x = startX;
                y = startY;
                break;
            case 24:
                x = startX - i * (numSprite.getWidth() + direction);
                y = startY;
                break;
            case 33:
                x = startX - i * (numSprite.getWidth() + direction) / 2;
                y = startY - numSprite.getHeight();
                break;
            case 36:
                x = startX;
                y = startY - numSprite.getHeight();
                break;
            case 40:
                x = startX - i * (numSprite.getWidth() + direction);
                y = startY - numSprite.getHeight();
        }

        // Digits go left to right; digit position d takes number / 10^(d - 1) % 10, so 305 gives
        // 3, 0 and 5 at x, x + 8 and x + 16.
        for (int digit = i; digit > 0; --digit) {
            int num;
            if (digit == 1) {
                num = number % 10;
            } else {
                int k = 1;

                for (j = digit; j > 1; --j) {
                    k *= 10;
                }

                num = number / k % 10;
            }

            numSprite.setFrame(num);
            numSprite.setPosition(x + (i - digit) * (numSprite.getWidth() + direction), y);
            numSprite.paint(g);
        }

        if (negative) {
            this.minusSprite.setPosition(x - this.minusSprite.getWidth(), y);
            this.minusSprite.paint(g);
        }

    }

    /**
     * Applies selectedSkill (actionType 2) or selectedItem (actionType 3) to target by changing
     * maxHp, and for items maxMp, capping them at calcAttack(0) and calcMaxMp().
     */
    private void applyAction(Role target, byte actionType) {
        int attack = 0;
        int defReduction = 0;
        int maxMp = target.maxMp;
        int damage;
        int totalDmg;
        switch (actionType) {
            case 2:
                if (this.selectedSkill.power > 0) {
                    attack = this.selectedSkill.power;
                    // Positive power is cut by the target's calcSpeed() taken as a percentage;
                    // negative power is applied in full.
                    defReduction = target.calcSpeed();
                } else if (this.selectedSkill.power < 0) {
                    attack = this.selectedSkill.power;
                    defReduction = 0;
                }

                int variance = this.selectedSkill.powerRange;
                int deviation;
                if (variance == 0) {
                    deviation = 0;
                } else {
                    // (nextInt() >>> 16) is 0..65535, so the deviation falls in
                    // -variance..variance; a range of 5 gives -5 to 5, applied as a percentage of
                    // attack.
                    deviation = (random.nextInt() >>> 16) % (variance * 2 + 1) - variance;
                }

                // Worked example: power 50 and deviation -4 give 50 - 2 = 48. With calcSpeed()
                // 25 the target loses 48 * 75 / 100 = 36. A negative power is not reduced and
                // raises maxHp instead.
                damage = attack + attack * deviation / 100;
                totalDmg = damage * (100 - defReduction) / 100;
                target.maxHp -= totalDmg;
                // A negative result raises maxHp, and the cap keeps it at calcAttack(0).
                if (target.maxHp > target.calcAttack(0)) {
                    target.maxHp = target.calcAttack(0);
                }
                break;
            case 3:
                // A positive hpBonus heals by that amount. A negative one damages by its size less
                // calcMagicAttack() * attackBonus / 20, then doubled: -10 with 40 and 2 gives 10 -
                // 4 = 6, so maxHp drops by 12. A zero hpBonus leaves HP as it is.
                if (this.selectedItem.hpBonus > 0) {
                    attack = -1 * this.selectedItem.hpBonus;
                } else if (this.selectedItem.hpBonus < 0) {
                    attack = -1 * this.selectedItem.hpBonus - target.calcMagicAttack() * this.selectedItem.attackBonus / 20;
                }

                // mpBonus raises maxMp up to calcMaxMp(); the new value is written after the HP
                // change.
                if (this.selectedItem.mpBonus != 0) {
                    maxMp = target.maxMp + this.selectedItem.mpBonus;
                    if (maxMp > target.calcMaxMp()) {
                        maxMp = target.calcMaxMp();
                    }
                }

                totalDmg = attack * 20 / 20 * (attack > 0 ? 2 : 1);
                int dispersal = (random.nextInt() >>> 16) % 1 - 0;
                totalDmg += totalDmg * dispersal / 100;
                target.maxHp -= totalDmg;
                if (target.maxHp > target.calcAttack(0)) {
                    target.maxHp = target.calcAttack(0);
                }

                target.maxMp = maxMp;
        }

    }

    /**
     * Equip an item from inventory onto a specific role's equipment slot.
     * If the slot already held an item, that old item is returned to inventory.
     * The new item is removed from inventory.
     *
     * @param targetRole  the role to equip
     * @param inventoryPack  the player's inventory (source and destination for items)
     * @param equipmentSlot  the equipment slot index (0-based)
     * @param newEquipId  ID of the item to equip from inventory
     */
    private static void equipItem(Role targetRole, ItemPack inventoryPack, int equipmentSlot, int newEquipId) {
        int[] currentEquips = targetRole.equipIds;
        if (currentEquips[equipmentSlot] != 0) {
            // Return the previously equipped item to inventory
            inventoryPack.addItem(currentEquips[equipmentSlot], 1);
        }

        // The old item goes back to the pack before the new one is removed, with the role's slot
        // updated between them; a slot id of 0 is empty and returns nothing.
        targetRole.setEquip(equipmentSlot, newEquipId);
        inventoryPack.removeItem(newEquipId, 1);
    }

    /**
     * Sets a role to level: reads that level's stat row for its roleId, fills level, maxExp and
     * the base stats, sets maxHp to calcAttack(0) right after baseHp and maxMp to calcMaxMp()
     * right after baseMp, then rebuilds the skill list from learnTable.
     */
    public static void loadRoleStats(int level, Role equipments) {
        int[] stats = StageLoader.create().readLevelStats(equipments.roleId, level);
        equipments.level = level;
        equipments.maxExp = stats[0];
        equipments.baseHp = stats[1];
        equipments.maxHp = equipments.calcAttack(0);
        equipments.baseMp = stats[2];
        equipments.maxMp = equipments.calcMaxMp();
        equipments.baseDefence = stats[3];
        equipments.baseMagicDefence = stats[4];
        equipments.baseAgility = stats[5];
        equipments.baseSpirit = stats[6];
        equipments.baseLuck = stats[7];
        equipments.baseSpeed = stats[8];
        equipments.baseAttack = stats[9];
        // Skills are rebuilt in table order: each row whose level is reached removes the skill in
        // column 2 when non-zero and adds the one in column 1, so a later row can replace a skill
        // an earlier row added.
        equipments.getSkillIds().removeAllElements();
        int[][] learnTable;
        if ((learnTable = equipments.learnTable) != null) {
            for (int i = 0; i < learnTable.length; ++i) {
                if (learnTable[i][0] <= equipments.level) {
                    if (learnTable[i][2] != 0) {
                        equipments.removeSkill(String.valueOf((new Skill(learnTable[i][2])).id));
                    }

                    equipments.addSkill(String.valueOf((new Skill(learnTable[i][1])).id));
                }
            }
        }

    }

    /**
     * Caps maxHp at calcAttack(0) and maxMp at calcMaxMp(); values below the caps stay as they
     * are.
     */
    private static void clampStats(Role expInfo) {
        if (expInfo.maxHp > expInfo.calcAttack(0)) {
            expInfo.maxHp = expInfo.calcAttack(0);
        }

        if (expInfo.maxMp > expInfo.calcMaxMp()) {
            expInfo.maxMp = expInfo.calcMaxMp();
        }

    }
}
