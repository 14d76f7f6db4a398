/*
 * Converts between byte arrays and strings, using UTF-8 for both directions instead of the
 * platform default charset.
 */
package app.bytes;

import kotlin.text.Charsets;

public final class Utf8Kt {
    public static final String toUtf8String(byte[] bytes) {
        return new String(bytes, Charsets.UTF_8);
    }

    public static final byte[] asUtf8ToByteArray(String string) {
        return string.getBytes(Charsets.UTF_8);
    }
}
