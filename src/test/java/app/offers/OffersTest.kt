package app.offers

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.promo.OurAppDialog
import app.promo.SharedPrefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.PhotoApp
import com.caltefen.lovecollage.fcm.FCMMMessageReceiver
import com.caltefen.lovecollage.main.activity.AfterStart
import com.caltefen.lovecollage.main.activity.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The offer dialogs as the app shows them: from a promo push, from the home screen, and the app wall. */
@RunWith(RobolectricTestRunner::class)
class OffersTest {
    private val app get() = RuntimeEnvironment.getApplication() as PhotoApp
    private val hour = 3600 * 1000L

    @After
    fun tearDown() = AfterStart.clear()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aPromoPushOpensTheLifetimeOfferWhoseCloseSetsLtUac() {
        Launch.process()
        Launch.startedBefore()
        val receiver = Robolectric.buildService(FCMMMessageReceiver::class.java).create().get()
        receiver.onMessageReceived(RemoteMessage(Bundle().apply { putString("promosale", "1") }))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val home = Launch.start(shadowOf(notification.contentIntent).savedIntent, MainActivity::class.java)
        idle(2500)
        val offer = home.supportFragmentManager.findFragmentByTag("PromoOfferDialogLT") as LifetimeOfferDialog
        val left = Launch.prefs().getLong("lt_st_time", -1) - System.currentTimeMillis()
        assertTrue("15 min window: $left", left > 14 * 60 * 1000L && left <= 15 * 60 * 1000L)
        val countdown = offer.requireDialog().findViewById<TextView>(R.id.countdown)
        assertTrue(countdown.text.toString(), countdown.text.matches(Regex("00 : 1[45] : \\d\\d")))
        offer.requireDialog().findViewById<View>(R.id.cancel).performClick()
        idle(100)
        assertTrue(Launch.prefs().getBoolean("lt_uac", false))
        assertFalse(offer.isAdded)
    }

    @Test
    fun theHomePremiumCardShowsThePromoOfferFor24Hours() {
        val home = Launch.home()
        SharedPrefs.putString("purchase_offer_core_users_view", (System.currentTimeMillis() - 23 * hour).toString())
        home.findViewById<View>(R.id.unlimited).performClick()
        idle(200)
        val offer = home.supportFragmentManager.findFragmentByTag("PromoOfferDialog") as PromoOfferDialog
        assertTrue("showing restarts the window",
            SharedPrefs.getString("purchase_offer_core_users_view")!!.toLong() > System.currentTimeMillis() - 60_000)
        offer.requireDialog().findViewById<View>(R.id.claimOffer).performClick()
        idle(200)
        assertTrue("unpaid: the offer stays", offer.isAdded)
        offer.requireDialog().findViewById<View>(R.id.cancel).performClick()
        idle(200)
        assertFalse(offer.isAdded)

        // within the window the card shows it again, and a paid claim closes it
        home.findViewById<View>(R.id.unlimited).performClick()
        idle(200)
        val again = home.supportFragmentManager.findFragmentByTag("PromoOfferDialog") as PromoOfferDialog
        BillingClient.testPurchases.add(Purchase(
            "{\"productId\":\"fp_promo2_1m_t\",\"orderId\":\"o3\",\"purchaseToken\":\"t3\",\"autoRenewing\":true}", ""))
        again.requireDialog().findViewById<View>(R.id.claimOffer).performClick()
        idle(200)
        assertFalse("paid: the offer closes", again.isAdded)

        // 25 h after it showed, the card opens the paywall
        SharedPrefs.putString("purchase_offer_core_users_view", (System.currentTimeMillis() - 25 * hour).toString())
        home.findViewById<View>(R.id.unlimited).performClick()
        idle(200)
        assertEquals(PaywallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theAppWallClosesAfterNineSecondsAndATileOpensItsStorePage() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var closed = 0
        val dialog = OurAppDialog.FACTORY.show(activity.supportFragmentManager)
        dialog.setOnCloseListener { closed++ }
        idle(100)
        val apps = dialog.requireView().findViewById<RecyclerView>(R.id.app_list)
        apps.measure(0, 0)
        apps.layout(0, 0, 1080, 1920)
        apps.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.app_card).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/details?id=com.example."))
        val close = dialog.requireView().findViewById<View>(R.id.dialog_close)
        val title = dialog.requireView().findViewById<TextView>(R.id.dialog_title)
        assertEquals(View.GONE, close.visibility)
        // each 1 s step of the countdown waits on the coroutines' timer thread, in real time
        val deadline = System.currentTimeMillis() + 20_000
        while (close.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle(50)
        }
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals("1", title.text.toString())
        close.performClick()
        idle(100)
        assertEquals(1, closed)
        assertFalse(dialog.isAdded)
    }
}
