/*
 * A base activity that other screens extend. It logs lifecycle transitions to Crashlytics and
 * logcat, starts or cancels the floating-widget background work through WorkManager, and reloads
 * interstitial ads on resume and stop. On an instance's first onResume it marks the widget active
 * and forces the work request. On a resume that follows onRestart it may show a promo offer, gated
 * by values in the preferences file named after the app. It also offers helpers for watermarking
 * bitmaps, opening the paywall, a reusable loading dialog, permission-denied handling with a link
 * to app settings, and a rewarded ad dialog whose start is forwarded to the overridable
 * onRewardedAdStart.
 */
package floatingwidget

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ads.AdLoader
import app.ads2.AdManager
import app.offers.OfferListener
import app.offers.PromoOfferDialog
import app.promo.SharedPrefs
import app.support.SendLogScheduler
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.PhotoApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import rating.AdDialogFragment

open class MainActivity2 : AppCompatActivity() {
    companion object {
        private const val SAVE_COUNT_KEY = "save_count"
        /**
         * Minimum value of the stored rate_count_main counter before showPromoOffer may show the
         * dialog; showPromoOffer compares it with that key, not with the counter kept under
         * SAVE_COUNT_KEY.
         */
        private const val SAVE_COUNT_PROMO_OFFER_SHOWN = 3
    }

