package com.caltefen.lovecollage.collage

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.support.ColorPalettes
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.PhotoApp
import com.caltefen.lovecollage.editor.featuresfoto.picker.PhotoPickerActivity
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleView
import com.caltefen.lovecollage.main.activity.AfterStart
import com.caltefen.lovecollage.main.activity.MainActivity
import com.caltefen.lovecollage.main.activity.PuzzleViewActivity
import com.caltefen.lovecollage.main.activity.SaveAndShareActivity
import devserver.DevServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import sticker.AddTextAction
import java.io.File
import java.time.Duration

/**
 * The collage editor's jobs, each from the app's start: photos shared to the app open the collage,
 * and the user works through the collage screen's tool strip, panels and piece controls.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceMediaImages::class])
class CollageTest {
    private val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA)
    private val app get() = RuntimeEnvironment.getApplication()

    private fun photo(name: String, colour: Int, width: Int = 60, height: Int = 40): Uri {
        val file = File(app.filesDir, "$name.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(colour)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Shares [count] photos of distinct colours to the app and follows it to the collage screen. */
    private fun openCollage(count: Int): PuzzleViewActivity {
        Launch.home()
        val uris = (0 until count).map { photo("photo$it", colours[it % colours.size]) }
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, MainActivity::class.java).setType("image/*")
        share.clipData = ClipData.newUri(app.contentResolver, "photos", uris[0]).apply {
            uris.drop(1).forEach { addItem(ClipData.Item(it)) }
        }
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        val collage = Launch.start(share, PuzzleViewActivity::class.java)
        val view = collage.puzzle()
        waitFor { view.puzzlePieces.size == view.puzzleLayout.cellCount }
        return collage
    }

    private fun Activity.puzzle(): PuzzleView = findViewById(R.id.puzzle_view)

    /** Runs the main looper (and the app's background tasks) until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))

    /** The item view at [position] of a list, laid out as the user would see it. */
    private fun item(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 300)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the collage tool strip's tool at [position]. */
    private fun tool(collage: Activity, position: Int) {
        idle()
        item(collage.findViewById(R.id.rvConstraintTools), position).performClick()
        idle()
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun pixel(view: PuzzleView, piece: Int): Int =
        (view.puzzlePieces[piece].drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    private fun isGrey(colour: Int) =
        Math.abs(Color.red(colour) - Color.green(colour)) <= 1 && Math.abs(Color.green(colour) - Color.blue(colour)) <= 1

    /** The showing alerts that say [message]. */
    private fun alerts(message: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { it.isShowing && shadowOf(it).message == app.getString(message) }

    private fun alert(message: Int): AlertDialog = alerts(message).last()

    private fun latestDialog(collage: PuzzleViewActivity): DialogFragment =
        collage.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()

    @After
    fun tearDown() = AfterStart.clear()

    @Test
    fun sharedPhotosFillTheFirstLayoutInOrder() {
        val collage = openCollage(5)
        val view = collage.puzzle()
        assertEquals(5, view.puzzleLayout.cellCount)
        for (i in 0 until 5) {
            assertEquals("piece $i", colours[i], pixel(view, i))
        }
    }

    @Test
    fun layoutBorderRadiusAndRatioChangeTheCollage() {
        val collage = openCollage(3)
        val view = collage.puzzle()
        val firstCells = cells(view)
        val photos = view.puzzlePieces.map { it.drawable }
        tool(collage, 0)
        item(collage.findViewById(R.id.puzzleList), 1).performClick()
        collage.findViewById<View>(R.id.imgSaveLayout).performClick()
        val secondCells = cells(view)
        assertNotEquals(firstCells, secondCells)
        assertEquals(photos, view.puzzlePieces.map { it.drawable })
        assertEquals(secondCells, view.puzzlePieces.map { RectF(it.cell.bounds) })

        // A locked layout is shown with its mark; applying it asks to unlock, and back restores the last one.
        tool(collage, 0)
        item(collage.findViewById(R.id.puzzleList), 5).performClick()
        assertEquals(View.VISIBLE, collage.findViewById<View>(R.id.premiumContentImg).visibility)
        collage.findViewById<View>(R.id.imgSaveLayout).performClick()
        val unlock = shadowOf(app).nextStartedActivity
        assertEquals(PaywallActivity::class.java.name, unlock.component!!.className)
        assertEquals("collage", unlock.getStringExtra("FROM"))
        collage.findViewById<View>(R.id.imgCloseLayout).performClick()
        assertEquals(secondCells, cells(view))

        tool(collage, 1)
        collage.findViewById<SeekBar>(R.id.sk_border).progress = 20
        collage.findViewById<SeekBar>(R.id.sk_border_radius).progress = 30
        collage.findViewById<View>(R.id.imgSaveLayout).performClick()
        assertEquals(20f, view.piecePadding, 0f)
        assertEquals(30f, view.pieceRadian, 0f)

        tool(collage, 2)
        // Ratios: 1:1, 4:5, 5:4, 3:4, 4:3, 2:3, 3:2, 9:16, 16:9.
        item(collage.findViewById(R.id.radioLayout), 8).performClick()
        collage.findViewById<View>(R.id.imgSaveLayout).performClick()
        assertEquals(16f / 9f, view.aspectRatio.ratio, 0.01f)
        assertEquals(16f / 9f, view.layoutParams.width.toFloat() / view.layoutParams.height, 0.02f)
    }

    private fun cells(view: PuzzleView) = (0 until view.puzzleLayout.cellCount).map { RectF(view.puzzleLayout.getCell(it).bounds) }

    @Test
    fun backgroundTakesAColourAGradientOrABlurredPiece() {
        val collage = openCollage(2)
        val view = collage.puzzle()
        tool(collage, 6)
        item(collage.findViewById(R.id.colorList), 2).performClick()
        assertEquals(Color.parseColor(ColorPalettes.getColorList()[0]), (view.background as ColorDrawable).color)

        collage.findViewById<View>(R.id.tv_radian).performClick()
        item(collage.findViewById(R.id.radianList), 0).performClick()
        assertEquals(1, view.backgroundResourceMode)
        assertFalse(view.background is ColorDrawable)

        collage.findViewById<View>(R.id.tv_blur).performClick()
        item(collage.findViewById(R.id.backgroundList), 0).performClick()
        waitFor { view.background is BitmapDrawable }
        assertEquals(2, view.backgroundResourceMode)
        collage.findViewById<View>(R.id.imgSaveBackground).performClick()
        assertTrue(view.background is BitmapDrawable)
    }

    @Test
    fun filterRecoloursEveryPiece() {
        val collage = openCollage(3)
        val view = collage.puzzle()
        tool(collage, 3)
        val filters = collage.findViewById<RecyclerView>(R.id.rvFilterView)
        waitFor { filters.adapter != null }
        // Entry 1 is "Mono". Closing the tool without applying puts the photos back.
        item(filters, 1).performClick()
        waitFor { isGrey(pixel(view, 0)) }
        collage.findViewById<View>(R.id.imgCloseFilter).performClick()
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), (0 until 3).map { pixel(view, it) })

        val before = filters.adapter
        tool(collage, 3)
        waitFor { filters.adapter !== before }
        item(filters, 1).performClick()
        waitFor { isGrey(pixel(view, 0)) }
        collage.findViewById<View>(R.id.imgSaveFilter).performClick()
        for (i in 0 until 3) {
            assertTrue("piece $i", isGrey(pixel(view, i)))
        }
    }

    @Test
    fun pieceToolsWorkOnTheTappedPiece() {
        val collage = openCollage(2)
        val view = collage.puzzle()
        tool(collage, 3)
        collage.findViewById<View>(R.id.imgCloseFilter).performClick()
        val cell = view.puzzleLayout.getCell(0).bounds
        tap(view, cell.centerX(), cell.centerY())
        val piece = view.handlingPiece
        assertEquals(view.puzzlePieces[0], piece)
        val controls = collage.findViewById<RecyclerView>(R.id.rvPieceControl)

        // Replace, filter, crop, rotate, flip horizontally, flip vertically.
        item(controls, 4).performClick()
        piece.drawablePoints.let { assertTrue(it[0] > it[2]) }
        item(controls, 5).performClick()
        piece.drawablePoints.let { assertTrue(it[1] > it[7]) }
        val angle = piece.angle
        item(controls, 3).performClick()
        assertEquals(90f, (piece.angle - angle + 360) % 360, 0.5f)

        val placed = piece.drawablePoints.toList()
        item(controls, 1).performClick()
        waitFor { collage.supportFragmentManager.fragments.any { it is DialogFragment } }
        val filter = latestDialog(collage)
        idle()
        item(filter.requireView().findViewById(R.id.rvFilterView), 1).performClick()
        val loading = filter.requireView().findViewById<View>(R.id.loadingView)
        waitFor { loading.visibility != View.VISIBLE }
        filter.requireView().findViewById<View>(R.id.imgSave).performClick()
        assertTrue(isGrey(pixel(view, 0)))
        assertEquals(Color.GREEN, pixel(view, 1))
        // The filtered photo keeps the piece's flips and turn
        assertEquals(placed, piece.drawablePoints.toList())

        item(controls, 2).performClick()
        idle()
        val crop = latestDialog(collage)
        // Entry 1 is 1:1.
        item(crop.requireView().findViewById(R.id.fixed_ratio_list), 1).performClick()
        crop.requireView().findViewById<View>(R.id.imgSave).performClick()
        waitFor { (piece.drawable as BitmapDrawable).bitmap.let { it.width == it.height } }

        // Another photo: the picker opens for one photo and hands the picked one back to the collage.
        item(controls, 0).performClick()
        val pick = shadowOf(app).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, pick.component!!.className)
        val picker = Launch.run(pick)
        picker.findViewById<View>(R.id.galleryButton).performClick()
        val gallery = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().setData(photo("other", Color.BLACK, 30, 30)))
        assertTrue(picker.isFinishing)
        waitFor { pixel(view, 0) == Color.BLACK }

        // The collage's filter starts from the pieces as they are now, not as on the first visit to the tool
        val filters = collage.findViewById<RecyclerView>(R.id.rvFilterView)
        val thumbs = filters.adapter
        tool(collage, 3)
        waitFor { filters.adapter !== thumbs }
        item(filters, 1).performClick()
        waitFor { isGrey(pixel(view, 1)) }
        assertEquals(Color.BLACK, pixel(view, 0))
    }

    @Test
    fun backWhileAPieceIsFilteredLeavesTheCollageTouchable() {
        val collage = openCollage(2)
        val view = collage.puzzle()
        tool(collage, 3)
        collage.findViewById<View>(R.id.imgCloseFilter).performClick()
        val cell = view.puzzleLayout.getCell(0).bounds
        tap(view, cell.centerX(), cell.centerY())
        item(collage.findViewById(R.id.rvPieceControl), 1).performClick()
        waitFor { collage.supportFragmentManager.fragments.any { it is DialogFragment } }
        val filter = latestDialog(collage)
        idle()
        // Back comes while the filter is still being applied.
        val applying = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(applying)
        item(filter.requireView().findViewById(R.id.rvFilterView), 1).performClick()
        filter.requireDialog().onBackPressed()
        idle()
        applying.runAll()
        idle()
        assertEquals(0, collage.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun stickersAndTextGoOnTheCollage() {
        val collage = openCollage(2)
        val view = collage.puzzle()
        tool(collage, 4)
        val pager = collage.findViewById<ViewPager>(R.id.sticker_viewpaper)
        item(pager.getChildAt(0).findViewById(R.id.rv), 0).performClick()
        collage.findViewById<View>(R.id.imgSaveSticker).performClick()
        assertEquals(1, view.stickers.size)

        tool(collage, 5)
        val text = latestDialog(collage)
        text.requireView().findViewById<EditText>(R.id.add_text_edit_text).setText("Hello")
        text.requireView().findViewById<View>(R.id.add_text_done_tv).performClick()
        collage.findViewById<View>(R.id.imgSaveText).performClick()
        assertEquals(2, view.stickers.size)
        assertEquals("Hello", (view.stickers[1] as AddTextAction).textStyle.text)
    }

    @Test
    fun savedCollageIsWatermarkedForAFreeUserAndShared() {
        val collage = openCollage(2)
        collage.findViewById<View>(R.id.save).performClick()
        waitFor { alerts(R.string.photo_has_been_saved).isNotEmpty() }
        alert(R.string.photo_has_been_saved).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { collage.isFinishing }
        val share = shadowOf(app).nextStartedActivity
        assertEquals(SaveAndShareActivity::class.java.name, share.component!!.className)
        assertTrue(share.getBooleanExtra("hasWatermark", false))
        val saved = BitmapFactory.decodeFile(share.getStringExtra("path"))
        val cell = collage.puzzle().puzzleLayout.getCell(0).bounds
        val scale = saved.width / collage.puzzle().width.toFloat()
        val first = saved.getPixel((cell.centerX() * scale).toInt(), (cell.centerY() * scale).toInt())
        assertTrue(Color.red(first) > 200 && Color.green(first) < 60 && Color.blue(first) < 60)
        val unmarked = BitmapFactory.decodeFile(File(collage.cacheDir, "unmarked_img.jpg").path)
        assertEquals(unmarked.width, saved.width)
        // The mark sits in the lower left corner; the rest is the collage as it was.
        val x = 16 + 5
        val y = saved.height - 16 - 5
        assertNotEquals(unmarked.getPixel(x, y), saved.getPixel(x, y))
        assertEquals(unmarked.getPixel(saved.width / 2, saved.height / 4), saved.getPixel(saved.width / 2, saved.height / 4))
    }

    @Test
    fun aPaidUsersCollageIsSharedWithoutWatermark() {
        BillingClient.testPurchases.add(Purchase(
            "{\"productId\":\"fp_promo2_1m_t\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"autoRenewing\":true}", ""))
        // the billing singleton outlives a test: it asks the store again
        (app as PhotoApp).billingClientLifecycle.queryPurchases()
        val collage = openCollage(2)
        collage.findViewById<View>(R.id.save).performClick()
        waitFor { collage.isFinishing }
        val share = shadowOf(app).nextStartedActivity
        assertEquals(SaveAndShareActivity::class.java.name, share.component!!.className)
        assertFalse(share.getBooleanExtra("hasWatermark", true))
        assertTrue(File(share.getStringExtra("path")!!).isFile)
        assertFalse(File(collage.cacheDir, "unmarked_img.jpg").exists())
    }

    @Test
    fun aPaidUsersSavedCollageIsSentWhenSendingIsOn() {
        val config = File("target/server/remote_config.xml")
        config.parentFile.mkdirs()
        config.writeText("<defaultsMap><entry><key>android_debug_i</key><value>1</value></entry></defaultsMap>")
        BillingClient.testPurchases.add(Purchase(
            "{\"productId\":\"fp_promo2_1m_t\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"autoRenewing\":true}", ""))
        val collage = try { openCollage(2) } finally { config.delete() }
        collage.findViewById<View>(R.id.save).performClick()
        waitFor { DevServer.start(null).requests().any { it.url.endsWith("/send_photo") } }
    }

    @Test
    fun exitAsksBeforeLeaving() {
        val collage = openCollage(2)
        collage.findViewById<View>(R.id.exitEditMode).performClick()
        alert(R.string.exit_editor_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(alerts(R.string.exit_editor_title).isEmpty())
        assertFalse(collage.isFinishing)
        // Back gives a hint first, then asks.
        collage.onBackPressed()
        assertEquals(app.getString(R.string.press_one_more_time), ShadowToast.getTextOfLatestToast())
        assertTrue(alerts(R.string.exit_editor_title).isEmpty())
        collage.onBackPressed()
        alert(R.string.exit_editor_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { collage.isFinishing }
    }
}
