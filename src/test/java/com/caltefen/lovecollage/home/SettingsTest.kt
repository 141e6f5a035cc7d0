package com.caltefen.lovecollage.home

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.offers.PromoOfferDialog
import app.promo.SharedPrefs
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.MainActivity
import com.caltefen.lovecollage.main.activity.OverlayActivity
import com.caltefen.lovecollage.main.activity.SettingsActivity
import com.caltefen.lovecollage.util.CheckPermission
import com.caltefen.lovecollage.util.CheckPermissionReceiver
import kotlinx.coroutines.runBlocking
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/**
 * The settings screen's jobs, reached through the home screen's settings button (rate us: RatingTest,
 * suggestion settings: SuggestionSettingsTest).
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After
    fun tearDown() = DevServer.stop()

    @Test
    fun sharesTheAppAndOpensTheSocialPagesAndThePrivacyPolicy() {
        val settings = settings()
        val share = settings.click(R.id.share_app)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, text.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.caltefen.fitpix", text.getStringExtra(Intent.EXTRA_TEXT))

        // without the social apps, their store pages
        assertEquals("market://details?id=com.facebook.katana", settings.click(R.id.facebook)!!.dataString)
        assertEquals("market://details?id=com.instagram.android", settings.click(R.id.instagram)!!.dataString)
        shadowOf(settings.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.instagram.android"
            applicationInfo = ApplicationInfo().apply { packageName = "com.instagram.android" }
        })
        val page = settings.click(R.id.instagram)!!
        assertEquals("com.instagram.android", page.`package`)
        assertEquals("https://www.instagram.com/sample.page/", page.dataString)

        val policy = settings.click(R.id.policy)!!
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https://sample.example/privacy-policy.html", policy.dataString)
    }

    @Test
    fun withoutAStoreOrABrowserTheSocialPagesOpenNothing() {
        val settings = settings()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertNull(settings.click(R.id.facebook))
    }

    @Test
    fun privacyOptionsShowWhereConsentAsksForThem() {
        val settings = settings()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.poptions).visibility)

        // what the start stores where the consent service requires privacy options
        SharedPrefs.putBoolean("fp_consent_update", true)
        val again = Launch.start(Intent(settings, SettingsActivity::class.java), SettingsActivity::class.java)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.poptions).visibility)
        assertNull(again.click(R.id.poptions))
    }

    @Test
    fun subscriptionOpensThePaywallOrDuringAPromoTheOffer() {
        val settings = settings()
        val paywall = settings.click(R.id.subscription)!!
        assertEquals(PaywallActivity::class.java.name, paywall.component!!.className)
        assertEquals("your_subscription", paywall.getStringExtra("FROM"))

        SharedPrefs.putString("purchase_offer_core_users_view", System.currentTimeMillis().toString())
        assertNull(settings.click(R.id.subscription))
        assertTrue(settings.supportFragmentManager.findFragmentByTag("PromoOfferDialog") is PromoOfferDialog)
    }

    private fun widgetWork(): List<WorkInfo.State> =
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("FloatingWidget").get().map { it.state }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun widgetSwitchOffStopsTheWidgetAndOnAsksForTheOverlayPermissionFirst() {
        val settings = settings()
        val switch = settings.findViewById<SwitchCompat>(R.id.switchWidget)
        assertTrue(switch.isChecked)
        assertTrue(WorkInfo.State.ENQUEUED in widgetWork())

        switch.performClick()
        assertFalse(SharedPrefs.getBoolean("floating_widget_is_active", true))
        assertTrue(widgetWork().all { it == WorkInfo.State.CANCELLED })

        switch.performClick()
        idle(600)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val hint = app.nextStartedActivity   // the newest first
        val ask = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals("package:com.caltefen.fitpix", ask.dataString)
        assertEquals(OverlayActivity::class.java.name, hint.component!!.className)

        // granted in the system's screen, then back: the widget work starts
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(settings).receiveResult(ask, Activity.RESULT_CANCELED, null)
        idle(600)
        assertTrue(SharedPrefs.getBoolean("floating_widget_is_active", false))
        assertTrue(WorkInfo.State.ENQUEUED in widgetWork())

        // or a tap on the hint over the system's screen starts the check, which brings the app back
        val overlay = Launch.run(hint)
        overlay.findViewById<View>(R.id.container).performClick()
        assertTrue(overlay.isFinishing)
        val check = WorkManager.getInstance(settings).getWorkInfosForUniqueWork("permissionOverlay").get().single()
        assertTrue(check.tags.contains(CheckPermission::class.java.name))
        // what the system's job scheduler does with it
        assertEquals(ListenableWorker.Result.success(), runBlocking { buildWorker<CheckPermission>(settings).doWork() })
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun theCheckStartedFromTheHintIsCancelledWhenItsTimerFires() {
        val settings = settings()
        val switch = settings.findViewById<SwitchCompat>(R.id.switchWidget)
        switch.performClick()
        switch.performClick()   // on again, without the overlay permission
        idle(600)
        Launch.run(started()!!).findViewById<View>(R.id.container).performClick()   // a tap on the hint
        val alarms = shadowOf(settings.getSystemService(AlarmManager::class.java))
        val timer = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == CheckPermissionReceiver::class.java.name }
        alarms.fireAlarm(timer)
        idle(0)
        val check = WorkManager.getInstance(settings).getWorkInfosForUniqueWork("permissionOverlay").get().single()
        assertEquals(WorkInfo.State.CANCELLED, check.state)
    }
}
