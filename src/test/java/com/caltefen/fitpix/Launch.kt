package com.caltefen.fitpix

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import app.resources2.ResourceManager as DownloadManager
import app.resources3.DatabaseManager as FrameDatabase
import app.resources3.ResourceManager as FrameManager
import com.caltefen.billinglib.BillingClientLifecycle
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the app for a test the way its host does: the manifest's providers, the server stand-in,
 * the launcher activity, and then each activity that the app starts, in turn, as the system would.
 */
object Launch {
    /**
     * The process start: the manifest's content providers, a media decoder (3 s videos), the servers.
     * What an earlier test in this JVM left in static state goes first (see [leftovers]).
     */
    @JvmStatic
    fun process(): Application {
        val app = RuntimeEnvironment.getApplication()
        leftovers(app)
        val providers = app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: emptyArray()
        for (provider in providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java))
                .create(provider)
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        devserver.DevServer.start(Files.createDirectories(File("target/server").toPath()))
        return app
    }

    /**
     * A new process has none of this: the server of an earlier test (with its own folder), FileProvider's
     * cached roots of the earlier app's folders, the frame resource managers (holding the earlier app's
     * context and database), and the billing singleton of the earlier app, whose LiveData the earlier
     * test's screens still observe. A new billing singleton follows the process lifecycle, as PhotoApp
     * has it, and asks the store (which a test may have set up) when it connects.
     */
    private fun leftovers(app: Application) {
        devserver.DevServer.stop()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>)
            .clear()
        for (type in listOf(DownloadManager::class.java, FrameManager::class.java, FrameDatabase::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        val process = ProcessLifecycleOwner.get().lifecycle
        val billing = BillingClientLifecycle::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (billing.get(null) as BillingClientLifecycle?)?.let { process.removeObserver(it) }
        billing.set(null, null)
        process.addObserver(BillingClientLifecycle.getInstance(app))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The app's own preferences file, where the start-up state lives. */
    @JvmStatic
    fun prefs(): android.content.SharedPreferences {
        val app = RuntimeEnvironment.getApplication()
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE)
    }

    /** Marks the app as started before, so that the launcher goes to the home screen. */
    @JvmStatic
    fun startedBefore() {
        prefs().edit().putBoolean("first_launch", false).putBoolean("first_start", false)
            .putLong("time_launch", System.currentTimeMillis()).commit()
    }

    /** The launcher's intent, as the home screen sends it. */
    @JvmStatic
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    /**
     * Starts the activity of [intent] and then each activity that the app starts, until one of type
     * [until] is running (or, when [until] is null, until nothing new starts for [seconds] seconds).
     */
    @JvmStatic
    @JvmOverloads
    fun <A : Activity> start(intent: Intent, until: Class<A>? = null, seconds: Long = 20): A {
        var current = run(intent)
        var quiet = 0L
        for (tick in 0 until seconds * 10) {
            if (until != null && until.isInstance(current)) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next?.component != null) {
                current = run(next)
                quiet = 0
            } else if (until == null && ++quiet >= 30) {
                break
            }
        }
        if (until != null && !until.isInstance(current)) {
            throw AssertionError("reached ${current.javaClass.name}, not ${until.name}")
        }
        @Suppress("UNCHECKED_CAST")
        return current as A
    }

    /** A later start from the launcher, up to the home screen. */
    @JvmStatic
    fun home(): MainActivity {
        process()
        startedBefore()
        return start(launcherIntent(), MainActivity::class.java)
    }

    /** Hands [photo] to the home screen as a file in a VIEW intent, as another app does, and follows it into the editor. */
    @JvmStatic
    fun editor(photo: Bitmap): EditImageActivity {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "photo.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, MainActivity::class.java),
            EditImageActivity::class.java)
    }

    /** Starts the activity that [intent] names, as the system does (create, start, resume). */
    @JvmStatic
    fun run(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, intent).create()
        // An activity that finishes in onCreate goes no further.
        return if (controller.get().isFinishing) controller.destroy().get()
        else controller.start().postCreate(null).resume().visible().get()
    }
}
