#!/usr/bin/env python3
"""Writes the placeholder icons: one solid shape each, in its own colour, 24x24 PNG."""
import os
import struct
import zlib

SIZE = 24
OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res', 'drawable')


def inside(shape, x, y):
    c = (SIZE - 1) / 2.0
    if shape == 'right':  # triangle pointing right
        return 4 <= x <= 20 and abs(y - c) <= (20 - x) * 0.53
    if shape == 'arrow':  # arrow pointing right: a stem and a head
        return (3 <= x <= 12 and abs(y - c) <= 2.5) or (12 <= x <= 21 and abs(y - c) <= (21 - x) * 0.9)
    if shape == 'back':
        return inside('arrow', SIZE - 1 - x, y)
    if shape == 'square':
        return 5 <= x <= 18 and 5 <= y <= 18
    if shape == 'circle':
        return (x - c) ** 2 + (y - c) ** 2 <= 81
    if shape == 'diamond':
        return abs(x - c) + abs(y - c) <= 10
    if shape == 'bar':
        return 3 <= x <= 20 and 8 <= y <= 15
    raise ValueError(shape)


def png(path, shape, rgb):
    rows = b''
    for y in range(SIZE):
        row = b'\x00'
        for x in range(SIZE):
            row += bytes(rgb) + (b'\xff' if inside(shape, x, y) else b'\x00')
        rows += row
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', SIZE, SIZE, 8, 6, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')
    with open(path, 'wb') as f:
        f.write(data)


ICONS = {
    'ic_play_arrow_black_24dp': ('right', (0x2e, 0x7d, 0x32)),
    'ic_pause_black_24dp': ('square', (0xef, 0x6c, 0x00)),
    'ic_skip_previous_black_24dp': ('back', (0x15, 0x65, 0xc0)),
    'ic_skip_next_black_24dp': ('arrow', (0x15, 0x65, 0xc0)),
    'ic_shuffle_black_24dp': ('diamond', (0x6a, 0x1b, 0x9a)),
    'ic_repeat_black_24dp': ('circle', (0x00, 0x83, 0x8f)),
    'ic_repeat_one_black_24dp': ('bar', (0x00, 0x4d, 0x40)),
    'ic_share_black_24dp': ('circle', (0x37, 0x47, 0x4f)),
    'ic_refresh_black_24dp': ('diamond', (0x45, 0x5a, 0x64)),
    'ic_stat_audio': ('circle', (0xff, 0xff, 0xff)),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, (shape, rgb) in ICONS.items():
        png(os.path.join(OUT, name + '.png'), shape, rgb)
