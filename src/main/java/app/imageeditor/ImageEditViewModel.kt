package app.imageeditor

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.ads2.AdManager
import app.edit.FrameSourceProvider
import app.frame.FrameCatalog
import app.resources3.ResourceManager
import app.support.DensityUtil
import app.support.MultipartUploader
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import nativead.AdController
import com.caltefen.lovecollage.view.DrawingLayer
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.fitpix.R
import events.AnalyticsEvent
import events.EditResult
import events.UnlockFeatureEvent
import ui.filter.BitmapScaler
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * State shared by the photo editor and its tool dialogs: the photo, the dialogs' inputs and
 * results, premium and unlock state, ad settings and model downloads.
 */
class ImageEditViewModel(application: Application) : AndroidViewModel(application) {
    var isPremium = false
    /** Title and icon of the feature the next rewarded unlock is for. */
    var currentFilter: String? = null
    var downloadProgress = 0
    /** The photo handed to a tool dialog when it opens. */
    var stickerBitmap: Bitmap? = null
    /** The photo being saved or sent. */
    var sourceBitmap: Bitmap? = null
    var previewBitmap: Bitmap? = null

    /** The loaded photo. */
    val filteredBitmapData = MutableLiveData<Bitmap>()
    /** Previews of the photo under each filter, for the filter list. */
    val filterThumbnailsData = MutableLiveData<List<Bitmap>>()
    /** A bitmap to show on the image surface only. */
    val bitmapData = MutableLiveData<Bitmap>()
    /** A tool dialog's result that replaces the photo. */
    val stickerBitmapData = MutableLiveData<Bitmap>()
    val previewBitmapData = MutableLiveData<Bitmap>()
    val editResult = MutableLiveData<EditResult>()
    val analyticsEvent = MutableLiveData<AnalyticsEvent>()
    val unlockRequest = MutableLiveData<UnlockFeatureEvent>()
    /** true once a locked feature is unlocked, so the open dialog applies its edit. */
    val successData = MutableLiveData<Boolean>()
    val rewardCancelledData = MutableLiveData<Boolean>()
    /** true when ads are to be hidden (premium bought). */
    val bannerLoadedData = MutableLiveData<Boolean>()
    /** Name of a model a dialog asks the editor to download. */
    val bannerIdData = MutableLiveData<String>()
    /** Whether long work (loading the photo) is running. */
    val downloadFinishedData = MutableLiveData<Boolean>()
    val downloadProgressData = MutableLiveData<Int>()
    val downloadingStateData = MutableLiveData<Boolean>()
    val downloadCompleteData = MutableLiveData<Boolean>()
    /** Analytics event name of a finished download. */
    val filenameData = MutableLiveData<String>()
    /** The name of a locked feature to offer unlocking, as a message from a tool. */
    val messageData = MutableLiveData<String>()
    /** File name and byte size of a finished download, for ModelFileUtil.isDownloadValid. */
    val downloadResultData = MutableLiveData<Pair<String, String>>()
    val stickerStatusData = MutableLiveData<Pair<Boolean, String>>()
    val loadingStateData = MutableLiveData<Boolean>()
    val sessionReadyData = MutableLiveData<Boolean>()

    private val executor = Executors.newSingleThreadExecutor()
    @Volatile
    private var cancelled = false

    /** Banner variant from remote config: "0" a standard banner, otherwise a native ad. */
    var advancedNative: String? = null
    private var saveRewarded = false
    private var sendPhotoEnabled = false
    private var autoFrame = false
    private var frameProvider: FrameSourceProvider? = null

    /** Whether saving needs a rewarded ad first (remote config "save_rewarded"). */
    fun setSaveRewarded(rewarded: Boolean) {
        saveRewarded = rewarded
    }

    /** Whether sendPhoto uploads the edited photo (remote config "SEND_PHOTO"). */
    fun setSendPhoto(enabled: Boolean) {
        sendPhotoEnabled = enabled
    }

    /** Magic's auto-frame choice, set before it asks for the people model; only kept here. */
    fun setAutoFrame(on: Boolean) {
        autoFrame = on
    }

    fun loadBannerAd(activity: Activity, adId: String) {
        AdManager.obtainInstance().loadAdaptiveBanner(activity, AdController(activity), adId)
    }

    /** The frame catalogue built by loadFrames, or null before it or when it could not be built. */
    fun getFrameProvider(): FrameSourceProvider? = frameProvider

