/*
 * Lets the user choose photos from an embedded picker fragment, the system gallery or the camera,
 * then sends the result to a single-image editor, a collage screen, or back to the caller. Intent
 * extras read in onCreate set maxCount and the mode flags, and every later callback branches on
 * them. With maxCount above 1, each pick goes through addItem, which feeds the shared
 * selectedItems list, the preview strip and the counter until the done button hands the list to
 * the collage screen or the editor. With maxCount of 1, a pick is routed at once. Every route
 * turns URIs into file paths through resolveFilePath.
 */
package com.caltefen.lovecollage.editor.featuresfoto.picker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.ads2.AdManager
import nativead.AdController
import com.bumptech.glide.Glide
import capture.CaptureManager
import capture.PermissionHelper
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.picker.fragment.ImagePagerFragment
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.PuzzleViewActivity
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import floatingwidget.MainActivity2
import gallery.PickerFragment
import streams.IoStreams
import com.caltefen.fitpix.R.id as ViewIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.PhotoItem
import app.support.DensityUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.UUID

class PhotoPickerActivity : MainActivity2() {

    /**
     * Looked up by the tag "tag" in onCreate, so a fragment the FragmentManager restored after
     * recreation is reused instead of being added twice.
     */
    private var pickerFragment: PickerFragment? = null
    /**
     * Only read by onBackPressed; while it is null or hidden, back goes to the default handling.
     */
    private var imagePagerFragment: ImagePagerFragment? = null

    /**
     * Counter compared against maxCount by addItem; it rises when a thumbnail is added and falls
     * when its delete button is tapped, in step with selectedItems.
     */
    private var selectedCount: Int = 0
    /**
     * Taken from the ORIGINAL_PHOTOS extra and passed as-is to PickerFragment.newInstance.
     */
    private var originalPhotos: ArrayList<String>? = null

    /**
     * Replaced by the MAX_COUNT extra in onCreate; 1 means single-pick mode, where a chosen photo
     * is routed at once, and anything larger turns on the multi-select bar.
     */
    private var maxCount = 16

    /**
     * Threshold for the done button: at least this many paths open the collage screen, fewer but
     * not zero open the editor with the first item.
     */
    private var minPhotos = 2

    /**
     * Set from the MAIN_ACTIVITY extra; when true, a single photo is loaded into the
     * PuzzleViewActivity instance rather than opening a new editor.
     */
    private var fromMainActivity = false
    /**
     * Set from the EDIT_ACTIVITY extra; when true, a single pick from the fragment is returned to
     * the caller as a "path" result.
     */
    private var fromEditActivity = false
    /**
     * Set from the BG_SELECT extra; changes the title and makes camera and gallery results return
     * a "path" result.
     */
    private var fromBgSelect = false

    /**
     * Lazy so the same CaptureManager that built the capture intent is the one whose
     * currentPhotoPath is read in onActivityResult.
     */
    private val captureManager by lazy { CaptureManager(this) }
    private val selectedItems by lazy { ArrayList<PhotoItem>() }

