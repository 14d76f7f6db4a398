/*
 * Static helpers for comparing byte-array slices, checking an offset and count against an array
 * length, reversing the byte order of int and short values, and formatting bytes and ints as hex
 * text from the HexDigits table. Nothing is stored between calls, so they can run in any order.
 */
package app.bytes;

import app.bytes.hex.HexDigits;

public final class ByteArrayUtilKt {
    /**
     * Compares byteCount bytes pairwise from each start offset and stops at the first mismatch. A
     * count of zero or less returns true, and bounds are not checked beforehand.
     */
    public static final boolean rangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    public static final void checkOffsetAndCount(long arrayLength, long offset, long byteCount) {
        // OR-ing offset and byteCount gives a negative result if either one is negative. Comparing
        // the length minus the offset avoids the overflow that offset plus count could hit. For
        // example, length 10, offset 4 and count 7 throws, because 6 < 7.
        if ((offset | byteCount) < 0 || offset > arrayLength || arrayLength - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + arrayLength + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static final int reverseBytesInt(int value) {
        // Example: 0x11223344 becomes 0x44332211.
        return ((value >>> 24) & 255) | ((value << 24) & (-16777216)) | (((value << 8) & 16711680) | ((value >>> 8) & 65280));
    }

    public static final short reverseBytesShort(short value) {
        return (short) (((value << 8) & 65280) | ((value >>> 8) & 255));
    }

    public static final String byteToHex(byte value) {
        // Masking with 15 after the signed shift drops the sign-extended bits, so byte -1 picks
        // digit index 15 for both characters.
        char[] result = {HexDigits.getDigits()[(value >> 4) & 15], HexDigits.getDigits()[value & 15]};
        return new String(result);
    }

    public static final String intToHex(int value) {
        if (value == 0) {
            return "0";
        }
        // Index of the first non-zero hex digit, so leading zeros are skipped.
        int firstNonZeroOffset = 0;
        if ((value & (-268435456)) != 0) {
            firstNonZeroOffset = 0;
        } else if ((value & 251658240) != 0) {
            firstNonZeroOffset = 1;
        } else if ((value & 15728640) != 0) {
            firstNonZeroOffset = 2;
        } else if ((value & 983040) != 0) {
            firstNonZeroOffset = 3;
        } else if ((value & 61440) != 0) {
            firstNonZeroOffset = 4;
        } else if ((value & 3840) != 0) {
            firstNonZeroOffset = 5;
        } else if ((value & 240) != 0) {
            firstNonZeroOffset = 6;
        } else {
            firstNonZeroOffset = 7;
        }
        char[] result = new char[8];
        result[0] = HexDigits.getDigits()[(value >>> 28) & 15];
        result[1] = HexDigits.getDigits()[(value >>> 24) & 15];
        result[2] = HexDigits.getDigits()[(value >>> 20) & 15];
        result[3] = HexDigits.getDigits()[(value >>> 16) & 15];
        result[4] = HexDigits.getDigits()[(value >>> 12) & 15];
        result[5] = HexDigits.getDigits()[(value >>> 8) & 15];
        result[6] = HexDigits.getDigits()[(value >>> 4) & 15];
        result[7] = HexDigits.getDigits()[value & 15];
        // For 0x1A5 the offset is 5, so only the last three characters are returned.
        return new String(result, firstNonZeroOffset, 8 - firstNonZeroOffset);
    }
}
