/*
 * Runs as a WorkManager job that, when enough new non-screenshot photos have appeared in the
 * MediaStore since the last suggestion, posts an ongoing high-priority notification showing the
 * newest photo under a randomly chosen frame. doWork first asks shouldShowWidget, which counts
 * recent photos against stored limits. On a yes it calls loadLastTakenPhoto, which decodes the
 * newest usable photo and records its path in imagePaths for the notification's tap intent. The
 * fp_lifetime flag suppresses the notification but not the timestamp update, a no from
 * shouldShowWidget hands off to AdLoader instead, and every run below Android 8.0 ends in failure.
 */
package com.caltefen.lovecollage.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.exifinterface.media.ExifInterface
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics

import ads.AdLoader
import app.promo.SharedPrefs
import app.support.DensityUtil
import app.support.isNotScreenshot
import androidx.work.ExistingWorkPolicy

import java.io.IOException
import java.util.Date
import java.util.Random

class FloatingWidgetWorker(
    val context: Context,
    private val params: WorkerParameters
) : Worker(context, params) {
    /**
     * Filled only by loadLastTakenPhoto, which resets it to an empty list and adds at most one
     * path; doWork reads it afterwards for the tap intent's extra, so the photo must be loaded
     * before that intent is built.
     */
    private var imagePaths: MutableList<String>? = null
    /**
     * Created on first use, so a run that never logs an event never obtains the Firebase instance.
     */
    private val analytics by lazy {
        FirebaseAnalytics.getInstance((context))
    }
    override fun doWork(): Result {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This code runs on Android 8.0 and higher (API level 26+)
            val cause = buildString {
                append("Media content has changed:\n")
                // takeIf turns an empty authority list into null so the message falls back to "(No
                // content)".
                val authorities = params.triggeredContentAuthorities.takeIf { it.isNotEmpty() }

                if (authorities != null) {
                    append("Authorities: ${authorities.joinToString(", ")}\n")
                    append(params.triggeredContentUris.joinToString("\n"))
                } else {
                    append("(No content)")
                }
            }

            Log.d("ddddd", cause)

            // A false result skips the notification and leaves the stored timestamp untouched.
            if (shouldShowWidget()) {
                val access = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                val fpliftime = access.getBoolean("fp_lifetime", false)
                // When fp_lifetime is true in the app-name preferences, no notification is built,
                // yet the timestamp below is still refreshed and the run still succeeds.
                if (!fpliftime) {
                    val lv = intArrayOf(
                        R.drawable.framelove_special_1,
                        R.drawable.framelove_special_2,
                        R.drawable.framelove_special_3,
                        R.drawable.framelove_special_4,
                        R.drawable.framelove_special_5)
                    // Shuffling and taking index 0 picks one of the five frames at random on each
                    // run.
                    lv.shuffle()
                    val r = lv[0]
                    // One value in 0 until 10,000,000 serves as both the PendingIntent request
                    // code and the notification id, so successive runs normally add separate
                    // notifications with distinct PendingIntents instead of replacing the earlier
                    // one.
                    val intent_id = Random().nextInt(10000000)

                    // When no usable photo is found this is the blank 50x50 placeholder, which is
                    // then scaled to 512x512 like any photo.
                    val lastTakenPhoto =
                        loadLastTakenPhoto()

                    // Photo and frame are both forced to 512x512 regardless of aspect ratio, so
                    // drawing the frame at 0,0 covers the whole image pixel for pixel.
                    val b = Bitmap.createScaledBitmap(lastTakenPhoto, 512, 512, true)

                    val canvas = Canvas(b)
                    val bmFrame = BitmapFactory.decodeResource(context.resources, r)
                    val frame = Bitmap.createScaledBitmap(bmFrame, 512, 512, true)
                    canvas.drawBitmap(frame, 0f, 0f, null)

                    val resultIntent = Intent(applicationContext, MainActivity::class.java)
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    resultIntent.putExtra("open_editor", "openEditor")
                    // Holds the single chosen path, or is empty when no photo decoded; it is sent
                    // as a String array.
                    resultIntent.putExtra("key_bitmap_path", imagePaths?.toTypedArray())
                    // FLAG_IMMUTABLE keeps the extras fixed once the notification is posted.
                    val resultPendingIntent = PendingIntent.getActivity(context,
                        intent_id,
                        resultIntent,
                        PendingIntent.FLAG_IMMUTABLE)

                    // The same framed bitmap fills the custom layout and is also set as the large
                    // icon below.
                    val views = RemoteViews(context.packageName, R.layout.notif_layout)
                    views.setImageViewBitmap(R.id.image, b)
                    views.setImageViewResource(R.id.icon, R.mipmap.ic_launcher)
                    views.setTextViewText(R.id.title, context.getString(R.string.sugg))

                    val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                    // The channel id here must match the one created below, and on Android 8.0+
                    // that channel's importance, not setPriority, decides how the notification is
                    // shown.
                    val notification = NotificationCompat.Builder(context, "FitPixApp")
                        .setContentTitle(context.getString(R.string.sugg))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(resultPendingIntent)
                        .setContent(views)
                        .setLargeIcon(b)
                        .setOngoing(true)
                        .setSound(alarmSound)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setWhen(System.currentTimeMillis()).build()

                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Re-creating an existing channel id leaves its settings unchanged, and
                        // the channel must exist before notify or Android 8.0+ drops the
                        // notification.
                        notificationManager.createNotificationChannel(NotificationChannel("FitPixApp",
                            "Fit Pix",
                            NotificationManager.IMPORTANCE_HIGH))
                    }
                    notificationManager.notify(intent_id /* ID of notification */, notification)
                    logEvent("notif_sugg")
                }
                // Stores the current time under the key that shouldShowWidget reads as
                // showedLastTime, so only photos taken after this moment count toward the next
                // suggestion.
                SharedPrefs.putLong2("floating_widget_last_time", System.currentTimeMillis())
                return Result.success()
            } else {
                Log.d("ddddd", "checkLastTakenPhoto")
                AdLoader.loadAds(applicationContext, ExistingWorkPolicy.REPLACE, true)
            }
        }
        // Reached below Android 8.0, or after the ad branch when shouldShowWidget says no.
        return Result.failure()
    }

    /**
     * Returns the newest photo, among at most 101 rows sorted by DATE_TAKEN descending, whose DATA
     * path passes isNotScreenshot, decoded at a quarter of its width and height and rotated by its
     * EXIF orientation; falls back to a blank 50x50 bitmap when the cursor is null, no row
     * qualifies, or the chosen file fails to decode.
     */
    private fun loadLastTakenPhoto(): Bitmap {
        var bm: Bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
        imagePaths = mutableListOf()
        Log.d("ddddd", "Last taken photo")
        val projection = arrayOf(MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE)
        val selection: String? = null
        val selectionArgs = arrayOf<String>()
        val sortOrder = "${MediaStore.Images.Media.DATE_TAKEN} DESC"

        val cursor = applicationContext.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder)
        // This log advances the cursor, but moveCursor(cursor, 0) rewinds with moveToFirst, so the
        // loop still starts at the newest row.
        Log.d("ddddd", "cursor: " + cursor?.moveToNext().toString())
        var cnt = 0
        // moveCursor returns null for a null cursor, and comparing with true ends the loop in that
        // case.
        while (moveCursor(cursor, cnt) == true) {
            // Index 1 is DATA in the projection above, the file path.
            val path = cursor?.getString(1)
            val screenshotPhoto = path?.isNotScreenshot() ?: false
            // The first row that passes ends the search even if its file cannot be decoded; rows
            // with a null path or failing the check only advance cnt.
            if (path != null && screenshotPhoto) {
                Log.d("ddddd", "Last taken photo path: $path")

                val exifInterface = try { ExifInterface(path) } catch (e: IOException) { null }
                // ORIENTATION_UNDEFINED (0) is returned when the tag is absent or the file cannot be read.
                val orientation = exifInterface?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                    ?: ExifInterface.ORIENTATION_UNDEFINED

                val options = BitmapFactory.Options()
                // Decodes every fourth pixel in each dimension: a 4000x3000 photo becomes
                // 1000x750, about one sixteenth of the memory.
                options.inSampleSize = 4

                val h = BitmapFactory.decodeFile(path, options)
                if (h != null) {
                    bm = DensityUtil.rotateBitmap(h, orientation)
                    imagePaths?.add(path)
                }
                break
            }
            // cnt reaches 101 after the 101st row, so at most 101 rows are examined.
            cnt++
            if (cnt > 100) break
        }
        cursor?.close()
        return bm
    }

    /**
     * Answers false at once when a delay in minutes is set and has not yet passed since the last
     * show. Otherwise it walks photos newest first, skipping those with no bucket name or one
     * containing "screenshot" in any case, and counts photos taken after the last show and not in
     * the future; reaching floating_count_taken_photo (default 3) answers true, while the first
     * non-skipped photo outside that window answers false. Example with last show T: photos at
     * T+3, T+2, T+1 give true on the third row; T+2, T+1, T-5 give false on the third row.
     */
    private fun shouldShowWidget(): Boolean {
        val projection = arrayOf(MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val cursor = applicationContext.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            MediaStore.Images.Media.DATE_TAKEN + " DESC")
        var displayName: String?
        val indexDateName = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
        val bucketColumn = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

        val showedLastTime = SharedPrefs.getLong("floating_widget_last_time")
        val widgetDelay = SharedPrefs.getInt("floating_widget_delay", 0)
        val delaySettingsTaken = SharedPrefs.getInt("floating_count_taken_photo", 3)

        Log.d("ddddd", "showedLastTime: $showedLastTime")
        // This log moves the cursor, and moveCursor(cursor, 0) rewinds it before the loop.
        Log.d("ddddd", "cursor.moveToNext(): ${cursor?.moveToNext()}")
        Log.d("ddddd", "widget delay: $widgetDelay min")
        val timeSienceShow = System.currentTimeMillis() - showedLastTime
        // Minutes to milliseconds in Int arithmetic: 30 gives 1,800,000.
        val delaySettings = widgetDelay * 60 * 1000

        Log.d("ddddd", "time_sience_show: $timeSienceShow ms")
        Log.d("ddddd", "delay_settings  : $delaySettings ms")

        var counter = 0

        // A delay of 0 turns the time gate off entirely.
        if (widgetDelay == 0 || System.currentTimeMillis() - showedLastTime > delaySettings) {
            var cnt = 0
            while (moveCursor(cursor, cnt) == true) {
                displayName = cursor?.getString(bucketColumn!!)
                Log.d("ddddd", "display name: $displayName")
                // Photos without a bucket name and screenshots are skipped
                if (displayName == null || displayName.contains("screenshot", true)) {
                    cnt++
                    continue
                }

                // Non-null here because a null cursor ends the loop inside moveCursor.
                val dateTaken: Long = cursor!!.getLong(indexDateName!!)
                val date = Date(dateTaken)

                Log.d("ddddd", "dateTaken.time: ${date.time}")

                // Strictly after the last show, so a photo stamped exactly at showedLastTime is
                // not counted.
                if (date.time > showedLastTime && date.time <= System.currentTimeMillis()) {
                    Log.d("ddddd", "counter: $counter")
                    counter++
                    if (counter >= delaySettingsTaken) {
                        cursor.close()
                        return true
                    } else {
                        cnt++
                        continue
                    }
                } else {
                    Log.d("ddddd", "return false")
                    cursor.close()
                    return false
                }
            }
        }
        cursor?.close()
        // Reached when the time gate is closed, the cursor is null, or the rows run out before the
        // count is met.
        return false
    }

    /**
     * Moves to the first row when cnt is 0 and steps forward otherwise; both callers start at 0,
     * which also undoes the moveToNext in their log lines. A null cursor gives null.
     */
    private fun moveCursor(cursor: Cursor?, cnt: Int) : Boolean?{
        return if (cnt == 0) {
            cursor?.moveToFirst()
        } else {
            cursor?.moveToNext()
        }
    }

    /**
     * Writes the event name and bundle to Logcat, then sends them to Firebase Analytics; bundle
     * may be null.
     */
    fun logEvent(evenName: String, bundle: Bundle? = null) {
        Log.d("analytics", evenName)
        Log.d("analytics", bundle.toString())
        analytics.logEvent(evenName, bundle)
    }
}
