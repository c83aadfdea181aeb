/*
 * Builds certificates with SelfSignedCertificate and reads them back through the JDK
 * X509Certificate accessors and a BouncyCastle holder. For an RSA key and an EC key it sets a
 * name, two key usages, an extra extended key usage and a non-CA flag. It then checks that a
 * certificate built with its extended usages cleared and the CA flag left at its default is a CA,
 * and that a bad name is refused by get.
 */
package hydraulic.cryptography

import hydraulic.cryptography.SelfSignedCertificate.ExtendedKeyUsageFlag
import hydraulic.cryptography.SelfSignedCertificate.KeyUsageFlag
import java.util.EnumSet
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SelfSignedCertificateTest {
    /**
     * The extended key usage extension's OID, looked up in the certificate's critical extensions.
     */
    private val extendedKeyUsageOid = "2.5.29.37"

    @Test
    fun `certificates for RSA and EC keys carry the name, usages and CA flag set`() {
        for (keyPair in listOf(generateKeyPair("RSA"), generateKeyPair("EC"))) {
            val certificate = SelfSignedCertificate(keyPair).apply {
                name = "CN=Example, O=Example Ltd, C=GB"
                keyUsages = EnumSet.of(KeyUsageFlag.DIGITAL_SIGNATURE, KeyUsageFlag.NON_REPUDIATION)
                extendedKeyUsageFlags.add(ExtendedKeyUsageFlag.CODE_SIGNING.oid)
                signAsCertificateAuthority = false
            }.get()
            val holder = JcaX509CertificateHolder(certificate)
            assertEquals(X500Name("CN=Example, O=Example Ltd, C=GB"), holder.subject)
            // Equal subject and issuer names, together with the verify call below, show that the
            // certificate is self-signed; verify throws if the pair's public key doesn't check the
            // signature.
            assertEquals(holder.subject, holder.issuer)
            certificate.verify(keyPair.public)
            // The JDK returns the key usage bits as a nine-element array in X.509 order, where the
            // first two are digitalSignature and nonRepudiation.
            assertEquals(listOf(true, true, false, false, false, false, false, false, false), certificate.keyUsage.toList())
            // ANY is present even though only CODE_SIGNING was added, so the flag set must already
            // hold ANY when the builder is created.
            assertEquals(setOf(ExtendedKeyUsageFlag.ANY.oid, ExtendedKeyUsageFlag.CODE_SIGNING.oid), certificate.extendedKeyUsage.toSet())
            assertTrue(extendedKeyUsageOid in certificate.criticalExtensionOIDs)
            // -1 is the JDK's value for a certificate that isn't a CA.
            assertEquals(-1, certificate.basicConstraints)
        }

        val authority = SelfSignedCertificate(generateKeyPair()).apply { extendedKeyUsageFlags.clear() }.get()
        // Clearing the set leaves the extension out altogether, so the accessor returns null.
        assertNull(authority.extendedKeyUsage)
        // Int.MAX_VALUE means a CA with no path length limit, which here comes from the default of
        // signAsCertificateAuthority.
        assertEquals(Int.MAX_VALUE, authority.basicConstraints)

        assertThrows(IllegalArgumentException::class.java) {
            SelfSignedCertificate(generateKeyPair()).apply { name = "not an X.500 name" }.get()
        }
    }
}
