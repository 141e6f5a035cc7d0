package app.support

import android.content.Context

/**
 * Coin balance of the text editor, kept in the app_name preferences.
 */
object CoinPrefs {
    private const val KEY = "coin_count"

    private fun prefs(context: Context) = context.getSharedPreferences("app_name", Context.MODE_PRIVATE)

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
