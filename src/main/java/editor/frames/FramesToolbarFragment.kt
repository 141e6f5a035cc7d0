/*
 * Shows a full-screen dialog where the user picks a frame from a horizontal list, previews it over
 * the shared view model's bitmap through a GL renderer, and writes the framed result back to that
 * view model. onCreateView wires the views and list adapter, onViewCreated fills the list and
 * handles frame clicks, and onStart binds the buttons and, 100 ms later, starts the renderer,
 * whose surface callback scales the current bitmap and reapplies the chosen frame. Each click
 * hands its frame to the editor controller with a progress callback that can roll back the list
 * highlight. Saving is gated by premium status: a premium frame picked by a non-premium user
 * raises an unlock request instead, and view model events also trigger saving, redraws and the
 * native ad.
 */
package editor.frames

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.AdManager
import app.edit.FrameSourceProvider
import app.edit.HandlerAware
import app.ixlara.FrameCallback
import app.gl.ImageRenderer2
import editor.frames.FaceViewModel as FrameAdapter
import editor.frames.FaceViewModel
import events.UnlockFeatureEvent as PremiumRequest
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.lovecollage.view.ZoomLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import editing.EditMode
import floatingwidget.BaseDialogFragment
import app.imageeditor.ImageEditViewModel
import com.google.android.ads.nativetemplates.TemplateView
import events.AnalyticsEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The shared view model's result, unlock and premium LiveData under the names used here. */
private val ImageEditViewModel.bitmap get() = stickerBitmap
private val ImageEditViewModel.frameSelected get() = successData
private val ImageEditViewModel.showNativeAd2 get() = rewardCancelledData
private val ImageEditViewModel.isPremiumLive get() = bannerLoadedData
private fun ImageRenderer2.redraw() = requestRender()

class FramesToolbarFragment : BaseDialogFragment(){
    // Calls sharedViewModel() on every access rather than caching the result.
    private val sharedViewModel get() = sharedViewModel()
    // Delegates reads and writes to the inherited adContainer property, so assigning bannerView in
    // onCreateView sets adContainer.
    private var bannerView by this::adContainer
    private val nativeTemplateMedia get() = view?.findViewById<TemplateView>(R.id.nativeTemplateMedia)
    private val nativeTemplate get() = view?.findViewById<TemplateView>(R.id.nativeTemplate)

    private var saveButton: ImageView? = null
    private var zoomLayout: ZoomLayout? = null
    private var closeButton: ImageView? = null
    private var premiumButton: ImageView? = null
    private var frameAdapter: FrameAdapter? = null
    private var recyclerView: RecyclerView? = null
    // Set by the click handler from the frame's isVisible flag; while true and the user is not
    // premium, saving is replaced by an unlock request.
    private var premiumFrameSelected = false
    private var photoEditor: PhotoEditorView? = null
    private var glView: ImageRenderer2? = null
    private var frameOptions: FrameSourceProvider? = null
    private var selectedFrame: HandlerAware? = null
    // Passed to onFrameReady with every frame change; onStart clears the pending previous view, so
    // a later onFinish keeps the new highlight.
    private val selectionListener = object : FrameCallback.ProgressCallback {

        override fun onStart() {
            selectedView=null
        }

        override fun onFinish() {
            // If selectedView is still set (onStart did not run after the click), the view the
            // click handler marked is deselected and the highlight reverts to the previous view.
            if (selectedView!=null){
                currentView!!.isSelected=false
                currentView = selectedView
                currentView!!.isSelected = true
                selectedView = null
            }

        }
    }
    // Holds the copy of the editor's current bitmap, resized to the render viewport, that is used
    // as the frame image source.
    private var scaledBitmap: Bitmap? = null



    private val sourceBitmap get() = sharedViewModel.bitmap
    private var editorController: FrameCallback? = null

    // The previously highlighted list item, kept after a click until selectionListener either
    // clears it or restores it.
    private var selectedView:View? = null
    // The list item currently shown as selected.
    private var currentView: View? = null

    private var frameButtonMap:LinkedHashMap<ImageView, HandlerAware>? = null
    @get:JvmName("frameListAdapter") // getViewModel() below is its explicit accessor
    private val viewModel: FaceViewModel by lazy { FaceViewModel() }



    // Creates the fragment and shows it at once under the tag "FramesToolbarFragment", returning
    // the shown instance.
    companion object Factory {
        fun create(appCompatActivity: AppCompatActivity): FramesToolbarFragment {
            val mFragment = FramesToolbarFragment()
            mFragment.show(appCompatActivity.supportFragmentManager, "FramesToolbarFragment")
            return mFragment
        }
    }



