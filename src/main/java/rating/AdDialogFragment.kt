package rating

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.caltefen.fitpix.R

/**
 * Shows what a rewarded ad unlocks (title and icon) and counts down before it: at zero the
 * listener's onStart runs, skip calls onSkip. Both close the dialog.
 */
class AdDialogFragment : DialogFragment() {

    interface Listener {
        fun onStart()
        fun onSkip()
    }

    private var listener: Listener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var secondsLeft = DEFAULT_COUNTDOWN
    private var countdownView: TextView? = null

    private val tick = object : Runnable {
        override fun run() {
            if (secondsLeft <= 0) {
                listener?.onStart()
                dismissAllowingStateLoss()
                return
            }
            countdownView?.text = secondsLeft.toString()
            secondsLeft--
            handler.postDelayed(this, 1000)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.ad_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.adDialogTitle)!!.text = requireArguments().getString(ARG_TITLE)
        val icon = requireArguments().getInt(ARG_ICON)
        if (icon != 0) view.findViewById<ImageView>(R.id.adDialogIcon)!!.setImageResource(icon)
        countdownView = view.findViewById(R.id.adDialogCountdown)
        view.findViewById<View>(R.id.adDialogSkip)!!.setOnClickListener {
            handler.removeCallbacks(tick)
            listener?.onSkip()
            dismiss()
        }
        handler.post(tick)
    }

    override fun onDestroyView() {
        handler.removeCallbacks(tick)
        countdownView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_ICON = "icon"
        private const val DEFAULT_COUNTDOWN = 3

        /** [icon] is the drawable of what the ad unlocks, as every caller passes it (0 or null: none). */
        fun newInstance(title: String, icon: Int?): AdDialogFragment = AdDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putInt(ARG_ICON, icon ?: 0)
            }
        }
    }
}
