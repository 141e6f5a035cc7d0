/*
 * Shows the subscription paywall screen from its layout and wires two taps: one opens the Play
 * Store subscriptions page through an ACTION_VIEW intent, the other asks the host activity to hide
 * this screen. Listeners are attached in onViewCreated, after inflation, so both views must exist
 * in the layout.
 */
package app.paywall

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.caltefen.fitpix.R

class SubscriptionFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.paywall_fragment_subscription, container, false)
    }

    private fun openSubscriptionPage(view: View) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")
            )
        )
    }


    private fun onCloseClick(view: View) {
        // The host must be an OnboardingHostActivity or absent; any other activity type makes this
        // cast throw, while a detached fragment gets null and does nothing.
        val activity = activity as OnboardingHostActivity?

        activity?.setSubscriptionVisible(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! makes a layout without cancel_subscription or paywall_close fail at once instead
        // of silently skipping the listener.
        view.findViewById<TextView>(R.id.cancel_subscription)!!.setOnClickListener { openSubscriptionPage(it) }
       view.findViewById<ImageView>(R.id.paywall_close)!!.setOnClickListener { onCloseClick(it) }
    }
}
