/*
 * Converts between byte arrays and lowercase hexadecimal strings, using two hex digits per byte in
 * both directions.
 */
package codec

object HexCodec {
    private const val hexAlphabet: String = "0123456789abcdef"
    fun decodeHex(s: String): ByteArray {
        return ByteArray(s.length / 2).apply {
            // Walks the input two characters at a time; each pair becomes one byte.
            for (i in 0 until s.length step 2) {
                // The first digit of a pair gives the high four bits, so "a3" becomes 0xa0 or 0x3,
                // which is 0xa3.
                val upper = hexAlphabet.indexOf(s[i]) shl 4
                val lower = hexAlphabet.indexOf(s[i + 1])
                set(i shr 1, (upper or lower).toByte())
            }
        }
    }
    fun encodeHex(bytes: ByteArray): String {
        val buf = StringBuffer()
        for (i in bytes.indices) {
            // Negative bytes are formatted as unsigned values, so -1 becomes "ff".
            buf.append("%02x".format(bytes[i]))
        }
        return buf.toString()
    }
}
