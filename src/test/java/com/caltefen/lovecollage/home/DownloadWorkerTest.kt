package com.caltefen.lovecollage.home

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import androidx.work.ListenableWorker
import com.caltefen.lovecollage.downloadManager.DownloadWorker
import download.DownloadState
import download.DownloadStateHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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
}
