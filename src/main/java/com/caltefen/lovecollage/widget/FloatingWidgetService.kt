/*
 * Runs as a foreground service that posts a notification showing the newest non-screenshot photo
 * from the media store under a frame overlay chosen at random. A normal start queries MediaStore,
 * builds a 512×512 image, attaches it to a custom RemoteViews notification and calls
 * startForeground, then writes a counter reset and a timestamp to SharedPrefs. Tapping the
 * notification restarts this service with the stop extra; that call opens MainActivity with the
 * chosen photo path and stops the service. The path passes between the two calls through
 * photoPaths on the service instance, so it is present only if the same instance handles both
 * calls.
 */
package com.caltefen.lovecollage.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import android.widget.RemoteViews
import java.io.IOException

import androidx.core.app.NotificationCompat
import androidx.exifinterface.media.ExifInterface

import app.promo.SharedPrefs
import app.support.DensityUtil
import app.support.isNotScreenshot

import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics

class FloatingWidgetService : Service() {

    private val stopAction = "stop"
    /**
     * Set only by loadLastPhoto; it is null until that runs and empty if no photo was decoded.
     */
    private var photoPaths: MutableList<String>? = null
    /**
     * Lazy, so the Firebase instance is created only when the first event is logged.
     */
    private val analytics: Lazy<FirebaseAnalytics> = lazy { FirebaseAnalytics.getInstance(this) }
    private var currentFrame: Frame? = null

    private val analyticsInternal get() = analytics.value

    /**
     * A null cursor gives null, which ends the caller's loop because the loop continues only on
     * true.
     */
    private fun moveCursor(cursor: Cursor?, index: Int): Boolean? {
        if (cursor == null) return null
        // Index 0 uses moveToFirst, so the moveToNext in the earlier debug log cannot make the
        // scan skip the newest row.
        return if (index == 0) cursor.moveToFirst() else cursor.moveToNext()
    }

