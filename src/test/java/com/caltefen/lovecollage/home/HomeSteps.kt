package com.caltefen.lovecollage.home

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.MainActivity
import com.caltefen.lovecollage.main.activity.SettingsActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Reaches the home screen from the launcher and forgets the activities started on the way. */
fun home(): MainActivity = Launch.home().also { started() }

/** The home screen's settings button, then the settings screen. */
fun settings(): SettingsActivity =
    Launch.start(home().click(R.id.action_item_setting)!!, SettingsActivity::class.java).also { started() }

/** Runs the posted work and gives the activity last started since the previous call (null when none). */
fun started(): Intent? {
    ShadowLooper.idleMainLooper()
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val last = app.nextStartedActivity   // the newest first
    while (app.nextStartedActivity != null) Unit
    return last
}

/** Taps the view [id] as the user does; gives the activity that this started. */
fun FragmentActivity.click(id: Int): Intent? {
    findViewById<View>(id).performClick()
    return started()
}
