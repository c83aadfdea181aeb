@file:JvmName("Certificates")

package hydraulic.cryptography.impl

import hydraulic.cryptography.certPath
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.CertPathValidator
import java.security.cert.PKIXCertPathValidatorResult
import java.security.cert.PKIXParameters
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.util.Store

/** Converts all the certificates in this BouncyCastle store to JCA certificates. */
fun Store<X509CertificateHolder>.toJCAList(): List<X509Certificate> =
    getMatches(null).map { JcaX509CertificateConverter().getCertificate(it) }

/**
 * Returns the certificates carried by this CMS structure as a chain: the signer's certificate (the one that issued
 * none of the others) first, followed by each certificate's issuer, or null if the structure carries no certificates.
 */
fun CMSSignedData.getCertPath(): CertPath? {
    val certs = certificates.toJCAList()
    if (certs.isEmpty()) return null
    val target = certs.firstOrNull { cert ->
        certs.none { it !== cert && it.issuerX500Principal == cert.subjectX500Principal }
    } ?: certs.first()
    val chain = mutableListOf(target)
    while (chain.last().issuerX500Principal != chain.last().subjectX500Principal) {
        chain += certs.firstOrNull { it !in chain && it.subjectX500Principal == chain.last().issuerX500Principal } ?: break
    }
    return chain.certPath
}

/** The canonical X.500 name of the first certificate in this path. */
fun CertPath.getName(): String = (certificates.first() as X509Certificate).subjectX500Principal.getName("CANONICAL")

/**
 * Validates this path with PKIX against the trusted certificates in [roots] at the time [at], checking that the target
 * certificate matches [targetConstraints] if given. If [offline] is true, no revocation checking is done.
 *
 * @return the public key of the validated target certificate.
 * @throws java.security.cert.CertPathValidatorException if the path doesn't validate.
 */
fun CertPath.validateChainsTo(roots: KeyStore, targetConstraints: X509CertSelector?, at: Instant, offline: Boolean): PublicKey {
    val parameters = PKIXParameters(roots).apply {
        date = Date.from(at)
        targetCertConstraints = targetConstraints
        isRevocationEnabled = !offline
    }
    val result = CertPathValidator.getInstance("PKIX").validate(this, parameters) as PKIXCertPathValidatorResult
    return result.publicKey
}
