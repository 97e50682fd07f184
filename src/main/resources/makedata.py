#!/usr/bin/env python3
"""Writes the game's data files beside this script, in the layout that LevelData reads:
x (images, piece groups, animation frames with their cells and hit boxes), m (the six stage
maps), u (the cutscene scripts), the blank placeholder images 0.png ... 117.png and the silent
music 0.mid ... 5.mid. The game's art and music are absent: every image is one flat colour.
Run from the repository root:  python3 src/main/resources/makedata.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
FONT_WIDTHS = [ord(c) - ord('0') for c in
               "977777784777:987877899<887776765784474<867756488:67764666666662698<83448635252345435356424764"]
DIGIT_WIDTHS = [6, 5, 7, 7, 7, 7, 7, 7, 7, 7, 6]


def b(v): return struct.pack(">b", v)
def s(v): return struct.pack(">h", v)
def i32(v): return struct.pack(">i", v)


# ---------------------------------------------------------------- images: id -> (width, height)
SIZES = {i: (8, 8) for i in range(118)}
SIZES.update({
    0: (176, 100), 1: (176, 208),                  # title slide, cover
    2: (8, 8), 3: (8, 6), 4: (8, 6),               # menu arrows
    5: (160, 180), 6: (150, 70), 7: (160, 190),    # groups 0-2: panel, title, story frame
    8: (16, 16),                                   # loading animation
    10: (sum(FONT_WIDTHS), 11), 11: (sum(DIGIT_WIDTHS), 8),
    12: (24, 48), 13: (24, 48),                    # Agrippa, Claudia
    19: (24, 24), 20: (24, 24),                    # floor and wall tiles
    21: (24, 40), 22: (24, 44), 23: (24, 44), 24: (24, 44), 25: (28, 52),  # enemies 1-5
    26: (32, 58), 27: (32, 56),                    # bosses 7, 8
    28: (16, 16), 29: (24, 24), 30: (16, 8), 31: (24, 12), 32: (16, 16),  # pickup, container, shot, trap, spark
    64: (8, 8), 65: (8, 8), 66: (16, 16), 67: (40, 24), 70: (40, 33), 71: (40, 31),
    115: (64, 60), 116: (32, 60), 117: (64, 60),   # background row
})


def png(w, h, rgb):
    dark = tuple(c * 3 // 4 for c in rgb)
    rows = b""
    for y in range(h):
        row = bytearray(b"\0")
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            row += bytes(dark if edge and w > 8 and h > 8 else rgb)
        rows += bytes(row)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def colour(i):
    if i in (10, 11):
        return (240, 240, 240)
    return (80 + (i * 53) % 150, 80 + (i * 97) % 150, 80 + (i * 31) % 150)


# ---------------------------------------------------------------- animation frames
# frame -> (image, cells, ticks per cell, boxes): boxes 0 none, 1 body, 2 body and weapon
FRAMES = {i: (None, 1, 1, 0) for i in range(134)}
for f in range(5):
    FRAMES[f] = (32, 3, 1, 0)                      # hit sparks
FRAMES[50] = (8, 5, 2, 0)                          # loading screens


def actor(image, table):
    for f, (cells, boxes) in table.items():
        FRAMES[f] = (image, cells, 2 if cells < 4 else 1, boxes)


# the player (Agrippa) and Claudia, who is also the boss of stage 2
actor(12, {8: (1, 1), 9: (2, 1), 10: (1, 1), 11: (1, 1), 12: (2, 1), 13: (2, 1), 14: (3, 2), 15: (3, 2),
           16: (3, 2), 17: (4, 2), 18: (2, 0), 19: (4, 2), 20: (7, 1), 21: (7, 1), 22: (3, 1)})
actor(13, {58: (1, 1), 59: (2, 1), 60: (1, 1), 61: (1, 1), 62: (4, 1), 64: (2, 1), 65: (3, 2), 66: (3, 2),
           67: (3, 2), 68: (4, 2), 69: (2, 0), 70: (4, 1), 71: (4, 1), 72: (3, 1), 75: (2, 1)})
actor(21, {51: (1, 1), 52: (2, 1), 53: (1, 1), 54: (9, 2), 55: (4, 1), 57: (3, 1)})
actor(22, {24: (1, 1), 25: (2, 1), 26: (1, 1), 27: (1, 1), 28: (3, 2), 29: (3, 2), 30: (4, 1), 31: (4, 1),
           32: (3, 1)})
actor(23, {33: (1, 1), 34: (2, 1), 35: (3, 2), 36: (3, 2)})
actor(24, {38: (1, 1), 39: (2, 1), 40: (4, 1)})    # throws on cell 3
actor(25, {41: (1, 1), 42: (2, 1), 43: (1, 1), 44: (8, 2), 45: (3, 2), 46: (17, 2), 47: (4, 1), 48: (4, 1),
           49: (3, 1)})
actor(26, {76: (1, 1), 77: (4, 1), 78: (2, 1), 79: (1, 1), 80: (2, 1), 82: (4, 2), 83: (7, 2), 84: (10, 2),
           85: (28, 2), 86: (4, 1), 87: (4, 1), 88: (3, 1)})
actor(27, {93: (24, 1), 94: (1, 1), 95: (2, 1), 96: (1, 1), 97: (2, 1), 98: (2, 1), 99: (3, 2), 100: (3, 2),
           101: (6, 2), 102: (5, 1), 103: (5, 1), 104: (3, 1), 105: (24, 2), 106: (24, 2)})
actor(31, {110: (1, 1), 111: (4, 2)})             # trap
actor(28, {f: (2, 0) for f in range(112, 120)})   # pickups, taken by standing on them
actor(29, {120: (1, 1), 122: (1, 1), 124: (1, 1), 126: (1, 1), 128: (1, 1)})
actor(29, {f: (3, 0) for f in (121, 123, 125, 127, 129)})  # broken containers
actor(30, {130: (1, 2), 131: (3, 0)})             # thrown shot

# how far a weapon box reaches in front of the actor's x (else w + 4): an enemy's as far as its AI strikes
# (Monster.attackRanges, less the lunge or charge of that attack); the player's (Agrippa's and Claudia's)
# 50 px, so that a strike from the player's bound reaches an enemy at the enemies' bound
REACH = {f: 50 for f in (14, 15, 16, 17, 19, 65, 66, 67, 68)}
REACH.update({54: 126 - 7 * 13,                   # kind 1: lunges 13 px on cells 2-8
              28: 30, 29: 30, 35: 50, 36: 50,     # kinds 2 and 3 strike where they stand
              44: 67 - (5 * 10 - 2 * 10),         # kind 5 within 67 px: two steps back, five lunges
              45: 67,                             # beyond 67 px its charge (46) runs 15 * 6 + 4 px
              82: 60, 83: 80, 84: 120, 85: 90 - 10 * 4,   # kind 7: moves 4 px on cells 7-11 and 16-20
              99: 60, 100: 70, 101: 50 - 3 * 2})  # kind 8; its triple attack (105, 106) lunges 65 px


def write_x():
    out = bytearray()
    out += b"\0" * (478 * 8)                       # part descriptors: none used
    groups = {0: 5, 1: 6, 2: 7}
    for g in range(13):
        if g in groups:
            w, h = SIZES[groups[g]]
            out += s(w) + s(h) + s(1) + b(0) + s(groups[g]) + s(0) + s(0) + b(0)
        else:
            out += s(0) + s(0) + s(0)
    cells_total = boxes_total = 0
    for f in range(134):
        image, cells, ticks, boxes = FRAMES[f]
        w, h = SIZES[image] if image is not None else (0, 0)
        cx, cy = (w // 2, h) if image not in (8, 28, 32) else (w // 2, h // 2)
        out += s(cells * ticks) + s(w) + s(h) + s(cx) + s(cy) + b(1) + s(cells)
        for c in range(cells):
            out += b(ticks)
            box = []
            if boxes >= 1:
                box.append((0, 0, w, h))
            if boxes >= 2:
                box.append((w // 2, h // 4, REACH.get(f, w + 4), h // 2))  # reaches in front of the body
            out += s(len(box))
            for bx in box:
                out += b"".join(s(v) for v in bx)
            boxes_total += len(box)
            if image is None:
                out += s(0)
            else:
                out += s(1) + b(0) + s(image) + s(0) + s(0) + b(0)
        cells_total += cells
    assert cells_total <= 837 and boxes_total <= 594, (cells_total, boxes_total)
    for k in range(118):
        out += s(SIZES[k][0])
    for k in range(118):
        out += s(SIZES[k][1])
    out += b"\0" * (13 + 13 + 13 * 2 + 14)          # tile groups: unused
    return bytes(out)


# ---------------------------------------------------------------- stage maps
ROWS = 10
WALK = range(5, 9)                                 # walkable rows: y 120 ... 215
# per stage: zones (12 columns each), enemy ops per zone, boss op in the last zone, extra objects
STAGES = [
    (3, [[17, 18], [17, 19], [18, 20]], None, {(4, 7): 6, (15, 6): 11, (26, 7): 4}),
    (4, [[17, 18], [19, 20], [18, 21], [17]], 22, {}),
    (3, [[18, 19], [20, 21], [17, 19]], None, {}),
    (5, [[18, 19], [17, 20], [19, 21], [17, 18], [21]], 23, {}),
    (3, [[17, 20], [18, 21], [19, 20]], None, {}),
    (5, [[17, 19], [18, 20], [19, 21], [20, 21], [18]], 24, {}),
]


def rle_collision(cells):
    out = bytearray()
    k = 0
    while k < len(cells):
        n = 1
        while k + n < len(cells) and cells[k + n] == cells[k] and n < 127:
            n += 1
        out += b(n if cells[k] else -n)
        k += n
    return bytes(out)


def tile_layer(layer_id, keys, cells):
    out = bytearray(b(0) + b(1) + s(layer_id) + s(len(keys)))
    for t, v in keys:
        out += b(t) + b(v)
    k = 0
    while k < len(cells):
        n = 1
        while k + n < len(cells) and cells[k + n] == cells[k] and n < 127:
            n += 1
        if cells[k] < 0:
            out += b(-n)
        elif n == 1:
            out += b(cells[k] + 1)
        else:
            out += b(0) + b(n) + b(cells[k] + 1)
        k += n
    return bytes(out)


def level(i):
    zones, enemies, boss, extra = STAGES[i]
    cols = zones * 12
    objects = {(3, 6): 16}
    for z, ops in enumerate(enemies):
        for n, op in enumerate(ops):
            objects[(z * 12 + 5 + n * 2, 5 + (n * 2 + z) % 4)] = op
        if z:
            objects[(z * 12, 4)] = 15               # barrier at the zone's left edge
    if boss:
        objects[((zones - 1) * 12 + 9, 6)] = boss
    objects.update(extra)
    keys = sorted(set(objects.values()))
    collision = [0 if r in WALK else 1 for r in range(ROWS) for c in range(cols)]
    back = [0 if r in WALK else 1 for r in range(ROWS) for c in range(cols)]
    obj = [-1] * (ROWS * cols)
    for (c, r), op in objects.items():
        obj[r * cols + c] = keys.index(op)
    empty = [-1] * (ROWS * cols)
    out = bytearray(b(0) + s(cols) + s(ROWS) + s(0) + s(0) + b(0) + s(0) + s(4))
    out += b(2) + b(0) + s(i) + rle_collision(collision)
    out += tile_layer(3 * i, [(0, 20)], empty)
    out += tile_layer(3 * i + 1, [(0, op) for op in keys], obj)
    out += tile_layer(3 * i + 2, [(0, 19), (0, 20)], back)
    return bytes(out)


def write_m():
    dense = bytearray()
    for k in range(32):
        dense += b(0) + b(0) + b(0) + s(0)         # every actor is one sensor column wide
    levels = [level(i) for i in range(6)]
    out = i32(0) + i32(len(dense)) + b"".join(i32(len(l)) for l in levels) + dense + b"".join(levels)
    return out


# ---------------------------------------------------------------- cutscene scripts
SCRIPT_LENGTHS = [30, 60, 30, 70, 130, 30, 90]       # script 6 scrolls after tick 87


def write_u():
    out = bytearray()
    for length in SCRIPT_LENGTHS:
        out += s(0) + s(0) + s(length) + b(0)        # no tracks: the scenes' art is absent
    out += b"\0" * 84                                # segments per track
    out += b"\0" * (419 * 5 + 951 * 9 + 96 * 7 + 33 * 8 + 33 * 6 + 112)
    return bytes(out)


def midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\x00"   # tempo, a silent bar, end
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    files = {"x": write_x(), "m": write_m(), "u": write_u()}
    for k in range(118):
        files["%d.png" % k] = png(SIZES[k][0], SIZES[k][1], colour(k))
    for k in range(6):
        files["%d.mid" % k] = midi()
    for name, data in files.items():
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
