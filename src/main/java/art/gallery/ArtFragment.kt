/*
 * Runs a full-screen dialog where the user picks a style model from a horizontal list, runs it
 * over the shared sticker bitmap, tunes the blend with a slider and saves the result back.
 * ArtViewModel feeds the list through artList and the shown image through blendedBitmap. A tap
 * checks that the model file is valid, then either runs the model or publishes a banner id and
 * waits for downloadCompleteData. State is split between this fragment's ArtViewModel and the
 * activity-wide sharedViewModel(), which supplies the input bitmap, premium state, ad settings and
 * the channel for the saved bitmap. onCreateView must run before onViewCreated, because it creates
 * the view model and picks the ad container.
 */
package art.gallery

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.AdManager
import app.gl.ImageRenderer2
import app.imageeditor.ImageEditViewModel
import app.image.ModelFileUtil
import app.segment.TfliteModelRunner
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import editing.EditMode
import events.UnlockFeatureEvent
import floatingwidget.BaseDialogFragment
import kotlin.math.roundToInt

/** The shared view model's premium flag and the style model's premium flag, under the names used here. */
private val ImageEditViewModel.isProcessing get() = isPremium
/**
 * Exposes ArtViewModel.busy as isBusy. The adapter click sets it to the premium flag of the chosen
 * item.
 */
private var ArtViewModel.isBusy
    get() = busy
    set(value) { busy = value }

class ArtFragment : BaseDialogFragment() {

    private var glSurface: ImageRenderer2? = null
    private var photoEditor: PhotoEditorView? = null
    private var saveButton: ImageView? = null
    private var closeButton: ImageView? = null
    private var premiumButton: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var intensitySeekBar: SeekBar? = null
    /**
     * Scoped to this fragment in onCreateView, so it stays null until then.
     */
    private var viewModel: ArtViewModel? = null
    /**
     * Created by applyArt on the first valid selection and reused for later ones.
     */
    private var filterEngine: TfliteModelRunner? = null

    private var analytics: FirebaseAnalytics? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        photoEditor = view.findViewById(R.id.photoEditorView)

        glSurface = photoEditor?.glSurfaceView
        intensitySeekBar = view.findViewById(R.id.seekBar)
        intensitySeekBar?.setOnSeekBarChangeListener(seekBarListener)
        saveButton = view.findViewById(R.id.imgSave)
        closeButton = view.findViewById(R.id.imgClose)
        premiumButton = view.findViewById(R.id.imgPremium)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = artAdapter
        // Returns early when the shared view model has no sticker bitmap, leaving the editor
        // without a renderer.
        setupPhotoEditor()
        setupListeners()
        observeViewModel()

        // The observers above are attached before initData is asked to load the list.
        viewModel?.initData(requireContext())
        updateAdVisibility(sharedViewModel().isProcessing)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val style: Int = STYLE_NORMAL
        val theme: Int = android.R.style.Theme_Material_NoActionBar_Fullscreen
        setStyle(style, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.art_layout, container, false)

        analytics = FirebaseAnalytics.getInstance(requireContext())

        viewModel = ViewModelProvider(this).get(ArtViewModel::class.java)

