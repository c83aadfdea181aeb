/*
 * Wraps a PEM-style armored block made of a type label, a binary payload and a header map. Writing
 * goes through Bouncy Castle's PemWriter. Reading walks a reader with PemReader and produces one
 * instance per block until the reader returns null at end of input. A parse IOException is
 * rethrown as IllegalArgumentException carrying the current line number.
 */
package hydraulic.cryptography

import java.io.IOException
import java.io.LineNumberReader
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter
import org.bouncycastle.util.io.pem.PemHeader
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader
import org.bouncycastle.util.io.pem.PemWriter

class DelimitedBase64 @JvmOverloads constructor(val type: String, val data: ByteArray, val headers: Map<String, String> = mapOf()) {
    /**
     * The type is uppercased on output, so a type of "cert" is written as a "CERT" block.
     */
    fun toASCII() = StringWriter().also {
        PemWriter(it).use { writer ->
            writer.writeObject(PemObject(type.uppercase(), headers.entries.map { (name,value) -> PemHeader(name,value) }, data))
        }
    }.toString()

    companion object {
        fun fromASCII(ascii: String) = fromASCII(StringReader(ascii))

        @JvmStatic
        fun fromASCII(reader: Reader): Iterable<DelimitedBase64> {
            val input = LineNumberReader(reader)
            val parser = PemReader(input)

            // The sequence is lazy, so blocks are parsed only while the result is iterated. Each
            // new iteration reruns this block on the same reader and continues from wherever
            // earlier passes stopped.
            return sequence {
                var obj: PemObject

                while (true) {
                    obj = try {
                        parser.readPemObject()
                    } catch (e: IOException) {
                        throw IllegalArgumentException("Failed to parse PEM file at line ${input.lineNumber}", e)
                    } ?: break

                    // Bouncy Castle returns headers as an untyped list, hence the cast to
                    // PemHeader.
                    yield(DelimitedBase64(obj.type, obj.content, obj.headers.associate { (it as PemHeader).name to it.value }))
                }
            }.asIterable()
        }
    }
}
