package com.caltefen.lovecollage.home

import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.SystemForegroundService
import com.caltefen.lovecollage.downloadManager.DownloadWorker
import download.DownloadState
import download.DownloadStateHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadWorkerTest {
    private fun runFor(status: Int): ListenableWorker.Result {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(
            DownloadManager.Request(Uri.parse("https://models.example/nn/mosaic")).setTitle("mosaic")
        )
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status)
        DownloadStateHolder.set(DownloadState(id, true, manager))
        return buildWorker<DownloadWorker>(context).startWork().get()
    }

    // Robolectric's download cursor answers sizes only through getLong, so the worker's progress
    // step cannot run here; its result still comes from the download's state.
    @Test
    fun succeedsOnceTheDownloadCompletesAndRetriesOtherwise() {
        assertEquals(ListenableWorker.Result.success(), runFor(DownloadManager.STATUS_SUCCESSFUL))
        assertEquals(ListenableWorker.Result.retry(), runFor(DownloadManager.STATUS_FAILED))
    }

    @Test(timeout = 20_000)
    fun retriesWhenTheUserRemovedTheDownload() {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(DownloadManager.Request(Uri.parse("https://models.example/nn/mosaic")))
        manager.remove(id)
        DownloadStateHolder.set(DownloadState(id, true, manager))
        assertEquals(ListenableWorker.Result.retry(), buildWorker<DownloadWorker>(context).startWork().get())
    }

    /** A finished download of 50 of 100 bytes, its sizes read through getInt as the system's cursor allows. */
    @Implements(DownloadManager::class)
    class HalfDownloaded : ShadowDownloadManager() {
        @Implementation
        override fun query(query: DownloadManager.Query?): Cursor = MatrixCursor(arrayOf(
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_TITLE
        )).apply { addRow(arrayOf(DownloadManager.STATUS_SUCCESSFUL, 50, 100, "mosaic")) }
    }

    @Test
    @Config(shadows = [HalfDownloaded::class])
    fun workManagerShowsTheProgressInAForegroundNotification() {
        val context: Context = RuntimeEnvironment.getApplication()
        startManifestProviders()
        DownloadStateHolder.set(DownloadState(1, true, context.getSystemService(DownloadManager::class.java)))
        val work = OneTimeWorkRequest.from(DownloadWorker::class.java)
        WorkManager.getInstance(context).enqueue(work).result.get()
        // as WorkManager's scheduler does in the app's own process (Robolectric names no process for the app)
        WorkManagerImpl.getInstance(context).startWork(work.id.toString())
        var state = WorkInfo.State.ENQUEUED
        for (tick in 0 until 100) {
            state = WorkManager.getInstance(context).getWorkInfoById(work.id).get().state
            if (state.isFinished) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        val shown = generateSequence { shadowOf(context as Application).nextStartedService }
            .first { it.component?.className == SystemForegroundService::class.java.name }
        val notification = shown.getParcelableExtra<Notification>("KEY_NOTIFICATION")!!
        assertEquals(50, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, context.packageManager.getServiceInfo(shown.component!!, 0).foregroundServiceType)
    }
}