    // Runs the result render off the main thread, then switches to Main for every view and
    // LiveData update, and finally dismisses the dialog.
    private fun saveImage() {

        // Block touches while the result image is being rendered
        dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        showLoading(context, true)
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {

            // Both calls run on Dispatchers.Default; if editorController is null, resultBitmap is
            // null and that null is what gets published below.
            editorController?.onFrameError()
            val resultBitmap = editorController?.getResultImage()
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {


                photoEditor?.setImageSource(resultBitmap)
                showLoading(context, false)

                // The !! calls throw if the dialog or its window is already gone; the empty catch
                // keeps the result from being lost in that case.
                try {
                    dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                }catch (_:Exception){

                }
                // Publishes the framed bitmap before dismissing, so observers of stickerBitmapData
                // receive it even though this dialog closes right after.
                sharedViewModel.stickerBitmapData.value = resultBitmap
                saveButton?.visibility = View.INVISIBLE
                sharedViewModel.analyticsEvent.value = AnalyticsEvent("frame_apply", true)
                this@FramesToolbarFragment.dismiss()

            }
        }
    }

    private fun getViewModel():FaceViewModel{
        return viewModel
    }

    private fun isPremium() = sharedViewModel.isPremium
    // All three observers are tied to the view lifecycle, so they stop when the view is destroyed.
    private fun observeViewModel(){

        // A successData event saves directly, with no premium check.
        sharedViewModel.frameSelected.observe(viewLifecycleOwner){
            hidePremiumAndSave()
        }

        sharedViewModel.showNativeAd2.observe(viewLifecycleOwner){
            refreshFrames()
        }

        sharedViewModel.isPremiumLive.observe(viewLifecycleOwner){
            setAdVisibility(it)
        }
    }

    // Example: a non-premium user with a premium frame gets a Frames unlock request and nothing is
    // saved; a premium user, or any user with a free frame, goes straight to saving.
    private fun onSaveClicked(view:View){
        if (!isPremium()){
            if (premiumFrameSelected){
                val title = getString(R.string.unlock_dialog_title, getString(R.string.frames_title))
                sharedViewModel.unlockRequest.value = (PremiumRequest("Frames", R.drawable.ic_frame, title, EditMode.FRAMES))
                return
            }
        }
        hidePremiumAndSave()
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }


    private fun initPhotoEditor() {



        // Does nothing if photoEditor is null; the callback only fires once the renderer's surface
        // exists.
        photoEditor?.run {
           initRenderer(
               sourceBitmap, object : ImageRenderer2.SurfaceCreatedCallback {

                    // Runs on the renderer through queueEvent, so view changes are posted back to
                    // the view or launched on Dispatchers.Main.
                    private fun renderFrame() {

                        val renderer = glView!!
                        // Each side falls back to the bitmap separately: a viewport of 1080x0 with
                        // a 2000x1500 bitmap gives 1080x1500.
                        val srcWidth = if (renderer.renderViewport.width > 0) renderer.renderViewport.width  else sourceBitmap!!.width
                        val srcHeight =if (renderer.renderViewport.height > 0) renderer.renderViewport.height  else sourceBitmap!!.height

                        // If the source bitmap has been recycled, the dialog is closed and no
                        // frame preview is built.
                        if (sourceBitmap!!.isRecycled) {
                            dismiss()
                            return
                        }

                        scaledBitmap = Bitmap.createScaledBitmap(photoEditor!!.currentBitmap, srcWidth, srcHeight, true)

                        photoEditor?.setFrameImageSource(scaledBitmap)

                        // Layout params are applied through the view's message queue rather than
                        // from the queued renderer event.
                        photoEditor?.post {
                            applyLayoutParams()
                        }
                        lifecycleScope.launch(Dispatchers.Main) {
                            photoEditor?.setRenderActive(true)

                            // Reapplies the last clicked frame, so a recreated surface, for
                            // example after onStart runs again, shows the same frame.
                            selectedFrame?.let {

                                editorController?.onFrameReady(it, selectionListener)
                                glView?.redraw()
                            }
                        }
                    }

                    // Sizes the editor view to the render viewport and centres it in its
                    // FrameLayout parent.
                    private fun applyLayoutParams() {

                        val viewport = glView?.renderViewport

                        val srcWidth = viewport!!.width
                        val srcHeight = glView!!.renderViewport.height

                        val layoutParams = FrameLayout.LayoutParams(srcWidth, srcHeight)
                        layoutParams.gravity = Gravity.CENTER

                        photoEditor?.layoutParams = layoutParams
                    }

                    // The source bitmap is set before renderFrame is queued, so the viewport can
                    // already reflect it when the frame preview is sized.
                    override fun onSurfaceCreated() {
                        glView?.setImageBitmap(sourceBitmap)
                        glView?.queueEvent {
                            renderFrame()
                        }
                    }

                }
            )

        }
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen theme without an action bar; frameButtonMap starts empty for each new
        // fragment.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        frameButtonMap = LinkedHashMap()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.frames_layout, container, false)


        photoEditor = view.findViewById(R.id.photoEditorView)
        zoomLayout = view.findViewById(R.id.zoomLayout)
        // Zooming is turned off while frames are chosen.
        zoomLayout!!.setZoomEnabled(false)
        editorController = photoEditor?.frameRenderer
        glView = photoEditor?.getGLSurfaceView()

        bannerView = view.findViewById(R.id.adsBannerMedia)


        saveButton= view.findViewById(R.id.imgSave)
        closeButton= view.findViewById(R.id.imgClose)
        premiumButton= view.findViewById(R.id.imgPremium)
        recyclerView= view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView?.setHasFixedSize(true)

        // FaceViewModel serves as the RecyclerView adapter here.
        recyclerView?.adapter=getViewModel()

        // Closes the dialog at once when there is no usable bitmap; onStart repeats this check.
        if( sourceBitmap==null || sourceBitmap?.isRecycled == true){
            dismiss()
        }


        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        frameAdapter=null

    }


    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        setAdVisibility(isPremium())
        frameOptions = sharedViewModel.getFrameProvider()

