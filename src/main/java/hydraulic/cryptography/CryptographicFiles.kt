package hydraulic.cryptography

import hydraulic.cryptography.impl.toJCAList

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.Serializable
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAPublicKeySpec
import java.util.ArrayList
import kotlin.io.path.deleteExisting
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.writeLines

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.pkcs.RSAPrivateKey
import org.bouncycastle.asn1.pkcs.RSAPublicKey
import org.bouncycastle.asn1.sec.ECPrivateKey
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMException
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.tinylog.kotlin.Logger

/**
 * Functions to help load/save crypto keys from the filesystem.
 *
 * Private keys in various formats, including PKCS#12 bundles and OpenSSL produced PEM, are supported.
 * Certificates in various formats are also supported, and anything that's a supported certificate
 * can be read without passwords.
 *
 * Currently X.509 only.
 */
object CryptographicFiles {

    /** TODO: Make this friendlier */
    class PasswordRequiredException : Exception("An encrypted private key was found but the password was wrong.")

    /**
     * @throws KeyStoreException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    @JvmStatic
    fun loadCertificatesFrom(path: Path, password: String?): List<X509Certificate>
            = path.inputStream().use {loadCertificatesFrom(it, password)}

    /**
     * @throws KeyStoreException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    @JvmStatic
    fun loadCertificatesFrom(stream: InputStream, password: String?): List<X509Certificate> =
            loadFrom(stream, password, ignoreEncryptedPrivateKeys = true).filterIsInstance<X509Certificate>()

    /**
     * Loads key pairs from an input stream. This may be a PKCS#12 key store for example.
     * It can also be a file containing just one raw key.
     *
     * @throws KeyStoreException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    @JvmStatic
    @Throws(PasswordRequiredException::class)
    fun loadKeyPairsFrom(path: Path, password: String?): List<KeyPair>
            = path.inputStream().use { loadKeyPairsFrom(it, password) }

    /**
     * Loads key pairs from an input stream. This may be a PKCS#12 key store for example.
     * It can also be a file containing just one raw key.
     * @throws [UnrecognizedCryptographicFormatException]
     * @throws KeyStoreException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    @JvmStatic
    @Throws(PasswordRequiredException::class)
    fun loadKeyPairsFrom(stream: InputStream, password: String?): List<KeyPair>
            = loadFrom(stream, password, false).filterIsInstance<KeyPair>()

    /**
     * Load as many certificates and keypairs from the given file as possible.
     *
     * @throws [UnrecognizedCryptographicFormatException]
     * @throws KeyStoreException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    @JvmStatic
    @Throws(IOException::class, InvalidKeySpecException::class, NoSuchAlgorithmException::class,
            CertificateException::class, PasswordRequiredException::class)
    fun loadFrom(path: Path, password: String?, ignoreEncryptedPrivateKeys: Boolean): List<Any> {
        try {
            return path.inputStream().use { loadFrom(it, password, ignoreEncryptedPrivateKeys) }
        }
        // Report the file name on which we choked.
        catch (e: UnrecognizedCryptographicFormatException) {
            // Keeps the original cause and appends the path to the message.
            throw UnrecognizedCryptographicFormatException(e.cause, e.message + ": $path")
        }
    }

    /**
     * Load as many certificates and keypairs from the given stream as possible.
     *
     * @throws [UnrecognizedCryptographicFormatException]
     * @throws [PasswordRequiredException]
     * @throws IllegalArgumentException If an encrypted private key was found but no password was given
     */
    @JvmStatic
    @Throws(IOException::class, InvalidKeySpecException::class, NoSuchAlgorithmException::class,
            CertificateException::class, PasswordRequiredException::class)
    fun loadFrom(stream: InputStream, password: String?, ignoreEncryptedPrivateKeys: Boolean): List<Any> {
        // Peek, so the caller can ignore whether we opened a new stream or not.
        val peekStm = if (stream.markSupported()) stream else BufferedInputStream(stream)
        // The 16 KiB read limit easily covers the 1024-byte sniff, so reset() below always
        // succeeds. A caller's own mark is replaced.
        peekStm.mark(16 * 1024)
        // Sniff the header to decide whether this is PEM or binary ASN.1.
        val firstBytes = peekStm.readNBytes(1024)
        // Empty or near-empty input, under three bytes, is rejected before any parsing.
        if (firstBytes.size < 3)
            throw UnrecognizedCryptographicFormatException()
        peekStm.reset()

        // The PEM header must start within the first 1024 bytes. Leading text is allowed if the
        // header still fits inside them.
        return if (firstBytes.decodeToString().contains("-----BEGIN")) {
            Logger.trace { "Trying to parse stream as PEM" }
            // PEM file.
            val result = ArrayList<Any>()
            try {
                val reader = PEMParser(InputStreamReader(peekStm, Charsets.UTF_8))
                while (true) {
                    val bcObj = reader.readObject() ?: break
                    Logger.trace { "Read BouncyCastle object " + bcObj.javaClass.name }
                    // A null result means an encrypted key was skipped because no password was
                    // given.
                    val jcaObj = convertPEM(bcObj, password, ignoreEncryptedPrivateKeys) ?: continue
                    // Conversions that yield several objects come back as a list and are flattened
                    // into the result.
                    if (jcaObj is List<*>)
                        result.addAll(jcaObj as List<Any>)
                    else
                        result.add(jcaObj)
                }
            } catch (e: PEMException) {
                throw UnrecognizedCryptographicFormatException(e)
            } catch (e: IOException) {
                throw UnrecognizedCryptographicFormatException(e)
            }
            result
        } else {
            val result = ArrayList<Any>()
            try {
                while (true) {
                    Logger.trace { "Trying to sniff content of binary file as DER" }
                    // Marks the start of each DER object so a PKCS#12 branch can rewind to its
                    // first byte. If more than 64 KiB is read past the mark, the reset fails with
                    // an IOException, which the generic catch below reports as an unrecognized
                    // format.
                    peekStm.mark(64 * 1024)
                    val asn1Obj = ASN1InputStream(peekStm).readObject() ?: break
                    val (done, jcaObj) = sniffASN1AndConvert(asn1Obj, password, peekStm)
                    result.addAll(jcaObj)
                    // Concatenated DER objects are read one by one with a fresh ASN1InputStream. A
                    // null object means end of stream.
                    if (done)
                        break
                }
            } catch (e: UnrecognizedCryptographicFormatException) {
                // Rethrown unchanged so the generic catch below doesn't wrap them a second time.
                throw e
            } catch(e: PasswordRequiredException) {
                throw e
            } catch(e: Exception) {
                // Everything else is wrapped here, including the UnsupportedOperationException
                // from the two-element branch.
                throw UnrecognizedCryptographicFormatException(e, "Problems whilst attempting to parse stream as ASN.1")
            }
            result
        }
    }

