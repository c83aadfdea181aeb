/*
 * Checks CMS signing with a two-level chain made for each test: a self-signed CA and a leaf
 * certificate that the CA key issued. The first test signs with the leaf key and runs the result
 * through SignedMessage.validate, once against a trust store holding the right root and once
 * against one holding an unrelated root. The second test parses the signer's output with
 * BouncyCastle to see which signed attributes are left after a series of addSignedAttribute calls,
 * and whether algorithm protection is present.
 */
package hydraulic.cryptography

import hydraulic.cryptography.SignedMessage.InvalidSignedMessage
import java.time.Instant
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.cms.CMSSignedData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class CMSMessageSignerTest {
    /**
     * JUnit makes a new test instance for each test method by default, so every test gets fresh
     * keys and certificates.
     */
    private val caKeyPair = generateKeyPair()
    private val caCertificate = selfSigned(caKeyPair, "CN=Test CA")
    private val leafKeyPair = generateKeyPair()
    /**
     * The leaf's issuer name is the CA's subject name, so the two certificates form a chain that
     * PKIX can follow up to caCertificate as a trusted root.
     */
    private val leafCertificate = issue(leafKeyPair, "CN=Test Leaf", caKeyPair, caCertificate)

    @Test
    fun `a message signed by a leaf key with its chain validates against the CA`() {
        val signed = CMSMessageSigner(leafKeyPair.private, listOf(leafCertificate, caCertificate), null).sign("hello", false)

        val message = SignedMessage.validate(signed, trustStoreOf(caCertificate), Instant.now(), offline = true)
        assertEquals("hello", message.messageAsUTF8String)
        assertEquals(leafCertificate.subjectX500Principal.getName("CANONICAL"), message.getSignerName())

        val otherRoot = selfSigned(generateKeyPair(), "CN=Other CA")
        // A chain that ends at a root missing from the trust store has to surface as
        // InvalidSignedMessage.
        assertThrows(InvalidSignedMessage::class.java) {
            SignedMessage.validate(signed, trustStoreOf(otherRoot), Instant.now(), offline = true)
        }
    }

    @Test
    fun `signed attributes and algorithm protection follow the signer's settings`() {
        val kept = "1.3.6.1.4.1.99999.1"
        val removed = "1.3.6.1.4.1.99999.2"
        for (algorithmProtection in listOf(false, true)) {
            val signer = CMSMessageSigner(leafKeyPair.private, listOf(leafCertificate, caCertificate), null).apply {
                // The expected counts show how the calls combine: two values added under the same
                // OID are both kept, and adding null under an OID leaves that attribute out, even
                // after a value was added for it.
                addSignedAttribute(kept, byteArrayOf(1))
                addSignedAttribute(kept, byteArrayOf(2))
                addSignedAttribute(removed, byteArrayOf(3))
                addSignedAttribute(removed, null)
                this.algorithmProtection = algorithmProtection
            }
            val attributes = CMSSignedData(signer.sign("hello", false)).signerInfos.single().signedAttributes
            assertEquals(2, attributes.getAll(ASN1ObjectIdentifier(kept)).size())
            assertNull(attributes.get(ASN1ObjectIdentifier(removed)))
            // The cmsAlgorithmProtect attribute should be present exactly when the
            // algorithmProtection flag is true, for each of the two settings.
            assertEquals(algorithmProtection, attributes.get(CMSAttributes.cmsAlgorithmProtect) != null)
        }

        val edKeyPair = generateKeyPair("Ed25519")
        // An Ed25519 key is refused with IllegalArgumentException when the signer is constructed,
        // so sign is never reached.
        assertThrows(IllegalArgumentException::class.java) { CMSMessageSigner(edKeyPair.private, listOf(caCertificate), null) }
    }
}
