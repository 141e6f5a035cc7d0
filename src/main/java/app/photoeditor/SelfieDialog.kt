/*
 * Hosts the full-screen selfie editor, where one face or background tool at a time is applied to a
 * working bitmap shown on a GL surface. A tool click checks that its model file is on disk, or
 * asks for it through the shared view model. It then sets up the seek bars, colour list and
 * stickers and hands segmentation or blur work to SelfieViewModel. Results come back through
 * LiveData observers that push bitmaps to the GL renderer and toggle loading and panels. The face
 * tool instead warps the image on the GL thread with a deform filter, driven by sticker drags and
 * the intensity seek bar. Applying a tool saves the edited view, publishes the result to the
 * shared view model and returns to the tool list with selectedIndex reset to -1.
 */
package app.photoeditor

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ads2.AdManager
import app.gl.ImageRenderer2
import segmentation.HairSegmenter
import app.image.FacePart
import app.image.ModelFileUtil
import app.segment.FaceMakeupRecolor
import app.segment.TfliteMaskGenerator
import app.support.PreferenceUtil
import events.AnalyticsEvent
import events.EditResult
import events.UnlockFeatureEvent as UnlockRequest
import com.caltefen.fitpix.R
import sticker.BeautySticker
import sticker.EditorCanvas
import sticker.IconSticker
import sticker.Sticker
import com.caltefen.lovecollage.view.PhotoEditorView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import floatingwidget.BaseDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.wysaid.nativePort.CGEDeformFilterWrapper
import sticker.ZoomIconEvent
import editing.EditMode as LockedFeature
import vision.FaceLandmark
import vision.VisionDetector
import facedetection.FaceDetector
import kotlin.math.abs

/**
 * A dialog fragment that also receives colour picks from ColorPickerAdapter. Its state is kept in
 * mutable fields that the listeners, observers and tool-start methods all read and write on the
 * main thread, apart from the deform work queued onto the GL renderer.
 */
class SelfieDialog : BaseDialogFragment(), ColorPickerAdapter.OnColorSelectedListener {
    /**
     * Working copy of the image that segmentation, blur and recolour calls receive. It is set once
     * face detection finishes and is rescaled to the render viewport size after each save or
     * cancel.
     */
    private var imageBitmap: Bitmap? = null
    private var resultBitmap: Bitmap? = null
    /**
     * Renderer taken from PhotoEditorView in onViewCreated; deform calls and restores go through
     * its queueRenderEvent so they run on its thread.
     */
    private var glSurfaceView: ImageRenderer2? = null
    /**
     * Created on the render thread only after face detection completes, so every deform path
     * checks it for null first; it is released and cleared in releaseResources.
     */
    private var deformWrapper: CGEDeformFilterWrapper? = null

    /**
     * Gate for seek-bar deforming: onProgressChanged warps the face only when this equals 4, which
     * showFaceDetection sets.
     */
    private var stepCount = 7

    private var tools: MutableList<ToolItem>? = null

    private var previousX = 0f
    private var previousY = 0f

    private var progressContainer: ViewGroup? = null
    /**
     * Null until loadPreviewAsync finishes; onResume shows the loading state while it is still
     * null, and showFaceDetection stops early without it.
     */
    internal var faceDetector: VisionDetector? = null

    /**
     * Shared by the hair, lips, brows, eyes, teeth and skin tools and created lazily as a
     * FaceMakeupRecolor.
     */
    private var segmenter: HairSegmenter? = null
    /**
     * Kept apart from segmenter so the bokeh mask generator and the face recolouring segmenter do
     * not replace each other.
     */
    private var bokehSegmenter: HairSegmenter? = null

    private var scale = 1.0f
    private var selectedFeature: FacePart? = null
    /**
     * Hex colour string passed to applyHairColor; teeth force it to white and the colour list sets
     * it to its first entry on open.
     */
    private var selectedColor: String? = null

    /**
     * Last intensity seek-bar position read for skin smoothing, stored before being doubled for
     * the view model.
     */
    private var progressValue = 0
    /**
     * Strength value reused by every segmentHair call, including colour changes, so a new colour
     * keeps the last chosen strength.
     */
    private var intensity = 0.80f
    private var analytics: FirebaseAnalytics? = null

    /**
     * Centre of the face seek bar: showFaceDetection sets max 14 and progress 7, so progress minus
     * 7 gives a signed step count from -7 to 7.
     */
    private val baseStep = 7

    /**
     * Tool index from setSelectedIndex: -1 means no tool is open, 0 is the face tool and 1 to 7
     * match ToolItem.index.
     */
    private var selectedIndex = -1
    private val faceToolIndices = IntArray(0)
    /**
     * A getter, so sharedViewModel() is evaluated again on every access rather than cached.
     */
    private val sharedViewModel get() = sharedViewModel()

    internal var viewModel: SelfieViewModel? = null

