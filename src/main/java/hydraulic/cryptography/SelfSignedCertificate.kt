package hydraulic.cryptography

import java.math.BigInteger
import java.security.KeyPair
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.ZoneOffset.UTC
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.YEARS
import java.util.Date
import java.util.EnumSet
import java.util.Random
import java.util.function.Supplier

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Generates self-signed X.509 certificates.
 *
 * @param key The RSA (PKCS#1) or EC (ECDSA) key pair to generate the certificate for.
 * @param validityYears The number of years from the beginning of the current year this certificate should be valid for.
 */
class SelfSignedCertificate(private val key: KeyPair, validityYears: Long = 2) :
	Supplier<X509Certificate> {
	/**
	 * The time this certificate becomes valid (starting from the start of the year).
	 */
	private val startOfYear = Instant.now().atOffset(UTC).withDayOfYear(1).truncatedTo(DAYS)
	
	/**
	 * The time the certificate stops being valid.
	 */
	var expiryTime: Instant = startOfYear.plus(validityYears, YEARS).toInstant()
	
	/**
	 * The algorithm name to use for signing the certificate, i.e., SHA256withECDSA.
	 */
	var algorithmName: String = when (key.private.algorithm) {
		"RSA" -> "SHA256withRSA"
		"EC" -> "SHA256withECDSA"
		else -> throw IllegalArgumentException("The private key algorithm must be RSA or EC, was ${key.private.algorithm}")
	}
	
	/**
	 * The X.500 distinguished name, used as both the subject and the issuer of the certificate.
	 */
	var name = "CN=Test Certificate, O=Test Organization"
	
	/**
	 * Defines the key usages that are included in this certificate, defaults to keyCertSign, digitalSignature,
	 * keyEncipherment, dataEncipherment and cRLSign. The key usage extension is always set as critical.
	 */
	var keyUsages: EnumSet<KeyUsageFlag> = EnumSet.of(
		KeyUsageFlag.KEY_CERT_SIGN,
		KeyUsageFlag.DIGITAL_SIGNATURE,
		KeyUsageFlag.KEY_ENCIPHERMENT,
		KeyUsageFlag.DATA_ENCIPHERMENT,
		KeyUsageFlag.CRL_SIGN
	)
	
	/**
	 * Defines the Extended Key Usage OIDs to include in this certificate via the X509v3CertificateBuilder.addExtension() method.
	 * If the list is empty, the extended key usage flags are not set.
	 * If this list is not empty, it is set as a critical value.
	 */
	val extendedKeyUsageFlags: MutableSet<String> = mutableSetOf(ExtendedKeyUsageFlag.ANY.oid)
	
	/**
	 * Holds the serial number of this certificate, defaults to null for random.
	 */
	var serialNumber: BigInteger? = null
	
	/**
	 * Indicates whether the certificate should be signed as a certificate authority (aka, CA:true)
	 */
	var signAsCertificateAuthority: Boolean = true
	
	/**
	 * Creates the value lazily, and only once.
	 */
	private val value by lazy {
		//Dates/times
		val notBefore = Date.from(startOfYear.toInstant())
		// Every setting is read here, on the first get() only; the result is cached, so changing
		// expiryTime, name, keyUsages or other settings afterwards has no effect. If building
		// throws, nothing is cached and the next get() tries again.
		val notAfter = Date.from(expiryTime)
		
		//Signer
		val signer = JcaContentSignerBuilder(algorithmName).build(key.private)
		
		//Names
		val parsedName = try {
			// The name is parsed on first get(), not when it is assigned.
			X500Name(this.name)
		} catch (e: Exception) {
			// A parse failure is rethrown as IllegalArgumentException carrying the offending name.
			throw IllegalArgumentException("Could not parse as X.500 name: ${this.name}", e)
		}
		
		//Build all our extensions
		val serial = serialNumber ?: BigInteger(64, Random())
		// Subject and issuer are the same parsed name, and the signer uses the private half of the
		// same key, which is what makes the certificate self-signed. Without a set serial number,
		// a random non-negative 64-bit value is used; it is not checked for uniqueness.
		val builder = JcaX509v3CertificateBuilder(parsedName, serial, notBefore, notAfter, parsedName, key.public).apply {
			//Subject key ID
			addExtension(Extension.subjectKeyIdentifier, false, createSubjectKeyId(key.public))
			
			//Authority key ID
			addExtension(Extension.authorityKeyIdentifier, false, createAuthorityKeyId(key.public))
			
			//Basic constraints
			addExtension(Extension.basicConstraints, true, BasicConstraints(signAsCertificateAuthority))
			
			//Key usages
			val keyUsages = keyUsages.fold(0) { acc, flag -> acc or flag.bit }
			// The flags are ORed together, so their order does not matter. The default set gives 4
			// | 128 | 32 | 16 | 2 = 182 (0xB6). An empty set gives 0, and the critical extension
			// is still added.
			addExtension(Extension.keyUsage, true, KeyUsage(keyUsages))
			
			//Extended key usages
			if (extendedKeyUsageFlags.isNotEmpty()) {
				// Each entry must be a dotted OID string; a malformed one makes
				// ASN1ObjectIdentifier throw, and the exception comes out of get(). Entries keep
				// the set's insertion order.
				val extendedKeyUsages = extendedKeyUsageFlags
					.map { KeyPurposeId.getInstance(ASN1ObjectIdentifier(it)) }
					.toTypedArray()
				addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(extendedKeyUsages))
			}
		}
		
		//Build the certificate
		return@lazy JcaX509CertificateConverter().getCertificate(builder.build(signer))
	}
	
	/**
	 * Returns the lazily generated certificate.
	 */
	override fun get(): X509Certificate = value
	
	/**
	 * Calculates the SubjectKeyIdentifier from the provided public key, using SHA-1.
	 */
	private fun createSubjectKeyId(publicKey: PublicKey): SubjectKeyIdentifier {
		val spki = SubjectPublicKeyInfo.getInstance(publicKey.encoded)
		val digestProvider = BcDigestCalculatorProvider()
		return X509ExtensionUtils(digestProvider[AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)]).createSubjectKeyIdentifier(spki)
	}
	
	/**
	 * Calculates the AuthorityKeyIdentifier from the provided public key, using SHA-1.
	 */
	private fun createAuthorityKeyId(publicKey: PublicKey): AuthorityKeyIdentifier {
		// This hashes the same key as createSubjectKeyId, so the authority key identifier always
		// equals the subject key identifier, as a self-signed certificate needs.
		val spki = SubjectPublicKeyInfo.getInstance(publicKey.encoded)
		val digestProvider = BcDigestCalculatorProvider()
		return X509ExtensionUtils(digestProvider[AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)]).createAuthorityKeyIdentifier(spki)
	}
	
	/**
	 * Defines the key usages permitted in a X.509 certificate.
	 */
	enum class KeyUsageFlag(internal val bit: Int) {
		/**
		 * Each value is a single KeyUsage bit, so any combination can be ORed into one mask.
		 */
		DIGITAL_SIGNATURE(KeyUsage.digitalSignature),
		NON_REPUDIATION(KeyUsage.nonRepudiation),
		KEY_ENCIPHERMENT(KeyUsage.keyEncipherment),
		DATA_ENCIPHERMENT(KeyUsage.dataEncipherment),
		KEY_AGREEMENT(KeyUsage.keyAgreement),
		KEY_CERT_SIGN(KeyUsage.keyCertSign),
		CRL_SIGN(KeyUsage.cRLSign),
		ENCIPHER_ONLY(KeyUsage.encipherOnly),
		DECIPHER_ONLY(KeyUsage.decipherOnly)
	}
	
	/**
	 * Defines the extended key usage OIDs, mapped to their names.
	 */
	enum class ExtendedKeyUsageFlag(val oid: String) {
		/**
		 * The oid strings are what go into extendedKeyUsageFlags.
		 */
		ANY(KeyPurposeId.anyExtendedKeyUsage.id),
		SERVER_AUTH(KeyPurposeId.id_kp_serverAuth.id),
		CLIENT_AUTH(KeyPurposeId.id_kp_clientAuth.id),
		CODE_SIGNING(KeyPurposeId.id_kp_codeSigning.id),
		EMAIL_PROTECTION(KeyPurposeId.id_kp_emailProtection.id),
		IPSEC_END_SYSTEM(KeyPurposeId.id_kp_ipsecEndSystem.id),
		IPSEC_TUNNEL(KeyPurposeId.id_kp_ipsecTunnel.id),
		IPSEC_USER(KeyPurposeId.id_kp_ipsecUser.id),
		TIME_STAMPING(KeyPurposeId.id_kp_timeStamping.id),
		OCSP_SIGNING(KeyPurposeId.id_kp_OCSPSigning.id),
		DVCS(KeyPurposeId.id_kp_dvcs.id),
		SBGP_CERT_AASERVER_AUTH(KeyPurposeId.id_kp_sbgpCertAAServerAuth.id),
		SCVP_SERVER(KeyPurposeId.id_kp_scvpServer.id),
		SCVP_RESPONDER(KeyPurposeId.id_kp_scvp_responder.id),
		SCVP_CLIENT(KeyPurposeId.id_kp_scvpClient.id),
		EAP_OVER_PPP(KeyPurposeId.id_kp_eapOverPPP.id),
		EAP_OVER_LAN(KeyPurposeId.id_kp_eapOverLAN.id),
		IPSEC_IKE(KeyPurposeId.id_kp_ipsecIKE.id),
		CAPWAP_AC(KeyPurposeId.id_kp_capwapAC.id),
		CAPWAP_WTP(KeyPurposeId.id_kp_capwapWTP.id),
		SMARTCARD_LOGON(KeyPurposeId.id_kp_smartcardlogon.id);
	}
}
