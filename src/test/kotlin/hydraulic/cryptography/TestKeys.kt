package hydraulic.cryptography

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate

/** Key pairs and key stores that the tests make for themselves. */
fun generateKeyPair(algorithm: String = "EC"): KeyPair = KeyPairGenerator.getInstance(algorithm).generateKeyPair()

fun selfSigned(keyPair: KeyPair, name: String = "CN=Test Signer, O=Test"): X509Certificate =
    SelfSignedCertificate(keyPair).apply { this.name = name }.get()

fun trustStoreOf(vararg certificates: X509Certificate): KeyStore = KeyStore.getInstance("PKCS12").apply {
    load(null, null)
    certificates.forEachIndexed { index, certificate -> setCertificateEntry("root$index", certificate) }
}
