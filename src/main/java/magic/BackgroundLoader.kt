/*
 * Fills a list of background bitmaps held in the companion object, shared by all instances, each
 * time an instance is constructed. First it decodes the saved frames whose ids are listed, comma
 * separated, in the BG_IDS preference. Then it decodes every file in the assets "background"
 * folder, and finally inserts a second copy of the first asset at index 0. bitmapCount counts only
 * the saved frames. The getters return the live list object, which the next construction clears
 * and refills.
 */
package magic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.caltefen.fitpix.R
import java.io.IOException
import java.io.InputStream

class BackgroundLoader(c: Context) {


    companion object {

        private var bitmaps = ArrayList<Bitmap>()
        private var bitmapCount = 0

        @JvmStatic
        fun getBitmaps(): ArrayList<Bitmap> {
            return bitmaps
        }

        @JvmStatic
        fun getBitmapCount(): Int {
            return bitmapCount
        }
    }

    init {
        // extract background ids from shared preferences
        val p = c.getSharedPreferences(c.getString(R.string.app_name), Context.MODE_PRIVATE)
        // With the empty default, split yields a single empty string, which the length check below
        // skips.
        val ids = p.getString("BG_IDS", "")
        val framPath = c.getExternalFilesDir(null)?.absolutePath + "/frames/"
        val idList = ids?.split(',')


        // Clear previous data if any and load new values
        bitmaps.clear()
        bitmapCount = 0

        idList?.forEach { id ->
            if (id.length > 0) {
                val name = framPath + id
                bitmaps.add(BitmapFactory.decodeFile(name))
                bitmapCount = bitmapCount + 1
            }
        }
        val manager = c.assets
        try {
            val ids: Array<out String> = manager.list("background")!!

            for (s in ids) {
                val stream: InputStream = manager.open("background/$s")
                val bitmap = stream.use { BitmapFactory.decodeStream(it) }
                bitmaps.add(bitmap)
            }

            // Add first item to top
            bitmaps.add(0, manager.open("background/${ids[0]}").use { BitmapFactory.decodeStream(it) })
        } catch (e: IOException) {
            // An IOException stops the remaining asset loads, but bitmaps already added stay in
            // the list.
            e.printStackTrace();
        }

    }
}
