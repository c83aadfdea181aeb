/*
 * Clear-signs text with PGPClearSigner and checks the result with plain BouncyCastle code. Two
 * signers made from the same key pair, time and user ID must export identical public key text. To
 * verify, the test reads the armored message past its clear text, takes the first signature, and
 * feeds it the text in the form a verifier would hash.
 */
package hydraulic.cryptography

import java.time.Instant
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PGPClearSignerTest {
    @Test
    fun `clear-signed text verifies with the exported public key, which is the same for the same inputs`() {
        val keyPair = generateKeyPair()
        // A fixed time keeps the exported key the same for both signers.
        val date = Instant.parse("2024-01-01T00:00:00Z")
        val signer = PGPClearSigner(keyPair, date, "signer@example.com")
        assertEquals(signer.publicKeyText, PGPClearSigner(keyPair, date, "signer@example.com").publicKeyText)

        val text = "First line \t\nSecond line"
        // The text has a trailing space and tab on its first line, and two newlines are added at
        // the end.
        val clearSigned = signer.clearSign("$text\n\n")
        assertTrue(clearSigned.contains(text))

        val publicKey = PGPPublicKeyRing(ArmoredInputStream(signer.publicKeyText.byteInputStream()), JcaKeyFingerprintCalculator()).publicKey
        val armored = ArmoredInputStream(clearSigned.byteInputStream())
        // isClearText stays true while the cleartext part is being read, so the loop stops at the
        // start of the signature armor.
        while (armored.isClearText) armored.read()
        val signature = (JcaPGPObjectFactory(armored).nextObject() as PGPSignatureList)[0]
        signature.init(JcaPGPContentVerifierBuilderProvider().setProvider(BouncyCastleProvider()), publicKey)
        // Verifiers hash each line without its trailing spaces and tabs.
        signature.update("First line\nSecond line".toByteArray())
        // The signature verifies over text without the trailing whitespace and without the
        // trailing newlines, so the signer must have hashed that same form.
        assertTrue(signature.verify())
    }
}