    /** Based on brute force detection of which kind of algorithm, etc, from the ASN.1 */
    private fun sniffASN1AndConvert(asn1Obj: ASN1Primitive, password: String?, stream: InputStream): Pair<Boolean, List<Any>> {
        if (asn1Obj !is ASN1Sequence)
            throw UnrecognizedCryptographicFormatException(null, "(Possible) ASN.1 stream with top level $asn1Obj unrecognized.")

        Logger.trace { "Root ASN.1 sequence has ${asn1Obj.size()} elements" }

        return when {
            // Dispatch is by element count alone. Nine elements match a PKCS#1 RSAPrivateKey:
            // version, n, e, d, p, q, dP, dQ, qInv. A multi-prime key with its extra element falls
            // to the else branch.
            asn1Obj.size() == 9 -> {
                // RSA private key; the public key is rebuilt from its modulus and public exponent.
                val keySpec = RSAPrivateKey.getInstance(asn1Obj)
                val publicSpec = RSAPublicKey(keySpec.modulus, keySpec.publicExponent)
                val algo = AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                val privateInfo = PrivateKeyInfo(algo, keySpec)
                val publicInfo = SubjectPublicKeyInfo(algo, publicSpec)
                val pemPair = PEMKeyPair(publicInfo, privateInfo)
                Pair(false, listOf(JcaPEMKeyConverter().getKeyPair(pemPair)))
            }
            // Four elements match a SEC1 ECPrivateKey: version, private key, [0] curve parameters,
            // [1] public key. Only this full form reaches here.
            asn1Obj.size() == 4 -> {
                val keySpec = ECPrivateKey.getInstance(asn1Obj)
                val algo = AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, keySpec.parameters)
                val privateInfo = PrivateKeyInfo(algo, keySpec)
                val pemPair = if (keySpec.publicKey != null) {
                    val publicInfo = SubjectPublicKeyInfo(algo, keySpec.publicKey.bytes)
                    PEMKeyPair(publicInfo, privateInfo)
                } else PEMKeyPair(null, privateInfo)
                Pair(false, listOf(JcaPEMKeyConverter().getKeyPair(pemPair)))
            }
            // Three elements fit several structures. A PFX is (version 3, authSafe, macData), a
            // PKCS#8 PrivateKeyInfo is (version 0, algorithm, key), and an X.509 certificate is
            // (tbsCertificate, algorithm, signature).
            asn1Obj.size() == 3 -> {
                // A PKCS#12 or PKCS#8 private key when it starts with a version integer, otherwise a certificate.
                val tag = asn1Obj.getObjectAt(0).also { Logger.trace { "Top level ASN.1 triple has as first object a $it" } }
                when (tag) {
                    is ASN1Integer -> {
                        val possibleOID = asn1Obj.getObjectAt(1)
                        // PKCS#12 only when the version is 3 and the second element is a
                        // ContentInfo whose type is id-data. Any other integer-led triple is
                        // parsed as PKCS#8.
                        val maybep12 = if (tag.hasValue(3) && possibleOID is ASN1Sequence) {
                            val oid = possibleOID.getObjectAt(0)
                            if (oid is ASN1ObjectIdentifier && oid == PKCSObjectIdentifiers.data) {
                                // Looks like a PKCS#12 to me.
                                stream.reset()
                                // The stream was rewound to the mark taken before this object, so
                                // the key store parses the whole PFX. It reads the rest of the
                                // stream, which is why this result sets done to true and ends the
                                // loop.
                                readPKCS12(stream, password)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                        if (maybep12 != null) {
                            Pair(true, maybep12)
                        } else {
                            val privateKey = JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(asn1Obj))
                            Pair(false, listOf(privateKey))
                        }
                        // Loop will handle the rest!
                    }
                    is ASN1Sequence -> {
                        Logger.trace { "Treating as X.509 cert" }
                        val certs = listOf(JcaX509CertificateConverter().getCertificate(X509CertificateHolder(Certificate.getInstance(asn1Obj))))
                        Pair(false, certs)
                    }
                    else -> throw UnrecognizedCryptographicFormatException(null, "Sequence[3] with unrecognized first object type: $tag")
                }
            }
            // Two elements match a SubjectPublicKeyInfo: algorithm and key bit string.
            asn1Obj.size() == 2 -> {
                // Public key only.
                if (password != null) {
                    // TODO: Come up with a way to support this.
                    throw UnsupportedOperationException("Reading encrypted private keys from DER format isn't currently supported.")
                }
                val encodedPublic = SubjectPublicKeyInfo.getInstance(asn1Obj)
                Pair(false, listOf(JcaPEMKeyConverter().getPublicKey(encodedPublic)))
            }
            else ->
                throw UnrecognizedCryptographicFormatException(null,
                        "Binary data with a top level ASN.1 sequence of length ${asn1Obj.size()} unrecognized.")
        }
    }

