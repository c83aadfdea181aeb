package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1Boolean
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1StreamParser
import org.bouncycastle.asn1.tsp.MessageImprint
import org.bouncycastle.asn1.tsp.TimeStampReq
import org.bouncycastle.asn1.tsp.TimeStampResp
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponse
import java.io.IOException
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64

/**
 * Represents a remote time stamping server that supports [RFC 3161](https://www.ietf.org/rfc/rfc3161.txt).
 *
 * This can be used to embed a "certificate" of when a signature was created inside a signature structure.
 *
 * @param server The server to query. Credentials in the user info part of the URI are sent using HTTP basic authentication.
 * @param mustBeSignedBy If provided, the timestamp must be signed by a certificate chain which ultimately goes to any of the certificates
 *   in this store. Otherwise the certificate chain of the timestamp is not checked.
 */
class TimestampServer(val server: URI, private val mustBeSignedBy: KeyStore?) {
    private val username: String?
    private val password: String?

    init {
        val userInfo = server.userInfo
        if (userInfo != null) {
            val pair = userInfo.split(':')
            username = pair[0]
            password = pair[1]
        } else {
            username = null
            password = null
        }
    }

    private val random = SecureRandom()

    /**
     * Java callers may omit the nonce. A fresh one is then drawn from SecureRandom on every call,
     * so each request can be matched to its own reply.
     */
    @JvmOverloads
    fun timestamp(hash: ByteArray, nonce: Long = random.nextLong()): TimestampWithHash {
        // Only SHA-256 is accepted, because the imprint is labelled with sha256oid and
        // TimestampWithHash.validate rejects tokens with any other hash algorithm.
        require(hash.size == 32) { "The provided hash must be a SHA-256 hash i.e. 32 bytes long, you provided ${hash.size} bytes." }
        val messageImprint = MessageImprint(sha256oid, hash)
        // certReq is TRUE so the server puts its certificate in the token. Validation verifies the
        // signature with the first certificate in the token, so that certificate has to be there.
        val req = TimeStampReq(
            messageImprint, null, ASN1Integer(nonce), ASN1Boolean.TRUE, null
        )
        // Error codes are checked first, so a refused request gives an IOException with the
        // server's code. Only after that is the reply matched against this request's imprint and
        // nonce.
        val tsr = TimeStampResponse(TimeStampResp.getInstance(ASN1StreamParser(sendAndReceive(req.encoded, username, password)).readObject()))
            .checkForErrors()
            .apply { validate(TimeStampRequest(req)) }
        return TimestampWithHash.validate(tsr.timeStampToken.encoded, mustBeSignedBy, false)
    }

    private fun TimeStampResponse.checkForErrors(): TimeStampResponse {
        // A reply with no failure info counts as code 0, meaning success.
        val failCode = failInfo?.intValue() ?: 0
        if (failCode != 0) {
            throw IOException("Invalid TSA response from $server: code $failCode")
        }
        return this
    }

    private fun sendAndReceive(request: ByteArray, username: String?, password: String?): ByteArray {
        val con = server.toURL().openConnection()
        // Only connecting is limited, to 15 seconds.
        con.connectTimeout = 15000
        con.doInput = true
        con.doOutput = true
        con.useCaches = false
        con.setRequestProperty("Content-Type", "application/timestamp-query")
        con.setRequestProperty("Content-Transfer-Encoding", "binary")
        con.setRequestProperty("Content-Length", request.size.toString())
        if (username != null) {
            val authString = "$username:${checkNotNull(password)}".toByteArray()
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(authString))
        }
        con.getOutputStream().use { it.write(request) }
        var response = con.getInputStream().use { it.readBytes() }
        // Some servers send the DER reply base64-encoded and say so in Content-Encoding. It must
        // be decoded before parsing.
        if (con.contentEncoding != null && con.contentEncoding.equals("base64", true)) {
            response = Base64.getDecoder().decode(response)
        }
        return response
    }
}
