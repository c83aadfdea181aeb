package hydraulic.cryptography

internal class CryptographicFilesLoadFromClosure3(val bcObj: Any) : () -> String {
    override fun invoke(): String = "Read BouncyCastle object " + bcObj.javaClass.name
}
