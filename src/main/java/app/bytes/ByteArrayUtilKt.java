package app.bytes;

import app.bytes.hex.HexDigits;

public final class ByteArrayUtilKt {
    /**
     * Callers must keep both ranges in bounds; a byteCount of zero returns true.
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
        // The OR is negative if either value is; comparing arrayLength - offset avoids overflow in
        // offset + byteCount.
        if ((offset | byteCount) < 0 || offset > arrayLength || arrayLength - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + arrayLength + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static final int reverseBytesInt(int $this$reverseBytesInt) {
        // Example: 0x11223344 becomes 0x44332211.
        return (($this$reverseBytesInt >>> 24) & 255) | (($this$reverseBytesInt << 24) & (-16777216)) | ((($this$reverseBytesInt << 8) & 16711680) | (($this$reverseBytesInt >>> 8) & 65280));
    }

    public static final short reverseBytesShort(short $this$reverseBytesShort) {
        // Masking after >>> drops the sign extension from promoting the short; 0x1234 becomes
        // 0x3412.
        return (short) ((($this$reverseBytesShort << 8) & 65280) | (($this$reverseBytesShort >>> 8) & 255));
    }

    public static final String byteToHex(byte $this$byteToHex) {
        // & 15 drops the sign extension from >>, so negative bytes still give two digits.
        char[] result = {HexDigits.getDigits()[($this$byteToHex >> 4) & 15], HexDigits.getDigits()[$this$byteToHex & 15]};
        return new String(result);
    }

    public static final String intToHex(int $this$intToHex) {
        int i = $this$intToHex;
        if (i == 0) {
            return "0";
        }
        // Index of the first non-zero hex digit, so leading zeros are skipped.
        int firstNonZeroOffset = 0;
        // Nibbles are tested from the most significant down; 0x1A3 first matches at offset 5,
        // giving three digits.
        if ((i & (-268435456)) != 0) {
            firstNonZeroOffset = 0;
        } else if ((i & 251658240) != 0) {
            firstNonZeroOffset = 1;
        } else if ((i & 15728640) != 0) {
            firstNonZeroOffset = 2;
        } else if ((i & 983040) != 0) {
            firstNonZeroOffset = 3;
        } else if ((i & 61440) != 0) {
            firstNonZeroOffset = 4;
        } else if ((i & 3840) != 0) {
            firstNonZeroOffset = 5;
        } else if ((i & 240) != 0) {
            firstNonZeroOffset = 6;
        } else {
            firstNonZeroOffset = 7;
        }
        char[] result = new char[8];
        result[0] = HexDigits.getDigits()[($this$intToHex >>> 28) & 15];
        result[1] = HexDigits.getDigits()[($this$intToHex >>> 24) & 15];
        result[2] = HexDigits.getDigits()[($this$intToHex >>> 20) & 15];
        result[3] = HexDigits.getDigits()[($this$intToHex >>> 16) & 15];
        result[4] = HexDigits.getDigits()[($this$intToHex >>> 12) & 15];
        result[5] = HexDigits.getDigits()[($this$intToHex >>> 8) & 15];
        result[6] = HexDigits.getDigits()[($this$intToHex >>> 4) & 15];
        result[7] = HexDigits.getDigits()[$this$intToHex & 15];
        // Negative values keep all eight digits; for example, -1 gives eight f digits.
        return new String(result, firstNonZeroOffset, 8 - firstNonZeroOffset);
    }
}
