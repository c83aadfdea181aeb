package hydraulic.cryptography

import hydraulic.cryptography.impl.getCertPath
import hydraulic.cryptography.impl.getName
import hydraulic.cryptography.impl.validateChainsTo
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.tsp.TimeStampToken
import org.bouncycastle.util.CollectionStore
import java.security.KeyStore
import java.security.Timestamp
import java.security.cert.CertPathValidatorException
import java.security.cert.X509CertSelector
import java.time.Instant

/** Represents a timestamp of a cryptographic hash, taken by an authoritative third party */
class TimestampWithHash(
    val hash: ByteArray,
    val timestamp: Timestamp,
    /** The raw encoded timestamp token, if available. */
    val originalBytes: ByteArray?
) {
    /** The name of the certificate that is vouching for the timestamp. */
    val authorityName: String get() = timestamp.signerCertPath.getName()

    companion object {
        /**
         * Checks the RFC 3161, CMS structured timestamp. In particular, checks that it:
         *   * Identifies the hash as SHA-256.
         *   * Is correctly signed by the first certificate it contains.
         *   * Has a certificate chain leading to a root in [acceptedRootCertificates], if provided, with the time stamping
         *     extended key usage.
         *
         * If any check fails, [InvalidTimestampException] is thrown. Otherwise the decoded token is returned.
         *
         * @param tokenBytes A byte array, formatted in CMS format (RFC 3161), which contains a signed timestamp.
         * @param acceptedRootCertificates A keystore containing a set of root certificates to ultimately trust.
         * @param offline Passed on to the certificate chain validation.
         */
        @JvmStatic
        @JvmOverloads
        fun validate(
            tokenBytes: ByteArray,
            acceptedRootCertificates: KeyStore? = TrustedCertificates.get(),
            offline: Boolean
        ): TimestampWithHash {
            // Every failure, including a wrong hash algorithm, is rethrown as
            // InvalidTimestampException, so callers handle one exception type.
            return try {
                // This builder only verifies RSA signatures. A token signed with another key type
                // fails here.
                val verifier = BcRSASignerInfoVerifierBuilder(
                    DefaultCMSSignatureAlgorithmNameGenerator(),
                    DefaultSignatureAlgorithmIdentifierFinder(),
                    DefaultDigestAlgorithmIdentifierFinder(),
                    BcDigestCalculatorProvider()
                )
                val sig = CMSSignedData(tokenBytes)
                val tst = TimeStampToken(sig)
                val info = tst.timeStampInfo
                val hash = info.messageImprintDigest
                // The imprint digest is kept only if it is labelled SHA-256, matching what
                // TimestampServer sends.
                if (info.messageImprintAlgOID != sha256oid.algorithm) {
                    throw IllegalArgumentException("Timestamp doesn't identify the hash as SHA-256: ${info.messageImprintAlgOID}")
                }

                // The first certificate in the token is taken as the signer, and the token's
                // signature must verify against its key.
                @Suppress("UNCHECKED_CAST")
                val certHolder = (sig.certificates as CollectionStore<X509CertificateHolder>).first()
                tst.validate(verifier.build(certHolder))

                val certPath = sig.getCertPath()
                // If no roots are given, or no path can be built, only the signature is checked.
                // The chain is not.
                if (acceptedRootCertificates != null && certPath != null) {
                    // The signer must carry the time-stamping extended key usage. The chain is
                    // checked at the current time, not at genTime.
                    certPath.validateChainsTo(
                        acceptedRootCertificates,
                        X509CertSelector().apply { extendedKeyUsage = setOf(KeyPurposeId.id_kp_timeStamping.id) },
                        Instant.now(),
                        offline
                    )
                }

                val timestamp = Timestamp(info.genTime, certPath)
                TimestampWithHash(hash, timestamp, tokenBytes)
            } catch (e: Exception) {
                // This exact message gets a hint about enabling CRL distribution point lookups.
                if (e is CertPathValidatorException && e.message == "Could not determine revocation status") {
                    throw InvalidTimestampException(
                        e,
                        "Could not determine revocation status. Try setting -Dcom.sun.security.enableCRLDP=true as a JVM argument, as this is " +
                                "sometimes necessary but disabled for backwards compatibility reasons."
                    )
                }
                throw InvalidTimestampException(e)
            }
        }
    }
}
