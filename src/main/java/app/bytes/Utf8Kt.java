package app.bytes;

import kotlin.text.Charsets;

public final class Utf8Kt {
    public static final String toUtf8String(byte[] receiver) {
        // Malformed byte sequences become U+FFFD instead of throwing.
        return new String(receiver, Charsets.UTF_8);
    }

    public static final byte[] asUtf8ToByteArray(String receiver) {
        byte[] bytes = receiver.getBytes(Charsets.UTF_8);
        return bytes;
    }
}
