package app.support

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 */
class MultipartUploader @Throws(IOException::class) constructor(url: URL) {

    /**
     * The boundary is time-based, so each instance differs; a part containing this exact text
     * would break parsing.
     */
    private val boundary: String = "===" + System.currentTimeMillis() + "==="
    private val connection: HttpURLConnection = url.openConnection() as HttpURLConnection

    private val outputStream: OutputStream
    private val writer: PrintWriter

    init {
        // setting request headers (UTF-8 encoding)
        connection.run {
            setRequestProperty("Accept-Charset", "UTF-8")
            setRequestProperty("Connection", "Keep-Alive");
            setRequestProperty("Cache-Control", "no-cache");
            setRequestProperty(HEADER_CONTENT_TYPE,
                "multipart/form-data; boundary=$boundary" )
            // Chunked mode streams the body in 1 MiB chunks without buffering it or needing a
            // Content-Length.
            setChunkedStreamingMode(1024 * 1024);
            doInput = true
            doOutput = true
            useCaches = false
        }

        // Getting the output stream opens the connection, so every header must be set before this.
        outputStream = connection.outputStream
        // Auto-flush covers only println and format, so the append calls below still need explicit
        // flush calls.
        writer = PrintWriter(OutputStreamWriter(outputStream, "UTF-8"), true)
    }

    /**
     * Adds a form file field to the request
     *
     * @param fieldName field name, this field should match the field name defined in
     *                  the back-end sever.
     * @param uploadFile File to be uploaded
     */
    @Throws(IOException::class)
    fun addFile(fieldName: String, uploadFile: File, fileName: String, fileType: String) {
        writer.append("--").append(boundary).append(LINE_FEED)
        writer.append("Content-Disposition: form-data; name=\"")
            .append(fieldName).append("\"; filename=\"").append(fileName)
            .append("\"").append(LINE_FEED)
        writer.append("Content-Type: ").append(fileType)
            .append(LINE_FEED)
        // A blank line ends the part headers, and the raw file bytes follow.
        writer.append(LINE_FEED)
        // The writer must be flushed before bytes go straight to outputStream, or headers would
        // land after the file data.
        writer.flush()
        uploadFile.inputStream().use { inputStream ->
            inputStream.copyTo(outputStream, 1024 * 1024)
        }
        outputStream.flush()
        writer.append(LINE_FEED)
        writer.flush()

    }

    /**
     * Adds a form field to the request
     *
     * @param name field name
     * @param value field value
     */
    fun addFormField ( name: String, value: String) {
        writer.run {
            append("--").append(boundary).append(LINE_FEED)
            append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"").append(LINE_FEED)
            append(LINE_FEED)
            append(value).append(LINE_FEED)
            flush()
        }

    }
    /**
     * Completes the request and receives response from the server.
     *
     * The response body is passed to [UploadCallback.onSuccess] on status code 200 (OK),
     * any other status code to [UploadCallback.onFailure], and -1 there when no answer could be read.
     */
    fun finish(uploadCallback: UploadCallback?) {
        //write boundary
        writer.flush()
        // The closing boundary ends with "--"; closing the writer also closes the request body
        // stream.
        writer.append("--").append(boundary).append("--").append(LINE_FEED)
        writer.close()

        try {
            // Reading responseCode sends the request and blocks until the reply arrives.
            val statusCode = connection.responseCode
            Log.d("BACKEND", "statusCode = $statusCode")
            // Any code but 200, even another 2xx, goes to onFailure.
            if (statusCode != 200) {
                uploadCallback?.onFailure(statusCode)
                return
            }
            val reader: BufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
            val body = reader.use { it.readText() }
            connection.disconnect()
            uploadCallback?.onSuccess(body)
        } catch (ioe: IOException) {
            ioe.printStackTrace()
            uploadCallback?.onFailure(-1)
        }

    }

    interface UploadCallback {
      fun onSuccess(response: String)
      fun onFailure(statusCode: Int)
    }

    companion object {
        private const val LINE_FEED = "\r\n"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
    }
}
