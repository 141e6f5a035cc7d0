package app.ads2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import com.caltefen.fitpix.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import nativead.AdController

/**
 * The app's shared ads: one interstitial, one rewarded and one native ad cached at a time, loaded
 * through the Mobile Ads SDK and handed to the screens that show them.
 */
class AdManager private constructor() {

    /** Told when an interstitial has closed, or at once when none could be shown. */
    fun interface AdCloseCallback {
        fun onClosed()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var reloadTask: Runnable? = null

    var interstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null
    private var nativeAd: NativeAd? = null
    private var interstitialLoading = false
    private var rewardedLoading = false
    private var nativeLoading = false
    private var rewardedAdUnitId: String? = null

    fun initAds(app: Application) {
        appContext = app.applicationContext
    }

    private fun request() = AdRequest.Builder().build()

    fun loadInterstitial(context: Context) {
        if (interstitialAd != null || interstitialLoading) return
        interstitialLoading = true
        InterstitialAd.load(context, context.getString(R.string.admob_interstitial), request(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialLoading = false
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialLoading = false
                    Log.d(TAG, "interstitial failed to load: ${error.message}")
                }
            })
    }

    /** Loads an interstitial after delayMs, replacing a reload still waiting. */
    fun reloadInterstitial(delayMs: Long, activity: Activity?) {
        reloadTask?.let { handler.removeCallbacks(it) }
        val context: Context = activity ?: appContext ?: return
        val task = Runnable {
            reloadTask = null
            loadInterstitial(context)
        }
        reloadTask = task
        handler.postDelayed(task, delayMs)
    }

    /** Shows the cached interstitial; the callback runs when it closes, or at once without one. */
    fun showInterstitial(callback: AdCloseCallback?, activity: Activity) {
        val ad = interstitialAd
        if (ad == null) {
            callback?.onClosed()
            return
        }
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                callback?.onClosed()
                loadInterstitial(activity.applicationContext)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                interstitialAd = null
                callback?.onClosed()
            }
        })
        ad.show(activity)
    }

    fun loadRewardedAd(activity: Activity, adUnitId: String) {
        rewardedAdUnitId = adUnitId
        loadRewarded(activity, adUnitId)
    }

    fun reloadRewarded(context: Context) {
        loadRewarded(context, rewardedAdUnitId ?: context.getString(R.string.admob_rewarded))
    }

    private fun loadRewarded(context: Context, adUnitId: String) {
        if (rewardedAd != null || rewardedLoading) return
        rewardedLoading = true
        RewardedAd.load(context, adUnitId, request(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedLoading = false
                rewardedAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                rewardedLoading = false
                Log.d(TAG, "rewarded failed to load: ${error.message}")
            }
        })
    }

    fun getNativeAd(): NativeAd? = nativeAd

    fun getNativeBannerAd(): NativeAd? = nativeAd

    fun loadNativeIfNeeded(context: Context) {
        if (nativeAd != null || nativeLoading) return
        nativeLoading = true
        AdLoader.Builder(context, context.getString(R.string.admob_native))
            .forNativeAd { ad ->
                nativeLoading = false
                nativeAd = ad
            }
            .withAdListener(object : com.google.android.gms.ads.AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    nativeLoading = false
                    Log.d(TAG, "native failed to load: ${error.message}")
                }
            })
            .build()
            .loadAd(request())
    }

    /** Puts the cached native ad into the template; with reload a fresh one is fetched for the next screen. */
    fun showNativeBanner(activity: Activity, reload: Boolean, template: TemplateView) {
        val ad = nativeAd
        if (ad != null) {
            template.setNativeAd(ad)
            template.visibility = View.VISIBLE
            if (reload) {
                nativeAd = null
                loadNativeIfNeeded(activity)
            }
        } else {
            loadNativeIfNeeded(activity)
        }
    }

    /** Loads an anchored adaptive banner as wide as the screen into the controller's container. */
    fun loadAdaptiveBanner(activity: Activity, controller: AdController, adUnitId: String) {
        val metrics: DisplayMetrics = activity.resources.displayMetrics
        val widthDp = (metrics.widthPixels / metrics.density).toInt()
        val adView = AdView(activity)
        adView.adUnitId = adUnitId
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp))
        controller.attach(adView)
        adView.loadAd(request())
    }

    companion object {
        private const val TAG = "AdManager"

        @Volatile
        @JvmField
        var instance: AdManager? = null

        @JvmStatic
        fun getInstance(): AdManager = obtainInstance()

        @JvmStatic
        fun obtainInstance(): AdManager =
            instance ?: synchronized(this) { instance ?: AdManager().also { instance = it } }

        /** The cached native ad, or null when there is none or no manager yet. */
        fun getNativeAd(): NativeAd? = instance?.getNativeAd()
    }
}
