/*
 * Runs a full-screen photo editor dialog with three tools that work on the shared view model's
 * sticker bitmap: removing a tapped person, replacing the background, and erasing an area painted
 * with a brush. onCreateView binds the views and builds the three menu entries, and
 * PrepareBitmapTask then scales the source to the GL viewport as originalBitmap. A menu tap sets
 * mode and checks that the model file for the device's memory size is valid. If the file is valid
 * the tool opens; if not, a download is requested and the downloadCompleteData observer reopens
 * the same tool later. MagicViewModel sends previews, backgrounds, error codes and loading state
 * back through LiveData. Saving goes through applyAndFinish and ProcessTask, which publish a
 * MagicResult and return to the menu, with selectedIndex -1 meaning the menu and 0, 1 or 2 meaning
 * the open tool.
 */
package magic

import app.ads2.AdManager
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import floatingwidget.BaseDialogFragment
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.BitmapCallback
import com.caltefen.lovecollage.view.DrawingLayer
import com.caltefen.lovecollage.view.ViewType as LayerType
import magic.BackgroundLoader as BackgroundItems
import com.caltefen.lovecollage.view.PhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import editing.EditMode
import events.AnalyticsEvent as EffectEvent
import events.EditResult as MagicResult
import events.UnlockFeatureEvent as UnlockRequest
import app.gl.ImageRenderer2
import java.lang.ref.WeakReference
import app.imageeditor.ImageEditViewModel
import com.caltefen.lovecollage.view.ZoomLayout
import com.google.android.ads.nativetemplates.TemplateView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.image.FacePart
import app.image.ModelFileUtil
import org.wysaid.nativePort.CGEDeformFilterWrapper
import picker.ImagePicker
import prefs.AppPreferences
import app.segment.ObjectSegmenter
import app.segment.TfliteMaskGenerator
import sticker.ZoomIconEvent
import sticker.DrawableSticker
import sticker.IconSticker
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

/**
 * Hosts the magic editor: people removal, background swap and object removal.
 */
class MagicDialog : BaseDialogFragment(), PhotoEditorListener {