    /**
     * Returns null to skip an object, a list for a CMS structure, or a single JCA object. A PKCS#8
     * RSA CRT key becomes a KeyPair; other plain private keys are returned alone, so
     * loadKeyPairsFrom drops them.
     */
    private fun convertPEM(bcObj: Any, password: String?, ignoreEncryptedPrivateKeys: Boolean): Any? {
        return when (bcObj) {
            is PEMKeyPair -> JcaPEMKeyConverter().getKeyPair(bcObj)
            is PKCS8EncryptedPrivateKeyInfo -> {
                // With no password, an encrypted PKCS#8 key is skipped only when the caller asked
                // to ignore such keys. Otherwise this throws IllegalArgumentException, not
                // PasswordRequiredException.
                if (password == null && ignoreEncryptedPrivateKeys)
                    return null
                if (password == null)
                    throw IllegalArgumentException("Encrypted private key found in stream, but no password was required.")
                val decryptionProv = JcePKCSPBEInputDecryptorProviderBuilder()
                        .setProvider(BouncyCastleProvider())
                        .build(password.toCharArray())
                JcaPEMKeyConverter().getPrivateKey(bcObj.decryptPrivateKeyInfo(decryptionProv))
            }
            is PrivateKeyInfo ->
                JcaPEMKeyConverter().getPrivateKey(bcObj).let { if (it is RSAPrivateCrtKey) upgradeRSAPrivateKeyToKeyPair(it) else it }
            is SubjectPublicKeyInfo -> JcaPEMKeyConverter().getPublicKey(bcObj)
            is X509CertificateHolder -> JcaX509CertificateConverter().getCertificate(bcObj)
            is PEMEncryptedKeyPair -> {
                // With no password, an encrypted OpenSSL key pair either raises
                // PasswordRequiredException or is skipped, depending on
                // ignoreEncryptedPrivateKeys.
                if (password == null) {
                    if (!ignoreEncryptedPrivateKeys)
                        throw PasswordRequiredException()
                    else null
                } else {
                    val decryptionProv = JcePEMDecryptorProviderBuilder()
                            .setProvider(BouncyCastleProvider())
                            .build(password.toCharArray())
                    // A wrong password fails the decryption, or the parsing of what it gives.
                    val keyPair = try { bcObj.decryptKeyPair(decryptionProv) } catch (e: PEMException) { throw PasswordRequiredException() }
                    JcaPEMKeyConverter().getKeyPair(keyPair)
                }
            }
            // This structure can contain certificate chains, CRLs, all sorts of junk.
            is ContentInfo -> {
                // Uses BC internally.
                val cms = CMSSignedData(ContentInfo.getInstance(bcObj))
                // Only the certificates are taken; any CRLs in the signed data are dropped.
                val certs = cms.certificates
                certs.toJCAList()
            }
            else -> throw UnrecognizedCryptographicFormatException(null, "Don't know how to convert to JCA object of type ${bcObj.javaClass.name}")
        }
    }

