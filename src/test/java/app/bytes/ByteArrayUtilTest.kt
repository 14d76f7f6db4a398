/*
 * Checks the byte helpers against fixed values: hex text is lowercase, ints drop leading zeros,
 * byte reversal flips order, UTF-8 round-trips, and rangeEquals compares a run of bytes at given
 * offsets.
 */
package app.bytes

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ByteArrayUtilTest {
    @Test
    fun hexByteOrderAndUtf8() {
        assertEquals("0f", ByteArrayUtilKt.byteToHex(15.toByte()))
        assertEquals("ff", ByteArrayUtilKt.byteToHex((-1).toByte()))
        assertEquals("0", ByteArrayUtilKt.intToHex(0))
        assertEquals("1a3", ByteArrayUtilKt.intToHex(0x1A3))
        // -1 gives eight f digits, so negative ints print as unsigned.
        assertEquals("ffffffff", ByteArrayUtilKt.intToHex(-1))
        assertEquals(0x44332211, ByteArrayUtilKt.reverseBytesInt(0x11223344))
        assertEquals(0x3412.toShort(), ByteArrayUtilKt.reverseBytesShort(0x1234.toShort()))
        val bytes = Utf8Kt.asUtf8ToByteArray("é€")
        // é (U+00E9) takes two bytes and € (U+20AC) three.
        assertArrayEquals(byteArrayOf(0xC3.toByte(), 0xA9.toByte(), 0xE2.toByte(), 0x82.toByte(), 0xAC.toByte()), bytes)
        assertEquals("é€", Utf8Kt.toUtf8String(bytes))
        // bytes from index 2 are E2 82, the same two bytes as the other array from index 1.
        assertTrue(ByteArrayUtilKt.rangeEquals(bytes, 2, byteArrayOf(0, 0xE2.toByte(), 0x82.toByte()), 1, 2))
        assertFalse(ByteArrayUtilKt.rangeEquals(bytes, 0, bytes, 1, 1))
    }

    @Test(expected = ArrayIndexOutOfBoundsException::class)
    fun checkOffsetAndCountRejectsARangePastTheEnd() {
        ByteArrayUtilKt.checkOffsetAndCount(4, 2, 3)
    }
}
