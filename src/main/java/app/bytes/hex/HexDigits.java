/*
 * Lowercase hex digits indexed by nibble value; getDigits returns the shared array.
 */
package app.bytes.hex;

public final class HexDigits {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] getDigits() {
        return DIGITS;
    }
}