    /**
     * Routes both seek bars by comparing the calling SeekBar with the view found by id, then
     * branches on selectedFeature. Only bokeh and the face warp react while the thumb moves; the
     * segmentation tools wait for the thumb to be released.
     */
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (seekBar == view?.findViewById<SeekBar>(R.id.intensitySeekBar)) {
                // Bokeh blur is re-requested on every progress change, using the bar's current
                // progress.
                if (selectedFeature == FacePart.BOKEH) {
                    viewModel?.applyBlur(view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress, imageBitmap)
                } else if (selectedFeature == FacePart.FACE) {
                    // Example: progress 10 gives steps 3 (widen); progress 4 gives -3 (narrow);
                    // progress 7 gives 0, which leaves the restored image.
                    val steps = progress - baseStep
                    val viewport = glSurfaceView!!.renderViewport
                    val width = viewport.width.toFloat()
                    val height = viewport.height.toFloat()

                    // The viewport size is read here on the main thread and captured in the
                    // lambda, so the deform runs with the size at the time of the change.
                    if (stepCount == 4) {
                        glSurfaceView!!.queueRenderEvent(true) { deformStickers(steps, width, height) }
                    }
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // Each face sticker is told a deform drag is starting before any progress change is
            // handled; the cast assumes every sticker on the canvas is a BeautySticker.
            if (selectedFeature == FacePart.FACE) {
                val canvas = view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!
                for (sticker in canvas.stickers) {
                    (sticker as BeautySticker).onStartDeform()
                }
            }

            // Cancels any skin job in flight when the user starts dragging, so only the value at
            // release is processed.
            if (seekBar == view?.findViewById<SeekBar>(R.id.intensitySeekBar) && selectedFeature == FacePart.FACE_SKIN) {
                Log.d("dddd", "start progress")
                viewModel?.cancelJob()
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (seekBar == view?.findViewById<SeekBar>(R.id.intensitySeekBar)) {
                if (selectedFeature == FacePart.FACE_SKIN) {
                    showLoading(true)
                    progressValue = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress
                    // The view model receives twice the bar position: with max 200 this spans 0 to
                    // 400, and the default 60 becomes the 120 that startSkinSegmentation starts
                    // with.
                    viewModel?.smoothSkin(segmenter, imageBitmap, progressValue * 2)
                } else if (selectedFeature == FacePart.EYES) {
                    val s = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!
                    if (s.progress > 0 && segmenter != null) {
                        showLoading(true)
                        intensity = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress.toFloat()
                        segmentHair(intensity)
                    }
                } else if (selectedFeature == FacePart.BROWS) {
                    val s = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!
                    if (s.progress > 0 && segmenter != null) {
                        showLoading(true)
                        // With max 80 the value ranges from 0.01 to 0.8; 70 becomes 0.7.
                        intensity = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress / 100f
                        segmentHair(intensity)
                    }
                } else if (selectedFeature == FacePart.TEETH) {
                    if (segmenter != null) {
                        Log.d("dddd", "sd = " + view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress / 100f)
                        showLoading(true)
                        intensity = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress / 100f
                        segmentHair(intensity)
                    }
                } else if (selectedFeature == FacePart.FACE) {
                    glSurfaceView!!.requestRender()
                }
            } else if (seekBar == view?.findViewById<SeekBar>(R.id.colorSeekBar)) {
                if (selectedFeature == FacePart.HAIR || selectedFeature == FacePart.LIPS || selectedFeature == FacePart.BROWS) {
                    if (segmenter != null) {
                        Log.d("dddd", "sd = " + view?.findViewById<SeekBar>(R.id.colorSeekBar)!!.progress / 100f)
                        showLoading(true)
                        intensity = view?.findViewById<SeekBar>(R.id.colorSeekBar)!!.progress / 100f
                        segmentHair(intensity)
                    }
                }
            }
        }
    }

    /**
     * One listener shared by every tool wrapper set up in setupTools; onToolClick tells them apart
     * by view id.
     */
    private val clickListener = View.OnClickListener { v -> onToolClick(v) }

    /**
     * Warps every face sticker by a signed step count, starting from the undeformed image each
     * time. For each sticker it computes three point pairs per side from its mapped bounds and
     * centre and applies six small forward deforms per step. Negative steps push each point toward
     * the centre and positive steps push it outward; width and height are the render viewport
     * size.
     */
    private fun deformStickers(steps: Int, width: Float, height: Float) {
        val wr = deformWrapper ?: return
        // Restoring first makes the result depend only on the current bar position; without it
        // each progress change would add to the previous warp.
        wr.restore()
        val canvas = view?.findViewById<PhotoEditorView>(R.id.photoEditorView)
        val stickers = canvas?.stickers ?: return
        if (stickers.isEmpty()) return

        for (sticker in stickers) {
            val beauty = sticker as BeautySticker
            // A sticker with no mapped centre ends the whole method, so stickers after it are left
            // unwarped for this call.
            val point = beauty.mappedCenterPoint ?: return
            val bounds = beauty.mappedBound
            val halfSize = beauty.radius / 2

            // Left points lie a quarter and a half of the way from bounds.left toward the midpoint
            // of left and centre x, and a quarter and a half of the way down the height. Example:
            // left 100, centre x 300, top 0, bottom 400 gives start (150, 100) and end (200, 200).
            val startLeftX = bounds.left + ((bounds.left + point.x) / 2 - bounds.left) / 2
            val endLeftX = (bounds.left + point.x) / 2
            val leftY = bounds.top + ((bounds.bottom + bounds.top) / 2 - bounds.top) / 2
            val endLeftY = (bounds.bottom + bounds.top) / 2
            // Mirror of the left side: right 500, centre x 300, top 0, bottom 400 gives start
            // (450, 100) and end (400, 200).
            val startRightX = bounds.right - (bounds.right - (bounds.right + point.x) / 2) / 2
            val endRightX = (point.x + bounds.right) / 2
            val rightY = bounds.top + (((bounds.bottom + bounds.top) / 2) - bounds.top) / 2
            val endRightY = (bounds.bottom + bounds.top) / 2

            // The six deforms repeat |steps| times, so strength grows in whole steps: steps -3
            // runs 18 deforms per sticker. The strengths rise from 0.002 at the top corner to
            // 0.005 and 0.007 at the inner points.
            val stepsCount = abs(steps)
            for (i in 0 until stepsCount) {
                // Negative steps move right-side points left by halfSize and left-side points
                // right, pulling the outline inward.
                if (steps < 0) {
                    wr.forwardDeform(
                        bounds.right,
                        bounds.top,
                        bounds.right - halfSize.toFloat(),
                        bounds.top,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.002f
                    )
                    wr.forwardDeform(
                        startRightX,
                        rightY,
                        startRightX - halfSize,
                        rightY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.005f
                    )
                    wr.forwardDeform(
                        endRightX,
                        endRightY,
                        endRightX - halfSize,
                        endRightY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.007f
                    )
                    wr.forwardDeform(
                        bounds.left,
                        bounds.top,
                        bounds.left + halfSize.toFloat(),
                        bounds.top,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.002f
                    )
                    wr.forwardDeform(
                        startLeftX,
                        leftY,
                        startLeftX + halfSize,
                        leftY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.005f
                    )
                    wr.forwardDeform(
                        endLeftX,
                        endLeftY,
                        endLeftX + halfSize,
                        endLeftY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.007f
                    )
                } else {
                    // Positive steps reverse each direction, moving right-side points right and
                    // left-side points left, so the outline widens.
                    wr.forwardDeform(
                        bounds.right,
                        bounds.top,
                        bounds.right + halfSize.toFloat(),
                        bounds.top,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.002f
                    )
                    wr.forwardDeform(
                        startRightX,
                        rightY,
                        startRightX + halfSize,
                        rightY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.005f
                    )
                    wr.forwardDeform(
                        endRightX,
                        endRightY,
                        endRightX + halfSize,
                        endRightY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.007f
                    )
                    wr.forwardDeform(
                        bounds.left,
                        bounds.top,
                        bounds.left - halfSize.toFloat(),
                        bounds.top,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.002f
                    )
                    wr.forwardDeform(
                        startLeftX,
                        leftY,
                        startLeftX - halfSize,
                        leftY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.005f
                    )
                    wr.forwardDeform(
                        endLeftX,
                        endLeftY,
                        endLeftX - halfSize,
                        endLeftY,
                        width,
                        height,
                        beauty.radius.toFloat(),
                        0.007f
                    )
                }
            }
        }
    }

    // Drags the deform grid from the previous touch point to the current one
    private fun deformAt(startX: Float, startY: Float, endX: Float, endY: Float, width: Float?, height: Float?) {
        // Touch moves can arrive before the render thread has created the deform filter; those
        // drags are dropped. The width and height come from the viewport captured in onTouchMove.
        if (deformWrapper == null) return
        deformWrapper!!.forwardDeform(startX, startY, endX, endY, width!!, height!!, 200.0f, 0.02f)
    }

    /**
     * Every recolour tool (hair, lips, brows, eyes, teeth) goes through here with the current
     * colour and selectedFeature, and the view model decides the treatment. The segmenter is
     * created lazily if a tool reaches this before skin smoothing has made one.
     */
    private fun segmentHair(value: Float) {
        try {
            if (segmenter == null) {
                segmenter = FaceMakeupRecolor(requireActivity())
            }
            viewModel?.applyHairColor(segmenter, imageBitmap, value, selectedColor, selectedFeature)
        } catch (e: Exception) {
            showLoading(false)
            FirebaseCrashlytics.getInstance().log("segmentHair error")
        }
    }

    /**
     * Logs to logcat and sends the same id to Firebase Analytics when the instance was created in
     * onCreate.
     */
    internal fun logEvent(id: String) {
        Log.d("analytics", id)
        analytics?.logEvent(id, null)
    }

    /**
     * Sends the apply event twice, once to the shared view model flagged true (the selection
     * events use false) and once to Firebase; a null feature sends nothing.
     */
    private fun logApply(feature: FacePart?) {
        if (feature != null) {
            sharedViewModel.analyticsEvent.value = AnalyticsEvent("${feature.label}_apply", true)
            logEvent("${feature.label}_apply")
        }
    }

    private fun setTitle(title: String) {
        view?.findViewById<TextView>(R.id.selfieTitle)!!.text = title
    }

    /**
     * Called on the render thread from resetBitmap, so restore and redraw happen there.
     */
    private fun restoreDeform() {
        if (deformWrapper != null) {
            deformWrapper!!.restore()
            glSurfaceView!!.requestRender()
        }
    }

    /**
     * True only when selectedIndex is one of the values in faceToolIndices; this decides the lock
     * icon, the unlock dialog and the flag in EditResult.
     */
    private fun isFaceToolSelected(): Boolean {
        return faceToolIndices.any { selectedIndex == it }
    }

    /**
     * Reads the device's total memory and reports whether it is above 3900 MB, also writing which
     * side it fell on to the Crashlytics log.
     */
    private fun hasEnoughRam(): Boolean {
        val activityManager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // totalMem is in bytes, and 1048576 bytes make one MiB: a device reporting 4,294,967,296
        // bytes gives 4096, above the threshold.
        val totalMegs = memoryInfo.totalMem / 1048576
        FirebaseCrashlytics.getInstance().log(
            if (totalMegs > 3900L) "RAM more 3900" else "RAM less 3900"
        )
        return totalMegs > 3900L
    }

    /**
     * Switches the toolbar between list mode (index -1) and tool mode: save and compare appear
     * only in tool mode, and the lock icon appears for face tools when the user is not premium.
     */
    private fun setSelectedIndex(index: Int) {
        selectedIndex = index

        // The save and compare buttons are hidden with INVISIBLE rather than GONE, so the toolbar
        // layout does not shift.
        view?.findViewById<ImageView>(R.id.imgSave)!!.visibility =
            if (index == -1) ImageView.INVISIBLE else ImageView.VISIBLE

        view?.findViewById<ImageView>(R.id.imgCompare)!!.visibility =
            if (index == -1) ImageView.INVISIBLE else ImageView.VISIBLE

        if (isFaceToolSelected() && !sharedViewModel.isPremium) {
            view?.findViewById<ImageView>(R.id.imgLock)?.visibility = ImageView.VISIBLE
        } else {
            view?.findViewById<ImageView>(R.id.imgLock)?.visibility = ImageView.INVISIBLE
        }

        // Runs once per entry of tools, comparing its tool index with the given one; the face tool
        // (0) has no entry and matches the first.
        for (i in 0 until tools!!.size) {
            val tool = tools!![i]
            if (tool.index == index || (index == 0 && i == 0)) {
                val container = view?.findViewById<LinearLayout>(R.id.llFeatures)!!
                container.visibility = LinearLayout.GONE
                val backIcon = view?.findViewById<ImageView>(R.id.imgClose)!!
                backIcon.setImageResource(R.drawable.ic_close)
            } else {
                if (index == -1) {
                    val container = view?.findViewById<LinearLayout>(R.id.llFeatures)!!
                    container.visibility = LinearLayout.VISIBLE
                    tool.container.visibility = LinearLayout.VISIBLE
                    val backIcon = view?.findViewById<ImageView>(R.id.imgClose)!!
                    backIcon.setImageResource(R.drawable.ic_back)
                    if (context != null) {
                        setTitle(getString(R.string.selfie))
                    }
                } else {
                    tool.container.visibility = LinearLayout.INVISIBLE
                }
            }
        }
    }

    /**
     * Flashes a view from transparent to the given colour and back over one second, used to point
     * at the save and close buttons.
     */
    private fun animateBackgroundColor(colorHex: String, targetView: View?) {
        val fromColor = Color.TRANSPARENT
        val toColor = Color.parseColor(colorHex)
        // Animating the int backgroundColor property needs ArgbEvaluator so each channel is
        // blended; a plain int evaluator would step through unrelated colours.
        val anim = ObjectAnimator.ofInt(targetView, "backgroundColor", fromColor, toColor, fromColor)
        anim.duration = 1000
        anim.setEvaluator(ArgbEvaluator())
        // repeatCount 1 plays the pulse a second time, so the flash lasts two seconds in total.
        anim.repeatCount = 1
        anim.start()
    }

    /**
     * Tool tile width is the screen width divided by 5.5: 1080 px gives 196.36, which the caller
     * truncates to 196. A null context throws on the !! and falls back to 158.
     */
    private fun computePreviewWidth(context: Context?): Float {
        var width = 158.0f
        try {
            val displayMetrics = context?.resources?.displayMetrics
            // Any exception, including the null context, leaves width at 158.
            width = displayMetrics!!.widthPixels / 5.5f
        } catch (ignored: Exception) {
        }
        return width
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Banner variant "0" uses the banner container, and any other value uses the native one;
        // the container is only made visible for non-premium users.
        adContainer = view.findViewById(
            if (sharedViewModel.getBannerVariant(requireContext()) == "0") R.id.adBanner else R.id.adNative
        )
        if (!sharedViewModel.isPremium) {
            adContainer!!.visibility = View.VISIBLE
        }

        // Null if the layout has no PhotoEditorView; most later uses go through !! or ?. on this
        // field.
        glSurfaceView = view.findViewById<PhotoEditorView>(R.id.photoEditorView)?.glSurfaceView

        val windowWidth = computePreviewWidth(context).toInt()

        setupTools(windowWidth)

        // Both bars share seekListener, which tells them apart by comparing the calling SeekBar
        // with the view found by id.
        val s = view.findViewById<SeekBar>(R.id.colorSeekBar)
        s?.setOnSeekBarChangeListener(seekListener)
        view.findViewById<SeekBar>(R.id.intensitySeekBar)?.setOnSeekBarChangeListener(seekListener)

        // Builds the tool list on a background dispatcher. Each ToolItem's last argument is the
        // index that setSelectedIndex and showUnlockDialog match against: bokeh 1, hair 2, lips 3,
        // brows 4, skin 5, eyes 6, teeth 7. Until this finishes tools is null, and
        // setSelectedIndex and showUnlockDialog read it with !!.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            tools = ArrayList()
            tools?.add(
                ToolItem(
                    view.findViewById(R.id.wrapBackground)!!,
                    view.findViewById(R.id.bokeh)!!,
                    view.findViewById(R.id.txtBokeh)!!,
                    R.drawable.ic_bokeh,
                    R.drawable.ic_bokeh_selected,
                    R.drawable.ic_bokeh_unselected,
                    1
                )
            )
            tools?.add(
                ToolItem(
                    view.findViewById(R.id.wrapHair)!!,
                    view.findViewById(R.id.hair)!!,
                    view.findViewById(R.id.txtHair)!!,
                    R.drawable.ic_hair,
                    R.drawable.ic_hair_selected,
                    R.drawable.ic_hair_unselected,
                    2
                )
            )
            tools?.add(
                ToolItem(
                    view.findViewById(R.id.wrapLips)!!,
                    view.findViewById(R.id.lips)!!,
                    view.findViewById(R.id.txtLips)!!,
                    R.drawable.ic_lips,
                    R.drawable.ic_lips_selected,
                    R.drawable.ic_lips_unselected,
                    3
                )
            )
            tools?.add(
                ToolItem(
                    view.findViewById(R.id.wrapBrows)!!,
                    view.findViewById(R.id.brows)!!,
                    view.findViewById(R.id.txtBrows)!!,
                    R.drawable.ic_brows,
                    R.drawable.ic_brows_selected,
                    R.drawable.ic_brows_unselected,
                    4
                )
            )
            tools?.add(
                ToolItem(
                    view.findViewById(R.id.wrapSkin)!!,
                    view.findViewById(R.id.skin)!!,
                    view.findViewById(R.id.txtSkin)!!,
                    R.drawable.ic_skin,
                    R.drawable.ic_skin_selected,
                    R.drawable.ic_skin_unselected,
                    5
                )
            )
            tools?.add(
                ToolItem(
                    view.findViewById(R.id.wrapEye)!!,
                    view.findViewById(R.id.eyes)!!,
                    view.findViewById(R.id.txtEyes)!!,
                    R.drawable.ic_eyes,
                    R.drawable.ic_eyes_selected,
                    R.drawable.ic_eyes_unselected,
                    6
                )
            )
            tools?.add(
                ToolItem(
                    view.findViewById(R.id.wrapTeeth)!!,
                    view.findViewById(R.id.teeth)!!,
                    view.findViewById(R.id.txtTeeth)!!,
                    R.drawable.ic_teeth,
                    R.drawable.ic_teeth_selected,
                    R.drawable.ic_teeth_unselected,
                    7
                )
            )
        }

        // Two scale icons, both wired to ZoomIconEvent, are installed on the canvas; the second
        // constructor argument differs (3 and 2) between them.
        val iconDelete = IconSticker(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.sticker_ic_scale_white_18dp
            ),
            3,
            "ZOOM"
        )
        iconDelete.setIconEvent(ZoomIconEvent())