    // Returns the newest non-screenshot photo, or an empty bitmap if none is found among the first entries
    private fun loadLastPhoto(): Bitmap {
        // A new ARGB_8888 bitmap starts fully transparent, so this 50×50 fallback becomes an empty
        // area behind the frame once it is scaled.
        var bitmap: Bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
        photoPaths = mutableListOf()
        Log.d("ddddd", "Last taken photo")
        val projections = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE
        )
        val selectionArgs = arrayOf<String>()
        // Sorted by newest date taken first, so the first row that passes the checks below is the
        // latest photo.
        val cursor: Cursor? =
            getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projections,
                null,
                selectionArgs,
                "${MediaStore.Images.Media.DATE_TAKEN} DESC"
            )

        Log.d("ddddd", "cursor: ${cursor?.moveToNext()}")
        var count = 0
        while (moveCursor(cursor, count) == true) {
            // Column 1 is DATA in the projection above, which holds the file path.
            val path = cursor?.getString(1)
            path?.let {
                if (path.isNotScreenshot()) {
                    Log.d("ddddd", "Last taken photo path: ${path}")
                    try {
                        // The EXIF orientation is read before decoding so that it can be passed,
                        // along with the downsampled image, to DensityUtil.rotateBitmap.
                        val orientation = ExifInterface(path)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                        // An inSampleSize of 4 decodes a quarter of the width and height, which is
                        // one sixteenth of the pixels.
                        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                        var image = BitmapFactory.decodeFile(path, options)
                        // A null decode result moves on to the next row rather than ending the
                        // scan.
                        if (image != null) {
                            image = DensityUtil.rotateBitmap(image, orientation)
                            photoPaths?.add(path)
                            cursor?.close()
                            return image
                        }
                    } catch (e: IOException) {
                        Log.d("ddddd", "Cannot read photo: ${path}")
                    }
                }
            }
            // The scan gives up after 101 rows: count reaches 101 after row index 100, and then
            // the fallback bitmap is returned.
            count++
            if (count > 100) {
                cursor?.close()
                return bitmap
            }
        }
        cursor?.close()
        return bitmap
    }

    /**
     * Equality and hashing use both the resource id and the name; the hash is 31 × resId +
     * name.hashCode().
     */
    class Frame(private val resId: Int, private val name: String) {
        fun getResId(): Int = resId

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Frame) return false
            if (resId != other.resId) return false
            if (name != other.name) return false

            return true
        }

        override fun hashCode(): Int {
            var result = resId
            result = 31 * result + name.hashCode()
            return result
        }

        override fun toString(): String {
            return "Frame(id=$resId, name=$name)"
        }
    }

    /**
     * Must run before the notification is posted, because on Android 8 and later a notification's
     * channel id, here FitPix, has to exist already.
     */
    private fun createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel("FitPix", "FitPix Channel", NotificationManager.IMPORTANCE_DEFAULT)
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("ddddd", "onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("dddd", "onStartCommand")
        // A null intent counts as a normal start, not a stop.
        val stop = intent?.getBooleanExtra(stopAction, false) ?: false

        if (stop == true) {
            Log.d("dddd", "have to stop")
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings
            // an existing MainActivity forward by clearing the activities above it.
            val intent = Intent(getApplicationContext(), MainActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            intent.putExtra("open_editor", "openEditor")
            // Passes null when this instance never loaded a photo, and an empty array when no
            // photo was decoded.
            intent.putExtra("key_bitmap_path", photoPaths?.toTypedArray())
            getApplicationContext().startActivity(intent)

            logEvent("notif_sugg_click")

            stopSelf()
            return START_NOT_STICKY
        }

        Log.d("dddd", "onStartCommand 2")
        logEvent("notif_sugg")



        val frames = mutableListOf<Frame>(
            Frame(R.drawable.framelove_special, "framelove_special"),
            Frame(R.drawable.framelove_special_1, "framelove_special_1"),
            Frame(R.drawable.framelove_special_2, "framelove_special_2"),
            Frame(R.drawable.framelove_special_3, "framelove_special_3"),
            Frame(R.drawable.framelove_special_4, "framelove_special_4"),
            Frame(R.drawable.framelove_special_5, "framelove_special_5"),
        )

        // Shuffling and then taking the first item picks one of the six frames at random; the list
        // is never empty, so currentFrame is always set before it is read below.
        frames.shuffle()

        frames.firstOrNull()?.let{
                                  currentFrame = it
        }


        // The photo is stretched to a fixed 512×512 square whatever its aspect ratio, and the
        // frame is scaled to the same size so that, drawn from the origin, it covers the photo
        // exactly.
        val bmp = Bitmap.createScaledBitmap(loadLastPhoto(), 512, 512, true)
        val canvas = Canvas(bmp)

        canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), currentFrame!!.getResId()), 512, 512, true), 0f, 0f,null)


        createNotificationChannel2()

        val pauseIntent = Intent(this, FloatingWidgetService::class.java)
        pauseIntent.putExtra(stopAction, true)
        // The stop extra is fixed when the intent is created and FLAG_IMMUTABLE keeps it, so a tap
        // always restarts this service on its stop path.
        val pi = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE)

        val remoteViews =
            RemoteViews(getPackageName(), R.layout.notif_layout)
        remoteViews.setImageViewBitmap(R.id.image, bmp)
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher)
        remoteViews.setTextViewText(R.id.title, getString(R.string.sugg))

         val notification: Notification = NotificationCompat.Builder(this, "FitPix")
            .setContentTitle(getString(R.string.sugg))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setContent(remoteViews)
            .setLargeIcon(bmp)
            .build()
        // The same id, 1, is used on every start, so a later start replaces the earlier
        // notification.
        startForeground(1, notification)

        SharedPrefs.putInt2("floating_widget_count", 0)
        SharedPrefs.putLong2("floating_widget_last_time", System.currentTimeMillis())

        // NOT_STICKY means that if the system kills the service, it is not restarted until a new
        // start request arrives.
        return START_NOT_STICKY
    }

    /**
     * Echoes the name and bundle to logcat, then sends the event to Firebase Analytics; the bundle
     * defaults to null for events that have no parameters.
     */
    fun logEvent(evenName: String, bundle: Bundle? = null) {
        Log.d("analytics", evenName)
        Log.d("analytics", "$bundle")
        analyticsInternal.logEvent(evenName, bundle)
    }
}