        frameOptions?.let {
            // Fills the list from the shared view model's frame provider, with 0 items if getSize
            // cannot be read.
            getViewModel().submitFrames(it, frameOptions?.getSize() ?: 0)
        }

        getViewModel().setOnFrameClickListener { frameSource, view ->
            FirebaseCrashlytics.getInstance().log("frame selected")


            saveButton?.visibility=View.VISIBLE


            // selected is true only when the already highlighted item is clicked again; a first
            // click, with no current item, gives false.
            var selected = currentView?.let {
                if (view == currentView) {
                    true
                }else {
                    // Remembers the old item so selectionListener.onFinish can restore it if the
                    // frame change does not report onStart.
                    selectedView = currentView
                    currentView!!.isSelected = false
                    false
                }

            }?:false



            // Re-clicking the current item leaves the frame and premium state unchanged; only the
            // save button has been shown.
            if (selected){
                return@setOnFrameClickListener
            }

            currentView = view
            currentView!!.isSelected = true

            // A null frameSource counts as a free frame.
            premiumFrameSelected = frameSource?.isVisible?:false

            if (premiumFrameSelected && !isPremium()){
                premiumButton?.visibility=View.VISIBLE
            }else{
                premiumButton?.visibility=View.INVISIBLE
            }

            // Only a non-null frame is stored and sent to the renderer; the highlight above
            // changes either way.
            frameSource?.let {
                selectedFrame = frameSource
                editorController?.onFrameReady(frameSource, selectionListener)
                glView?.redraw()
            }
        }


        observeViewModel()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Does nothing when bannerView is null; for non-premium users the ad is loaded and shown only
    // if AdManager has an instance.
    private fun setAdVisibility(premium:Boolean){

        bannerView?.let {

            if (premium){
                bannerView!!.visibility=View.GONE
            }else{

                if (AdManager.getInstance() != null) {

                    val requireActivity = requireActivity()
                    val requireContext = requireContext()
                    this@FramesToolbarFragment.loadNativeAd(
                        requireActivity,
                        this@FramesToolbarFragment.createNativeAdLoader(requireContext, nativeTemplateMedia, nativeTemplate)
                    )
                    bannerView!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        glView?.onResume()
    }

    // Pauses the GL view, the frame renderer and active rendering together; onResume resumes only
    // the GL view, while onStart resumes the frame renderer.
    override fun onPause() {
        super.onPause()
        glView?.onPause()
        photoEditor?.frameRenderer?.onPause()
        photoEditor?.setRenderActive(false)
    }

    // Click listeners are bound here rather than in onCreateView, so they are set again on each
    // start.
    override fun onStart() {
        super.onStart()



    saveButton?.setOnClickListener {
        onSaveClicked(it)
    }


    closeButton?.setOnClickListener { onCloseClicked(it) }
    if( sourceBitmap==null || sourceBitmap?.isRecycled == true){
        dismiss()
    }
    photoEditor?.frameRenderer?.onResume()

        try{
           // initPhotoEditor runs 100 ms after onStart, so each start rebuilds the renderer and
           // its surface callback.
           photoEditor?.postDelayed({
                initPhotoEditor()
            },100)
        }catch (e :Exception){
            e.printStackTrace()
        }

    }

    // Requests a new GL frame without changing the chosen frame.
    fun refreshFrames(){
        glView?.redraw()
    }

    // Hides the premium button and saves with no premium check, so callers must do any gating
    // themselves.
    fun hidePremiumAndSave(){
        premiumButton?.visibility=View.GONE
        saveImage()


    }

}