        // Variant "0" picks the banner container and any other value picks the media one.
        // updateAdVisibility branches on the same value.
        adContainer = view.findViewById(
            if (sharedViewModel().getBannerVariant(requireContext()) == "0") R.id.adsBanner else R.id.adsBannerMedia
        )
        return view
    }

    private fun setupPhotoEditor() {
        val b: Bitmap = sharedViewModel().stickerBitmap ?: return
        val editor =  photoEditor ?: return
        // The bitmap is pushed only once the GL surface exists. After 100 ms the editor is resized
        // to the renderer's viewport and centred, so the view matches the drawn image.
        editor.initRenderer(b, object : ImageRenderer2.SurfaceCreatedCallback {
            override fun onSurfaceCreated() {
                try {
                    glSurface?.setImageBitmap(b)
                    photoEditor?.postDelayed({
                        // nothing can be shown on an empty viewport
                        if (glSurface!!.renderViewport.width <= 0 || glSurface!!.renderViewport.height <= 0) {
                            dismiss()
                        }
                        photoEditor?.post {
                            val params = FrameLayout.LayoutParams(
                                glSurface!!.renderViewport.width,
                                glSurface!!.renderViewport.height
                            )
                            params.gravity = Gravity.CENTER
                            photoEditor?.layoutParams = params
                        }
                    }, 100)
                } catch (e: Exception) {
                    // An exception during surface setup is recorded, not rethrown.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })
    }

    private fun setupListeners() {
        saveButton?.setOnClickListener {
            // When the shared flag reads false and the chosen item was marked premium, the save is
            // replaced by an UnlockFeatureEvent carrying the shared download progress and current
            // filter.
            if (sharedViewModel().isProcessing == false && viewModel?.isBusy == true) {
                sharedViewModel().run { unlockRequest.value = UnlockFeatureEvent("Art", downloadProgress, currentFilter, EditMode.ART) }
                return@setOnClickListener
            }
            saveArt()
        }

        closeButton?.setOnClickListener {
            dismiss()
        }

        // Stores the choice before checking the model file, so the downloadCompleteData observer
        // can retry with selectedModel once a download ends.
        artAdapter.clickListener = { modelName, premium ->

            viewModel?.selectedModel = modelName
            viewModel?.isBusy = premium
            val valid = ModelFileUtil.isDownloadValid(
                requireContext(),
                modelName,
                modelDownloadInfo(modelName)
            )
            if (!valid) {
                // With no valid model file for model X, the shared view model receives "art/X" and
                // the model is not run.
                sharedViewModel().bannerIdData.value = "$artBannerName/$modelName"
            } else {
                applyArt(modelName)
            }

        }
    }

    private fun observeViewModel() {

        viewModel?.artList?.observe(viewLifecycleOwner) { art ->
            artAdapter.setItems(art)
        }
        viewModel?.loading?.observe(viewLifecycleOwner) { show ->
            showLoading(context, show)
        }
        // Each result is shown in the editor and reveals the save button and slider. The premium
        // badge shows only when the item was flagged and the shared flag is false.
        viewModel?.blendedBitmap?.observe(viewLifecycleOwner) { it ->
            photoEditor?.setImageSource(it)
            saveButton?.visibility = View.VISIBLE
            intensitySeekBar?.visibility = View.VISIBLE
            if (viewModel?.isBusy == true&&sharedViewModel().isProcessing == false) {
                premiumButton?.visibility = View.VISIBLE
            } else {
                premiumButton?.visibility = View.INVISIBLE
            }
        }

        // Repeats the click path's file check for the last selected model. Nothing happens if no
        // model was picked yet.
        sharedViewModel().downloadCompleteData.observe(viewLifecycleOwner) {
            val modelName = viewModel?.selectedModel ?: return@observe
            if (!ModelFileUtil.isDownloadValid(
                    requireContext(),
                    modelName, modelDownloadInfo(modelName)
                )
            ) {
                sharedViewModel().bannerIdData.value = "$artBannerName/$modelName"
            } else {
                applyArt(modelName)
            }
        }

        // A success signal saves directly, without the premium check made by the save button.
        sharedViewModel().successData.observe(viewLifecycleOwner) {
            saveArt()
        }

        // Each change in the shared banner-loaded state re-runs the ad logic.
        sharedViewModel().bannerLoadedData.observe(viewLifecycleOwner) { loaded ->
            updateAdVisibility(loaded)
        }

    }

    /**
     * Built on first use in onViewCreated. The same instance keeps the clickListener set in
     * setupListeners.
     */
    private val artAdapter by lazy { ArtAdapter() }
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        // Blending runs once, when the finger lifts, not on every progress step. For example,
        // progress 75 gives intensity 0.75.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val progress = seekBar.progress
            val intensity = progress / 100f
            Log.d("dddd", "intensity = $intensity")
            applyIntensity(intensity)
        }
    }


    private fun applyIntensity(intensity: Float) {
        viewModel?.alphaBlend(intensity)
    }


    override fun onResume() {
        super.onResume()
    }

    private fun applyArt(modelName: String) {
        if (filterEngine == null) {
            filterEngine = TfliteModelRunner(requireContext())
        }
        // A stored weight for the model moves the slider to match, so a weight of 0.4 becomes
        // progress 40.
        viewModel?.modelWeights?.get(modelName)?.let {
            intensitySeekBar?.progress = (it * 100).roundToInt()
        }
        // Runs the selected model over the shared sticker bitmap with the reused runner.
        viewModel?.applyFilter(filterEngine!!, sharedViewModel().stickerBitmap!!, modelName)
    }

    private fun saveArt() {
        analytics?.logEvent("art_saved", null)
        // Hands the editor's current bitmap back through stickerBitmapData before closing.
        // postValue queues the update for the main thread.
        sharedViewModel().stickerBitmapData.postValue(photoEditor?.currentBitmap)
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        // Sets the window animation each time the dialog starts. Nothing changes when there is no
        // dialog or window.
        val currentDialog: Dialog? = dialog
        if (currentDialog != null) {
            val window = currentDialog.window
            val params: WindowManager.LayoutParams? = window?.attributes
            params?.windowAnimations = R.style.DialogAnimation
        }
    }

    /**
     * A true flag hides the container. Otherwise nothing happens unless AdManager holds a native
     * ad. When it does, variant "0" loads a banner, other variants fill the native templates, and
     * the container is shown.
     */
    private fun updateAdVisibility(isAdLoaded: Boolean) {
        adContainer ?: return
        if (isAdLoaded) {
            adContainer!!.visibility = View.GONE
        } else {
            if (AdManager.getNativeAd() == null) return
            if (sharedViewModel().getBannerVariant(requireContext()) == "0") {
                val internalAdapter = createBannerAdView(requireActivity())
                loadBannerAd(
                    getBannerAdSize(requireActivity()),
                    adContainer!!,
                    buildAdRequest(),
                    internalAdapter,
                    sharedViewModel().getAdBannerId(requireContext())
                )
            } else {
                loadNativeAd(
                    requireActivity(), createNativeAdLoader(
                        requireContext(),
                        requireView().findViewById<TemplateView>(R.id.nativeTemplateMedia),
                        requireView().findViewById<TemplateView>(R.id.nativeTemplate)
                    )
                )
            }
            adContainer!!.visibility = View.VISIBLE
        }
    }


    companion object {

        /**
         * Prefix of the id sent to bannerIdData, giving "art/X" for model X.
         */
        private const val artBannerName = "art"

    }
}
