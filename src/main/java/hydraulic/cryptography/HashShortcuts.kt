/*
 * Provides one-shot SHA-1, SHA-256 and SHA-512 helpers over `java.security.MessageDigest`, for a
 * byte-array range or a `ByteBuffer`. Each call feeds the input with `update` and then calls
 * `digest`, which also resets the digest, so a caller-supplied instance can be reused. `JvmName`
 * exposes the functions to Java as static methods of `HashShortcuts`.
 */
@file:JvmName("HashShortcuts")

package hydraulic.cryptography

import java.nio.ByteBuffer
import java.security.MessageDigest

@JvmOverloads
fun sha1(bytes: ByteArray, offset:Int=0, len:Int=bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-1")): ByteArray {
    md.update(bytes, offset, len)
    return md.digest()
}

@JvmOverloads
fun sha256(bytes: ByteArray, offset:Int=0, len:Int=bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-256")): ByteArray {
    md.update(bytes, offset, len)
    return md.digest()
}

@JvmOverloads
fun sha256(bytes: ByteBuffer, messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")): ByteArray {
    return messageDigest.let {
        // Rejects a supplied digest of another algorithm with `IllegalArgumentException`; `update`
        // then consumes the buffer from its position to its limit.
        require(it.algorithm == "SHA-256")
        it.update(bytes)
        it.digest()
    }
}

@JvmOverloads
fun sha512(bytes: ByteArray, offset:Int=0, len:Int=bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-512")): ByteArray {
    md.update(bytes, offset, len)
    return md.digest()
}

@JvmOverloads
fun sha512(bytes: ByteBuffer, messageDigest: MessageDigest = MessageDigest.getInstance("SHA-512")): ByteArray {
    return messageDigest.let {
        require(it.algorithm == "SHA-512")
        it.update(bytes)
        it.digest()
    }
}
