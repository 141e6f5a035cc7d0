/*
 * Runs a full-screen body-reshaping editor over the photo held by the shared editor view model.
 * Once the renderer has the source bitmap, pose detection supplies body landmarks. Choosing a tool
 * uses those landmarks to place BeautySticker handles or a curtain, and sets mode, the seek-bar
 * range, its baseline in intensity and selectedPart. Seek-bar moves and finger drags become
 * deform-filter calls queued on the renderer, and seek-bar passes first restore the filter. Saving
 * runs SaveImageTask, which captures the edited bitmap, makes it the new source, posts it as an
 * EditResult and returns to the tool list.
 */
package app.beauty

import adapters.MuscleAdapter
import app.ads2.AdManager as AdsManager
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import floatingwidget.BaseDialogFragment
import android.app.Activity
import app.imageeditor.ImageEditViewModel
import com.caltefen.lovecollage.view.BitmapCallback
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.beauty.CurtainView
import com.caltefen.lovecollage.view.DrawingLayer as PhotoEditor
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.lovecollage.view.ZoomLayout
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import editing.EditMode
import events.AnalyticsEvent
import events.EditResult
import events.UnlockFeatureEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.gl.ImageRenderer2
import org.wysaid.nativePort.CGEDeformFilterWrapper
import vision.FaceLandmark as BodyLandmark
import vision.VisionDetector as PoseProcessor
import pose.PoseDetectorProcessor as BitmapPoseProcessor
import sticker.BeautySticker
import sticker.IconSticker as BitmapStickerIcon
import sticker.DrawableSticker
import sticker.Sticker
import sticker.EditorCanvas as StickerView
import sticker.ZoomIconEvent
import utils.DimensUtils
import utils.FilterCatalog
import utils.InstructionPrefs
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import app.beauty.Orientation as CurtainOrientation

/**
 * Dialog fragment that owns all editing state. selectedPart -1 means the tool list is showing and
 * no tool is open. The renderer, poseDetector and deformFilter fields are filled in asynchronously
 * after the view exists, the last two through the accessors near the end.
 */
class BeautyDialog : BaseDialogFragment() {

    private val viewModel: BeautyViewModel by lazy {
        ViewModelProvider(this).get(BeautyViewModel::class.java)
    }

    /**
     * Reset to scale 1 whenever the slim or height curtain is shown.
     */
    private var zoomLayout: ZoomLayout? = null
    /**
     * Set by the muscle list callbacks. Together with isSideModeSelected, it decides whether a
     * non-premium user may save or gets the unlock prompt.
     */
    private var isPremiumFilterSelected = false
    /**
     * Only one loading dialog is kept at a time; showLoading dismisses the previous one before
     * building a new one.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Used only as the parent when inflating instruction layouts with attachToRoot false, so the
     * inflated root gets layout params. It is null if the inflated layout has no view with that
     * id.
     */
    private var contentContainer: ViewGroup? = null

    // Deform tool driven by the seek bar: 3 correct, 5 muscles, 7 boobs, 9 waist/hip, 12 slim, 13 height
    private var mode = 7

    /**
     * Null until fetchPoseDetector creates it, and onResume shows a loading dialog while it is
     * null. The tool setup methods dereference it with !!, so a tool opened before detection has
     * started throws.
     */
    private var poseDetector: PoseProcessor? = null
    /**
     * Correct mode sets this to 10 dp in pixels and hands it to the editor view for the drawn
     * touch circle.
     */
    private var circleRadius = 0f
    /**
     * Seek-bar baseline that the listener subtracts from progress to get a signed strength. For
     * hips or waist the bar runs 0 to 180 and this is 90, so progress 120 gives +30 and progress
     * 60 gives -30.
     */
    private var intensity = 30
    /**
     * Editor view holding the stickers, the GL surface and the current bitmap.
     */
    private var photoEditorView: PhotoEditorView? = null
    /**
     * Renderer taken from the editor view. Every filter call in this class is queued onto it
     * rather than run directly.
     */
    private var glSurfaceView: ImageRenderer2? = null
    /**
     * Null until set through setDeformFilter, and null again after onDestroy releases it. Every
     * deform path checks it before use.
     */
    private var deformFilter: CGEDeformFilterWrapper? = null
    /**
     * Built over photoEditorView in onCreateView and used only by SaveImageTask when saving in
     * muscle mode.
     */
    private var photoEditor: PhotoEditor? = null
    /**
     * Index of the open tool, matching updateSelection and trackApply: 0 boobs, 1 waist, 2 hip, 3
     * correct, 4 muscle list, 5 muscle sticker picked, 6 slim, 7 height, -1 none. The close button
     * reads it to choose between dismissing, stepping back from 5 to 4, or cancelling.
     */
    private var selectedPart = -1
    /**
     * selectedPart values treated as premium tools: 2 is hip and 1 is waist.
     */
    private val sideModeIds = intArrayOf(2, 1)
    /**
     * Last touch position. onTouchMove deforms from here to the new point, then moves it forward.
     */
    private var touchX = 0f
    /**
     * Key sent with the unlock request; choosing hip or waist sets it.
     */
    private var currentPartKey = "hip"
    private var touchY = 0f
    private var analytics: FirebaseAnalytics? = null
    private var toolAdapter: MuscleAdapter? = null
    /**
     * Not read in this class; other classes use it through getStickerScale and setStickerScale.
     */
    private var stickerScale = 1f
    private var intensitySeekBar: SeekBar? = null
    /**
     * Visible only while a tool is open; holding it shows the photo without the edited surface.
     */
    private var compareButton: ImageView? = null
    /**
     * Both templates are passed to the native ad loader; the media one is the ad container when
     * the provider variant isn't "0".
     */
    private var nativeTemplate: TemplateView? = null
    private var nativeTemplateMedia: TemplateView? = null
    /**
     * Divides the viewport width to get the freehand deform radius, so a 1080 px wide viewport
     * gives a radius of 77 px.
     */
    private val zoomDivisorConst = 14

