package com.caltefen.lovecollage.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.promo.SharedPrefs
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.SuggestionSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuggestionSettingsTest {
    @Before
    fun setUp() = startManifestProviders()

    // The options are listed off the main thread from onCreate; gives that the moment a device
    // takes to draw the screen, then lays the list out.
    private fun open(): RecyclerView {
        val controller = Robolectric.buildActivity(SuggestionSettingsActivity::class.java).create()
        Thread.sleep(500)
        val activity = controller.start().postCreate(null).resume().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvSuggestion)!!
        assertEquals(16, list.adapter!!.itemCount)
        return list
    }

    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun storesTheChoiceWhereTheWidgetReadsItAndNeverDisablesTheCount() {
        var list = open()
        list.row(3).performClick()     // every 4 photos
        list.row(8).performClick()     // every 30 minutes
        assertEquals(4, SharedPrefs.getInt("floating_count_taken_photo", 0))
        assertEquals(30, SharedPrefs.getInt("floating_widget_delay", 0))

        list.row(15).performClick()    // never
        assertEquals(-999, SharedPrefs.getInt("floating_widget_delay", 0))

        list = open()
        assertFalse(list.row(3).isEnabled)
        assertTrue(list.row(15).findViewById<android.widget.RadioButton>(R.id.suggestionCheck)!!.isChecked)
    }
}
