package com.caltefen.lovecollage.main.activity

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import com.android.billingclient.api.BillingClient
import com.caltefen.lovecollage.PhotoApp
import devserver.DevServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What a test that started the app leaves to the next one in this JVM: the store holding no purchase
 * (the billing singleton asks it again), no server (the next one starts its own, with its own folder),
 * no FileProvider paths of this test's app folders (FileProvider keeps them in a static cache), and
 * no work that its home screen queued (WorkManager's instance, once made, serves every later test).
 */
object AfterStart {
    @JvmStatic
    fun clear() {
        BillingClient.testPurchases.clear()
        val billing = (RuntimeEnvironment.getApplication() as PhotoApp).billingClientLifecycle
        if (billing.billingClient != null) {
            billing.queryPurchases()
            shadowOf(Looper.getMainLooper()).idle()
        }
        DevServer.stop()
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as HashMap<*, *>).clear()
        val work = runCatching { WorkManager.getInstance(RuntimeEnvironment.getApplication()) }.getOrNull() ?: return
        work.cancelAllWork().result.get()
        work.pruneWork().result.get()
    }
}
