package com.caltefen.lovecollage.main.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import android.preference.PreferenceManager
import app.ads2.AdManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.Launch
import com.caltefen.lovecollage.PhotoApp
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.EditorFlow.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The save-and-share screen, reached from the app's start through the editor's save. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveAndShareTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun sharedUri(intent: Intent): Uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

    private fun install(pkg: String, sendActivity: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        if (sendActivity) {
            val component = ComponentName(pkg, "$pkg.Share")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        }
    }

    @Test
    fun previewOnAScreenUpTo480PxHighAndSharesThroughTheFileProvider() {
        val share = saveAndShare()
        val preview = share.findViewById<ImageView>(R.id.preview)
        waitFor("the preview") { preview.drawable != null }
        // 0.35 of the 470 px high screen, showing the red photo
        val shown = (preview.drawable as BitmapDrawable).bitmap
        assertEquals(164, shown.height)
        val middle = shown.getPixel(shown.width / 2, shown.height / 2)
        assertTrue(Color.red(middle) > 240 && Color.green(middle) < 20)

        install("com.instagram.android")
        install("com.other.app", sendActivity = true)
        share.findViewById<View>(R.id.btnInta).performClick()
        val instagram = started()!!
        assertEquals("com.instagram.android", instagram.`package`)
        assertEquals(Intent.ACTION_SEND, instagram.action)
        assertEquals("content", sharedUri(instagram).scheme)
        assertEquals("com.caltefen.fitpix.provider", sharedUri(instagram).authority)
        assertTrue(instagram.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        share.findViewById<View>(R.id.btnMore).performClick()
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(sharedUri(instagram), sharedUri(send))

        // Without the Facebook app its store page opens.
        share.findViewById<View>(R.id.btnFace).performClick()
        assertEquals("market://details?id=com.facebook.katana", started()!!.dataString)
    }

    /** Removes the watermark through the paywall: its screen runs, and its result comes back here. */
    private fun throughThePaywall(share: SaveAndShareActivity, button: Int) {
        share.findViewById<View>(R.id.removeWatermarkBtn).performClick()
        val intent = started()!!
        assertEquals("watermark", intent.getStringExtra("FROM"))
        val paywall = Launch.start(intent, PaywallActivity::class.java)
        waitFor("the paywall's offer") { paywall.findViewById<View>(button) != null }
        paywall.findViewById<View>(button).performClick()
        waitFor("the paywall closes") { paywall.isFinishing }
        shadowOf(share).receiveResult(intent, shadowOf(paywall).resultCode, shadowOf(paywall).resultIntent)
    }

    @Test
    fun removeWatermarkThroughThePaywallWithoutPurchaseOffersTheRewardedAd() {
        val share = saveAndShare()
        throughThePaywall(share, R.id.close_button)
        waitFor("the rewarded ad prompt") { dialog(share, "AdDialogFragment") != null }
        // After its countdown the ad runs and its reward removes the watermark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitFor("the watermark removed") { share.findViewById<View>(R.id.removeWatermarkBtn).visibility == View.GONE }
    }

    @Test
    fun removeWatermarkWithAPurchaseSharesTheUnmarkedPhoto() {
        val share = saveAndShare()
        BillingClient.testPurchases.add(Purchase(
            "{\"productId\":\"fp_lifetime\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"autoRenewing\":false}", ""))
        throughThePaywall(share, R.id.lifetime_card)
        val remove = share.findViewById<View>(R.id.removeWatermarkBtn)
        waitFor("the watermark removed") { remove.visibility == View.GONE }
        assertNull(dialog(share, "AdDialogFragment"))

        install("com.other.app", sendActivity = true)
        share.findViewById<View>(R.id.btnMore).performClick()
        val send = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = app.contentResolver.openInputStream(sharedUri(send)).use { BitmapFactory.decodeStream(it) }
        val red = shared.getPixel(24, 176)
        assertTrue("no watermark in the lower left corner", Color.red(red) > 200 && Color.green(red) < 60)
    }

    @After
    fun unpaid() {
        // The billing stand-in's purchases outlive a test.
        BillingClient.testPurchases.clear()
        (app as PhotoApp).getBillingClientLifecycle().queryPurchases()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun removeWatermarkDuringAPromoShowsTheOfferAndItsCancelTheRewardedAd() {
        val share = saveAndShare()
        app.getSharedPreferences(app.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
            .putString("purchase_offer_core_users_view", System.currentTimeMillis().toString()).commit()
        share.findViewById<View>(R.id.removeWatermarkBtn).performClick()
        waitFor("the promo offer") { dialog(share, "PromoOfferDialog") != null }
        dialog(share, "PromoOfferDialog")!!.requireDialog().findViewById<View>(R.id.cancel).performClick()
        waitFor("the rewarded ad prompt") { dialog(share, "AdDialogFragment") != null }
        // With no rewarded ad loaded, the app wall stands in for it.
        AdManager.obtainInstance().rewardedAd = null
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitFor("the app wall") { dialog(share, "OurAppDialog") != null }
    }

    @Test
    fun backGoesHomeAndTheSecondExitAsksForARating() {
        val share = saveAndShare()
        share.onBackPressed()
        val home = started()!!
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(share.isFinishing)

        val again = Launch.run(share.intent)
        again.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val rating = dialog(again as SaveAndShareActivity, "RatingDialogFragment")
        assertNotNull(rating)
        rating!!.requireView().findViewById<View>(R.id.maybeLater).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("rate_count", 0))
    }

    private fun dialog(activity: SaveAndShareActivity, tag: String): DialogFragment? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }
}