    /**
     * On each progress change the listener redoes the deform for the current mode. Modes without a
     * branch here, such as correct, leave the seek bar with no effect.
     */
    private var intensityListener: SeekBar.OnSeekBarChangeListener = object :
        SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Signed distance from the tool's baseline. Its sign picks the direction, and its size
            // picks the number of repeated deform steps or the strength.
            val value = progress - intensity
            // Read on the calling thread and captured in the lambdas, so the queued deform uses
            // the viewport size as it was at this change.
            val renderViewport = glSurfaceView!!.renderViewport
            val w = renderViewport.width.toFloat()
            val h = renderViewport.height.toFloat()
            when (mode) {
                12 -> {
                    glSurfaceView?.queueRenderEvent(true) {
                        slimHorizontal(value, w, h)
                    }
                }

                13 -> {
                    glSurfaceView?.queueRenderEvent(true) {
                        // Height is passed as w and width as h; slimVertical passes them on to the
                        // filter as h, w, which puts width first again.
                        slimVertical(value, h, w)
                    }
                }

                5 -> {
                    // Muscle mode changes no pixels here. The bar runs 0 to 255 and sets the alpha
                    // of the sticker being handled; nothing happens if no sticker is selected.
                    val sticker = photoEditorView!!.currentSticker
                    sticker?.setAlpha(progress)
                }

                7 -> {
                    glSurfaceView!!.queueRenderEvent(true) {
                        bloatOrWrinkle(value, w, h)
                    }
                }

                9 -> {
                    glSurfaceView!!.queueRenderEvent(true) {
                        forwardDeformPair(value, w, h)
                    }
                }

                4 -> {
                    glSurfaceView!!.queueRenderEvent(true) {
                        hipDeform(value, w, h)
                    }
                }
            }
        }

        // Outside muscle mode every sticker is a BeautySticker, so the cast holds. Muscle mode is
        // skipped because its stickers are DrawableSticker.
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            if (mode != 5) {
                for (sticker in photoEditorView!!.stickers) {
                    (sticker as BeautySticker).onStartDeform()
                }
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // One more render after the finger lifts, so the last queued deform is shown.
            glSurfaceView!!.requestRender()
        }

        // Narrows or widens each sticker's region. After restore(), abs(value) rounds of six drags
        // apply: for positive values three move inward from the right side and three from the
        // left, and negative values mirror them. Strengths are 0.002 at the top corners, 0.005 at
        // the quarter points and 0.007 at the middle points, and each drag spans half the radius.
        // Example: bound left 100, right 300, top 200, bottom 400, centre x 200, radius 80 gives
        // length 40, with points at x 150, 125, 250, 275 and y 250, 300.
        private fun hipDeform(value: Int, w: Float, h: Float) {
            if (deformFilter == null) return
            deformFilter!!.restore()
            for (sticker in photoEditorView!!.stickers) {
                val s = sticker as BeautySticker
                // A sticker without a mapped centre ends the whole pass at once, so stickers after
                // it get no deform this time.
                val p = s.getMappedCenterPoint() ?: return
                val t = s.mappedBound
                val pointNumber = 2
                val length = (s.getRadius() / pointNumber)
                val leftOffset = (t.left + p.x) / pointNumber
                val left = t.left + (leftOffset - t.left) / pointNumber
                val vCenter = (t.bottom + t.top) / pointNumber
                val vCenterV = t.top + (vCenter - t.top) / pointNumber
                val rightOffset = (t.right + p.x) / pointNumber
                val rightV = t.right - (t.right - rightOffset) / pointNumber
                val botCenter = (t.bottom + t.top) / pointNumber
                val botCenterV = t.top + (botCenter - t.top) / pointNumber
                // Repeating the small deform abs(value) times scales the effect with the distance
                // from the baseline. Because restore() ran first, the result depends only on the
                // current progress, not on how the bar was dragged.
                for (i in 0 until abs(value)) {
                    if (value > 0) {
                        deformFilter!!.forwardDeform(
                            t.right,
                            t.top,
                            t.right - length,
                            t.top,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.002f
                        )
                        deformFilter!!.forwardDeform(
                            rightV,
                            botCenterV,
                            rightV - length,
                            botCenterV,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.005f
                        )
                        deformFilter!!.forwardDeform(
                            rightOffset,
                            botCenter,
                            rightOffset - length,
                            botCenter,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.007f
                        )
                        deformFilter!!.forwardDeform(
                            t.left,
                            t.top,
                            t.left + length,
                            t.top,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.002f
                        )
                        deformFilter!!.forwardDeform(
                            left,
                            vCenterV,
                            left + length,
                            vCenterV,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.005f
                        )
                        deformFilter!!.forwardDeform(
                            leftOffset,
                            vCenter,
                            leftOffset + length,
                            vCenter,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.007f
                        )
                    } else {
                        deformFilter!!.forwardDeform(
                            t.right,
                            t.top,
                            t.right + length,
                            t.top,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.002f
                        )
                        deformFilter!!.forwardDeform(
                            rightV,
                            botCenterV,
                            rightV + length,
                            botCenterV,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.005f
                        )
                        deformFilter!!.forwardDeform(
                            rightOffset,
                            botCenter,
                            rightOffset + length,
                            botCenter,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.007f
                        )
                        deformFilter!!.forwardDeform(
                            t.left + length,
                            t.top,
                            t.left,
                            t.top,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.002f
                        )
                        deformFilter!!.forwardDeform(
                            left,
                            vCenterV,
                            left - length,
                            vCenterV,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.005f
                        )
                        deformFilter!!.forwardDeform(
                            leftOffset,
                            vCenter,
                            leftOffset - length,
                            vCenter,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.007f
                        )
                    }
                }
            }
        }

        // Waist and hip deform. For each sticker, two pairs of points lie on the line through its
        // centre at its current angle, one pair at each end, 5 units inside and outside half its
        // width. A positive value drags each pair from the inner to the outer point, widening; a
        // negative value drags outer to inner, narrowing, abs(value) times at strength 0.01.
        // Centre (500, 600), width 200 and angle 0 give p1 (595, 600), p2 (605, 600), p3 (405,
        // 600) and p4 (395, 600).
        private fun forwardDeformPair(value: Int, w: Float, h: Float) {
            if (deformFilter == null) return
            deformFilter!!.restore()
            for (sticker in photoEditorView!!.stickers) {
                val s = sticker as BeautySticker
                val p = s.getMappedCenterPoint() ?: return
                val t = s.mappedBound
                val delta1 = 10f
                val delta = 10f
                val p1x =
                    p.x + (s.getCurrentWidth() - delta1) / 2f * cos(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                val p1y =
                    p.y + (s.getCurrentWidth() - delta) / 2f * sin(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                val p2x =
                    p.x + (s.getCurrentWidth() + delta1) / 2f * cos(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                val p2y =
                    p.y + (s.getCurrentWidth() + delta) / 2f * sin(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                val p3x =
                    p.x - (s.getCurrentWidth() - delta1) / 2f * cos(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                val p3y =
                    p.y - (s.getCurrentWidth() - delta) / 2f * sin(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                val p4x =
                    p.x - (s.getCurrentWidth() + delta1) / 2f * cos(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                val p4y =
                    p.y - (s.getCurrentWidth() + delta) / 2f * sin(Math.toRadians(s.getCurrentAngle().toDouble())).toFloat()
                for (i in 0 until abs(value)) {
                    Log.d(
                        "dddd",
                        "degr=$value radius=${s.getRadius().toFloat()} angle=${s.getCurrentAngle()} delta=10"
                    )
                    if (value > 0) {
                        deformFilter!!.forwardDeform(
                            p1x,
                            p1y,
                            p2x,
                            p2y,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.01f
                        )
                        deformFilter!!.forwardDeform(
                            p3x,
                            p3y,
                            p4x,
                            p4y,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.01f
                        )
                    } else {
                        deformFilter!!.forwardDeform(
                            p2x,
                            p2y,
                            p1x,
                            p1y,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.01f
                        )
                        deformFilter!!.forwardDeform(
                            p4x,
                            p4y,
                            p3x,
                            p3y,
                            w,
                            h,
                            s.getRadius().toFloat(),
                            0.01f
                        )
                    }
                }
            }
        }

        // Breast deform: for each sticker, abs(value) bloat steps at its centre when value is
        // positive, or wrinkle steps when negative, at strength 0.03 over the sticker's radius.
        // Value 0 leaves only the restored image. The radius follows the sticker width through
        // onStickerZoomFinished.
        private fun bloatOrWrinkle(value: Int, w: Float, h: Float) {
            if (deformFilter == null) return
            deformFilter!!.restore()
            for (sticker in photoEditorView!!.stickers) {
                val s = sticker as BeautySticker
                val p = s.getMappedCenterPoint() ?: return
                Log.i("CURRENT", "" + value)
                for (x in 0 until abs(value)) {
                    if (value > 0) {
                        deformFilter!!.bloatDeform(
                            p.x, p.y,
                            w,
                            h,
                            s.getRadius().toFloat(), 0.03f
                        )
                    } else if (value < 0) {
                        deformFilter!!.wrinkleDeform(
                            p.x, p.y,
                            w,
                            h,
                            s.getRadius().toFloat(), 0.03f
                        )
                    }
                }
            }
        }

        // Slim deform between the two curtain edges. The rendered image sits centred in the
        // curtain view, so half the width difference is subtracted from the edge x values. A 1080
        // px curtain over a 900 px image gives diff 90, turning edge x 300 into 210. A missing
        // edge becomes 0. Strength is value / 1000, so the 0 to 200 bar with baseline 100 spans
        // -0.1 to 0.1.
        private fun slimHorizontal(value: Int, w: Float, h: Float) {
            if (deformFilter == null) return
            deformFilter?.restore()
            Log.d("body", "progress: $value")
            val curtainWidth = curtainView?.width
            // curtainView must exist here; the !! throws otherwise.
            val diff =
                (curtainWidth!!.toFloat() - w) / 2
            val s1x = curtainView?.getStartPoint()?.first?.minus(diff)
                ?.toFloat() ?: 0f
            val s1y = curtainView?.getStartPoint()?.second?.toFloat() ?: 0f
            val s2x = curtainView?.getEndPoint()?.first?.minus(diff)
                ?.toFloat() ?: 0f
            val s2y = curtainView?.getEndPoint()?.second?.toFloat() ?: 0f
            Log.d("body", "curtainWidth: ${curtainView?.width}")
            Log.d("body", "startX: $s1x")
            Log.d("body", "startY: $s1y")
            Log.d("body", "endX: $s2x")
            Log.d("body", "endY: $s2y")
            Log.d("body", "w: $w")
            Log.d("body", "h: $h")
            deformFilter?.forwardDeformSlim(
                s1x,
                s1y,
                s2x,
                s2y,
                w,
                h,
                value.toFloat() / 1000
            )

        }

        // Height deform between the two curtain edges. It shifts y rather than x, by half the
        // difference between the curtain height and the image height (which arrives as w).
        // Strength is value / 10000, so the 0 to 36 bar with baseline 18 spans -0.0018 to 0.0018,
        // and value 10 gives 0.001.
        private fun slimVertical(value: Int, w: Float, h: Float) {
            if (deformFilter == null) return
            deformFilter?.restore()
            Log.d("body", "progress: $value")
            val curtainVerticalOffset = curtainView?.height
            val diff =
                (curtainVerticalOffset!!.toFloat() - w) / 2
            val s1x = curtainView?.getStartPoint()?.first?.toFloat() ?: 0f
            val s1y = curtainView?.getStartPoint()?.second?.minus(diff)
                ?.toFloat() ?: 0f
            val s2x = curtainView?.getEndPoint()?.first?.toFloat() ?: 0f
            val s2y = curtainView?.getEndPoint()?.second?.minus(diff)
                ?.toFloat() ?: 0f
            val intv = value.toFloat() / 10000
            Log.d("body", "diff: $diff")
            Log.d("body", "curtainWidth: ${curtainView?.height}")
            Log.d("body", "startX: $s1x")
            Log.d("body", "startY: $s1y")
            Log.d("body", "endX: $s2x")
            Log.d("body", "endY: $s2y")
            Log.d("body", "w: $h")
            Log.d("body", "h: $w")
            Log.d("body", "intensity: $intv")
            // h holds the viewport width and w its height here, so the filter gets width then
            // height, like every other deform call.
            deformFilter?.forwardDeformHigh(
                s1x,
                s1y,
                s2x,
                s2y,
                h,
                w,
                intv
            )
        }
    }

    private var boobsIcon: ImageView? = null
    private var waistIcon: ImageView? = null
    private var hipIcon: ImageView? = null
    private var correctIcon: ImageView? = null
    private var muscleIcon: ImageView? = null
    private var saveButton: ImageView? = null
    private var closeButton: ImageView? = null
    private var premiumIcon: ImageView? = null
    private var boobsLabel: TextView? = null
    private var waistLabel: TextView? = null
    private var hipLabel: TextView? = null
    private var correctLabel: TextView? = null
    private var muscleLabel: TextView? = null
    private var slimLabel: TextView? = null
    private var heightLabel: TextView? = null
    private var shapeLabel: TextView? = null

    /**
     * Clickable rows of the tool list; all of them share partClickListener.
     */
    private var boobsWrap: RelativeLayout? = null
    private var waistWrap: RelativeLayout? = null
    private var hipWrap: RelativeLayout? = null
    private var correctWrap: RelativeLayout? = null
    private var muscleWrap: RelativeLayout? = null
    private var slimWrap: RelativeLayout? = null
    private var heightWrap: RelativeLayout? = null

    /**
     * Panel shown while a tool is open; hidden in correct mode and while the muscle list is
     * showing.
     */
    private var magicLayout: LinearLayout? = null
    /**
     * Tool row that updateSelection hides while a tool is open.
     */
    private var functionList: LinearLayout? = null
    private var muscleRecycler: RecyclerView? = null
    /**
     * Visible only in slim and height modes; slimHorizontal and slimVertical read its edges.
     */
    private var curtainView: CurtainView? = null
    /**
     * An item's position in this list is the index updateSelection compares against selectedPart.
     */
    private var functionItems: MutableList<FunctionItem>? = null

    private var partClickListener: View.OnClickListener = View.OnClickListener { view ->
        onPartClicked(view)
    }

    /**
     * Without a source bitmap nothing can be edited. The user is told, the message goes to the
     * crash log, and the dialog closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        analytics = FirebaseAnalytics.getInstance(requireContext())
        if (getSourceBitmap() == null) {
            val message = getString(R.string.try_another_photo)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            FirebaseCrashlytics.getInstance().log(message)
            dismiss()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Binds the views, builds the tool list and wires every listener. It ends with all editing
        // controls hidden, so the first screen is the tool list.
        val view = inflater.inflate(R.layout.beauty_layout, container, false)
        curtainView = view.findViewById(R.id.curtainView)
        zoomLayout = view.findViewById(R.id.photoEditorContainer)
        val editorView = view.findViewById<PhotoEditorView>(R.id.photoEditorView)
        photoEditorView = editorView
        glSurfaceView = editorView?.glSurfaceView
        // Scaling is off; only SaveImageTask uses this editor, in muscle mode.
        photoEditor = PhotoEditor.Builder(context, photoEditorView).setScalable(false).build()
        muscleRecycler = view.findViewById(R.id.recyclerMuscles)
        boobsIcon = view.findViewById(R.id.boobs)
        val boobsLayout = view.findViewById<RelativeLayout>(R.id.wrapBoobs)
        boobsWrap = boobsLayout
        boobsLayout?.setOnClickListener(partClickListener)
        boobsLabel = view.findViewById(R.id.tvBoobs)
        waistIcon = view.findViewById(R.id.waist)
        val waistLayout = view.findViewById<RelativeLayout>(R.id.wrapWaist)
        waistWrap = waistLayout
        waistLayout?.setOnClickListener(partClickListener)
        waistLabel = view.findViewById(R.id.tvWaist)
        hipIcon = view.findViewById(R.id.seat)
        correctIcon = view.findViewById(R.id.correct)
        correctLabel = view.findViewById(R.id.tvCorrect)
        val correctLayout = view.findViewById<RelativeLayout>(R.id.wrapCorrect)
        correctWrap = correctLayout
        correctLayout?.setOnClickListener(partClickListener)
        val hipLayout = view.findViewById<RelativeLayout>(R.id.wrapHip)
        hipWrap = hipLayout
        hipLayout?.setOnClickListener(partClickListener)
        val muscleLayout = view.findViewById<RelativeLayout>(R.id.wrapMuscle)
        muscleWrap = muscleLayout
        muscleLayout?.setOnClickListener(partClickListener)
        val slimLayout = view.findViewById<RelativeLayout>(R.id.wrapSlim)
        slimWrap = slimLayout
        slimLayout?.setOnClickListener(partClickListener)
        val heightLayout = view.findViewById<RelativeLayout>(R.id.wrapHeight)
        heightWrap = heightLayout
        heightLayout?.setOnClickListener(partClickListener)
        muscleLabel = view.findViewById(R.id.tvMuscle)
        slimLabel = view.findViewById(R.id.tvSlim)
        heightLabel = view.findViewById(R.id.tvHeight)
        muscleIcon = view.findViewById(R.id.muscle)
        hipLabel = view.findViewById(R.id.tvSeat)
        shapeLabel = view.findViewById(R.id.shape)
        magicLayout = view.findViewById(R.id.magicLayout)
        functionList = view.findViewById(R.id.lstFunction)
        nativeTemplateMedia = view.findViewById(R.id.nativeTemplateMedia)
        nativeTemplate = view.findViewById(R.id.nativeTemplate)
        val editorViewModel = getEditorViewModel()
        // Provider variant "0" selects the banner container and any other value the
        // native-template one, matching the two branches of updateAdBanner.
        adsBanner = view.findViewById<View>(
            if (editorViewModel.getAdProvider(requireContext()) == "0") R.id.adsBanner
            else R.id.adsBannerMedia
        )
        // Non-premium users see the container before updateAdBanner loads anything into it.
        if (!getEditorViewModel().isPremium) {
            adsBanner!!.visibility = View.VISIBLE
        }
        contentContainer = view.findViewById(android.R.id.content)
        val seekBar = view.findViewById<SeekBar>(R.id.intensitySmooth)
        intensitySeekBar = seekBar
        seekBar?.setOnSeekBarChangeListener(intensityListener)

        // Items are added in selectedPart order: 0 boobs, 1 waist, 2 hip, 3 correct, 4 muscle,
        // then the slim and height rows.
        val list = ArrayList<FunctionItem>()
        functionItems = list
        list.add(
            FunctionItem(
                boobsWrap!!, boobsIcon!!, boobsLabel!!, R.drawable.ic_boobs,
                R.drawable.ic_boobs_selected, R.drawable.ic_boobs_unselected, 0
            )
        )
        functionItems?.add(
            FunctionItem(
                waistWrap!!, waistIcon!!, waistLabel!!, R.drawable.ic_waist,
                R.drawable.ic_waist_selected, R.drawable.ic_waist_unselected, 1
            )
        )
        functionItems?.add(
            FunctionItem(
                hipWrap!!, hipIcon!!, hipLabel!!, R.drawable.ic_hip,
                R.drawable.ic_hip_selected, R.drawable.ic_hip_unselected, 2
            )
        )
        functionItems?.add(
            FunctionItem(
                correctWrap!!, correctIcon!!, correctLabel!!, R.drawable.ic_correct,
                R.drawable.ic_correct_selected, R.drawable.ic_correct_unselected, 3
            )
        )
        functionItems?.add(
            FunctionItem(
                muscleWrap!!, muscleIcon!!, muscleLabel!!, R.drawable.ic_muscles,
                R.drawable.ic_correct_selected, R.drawable.ic_correct_unselected, 4
            )
        )
        functionItems?.add(
            FunctionItem(
                slimWrap!!, muscleIcon!!, slimLabel!!, R.drawable.ic_slim,
                R.drawable.ic_correct_selected, R.drawable.ic_correct_unselected, 4
            )
        )
        functionItems?.add(
            FunctionItem(
                heightWrap!!, muscleIcon!!, heightLabel!!, R.drawable.ic_height,
                R.drawable.ic_correct_selected, R.drawable.ic_correct_unselected, 4
            )
        )
        functionItems?.add(
            FunctionItem(
                slimWrap!!, muscleIcon!!, slimLabel!!, R.drawable.ic_slim,
                R.drawable.ic_correct_selected, R.drawable.ic_correct_unselected, 4
            )
        )
        functionItems?.add(
            FunctionItem(
                heightWrap!!, muscleIcon!!, heightLabel!!, R.drawable.ic_height,
                R.drawable.ic_correct_selected, R.drawable.ic_correct_unselected, 4
            )
        )

        // Both handle icons use ZoomIconEvent. When a zoom ends, onStickerZoomFinished below
        // copies the new width into the radius in breast mode.
        val zoomIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(requireContext(), R.drawable.sticker_ic_scale_white_18dp),
            3,
            "ZOOM"
        )
        zoomIcon.setIconEvent(ZoomIconEvent())
        val zoomIcon2 = BitmapStickerIcon(
            ContextCompat.getDrawable(requireContext(), R.drawable.sticker_ic_scale_white_2_18dp),
            2,
            "ZOOM"
        )
        zoomIcon2.setIconEvent(ZoomIconEvent())
        setupMuscleList()
        photoEditorView?.setIcons(listOf(zoomIcon, zoomIcon2))
        // Opaque black as an ARGB int.
        photoEditorView?.setBackgroundColor(-16777216)
        photoEditorView?.setLocked(false)
        photoEditorView?.setConstrained(true)
        photoEditorView?.setStickerListener(object :
            StickerView.StickerListener {
            override fun onStickerAdded(sticker: Sticker) {
            }

            override fun onStickersCleared() {
            }

            // In breast mode the handled sticker's radius is set to its new width, so
            // bloatOrWrinkle works over the area the user sized the handle to.
            override fun onStickerZoomFinished(sticker: Sticker) {
                Log.d("dddd", "size = " + sticker.getCurrentWidth())
                if (mode == 7) {
                    val beautySticker = photoEditorView?.currentSticker as BeautySticker?
                    beautySticker!!.setRadius(sticker.getCurrentWidth().toInt())
                }
            }

            override fun onStickerSelected(sticker: Sticker) {
            }

            override fun onStickerDeleted(sticker: Sticker) {
            }

            // Starts a freehand drag; onTouchMove continues from this point.
            override fun onTouchDown(x: Float, y: Float) {
                touchX = x
                touchY = y
            }

            fun onStickerUpdated(sticker: Sticker) {
                showLoading(context, false, false)
            }

            override fun onStickerDragFinished(sticker: Sticker) {
            }

            override fun onStickerFlipped(sticker: Sticker) {
            }

            override fun onStickerDoubleTapped(sticker: Sticker) {
            }

            // Freehand push used in correct mode. Each move queues one forwardDeform from the last
            // point to the new one, at strength 0.05 over a radius of width / 14.
            override fun onTouchMove(x: Float, y: Float) {
                val renderViewport = glSurfaceView?.renderViewport
                val w = renderViewport!!.width.toFloat()
                val h = renderViewport.height.toFloat()
                val radius = (w / zoomDivisorConst).toInt()
                // Copied into locals before touchX and touchY advance, so a lambda that runs after
                // later moves still uses this segment's start.
                val startX = touchX
                val startY = touchY
                glSurfaceView?.queueRenderEvent(true) {
                    if (deformFilter != null) {
                        deformFilter!!.forwardDeform(
                            startX, startY, x, y, w, h, radius.toFloat(), 0.05f
                        )
                    }
                }
                touchX = x
                touchY = y
            }

            override fun onTouchUp(x: Float, y: Float) {
            }
        })

        val compare = view.findViewById<ImageView>(R.id.compare)
        compareButton = compare
        // Holding the compare button hides the edited surface and shows the original
        compare?.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    photoEditorView?.glSurfaceView?.alpha = 0.0f
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    photoEditorView?.glSurfaceView?.alpha = 1.0f
                    false
                }

                else -> true
            }
        }
        premiumIcon = view.findViewById(R.id.imgPremium)
        val save = view.findViewById<ImageView>(R.id.imgSave)
        saveButton = save
        save?.setOnClickListener {
            // Parsed as (no premium muscle item and not waist or hip) or premium. Free choices and
            // premium users save; everyone else gets the unlock prompt. In muscle mode an empty
            // sticker list makes the tap do nothing.
            if (!isPremiumFilterSelected && !isSideModeSelected() || getEditorViewModel().isPremium) {
                if (mode == 5) {
                    if (photoEditorView?.stickers?.isEmpty() == true) {
                        return@setOnClickListener
                    }
                }
                applyChanges()
                return@setOnClickListener
            }
            showUnlockPrompt()
        }
        val close = view.findViewById<ImageView>(R.id.imgClose)
        closeButton = close
        close?.setOnClickListener {
            // -1 closes the dialog, and 5 steps back from a placed muscle sticker to the muscle
            // list. Any other tool is cancelled, which restores the filter and returns to the
            // list.
            when (selectedPart) {
                -1 -> dismiss()
                5 -> {
                    selectedPart = 4
                    muscleRecycler?.visibility = View.VISIBLE
                    magicLayout?.visibility = View.GONE
                }

                else -> cancelEditing()
            }
        }
        hideEditingControls()
        return view
    }

    /**
     * Wires the shared view model. An earned reward saves the same way as applyChanges, a
     * cancelled reward cancels the tool, and a change in the third LiveData refreshes the banner.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateAdBanner(getEditorViewModel().isPremium)
        getEditorViewModel().rewardEarned.observe(viewLifecycleOwner) {
            trackApply(selectedPart)
            SaveImageTask(this).execute()
        }
        getEditorViewModel().editCanceled.observe(viewLifecycleOwner) {
            cancelEditing()
        }
        getEditorViewModel().premiumChanged.observe(viewLifecycleOwner) {
            updateAdBanner(it)
        }
        // The renderer is initialised 300 ms later on photoEditorView's queue. The
        // GlSurfaceListener given here receives the renderer's callbacks.
        photoEditorView?.postDelayed({
            photoEditorView?.initRenderer(getSourceBitmap(), GlSurfaceListener(this))
        }, 300L)
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here because the dialog's window exists once the activity is created.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onStart() {
        super.onStart()
        dialog
    }

    /**
     * While no pose detector exists, a cancelable loading dialog covers the screen; its Cancel
     * button only closes that dialog.
     */
    override fun onResume() {
        super.onResume()
        if (poseDetector == null) {
            showLoading(context, true, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nulling the field after release makes queued render events, which check it for null,
        // skip the filter.
        if (deformFilter != null) {
            deformFilter!!.release(true)
            deformFilter = null
        }
        if (glSurfaceView != null) {
            glSurfaceView!!.release()
        }
    }

    /**
     * Stops pose detection before the dialog goes away.
     */
    override fun dismiss() {
        Log.d("dddd", "dismiss, stop pose processor")
        poseDetector?.stop()
        super.dismiss()
    }

    private fun getSourceBitmap(): Bitmap? = getEditorViewModel().sourceBitmap

    /**
     * Premium hides the container. Otherwise, and only when AdsManager has an instance, it loads a
     * banner or a native ad depending on the provider variant and shows the container. With no
     * instance the visibility stays as it was.
     */
    private fun updateAdBanner(isPremium: Boolean) {
        val banner = adsBanner
        if (banner != null) {
            if (isPremium) {
                banner.visibility = View.GONE
            } else if (AdsManager.getInstance() != null) {
                val editorViewModel = getEditorViewModel()
                if (editorViewModel.getAdProvider(requireContext()) == "0") {
                    val adView = createAdView(requireActivity())
                    loadBannerAd(
                        adView,
                        adsBanner!!,
                        getAdSize(),
                        adsContainer,
                        getEditorViewModel().getBannerAdUnitId(requireContext())
                    )
                } else {
                    loadNativeAd(
                        requireActivity(),
                        createNativeAdLoader(requireContext(), nativeTemplateMedia!!, nativeTemplate!!)
                    )
                }
                adsBanner!!.visibility = View.VISIBLE
            }
        }
    }

    private fun fetchPoseDetector() {
        trackEvent("pose_detect_requested")
        // Detection runs on the IO dispatcher. The bitmap is scaled to the render viewport so
        // landmark coordinates can be compared with the same viewport values used when placing
        // stickers. On an exception the loading dialog is hidden and the dialog closes.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A new processor replaces any earlier one. This also runs after slim and height
                // saves, so landmarks are found again on the changed image.
                poseDetector = BitmapPoseProcessor(requireContext(), PoseDetectorListener(this@BeautyDialog))
                poseDetector?.process(
                    Bitmap.createScaledBitmap(
                        photoEditorView!!.currentBitmap,
                        glSurfaceView!!.renderViewport.width,
                        glSurfaceView!!.renderViewport.height,
                        true
                    )
                )
            } catch (e: Exception) {
                Log.d("error", e.localizedMessage)
                withContext(Dispatchers.Main) {
                    showLoading(context, false, false)
                    Toast.makeText(context, getString(R.string.try_another_photo), Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }
        }
    }

    /**
     * Horizontal list of muscle overlays. Picking a free or premium item adds it as a sticker; a
     * premium pick also shows the premium icon and sets the flag the save button checks.
     */
    private fun setupMuscleList() {
        toolAdapter = MuscleAdapter(
            context,
            FilterCatalog.getMuscleItems(),
            1000,
            object : MuscleAdapter.Listener {
                override fun onItemSelected(bitmap: Bitmap) {
                    isPremiumFilterSelected = false
                    premiumIcon!!.visibility = View.INVISIBLE
                    addMuscleSticker(bitmap)
                }

                override fun onPremiumItemSelected(
                    name: String,
                    index: Int,
                    currentMode: EditMode,
                    config: String,
                    bitmap: Bitmap
                ) {
                    isPremiumFilterSelected = true
                    premiumIcon!!.visibility = View.VISIBLE
                    addMuscleSticker(bitmap)
                }
            })
        muscleRecycler!!.setHasFixedSize(true)
        muscleRecycler!!.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        muscleRecycler!!.adapter = toolAdapter
    }

    /**
     * Places a muscle overlay over the hips and sets selectedPart to 5, so close returns to the
     * list. The sticker is square and twice the hip distance wide: hips (400, 800) and (500, 800)
     * give size 200, x = 400 - 50 = 350 and y = 800 - 160 = 640. If the left hip lies outside the
     * viewport or size is 1 or less, the sticker is added without a position. A missing hip
     * landmark makes the !! throw.
     */
    private fun addMuscleSticker(bitmap: Bitmap) {
        magicLayout!!.visibility = View.VISIBLE
        muscleRecycler!!.visibility = View.INVISIBLE
        selectedPart = 5
        val (leftHipX, leftHipY) = poseDetector!!.getPoint(BodyLandmark.LEFT_HIP)
        val (rightHipX, rightHipY) = poseDetector!!.getPoint(BodyLandmark.RIGHT_HIP)
        val size = (Math.sqrt(
            Math.pow((leftHipX!! - rightHipX!!).toDouble(), 2.0) +
                Math.pow((leftHipY!! - rightHipY!!).toDouble(), 2.0)
        ) * 2).toInt()
        val x = (if (rightHipX >= leftHipX) leftHipX else rightHipX) - size / 4
        val y = (leftHipY + rightHipY) / 2.0f - size * 0.8f
        if (size > 1 && leftHipY < glSurfaceView!!.renderViewport.height && leftHipY > 0 &&
            leftHipX < glSurfaceView!!.renderViewport.width && leftHipX > 0
        ) {
            photoEditorView!!.addPositionedSticker(
                DrawableSticker(BitmapDrawable(resources, bitmap), size, size),
                6,
                x,
                y.toInt()
            )
            return
        }
        photoEditorView!!.addSticker(DrawableSticker(BitmapDrawable(resources, bitmap)))
    }

    /**
     * Undoes the filter, hides the tool controls and shows the tool list again.
     */
    private fun cancelEditing() {
        resetDeform()
        hideEditingControls()
        updateSelection(-1)
    }

    /**
     * Also removes every sticker, so switching tools starts with none.
     */
    fun hideEditingControls() {
        curtainView?.visibility = View.GONE
        photoEditorView?.setDrawCirclePoint(false)
        photoEditorView?.removeAllStickers()
        magicLayout?.visibility = View.GONE
        muscleRecycler?.visibility = View.GONE
    }

    /**
     * Same path as an earned reward: log the apply event, then save.
     */
    fun applyChanges() {
        trackApply(selectedPart)
        SaveImageTask(this).execute()
    }

    private fun isSideModeSelected(): Boolean = selectedPart in sideModeIds

    /**
     * Fades the view's background from transparent to the colour and back over one second, then
     * does it once more. ArgbEvaluator blends each channel, so the in-between values are real
     * colours.
     */
    private fun animateBackground(color: String, view: View?) {
        val animator = ObjectAnimator.ofInt(view, "backgroundColor", 0, Color.parseColor(color), 0)
        animator.duration = 1000L
        animator.setEvaluator(ArgbEvaluator())
        animator.repeatCount = 1
        animator.start()
    }

    /**
     * Opens the tool for the clicked row. Each branch logs, sets the title and calls its setup,
     * which sets mode, selectedPart, the seek-bar range and its baseline.
     */
    private fun onPartClicked(view: View) {
        // While a tool is open, flash the apply and close buttons instead of switching
        if (selectedPart != -1) {
            animateBackground("#FF5CF6", saveButton)
            animateBackground("#50018E", closeButton)
            return
        }
        when (view.id) {
            R.id.resetWaist -> resetDeform()

            R.id.wrapBoobs -> {
                trackEvent("boobs_selected")
                setShapeTitle(getString(R.string.breast))
                showBoobsEditor()
                curtainView?.visibility = View.GONE
            }

            R.id.wrapCorrect -> {
                trackEvent("correct_selected")
                setShapeTitle(getString(R.string.correct))
                showCorrectEditor()
                curtainView?.visibility = View.GONE
            }

            // Height: bar 0 to 36 with baseline 18, a horizontal curtain and zoom reset to 1.
            R.id.wrapHeight -> {
                trackEvent("height_selected")
                setShapeTitle("Height")
                updateSelection(7)
                mode = 13
                zoomLayout?.zoomTo(1.0f)
                showCurtain(CurtainOrientation.HORIZONTAL)
                intensity = 18
                intensitySeekBar?.max = 36
                intensitySeekBar?.progress = 18
            }

            R.id.wrapHip -> {
                trackEvent("hip_selected")
                setShapeTitle(getString(R.string.hips))
                showHipEditor()
                // Title and icon read by the rewarded-ad offer, through the properties noted at
                // the end.
                getEditorViewModel().rewardedTitle = getString(R.string.title_rewarded_hip)
                getEditorViewModel().rewardedIcon = R.drawable.ic_hip
                currentPartKey = "hip"
                curtainView?.visibility = View.GONE
            }

            R.id.wrapMuscle -> {
                trackEvent("muscle_selected")
                setShapeTitle(getString(R.string.muscles))
                showMuscleEditor()
                curtainView?.visibility = View.GONE
            }

            // Slim: bar 0 to 200 with baseline 100 and a vertical curtain.
            R.id.wrapSlim -> {
                trackEvent("slim_selected")
                setShapeTitle("Slim")
                updateSelection(6)
                mode = 12
                zoomLayout?.zoomTo(1.0f)
                showCurtain(CurtainOrientation.VERTICAL)
                intensity = 100
                intensitySeekBar?.max = 200
                intensitySeekBar?.progress = 100
            }

            R.id.wrapWaist -> {
                trackEvent("waist_selected")
                setShapeTitle(getString(R.string.waist))
                showWaistEditor()
                getEditorViewModel().rewardedTitle = getString(R.string.title_rewarded_waist)
                getEditorViewModel().rewardedIcon = R.drawable.ic_waist
                currentPartKey = "waist"
                curtainView?.visibility = View.GONE
            }
        }
    }

    /**
     * The key follows the last chosen part, hip or waist; the icon and title are the hip ones in
     * both cases.
     */
    private fun showUnlockPrompt() {
        getEditorViewModel().unlockRequest.value = UnlockFeatureEvent(
            currentPartKey,
            R.drawable.ic_hip,
            getString(R.string.unlock_dialog_title, getString(R.string.hips)),
            EditMode.BEAUTY
        )
    }

    /**
     * Restore and redraw both run on the renderer queue, so the redraw sees the restored state.
     */
    private fun resetDeform() {
        glSurfaceView?.queueRenderEvent(true) {
            deformFilter?.restore()
            glSurfaceView?.requestRender()
        }
    }

    /**
     * Stores the index and shows save and compare only while a tool is open. With -1 every row and
     * the list come back, the close icon becomes back and the title becomes body. Otherwise the
     * list is hidden, the other rows become invisible and the close icon becomes a cross.
     */
    private fun updateSelection(index: Int) {
        selectedPart = index
        saveButton!!.visibility = if (index == -1) View.INVISIBLE else View.VISIBLE
        compareButton!!.visibility = if (index == -1) View.INVISIBLE else View.VISIBLE
        if (isSideModeSelected() && !getEditorViewModel().isPremium) {
            premiumIcon?.visibility = View.VISIBLE
        } else {
            premiumIcon?.visibility = View.INVISIBLE
        }
        val size = functionItems!!.size
        for (i in 0 until size) {
            val item = functionItems!![i]
            if (i == index) {
                functionList!!.visibility = View.GONE
                closeButton!!.setImageResource(R.drawable.ic_close)
            } else if (index == -1) {
                functionList!!.visibility = View.VISIBLE
                item.container.visibility = View.VISIBLE
                closeButton!!.setImageResource(R.drawable.ic_back)
                // getString needs an attached fragment, so the title is left alone when there is
                // no context.
                if (context != null) {
                    setShapeTitle(getString(R.string.body))
                }
            } else {
                item.container.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Posts the event to the shared view model, flagged when the name contains "apply", then logs
     * it to Firebase Analytics.
     */
    private fun trackEvent(s: String) {
        getEditorViewModel().analyticsEvent.value = AnalyticsEvent(s, s.contains("apply"))
        Log.d("analytics", s)
        analytics?.logEvent(s, null)
    }

    /**
     * Maps selectedPart to its apply event; 4 and 5 both log muscle_apply, and -1 logs nothing.
     */
    private fun trackApply(i: Int) {
        if (i != -1) {
            when (i) {
                0 -> trackEvent("boobs_apply")
                1 -> trackEvent("waist_apply")
                2 -> trackEvent("hip_apply")
                3 -> trackEvent("correct_apply")
                4 -> trackEvent("muscle_apply")
                5 -> trackEvent("muscle_apply")
                6 -> trackEvent("slim_apply")
                7 -> trackEvent("height_apply")
            }
        }
    }

    private fun setShapeTitle(title: String) {
        shapeLabel!!.text = title
    }

    private fun showBoobsEditor() {
        // First use shows an instruction dialog that can't be cancelled. Its Done button closes it
        // and turns the prompt off, and ColorDrawable(0) makes the window background transparent.
        if (InstructionPrefs.shouldShowBoobsInstruction(context)) {
            val instructionLayout = LayoutInflater.from(context)
                .inflate(R.layout.boobs_instruction, contentContainer, false)
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setView(instructionLayout)
            val instructionDialog = builder.create()
            instructionLayout.findViewById<View>(R.id.btnDone).setOnClickListener {
                instructionDialog.dismiss()
                InstructionPrefs.setShowBoobsInstruction(context, false)
            }
            instructionDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            instructionDialog.show()
        }
        // The tool works from the shoulder and hip landmarks; a missing one makes the !! below
        // throw.
        val (leftShoulderX, leftShoulderY) = poseDetector!!.getPoint(BodyLandmark.LEFT_SHOULDER)
        val (rightShoulderX, rightShoulderY) = poseDetector!!.getPoint(BodyLandmark.RIGHT_SHOULDER)
        val (leftHipX, leftHipY) = poseDetector!!.getPoint(BodyLandmark.LEFT_HIP)
        val (rightHipX, rightHipY) = poseDetector!!.getPoint(BodyLandmark.RIGHT_HIP)
        intensity = 45
        magicLayout?.visibility = View.VISIBLE
        intensitySeekBar?.max = 90
        intensitySeekBar?.progress = 45
        photoEditorView?.setDrawCirclePoint(false)
        updateSelection(0)
        mode = 7
        photoEditorView?.stickers?.clear()
        photoEditorView?.setLocked(false)
        // Two circles sized from shoulder width and placed down each side by torso length / 3.6.
        // Right shoulder (300, 400) and left (700, 400) give width 400, size 181, half 90 and
        // shift 20. Right hip (320, 760) gives rightSide 360, so the right circle goes at (320,
        // 410), and the left one's x is 700 - 181 - 20 = 499.
        val shoulderWidth = Math.sqrt(
            Math.pow((leftShoulderX!! - rightShoulderX!!).toDouble(), 2.0) +
                Math.pow((leftShoulderY!! - rightShoulderY!!).toDouble(), 2.0)
        ).toInt()
        val size = (shoulderWidth / 2.2f).toInt()
        val rightSide = Math.sqrt(
            Math.pow((rightHipX!! - rightShoulderX).toDouble(), 2.0) +
                Math.pow((rightHipY!! - rightShoulderY).toDouble(), 2.0)
        ).toInt()
        val leftSide = Math.sqrt(
            Math.pow((leftHipX!! - leftShoulderX).toDouble(), 2.0) +
                Math.pow((leftHipY!! - leftShoulderY).toDouble(), 2.0)
        ).toInt()
        val shift = size / 9
        val rightX = rightShoulderX + shift
        val rightCenterY = rightShoulderY + (rightSide / 3.6f).toInt()
        val half = size / 2
        val rightY = rightCenterY - half
        val leftX = leftShoulderX - size - shift
        val leftY = leftShoulderY + (leftSide / 3.6f).toInt() - half
        // Positions are used only if the shoulders are more than 10 px apart, both circles end
        // above the viewport bottom and the right hip y isn't -1. Otherwise an error shows and
        // both circles are added without a position.
        if (shoulderWidth > 10) {
            if (rightY + half < glSurfaceView!!.renderViewport.height) {
                if (half + leftY < glSurfaceView!!.renderViewport.height && rightHipY != -1) {
                    photoEditorView!!.addStickerAt(
                        BeautySticker(context, 0, resources.getDrawable(R.drawable.circle), size, 0),
                        rightX,
                        rightY
                    )
                    photoEditorView!!.addStickerAt(
                        BeautySticker(context, 1, resources.getDrawable(R.drawable.circle), size, 0),
                        leftX,
                        leftY
                    )
                    return
                }
            }
        }
        showError("body_error_notfound", getString(R.string.error_body_not_found))
        photoEditorView!!.addSticker(BeautySticker(context, 0, resources.getDrawable(R.drawable.circle)))
        photoEditorView!!.addSticker(BeautySticker(context, 1, resources.getDrawable(R.drawable.circle)))
    }

    /**
     * Hip tool: one sticker twice the hip distance wide and half as tall, x a quarter width left
     * of the right hip, y a third of the size above the hip midpoint. Right hip (400, 800) and
     * left (500, 800) give size 200, x = 350 and y = 800 - 66 = 734. It is placed only when size >
     * 1 and the midpoint is above the viewport bottom; otherwise an error shows and it is added
     * without a position.
     */
    private fun showHipEditor() {
        if (InstructionPrefs.shouldShowHipInstruction(context)) {
            val instructionLayout = LayoutInflater.from(context)
                .inflate(R.layout.hip_instruction, contentContainer, false)
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setView(instructionLayout)
            val instructionDialog = builder.create()
            instructionLayout.findViewById<View>(R.id.btnDone).setOnClickListener {
                instructionDialog.dismiss()
                InstructionPrefs.setShowHipInstruction(context, false)
            }
            instructionDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            instructionDialog.show()
        }
        val (leftHipX, leftHipY) = poseDetector!!.getPoint(BodyLandmark.LEFT_HIP)
        val (rightHipX, rightHipY) = poseDetector!!.getPoint(BodyLandmark.RIGHT_HIP)
        val (leftShoulderX, leftShoulderY) = poseDetector!!.getPoint(BodyLandmark.LEFT_SHOULDER)
        val (rightShoulderX, rightShoulderY) = poseDetector!!.getPoint(BodyLandmark.RIGHT_SHOULDER)
        magicLayout!!.visibility = View.VISIBLE
        intensitySeekBar!!.max = 180
        intensitySeekBar!!.progress = 90
        intensity = 90
        photoEditorView!!.setDrawCirclePoint(false)
        photoEditorView!!.setLocked(false)
        updateSelection(2)
        mode = 9
        photoEditorView!!.stickers.clear()
        val size = (Math.sqrt(
            Math.pow((leftHipX!! - rightHipX!!).toDouble(), 2.0) +
                Math.pow((leftHipY!! - rightHipY!!).toDouble(), 2.0)
        ) * 2).toInt()
        val centerX = (leftHipX + rightHipX) / 2
        val centerY = (leftHipY + rightHipY) / 2
        val x = rightHipX - size / 4
        val y = centerY - size / 3
        if (size > 1) {
            if (centerY < glSurfaceView!!.renderViewport.height) {
                photoEditorView!!.addStickerAt(
                    BeautySticker(context, 2, resources.getDrawable(R.drawable.hip_1), size, size / 2),
                    x,
                    y
                )
                return
            }
        }
        showError("body_error_notfound", getString(R.string.error_body_not_found))
        photoEditorView!!.addSticker(BeautySticker(context, 2, resources.getDrawable(R.drawable.hip_1)))
    }

    /**
     * Correct mode uses no sticker and no seek bar. With the sticker list empty and the handled
     * sticker cleared, drags reach onTouchMove, which pushes pixels along the finger's path.
     */
    private fun showCorrectEditor() {
        if (InstructionPrefs.shouldShowCorrectInstruction(context)) {
            val instructionLayout = LayoutInflater.from(context)
                .inflate(R.layout.correct_instruction, contentContainer, false)
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setView(instructionLayout)
            val instructionDialog = builder.create()
            instructionLayout.findViewById<View>(R.id.btnDone).setOnClickListener {
                instructionDialog.dismiss()
                InstructionPrefs.setShowCorrectInstruction(context, false)
            }
            instructionDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            instructionDialog.show()
        }
        updateSelection(3)
        magicLayout!!.visibility = View.GONE
        photoEditorView?.setHandlingSticker(null)
        photoEditorView?.setLocked(false)
        photoEditorView?.setDrawCirclePoint(true)
        mode = 3
        circleRadius = DimensUtils.dpToPx(context, 10)
        photoEditorView?.setCircleRadius(circleRadius.toInt())
        photoEditorView?.stickers?.clear()
    }

    /**
     * Here the bar sets sticker alpha from 0 to 255 and starts fully opaque. intensity is 0
     * because the muscle branch uses progress directly.
     */
    private fun showMuscleEditor() {
        mode = 5
        updateSelection(4)
        muscleRecycler?.visibility = View.VISIBLE
        intensitySeekBar?.max = 255
        intensitySeekBar?.progress = 255
        intensity = 0
    }

    /**
     * Waist tool: a sticker 1.5 times the hip distance wide and half as tall, placed at the
     * midpoint of the right hip and right shoulder. Hips 100 apart give size 150; right shoulder
     * (400, 400) and right hip (420, 800) give centre (410, 600), accepted when 600 + 50 is under
     * the viewport height. Placement also needs size > 10 and a right hip y other than -1.
     */
    private fun showWaistEditor() {
        if (InstructionPrefs.shouldShowWaistInstruction(context)) {
            val instructionLayout = LayoutInflater.from(context)
                .inflate(R.layout.waise_instruction, contentContainer, false)
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setView(instructionLayout)
            val instructionDialog = builder.create()
            instructionLayout.findViewById<View>(R.id.btnDone).setOnClickListener {
                instructionDialog.dismiss()
                InstructionPrefs.setShowWaistInstruction(context, false)
            }
            instructionDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            instructionDialog.show()
        }
        val (leftHipX, leftHipY) = poseDetector!!.getPoint(BodyLandmark.LEFT_HIP)
        val (rightHipX, rightHipY) = poseDetector!!.getPoint(BodyLandmark.RIGHT_HIP)
        val (leftShoulderX, leftShoulderY) = poseDetector!!.getPoint(BodyLandmark.LEFT_SHOULDER)
        val (rightShoulderX, rightShoulderY) = poseDetector!!.getPoint(BodyLandmark.RIGHT_SHOULDER)
        magicLayout?.visibility = View.VISIBLE
        intensitySeekBar?.max = 180
        intensitySeekBar?.progress = 90
        intensity = 90
        photoEditorView?.setDrawCirclePoint(false)
        updateSelection(1)
        mode = 9
        photoEditorView?.setLocked(false)
        photoEditorView?.stickers?.clear()
        val size = (Math.sqrt(
            Math.pow((leftHipX!! - rightHipX!!).toDouble(), 2.0) +
                Math.pow((leftHipY!! - rightHipY!!).toDouble(), 2.0)
        ) * 1.5).toInt()
        val centerX = (rightHipX + rightShoulderX!!) / 2
        val centerY = (rightHipY + rightShoulderY!!) / 2
        if (size > 10) {
            val bottom = size / 3 + centerY
            if (bottom < glSurfaceView!!.renderViewport.height && rightHipY != -1) {
                photoEditorView!!.addStickerAt(
                    BeautySticker(context, 2, resources.getDrawable(R.drawable.hip_1), size, size / 2),
                    centerX,
                    centerY
                )
                return
            }
        }
        showError("body_error_notfound", getString(R.string.error_body_not_found))
        photoEditorView!!.addSticker(BeautySticker(context, 2, resources.getDrawable(R.drawable.hip_1)))
    }

    /**
     * Sizes the curtain to the rendered image and sets its box from landmarks in container
     * coordinates. Top comes from the higher hip, bottom from the lower ankle (or knee if an ankle
     * is missing), and left and right from the shoulders. A missing landmark is -1, and a side
     * outside its range becomes -1.
     */
    private fun showCurtain(orientation: CurtainOrientation) {
        val width = glSurfaceView!!.renderViewport.width
        val height = glSurfaceView!!.renderViewport.height
        curtainView?.setImageSize(width, height)
        magicLayout?.visibility = View.VISIBLE
        val container = glSurfaceView!!.parent.parent as View
        // The image is centred in its container, so landmarks are shifted by the margins
        val offsetX = (container.width - width) / 2
        val offsetY = (container.height - height) / 2
        val rightShoulderX = poseDetector!!.getPoint(BodyLandmark.RIGHT_SHOULDER).first ?: -1
        val rightHipX = poseDetector!!.getPoint(BodyLandmark.RIGHT_HIP).first ?: -1
        val leftShoulderX = poseDetector!!.getPoint(BodyLandmark.LEFT_SHOULDER).first ?: -1
        val leftHipX = poseDetector!!.getPoint(BodyLandmark.LEFT_HIP).first ?: -1
        val leftHipY = poseDetector!!.getPoint(BodyLandmark.LEFT_HIP).second ?: -1
        val rightHipY = poseDetector!!.getPoint(BodyLandmark.RIGHT_HIP).second ?: -1
        var leftAnkleY = poseDetector!!.getPoint(BodyLandmark.LEFT_ANKLE).second ?: -1
        var rightAnkleY = poseDetector!!.getPoint(BodyLandmark.RIGHT_ANKLE).second ?: -1
        if (leftAnkleY == -1) {
            leftAnkleY = poseDetector!!.getPoint(BodyLandmark.LEFT_KNEE).second ?: -1
        }
        if (rightAnkleY == -1) {
            rightAnkleY = poseDetector!!.getPoint(BodyLandmark.RIGHT_KNEE).second ?: -1
        }
        val curtain = curtainView
        val top = Math.min(leftHipY + offsetY, rightHipY + offsetY).takeIf { it > 0 } ?: -1
        val bottom = Math.max(leftAnkleY + offsetY, rightAnkleY + offsetY).takeIf { it < height } ?: -1
        val left = Math.min(rightShoulderX + offsetX, leftShoulderX + offsetX).takeIf { it > 0 } ?: -1
        val right = Math.max(rightShoulderX + offsetX, leftShoulderX + offsetX).takeIf { it < width } ?: -1
        curtain?.setBounds(orientation, left, right, top, bottom)
        curtain?.visibility = View.VISIBLE
    }

    private fun showError(eventName: String, message: String) {
        trackEvent(eventName)
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * When show is true and the fragment isn't being removed, builds a fresh dialog from
     * progress_layout, titled processing, that back and outside taps can't close. cancelable adds
     * a negative Cancel button that only closes it. Any other call dismisses it.
     */
    fun showLoading(context: Context?, show: Boolean, cancelable: Boolean) {
        Log.d("Loading", "showLoading: $show")
        if (show && !isRemoving) {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
            if (context != null) {
                val builder = AlertDialog.Builder(context)
                val dialogView = layoutInflater.inflate(R.layout.progress_layout, null)
                builder.setView(dialogView)
                loadingDialog = builder.create()
                loadingDialog?.setCancelable(false)
                loadingDialog?.setTitle(getString(R.string.processing))
                if (cancelable) {
                    loadingDialog?.setButton(-2, "Cancel") { _, _ ->
                        loadingDialog?.dismiss()
                    }
                }
                loadingDialog?.show()
            }
        } else {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Holds a tool row's container, icon, label and drawables; only container is read in this
     * class.
     */
    inner class FunctionItem(
        val container: RelativeLayout,
        private var imageView: ImageView,
        private var textView: TextView,
        private var icon: Int,
        private var selectedIcon: Int,
        private var unselectedIcon: Int,
        private var index: Int
    )

    /**
     * Holds the dialog weakly, so a task that outlives it doesn't keep it reachable; each step
     * checks for null.
     */
    class SaveImageTask(beautyDialog: BeautyDialog) : AsyncTask<Void, Void, Bitmap>() {
        private val dialogReference = WeakReference(beautyDialog)

        /**
         * Muscle mode saves through photoEditor and other modes capture photoEditorView. Both
         * report through callbacks, and the one-slot array is the box the callback writes into
         * while this thread polls.
         */
        override fun doInBackground(vararg voids: Void?): Bitmap {
            Log.d("dddd", "body dialog SI doinbg")
            val bitmaps = arrayOf<Bitmap?>(null)
            val beautyDialog = dialogReference.get()
            if (beautyDialog != null) {
                if (beautyDialog.mode == 5) {
                    beautyDialog.photoEditor!!.saveAsBitmap { bitmap -> bitmaps[0] = bitmap }
                } else {
                    beautyDialog.photoEditorView!!.captureBitmap { bitmap -> bitmaps[0] = bitmap }
                }
            }
            // Wait until one of the callbacks delivers the result
            while (true) {
                val bitmap = bitmaps[0]
                if (bitmap != null) {
                    return bitmap
                }
                try {
                    Thread.sleep(100L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Makes the captured bitmap the new source. The bitmap already contains the deformation,
         * so the filter is restored to keep it from being applied twice. Muscle mode clears the
         * stickers and shows the surface hidden in onPreExecute. Touches come back and the result
         * goes to the view model; after a slim or height save, pose detection runs again on the
         * new image.
         */
        override fun onPostExecute(bitmap: Bitmap?) {
            val beautyDialog = dialogReference.get()
            Log.d("dddd", "body dialog SI postexec")
            if (beautyDialog != null) {
                beautyDialog.photoEditorView!!.setImageSource(bitmap)
                if (beautyDialog.mode == 5) {
                    beautyDialog.photoEditorView!!.stickers.clear()
                    beautyDialog.photoEditorView!!.glSurfaceView.alpha = 1.0f
                }
                beautyDialog.showLoading(beautyDialog.context, false, false)
                try {
                    // Exceptions are swallowed, so a missing dialog or window doesn't stop the
                    // remaining steps.
                    beautyDialog.dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                } catch (e: Exception) {
                }
                beautyDialog.glSurfaceView!!.queueRenderEvent(true) {
                    if (beautyDialog.deformFilter != null) {
                        beautyDialog.deformFilter!!.restore()
                        beautyDialog.glSurfaceView!!.requestRender()
                    }
                }
                // A save with no tool open ends the dialog.
                if (beautyDialog.selectedPart == -1) {
                    beautyDialog.dismiss()
                }
                beautyDialog.getEditorViewModel().editResult.value = EditResult(bitmap, false)
                if (beautyDialog.selectedPart == 7 || beautyDialog.selectedPart == 6) {
                    beautyDialog.showLoading(beautyDialog.context, true, true)
                    beautyDialog.fetchPoseDetector()
                }
                beautyDialog.updateSelection(-1)
                beautyDialog.hideEditingControls()
            }
        }

        override fun onPreExecute() {
            Log.d("dddd", "body dialog SI preexec")
            val beautyDialog = dialogReference.get()
            if (beautyDialog != null) {
                Log.d("dddd", "save state 1")
                // Block touches on the dialog while the image is being saved
                beautyDialog.dialog!!.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // Muscle mode deselects the sticker and hides the GL surface while the save runs;
                // onPostExecute restores the alpha.
                if (beautyDialog.mode == 5) {
                    beautyDialog.photoEditorView!!.setHandlingSticker(null)
                    beautyDialog.photoEditorView!!.glSurfaceView.alpha = 0.0f
                }
                beautyDialog.showLoading(beautyDialog.context, true, false)
            }
        }
    }

    // Read by GlSurfaceListener and PoseDetectorListener.
    fun getSourceBitmapFor(): Bitmap? = getSourceBitmap()
    fun getGlSurfaceView(): ImageRenderer2? = glSurfaceView
    fun getPhotoEditor(): PhotoEditorView? = photoEditorView
    fun getCurtainView(): CurtainView? = curtainView
    fun getStickerScale(): Float = stickerScale
    fun setStickerScale(scale: Float) { stickerScale = scale }
    fun getDeformFilter(): CGEDeformFilterWrapper? = deformFilter
    /**
     * The only way a filter reaches this dialog; every deform path stays inactive until it is
     * called.
     */
    fun setDeformFilter(filter: CGEDeformFilterWrapper?) { deformFilter = filter }
    fun fetchPoseDetectorFor() = fetchPoseDetector()
    fun getPoseDetector(): PoseProcessor? = poseDetector
    fun logAnalytics(event: String) = trackEvent(event)

    // The base dialog's and the editor view model's names for what this dialog calls.
    private fun getEditorViewModel(): ImageEditViewModel = sharedViewModel()
    /**
     * Backed by the base class's container; assigning a view that isn't a ViewGroup throws
     * ClassCastException.
     */
    private var adsBanner: View?
        get() = adContainer
        set(value) { adContainer = value as ViewGroup? }
    private val adsContainer: ViewGroup? get() = adContainer
    private fun createAdView(activity: Activity): AdView = createBannerAdView(activity)
    private fun getAdSize(): AdSize = getBannerAdSize(requireActivity())
    /**
     * Reorders the arguments for the base class and builds the ad request there.
     */
    private fun loadBannerAd(adView: AdView, container: View, size: AdSize, layout: ViewGroup?, unitId: String) =
        loadBannerAd(size, container as ViewGroup, buildAdRequest(), adView, unitId)

    companion object {
        // Creates the dialog, shows it under tag "BeautyDialog" and returns the instance.
        fun show(appCompatActivity: AppCompatActivity): BeautyDialog {
            val beautyDialog = BeautyDialog()
            beautyDialog.show(appCompatActivity.supportFragmentManager, "BeautyDialog")
            return beautyDialog
        }
    }
}

/**
 * Aliases that give the view-model members the names used above.
 */
private fun ImageEditViewModel.getAdProvider(context: Context) = getBannerVariant(context)
private fun ImageEditViewModel.getBannerAdUnitId(context: Context) = getAdBannerId(context)
/**
 * Observed in onViewCreated: success triggers a save, a cancelled reward cancels the tool, and the
 * banner value goes to updateAdBanner as isPremium.
 */
private val ImageEditViewModel.rewardEarned get() = successData
private val ImageEditViewModel.editCanceled get() = rewardCancelledData
private val ImageEditViewModel.premiumChanged get() = bannerLoadedData
// The editor shows the rewarded-ad offer with currentFilter as its title and downloadProgress as its icon.
private var ImageEditViewModel.rewardedTitle: String?
    get() = currentFilter
    set(value) { currentFilter = value }
private var ImageEditViewModel.rewardedIcon: Int
    get() = downloadProgress
    set(value) { downloadProgress = value }
/**
 * A missing landmark becomes (null, null). The tool setups turn that into a !! exception, while
 * showCurtain maps it to -1.
 */
private fun PoseProcessor.getPoint(landmark: BodyLandmark): Pair<Int?, Int?> = getLandmark(landmark) ?: Pair(null, null)
private fun PhotoEditor.Builder.setScalable(scalable: Boolean) = setPinchTextScalable(scalable)
private fun PhotoEditor.saveAsBitmap(callback: BitmapCallback) = saveBitmap(callback)
private fun PhotoEditorView.captureBitmap(callback: BitmapCallback) = saveAsBitmap(callback)
private val PhotoEditorView.currentSticker: Sticker? get() = handlingSticker
private fun PhotoEditorView.addPositionedSticker(sticker: Sticker, position: Int, x: Int, y: Int) = addStickerAt(sticker, x, y)
private fun ZoomLayout.zoomTo(scale: Float) = setScale(scale)
private fun CurtainView.setImageSize(width: Int, height: Int) = setContentSize(width, height)
private fun CurtainView.setBounds(orientation: CurtainOrientation, left: Int, right: Int, top: Int, bottom: Int) =
    setCurtainBounds(orientation, left, right, top, bottom)
private fun CurtainView.getStartPoint() = getStartEdge()
private fun CurtainView.getEndPoint() = getEndEdge()
