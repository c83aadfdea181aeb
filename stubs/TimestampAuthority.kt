/*
 * STAND-IN, for the tests only: a small RFC 3161 time-stamping authority, as no real one can be reached here. It is
 * compiled with the tests and isn't part of the library's jar.
 *
 * It answers HTTP POSTs of TimeStampReq on a loopback port of its choosing with real TimeStampResp made by
 * BouncyCastle's TSP generators, for each request's own hash and nonce, at the current time. Its tokens are signed with
 * an RSA key whose self-signed certificate has time stamping as its only (critical) extended key usage, and carry that
 * certificate.
 */
package hydraulic.cryptography.stubs

import com.sun.net.httpserver.HttpServer
import hydraulic.cryptography.SelfSignedCertificate
import hydraulic.cryptography.sha256oid
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator

/** Starts serving at once; [close] stops it. */
class TimestampAuthority : AutoCloseable {
    private val keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair()

    /** The certificate that signs the tokens. */
    val certificate: X509Certificate = SelfSignedCertificate(keyPair).apply {
        name = "CN=Test Time Stamping Authority, O=Test"
        extendedKeyUsageFlags.clear()
        extendedKeyUsageFlags += SelfSignedCertificate.ExtendedKeyUsageFlag.TIME_STAMPING.oid
    }.get()

    // Requests are handled one at a time, on the server's own thread.
    private var serialNumber = 0L

    private val responseGenerator = TimeStampResponseGenerator(
        TimeStampTokenGenerator(
            JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.private, certificate),
            JcaDigestCalculatorProviderBuilder().build().get(sha256oid),
            ASN1ObjectIdentifier("1.3.6.1.4.1.99999.3161")  // A made-up policy.
        ).apply { addCertificates(JcaCertStore(listOf(certificate))) },
        TSPAlgorithms.ALLOWED
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val request = TimeStampRequest(it.requestBody.readBytes())
                val response = responseGenerator.generate(request, BigInteger.valueOf(++serialNumber), Date()).encoded
                it.responseHeaders.add("Content-Type", "application/timestamp-reply")
                it.sendResponseHeaders(200, response.size.toLong())
                it.responseBody.write(response)
            }
        }
        start()
    }

    /** Where the authority listens. */
    val uri: URI = URI("http", null, server.address.address.hostAddress, server.address.port, "/", null, null)

    override fun close() = server.stop(0)
}
