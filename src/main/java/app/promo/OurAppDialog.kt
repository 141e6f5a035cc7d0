/*
 * Shows a full-screen dialog with a shuffled three-column grid of promoted apps, and a countdown
 * that must reach zero before the close button appears. onCreateView binds the views and fills the
 * grid. Each onResume restarts the countdown from the value left in counter, which the running
 * coroutine lowers once a second. Key presses other than the back release are swallowed, so the
 * close button is the way out; tapping it runs dismissCallback, then the listener, then dismisses.
 */
package app.promo

import com.caltefen.fitpix.R
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class OurAppDialog : DialogFragment() {

    /**
     * View references stay null until onCreateView runs.
     */
    private var titleView: TextView? = null
    private var appList: RecyclerView? = null
    private var closeButton: ImageView? = null
    /**
     * Seconds left, kept across pauses so a resume continues: if the dialog is paused while
     * showing 5, it resumes showing 5, not 9.
     */
    private var counter = 9
    private var countdownJob: Job? = null

    // Shows the remaining seconds, then replaces them with the close button
    private fun runCountdown(t: Int) {
        // launchWhenResumed suspends the block while the fragment is not resumed. Each tick
        // launches a fresh job and stores it, so countdownJob holds the newest one for onResume to
        // cancel.
        countdownJob = lifecycleScope.launchWhenResumed {
            if (t == 0) {
                closeButton?.visibility = View.VISIBLE
                titleView?.visibility = View.GONE
            } else {
                titleView?.text = "$t"
                delay(1000)
                // Decrements before calling, so from 9 the title shows 9, 8, down to 1, and after
                // nine one-second waits the call with 0 reveals the close button.
                runCountdown(--counter)
            }
        }
    }
    private var listener: CloseListener? = null
    var dismissCallback: (() -> Unit)? = null

    fun setOnCloseListener(listener: CloseListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to come before the dialog is created, which is why it is called in onCreate
        // rather than in onCreateView.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.dialog_our_app, container, false)

        titleView = v.findViewById(R.id.dialog_title)
        closeButton = v.findViewById(R.id.dialog_close)
        appList = v.findViewById(R.id.app_list)
        closeButton?.setOnClickListener { onCloseClicked(it) }

        loadApps()

        return v
    }

    override fun onResume() {
        super.onResume()
        countdownJob?.cancel()
        runCountdown(counter)
    }

    override fun onStart() {
        super.onStart()
        // Consumes every key event except the release of the back key
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                event?.action != KeyEvent.ACTION_UP
            } else {
                true
            }
        }
    }

    private fun loadApps() {
        val appsList = mutableListOf<AppInfo>()
        appsList.add(AppInfo(R.drawable.love_calendar, "Love Calendar", "com.example.lovetracker"))
        appsList.add(AppInfo(R.drawable.love_video_editor, "Love Video Editor", "com.example.lcvideoeffects"))
        appsList.add(AppInfo(R.drawable.love_slideshow_maker, "Love Slideshow Maker", "com.example.lcvideoslideshow"))
        appsList.add(AppInfo(R.drawable.fitpix_photo_editor, "FitPix Photo Editor", "com.example.photoeditor"))
        appsList.add(AppInfo(R.drawable.fitpix_collage_maker, "FitPix Collage Maker", "com.example.fitpix.collage"))
        appsList.add(AppInfo(R.drawable.love_collage_maker, "Love Collage Maker", "com.example.lovecollage"))
        appsList.add(AppInfo(R.drawable.fitpix_selfie_editor, "FitPix Selfie Editor", "com.example.fitpix.selfie"))
        appsList.add(AppInfo(R.drawable.fitpix_slideshow_maker, "FitPix Slideshow Maker", "com.example.fitpix.slideshow"))
        appsList.add(AppInfo(R.drawable.fitpix_video_editor, "FitPix Video Editor", "com.example.fitpix.video"))
        appsList.add(AppInfo(R.drawable.fitpix_media_vault, "FitPix Media Vault", "com.example.fitpix.mediavault"))
        appsList.add(AppInfo(R.drawable.secure_vpn, "Secure VPN", "com.example.securevpn"))
        appsList.add(AppInfo(R.drawable.fastzilla_vpn, "Fastzilla VPN", "com.example.vpn"))

        // Shuffled anew each time the view is created, so the grid order changes from one showing
        // to the next.
        appsList.shuffle()

        appList?.setHasFixedSize(true)
        // Three columns, so the twelve entries fill four rows.
        appList?.layoutManager = GridLayoutManager(requireContext(), 3)
        appList?.adapter = AppListAdapter(context, appsList)
    }

    private fun onCloseClicked(view: View) {
        // Both callbacks run before dismiss, and either may be unset.
        dismissCallback?.invoke()
        listener?.onClose()
        dismiss()
    }

    companion object FACTORY {
        /**
         * Returns the shown instance so callers can attach dismissCallback or a listener, since
         * both are read only when close is tapped.
         */
        fun show(supportFragmentManager: FragmentManager): OurAppDialog {
            return OurAppDialog().apply {
                show(supportFragmentManager, "OurAppDialog")
            }
        }
    }

}
