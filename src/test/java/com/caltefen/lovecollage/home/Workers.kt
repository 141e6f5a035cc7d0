package com.caltefen.lovecollage.home

import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors

/** Builds a worker the way WorkManager does: by its (Context, WorkerParameters) constructor. */
inline fun <reified W : ListenableWorker> buildWorker(context: Context): W {
    val executor = Executors.newSingleThreadExecutor()
    val done = ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
    val foreground = ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, executor,
        WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), done, foreground
    )
    return W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(context, params)
}

/**
 * Creates the manifest's providers as the system does at process start (Robolectric creates them
 * only on demand): WorkManager's startup provider and the process lifecycle.
 */
fun startManifestProviders() {
    org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
    org.robolectric.Robolectric.setupContentProvider(
        androidx.lifecycle.ProcessLifecycleOwnerInitializer::class.java, "com.caltefen.fitpix.lifecycle-process"
    )
}
