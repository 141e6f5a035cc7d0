package app.support

import android.content.Context
import com.caltefen.fitpix.R

/**
 * Coin balance of the text editor, kept in the app's preferences (file named by R.string.app_name).
 */
object CoinPrefs {
    private const val KEY = "coin_count"

    private fun prefs(context: Context) = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)

    @JvmStatic
    fun getCoinCount(context: Context): Int = prefs(context).getInt(KEY, 0)

    @JvmStatic
    fun setCoinCount(context: Context, count: Int) {
        prefs(context).edit().putInt(KEY, count).apply()
    }

    @JvmStatic
    fun spendCoins(context: Context, count: Int) {
        setCoinCount(context, getCoinCount(context) - count)
    }
}
