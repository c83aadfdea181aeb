package hydraulic.cryptography

internal object CryptographicFilesLoadFromClosure4 : () -> String {
    override fun invoke(): String = "Trying to sniff content of binary file as DER"
}
