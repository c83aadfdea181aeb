package hydraulic.cryptography

import hydraulic.cryptography.SignedMessage.InvalidSignedMessage
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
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
        assertTrue(Duration.between(withoutRoots.signedAt, Instant.now()).abs() < Duration.ofMinutes(1))

        val withRoots = SignedMessage.validate(signed, trustStoreOf(certificate), Instant.now(), offline = true)
        assertEquals("hello", withRoots.messageAsUTF8String)

        val otherRoot = selfSigned(generateKeyPair(), "CN=Other Root")
        assertThrows(InvalidSignedMessage::class.java) {
            SignedMessage.validate(signed, trustStoreOf(otherRoot), Instant.now(), offline = true)
        }
    }
}
