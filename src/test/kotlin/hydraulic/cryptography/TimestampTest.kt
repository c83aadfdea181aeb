/*
 * Runs TimestampServer against a local TimestampAuthority stub that all the tests share. The tests
 * request a token for a SHA-256 hash, validate raw token bytes with TimestampWithHash, and have
 * CMSMessageSigner embed a token so that SignedMessage reports the token's time and the
 * authority's name.
 */
package hydraulic.cryptography

import hydraulic.cryptography.stubs.TimestampAuthority
import java.time.Duration
import java.time.Instant
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cms.CMSSignedData
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TimestampTest {
    private val authority = TimestampAuthority()
    /**
     * The canonical form is what authorityName and signedAtVerifiedBy are compared against.
     */
    private val authorityName = authority.certificate.subjectX500Principal.getName("CANONICAL")

    @AfterAll
    fun stopAuthority() = authority.close()

    @Test
    fun `a timestamp server gives a token for the hash, checked against the roots it must be signed by`() {
        val hash = sha256("data".toByteArray())
        // With null roots a token is still returned; with roots that don't hold the authority, the
        // request fails below.
        val timestamp = TimestampServer(authority.uri, null).timestamp(hash)
        assertArrayEquals(hash, timestamp.hash)
        assertTrue(Duration.between(timestamp.timestamp.timestamp.toInstant(), Instant.now()).abs() < Duration.ofMinutes(1))
        assertEquals(authorityName, timestamp.authorityName)

        // A 31-byte hash is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { TimestampServer(authority.uri, null).timestamp(hash.copyOf(31)) }
        val otherRoots = trustStoreOf(selfSigned(generateKeyPair()))
        assertThrows(InvalidTimestampException::class.java) { TimestampServer(authority.uri, otherRoots).timestamp(hash) }
    }

    @Test
    fun `a token validates against the authority's certificate and other bytes are refused`() {
        val hash = sha256("data".toByteArray())
        // A token fetched from a server keeps its original bytes, which are then validated on
        // their own.
        val token = TimestampServer(authority.uri, null).timestamp(hash).originalBytes!!
        assertArrayEquals(hash, TimestampWithHash.validate(token, trustStoreOf(authority.certificate), offline = true).hash)
        // The hash bytes are not a token, so they're refused with InvalidTimestampException.
        assertThrows(InvalidTimestampException::class.java) { TimestampWithHash.validate(hash, null, offline = true) }
    }

    @Test
    fun `a timestamped message is signed at the token's time, verified by the authority`() {
        val keyPair = generateKeyPair()
        val certificate = selfSigned(keyPair)
        val signed = CMSMessageSigner(keyPair.private, listOf(certificate), TimestampServer(authority.uri, null)).sign("hello", false)
        // The token sits in the signatureTimeStampToken unsigned attribute of the single signer,
        // as the first attribute value.
        val token = CMSSignedData(signed).signerInfos.single().unsignedAttributes
            .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).attrValues.getObjectAt(0).toASN1Primitive().encoded
        val tokenTime = TimestampWithHash.validate(token, null, offline = true).timestamp.timestamp.toInstant()

        val message = SignedMessage.validate(signed)
        // The signing time is the token's time rather than the signer's clock.
        assertEquals(tokenTime, message.signedAt)
        assertEquals(authorityName, message.signedAtVerifiedBy)

        // Validating against roots needs both the signer's certificate and the authority's
        // certificate in the store.
        val roots = trustStoreOf(certificate, authority.certificate)
        assertEquals(authorityName, SignedMessage.validate(signed, roots, Instant.now(), offline = true).signedAtVerifiedBy)
    }
}
