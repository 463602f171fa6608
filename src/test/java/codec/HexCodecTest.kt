/*
 * Checks that HexCodec maps bytes to lowercase hex and back, with ff standing for the signed byte
 * -1.
 */
package codec

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HexCodecTest {
    @Test
    fun decodesAndEncodesLowercaseHexWithNegativeBytes() {
        assertArrayEquals(byteArrayOf(0, -1, 127), HexCodec.decodeHex("00ff7f"))
        assertEquals("ff0010", HexCodec.encodeHex(byteArrayOf(-1, 0, 16)))
    }
}
