package com.caltefen.lovecollage.home

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import app.offers.LifetimeOfferDialog
import app.offers.PromoOfferDialog
import app.promo.SharedPrefs
import app.resources2.BannerPopupFragment
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.picker.PhotoPickerActivity
import com.caltefen.lovecollage.fcm.FCMMMessageReceiver
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.MainActivity
import com.caltefen.lovecollage.main.activity.PuzzleViewActivity
import com.google.firebase.messaging.RemoteMessage
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rating.RateDialogFragment
import java.io.ByteArrayInputStream
import java.io.File

/** The home screen's jobs, each reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @After
    fun tearDown() = DevServer.stop()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun collageCardPicksUpTo16PhotosAndEditCardOne() {
        val home = home()
        val collage = home.click(R.id.collage)!!
        assertEquals(PhotoPickerActivity::class.java.name, collage.component!!.className)
        assertEquals(16, collage.getIntExtra("MAX_COUNT", 0))
        val edit = home.click(R.id.editFunction)!!
        assertEquals(PhotoPickerActivity::class.java.name, edit.component!!.className)
        assertEquals(1, edit.getIntExtra("MAX_COUNT", 0))
    }

    @Test
    fun premiumCardOpensThePaywallAndTheOfferCardDuringAPromoTheOffer() {
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.unlimited).visibility)
        val paywall = home.click(R.id.unlimited)!!
        assertEquals(PaywallActivity::class.java.name, paywall.component!!.className)

        SharedPrefs.putString("purchase_offer_core_users_view", System.currentTimeMillis().toString())
        val later = Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        started()
        assertEquals(View.VISIBLE, later.findViewById<View>(R.id.ltoUnlimited).visibility)
        assertNull(later.click(R.id.ltoUnlimited))
        assertTrue(later.supportFragmentManager.findFragmentByTag("PromoOfferDialog") is PromoOfferDialog)
    }

    @Test
    fun appCardsOpenTheirStorePages() {
        val home = home()
        val pages = listOf(R.id.fitpixVideo, R.id.slideshow, R.id.vault).map { home.click(it)!! }
        for (page in pages) {
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals("com.android.vending", page.`package`)
        }
        assertEquals(listOf("video", "slideshow", "mediavault").map {
            "https://play.google.com/store/apps/details?id=com.caltefen.fitpix.$it"
        }, pages.map { it.dataString })
    }

    /** A photo that another app shares: a content Uri of that app's provider, readable as a stream. */
    private fun sharedPhoto(name: String): Uri {
        val uri = Uri.parse("content://com.example.gallery/photos/$name")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(name.toByteArray()) }
        return uri
    }

    /** An intent from another app, routed by the manifest's intent filters. */
    private fun incoming(intent: Intent): Intent? {
        Launch.process()
        Launch.startedBefore()
        val target = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        Launch.run(intent.setClassName(target.packageName, target.name))
        return started()
    }

    @Test
    fun viewedEditedOrSharedPhotoOpensTheEditorAndManySharedPhotosACollageOf16() {
        val viewed = incoming(Intent(Intent.ACTION_VIEW).setDataAndType(sharedPhoto("viewed"), "image/jpeg"))!!
        assertEquals(EditImageActivity::class.java.name, viewed.component!!.className)
        assertEquals("viewed", File(viewed.getStringExtra("SELECTED_PHOTOS")!!).readText())
        val edited = incoming(Intent(Intent.ACTION_EDIT).setDataAndType(sharedPhoto("edited"), "image/jpeg"))!!
        assertEquals("edited", File(edited.getStringExtra("SELECTED_PHOTOS")!!).readText())

        // the system hands a shared stream on as the intent's clip data
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").apply { clipData = ClipData.newRawUri("", sharedPhoto("sent")) }
        val sent = incoming(send)!!
        assertEquals(EditImageActivity::class.java.name, sent.component!!.className)

        val photos = (1..20).map { sharedPhoto("p$it") }
        val many = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").apply {
            clipData = ClipData.newRawUri("", photos[0]).also { clip -> photos.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        }
        val collage = incoming(many)!!
        assertEquals(PuzzleViewActivity::class.java.name, collage.component!!.className)
        val paths = collage.getStringArrayListExtra("KEY_DATA_RESULT")!!
        assertEquals((1..16).map { "p$it" }, paths.map { File(it).readText() })
    }

    @Test
    fun promoPushOpensTheLifetimeOfferWhoseTimerShowsItAgainOnTheNextStart() {
        Launch.process()
        Launch.startedBefore()
        val receiver = Robolectric.buildService(FCMMMessageReceiver::class.java).create().get()
        receiver.onMessageReceived(RemoteMessage(Bundle().apply { putString("promosale", "yes") }))
        val nm = app.getSystemService(NotificationManager::class.java)
        val tap = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent

        val home = Launch.start(tap, MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        assertTrue(home.supportFragmentManager.findFragmentByTag("PromoOfferDialogLT") is LifetimeOfferDialog)
        assertTrue(Launch.prefs().getLong("lt_st_time", -1) > System.currentTimeMillis())

        val later = Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        assertTrue(later.supportFragmentManager.findFragmentByTag("PromoOfferDialogLT") is LifetimeOfferDialog)
    }

    @Test
    fun resourcePushOpensTheBannerPopup() {
        Launch.process()
        Launch.startedBefore()
        // what a resource push leaves: its picture, and the extras on its notification's intent
        val picture = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "adimg.jpg")
        picture.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val tap = Intent(app, MainActivity::class.java).putExtra("notifid", 7)
            .putExtra("frames", "[[\"7\"]]").putExtra("size", 15).putExtra("domain", "content.example")
            .putExtra("pushTitle", "New frames")
        val home = Launch.start(tap, MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        assertTrue(home.supportFragmentManager.findFragmentByTag("NoticeDialogFragment") is BannerPopupFragment)
    }

    /** The system refuses a permission that the manifest does not declare, without asking the user. */
    @Test
    fun theFirstSessionAsksForNotificationsWhichTheManifestDeclaresBesideTheNetwork() {
        val asked = shadowOf(home()).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked)
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toList().containsAll(asked + Manifest.permission.INTERNET))
    }

    @Test
    fun ratingIsAskedOnTheSecondCountedSessionAnHourAfterTheFirst() {
        val first = home()
        assertNull(first.supportFragmentManager.findFragmentByTag("RatingDialogFragment"))
        val again = Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        assertNull(again.supportFragmentManager.findFragmentByTag("RatingDialogFragment"))

        val hourAgo = Launch.prefs().getLong("show_time", 0) - 3601
        Launch.prefs().edit().putLong("show_time", hourAgo).commit()
        val later = Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        assertNotNull(later.supportFragmentManager.findFragmentByTag("RatingDialogFragment") as RateDialogFragment)
        assertEquals(2, Launch.prefs().getInt("rate_count_main", 0))
    }
}