    /**
     * Stops GL rendering while the dialog is hidden; onResume resumes it and reapplies any
     * pendingBitmap.
     */
    override fun onStop() {
        super.onStop()
        glView?.setImageHandler(null)
        // The image handler is dropped first, and the GL view is then paused on the main thread.
        glView?.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isProcessing reads the view model's isPremium, so true hides the ad container and false
        // shows it and loads an ad.
        updateAds(sharedViewModel().isProcessing)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // dialog!! throws unless the fragment was shown as a dialog; the window gets the dialog's
        // enter and exit animation style.
        dialog!!.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    /**
     * Does nothing; index changes have no effect on this dialog.
     */
    fun onOnIndexChanged(index: Int) { }

    /**
     * Reached from onAddViewListener with the count of added views as index; does nothing.
     */
    fun onLayerInserted(item: LayerType?, index: Int) { }

    /**
     * Reached from onStopViewChangeListener with index 0; does nothing.
     */
    fun onLayerMoved(item: LayerType?, index: Int) { }

    /**
     * Reached from onRemoveViewListener; does nothing.
     */
    fun onLayerRemoved(item: LayerType?) { }

    /**
     * Reached when a brush stroke starts (onStartViewChangeListener): shows the resetWaist button,
     * which object mode wires to onRemoveObjectClicked, hides the guide text and relabels the
     * button as remove.
     */
    fun onLayerSelected(item: LayerType?) {
        resetWaist?.setVisibility(View.VISIBLE)
        tvGuide?.setVisibility(View.GONE)
        tvReset?.setText(getString(R.string.remove))
    }

    // Scales the source image to the GL viewport once the view has been laid out.
    inner class PrepareBitmapTask :
            AsyncTask<Bitmap?, String?, String?>() {

        /**
         * Runs on the main thread before the background step, so the editor already shows the
         * unscaled source while scaling waits for layout.
         */
        override fun onPreExecute() {
            photoEditorView?.setImageSource(sourceBitmap)
        }

        /**
         * When attached, constructs the background loader as a side effect. It then posts the
         * scaling 100 ms later on the view's thread so that layout has given the GL viewport its
         * size. Failures to post are recorded to Crashlytics instead of thrown, and the returned
         * string carries nothing.
         */
        override fun doInBackground(vararg bitmaps: Bitmap?): String? {
            if (context != null) BackgroundItems(requireContext())
            try {
                photoEditorView?.postDelayed({ scaleSourceToViewport() }, 100)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
        }

        /**
         * Produces originalBitmap, the viewport-sized copy that later steps work on. If either
         * viewport dimension is 0 or less, the dialog is dismissed.
         */
        private fun scaleSourceToViewport() {
            // A surface without size cannot host the image.
            if (glView!!.renderViewport.width > 0) {
                if (glView!!.renderViewport.height <= 0) {
                    dismiss()
                    return
                }
            } else {
                dismiss()
                return
            }
            // onCreateView only starts this task when sourceBitmap is non-null; !! relies on the
            // shared view model still holding it 100 ms later.
            val bitmap = sourceBitmap!!
            // Stretches to exactly the viewport size, ignoring aspect ratio, so the bitmap's
            // pixels line up one to one with view coordinates. For example, a 3000x4000 source in
            // a 1080x1350 viewport becomes 1080x1350.
            originalBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    glView!!.renderViewport.width,
                    glView!!.renderViewport.height,
                    true)
            // Posted again so the layout change happens after the scaling on the UI thread's
            // queue.
            photoEditorView?.post { centerInParent() }
        }

        /**
         * Sizes photoEditorView to the viewport and centres it. It uses FrameLayout.LayoutParams,
         * so it expects the parent to be a FrameLayout.
         */
        private fun centerInParent() {
            val renderViewport = glView?.renderViewport!!
            val params = FrameLayout.LayoutParams(
                    renderViewport.width,
                    glView!!.renderViewport.height)
            params.gravity = Gravity.CENTER
            photoEditorView?.layoutParams = params
        }
    }

    /**
     * Resumes GL rendering. A background computed before the pause is run through applyBackground
     * again with timed false, so no progress overlay appears.
     */
    override fun onResume() {
        super.onResume()
        Log.d("Magic", "onResume")
        glView?.onResume()
        val pending = pendingBitmap
        if (pending != null) {
            applyBackground(pending, true)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog
    }

    /**
     * Passes both bitmaps to the base dialog's clear, releases the deform filter and nulls it so a
     * second call skips it, then releases the GL view.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("Magic", "onDestroy")
        clear(originalBitmap)
        clear(savedBitmap)

        if (deformFilter != null) {
            deformFilter!!.release(true)
            deformFilter = null
        }
        glView?.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * One menu tool. setSelection only reads container; the icon, label and drawable ids are held
     * privately.
     */
    inner class ToolItem(val container: RelativeLayout,
                         private val imageView: ImageView,
                         private val textView: TextView,
                         private val iconRes: Int,
                         private val selectedRes: Int,
                         private val unselectedRes: Int)

    companion object {

        /**
         * Shows a new instance under the tag "MagicDialog". The image must already be in the
         * shared view model's stickerBitmap, or onCreateView dismisses at once.
         */
        fun show2(activity: AppCompatActivity): MagicDialog {
            val magicDialog = MagicDialog()
            magicDialog.show(activity.supportFragmentManager, "MagicDialog")
            return magicDialog
        }

        /**
         * Saves the edited image off the UI thread, shows it and publishes it
         * as the result while touches on the dialog are blocked.
         */
        class ProcessTask(magicDialog: MagicDialog) : AsyncTask<Void, Void, Bitmap>() {
            /**
             * Holds the dialog weakly so the running task does not keep the fragment reachable;
             * each callback reads it again with get().
             */
            private val magicDialogRef: WeakReference<MagicDialog> = WeakReference(magicDialog)

            /**
             * Starts the editor's save, which reports through a callback, then polls on this
             * worker thread until that callback has stored the bitmap.
             */
            override fun doInBackground(vararg voids: Void?): Bitmap {
                // A one-slot array lets the callback object write the result that the loop below
                // reads.
                val outputBitmaps = arrayOfNulls<Bitmap>(1)
                magicDialogRef.get()?.photoEditorView!!.saveAsBitmap(
                        object : BitmapCallback {
                            override fun onBitmapReady(saveBitmap: Bitmap) {
                                outputBitmaps[0] = saveBitmap
                            }
                        })

                // Wait until the save callback delivers the bitmap.
                while (true) {
                    val bitmap = outputBitmaps[0]
                    if (bitmap != null) {
                        return bitmap
                    }
                    try {
                        // Checks every 100 ms; an interrupt is only printed and the loop keeps
                        // waiting.
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }

            /**
             * Makes the whole dialog window ignore touches before showing progress; onPostExecute
             * clears the flag again.
             */
            override fun onPreExecute() {
                val md = magicDialogRef.get()
                md?.dialog!!.window!!.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                md.showProgress(md.context, true)
            }

            /**
             * Shows the saved image, hides progress, restores touch (errors while clearing are
             * ignored) and refreshes GL. It then publishes the result, rebases originalBitmap on
             * it and returns the panel to the menu. The lines after dismiss still run.
             */
            override fun onPostExecute(bitmap: Bitmap?) {
                val menu = magicDialogRef.get()
                menu?.photoEditorView!!.setImageSource(bitmap)
                menu!!.showProgress(menu.context, false)
                try {
                    menu.dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                } catch (e: Exception) {
                }
                // refresh forwards to queueRenderEvent; restoreFilter runs as the completion of
                // that queued render.
                menu.glView!!.refresh(true) { restoreFilter(menu) }
                // Saving while no tool is open closes the dialog; the result is still published
                // below.
                if (menu.selectedIndex == -1) {
                    menu.dismiss()
                }

                // filterData is the view model's editResult; hasEdits tells the receiver whether a
                // transparent or custom background was chosen.
                menu.sharedViewModel().filterData.setValue(
                        MagicResult(bitmap, menu.hasEdits))
                // The saved image becomes the new viewport-sized originalBitmap, so the next tool
                // starts from it rather than from the first source.
                menu.originalBitmap = Bitmap.createScaledBitmap(bitmap!!, menu.glView!!.renderViewport.width,
                        menu.glView!!.renderViewport.height, true)
                menu.setSelection(-1)
                menu.resetViews()
            }

            /**
             * Restores the deform filter and asks the GL view for a new frame; with no filter set
             * nothing happens.
             */
            private fun restoreFilter(menu: MagicDialog) {
                if (menu.deformFilter != null) {
                    menu.deformFilter!!.restore()
                    menu.glView!!.requestRender()
                }
            }
        }
    }

    /**
     * Uses a fullscreen theme without an action bar. The MagicViewModel is obtained with this
     * fragment as its owner, separate from sharedViewModel().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("Magic", "onCreate")

        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        // s2 forwards to setRetainInstance, so the fragment instance is kept across configuration
        // changes.
        s2(true)
        analytics = FirebaseAnalytics.getInstance(requireContext())
        viewModel = ViewModelProvider(this).get(MagicViewModel::class.java)
    }

    /**
     * Binds all views and builds the menu entries before checking for a source image, so the
     * dismiss path still returns a complete view. Setup, PrepareBitmapTask and observers only run
     * when a source exists.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("Magic", "onCreateView")
        val rootView: View = inflater.inflate(R.layout.magic_layout, container, false)
        photoEditorView = rootView.findViewById(R.id.photoEditorView)
        glView = photoEditorView?.getGLSurfaceView()
        resetWaist = rootView.findViewById(R.id.resetWaist)
        removeIcon = rootView.findViewById(R.id.remove)
        removeObjectIcon = rootView.findViewById(R.id.removeObject)
        backgroundIcon = rootView.findViewById(R.id.background)
        removeObjectWrap = rootView.findViewById(R.id.wrapRemoveObject)
        removeObjectWrap?.setOnClickListener(clickListener)
        removeWrap = rootView.findViewById(R.id.wrapRemove)
        removeWrap?.setOnClickListener(clickListener)
        backgroundWrap = rootView.findViewById(R.id.wrapBackground)
        backgroundWrap?.setOnClickListener(clickListener)
        removeObjectLabel = rootView.findViewById(R.id.tvRemoveObject)
        removeLabel = rootView.findViewById(R.id.tvRemove)
        backgroundLabel = rootView.findViewById(R.id.tvBackground)
        functionList = rootView.findViewById(R.id.lstFunction)
        pickerLayout = rootView.findViewById(R.id.picker)
        functionLayout = rootView.findViewById(R.id.function)
        contentRoot = rootView.findViewById(android.R.id.content)
        smoothSeekBar = rootView.findViewById(R.id.intensitySmooth)
        seekBar = rootView.findViewById(R.id.seekBar)
        seekBar?.setOnSeekBarChangeListener(seekListener)
        smoothSeekBar?.setOnSeekBarChangeListener(seekListener)
        pickerRecycler = rootView.findViewById(R.id.recyclerViewPicker)
        pickerRecycler?.setAdapter(backgroundAdapter)
        // Ad type "0" selects the plain banner container, and any other value selects the media
        // container; updateAds makes the same check to choose a banner or a native ad.
        bannerContainer = rootView.findViewById(if (sharedViewModel().adsType(requireContext()) == "0") R.id.adsBanner
        else R.id.adsBannerMedia)
        // The order of these entries fixes the indices setSelection uses: 0 remove people, 1
        // background, 2 remove object. startPeopleDetection, showBackgroundPicker and
        // showRemoveObjectInstructions pass exactly these values.
        menuItems = ArrayList()
        menuItems!!.add(ToolItem(removeWrap!!, removeIcon!!, removeLabel!!,
                R.drawable.ic_delete_people,
                R.drawable.ic_delete_people_selected,
                R.drawable.ic_delete_people_unselected))
        menuItems?.add(ToolItem(backgroundWrap!!, backgroundIcon!!, backgroundLabel!!,
                R.drawable.ic_change_background,
                R.drawable.ic_change_background_selected,
                R.drawable.ic_change_background_unselected))
        menuItems?.add(ToolItem(removeObjectWrap!!,
                removeObjectIcon!!,
                removeObjectLabel!!,
                R.drawable.ic_delete_object,
                R.drawable.ic_delete_object_selected,
                R.drawable.ic_delete_object_unselected))
        compareIcon = rootView.findViewById(R.id.compare)
        compareIcon?.setOnTouchListener { v, motionEvent -> onCompareTouch(v, motionEvent) }
        rootView.findViewById<View>(R.id.imgSave).setOnClickListener { v -> onSaveClick(v) }
        rootView.findViewById<View>(R.id.imgClose).setOnClickListener { v -> onCloseClick(v) }
        // Without a source image the dialog closes, but it still returns the view because
        // onCreateView must return one.
        if (sourceBitmap == null) {
            dismiss()
            return rootView
        }
        // The editor is built before PrepareBitmapTask so its onPreExecute can set the image.
        // Observers are registered last, after every view they touch is bound.
        setupPhotoEditor()
        PrepareBitmapTask().execute()
        resetViews()
        setupTouchListener()
        observeViewModel()
        return rootView
    }

    //======================================================================
    // Photo editor
    //======================================================================
    private fun setupPhotoEditor() {
        // Stickers get a single zoom handle driven by ZoomIconEvent. The DrawingLayer is bound to
        // photoEditorView and reports layer events to this dialog's PhotoEditorListener overrides.
        val zoomIcon = IconSticker(ContextCompat.getDrawable(requireContext(),
                R.drawable.sticker_ic_scale_white_18dp), 3, "ZOOM")
        zoomIcon.setIconEvent(ZoomIconEvent())
        photoEditorView?.setIcons(listOf(zoomIcon))
        photoEditor = DrawingLayer.Builder(requireContext(), photoEditorView)
                .setPinchTextScalable(true)
                .build()
        photoEditor?.setOnPhotoEditorListener(this)
    }

    /**
     * noSelectionIds is declared empty, so the loop never matches and the result is hasEdits;
     * onSaveClick uses it to decide whether to ask for an unlock.
     */
    private fun isMaskSelected(): Boolean {
        for (id in noSelectionIds) {
            if (selectedIndex == id) return true
        }
        return hasEdits
    }

    /**
     * Fades the target's background from transparent to the colour and back over 1000 ms.
     * repeatCount 1 plays it twice, about 2 s in all.
     */
    private fun flashColor(color: String, target: View) {
        val colorAnim = ObjectAnimator.ofInt(target, "backgroundColor",
                Color.TRANSPARENT, Color.parseColor(color), Color.TRANSPARENT)
        colorAnim.duration = 1000
        colorAnim.setEvaluator(ArgbEvaluator())
        colorAnim.repeatCount = 1
        colorAnim.start()
    }

    //======================================================================
    // ViewModel wiring + model download hooks
    //======================================================================
    private fun observeViewModel() {
        // Previews are shown through displayBitmap, which waits for the GL surface if it is not
        // ready.
        viewModel.previewBitmap.observe(viewLifecycleOwner) { previewBitmap -> displayBitmap(previewBitmap) }
        // Each new background result replaces all stickers with one drawable sticker. The hint
        // dialog appears on every result until its Done button turns the preference off.
        viewModel.backgroundBitmap.observe(viewLifecycleOwner) { resultBitmap ->
            photoEditorView?.getStickers()?.clear()
            photoEditorView?.addSticker(DrawableSticker(BitmapDrawable(resources, resultBitmap)))
            if (AppPreferences.isChooseBackgroundHintEnabled(context)) {
                val dialogView: View = LayoutInflater.from(context).inflate(R.layout.choose_bg_instruction, contentRoot, false)
                val builder = AppCompatAlertDialog.Builder(requireContext())
                builder.setCancelable(false)
                builder.setView(dialogView)
                val dialog: AppCompatAlertDialog = builder.create()
                dialogView.findViewById<View>(R.id.btnDone).setOnClickListener {
                    dialog.dismiss()
                    AppPreferences.setChooseBackgroundHintEnabled(context, false)
                }
                // Colour int 0 is fully transparent, so only the inflated layout's own drawing
                // shows.
                dialog.window?.setBackgroundDrawable(ColorDrawable(0))
                dialog.show()
            }
        }
        // Loading state only toggles the progress overlay through setAdsVisible.
        viewModel.loadingState.observe(viewLifecycleOwner) { value -> setAdsVisible(value) }
        // Error codes are handled by number. 3 shows the not-found dialog, which returns to the
        // menu. 2 hides the remove button and shows the guide and save button, and 4 only shows
        // save. 5 shows a message whose OK puts the tool back into detection. Any other value is
        // ignored.
        viewModel.errorCode.observe(viewLifecycleOwner) { value ->
            when (value) {
                3 -> showNotFoundError()
                2 -> {
                    resetWaist?.setVisibility(View.GONE)
                    tvGuide?.setVisibility(View.VISIBLE)
                    imgSave?.setVisibility(View.VISIBLE)
                }
                4 -> imgSave?.setVisibility(View.VISIBLE)
                5 -> {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setMessage(R.string.nothing_to_remove)
                    builder.setPositiveButton(android.R.string.ok
                    ) { dialog, _ ->
                        mode = FacePart.DETECT_PEOPLE
                        dialog.dismiss()
                    }.create().show()
                }
            }
        }
        // After a removal the brush strokes and editor layers are cleared so the next mask starts
        // empty.
        viewModel.removeDone.observe(viewLifecycleOwner) {
            photoEditor?.clearAllViews()
        }
        // Fires after a model download and reopens the tool stored in mode. It picks the full or
        // 256 variant by memory again; if the file is still not valid, another download is
        // requested. Only the people branch sets auto-frame before requesting. A null or other
        // mode does nothing.
        sharedViewModel().downloadCompleteData.observe(viewLifecycleOwner, Observer { unused ->
            when (mode) {
                FacePart.BACKGROUND -> {
                    var tflitePS = "ps2.tflite"
                    if (!hasEnoughMemory()) {
                        tflitePS = "ps2_256.tflite"
                    }
                    if (!ModelFileUtil.isDownloadValid(requireContext(), tflitePS, modelInfo(tflitePS))) {
                        requestDownload(tflitePS)
                        return@Observer
                    }
                    startBackgroundMode()
                }
                FacePart.REMOVE_OBJECT -> {
                    var tflit = "i3_512.tflite"
                    if (!hasEnoughMemory()) {
                        tflit = "i3_256.tflite"
                    }
                    if (!ModelFileUtil.isDownloadValid(requireContext(), tflit, modelInfo(tflit))) {
                        requestDownload(tflit)
                        return@Observer
                    }
                    enterRemoveObjectMode()
                }
                FacePart.DETECT_PEOPLE -> {
                    var tflit2 = "ps2.tflite"
                    if (!hasEnoughMemory()) {
                        tflit2 = "ps2_256.tflite"
                    }
                    if (!ModelFileUtil.isDownloadValid(requireContext(), tflit2, modelInfo(tflit2))) {
                        sharedViewModel().setAutoFrame(true)
                        requestDownload(tflit2)
                        return@Observer
                    }
                    enterRemovePeopleMode()
                }
                else -> {}
            }
        })

        // successData saves and finishes, editedData (the view model's rewardCancelledData)
        // returns to the menu, and previewBitmapData reapplies the background without the progress
        // overlay.
        sharedViewModel().successData.observe(viewLifecycleOwner) { resultBitmap -> applyAndFinish() }
        sharedViewModel().editedData.observe(viewLifecycleOwner) { resultBitmap -> resetToMainMode() }
        sharedViewModel().previewBitmapData.observe(viewLifecycleOwner) { resultBitmap ->
            imgPro?.setVisibility(if (hasEdits && !sharedViewModel().isProcessing) View.VISIBLE else View.INVISIBLE)
            applyBackground(resultBitmap, false)
        }
        // A loaded banner result goes straight to updateAds as its status flag.
        sharedViewModel().bannerLoadedData.observe(viewLifecycleOwner) { unused -> updateAds(unused) }
    }

    //======================================================================
    // Click handlers
    //======================================================================
    private fun onMenuClick(view: View) {
        // While a tool is open the menu does not switch; instead the save and close buttons flash
        // to point the user at leaving the tool first.
        if (selectedIndex != -1) {
            flashColor("#FF5CF6", imgSave)
            flashColor("#50018E", imgClose)
            return
        }
        // Each branch sets mode before the model check, so that after a download the
        // downloadCompleteData observer knows which tool to open.
        when (view.id) {
            R.id.wrapBackground -> {
                mode = FacePart.BACKGROUND
                var tflitePS = "ps2.tflite"
                if (!hasEnoughMemory()) {
                    tflitePS = "ps2_256.tflite"
                }
                if (!ModelFileUtil.isDownloadValid(requireContext(), tflitePS, modelInfo(tflitePS))) {
                    requestDownload(tflitePS)
                    return
                }
                startBackgroundMode()
            }
            // This branch checks the i3 model; enterRemovePeopleMode then checks the ps2 model on
            // its own before detecting.
            R.id.wrapRemove -> {
                mode = FacePart.DETECT_PEOPLE
                var tflit = "i3_512.tflite"
                if (!hasEnoughMemory()) {
                    tflit = "i3_256.tflite"
                }
                if (!ModelFileUtil.isDownloadValid(requireContext(), tflit, modelInfo(tflit))) {
                    requestDownload(tflit)
                    return
                }
                enterRemovePeopleMode()
            }
            R.id.wrapRemoveObject -> {
                mode = FacePart.REMOVE_OBJECT
                var tflit = "i3_512.tflite"
                if (!hasEnoughMemory()) {
                    tflit = "i3_256.tflite"
                }
                if (!ModelFileUtil.isDownloadValid(requireContext(), tflit, modelInfo(tflit))) {
                    requestDownload(tflit)
                    return
                }
                enterRemoveObjectMode()
            }
        }
    }

    /**
     * Press-and-hold to temporarily reveal the untouched image.
     */
    private fun onCompareTouch(view: View, event: MotionEvent): Boolean {
        // DOWN makes the GL view fully transparent so the layer beneath shows, and UP or CANCEL
        // restores it. Returning true on DOWN keeps the rest of the gesture coming to this
        // listener.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                photoEditorView?.getGLSurfaceView()?.setAlpha(0f)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                photoEditorView?.getGLSurfaceView()?.setAlpha(1f)
                return false
            }
        }
        return true
    }

    private fun onSaveClick(view: View) {
        // A premium selection by a user who is not premium leads to an unlock request instead of
        // saving. For example, a transparent background sets hasEdits true, isPremium is false, so
        // save posts the request.
        if (isMaskSelected() && !sharedViewModel().isProcessing) {
            showUnlockDialog()
            return
        }
        applyAndFinish()
    }

    private fun onCloseClick(view: View) {
        // From the menu, close leaves the dialog; inside a tool, it only returns to the menu.
        if (selectedIndex == -1) {
            dismiss()
        } else {
            resetToMainMode()
        }
    }

    private fun showUnlockDialog() {
        // Only publishes the request on frameData (the view model's unlockRequest) with the
        // feature id, icon, formatted title and EditMode.MAGIC; this dialog shows nothing itself.
        val title: String = getString(R.string.unlock_dialog_title, getString(R.string.remove_objects))
        sharedViewModel().frameData.setValue(UnlockRequest("remove_object", R.drawable.ic_delete_object, title, EditMode.MAGIC))
    }

    //======================================================================
    // Mode entry points (DETECT_PEOPLE / REMOVE_OBJECT / BACKGROUND)
    //======================================================================
    private fun detectPeopleAt(px: Float, py: Float) {
        // The mode changes before the busy check, so onPhotoTouch stops calling here for the rest
        // of the gesture. The processing flag keeps a second request from starting while one runs.
        mode = FacePart.REMOVE_PEOPLE
        if (viewModel.processing) return // already working
        viewModel.processing = true
        logEvent("click_remove_people_btn")
        val segmenter = processor
        // processor is set in startPeopleDetection. Without it, the flag and mode are put back so
        // a later tap can try again.
        if (segmenter != null) {
            // Touch coordinates are in GL view space, which matches the viewport-sized bitmaps
            // built by PrepareBitmapTask.
            viewModel.removePeople(segmenter, px, py,
                    hasEnoughMemory(), photoEditorView?.getCurrentBitmap()!!)
        } else {
            viewModel.processing = false
            mode = FacePart.DETECT_PEOPLE
        }
    }

    private fun hasEnoughMemory(): Boolean {
        // Reads total device RAM and converts bytes to MiB by dividing by 0x100000. For example,
        // about 6 GB gives roughly 5700, which is above 3900, so the larger model is chosen; about
        // 3 GB gives roughly 2800 and the 256 variant.
        val activityManager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(mi)
        val totalMemory = mi.totalMem / 0x100000L
        FirebaseCrashlytics.getInstance().log(if (totalMemory > 3900) "RAM more 3900" else "RAM less 3900")
        return totalMemory > 3900
    }

    /**
     * Returns the editor to its main menu state.
     */
    fun resetToMainMode() {
        // Order matters: the edit state first rebases originalBitmap on the current image, then
        // the views are reset and the menu is shown again.
        resetEditState()
        resetViews()
        setSelection(-1)
    }

    /**
     * Captures the current editor bitmap before clearing layers and shows the previous
     * originalBitmap on the GL view. It then replaces originalBitmap with the captured image
     * scaled to the viewport, so accepted edits carry forward.
     */
    private fun resetEditState() {
        hasEdits = false
        val currentSource = photoEditorView!!.getCurrentBitmap()
        photoEditor?.setBrushDrawingMode(false)
        photoEditor?.clearAllViews()
        photoEditorView?.getGLSurfaceView()?.setImageBitmap(originalBitmap)
        originalBitmap = Bitmap.createScaledBitmap(currentSource, glView!!.renderViewport.width,
                glView!!.renderViewport.height, true)
    }

    /**
     * Rebuilds originalBitmap if needed and creates a fresh segmenter that detectPeopleAt later
     * reuses. It then opens tool 0 and starts detection on the viewport-sized image; results come
     * back through the view model's LiveData.
     */
    private fun startPeopleDetection() {
        if (originalBitmap == null) {
            scaleOriginalBitmap()
        }
        processor = ObjectSegmenter(requireActivity())
        photoEditorView?.getGLSurfaceView()?.setImageBitmap(originalBitmap)
        photoEditor?.setBrushDrawingMode(false)
        resetViews()
        setSelection(0)
        val bitmap = originalBitmap
        if (bitmap != null) {
            viewModel.detectPeople(processor, bitmap)
        }
    }

    /**
     * Same stretch to the viewport as PrepareBitmapTask; without a source image nothing changes.
     */
    private fun scaleOriginalBitmap() {
        val scaled = sourceBitmap
        if (scaled != null) {
            originalBitmap = Bitmap.createScaledBitmap(scaled, glView!!.renderViewport.width,
                    glView!!.renderViewport.height, true)
        }
    }

    /**
     * Null bitmaps are ignored. Without an image handler the GL surface is not ready yet, so the
     * bitmap is set from the surface-created callback; later calls set it at once.
     */
    private fun displayBitmap(bitmap: Bitmap?) {
        if (bitmap == null) return
        if (glView?.getImageHandler() == null) {
            glView?.setSurfaceCreatedCallback(
                    object : ImageRenderer2.SurfaceCreatedCallback {
                        override fun onSurfaceCreated() {
                            glView?.setImageBitmap(bitmap)
                        }
                    })
        } else {
            glView?.setImageBitmap(bitmap)
        }
    }

    /**
     * Composites [background] behind the current image. While stickers are
     * shown the background is only scaled and displayed.
     */
    private fun applyBackground(background: Bitmap, timed: Boolean = true) {
        // With any sticker present, the background is only stretched to originalBitmap's size and
        // shown. For example, a 500x500 background over a 1080x1440 image becomes 1080x1440. No
        // mask is computed on this path.
        if (!photoEditorView?.getStickers().isNullOrEmpty()) {
            pendingBitmap = Bitmap.createScaledBitmap(
                    background, originalBitmap!!.width, originalBitmap!!.height, true)
            displayBitmap(pendingBitmap)
            return
        }
        // Timed calls show the progress overlay. The mask generator result arrives in the callback
        // and becomes pendingBitmap, which applyAndFinish and onResume read.
        if (timed) {
            setAdsVisible(true)
        }
        viewModel.processBackground(detectorAdapter, originalBitmap, mode,
                background) { filteredBitmap ->
            pendingBitmap = filteredBitmap
            displayBitmap(filteredBitmap)
        }
    }

    /**
     * Switch the menu into “background” sub-mode and show the picker.
     */
    private fun showBackgroundPicker() {
        // Without any loaded backgrounds the picker is not opened and the panel stays as it was.
        if (BackgroundItems.backgroundItems.isEmpty()) return

        photoEditorView?.getGLSurfaceView()?.setImageBitmap(originalBitmap)
        photoEditor?.setBrushDrawingMode(false)
        resetViews()
        setSelection(1)
        pickerLayout?.setVisibility(View.VISIBLE)
        functionLayout?.setVisibility(View.INVISIBLE)
        // bgPosition starts at 1, so the second background is applied when the picker first opens
        // and whenever it reopens after a choice.
        applyBackground(BackgroundItems.backgroundItems[bgPosition] as Bitmap)
        // The adapter reports the bitmap, a premium flag and a position. The flag drives hasEdits
        // and the pro badge, so a premium pick leads save to the unlock request.
        backgroundAdapter.setItemClickListener { bitmap, transparent, layerId ->
            bgPosition = layerId
            hasEdits = transparent
            imgPro?.setVisibility(
                    if (transparent && !sharedViewModel().isProcessing) View.VISIBLE else View.INVISIBLE)
            applyBackground(bitmap)
        }
        // Adding a custom background counts as an edit and opens the picker for a single cropped
        // photo without camera or GIFs. The result returns outside this dialog.
        backgroundAdapter.setAddClickListener {
            hasEdits = true
            ImagePicker.builder()
                    .setPhotoCount(1)
                    .setShowCamera(false)
                    .setShowGif(false)
                    .setPreviewEnabled(true)
                    .setCropEnabled(true)
                    .start(requireActivity())
        }
    }

    //======================================================================
    // Selection UI
    //======================================================================
    /**
     * Highlight the tool at [index] (0/1/2) or return the panel to the main
     * menu view when [index] is -1.
     */
    private fun setSelection(index: Int) {
        selectedIndex = index
        imgSave?.setVisibility(if (index == -1) View.INVISIBLE else View.VISIBLE)
        compareIcon?.setVisibility(if (index == -1) View.INVISIBLE else View.VISIBLE)
        // In people detection, save stays hidden until error code 2 or 4 shows it.
        if (mode == FacePart.DETECT_PEOPLE) {
            imgSave?.setVisibility(View.INVISIBLE)
        }
        // For index 1, the background entry hides the function list and the close icon becomes
        // ic_close, while entries 0 and 2 become invisible. For -1, every entry is shown, the
        // title and back icon return, and stickers are cleared.
        for (i in menuItems!!.indices) {
            val item = menuItems!![i]
            if (i == index) {
                functionList?.setVisibility(View.GONE)

                imgClose?.setImageResource(R.drawable.ic_close)
            } else if (index == -1) {
                functionList?.setVisibility(View.VISIBLE)

                item.container.setVisibility(View.VISIBLE)

                // getString needs an attached fragment, so the title is skipped while detached.
                if (context != null) setTitle(getString(R.string.magic))
                imgClose?.setImageResource(R.drawable.ic_back)
                photoEditorView?.getStickers()?.clear()
            } else {
                item.container.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Read on each access, so it follows whatever bitmap the shared view model holds at that
     * moment.
     */
    private val sourceBitmap: Bitmap?
        get() = sharedViewModel().stickerBitmap

    //======================================================================
    // Analytics
    //======================================================================
    private fun logEvent(event: String) {
        // Logged to logcat and to Firebase with no parameters; analytics is null before onCreate,
        // and the Firebase call is then skipped.
        Log.d("analytics", event)
        analytics?.logEvent(event, null)
    }

    /**
     * Emit success analytics for the applied mode, e.g. "remove_object_apply".
     */
    private fun logApply(part: FacePart?) {
        if (part == null) return
        // The same name goes to effectData with the flag true, while the *_selected events use
        // false.
        sharedViewModel().effectData.setValue(EffectEvent(part.label + "_apply", true))
        logEvent(part.label + "_apply")
    }

    //======================================================================
    // Misc
    //======================================================================
    private fun setTitle(title: String) {
        // tvTitle is looked up on each call and is null without a view, so the title is then not
        // set.
        tvTitle?.setText(title)
    }

    private fun updateAds(status: Boolean) {
        // Without a container nothing happens. A true status hides the container, and without an
        // AdManager instance the container is left as it is.
        if (bannerContainer == null) return
        if (status) {
            bannerContainer!!.setVisibility(View.GONE)
            return
        }
        if (AdManager.instance == null) return
        bannerContainer!!.setVisibility(View.VISIBLE)
        // Ad type "0" loads a banner into the container chosen in onCreateView; any other value
        // loads a native ad into the two template views.
        if (sharedViewModel().adsType(requireContext()) == "0") {
            loadBannerAd(createBannerAdView(requireActivity()), bannerContainer!!, bannerAdSize(), bannerLayout,
                    sharedViewModel().bannerAdUnitId(requireContext()))
        } else {
            loadNativeAd(requireActivity(), createNativeAdHolder(requireContext(), nativeTemplateMedia, nativeTemplate))
        }
        Log.d("dddd", "ads h=" + bannerContainer!!.measuredHeight)
    }

    fun setAdsVisible(visible: Boolean) {
        // Only shows or hides the loading indicator through showProgress.
        showProgress(context, visible)
    }

    /**
     * Created on first access with requireContext; onCreateView's setAdapter is that first access,
     * while the fragment is attached.
     */
    private val backgroundAdapter by lazy {
        BackgroundAdapter(requireContext())
    }
    /**
     * The mask generator that applyBackground hands to processBackground; created on first use.
     */
    private val detectorAdapter by lazy {
        TfliteMaskGenerator(requireContext())
    }

    /**
     * Enters object removal: shows the instruction dialog while it is enabled
     * in the preferences and switches the editor to the brush.
     */
    private fun showRemoveObjectInstructions() {
        // The instruction dialog appears each time object mode opens until its Done button turns
        // the preference off.
        if (AppPreferences.isRemoveObjectHintEnabled(context)) {
            val dialogView: View = LayoutInflater.from(context).inflate(R.layout.remove_object_instruction, contentRoot, false)
            val builder = AppCompatAlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setView(dialogView)
            val dialog: AppCompatAlertDialog = builder.create()
            dialogView.findViewById<View>(R.id.btnDone).setOnClickListener {
                dialog.dismiss()
                AppPreferences.setRemoveObjectHintEnabled(context, false)
            }
            dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            dialog.show()
        }
        resetWaist?.setVisibility(View.GONE)
        tvGuide?.setVisibility(View.VISIBLE)
        photoEditorView!!.getGLSurfaceView().setImageBitmap(originalBitmap)
        setSelection(2)
        // Brush mode 1 with drawing on. The colour and size below are the starting brush; the
        // smooth seek bar changes the size later.
        photoEditor?.setBrushMode(1)
        // The brush paints the object in the red (244) that ObjectSegmenter.buildMask reads as selected.
        photoEditor?.setBrushDrawingMode(true)
        photoEditor?.setBrushColor(Color.parseColor("#F44336"))
        photoEditor?.setBrushSize(55f)
        // Setting progress in code does not call onStopTrackingTouch, so the brush stays 55 until
        // the user drags. Releasing at 25 then gives 25 + 50 = 75.
        smoothSeekBar?.setProgress(25)
        imgSave?.setVisibility(View.INVISIBLE)
        // The remove button, shown when a stroke starts, runs the removal on the painted area.
        resetWaist?.setOnClickListener { view -> onRemoveObjectClicked(view) }
    }

    /**
     * Returns the panel to the function view with no brush, badge, guide, remove button or
     * zoom-end listener; each tool entry calls it before setting up its own views.
     */
    private fun resetViews() {
        photoEditor?.clearAllViews()
        photoEditor?.setBrushDrawingMode(false)
        zoomLayout?.setZoomEndListener(null)
        imgPro?.setVisibility(View.INVISIBLE)
        tvGuide?.setVisibility(View.GONE)
        resetWaist?.setVisibility(View.GONE)
        resetWaist?.setVisibility(View.GONE)
        pickerLayout?.setVisibility(View.GONE)
        functionLayout?.setVisibility(View.VISIBLE)
    }

    private fun startBackgroundMode() {
        // When the list is empty, a loader is constructed to fill it before the adapter reads the
        // items and their count.
        if (BackgroundItems.backgroundItems.isNullOrEmpty()) {
            val ctx = context
            if (ctx != null) {
                BackgroundItems(ctx)
            }
        }
        backgroundAdapter.setItems(BackgroundItems.backgroundItems, BackgroundItems.bitmapCount)
        // Zoom is turned off in background mode; only object mode turns it on.
        zoomLayout?.setZoomEnabled(false)
        zoomLayout?.setZoomEndListener(null)
        logEvent("background_selected")
        sharedViewModel().effectData.setValue(EffectEvent("background_selected", false))
        setTitle(getString(R.string.label_background))
        photoEditor?.clearAllViews()
        showBackgroundPicker()
        // Stores the reward title and icon on the shared view model for the unlock or reward flow.
        sharedViewModel().currentFilter = getString(R.string.title_rewarded_background)
        sharedViewModel().downloadProgress = R.drawable.ic_change_background
    }

    /**
     * Park the menu in the “remove people” sub-mode and kick off detection.
     */
    private fun enterRemovePeopleMode() {
        // Checks the people model for this device's memory size; if it is not valid, a download is
        // requested and the tool does not open yet.
        val tflitePS = if ((hasEnoughMemory())) "ps2.tflite" else "ps2_256.tflite"
        if (!ModelFileUtil.isDownloadValid(requireContext(), tflitePS, modelInfo(tflitePS))) {
            requestDownload(tflitePS)
            return
        }
        zoomLayout?.setZoomEnabled(false)
        zoomLayout?.setZoomEndListener(null)
        logEvent("remove_people_selected")
        sharedViewModel().effectData.setValue(EffectEvent("remove_people_selected", false))
        setTitle(getString(R.string.remove_people))
        photoEditor?.clearAllViews()
        startPeopleDetection()
    }

    /**
     * Park the menu in the “remove object” sub-mode and enable the brush.
     */
    private fun enterRemoveObjectMode() {
        // Zooming is allowed while painting, and the brush view is told when a zoom ends.
        zoomLayout?.setZoomEnabled(true)
        zoomLayout?.setZoomEndListener(photoEditor?.brushDrawingView)
        logEvent("remove_object_selected")
        sharedViewModel().effectData.setValue(EffectEvent("remove_object_selected", false))
        setTitle(getString(R.string.remove_objects))
        showRemoveObjectInstructions()
    }

    private fun requestDownload(tflite: String) {
        // The name goes to the view model's bannerIdData with postValue, so it is delivered on the
        // main thread later and may be called from any thread.
        sharedViewModel().downloadRequestData().postValue(tflite)
    }

    //======================================================================
    // Error handling
    //======================================================================
    private fun showNotFoundError() {
        logEvent("magic_error_people_notfound")
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                .setCancelable(false)
        var message = getString(R.string.error_people_not_found)
        // Fills the message's placeholder with the remove-objects label.
        message = String.format(message, getString(R.string.remove_objects))
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok
        ) { dialog, which -> onNotFoundDismiss(dialog, which) }.create().show()
    }

    private fun onNotFoundDismiss(dialog: DialogInterface, which: Int) {
        // Closing the error goes back to the menu and rebases originalBitmap on the current image.
        dialog.dismiss()
        resetToMainMode()
    }

    /// Runs object removal on the area painted with the brush.
    private fun onRemoveObjectClicked(view: View) {
        logEvent("click_remove_object_btn")
        setAdsVisible(true)
        // A new segmenter is created for each removal.
        val segmenter = ObjectSegmenter(activity)

        // Prefers the GL surface's bitmap and falls back to the editor's current bitmap; the brush
        // layer's bitmap is the mask.
        val source = photoEditorView?.getGLSurfaceView()?.getBitmap()
                ?: photoEditorView?.getCurrentBitmap()

        val mask = photoEditor!!.brushDrawingView!!.drawBitmap
        viewModel.removeObject(segmenter, source, mask, hasEnoughMemory())
    }

    //======================================================================
    // Processing
    //======================================================================
    /**
     * Logs the applied mode and publishes the edited image; in the background
     * mode the chosen background is merged first.
     */
    fun applyAndFinish() {
        // Analytics are logged first for any mode; a null mode logs nothing.
        logApply(mode)
        if (mode == FacePart.BACKGROUND) {
            // In background mode the composited pendingBitmap becomes the editor source and the GL
            // view is hidden. With no sticker selected and the editor locked, saveBackground
            // merges the layers; the merged image is shown and only then does ProcessTask save it.
            photoEditorView?.setImageSource(pendingBitmap)
            photoEditorView?.getGLSurfaceView()?.setAlpha(0f)
            photoEditorView?.setHandlingSticker(null)
            photoEditorView?.setLocked(true)
            viewModel.saveBackground(photoEditor!!) { merged ->
                displayBitmap(merged)
                photoEditorView?.getGLSurfaceView()?.setAlpha(1f)
                ProcessTask(this@MagicDialog).execute()
            }
        } else {
            ProcessTask(this@MagicDialog).execute()
        }
    }

    //======================================================================
    // Touch handling on the preview
    //======================================================================
    /**
     * Taps on the image select the person to remove while [mode] is
     * `DETECT_PEOPLE`; the buttons are handled via [clickListener].
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        // Touches go only to the GL surface inside the editor.
        photoEditorView!!.getGLSurfaceView().setOnTouchListener { view, motionEvent -> onPhotoTouch(view, motionEvent) }
    }

    private fun onPhotoTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Every event of a gesture comes here, but only the first while in DETECT_PEOPLE starts
        // detection, because detectPeopleAt changes mode. Returning false leaves the event to the
        // view's own handling.
        Log.d("dddd", "X:Postion: " + motionEvent.x + "Y:Postion: " + motionEvent.y)
        if (mode == FacePart.DETECT_PEOPLE) {
            detectPeopleAt(motionEvent.x, motionEvent.y)
        }
        return false
    }

    //======================================================================
    // State
    //======================================================================
    private var originalBitmap: Bitmap? = null
    /**
     * Passed to clear in onDestroy.
     */
    private var savedBitmap: Bitmap? = null
    private var photoEditorView: PhotoEditorView? = null
    private var photoEditor: DrawingLayer? = null
    /**
     * The editor's GL surface; its viewport size sets the size of every scaled bitmap.
     */
    private var glView: ImageRenderer2? = null
    /**
     * Released and nulled in onDestroy; restoreFilter uses it only when set.
     */
    private var deformFilter: CGEDeformFilterWrapper? = null
    private var menuItems: MutableList<ToolItem>? = null
    private var removeIcon: ImageView? = null
    private var removeObjectIcon: ImageView? = null
    private var backgroundIcon: ImageView? = null
    private var removeLabel: TextView? = null
    private var removeObjectLabel: TextView? = null
    private var backgroundLabel: TextView? = null
    private var removeWrap: RelativeLayout? = null
    private var removeObjectWrap: RelativeLayout? = null
    private var backgroundWrap: RelativeLayout? = null
    private var resetWaist: RelativeLayout? = null
    private var functionList: LinearLayout? = null
    private var pickerLayout: LinearLayout? = null
    private var functionLayout: LinearLayout? = null
    private var smoothSeekBar: SeekBar? = null
    private var seekBar: SeekBar? = null
    private var compareIcon: ImageView? = null
    private var contentRoot: ViewGroup? = null

    /**
     * Null until a tool is picked. It decides the download follow-up, whether taps detect people
     * and which save path applyAndFinish takes.
     */
    private var mode: FacePart? = null
    private var pickerRecycler: RecyclerView? = null

    /**
     * Set by startPeopleDetection; detectPeopleAt resets mode when it is null.
     */
    private var processor: ObjectSegmenter? = null
    /**
     * The last background result; applyAndFinish saves it in background mode and onResume
     * reapplies it.
     */
    private var pendingBitmap: Bitmap? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * -1 means the menu; otherwise the index into menuItems of the open tool.
     */
    private var selectedIndex = -1
    private val noSelectionIds = intArrayOf()
    /**
     * True after a premium or custom background pick; it decides the unlock request on save and is
     * published with the result.
     */
    private var hasEdits = false
    private lateinit var viewModel: MagicViewModel
    /**
     * Position of the chosen background; the item click listener updates it.
     */
    private var bgPosition = 1

    // Both seek bars share this listener.
    private val seekListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        // Only object mode uses the bar: on release the brush size becomes progress + 50, so a
        // progress of 0 gives 50.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (mode == FacePart.REMOVE_OBJECT) {
                photoEditor?.setBrushSize((seekBar.getProgress() + 50).toFloat())
            }
        }
    }
    /**
     * Shared by the three menu entries; onMenuClick tells them apart by view id.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { view -> onMenuClick(view) }

    // The layout's views that the code names directly (they were synthetic view properties).
    private val tvGuide: TextView? get() = view?.findViewById(R.id.tvGuide)
    /**
     * These getters look up the view on each access and give null without a view.
     */
    private val tvReset: TextView? get() = view?.findViewById(R.id.tvReset)
    private val tvTitle: TextView? get() = view?.findViewById(R.id.tvTitle)
    /**
     * imgSave and imgClose use requireView, so reading them without a view throws instead of
     * giving null.
     */
    private val imgSave: View get() = requireView().findViewById(R.id.imgSave)
    private val imgClose: ImageView get() = requireView().findViewById(R.id.imgClose)
    private val imgPro: ImageView? get() = view?.findViewById(R.id.imgPro)
    private val zoomLayout: ZoomLayout? get() = view?.findViewById(R.id.zoomLayout)
    private val nativeTemplate: TemplateView? get() = view?.findViewById(R.id.nativeTemplate)
    private val nativeTemplateMedia: TemplateView? get() = view?.findViewById(R.id.nativeTemplateMedia)
    private val bannerLayout: ViewGroup? get() = view?.findViewById(R.id.adsBanner)
    /**
     * Stored in the base dialog's adContainer.
     */
    private var bannerContainer: ViewGroup?
        get() = adContainer
        set(value) { adContainer = value }

    // The base dialog's names for what this dialog calls.
    private fun showProgress(context: Context?, show: Boolean) = showLoading(context, show)
    /**
     * Model name to the base dialog's download info, which ModelFileUtil.isDownloadValid checks
     * against the file.
     */
    private fun modelInfo(name: String) = modelDownloadInfo(name)
    private fun bannerAdSize() = getBannerAdSize(requireActivity())
    private fun createNativeAdHolder(context: Context, media: TemplateView?, plain: TemplateView?) =
            createNativeAdLoader(context, media, plain)
    /**
     * Forwards to the base dialog's loadBannerAd with a fresh ad request and a different argument
     * order.
     */
    private fun loadBannerAd(adView: com.google.android.gms.ads.AdView, container: ViewGroup,
                             size: com.google.android.gms.ads.AdSize, layout: ViewGroup?, unitId: String) =
            loadBannerAd(size, container, buildAdRequest(), adView, unitId)
    /**
     * Called once from onCreate with true.
     */
    private fun s2(retain: Boolean) = setRetainInstance(retain)

    // The editor's layer events under PhotoEditorListener's names: a brush stroke selects the
    // drawn layer, its end adds it.
    override fun onStartViewChangeListener(viewType: LayerType?) = onLayerSelected(viewType)
    /**
     * Editor layer events under the listener's names; all but the stroke start end in empty
     * methods.
     */
    override fun onStopViewChangeListener(viewType: LayerType?) = onLayerMoved(viewType, 0)
    override fun onAddViewListener(viewType: LayerType?, numberOfAddedViews: Int) = onLayerInserted(viewType, numberOfAddedViews)
    override fun onRemoveViewListener(viewType: LayerType?, numberOfAddedViews: Int) = onLayerRemoved(viewType)
}

// The editor view model's, the loader's, the adapter's and the renderer's names for what the dialog calls.
private val ImageEditViewModel.isProcessing: Boolean get() = isPremium
/**
 * Only rename view model members: isProcessing reads isPremium, and the data names map to
 * editResult, analyticsEvent, unlockRequest and rewardCancelledData.
 */
private val ImageEditViewModel.filterData get() = editResult
private val ImageEditViewModel.effectData get() = analyticsEvent
private val ImageEditViewModel.frameData get() = unlockRequest
private val ImageEditViewModel.editedData get() = rewardCancelledData
/**
 * Download requests travel on bannerIdData; requestDownload posts model file names there.
 */
private fun ImageEditViewModel.downloadRequestData() = bannerIdData
private fun ImageEditViewModel.adsType(context: Context) = getBannerVariant(context)
private fun ImageEditViewModel.bannerAdUnitId(context: Context) = getAdBannerId(context)
/**
 * Calls getBitmaps() on each access rather than keeping a copy here.
 */
private val BackgroundItems.Companion.backgroundItems: ArrayList<Bitmap> get() = getBitmaps()
private val BackgroundItems.Companion.bitmapCount: Int get() = getBitmapCount()
private fun BackgroundAdapter.setItemClickListener(listener: (Bitmap, Boolean, Int) -> Unit) {
    // A null bitmap makes !! throw, a null premium flag counts as false, and a null position
    // becomes 0.
    itemClickListener = { bitmap, premium, position -> listener(bitmap!!, premium == true, position ?: 0) }
}
private fun BackgroundAdapter.setAddClickListener(listener: () -> Unit) {
    addClickListener = listener
}
/**
 * The completion runs once the queued render event is done.
 */
private fun ImageRenderer2.refresh(render: Boolean, done: () -> Unit) = queueRenderEvent(render, done)
// ImageRenderer2 keeps its handler; while stopped it is paused instead.
private fun ImageRenderer2.setImageHandler(handler: Any?) {
    // A null handler pauses the renderer; any other value is ignored.
    if (handler == null) onPause()
}
