/*
 * Exercises CryptographicFiles loading across formats: PEM text, raw DER objects joined end to
 * end, PEM-wrapped PKCS#7 certificate bundles, encrypted PKCS#8 and OpenSSL-encrypted keys, and
 * PKCS#12 files that it writes itself. The helpers build each input in memory with BouncyCastle
 * writers, so loadFrom only ever sees bytes. The loaders return a mixed list that the tests split
 * by type: a key from PEM comes back as a KeyPair, while a DER key or a decrypted PKCS#8 key comes
 * back as a bare PrivateKey. Later tests cover wrong and missing passwords, unrecognized content,
 * the PKCS#12 algorithm choice and CSR generation.
 */
package hydraulic.cryptography

import hydraulic.cryptography.CryptographicFiles.PasswordRequiredException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSAbsentContent
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.PKCS12PfxPdu
import org.bouncycastle.util.io.pem.PemObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CryptographicFilesTest {
    private val rsaKeyPair = generateKeyPair("RSA")
    private val rsaCertificate = selfSigned(rsaKeyPair)

    /**
     * Writes each object as its own PEM block into one string. The use block closes the writer,
     * which flushes its buffered output before toString reads the text.
     */
    private fun pem(vararg objects: Any): ByteArray =
        StringWriter().also { out -> JcaPEMWriter(out).use { writer -> objects.forEach { writer.writeObject(it) } } }
            .toString().toByteArray()

    private fun load(bytes: ByteArray, password: String?) = CryptographicFiles.loadFrom(ByteArrayInputStream(bytes), password, false)

    /**
     * Saves a single private key entry holding the RSA key and its self-signed certificate. A null
     * password is accepted only with the modern algorithms.
     */
    private fun pkcs12(password: String?, oldAlgorithms: Boolean = false): ByteArray = ByteArrayOutputStream().also {
        CryptographicFiles.saveToPKCS12(it, password, oldAlgorithms,
            KeyStore.PrivateKeyEntry(rsaKeyPair.private, arrayOf(rsaCertificate)))
    }.toByteArray()

    /**
     * A PEM block in the older OpenSSL style, where the encryption is described in the block's
     * headers; the password is "secret".
     */
    private val encryptedOpenSSLKey = StringWriter().also { out ->
        val encryptor = JcePEMEncryptorBuilder("AES-256-CBC").setProvider(BouncyCastleProvider()).build("secret".toCharArray())
        JcaPEMWriter(out).use { it.writeObject(rsaKeyPair.private, encryptor) }
    }.toString().toByteArray()

    /**
     * The same RSA key as an encrypted PKCS#8 block under the same password, so that both
     * decryption routes are covered.
     */
    private val encryptedPKCS8 = pem(JcaPKCS8Generator(rsaKeyPair.private,
        JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(BouncyCastleProvider())
            .setPassword("secret".toCharArray()).build()))

    @Test
    fun `PEM, DER and PKCS#7 files give their keys and certificates`() {
        val pemFile = pem(rsaCertificate, rsaKeyPair.private)
        val loaded = load(pemFile, null)
        assertEquals(rsaCertificate, loaded.filterIsInstance<X509Certificate>().single())
        // A private key read from PEM comes back paired with its public key, which is why the test
        // compares .public here.
        assertEquals(rsaKeyPair.public, loaded.filterIsInstance<KeyPair>().single().public)
        // Both filtered loaders read the same bytes; each returns only its own kind of object.
        assertEquals(listOf(rsaCertificate), CryptographicFiles.loadCertificatesFrom(ByteArrayInputStream(pemFile), null))
        assertEquals(rsaKeyPair.private, CryptographicFiles.loadKeyPairsFrom(ByteArrayInputStream(pemFile), null).single().private)

        val ecKeyPair = generateKeyPair()
        val ecCertificate = selfSigned(ecKeyPair)
        // The DER objects are concatenated with no separator. The expected list shows they come
        // back in input order, with the key as a bare PrivateKey rather than a KeyPair.
        val der = load(ecKeyPair.private.encoded + ecCertificate.encoded, null)
        assertEquals(listOf(ecKeyPair.private, ecCertificate), der)

        // Generating signed data over CMSAbsentContent with no signers gives a certificate-only
        // PKCS#7 bundle.
        val bundle = CMSSignedDataGenerator().apply { addCertificates(JcaCertStore(listOf(rsaCertificate, ecCertificate))) }
            .generate(CMSAbsentContent())
        // sortedBy puts rsaCertificate first, because false sorts before true, so the assertion
        // doesn't depend on the order the bundle stores the certificates in.
        assertEquals(listOf(rsaCertificate, ecCertificate), load(pem(PemObject("PKCS7", bundle.encoded)), null).sortedBy { it != rsaCertificate })

        assertEquals(rsaKeyPair.private, load(encryptedPKCS8, "secret").single() as PrivateKey)
    }

    @Test
    fun `wrong or missing passwords and unknown content are refused`(@TempDir dir: Path) {
        // A wrong password and a missing one both give PasswordRequiredException, for PKCS#12 as
        // well as for the OpenSSL-encrypted key.
        assertThrows(PasswordRequiredException::class.java) { load(pkcs12("secret"), "wrong") }
        assertThrows(PasswordRequiredException::class.java) { load(pkcs12("secret"), null) }
        assertThrows(PasswordRequiredException::class.java) { load(encryptedOpenSSLKey, "wrong") }
        assertThrows(PasswordRequiredException::class.java) { load(encryptedOpenSSLKey, null) }
        // Even with a null password, loadCertificatesFrom returns the certificate and doesn't
        // throw on the two encrypted key blocks that follow it in the same stream.
        assertEquals(listOf(rsaCertificate),
            CryptographicFiles.loadCertificatesFrom(ByteArrayInputStream(pem(rsaCertificate) + encryptedOpenSSLKey + encryptedPKCS8), null))

        // Two arbitrary bytes match no format and are refused.
        assertThrows(UnrecognizedCryptographicFormatException::class.java) { load(byteArrayOf(1, 2), null) }
        val unknown = dir.resolve("unknown.bin").also { Files.write(it, "just some text, not a key".toByteArray()) }
        val e = assertThrows(UnrecognizedCryptographicFormatException::class.java) {
            CryptographicFiles.loadFrom(unknown, null, false)
        }
        // The Path overload adds the file's path at the end of its error message.
        assertTrue(e.message!!.endsWith(unknown.toString()))
    }

    @Test
    fun `PKCS#12 files saved with modern and old algorithms load back`() {
        // Both algorithm settings must load back with the same password, keeping the one
        // certificate and the private key.
        for (oldAlgorithms in listOf(false, true)) {
            val loaded = load(pkcs12("secret", oldAlgorithms), "secret")
            assertEquals(listOf(rsaCertificate), loaded.filterIsInstance<X509Certificate>())
            assertEquals(rsaKeyPair.private, loaded.filterIsInstance<KeyPair>().single().private)
        }
        // The old algorithms can't be used without a password.
        assertThrows(IllegalArgumentException::class.java) { pkcs12(null, oldAlgorithms = true) }
        // A save with the old algorithms leaves later saves on the modern ones.
        assertEquals(NISTObjectIdentifiers.id_sha256, PKCS12PfxPdu(pkcs12("secret")).toASN1Structure().macData.mac.algorithmId.algorithm)
    }

    @Test
    fun `certificate signing requests carry the subject and verify with the key`() {
        // The keys are RSA and EC, since generateKeyPair defaults to EC.
        for (keyPair in listOf(rsaKeyPair, generateKeyPair())) {
            val csr = CryptographicFiles.generateCSRForKey("CN=Test Device, O=Test", keyPair)
            // The CSR is returned as PEM text, so PEMParser can read it back as a PKCS#10 request.
            val request = PEMParser(csr.reader()).readObject() as PKCS10CertificationRequest
            assertEquals(X500Name("CN=Test Device, O=Test"), request.subject)
            // The request's signature must verify with the pair's public key, which shows it was
            // signed with the matching private key.
            assertTrue(request.isSignatureValid(JcaContentVerifierProviderBuilder().build(keyPair.public)))
        }
        // A string that can't be parsed as an X.500 name is refused.
        assertThrows(IllegalArgumentException::class.java) { CryptographicFiles.generateCSRForKey("not a name", rsaKeyPair) }
    }
}
