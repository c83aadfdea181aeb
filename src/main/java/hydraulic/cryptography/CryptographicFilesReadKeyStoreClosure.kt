package hydraulic.cryptography

internal class CryptographicFilesReadKeyStoreClosure(val aliases: List<String>) : () -> String {
    override fun invoke(): String = "Loaded key store and found available aliases: " + aliases.joinToString { "\"$it\"" }
}
