/*
 * Shows a lifetime-purchase offer with a 15-minute countdown and drives the lifetime purchase
 * through billing LiveData. onCreateDialog inflates the layout, stores a deadline if none exists
 * and wires the buttons. It then registers the billing observers and starts a countdown loop that
 * re-posts itself every 500 ms until the deadline passes or dialogShowing is cleared. Billing
 * events pass from LiveData through FunctionObserver wrappers into inner handlers that acknowledge
 * purchases, launch the billing flow, fill in prices and dismiss on a successful lifetime
 * purchase. dialogShowing is the shared flag that each dismissal path clears so the loop stops.
 */
package app.offers

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.caltefen.fitpix.R
import billing.BillingViewModel
import app.paywall.SubscriptionViewModel
import app.promo.SharedPrefs
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.caltefen.billinglib.BillingClientLifecycle
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LifetimeOfferDialog : DialogFragment() {

    companion object {
        fun newInstance(): LifetimeOfferDialog {
            return LifetimeOfferDialog()
        }
    }

    /**
     * Scoped to this dialog fragment itself, so the price texts written in SkuMapHandler live in
     * this fragment's own ViewModel store.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(SubscriptionViewModel::class.java)
    }
    private val analytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }

    private var offerListener: OfferListener? = null
    private var countdownView: TextView? = null
    private var subtitleView: TextView? = null
    private var headlineView: TextView? = null
    private var prefs: SharedPreferences? = null
    /**
     * Set when the dialog is built and cleared on every dismissal path; updateCountdown checks it,
     * so a pending post stops rescheduling once the dialog is gone.
     */
    private var dialogShowing: Boolean = false

    private var billingViewModel: BillingViewModel? = null
    private var billingLifecycle: BillingClientLifecycle? = null


    /**
     * Writes the lt_uac flag, reports the close event and tells the listener if one is set. It
     * clears dialogShowing before dismissing so the countdown loop ends.
     */
    private fun onCloseClicked(view: View) {
        prefs?.edit()?.putBoolean("lt_uac", true)?.apply()
        trackEvent("purchase_offer_lt_close")
        offerListener?.cancel()
        dialogShowing = false
        dialog?.dismiss()
    }


    /**
     * Sets the same lt_uac flag as closing, then asks the billing ViewModel to start the lifetime
     * purchase; the dialog stays open until PurchaseObserver sees an fp_lifetime purchase.
     */
    private fun onClaimClicked(view: View) {
        prefs?.edit()?.putBoolean("lt_uac", true)?.apply()
        startSubscription()
        trackEvent("purchase_offer_lt_start_subs")
    }

    private fun startSubscription() {
        billingViewModel?.purchaseLifetime()
    }

    /**
     * Gets the billing ViewModel from this fragment's default factory and the shared
     * BillingClientLifecycle, then attaches each LiveData to its handler. Observers are bound to
     * the host activity's lifecycle rather than the fragment's, which is why onDestroyView
     * detaches them by hand. Without an activity nothing is observed.
     */
    private fun observeBilling() {
        billingViewModel = defaultViewModelProviderFactory.create(BillingViewModel::class.java)
        billingLifecycle = BillingClientLifecycle.getInstance(activity?.application)
        val activity = activity ?: return
        billingLifecycle?.purchaseUpdates?.observe(activity, FunctionObserver(PurchasesHandler()))
        billingViewModel?.billingResultLiveData?.observe(activity, FunctionObserver(BillingResultHandler()))
        billingViewModel?.lifetimeDetailsLiveData()?.observe(activity, FunctionObserver(SkuMapHandler()))
        billingViewModel?.purchasesLiveData()?.observe(activity, FunctionObserver(PurchaseObserver()))
        billingViewModel?.lifetimeSavedLiveData()?.observe(activity, FunctionObserver(PremiumFlagSetter))
    }

    /**
     * removeObservers(activity) drops every observer the activity holds on these LiveData, not
     * only the ones added here; without it the handlers would keep referencing this fragment after
     * its view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val activity = activity ?: return
        billingViewModel?.purchasesLiveData()?.removeObservers(activity)
        billingViewModel?.lifetimeSavedLiveData()?.removeObservers(activity)
        billingViewModel?.lifetimeDetailsLiveData()?.removeObservers(activity)
        billingLifecycle?.purchaseUpdates?.removeObservers(activity)
        billingViewModel?.billingResultLiveData?.removeObservers(activity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_promo_offer_lt, null)
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(view)
        // With cancelable false, back presses and outside taps do not cancel the dialog, so the
        // close button, the timer or a purchase must end it.
        builder.setCancelable(false)
        // Consumes every key event except the release of the back key
        builder.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            keyCode != KeyEvent.KEYCODE_BACK || event?.action != KeyEvent.ACTION_UP
        })
        val closeView = view.findViewById<ImageView>(R.id.cancel)!!
        val claimView = view.findViewById<Button>(R.id.claimOffer)!!
        headlineView = view.findViewById(R.id.headline)
        subtitleView = view.findViewById(R.id.subtitle)
        countdownView = view.findViewById(R.id.countdown)
        prefs = context?.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
        // The default of -1 means no deadline is stored. A missing or non-positive value gets a
        // new deadline of now plus 900000 ms (15*60*1000). An existing deadline is kept, so
        // reopening the offer continues the same countdown instead of restarting it.
        val st = prefs?.getLong("lt_st_time", -1)
        Log.d("dddd", "dlg st time=$st")
        if (st == null || st <= 0) {
            val ct = System.currentTimeMillis()
            val et = ct + 15 * 60 * 1000
            prefs?.edit()?.putLong("lt_st_time", et)?.apply()
        }
        closeView.setOnClickListener { view -> onCloseClicked(view) }
        claimView.setOnClickListener { view -> onClaimClicked(view) }
        trackEvent("purchase_offer_lt_view")
        dialogShowing = true
        observeBilling()
        // The first tick comes after 2 s on the calling thread's Looper; from then on
        // updateCountdown reschedules itself.
        Handler().postDelayed({
            updateCountdown()
        }, 2000)

        return builder.create()
    }

    /**
     * Remaining time is the stored deadline minus now. If dialogShowing is false the loop stops
     * without rescheduling. If no deadline can be read or it has passed, the dialog is dismissed.
     * Otherwise the text is updated and the method posts itself again in 500 ms.
     */
    private fun updateCountdown() {
        val st = prefs?.getLong("lt_st_time", -1)
        val diff = st?.let {
            it - System.currentTimeMillis()
        }
        Log.d("dddd", "showing=$dialogShowing" + "st time=$st")
        if (!dialogShowing) {
            return
        }
        if (diff == null || diff < 0) {
            dialogShowing = false
            dismiss()
            Log.d("dddd", "timer dismiss dlg, diff=$diff")
            return
        }
        // Formats the duration as a time of day in GMT so that no zone offset is added; for
        // example, a diff of 754000 ms gives "00 : 12 : 34".
        val format = SimpleDateFormat("HH : mm : ss")
        format.timeZone = TimeZone.getTimeZone("GMT")
        val formatted = format.format(Date(diff))
        countdownView?.text = formatted
        Handler().postDelayed({
            updateCountdown()
        }, 500)
    }

    /**
     * Clears the flag for dismissals that don't go through the button handlers, so the countdown
     * loop ends in every case.
     */
    override fun onDismiss(dialog: DialogInterface) {
        dialogShowing = false
        super.onDismiss(dialog)
    }

    /**
     * A transparent window background lets the inflated layout's own shape show instead of the
     * default dialog frame.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    /**
     * Adapts a Kotlin function to a LiveData Observer. Equality and hash follow the wrapped
     * function, so two wrappers around the same function object compare equal; each handler class
     * below is created fresh per registration, while PremiumFlagSetter is a single object.
     */
    private class FunctionObserver<T>(
        private val function: (T) -> Unit
    ) : Observer<T> {

        override fun onChanged(observed: T) {
            function(observed)
        }

        override fun equals(other: Any?): Boolean {
            return other is FunctionObserver<*> && function == other.function
        }

        override fun hashCode(): Int {
            return function.hashCode()
        }
    }

    private inner class PurchasesHandler : (List<Purchase>?) -> Unit {

        override fun invoke(purchases: List<Purchase>?) {
            handlePurchases(purchases)
        }

        /**
         * Acknowledges each purchase in a non-empty update by its token; a null or empty list does
         * nothing, and so does a missing billingLifecycle.
         */
        private fun handlePurchases(purchases: List<Purchase>?) {
            if (!purchases.isNullOrEmpty()) {
                for (purchase in purchases) {
                    billingLifecycle?.let {
                        val token = purchase.purchaseToken
                        it.acknowledgePurchase(token)
                    }
                }
            }
        }
    }

    private inner class BillingResultHandler : (BillingFlowParams?) -> Unit {

        /**
         * Each non-null BillingFlowParams emitted opens the billing UI on the host activity; null
         * emissions are skipped.
         */
        override fun invoke(billingResult: BillingFlowParams?) {
            if (billingResult != null) {
                billingLifecycle?.launchBillingFlow(
                    activity,
                    billingResult
                )
            }
        }
    }

    private inner class SkuMapHandler : (Map<String, SkuDetails>?) -> Unit {

        override fun invoke(data: Map<String, SkuDetails>?) {
            handleSkuDetails(data)
        }

        /**
         * A null map means no product details are available: an error dialog is shown, and its OK
         * button clears dialogShowing and dismisses the offer.
         */
        private fun handleSkuDetails(data: Map<String, SkuDetails>?) {
            val context = context
            if (data == null) {
                val dialog = android.app.AlertDialog.Builder(context)
                    .setMessage(R.string.lt_error)
                    .setCancelable(false)
                dialog.setPositiveButton(
                    android.R.string.ok
                ) { _, _ ->
                    Log.d("dddd", "dismiss 2")
                    dialogShowing = false
                    dismiss()
                }
                    .show()
                return
            }
            // Otherwise the fp_lifetime entry is stored in the ViewModel and its micros price is
            // turned into a two-decimal string. US formatting keeps the separator a dot, so
            // 4990000 micros becomes "4.99", followed by the currency symbol.
            viewModel.run {
                promoSkuDetails = data["fp_lifetime"]
                Log.d("dddd", "lt sku=$promoSkuDetails")
                val currency = Currency.getInstance(promoSkuDetails?.priceCurrencyCode)
                val discountedPrice = promoSkuDetails!!.priceAmountMicros
                val price = promoSkuDetails!!.priceAmountMicros
                val priceText = String.format(
                    Locale.US,
                    "%.2f", discountedPrice / 1000000.0f
                )
                val subTitle = priceText + " " + currency.symbol
                // Computed in Long integer arithmetic, so any fraction of a percent is truncated
                // before the % sign is added.
                val discount = (price - discountedPrice) * 100 / price
                val priceText2 = String.format(
                    Locale.US,
                    "%.2f", price / 1000000.0f
                )
                viewModel.title = priceText2 + " " + currency.symbol
                this@run.subtitle = subTitle
                this@run.priceText = discount.toString() + "%"
                // The headline embeds the formatted price from the subtitle field.
                headlineView?.text = context?.getString(R.string.lt_headline, this@run.subtitle)
                subtitleView?.text = context?.getString(R.string.lt_subtitle)
            }
        }
    }

    private inner class PurchaseObserver : (List<Purchase>) -> Unit {

        override fun invoke(observed: List<Purchase>) {
            handlePurchaseChanges(observed)
        }

        private fun handlePurchaseChanges(observed: List<Purchase>) {
            if (!observed.isNullOrEmpty()) {
                for (purchase in observed) {
                    // fold keeps only the last product id of each purchase, or "" when it has
                    // none. A purchase whose last id is fp_lifetime counts as success: it is
                    // reported and the dialog is dismissed.
                    val prod = purchase.skus.fold("") { _, str -> str }
                    if (prod != "" && prod == "fp_lifetime") {
                        trackEvent("purchase_offer_lt_subs_success")
                        Log.d("dddd", "dismiss 1")
                        dialogShowing = false
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * Writes the event name to Logcat and sends it to Firebase Analytics with the optional
     * parameter bundle.
     */
    fun trackEvent(evenName: String, bundle: Bundle? = null) {
        Log.d("analytics", evenName)
        analytics.logEvent(evenName, bundle)
    }
}

/**
 * Its argument is ignored: any emission of the saved LiveData, null included, sets the premium
 * flag to true in SharedPrefs.
 */
private object PremiumFlagSetter : (Int?) -> Unit {

    override fun invoke(observed: Int?) {
        setPremiumFlag(observed)
    }

    private fun setPremiumFlag(observed: Int?) {
        SharedPrefs.putBoolean("lovecollage_premium_lt", true)
    }
}
