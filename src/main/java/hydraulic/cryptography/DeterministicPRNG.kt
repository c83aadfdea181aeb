/*
 * Builds SecureRandom instances backed by DeterministicPRNGImpl, which a private provider
 * registers under the "DRBG" name, and seeds each one from caller-supplied bytes.
 */
package hydraulic.cryptography

import hydraulic.cryptography.impl.DeterministicPRNGImpl
import java.security.Provider
import java.security.SecureRandom
import kotlin.reflect.jvm.jvmName

object DeterministicPRNG {
    private val provider = object: Provider("Conveyor", "1.0", "") {
        init {
            put("SecureRandom.DRBG", DeterministicPRNGImpl::class.jvmName)
        }
    }

    @JvmStatic
    fun create(seed: ByteArray): SecureRandom {
        require(seed.size >= 32)

        val prng = SecureRandom.getInstance("DRBG", provider)
        prng.setSeed(seed)

        return prng
    }

    @JvmStatic
    fun create(entropy: ByteArray, extra: String): SecureRandom {
        require(entropy.size >= 32)

        // The seed is the entropy followed by the bytes of extra, so one entropy value paired with
        // different extra strings yields different seeds.
        return create(entropy + extra.toByteArray())
    }
}
