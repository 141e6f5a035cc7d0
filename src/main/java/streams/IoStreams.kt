package streams

import java.io.InputStream
import java.io.OutputStream

/**
 * Stream helpers. copy writes everything left in input to output and returns the byte count; the
 * caller closes both streams.
 */
object IoStreams {
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)
}
