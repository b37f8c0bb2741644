/*
 * Holds one fighter's battle state: its Role, side, chosen action, active buffs and the animation
 * drawn for it. update is the per-tick entry point. It clamps HP and MP to limits scaled by buffs,
 * derives state 0, 1 or 2 from HP, and swaps the animation when needed. loadFrameMap turns
 * per-frame durations into a repeated frame-index sequence, which is cached per combatant for the
 * normal and weak animations. Battle reads actionType, skillId, buffs and side and writes the HP
 * that update later checks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * 戰鬥角色實體類別
 * 封裝角色在戰鬥場景中的狀態、動畫、Buff列表等
 */
public final class Combatant
{
    /** 對應的角色資料 */
    public Role character;
    /** 角色狀態：0=正常, 1=瀕死, 2=倒下 */
    public byte state;
    /** 所屬陣營：0=我方, 1=敵方 */
    public int side;
    public boolean active;
    /** 顯示位置座標 */
    public int posX;
    public int posY;
    /** 當前戰鬥動畫實例 */
    public Animation animation;
    public boolean loop;
    public int elapsed;
    /** 當前選定的動作類型：0=攻擊, 1=技能, 2=道具 */
    public byte actionType;

    /** 當前選定的技能或道具ID */
    public int skillId;
    /** 動畫影格播放序列（正常狀態／瀕死狀態） */
    public int[] frameMap;
    public int[] frameMapB;
    public int index;
    /** 角色身上正在作用中的狀態/Buff列表 */
    public Vector buffs;
    /** HP歸零時是否保留1點HP */
    public boolean surviveLethal;

    /** 戰鬥用Sprite */
    public Sprite sprite;
    /** 本回合是否已處理過狀態（每回合一次） */
    public boolean turnProcessed;

    /**
     * 建構函式
     * 初始化預設值
     */
    public Combatant()
    {
        this.frameMap = null;
        this.frameMapB = null;

        this.posX = 0; this.posY = 0;

        this.active = true;
        this.loop = true;
        // 5 matches none of the 0..2 cases that Battle switches on, so no action is selected until
        // one is assigned.
        this.actionType = 5;
        this.buffs = new Vector();
        this.surviveLethal = false;
        this.sprite = null;
    }

    /**
     * 限制HP/MP在合法範圍
     */
    public final void clampHpMp()
    {
        // The value is first capped at the buffed maximum and then floored at 0, so a negative
        // maximum still yields 0.
        this.character.maxHp = Math.max(Math.min(this.character.maxHp, this.getMaxHp()), 0);
        this.character.maxMp = Math.max(Math.min(this.character.maxMp, this.getMaxMp()), 0);
    }

    /**
     * 戰鬥狀態更新
     * 處理狀態變更、動畫切換
     */
    public final void update()
    {
        // Clamping comes first, so over-healing from Battle is trimmed before the state is judged.
        this.clampHpMp();

        byte prevState = this.state;

        // 檢查即死狀態
        if (Buff.isInstantDeath(this.buffs))
        {
            // Instant death is applied before the survive check, so surviveLethal still leaves 1
            // HP.
            this.character.maxHp = 0;
        }

        // 保底HP=1
        if ((this.surviveLethal) && (this.character.maxHp <= 0))
            this.character.maxHp = 1;

        // 根據HP更新戰鬥狀態：0=正常, 1=瀕死, 2=倒下
        if (this.character.maxHp > this.getMaxHp() / 3)
            this.state = 0;
        else if (this.character.maxHp <= 0)
        {
            // Example with a maximum of 90: 31 HP is state 0, 30 down to 1 is state 1, and 0 is
            // state 2. A downed combatant loses all its buffs.
            if (this.side == 1)
                this.animation.active = false;
            this.state = 2;
            this.buffs.removeAllElements();
        }
        else {
            this.state = 1;
        }

        // 特定狀態下強制為狀態1
        if (Buff.isWeakened(this.buffs))
            this.state = 1;

        // 狀態變化時重置動畫
        if ((this.side == 0) && (prevState != this.state))
            this.animation = null;

        // 根據狀態切換對應動畫
        if (this.animation == null)
        {
            if (this.side == 0)
            {
                switch (this.state)
                {
                case 0:
                    this.animation = Animation.create(this.character.normalAnimId);
                    if (GameData.paused) {
                        this.animation.running = false;
                    }
                    // The frame map must be built before it is assigned, because loadFrameMap only
                    // fills it when it is still null. After that the cached map is reused for
                    // every later animation of the same type.
                    this.loadFrameMap(this.animation, (byte)0);
                    this.animation.frameSequence = this.frameMap;

                    break;

                case 1:
                    this.animation = Animation.create(this.character.weakAnimId);
                    if (GameData.paused)
                        this.animation.running = false;
                    this.loadFrameMap(this.animation, (byte)1);
                    this.animation.frameSequence = this.frameMapB;
                    break;

                case 2:
                    this.animation = Animation.create(this.character.downAnimId);
                    if (GameData.paused) {
                        this.animation.running = false;
                    }
                    break;
                }
            }
            else
            {
                this.animation = Animation.create(this.character.normalAnimId);
                if (GameData.paused)
                    this.animation.running = false;
                this.loadFrameMap(this.animation, (byte)0);
                this.animation.frameSequence = this.frameMap;
            }
        }

        // The position is pushed to the animation on every update, so changes to posX and posY
        // take effect the next tick.
        this.animation.setPosition(this.posX, this.posY);
    }

