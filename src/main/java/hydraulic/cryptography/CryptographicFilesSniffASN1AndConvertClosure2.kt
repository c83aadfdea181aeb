package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1Encodable

internal class CryptographicFilesSniffASN1AndConvertClosure2(val firstObj: ASN1Encodable) : () -> String {
    override fun invoke(): String = "Top level ASN.1 triple has as first object a $firstObj"
}
