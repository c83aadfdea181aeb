@file:JvmName("CMSMessageSignerKt")

package hydraulic.cryptography

import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

val List<X509Certificate>.certPath: CertPath
    get() = CertificateFactory.getInstance("X.509").generateCertPath(this)
