#!/usr/bin/env python3
"""Writes every game resource under src/main/resources: texts, maps, battle data, sprites and
blank placeholder PNGs. Rerunnable: python3 tools/gen.py (from the project root or anywhere)."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# --- DataOutputStream helpers (big-endian; UTF = writeUTF) ---
def b(v): return struct.pack('>b', v)
def z(v): return struct.pack('>?', v)
def s(v): return struct.pack('>h', v)
def i(v): return struct.pack('>i', v)
def utf(t):
    d = t.encode('utf-8')  # no NUL or supplementary chars here, so this equals modified UTF-8
    return s(len(d)) + d
def ints(*vs): return b''.join(i(v) for v in vs)


def put(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# --- a tiny PNG writer: w x h in one RGBA colour, with an optional 1-pixel border ---
def png(path, w, h, rgba=(0, 0, 0, 0), border=None):
    rows = []
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            edge = border and (x == 0 or y == 0 or x == w - 1 or y == h - 1)
            row += bytes(border if edge else rgba)
        rows.append(bytes(row))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    put('/images/' + path if not path.startswith('/') else path,
        b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))


# ======================= /info.txt (Labels) and /text/set =======================
L = ['表'] * 100
L[1:8] = ['沒有可賣的物品', '數量：/　個', '請選擇商品', '數量已達上限', '金錢不足', '確定賣出嗎？', '確定購買嗎？']
L[9] = '方向鍵移動$５鍵確認&左軟鍵開商城&右軟鍵開選單'
L[10:18] = ['無法開啟存檔', '舊存檔將被覆蓋', '讀取失敗', '沒有存檔空間', '請刪除舊存檔', '沒有存檔', '音樂', '說明']
L[19:21] = ['操作說明', '離開']
L[22:34] = ['要存檔嗎？', '覆蓋存檔？', '存檔完成', '繼續冒險吧', '沒有存檔', '稍後', '再存', '記得', '常常',
            '存檔', '確定離開遊戲？', '全劇終']
L[34:51] = ['無效目標', '逃跑失敗', '全軍覆沒', '會心一擊', '戰鬥勝利', '獲得', '經驗值', '攻擊', '技能', '物品',
            '逃跑', '自動', '金錢', '目標：', '我方全體', '敵方全體', '無法逃跑']
L[51:55] = ['等級不足', '無法在此使用', '給誰使用？', '卸下裝備']
L[61], L[64:67] = '音樂', ['說明', '存檔', '離開遊戲']
L[67:74] = ['生命+', '體質+', '速度+', '攻擊+', '學會了', '開關', '範例遊戲&僅供測試']
L[74:81] = ['＃Ｍ小雪', '＃Ｎ阿明', '寶物一', '寶物二', '寶物三', '寶物四', '寶物五']
L[81:88] = [c + c for c in '①②③④⑤⑥⑦']          # search half == replacement half: no change
L[88:90] = ['遊戲暫停', '按右軟鍵繼續']
L[91:94] = ['仙丹&恢復全部生命', '靈藥&恢復全部法力', '神水&解除所有狀態']
L[98] = '範例ＲＰＧ　１．０版'
info = ('|'.join(L) + '|完').encode('utf-8')  # the trailing entry absorbs the NUL padding
assert len(info) < 2180 and all(L), len(info)
put('/info.txt', info)
# int, int, byte (ignored), battles/events on, reduced effects, (ignored), large font, save, load
put('/text/set', ints(0, 0) + b(0) + z(True) + z(False) + z(False) + z(False) + utf('save') + utf('save'))

# /fontTable.txt: 49 bytes are read; BOM, then "from to" pairs split on '|' (identity pairs: no change)
put('/fontTable.txt', b'\xef\xbb\xbf' + b'~~|' * 14 + b'~~~~')

# ======================= /text/menu (Menu) =======================
M = ['購買正式版，|繼續完整冒險。', '全隊倒下了。|花費點數復活全隊？', '價格：２元', '購買失敗', '購買成功',
     '商城', '恢復體力', '強化模式', '復活次數', '全隊生命|完全恢復。', '開啟強化模式，|攻擊力提升。',
     '購買三次|復活機會。', '價格：１元', '價格：２元', '價格：２元', '剩餘復活次數：', '&是否復活？',
     '價格：１元', '全隊體力已滿', '已經購買過了']
put('/text/menu', b(len(M)) + b''.join(utf(t) for t in M))

# ======================= party: /text/Hero/1, /text/Lv/1 =======================
WEAPON, ARMOUR, POTION = 1200001, 1200002, 1100001
HERO = 'hero.png'
put('/text/Hero/1', utf(HERO)  # title = the role's 3x4 sheet (TradePanel)
    + utf('hero_portrait.png') + utf('hero.png') + utf('hero_note.png')
    + ints(1, 1, 1, 1, 1, 1)               # animation ids (normal, weak, down, victory, hurt, item)
    + utf('阿明') + ints(10, 1) + ints(8, 4, 4, 5) + ints(0, 0)
    + b(2) + ints(WEAPON, 0)                 # slot 0 weapon, slot 1 empty
    + b(5) + utf('1') + utf('2') + utf('6') + utf('7') + utf('8')  # skills: attack, heal, revive, focus, prayer
    + b(1) + ints(2, 5, 0))                  # learns fireball (5) at level 2
put('/text/Lv/1', b''.join(ints(20 * l * l, 60 + 15 * l, 20 + 5 * l, 5 + l, 4 + l, 6 + l, 5 + l, 90, 5, 10 + 2 * l)
                           for l in range(1, 12)))
# role 2 joins and leaves through a map event (kind 34); it starts out of the party
put('/text/Hero/2', utf('npc.png') + utf('hero_portrait.png') + utf('npc.png') + utf('hero_note.png') + ints(1, 1, 1, 1, 1, 1)
    + utf('阿花') + ints(10, 1) + ints(6, 6, 5, 4) + ints(0, 0) + b(2) + ints(0, 0) + b(1) + utf('1') + b(0))
put('/text/Lv/2', open(os.path.join(ROOT, 'text/Lv/1'), 'rb').read())

# ======================= goods and equipment: /text/item =======================
def goods(gid, icon, name, desc, hp, target, price):
    # byte: the common event run after use from the menu (0 = none); shorts hp, mp, 5 skipped, atk, def, 2 skipped, speed, luck, price;
    # sellable, minLevel (target kind), maxLevel (0 = usable on the map), hidden, 3 lists
    return (i(gid) + b(icon) + utf(name) + utf(desc) + b(0) + s(hp) + s(0) * 12 + s(price)
            + z(True) + b(target) + b(0) + z(False) + b(0) * 3)
def equip(eid, slot, name, desc, atk, df, price):
    # shorts: hp, mp, def, mdef, agility, (skipped), strength (attack shown), magicAttack (defence
    # shown), spirit, wisdom, luck, evade, speed, requiredLevel (role level needed), rewardX, rewardY;
    # then price, sellable, a skipped byte, role ids allowed (role 1), two empty buff lists (remove, add)
    return (i(eid) + b(slot) + utf(name) + utf(desc) + s(0) * 6 + s(atk) + s(df) + s(0) * 5 + s(1) + s(0) * 2
            + s(price) + z(True) + b(0) + b(1) + i(1) + b(0) + b(0))
put('/text/item', s(1) + goods(POTION, 0, '藥水', '恢復五十點生命', 50, 1, 20)
    + s(2) + equip(WEAPON, 0, '銅劍', '攻擊力加五', 5, 0, 60) + equip(ARMOUR, 1, '皮甲', '防禦力加四', 0, 4, 50))

# ======================= skills, states, monsters, teams =======================
def skill(sid, name, desc, typ, mp, power, icon, scope, add=(), use=1):
    return (i(sid) + utf(name) + utf(desc) + b(typ) + i(1) + s(mp) + s(power) + b(10) + b(use) + b(1) + b(icon)
            + b(scope) + z(False) + i(0) + b(0) + b(0) + b(len(add)) + b''.join(i(a) + b(r) for a, r in add))
# type = target side and kind: 1..4 the party (one, all, one fallen, all fallen), 5..8 the enemies (one, all, -, self)
put('/text/skill', s(10) + skill(1, '攻擊', '普通攻擊', 5, 0, 10, 0, 1)
    + skill(2, '治療', '恢復一名隊友生命', 1, 5, -40, 1, 0)
    + skill(3, '毒牙', '咬傷並使目標中毒', 1, 0, 12, 2, 1, add=[(1, 50)])
    + skill(4, '撞擊', '怪物的普通攻擊', 1, 0, 10, 0, 1)
    + skill(5, '火球', '攻擊全體敵人，可能使其虛弱', 6, 6, 14, 2, 1, add=[(2, 50)])
    + skill(6, '復活', '救起一名倒下的隊友', 3, 8, -30, 1, 1, use=3)
    + skill(7, '集氣', '自身每回合恢復生命', 7, 3, 0, 1, 1, add=[(5, 100)])
    + skill(8, '祈禱', '恢復全體隊友生命', 2, 8, -20, 1, 0)
    + skill(9, '麻痺液', '使全體隊友麻痺', 2, 0, 6, 2, 1, add=[(3, 40)])
    + skill(10, '死亡宣告', '可能使目標即死', 1, 0, 5, 2, 1, add=[(4, 20)]))
# id, name, cureChance, icon, duration, flags, hpPerTurn %, mods (stat, percent)
put('/text/state', s(5) + i(1) + utf('中毒') + b(30) + b(0) + b(3) + b(0) + s(-5) + b(0)
    + i(2) + utf('虛弱') + b(50) + b(1) + b(2) + b(8) + s(0) + b(1) + b(6) + s(80)
    + i(3) + utf('麻痺') + b(50) + b(2) + b(2) + b(3) + s(0) + b(0)      # cannot act, always hit
    + i(4) + utf('即死') + b(0) + b(-1) + b(0) + b(4) + s(0) + b(0)
    + i(5) + utf('再生') + b(0) + b(3) + b(3) + b(0) + s(10) + b(1) + b(7) + s(120))

def monster(mid, name, hp, atk, df, agi, exp, gold, skills, drop, flee=0, resist=()):
    return (ints(2, 2) + utf(name) + ints(1 if hp < 100 else 3, hp, hp, 10, 10)
            + ints(atk, df, 3, agi, 90, df, 3, 5, 5, 5) + ints(exp, gold)  # luck = hit, as the hero's row
            + b''.join(ints(*sk) for sk in skills) + ints(*drop) + ints(0, 0, 0) * 4 + b(len(resist)) + ints(*resist) + i(flee))
put('/text/1001', monster(1001, '史萊姆', 24, 8, 4, 5, 20, 20, [(4, 70), (3, 30), (-1, 0)], (POTION, 300, 0), 10))
put('/text/1002', monster(1002, '史萊姆王', 50, 12, 6, 4, 40, 80, [(4, 70), (9, 20), (10, 10)], (POTION, 1000, 0), resist=(2,)))
BG = 'battle_bg.png'
put('/text/team', s(2)
    # team 1 (scripted, no escape): one trigger at round 1 with a message (slot 1)
    + i(1) + b(1) + i(1002) + s(60) + s(50) + utf(BG) + utf('battle.mid') + z(True)
    + b(1) + ints(1, -1, 0, -1, 0) + b(1) + b(1) + utf('史萊姆王：想過去？先打倒我！')
    # team 2 (random encounters)
    + i(2) + b(2) + i(1001) + s(40) + s(30) + i(1001) + s(80) + s(70) + utf(BG) + utf('battle.mid') + z(False) + b(0))

# ======================= newsprites and the battle animation =======================
def newsprite(nid, img, w, h, nframes, dur, effect_frame=-1):
    data = s(w) + s(h) + b(1) + i(img) + s(1) + b(0) + s(0) + s(0) + s(w) + s(h) + i(-1) + s(nframes)
    for f in range(nframes):  # one placement of part 0 per frame
        data += s(dur) + z(False) + i(1 if f == effect_frame else 0) + b(0) + b(1) + s(0) + s(0) + s(0) + b(0)
    put('/file/newsprite/%d' % nid, data + z(False))
    png('/file/newsprite/imagecontent/%d.png' % img, w, h, COLOURS[img], (0, 0, 0, 255))
COLOURS = {1: (60, 120, 230, 255), 2: (60, 200, 80, 255), 3: (255, 255, 255, 200)}
newsprite(1, 1, 32, 32, 2, 200)              # hero pose (every party animation id)
newsprite(2, 2, 40, 40, 2, 250)              # monster pose
newsprite(3, 3, 24, 24, 3, 100, 1)           # slash effect; frame 1 plays map/battle effect 1
no_part = b(0) + s(0) * 4 + i(-1)
put('/file/animation/1', b(0) + z(True) + utf('斬擊') + i(3) + no_part * 3 + s(3)
    + (b(0) + z(False) + z(False) + z(False)) * 3 + z(False))


# ======================= maps =======================
class Map:
    def __init__(self, name, w, h, mode=2, enc=(), bgm='', fences=()):
        self.w, self.h = w, h
        self.d = utf(name) + i(3) + utf('tiles.png') * 3 + b(0) * 3 + b(mode) + ints(w, h, 0, len(enc))
        if enc:
            self.d += b''.join(ints(t, wgt, -1) for t, wgt in enc) + ints(8, 8)  # steps base, random
        self.d += utf(bgm)
        wall = [[1 if x in (0, w - 1) or y in (0, h - 1) else 0 for x in range(w)] for y in range(h)]
        for x0, y0, x1, y1 in fences:  # the outline of each rectangle is wall too (NPC pens)
            for y in range(y0, y1 + 1):
                for x in range(x0, x1 + 1):
                    wall[y][x] |= x in (x0, x1) or y in (y0, y1)
        self.d += b''.join(b(c) for r in wall for c in r)                        # tile flags
        self.d += b''.join(s(2 if c else 1) for r in wall for c in r)           # base layer
        self.d += s(0) * (w * h * 2)                                            # middle, top

    def op(self, *parts): self.d += b''.join(parts); return self
    def zone(self, zid, x, y): return self.op(b(100), i(zid), b(x), b(y))
    def trig(self, typ, sw=-1, flag=-1, img=None, frame=0, ai=0, route=False, var=-1, vmin=0):
        self.op(b(102), b(route), z(img is not None), b(typ), s(sw), s(-1), s(var), s(vmin), b(flag))
        if img is not None:  # speed, think, ai, repeat, force, image, frame, anim, walk, noImg, busy, layer, hidden
            self.op(b(4), b(4), b(ai), z(route), z(False), utf(img), b(frame), z(True), z(False), z(False),
                    z(False), b(0), z(False))
        return self
    def route(self, *steps):  # opcode 103 starts a move route, 107 adds a step (command, x, y)
        return self.op(b(103), *[b(107) + b(c) + b(x) + b(y) for c, x, y in steps])
    def act(self, kind, *fields): return self.op(b(105), b(kind), *fields)  # pending action
    def ev(self, kind, *fields): return self.act(kind, *fields).op(b(106))  # ... attached to the trigger
    def say(self, text, face=None):
        rec = b(0) + utf(text) + i(30) + z(True) + i(2)
        rec += i(0) if face is None else (i(1) + z(True) + utf(face[0]) + i(0xFFFF00) + i(0) + i(0) + z(False)
                                          + utf(face[1]) + z(False))
        return self.ev(1, rec)
    def go(self, mid, x, y, facing): return self.ev(0, i(mid), b(x), b(y), b(facing))  # Command 105/0
    def end(self): return self.op(b(104))   # trigger -> zone
    def done(self): return self.op(b(101))  # zone -> map


m = Map('村莊', 20, 24, bgm='village.mid', fences=[(14, 14, 18, 18), (2, 15, 7, 17)])  # at least the 15x20-tile screen
# zone 6 (1,10): runs once at the start: hero sprite, hero joins the party, switch 0 on
m.zone(6, 1, 10).trig(3).ev(14, i(-1), utf(HERO), i(0)).ev(34, z(True), i(1)).ev(6, i(0), z(True)).end()
m.trig(0, sw=0).end().done()
# zone 0 (7,7): the village chief talks, with a portrait
m.zone(0, 7, 7).trig(2, img='npc.png').say('＃Ｎ，北邊的森林出現了怪物。', ('村長', 'face_npc.png')) \
    .say('先到西邊的商店準備一下吧。', ('村長', 'face_npc.png')).end().done()
# zone 1 (4,7): shop, buys and sells goods and equipment
m.zone(1, 4, 7).trig(2, img='shop.png').op(b(108), b(122), i(POTION), b(123), i(WEAPON), b(123), i(ARMOUR)) \
    .op(b(3), utf('shop_icon.png'), utf('道具店'), utf(''), utf(''), utf(''), utf(''), i(1), i(1), b(106)) \
    .op(b(3), utf('shop_icon.png'), utf('道具店'), utf(''), utf(''), utf(''), utf(''), i(2), i(1), b(106)).end().done()  # buy, then sell
# zone 3 (2,7): save point
m.zone(3, 2, 7).trig(2, img='save.png').say('記錄你的冒險吧。').ev(10).end().done()
# zone 5 (9,7): a three-way choice (ChoiceAction: slot 0, lists D/E/F)
m.zone(5, 9, 7).trig(2, img='npc2.png').say('旅人，想要什麼？')
m.op(b(110), i(0), b(111), i(0), b(112), i(0))
m.act(16, z(True), i(0), i(50)).op(b(116), i(0)).act(1, b(0) + utf('給你五十金。') + i(30) + z(True) + i(2) + i(0)).op(b(116), i(0))
m.act(15, i(POTION), z(True), i(0), i(1)).op(b(117), i(0)).act(1, b(0) + utf('給你一瓶藥水。') + i(30) + z(True) + i(2) + i(0)).op(b(117), i(0))
m.act(1, b(0) + utf('那就再見了。') + i(30) + z(True) + i(2) + i(0)).op(b(118), i(0))
m.op(b(19), i(0), i(3), utf('要金錢'), i(0), utf('要藥水'), i(1), utf('不用了'), i(2), i(0), i(2), b(106)).end().done()
# zone 2 (10,8): chest, opened once (zone flag 0)
m.zone(2, 10, 8).trig(2, img='chest.png').say('找到了藥水兩瓶和一百金！').ev(15, i(POTION), z(True), i(0), i(2)) \
    .ev(16, z(True), i(0), i(100)).ev(8, i(0), z(True)).end()
m.trig(2, flag=0, img='chest.png', frame=3).say('箱子是空的。').end().done()
# zone 7 (6,1): step on it to go north to the forest (map 60)
m.zone(7, 6, 1).trig(1).go(60, 5, 9, 3).end().done()
def line(t): return b(0) + utf(t) + i(30) + z(True) + i(2) + i(0)  # a message record without a face
# zone 8 (16,16): an NPC that wanders in its pen; zone 9 (3,16): one that walks a repeating route
m.zone(8, 16, 16).trig(2, img='npc2.png', ai=1).say('我到處走走。').end().done()
m.zone(9, 3, 16).route(*[(3, 0, 0)] * 3 + [(2, 0, 0)] * 3).trig(2, img='npc.png', ai=3, route=True) \
    .say('我在巡邏。').end().done()
# zone 10 (3,12): a guard who steps aside (a kind 9 move route on its own zone)
m.zone(10, 3, 12).trig(2, img='npc.png').say('我讓開。').route((2, 0, 0)).op(b(9), i(10), z(False), z(False), b(106)) \
    .end().done()
# zone 11 (5,12): a conditional branch on the gold (kind 37) that sets variable 1; from 20 on another trigger talks
m.zone(11, 5, 12).trig(2, img='npc2.png').op(b(113), i(0), b(114), i(0))
m.act(1, line('你很富有。')).op(b(119), i(0)).act(7, ints(1, 1, 0, 10, 0)).op(b(119), i(0))
m.act(1, line('你沒有錢。')).op(b(120), i(0)).act(7, ints(1, 0, 0, 1, 0)).op(b(120), i(0))
m.op(b(37), i(0), b(5), i(100), b(106)).end()
m.trig(2, img='npc2.png', var=1, vmin=20).say('變數已達二十。').end().done()
# zone 12 (7,12): screen effects, a sound and background music, the intro and a common event
m.zone(12, 7, 12).trig(2, img='save.png').say('看看這些效果！').ev(17, utf('picture.png'), i(40), i(60)) \
    .ev(30, utf(''), i(5)).op(b(47), i(5), i(50), b(106)).ev(29) \
    .ev(27, utf('scroll.png'), i(0), i(100), i(60), i(70), i(100), i(5)).ev(28) \
    .ev(26, i(0), i(255), i(0), i(0), i(3)).op(b(11), i(0), i(3), b(106), b(11), i(1), i(3), b(106)) \
    .ev(25, i(100), i(0), i(0), i(255), i(2)).ev(31).ev(21, i(200)).ev(24, i(20), i(4), i(2)).ev(44, i(300)) \
    .ev(24, i(0), i(0), i(0)).ev(4, utf('ding.mid')).ev(12, i(0), utf('forest.mid')).ev(5, z(True), i(0)) \
    .ev(13, i(1), i(-1), z(False), z(False), i(0)).ev(18, i(3)).ev(14, i(12), utf('npc.png'), i(0)) \
    .ev(22, i(0)).ev(45, i(1)).say('效果結束。').end().done()
# zone 13 (9,12): a role joins the party (switch 5); talked to again, it leaves
m.zone(13, 9, 12).trig(2, img='npc.png').say('我加入你的隊伍！').ev(34, z(True), i(2)).ev(6, i(5), z(True)).end()
m.trig(2, sw=5, img='npc.png').say('我先離開了。').ev(34, z(False), i(2)).ev(6, i(5), z(False)).end().done()
# zone 14 (11,12): the web link; zone 15 (13,12): the end of the game
m.zone(14, 11, 12).trig(2, img='npc2.png').say('去看看網站吧。').ev(46, utf('http://example.com/')).end().done()
m.zone(15, 13, 12).trig(2, img='chest.png').say('冒險結束了。').ev(40).end().done()
# zone 16 (1,5): step on it: the way to map 64, open only in the full version (Menu mode 0, lu_1_zhengban)
m.zone(16, 1, 5).trig(1).go(64, 1, 1, 0).end().done()
put('/text/61', m.d)
# common event 1 (kind 45): a message, variable 2 += 3
put('/text/ce1', b(0) + s(-1) + b(105) + b(1) + line('這是公共事件。') + b(106) + b(105) + b(7) + ints(2, 1, 0, 3, 0) + b(106))

f = Map('森林', 15, 22, enc=[(2, 1)], bgm='forest.mid')
# zone 0 (5,10): back south to the village
f.zone(0, 5, 10).trig(1).go(61, 6, 2, 0).end().done()
# zone 1 (5,6): a one-time event: snow, shake, fade (switch 3 marks it seen)
f.zone(1, 5, 6).trig(1).ev(6, i(3), z(True)).say('忽然下起雪來……').ev(24, i(30), i(2), i(1)) \
    .ev(23, i(4), i(50), i(600)).ev(25, i(160), i(0), i(0), i(0), i(4)).say('地面在震動！') \
    .ev(25, i(0), i(0), i(0), i(0), i(1)).ev(24, i(0), i(0), i(0)).end()
f.trig(0, sw=3).end().done()
# zone 2 (5,3): scripted battle with team 1; win -> switch 2 hides the monster
f.zone(2, 5, 3).trig(2, img='monster.png').say('史萊姆王擋住了去路！')
f.op(b(113), i(0), b(114), i(0), b(115), i(0))
f.act(1, b(0) + utf('你被打回了村子……') + i(30) + z(True) + i(2) + i(0)).op(b(119), i(0))
f.act(6, i(2), z(True)).op(b(121), i(0)).act(1, b(0) + utf('史萊姆王逃走了！') + i(30) + z(True) + i(2) + i(0)).op(b(121), i(0))
f.op(b(2), i(1), z(True), i(0), z(True), z(True), z(True), b(106)).end()
f.trig(0, sw=2).end().done()
put('/text/60', f.d)

# ======================= placeholder images =======================
W, K, CLEAR = (255, 255, 255, 255), (0, 0, 0, 255), (0, 0, 0, 0)
grey = (90, 90, 90, 255)
for name, w, h, c in [
        ('logo1.png', 120, 60, W), ('logo2.png', 120, 60, (200, 30, 30, 255)), ('system/e7play.png', 152, 8, W),
        ('system/arrow.png', 22, 7, W), ('system/title_background.png', 240, 320, (20, 30, 60, 255)),
        ('system/title_cursor.png', 12, 12, W), ('system/title_text.png', 80, 100, grey),
        ('system/title_select.png', 80, 100, W), ('system/title_pushanykey.png', 80, 12, W),
        ('button_0.png', 20, 12, W), ('button_1.png', 20, 12, W), ('button_2.png', 20, 12, W),
        ('button_3.png', 20, 12, W), ('system/menu.png', 32, 8, W), ('system/title_gold.png', 80, 16, (240, 200, 0, 255)),
        ('system/title_systemcursor.png', 12, 12, W), ('system/manempty.png', 72, 128, CLEAR),
        ('system/speak_wait.png', 8, 8, W), ('system/speak_frame.png', 42, 14, (40, 40, 120, 255)),
        ('system/over.png', 100, 30, (150, 0, 0, 255)), ('picture.png', 40, 40, (255, 120, 120, 255)),
        ('scroll.png', 100, 120, (120, 120, 255, 255)), ('system/openimage.png', 176, 200, (200, 200, 255, 255)),
        ('system/opentext.png', 20, 12, K), ('system/openframe.png', 176, 200, CLEAR), ('snow.png', 48, 16, W), ('rain.png', 48, 16, (120, 120, 255, 255)),
        ('tiles.png', 32, 16, (60, 150, 60, 255)), (HERO, 72, 128, (60, 120, 230, 255)), ('npc.png', 72, 128, (230, 160, 60, 255)),
        ('npc2.png', 72, 128, (160, 60, 230, 255)), ('shop.png', 72, 128, (230, 230, 60, 255)),
        ('save.png', 72, 128, (60, 230, 230, 255)), ('chest.png', 72, 128, (150, 90, 30, 255)),
        ('monster.png', 72, 128, (60, 200, 80, 255)), ('face_npc.png', 48, 48, (230, 160, 60, 255)),
        ('hero_portrait.png', 64, 66, (60, 120, 230, 255)), ('hero_note.png', 60, 12, W), ('shop_icon.png', 32, 32, W),
        (BG, 240, 200, (30, 60, 30, 255)),
        # shop
        ('system/trade_number_money.png', 70, 7, W), ('system/trade_cursor.png', 12, 12, W),
        ('system/item_icon.png', 78, 13, W), ('system/info_money_bg.png', 60, 12, grey), ('system/info_atk.png', 12, 12, W),
        ('system/info_def.png', 12, 12, W), ('system/trade_add.png', 8, 8, W), ('system/trade_del.png', 8, 8, W),
        ('system/trade__usingequipment.png', 12, 12, W), ('system/trade_number_addability.png', 70, 7, W),
        ('system/trade_number_delability.png', 70, 7, W), ('system/trade_explainbg.png', 176, 40, grey),
        # battle
        ('system/battle_menu_icon.png', 180, 17, W), ('system/battle_cursor.png', 30, 14, W),
        ('system/number_s_red.png', 70, 7, (255, 0, 0, 255)), ('system/number_s_white.png', 70, 7, W),
        ('system/number_s_blue.png', 70, 7, (0, 0, 255, 255)), ('system/number_m_green.png', 70, 10, (0, 255, 0, 255)),
        ('system/number_m_white.png', 70, 10, W), ('system/number_l_white.png', 90, 13, W),
        ('system/battle_miss.png', 24, 10, W), ('system/battle_immune.png', 24, 10, W), ('system/battle_hbar.png', 30, 4, grey),
        ('system/battle_hbar_hp.png', 3, 2, (255, 0, 0, 255)), ('system/battle_hbar_mp.png', 3, 2, (0, 0, 255, 255)),
        ('system/battle_vbar.png', 7, 30, grey), ('system/battle_vbar_hp.png', 15, 1, (255, 0, 0, 255)),
        ('system/battle_vbar_mp.png', 15, 1, (0, 0, 255, 255)), ('system/state_icon.png', 60, 20, (200, 0, 200, 255)),
        ('system/skill_icon.png', 39, 13, W), ('system/info_updown.png', 30, 12, W),
        # status menu
        ('system/info_cmd_bg.png', 176, 20, grey), ('system/info_cmd_select.png', 80, 17, W),
        ('system/info_cmd_enter.png', 80, 17, W), ('system/info_leftright.png', 20, 12, W),
        ('system/info_bar_red.png', 3, 3, (255, 0, 0, 255)), ('system/info_bar_blue.png', 3, 3, (0, 0, 255, 255)),
        ('system/info_statebar.png', 60, 6, grey), ('system/info_sub.png', 8, 8, W), ('system/info_plus.png', 8, 8, W),
        ('system/info_nagative.png', 8, 8, W), ('system/info_params.png', 80, 60, grey),
        ('system/info_params2.png', 56, 12, W), ('system/info_mp_bg.png', 60, 12, grey)]:
    png(name, w, h, c, K if c != CLEAR and w > 8 and h > 8 else None)
# ======================= placeholder sounds =======================
# silent MIDI (TitleScreen.playMusic opens every sound as audio/midi): one track, a note of
# velocity 0 and the end of the track two seconds (384 ticks at 96 a beat) later
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 9) + bytes.fromhex('00903c00 8300 ff2f00')
for name in ['system/logo.mid', 'system/title.mid', 'system/battle_victory.mid', 'system/battle_lvup.mid',
             'system/over.mid', 'village.mid', 'forest.mid', 'battle.mid', 'ding.mid']:
    put('/sound/' + name, MIDI)

# map/battle effect strips of GameData.getEffect: frames of (2*ax+1)*16 x (ay+1)*16
for n, (fw, fh, frames) in enumerate([(16, 48, 5)] * 7 + [(48, 32, 5), (80, 48, 5), (48, 48, 4), (48, 48, 10)], 1):
    png('effect010%02d.png' % n, fw * frames, fh, (255, 255, 160, 160))
