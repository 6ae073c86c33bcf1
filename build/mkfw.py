#!/usr/bin/env python3
"""Makes the firmware image files the app loads (data files, not real firmware), in the formats
FirmwareFile and FirmwareFileSingleChip read:

  src/main/res/raw/nm_248r.fw      dual-chip image, version 3.10
  src/main/assets/NMUpdateImgA.bin  single-chip box image A, version 11.20
  src/main/assets/NMUpdateImgB.bin  single-chip box image B, version 11.10
  src/main/assets/UpdateImgA.bin    single-chip image A for other boxes, version 20.15

Run from the project root: python3 build/mkfw.py
"""
import os

base = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")


def write(path, data):
    path = os.path.join(base, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(bytes(data))


def dual_chip(major, minor, stamp, length):
    """Header of 336 bytes (package date at 33, time at 49, 24-bit big-endian length at 69), then the
    image, encoded as FirmwareFile.changedatabyorder decodes it: invert, rotate left 3, add the high
    byte of 0x4100 + i."""
    plain = bytearray(i & 0xFF for i in range(length))
    tail = bytes([0xFE, 0xFD, 0xFB, 0xF7, 0xEF, 0xDF, 0xBF, 0x7F, major, minor]) + stamp.encode("ascii") + b"\0"
    plain[256:256 + len(tail)] = tail
    raw = bytearray()
    for i, d in enumerate(plain):
        x = (d - (((0x4100 + i) >> 8) & 0xFF)) & 0xFF
        y = ((x >> 3) | (x << 5)) & 0xFF
        raw.append(~y & 0xFF)
    head = bytearray(336)
    head[0:7] = b"NM_248R"
    head[33:43] = b"2026-12-01"
    head[49:57] = b"10:20:30"
    head[69:72] = length.to_bytes(3, "big")
    return head + raw


def single_chip(oad_ver, version, length):
    """OAD image: bytes 4-5 header version (bit 0 set = image B), 6-7 length in 4-byte words, 8-11 uid,
    both little-endian; at 16 the marker "0123456789ABCDEFVER:" and the version in hundredths, big-endian."""
    img = bytearray(length)
    img[4:6] = oad_ver.to_bytes(2, "little")
    img[6:8] = (length // 4).to_bytes(2, "little")
    img[8:12] = b"EEEE"
    img[16:36] = b"0123456789ABCDEFVER:"
    img[36:38] = version.to_bytes(2, "big")
    for i in range(38, length):
        img[i] = i & 0xFF
    return img


write("src/main/res/raw/nm_248r.fw", dual_chip(3, 10, "Dec 01 2026 10:20:30", 5120))
# 2004 bytes = 501 words: the last 20-byte OAD block is a partial one, as in most images
write("src/main/assets/NMUpdateImgA.bin", single_chip(0x0010, 1120, 2004))
write("src/main/assets/NMUpdateImgB.bin", single_chip(0x0011, 1110, 2004))
write("src/main/assets/UpdateImgA.bin", single_chip(0x0010, 2015, 2004))
