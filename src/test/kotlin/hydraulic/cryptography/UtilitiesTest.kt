/*
 * Checks small helpers. sha1, sha256 and sha512 are tested on byte arrays and ByteBuffers against
 * fixed hex digests of "abc", and passing a MessageDigest of the wrong algorithm is refused. The
 * other tests cover the raw Ed25519 encoding, subject name lookups, and whether
 * TrustedCertificates holds any certificates.
 */
package hydraulic.cryptography

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.interfaces.EdECPublicKey
import java.util.HexFormat
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UtilitiesTest {
    @Test
    fun `hash shortcuts give the published digests of abc`() {
        val abc = "abc".toByteArray()
        val hex = HexFormat.of()
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex.formatHex(sha1(abc)))
        val sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertEquals(sha256, hex.formatHex(sha256(abc)))
        // The ByteBuffer overload must give the same digest as the byte array one.
        assertEquals(sha256, hex.formatHex(sha256(ByteBuffer.wrap(abc))))
        val sha512 = "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a" +
            "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"
        assertEquals(sha512, hex.formatHex(sha512(abc)))
        assertEquals(sha512, hex.formatHex(sha512(ByteBuffer.wrap(abc))))

        // Passing a MessageDigest of a different algorithm throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { sha256(ByteBuffer.wrap(abc), MessageDigest.getInstance("SHA-512")) }
        assertThrows(IllegalArgumentException::class.java) { sha512(ByteBuffer.wrap(abc), MessageDigest.getInstance("SHA-256")) }
    }

    @Test
    fun `the raw encoding of an Ed25519 key is the end of its X509 encoding`() {
        val publicKey = generateKeyPair("Ed25519").public as EdECPublicKey
        // An Ed25519 public key's X.509 encoding ends with its 32 raw key bytes, and encodeRaw
        // must return exactly those.
        assertArrayEquals(publicKey.encoded.copyOfRange(publicKey.encoded.size - 32, publicKey.encoded.size), publicKey.encodeRaw())
    }

    @Test
    fun `subject name components are read, and a missing one is refused`() {
        val certificate = selfSigned(generateKeyPair(), "CN=Example Signer, O=Example Ltd")
        // The value is returned without its "CN=" prefix.
        assertEquals("Example Signer", certificate.getSubjectNameComponent("CN"))
        assertEquals("Example Ltd", certificate.getSubjectNameComponent("O"))
        // A component the name doesn't contain throws instead of returning null.
        assertThrows(IllegalArgumentException::class.java) { certificate.getSubjectNameComponent("C") }
    }

    @Test
    fun `the trusted certificates hold the JDK's roots`() {
        // The test only checks that the store isn't empty.
        assertTrue(TrustedCertificates.get().size() > 0)
    }
}