    /**
     * Uses the JCA/JCE Hardware platform through SunPKCS11. The config file is a text file which should look
     * something like the following:
     * ```
     *   name = AETKey
     *   library = C:\AETClientSDK\x64\eToken.dll
     *   slotListIndex = 2
     * ```
     *
     * [library] has to be a path to an implementation of PKCS#11. The remaining mapped values are fairly arbitrary,
     * you should consult the SunPKCS11 JavaDocs for more information.
     *
     * @throws [UnrecognizedCryptographicFormatException]
     */
    @JvmStatic
    fun loadFromHardware(configuration: Map<String, String>, password: String): List<Any> {
        // Both keys are required; a missing one throws IllegalArgumentException.
        require("name" in configuration)
        require("library" in configuration)
        // The provider's configure takes a file name, so the map is written out as one "key =
        // value" line per entry.
        val cfgFile = Files.createTempFile(".tmp-sunpkcs11-config", ".txt")
        try {
            cfgFile.writeLines(configuration.entries.map { e -> "${e.key} = ${e.value}" })

            // configure returns a new provider instance. It is registered globally so that
            // KeyStore.getInstance can find the PKCS11 type.
            val provider = Security.getProvider("SunPKCS11").configure(cfgFile.toAbsolutePath().toString())
            Security.addProvider(provider)

            val ks = KeyStore.getInstance("PKCS11")
            // The token supplies the data, so the stream is null and the password acts as the PIN.
            return readKeyStore(null, password, ks)
        } finally {
            // Runs even on failure; the provider has already read the file by this point.
            cfgFile.deleteExisting()
        }
    }

    fun readPKCS12(stream: InputStream, password: String?): List<Serializable> {
        val ks = KeyStore.getInstance("PKCS12")
        Logger.debug { "Loading PKCS#12 from stream" + if (password != null) " with a password specified." else "" }
        return readKeyStore(stream, password, ks)
    }

