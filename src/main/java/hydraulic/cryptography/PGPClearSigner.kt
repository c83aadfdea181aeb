/*
 * Turns an existing JCA key pair into an OpenPGP ECDSA key with a positive self-certification for
 * one user ID, and clear-signs text with it. The constructor builds the key ring once. The public
 * ring becomes ASCII-armored `publicKeyText`, and the secret ring is kept for `privateKeyBytes`.
 * `clearSign` builds a fresh signature generator on each call from the same `pgpKey`.
 */
package hydraulic.cryptography

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.time.Instant
import java.util.Date

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPKeyPair
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair

class PGPClearSigner(keyPair: KeyPair, keyGenDate: Instant, ownerEmailAddress: String) {
    /**
     * Tagged as ECDSA, so `keyPair` must hold an EC key; the creation date feeds the key's
     * fingerprint, so it must stay the same to reproduce the same PGP key.
     */
    private val pgpKey: PGPKeyPair = JcaPGPKeyPair(
            PublicKeyAlgorithmTags.ECDSA, keyPair, Date.from(keyGenDate)
    )

    val publicKeyText: String
    private val keyRingForExport: PGPSecretKeyRing

    init {
        val date = Date.from(keyGenDate)

        val sha256Calculator = BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256)
        // The hashed subpackets of the self-certification mark the key for signing data and
        // certifying other keys, and prefer SHA-256, then SHA-512.
        val signatureHashedSubpacketGenerator = PGPSignatureSubpacketGenerator().apply {
            setKeyFlags(false, KeyFlags.SIGN_DATA or KeyFlags.CERTIFY_OTHER)
            setPreferredHashAlgorithms(false, intArrayOf(HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA512))
            addSignerUserID(false, ownerEmailAddress)
            setSignatureCreationTime(false, date)
        }

        val keySignerBuilder = BcPGPContentSignerBuilder(pgpKey.publicKey.algorithm,HashAlgorithmTags.SHA256).apply{
            // The self-certification's randomness comes from `DeterministicPRNG`, seeded with the
            // private key encoding and a string naming the email and date.
            setSecureRandom(
                    DeterministicPRNG.create(keyPair.private.encoded, "PGP self signed cert for $ownerEmailAddress on $keyGenDate")
            )
        }
        // The two nulls are the unhashed subpackets and the secret-key encryptor.
        val keyRingGenerator = PGPKeyRingGenerator(
                PGPSignature.POSITIVE_CERTIFICATION, pgpKey, ownerEmailAddress, sha256Calculator,
                signatureHashedSubpacketGenerator.generate(), null,
                keySignerBuilder, null
        )

        val publicKeyRing: PGPPublicKeyRing = keyRingGenerator.generatePublicKeyRing()
        keyRingForExport = keyRingGenerator.generateSecretKeyRing()

        val newOutputStream = ByteArrayOutputStream()
        val armoredOutputStream = ArmoredOutputStream(newOutputStream)
        // Closing the armored stream writes the armor footer, which must happen before the buffer
        // is read below.
        armoredOutputStream.use {
            publicKeyRing.encode(armoredOutputStream)
        }
        // The regex turns CRLF and lone CR into LF, so the text has LF endings whatever line
        // separator the armor writer used.
        publicKeyText = newOutputStream.toByteArray().toString(Charsets.UTF_8).replace("\\r\\n?".toRegex(), "\n")
    }

    /**
     * The binary, unarmored secret key ring, re-encoded on each read.
     */
    val privateKeyBytes: ByteArray get() = keyRingForExport.encoded

    fun clearSign(content: String): String {
        // Signs through the BouncyCastle JCA provider, with the same hash as the `Hash: SHA256`
        // header written by `beginClearText`.
        val signatureGenerator = PGPSignatureGenerator(
                JcaPGPContentSignerBuilder(
                        pgpKey.publicKey.algorithm,
                        HashAlgorithmTags.SHA256
                )
                .setProvider(BouncyCastleProvider())
        )
        val subpacketGenerator = PGPSignatureSubpacketGenerator()
        // The canonical-text type makes the signature cover the text with CRLF line endings, which
        // is how verifiers hash clear-signed text.
        signatureGenerator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpKey.privateKey)
        val iterator = pgpKey.publicKey.userIDs
        // Only the first user ID is named as signer; if the key has none, no hashed subpackets are
        // set.
        if (iterator.hasNext()) {
            subpacketGenerator.addSignerUserID(false, iterator.next())
            signatureGenerator.setHashedSubpackets(subpacketGenerator.generate())
        }
        // Trim the content, then drop any trailing newlines
        val trimmedContent = content.trim()
        val trimmed = trimmedContent.trimEnd('\n')
        val finalBytes = trimmed.toByteArray()
        val buffStream = ByteArrayOutputStream()
        val armoredOutputStream = ArmoredOutputStream(buffStream)
        armoredOutputStream.use {
            it.beginClearText(HashAlgorithmTags.SHA256)
            // Verifiers hash each line without its trailing spaces and tabs (RFC 4880, section 7.1).
            signatureGenerator.update(trimmed.replace("[ \t]+(?=\r?\n)".toRegex(), "").toByteArray())
            // The cleartext is written unchanged while the signature hashed its
            // whitespace-stripped form; in clear-text mode the armored stream dash-escapes lines
            // starting with '-'.
            it.write(finalBytes)
            // This closing newline lets the signature armor start on its own line; it is not
            // hashed, since the line break before the signature block is not part of the signed
            // text.
            it.write("\n".toByteArray())
            it.endClearText()
            // After `endClearText`, the signature packet is written into the armored signature
            // block, and closing the stream via `use` writes its footer.
            BCPGOutputStream(it).apply {
                signatureGenerator.generate().encode(this)
            }
        }

        // Unlike `publicKeyText`, the line endings here are left as the armored stream wrote them.
        return buffStream.toByteArray().toString(Charsets.UTF_8)
    }
}
