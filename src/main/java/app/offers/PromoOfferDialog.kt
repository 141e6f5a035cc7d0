/*
 * Shows a promotional subscription offer as a dialog, fills its price lines from store product
 * details and starts a purchase when the claim button is pressed. onCreateDialog inflates the
 * layout, keeps the three text views, wires the buttons and then calls bindObservers.
 * bindObservers registers LiveData observers owned by the host activity: product details fill the
 * text, billing-flow parameters launch the store flow, purchase updates are acknowledged, and a
 * non-empty purchase list logs success and closes the dialog. onDestroy removes those observers
 * again.
 */
package app.offers

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.caltefen.billinglib.BillingClientLifecycle
import com.google.firebase.analytics.FirebaseAnalytics

import billing.BillingViewModel
import com.caltefen.fitpix.R
import app.paywall.SubscriptionViewModel
import app.promo.ProductConfig
import app.promo.SharedPrefs

import java.util.Currency
import java.util.Locale

class PromoOfferDialog : DialogFragment() {

    /**
     * Receives cancel() only when the close icon is tapped, and stays null unless setListener is
     * called.
     */
    private var listener: OfferListener? = null
    /**
     * Created in bindObservers directly from the default factory, so it is a separate instance
     * from anything held in the fragment's view model store.
     */
    private var promoViewModel: BillingViewModel? = null
    private var billingLifecycle: BillingClientLifecycle? = null
    private var trialPriceText: TextView? = null
    private var savingsText: TextView? = null
    private var monthlyPriceText: TextView? = null

    /**
     * Obtained through the fragment's ViewModelProvider, so it is scoped to this fragment and
     * holds the computed price strings.
     */
    private val promoViewModelLazy =
        lazy { ViewModelProvider(this).get(SubscriptionViewModel::class.java) }

    private val analyticsLazy =
        lazy { FirebaseAnalytics.getInstance(requireContext()) }

    private val analytics: FirebaseAnalytics
        get() = analyticsLazy.value

    private val promoViewModel2: SubscriptionViewModel
        get() = promoViewModelLazy.value

