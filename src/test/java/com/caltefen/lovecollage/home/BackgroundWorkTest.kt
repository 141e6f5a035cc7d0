package com.caltefen.lovecollage.home

import ads.AdLoader
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.promo.SharedPrefs
import app.support.SendLogScheduler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.caltefen.lovecollage.util.SendLogWorker
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startManifestProviders()

    @After
    fun tearDown() = BillingClient.testPurchases.clear()

    @Test
    fun widgetWorkWaitsForNewPhotosUntilNeverIsChosen() {
        SharedPrefs.putBoolean("floating_widget_is_active", true)

        val request = AdLoader.createWorkRequest(context, force = true)!!

        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("FloatingWidget").get().single()
        assertEquals(request.id, work.id)
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.tags.contains("FloatingWidget"))
        assertEquals("com.caltefen.lovecollage.widget.FloatingWidgetWorker", request.workSpec.workerClassName)
        assertTrue(request.workSpec.constraints.hasContentUriTriggers())

        SharedPrefs.putInt2("floating_widget_delay", -999)
        assertNull(AdLoader.createWorkRequest(context, force = true))
    }

    @Test
    fun logUploadIsScheduledOnceAndReportsAnAcknowledgedTrial() {
        SendLogScheduler.scheduleSendLog(context)
        SendLogScheduler.scheduleSendLog(context)
        val queued = WorkManager.getInstance(context).getWorkInfosByTag("tagSendLog").get()
        assertEquals(1, queued.size)

        BillingClient.testPurchases.add(
            Purchase("{\"productId\":\"sub\",\"autoRenewing\":true,\"acknowledged\":true}", "")
        )
        ShadowLooper.idleMainLooper()
        val result = buildWorker<SendLogWorker>(context).doWork()
        ShadowLooper.idleMainLooper()

        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg == "Logging event: free_trial" })
    }
}
