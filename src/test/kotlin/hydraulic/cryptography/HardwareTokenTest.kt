/*
 * Runs a PKCS#11 round trip against SoftHSM2. makeToken wipes the token directory, initializes a
 * fresh token with softhsm2-util, and stores a key pair and its certificate through the SunPKCS11
 * provider. The test then reads them back with CryptographicFiles.loadFromHardware, signs with the
 * private key held on the token, and validates the signature. It fails unless the SoftHSM2 library
 * is at the fixed path and SOFTHSM2_CONF is set.
 */
package hydraulic.cryptography

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 2 on SoftHSM2, a software token that speaks PKCS#11 and stands in for a hardware one. */
class HardwareTokenTest {
    /**
     * The same library path goes into the SunPKCS11 config and into the map passed to
     * loadFromHardware.
     */
    private val library = "/usr/lib/softhsm/libsofthsm2.so"
    /**
     * The user PIN, which also serves as the password of the stored key entry.
     */
    private val pin = "1234"

    /** Makes a new token in the folder that SOFTHSM2_CONF names, and puts a key pair and its certificate on it. */
    private fun makeToken(keyPair: KeyPair, certificate: X509Certificate) {
        assertTrue(Files.exists(Path.of(library))) { "SoftHSM2 is missing: install Debian's softhsm2 package" }
        val conf = Path.of(System.getenv("SOFTHSM2_CONF") ?: error("SOFTHSM2_CONF isn't set: run the tests with Maven"))
        val tokens = Files.createDirectories(conf.resolveSibling("tokens"))
        // Every existing token is deleted, so the --free slot that init uses is the first one,
        // which slotListIndex = 0 then selects.
        tokens.toFile().listFiles()!!.forEach { it.deleteRecursively() }
        // Overwrites the SoftHSM2 config so that it points at the wiped directory and stores
        // objects as files.
        Files.writeString(conf, "directories.tokendir = $tokens\nobjectstore.backend = file\n")
        val init = ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", pin, "--so-pin", "5678")
            .inheritIO().start()
        // A non-zero exit code from softhsm2-util fails the test before the key store is touched.
        assertEquals(0, init.waitFor())

        val config = Files.createTempFile(conf.parent, "sunpkcs11", ".cfg")
        Files.writeString(config, "name = TestSetup\nlibrary = $library\nslotListIndex = 0\n")
        // configure returns a provider bound to this config file, and the PKCS11 key store is
        // taken from that provider.
        val keyStore = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure(config.toString()))
        // Loading with a null stream logs in to the token with the PIN.
        keyStore.load(null, pin.toCharArray())
        // Writes the private key and its one-certificate chain to the token under the alias
        // "signer".
        keyStore.setKeyEntry("signer", keyPair.private, pin.toCharArray(), arrayOf(certificate))
    }

    @Test
    fun `keys and certificates load from a PKCS#11 token and sign`() {
        val keyPair = generateKeyPair()
        val certificate = selfSigned(keyPair)
        makeToken(keyPair, certificate)

        // The map keys are the same settings that the config file written by makeToken uses.
        val loaded = CryptographicFiles.loadFromHardware(
            mapOf("name" to "SoftHSM", "library" to library, "slotListIndex" to "0"), pin)
        assertEquals(listOf(certificate), loaded.filterIsInstance<X509Certificate>())
        val tokenKeyPair = loaded.filterIsInstance<KeyPair>().single()
        assertEquals(keyPair.public, tokenKeyPair.public)

        val signed = CMSMessageSigner(tokenKeyPair.private, listOf(certificate), null).sign("hello", false)
        // The self-signed certificate acts as its own trusted root.
        assertEquals("hello", SignedMessage.validate(signed, trustStoreOf(certificate), Instant.now(), offline = true).messageAsUTF8String)

        // A map without a library entry is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            CryptographicFiles.loadFromHardware(mapOf("name" to "SoftHSM", "slotListIndex" to "0"), pin)
        }
    }
}
