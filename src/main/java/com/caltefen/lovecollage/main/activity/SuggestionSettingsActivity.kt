/*
 * Shows a settings screen with two groups of choices for the floating suggestion: how many taken
 * photos pass between showings, and how long the delay is. The saved choice in each group is
 * marked. onCreate starts a coroutine that reads both saved values and then builds the items. It
 * marks the items that match the saved values and sets a new SuggestionAdapter. onStart attaches
 * the layout manager and a first adapter, and makes the close button finish the activity.
 */
package com.caltefen.lovecollage.main.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageeditor.SuggestionAdapter
import app.imageeditor.SuggestionItem
import app.promo.SharedPrefs
import com.caltefen.fitpix.R
import floatingwidget.MainActivity2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SuggestionSettingsActivity : MainActivity2() {

    /**
     * The single list that both adapters read; items are only ever appended, inside the coroutine
     * in onCreate.
     */
    private val items by lazy { arrayListOf<SuggestionItem>() }

    /**
     * Passed to each adapter; the adapter built in onStart gets whatever value is set at that
     * moment, which may still be false before the coroutine has run.
     */
    private var neverShow: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.suggestion_activity)

        // The settings are read off the main thread and the list is filled on it. The adapter set
        // in onStart is built from this same list instance and is replaced once the list is filled.
        lifecycleScope.launch(Dispatchers.IO) {
            // The default of 4 * 4 * 60 = 960 minutes equals the minute value of the "auto" delay
            // item, so when nothing is stored that item gets checked.
            val delay = SharedPrefs.getInt("floating_widget_delay", 4 * 4 * 60)
            // The default of 0 equals the count of the "auto" photo item, so that item is checked
            // when nothing is stored.
            val countTaken = SharedPrefs.getInt("floating_count_taken_photo", 0)
            withContext(Dispatchers.Main) {

            // -999 marks the "never" option, a delay item
            neverShow = delay == -999
            Log.d("dddd", "suggestion delay $delay")
            Log.d("dddd", "suggestion count $countTaken")

            items.add(
                SuggestionItem(
                    title = getString(R.string.suggestion_show_limit),
                    isHeader = true,
                    description = getString(R.string.suggestion_will_be_showing)
                )
            )
            // In the count group, 0 stands for the automatic setting; it is the value matched
            // against the stored count.
            items.add(SuggestionItem(title = getString(R.string.title_auto), count = 0))
            items.add(
                SuggestionItem(
                    title = getString(R.string.every_3_photo),
                    count = 3
                )
            )
            items.add(
                SuggestionItem(
                    title = getString(R.string.every_4_photo),
                    count = 4
                )
            )
            items.add(
                SuggestionItem(
                    title = getString(R.string.every_5_photo),
                    count = 5
                )
            )

            items.add(
                SuggestionItem(
                    title = getString(R.string.suggestion_show_delay),
                    isHeader = true,
                    description = getString(R.string.suggestion_will_be_showing)
                )
            )
            // 960 minutes, the same value as the default delay read above, so this is 16 hours.
            items.add(SuggestionItem(title = getString(R.string.title_auto), minute = 4 * 4 * 60))
            items.add(SuggestionItem(title = getString(R.string.every_10_min), minute = 10))
            items.add(SuggestionItem(title = getString(R.string.every_30_min), minute = 30))
            items.add(SuggestionItem(title = getString(R.string.every_1_hour), minute = 60))
            items.add(SuggestionItem(title = getString(R.string.every_3_hour), minute = 60 * 3))
            items.add(SuggestionItem(title = getString(R.string.every_6_hour), minute = 60 * 6))
            items.add(SuggestionItem(title = getString(R.string.every_12_hour), minute = 60 * 12))
            // 60 * 12 * 2 = 1440 minutes, which is one day.
            items.add(SuggestionItem(title = getString(R.string.every_1_day), minute = 60 * 12 * 2))
            // 60 * 24 * 7 = 10080 minutes.
            items.add(SuggestionItem(title = getString(R.string.every_1_week), minute = 60 * 24 * 7))

            items.add(SuggestionItem(title = getString(R.string.title_never), minute = -999))

            // Only the first item whose minute equals the stored delay is checked; a stored value
            // that matches none of the options leaves this group unchecked.
            items.firstOrNull { item -> item.minute == delay }?.isChecked = true
            items.firstOrNull { item -> item.count == countTaken }?.isChecked = true
            // The safe call means that if the view is missing, nothing is set; otherwise this
            // replaces the onStart adapter so the checked items and neverShow appear.
            findViewById<RecyclerView>(R.id.rvSuggestion)?.adapter =
                SuggestionAdapter(this@SuggestionSettingsActivity, items, neverShow)
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // The !! throws if the layout has no view with this id.
        val rv = findViewById<RecyclerView>(R.id.rvSuggestion)!!
        rv.adapter = SuggestionAdapter(this, items, neverShow)
        rv.setHasFixedSize(true)
        rv.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView>(R.id.close)!!.setOnClickListener { close -> onCloseClicked(this, close) }
    }

    /**
     * The clicked view is ignored; only the passed activity is finished.
     */
    private fun onCloseClicked(activity: SuggestionSettingsActivity, close: View?) {
        activity.finish()
    }
}
