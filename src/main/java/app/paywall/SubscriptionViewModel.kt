/*
 * Holds paywall state that survives configuration changes: billing SKU details picked from a
 * product-keyed map, display texts, a blurred background bitmap, and LiveData for a title and an
 * error message. Fields are plain JVM fields, so callers read and write them directly.
 * updateSkuDetails fills them from billing results, and blurBackground fills them from an activity
 * snapshot.
 */
package app.paywall

import android.app.Activity
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.BlurHelper
import app.promo.ProductConfig
import com.android.billingclient.api.SkuDetails

class SubscriptionViewModel : ViewModel() {

    // SKU details
    @JvmField
    var monthlySkuDetails: SkuDetails? = null
    @JvmField
    var yearlySkuDetails: SkuDetails? = null
    @JvmField
    var promoSkuDetails: SkuDetails? = null

    @JvmField
    var title: String? = null
    @JvmField
    var subtitle: String? = null
    @JvmField
    var priceText: String? = null
    @JvmField
    var periodText: String? = null
    @JvmField
    var blurredBitmap: Bitmap? = null

    @JvmField
    var titleLiveData = MutableLiveData<String>()
    @JvmField
    var errorLiveData = MutableLiveData<String>()

    /**
     * A key missing from the map leaves the matching field null. promoSkuDetails is never set
     * here.
     */
    fun updateSkuDetails(observer: Map<String, SkuDetails>) {
        monthlySkuDetails = observer[ProductConfig.monthlyProduct]
        yearlySkuDetails = observer[ProductConfig.promoProduct]
    }

    // Blur a snapshot of the activity
    fun blurBackground(activity: Activity) {
        // When the capture yields null nothing is assigned, so blurredBitmap keeps whatever it
        // held before.
        Snapshot.capture(activity)?.let { bitmap ->
            blurredBitmap = BlurHelper(activity.application).blur(bitmap, 25)
        }
    }
}
