package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence

internal class CryptographicFilesSniffASN1AndConvertClosure(val asn1Obj: ASN1Primitive) : () -> String {
    override fun invoke(): String = "Root ASN.1 sequence has ${(asn1Obj as ASN1Sequence).size()} elements"
}
