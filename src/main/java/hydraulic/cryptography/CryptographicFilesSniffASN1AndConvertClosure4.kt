package hydraulic.cryptography

internal object CryptographicFilesSniffASN1AndConvertClosure4 : () -> String {
    override fun invoke(): String = "Treating as X.509 cert"
}