        val iconZoom = IconSticker(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.sticker_ic_scale_white_2_18dp
            ),
            2,
            "ZOOM"
        )
        iconZoom.setIconEvent(ZoomIconEvent())

        view.findViewById<PhotoEditorView>(R.id.photoEditorView)?.setIcons(listOf(iconDelete, iconZoom))
        view.findViewById<PhotoEditorView>(R.id.photoEditorView)?.setBackgroundColor(Color.BLACK)
        view.findViewById<PhotoEditorView>(R.id.photoEditorView)?.setLocked(false)
        view.findViewById<PhotoEditorView>(R.id.photoEditorView)?.setConstrained(true)

        view.findViewById<PhotoEditorView>(R.id.photoEditorView)?.setStickerListener(object : EditorCanvas.StickerListener {
            override fun onStickerAdded(sticker: Sticker) {}
            override fun onStickersCleared() {}
            override fun onStickerSelected(sticker: Sticker) {}
            override fun onStickerDeleted(sticker: Sticker) {}
            override fun onStickerDoubleTapped(sticker: Sticker) {}
            // Records where a touch starts so the first onTouchMove has a starting point for its
            // deform.
            override fun onTouchDown(x: Float, y: Float) {
                previousX = x
                previousY = y
            }
            override fun onStickerDragFinished(sticker: Sticker) {
                showLoading(context, false)
            }
            override fun onStickerFlipped(sticker: Sticker) {}
            override fun onStickerTouchedDown(sticker: Sticker) {}
            override fun onStickerZoomFinished(sticker: Sticker) {}
            // Each move queues one deform from the last touch point to this one on the render
            // thread, so a drag becomes a chain of short warps.
            override fun onTouchMove(x: Float, y: Float) {
                val viewport = glSurfaceView?.renderViewport
                val width = viewport?.width?.toFloat()
                val height = viewport?.height?.toFloat()
                // The start point is copied into locals before previousX and previousY are
                // updated, so the queued lambda uses this segment's start even if it runs after
                // later moves.
                val startX = previousX
                val startY = previousY
                glSurfaceView?.queueRenderEvent(true) { deformAt(startX, startY, x, y, width, height) }
                previousX = x
                previousY = y
            }
            override fun onTouchUp(x: Float, y: Float) {}
        })

        // Holding the compare button hides the GL output by setting its alpha to 0 and shows it
        // again on release.
        view.findViewById<ImageView>(R.id.imgCompare)?.setOnTouchListener { v, event ->
            onPreviewTouch(v, event)
        }
        view.findViewById<ImageView>(R.id.imgSave)?.setOnClickListener { v -> onConfirmClick(v) }
        view.findViewById<ImageView>(R.id.imgClose)?.setOnClickListener { v -> onBackClick(v) }

        // Without a source bitmap the dialog is dismissed, but the rest of this method still runs.
        if (getDefaultBitmapForEdit() == null) {
            dismiss()
        }

        // Renderer setup is delayed 200 ms after the view is created, and face detection is
        // delayed a further 200 ms after the renderer reports it is ready.
        view.findViewById<PhotoEditorView>(R.id.photoEditorView)?.postDelayed({
            loadPreviewImage()
        }, 200)

        // Observers are registered here, in onViewCreated, because they use viewLifecycleOwner,
        // which exists only once the view has been created.
        clearState()
        hidePanels()
        observeViewModel()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Gives each tool tile the computed width and the shared click listener; the face tile only
     * gets the listener and keeps its layout width.
     */
    private fun setupTools(size: Int) {
        view?.findViewById<RelativeLayout>(R.id.wrapBackground)?.layoutParams?.width = size
        view?.findViewById<RelativeLayout>(R.id.wrapBackground)?.setOnClickListener(clickListener)

        view?.findViewById<RelativeLayout>(R.id.wrapHair)?.layoutParams?.width = size
        view?.findViewById<RelativeLayout>(R.id.wrapHair)?.setOnClickListener(clickListener)

        view?.findViewById<RelativeLayout>(R.id.wrapLips)?.layoutParams?.width = size
        view?.findViewById<RelativeLayout>(R.id.wrapLips)?.setOnClickListener(clickListener)

        view?.findViewById<RelativeLayout>(R.id.wrapBrows)?.layoutParams?.width = size
        view?.findViewById<RelativeLayout>(R.id.wrapBrows)?.setOnClickListener(clickListener)

        view?.findViewById<RelativeLayout>(R.id.wrapSkin)?.layoutParams?.width = size
        view?.findViewById<RelativeLayout>(R.id.wrapSkin)?.setOnClickListener(clickListener)

        view?.findViewById<RelativeLayout>(R.id.wrapEye)?.layoutParams?.width = size
        view?.findViewById<RelativeLayout>(R.id.wrapEye)?.setOnClickListener(clickListener)

        view?.findViewById<RelativeLayout>(R.id.wrapTeeth)?.layoutParams?.width = size
        view?.findViewById<RelativeLayout>(R.id.wrapTeeth)?.setOnClickListener(clickListener)
        view?.findViewById<RelativeLayout>(R.id.wrapFace)?.setOnClickListener(clickListener)
    }

    /**
     * The window exists only once the dialog has been created, so the enter and exit animation is
     * set here rather than in onCreate.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog!!.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen Material theme with no action bar, so the editor covers the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        analytics = FirebaseAnalytics.getInstance(requireContext())
        // Scoped to this fragment, so the view model and its running jobs last as long as the
        // dialog, not the activity.
        viewModel = ViewModelProvider(this).get(SelfieViewModel::class.java)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.selfie_layout, container, false)
    }

    /**
     * Native resources are released in onDestroy, not onDestroyView, so they outlive a view
     * rebuild while the fragment remains.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    /**
     * Clears both bitmaps, then releases the deform filter and nulls it so queued deforms see it
     * gone, and finally releases the renderer.
     */
    private fun releaseResources() {
        clear(imageBitmap)
        clear(resultBitmap)
        if (deformWrapper != null) {
            deformWrapper!!.release(true)
            deformWrapper = null
        }
        glSurfaceView?.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each select method follows the same pattern: log to Firebase, post a selection event flagged
     * false, set the title, then start the tool.
     */
    private fun startHair() {
        logEvent("hair_selected")
        sharedViewModel.analyticsEvent.value = AnalyticsEvent("hair_selected", false)
        val title = getString(R.string.hair)
        setTitle(title)
        val colors = requireContext().resources.getStringArray(R.array.hair_colors)
        startHairColors(colors)
        // Hair, brows and teeth also record a title and icon in the shared view model; the other
        // tools leave the previous values in place.
        sharedViewModel.currentFilter = getString(R.string.title_rewarded_hair)
        sharedViewModel.downloadProgress = R.drawable.ic_hair
    }

    private fun selectBokeh() {
        logEvent("bokeh_selected")
        sharedViewModel.analyticsEvent.value = AnalyticsEvent("bokeh_selected", false)
        val title = getString(R.string.bokeh)
        setTitle(title)
        startBokeh()
    }

    private fun selectLips() {
        logEvent("lips_selected")
        sharedViewModel.analyticsEvent.value = AnalyticsEvent("lips_selected", false)
        val title = getString(R.string.lips)
        setTitle(title)
        val colors = requireContext().resources.getStringArray(R.array.lip_colors)
        startLips(colors)
    }

    private fun selectBrows() {
        logEvent("brows_selected")
        sharedViewModel.analyticsEvent.value = AnalyticsEvent("brows_selected", false)
        val title = getString(R.string.brows)
        setTitle(title)
        val colors = requireContext().resources.getStringArray(R.array.hair_colors)
        startBrows(colors)
        sharedViewModel.currentFilter = getString(R.string.title_rewarded_brow)
        sharedViewModel.downloadProgress = R.drawable.ic_brows
    }

    private fun selectSkin() {
        logEvent("skin_selected")
        sharedViewModel.analyticsEvent.value = AnalyticsEvent("skin_selected", false)
        val title = getString(R.string.skin)
        setTitle(title)
        startSkinSegmentation()
    }

    private fun selectTeeth() {
        logEvent("teeth_selected")
        sharedViewModel.analyticsEvent.value = AnalyticsEvent("teeth_selected", false)
        val title = getString(R.string.teeth)
        setTitle(title)
        startTeeth()
        sharedViewModel.currentFilter = getString(R.string.title_rewarded_teeth)
        sharedViewModel.downloadProgress = R.drawable.ic_teeth
    }

    private fun selectEyes() {
        logEvent("eye_selected")
        sharedViewModel.analyticsEvent.value = AnalyticsEvent("eye_selected", false)
        val title = getString(R.string.eyes)
        setTitle(title)
        startEyes()
    }

    /**
     * Opens the face tool: shows the chin instruction once, then places a chin sticker from the
     * detected landmarks and sets the bar to its neutral middle.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun showFaceDetection() {
        // The instruction dialog cannot be cancelled, and dismissing it with Done turns the
        // preference off, so it is not shown again.
        if (PreferenceUtil.isChinInstructionEnabled(context)) {
            val modelView = LayoutInflater.from(context).inflate(R.layout.chin_instruction, progressContainer, false)
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setView(modelView)
            val alertDialog = builder.create()
            modelView.findViewById<View>(R.id.btnDone).setOnClickListener {
                alertDialog.dismiss()
                PreferenceUtil.setChinInstructionEnabled(context, false)
            }
            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            alertDialog.show()
        }

        // Without a detector the method stops after the instruction dialog; the landmark !! calls
        // below expect all three landmarks to be present.
        val landmarks = faceDetector ?: return

        val leftPair = landmarks.getLandmark(FaceLandmark.LEFT_CHEEK)!!
        val leftX = leftPair.first
        val leftY = leftPair.second

        val rightX = landmarks.getLandmark(FaceLandmark.RIGHT_CHEEK)!!.first
        val bottomY = landmarks.getLandmark(FaceLandmark.FACE_BOTTOM)!!.second

        val container = view?.findViewById<LinearLayout>(R.id.llIntensity)
        container?.visibility = LinearLayout.VISIBLE

        // Max 14 with progress 7 matches baseStep, so the image starts unwarped and can be moved
        // up to seven steps either way.
        val seek = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!
        seek.max = 14
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress = 7

        val canvas = view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!
        canvas.setDrawCirclePoint(false)
        selectedFeature = FacePart.FACE

        setSelectedIndex(0)

        // Turns on the seek-bar deform path in onProgressChanged; no method shown resets it.
        stepCount = 4

        // Old stickers are dropped so deformStickers only walks the new chin sticker.
        view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!.stickers.clear()

        // A zero left-cheek coordinate is treated as no face found.
        if (leftX != 0 && leftY != 0) {
            val deltaX = rightX!! - leftX!!
            // Example: left cheek (200, 600), right cheek x 520 and face bottom y 850 give 320 and
            // 250, and the sticker is added at (200, 600). A bottom of 0 falls back to 50.
            val deltaY = if (bottomY != 0) bottomY!! - leftY!! else 50
            val icon = BeautySticker(
                context,
                4,
                resources.getDrawable(R.drawable.chin),
                deltaX,
                deltaY
            )
            view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!.addStickerAt(icon, leftX, leftY!!)
        } else {
            // The face-not-found dialog here is cancelable, so dismissing it keeps the face tool
            // open with a default chin sticker.
            val errorText = getString(R.string.error_selfie_face_not_found)
            showModelError("selfie_error_face_notfound", true, errorText)
            val icon = BeautySticker(
                context,
                4,
                resources.getDrawable(R.drawable.chin)
            )
            view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!.addSticker(icon)
        }
    }

    /**
     * The bar's 70 out of 80 matches intensity 0.7 as progress divided by 100, the same scale
     * onStopTrackingTouch uses.
     */
    private fun startBrows(colors: Array<String>) {
        intensity = 0.7f
        val s = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!
        s.max = 80
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress = 70
        setSelectedIndex(4)
        showColorPicker(colors)
        clearPreview()
    }

    /**
     * Eyes start with bar 1 out of 20 but run their first pass with whatever intensity holds at
     * that moment, not the bar value.
     */
    private fun startEyes() {
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.max = 20
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress = 1
        view?.findViewById<LinearLayout>(R.id.llIntensity)!!.visibility = LinearLayout.VISIBLE
        setSelectedIndex(6)
        showLoading(true)
        segmentHair(intensity)
        clearPreview()
    }

    /**
     * Teeth always start white at 0.3, which matches the bar's 30 out of 70 divided by 100.
     */
    private fun startTeeth() {
        intensity = 0.3f
        selectedColor = "#FFFFFF"
        val s = view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!
        s.max = 70
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress = 30

        val container = view?.findViewById<LinearLayout>(R.id.llIntensity)!!
        container.visibility = LinearLayout.VISIBLE

        setSelectedIndex(7)
        showLoading(true)
        segmentHair(intensity)
        clearPreview()
    }

    /**
     * Selects the first colour and starts a recolour before the list is shown, then swaps the
     * bottom bar for the colour panel.
     */
    private fun showColorPicker(colors: Array<String>) {
        selectedColor = colors[0]
        showLoading(true)
        segmentHair(intensity)

        view?.findViewById<LinearLayout>(R.id.llColors)!!.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.llBottomBar)!!.visibility = View.INVISIBLE

        val recyclerView = view?.findViewById<RecyclerView>(R.id.rvColors)
        // A new adapter is made on each open, with this dialog as its listener, so onColorChanged
        // receives the picks.
        recyclerView?.adapter = ColorPickerAdapter(this)
        (view?.findViewById<RecyclerView>(R.id.rvColors)?.adapter as ColorPickerAdapter?)?.setColors(colors)
    }

    /**
     * Hair and lips set the colour bar, not the intensity bar, to 70 out of 80, matching intensity
     * 0.7.
     */
    private fun startHairColors(colors: Array<String>) {
        intensity = 0.7f
        val s = view?.findViewById<SeekBar>(R.id.colorSeekBar)!!
        s.max = 80
        view?.findViewById<SeekBar>(R.id.colorSeekBar)!!.progress = 70
        setSelectedIndex(2)
        showColorPicker(colors)
        clearPreview()
    }

    private fun startLips(colors: Array<String>) {
        intensity = 0.7f
        val s = view?.findViewById<SeekBar>(R.id.colorSeekBar)!!
        s.max = 80
        view?.findViewById<SeekBar>(R.id.colorSeekBar)!!.progress = 70
        setSelectedIndex(3)
        showColorPicker(colors)
        clearPreview()
    }

    /**
     * Bokeh starts at 5 out of 15 on the intensity bar; after that, every bar change calls
     * applyBlur directly.
     */
    private fun startBokeh() {
        view?.findViewById<LinearLayout>(R.id.llIntensity)!!.visibility = View.VISIBLE
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.max = 15
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)!!.progress = 5
        setSelectedIndex(1)
        clearPreview()
        showLoading(true)
        // The mask generator is built on first use and reused on later bokeh selections.
        if (bokehSegmenter == null) {
            bokehSegmenter = TfliteMaskGenerator(requireContext())
        }
        viewModel?.applyBokeh(bokehSegmenter, imageBitmap, selectedFeature)
    }

    /**
     * Skin starts at 60 out of 200, and 120 is passed in both branches, matching the doubling
     * applied when the bar is released.
     */
    private fun startSkinSegmentation() {
        view?.findViewById<LinearLayout>(R.id.llIntensity)?.visibility = View.VISIBLE
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)?.max = 200
        view?.findViewById<SeekBar>(R.id.intensitySeekBar)?.progress = 60

        setSelectedIndex(5)
        clearPreview()
        showLoading(true)

        // The first skin use creates the segmenter and calls applyFaceSkin; later uses reuse it
        // and call smoothSkin.
        val current = segmenter
        if (current == null) {
            val created = FaceMakeupRecolor(requireActivity())
            segmenter = created
            viewModel?.applyFaceSkin(created, imageBitmap, 120)
        } else {
            viewModel?.smoothSkin(current, imageBitmap, 120)
        }
    }

    private fun clearPreview() {
        view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!.removeAllStickers()
    }

    /**
     * Reverts the preview to PhotoEditorView's current bitmap and undoes any face warp, used when
     * a tool is cancelled.
     */
    private fun resetBitmap() {
        val peView = view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!
        val bitmap = peView.currentBitmap
        view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.setImageBitmap(bitmap)
        Log.d("dddd", "reset to w=" + glSurfaceView!!.renderViewport.width + " h=" + glSurfaceView!!.renderViewport.height)
        // The working copy is resized to the render viewport, so later segmentation works at the
        // size being drawn, not the source size.
        imageBitmap = Bitmap.createScaledBitmap(
            bitmap,
            glSurfaceView!!.renderViewport.width,
            glSurfaceView!!.renderViewport.height,
            true
        )
        // The restore is queued on the render thread, where deformWrapper is used.
        glSurfaceView!!.queueRenderEvent(true) { restoreDeform() }
    }

    /**
     * Connects the view model's LiveData to the UI; all observers are bound to viewLifecycleOwner,
     * so they stop with the view.
     */
    private fun observeViewModel() {
        viewModel?.processedBitmap?.observe(viewLifecycleOwner, Observer { bitmap: Bitmap? ->
            glSurfaceView?.setImageBitmap(bitmap)
        })

        viewModel?.loadingState?.observe(viewLifecycleOwner, Observer { loading: Boolean ->
            showLoading(loading)
        })

        viewModel?.progress?.observe(viewLifecycleOwner, Observer { p: Int ->
            view?.findViewById<SeekBar>(R.id.intensitySeekBar)?.progress = p
        })

        // 101 shows a non-cancelable model error whose OK button cancels the tool; 102 goes
        // through showNoSelfie, which sets 101, so both codes end in that dialog.
        viewModel?.errorCode?.observe(viewLifecycleOwner, Observer { error: Int? ->
            if (error == 101) {
                val errText = getString(R.string.error_selfie_not_found)
                showModelError("selfie_error_notfound", false, errText)
                showLoading(false)
            } else if (error == 102) {
                showNoSelfie()
            }
        })

        // Runs after saveEditedBitmap: it makes the saved image the new source, lets touches
        // through again, resets the warp and publishes the result. It always returns to the tool
        // list, even when the bitmap is null.
        viewModel?.savedBitmap?.observe(viewLifecycleOwner, Observer { bitmap: Bitmap? ->
            if (bitmap != null) {
                view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.setImageSource(bitmap)
                // Undoes the FLAG_NOT_TOUCHABLE set in applyEdit, so the dialog takes input again.
                dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                glSurfaceView?.queueRenderEvent(true) {
                    if (deformWrapper != null) {
                        deformWrapper!!.restore()
                        glSurfaceView?.requestRender()
                    }
                }

                // Saving with no tool selected closes the dialog instead of returning to the tool
                // list.
                if (selectedIndex == -1) {
                    dismiss()
                }

                sharedViewModel.editResult.value = EditResult(bitmap, isFaceToolSelected())
                Log.d("dddd", "scale to w=" + glSurfaceView!!.renderViewport.width + " h=" + glSurfaceView!!.renderViewport.height)
                // The next tool works on the saved image at render-viewport size.
                imageBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    glSurfaceView!!.renderViewport.width,
                    glSurfaceView!!.renderViewport.height,
                    true
                )
            }

            setSelectedIndex(-1)
            hidePanels()
        })

        // When a download finishes, the branch for the currently selected feature runs again with
        // the same file check as onToolClick. If the file is still not valid, it asks again, and
        // otherwise it opens the tool; the face tool falls through to the empty branch.
        sharedViewModel.downloadCompleteData.observe(viewLifecycleOwner, Observer { _: Boolean? ->
            when (selectedFeature) {
                FacePart.BOKEH -> {
                    // Devices above the memory threshold get the full bokeh model, and the rest
                    // get the 256 variant.
                    val filename = if (hasEnoughRam()) "ps2.tflite" else "ps2_256.tflite"
                    if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                        requestModel(filename)
                        return@Observer
                    }
                    selectBokeh()
                }

                FacePart.HAIR -> {
                    val filename = "bh_512.tflite"
                    if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                        requestModel(filename)
                        return@Observer
                    }
                    startHair()
                }

                FacePart.EYES -> {
                    hasEnoughRam()
                    val filename = "f2_256.tflite"
                    if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                        requestModel(filename)
                        return@Observer
                    }
                    selectEyes()
                }

                FacePart.LIPS -> {
                    hasEnoughRam()
                    val filename = "f2_256.tflite"
                    if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                        requestModel(filename)
                        return@Observer
                    }
                    selectLips()
                }

                FacePart.BROWS -> {
                    hasEnoughRam()
                    val filename = "f2_256.tflite"
                    if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                        requestModel(filename)
                        return@Observer
                    }
                    selectBrows()
                }

                FacePart.TEETH -> {
                    hasEnoughRam()
                    val filename = "f2_256.tflite"
                    if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                        requestModel(filename)
                        return@Observer
                    }
                    selectTeeth()
                }

                FacePart.FACE_SKIN -> {
                    hasEnoughRam()
                    val filename = "f2_256.tflite"
                    if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                        requestModel(filename)
                        return@Observer
                    }
                    selectSkin()
                }

                else -> {}
            }
        })

        // Each success event from the shared view model applies the current tool, as a confirm
        // click would.
        sharedViewModel.successData.observe(viewLifecycleOwner, Observer { _: Boolean? ->
            applyEdit()
        })

        // A cancelled reward in the shared view model drops the current tool's changes via
        // cancelTool.
        sharedViewModel.rewardCancelledData.observe(viewLifecycleOwner, Observer { _: Boolean? ->
            cancelTool()
        })

        // The shared flag is passed as showAdsBanner's hide argument: true hides the container,
        // false loads an ad.
        sharedViewModel.bannerLoadedData.observe(viewLifecycleOwner, Observer { hide: Boolean ->
            showAdsBanner(hide)
        })
    }

    /**
     * Logs the apply and asks the view model to save the edited view; the dialog ignores touches
     * until the savedBitmap observer clears the flag.
     */
    fun applyEdit() {
        logApply(selectedFeature)
        dialog?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        viewModel?.saveEditedBitmap(view?.findViewById<PhotoEditorView>(R.id.photoEditorView))
    }

    /**
     * Order matters: resetBitmap restores the image first, hidePanels removes stickers and panels,
     * then setSelectedIndex(-1) shows the tool list.
     */
    fun cancelTool() {
        resetBitmap()
        hidePanels()
        setSelectedIndex(-1)
    }

    private fun clearState() {
    }

    /**
     * Returns a mutable ARGB_8888 copy, so edits never touch the shared bitmap; null if the shared
     * bitmap is missing.
     */
    private fun getDefaultBitmapForEdit(): Bitmap? {
        return sharedViewModel.stickerBitmap?.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Prefers the working copy once it exists, and otherwise makes a fresh copy of the shared
     * bitmap.
     */
    private fun getPreviewBitmap(): Bitmap? {
        return imageBitmap ?: getDefaultBitmapForEdit()
    }

    /**
     * The renderer calls back when ready, and only then is face detection scheduled.
     */
    private fun loadPreviewImage() {
        view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.initRenderer(getPreviewBitmap()) {
            schedulePreviewLoad()
        }
    }

    private fun schedulePreviewLoad() {
        view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.postDelayed({
            loadPreviewAsync()
        }, 200)
    }

    // Detects the face landmarks off the main thread, then prepares the deform filter
    private fun loadPreviewAsync() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val bitmap = getPreviewBitmap() ?: return@launch
            // Detection runs on the IO dispatcher, and its results reach FaceDetectCallback, which
            // is given this dialog.
            val detector: VisionDetector = FaceDetector(requireContext(), false, FaceDetectCallback(this@SelfieDialog)).apply { process(bitmap) }
            // Field updates switch back to the main thread; the deform filter is then made on the
            // render thread at the bitmap's own size.
            launch(Dispatchers.Main) {
                faceDetector = detector
                viewModel?.faceDetector = detector
                imageBitmap = bitmap
                glSurfaceView?.queueRenderEvent(true) {
                    deformWrapper = CGEDeformFilterWrapper.create(bitmap.width, bitmap.height, 10.0f)
                }
                showLoading(false)
            }
        }
    }

    /**
     * Returns the bottom area to list mode and removes all stickers from the canvas.
     */
    private fun hidePanels() {
        view?.findViewById<LinearLayout>(R.id.llIntensity)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.llColors)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.llBottomBar)!!.visibility = View.VISIBLE
        view?.findViewById<PhotoEditorView>(R.id.photoEditorView)!!.removeAllStickers()
    }

    private fun showLoading(show: Boolean) {
        Log.d("dddd", "loading = $show")
        showLoading(context, show)
    }

    /**
     * Hides the colour list and reuses the 101 error path, whose observer shows the model error
     * dialog.
     */
    private fun showNoSelfie() {
        view?.findViewById<LinearLayout>(R.id.llColors)?.visibility = LinearLayout.GONE
        viewModel?.errorCode?.value = 101
    }

    /**
     * Posting the filename asks the shared view model for the model; a later downloadCompleteData
     * event reopens the selected tool.
     */
    private fun requestModel(filename: String) {
        sharedViewModel.bannerIdData.value = filename
    }

    /**
     * Logs the event, then shows a message. With cancelable false, the dialog cannot be dismissed
     * by back or outside taps, and OK also cancels the current tool.
     */
    private fun showModelError(event: String, cancelable: Boolean, message: String) {
        logEvent(event)
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                if (!cancelable) {
                    cancelTool()
                }
                dialogInterface.dismiss()
            }
            .setCancelable(cancelable)
            .create()
            .show()
    }

    /**
     * While a tool is open, taps on other tools are ignored and the save and close buttons flash
     * instead. Otherwise each tile sets selectedFeature, checks its model file and either asks for
     * it or starts the tool.
     */
    private fun onToolClick(v: View) {
        if (selectedIndex != -1) {
            animateBackgroundColor("#FF5CF6", view?.findViewById<ImageView>(R.id.imgSave))
            animateBackgroundColor("#50018E", view?.findViewById<ImageView>(R.id.imgClose))
            return
        }

        when (v.id) {
            R.id.wrapBackground -> {
                selectedFeature = FacePart.BOKEH
                val filename = if (hasEnoughRam()) "ps2.tflite" else "ps2_256.tflite"
                if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                    requestModel(filename)
                    return
                }
                selectBokeh()
            }
            R.id.wrapBrows -> {
                selectedFeature = FacePart.BROWS
                hasEnoughRam()
                val filename = "f2_256.tflite"
                if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                    requestModel(filename)
                    return
                }
                selectBrows()
            }
            R.id.wrapEye -> {
                selectedFeature = FacePart.EYES
                hasEnoughRam()
                val filename = "f2_256.tflite"
                if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                    requestModel(filename)
                    return
                }
                selectEyes()
            }
            // The face tile needs no model file; showFaceDetection sets selectedFeature itself.
            R.id.wrapFace -> {
                logEvent("face_selected")
                sharedViewModel.analyticsEvent.value = AnalyticsEvent("face_selected", false)
                setTitle(getString(R.string.face))
                showFaceDetection()
            }
            R.id.wrapHair -> {
                selectedFeature = FacePart.HAIR
                val filename = "bh_512.tflite"
                if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                    requestModel(filename)
                    return
                }
                startHair()
            }
            R.id.wrapLips -> {
                selectedFeature = FacePart.LIPS
                hasEnoughRam()
                val filename = "f2_256.tflite"
                if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                    requestModel(filename)
                    return
                }
                selectLips()
            }
            R.id.wrapSkin -> {
                selectedFeature = FacePart.FACE_SKIN
                hasEnoughRam()
                val filename = "f2_256.tflite"
                if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                    requestModel(filename)
                    return
                }
                selectSkin()
            }
            R.id.wrapTeeth -> {
                selectedFeature = FacePart.TEETH
                hasEnoughRam()
                val filename = "f2_256.tflite"
                if (!ModelFileUtil.isDownloadValid(requireContext(), filename, modelDownloadInfo(filename))) {
                    requestModel(filename)
                    return
                }
                selectTeeth()
            }
        }
    }

    /**
     * Returns false on down, up and cancel, so those events still reach the view's own handling,
     * and true for every other action.
     */
    private fun onPreviewTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.glSurfaceView?.alpha = 0.0f
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.glSurfaceView?.alpha = 1.0f
                return false
            }
            else -> return true
        }
    }

    /**
     * A locked face tool for a non-premium user posts an unlock request instead of saving.
     */
    private fun onConfirmClick(v: View?) {
        if (isFaceToolSelected() && !sharedViewModel.isPremium) {
            showUnlockDialog()
        } else {
            applyEdit()
        }
    }

    /**
     * Back closes the dialog from the tool list and cancels the tool otherwise.
     */
    private fun onBackClick(v: View?) {
        if (selectedIndex == -1) {
            dismiss()
        } else {
            cancelTool()
        }
    }

    /**
     * Posts an unlock request for the first tool entry whose index equals selectedIndex, using its
     * unselected icon and label; with no match, nothing is posted.
     */
    private fun showUnlockDialog() {
        for (tool in tools!!) {
            if (tool.index == selectedIndex) {
                val request = UnlockRequest(
                    selectedFeature!!.label,
                    tool.unselectedIconRes,
                    getString(R.string.unlock_dialog_title, tool.textView.text.toString()),
                    LockedFeature.SELFIE
                )
                sharedViewModel.unlockRequest.value = request
                break
            }
        }
    }

    /**
     * Views and icon resources for one tool tile; index is the value setSelectedIndex and
     * showUnlockDialog compare with selectedIndex.
     */
    inner class ToolItem(
        val container: RelativeLayout,
        private var imageView: ImageView,
        val textView: TextView,
        private var iconRes: Int,
        private var selectedIconRes: Int,
        val unselectedIconRes: Int,
        val index: Int
    )

    /**
     * Does nothing without an ad container. Otherwise it hides the container, or, when AdManager
     * has an instance, shows it and loads a banner or native ad according to the banner variant.
     */
    private fun showAdsBanner(hide: Boolean) {
        val container = adContainer
        if (container != null) {
            if (hide) {
                container.visibility = View.GONE
            } else if (AdManager.getInstance() != null) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    adContainer?.visibility = View.VISIBLE
                    if (sharedViewModel.getBannerVariant(requireContext()) == "0") {
                        val adSize = getBannerAdSize(requireActivity())
                        loadBannerAd(
                            adSize,
                            adContainer!!,
                            buildAdRequest(),
                            bannerAdView,
                            sharedViewModel.getAdBannerId(requireContext())
                        )
                    } else {
                        val loader = createNativeAdLoader(
                            requireContext(),
                            view?.findViewById<TemplateView>(R.id.nativeTemplateMedia)!!,
                            view?.findViewById<TemplateView>(R.id.nativeTemplate)!!
                        )
                        loadNativeAd(requireActivity(), loader)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog
    }

    /**
     * The loading state stays visible until face detection sets faceDetector; the renderer is
     * resumed here.
     */
    override fun onResume() {
        super.onResume()
        if (faceDetector == null) {
            showLoading(true)
        }
        glSurfaceView?.onResume()
    }

    /**
     * Redraws the whole colour list to show the new pick, then recolours with the new colour and
     * the current intensity.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onColorChanged(color: String) {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rvColors)!!
        val adapter = recyclerView.adapter as ColorPickerAdapter?
        adapter!!.notifyDataSetChanged()
        selectedColor = color
        showLoading(true)
        segmentHair(intensity)
    }

    companion object {
        /**
         * Creates the dialog, shows it under the tag SelfieDialog in the activity's fragment
         * manager and returns it.
         */
        fun show(appCompatActivity: AppCompatActivity): SelfieDialog {
            val dialog = SelfieDialog()
            dialog.show(appCompatActivity.supportFragmentManager, "SelfieDialog")
            return dialog
        }
    }
}
