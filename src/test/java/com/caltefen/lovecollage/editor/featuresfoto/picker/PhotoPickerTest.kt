package com.caltefen.lovecollage.editor.featuresfoto.picker

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.picker.fragment.ImagePagerFragment
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleView
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.MainActivity
import com.caltefen.lovecollage.main.activity.PuzzleViewActivity
import com.caltefen.lovecollage.main.activity.modeltools.Editor
import com.caltefen.lovecollage.main.activity.modeltools.Editor.shown
import com.caltefen.lovecollage.main.activity.modeltools.Editor.tool
import com.caltefen.lovecollage.view.PhotoEditorView
import gallery.TestMediaStore
import magic.MagicDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The photo picker, opened from the home screen's cards, or by the collage and the editor's Magic tool for a photo back. */
@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var home: MainActivity
    private lateinit var cat: File
    private lateinit var dog: File
    private lateinit var sea: File
    private lateinit var dogUri: Uri

    /** The home screen, over a gallery of three photos (newest first: cat, dog, sea) and a gif. */
    private fun startHome() {
        // Notifications were allowed on an earlier start
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // FileProvider keeps the roots of the first app it served for the whole JVM; each test's app has new dirs
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        home = Launch.home()
        addPhotos()
    }

    private fun addPhotos() {
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        val pictures = File(app.filesDir, "Pictures")
        TestMediaStore.addPhoto(app, File(pictures, "Trip"), "spin.gif", 400, "image/gif", 10, 10, Color.BLACK)
        TestMediaStore.addPhoto(app, File(pictures, "Camera"), "cat.jpg", 300, "image/jpeg", 40, 30, Color.RED)
        dogUri = TestMediaStore.addPhoto(app, File(pictures, "Trip"), "dog.jpg", 200, "image/jpeg", 30, 40, Color.GREEN)
        TestMediaStore.addPhoto(app, File(pictures, "Trip"), "sea.jpg", 100, "image/jpeg", 20, 20, Color.BLUE)
        cat = File(pictures, "Camera/cat.jpg")
        dog = File(pictures, "Trip/dog.jpg")
        sea = File(pictures, "Trip/sea.jpg")
    }

    private fun fromHome(card: Int): PhotoPickerActivity {
        startHome()
        home.findViewById<View>(card).performClick()
        return open(shadowOf(app).nextStartedActivity)
    }

    private fun open(intent: Intent): PhotoPickerActivity {
        val picker = Launch.start(intent, PhotoPickerActivity::class.java)
        idle()
        return picker
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun grid(picker: Activity) = picker.findViewById<GridView>(R.id.photoGrid)

    private fun tap(picker: Activity, cell: Int) = grid(picker).getChildAt(cell).performClick()

    private fun tray(picker: Activity) = picker.findViewById<LinearLayout>(R.id.selectedContainer)

    private fun counter(picker: Activity) = picker.findViewById<TextView>(R.id.counterText).text.toString()

    private fun photos(count: Int) = String.format(app.getString(R.string.text_images), count)

    private fun next(): Intent = shadowOf(app).nextStartedActivity

    /** The camera app writes its shot to the uri that it was given and answers OK. */
    private fun takePhoto(picker: PhotoPickerActivity): ByteArray {
        picker.findViewById<View>(R.id.cameraButton).performClick()
        // The user allows the camera when asked
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().action)
        assertEquals(Manifest.permission.CAMERA, shadowOf(picker).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        picker.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = next()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val shot = cat.readBytes()
        app.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(shot) }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null)
        return shot
    }

    /** The system gallery is asked for images and gives back [returned]. */
    private fun pickInGallery(picker: PhotoPickerActivity, multiple: Boolean, returned: Intent) {
        picker.findViewById<View>(R.id.galleryButton).performClick()
        val gallery = next()
        assertEquals(Intent.ACTION_PICK, gallery.action)
        assertEquals("image/*", gallery.type)
        assertEquals(multiple, gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, returned)
    }

    @Test
    fun editCardPicksOnePhotoForTheEditor() {
        val picker = fromHome(R.id.editFunction)
        assertEquals(app.getString(R.string.select_photo), picker.title)
        assertEquals(View.GONE, picker.findViewById<View>(R.id.multiSelectBar).visibility)

        tap(picker, 1)

        val editor = next()
        assertEquals(EditImageActivity::class.java.name, editor.component!!.className)
        assertEquals(dog.absolutePath, editor.getStringExtra("SELECTED_PHOTOS"))
        assertTrue(picker.isFinishing)
    }

    @Test
    fun collageCardCollectsPhotosInTheTrayUpToItsLimit() {
        val picker = fromHome(R.id.collage)
        assertEquals(app.getString(R.string.select_photo_2_9), picker.title)
        assertEquals(View.GONE, picker.findViewById<View>(R.id.cameraButton).visibility)
        assertFalse(picker.findViewById<View>(R.id.doneButton).isClickable)

        for (cell in 0 until 3) tap(picker, cell)
        assertEquals(3, tray(picker).childCount)
        assertEquals(photos(3), counter(picker))
        assertTrue(picker.findViewById<View>(R.id.doneButton).isClickable)
        tray(picker).getChildAt(1).findViewById<View>(R.id.btnDelete).performClick()
        assertEquals(2, tray(picker).childCount)
        assertEquals(photos(2), counter(picker))

        // Two or more go to the collage, one to the editor
        picker.findViewById<View>(R.id.doneButton).performClick()
        val collage = next()
        assertEquals(PuzzleViewActivity::class.java.name, collage.component!!.className)
        assertEquals(listOf(cat.absolutePath, sea.absolutePath), collage.getStringArrayListExtra("KEY_DATA_RESULT"))
        tray(picker).getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        picker.findViewById<View>(R.id.doneButton).performClick()
        val editor = next()
        assertEquals(EditImageActivity::class.java.name, editor.component!!.className)
        assertEquals(sea.absolutePath, editor.getStringExtra("SELECTED_PHOTOS"))

        // The system gallery's photos join the tray; the home screen's limit of 16 holds
        pickInGallery(picker, true, Intent().apply {
            clipData = ClipData.newRawUri(null, dogUri).apply { addItem(ClipData.Item(dogUri)) }
        })
        assertEquals(photos(3), counter(picker))
        for (i in 3 until 16) tap(picker, 0)
        assertEquals(photos(16), counter(picker))
        tap(picker, 0)
        assertEquals(16, tray(picker).childCount)
        assertEquals(app.getString(R.string.limit_images, 16), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun albumsAndPreviewThenThePickedPhotoReplacesTheCollagePiece() {
        val picker = fromHome(R.id.collage)
        val albumName = picker.findViewById<TextView>(R.id.albumName)
        assertEquals(app.getString(R.string.picker_all_photos), albumName.text.toString())
        assertEquals(3, grid(picker).childCount)

        albumName.performClick()
        val albums = picker.findViewById<ListView>(R.id.albumList)
        idle()
        val trip = (0 until albums.childCount).map { albums.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.name_album).text == "Trip" }
        trip.performClick()
        assertEquals(View.GONE, albums.visibility)
        assertEquals("Trip", albumName.text.toString())
        idle()
        assertEquals(2, grid(picker).childCount)
        tap(picker, 0)
        tap(picker, 1)
        picker.findViewById<View>(R.id.doneButton).performClick()

        // The collage of the Trip album asks the picker for another photo for its first piece
        val collage = Launch.start(next(), PuzzleViewActivity::class.java)
        assertEquals(listOf(dog.absolutePath, sea.absolutePath), collage.intent.getStringArrayListExtra("KEY_DATA_RESULT"))
        val puzzle = collage.findViewById<PuzzleView>(R.id.puzzle_view)
        waitFor { puzzle.puzzlePieces.size == 2 && puzzle.puzzlePieces.all { it.drawable != null } }
        // A tap on the piece that is already handled lets it go; the next one takes it again
        for (i in 0 until 2) if (puzzle.handlingPiece == null) {
            val t = SystemClock.uptimeMillis()
            puzzle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, puzzle.width / 4f, puzzle.height / 2f, 0))
            puzzle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, puzzle.width / 4f, puzzle.height / 2f, 0))
            idle()
        }
        val piece = puzzle.handlingPiece
        val before = piece.drawable
        collage.findViewById<RecyclerView>(R.id.rvPieceControl).getChildAt(0).performClick()
        assertEquals(233, shadowOf(collage).nextStartedActivityForResult.requestCode)
        val replace = open(next())
        assertEquals(app.getString(R.string.select_photo), replace.title)

        // A long press shows the album full size from that photo; back returns to the grid
        grid(replace).getChildAt(1).performLongClick()
        idle()
        val preview = replace.supportFragmentManager.fragments.filterIsInstance<ImagePagerFragment>().single()
        val pager = preview.requireView().findViewById<ViewPager>(R.id.vp_photos)
        assertEquals(1, pager.currentItem)
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }.single { it.tag == dog.absolutePath }
        assertEquals(pager.width, page.width)
        waitFor { page.drawable is BitmapDrawable }
        assertNotNull((page.drawable as BitmapDrawable).bitmap)
        replace.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(replace.supportFragmentManager.fragments.none { it is ImagePagerFragment })
        assertFalse(replace.isFinishing)

        // The picked photo goes to the collage's piece, not to a new screen
        tap(replace, 0)
        assertTrue(replace.isFinishing)
        assertNull(shadowOf(app).peekNextStartedActivity())
        // (Robolectric's MediaStore.getBitmap, which the collage reads it with, answers a blank bitmap)
        waitFor { piece.drawable !== before }
        assertNotSame(before, piece.drawable)
        assertNotNull((piece.drawable as BitmapDrawable).bitmap)

        // So does a camera shot
        val picked = piece.drawable
        collage.findViewById<RecyclerView>(R.id.rvPieceControl).getChildAt(0).performClick()
        val camera = open(next())
        takePhoto(camera)
        assertTrue(camera.isFinishing)
        assertNull(shadowOf(app).peekNextStartedActivity())
        waitFor { piece.drawable !== picked }
        assertNotSame(picked, piece.drawable)
    }

    @Test
    fun cameraAndSystemGalleryPhotosOpenTheEditor() {
        val picker = fromHome(R.id.editFunction)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.cameraButton).visibility)

        val shot = takePhoto(picker)
        val fromCamera = next()
        assertEquals(EditImageActivity::class.java.name, fromCamera.component!!.className)
        val copy = File(fromCamera.getStringExtra("SELECTED_PHOTOS")!!)
        assertEquals(picker.cacheDir, copy.parentFile)
        assertTrue(shot.contentEquals(copy.readBytes()))

        pickInGallery(picker, false, Intent().setData(dogUri))
        val fromGallery = next()
        assertEquals(EditImageActivity::class.java.name, fromGallery.component!!.className)
        assertEquals(dog.absolutePath, fromGallery.getStringExtra("SELECTED_PHOTOS"))

        // A gallery whose provider has no file path column: the photo is copied into the cache
        val shared = FileProvider.getUriForFile(app, "com.caltefen.fitpix.provider", sea)
        pickInGallery(picker, false, Intent().setData(shared))
        val copied = File(next().getStringExtra("SELECTED_PHOTOS")!!)
        assertEquals(picker.cacheDir, copied.parentFile)
        assertTrue(sea.readBytes().contentEquals(copied.readBytes()))
    }

    @Test
    fun magicBackgroundPlusGetsThePickedPhotoBack() {
        for (name in listOf("i3_256.tflite", "ps2_256.tflite", "i3_512.tflite", "ps2.tflite")) Editor.serveModel(name)
        // A bright person standing in a dark scene.
        val scene = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 200) scene.setPixel(x, y, if (x in 110..190 && y >= 40) Color.WHITE else Color.rgb(20, 20, 40))
        val editor = Editor.open(scene)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        addPhotos()
        val magic = editor.tool("Magic", MagicDialog::class.java)
        val root = magic.requireView()
        val surface = root.findViewById<PhotoEditorView>(R.id.photoEditorView).glSurfaceView
        Editor.await { surface.renderViewport.width.takeIf { it > 0 } }
        Editor.pass(500)
        root.findViewById<View>(R.id.wrapBackground).performClick()
        Editor.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btnDone) }!!.performClick()
        val backgrounds = root.findViewById<RecyclerView>(R.id.recyclerViewPicker)
        Editor.pass(500)

        // The background list's "+" asks the picker for one photo
        lateinit var asked: Intent
        fun ask(): PhotoPickerActivity {
            Editor.tapRow(backgrounds, 0, R.id.itemImage)
            val request = shadowOf(editor).nextStartedActivityForResult
            assertEquals(233, request.requestCode)
            asked = request.intent
            return open(next())
        }
        fun answer(picker: PhotoPickerActivity): Intent {
            assertTrue(picker.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
            assertNull(shadowOf(app).peekNextStartedActivity())
            return shadowOf(picker).resultIntent
        }

        // The camera's shot and the system gallery's photo come back too, each by its own branch
        val camera = ask()
        val shot = takePhoto(camera)
        assertTrue(shot.contentEquals(File(answer(camera).getStringExtra("path")!!).readBytes()))
        val gallery = ask()
        pickInGallery(gallery, false, Intent().setData(dogUri))
        assertEquals(dog.absolutePath, answer(gallery).getStringExtra("path"))

        val grid = ask()
        assertEquals(app.getString(R.string.choose_background), grid.title)
        tap(grid, 2)
        val result = answer(grid)
        assertEquals(sea.absolutePath, result.getStringExtra("path"))
        // The picked photo becomes the Magic tool's background; the editor's photo stays as it was
        val photo = editor.shown()
        val composite = surface.bitmap
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, result)
        assertNotNull(Editor.await { surface.bitmap?.takeIf { it !== composite } })
        assertSame(photo, editor.shown())
        assertEquals(listOf(magic), editor.supportFragmentManager.fragments.filterIsInstance<MagicDialog>())
    }
}
