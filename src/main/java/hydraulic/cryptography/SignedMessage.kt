package hydraulic.cryptography

import hydraulic.cryptography.impl.getCertPath
import hydraulic.cryptography.impl.getName
import hydraulic.cryptography.impl.toJCAList
import hydraulic.cryptography.impl.validateChainsTo

import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.cert.CertPathValidatorException
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant

import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.Time
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.Selector

/**
 * Instances come only from the companion's validate functions because the constructor is private,
 * so every instance has passed signature verification.
 */
class SignedMessage private constructor(
    /**
     * The signed message itself as an opaque byte-string.
     *
     * @see messageAsUTF8String
     */
    val message: ByteArray,
    /** The certificate which signed this message. */
    val certificate: X509Certificate,
    /**
     * When was this message signed? If the message has an embedded timestamp,
     * then this is extracted from it - otherwise the signing-time attribute of
     * the message is used.
     */
    val signedAt: Instant,
    /**
     * Canonical name of the entity responsible for vouching to us that this
     * message was signed at [signedAt], or null if the message has only the
     * weak signing-time attribute.
     */
    val signedAtVerifiedBy: String?,
) {
    /** The contents of [message] as a UTF-8 string. */
    val messageAsUTF8String = String(message, Charsets.UTF_8)

    /**
     * Return the canonical name of the signer of this message.
     */
    fun getSignerName(): String = certificate.subjectX500Principal.getName("CANONICAL")

    /**
     * This is a subclass of IllegalArgumentException, so callers catching IllegalArgumentException
     * also receive these failures.
     */
    class InvalidSignedMessage(description: String, cause: Throwable? = null) : IllegalArgumentException(description, cause)

    companion object {
        /**
         * Given a CMS-encoded byte-string, check that it has a valid signature.
         * If it does, return the signed message along with the signer's
         * certificate; if not, throw an exception.
         *
         * @param acceptedRootCertificates The root certificates to trust. If
         * this is not given, then the signature is validated without
         * double-checking it against a set of root certificates, instead just
         * trusting the signer's self-signed cert.
         *
         * @param now On what date do we wish to perform these validations?
         * The current date by default. If null, then the expiry of the first
         * certificate in the chain is used, which is useful for verifying
         * expired messages.
         *
         * @param offline If true, we will check revocation data using only
         * cached records, instead of insisting on connecting to online
         * sources.
         *
         * @throws IllegalArgumentException if the message is a detached
         * signature.
         *
         * @throws InvalidSignedMessage if the message is malformed, has no or
         * more than one signer, or its signing chain is invalid.
         */
        @JvmStatic
        @JvmOverloads
        fun validate(
            encoded: ByteArray,
            acceptedRootCertificates: KeyStore? = null,
            now: Instant? = Instant.now(),
            offline: Boolean = false,
        ): SignedMessage = try {
            val data = CMSSignedData(encoded)
            // A detached signature carries no encapsulated content, so signedContent is null and
            // there is nothing here to verify against.
            when (data.signedContent) {
                null -> throw IllegalArgumentException("Given message is a detached signature, you must use validateWithDetachedSignature to verify it.")
                else -> innerValidate(data, acceptedRootCertificates, now, offline)
            }
        } catch (e: IllegalArgumentException) {
            // Argument errors pass through unchanged. Everything else, such as the
            // UnsupportedOperationException for a wrong signer count, is wrapped below as
            // InvalidSignedMessage.
            throw e
        } catch (e: InvalidSignedMessage) {
            throw e
        } catch (e: Exception) {
            throw InvalidSignedMessage("Unexpected error during CMS message verification", e)
        }

        /**
         * Given a byte-string and a detached CMS signature, check that it has
         * a valid signature. If it does, return the signed message along with
         * the signer's certificate.
         *
         * @param acceptedRootCertificates The root certificates to trust. If
         * this is not given, then the signature is validated without
         * double-checking it against a set of root certificates, instead just
         * trusting the signer's self-signed cert.
         *
         * @param now On what date do we wish to perform these validations?
         * The current date by default. If null, then the expiry of the first
         * certificate in the chain is used, which is useful for verifying
         * expired messages.
         *
         * @param offline If true, we will check revocation data using only
         * cached records, instead of insisting on connecting to online
         * sources.
         *
         * @throws IllegalArgumentException if the signature is not a detached
         * signature.
         *
         * @throws InvalidSignedMessage if the message is malformed, has no or
         * more than one signer, or its signing chain is invalid.
         */
        @JvmStatic
        @JvmOverloads
        fun validateWithDetachedSignature(
            message: ByteArray,
            signature: ByteArray,
            acceptedRootCertificates: KeyStore? = null,
            now: Instant? = Instant.now(),
            offline: Boolean = false,
        ): SignedMessage = try {
            when (CMSSignedData(signature).signedContent) {
                // The signature is parsed again with the message attached, so innerValidate sees
                // non-null signedContent as it requires.
                null -> innerValidate(CMSSignedData(CMSProcessableByteArray(message), signature), acceptedRootCertificates, now, offline)
                else -> throw IllegalArgumentException("This signature is not a detached signature.")
            }
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: InvalidSignedMessage) {
            throw e
        } catch (e: Exception) {
            throw InvalidSignedMessage("Unexpected error during CMS message verification", e)
        }

        // Requires data.signedContent to be non-null. Both public entry points check this before
        // calling.
        private fun innerValidate(
            data: CMSSignedData,
            acceptedRootCertificates: KeyStore?,
            now: Instant?,
            offline: Boolean,
        ): SignedMessage {
            // Get the contents of the message
            val baos = ByteArrayOutputStream()
            // Copies the content bytes, either the encapsulated content or the separately supplied
            // message for detached signatures.
            data.signedContent.write(baos)
            val contents = baos.toByteArray()

            // We should only have one signature on this...
            val info = data.signerInfos.singleOrNull()
                ?: throw UnsupportedOperationException("The message has either no signers, or more than one signer.")

            // The certificate identified by the signer info as the one that
            // produced the signature.
            @Suppress("UNCHECKED_CAST")
            val signerCert = data.certificates.getMatches(info.sid as Selector<X509CertificateHolder>).firstOrNull()
                ?.let { JcaX509CertificateConverter().getCertificate(it) }
                ?: throw InvalidSignedMessage("The message doesn't contain the certificate of its signer.")

            // Certificate chain of the signer, used for validation against
            // the accepted root certificates.
            val certPath = data.getCertPath()

            // Meaningfully validate the cert chain and the signature, with the
            // timestamp in mind if we have one so that we don't fail our
            // validation because of certs that have expired *after* this
            // timestamp.
            val embeddedTimestamps = info.unsignedAttributes
                ?.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                ?.attrValues
                ?.map {
                    // Each attribute value is re-encoded as DER so it can be parsed as a
                    // standalone timestamp token.
                    val encoded = it.toASN1Primitive().getEncoded("DER")
                    TimestampWithHash.validate(encoded, acceptedRootCertificates, offline).also { ts ->
                        if (!ts.hash.contentEquals(sha256(info.signature))) {
                            throw InvalidSignedMessage("Embedded timestamp is not for this signature.")
                        }
                    }.timestamp
                }
            // With several tokens, the earliest time wins. An absent attribute or one with no
            // values gives null, and signing-time is used instead.
            val earliestTimestamp = embeddedTimestamps?.minByOrNull { it.timestamp.time }
            val key = when {
                // We only accept self-signed certs from the message if the
                // caller didn't pass a set of root certs.
                acceptedRootCertificates != null && certPath != null -> try {
                    // Precedence is the timestamp, then the caller's date, then the leaf's expiry.
                    // When a timestamp exists, the caller's now is ignored for chain validation.
                    when {
                        // If we have a timestamp, just verify against that.
                        earliestTimestamp != null -> certPath.validateChainsTo(
                            acceptedRootCertificates,
                            null,
                            earliestTimestamp.timestamp.toInstant(),
                            offline,
                        )
                        // If we've been asked to verify against a particular date,
                        // verify against it. If that date is more than 12 hours
                        // away from the current time, only cached revocation
                        // data is used.
                        now != null -> certPath.validateChainsTo(
                            acceptedRootCertificates,
                            null,
                            now,
                            offline || Duration.between(now, Instant.now()).abs().seconds > 60 * 60 * 12,
                        )
                        // If we're being asked to do historical verification with no
                        // given date, then verify against the expiry of the first
                        // certificate in the chain.
                        else -> certPath.validateChainsTo(
                            acceptedRootCertificates,
                            null,
                            certPath.certificates.first().let { (it as X509Certificate).notAfter.toInstant() },
                            offline,
                        )
                    }
                } catch (e: CertPathValidatorException) {
                    // Recommend enabling the revocation sources in case the
                    // error came from revocation checking.
                    throw InvalidSignedMessage(
                        """|Couldn't verify the certificate chain.
                           |If you're getting errors about revocation checking, try setting these JVM system properties to true:
                           |• com.sun.security.enableCRLDP
                           |• com.sun.security.enableAIAcaIssuers
                           |• ocsp.enable
                           |""".trimMargin(),
                        e
                    )
                } else -> {
                    // Without root certificates or a certificate path, the signer certificate's
                    // own key is used and no chain is checked.
                    signerCert.publicKey
                }
            }
            // Encoded keys are compared so that the certificate named by the signer ID is the one
            // the chain vouched for. In the fallback branch both sides come from signerCert and
            // always match.
            if (!key.encoded.contentEquals(signerCert.publicKey.encoded)) {
                throw InvalidSignedMessage("The signer's certificate is not the one validated by the certificate chain.")
            }
            // Verification covers the content digest and any signed attributes using the key
            // accepted above.
            val isValid = info.verify(JcaSimpleSignerInfoVerifierBuilder().build(key))
            if (!isValid) throw InvalidSignedMessage("Signature doesn't match the given message.")

            // The attested signing time is either the timestamp embedded in
            // the message, or the signing time according to the message.
            val signedAt = earliestTimestamp?.timestamp?.toInstant() ?: run {
                // If signedAttributes is absent, the resulting exception is wrapped as
                // InvalidSignedMessage by the callers. Zero or several signing-time values are
                // rejected.
                val signingTime = info
                    .signedAttributes
                    .get(CMSAttributes.signingTime)
                    ?.attrValues
                    ?.singleOrNull()
                    ?.toASN1Primitive()
                    ?: throw InvalidSignedMessage("The message doesn't provide a Signing-Time timestamp attribute.")
                // Time accepts either UTCTime or GeneralizedTime encodings.
                Time.getInstance(signingTime).date.toInstant()
            }

            // signedAtVerifiedBy is non-null only when an embedded timestamp supplied signedAt.
            return SignedMessage(
                contents,
                signerCert,
                signedAt,
                earliestTimestamp?.signerCertPath?.getName(),
            )
        }
    }
}