    private val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }
    /**
     * Preferences file named by the app_name string resource, read lazily on the first
     * showPromoOffer call.
     */
    private val preferences: SharedPreferences by lazy {
        getSharedPreferences(
            getString(R.string.app_name),
            Context.MODE_PRIVATE
        )
    }

    private var loadingDialog: AlertDialog? = null
    /**
     * Set in onRestart and cleared in the next onResume, so the promo check runs once per
     * stop/restart cycle and never on the first start.
     */
    private var restarted = false
    /**
     * Instance field, so a recreated activity starts with it true again and repeats the
     * first-resume widget start.
     */
    private var firstLaunch = true

    fun initServices() {
        SendLogScheduler.scheduleSendLog(applicationContext)
    }

    /**
     * AdLoader.createWorkRequest may return null; only a returned request gets its WorkInfo
     * observed, and the observer is tied to this activity's lifecycle so it is removed on destroy.
     */
    fun startFloatingWidget(force: Boolean) {
        Log.d("ddddd", "widget is active: ${SharedPrefs.getBoolean("floating_widget_is_active", false)}")
        val request = AdLoader.createWorkRequest(applicationContext, force = force)
        request?.id?.let {
            WorkManager.getInstance(applicationContext).getWorkInfoByIdLiveData(it).observe(this, WorkFinishLogger)
        }
    }

    /**
     * Returns null for null input and the same bitmap untouched if it is recycled; otherwise it
     * returns a new ARGB_8888 copy with the watermark drawn at the bottom-left, inset 16 px, and
     * leaves the input for the caller to recycle.
     */
    open fun addWatermark(original: Bitmap?): Bitmap? {
        if (original == null)
            return null
        if (original.isRecycled)
            return original

        val scale: Float

        val resultWidth = original.width
        val resultHeight = original.height
        val resultBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG)
        val c = Canvas(resultBitmap)
        c.drawBitmap(original, 0f, 0f, paint)
        val watermark = BitmapFactory.decodeResource(resources, R.drawable.watermark)
        val resultRatio = resultWidth / resultHeight.toFloat()
        // Landscape images scale the watermark to 10% of image height, others, square included, to
        // 25% of image width. For a 2000x1000 image and a 200x50 watermark, scale = 1000*0.1/50 =
        // 2, giving 400x100 placed at y = 1000-116 = 884.
        if (resultRatio > 1)
            scale = (resultHeight * 0.1 / watermark.height.toFloat()).toFloat()
        else
            scale = (resultWidth * 0.25 / watermark.width.toFloat()).toFloat()
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        val wmRect = RectF(0f, 0f, watermark.width.toFloat(), watermark.height.toFloat())
        // Mapping the rect through the scale-only matrix yields the scaled watermark size;
        // postTranslate then runs after scaling, so the 16 px offsets are in result pixels.
        matrix.mapRect(wmRect)
        matrix.postTranslate(16f, resultHeight - (16 + wmRect.height()))

        c.drawBitmap(watermark, matrix, paint)
        // The decoded watermark is used only here, so it is recycled right after drawing.
        watermark.recycle()
        return resultBitmap
    }

    fun stopFloatingWidget() {
        Log.d("ddddd", "work manager canceled")
        // Also clears the flag that the first onResume sets to true.
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag("FloatingWidget")
        SharedPrefs.putBoolean("floating_widget_is_active", false)
    }

    // Sets the image and pushes the button partly past its right constraint
    fun setButtonImage(btn: ImageView, imageRes: Int) {
        btn.setImageResource(imageRes)
        val params = btn.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 0, -100, 0)
        btn.layoutParams = params
    }

    /**
     * Hook for subclasses; the base class does nothing with the result.
     */
    open fun onPermissionResult(granted: Boolean, permission: String) {

    }

    fun openPaywall(context: Context, from: String) {
        Log.d("analytics", "paywall_show_$from")
        logEvent("paywall_show_$from")
        val intent = Intent(context, PaywallActivity::class.java)
        intent.putExtra("FROM", from)
        startActivity(intent)
    }

    fun openSubscriptionPaywall(context: Context) {
        val intent = Intent(context, PaywallActivity::class.java)
        intent.putExtra("subFragment", true)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        FirebaseCrashlytics.getInstance().log("$this: onDestroy")
        Log.d("screen", "$this: onDestroy")
    }

    override fun onPause() {
        super.onPause()
        FirebaseCrashlytics.getInstance().log("$this: onPause")
        Log.d("screen", "$this: onPause")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first permission and its result are passed on, and only for request code 52;
        // empty arrays skip the callback.
        if (requestCode == 52 && grantResults.isNotEmpty() && permissions.isNotEmpty())
            onPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED, permissions[0])

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        Log.d("LogApp", "$this: onRestart")
        restarted = true
    }

    override fun onResume() {
        super.onResume()
        FirebaseCrashlytics.getInstance().log("$this: onResume")
        Log.d("screen", "$this: onResume")

        if (restarted) {
            restarted = false
            showPromoOffer()
        }

        // Marks the widget active before forcing the work request.
        if (firstLaunch) {
            firstLaunch = false

            SharedPrefs.putBoolean("floating_widget_is_active", true)
            startFloatingWidget(true)
        }

        // Reloads with a first argument of 0 unless the prefetcher reports an interstitial already
        // shown, in which case it passes 17_000 instead.
        if (!PhotoApp.adPrefetcher.isInterstitialShown()) {
            Log.d("screen", "reload inter 1")
            AdManager.getInstance()?.reloadInterstitial(0, this)
        } else {
            Log.d("screen", "reload inter 2")
            AdManager.getInstance()?.reloadInterstitial(17_000, this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Passes no activity, unlike the reloads in onResume.
        AdManager.getInstance()?.reloadInterstitial(0, null)
        FirebaseCrashlytics.getInstance().log("$this: onStop")
        Log.d("screen", "$this: onStop")
    }

    /**
     * Requests a rewarded-ad reload for the given context; a null context does nothing.
     */
    fun prepareInterstitial(context: Context?) {
        context?.let {
            AdManager.getInstance()?.reloadRewarded(it)
        }
    }

    /**
     * A null preferences object makes this a no-op. Otherwise the stored count goes up by one,
     * e.g. 2 becomes 3, written asynchronously with apply.
     */
    open fun incrementSaveCount(preferences: SharedPreferences?) {
        var count = preferences?.getInt(SAVE_COUNT_KEY, 0) ?: 0
        count++
        preferences?.edit()?.putInt(SAVE_COUNT_KEY, count)?.apply()
    }

    fun logEvent(evenName: String, bundle: Bundle? = null) {
        Log.d("analytics", evenName)
        analytics.logEvent(evenName, bundle)
    }

    /**
     * Returns false whenever isMine is true, e.g. (3, 3, true) gives false; otherwise it compares
     * the two values.
     */
    fun isSameValue(int1: Int, int2: Int, isMine: Boolean): Boolean {
        return if (isMine) false else int1 == int2
    }

    /**
     * One dialog is kept and reused. Showing dismisses and reshows an existing one, ignoring
     * context; with no dialog and a null context nothing appears. Hiding dismisses but keeps the
     * instance for the next show.
     */
    fun showLoading(context: Context?, show: Boolean) {
        Log.d("Loading", "showLoading: $show")
        if (show) {
            if (loadingDialog?.isShowing == true) loadingDialog?.dismiss()
            if (loadingDialog != null) {
                loadingDialog?.show()
                return
            }
            if (context != null) {
                val builder = AlertDialog.Builder(context)
                val inflater = layoutInflater
                val dialogLayout = inflater.inflate(R.layout.progress_layout, null)
                builder.setView(dialogLayout)
                loadingDialog = builder.create()
                // Not cancelable, so only a later showLoading(_, false) closes it.
                loadingDialog?.setCancelable(false)
                loadingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                loadingDialog?.show()
            }
        } else loadingDialog?.dismiss()
    }

    /**
     * Returns the shown dialog, or null when context is null; its OK button opens this app's
     * details page in system settings.
     */
    fun showPermissionDeniedDialog(context: Context?): AlertDialog? {
        context?.let {
            val alertDialog = AlertDialog.Builder(context).create()
            alertDialog.setMessage(getString(R.string.permisioin_denied))
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)) {
                   _, _ ->
                this.openAppSettings(this@MainActivity2)
            }
            alertDialog.show()
            return alertDialog
        }
        return null
    }

    private fun openAppSettings(activity: MainActivity2) {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", activity.packageName, null)
        }
        activity.startActivity(intent)
    }

    /**
     * The dialog shows only when fp_lifetime is false, purchase_offer_core_users_view is null or
     * empty, and rate_count_main is at least 3. With count 2 nothing shows, and the callback never
     * runs.
     */
    fun showPromoOffer(callback: (() -> Unit)? = null) {
        Log.d("LogApp", "showPromoOffer")
        val isPremium = preferences.getBoolean("fp_lifetime", false)
        val isShowed = preferences.getString("purchase_offer_core_users_view", null)
        val count = preferences.getInt("rate_count_main", 0)
        Log.d("LogApp", "isPremium: $isPremium")
        Log.d("LogApp", "isShowed: $isShowed")
        Log.d("LogApp", "count: $count")

        if (!isPremium && isShowed.isNullOrEmpty() && count >= SAVE_COUNT_PROMO_OFFER_SHOWN) {
            val promoOfferDialog = PromoOfferDialog.FACTORY.create()
            promoOfferDialog.setListener(PromoOfferCallback(callback))
            promoOfferDialog.show(supportFragmentManager, "PromoOfferDialog")
        } else {
            Log.d("LogApp", "promo: decided not to show")
        }
    }

    /**
     * Logs every state change of the observed work, not only the final one; null updates are
     * ignored.
     */
    private object WorkFinishLogger : Observer<WorkInfo?> {
        override fun onChanged(workInfo: WorkInfo?) {
            workInfo?.let {
                Log.d("ddddd", "work finish: ${workInfo.state.name}")
            }
        }
    }

    /**
     * The callback runs only when the offer is cancelled; claiming does nothing here.
     */
    class PromoOfferCallback(private val callback: (() -> Unit)?) : OfferListener {
        override fun onClaim() {
        }

        override fun cancel() {
            callback?.invoke()
        }
    }

    /**
     * Hook for subclasses, called when the rewarded ad dialog reports its start.
     */
    open fun onRewardedAdStart() {

    }

    /**
     * The dialog cannot be dismissed by back or outside taps. Its start calls onRewardedAdStart,
     * while a skip only logs.
     */
    fun showRewardedAd(title: String, countdown: Int?) {
        val dialog = AdDialogFragment.newInstance(title, countdown)
        dialog.isCancelable = false
        dialog.setListener(object : AdDialogFragment.Listener {
            override fun onStart() {
                Log.d("LogApp", "The rewarded interstitial ad is starting.")
                onRewardedAdStart()

            }

            override fun onSkip() {
                Log.d("LogApp", "The rewarded interstitial ad was skipped before it starts.")
            }
        })
        dialog.show(supportFragmentManager, "AdDialogFragment")
    }
}