    /**
     * Adds one photo to the multi-select state, unless selectedCount has reached maxCount, in
     * which case it only shows a limit toast. For example, with maxCount 3 and three photos
     * chosen, a fourth call shows the toast with 3 and changes nothing. Otherwise it stores the
     * item, refreshes the counter and done button, inflates a thumbnail with a delete button into
     * the selected container, fades it in and scrolls the strip to the end.
     */
    private fun addItem(item: PhotoItem){
        if (selectedCount >= maxCount) {
            Toast.makeText(
                this@PhotoPickerActivity,
                getString(R.string.limit_images, maxCount), Toast.LENGTH_SHORT
            ).show()
            return
        }
        selectedItems.add(item)
        updateCounter()

        val v = View.inflate(this, R.layout.piclist_item_selected, null)

        val imgSelected = v.findViewById<ImageView>(R.id.imageItem)
        val btnDelete = v.findViewById<ImageView>(R.id.btnDelete)

        imgSelected.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(this as Activity).load(item.uri).placeholder(R.drawable.piclist_icon_default).into(imgSelected)

        selectedCount++
        btnDelete.setOnClickListener {
            selectedCount--
            findViewById<LinearLayout>(ViewIds.selectedContainer).removeView(v)
            selectedItems.remove(item)
            updateCounter()
        }

        findViewById<LinearLayout>(ViewIds.selectedContainer).addView(v)
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in))
        scrollPreviewToEnd()
    }

    /**
     * Ads load only when the "fp_lifetime" flag in the preferences file named after app_name is
     * false. The banner load runs in a main-dispatcher coroutine tied to the lifecycle, and the
     * native ad is requested 100 ms later. The premium banner view is shown at once, without
     * waiting for either load.
     */
    private fun checkIsPremium() {
        val isPremium = getSharedPreferences(getString(R.string.app_name), 0).getBoolean("fp_lifetime", false)
        if (!isPremium) {
            lifecycleScope.launch(Dispatchers.Main) {
                val adController = AdController(this@PhotoPickerActivity)

                AdManager.getInstance()?.apply {
                    val id = getString(R.string.admob_banner)
                    loadAdaptiveBanner(this@PhotoPickerActivity, adController, id)
                }

                Handler().postDelayed({
                    AdManager.getInstance()?.loadNativeIfNeeded(this@PhotoPickerActivity)
                }, 100)
            }
            findViewById<View>(ViewIds.premiumBanner).visibility = View.VISIBLE
        }
    }

    /**
     * In multi-select mode, shows the selection bar and hides the camera button; single mode
     * leaves both as the layout defines them.
     */
    private fun showMultiSelectBar() {
        if (maxCount > 1) findViewById<LinearLayout>(ViewIds.multiSelectBar).visibility = View.VISIBLE
        if (maxCount > 1) findViewById<FloatingActionButton>(ViewIds.cameraButton).visibility = View.GONE
    }

    /**
     * Switches the done button between its active and grey backgrounds and turns clicks on or off;
     * onCreate starts it off and updateCounter turns it on once any item is selected.
     */
    private fun updateDoneButton(enabled: Boolean) {
        if (enabled) {
            findViewById<TextView>(ViewIds.doneButton).setBackgroundResource(R.drawable.piclist_selector_btn_done)
            findViewById<TextView>(ViewIds.doneButton).isClickable = true
        } else {
            findViewById<TextView>(ViewIds.doneButton).setBackgroundResource(R.drawable.grey_selector_btn_done)
            findViewById<TextView>(ViewIds.doneButton).isClickable = false
        }
    }

    /**
     * Maps every item through resolveFilePath, which may copy content into the cache on the
     * calling thread, so entries can be null and the list has the same size as the input.
     */
    private fun toPathList(list: List<PhotoItem>): List<String?>{
        return list.map { p ->
            resolveFilePath(p.uri)
        }
    }

    /**
     * Reads all mode extras before building the UI, because showMultiSelectBar, the title, the
     * fragment arguments and every listener depend on maxCount and the flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.__picker_activity_photo_picker)

        val showCamera = intent.getBooleanExtra(SHOW_CAMERA, true)
        val showGif = intent.getBooleanExtra(SHOW_GIF, false)
        val previewEnable = intent.getBooleanExtra(PREVIEW_ENABLED, true)

        fromMainActivity = intent.getBooleanExtra(MAIN_ACTIVITY, false)
        fromEditActivity = intent.getBooleanExtra(EDIT_ACTIVITY, false)
        fromBgSelect = intent.getBooleanExtra(BG_SELECT, false)
        val column = intent.getIntExtra(KEY_COLUMN, DEFAULT_COLUMN_NUMBER)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val t = ContextCompat.getDrawable(this, R.drawable.ic_back)
        toolbar.setNavigationIcon(t)
        setSupportActionBar(toolbar)
        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        ab.elevation = 25f

        maxCount = intent.getIntExtra(
            MAX_COUNT,
            16
        )

        showMultiSelectBar()
        // Background selection takes precedence over the single- and multi-photo titles.
        title = getString(
            if(fromBgSelect) R.string.choose_background else if (maxCount == 1) R.string.select_photo
            else R.string.select_photo_2_9
        )

        originalPhotos = intent.getStringArrayListExtra(ORIGINAL_PHOTOS)

        pickerFragment = supportFragmentManager.findFragmentByTag(
            "tag"
        ) as PickerFragment?
        if (pickerFragment == null) {
            pickerFragment = PickerFragment.newInstance(
                showCamera,
                showGif,
                previewEnable,
                column,
                maxCount,
                originalPhotos
            )
            // commitNow attaches the new fragment synchronously, so it is in place before the
            // listener below is registered.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, pickerFragment!!, "tag")
                .commitNow()
        }
        // Multi mode collects the item. Single mode either returns the file path to an editing
        // caller or opens the editor.
        pickerFragment?.setOnPhotoSelectedListener { item ->
            if (maxCount > 1) {
                logEvent("collage_gal_select")
                addItem(item)
            }
            else {
                if (fromEditActivity) {
                    Log.d("dddd", "openEditor true")
                    val returnIntent = Intent()
                    returnIntent.putExtra("path", resolveFilePath(item.uri))
                    setResult(RESULT_OK, returnIntent)
                    this.finish()
                } else {
                    Log.d("dddd", "openEditor false")
                    openEditor(item)
                }
            }
        }

        findViewById<FloatingActionButton>(ViewIds.galleryButton)?.setIcon(R.drawable.ic_gallery)
        findViewById<FloatingActionButton>(ViewIds.cameraButton)?.setIcon(R.drawable.ic_camera_black)


        findViewById<FloatingActionButton>(ViewIds.cameraButton)?.setOnClickListener {
            // Without camera permission the click does nothing; onRequestPermissionsResult starts
            // the camera once REQUEST_CAMERA_PERMISSION is granted.
            if (!PermissionHelper.hasCameraPermission(this)) return@setOnClickListener
            launchCamera()
            logEvent("gallery_take_photo")
        }
        // In multi mode both floating buttons get larger bottom margins, 220 dp and 290 dp, set
        // directly on their existing layout params.
        if (maxCount > 1) {
            val camBtn = findViewById<FloatingActionButton>(ViewIds.cameraButton)?.layoutParams as ViewGroup.MarginLayoutParams
            val galBtn = findViewById<FloatingActionButton>(ViewIds.galleryButton)?.layoutParams as ViewGroup.MarginLayoutParams
            galBtn.bottomMargin = DensityUtil.dpToPx(this, 220)
            camBtn.bottomMargin = DensityUtil.dpToPx(this, 290)
        }
        // Opens the system picker for images and allows multiple selection only in multi mode; the
        // result arrives in onActivityResult under REQUEST_GALLERY_IMAGE.
        findViewById<FloatingActionButton>(ViewIds.galleryButton)?.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            if (maxCount > 1) {
                logEvent("collage_gal_sys")
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            startActivityForResult(intent, REQUEST_GALLERY_IMAGE)
        }
        // Resolves every selected item to a path, then picks the target by count. With minPhotos
        // 2, three items open the collage screen, and one item opens the editor with that item.
        findViewById<TextView>(ViewIds.doneButton).setOnClickListener {
            logEvent("collage_gal_create")

            showLoading(this, true)

            val list = toPathList(selectedItems)

            if (list.size >= minPhotos) {
                logEvent("collage_gal_next_collage")

                showLoading(this, false)
                openPuzzleView(list)
            }
            else if (selectedItems.isNotEmpty()) {
                logEvent("collage_gal_next_editor")

                showLoading(this, false)
                openEditor(selectedItems.first())
            }
        }
        checkIsPremium()
        updateDoneButton(false)
    }

    /**
     * A failure to build or start the capture intent is absorbed: an IOException is printed and
     * any other exception is logged to Crashlytics.
     */
    private fun launchCamera() {
        try {
            startActivityForResult(
                captureManager.createCaptureIntent(),
                REQUEST_CAMERA
            )
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("camera error")
        }
    }

    /**
     * When not started from the main screen, opens EditImageActivity with the file path, and this
     * activity finishes unless the "keep_gallery" preference is "1". When started from the main
     * screen, the path is loaded into the running PuzzleViewActivity and this activity always
     * finishes.
     */
    private fun openEditor(item: PhotoItem) {
        val keepGallery = getSharedPreferences(getString(R.string.app_name), 0).getString("keep_gallery", "0")

        Log.d("dddd", "openEditor image id=" + item.id)

        // Ids reserved for the built-in model photos
        if (item.id == 1999999999L) logEvent("gallery_model1")
        if (item.id == 1999999998L) logEvent("gallery_model2")
        if (item.id == 1999999997L) logEvent("gallery_model3")

        if (!fromMainActivity) {
            val intent = Intent(
                applicationContext,
                EditImageActivity::class.java
            )
            intent.putExtra(
                SELECTED_PHOTOS,
                resolveFilePath(item.uri)
            )
            startActivity(intent)
            if (keepGallery != "1") finish()
        }
        else {
            val p = resolveFilePath(item.uri)
            if (p != null) PuzzleViewActivity.getInstance2()?.loadPhotoFromPath(p)
            this.finish()
        }
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of the URI and returns that path
     * when the column exists and holds a value. Otherwise the URI's content is copied into a new
     * cache file with a random UUID name, and that file's absolute path is returned. For example,
     * a provider URI without DATA becomes cacheDir/<uuid>. The cursor is closed in finally on both
     * paths.
     */
    private fun resolveFilePath(uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            cursor = contentResolver
                .query(
                    uri, projection,
                    null, null, null
                )
            val columnIndex = cursor?.getColumnIndex(MediaStore.Images.Media.DATA)
            cursor?.moveToFirst()
            var path = if ((columnIndex ?: -1) >= 0) cursor?.getString(columnIndex!!) else null
            if (path == null) {
                // No file path in the media store: copy the content into the cache
                val inputStream: InputStream = contentResolver.openInputStream(uri)!!
                val file = File(cacheDir, UUID.randomUUID().toString())
                inputStream.use {
                    val fileOutputStream = FileOutputStream(file)
                    fileOutputStream.use {
                        IoStreams.copy(inputStream, fileOutputStream)
                    }
                }
                path = file.absolutePath
                logEvent("gallery_fix_uri")
            }

            return path
        } finally {
            cursor?.close()
        }
    }

    /**
     * The Handler is created on the UI thread, and the worker thread only posts back to it. The
     * scroll therefore runs in a later UI message, after addItem has added the new thumbnail.
     */
    private fun scrollPreviewToEnd() {
        val handler = Handler()
        val t = Thread { runScrollOnThread(handler, this) }
        t.start()
    }

    private fun runScrollOnThread(h: Handler, act: PhotoPickerActivity) {
        h.post { scrollToEndOnUi(act) }
    }

    private fun scrollToEndOnUi(act: PhotoPickerActivity) {
        act.findViewById<HorizontalScrollView>(ViewIds.previewScroll).fullScroll(View.FOCUS_RIGHT)
    }

    /**
     * The cast relies on toPathList returning the ArrayList that Kotlin's map builds; the list
     * travels under KEY_DATA_RESULT.
     */
    private fun openPuzzleView(selectedPhotos: List<String?>) {
        val intent = Intent(this@PhotoPickerActivity, PuzzleViewActivity::class.java)
        intent.putStringArrayListExtra(
            KEY_DATA_RESULT,
            selectedPhotos as java.util.ArrayList<String?>
        )
        startActivity(intent)
    }

    /**
     * Counts from selectedItems, not selectedCount, and fills that number into the text_images
     * format string.
     */
    private fun updateCounter() {
        updateDoneButton(selectedItems.size > 0)
        val counter = findViewById<TextView>(ViewIds.counterText)
        val res = resources
        val format = res.getString(R.string.text_images)
        val counterString = String.format(format, selectedItems.size)
        counter.text = counterString
    }

    /**
     * Any result other than RESULT_OK goes to the superclass. The camera branch copies the capture
     * into the cache before routing it. The gallery branch either collects the returned URIs in
     * multi mode or routes the single URI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                logEvent("gallery_take_photo")

                // If parsing, opening or copying fails, the exception is only logged and the raw
                // currentPhotoPath is routed unchanged.
                var filePath = captureManager.currentPhotoPath
                try {
                    val uri = Uri.parse(captureManager.currentPhotoPath)

                    val inputStream: InputStream = contentResolver.openInputStream(uri)!!
                    // Copies the capture into the cache as IMG_<millis>.jpg in 1 KB chunks until
                    // read returns -1.
                    val fileName = "IMG_" + System.currentTimeMillis() + ".jpg"
                    val sd = cacheDir
                    val dest = File(sd, fileName)
                    inputStream.use {
                        val out: OutputStream = FileOutputStream(dest)
                        out.use {
                            val buf = ByteArray(1024)
                            var len = inputStream.read(buf)
                            while (len > -1) {
                                out.write(buf, 0, len)
                                len = inputStream.read(buf)
                            }
                        }
                    }
                    filePath = dest.absolutePath
                    Log.d("dddd", "picker uri open")
                } catch (ex: Exception) {
                    Log.d("dddd", "picker ex=$ex")
                }

                // Routing order matters: a main-screen caller wins over background selection, and
                // only when neither flag is set does the editor open. In that case this activity
                // stays open.
                if (fromMainActivity) {
                    PuzzleViewActivity.getInstance2()?.loadPhotoFromPath(filePath)
                    this.finish()
                    return
                }
                if (fromBgSelect) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("path", filePath)
                    setResult(RESULT_OK, returnIntent)
                    this.finish()
                } else {
                    val intent = Intent(
                        this@PhotoPickerActivity,
                        EditImageActivity::class.java
                    )
                    intent.putExtra(
                        SELECTED_PHOTOS,
                        filePath
                    )
                    startActivity(intent)
                }
            } else if (requestCode == REQUEST_GALLERY_IMAGE) {
                // Multiple selection comes back as clipData, with each entry added through
                // addItem, so maxCount still caps it. The analytics event tells a single returned
                // item apart from two or more.
                if (maxCount > 1 && intent!!.clipData != null){
                    for (i in 0 until intent.clipData!!.itemCount) {
                        val fileUri =
                            intent.clipData?.getItemAt(i)!!.uri
                        // Gallery items get the fixed id 1L, which never matches the model-photo
                        // ids checked in openEditor.
                        addItem(PhotoItem(1L, null, Date(), fileUri))
                    }

                    if (intent.clipData!!.itemCount == 1) logEvent("collage_gal_sys_ret1")
                    else logEvent("collage_gal_sys_ret2p")
                } else if (maxCount > 1) {
                    val fileUri = Uri.parse(intent!!.dataString)
                    addItem(PhotoItem(1L, null, Date(), fileUri))
                } else {
                    val uri = intent?.data
                    if (uri != null) {
                        if (fromMainActivity) {
                            val p = resolveFilePath(uri)
                            if (p != null)
                                PuzzleViewActivity.getInstance2()?.loadPhotoFromPath(p)
                            this.finish()
                        } else {
                            if (fromBgSelect) {
                                val returnIntent = Intent()
                                returnIntent.putExtra("path", resolveFilePath(uri))
                                setResult(RESULT_OK, returnIntent)
                                this.finish()
                            } else {
                                val intent = Intent(
                                    this@PhotoPickerActivity,
                                    EditImageActivity::class.java
                                )
                                intent.putExtra(
                                    SELECTED_PHOTOS,
                                    resolveFilePath(uri)
                                )
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    /**
     * While the image pager fragment is visible, back pops the fragment back stack, if it has
     * entries, instead of leaving the activity.
     */
    override fun onBackPressed() {
        if (imagePagerFragment != null && imagePagerFragment!!.isVisible) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns true without inflating anything, so the toolbar shows no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow calls the superclass back handling directly, so it skips the
        // pager check in onBackPressed.
        if (item.itemId == android.R.id.home) super.onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the camera-permission request is handled here: a grant with a non-empty result starts
     * the camera, anything else shows the denied dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                launchCamera()
            else
                showPermissionDeniedDialog(this)
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The string constants are the intent-extra keys that callers and target activities must use;
     * DEFAULT_MAX_COUNT and MIN_PHOTOS match the field defaults of 16 and 2.
     */
    companion object {
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_CAMERA_PERMISSION = 1
        private const val REQUEST_GALLERY_IMAGE = 12
        const val DEFAULT_MAX_COUNT = 16
        const val MIN_PHOTOS = 2
        const val DEFAULT_COLUMN_NUMBER = 3
        const val MAX_COUNT = "MAX_COUNT"
        private const val SELECTED_PHOTOS = "SELECTED_PHOTOS"
        private const val KEY_DATA_RESULT = "KEY_DATA_RESULT"
        private const val KEY_COLUMN = "column"
        private const val SHOW_CAMERA = "SHOW_CAMERA"
        private const val SHOW_GIF = "SHOW_GIF"
        private const val PREVIEW_ENABLED = "PREVIEW_ENABLED"
        private const val MAIN_ACTIVITY = "MAIN_ACTIVITY"
        private const val EDIT_ACTIVITY = "EDIT_ACTIVITY"
        private const val BG_SELECT = "BG_SELECT"
        private const val ORIGINAL_PHOTOS = "ORIGINAL_PHOTOS"
    }
}
