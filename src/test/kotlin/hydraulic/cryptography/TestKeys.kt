/*
 * Helpers shared by the tests: key pairs from the JDK's default providers, self-signed
 * certificates through SelfSignedCertificate, certificates issued with BouncyCastle builders, and
 * empty in-memory PKCS12 stores filled with trusted certificates.
 */
package hydraulic.cryptography

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Key pairs, certificates and key stores that the tests make for themselves. */
fun generateKeyPair(algorithm: String = "EC"): KeyPair = KeyPairGenerator.getInstance(algorithm).generateKeyPair()

/**
 * The default name is there for tests that don't care about the subject.
 */
fun selfSigned(keyPair: KeyPair, name: String = "CN=Test Signer, O=Test"): X509Certificate =
    SelfSignedCertificate(keyPair).apply { this.name = name }.get()

/** A certificate for [subject] issued by the EC key [issuer] of [issuerCertificate]. */
fun issue(
    subject: KeyPair, name: String, issuer: KeyPair, issuerCertificate: X509Certificate,
    notAfter: Instant = Instant.now().plus(Duration.ofDays(1)),
): X509Certificate {
    // The serial number comes from nanoTime, so certificates issued one after another differ.
    // notBefore is an hour back, so the certificate is already valid when it's checked, and the
    // issuer name is taken from issuerCertificate.
    val builder = JcaX509v3CertificateBuilder(issuerCertificate, BigInteger.valueOf(System.nanoTime()),
        Date.from(Instant.now().minus(Duration.ofHours(1))), Date.from(notAfter), X500Name(name), subject.public)
    // SHA256withECDSA needs an EC private key, so an issuer with an RSA key fails here.
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuer.private)))
}

fun trustStoreOf(vararg certificates: X509Certificate): KeyStore = KeyStore.getInstance("PKCS12").apply {
    // load(null, null) creates an empty store, which is needed before any entry can be set.
    load(null, null)
    // Each certificate gets its own alias, root0, root1 and so on, so no entry replaces another.
    certificates.forEachIndexed { index, certificate -> setCertificateEntry("root$index", certificate) }
}
