/*
 * Wraps one app-private SharedPreferences file behind static accessors for Java and Kotlin
 * callers. It also checks whether a stored promo view time is under a day old. init must run
 * first, because every accessor dereferences prefs with !! and throws otherwise.
 */
package app.promo

import com.caltefen.fitpix.R
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object SharedPrefs {
    /**
     * Lets Java code reach the object as SharedPrefs.instance.
     */
    @JvmField
    val instance = this

    private var prefs: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        prefs = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE)
    }

    private fun editor(): SharedPreferences.Editor {
        // Each write takes a new editor, and apply() updates memory at once and writes to disk in
        // the background.
        return prefs!!.edit()
    }

    @JvmStatic
    fun putInt2(key: String?, value: Int) {
        editor().putInt(key, value).apply()
    }

    @JvmStatic
    fun getInt(key: String?, defValue: Int): Int {
        return prefs!!.getInt(key, defValue)
    }

    @JvmStatic
    fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return prefs!!.getBoolean(key, defValue)
    }

    @JvmStatic
    fun putBoolean(key: String?, value: Boolean) {
        editor().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun putString(key: String?, value: String?) {
        editor().putString(key, value).apply()
    }

    @JvmStatic
    fun getString(key: String?): String? {
        return prefs!!.getString(key, null)
    }

    @JvmStatic
    fun putLong2(key: String?, time: Long) {
        editor().putLong(key, time).apply()
    }

    @JvmStatic
    fun getLong(key: String?): Long {
        return prefs!!.getLong(key, 0)
    }

    @JvmStatic
    fun isPromoActive(): Boolean {
        return try {
            Log.d("Promo", "showPromoPaywall")
            val time = getString("purchase_offer_core_users_view")
            Log.d("Promo", "time: $time")
            if (time != null) {
                // The time is stored as a string of epoch millis, and the window is 86,400,000 ms.
                // For example, a saved 1,000,000,000 with now at 1,050,000,000 gives 50,000,000,
                // so the promo is active.
                val active = System.currentTimeMillis() - time.toLong() < 1 * 24 * 60 * 60 * 1000L
                Log.d("Promo", active.toString())
                active
            } else {
                Log.d("Promo", "false")
                false
            }

        } catch (ignored: Exception) {
            // A non-numeric stored value, or prefs not yet initialised, ends here as false.
            false
        }
    }

}
