package hydraulic.cryptography

import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder

/**
 * Returns the single component with the given name inside the X.500 subject name of this certificate. For example
 * "Foo Ltd" for "CN" in "CN=Foo Ltd, O=Foo Ltd, C=GB".
 * @throws IllegalArgumentException if there isn't exactly one such component.
 */
fun X509Certificate.getSubjectNameComponent(componentName: String): String {
    val cert = JcaX509CertificateHolder(this)
    val nameComponents = cert.subject.getRDNs(BCStyle.INSTANCE.attrNameToOID(componentName))
    require(nameComponents.size == 1) { "The certificate has zero or more than one $componentName components in the X.500 name" }
    // Only the first attribute of a multi-valued RDN is read, and a value that isn't an ASN.1
    // string type fails the cast with ClassCastException.
    return (nameComponents.single().first.value as ASN1String).string
}
