package com.caltefen.lovecollage.home

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.promo.SharedPrefs
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.SettingsActivity
import com.caltefen.lovecollage.main.activity.SuggestionSettingsActivity
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The suggestion settings, reached from home and settings. */
@RunWith(RobolectricTestRunner::class)
class SuggestionSettingsTest {
    @After
    fun tearDown() = DevServer.stop()

    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun SettingsActivity.suggestions(): RecyclerView {
        val screen = Launch.start(click(R.id.suggestionSettings)!!, SuggestionSettingsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rvSuggestion)
        // the settings are read off the main thread, then the options are listed on it
        val deadline = System.currentTimeMillis() + 5_000
        while (list.adapter!!.itemCount < 16 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return list
    }

    @Test
    fun storesTheChoicesWhereTheWidgetWorkReadsThemAndNeverStopsIt() {
        val settings = settings()
        val list = settings.suggestions()

        list.row(3).performClick()     // every 4 photos
        list.row(8).performClick()     // every 30 minutes
        assertEquals(4, SharedPrefs.getInt("floating_count_taken_photo", 0))
        assertEquals(30, SharedPrefs.getInt("floating_widget_delay", 0))

        list.row(15).performClick()    // never
        assertEquals(-999, SharedPrefs.getInt("floating_widget_delay", 0))
        assertTrue(!list.row(3).isEnabled)
        val work = WorkManager.getInstance(settings).getWorkInfosByTag("FloatingWidget").get()
        assertTrue(work.all { it.state == WorkInfo.State.CANCELLED })
    }
}
