/*
 * Supplies the SHA-256 algorithm identifier used when requesting and checking timestamp message
 * imprints.
 */
package hydraulic.cryptography

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder

internal val sha256oid: AlgorithmIdentifier = DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")
