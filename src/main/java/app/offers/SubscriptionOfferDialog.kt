/*
 * Shows a full-window discount offer whose price texts, discount and blurred background come from
 * a SubscriptionViewModel shared with the parent fragment. It only reports button presses to an
 * OfferListener that the host sets. Claiming does not close the dialog, so the listener decides
 * what follows.
 */
package app.offers

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.caltefen.fitpix.R
import app.paywall.SubscriptionViewModel
import app.promo.ProductConfig

class SubscriptionOfferDialog : DialogFragment() {

    companion object {
        fun create(): SubscriptionOfferDialog {
            return SubscriptionOfferDialog()
        }
    }

    /**
     * requireParentFragment throws unless this dialog is shown as a child fragment, so the values
     * are read from the parent's ViewModel.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireParentFragment()).get(SubscriptionViewModel::class.java)
    }

    private var offerListener: OfferListener? = null
    /**
     * Picks the period unit by substring: "weekly" or "1w" gives week, then "1y" or "annual" gives
     * year, and anything else gives month. Week is tested first, so an id containing both "1w" and
     * "1y" is labelled week.
     */
    private fun getPeriodLabel(productId: String) = when {
        productId.contains("weekly") || productId.contains("1w") -> getString(
            R.string.week
        )
        productId.contains("1y") || productId.contains("annual") -> getString(
            R.string.year
        )
        else -> getString(R.string.month)
    }

    /**
     * Notifies the listener if one is set, then dismisses; claiming only notifies.
     */
    private fun onCancelClicked(view: View) {
        offerListener?.cancel()
        dialog?.dismiss()
    }

    private fun onClaimClicked(view: View) {
        offerListener?.onClaim()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_offer, null)
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(view)
        builder.setCancelable(false)
        builder.setOnKeyListener(BackKeyBlocker())
        val cancelView = view.findViewById<ImageView>(R.id.cancel)!!
        val claimView = view.findViewById<Button>(R.id.claimOffer)!!
        val oldPriceText = view.findViewById<TextView>(R.id.oldPrice)!!
        val newPriceText = view.findViewById<TextView>(R.id.newPrice)!!
        val ltoSkuDesc = view.findViewById<TextView>(R.id.ltoSkuDesc)!!
        val ltoDiscount = view.findViewById<TextView>(R.id.ltoDiscount)!!
        val container = view.findViewById<FrameLayout>(R.id.container)!!
        // The texts are copied once here, so later ViewModel changes do not update them.
        oldPriceText.text = viewModel.title
        newPriceText.text = context?.getString(
            R.string.offer_subtitle,
            viewModel.subtitle, getPeriodLabel(ProductConfig.promoProduct)
        )
        ltoSkuDesc.text = viewModel.periodText
        ltoDiscount.text = viewModel.priceText
        cancelView.setOnClickListener { view -> onCancelClicked(view) }
        claimView.setOnClickListener { view -> onClaimClicked(view) }
        // Without a blurred bitmap the container keeps its layout background.
        val blurred = viewModel.blurredBitmap
        if (blurred != null) {
            container.background = BitmapDrawable(requireContext().resources, blurred)
        }

        return builder.create()
    }

    /**
     * Held only in this field, so a recreated instance has no listener until this is called again;
     * listener calls are skipped while it is null.
     */
    fun setListener(listener: OfferListener) {
        offerListener = listener
    }

    /**
     * A transparent background and MATCH_PARENT in both directions make the dialog fill the
     * window. This is done in onStart, when the dialog's window exists.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    // Consumes every key event except the release of the back key
    private class BackKeyBlocker : DialogInterface.OnKeyListener {

        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            return keyCode != KeyEvent.KEYCODE_BACK || event?.action != KeyEvent.ACTION_UP
        }
    }
}
