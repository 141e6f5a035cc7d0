/*
 * One promoted app: drawable resource id, shown title and store id.
 */
package app.promo

data class AppInfo(val icon: Int, val title: String, val appId: String)