    private fun readKeyStore(stream: InputStream?, password: String?, ks: KeyStore): List<Serializable> {
        try {
            ks.load(stream, password?.toCharArray())
        } catch (e: IOException) {
            // A wrong PKCS#12 password surfaces as an IOException caused by
            // UnrecoverableKeyException, mapped here to PasswordRequiredException.
            if (e.cause != null && e.cause is UnrecoverableKeyException)
                throw PasswordRequiredException()
            else
                throw e
        }
        val aliases = ks.aliases().toList()
        Logger.debug { "Loaded key store and found available aliases: " + aliases.joinToString { "\"$it\"" } }
        // A store with no aliases is an error, never an empty list.
        if (aliases.isEmpty())
            throw UnrecognizedCryptographicFormatException(null, "Key store doesn't seem to contain any keys or certificates.")
        val passProt = if (password != null) KeyStore.PasswordProtection(password.toCharArray()) else null
        return aliases.flatMap { alias ->
            // A PKCS#12 store read without its password can't give its private keys.
            val entry = try { ks.getEntry(alias, passProt) } catch (e: UnrecoverableKeyException) { throw PasswordRequiredException() }
            when (entry) {
                is KeyStore.PrivateKeyEntry -> {
                    // Upgrade RSA private keys to be properly represented with their public modulus.
                    val keyPair = entry.privateKey.let {
                        // Non-RSA keys take their public key from the entry's leaf certificate.
                        if (it is RSAPrivateCrtKey) upgradeRSAPrivateKeyToKeyPair(it) else KeyPair(entry.certificate.publicKey, entry.privateKey)
                    }
                    // Each private key entry yields its certificate chain followed by the key
                    // pair. Other entry types, such as trusted certificates, yield nothing.
                    entry.certificateChain.toList() + keyPair
                }
                else -> listOf()
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun upgradeRSAPrivateKeyToKeyPair(k: RSAPrivateCrtKey): KeyPair {
        // A CRT key carries the modulus and public exponent, so the public half can be rebuilt
        // without a certificate.
        return KeyPair(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(
                k.modulus, k.publicExponent)), k)
    }

    /**
     * Saves data to an output stream in PKCS#12 format.
     *
     * @param oldAlgorithms if modern encryption algorithms aren't supported by a load/save path use the
     * older ones.
     */
    fun saveToPKCS12(output: OutputStream, passphrase: String?, oldAlgorithms: Boolean,  vararg entries: KeyStore.Entry) {
        if (oldAlgorithms && passphrase == null)
            throw IllegalArgumentException("Password-less PKCS#12 stores aren't supported by older implementations.")

        // Swap algos around
        val oldKeyAlgo = Security.getProperty("keystore.pkcs12.keyProtectionAlgorithm")
        val oldCertProtAlgo = Security.getProperty("keystore.pkcs12.certProtectionAlgorithm")
        val oldMacAlgo = Security.getProperty("keystore.pkcs12.macAlgorithm")
        if (oldAlgorithms) {
            // Legacy SHA-1, 3DES and RC2 protection for readers that lack the newer defaults.
            Security.setProperty("keystore.pkcs12.keyProtectionAlgorithm", "PBEWithSHA1AndDESede")
            Security.setProperty("keystore.pkcs12.certProtectionAlgorithm", "PBEWithSHA1AndRC2_40")
            Security.setProperty("keystore.pkcs12.macAlgorithm", "HmacPBESHA1")
        }

        try {
            var id = 1
            val ks = KeyStore.getInstance("PKCS12")
            // Loading with a null stream initialises an empty store, which setEntry requires.
            ks.load(null, null)
            val prot = KeyStore.PasswordProtection(passphrase?.toCharArray())
            // Aliases are entry1, entry2, ... in the order the entries were passed; every entry
            // shares the same protection.
            entries.forEach { ks.setEntry("entry" + (id++).toString(), it, prot) }
            ks.store(output, passphrase?.toCharArray())
        } finally {
            // Swap algos back. An unset property can't be removed, but an empty one means the JDK's default too.
            if (oldAlgorithms) {
                Security.setProperty("keystore.pkcs12.keyProtectionAlgorithm", oldKeyAlgo ?: "")
                Security.setProperty("keystore.pkcs12.certProtectionAlgorithm", oldCertProtAlgo ?: "")
                Security.setProperty("keystore.pkcs12.macAlgorithm", oldMacAlgo ?: "")
            }
        }
    }

    fun saveToPKCS12(path: Path, passphrase: String?, oldAlgorithms: Boolean,  vararg entries: KeyStore.Entry)
            = path.outputStream().use { saveToPKCS12(it, passphrase, oldAlgorithms, *entries) }

    /**
     * Given a key pair, and an [subject] name such as "CN=MyHardware" returns a signing request
     * in PEM format that can be sent to a certificate authority and converted to an X.509 certificate.
     */
    fun generateCSRForKey(subject: String, keyPair: KeyPair): String {
        val subjectName: X500Name
        try {
            subjectName = X500Name(subject)
        } catch (e: Exception) {
            throw IllegalArgumentException("The certificate subject name isn't valid. It needs to be an X.500 " +
                    "name like this: emailAddress=foo@bar.com, CN=\"Your Organization Or Personal Name\"", e)
        }
        val requestBuilder = JcaPKCS10CertificationRequestBuilder(subjectName, keyPair.public)
        // The signature algorithm follows the key type. Keys other than RSA and EC are rejected.
        val sigAlgo =  when (keyPair.public) {
            is java.security.interfaces.RSAPublicKey -> "SHA256withRSA"
            is ECPublicKey -> "SHA256withECDSA"
            else -> throw UnsupportedOperationException("Can't make CSR for ${keyPair.public.algorithm}")
        }
        val request = requestBuilder.build(JcaContentSignerBuilder(sigAlgo).build(keyPair.private))
        val sw = StringWriter()
        // The PEM type gives the "-----BEGIN CERTIFICATE REQUEST-----" header.
        JcaPEMWriter(sw).use { it.writeObject(PemObject("CERTIFICATE REQUEST", request.encoded)) }
        // Strip carriage returns so the output uses plain newlines.
        return sw.buffer.toString().replace("\r", "")
    }
}
