/*
 * Validates CMS messages from CMSMessageSigner through each of SignedMessage's entry points.
 * Without roots, validate still reports the message, signer and signing time. With roots it also
 * checks the chain, and a chain that doesn't end at one of them is refused. Detached and attached
 * signatures each need their matching method, and a chain with an expired leaf validates only when
 * no date is given.
 */
package hydraulic.cryptography

import hydraulic.cryptography.SignedMessage.InvalidSignedMessage
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SignedMessageTest {
    private val keyPair = generateKeyPair()
    private val certificate = selfSigned(keyPair)

    @Test
    fun `a self-signed message validates with and without roots`() {
        val signed = CMSMessageSigner(keyPair.private, listOf(certificate), null).sign("hello", false)

        val withoutRoots = SignedMessage.validate(signed)
        assertEquals("hello", withoutRoots.messageAsUTF8String)
        assertEquals(certificate.subjectX500Principal.getName("CANONICAL"), withoutRoots.getSignerName())
        // With no timestamp server the signing time is taken from the signer's own clock, so it
        // falls within a minute of now and no authority is named.
        assertTrue(Duration.between(withoutRoots.signedAt, Instant.now()).abs() < Duration.ofMinutes(1))
        assertNull(withoutRoots.signedAtVerifiedBy)

        // The self-signed certificate serves as its own trusted root.
        val withRoots = SignedMessage.validate(signed, trustStoreOf(certificate), Instant.now(), offline = true)
        assertEquals("hello", withRoots.messageAsUTF8String)

        val otherRoot = selfSigned(generateKeyPair(), "CN=Other Root")
        assertThrows(InvalidSignedMessage::class.java) {
            SignedMessage.validate(signed, trustStoreOf(otherRoot), Instant.now(), offline = true)
        }
    }

    @Test
    fun `detached signatures validate only as detached, and a changed message is refused`() {
        val signer = CMSMessageSigner(keyPair.private, listOf(certificate), null)
        val detached = signer.sign("hello", true)
        val attached = signer.sign("hello", false)

        assertEquals("hello", SignedMessage.validateWithDetachedSignature("hello".toByteArray(), detached).messageAsUTF8String)
        // Calling the method that doesn't match the kind of signature gives
        // IllegalArgumentException, whereas changed content gives InvalidSignedMessage.
        assertThrows(IllegalArgumentException::class.java) { SignedMessage.validate(detached) }
        assertThrows(IllegalArgumentException::class.java) {
            SignedMessage.validateWithDetachedSignature("hello".toByteArray(), attached)
        }
        assertThrows(InvalidSignedMessage::class.java) {
            // A single changed letter is enough to fail the signature check.
            SignedMessage.validateWithDetachedSignature("hellO".toByteArray(), detached)
        }
    }

    @Test
    fun `without a date a chain is checked at the expiry of its first certificate`() {
        val leafKeyPair = generateKeyPair()
        // The leaf expired a minute ago; issue dates notBefore an hour back, so the certificate
        // was once valid.
        val expired = issue(leafKeyPair, "CN=Expired Leaf", keyPair, certificate, notAfter = Instant.now().minusSeconds(60))
        val signed = CMSMessageSigner(leafKeyPair.private, listOf(expired, certificate), null).sign("hello", false)
        val roots = trustStoreOf(certificate)

        // With a null date the chain is checked at the leaf's expiry, a moment when both
        // certificates were still valid.
        assertEquals("hello", SignedMessage.validate(signed, roots, null, offline = true).messageAsUTF8String)
        // Checking at the current time fails, because the leaf has expired by then.
        assertThrows(InvalidSignedMessage::class.java) { SignedMessage.validate(signed, roots, Instant.now(), offline = true) }
    }
}
