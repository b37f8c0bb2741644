/*
 * Runs one turn-based battle from loading to its end. A constructor picks a monster team, stores
 * the scene in current, and then run() drives everything on the calling thread. While phase is 0,
 * run() calls runInitStep once per frame to load the enemies, triggers, party and sprites; after
 * that it loops every 33 ms through render (or the defeat fade), onTick and handleInput until
 * endBattle sets battleEnded. Phase 1 is command input handled by handleKey, phase 2 plays a round
 * through the battleState machine in updateFight, phase 3 lists the victory rewards and phase 4
 * fades out after a defeat. Within a round, prepareEffects fills actionOrder, activeUnit,
 * actionKind and the per-target flag and number arrays, drawEffects shows them and applyEffects
 * commits them; rng and the layout values baseY, yOffset, frames, keys and offsets all come from
 * the Rng interface.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Rng to reach its shared members: rng for every random roll in this class, and the
 * layout arrays and offsets used when drawing.
 */
public final class BattleScene implements Rng
{
    /**
     * The battle being run. Both constructors set it before any loading, and the static
     * loadMonster opens resources through its class, so a scene must exist before monsters are
     * read.
     */
    public static BattleScene current;
    /**
     * Set only by endBattle; run's main loop exits once it is true.
     */
    public boolean battleEnded;
    /**
     * How the battle ended: won after a victory or an escape (the map goes on), survived after a
     * victory, an escape or a forced end by a battle event (a scripted battle plays its follow-up
     * list); both stay false after a defeat.
     */
    public boolean won;
    public boolean survived;
    /**
     * Set by EventCommand.markRedraw.
     */
    public boolean pendingRedraw;
    /**
     * Team ids to choose from; the constructors store the picked id itself, not its position, in
     * monsterTeamNo.
     */
    public int[] teamIds;
    /**
     * Per-team weights, parallel to teamIds and conditions, read only by pickTeamIndex.
     */
    public int[] weights;
    /**
     * Per-team index into the config flag table, or -1 for a team that is always eligible.
     */
    public int[] conditions;
    /**
     * Frames since the last handled key; handleInput ignores keys until this exceeds 3.
     */
    public int idleLoops = 0;
    /**
     * 0 loading, 1 command input, 2 round execution, 3 victory results, 4 defeat fade; written
     * only by setPhase.
     */
    public byte phase;
    /**
     * Open input menu: 0 the command ring, 1 target selection, 2 skill list, 3 item list.
     */
    public byte menuState;
    /**
     * Menu that key -7 returns to from target selection; every confirm copies menuState into it,
     * and a refused target sets it to 2 or 3 so the list reopens.
     */
    public byte returnMenuState;
    /**
     * Step of updateFight's per-action machine: 0 pick the actor, 1 pay the cost and roll, 2
     * animate and settle, 3 advance, 4 run triggers, 5 timed escape message.
     */
    public byte battleState;
    public Vector usableItems;
    public Vector itemCounts;
    public Vector skillList;
    public boolean triggersActive;
    /**
     * List that render draws: 2 skills, 3 items, 0 none; handleKey changes it together with
     * menuState.
     */
    public byte drawMode;
    public int playerCount;
    public int enemyCount;
    /**
     * Team id chosen by the constructor; loadEnemies and loadTriggers look it up in TeamCatalog.
     */
    public int monsterTeamNo;
    public Vector triggers;
    /**
     * Rolls hit, critical and damage for one attacker and target through attack, and applies a
     * skill or item through useSkill.
     */
    public Battle battleCalc;
    public Combatant[] players;
    public Combatant[] enemies;
    /**
     * Unit whose action updateFight is running, taken from actionOrder in battleState 0.
     */
    public Combatant activeUnit;
    public ItemPack inventory;
    public Sprite menuIconSprite;
    public Sprite cursorSprite;
    public Sprite backgroundSprite;
    public Sprite vbarSprite;
    public Sprite vbarMpSprite;
    public Sprite vbarHpSprite;
    /**
     * Horizontal bars sit under the party animations outside round execution; the vertical bars
     * belong to the bottom panel.
     */
    public Sprite hbarSprite;
    public Sprite hbarMpSprite;
    public Sprite hbarHpSprite;
    public Sprite numberSmallRed;
    public Sprite numberSmallWhite;
    public Sprite numberSmallBlue;
    public Sprite numberMediumWhite;
    public Sprite numberLargeWhite;
    public Sprite numberMediumGreen;
    public Sprite missSprite;
    public Sprite immuneSprite;
    public Sprite itemIconSprite;
    public Sprite skillIconSprite;
    public Sprite stateIconSprite;
    public Sprite infoUpDownSprite;
    /**
     * Set to 1 when an action starts. drawEffects plays the effect animation while it is positive,
     * updateFight starts the numbers on the tick it reaches 0, and after that it keeps counting
     * below zero.
     */
    public int effectTimer;
    /**
     * Selected command in the ring: 0 attack, 1 skill, 2 item, 3 escape, 4 auto battle. On confirm
     * the values 0–2 are copied straight into actionType.
     */
    public int commandIndex;
    public int activeIndex;
    /**
     * Index into players or into enemies; which array it means depends on actionKind.
     */
    public int target;
    /**
     * Target kind of the current skill or item: 1, 3 and 7 aim at one party member (7 at the
     * user), 2 and 4 at the whole party, 5 and 8 at one enemy, 6 at all enemies. The array is
     * fixed by the kind, not by who acts.
     */
    public int actionKind;
    /**
     * 0 when a party member acts and 1 for an enemy. drawEffects uses it to choose which side
     * fills the first block of the actor array.
     */
    public int actorSide;
    public String messageText;
    public boolean autoBattle;
    public boolean noEscape;
    public boolean escapeSucceeded;
    public boolean enemyEscaped;
    public boolean escapeAttempt;
    public long actionStartTime;
    public long currentTime;
    /**
     * Side that loses its turns this round: 2 the party after a failed escape, 1 the enemies, 0
     * neither.
     */
    public byte skipSide;
    /**
     * Block filled with one constant value, iconWidth by iconHeight, drawn behind the selected
     * list entry.
     */
    public int[] iconPixels;
    public int iconWidth = 73;
    public int iconHeight = 16;
    public int goodsIndex;
    public int goodsCount;
    public int goodsColumns;
    public int goodsPage;
    public int goodsPageCount;
    public int skillIndex;
    public int skillCount;
    public int skillColumns;
    public int skillPage;
    public int skillPageCount;
    public Goods activeItem;
    public Skill activeSkill;
    public int actionIndex;
    public int actionCount;
    /**
     * One row per unit: [0] side (0 party, 1 enemy), [1] index in that side's array, [2] speed
     * used for sorting.
     */
    public int[][] actionOrder;
    /**
     * Ticks left before the units flagged in defeatedFlags are hidden.
     */
    public int highlightTimer;
    public boolean highlightActive;
    /**
     * Per-enemy flags for units fading out after a defeat or an escape; drawEffects lowers their
     * tint alpha each frame while a flag is set.
     */
    public boolean[] defeatedFlags;
    /**
     * Hit result per target position, or in slot 0 for single-target actions; read by applyEffects
     * and drawEffects.
     */
    public boolean[] hitFlags;
    /**
     * Hit result per number slot; drawEffects shows digits when it is true and the miss sprite
     * when it is false.
     */
    public boolean[] attackedFlags;
    /**
     * Per-slot flag that shows the immune sprite while the numbers fade, copied from
     * Battle.resisted.
     */
    public boolean[] immuneFlags;
    public boolean criticalHit;
    public int[][] numberEffects;
    /**
     * Digits of each slot's number, least significant at index 1.
     */
    public int[][] digitEffects;
    /**
     * True while damage numbers animate, before the effects are applied.
     */
    public boolean numbersStarted;
    /**
     * True for the ticks after application while the numbers fade out and any immune labels show.
     */
    public boolean numbersFading;
    /**
     * Number of slots in numberEffects currently in use.
     */
    public int effectCount;
    /**
     * Completed rounds. 0 marks the opening pass, which updateFight ends at once so that command
     * input follows.
     */
    public int roundCounter;
    public int messageIndex;
    public Vector resultMessages;
    public int frameCounter;
    public int animFrame;
    public int effectId;
    /**
     * When true, each action ends right after its animation with no end-of-battle checks, and
     * rounds follow each other without command input; loadTriggers clears it.
     */
    public boolean turnBlocked;
    public boolean panelVisible = true;
    public GameCanvas gameCanvas;
    public Graphics graphics;
    /**
     * Next loading step for runInitStep; the loading curtain also uses it as the height of its
     * bands.
     */
    public int initStep = 0;
    public int drawStyle;
    public int[] fadeBuffer;
    public int levelUpIndex = 0;
    /**
     * Ticks spent in the defeat phase: the fade starts after 8 ticks and the battle ends after 40.
     */
    public int transitionTicks = 0;
    /**
     * Step for up and down in the lists. computeColumns makes it 1, and the list drawers take it
     * as their column count, so every page is a single column.
     */
    public int scrollStep;
    /**
     * How many charWidth units fit across the screen minus 10 pixels; longer descriptions scroll.
     */
    public int visibleChars;
    public int charWidth;
    /**
     * x,y pairs per party member, from getPartyLayout.
     */
    public int[] partyLayout;
    /**
     * Left edge for the panel bars and the lists, just right of the highlighted portrait; set in
     * loadPlayers.
     */
    public int panelX;
    public int panelY;
    /**
     * Frames of the command-ring opening animation drawn so far; reset whenever the chooser
     * changes.
     */
    public int iconAnimStep;
    /**
     * Party index of the last party member to act, shown in the panel during round execution.
     */
    public int actorIndex;
    public String bgmName;
    /**
     * x of a scrolling description; reset to frames[2] whenever the list selection moves.
     */
    public int scrollOffset = Rng.frames[2];

