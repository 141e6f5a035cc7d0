package com.caltefen.lovecollage.home

import ads.AdLoader
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import app.promo.SharedPrefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.MainActivity
import com.caltefen.lovecollage.main.activity.SplashActivity
import com.caltefen.lovecollage.util.SendLogWorker
import com.caltefen.lovecollage.widget.FloatingWidgetService
import com.caltefen.lovecollage.widget.FloatingWidgetWorker
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.Executors

/** The floating widget's work and service, and the log upload, as the app schedules and the system runs them. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications get() =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @After
    fun tearDown() {
        BillingClient.testPurchases.clear()
        DevServer.stop()
    }

    @Test
    fun theHomeScreenSchedulesTheWidgetWorkAndForASubscriberTheLogUpload() {
        BillingClient.testPurchases.add(
            Purchase("{\"productId\":\"sub\",\"autoRenewing\":true,\"acknowledged\":true}", "")
        )
        Launch.process()
        val work = WorkManager.getInstance(context)
        val uploads = work.getWorkInfosByTag("tagSendLog").get().size   // WorkManager outlives one test in this JVM
        ShadowLooper.idleMainLooper()
        Launch.startedBefore()
        Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        ShadowLooper.idleMainLooper()

        val widget = work.getWorkInfosForUniqueWork("FloatingWidget").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, widget.state)
        val specs = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao()
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> { specs.getWorkSpec(widget.id.toString()) }.get()
        assertEquals(FloatingWidgetWorker::class.java.name, spec.workerClassName)
        assertTrue(spec.constraints.hasContentUriTriggers())
        val upload = work.getWorkInfosByTag("tagSendLog").get()
        assertEquals(uploads + 1, upload.size)
        assertEquals(WorkInfo.State.ENQUEUED, upload.last().state)

        // the upload, once run, reports the acknowledged trial
        assertEquals(ListenableWorker.Result.success(), buildWorker<SendLogWorker>(context).doWork())
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg == "Logging event: free_trial" })

        SharedPrefs.putInt2("floating_widget_delay", -999)   // "never" in the suggestion settings
        assertNull(AdLoader.createWorkRequest(context, force = true))
    }

    @Test
    fun newPhotosGiveASuggestionOnceAsManyAsTheSettingsAskForAreTaken() {
        Launch.process()
        CameraPhotos.register()
        val now = System.currentTimeMillis()
        SharedPrefs.putLong2("floating_widget_last_time", now - 60_000)
        SharedPrefs.putInt2("floating_count_taken_photo", 2)   // "every 2 photos" in the suggestion settings

        CameraPhotos.take(context, "DCIM/Camera", "first.jpg", now - 2_000)
        assertEquals(ListenableWorker.Result.failure(), buildWorker<FloatingWidgetWorker>(context).doWork())
        assertTrue(notifications.isEmpty())

        val second = CameraPhotos.take(context, "DCIM/Camera", "second.jpg", now - 1_000)
        assertEquals(ListenableWorker.Result.success(), buildWorker<FloatingWidgetWorker>(context).doWork())
        val open = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("openEditor", open.getStringExtra("open_editor"))
        assertArrayEquals(arrayOf(second), open.getStringArrayExtra("key_bitmap_path"))
    }

    @Test
    fun theWidgetShowsTheNewestPhotoAndItsTapOpensItInTheEditor() {
        Launch.process()
        Launch.startedBefore()
        CameraPhotos.register()
        val now = System.currentTimeMillis()
        CameraPhotos.take(context, "DCIM/Camera", "older.jpg", now - 2_000)
        val newest = CameraPhotos.take(context, "DCIM/Camera", "newest.jpg", now - 1_000)
        CameraPhotos.take(context, "DCIM/Screenshots", "screen.jpg", now)

        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().startCommand(0, 1)
        val widget = shadowOf(service.get()).lastForegroundNotification
        // Android 14 keeps a foreground service only of a type that the manifest declares for it
        val declared = context.packageManager.getServiceInfo(ComponentName(context, FloatingWidgetService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, declared.foregroundServiceType)
        assertEquals(context.getString(R.string.sugg), widget.extras.getString(Notification.EXTRA_TITLE))
        service.withIntent(shadowOf(widget.contentIntent).savedIntent).startCommand(0, 2)

        val open = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertArrayEquals(arrayOf(newest), open.getStringArrayExtra("key_bitmap_path"))
        Launch.run(open)
        // coming to the front also starts the app-open ad's splash
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        val editor = started.single { it.component?.className != SplashActivity::class.java.name }
        assertEquals(EditImageActivity::class.java.name, editor.component!!.className)
        assertEquals(newest, editor.getStringExtra("SELECTED_PHOTOS"))
    }

    @Test
    fun aNewestPhotoThatCannotBeReadGivesWayToTheOneBefore() {
        Launch.process()
        CameraPhotos.register()
        val now = System.currentTimeMillis()
        val older = CameraPhotos.take(context, "DCIM/Camera", "older.jpg", now - 2_000)
        File(CameraPhotos.take(context, "DCIM/Camera", "gone.jpg", now - 1_000)).delete()

        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().startCommand(0, 1)
        service.withIntent(shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent).startCommand(0, 2)
        val open = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertArrayEquals(arrayOf(older), open.getStringArrayExtra("key_bitmap_path"))
    }
}
