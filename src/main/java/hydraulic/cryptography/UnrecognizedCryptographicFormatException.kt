package hydraulic.cryptography

/** Thrown when the binary data provided to methods that can work with different formats doesn't seem to match any of them. */
class UnrecognizedCryptographicFormatException(
    cause: Throwable? = null,
    message: String = "Unrecognized cryptographic file format" + if (cause != null) ": ${cause.message}" else ""
) : RuntimeException(message, cause)
