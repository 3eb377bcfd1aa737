#!/usr/bin/env python3
"""Writes the game's class resources (i, p, g0, g1, l0, b0) into src/main/resources from the
readable sources in data/: strings.txt, questions.txt and tables.txt.

Run it from the project folder: python3 tools/resources.py"""
import os
import re
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
STRINGS = 1354
QUESTION_BASE = 104
TABLES = 29
FRAMES = 51


def sections(path):
    """Splits tables.txt into its [sections], each a list of lines with comments dropped."""
    result, current = {}, None
    for line in open(path, encoding='utf-8'):
        if line.lstrip().startswith('#') or not line.strip():
            continue
        m = re.match(r'\[(\w+)\]', line.strip())
        if m:
            current = result.setdefault(m.group(1), [])
        else:
            current.append(line.rstrip('\n'))
    return result


def unescape(text):
    return re.sub(r'\\(n|u([0-9a-fA-F]{4}))',
                  lambda m: '\n' if m.group(1) == 'n' else chr(int(m.group(2), 16)), text)


def load_texts():
    texts = [''] * STRINGS
    for line in open(os.path.join(ROOT, 'data', 'strings.txt'), encoding='utf-8'):
        if line.startswith('#') or not line.strip():
            continue
        key, _, text = line.rstrip('\n').partition('\t')
        texts[int(key)] = unescape(text)
    blocks = open(os.path.join(ROOT, 'data', 'questions.txt'), encoding='utf-8').read()
    lines = [l for l in blocks.splitlines() if not l.startswith('#')]
    questions = [b.strip().splitlines() for b in '\n'.join(lines).split('\n\n') if b.strip()]
    for n, block in enumerate(questions):
        assert len(block) == 5, block
        for k, text in enumerate(block):
            texts[QUESTION_BASE + 5 * n + k] = text
    return texts


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def build():
    sec = sections(os.path.join(ROOT, 'data', 'tables.txt'))
    texts = load_texts()
    flags = bytearray(53)          # byte 4 + t: file number of string table t (all in l0)
    shorts = [0] * 307
    ints = [0] * 67

    for line in sec['keys']:
        index, value = line.split()[:2]
        shorts[int(index)] = int(value)

    # string tables: bounds at shorts 28-57, byte offsets in l0 at ints 0-28
    starts = {}
    for line in sec['strings']:
        table, first = line.split()[:2]
        starts[int(table)] = int(first)
    for t in range(4, TABLES):
        starts[t] = QUESTION_BASE + 50 * (t - 4)
    bounds = [starts[t] for t in range(TABLES)] + [STRINGS]
    for t, first in enumerate(bounds):
        shorts[28 + t] = first
    l0 = bytearray()
    for t in range(TABLES):
        ints[t] = len(l0)
        for k in range(bounds[t], bounds[t + 1]):
            l0 += utf(texts[k])

    # pages: records from short 123, entry offsets at 188 + page
    records, entry = [], 0
    shared = None
    for line in sec['pages']:
        words = line.split()
        numbers = []
        for w in words:
            if not re.match(r'-?\d+$', w):
                break
            numbers.append(int(w))
        page, kind, title, actions = numbers[0], numbers[1], numbers[2], numbers[3:]
        record = [kind, title] + ([actions[0], actions[1]] if kind == 1 else [len(actions)] + actions)
        shorts[188 + page] = entry
        if page == 13:
            shared = entry
        records += record
        entry += len(record)
    for page in (1, 10, 14):
        shorts[188 + page] = shared
    assert entry <= 65, entry
    shorts[123:123 + len(records)] = records

    for line in sec['actions']:
        action, kind, target, state, label = [int(w) for w in line.split()[:5]]
        shorts[203 + 4 * action:207 + 4 * action] = [kind, target, state, label]

    # palette
    palette = [0] * 13
    for line in sec['palette']:
        index, rgb = line.split()[:2]
        palette[int(index)] = int(rgb, 16)
    p = bytes([1, len(palette)]) + b''.join(struct.pack('>H', c) for c in palette[1:])

    # images: group 0 first, then group 1; image id k starts at frame short 61 + k
    groups = {0: bytearray(), 1: bytearray()}
    frame = 0
    group_start = {}
    for g in (0, 1):
        group_start[g] = frame
        for line in sec['images']:
            words = line.split()
            ident, group, width, height = [int(w) for w in words[:4]]
            if group != g:
                continue
            shape, colour, border = words[4], int(words[5]), int(words[6])
            transforms = []
            for w in words[7:]:
                if not w.isdigit():
                    break
                transforms.append(int(w))
            shorts[61 + ident] = frame
            groups[g] += image(width, height, shape, colour, border, transforms)
            frame += 1 + len(transforms)
    assert frame == FRAMES, frame
    shorts[58], shorts[59], shorts[60] = group_start[0], group_start[1], FRAMES

    # keypad letters for b0
    letters, offsets = bytearray(), []
    for line in sec['keypad']:
        digit, chars = line.split(None, 1)
        offsets.append(len(letters))
        letters += chars.strip().strip('"').encode('ascii')
    offsets.append(len(letters))
    b0 = bytes(letters.ljust(51, b'\0')) + bytes(offsets)

    i = bytes(flags) + b''.join(struct.pack('>h', s) for s in shorts) + \
        b''.join(struct.pack('>i', n) for n in ints)
    os.makedirs(OUT, exist_ok=True)
    for name, data in (('i', i), ('p', p), ('g0', groups[0]), ('g1', groups[1]),
                       ('l0', l0), ('b0', b0)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


def image(width, height, shape, colour, border, transforms):
    """One image record: size, palette 0, one index byte a pixel, then the transformed copies."""
    pixels = bytearray(width * height)
    for y in range(height):
        for x in range(width):
            edge = x == 0 or y == 0 or x == width - 1 or y == height - 1
            if shape == 'rect':
                c = border if edge and border else colour
            elif shape == 'frame':
                c = colour if edge else 0
            elif shape in ('left', 'right'):
                reach = x if shape == 'right' else width - 1 - x
                c = colour if abs(2 * y - (height - 1)) <= height - 1 - 2 * reach * (height - 1) // (width - 1) // 2 else 0
            else:
                reach = y if shape == 'down' else height - 1 - y
                c = colour if abs(2 * x - (width - 1)) <= width - 1 - 2 * reach * (width - 1) // (height - 1) // 2 else 0
            pixels[y * width + x] = c
    return struct.pack('>HHB', width, height, 0) + bytes(pixels) + bytes([len(transforms)]) + bytes(transforms)


if __name__ == '__main__':
    build()
