/*
 * Holds the parameters of one scripted battle event and carries it out on the battle scene
 * captured at construction. Each public method is one kind of command: changing HP, MP, buffs,
 * stats, skills or equipment, swapping roles or monsters, or a presentation effect such as a
 * message, sprite animation, screen shake or music fade. The presentation effects run their own
 * draw, refresh and sleep loops on the calling thread and block until they finish. Which fields
 * matter depends on the method called. Party members are mostly picked by roleId and enemies by
 * targetIndex, and redrawFrame supplies the shared scene repaint.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EventCommand {
    public int slot;
    /**
     * Amount used by the HP, MP and stat commands, with its sign set by positive: a delta of 30
     * with positive false subtracts 30.
     */
    public int delta = 0;
    /**
     * When true, the HP, MP, buff and restore commands hit every member of the chosen side. When
     * false they hit only party members matching roleId, or the enemy at targetIndex.
     */
    public boolean applyToAll = true;
    public boolean positive = true;
    /**
     * Lets changeHp store a result of zero or below; without it such a result becomes 1.
     */
    public boolean allowZero = false;
    public int effectId;
    /**
     * Chooses which role stat applyStatChange and applyStatChangeToTarget alter; a value with no
     * case changes nothing.
     */
    public byte attrType = 0;
    public String spriteName;
    public int[] frameSequence;
    public int frameCount;
    public int spriteX;
    public int spriteY;
    /**
     * Milliseconds each playSprite frame waits.
     */
    public long frameDelay = 33L;
    public int posX = 0;
    public int posY = Rng.baseY;
    /**
     * When set, playSprite runs one extra frame and repaints the scene over it, so the sprite is
     * gone at the end.
     */
    public boolean looping = false;
    public boolean keepAlive = true;
    public String soundName;
    public boolean soundMuted;
    public boolean fadeOutOld;
    public boolean fadeIn;
    public String backgroundName;
    public int monsterId;
    public String entryName;
    public int roleId;
    public int targetIndex;
    public BattleScene world;
    public String message;
    public int newRoleId;
    public int equipSlot;
    public int equipId;
    /**
     * Horizontal pixel offset of each playShakeAnimation step.
     */
    public int moveStep = 5;
    public long stepDelay = 33L;
    /**
     * playShakeAnimation stops when its counter equals this, so it must be at least 1.
     */
    public int stepCount = 5;
    public int targetMode;               // 0 = by roleId, 1 = by targetIndex
    /**
     * Index of the combatant applyAction acted on; as a field it carries over from earlier calls.
     */
    public int resolvedIndex;
    /**
     * Target index for applyAction, where -1 asks for a random one.
     */
    public int fixedIndex;
    public int itemId;
    /**
     * When set, applyAction makes the combatant act at once rather than only changing its orders.
     */
    public boolean runDirectly;
    /**
     * Action type applyAction assigns; values 0 and 1 also pick a skill and a target.
     */
    public byte newState;

    public EventCommand(int slot) {
        this.slot = slot;
        // world is fixed here and never read again from BattleScene.current, so a command must be
        // built while the battle it acts on is current.
        world = BattleScene.current;
    }

    /**
     * Acts on the scene that is current at call time, not on any command's world.
     */
    public static void markRedraw() {
        BattleScene.current.pendingRedraw = true;
    }

    /**
     * Indices at or above enemyCount are ignored.
     */
    public static void stopAnimation(int idx) {
        if (idx < BattleScene.current.enemyCount)
            BattleScene.current.enemies[idx].animation.active = false;
    }

    /**
     * Indices at or above enemyCount are ignored.
     */
    public static void setSurviveLethal(int idx) {
        if (idx < BattleScene.current.enemyCount)
            BattleScene.current.enemies[idx].surviveLethal = true;
    }

    /**
     * Applies the signed delta to character.maxHp of the chosen party members through changeHp. It
     * then renders the whole scene and pushes it to the screen.
     */
    public final void applyHealth() {
        int actualDelta = positive ? delta : (-1 * delta);
        Combatant[] arr = world.players;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                changeHp(arr[i], actualDelta);
                arr[i].update();
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].character.roleId == roleId) {
                    changeHp(arr[i], actualDelta);
                    arr[i].update();
                }
            }
        }
        world.render();
        world.gameCanvas.refresh();
    }

    /**
     * Stores maxHp plus d, with the floor set by allowZero. Example: maxHp 20 and d -30 give -10,
     * stored as 1, or as -10 when allowZero is set.
     */
    private void changeHp(Combatant c, int d) {
        int current = c.character.maxHp;
        int after = current + d;
        // A combatant whose maxHp is already 0 is left unchanged, so these commands cannot raise
        // it from 0.
        if (c.character.maxHp == 0) return;
        c.character.maxHp = (after > 0) ? after : (allowZero ? after : 1);
        c.update();
    }

    /**
     * Enemy form of applyHealth. It chooses by index instead of roleId and does not redraw, so the
     * change shows only at the next render.
     */
    public final void applyHealthToTarget() {
        int actualDelta = positive ? delta : (-1 * delta);
        Combatant[] arr = world.enemies;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                changeHp(arr[i], actualDelta);
            }
        } else {
            // A targetIndex outside the array matches nothing, so no enemy changes.
            for (int i = 0; i < arr.length; i++) {
                if (i == targetIndex)
                    changeHp(arr[i], actualDelta);
            }
        }
    }

    /**
     * Same selection as applyHealth, applied to maxMp through changeMp and followed by a redraw.
     */
    public final void applyMp() {
        int actualDelta = positive ? delta : (-1 * delta);
        Combatant[] arr = world.players;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                changeMp(arr[i], actualDelta);
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].character.roleId == roleId)
                    changeMp(arr[i], actualDelta);
            }
        }
        world.render();
        world.gameCanvas.refresh();
    }

    /**
     * Unlike changeHp there is no zero guard and no floor here: the sum is stored and then
     * clampHpMp is called on the combatant.
     */
    private static void changeMp(Combatant c, int d) {
        int newMp = c.character.maxMp + d;
        c.character.maxMp = newMp;
        c.clampHpMp();
    }

    /**
     * Enemy form of applyMp, chosen by targetIndex and without a redraw.
     */
    public final void applyMpToTarget() {
        int actualDelta = positive ? delta : (-1 * delta);
        Combatant[] arr = world.enemies;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                changeMp(arr[i], actualDelta);
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (i == targetIndex)
                    changeMp(arr[i], actualDelta);
            }
        }
    }

    /**
     * Calls Buff.apply once per chosen party member. With positive set, effectId goes in the
     * fourth argument and the second is null; otherwise the two swap. Both byte arrays always hold
     * 100.
     */
    public final void applyStatusEffect() {
        Combatant[] arr = world.players;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                Buff.apply(arr[i], !positive ? new int[]{effectId} : null, new byte[]{100},
                        positive ? new int[]{effectId} : null, new byte[]{100});
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].character.roleId == roleId)
                    Buff.apply(arr[i], !positive ? new int[]{effectId} : null, new byte[]{100},
                            positive ? new int[]{effectId} : null, new byte[]{100});
            }
        }
    }

    /**
     * Enemy form of applyStatusEffect, choosing by targetIndex.
     */
    public final void applyStatusEffectToTarget() {
        Combatant[] arr = world.enemies;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                Buff.apply(arr[i], !positive ? new int[]{effectId} : null, new byte[]{100},
                        positive ? new int[]{effectId} : null, new byte[]{100});
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (i == targetIndex)
                    Buff.apply(arr[i], !positive ? new int[]{effectId} : null, new byte[]{100},
                            positive ? new int[]{effectId} : null, new byte[]{100});
            }
        }
    }

    /**
     * Clears buffs and resets maxHp and maxMp from getMaxHp and getMaxMp for the chosen party
     * members. No redraw follows.
     */
    public final void restoreAll() {
        Combatant[] arr = world.players;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                arr[i].buffs.removeAllElements();
                arr[i].character.maxHp = arr[i].getMaxHp();
                arr[i].character.maxMp = arr[i].getMaxMp();
                arr[i].update();
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].character.roleId == roleId) {
                    arr[i].buffs.removeAllElements();
                    arr[i].character.maxHp = arr[i].getMaxHp();
                    arr[i].character.maxMp = arr[i].getMaxMp();
                    arr[i].update();
                }
            }
        }
    }

    /**
     * Unlike the player version, this also sets animation.active so a defeated enemy shows again.
     */
    public final void restoreTarget() {
        Combatant[] arr = world.enemies;
        if (applyToAll) {
            for (int i = 0; i < arr.length; i++) {
                arr[i].buffs.removeAllElements();
                arr[i].character.maxHp = arr[i].getMaxHp();
                arr[i].character.maxMp = arr[i].getMaxMp();
                arr[i].animation.active = true;
                arr[i].update();
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (i == targetIndex) {
                    arr[i].buffs.removeAllElements();
                    arr[i].character.maxHp = arr[i].getMaxHp();
                    arr[i].character.maxMp = arr[i].getMaxMp();
                    arr[i].animation.active = true;
                    arr[i].update();
                }
            }
        }
    }

    /**
     * When positive, adds entryName to the skill list of role roleId, skipping it if already
     * present; otherwise removes its first occurrence. An unknown roleId, or removing a name not
     * in the list, changes nothing.
     */
    public final void toggleSkill() {
        Role r = null;
        r = RPGMIDlet.instance.roleManger.findRole(roleId);
        if (r == null) return;
        Vector flags = r.getSkillIds();
        if (positive) {
            for (int i = 0; i < flags.size(); i++) {
                String tag = (String) flags.elementAt(i);
                if (tag.equals(entryName)) return;
            }
            r.getSkillIds().addElement(entryName);
        } else {
            for (int i = 0; i < flags.size(); i++) {
                String tag = (String) flags.elementAt(i);
                if (tag.equals(entryName)) {
                    flags.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Takes ten ticks of 100 ms each. On tick 5 the enemy is swapped for the monster at
     * monsterId, and on tick 10 it is drawn without the flash again.
     */
    public final void transformEnemy() {
        boolean done = false;
        int counter = 0;
        int tick = 0;
        world.enemies[targetIndex].animation.forceDraw = true;
        while (!done) {
            redrawFrame();
            world.gameCanvas.refresh();

            int alphaStep;
            // fade alpha out for five ticks, then back in
            if (++counter <= 5) {
                // Alpha is the top byte of tint, and each step moves it by 50 while keeping the
                // low bytes at 0xFFFFFF. From alpha 255, ticks 1 to 5 give 205, 155, 105, 55 and
                // 5, and ticks 6 to 10 climb back by 50 each.
                alphaStep = (((world.enemies[targetIndex].animation.tint >>> 24) - 50) << 24) | 0xFFFFFF;
                world.enemies[targetIndex].animation.setTint(alphaStep);
            } else {
                alphaStep = (((world.enemies[targetIndex].animation.tint >>> 24) + 50) << 24) | 0xFFFFFF;
                world.enemies[targetIndex].animation.setTint(alphaStep);
            }

            if (counter == 5) {
                // Bottom edge of the old sprite, kept so the new monster is bottom-aligned.
                // Example: posY 40 and height 60 give 100, and a new height of 80 puts the enemy
                // at posY 20.
                int size = world.enemies[targetIndex].posY + world.enemies[targetIndex].animation.height;
                world.enemies[targetIndex].character = BattleScene.loadMonster(monsterId);
                // animation and frameMap are cleared before update(), and the animation read on
                // the next lines must come from that update for the new character.
                world.enemies[targetIndex].animation = null;
                world.enemies[targetIndex].frameMap = null;
                world.enemies[targetIndex].update();
                int x = world.enemies[targetIndex].posX;
                int y = size - world.enemies[targetIndex].animation.height;
                world.enemies[targetIndex].posY = y;
                world.enemies[targetIndex].animation.setPosition(x, y);
                world.enemies[targetIndex].animation.forceDraw = true;
                // The new sprite starts at the alpha reached on tick 5, so ticks 6 to 10 fade it
                // in from there.
                world.enemies[targetIndex].animation.setTint(alphaStep);
            } else if (counter == 10) {
                // setTint turns forceDraw on, so forceDraw is cleared after it.
                world.enemies[targetIndex].animation.setTint(0xFFFFFF);
                world.enemies[targetIndex].animation.forceDraw = false;
                redrawFrame();
                done = true;
            }

            // Every tick, the last included, sleeps 100 ms, so the effect lasts at least one
            // second.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once if the target is out of range or already playing. Otherwise HP is set back
     * to baseHp and the sprite is revealed from the top down, two rows per frame.
     */
    public final void reviveEnemy() {
        Graphics g = world.graphics;
        if (targetIndex >= world.enemyCount) return;
        if (world.enemies[targetIndex].animation.active) return;

        // HP is restored and update() applied before the animation is switched back on.
        world.enemies[targetIndex].character.maxHp = world.enemies[targetIndex].character.baseHp;
        world.enemies[targetIndex].update();
        world.enemies[targetIndex].animation.active = true;

        short w = world.enemies[targetIndex].animation.width;
        short h = world.enemies[targetIndex].animation.height;
        int left = world.enemies[targetIndex].animation.x;
        int top = world.enemies[targetIndex].animation.y;
        int halfH = h / 2;

        world.gameCanvas.refresh();

        // Each frame paints the whole sprite but refreshes only its top i*2 rows. With height 40
        // there are 20 frames, showing 0, 2, up to 38 rows.
        for (int i = 0; i < halfH; i++) {
            long t0 = System.currentTimeMillis();
            world.enemies[targetIndex].animation.paint(g);
            world.gameCanvas.refreshRegion(left, top, w, i * 2);
            long t1 = System.currentTimeMillis();
            try {
                // Sleeps 33 ms, or the paint time when that is longer: a 50 ms paint sleeps 50 ms.
                long delay = t1 - t0 > 33 ? (t1 - t0) : 33L;
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                System.err.println("anime sperit err!!");
                e.printStackTrace();
            }
        }
    }

    public final void endBattle() {
        // BattleAction.execute reads survived from its scene to choose successMessages over
        // failMessages.
        world.survived = true;
        world.endBattle();
    }

    public final void playSound() {
        // When OptionMenu.enabled is false nothing happens at all, not even the fade-out.
        if (!OptionMenu.enabled) return;
        // Level saved before any fading, which the new track is brought back to.
        int volumeBefore = OptionMenu.getVolume();

        // State 400 is the MMAPI STARTED state. When fadeOutOld is set, music that is currently
        // playing is stepped down ten times, 300 ms apart, and then stopped.
        if (TitleScreen.musicPlayer != null && TitleScreen.musicPlayer.getState() == 400) {
            if (fadeOutOld) {
                int steps = 10;
                for (int i = 0; i < steps; i++) {
                    TitleScreen.adjustVolume(-10);
                    try {
                        Thread.sleep(300L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                TitleScreen.stopMusic();
            }
        }

        // A muted command has still faded out and stopped the old track above before returning
        // here.
        if (soundMuted) return;
        TitleScreen.playMusic("/sound/" + soundName);
        // Playback starts at zero volume and, when fadeIn is set, is adjusted in the loop below.
        TitleScreen.adjustVolume(-100);

        if (!fadeIn) {
            // Without fadeIn, adjusting by the difference takes the volume straight back to the
            // saved level.
            TitleScreen.adjustVolume(volumeBefore - TitleScreen.volume);
            return;
        }

        // Up to ten steps of +10, 300 ms apart, stopping once volume reaches the saved level. From
        // 0 to 60 this is six steps, about 1.8 seconds.
        int maxSteps = 10;
        for (int i = 0; i < maxSteps; i++) {
            if (TitleScreen.volume >= volumeBefore) return;
            TitleScreen.adjustVolume(10);
            try {
                Thread.sleep(300L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the background sprite from backgroundName while keeping its current screen position.
     */
    public final void setBackground() {
        int x = world.backgroundSprite.getX();
        int y = world.backgroundSprite.getY();
        world.backgroundSprite = null;
        world.backgroundSprite = BattleScene.loadSprite(world.backgroundSprite, "", backgroundName, 0, 0);
        world.backgroundSprite.setPosition(x, y);
        redrawFrame();
        world.gameCanvas.refresh();
    }

    public final void applyStatChange() {
        // Linear search of the role manager's list: the first role with roleId is used, and an
        // unknown id changes nothing.
        Vector roles = RPGMIDlet.instance.roleManger.roles;
        Role r = null;
        for (int i = 0; i < roles.size(); i++) {
            if (((Role) roles.elementAt(i)).roleId == roleId) {
                r = (Role) roles.elementAt(i);
                break;
            }
        }

        if (r == null) return;

        // Each case changes its own stat by delta, clamped; case 5 changes the level.
        int delta = positive ? this.delta : (-1 * this.delta);
        switch (attrType) {
            case 0:
                // baseHp (max HP) is clamped to 1..9999. The attack cap is also 9999, while the
                // other stats are capped at 255.
                r.baseHp = Math.min(Math.max(delta + r.baseHp, 1), 9999);
                return;
            case 1:
                delta += r.baseStrength;
                r.baseStrength = Math.min(Math.max(delta, 1), 9999);
                return;
            case 2:
                delta += r.baseSpeed;
                r.baseSpeed = Math.min(Math.max(delta, 1), 255);
                return;
            case 3:
                delta += r.baseAgility;
                r.baseAgility = Math.min(Math.max(delta, 1), 255);
                return;
            case 4:
                delta += r.baseWisdom;
                r.baseWisdom = Math.min(Math.max(delta, 1), 255);
                return;
            case 5:
                break;
            case 6:
                r.baseMagicAttack = Math.min(Math.max(delta + r.baseMagicAttack, 1), 255);
                return;
            case 7:
                r.baseEvade = Math.min(Math.max(delta + r.baseEvade, 1), 255);
                // fall through
            default:
                // Any attrType without its own case lands here and leaves the role unchanged.
                return;
        }
        // Only case 5 reaches this line; level is clamped to 1..255, so 250 plus 10 gives 255.
        r.level = Math.min(Math.max(delta + r.level, 1), 255);
    }

    /**
     * Only party members are searched, and the last one matching roleId is used. A nonzero equip
     * id already in equipSlot is added to the inventory before setEquip overwrites that slot.
     */
    public final void replaceEquipment() {
        Combatant[] arr = world.players;
        Role r = null;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].character.roleId == roleId)
                r = arr[i].character;
        }
        if (r == null) return;

        // equipSlot must be a valid index into equipIds; a slot holding 0 adds nothing to the
        // inventory.
        if (r.equipIds[equipSlot] != 0) {
            world.inventory.addItem(r.equipIds[equipSlot], 1);
        }
        r.setEquip(equipSlot, equipId);
    }

    public final void showMessage() {
        // Each segment holds visibleChars - 2 characters, so visibleChars must be above 2.
        // Example: visibleChars 12 and a 23-character message give 10 per segment and 3 segments,
        // 0-10, 10-20 and 20-23.
        int charsPerLine = world.visibleChars - 2;
        int lines = message.length() / charsPerLine;
        if (message.length() % charsPerLine != 0)
            lines++;

        Vector segments = new Vector();
        for (int i = 0; i < lines; i++) {
            int start = i * charsPerLine;
            String segment;
            // The last segment takes the remainder, which may be shorter than charsPerLine.
            if (i == lines - 1)
                segment = message.substring(start, message.length());
            else
                segment = message.substring(start, start + charsPerLine);
            segments.addElement(segment);
        }
        showSpeechBubbles(segments);
    }

    /**
     * Blocks until the player has stepped past the last segment. Each 33 ms frame redraws the
     * scene, the party panel, one segment and a wait arrow.
     */
    private void showSpeechBubbles(Vector segments) {
        boolean done = false;
        int index = 0;
        // Text and arrow coordinates come from entries 4 to 7 of Rng.frames; only arrowX changes
        // later.
        int textY = Rng.frames[4];
        int textX = Rng.frames[5];
        int arrowY = Rng.frames[6];
        int arrowX = Rng.frames[7];
        int blinkTimer = 0;
        long lastKeyTime = 0;
        Image arrowImage = null;

        try {
            // On failure the error is printed and arrowImage stays null.
            arrowImage = Image.createImage("/images/system/speak_wait.png");
        } catch (Exception e) {
            System.err.println("err!!");
            e.printStackTrace();
        }

        lastKeyTime = System.currentTimeMillis();
        while (!done) {
            Graphics g = world.graphics;
            world.paintBackground(g);
            world.drawPlayers();
            world.drawEnemies();
            world.drawPartyPanel(g, world.actorIndex);

            g.setColor(0xFFFFFF);
            world.messageText = (String) segments.elementAt(index);
            // Anchor 20 is TOP|LEFT and 0x11 is TOP|HCENTER in the MIDP Graphics constants.
            world.graphics.drawString(world.messageText, textY, textX, 20);
            world.graphics.drawImage(arrowImage, arrowY, arrowX, 0x11);
            world.gameCanvas.refresh();

            // Either of the two key codes advances, but only 500 ms after the last accepted press.
            // The timer starts with the loop, so each segment stays up at least half a second even
            // with the key held.
            if (world.gameCanvas.pollKey() == -5 || world.gameCanvas.pollKey() == -6) {
                long now = System.currentTimeMillis();
                if (now - lastKeyTime > 500L) {
                    index++;
                    if (index == segments.size()) done = true;
                    lastKeyTime = now;
                }
            }

            // make the wait arrow bob up and down
            if (++blinkTimer > 10)
                arrowX = Rng.frames[7] + 2;
            // Timer values 11 to 20 lower the arrow by 2 pixels, and 21 resets it, so each
            // position holds for about ten frames.
            if (blinkTimer > 20) {
                blinkTimer = 0;
                arrowX = Rng.frames[7];
            }

            try {
                Thread.sleep(33L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void playSprite() {
        Sprite sprite = null;
        sprite = BattleScene.loadSprite(sprite, "", spriteName, spriteX, spriteY);
        if (frameSequence != null) {
            sprite.setFrameSequence(frameSequence);
        }
        sprite.setPosition(posX, posY);

        boolean done = false;
        Graphics g = world.graphics;
        int counter = 0;
        // Example: frameCount 4 gives 4 paints, or 5 with looping. There the last paint is covered
        // by redrawFrame before the refresh, so the sprite leaves the screen; without looping the
        // final frame stays drawn.
        int frames = looping ? frameCount + 1 : frameCount;

        redrawFrame();
        while (!done) {
            redrawFrame();
            sprite.paint(g);
            counter++;
            // MIDP Sprite.nextFrame wraps to the first frame after the last one in the sequence.
            sprite.nextFrame();

            if (counter == frames) {
                if (looping) redrawFrame();
                done = true;
            }
            world.gameCanvas.refresh();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void playShakeAnimation() {
        boolean done = false;
        int counter = 0;
        // The start position is saved and restored on the final step, so the background ends where
        // it began whether stepCount is odd or even.
        int startX = world.backgroundSprite.getX();
        int startY = world.backgroundSprite.getY();
        int w = world.backgroundSprite.getWidth();
        int h = world.backgroundSprite.getHeight();

        while (!done) {
            Graphics g = world.graphics;
            g.setColor(0);
            // The background's starting area is filled black each step, so the strip the moved
            // background uncovers shows black.
            g.fillRect(startX, startY, w, h);
            shakeStep(counter);
            counter++;
            if (counter == stepCount) {
                world.backgroundSprite.setPosition(startX, startY);
                done = true;
            }
            redrawFrame();
            world.drawPartyPanel(world.graphics, world.actorIndex);
            world.gameCanvas.refresh();
            try {
                Thread.sleep(stepDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Even steps move right by moveStep and odd steps move back, so the background alternates
     * between its start x and start x plus moveStep.
     */
    private void shakeStep(int step) {
        if (step % 2 == 0)
            world.backgroundSprite.move(moveStep, 0);
        else
            world.backgroundSprite.move(-moveStep, 0);
    }

    public final void replaceRole() {
        // Only the first party member with roleId is replaced. The slot keeps its Combatant but
        // gets the role found for newRoleId, a cleared animation and actionType 5 before update().
        int targetIdx = 0;
        boolean found = false;
        for (int i = 0; i < world.players.length; i++) {
            if (world.players[i].character.roleId == roleId) {
                targetIdx = i;
                found = true;
                break;
            }
        }
        if (!found) return;

        world.players[targetIdx].character = null;
        world.players[targetIdx].animation = null;
        world.players[targetIdx].character = RPGMIDlet.instance.roleManger.findRole(newRoleId);
        world.players[targetIdx].actionType = 5;
        world.players[targetIdx].update();
    }

    public final void applyAction() {
        Combatant c = null;
        if (targetMode == 0) {
            // With no break, the last matching member wins. With no match, resolvedIndex keeps its
            // previous value and the bounds check below decides.
            for (int i = 0; i < world.playerCount; i++) {
                if (world.players[i].character.roleId == roleId) {
                    resolvedIndex = i;
                }
            }
            if (resolvedIndex < world.playerCount)
                c = world.players[resolvedIndex];
        } else if (targetMode == 1) {
            resolvedIndex = targetIndex;
            if (resolvedIndex < world.enemyCount)
                c = world.enemies[resolvedIndex];
        }
        // c stays null for a targetMode other than 0 or 1, or for an index out of range, and then
        // nothing changes.
        if (c == null) return;

        // The previous orders are saved so that runDirectly can put them back after the forced
        // action.
        byte origState = c.actionType;
        int origSkill = c.skillId;
        int origTarget = c.index;

        c.actionType = newState;
        switch (newState) {
            case 0: // the character's start skill
                c.skillId = c.character.defaultSkillId;
                if (targetMode == 0) {
                    // fixedIndex -1 asks for a random target. nextInt() >>> 16 gives 0..65535,
                    // never negative, so the modulo lands in 0..count-1; for example 65535 % 3 is
                    // 0. Party members target an enemy here and enemies a party member.
                    if (fixedIndex == -1)
                        c.index = (Rng.rng.nextInt() >>> 16) % world.enemyCount;
                    else
                        c.index = fixedIndex;
                } else if (targetMode == 1) {
                    if (fixedIndex == -1)
                        c.index = (Rng.rng.nextInt() >>> 16) % world.playerCount;
                    else
                        c.index = fixedIndex;
                }
                break;
            case 1: // the given skill
            {
                c.skillId = itemId;
                Skill sk = new Skill(itemId);
                // Skill types 1 and 3 target a party member, 5 an enemy, and 8 the combatant's own
                // resolvedIndex. The test below is true for every type except 5, so any other type
                // takes fixedIndex as given, even -1.
                if (sk.type == 1 || sk.type == 3) {
                    if (fixedIndex == -1)
                        c.index = (Rng.rng.nextInt() >>> 16) % world.playerCount;
                    else
                        c.index = fixedIndex;
                } else if (sk.type == 7 || sk.type != 5) {
                    if (sk.type == 8)
                        c.index = resolvedIndex;
                    else
                        c.index = fixedIndex;
                } else {
                    if (fixedIndex == -1)
                        c.index = (Rng.rng.nextInt() >>> 16) % world.enemyCount;
                    else
                        c.index = fixedIndex;
                }
            }
            break;
            // Other newState values change only actionType.
            default:
                break;
        }

        if (runDirectly) {
            // actionOrder rows hold the side in [0] and the index in [1]. The matching row is
            // swapped into actionIndex so this combatant acts next.
            int[][] queue = BattleScene.current.actionOrder;
            int idx = BattleScene.current.actionIndex;
            int fromIdx = 0;
            boolean found = false;
            // move this combatant's entry to the current slot of the action order
            for (int i = 0; i < queue.length; i++) {
                if (queue[i][0] == c.side && queue[i][1] == resolvedIndex) {
                    fromIdx = i;
                    found = true;
                    int[] tmp = queue[i];
                    queue[i] = queue[idx];
                    queue[idx] = tmp;
                    break;
                }
            }
            // If no row matches, no turn runs and the new orders stay on the combatant.
            if (found) {
                world.battleState = 0;
                boolean done = false;
                // Ticks and renders the battle every 33 ms until battleState reaches 3, which
                // becomes 4, or phase becomes 3 or 4.
                while (!done) {
                    world.onTick();
                    world.render();
                    world.gameCanvas.refresh();
                    if (world.battleState == 3) {
                        world.battleState = 4;
                        done = true;
                    }
                    int phase = world.phase;
                    if (phase == 3 || phase == 4) done = true;
                    try {
                        Thread.sleep(33L);
                    } catch (InterruptedException e) {
                        System.err.println("direct run err!");
                        e.printStackTrace();
                    }
                }
                // battleState is forced to 4, the rows are swapped back and the saved orders
                // restored, so the turn order and the combatant's orders are as before.
                world.battleState = 4;
                int[] tmp = queue[idx];
                queue[idx] = queue[fromIdx];
                queue[fromIdx] = tmp;
                c.actionType = origState;
                c.skillId = origSkill;
                c.index = origTarget;
            }
        }
    }

    /**
     * Same as applyStatChange, but on an enemy role. Here baseHp is capped at 99999 and the evade
     * and hit cases also apply.
     */
    public final void applyStatChangeToTarget() {
        Role r = null;
        // targetIndex must index world.enemies; the stats changed are those of that enemy's own
        // character.
        r = world.enemies[targetIndex].character;
        if (r == null) return;

        // Example: an enemy baseHp of 99990 with +20 ends at 99999, and baseAttack 5 with -10 ends
        // at 1.
        int delta = positive ? this.delta : (-1 * this.delta);
        switch (attrType) {
            case 0:
                r.baseHp = Math.min(Math.max(r.baseHp + delta, 1), 99999);
                return;
            case 1:
                delta += r.baseStrength;
                r.baseStrength = Math.min(Math.max(delta, 1), 9999);
                return;
            case 2:
                delta += r.baseSpeed;
                r.baseSpeed = Math.min(Math.max(delta, 1), 255);
                return;
            case 3:
                delta += r.baseAgility;
                r.baseAgility = Math.min(Math.max(delta, 1), 255);
                return;
            case 4:
                delta += r.baseWisdom;
                r.baseWisdom = Math.min(Math.max(delta, 1), 255);
                return;
            case 5:
                break;
            case 6:
                r.baseMagicAttack = Math.min(Math.max(delta + r.baseMagicAttack, 1), 255);
                return;
            case 7:
                r.baseEvade = Math.min(Math.max(delta + r.baseEvade, 1), 255);
                return;
            case 8:
                r.baseAttack = Math.min(Math.max(delta + r.baseAttack, 1), 9999);
                return;
            case 9:
                r.baseLuck = Math.min(Math.max(delta + r.baseLuck, 1), 9999);
                // fall through
            default:
                return;
        }
        // Reached only for case 5, which clamps level to 1..255.
        r.level = Math.min(Math.max(delta + r.level, 1), 255);
    }

    /**
     * Sets world.turnBlocked; unlockInput clears it again.
     */
    public final void lockInput() {
        world.turnBlocked = true;
    }

    public final void unlockInput() {
        world.turnBlocked = false;
    }

    /**
     * Paints the background, then the party, then the enemies, so the combatants overlay the
     * background. It neither draws the party panel nor refreshes the canvas; callers do that.
     */
    private void redrawFrame() {
        world.paintBackground(world.graphics);
        world.drawPlayers();
        world.drawEnemies();
    }
}
