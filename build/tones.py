#!/usr/bin/env python3
"""Writes the raw sounds: src/main/res/raw/dtmf*.wav (the DTMF pair of each key, 0.15 s) and phone.wav
(the box's page alert: 0.4 s of 440+480 Hz, 0.2 s silence, twice). 8 kHz, 16-bit mono WAV.
Run once: python3 build/tones.py"""
import math, os, struct, wave

RATE = 8000
ROWS = {'1': 697, '2': 697, '3': 697, '4': 770, '5': 770, '6': 770, '7': 852, '8': 852, '9': 852,
        '*': 941, '0': 941, '#': 941}
COLS = {'1': 1209, '2': 1336, '3': 1477, '4': 1209, '5': 1336, '6': 1477, '7': 1209, '8': 1336,
        '9': 1477, '*': 1209, '0': 1336, '#': 1477}
# file name -> key (dtmf11 is '*', dtmf12 is '#', as CallActivity plays them)
FILES = dict([('dtmf%d' % d, str(d)) for d in range(10)] + [('dtmf11', '*'), ('dtmf12', '#')])


def tone(f1, f2, seconds):
    n = int(RATE * seconds)
    return [0.45 * (math.sin(2 * math.pi * f1 * i / RATE) + math.sin(2 * math.pi * f2 * i / RATE)) for i in range(n)]


def write(path, samples):
    with wave.open(path, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(b''.join(struct.pack('<h', int(s * 32767)) for s in samples))


out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'raw')
os.makedirs(out, exist_ok=True)
for name, key in FILES.items():
    write(os.path.join(out, name + '.wav'), tone(ROWS[key], COLS[key], 0.15))
ring = tone(440, 480, 0.4) + [0.0] * int(RATE * 0.2)
write(os.path.join(out, 'phone.wav'), ring * 2)
