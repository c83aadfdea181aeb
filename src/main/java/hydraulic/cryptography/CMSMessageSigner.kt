package hydraulic.cryptography

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.PrivateKey
import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Hashtable
import java.util.Vector
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.CMSTypedData
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/**
 * A class wrapping the functions needed to produce signed CMS messages.
 *
 * @param certificateChain the chain of certificates that we should attach to the message.
 * @param timestampServer a [TimestampServer] used to timestamp the signatures, if any.
 */
class CMSMessageSigner(
    private val privateKey: PrivateKey,
    private val certificateChain: CertPath,
    private val timestampServer: TimestampServer?
) {
    constructor(
        privateKey: PrivateKey,
        certificateChain: List<X509Certificate>,
        timestampServer: TimestampServer?
    ) : this(privateKey, certificateChain.certPath, timestampServer)

    /**
     * This is resolved at construction, so an unsupported key type fails the constructor rather
     * than the first sign call.
     */
    private val sigAlgo = when (privateKey.algorithm) {
        "RSA" -> "SHA256withRSA"
        "EC" -> "SHA256withECDSA"
        else -> throw IllegalArgumentException("The private key algorithm must be RSA or EC, was ${privateKey.algorithm}")
    }

    // ASN.1 encodings of the values we should attach.
    private val extraSignedAttributes = HashMap<String, MutableList<ByteArray>>()

    /**
     * Adds a signed attribute with the given value to the signature, note that the content of the value will be wrapped
     * into a DER octet string: if you need to [addSignedAttributeDER] without that wrapping or want to set a null
     * content, for example because you have something pre-encoded into DER at hand, use that.
     */
    fun addSignedAttribute(oid: String, value: ByteArray?) {
        // A null value passes through as null, which clears the OID.
        val der = value?.let { DEROctetString(it).encoded }
        addSignedAttributeDER(oid, der)
    }

    /**
     * Adds a signed attribute with the given DER-encoded value to the signature. A null value removes all attributes
     * previously added for the OID.
     */
    fun addSignedAttributeDER(oid: String, value: ByteArray?) {
        if (value == null) {
            // Delete any signed attributes previously set for this OID.
            extraSignedAttributes.remove(oid)
        } else {
            extraSignedAttributes
                .getOrPut(oid) { mutableListOf() }
                .add(value)
        }
    }

    // Whether the CMS algorithm protection attribute is kept when extra signed attributes are present.
    var algorithmProtection = true

    /**
     * Creates a CMS blob containing the [message] encoded using the DER rules, and signed. If [detached] is true, then
     * the content is *NOT* included in the blob: the caller is assumed to either already possess a copy of the content
     * or will have it passed to them on an as-needed basis.
     */
    fun sign(message: String, detached: Boolean): ByteArray = sign(message.toByteArray(), detached)

    /**
     * Creates a CMS blob containing the [message] encoded using the DER rules, and signed. If [detached] is true, then
     * the content is *NOT* included in the blob: the caller is assumed to either already possess a copy of the content
     * or will have it passed to them on an as-needed basis.
     */
    fun sign(message: ByteArray, detached: Boolean): ByteArray = sign(message.inputStream(), detached)

    fun sign(message: InputStream, detached: Boolean): ByteArray = signTypedData(StreamWrapper(message, CMSObjectIdentifiers.data), detached)

    private class StreamWrapper(private val stream: InputStream, val typeID: ASN1ObjectIdentifier) : CMSTypedData {
        private var consumed = false
        override fun getContentType(): ASN1ObjectIdentifier = typeID
        // This hands back the same stream that write drains, so it cannot be read again after
        // writing.
        override fun getContent(): InputStream = stream
        // The stream can be copied out only once, so a second write fails the check instead of
        // silently emitting empty content.
        override fun write(out: OutputStream) {
            check(!consumed)
            stream.transferTo(out)
            consumed = true
        }
    }

    private fun signTypedData(cmsTypedContent: CMSTypedData, detached: Boolean): ByteArray {
        val gen = CMSSignedDataGenerator()
        val sigGen = JcaContentSignerBuilder(sigAlgo).build(privateKey)

        val builder = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
        // The custom generator is installed only when extras exist, so algorithmProtection has no
        // effect otherwise.
        if (!extraSignedAttributes.isEmpty()) {
            // Each stored value must be one DER object. Only the first object is read and wrapped
            // as the attribute's value set. Repeated values for an OID become separate attributes
            // of that type.
            builder.setSignedAttributeGenerator(object : DefaultSignedAttributeTableGenerator(AttributeTable(Hashtable(
                extraSignedAttributes.mapValues { (key, values) ->
                    Vector(values.map { Attribute(ASN1ObjectIdentifier(key), DERSet(ASN1InputStream(it).readObject())) })
                }
            ))) {
                override fun createStandardAttributeTable(parameters: MutableMap<Any?, Any?>?): Hashtable<Any, Any> {
                    return super.createStandardAttributeTable(parameters).apply {
                        if (!this@CMSMessageSigner.algorithmProtection) {
                            // Drop the algorithm protection attribute that BouncyCastle adds by default.
                            remove(CMSAttributes.cmsAlgorithmProtect)
                        }
                    }
                }
            })
        }
        // The first certificate in the path is taken as the signer's own certificate. An empty
        // path throws here.
        gen.addSignerInfoGenerator(builder.build(sigGen, certificateChain.certificates.first() as X509Certificate))

        gen.addCertificates(JcaCertStore(certificateChain.certificates))
        // The second argument is the encapsulate flag, so detached output omits the content.
        val sigInfo = gen.generate(cmsTypedContent, !detached)

        if (timestampServer == null) {
            return sigInfo.encoded
        } else {
            // Each signer's signature value is hashed with SHA-256 and timestamped, so the token
            // covers the signature itself.
            val timestampAttributes = sigInfo.signerInfos.signers.map { signer ->
                // TODO: The choice of algorithms here should follow what the signing cert signed with.
                val ts = timestampServer.timestamp(sha256(signer.signature))
                // This throws if the token does not keep its original encoding.
                val timestampBytes = ts.originalBytes!!
                val tsAttrSet = DERSet(ASN1InputStream(ByteArrayInputStream(timestampBytes)).readObject())
                Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, tsAttrSet)
            }
            // This pairs each timestamp with its signer by position, which relies on the signer
            // collection iterating in the same order both times.
            val modifiedSignerInfos = timestampAttributes.mapIndexed { idx, newAttr ->
                val signer = sigInfo.signerInfos.signers.elementAt(idx)
                // The unsigned table is replaced wholesale and ends up holding only the timestamp
                // token.
                SignerInformation.replaceUnsignedAttributes(signer, AttributeTable(newAttr))
            }
            // Unsigned attributes are outside the signed data, so adding them after signing leaves
            // the signatures valid.
            return CMSSignedData.replaceSigners(sigInfo, SignerInformationStore(modifiedSignerInfos)).encoded
        }
    }
}

val List<X509Certificate>.certPath: CertPath
    get() = CertificateFactory.getInstance("X.509").generateCertPath(this)
