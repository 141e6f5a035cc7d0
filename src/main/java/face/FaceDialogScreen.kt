package face

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.gl.ImageRenderer2
import app.image.FacePart
import app.image.ModelFileUtil
import app.segment.FaceMakeupRecolor
import app.support.ColorPalettes
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import com.google.firebase.analytics.FirebaseAnalytics
import events.AnalyticsEvent
import events.EditResult
import facedetection.FaceDetector
import floatingwidget.BaseDialogFragment
import kotlinx.coroutines.launch
import org.wysaid.nativePort.CGEDeformFilterWrapper
import segmentation.HairSegmenter

/**
 * The face tool: hair colour, skin smoothing and reshaping (dragging on the photo through the
 * deform filter) on the editor's photo; save hands the result back to the editor.
 */
class FaceDialog : BaseDialogFragment() {
    var defaultBitmap: Bitmap? = null
    var storedBitmap: Bitmap? = null
    var cachedBitmap: Bitmap? = null
    var scale = 1f
    var glSurfaceView: ImageRenderer2? = null
    var detector: FaceDetector? = null
    var deformFilter: CGEDeformFilterWrapper? = null
    var viewModel: FaceViewModel? = null
    private var photoEditorView: PhotoEditorView? = null
    private var segmenter: HairSegmenter? = null
    private var analytics: FirebaseAnalytics? = null
    private var selectedPart: FacePart? = null
    private var selectedColor = ColorPalettes.getColorList()[4]
    private var smoothPending = false
    private var touchX = 0f
    private var touchY = 0f

    companion object {
        fun show(activity: AppCompatActivity): FaceDialog {
            val dialog = FaceDialog()
            dialog.show(activity.supportFragmentManager, "FaceDialog")
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(requireContext())
        viewModel = ViewModelProvider(this).get(FaceViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.face_layout, container, false)
        photoEditorView = root.findViewById(R.id.photoEditorView)
        glSurfaceView = photoEditorView?.getGLSurfaceView()
        defaultBitmap = sharedViewModel().stickerBitmap
        storedBitmap = defaultBitmap
        if (defaultBitmap == null) {
            dismiss()
            return root
        }
        photoEditorView?.initRenderer(defaultBitmap, FaceGlSurfaceCallback(this))
        root.findViewById<View>(R.id.imgClose).setOnClickListener { dismiss() }
        root.findViewById<View>(R.id.imgSave).setOnClickListener { save() }
        root.findViewById<View>(R.id.btnHair).setOnClickListener { selectPart(FacePart.HAIR) }
        root.findViewById<View>(R.id.btnSmooth).setOnClickListener { selectPart(FacePart.FACE_SKIN) }
        root.findViewById<View>(R.id.btnReshape).setOnClickListener { selectPart(null) }
        root.findViewById<SeekBar>(R.id.intensitySeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) = apply()
        })
        val colors = root.findViewById<LinearLayout>(R.id.colorList)
        for (color in ColorPalettes.getColorList()) {
            val swatch = TextView(requireContext())
            swatch.setBackgroundColor(Color.parseColor(color))
            swatch.layoutParams = LinearLayout.LayoutParams(96, 96)
            swatch.setOnClickListener { selectedColor = color; apply() }
            colors.addView(swatch)
        }
        glSurfaceView?.setOnTouchListener { _, event -> onReshapeTouch(event) }
        observeViewModel()
        return root
    }

    private fun observeViewModel() {
        val vm = viewModel!!
        vm.processing.observe(viewLifecycleOwner, FunctionObserver<Boolean> { showLoading(context, it) })
        vm.resultBitmap.observe(viewLifecycleOwner, FunctionObserver<Bitmap> { result ->
            // The skin pass first segments the face; its mask then drives the smoothing.
            if (smoothPending) {
                smoothPending = false
                vm.smoothSkin(segmenter, cachedBitmap, seekBar().progress * 2)
                return@FunctionObserver
            }
            storedBitmap = result
            glSurfaceView?.setImageBitmap(result)
        })
        vm.savedBitmap.observe(viewLifecycleOwner, FunctionObserver<Bitmap> { saved ->
            sharedViewModel().editResult.value = EditResult(saved, false)
            dismiss()
        })
        sharedViewModel().downloadCompleteData.observe(viewLifecycleOwner, FunctionObserver<Boolean> { apply() })
        vm.errorCode.observe(viewLifecycleOwner, FunctionObserver<Int> {
            logEventOf("face_error_$it")
            vm.processing.value = false
        })
    }

    fun fetchFaceDetector() {
        viewModel?.processing?.value = true
        viewLifecycleOwner.lifecycleScope.launch { FaceDetectCoroutine(this@FaceDialog).run() }
    }

    fun logEventOf(event: String) {
        Log.d("analytics", event)
        analytics?.logEvent(event, null)
        sharedViewModel().analyticsEvent.value = AnalyticsEvent(event, false)
    }

    private fun seekBar(): SeekBar = requireView().findViewById(R.id.intensitySeekBar)

    private fun selectPart(part: FacePart?) {
        selectedPart = part
        requireView().findViewById<View>(R.id.colorList).visibility = if (part == FacePart.HAIR) View.VISIBLE else View.GONE
        logEventOf((part?.label ?: "reshape") + "_selected")
        if (part != null) apply()
    }

    /** Runs the selected tool on the detected face, at the bar's value. */
    private fun apply() {
        val part = selectedPart ?: return
        val bitmap = cachedBitmap ?: return
        // The part's model comes from the models server on first use; the download's end runs the tool again.
        val model = if (part == FacePart.HAIR) "bh_512.tflite" else "f2_256.tflite"
        if (!ModelFileUtil.isDownloadValid(requireContext(), model, modelDownloadInfo(model))) {
            sharedViewModel().bannerIdData.value = model
            return
        }
        if (segmenter == null) segmenter = FaceMakeupRecolor(requireActivity())
        viewModel?.processing?.value = true
        smoothPending = part == FacePart.FACE_SKIN
        val color = if (part == FacePart.HAIR) selectedColor else null
        viewModel?.applyHairColor(segmenter, bitmap, seekBar().progress / 100f, color, part)
    }

    /** In the reshape tool a drag pushes the photo along it. */
    private fun onReshapeTouch(event: MotionEvent): Boolean {
        val filter = deformFilter
        if (selectedPart != null || filter == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { touchX = event.x; touchY = event.y }
            MotionEvent.ACTION_MOVE -> {
                val vp = glSurfaceView!!.renderViewport
                filter.forwardDeform(touchX, touchY, event.x, event.y, vp.width.toFloat(), vp.height.toFloat(), 200f, 0.02f)
                glSurfaceView?.requestRender()
                touchX = event.x
                touchY = event.y
            }
        }
        return true
    }

    private fun save() {
        logEventOf("face_save")
        viewModel?.saveEditorPhoto(photoEditorView)
    }

    override fun onDestroy() {
        super.onDestroy()
        deformFilter?.release(true)
        deformFilter = null
        detector?.stop()
    }
}

/**
 * The helpers hand the view the bitmap's inset in the render viewport; PhotoEditorView has no
 * such member (editorview area) and is itself resized to the viewport right after, so nothing is
 * kept here.
 */
internal fun PhotoEditorView.setOffset(offsetX: Float, offsetY: Float) {
    Log.d("dddd", "face offset x=$offsetX y=$offsetY")
}
