#!/usr/bin/env python3
"""Writes the track data of every audio screen under src/main/assets: short plain-tone WAV files
(8 kHz, 8-bit mono, a quarter of a second) and Audio623741's M3U list. Run from anywhere."""
import math
import os
import wave

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
RATE = 8000
SECONDS = 0.25

# asset folder (= the screen's PlaylistExpander name) -> number of tracks
FOLDERS = {
    'Audio391238/playlist_2': 2,
    'Audio391243/playlist_3': 2,
    'Audio391250/playlist_4': 2,
    'Audio391263/playlist_4': 2,
    'Audio623741/playlist_6': 3,
}


def write_tone(path, frequency):
    frames = bytes(int(128 + 60 * math.sin(2 * math.pi * frequency * i / RATE))
                   for i in range(int(RATE * SECONDS)))
    with wave.open(path, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(frames)


for folder, count in FOLDERS.items():
    directory = os.path.join(ROOT, folder)
    os.makedirs(directory, exist_ok=True)
    for n in range(1, count + 1):
        write_tone(os.path.join(directory, 'track_%d.wav' % n), 220 * (n + 1))

with open(os.path.join(ROOT, 'Audio623741/playlist_6/list.m3u'), 'w') as m3u:
    m3u.write('#EXTM3U\n#EXTINF:-1,Track 2\ntrack_2.wav\n#EXTINF:-1,Track 3\ntrack_3.wav\n')
