package nativead

import android.app.Activity
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.caltefen.fitpix.R
import com.google.android.gms.ads.AdView

/**
 * Holds the banner of one screen: puts it into the screen's banner container (adsBannerMain) and
 * pauses, resumes and destroys it with the screen.
 */
class AdController(private val activity: Activity) : LifecycleObserver {
    var adView: AdView? = null
        private set

    init {
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(this)
    }

    fun attach(view: AdView) {
        adView?.destroy()
        adView = view
        val container = activity.findViewById<ViewGroup>(R.id.adsBannerMain) ?: return
        container.removeAllViews()
        container.addView(view)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        adView?.pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        adView?.resume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        adView?.destroy()
        adView = null
    }
}
