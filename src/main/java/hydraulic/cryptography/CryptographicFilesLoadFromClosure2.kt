package hydraulic.cryptography

internal object CryptographicFilesLoadFromClosure2 : () -> String {
    override fun invoke(): String = "Trying to parse stream as PEM"
}
