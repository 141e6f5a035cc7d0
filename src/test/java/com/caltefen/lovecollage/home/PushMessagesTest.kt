package com.caltefen.lovecollage.home

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import app.resources2.BannerPopupFragment
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.fcm.FCMMMessageReceiver
import com.caltefen.lovecollage.main.activity.MainActivity
import com.google.firebase.messaging.RemoteMessage
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Push messages as FCM hands them to the app's messaging service, and the token it registers. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = DevServer.stop()

    private fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Puts a picture where the server stand-in serves it, under https://content.example/[path]. */
    private fun serve(path: String) {
        val file = File("target/server", path).apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
    }

    /** Hands [data] to the messaging service on a thread of its own, as FCM does, and returns the notification. */
    private fun push(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(FCMMMessageReceiver::class.java).create().get()
        val message = RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })
        val thread = Thread { service.onMessageReceived(message) }.apply { start() }
        waitFor(20) { !thread.isAlive }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.single()
    }

    // Without Play services on the device (as under Robolectric) the home screen fetches no token,
    // so the token comes from FCM's renewal.
    @Test
    fun aRenewedTokenIsRegisteredWithTheServerAndKept() {
        Launch.process()
        val server = DevServer.start(File("target/server").toPath())

        Robolectric.buildService(FCMMMessageReceiver::class.java).create().get().onNewToken("token-2")
        val saved = context.getSharedPreferences("gcmsp", Context.MODE_PRIVATE)
        val url = "https://app.example/reg_gcm?regId=token-2&ver=1&bundle=com.caltefen.fitpix"
        waitFor { saved.getString("gcmtoken", "") == "token-2" && server.requests().any { it.url == url } }

        assertTrue(server.requests().any { it.url == url })
        assertEquals("token-2", saved.getString("gcmtoken", ""))
    }

    @Test
    fun aResourcePushShowsItsPictureAndOpensTheBannerPopupWhoseDownloadTheFramesToolLists() {
        Launch.process()
        Launch.startedBefore()
        serve("push/pic.png")
        serve("push/promo.png")
        for (name in listOf("7.jpg", "7_mask.jpg", "7_m.png")) serve("frames/$name")

        val notification = push("product" to "New frames", "frames" to "[[\"7\"]]", "domain" to "content.example",
            "pic" to "https://content.example/push/pic.png", "promo" to "https://content.example/push/promo.png")
        assertEquals("New frames", notification.tickerText)
        assertNotNull(notification.getLargeIcon())
        assertTrue(File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "adimg.jpg").exists())

        val home = Launch.start(shadowOf(notification.contentIntent).savedIntent, MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        val popup = home.supportFragmentManager.findFragmentByTag("NoticeDialogFragment") as BannerPopupFragment
        val action = popup.requireView().findViewById<Button>(R.id.bannerBtn)
        action.performClick()
        waitFor { action.tag == 3 }

        assertEquals(3, action.tag)
        assertTrue(File(context.getExternalFilesDir(null), "frames/7_mask.jpg").exists())
        assertEquals(1, app.resources3.ResourceManager.getInstance().loadFrames().count)
        action.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(popup.isRemoving || !popup.isAdded)
    }

    @Test
    fun aBannerPopupDownloadThatTheServerLacksIsNotReportedAsDone() {
        Launch.process()
        Launch.startedBefore()
        serve("push/pic.png")
        serve("push/promo.png")
        val notification = push("product" to "New frames", "frames" to "[[\"gone\"]]", "domain" to "content.example",
            "pic" to "https://content.example/push/pic.png", "promo" to "https://content.example/push/promo.png")
        val home = Launch.start(shadowOf(notification.contentIntent).savedIntent, MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        val popup = home.supportFragmentManager.findFragmentByTag("NoticeDialogFragment") as BannerPopupFragment
        val action = popup.requireView().findViewById<Button>(R.id.bannerBtn)
        action.performClick()
        val server = DevServer.start(File("target/server").toPath())
        waitFor { server.requests().any { it.url == "http://content.example/frames/gone.jpg" } }
        waitFor(2) { action.tag == 3 }

        assertEquals(2, action.tag)
    }

    @Test
    fun aPushWhosePromoPictureTheServerLacksStillShowsItsNotification() {
        Launch.process()
        serve("push/pic.png")

        val notification = push("product" to "New frames", "pic" to "https://content.example/push/pic.png",
            "promo" to "https://content.example/push/gone.png")
        assertEquals("New frames", notification.tickerText)
    }

    @Test
    fun aPromoSalePushOpensTheLifetimeOffer() {
        Launch.process()
        Launch.startedBefore()

        val notification = push("promosale" to "yes")
        val home = Launch.start(shadowOf(notification.contentIntent).savedIntent, MainActivity::class.java)
        ShadowLooper.idleMainLooper()

        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(home.supportFragmentManager.findFragmentByTag("PromoOfferDialogLT"))
    }
}
