package app.image

import android.content.Context
import android.os.Environment
import android.util.Log
import org.tensorflow.lite.support.common.internal.SupportPreconditions as Preconditions
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object ModelFileUtil {

    /**
     * Compares the file length, as text, with size. An existing file whose length differs is
     * deleted, so this returns false.
     */
    fun isDownloadValid(context: Context, name: String, size: String): Boolean {
        Log.d("file", "check:" + name)
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
        val fileSize = file.length().toString()
        if(file.exists() && fileSize != size) {
            file.delete()
            Log.d("file", "file deleted")
        }
        Log.d("file", "size1:" + fileSize)
        Log.d("file", "size2:" + size)
        // An empty file never counts as valid, even when size is "0".
        return file.exists() && fileSize != "0" && fileSize == size
    }

    /**
     * Load file data of a model file and returns MappedByteBuffer of this file
     *
     * @param filePath: of the model file in the external downloads directory
     * @return a MappedByteBuffer containing the content of this file
     */
    @Throws(IOException::class)
    fun loadMappedFile(context: Context, filePath: String): MappedByteBuffer {
        Log.d("file", "load:" + filePath)
        Preconditions.checkNotNull(context, "Context should not be null.")
        Preconditions.checkNotNull(filePath, "File path cannot be null.")
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filePath)
        FileInputStream(file).use {
            // The mapping stays usable after use closes the stream. It covers the file's length at
            // this moment.
            return it.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length())
        }
    }
}
