/*
 * Writes two DelimitedBase64 blocks into one ASCII string and reads them back as a sequence. The
 * type comes back in upper case, so "first block" reads as "FIRST BLOCK". The headers and the
 * data, including 100 bytes counting from 0 to 99, come back unchanged. A block cut off before its
 * END line makes reading fail.
 */
package hydraulic.cryptography

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class DelimitedBase64Test {
    @Test
    fun `blocks with headers are written and read back, and a block without an end is refused`() {
        val first = DelimitedBase64("first block", byteArrayOf(1, 2, 3), mapOf("Version" to "1", "Comment" to "test"))
        val second = DelimitedBase64("SECOND", ByteArray(100) { it.toByte() })
        val read = DelimitedBase64.fromASCII(first.toASCII() + second.toASCII()).toList()

        assertEquals(listOf("FIRST BLOCK", "SECOND"), read.map { it.type })
        assertArrayEquals(first.data, read[0].data)
        assertEquals(first.headers, read[0].headers)
        assertArrayEquals(second.data, read[1].data)

        val unterminated = first.toASCII().substringBefore("-----END")
        // toList reads every block, so the exception is caught wherever in the read it happens to
        // be thrown.
        assertThrows(IllegalArgumentException::class.java) { DelimitedBase64.fromASCII(unterminated).toList() }
    }
}
