package billing

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.promo.ProductConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.caltefen.billinglib.BillingClientLifecycle
import livedata.BillingLiveData

/**
 * Billing state for the paywall and offer screens: SKU details and purchases from
 * BillingClientLifecycle, and each purchase request as a flow for the screen to launch.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val billing = BillingClientLifecycle.getInstance(application)

    /** Price line shown in the paywall's header and footer. */
    @JvmField
    val priceTextLiveData = MutableLiveData<String>()

    /** One event per purchase request: the flow the screen hands to launchBillingFlow. */
    @JvmField
    val billingResultLiveData = BillingLiveData<BillingFlowParams>()

    private val lifetimeSaved = MediatorLiveData<Int>().apply {
        addSource(billing.purchases) { purchases ->
            val owned = purchases.orEmpty().count { LIFETIME_SKU in it.skus }
            if (owned > 0) value = owned
        }
    }

    fun skuDetailsLiveData(): LiveData<Map<String, SkuDetails>> = billing.subsSkuDetails

    fun lifetimeDetailsLiveData(): LiveData<Map<String, SkuDetails>> = billing.inAppSkuDetails

    fun purchasesLiveData(): LiveData<List<Purchase>> = billing.purchases

    /** Has a value once the store reports a lifetime purchase: the number of such purchases. */
    fun lifetimeSavedLiveData(): LiveData<Int> = lifetimeSaved

    fun purchaseMain() = subscribe(ProductConfig.mainProduct)

    fun purchaseSecondary() = subscribe(ProductConfig.secondaryProduct)

    fun purchasePromo() = subscribe(ProductConfig.promoProduct)

    fun purchaseLifetime() = buy(billing.inAppSkuDetails.value?.get(LIFETIME_SKU), LIFETIME_SKU)

    fun subscribe(sku: String) = buy(billing.subsSkuDetails.value?.get(sku), sku)

    private fun buy(details: SkuDetails?, sku: String) {
        if (details == null) {
            Log.e(TAG, "no SKU details for $sku")
            return
        }
        billingResultLiveData.value = BillingFlowParams.newBuilder().setSkuDetails(details).build()
    }

    companion object {
        private const val TAG = "BillingViewModel"
        private const val LIFETIME_SKU = "fp_lifetime"
    }
}
