/*
 * An unchecked exception for a timestamp token that fails validation, carrying a possibly-null
 * cause and a default message.
 */
package hydraulic.cryptography

class InvalidTimestampException(cause: Throwable?, message:String="Could not validate timestamp token")
    : RuntimeException(message, cause)
