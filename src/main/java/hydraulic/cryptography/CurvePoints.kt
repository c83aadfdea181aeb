@file:JvmName("CurvePoints")

package hydraulic.cryptography

import java.security.interfaces.EdECPublicKey
import kotlin.experimental.or

// Encodes the point as little-endian y with the parity of x stored in the top bit of the last byte.
fun EdECPublicKey.encodeRaw(): ByteArray {
    val output = ByteArray(32)
    val y = point.y.toByteArray()
    // BigInteger bytes are big-endian, so reversing yields little-endian; unused high bytes stay
    // zero.
    y.reversedArray().copyInto(output)

    val byte = (output.last().toInt() and 0x7F).toByte()
    output[output.lastIndex] = if (point.isXOdd) (byte or 0x80.toByte()) else byte

    return output
}
