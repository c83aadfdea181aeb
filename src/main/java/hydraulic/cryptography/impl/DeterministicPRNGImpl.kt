package hydraulic.cryptography.impl

import hydraulic.cryptography.sha256
import java.nio.ByteBuffer
import java.security.SecureRandomSpi

/**
 * A [SecureRandomSpi] whose output depends only on the seeds it was given: each block of output is the SHA-256 hash
 * of the seed state and a block counter. Used by [hydraulic.cryptography.DeterministicPRNG].
 */
class DeterministicPRNGImpl : SecureRandomSpi() {
    private var state = ByteArray(0)
    private var counter = 0L
    private var block = ByteArray(0)
    private var position = 0

    override fun engineSetSeed(seed: ByteArray) {
        // Later seeds supplement the earlier ones, as SecureRandom.setSeed requires.
        state = sha256(state + seed)
        counter = 0
        position = block.size
    }

    override fun engineNextBytes(bytes: ByteArray) {
        for (i in bytes.indices) {
            if (position == block.size) {
                block = sha256(state + ByteBuffer.allocate(Long.SIZE_BYTES).putLong(counter++).array())
                position = 0
            }
            bytes[i] = block[position++]
        }
    }

    override fun engineGenerateSeed(numBytes: Int): ByteArray = ByteArray(numBytes).also { engineNextBytes(it) }
}
