/*
 * Checks that the output of DeterministicPRNG.create depends only on its seed. Equal seeds held in
 * separate arrays give the same 100 bytes, a different seed gives different bytes, and a 31-byte
 * seed is refused.
 */
package hydraulic.cryptography

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class DeterministicPRNGTest {
    /**
     * Each call makes a new generator, so every comparison starts from the beginning of a stream.
     */
    private fun bytesFrom(seed: ByteArray) = ByteArray(100).also { DeterministicPRNG.create(seed).nextBytes(it) }

    @Test
    fun `the same seed gives the same bytes and another seed other bytes`() {
        val seed = ByteArray(32) { it.toByte() }
        assertArrayEquals(bytesFrom(seed), bytesFrom(seed.copyOf()))
        assertFalse(bytesFrom(seed).contentEquals(bytesFrom(ByteArray(32) { 7 })))
        assertThrows(IllegalArgumentException::class.java) { DeterministicPRNG.create(ByteArray(31)) }
    }
}