    private fun bindObservers() {
        promoViewModel = defaultViewModelProviderFactory.create(BillingViewModel::class.java)
        billingLifecycle = BillingClientLifecycle.getInstance(activity?.application)
        // Without a host activity no observers are registered, even though the view model and
        // billing lifecycle above are already set.
        val localViewLifecycle: FragmentActivity = activity ?: return
        // The activity is the lifecycle owner here, not the dialog, so these observers stay active
        // after dismissal until onDestroy removes them.
        billingLifecycle?.purchaseUpdates?.observe(
            localViewLifecycle,
            Observer<List<Purchase>?>
            { purchases ->
                if (purchases.isNullOrEmpty()) return@Observer
                // Every purchase in a non-empty update is acknowledged by its token.
                for (purchase in purchases) {
                    // ack purchase
                    billingLifecycle?.acknowledgePurchase(purchase.purchaseToken)
                }
            }
        )
        promoViewModel?.billingResultLiveData?.observe(
            localViewLifecycle,
            Observer<BillingFlowParams?>
            { billingFlowParams ->
                billingFlowParams?.let {
                    // Each non-null BillingFlowParams emitted opens the store purchase screen on
                    // the host activity.
                    billingLifecycle?.launchBillingFlow(activity, it)
                }
            }
        )
        promoViewModel?.skuDetailsLiveData()?.observe(
            localViewLifecycle,
            Observer<Map<String, SkuDetails>?>
            { skuDetailsList ->
                if (skuDetailsList == null) {
                    // A null map is treated as a billing failure and produces an alert that cannot
                    // be cancelled; its OK button also dismisses this dialog.
                    AlertDialog.Builder(context)
                        .setMessage(R.string.billing_error)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ -> dismiss() }
                        .show()
                } else {
                    val config = ProductConfig
                    // Both entries are looked up by the product ids in ProductConfig, and the
                    // price maths below asserts that both are present.
                    promoViewModel2.monthlySkuDetails = skuDetailsList[config.monthlyProduct]
                    promoViewModel2.yearlySkuDetails = skuDetailsList[config.promo2Product]
                    val currency = Currency.getInstance(promoViewModel2.monthlySkuDetails?.priceCurrencyCode)
                    val promo2YearlyPrice = promoViewModel2.yearlySkuDetails!!.priceAmountMicros
                    val promo2YearlyPricePerDay = promoViewModel2.monthlySkuDetails!!.priceAmountMicros

                    // The micros value is divided by 1,000,000 and fixed to two decimals in US
                    // format, so 7,500,000 becomes "7.50" followed by a space and the currency
                    // symbol.
                    val subtitle = String.format(
                        Locale.US,
                        "%.2f",
                        promo2YearlyPrice / 1000000f
                    ) + " " + currency.symbol

                    // Whole Long arithmetic that truncates toward zero. With
                    // promo2YearlyPricePerDay at 10,000,000 and promo2YearlyPrice at 7,500,000,
                    // the result is 2,500,000 × 100 / 10,000,000 = 25, which is stored below as
                    // "25%".
                    val savings = (promo2YearlyPricePerDay - promo2YearlyPrice) * 100 /
                            promo2YearlyPricePerDay

                    promoViewModel2.title =
                        String.format(
                            Locale.US,
                            "%.2f",
                            promo2YearlyPricePerDay / 1000000f
                        ) + " " + currency.symbol
                    promoViewModel2.subtitle =
                        subtitle
                    promoViewModel2.priceText =
                        savings.toString() + "%"

                    // Each text view is filled only if it was found in the layout. The trial and
                    // monthly lines both show the subtitle amount, with the period label derived
                    // from the monthly product id.
                    trialPriceText?.let { view ->
                        view.text = context?.getString(
                            R.string.offer_trial_price,
                            promoViewModel2.subtitle,
                            periodLabel(config.monthlyProduct)
                        )
                    }

                    savingsText?.let { view ->
                        view.text = context?.getString(
                            R.string.offer_savings,
                            promoViewModel2.priceText
                        )
                    }

                    monthlyPriceText?.let { view ->
                        view.text = context?.getString(
                            R.string.offer_monthly_charge,
                            promoViewModel2.subtitle,
                            periodLabel(config.monthlyProduct)
                        )
                    }
                }
            }
        )
        promoViewModel?.purchasesLiveData()?.observe(
            localViewLifecycle,
            Observer<List<Purchase>>
            { purchaseList ->
                if (purchaseList.isNotEmpty()) {
                    // Any non-empty purchase list counts as success and closes the dialog without
                    // calling the listener.
                    logEvent("purchase_offer_core_users_subs_success")
                    dismiss()
                }
            }
        )
        // Stores true on every emission, whatever the value, including null.
        promoViewModel?.lifetimeSavedLiveData()?.observe(
            localViewLifecycle,
            Observer<Int?>
            { flagVal ->
                // write in SharedPrefs
                SharedPrefs.putBoolean("lovecollage_premium_lt", true)
            }
        )
    }

    /**
     * The checks run in order, so an id containing both "weekly" and "1y" gets the week label. Ids
     * that match none of the patterns fall back to month.
     */
    private fun periodLabel(monthlyProduct: String): String =
        if (monthlyProduct.contains("weekly") || monthlyProduct.contains("1w"))
            getString(R.string.week)
        else if (monthlyProduct.contains("1y") || monthlyProduct.contains("annual"))
            getString(R.string.year)
        else
            getString(R.string.month)

    /**
     * Requests the promo2 product. The dialog stays open until the purchase observer sees a
     * non-empty list.
     */
    private fun startSubscription() {
        // request purchase of product
        promoViewModel?.subscribe(ProductConfig.promo2Product)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val layout = inflater.inflate(
            R.layout.dialog_promo_offer,
            null,
        )
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        builder.setView(layout)
        builder.setCancelable(false)
        // consumes every key except the release of the back key
        builder.setOnKeyListener(
            DialogInterface.OnKeyListener
            { _, keyCode, event ->
                keyCode != KeyEvent.KEYCODE_BACK || !(event != null && event.action == KeyEvent.ACTION_UP)
            }
        )
        // set buttons callbacks
        val cancel = layout.findViewById<ImageView>(R.id.cancel)!!
        // The non-null asserts mean the layout must contain both views, or creating the dialog
        // throws.
        val positive = layout.findViewById<Button>(R.id.claimOffer)!!
        // These fields must be set before bindObservers runs below, because its product-details
        // observer writes into them.
        trialPriceText = layout.findViewById(R.id.mTvOfferBody)
        savingsText = layout.findViewById(R.id.mTvSaving)
        monthlyPriceText = layout.findViewById(R.id.mTvMonthlyCharge)
        cancel.setOnClickListener {
            // track event
            logEvent("purchase_offer_core_users_close")
            listener?.cancel()
            dialog?.dismiss()
        }
        positive.setOnClickListener {
            startSubscription()
            logEvent("purchase_offer_core_users_start_subs")
        }
        // track event
        logEvent("purchase_offer_core_users_view")
        // bind viewmodel observers
        bindObservers()
        return builder.create()
    }

    /**
     * Writes the event name to logcat under the tag "analytics", then sends it to Firebase
     * Analytics with the optional bundle.
     */
    fun logEvent(evenName: String, bundle: Bundle? = null) {
        Log.d("analytics", evenName)
        analytics.logEvent(evenName, bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removal uses the activity as owner, matching registration. removeObservers drops every
        // observer that owner holds on each LiveData.
        val localViewLifecycle: FragmentActivity = activity ?: return
        promoViewModel?.purchasesLiveData()?.removeObservers(localViewLifecycle)
        promoViewModel?.lifetimeSavedLiveData()?.removeObservers(localViewLifecycle)
        promoViewModel?.skuDetailsLiveData()?.removeObservers(localViewLifecycle)
        billingLifecycle?.purchaseUpdates?.removeObservers(localViewLifecycle)
        promoViewModel?.billingResultLiveData?.removeObservers(localViewLifecycle)
    }

    fun setListener(listener: OfferListener) {
        this.listener = listener
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // Records the current epoch milliseconds as a string every time the dialog resumes,
        // overwriting the previous value.
        SharedPrefs.putString("purchase_offer_core_users_view", now.toString())

        dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    companion object FACTORY {
        /**
         * create and newInstance both return a fresh instance with no arguments, and newInstance
         * is static for Java callers.
         */
        fun create(): PromoOfferDialog {
            return PromoOfferDialog()
        }

        @JvmStatic
        fun newInstance(): PromoOfferDialog = create()
    }
}