    /**
     * Picks a team with equal chances. (rng.nextInt() >>> 16) keeps the top 16 bits as a value
     * from 0 to 65535, so the remainder is always a valid index into teamIds.
     */
    public BattleScene(GameCanvas canvas, Graphics g, int teamIds[])
    {
        gameCanvas = canvas;
        graphics = g;
        // Battle drawing is clipped to a 200-pixel band starting at TitleScreen.offsetY.
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);
        this.teamIds = teamIds;
        current = this;
        monsterTeamNo = teamIds[(rng.nextInt() >>> 16) % teamIds.length];
        initBattle();
    }

    /**
     * Weighted variant: pickTeamIndex chooses among the teams whose condition flag holds.
     */
    public BattleScene(GameCanvas canvas, Graphics g, int teamIds[], int weights[], int conditions[])
    {
        gameCanvas = canvas;
        graphics = g;
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);
        this.teamIds = teamIds;
        this.weights = weights;
        this.conditions = conditions;
        current = this;
        monsterTeamNo = pickTeamIndex();
        initBattle();
    }

    /**
     * Measures text for the description scroller and sets list pages to three entries for both
     * skills and goods.
     */
    private void initBattle()
    {
        drawStyle = 2;
        // charWidth is the pixel width of this whole label string, the unit in which visibleChars
        // and the scroller count.
        charWidth = graphics.getFont().stringWidth(Labels.getLevelOneText());
        graphics.getFont().getHeight();
        scrollStep = computeColumns();
        goodsColumns = 3;
        skillColumns = 3;
    }

    /**
     * Example: a 240-pixel screen with charWidth 20 gives visibleChars (240 - 10) / 20 = 11. The
     * returned step is always 1.
     */
    private int computeColumns()
    {
        visibleChars = 0;
        visibleChars = (TitleScreen.screenWidth - 10) / charWidth;
        return 1;
    }

    // Weighted random pick among the teams whose condition flag is set.
    private int pickTeamIndex()
    {
        int i = 0;
        int j = 0;
        // A single team needs no draw.
        if(teamIds.length == 1)
            return teamIds[0];
        // The first pass totals the weights of the eligible teams only.
        for(int k = 0; k < weights.length; k++)
            if(conditions[k] == -1 || GameController.instance.config.flagTable[conditions[k]])
                j += weights[k];

        // If no team is eligible, the first team is used.
        if(j == 0)
            return teamIds[0];
        // Draws l in [0, total) and walks the same eligible teams, adding their weights; the team
        // whose span [i, i1) holds l wins. Example: weights 3, 5, 2 with the middle team's flag
        // off give a total of 5; l from 0 to 2 picks the first team and l of 3 or 4 the third.
        int l = (rng.nextInt() >>> 16) % j;
        int i1 = 0;
        for(int k1 = 0; k1 < weights.length; k1++)
        {
            if(conditions[k1] == -1 || GameController.instance.config.flagTable[conditions[k1]])
            {
                i1 += weights[k1];
                if(i <= l && l < i1)
                    return teamIds[k1];
                i = i1;
            }
        }

        return teamIds[0];
    }

    /**
     * Performs one loading step per call and advances initStep, so run() can redraw the curtain
     * between steps. The order matters: the counts found in steps 0 and 2 size the arrays in step
     * 3, step 3's setPhase(0) reads every unit's agility, and step 10 plays the music name read in
     * step 0 before switching to phase 2, which ends run's loading loop.
     */
    private void runInitStep()
    {
        switch(initStep)
        {
            case 0: // '\0'
                loadEnemies();
                initStep++;
                return;
            case 1: // '\001'
                loadTriggers();
                initStep++;
                return;
            case 2: // '\002'
                loadPlayers();
                initStep++;
                return;
            case 3: // '\003'
                // Every unit gets one row in the turn order.
                actionCount = playerCount + enemyCount;
                actionOrder = new int[actionCount][3];
                // The per-target arrays are sized for the larger side, so one index works for
                // either players or enemies.
                defeatedFlags = new boolean[playerCount < enemyCount ? enemyCount : playerCount];
                hitFlags = new boolean[playerCount < enemyCount ? enemyCount : playerCount];
                attackedFlags = new boolean[playerCount < enemyCount ? enemyCount : playerCount];
                immuneFlags = new boolean[playerCount < enemyCount ? enemyCount : playerCount];
                numberEffects = new int[playerCount < enemyCount ? enemyCount : playerCount][5];
                // Eight entries per slot, because addDamageNumber counts a digit before storing it
                // and digits therefore sit at 1 to 7.
                digitEffects = new int[playerCount < enemyCount ? enemyCount : playerCount][8];
                roundCounter = 0;
                frameCounter = 15;
                animFrame = 0;
                setPhase((byte)0);
                initStep++;
                return;
            case 4: // '\004'
                menuIconSprite = loadSprite(menuIconSprite, "system/", "battle_menu_icon.png", 18, 17);
                cursorSprite = loadSprite(cursorSprite, "system/", "battle_cursor.png", 15, 14);
                initStep++;
                return;
            case 5: // '\005'
                numberSmallRed = loadSprite(numberSmallRed, "system/", "number_s_red.png", 7, 7);
                numberSmallWhite = loadSprite(numberSmallWhite, "system/", "number_s_white.png", 7, 7);
                numberSmallBlue = loadSprite(numberSmallBlue, "system/", "number_s_blue.png", 7, 7);
                numberMediumGreen = loadSprite(numberMediumGreen, "system/", "number_m_green.png", 7, 10);
                numberMediumWhite = loadSprite(numberMediumWhite, "system/", "number_m_white.png", 7, 10);
                numberLargeWhite = loadSprite(numberLargeWhite, "system/", "number_l_white.png", 9, 13);
                initStep++;
                return;
            case 6: // '\006'
                missSprite = loadSprite(missSprite, "system/", "battle_miss.png", 0, 0);
                immuneSprite = loadSprite(immuneSprite, "system/", "battle_immune.png", 0, 0);
                hbarSprite = loadSprite(vbarSprite, "system/", "battle_hbar.png", 0, 0);
                hbarHpSprite = loadSprite(vbarHpSprite, "system/", "battle_hbar_hp.png", 1, 2);
                hbarMpSprite = loadSprite(vbarMpSprite, "system/", "battle_hbar_mp.png", 1, 2);
                vbarSprite = loadSprite(vbarSprite, "system/", "battle_vbar.png", 0, 0);
                vbarHpSprite = loadSprite(vbarHpSprite, "system/", "battle_vbar_hp.png", 5, 1);
                vbarMpSprite = loadSprite(vbarMpSprite, "system/", "battle_vbar_mp.png", 5, 1);
                initStep++;
                return;
            case 7: // '\007'
                initStep++;
                return;
            case 8: // '\b'
                stateIconSprite = loadSprite(stateIconSprite, "system/", "state_icon.png", 15, 20);
                itemIconSprite = loadSprite(itemIconSprite, "system/", "item_icon.png", 13, 13);
                skillIconSprite = loadSprite(skillIconSprite, "system/", "skill_icon.png", 13, 13);
                infoUpDownSprite = loadSprite(infoUpDownSprite, "system/", "info_updown.png", 15, 12);
                // Filled once and reused for every selection highlight.
                iconPixels = newFilledArray(iconWidth, iconHeight, -2007556337);
                initStep++;
                return;
            case 9: // '\t'
                usableItems = new Vector();
                itemCounts = new Vector();
                skillList = new Vector();
                battleCalc = new Battle();
                // The inventory is the shared game pack, so items used or reserved here change the
                // real stock.
                inventory = RPGMIDlet.instance.pack;
                initStep++;
                return;
            case 10: // '\n'
                playSound("/sound/", bgmName);
                // The battle opens in phase 2. Because roundCounter is 0, updateFight runs the
                // triggers, skips the rest of that pass and then opens command input.
                setPhase((byte)2);
                break;
        }
    }

    /**
     * Enters a phase and does its one-time setup. It can call itself: phase 1 hands over to phase
     * 2 when no member can act.
     */
    private void setPhase(byte newPhase)
    {
        phase = newPhase;
        switch(newPhase)
        {
            case 0: // '\0'
                // Phase 0 builds the first order: the party is listed first, then a stable sort by
                // speed follows.
                skipSide = 0;
                sortOrTurnOrder((byte)2);
                sortOrTurnOrder((byte)0);
                drawMode = 0;
                return;
            case 1: // '\001'
                commandIndex = 0;
                menuState = 0;
                // Units with buff 1 cannot act this round.
                for(int i = 0; i < playerCount; i++)
                {
                    players[i].active = !Buff.hasBuff(players[i].buffs, 1);
                    // No action is chosen yet (5, as in a new Combatant), so round start hands back
                    // only items reserved in this input.
                    players[i].actionType = 5;
                }

                for(int j = 0; j < enemyCount; j++)
                    enemies[j].active = !Buff.hasBuff(enemies[j].buffs, 1);

                activeIndex = 0;
                iconAnimStep = 0;
                // Moves to the first member able to act; if the last member is reached without
                // finding one, the round starts at once.
                while(!isActive(players[activeIndex]) || isDead(players[activeIndex]))
                {
                    if(activeIndex == playerCount - 1)
                    {
                        setPhase((byte)2);
                        break;
                    }
                    activeIndex++;
                    iconAnimStep = 0;
                }

                refreshMessage();
                drawMode = 0;
                return;
            case 2: // '\002'
                // Logs the start of the round to standard output.
                System.out.println("●回合開始");
                for(int k = 0; k < playerCount; k++)
                {
                    players[k].active = !Buff.hasBuff(players[k].buffs, 1);
                    // an item reserved during command input is handed back before the round runs
                    if(players[k].state != 2 && players[k].actionType == 2)
                    {
                        Goods goods = RPGMIDlet.instance.pack.getGoods(players[k].skillId);
                        inventory.addItem(goods.id, 1);
                    }
                }

                for(int l = 0; l < enemyCount; l++)
                    enemies[l].active = !Buff.hasBuff(enemies[l].buffs, 1);

                actionIndex = 0;
                int j1 = 0;
                try
                {
                    // Enemies choose their actions now, after the party has chosen.
                    for(; j1 < enemyCount; j1++)
                        chooseAction(enemies, j1, players);

                    int j2;
                    // One roll from 1 to 100 sets the order: below 50 the party is listed first,
                    // otherwise the enemies; below 10 that list is then shuffled instead of
                    // sorted. The bubble sort swaps only strictly faster units forward, so the
                    // side listed first wins speed ties. Example: roll 30 gives party first, then
                    // sorted; roll 7 gives a full shuffle.
                    if((j2 = (rng.nextInt() >>> 16) % 100 + 1) < 50)
                        sortOrTurnOrder((byte)2);
                    else
                        sortOrTurnOrder((byte)3);
                    if(j2 < 10)
                        sortOrTurnOrder((byte)1);
                    else
                        sortOrTurnOrder((byte)0);
                }
                catch(Exception exception)
                {
                    System.err.println("init fight action err!");
                    exception.printStackTrace();
                }

                // battleState 4 runs the triggers before the first action.
                battleState = 4;
                // An escape was rolled during input; battleState 5 shows its result message for
                // 500 ms.
                if(escapeAttempt)
                {
                    actionStartTime = System.currentTimeMillis();
                    battleState = 5;
                    if(escapeSucceeded)
                    {
                        messageText = Labels.getEscapeSuccessText();
                        return;
                    }
                    messageText = Labels.getText35();
                    // A failed escape costs the party all its turns this round.
                    skipSide = 2;
                    return;
                }
                break;
            case 3: // '\003'
                // Rewards are added before the victory animations start; each living member plays
                // its victory animation at its battle position.
                awardVictory();
                for(int i1 = 0; i1 < playerCount; i1++)
                    if(!isDead(players[i1]))
                    {
                        players[i1].animation = Animation.create(players[i1].character.victoryAnimationId);
                        // GameData.paused hides each animation created here.
                        if(GameData.paused)
                            players[i1].animation.visible = false;
                        players[i1].animation.setPosition(players[i1].posX, players[i1].posY);
                    }

                playSound("/sound/system/", "battle_victory.mid");
                panelVisible = true;
                return;
            case 4: // '\004'
                // The defeat message is added after any earlier result messages, and the overlay
                // buffer is built on first use.
                if(resultMessages == null)
                    resultMessages = new Vector();
                resultMessages.addElement(Labels.getText36());
                messageIndex = 0;
                transitionTicks = 0;
                if(fadeBuffer == null)
                    fadeBuffer = newFilledArray(TitleScreen.screenWidth, 200, 0x55000000);
                panelVisible = false;
                break;
        }
    }

    /**
     * Called after a revive choice. It resets each member's current HP and MP to getMaxHp and
     * getMaxMp, then finishes the interrupted action as battleState 2 would: it runs the actor's
     * buff tick once, or else moves on to state 3.
     */
    private void reviveParty()
    {
        for(int i = 0; i < players.length; i++)
        {
            players[i].character.maxHp = players[i].getMaxHp();
            players[i].character.maxMp = players[i].getMaxMp();
            players[i].update();
        }

        if(!activeUnit.turnProcessed)
        {
            activeUnit.turnProcessed = true;
            processUnitAction(activeUnit);
            return;
        }
        battleState = 3;
    }

    /**
     * Blocking prompt shown when the party has fallen and Menu.takePending returns a positive
     * count i. It draws the wrapped text and polls keys every 80 ms. Key -6 lowers the count by
     * one, passes the new count to Menu.applyChoice and revives the party; key -7 leads to the
     * defeat phase. The run loop waits meanwhile.
     */
    private void showDialog(int i)
    {
        boolean flag = false;
        // The text is split at '&' and wrapped to 170 pixels.
        String as[] = TitleScreen.wrapText(new StringBuffer().append(Menu.texts[15]).append(i).append(Menu.texts[16]).toString(), '&', 170);
        int ai[] = new int[2];
        // Copies both icon indexes so the prompt can show its own and restore the old ones
        // afterwards.
        System.arraycopy(GameCanvas.iconIndex, 0, ai, 0, 2);
        GameCanvas.iconIndex[0] = 1;
        GameCanvas.iconIndex[1] = 2;
        while(!flag)
        {
            int j = ArrowAssets.offsetX;
            int k = ArrowAssets.offsetY;
            TitleScreen.drawPanel(j, k, graphics);
            j += 15;
            graphics.setColor(0xffffff);
            for(int i2 = 0; i2 < as.length; i2++)
            {
                graphics.drawString(as[i2], j, k, 0);
                k += graphics.getFont().getHeight();
            }

            int l;
            if((l = gameCanvas.pollKey()) == -6)
            {
                i--;
                Menu.applyChoice(i);
                reviveParty();
                flag = true;
            } else
            if(l == -7)
            {
                setPhase((byte)4);
                flag = true;
            }
            try
            {
                Thread.sleep(80L);
            }
            catch(Exception exception2)
            {
                exception2.printStackTrace();
            }
            gameCanvas.refresh();
        }

        GameCanvas.iconIndex = ai;
    }

    /**
     * One step of the per-action state machine, called every frame in phase 2. For each row of
     * actionOrder the states run in the order 4, 0, 1, 2, 3; state 5 is inserted for escapes.
     */
    private void updateFight()
    {
        switch(battleState)
        {
            case 0: // '\0'
                // Column 0 of the row says which array holds the unit; only party actors update
                // actorIndex for the panel.
                if(actionOrder[actionIndex][0] == 0)
                {
                    actorIndex = actionOrder[actionIndex][1];
                    activeUnit = players[actionOrder[actionIndex][1]];
                    actorSide = 0;
                } else
                if(actionOrder[actionIndex][0] == 1)
                {
                    activeUnit = enemies[actionOrder[actionIndex][1]];
                    actorSide = 1;
                }
                // A unit can lose its action mid-round to buff 1, but nothing here gives it back.
                if(activeUnit.active)
                    activeUnit.active = !Buff.hasBuff(activeUnit.buffs, 1);
                // Dead units and hidden ones (faded or escaped enemies) are passed over without a
                // buff tick.
                if(isDead(activeUnit) || !activeUnit.animation.active)
                {
                    activeUnit.turnProcessed = false;
                    battleState = 3;
                    return;
                }
                // Units that cannot act still go through state 2, which runs their buff tick.
                if(!isActive(activeUnit) || (actorSide == 0 ? skipSide == 2 : skipSide == 1))
                {
                    activeUnit.turnProcessed = false;
                    battleState = 2;
                    return;
                }
                activeUnit.turnProcessed = false;
                battleState = 1;
                // Normal attacks and skills both run through a Skill; the default skill stands for
                // the normal attack.
                if(activeUnit.actionType == 1 || activeUnit.actionType == 0)
                {
                    activeSkill = new Skill(activeUnit.skillId);
                    actionKind = activeSkill.type;
                    effectId = activeSkill.effectId;
                    // For single-target kinds, if the chosen target has fallen, the index moves on
                    // to the next living target in index order. Example: with three enemies and
                    // enemy 1 already down, the index becomes 2.
                    switch(actionKind)
                    {
                        case 1: // '\001'
                            while(isDead(players[activeUnit.index]))
                                activeUnit.index = (activeUnit.index + 1) % playerCount;
                            break;

                        case 5: // '\005'
                            while(isDead(enemies[activeUnit.index]) || !enemies[activeUnit.index].animation.active)
                                activeUnit.index = (activeUnit.index + 1) % enemyCount;
                            break;
                    }
                } else
                if(activeUnit.actionType == 2)
                {
                    activeItem = RPGMIDlet.instance.pack.getGoods(activeUnit.skillId);
                    // The goods field minLevel supplies the item's target kind, and the effect
                    // comes from the user rather than from the item.
                    actionKind = activeItem.minLevel;
                    effectId = activeUnit.character.itemEffectId;
                    switch(actionKind)
                    {
                        case 1: // '\001'
                            while(isDead(players[activeUnit.index]))
                                activeUnit.index = (activeUnit.index + 1) % playerCount;
                            break;

                        case 5: // '\005'
                            while(isDead(enemies[activeUnit.index]) || !enemies[activeUnit.index].animation.active)
                                activeUnit.index = (activeUnit.index + 1) % enemyCount;
                            break;
                    }
                } else
                if(activeUnit.actionType == 3)
                {
                    // A party escape was already settled in setPhase(2), so the member only passes
                    // through state 2.
                    if(actorSide == 0)
                    {
                        battleState = 2;
                        return;
                    }
                    if(actorSide == 1)
                    {
                        actionStartTime = System.currentTimeMillis();
                        // Enemy escapes use the same Battle.checkInitiative roll with the two
                        // sides swapped.
                        enemyEscaped = Battle.checkInitiative(enemies, players);
                        battleState = 5;
                        if(enemyEscaped)
                        {
                            messageText = new StringBuffer().append(activeUnit.character.name).append(Labels.getEscapeSuccessText()).toString();
                            highlightTimer = 5;
                            // The escaping enemy is flagged like a defeated one, so it fades and
                            // is hidden once the highlight countdown ends.
                            defeatedFlags[actionOrder[actionIndex][1]] = true;
                            highlightActive = true;
                            return;
                        }
                        messageText = new StringBuffer().append(activeUnit.character.name).append(Labels.getText35()).toString();
                    }
                } else
                if(activeUnit.actionType == 5)
                    battleState = 2;
                return;
            case 1: // '\001'
                // Skills spend MP from character.maxMp, which holds the current value, and never
                // go below 0: 12 MP and a cost of 15 leave 0. Normal attacks (type 0) cost
                // nothing. An item is taken from the inventory here for real, because the
                // reservation made during command input was handed back at round start.
                if(activeUnit.actionType == 1)
                {
                    int j = activeUnit.character.maxMp - activeSkill.mpCost;
                    activeUnit.character.maxMp = j < 0 ? 0 : j;
                    if(actionOrder[actionIndex][0] == 0)
                    {
                        activeUnit.state = 3;
                        drawMode = 0;
                    }
                } else
                if(activeUnit.actionType == 2)
                    inventory.removeItem(activeItem.id, 1);
                try
                {
                    // render plays the effect animation while this is 1, and the next state-2 tick
                    // brings it to 0 and starts the numbers.
                    effectTimer = 1;
                }
                catch(Exception exception2)
                {
                    System.err.println("load effect err!!");
                    exception2.printStackTrace();
                }

                // Hits and damage are rolled now, before the animation, but applyEffects commits
                // them only after the numbers finish.
                prepareEffects();
                numbersStarted = false;
                break;
            case 2: // '\002'
                // After five ticks the flagged enemies are hidden and their flags cleared. Until
                // then drawEffects keeps them visible while fading them.
                if(highlightActive && --highlightTimer == 0)
                {
                    for(int k = 0; k < defeatedFlags.length; k++)
                    {
                        if(defeatedFlags[k])
                            enemies[k].animation.active = false;
                        defeatedFlags[k] = false;
                    }

                    highlightActive = false;
                }
                // The fade lasts until every slot's frame count reaches 0, which is 14 ticks after
                // the reset below.
                if(numbersFading)
                {
                    boolean flag = true;
                    for(int l = 0; l < effectCount; l++)
                    {
                        if(--numberEffects[l][4] > 0)
                            flag = false;
                    }

                    if(flag)
                    {
                        effectCount = 0;
                        drawMode = 0;
                        numbersFading = false;
                    }
                }
                // Numbers show for 14 ticks. Because all slots start at 14 they finish together,
                // and each slot is then reset to 14 for the fade.
                if(numbersStarted)
                {
                    boolean flag1 = true;
                    for(int i1 = 0; i1 < effectCount; i1++)
                    {
                        if(--numberEffects[i1][4] > 0)
                            flag1 = false;
                        else
                            numberEffects[i1][4] = 14;
                    }

                    if(flag1)
                    {
                        effectCount = 0;
                        // turnProcessed false means this is the action's own result. True means
                        // buff damage from processUnitAction, whose update was held back until
                        // here.
                        if(!activeUnit.turnProcessed)
                        {
                            applyEffects();
                        } else
                        {
                            activeUnit.update();
                            if(activeUnit.side == 1 && isDead(activeUnit))
                            {
                                highlightTimer = 5;
                                defeatedFlags[actionOrder[actionIndex][1]] = true;
                                highlightActive = true;
                            }
                        }
                        numbersStarted = false;
                        numbersFading = true;
                    }
                }
                // Runs once, one tick after state 1. Items with no HP or MP bonus and skills whose
                // turns is 0 show no numbers, but applyEffects still runs when that empty display
                // ends.
                if(--effectTimer == 0)
                {
                    numbersStarted = true;
                    if(activeUnit.actionType == 2)
                    {
                        if(activeItem.hpBonus == 0 && activeItem.mpBonus == 0)
                            effectCount = 0;
                    } else
                    if(activeSkill.turns == 0)
                        effectCount = 0;
                    activeUnit.update();
                    System.gc();
                }
                // The action ends once the timer is below zero and nothing is animating any more.
                if(effectTimer < 0 && !numbersStarted && !highlightActive && !numbersFading)
                {
                    if(turnBlocked)
                    {
                        battleState = 3;
                        return;
                    }
                    // Victory needs every enemy hidden, so it waits until the last fade has
                    // finished.
                    if(allEnemiesDown())
                    {
                        setPhase((byte)3);
                        return;
                    }
                    if(allPlayersDown())
                    {
                        int i2;
                        // A positive count from Menu.takePending opens the prompt. Otherwise a
                        // Menu in mode 4 may return 1, which revives the party; any other result
                        // is a defeat.
                        if((i2 = Menu.takePending()) > 0)
                        {
                            showDialog(i2);
                            return;
                        }
                        Menu menu;
                        (menu = new Menu(graphics, gameCanvas)).setMode(4);
                        menu.show();
                        if(menu.result == 1)
                        {
                            reviveParty();
                            return;
                        }
                        setPhase((byte)4);
                        return;
                    }
                    // The first pass runs the actor's buff tick; the next pass, with turnProcessed
                    // now true, moves on to state 3.
                    if(!activeUnit.turnProcessed)
                    {
                        activeUnit.turnProcessed = true;
                        processUnitAction(activeUnit);
                        return;
                    }
                    battleState = 3;
                    return;
                }
                return;
            case 3: // '\003'
                // When the last row has acted, the round is complete; command input follows unless
                // auto battle or turnBlocked keeps the rounds running.
                if(++actionIndex == actionCount)
                {
                    roundCounter++;
                    if(!autoBattle && !turnBlocked)
                    {
                        setPhase((byte)1);
                        skipSide = 0;
                        return;
                    }
                    setPhase((byte)2);
                    return;
                }
                battleState = 4;
                return;
            case 4: // '\004'
                // Each satisfied trigger runs; the active flag is then checked again, so a
                // finished trigger list stops being scanned.
                if(triggersActive)
                {
                    for(int k1 = 0; k1 < Trigger.countEvents(triggers); k1++)
                    {
                        Trigger trigger;
                        if((trigger = (Trigger)triggers.elementAt(k1)).isSatisfied())
                            trigger.update();
                    }

                    triggersActive = Trigger.hasActive(triggers);
                    drawMode = 0;
                }
                battleState = 0;
                // The opening pass (roundCounter 0) only runs the triggers. actionIndex jumps to
                // the last row so that state 3 ends the round. Example: with 3 units, actionIndex
                // becomes 2 and state 3 raises it to 3, which equals actionCount.
                if(roundCounter == 0)
                {
                    actionIndex = actionCount - 1;
                    battleState = 3;
                    return;
                }
                return;
            case 5: // '\005'
                currentTime = System.currentTimeMillis();
                // Waits 500 ms while drawMessage shows the escape text.
                if(currentTime - actionStartTime > 500L)
                {
                    if(escapeAttempt)
                    {
                        if(escapeSucceeded)
                        {
                            // A successful escape leaves fallen members with 1 HP and counts as
                            // both won and survived.
                            for(int i3 = 0; i3 < playerCount; i3++)
                                if(isDead(players[i3]))
                                    players[i3].character.maxHp = 1;

                            won = true;
                            survived = true;
                            endBattle();
                            System.gc();
                            return;
                        }
                        // A failed escape resumes the round from its first action; skipSide makes
                        // the party's turns pass.
                        battleState = 4;
                        escapeAttempt = false;
                        return;
                    }
                    // The escaping enemy is hidden here. drawEffects shows it again while its flag
                    // is set, until the countdown in state 2 hides it for good.
                    if(enemyEscaped)
                        activeUnit.animation.active = false;
                    break;
                }
                return;
            default:
                return;
        }
        // Reached from state 1 and from a finished enemy-escape wait.
        battleState = 2;
    }

    /**
     * Loads this team's trigger list and notes whether any trigger is active; turnBlocked starts
     * false.
     */
    private void loadTriggers()
    {
        turnBlocked = false;
        triggers = TeamCatalog.instance().loadTriggers(monsterTeamNo);
        triggersActive = Trigger.hasActive(triggers);
    }

    /**
     * Party members are the roles flagged alive (in the party), in role-list order.
     */
    private void loadPlayers()
    {
        Vector vector = RPGMIDlet.instance.roleManger.roles;
        Vector vector1 = new Vector();
        playerCount = 0;
        for(int i = 0; i < vector.size(); i++)
        {
            Role role;
            if((role = (Role)vector.elementAt(i)).alive)
                vector1.addElement(role);
        }

        playerCount = vector1.size();
        // panelX sits 14 pixels right of the highlighted portrait, which drawPartyPanel places at
        // 2 + (n - 1) * 15 with a width of 32. Example: three members give 2 + 30 + 32 + 14 = 78.
        panelX = 2 + (playerCount - 1) * 15 + 32 + 14;
        // panelY lies 141 pixels into the 200-pixel band.
        panelY = TitleScreen.offsetY + 200 - 66 + 7;
        // getPartyLayout covers only one to three members.
        partyLayout = getPartyLayout(playerCount);
        players = new Combatant[playerCount];
        for(int j = 0; j < playerCount; j++)
        {
            players[j] = new Combatant();
            players[j].character = (Role)vector1.elementAt(j);
            int ai[] = players[j].character.stats;
            players[j].side = 0;
            players[j].posX = partyLayout[2 * j] + 0;
            players[j].posY = partyLayout[2 * j + 1] + baseY;
            players[j].elapsed = ai[1];
            // Portrait frames are 32 by 66 pixels; frame 1 is used in the stack and frame 0 for
            // the member shown in front in drawPartyPanel.
            players[j].sprite = loadSprite(players[j].sprite, "", players[j].character.portrait, 32, 66);
            players[j].sprite.setFrame(1);
            players[j].update();
        }

    }

    /**
     * Team spec: element 0 is an int array of the count followed by three ints per enemy (monster
     * id, x, y), element 1 the background image, element 2 the music name and element 3 the
     * no-escape flag.
     */
    private void loadEnemies()
    {
        try
        {
            Vector vector = TeamCatalog.instance().loadTeamSpec(monsterTeamNo);
            int ai[] = (int[])vector.elementAt(0);
            loadBackground((String)vector.elementAt(1));
            bgmName = (String)vector.elementAt(2);
            noEscape = ((Boolean)vector.elementAt(3)).booleanValue();
            enemyCount = ai[0];
            enemies = new Combatant[enemyCount];
            for(int i = 0; i < enemyCount; i++)
            {
                // Each enemy takes three ints after the count; y is shifted by baseY, as the
                // party's is.
                int j = ai[3 * i + 1];
                int k = ai[3 * i + 2] + 0;
                int l = ai[3 * i + 3] + baseY;
                enemies[i] = new Combatant();
                enemies[i].side = 1;
                // loadMonster returns null when the monster resource is absent.
                enemies[i].character = loadMonster(j);
                enemies[i].posX = k;
                enemies[i].posY = l;
                enemies[i].update();
            }

        }
        catch(Exception exception)
        {
            // On a failure the team and count are logged, and the enemies array may be only partly
            // filled.
            System.out.println(new StringBuffer().append("iMonsterTeamNo = ").append(monsterTeamNo).toString());
            System.err.println(new StringBuffer().append("iMonsterCount = ").append(enemyCount).toString());
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the item list from the inventory entries, each an int pair [id, count]. It keeps
     * goods whose maxLevel is 0 or 1 and puts their counts in a parallel vector. Pages hold
     * goodsColumns entries, rounded up: 7 items give 7 / 3 = 2, plus 1 = 3 pages. With no usable
     * goods, the index and page fields keep their old values.
     */
    private void loadUsableItems()
    {
        try
        {
            usableItems.removeAllElements();
            itemCounts.removeAllElements();
            int size = inventory.goodsEntries.size();
            for(int i = 0; i < size; i++)
            {
                int ai[] = (int[])inventory.goodsEntries.elementAt(i);
                Goods goods;
                if((goods = RPGMIDlet.instance.pack.getGoods(ai[0])).maxLevel == 0 || goods.maxLevel == 1)
                {
                    usableItems.addElement(goods);
                    itemCounts.addElement(new Integer(ai[1]));
                }
            }

            if(usableItems.size() > 0)
            {
                goodsIndex = 0;
                goodsCount = usableItems.size();
                goodsPage = 0;
                goodsPageCount = usableItems.size() / goodsColumns;
                if(usableItems.size() % goodsColumns > 0)
                    goodsPageCount++;
            }
        }
        catch(Exception exception)
        {
            System.err.println("讀取可用道具錯誤！");
            exception.printStackTrace();
        }
    }

    /**
     * Lists the member's skills from their id strings. The page count rounds up, and is 1 when
     * there are no skills. Example: 4 skills give 4 / 3 = 1, plus 1 for the remainder = 2 pages.
     * selectSkill and drawSkillEntries read the list from its end.
     */
    private void loadSkillList(int i)
    {
        Role role = players[i].character;
        skillList.removeAllElements();
        int j = role.getSkillIds().size();
        for(int k = 0; k < j; k++)
        {
            Skill skill = new Skill(Integer.parseInt((String)role.getSkillIds().elementAt(k)));
            skillList.addElement(skill);
        }

        skillCount = skillList.size();
        skillPageCount = skillList.size() > 0 ? skillList.size() / skillColumns : 1;
        if(skillList.size() % skillColumns != 0)
            skillPageCount++;
        skillPage = 0;
        skillIndex = 0;
    }

    /**
     * Rolls each target of the current action with battleCalc.attack and fills the number slots,
     * without applying anything. hitFlags is indexed by target position, while attackedFlags and
     * the numbers use consecutive slots, so for kind 2, which takes living members only, a slot
     * and a member index can differ. criticalHit keeps the last roll. The message then names the
     * skill or item, or shows the critical text for a critical normal attack.
     */
    private void prepareEffects()
    {
        for(int i = 0; i < hitFlags.length; i++)
        {
            hitFlags[i] = false;
            attackedFlags[i] = false;
        }

        effectCount = 0;
        switch(actionKind)
        {
            case 1: // '\001'
            case 3: // '\003'
            case 7: // '\007'
                battleCalc.attack(activeUnit, players[activeUnit.index]);
                hitFlags[0] = battleCalc.hit;
                attackedFlags[effectCount] = battleCalc.hit;
                criticalHit = battleCalc.critical;
                addDamageNumber(effectCount, battleCalc.damage, players[activeUnit.index].animation, 0);
                effectCount = 1;
                break;

            case 2: // '\002'
            case 4: // '\004'
                for(int k = 0; k < playerCount; k++)
                {
                    battleCalc.attack(activeUnit, players[k]);
                    hitFlags[k] = battleCalc.hit;
                    attackedFlags[effectCount] = battleCalc.hit;
                    criticalHit = battleCalc.critical;
                    // Kind 2 skips fallen members; kind 4 rolls and shows a number for every
                    // member, fallen or not.
                    if(actionKind == 2)
                    {
                        if(!isDead(players[k]))
                        {
                            addDamageNumber(effectCount, battleCalc.damage, players[k].animation, 0);
                            effectCount++;
                        }
                    } else
                    if(actionKind == 4)
                    {
                        addDamageNumber(effectCount, battleCalc.damage, players[k].animation, 0);
                        effectCount++;
                    }
                }

                break;

            case 5: // '\005'
            case 8: // '\b'
                battleCalc.attack(activeUnit, enemies[activeUnit.index]);
                hitFlags[0] = battleCalc.hit;
                attackedFlags[effectCount] = battleCalc.hit;
                criticalHit = battleCalc.critical;
                addDamageNumber(effectCount, battleCalc.damage, enemies[activeUnit.index].animation, 1);
                effectCount = 1;
                break;

            case 6: // '\006'
                // Kind 6 skips hidden enemies.
                for(int j = 0; j < enemyCount; j++)
                {
                    if(enemies[j].animation.active)
                    {
                        battleCalc.attack(activeUnit, enemies[j]);
                        hitFlags[j] = battleCalc.hit;
                        attackedFlags[effectCount] = battleCalc.hit;
                        criticalHit = battleCalc.critical;
                        addDamageNumber(effectCount, battleCalc.damage, enemies[j].animation, 1);
                        effectCount++;
                    }
                }

                break;
        }

        if(activeUnit.actionType == 0)
        {
            if(criticalHit)
            {
                messageText = Labels.getText37();
                return;
            }
            messageText = activeSkill.name;
            return;
        }
        if(activeUnit.actionType == 1)
        {
            messageText = activeSkill.name;
            return;
        }
        if(activeUnit.actionType == 2)
            messageText = activeItem.name;
    }

    // Slot layout: [0] value, [1] x, [2] y, [3] digit count, [4] remaining frames.
    private void addDamageNumber(int i, int j, Animation animation, int k)
    {
        // The number is centred on the top edge of the target's animation.
        int l = animation.x + animation.width / 2;
        int i1 = animation.y;
        numberEffects[i][0] = j;
        numberEffects[i][1] = l;
        numberEffects[i][2] = i1;
        numberEffects[i][3] = 0;
        int i2 = Math.abs(j);
        // Digits are stored least significant first, starting at index 1. Example: 307 gives a
        // count of 3 and digits 7, 0, 3 at indexes 1 to 3. The absolute value is used; the sign
        // only chooses the sprite later.
        do
        {
            numberEffects[i][3]++;
            digitEffects[i][numberEffects[i][3]] = i2 % 10;
        } while((i2 /= 10) > 0);
        // Every branch gives 14 frames, whether the attack hit or not.
        if(attackedFlags[i])
            switch(numberEffects[i][3])
            {
                case 1: // '\001'
                    numberEffects[i][4] = 14;
                    break;

                case 2: // '\002'
                    numberEffects[i][4] = 14;
                    break;

                case 3: // '\003'
                    numberEffects[i][4] = 14;
                    break;

                case 4: // '\004'
                    numberEffects[i][4] = 14;
                    break;
            }
        else
            numberEffects[i][4] = 14;
        // Shifts right by half the digit width so the row is centred; 3 digits move 3 * 7 / 2 = 10
        // pixels.
        numberEffects[i][1] += numberEffects[i][3] * 7 / 2;
        // k 0 (a party target) puts the number 15 pixels lower. For enemy targets it is raised 10
        // pixels, or 13 for a critical hit, whose sprite is larger.
        if(k == 0)
            numberEffects[i][2] += 15;
        else
        if(k == 1)
            numberEffects[i][2] -= criticalHit ? 13 : 10;
    }

    /**
     * Takes the highlighted goods; their minLevel serves as the target kind.
     */
    private void selectItem()
    {
        activeItem = (Goods)usableItems.elementAt(goodsIndex);
        actionKind = activeItem.minLevel;
    }

    /**
     * Selection indexes count from the end of skillList.
     */
    private void selectSkill()
    {
        activeSkill = (Skill)skillList.elementAt(skillList.size() - 1 - skillIndex);
        actionKind = activeSkill.type;
    }

    /**
     * Commits the action rolled by prepareEffects once its numbers have shown. It calls useSkill
     * on targets that were hit and then update on each target, records Battle.resisted for enemy
     * targets, and starts the defeat fade for any enemy that dies. It resets effectCount to the
     * slots that will show during the fade.
     */
    private void applyEffects()
    {
        for(int i = 0; i < hitFlags.length; i++)
            immuneFlags[i] = false;

        effectCount = 0;
        if(activeUnit.actionType == 1 || activeUnit.actionType == 0)
        {
            switch(actionKind)
            {
                case 1: // '\001'
                case 7: // '\007'
                    // A skill does nothing when its roll missed; items later apply without any hit
                    // check.
                    if(hitFlags[0])
                        battleCalc.useSkill(activeUnit, players[activeUnit.index]);
                    players[activeUnit.index].update();
                    effectCount = 1;
                    return;

                case 2: // '\002'
                    for(int l = 0; l < playerCount; l++)
                    {
                        if(!isDead(players[l]))
                        {
                            if(hitFlags[l])
                                battleCalc.useSkill(activeUnit, players[l]);
                            players[l].update();
                            effectCount++;
                        }
                    }

                    return;

                // Kinds 3 and 4 call no Battle method here; they only refresh fallen targets.
                case 3: // '\003'
                    if(isDead(players[activeUnit.index]))
                        players[activeUnit.index].update();
                    effectCount = 1;
                    return;

                case 4: // '\004'
                    for(int k = 0; k < playerCount; k++)
                    {
                        if(isDead(players[k]))
                            players[k].update();
                        effectCount++;
                    }

                    return;

                case 5: // '\005'
                case 8: // '\b'
                    if(hitFlags[0])
                    {
                        battleCalc.useSkill(activeUnit, enemies[activeUnit.index]);
                        immuneFlags[effectCount] = Battle.resisted;
                    }
                    enemies[activeUnit.index].update();
                    // A defeated enemy shows no immune label. Returning before effectCount = 1
                    // leaves the fade with no slots.
                    if(isDead(enemies[activeUnit.index]))
                    {
                        highlightTimer = 5;
                        defeatedFlags[activeUnit.index] = true;
                        highlightActive = true;
                        immuneFlags[effectCount] = false;
                        return;
                    }
                    effectCount = 1;
                    return;

                case 6: // '\006'
                    for(int j = 0; j < enemyCount; j++)
                    {
                        if(!isDead(enemies[j]))
                        {
                            if(hitFlags[j])
                            {
                                battleCalc.useSkill(activeUnit, enemies[j]);
                                immuneFlags[j] = Battle.resisted;
                            }
                            enemies[j].update();
                            if(isDead(enemies[j]))
                            {
                                highlightTimer = 5;
                                defeatedFlags[j] = true;
                                highlightActive = true;
                                immuneFlags[j] = false;
                            }
                        }
                        // Group attacks rebuild a number for each enemy slot with the damage
                        // prepareEffects stored in that slot.
                        addDamageNumber(effectCount, numberEffects[effectCount][0], enemies[j].animation, 1);
                        effectCount++;
                    }

                    break;
            }
            return;
        }
        // Items follow the same cases without the hit checks.
        if(activeUnit.actionType == 2)
        {
            switch(actionKind)
            {
                case 1: // '\001'
                case 7: // '\007'
                    battleCalc.useSkill(activeUnit, players[activeUnit.index]);
                    players[activeUnit.index].update();
                    effectCount = 1;
                    return;

                case 2: // '\002'
                    for(int k1 = 0; k1 < playerCount; k1++)
                    {
                        if(!isDead(players[k1]))
                        {
                            battleCalc.useSkill(activeUnit, players[k1]);
                            players[k1].update();
                            effectCount++;
                        }
                    }

                    return;

                case 3: // '\003'
                    if(isDead(players[activeUnit.index]))
                        players[activeUnit.index].update();
                    effectCount = 1;
                    return;

                case 4: // '\004'
                    for(int j1 = 0; j1 < playerCount; j1++)
                    {
                        if(isDead(players[j1]))
                            players[j1].update();
                        effectCount++;
                    }

                    return;

                case 5: // '\005'
                    battleCalc.useSkill(activeUnit, enemies[activeUnit.index]);
                    immuneFlags[effectCount] = Battle.resisted;
                    enemies[activeUnit.index].update();
                    if(isDead(enemies[activeUnit.index]))
                    {
                        highlightTimer = 5;
                        defeatedFlags[activeUnit.index] = true;
                        highlightActive = true;
                        immuneFlags[effectCount] = false;
                        return;
                    }
                    effectCount = 1;
                    return;

                case 6: // '\006'
                    for(int i1 = 0; i1 < enemyCount; i1++)
                    {
                        if(!isDead(enemies[i1]))
                        {
                            battleCalc.useSkill(activeUnit, enemies[i1]);
                            immuneFlags[i1] = Battle.resisted;
                            enemies[i1].update();
                            if(isDead(enemies[i1]))
                            {
                                highlightTimer = 5;
                                defeatedFlags[i1] = true;
                                highlightActive = true;
                                immuneFlags[i1] = false;
                            }
                        }
                        addDamageNumber(effectCount, numberEffects[effectCount][0], enemies[i1].animation, 1);
                        effectCount++;
                    }

                    break;
            }
        }
    }

    /**
     * An enemy counts as down only once its animation is hidden, which happens after its fade or
     * escape, not at 0 HP.
     */
    private boolean allEnemiesDown()
    {
        for(int i = 0; i < enemyCount; i++)
            if(enemies[i].animation.active)
                return false;

        return true;
    }

    // Applies per-turn buff damage to the unit and counts its buffs down.
    private void processUnitAction(Combatant unit)
    {
        int i;
        // Nonzero damage starts a number display in slot 0 at the unit; its update waits until
        // that display ends in updateFight.
        if((i = Buff.turnDamage(unit)) != 0)
        {
            numbersStarted = true;
            effectCount = 1;
            hitFlags[0] = true;
            attackedFlags[0] = true;
            criticalHit = false;
            addDamageNumber(0, i, unit.animation, unit.side);
        }
        // Buffs count down against the round number.
        Buff.tickBuffs(unit.buffs, roundCounter);
        if(i == 0)
            unit.update();
    }

    /**
     * Adds the result lines for phase 3 and pays out the rewards of every fallen enemy. Escaped
     * enemies are hidden but not fallen, so they give nothing. Experience and gold are summed over
     * those enemies, and each party member whose expCap is below maxExp, fallen or not, gets the
     * whole experience sum.
     */
    private void awardVictory()
    {
        if(resultMessages == null)
            resultMessages = new Vector();
        resultMessages.addElement(Labels.getText38());
        int expTotal = 0;
        int goldTotal = 0;
        for(int i = 0; i < enemyCount; i++)
        {
            if(isDead(enemies[i]))
            {
                for(int j = 0; j < Role.defaultSlots; j++)
                {
                    int itemId = enemies[i].character.dropItemIds[j];
                    int rate = enemies[i].character.dropRates[j];
                    // A stored condition of 0 means no condition; otherwise that value minus 1
                    // indexes the flag table.
                    if(enemies[i].character.dropConditions[j] - 1 == -1 || GameController.instance.config.flagTable[enemies[i].character.dropConditions[j] - 1])
                    {
                        // Rolls from 1 to 1000 and drops the item when the roll is below the rate.
                        // Example: rate 250 drops on rolls 1 to 249, 249 chances in 1000.
                        int roll = (rng.nextInt() >>> 16) % 1000 + 1;
                        // Logs the item id, its rate and the roll.
                        System.out.println(new StringBuffer().append(enemies[i].character.dropItemIds[j])
                                .append(" \u7269\u54c1\u6389\u843d\u7387\uff1a").append(rate)
                                .append(" \u672c\u6b21\u958b\u734e\u865f\u78bc\uff1a").append(roll).toString());
                        if(roll < rate)
                        {
                            System.out.println(new StringBuffer().append(enemies[i].character.dropItemIds[j])
                                    .append(" \u6709\u6389\u843d\uff01").toString());
                            // the first two digits of an id tell goods (11) from equipment (12)
                            String prefix = String.valueOf(itemId).substring(0, 2);
                            // A result line is added only when addItem returns a positive value,
                            // and only for ids with the two prefixes named.
                            int added = inventory.addItem(itemId, 1);
                            if(prefix.equals("11") && added > 0)
                                resultMessages.addElement(new StringBuffer().append(Labels.getText39())
                                        .append(RPGMIDlet.instance.pack.getGoods(itemId).name).toString());
                            else
                            if(prefix.equals("12") && added > 0)
                                resultMessages.addElement(new StringBuffer().append(Labels.getText39())
                                        .append(RPGMIDlet.instance.pack.getInfo(itemId).name).toString());
                        }
                    }
                }

                expTotal += enemies[i].character.expCap;
                goldTotal += enemies[i].character.gold;
            }
        }

        resultMessages.addElement(new StringBuffer().append(Labels.getText39()).append(Labels.getText40()).append(expTotal).toString());
        resultMessages.addElement(new StringBuffer().append(Labels.getText39()).append(Labels.getText46()).append(goldTotal).toString());
        for(int k = 0; k < playerCount; k++)
        {
            // applyLevelUp may then add level lines to the results.
            if(players[k].character.expCap < players[k].character.maxExp)
                players[k].character.setExpCap(players[k].character.expCap + expTotal);
            Battle.applyLevelUp(players[k].character, resultMessages);
        }

        RPGMIDlet.instance.pack.addGold(goldTotal);
        messageIndex = 0;
    }

    /**
     * True when every member is in state 2.
     */
    private boolean allPlayersDown()
    {
        for(int i = 0; i < playerCount; i++)
            if(!isDead(players[i]))
                return false;

        return true;
    }

    /**
     * Advances animFrame every 15 ticks through 0 to 8. drawEnemies cycles buff icons by animFrame
     * and bobs them with frameCounter.
     */
    private void tickAnimation()
    {
        if(--frameCounter == 0)
        {
            frameCounter = 15;
            animFrame = (animFrame + 1) % 9;
        }
    }

    /**
     * Sets the line shown during command input from the open menu: the command name, the target,
     * or the description of the highlighted skill or item. Skills are read from the end of the
     * list to match the display.
     */
    private void refreshMessage()
    {
        switch(menuState)
        {
            case 0: // '\0'
                messageText = Labels.getTextByIndex(commandIndex);
                return;
            case 1: // '\001'
                switch(actionKind)
                {
                    case 1: // '\001'
                    case 3: // '\003'
                        messageText = new StringBuffer().append(Labels.getText47()).append(players[target].character.name).toString();
                        return;
                    case 2: // '\002'
                    case 4: // '\004'
                        messageText = Labels.getText48();
                        return;
                    case 5: // '\005'
                    case 8: // '\b'
                        messageText = enemies[target].character.name;
                        return;
                    case 6: // '\006'
                        messageText = Labels.getText49();
                        break;
                    case 7: // '\007'
                        messageText = new StringBuffer().append(Labels.getText47()).append(players[activeIndex].character.name).toString();
                        return;
                }
                return;
            case 2: // '\002'
                if(skillList.size() > 0)
                {
                    messageText = ((Skill)skillList.elementAt(skillList.size() - 1 - skillIndex)).description;
                    return;
                }
                break;
            case 3: // '\003'
                if(usableItems.size() > 0)
                    messageText = ((Goods)usableItems.elementAt(goodsIndex)).description;
                break;
        }
    }

    /**
     * With drawStyle 2 it fills a band every 10 pixels down the screen, initStep pixels high. The
     * stripes thicken with each step, and at step 10 the screen is fully black.
     */
    private void drawLoadingCurtain()
    {
        if(drawStyle == 1)
            return;
        if(drawStyle == 2)
        {
            graphics.setColor(0);
            for(int i = 0; i < TitleScreen.screenHeight / 10; i++)
                graphics.fillRect(0, i * 10, TitleScreen.screenWidth, initStep * 1);

        }
    }

    /**
     * Draws one frame from back to front; the action effect comes last and only in phase 2. The
     * panel shows the chooser during input and the last party actor during round execution.
     */
    public final void render()
    {
        paintBackground(graphics);
        drawPlayers();
        drawEnemies();
        drawCommandIcons();
        drawMessage(graphics);
        drawCursor();
        if(phase != 2)
            drawPartyPanel(graphics, activeIndex);
        else
            drawPartyPanel(graphics, actorIndex);
        switch(drawMode)
        {
            case 2: // '\002'
                refreshMessage();
                drawSkillList();
                break;
            case 3: // '\003'
                refreshMessage();
                drawItemEntries(graphics, usableItems, itemIconSprite, goodsIndex, goodsPage, goodsColumns, goodsPageCount, scrollStep, 88, 19);
                break;
        }
        if(phase == 2)
            drawEffects();
    }

    /**
     * Lets other code repaint just the background.
     */
    public final void drawBackground(Graphics graphics1)
    {
        paintBackground(graphics1);
    }

    /**
     * Repaints the message line and the panel for the last party actor.
     */
    public final void drawStatus(Graphics graphics1)
    {
        drawMessage(graphics1);
        drawPartyPanel(graphics1, actorIndex);
    }

    /**
     * For the first 8 defeat ticks it renders the normal scene. After that, every third tick it
     * blends the filled buffer over the band again without redrawing, so the overlays build up
     * until onTick ends the battle at tick 41.
     */
    private void updateGameOver()
    {
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);
        if(transitionTicks <= 8)
        {
            render();
            return;
        }
        if(transitionTicks % 3 == 0)
            graphics.drawRGB(fadeBuffer, 0, TitleScreen.screenWidth, 0, yOffset, TitleScreen.screenWidth, 200, true);
    }

    /**
     * Only during input: marks the chooser and, in target selection, every unit the pending action
     * would hit. There the chooser's cursor uses frame 1.
     */
    private void drawCursor()
    {
        if(phase != 1)
            return;
        switch(menuState)
        {
            case 0: // '\0'
                drawCursorAt(players[activeIndex].animation, false, 0, 5);
                return;
            case 1: // '\001'
                drawCursorAt(players[activeIndex].animation, true, 0, 5);
                switch(actionKind)
                {
                    case 1: // '\001'
                    case 3: // '\003'
                        drawCursorAt(players[target].animation, false, -5, 5);
                        break;
                    case 2: // '\002'
                    case 4: // '\004'
                        for(int i = 0; i < playerCount; i++)
                            drawCursorAt(players[i].animation, false, -5, 5);

                        break;
                    case 5: // '\005'
                        drawCursorAt(enemies[target].animation, false, 0, 5);
                        break;
                    case 6: // '\006'
                        for(int j = 0; j < enemyCount; j++)
                            if(!isDead(enemies[j]) && enemies[j].animation.active)
                                drawCursorAt(enemies[j].animation, false, 0, 5);

                        break;
                    case 7: // '\007'
                        drawCursorAt(players[activeIndex].animation, false, -5, 5);
                        break;
                }
                return;
            case 2: // '\002'
                drawCursorAt(players[activeIndex].animation, false, 0, 5);
                return;
            case 3: // '\003'
                drawCursorAt(players[activeIndex].animation, false, 0, 5);
                break;
        }
    }

    /**
     * Centres the cursor over the animation, shifted i pixels sideways and raised j pixels above
     * the animation's top.
     */
    private void drawCursorAt(Animation animation, boolean flag, int i, int j)
    {
        cursorSprite.setFrame(flag ? 1 : 0);
        cursorSprite.setPosition(animation.x + (animation.width - cursorSprite.getWidth()) / 2 + i, animation.y - j);
        cursorSprite.paint(graphics);
    }

    /**
     * Clears the whole screen whatever the current clip is, then restores the clip so the
     * background image paints only inside the battle band.
     */
    public final void paintBackground(Graphics graphics1)
    {
        int clipX = graphics1.getClipX();
        int clipY = graphics1.getClipY();
        int clipWidth = graphics1.getClipWidth();
        int clipHeight = graphics1.getClipHeight();
        graphics1.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        graphics1.setColor(0);
        graphics1.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        graphics1.setClip(clipX, clipY, clipWidth, clipHeight);
        backgroundSprite.paint(graphics1);
    }

    /**
     * Draws the message line at frames[2], frames[3] with anchor 17 (horizontal centre, top),
     * except while it scrolls. During round execution the colour shows the action type, and escape
     * text appears only within its 500 ms. In phases 3 and 4 it draws the current result line.
     */
    private void drawMessage(Graphics graphics1)
    {
        if(phase == 1)
        {
            graphics1.setColor(0xffffff);
            switch(menuState)
            {
                case 0: // '\0'
                case 1: // '\001'
                    graphics1.drawString(messageText, Rng.frames[2], Rng.frames[3], 17);
                    return;
                case 2: // '\002'
                case 3: // '\003'
                    // long descriptions scroll from right to left
                    if(messageText.length() > visibleChars)
                    {
                        // The text moves 2 pixels left per frame with anchor 20 (left, top). Once
                        // its estimated width has passed the left edge, it starts again at
                        // charWidth * visibleChars.
                        scrollOffset -= 2;
                        if(scrollOffset < -messageText.length() * charWidth)
                            scrollOffset = charWidth * visibleChars;
                        graphics1.drawString(messageText, scrollOffset, Rng.frames[3], 20);
                        return;
                    }
                    graphics1.drawString(messageText, Rng.frames[2], Rng.frames[3], 17);
                    break;
            }
            return;
        }
        if(phase == 2)
        {
            if(battleState == 2)
            {
                if(activeUnit.actionType == 0)
                {
                    graphics1.setColor(0xffcc99);
                    graphics1.drawString(messageText, Rng.frames[2], Rng.frames[3], 17);
                    return;
                }
                if(activeUnit.actionType == 1)
                {
                    graphics1.setColor(0xffff00);
                    graphics1.drawString(messageText, Rng.frames[2], Rng.frames[3], 17);
                    return;
                }
                if(activeUnit.actionType == 2)
                {
                    graphics1.setColor(0xffff00);
                    graphics1.drawString(messageText, Rng.frames[2], Rng.frames[3], 17);
                    return;
                }
            } else
            if(battleState == 5 && currentTime - actionStartTime < 500L)
            {
                graphics1.setColor(0xffffff);
                graphics1.drawString(messageText, Rng.frames[2], Rng.frames[3], 17);
                return;
            }
        } else
        if(phase == 3 || phase == 4)
        {
            graphics1.setColor(0xffffff);
            if(resultMessages.size() > 0 && messageIndex < resultMessages.size())
                graphics1.drawString((String)resultMessages.elementAt(messageIndex), Rng.frames[2], Rng.frames[3], 17);
        }
    }

    /**
     * Paints each party animation, advancing frames only for members able to act. Outside round
     * execution it adds HP and MP bars below each member and, above the bars, one state icon per
     * buff, side by side.
     */
    public final void drawPlayers()
    {
        for(int i = 0; i < playerCount; i++)
        {
            if(isActive(players[i]))
                players[i].animation.nextFrame();
            players[i].animation.paint(graphics);
            if(phase != 2)
            {
                hbarSprite.setPosition(players[i].animation.x + (players[i].animation.width - hbarSprite.getWidth()) / 2, players[i].animation.y + players[i].animation.height + 3);
                hbarSprite.paint(graphics);
                // The bar's inner row at +1 holds HP and the row at +4 holds MP; both are 2 pixels
                // narrower than the frame.
                drawGauge(graphics, hbarHpSprite, players[i].character.maxHp, players[i].getMaxHp(), hbarSprite.getX() + 1, hbarSprite.getY() + 1, hbarSprite.getWidth() - 2, true);
                drawGauge(graphics, hbarMpSprite, players[i].character.maxMp, players[i].getMaxMp(), hbarSprite.getX() + 1, hbarSprite.getY() + 4, hbarSprite.getWidth() - 2, true);
                Vector buffs;
                if((buffs = players[i].buffs) != null)
                {
                    for(int j = 0; j < buffs.size(); j++)
                    {
                        Buff buff;
                        if((buff = (Buff)buffs.elementAt(j)) != null && buff.iconFrame >= 0)
                        {
                            stateIconSprite.setFrame(buff.iconFrame);
                            stateIconSprite.setPosition(players[i].animation.x + j * stateIconSprite.getWidth(), hbarSprite.getY() - 2 - stateIconSprite.getHeight());
                            stateIconSprite.paint(graphics);
                        }
                    }

                }
            }
        }

    }

    /**
     * Paints and advances every enemy animation. Then, for each living, visible enemy with buffs,
     * it shows one icon at a time, chosen by animFrame modulo the buff count; with 2 buffs the
     * icon alternates each time animFrame steps.
     */
    public final void drawEnemies()
    {
        for(int i = 0; i < enemyCount; i++)
        {
            enemies[i].animation.paint(graphics);
            enemies[i].animation.nextFrame();
        }

        for(int j = 0; j < enemyCount; j++)
        {
            Vector buffs;
            Buff buff;
            if(!isDead(enemies[j]) && enemies[j].animation.active && (buffs = enemies[j].buffs) != null && buffs.size() > 0
                    && (buff = (Buff)buffs.elementAt(animFrame % buffs.size())) != null && buff.iconFrame >= 0)
            {
                stateIconSprite.setFrame(buff.iconFrame);
                // The icon's y adds (elapsed / 2 + frameCounter) / 4, so the icon drifts as
                // frameCounter counts down.
                stateIconSprite.setPosition(enemies[j].posX, enemies[j].posY + (enemies[j].elapsed / 2 + frameCounter) / 4);
                stateIconSprite.paint(graphics);
            }
        }

    }

    /**
     * During input it draws the chosen action's icon (frames 5 to 7 for attack, skill, item) over
     * each living, able member who has already chosen, and the command ring over the chooser. Each
     * command takes two offsets from keys. Once the opening animation ends, all five icons show,
     * with the selected one in its highlighted frame k + 5.
     */
    public final void drawCommandIcons()
    {
        if(phase != 1)
            return;
        for(int i = 0; i <= activeIndex; i++)
        {
            if(i != activeIndex)
            {
                switch(players[i].actionType)
                {
                    case 0: // '\0'
                        menuIconSprite.setFrame(5);
                        break;
                    case 1: // '\001'
                        menuIconSprite.setFrame(6);
                        break;
                    case 2: // '\002'
                        menuIconSprite.setFrame(7);
                        break;
                }
                if(!isDead(players[i]) && isActive(players[i]))
                {
                    menuIconSprite.setPosition(partyLayout[i * 2] + Rng.keys[2], partyLayout[i * 2 + 1] + baseY + Rng.keys[3]);
                    menuIconSprite.paint(graphics);
                }
            } else
            if(menuState != 0)
            {
                // In a submenu, or in target selection reached from one, only the icon of the open
                // command is drawn.
                if(menuState != 2 && (menuState != 1 || returnMenuState != 2))
                {
                    if(menuState != 3 && (menuState != 1 || returnMenuState != 3))
                    {
                        if(menuState == 1)
                            menuIconSprite.setFrame(5);
                    } else
                    {
                        menuIconSprite.setFrame(7);
                    }
                } else
                {
                    menuIconSprite.setFrame(6);
                }
                menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[2], partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[3]);
                menuIconSprite.paint(graphics);
            } else
            if(iconAnimStep < 5)
            {
                // the command icons spread out from the centre over the first frames
                for(int j = 4; j >= 0; j--)
                {
                    menuIconSprite.setFrame(j);
                    switch(j)
                    {
                        case 0: // '\0'
                            menuIconSprite.setFrame(5);
                            menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[j * 2],
                                    partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[j * 2 + 1]);
                            break;
                        case 1: // '\001'
                            menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[j * 2] - Rng.offsets[iconAnimStep],
                                    partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[j * 2 + 1]);
                            break;
                        case 2: // '\002'
                            menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[j * 2] + Rng.offsets[iconAnimStep],
                                    partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[j * 2 + 1]);
                            break;
                        case 3: // '\003'
                            menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[j * 2],
                                    partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[j * 2 + 1] - Rng.offsets[iconAnimStep]);
                            break;
                        case 4: // '\004'
                            menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[j * 2],
                                    partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[j * 2 + 1] + Rng.offsets[iconAnimStep]);
                            break;
                    }
                    menuIconSprite.paint(graphics);
                }

                iconAnimStep++;
            } else
            {
                for(int k = 0; k < 5; k++)
                {
                    if(k == commandIndex)
                    {
                        menuIconSprite.setFrame(k + 5);
                        menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[k * 2], partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[k * 2 + 1]);
                        menuIconSprite.paint(graphics);
                    } else
                    {
                        menuIconSprite.setFrame(k);
                        menuIconSprite.setPosition(partyLayout[activeIndex * 2] + Rng.keys[k * 2], partyLayout[activeIndex * 2 + 1] + baseY + Rng.keys[k * 2 + 1]);
                        menuIconSprite.paint(graphics);
                    }
                }

            }
        }

    }

    /**
     * Draws the portrait stack and the vertical HP and MP bars for member i at the bottom left,
     * clipping to the full screen while it draws. The other members are drawn from the last index
     * down, each 15 pixels further right and 5 pixels higher. Member i is drawn last, on top, in
     * the rightmost slot. clampHpMp runs on every member first.
     */
    public final void drawPartyPanel(Graphics graphics1, int i)
    {
        int clipX = graphics1.getClipX();
        int clipY = graphics1.getClipY();
        int clipWidth = graphics1.getClipWidth();
        int clipHeight = graphics1.getClipHeight();
        graphics1.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        int drawn = 0;
        for(int j = playerCount - 1; j >= 0; j--)
        {
            players[j].clampHpMp();
            if(j != i)
            {
                players[j].sprite.setFrame(1);
                players[j].sprite.setPosition(2 + drawn * 15, TitleScreen.offsetY + 200 - 66 + (playerCount - 1 - drawn) * 5);
                players[j].sprite.paint(graphics1);
                drawn++;
            }
        }

        players[i].sprite.setFrame(0);
        players[i].sprite.setPosition(2 + (playerCount - 1) * 15, TitleScreen.offsetY + 200 - 66);
        players[i].sprite.paint(graphics1);
        vbarSprite.setPosition(panelX - 14, TitleScreen.offsetY + 200 - vbarSprite.getHeight());
        vbarSprite.paint(graphics1);
        vbarSprite.setPosition(panelX - 7, TitleScreen.offsetY + 200 - vbarSprite.getHeight());
        vbarSprite.paint(graphics1);
        // The gauges grow upward from the bottom of the bar. The numbers use anchor 36 (left,
        // bottom) with their digits stacked vertically, so each stack ends at the top of its bar.
        drawGauge(graphics1, vbarHpSprite, players[i].character.maxHp, players[i].getMaxHp(), panelX - 14 + 1, vbarSprite.getY() + vbarSprite.getHeight() - 1, vbarSprite.getHeight() - 2, false);
        drawGauge(graphics1, vbarMpSprite, players[i].character.maxMp, players[i].getMaxMp(), panelX - 7 + 1, vbarSprite.getY() + vbarSprite.getHeight() - 1, vbarSprite.getHeight() - 2, false);
        drawNumber(graphics1, numberSmallWhite, players[i].character.maxHp, panelX - 14, vbarSprite.getY(), 0, 36, false);
        drawNumber(graphics1, numberSmallWhite, players[i].character.maxMp, panelX - 7, vbarSprite.getY(), 0, 36, false);
        graphics1.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawSkillList()
    {
        if(skillList.size() > 0)
            drawSkillEntries(graphics, skillList, skillIconSprite, skillIndex, skillPage, skillColumns, skillPageCount, scrollStep, 88, 19);
    }

    /**
     * Draws one page of the list, read from its end; only the last page can hold fewer than
     * perPage entries. Example: 7 skills at 3 per page put 7 % 3 = 1 entry on the last page. The
     * selected entry gets the highlight block and gold text. Skills costing more than the member's
     * current MP turn grey. Arrows mark pages above and below.
     */
    private void drawSkillEntries(Graphics graphics1, Vector vector, Sprite sprite, int selected, int page, int perPage, int pageCount,
                                  int columns, int cellWidth, int cellHeight)
    {
        if(vector.size() > 0)
        {
            int count;
            if(page == pageCount - 1)
            {
                if(vector.size() % perPage != 0)
                    count = vector.size() % perPage;
                else
                    count = perPage;
            } else
            {
                count = perPage;
            }
            for(int i = 0; i < count; i++)
            {
                int index = page * perPage + i;
                Skill skill = (Skill)vector.elementAt(vector.size() - 1 - index);
                int column = i % columns;
                int row = i / columns;
                graphics1.setColor(0xffffff);
                if(selected == index)
                {
                    graphics1.drawRGB(iconPixels, 0, iconWidth, panelX + sprite.getWidth() + 2 + column * cellWidth, panelY + row * cellHeight, iconWidth, iconHeight, true);
                    graphics1.setColor(0xffcc33);
                }
                sprite.setFrame(skill.iconFrame);
                sprite.setPosition(panelX + 2 + column * cellWidth, panelY + 1 + row * cellHeight);
                sprite.paint(graphics1);
                if(players[activeIndex].character.maxMp < skill.mpCost)
                    graphics1.setColor(0x666666);
                graphics1.drawString(((Skill)vector.elementAt(vector.size() - 1 - index)).name,
                        panelX + sprite.getWidth() + 3 + column * cellWidth, panelY + row * cellHeight, 20);
                // The MP cost ends at x + 86 with anchor 24 (right, top); l = -1 overlaps the
                // digits by one pixel.
                drawNumber(graphics1, numberSmallBlue, skill.mpCost, panelX + sprite.getWidth() + 86 + column * cellWidth, panelY + 5 + row * cellHeight, -1, 24, true);
            }

            int arrowX = TitleScreen.screenWidth - 18;
            if(page > 0)
            {
                infoUpDownSprite.setFrame(0);
                infoUpDownSprite.setPosition(arrowX, panelY - 3);
                infoUpDownSprite.paint(graphics1);
            }
            if(page < pageCount - 1)
            {
                infoUpDownSprite.setFrame(1);
                infoUpDownSprite.setPosition(arrowX, TitleScreen.offsetY + 200 - infoUpDownSprite.getHeight());
                infoUpDownSprite.paint(graphics1);
            }
        }
    }

    /**
     * Same layout as drawSkillEntries but in list order, with goods greyed for roles in
     * skillIds and the count drawn beside the name.
     */
    private void drawItemEntries(Graphics graphics1, Vector vector, Sprite sprite, int selected, int page, int perPage, int pageCount,
                                 int columns, int cellWidth, int cellHeight)
    {
        if(vector.size() > 0)
        {
            int count;
            if(page == pageCount - 1)
            {
                if(vector.size() % perPage != 0)
                    count = vector.size() % perPage;
                else
                    count = perPage;
            } else
            {
                count = perPage;
            }
            for(int i = 0; i < count; i++)
            {
                int index = page * perPage + i;
                int column = i % columns;
                int row = i / columns;
                graphics1.setColor(0xffffff);
                if(selected == index)
                {
                    graphics1.drawRGB(iconPixels, 0, iconWidth, panelX + sprite.getWidth() + 2 + column * cellWidth, panelY + row * cellHeight, iconWidth, iconHeight, true);
                    graphics1.setColor(0xffcc33);
                }
                Goods goods;
                if((goods = (Goods)vector.elementAt(index)).skillIds != null)
                {
                    for(int j = 0; j < goods.skillIds.length; j++)
                        if(goods.skillIds[j] == players[activeIndex].character.roleId)
                        {
                            graphics1.setColor(0x666666);
                            break;
                        }

                }
                sprite.setFrame(goods.type);
                sprite.setPosition(panelX + 2 + column * cellWidth, panelY + 1 + row * cellHeight);
                sprite.paint(graphics1);
                graphics1.drawString(goods.name, panelX + sprite.getWidth() + 3 + column * cellWidth, panelY + row * cellHeight, 20);
                int amount = ((Integer)itemCounts.elementAt(index)).intValue();
                // The count is placed the width of a fixed six-character string after the icon and
                // right-aligned there.
                drawNumber(graphics1, numberSmallWhite, amount,
                        panelX + sprite.getWidth() + TitleScreen.font.stringWidth("\u554a\u554a\u554a\u554a\u554a\u554a") + column * cellWidth,
                        panelY + 5 + row * cellHeight, -1, 24, true);
            }

            if(page > 0)
            {
                infoUpDownSprite.setFrame(0);
                infoUpDownSprite.setPosition(panelX + 82, panelY - 3);
                infoUpDownSprite.paint(graphics1);
            }
            if(page < pageCount - 1)
            {
                infoUpDownSprite.setFrame(1);
                infoUpDownSprite.setPosition(panelX + 82, TitleScreen.offsetY + 200 - infoUpDownSprite.getHeight());
                infoUpDownSprite.paint(graphics1);
            }
        }
    }

    /**
     * While effectTimer is positive, it builds the actor list for BattleAnimation: the acting side
     * first, then the other side, marking the actor, the targets and those that were hit. Hit
     * enemies get a new hit pose from their animationId, tinted by the skill when the skill asks
     * for a tint. It then draws the damage digits or misses, the immune labels during the fade,
     * and lowers the alpha of flagged enemies.
     */
    private void drawEffects()
    {
        if(actorSide == 0)
        {
            if(effectTimer > 0)
            {
                BattleAnimation effect = BattleAnimation.load(effectId);
                Animation actors[] = new Animation[playerCount + enemyCount];
                for(int i = 0; i < playerCount; i++)
                {
                    actors[i] = players[i].animation;
                    actors[i].setCenter(players[i].posX + actors[i].width / 2, players[i].posY + actors[i].height / 2);
                    // The row in actionOrder gives the actor's index within its own array.
                    if(i == actionOrder[actionIndex][1])
                        actors[i].isActor = true;
                    else
                        actors[i].isActor = false;
                    actors[i].isTarget = false;
                    actors[i].isHit = false;
                }

                switch(actionKind)
                {
                    case 1: // '\001'
                    case 3: // '\003'
                    case 7: // '\007'
                        for(int i = 0; i < playerCount; i++)
                            if(i == activeUnit.index)
                            {
                                actors[i].isTarget = true;
                                actors[i].isHit = true;
                            }

                        for(int i = 0; i < enemyCount; i++)
                        {
                            actors[playerCount + i] = enemies[i].animation;
                            actors[playerCount + i].setCenter(enemies[i].posX + actors[playerCount + i].width / 2, enemies[i].posY + actors[playerCount + i].height / 2);
                            actors[playerCount + i].isActor = false;
                            actors[playerCount + i].isTarget = false;
                            actors[playerCount + i].isHit = false;
                        }

                        break;
                    case 2: // '\002'
                    case 4: // '\004'
                        for(int i = 0; i < playerCount; i++)
                            if(!isDead(players[i]))
                            {
                                actors[i].isTarget = true;
                                actors[i].isHit = true;
                            }

                        for(int i = 0; i < enemyCount; i++)
                        {
                            actors[playerCount + i] = enemies[i].animation;
                            actors[playerCount + i].setCenter(enemies[i].posX + actors[playerCount + i].width / 2, enemies[i].posY + actors[playerCount + i].height / 2);
                            actors[playerCount + i].isActor = false;
                            actors[playerCount + i].isTarget = false;
                            actors[playerCount + i].isHit = false;
                        }

                        break;
                    case 5: // '\005'
                        for(int i = 0; i < enemyCount; i++)
                        {
                            actors[playerCount + i] = enemies[i].animation;
                            actors[playerCount + i].setCenter(enemies[i].posX + actors[playerCount + i].width / 2, enemies[i].posY + actors[playerCount + i].height / 2);
                            actors[playerCount + i].isActor = false;
                            if(i == activeUnit.index)
                            {
                                actors[playerCount + i].isTarget = true;
                                if(hitFlags[0])
                                {
                                    actors[playerCount + i].isHit = true;
                                    Animation hit = Animation.create(enemies[i].character.animationId);
                                    if(GameData.paused)
                                    {
                                        hit.visible = false;
                                    } else
                                    if(activeItem == null && activeSkill.tinted)
                                    {
                                        hit.setTint(activeSkill.tintColor);
                                        hit.tinted = true;
                                        hit.tintMode = activeSkill.tintMode;
                                    }
                                    actors[playerCount + i].setHitPose(hit);
                                } else
                                {
                                    actors[playerCount + i].isHit = false;
                                }
                            } else
                            {
                                actors[playerCount + i].isTarget = false;
                                actors[playerCount + i].isHit = false;
                            }
                        }

                        break;
                    case 6: // '\006'
                        for(int i = 0; i < enemyCount; i++)
                        {
                            actors[playerCount + i] = enemies[i].animation;
                            actors[playerCount + i].setCenter(enemies[i].posX + actors[playerCount + i].width / 2, enemies[i].posY + actors[playerCount + i].height / 2);
                            actors[playerCount + i].isActor = false;
                            if(!isDead(enemies[i]))
                            {
                                actors[playerCount + i].isTarget = true;
                                if(hitFlags[i])
                                {
                                    actors[playerCount + i].isHit = true;
                                    Animation hit = Animation.create(enemies[i].character.animationId);
                                    if(GameData.paused)
                                    {
                                        hit.visible = false;
                                    } else
                                    if(!GameData.paused && activeItem == null && activeSkill.tinted)
                                    {
                                        hit.setTint(activeSkill.tintColor);
                                        hit.tinted = true;
                                        hit.tintMode = activeSkill.tintMode;
                                    }
                                    actors[playerCount + i].setHitPose(hit);
                                } else
                                {
                                    actors[playerCount + i].isHit = false;
                                }
                            } else
                            {
                                actors[playerCount + i].isTarget = false;
                                actors[playerCount + i].isHit = false;
                            }
                        }

                        break;
                }
                effect.setSprites(actors);
                // Cancels any translation so the animation draws in screen coordinates.
                graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                effect.play(RPGMIDlet.instance.titleScreen, graphics, this);
                System.gc();
            }
        } else
        if(actorSide == 1 && effectTimer > 0)
        {
            BattleAnimation effect = BattleAnimation.load(effectId);
            Animation actors[] = new Animation[enemyCount + playerCount];
            for(int i = 0; i < enemyCount; i++)
            {
                actors[i] = enemies[i].animation;
                actors[i].setCenter(enemies[i].posX + actors[i].width / 2, enemies[i].posY + actors[i].height / 2);
                if(i == actionOrder[actionIndex][1])
                    actors[i].isActor = true;
                else
                    actors[i].isActor = false;
                actors[i].isTarget = false;
                actors[i].isHit = false;
            }

            switch(actionKind)
            {
                case 1: // '\001'
                    for(int i = 0; i < playerCount; i++)
                    {
                        actors[enemyCount + i] = players[i].animation;
                        actors[enemyCount + i].setCenter(players[i].posX + actors[enemyCount + i].width / 2, players[i].posY + actors[enemyCount + i].height / 2);
                        actors[enemyCount + i].isActor = false;
                        if(i == activeUnit.index)
                        {
                            actors[enemyCount + i].isTarget = true;
                            if(hitFlags[0])
                            {
                                actors[enemyCount + i].isHit = true;
                                Animation hit = Animation.create(players[i].character.animationId);
                                if(GameData.paused)
                                {
                                    hit.visible = false;
                                } else
                                if(!GameData.paused && activeSkill.tinted)
                                {
                                    hit.setTint(activeSkill.tintColor);
                                    hit.tinted = true;
                                    hit.tintMode = activeSkill.tintMode;
                                }
                                actors[enemyCount + i].setHitPose(hit);
                            } else
                            {
                                actors[enemyCount + i].isHit = false;
                            }
                        } else
                        {
                            actors[enemyCount + i].isTarget = false;
                            actors[enemyCount + i].isHit = false;
                        }
                    }

                    break;
                case 2: // '\002'
                    for(int i = 0; i < playerCount; i++)
                    {
                        actors[enemyCount + i] = players[i].animation;
                        actors[enemyCount + i].setCenter(players[i].posX + actors[enemyCount + i].width / 2, players[i].posY + actors[enemyCount + i].height / 2);
                        actors[enemyCount + i].isActor = false;
                        if(!isDead(players[i]))
                        {
                            actors[enemyCount + i].isTarget = true;
                            if(hitFlags[i])
                            {
                                actors[enemyCount + i].isHit = true;
                                Animation hit = Animation.create(players[i].character.animationId);
                                if(GameData.paused)
                                {
                                    hit.visible = false;
                                } else
                                if(!GameData.paused && activeSkill.tinted)
                                {
                                    hit.setTint(activeSkill.tintColor);
                                    hit.tinted = true;
                                    hit.tintMode = activeSkill.tintMode;
                                }
                                actors[enemyCount + i].setHitPose(hit);
                            } else
                            {
                                actors[enemyCount + i].isHit = false;
                            }
                        } else
                        {
                            actors[enemyCount + i].isTarget = false;
                            actors[enemyCount + i].isHit = false;
                        }
                    }

                    break;
                case 5: // '\005'
                case 8: // '\b'
                    for(int i = 0; i < enemyCount; i++)
                        if(i == activeUnit.index)
                        {
                            actors[i].isTarget = true;
                            actors[i].isHit = true;
                        }

                    for(int i = 0; i < playerCount; i++)
                    {
                        actors[enemyCount + i] = players[i].animation;
                        actors[enemyCount + i].setCenter(players[i].posX + actors[enemyCount + i].width / 2, players[i].posY + actors[enemyCount + i].height / 2);
                        actors[enemyCount + i].isActor = false;
                        actors[enemyCount + i].isTarget = false;
                        actors[enemyCount + i].isHit = false;
                    }

                    break;
                case 6: // '\006'
                    for(int i = 0; i < enemyCount; i++)
                        if(!isDead(enemies[i]))
                        {
                            actors[i].isTarget = true;
                            actors[i].isHit = true;
                        }

                    for(int i = 0; i < playerCount; i++)
                    {
                        actors[enemyCount + i] = players[i].animation;
                        actors[enemyCount + i].setCenter(players[i].posX + actors[enemyCount + i].width / 2, players[i].posY + actors[enemyCount + i].height / 2);
                        actors[enemyCount + i].isActor = false;
                        actors[enemyCount + i].isTarget = false;
                        actors[enemyCount + i].isHit = false;
                    }

                    break;
            }
            effect.setSprites(actors);
            graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
            effect.play(RPGMIDlet.instance.titleScreen, graphics, this);
            System.gc();
        }
        // Slots whose hit flag is false show the miss sprite instead of digits.
        if(numbersStarted)
        {
            for(int i = 0; i < effectCount; i++)
            {
                if(attackedFlags[i])
                    drawEffectNumbers(numberEffects[i], digitEffects[i]);
                else
                    drawMissEffect(numberEffects[i]);
            }

        }
        if(numbersFading)
        {
            for(int i = 0; i < effectCount; i++)
                if(immuneFlags[i])
                    drawImmuneEffect(numberEffects[i]);

        }
        // defeated enemies fade out by lowering the alpha of their tint
        for(int i = 0; i < enemyCount; i++)
        {
            if(defeatedFlags[i])
            {
                enemies[i].animation.active = true;
                if(GameData.paused)
                {
                    enemies[i].animation.visible = false;
                } else
                {
                    enemies[i].animation.tinted = true;
                    // Each frame takes 50 off the tint's top byte. Because - binds tighter than
                    // <<, the reduced alpha is what gets shifted back into the top byte. Example:
                    // 255 becomes 205, then 155.
                    int alpha = enemies[i].animation.tint >>> 24;
                    int color = 0xffffff | alpha - 50 << 24;
                    enemies[i].animation.setTint(color);
                }
            }
        }

    }

    /**
     * Polls a key every frame but acts only when more than 3 frames have passed since the last key
     * it handled. Example: after a handled key, keys on the next three frames are read and
     * discarded, and a key on the fourth frame counts. In phase 1 the key goes to handleKey, in
     * phase 2 key -7 ends auto battle, and in phase 3 any key steps through the results, ending
     * the battle after the last.
     */
    private void handleInput()
    {
        int k = gameCanvas.pollKey();
        if(++idleLoops > 3)
        {
            switch(phase)
            {
                case 1: // '\001'
                    handleKey(k);
                    break;

                case 2: // '\002'
                    if(k == -7 && autoBattle)
                        autoBattle = false;
                    break;

                case 3: // '\003'
                    if(k != 0)
                    {
                        if(++messageIndex > resultMessages.size() - 1)
                        {
                            won = true;
                            survived = true;
                            endBattle();
                            System.gc();
                        }
                        if(messageIndex == levelUpIndex)
                            playSound("/sound/system/", "battle_lvup.mid");
                    }
                    break;
            }
            if(k != 0)
                idleLoops = 0;
        }
    }

    /**
     * Input for phase 1: keys -1 and -3 move back, -2 and -4 move forward, -5 or -6 confirms and
     * -7 cancels. In the command ring, command 0 is the hub. Example: key -1 selects 4 from 0, 1
     * or 2 and returns to 0 from 3; key -2 mirrors it between 3 and 4, and keys -3 and -4 do the
     * same for 2 and 1.
     */
    private void handleKey(int i)
    {
        if(i == -1)
        {
            switch(menuState)
            {
                case 0: // '\0'
                    switch(commandIndex)
                    {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                            commandIndex = 4;
                            break;

                        case 3: // '\003'
                            commandIndex = 0;
                            break;
                    }
                    // Moving off the escape command cancels a pending escape attempt.
                    if(escapeAttempt)
                        escapeAttempt = false;
                    refreshMessage();
                    return;

                case 1: // '\001'
                    // Kind 5 cycles through living, visible enemies; kinds 1 and 3 cycle through
                    // all members, fallen ones included, because the confirm step checks them.
                    // Kind 7 stays on the chooser, and other kinds ignore the key.
                    if(actionKind == 5)
                    {
                        do
                        {
                            target--;
                            if(target < 0)
                                target = enemyCount - 1;
                        } while(isDead(enemies[target]) || !enemies[target].animation.active);
                    } else
                    if(actionKind != 1 && actionKind != 3)
                    {
                        if(actionKind == 7)
                            target = activeIndex;
                    } else
                    if(--target < 0)
                        target = playerCount - 1;
                    refreshMessage();
                    return;

                case 2: // '\002'
                    // With scrollStep at 1, both branches step back one entry; going past the top
                    // wraps to the last entry and page.
                    if(skillIndex > 0 && skillIndex % skillColumns == 0)
                        skillIndex--;
                    else
                        skillIndex -= scrollStep;
                    if(skillIndex < 0)
                    {
                        skillIndex = skillCount - 1;
                        skillPage = skillPageCount - 1;
                    } else
                    {
                        skillPage = skillIndex / skillColumns;
                    }
                    // Resets the description scroller to its start.
                    scrollOffset = Rng.frames[2];
                    return;

                case 3: // '\003'
                    goodsIndex -= scrollStep;
                    if(goodsIndex < 0)
                    {
                        goodsIndex = goodsCount - 1;
                        goodsPage = goodsPageCount - 1;
                    } else
                    {
                        goodsPage = goodsIndex / goodsColumns;
                    }
                    scrollOffset = Rng.frames[2];
                    break;
            }
            return;
        }
        if(i == -2)
        {
            switch(menuState)
            {
                case 0: // '\0'
                    switch(commandIndex)
                    {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                            commandIndex = 3;
                            break;

                        case 4: // '\004'
                            commandIndex = 0;
                            break;
                    }
                    if(escapeAttempt)
                        escapeAttempt = false;
                    refreshMessage();
                    return;

                case 1: // '\001'
                    if(actionKind == 5)
                    {
                        do
                        {
                            target++;
                            if(target > enemyCount - 1)
                                target = 0;
                        } while(isDead(enemies[target]) || !enemies[target].animation.active);
                    } else
                    if(actionKind != 1 && actionKind != 3)
                    {
                        if(actionKind == 7)
                            target = activeIndex;
                    } else
                    if(++target > playerCount - 1)
                        target = 0;
                    refreshMessage();
                    return;

                case 2: // '\002'
                    if(skillIndex > 0 && (skillIndex + 1) % skillColumns == 0)
                        skillIndex++;
                    else
                        skillIndex += scrollStep;
                    if(skillIndex > skillCount - 1)
                    {
                        skillIndex = 0;
                        skillPage = 0;
                    } else
                    {
                        skillPage = skillIndex / skillColumns;
                    }
                    scrollOffset = Rng.frames[2];
                    return;

                case 3: // '\003'
                    goodsIndex += scrollStep;
                    if(goodsIndex > goodsCount - 1)
                    {
                        goodsIndex = 0;
                        goodsPage = 0;
                    } else
                    {
                        goodsPage = goodsIndex / goodsColumns;
                    }
                    scrollOffset = Rng.frames[2];
                    break;
            }
            return;
        }
        if(i == -3)
        {
            switch(menuState)
            {
                case 0: // '\0'
                    switch(commandIndex)
                    {
                        case 0: // '\0'
                        case 3: // '\003'
                        case 4: // '\004'
                            commandIndex = 2;
                            break;

                        case 1: // '\001'
                            commandIndex = 0;
                            break;
                    }
                    if(escapeAttempt)
                        escapeAttempt = false;
                    refreshMessage();
                    return;

                case 1: // '\001'
                    if(actionKind == 5)
                    {
                        do
                        {
                            target--;
                            if(target < 0)
                                target = enemyCount - 1;
                        } while(isDead(enemies[target]) || !enemies[target].animation.active);
                    } else
                    if(actionKind != 1 && actionKind != 3)
                    {
                        if(actionKind == 7)
                            target = activeIndex;
                    } else
                    if(--target < 0)
                        target = playerCount - 1;
                    refreshMessage();
                    return;

                // Keys -3 and -4 step by one without wrapping and stop at either end.
                case 2: // '\002'
                    skillIndex--;
                    if(skillIndex < 0)
                    {
                        skillIndex = 0;
                        skillPage = 0;
                        return;
                    }
                    skillPage = skillIndex / skillColumns;
                    return;

                case 3: // '\003'
                    goodsIndex--;
                    if(goodsIndex < 0)
                    {
                        goodsIndex = 0;
                        goodsPage = 0;
                        return;
                    }
                    goodsPage = goodsIndex / goodsColumns;
                    break;
            }
            return;
        }
        if(i == -4)
        {
            switch(menuState)
            {
                case 0: // '\0'
                    switch(commandIndex)
                    {
                        case 0: // '\0'
                        case 3: // '\003'
                        case 4: // '\004'
                            commandIndex = 1;
                            break;

                        case 2: // '\002'
                            commandIndex = 0;
                            break;
                    }
                    if(escapeAttempt)
                        escapeAttempt = false;
                    refreshMessage();
                    return;

                case 1: // '\001'
                    if(actionKind == 5)
                    {
                        do
                        {
                            target++;
                            if(target > enemyCount - 1)
                                target = 0;
                        } while(isDead(enemies[target]) || !enemies[target].animation.active);
                    } else
                    if(actionKind != 1 && actionKind != 3)
                    {
                        if(actionKind == 7)
                            target = activeIndex;
                    } else
                    if(++target > playerCount - 1)
                        target = 0;
                    refreshMessage();
                    return;

                case 2: // '\002'
                    skillIndex++;
                    if(skillIndex > skillCount - 1)
                    {
                        skillIndex = skillCount - 1;
                        skillPage = skillPageCount - 1;
                        return;
                    }
                    skillPage = skillIndex / skillColumns;
                    return;

                case 3: // '\003'
                    goodsIndex++;
                    if(goodsIndex > goodsCount - 1)
                    {
                        goodsIndex = goodsCount - 1;
                        goodsPage = goodsPageCount - 1;
                        return;
                    }
                    goodsPage = goodsIndex / goodsColumns;
                    break;
            }
            return;
        }
        if(i == -5 || i == -6)
        {
            // Remembers the menu being confirmed, so that -7 from target selection returns to it.
            returnMenuState = menuState;
            switch(menuState)
            {
                case 0: // '\0'
                    switch(commandIndex)
                    {
                        case 0: // '\0'
                            // Attack starts on the first living, visible enemy.
                            target = 0;
                            while(isDead(enemies[target]) || !enemies[target].animation.active)
                                target++;
                            actionKind = 5;
                            menuState = 1;
                            refreshMessage();
                            break;

                        case 1: // '\001'
                            menuState = 2;
                            drawMode = 2;
                            loadSkillList(activeIndex);
                            // With an empty skill list, the list stays open and the message is
                            // left unchanged; the item list below behaves the same way.
                            if(skillList.size() > 0)
                            {
                                refreshMessage();
                                break;
                            }
                            return;

                        case 2: // '\002'
                            menuState = 3;
                            drawMode = 3;
                            loadUsableItems();
                            if(usableItems.size() > 0)
                            {
                                refreshMessage();
                                break;
                            }
                            return;

                        case 3: // '\003'
                            escapeAttempt = true;
                            // With noEscape set, only the refusal text shows and input stays in
                            // the ring.
                            if(noEscape)
                            {
                                try
                                {
                                    messageText = Labels.getText50();
                                }
                                catch(Exception exception)
                                {
                                    exception.printStackTrace();
                                }
                                break;
                            }
                            escapeAttempt = true;
                            escapeSucceeded = Battle.checkInitiative(players, enemies);
                            // All members take the escape action; setPhase(2) then shows the
                            // result. Items reserved by the members before are handed back.
                            for(int k = 0; k < playerCount; k++)
                            {
                                if(k < activeIndex && players[k].actionType == 2)
                                    inventory.addItem(players[k].skillId, 1);
                                players[k].actionType = 3;
                            }

                            setPhase((byte)2);
                            return;

                        case 4: // '\004'
                            // Auto battle gives everyone a normal attack on target 0 every round
                            // until -7 is pressed. Items reserved by the members before are handed
                            // back.
                            autoBattle = true;
                            for(int j = 0; j < playerCount; j++)
                            {
                                if(j < activeIndex && players[j].actionType == 2)
                                    inventory.addItem(players[j].skillId, 1);
                                players[j].actionType = 0;
                                players[j].skillId = players[j].character.defaultSkillId;
                                players[j].index = 0;
                            }

                            setPhase((byte)2);
                            break;

                        default:
                            return;
                    }
                    break;

                case 1: // '\001'
                    // commandIndex 0, 1 and 2 are used directly as actionType attack, skill and
                    // item.
                    Combatant unit;
                    (unit = players[activeIndex]).actionType = (byte)commandIndex;
                    unit.index = target;
                    if(unit.actionType == 2)
                    {
                        // A refused target keeps the menu open: the message explains why, and
                        // returnMenuState points -7 back to the list. Kind 1 needs a living target
                        // and kind 3 a fallen one.
                        if(activeItem.minLevel == 1)
                        {
                            if(isDead(players[target]))
                            {
                                messageText = Labels.getText34();
                                returnMenuState = 3;
                                return;
                            }
                        } else
                        if(activeItem.minLevel == 3 && !isDead(players[target]))
                        {
                            messageText = Labels.getText34();
                            returnMenuState = 3;
                            return;
                        }
                    } else
                    if(unit.actionType == 1)
                    {
                        if(activeSkill.type == 1)
                        {
                            if(isDead(players[target]))
                            {
                                messageText = Labels.getText34();
                                returnMenuState = 2;
                                return;
                            }
                        } else
                        if(activeSkill.type == 3)
                        {
                            if(!isDead(players[target]))
                            {
                                messageText = Labels.getText34();
                                returnMenuState = 2;
                                return;
                            }
                        } else
                        if(activeSkill.type == 7)
                        {
                            // Kind 7 always targets the chooser.
                            target = activeIndex;
                            unit.index = target;
                            if(isDead(players[target]))
                            {
                                messageText = Labels.getText34();
                                returnMenuState = 2;
                                return;
                            }
                        }
                    }
                    // The chosen item is reserved now, so members who choose later see the reduced
                    // count.
                    if(unit.actionType == 2)
                    {
                        inventory.removeItem(activeItem.id, 1);
                        unit.skillId = activeItem.id;
                        activeItem = null;
                    } else
                    if(unit.actionType == 0)
                    {
                        unit.skillId = unit.character.defaultSkillId;
                    } else
                    if(unit.actionType == 1)
                    {
                        unit.skillId = activeSkill.id;
                        activeSkill = null;
                    }
                    // Moves to the next member able to act; after the last member the round
                    // starts.
                    do
                    {
                        menuState = 0;
                        if(activeIndex == playerCount - 1)
                        {
                            setPhase((byte)2);
                            break;
                        }
                        activeIndex++;
                        iconAnimStep = 0;
                    } while(!isActive(players[activeIndex]) || isDead(players[activeIndex]));
                    refreshMessage();
                    commandIndex = 0;
                    // drawMode follows menuState, which is 0 here, so any open list closes.
                    drawMode = menuState;
                    return;

                case 2: // '\002'
                    if(skillList.size() > 0)
                    {
                        selectSkill();
                        // A skill that costs more than the current MP cannot be chosen, and the
                        // list stays open.
                        if(players[activeIndex].character.maxMp >= activeSkill.mpCost)
                        {
                            target = 0;
                            if(actionKind == 5)
                                while(isDead(enemies[target]) || !enemies[target].animation.active)
                                    target++;
                            menuState = 1;
                            refreshMessage();
                            return;
                        }
                    }
                    break;

                case 3: // '\003'
                    if(usableItems.size() > 0)
                    {
                        boolean flag = true;
                        Goods item;
                        // Goods are refused for roles in skillIds.
                        if((item = (Goods)usableItems.elementAt(goodsIndex)).skillIds != null)
                        {
                            for(int l = 0; l < item.skillIds.length; l++)
                                if(item.skillIds[l] == players[activeIndex].character.roleId)
                                {
                                    flag = false;
                                    break;
                                }

                        }
                        if(flag)
                        {
                            selectItem();
                            target = 0;
                            if(actionKind == 5)
                                while(isDead(enemies[target]) || !enemies[target].animation.active)
                                    target++;
                            menuState = 1;
                            refreshMessage();
                            drawMode = 0;
                        }
                    }
                    break;
            }
            return;
        }
        if(i == -7)
            switch(menuState)
            {
                case 0: // '\0'
                    // Steps back to the previous member able to act and returns any item that
                    // member had reserved, so the new choice starts from the full count. With no
                    // earlier member, only the message is refreshed.
                    if(activeIndex > 0)
                    {
                        int i1 = activeIndex;
                        while(--i1 >= 0 && (!isActive(players[i1]) || isDead(players[i1])));
                        if(i1 >= 0)
                        {
                            activeIndex = i1;
                            commandIndex = 0;
                            // Going back leaves the escape command too.
                            escapeAttempt = false;
                            iconAnimStep = 0;
                            if(players[activeIndex].actionType == 2)
                                inventory.addItem(RPGMIDlet.instance.pack.getGoods(players[activeIndex].skillId).id, 1);
                        }
                    }
                    refreshMessage();
                    return;

                case 1: // '\001'
                    // Returns to the list or ring that target selection came from.
                    menuState = returnMenuState;
                    drawMode = menuState;
                    refreshMessage();
                    return;

                case 2: // '\002'
                case 3: // '\003'
                    menuState = 0;
                    drawMode = menuState;
                    refreshMessage();
                    break;
            }
    }

    /**
     * State 2 marks a fallen unit.
     */
    private static boolean isDead(Combatant unit)
    {
        if(unit.state == 2)
            return true;
        return false;
    }

    /**
     * A unit can act when it exists and its active flag is set; buff 1 clears that flag at round
     * start.
     */
    private static boolean isActive(Combatant unit)
    {
        if(unit == null)
            return false;
        if(!unit.active)
            return false;
        return true;
    }

    /**
     * Per-frame logic: animation timing during input, the action machine during round execution,
     * nothing while the results wait for keys, and the defeat countdown, which after 40 ticks ends
     * the battle as neither won nor survived.
     */
    public final void onTick()
    {
        switch(phase)
        {
            case 1: // '\001'
                tickAnimation();
                return;

            case 2: // '\002'
                tickAnimation();
                updateFight();
                return;

            case 3: // '\003'
                return;

            case 4: // '\004'
                if(++transitionTicks > 40)
                {
                    won = false;
                    survived = false;
                    endBattle();
                    System.gc();
                }
                break;
        }
    }

    /**
     * Runs the whole battle on the calling thread and returns when it ends. Loading steps
     * alternate with curtain frames until setPhase leaves phase 0. The main loop then renders,
     * ticks and reads input every 33 ms, and waits in 33 ms steps while the canvas shows a
     * message. Afterwards it clears the screen, restores the icon indexes and plays /sound/
     * followed by StageMap.soundName.
     */
    public final void run()
    {
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        while(phase == 0)
        {
            runInitStep();
            drawLoadingCurtain();
            gameCanvas.refresh();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        gameCanvas.refresh();
        int ai[];
        (ai = new int[2])[0] = GameCanvas.iconIndex[0];
        ai[1] = GameCanvas.iconIndex[1];
        GameCanvas.iconIndex[0] = 0;
        GameCanvas.iconIndex[1] = 0;
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);
        System.gc();
        // An exception inside a frame is logged and the loop carries on.
        while(!battleEnded)
        {
            try
            {
                switch(phase)
                {
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                        render();
                        break;

                    case 4: // '\004'
                        updateGameOver();
                        break;
                }
                onTick();
                handleInput();
                gameCanvas.refresh();
                if(gameCanvas.showMessage)
                {
                    while(gameCanvas.showMessage)
                        Thread.sleep(33L);
                    continue;
                }
                Thread.sleep(33L);
            }
            catch(Exception exception)
            {
                System.err.println("run err!");
                exception.printStackTrace();
            }
        }
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        // With strongEnabled, each member's HP and MP are reset from calcAttack(0) and calcMaxMp.
        if(GameController.strongEnabled)
        {
            for(int i = 0; i < players.length; i++)
            {
                players[i].character.maxHp = players[i].character.calcAttack(0);
                players[i].character.maxMp = players[i].character.calcMaxMp();
            }

        }
        GameCanvas.iconIndex = ai;
        TitleScreen.loopCount = -1;
        TitleScreen.playMusic(new StringBuffer().append("/sound/").append(StageMap.soundName).toString());
    }

    // Mode 0 sorts by speed, 1 shuffles, 2 lists the party first and 3 the enemies first.
    private void sortOrTurnOrder(byte byte0)
    {
        switch(byte0)
        {
            case 0: // '\0'
                for(int i = 0; i < actionCount - 1; i++)
                {
                    for(int j = 0; j < actionCount - 1 - i; j++)
                    {
                        if(actionOrder[j][2] < actionOrder[j + 1][2])
                        {
                            int ai[] = actionOrder[j];
                            actionOrder[j] = actionOrder[j + 1];
                            actionOrder[j + 1] = ai;
                        }
                    }

                }

                return;

            case 1: // '\001'
                for(int k = 0; k < actionCount; k++)
                    actionOrder[k][2] = 0;

                for(int l = 0; l < actionCount; l++)
                {
                    int i1;
                    // Each unit starts at a random row and moves forward to the next row whose
                    // speed column is 0, which the loop above cleared.
                    for(i1 = (rng.nextInt() >>> 16) % actionCount; actionOrder[i1][2] != 0; i1 = (i1 + 1) % actionCount);
                    if(l < playerCount)
                    {
                        actionOrder[i1][0] = 0;
                        actionOrder[i1][1] = l;
                        actionOrder[i1][2] = players[l].getAgility();
                    } else
                    {
                        actionOrder[i1][0] = 1;
                        actionOrder[i1][1] = l - playerCount;
                        actionOrder[i1][2] = enemies[l - playerCount].getAgility();
                    }
                }

                return;

            case 2: // '\002'
                for(int j1 = 0; j1 < actionCount; j1++)
                    if(j1 < playerCount)
                    {
                        actionOrder[j1][0] = 0;
                        actionOrder[j1][1] = j1;
                        actionOrder[j1][2] = players[j1].getAgility();
                        // Speed varies by a random -20 to +20 percent, with the result truncated.
                        // Example: agility 50 with -20 gives 40; with +13 it gives 50 + 650 / 100
                        // = 56.
                        actionOrder[j1][2] += actionOrder[j1][2] * ((rng.nextInt() >>> 16) % 41 - 20) / 100;
                    } else
                    {
                        actionOrder[j1][0] = 1;
                        actionOrder[j1][1] = j1 - playerCount;
                        actionOrder[j1][2] = enemies[j1 - playerCount].getAgility();
                        actionOrder[j1][2] += actionOrder[j1][2] * ((rng.nextInt() >>> 16) % 41 - 20) / 100;
                    }

                return;

            case 3: // '\003'
                for(int k1 = 0; k1 < actionCount; k1++)
                    if(k1 < enemyCount)
                    {
                        actionOrder[k1][0] = 1;
                        actionOrder[k1][1] = k1;
                        actionOrder[k1][2] = enemies[k1].getAgility();
                        actionOrder[k1][2] += actionOrder[k1][2] * ((rng.nextInt() >>> 16) % 41 - 20) / 100;
                    } else
                    {
                        actionOrder[k1][0] = 0;
                        actionOrder[k1][1] = k1 - enemyCount;
                        actionOrder[k1][2] = players[k1 - enemyCount].getAgility();
                        actionOrder[k1][2] += actionOrder[k1][2] * ((rng.nextInt() >>> 16) % 41 - 20) / 100;
                    }

                break;
        }
    }

    /**
     * Plays only when OptionMenu.enabled is set.
     */
    private static void playSound(String s, String s1)
    {
        if(OptionMenu.enabled)
            TitleScreen.playMusic(new StringBuffer().append(s).append(s1).toString());
    }

    /**
     * Right-aligns the background at x = screenWidth - width, so a 256-pixel image on a 240-pixel
     * screen starts at -16. The first setPosition is replaced at once.
     */
    private void loadBackground(String s)
    {
        backgroundSprite = loadSprite(backgroundSprite, "", s, 0, 0);
        backgroundSprite.setPosition(0, yOffset);
        backgroundSprite.setPosition(0 + (TitleScreen.screenWidth - backgroundSprite.getWidth()), yOffset);
    }

    /**
     * Returns the given sprite if it is already loaded; otherwise it loads /images/ followed by s
     * and s1. A frame size below 1 loads the image as a single frame. If loading fails, the error
     * is logged and null is returned.
     */
    public static Sprite loadSprite(Sprite sprite, String s, String s1, int i, int j)
    {
        if(sprite != null)
            return sprite;
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("/images/");
        stringbuffer.append(s);
        stringbuffer.append(s1);
        Sprite sprite1 = null;
        try
        {
            if(i >= 1 && j >= 1)
                sprite1 = new Sprite(Image.createImage(stringbuffer.toString()), i, j);
            else
                sprite1 = new Sprite(Image.createImage(stringbuffer.toString()));
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer().append("載入圖片 ").append(s1).append("錯誤！").toString());
            exception.printStackTrace();
        }
        return sprite1;
    }

    /**
     * Draws a bar showing i out of j, one sprite per pixel: frame 0 at the start, frame 2 at the
     * end and frame 1 between. The length scales through i * 10000 / j to keep four decimal
     * places. Example: length 40 and value 37 of 120 give 37 * 10000 / 120 = 3083, then 40 * 3083
     * / 10000 = 12 pixels. A value of 0 draws nothing. flag true grows right from k; false grows
     * up toward y = l.
     */
    private static void drawGauge(Graphics graphics1, Sprite sprite, int i, int j, int k, int l,
                                  int i1, boolean flag)
    {
        int j1 = i1 * (i * 10000 / j) / 10000;
        if(i != 0)
        {
            if(flag)
            {
                for(int k1 = k; k1 < j1 + k; k1++)
                {
                    if(k1 == k)
                        sprite.setFrame(0);
                    else
                    if(k1 == j1 + k - 1)
                        sprite.setFrame(2);
                    else
                        sprite.setFrame(1);
                    sprite.setPosition(k1, l);
                    sprite.paint(graphics1);
                }

                return;
            }
            for(int l1 = l - j1; l1 < l; l1++)
            {
                if(l1 == l - j1)
                    sprite.setFrame(0);
                else
                if(l1 == l - 1)
                    sprite.setFrame(2);
                else
                    sprite.setFrame(1);
                sprite.setPosition(k, l1);
                sprite.paint(graphics1);
            }

        }
    }

    /**
     * Returns an array of w times h entries, each set to k.
     */
    private static int[] newFilledArray(int i, int j, int k)
    {
        int ai[] = new int[i * j];
        for(int l = 0; l < ai.length; l++)
            ai[l] = k;

        return ai;
    }

    /**
     * Draws a slot's digits with the most significant on the left, each raised by its bounce
     * height times 3 pixels. The sprite is white for non-negative values and green for negative
     * ones; a critical hit uses the large sprite. damageFrames has no table for more than four
     * digits, so such numbers are not drawn.
     */
    private void drawEffectNumbers(int ai[], int ai1[])
    {
        Sprite sprite = null;
        if(ai[0] >= 0)
            sprite = numberMediumWhite;
        else
        if(ai[0] < 0)
            sprite = numberMediumGreen;
        if(criticalHit)
            sprite = numberLargeWhite;
        int ai2[];
        if((ai2 = damageFrames(ai[3], ai[4])) != null)
        {
            for(int i = ai[3]; i >= 1; i--)
            {
                // Digit i sits i sprite widths left of the slot's x; with anchor 24, drawNumber
                // puts the digit's right edge there.
                int j = sprite.getWidth() * i;
                drawNumber(graphics, sprite, ai1[i], ai[1] - j, ai[2] - ai2[i - 1] * 3, 0, 24, true);
            }

        }
    }

    /**
     * Centres the miss sprite on the slot, using the single-value bounce table.
     */
    private void drawMissEffect(int ai[])
    {
        int ai2[];
        if((ai2 = damageFrames(0, ai[4])) != null)
        {
            missSprite.setPosition(ai[1] - missSprite.getWidth() / 2, ai[2] - ai2[0] * 3);
            missSprite.paint(graphics);
        }
    }

    /**
     * Centres the immune sprite on the slot, using the same bounce table as a miss.
     */
    private void drawImmuneEffect(int ai[])
    {
        int ai2[];
        if((ai2 = damageFrames(0, ai[4])) != null)
        {
            immuneSprite.setPosition(ai[1] - immuneSprite.getWidth() / 2, ai[2] - ai2[0] * 3);
            immuneSprite.paint(graphics);
        }
    }

    // Bounce heights per digit for the given digit count and remaining frame.
    private static int[] damageFrames(int i, int j)
    {
        // j runs from 14 when a number appears down to 1. Any j outside 1 to 14, or a count above
        // 4, returns null. Example: 3 digits with 13 frames left give 1, 2, 3, so the units digit
        // rises 3 pixels, the tens 6 and the hundreds 9.
        switch(i)
        {
            case 0: // '\0'
                switch(j)
                {
                    case 1: // '\001'
                        return (new int[] {
                            0
                        });

                    case 2: // '\002'
                        return (new int[] {
                            0
                        });

                    case 3: // '\003'
                        return (new int[] {
                            0
                        });

                    case 4: // '\004'
                        return (new int[] {
                            1
                        });

                    case 5: // '\005'
                        return (new int[] {
                            0
                        });

                    case 6: // '\006'
                        return (new int[] {
                            1
                        });

                    case 7: // '\007'
                        return (new int[] {
                            0
                        });

                    case 8: // '\b'
                        return (new int[] {
                            1
                        });

                    case 9: // '\t'
                        return (new int[] {
                            2
                        });

                    case 10: // '\n'
                        return (new int[] {
                            1
                        });

                    case 11: // '\013'
                        return (new int[] {
                            0
                        });

                    case 12: // '\f'
                        return (new int[] {
                            0
                        });

                    case 13: // '\r'
                        return (new int[] {
                            0
                        });

                    case 14: // '\016'
                        return (new int[] {
                            0
                        });
                }
                break;

            case 1: // '\001'
                switch(j)
                {
                    case 1: // '\001'
                        return (new int[] {
                            0
                        });

                    case 2: // '\002'
                        return (new int[] {
                            0
                        });

                    case 3: // '\003'
                        return (new int[] {
                            0
                        });

                    case 4: // '\004'
                        return (new int[] {
                            1
                        });

                    case 5: // '\005'
                        return (new int[] {
                            0
                        });

                    case 6: // '\006'
                        return (new int[] {
                            1
                        });

                    case 7: // '\007'
                        return (new int[] {
                            0
                        });

                    case 8: // '\b'
                        return (new int[] {
                            1
                        });

                    case 9: // '\t'
                        return (new int[] {
                            2
                        });

                    case 10: // '\n'
                        return (new int[] {
                            1
                        });

                    case 11: // '\013'
                        return (new int[] {
                            0
                        });

                    case 12: // '\f'
                        return (new int[] {
                            0
                        });

                    case 13: // '\r'
                        return (new int[] {
                            0
                        });

                    case 14: // '\016'
                        return (new int[] {
                            0
                        });
                }
                break;

            case 2: // '\002'
                switch(j)
                {
                    case 1: // '\001'
                        return (new int[] {
                            0, 0
                        });

                    case 2: // '\002'
                        return (new int[] {
                            0, 0
                        });

                    case 3: // '\003'
                        return (new int[] {
                            0, 0
                        });

                    case 4: // '\004'
                        return (new int[] {
                            0, 0
                        });

                    case 5: // '\005'
                        return (new int[] {
                            1, 0
                        });

                    case 6: // '\006'
                        return (new int[] {
                            0, 1
                        });

                    case 7: // '\007'
                        return (new int[] {
                            1, 0
                        });

                    case 8: // '\b'
                        return (new int[] {
                            2, 1
                        });

                    case 9: // '\t'
                        return (new int[] {
                            3, 2
                        });

                    case 10: // '\n'
                        return (new int[] {
                            2, 3
                        });

                    case 11: // '\013'
                        return (new int[] {
                            1, 2
                        });

                    case 12: // '\f'
                        return (new int[] {
                            0, 1
                        });

                    case 13: // '\r'
                        return (new int[] {
                            0, 0
                        });

                    case 14: // '\016'
                        return (new int[] {
                            0, 0
                        });
                }
                break;

            case 3: // '\003'
                switch(j)
                {
                    case 1: // '\001'
                        return (new int[] {
                            0, 0, 0
                        });

                    case 2: // '\002'
                        return (new int[] {
                            0, 0, 0
                        });

                    case 3: // '\003'
                        return (new int[] {
                            0, 0, 0
                        });

                    case 4: // '\004'
                        return (new int[] {
                            0, 0, 0
                        });

                    case 5: // '\005'
                        return (new int[] {
                            1, 0, 0
                        });

                    case 6: // '\006'
                        return (new int[] {
                            0, 1, 0
                        });

                    case 7: // '\007'
                        return (new int[] {
                            1, 0, 1
                        });

                    case 8: // '\b'
                        return (new int[] {
                            0, 1, 0
                        });

                    case 9: // '\t'
                        return (new int[] {
                            1, 0, 1
                        });

                    case 10: // '\n'
                        return (new int[] {
                            2, 1, 0
                        });

                    case 11: // '\013'
                        return (new int[] {
                            3, 2, 1
                        });

                    case 12: // '\f'
                        return (new int[] {
                            2, 3, 2
                        });

                    case 13: // '\r'
                        return (new int[] {
                            1, 2, 3
                        });

                    case 14: // '\016'
                        return (new int[] {
                            0, 1, 2
                        });
                }
                break;

            case 4: // '\004'
                switch(j)
                {
                    case 1: // '\001'
                        return (new int[] {
                            0, 0, 0, 0
                        });

                    case 2: // '\002'
                        return (new int[] {
                            0, 0, 0, 0
                        });

                    case 3: // '\003'
                        return (new int[] {
                            0, 0, 0, 0
                        });

                    case 4: // '\004'
                        return (new int[] {
                            0, 0, 0, 0
                        });

                    case 5: // '\005'
                        return (new int[] {
                            1, 0, 0, 0
                        });

                    case 6: // '\006'
                        return (new int[] {
                            0, 1, 0, 0
                        });

                    case 7: // '\007'
                        return (new int[] {
                            1, 0, 1, 0
                        });

                    case 8: // '\b'
                        return (new int[] {
                            0, 1, 0, 1
                        });

                    case 9: // '\t'
                        return (new int[] {
                            1, 0, 1, 0
                        });

                    case 10: // '\n'
                        return (new int[] {
                            2, 1, 0, 1
                        });

                    case 11: // '\013'
                        return (new int[] {
                            3, 2, 1, 0
                        });

                    case 12: // '\f'
                        return (new int[] {
                            2, 3, 2, 1
                        });

                    case 13: // '\r'
                        return (new int[] {
                            1, 2, 3, 2
                        });

                    case 14: // '\016'
                        return (new int[] {
                            0, 1, 2, 3
                        });
                }
                break;
        }
        return null;
    }

    // Draws a number digit by digit; i1 is the Graphics anchor, flag chooses horizontal layout.
    private static void drawNumber(Graphics graphics1, Sprite sprite, int i, int j, int k, int l,
                                   int i1, boolean flag)
    {
        int j1 = j;
        int k1 = k;
        int l1 = 0;
        int i2 = i;
        // Counts the digits; 0 counts as one digit.
        do
        {
            l1++;
        } while((i2 /= 10) != 0);
        // The anchors follow the Graphics constants: 3 centre both ways, 6 left-middle, 10
        // right-middle, 17 top-centre, 20 top-left, 24 top-right, 33 bottom-centre, 36
        // bottom-left, 40 bottom-right. l is the gap between digits. Example: 305 with width 7, l
        // = -1 and anchor 24 starts at x - 3 * 6 = x - 18, putting its digits at x - 18, x - 12
        // and x - 6.
        switch(i1)
        {
            case 3: // '\003'
                if(flag)
                {
                    j1 = j - l1 * (sprite.getWidth() + l) / 2;
                    k1 = k - sprite.getHeight() / 2;
                } else
                {
                    j1 = j - sprite.getWidth() / 2;
                    k1 = k - l1 * (sprite.getHeight() + l) / 2;
                }
                break;

            case 6: // '\006'
                if(flag)
                {
                    j1 = j;
                    k1 = k - sprite.getHeight() / 2;
                } else
                {
                    j1 = j;
                    k1 = k - l1 * (sprite.getHeight() + l) / 2;
                }
                break;

            case 10: // '\n'
                if(flag)
                {
                    j1 = j - l1 * (sprite.getWidth() + l);
                    k1 = k - sprite.getHeight() / 2;
                } else
                {
                    j1 = j - sprite.getWidth();
                    k1 = k - l1 * (sprite.getHeight() + l) / 2;
                }
                break;

            case 17: // '\021'
                if(flag)
                {
                    j1 = j - l1 * (sprite.getWidth() + l) / 2;
                    k1 = k;
                } else
                {
                    j1 = j - sprite.getWidth() / 2;
                    k1 = k;
                }
                break;

            case 20: // '\024'
                j1 = j;
                k1 = k;
                break;

            case 24: // '\030'
                if(flag)
                {
                    j1 = j - l1 * (sprite.getWidth() + l);
                    k1 = k;
                } else
                {
                    j1 = j - sprite.getWidth();
                    k1 = k;
                }
                break;

            case 33: // '!'
                if(flag)
                {
                    j1 = j - l1 * (sprite.getWidth() + l) / 2;
                    k1 = k - sprite.getHeight();
                } else
                {
                    j1 = j - sprite.getWidth() / 2;
                    k1 = k - l1 * (sprite.getHeight() + l);
                }
                break;

            case 36: // '$'
                if(flag)
                {
                    j1 = j;
                    k1 = k - sprite.getHeight();
                } else
                {
                    j1 = j;
                    k1 = k - l1 * (sprite.getHeight() + l);
                }
                break;

            case 40: // '('
                if(flag)
                {
                    j1 = j - l1 * (sprite.getWidth() + l);
                    k1 = k - sprite.getHeight();
                } else
                {
                    j1 = j - sprite.getWidth();
                    k1 = k - l1 * (sprite.getHeight() + l);
                }
                break;
        }
        int j2 = 0;
        if(flag)
        {
            for(int k2 = 0; k2 < l1; k2++)
            {
                // Each position takes its digit by place value. Only four places are handled, so
                // the value should stay within 0 to 9999.
                switch(l1 - k2)
                {
                    case 1: // '\001'
                        j2 = i % 10;
                        break;

                    case 2: // '\002'
                        j2 = i % 100 / 10;
                        break;

                    case 3: // '\003'
                        j2 = i % 1000 / 100;
                        break;

                    case 4: // '\004'
                        j2 = i / 1000;
                        break;
                }
                sprite.setFrame(j2);
                sprite.setPosition(j1 + k2 * (sprite.getWidth() + l), k1);
                sprite.paint(graphics1);
            }

            return;
        }
        for(int l3 = 0; l3 < l1; l3++)
        {
            switch(l1 - l3)
            {
                case 1: // '\001'
                    j2 = i % 10;
                    break;

                case 2: // '\002'
                    j2 = i % 100 / 10;
                    break;

                case 3: // '\003'
                    j2 = i % 1000 / 100;
                    break;

                case 4: // '\004'
                    j2 = i / 1000;
                    break;
            }
            sprite.setFrame(j2);
            sprite.setPosition(j1, k1 + l3 * (sprite.getHeight() + l));
            sprite.paint(graphics1);
        }

    }

    /**
     * Leaves fallen members with 1 HP, stops the music and lets run's loop exit.
     */
    public final void endBattle()
    {
        for(int i = 0; i < playerCount; i++)
            if(isDead(players[i]))
                players[i].character.maxHp = 1;

        releaseResources();
        battleEnded = true;
    }

    /**
     * Stops the music that is playing.
     */
    private static void releaseResources()
    {
        TitleScreen.stopMusic();
    }

    /**
     * Enemy AI. A roll from 1 to 100 at or below escapeChance makes the unit try to escape.
     * Otherwise it picks a skill by weight: index 0, the first skill loaded, counts as a normal
     * attack (actionType 0), and any other index as a skill. The target index depends on the
     * skill's kind: group kinds use 0 and kind 8 uses the unit itself.
     */
    private void chooseAction(Combatant units[], int i, Combatant opponents[])
    {
        if((rng.nextInt() >>> 16) % 100 + 1 <= units[i].character.escapeChance)
        {
            units[i].actionType = 3;
            return;
        }
        int j = pickSkillIndex(units[i].character);
        Skill skill = new Skill(Integer.parseInt((String)units[i].character.getSkillIds().elementAt(j)));
        units[i].skillId = skill.id;
        switch(skill.type)
        {
            case 1: // '\001'
                units[i].index = pickTargetIndex(opponents);
                break;

            case 2: // '\002'
                units[i].index = 0;
                break;

            case 5: // '\005'
                units[i].index = pickTargetIndex(units);
                break;

            case 6: // '\006'
                units[i].index = 0;
                break;

            case 8: // '\b'
                units[i].index = i;
                break;
        }
        if(j == 0)
        {
            units[i].actionType = 0;
            return;
        }
        units[i].actionType = 1;
    }

    // Picks a random living target, the one with the most HP, or the one with the least HP.
    private static int pickTargetIndex(Combatant units[])
    {
        int i = 0;
        int j;
        // Rolls 1 to 39 pick j % length whatever that unit's state; updateFight moves kinds 1 and
        // 5 off a fallen target. Rolls 40 to 69 pick the living unit with the most HP, starting
        // from index 0, and 70 to 100 the one with the least. Example: HP 80, 30, 50 give index 0
        // for the most and 1 for the least.
        if((j = (rng.nextInt() >>> 16) % 100 + 1) < 40)
            i = j % units.length;
        else
        if(j >= 40 && j < 70)
        {
            for(int k = 0; k < units.length; k++)
                if(units[k].state != 2 && units[k].character.maxHp > units[i].character.maxHp)
                    i = k;

        } else
        {
            for(int l = 0; l < units.length; l++)
                if(units[l].state != 2 && units[l].character.maxHp < units[i].character.maxHp)
                    i = l;

        }
        return i;
    }

    /**
     * Weighted pick over the role's skill weights, with a roll from 1 to the total; a total of
     * zero gives 0. Example: weights 60, 30, 10 give 0 for rolls 1 to 60, 1 for 61 to 90 and 2 for
     * 91 to 100.
     */
    private static int pickSkillIndex(Role role)
    {
        Vector vector = role.getSkillWeights();
        int i = 0;
        int j = 0;
        int k = 0;
        for(int l = 0; l < vector.size(); l++)
            i += ((Integer)vector.elementAt(l)).intValue();

        if(i == 0)
            return 0;
        int i1 = (rng.nextInt() >>> 16) % i + 1;
        for(int j1 = 0; j1 < vector.size(); j1++)
        {
            k += ((Integer)vector.elementAt(j1)).intValue();
            if(j < i1 && i1 <= k)
                return j1;
            j = k;
        }

        return 0;
    }

    /**
     * Builds a monster Role from the resource /text/<id>, read field by field with
     * DataInputStream, and returns null when the resource is absent. It opens the stream through
     * current's class, so a scene must exist first. After a read error, the partly filled role is
     * still returned.
     */
    public static Role loadMonster(int id)
    {
        InputStream inputstream;
        if((inputstream = current.getClass().getResourceAsStream(new StringBuffer().append("/text/").append(id).toString())) == null)
            return null;
        DataInputStream datainputstream = new DataInputStream(inputstream);
        Role role;
        (role = new Role()).roleId = id;
        try
        {
            role.normalAnimId = datainputstream.readInt();
            role.animationId = datainputstream.readInt();
            role.name = datainputstream.readUTF();
            role.level = datainputstream.readInt();
            // The maximum goes to baseHp/baseMp, which getMaxHp/getMaxMp read; maxHp/maxMp hold
            // the current values.
            role.baseHp = datainputstream.readInt();
            role.maxHp = datainputstream.readInt();
            role.baseMp = datainputstream.readInt();
            role.maxMp = datainputstream.readInt();
            // Strength, defence, intellect, agility, luck, resistance, spirit, stamina, evasion and
            // critical rate go to the bases that Battle's attack, defence, magic power, agility,
            // hit, magic defence, strength, vitality, evasion and critical terms read.
            role.baseStrength = datainputstream.readInt();
            role.baseWisdom = datainputstream.readInt();
            role.baseSpeed = datainputstream.readInt();
            role.baseAgility = datainputstream.readInt();
            role.baseLuck = datainputstream.readInt();
            role.baseMagicAttack = datainputstream.readInt();
            role.baseDefence = datainputstream.readInt();
            role.baseMagicDefence = datainputstream.readInt();
            role.baseAttack = datainputstream.readInt();
            role.baseEvade = datainputstream.readInt();
            role.setExpCap(datainputstream.readInt());
            role.gold = datainputstream.readInt();
            int i = 0;
            // Three skill entries, each an id and a weight. An id of -1 marks an empty slot, and
            // the first id present becomes defaultSkillId.
            for(int j = 0; j < 3; j++)
            {
                int k = datainputstream.readInt();
                int j1 = datainputstream.readInt();
                if(k != -1)
                {
                    role.getSkillIds().addElement(String.valueOf(k));
                    role.getSkillWeights().addElement(new Integer(j1));
                    if(i == 0)
                        role.defaultSkillId = k;
                    i++;
                }
            }

            // Drop tables hold Role.defaultSlots entries, each an item id, a rate and a condition.
            if(role.dropItemIds == null)
                role.dropItemIds = new int[Role.defaultSlots];
            if(role.dropRates == null)
                role.dropRates = new int[Role.defaultSlots];
            if(role.dropConditions == null)
                role.dropConditions = new int[Role.defaultSlots];
            for(int l = 0; l < Role.defaultSlots; l++)
            {
                role.dropItemIds[l] = datainputstream.readInt();
                role.dropRates[l] = datainputstream.readInt();
                role.dropConditions[l] = datainputstream.readInt();
            }

            byte byte1;
            // A count byte is followed by that many resisted status ids; zero or a negative count
            // leaves the array unset.
            if((byte1 = datainputstream.readByte()) > 0)
            {
                role.resistedStatusIds = new int[byte1];
                for(int k1 = 0; k1 < role.resistedStatusIds.length; k1++)
                    role.resistedStatusIds[k1] = datainputstream.readInt();

            }
            // escapeChance is compared with chooseAction's roll of 1 to 100.
            role.escapeChance = datainputstream.readInt();
        }
        catch(IOException ioexception)
        {
            System.err.println("dis read int err!!");
            ioexception.printStackTrace();
        }
        try
        {
            datainputstream.close();
        }
        catch(IOException ioexception1)
        {
            ioexception1.printStackTrace();
        }
        return role;
    }

    /**
     * x,y pairs for one to three members, with x measured back from the right edge of the screen.
     * Any other count returns null, so the party must have one to three members.
     */
    private static int[] getPartyLayout(int i)
    {
        switch(i)
        {
            case 1: // '\001'
                return (new int[] {
                    TitleScreen.screenWidth - 65, 50
                });

            case 2: // '\002'
                return (new int[] {
                    TitleScreen.screenWidth - 40, 15, TitleScreen.screenWidth - 65, 50
                });

            case 3: // '\003'
                return (new int[] {
                    TitleScreen.screenWidth - 40, 15, TitleScreen.screenWidth - 65, 50, TitleScreen.screenWidth - 45, 100
                });
        }
        return null;
    }
}