    /**
     * Builds the frame catalogue (fixed frames and those downloaded into the resource database), then
     * posts loadingStateData so the frames toolbar opens.
     */
    fun loadFrames(context: Context, remoteConfig: FirebaseRemoteConfig?) {
        ResourceManager.initialize(context.applicationContext)
        executor.execute {
            frameProvider = try {
                FrameCatalog(context.applicationContext, arrayOf(""))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            loadingStateData.postValue(frameProvider != null)
        }
    }

    /**
     * When sending is on, uploads the photo to the app's site with where it was sent from (tag) and
     * the edits and error log of the session; a failure is only logged.
     */
    fun sendPhoto(context: Context, bitmap: Bitmap, tag: String, edits: List<String>, errors: List<String>) {
        if (!sendPhotoEnabled || bitmap.isRecycled) return
        val app = context.applicationContext
        val editList = edits.joinToString(",")
        val errorList = errors.joinToString(",")
        executor.execute {
            try {
                val file = File(app.cacheDir, "send_photo.jpg")
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                val uploader = MultipartUploader(URL(app.getString(R.string.main_site) + "/send_photo"))
                uploader.addFormField("tag", tag)
                uploader.addFormField("edits", editList)
                uploader.addFormField("errors", errorList)
                uploader.addFile("photo", file, file.name, "image/jpeg")
                uploader.finish(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)

    /** "0" shows banner ads in the editor, any other value native ads. */
    fun getBannerVariant(context: Context): String = prefs(context).getString("banner_variant", "0") ?: "0"

    fun getAdBannerId(context: Context): String = context.getString(R.string.editor_banner_ad_unit)

    fun isReady(): Boolean = sessionReadyData.value == true

    fun getIsCancelled(): Boolean = cancelled

    fun cancelDownload() {
        cancelled = true
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Loads the photo at path upright, at most 2048 px (1024 px when not high quality) on its
     * longer side, and posts it to filteredBitmapData.
     */
    fun loadImage(resolver: ContentResolver, path: String?, highQuality: Boolean) {
        if (path == null) return
        downloadFinishedData.postValue(true)
        executor.execute {
            try {
                val uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))
                val maxSide = if (highQuality) 2048 else 1024
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                var sample = 1
                while (maxOf(bounds.outWidth, bounds.outHeight) > maxSide.toLong() * sample) sample *= 2
                val decoded = resolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
                val orientation = resolver.openInputStream(uri)?.use { readOrientation(it) } ?: 1
                val bitmap = DensityUtil.rotateBitmap(decoded, orientation)
                if (bitmap != null) {
                    sourceBitmap = bitmap
                    filteredBitmapData.postValue(bitmap)
                    sessionReadyData.postValue(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                downloadFinishedData.postValue(false)
            }
        }
    }

    /** Makes a small preview of the photo under each default filter, posted to filterThumbnailsData. */
    fun loadFilters(bitmap: Bitmap?) {
        if (bitmap == null) return
        executor.execute {
            val side = 200f / maxOf(bitmap.width, bitmap.height)
            val thumbnail = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * side).toInt()), maxOf(1, (bitmap.height * side).toInt()), true)
            filterThumbnailsData.postValue(BitmapScaler.splitBitmap(thumbnail))
        }
    }

    /**
     * Bakes the view's filter, strokes and stickers into the photo, posted to stickerBitmapData;
     * the filter then leaves the view, so it is not applied to the new photo again.
     */
    fun saveFilterAsBitmap(view: PhotoEditorView) {
        view.saveAsBitmap { bitmap ->
            if (bitmap != null) {
                view.setFilterEffect("")
                stickerBitmapData.value = bitmap
            }
        }
    }

    /** Bakes the stickers into the photo and ends sticker mode (stickerStatusData false, "sticker"). */
    fun applyStickers(layer: DrawingLayer) {
        layer.saveBitmap { bitmap ->
            if (bitmap != null) stickerBitmapData.value = bitmap
            stickerStatusData.value = Pair(false, "sticker")
        }
    }

    private fun readOrientation(input: InputStream): Int =
        ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    /**
     * Downloads url into the app's external Downloads folder under the URL's last path segment,
     * posting progress in percent. On success it posts the file name and size (as text) to
     * downloadResultData and true to downloadCompleteData; a failed or cancelled download leaves
     * no file.
     */
    fun downloadFromUrl(context: Context, url: String) {
        cancelled = false
        val name = url.substringAfterLast('/')
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        downloadingStateData.postValue(true)
        executor.execute {
            val file = File(dir, name)
            var ok = false
            try {
                dir?.mkdirs()
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP " + connection.responseCode)
                    val total = connection.contentLengthLong
                    connection.inputStream.use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var done = 0L
                            var lastPercent = -1
                            while (!cancelled) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    downloadProgressData.postValue(percent)
                                }
                            }
                        }
                    }
                    ok = !cancelled && (total < 0 || file.length() == total)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (ok) {
                downloadResultData.postValue(Pair(name, file.length().toString()))
                filenameData.postValue("download_model_$name")
                downloadCompleteData.postValue(true)
            } else {
                file.delete()
            }
            downloadingStateData.postValue(false)
        }
    }

    override fun onCleared() {
        cancelled = true
        executor.shutdown()
    }
}
