package hydraulic.cryptography

internal class CryptographicFilesReadPKCS12Closure(val password: String?) : () -> String {
    override fun invoke(): String = "Loading PKCS#12 from stream" + if (password != null) " with a password specified." else ""
}