    /**
     * 取得當前最大HP（含Buff加成）
     * @return 最大HP
     */
    public final int getMaxHp()
    {
        // Example: a base of 200 with modifier 120 gives 240.
        int maxHp = this.character.calcAttack(this.side);
        return maxHp * Buff.getModifier(this.buffs, 0) / 100;
    }

    /**
     * 取得當前最大MP（含Buff加成）
     * @return 最大MP
     */
    public final int getMaxMp()
    {
        int maxMp = this.character.calcMaxMp();
        return maxMp * Buff.getModifier(this.buffs, 1) / 100;
    }

    /**
     * 取得當前敏捷值（含Buff加成）
     * @return 敏捷值
     */
    public final int getAgility()
    {
        // Agility scaled by modifier slot 4.
        int i = this.character.calcAgility();
        return i * Buff.getModifier(this.buffs, 4) / 100;
    }

    /**
     * 載入動畫影格映射表
     * 將動畫中每幀的停留時間轉換成實際播放的格數
     * @param anim 動畫實例
     * @param iType 類型：0=正常動畫, 1=瀕死動畫
     */
    private void loadFrameMap(Animation anim, byte iType)
    {
        int k = 0;
        switch (iType)
        {
        case 0:
            if (this.frameMap == null)
            {
                // One row per frame holds that frame's index repeated once per 33-unit tick.
                int[][] fset = new int[anim.getFrameCount()][];
                int total = 0;
                int l = 0;
                int offset = 0;
                while (k < fset.length)
                {
                    anim.currentFrame = k;
                    int sum = anim.getFrameDuration();

                    // 每33為一格，餘數達5則多補一格
                    offset = sum / 33;
                    // The remainder rounds up from 5. Example: 100 gives 3 ticks, 70 gives 2 and
                    // 38 gives 2. Durations of 100 and 38 produce the map [0,0,0,1,1]. A frame
                    // shorter than 5 gets no ticks and is never shown.
                    if (sum % 33 >= 5)
                        offset++;

                    fset[k] = new int[offset];
                    for (l = 0; l < fset[k].length; l++)
                        fset[k][l] = k;

                    total += offset;
                    k++;
                }

                this.frameMap = new int[total];

                // t advances by each row's length after its last element, so the rows are
                // concatenated in frame order.
                int t = 0;
                for (int idx = 0; idx < fset.length; idx++)
                {
                    int c = fset[idx].length;
                    for (l = 0; l < c; l++)
                    {
                        this.frameMap[(t + l)] = fset[idx][l];
                        if (l == c - 1)
                            t += l + 1;
                    }
                }
            }
            break;

        case 1:
            // This mirrors case 0 for the weak animation and caches the result in frameMapB.
            if (this.frameMapB == null)
            {
                int[][] fset = new int[anim.getFrameCount()][];
                int total = 0;
                int l = 0;
                int offset = 0;
                while (k < fset.length)
                {
                    anim.currentFrame = k;
                    int sum = anim.getFrameDuration();

                    offset = sum / 33;
                    if (sum % 33 >= 5)
                        offset++;

                    fset[k] = new int[offset];
                    for (l = 0; l < fset[k].length; l++) {
                        fset[k][l] = k;
                    }
                    total += offset;
                    k++;
                }

                this.frameMapB = new int[total];

                int t = 0;
                for (int idx = 0; idx < fset.length; idx++)
                {
                    int c = fset[idx].length;
                    for (l = 0; l < c; l++)
                    {
                        this.frameMapB[(t + l)] = fset[idx][l];
                        if (l == c - 1)
                            t += l + 1;
                    }
                }
            }

            break;
        }
    }
}
