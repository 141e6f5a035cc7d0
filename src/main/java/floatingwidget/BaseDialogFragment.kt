package floatingwidget

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.ads2.AdManager
import app.imageeditor.ImageEditViewModel
import com.caltefen.fitpix.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Full-screen base of the editor's tool dialogs: the editor's shared view model, a loading
 * indicator, downloaded model sizes, and the banner or native ad shown under the tool.
 */
open class BaseDialogFragment : DialogFragment() {
    /** The area that shows the ad; the dialog picks the banner or the native container. */
    @JvmField
    protected var adContainer: ViewGroup? = null
    @JvmField
    protected var bannerAdView: AdView? = null
    private var loadingDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** The editor activity's ImageEditViewModel, shared with it and the other tools. */
    fun sharedViewModel(): ImageEditViewModel = ViewModelProvider(requireActivity()).get(ImageEditViewModel::class.java)

    /** Shows or hides a progress indicator that the user cannot dismiss. */
    fun showLoading(context: Context?, show: Boolean) {
        if (!show) {
            loadingDialog?.dismiss()
            return
        }
        if (loadingDialog == null && context != null) {
            loadingDialog = AlertDialog.Builder(context).setView(ProgressBar(context)).setCancelable(false).create()
            loadingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        loadingDialog?.show()
    }

    /** The byte size recorded for a downloaded model file, "0" when none is recorded. */
    fun modelDownloadInfo(name: String): String =
        requireContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getString(name, "0") ?: "0"

    fun clear(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }

    fun createBannerAdView(activity: Activity): AdView = AdView(activity)

    /** An anchored adaptive banner as wide as the screen. */
    fun getBannerAdSize(activity: Activity): AdSize {
        val metrics = activity.resources.displayMetrics
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (metrics.widthPixels / metrics.density).toInt())
    }

    fun buildAdRequest(): AdRequest = AdRequest.Builder().build()

    /** Loads a banner into container, in adView or, when it is null, in a new AdView. */
    fun loadBannerAd(adSize: AdSize, container: ViewGroup, adRequest: AdRequest, adView: AdView?, adUnitId: String) {
        val view = adView ?: createBannerAdView(requireActivity())
        bannerAdView = view
        view.setAdSize(adSize)
        view.setAdUnitId(adUnitId)
        if (view.parent !== container) {
            (view.parent as? ViewGroup)?.removeView(view)
            container.removeAllViews()
            container.addView(view)
        }
        view.loadAd(adRequest)
    }

    /** The native template to fill: the media one when it lies in adContainer, else the plain one. */
    fun createNativeAdLoader(context: Context, mediaTemplate: TemplateView?, template: TemplateView?): TemplateView? {
        var v: View? = mediaTemplate
        while (v != null && v !== adContainer) v = v.parent as? View
        return if (v != null) mediaTemplate else template ?: mediaTemplate
    }

    /** Shows the cached native ad in the template through AdManager, fetching the next one. */
    fun loadNativeAd(activity: Activity, template: TemplateView?) {
        if (template != null) AdManager.getInstance().showNativeBanner(activity, true, template)
    }

    override fun onDestroyView() {
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroyView()
    }
}
