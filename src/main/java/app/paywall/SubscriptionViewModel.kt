package app.paywall

import android.app.Activity
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.b0_2
import app.BlurHelper
import app.promo.ProductConfig
import com.android.billingclient.api.SkuDetails

class SubscriptionViewModel : ViewModel() {

    // SKU details
    var monthlySkuDetails: SkuDetails? = null
    var yearlySkuDetails: SkuDetails? = null
    var promoSkuDetails: SkuDetails? = null

    var title: String? = null
    var subtitle: String? = null
    var priceText: String? = null
    var periodText: String? = null
    var blurredBitmap: Bitmap? = null

    var titleLiveData = b0_2<String>()
    var errorLiveData = b0_2<String>()

    /**
     * A key missing from the map sets its field to null, replacing any earlier value.
     */
    fun updateSkuDetails(observer: Map<String, SkuDetails>) {
        monthlySkuDetails = observer[ProductConfig.monthlyProduct]
        yearlySkuDetails = observer[ProductConfig.promoProduct]
    }

    // Blur a snapshot of the activity
    fun blurBackground(activity: Activity) {
        // When the capture returns null, nothing is stored and blurredBitmap keeps its previous
        // value.
        Snapshot.capture(activity)?.let { bitmap ->
            blurredBitmap = BlurHelper(activity.application).blur(bitmap, 25)
        }
    }
}
