package com.caltefen.lovecollage.main.activity

import actions.ActionListener
import app.ads2.AdManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.beauty.BeautyDialog
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialogFragment
import com.caltefen.lovecollage.view.PhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import ui.crop.CropDialogFragment
import download.DownloadCallback
import editing.EditMode
import editing.EditingToolsAdapter
import events.EditorEventListener
import face.FaceDialog
import ui.filter.FilterAdapter
import ui.filter.FilterListener
import floatingwidget.MainActivity2
import editor.frames.FramesToolbarFragment
import app.imageeditor.ImageEditViewModel
import instagram.InstaDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.ImageEditorListener
import listeners.ImageEditorListener2
import magic.MagicDialog
import app.photoeditor.SelfieDialog
import support.copyBitmap
import tools.ToolPanel

/**
 * Editor screen that mirrors the view model's live data into the photo view, panels and dialogs,
 * and serves as the callback target for every tool and dialog it opens.
 */
class EditImageActivity : MainActivity2(), PhotoEditorListener, View.OnClickListener,
    ToolPanel.OnToolSelectedListener, CropDialogFragment.CropCallback, ImageEditorListener,
    ImageEditorListener2, InstaDialogFragment.ResultCallback, SplashDialogFragment.CyreTorListener,
    MosaicDialogFragment.MosaicResultListener, EditingToolsAdapter.OnToolSelectedListener, FilterListener,
    ActionListener, EditorEventListener, DownloadCallback {

    companion object

    private var hasEdited = false
    private var currentTab = -1

    /**
     * Created only on first access, with an empty list; the thumbnail observer later builds a
     * populated adapter.
     */
    private val adapterLazyR: Lazy<FilterAdapter> = lazy { FilterAdapter(ArrayList(), this, this, null, false) }

    private val adapterLazyS: Lazy<EditingToolsAdapter> = lazy { EditingToolsAdapter(this, this) }

    private var eventIconRes = -1

    private var viewModel: ImageEditViewModel? = null

    // Attaches observers to the view model's live data and reacts to each emitted value.
    private fun observeViewModel() {
        // Every new filtered bitmap is shown first. Then MAGIC, BEAUTY, SELFIE and FACE open their
        // dialog, and any other mode shows the normal controls.
        viewModel?.filteredBitmapData?.observe(this, Observer { bitmap ->
            val photoEditorView = findViewById<PhotoEditorView>(R.id.photoEditorView)
            photoEditorView?.setImageSource(bitmap)
            refreshEditor()
            if (currentMode == EditMode.MAGIC || currentMode == EditMode.BEAUTY || currentMode == EditMode.SELFIE || currentMode == EditMode.FACE) {
                when (currentMode) {
                    EditMode.BEAUTY -> {
                        // The sticker bitmap is stored on the view model before the dialog starts,
                        // so it is already set when the dialog opens.
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        BeautyDialog.start(this)
                    }

                    EditMode.SELFIE -> {
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        SelfieDialog.start(this)
                        Log.d("dddd", "selfie show 1")
                        refreshEditor()
                    }

                    EditMode.FACE -> {
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        FaceDialog.start(this)
                        Log.d("dddd", "face show 1")
                        refreshEditor()
                    }

                    EditMode.MAGIC -> {
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        MagicDialog.start(this)
                    }

                    else -> {}
                }
            } else {
                showControls()
            }
        })

        // A null or empty list is ignored, so the filter panel stays closed until thumbnails
        // exist.
        viewModel?.filterThumbnailsData?.observe(this, Observer { bitmapList ->
            if (!bitmapList.isNullOrEmpty()) {
                filterAdapter = FilterAdapter(
                    bitmapList,
                    this,
                    this,
                    viewModel?.currentFilter,
                    false
                )
                val recyclerView = findViewById<RecyclerView>(R.id.filterList)
                recyclerView?.apply {
                    adapter = filterAdapter
                }
                slideViewDown(findViewById<RecyclerView>(R.id.toolList))
                slideViewUp(findViewById<ConstraintLayout>(R.id.filterLayout))
                findViewById<ImageView>(R.id.filterPreview)?.visibility = View.VISIBLE
                // Each newly opened filter panel starts with the seek bar at 100.
                findViewById<SeekBar>(R.id.seekBar)?.progress = 100
                onViewClick(findViewById<ConstraintLayout>(R.id.filterLayout))
                refreshEditor()
            }
        })
        viewModel?.bannerIdData?.observe(this, Observer {
            onBannerIdChanged(it)
        })
        viewModel?.getStickerBitmapData()?.observe(this, Observer {
            findViewById<PhotoEditorView>(R.id.photoEditorView)!!.setImageSource(it)
            // Once the sticker result is shown, the editor leaves its tool mode.
            currentMode = EditMode.NONE
        })
        viewModel?.getBitmapData()?.observe(this, Observer {
            setStickerMode(false)
            findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.setImageBitmap(it)
        })
        viewModel?.getDownloadFinishedData()?.observe(this, Observer { finished ->
            lifecycleScope.launch(Dispatchers.Main) {
                LoadingFlagCoroutine(this@EditImageActivity, finished)
            }
        })

        // From here on the view model must already be set; if it is null, this line throws a
        // NullPointerException.
        val viewModel1 = viewModel!!

        // While no dialog is showing, a progress value only opens the dialog, unless the download
        // was cancelled. Later values update the title.
        viewModel1.getDownloadProgressData().observe(this, Observer { progress ->
            val title = titleView
            val downloadDialog = dialog
            if (title == null || downloadDialog == null || !dialog!!.isShowing) {
                if (!viewModel!!.getIsCancelled()) {
                    showDownloadDialog()
                }
            } else {
                title.text = getString(R.string.download_model, progress)
            }
        })
        // The dialog closes as soon as the downloading state turns false.
        viewModel1.getDownloadingStateData().observe(this, Observer { isDownloading ->
            if (dialog != null && !isDownloading) {
                dialog!!.dismiss()
            }
        })
        viewModel1.getFilenameData().observe(this, Observer { value ->
            logEvent(value!!, null)
        })
        // When a download finishes in filter mode, the chosen filter is applied again, so it runs
        // with the downloaded data.
        viewModel1.getDownloadCompleteData().observe(this, Observer {
            if (currentMode == EditMode.FILTER) {
                onFilterSelected(selectedFilterName!!)
            }
        })
        viewModel1.getMessageData().observe(this, Observer { message ->
            setEventState(message!!, 0, null, currentMode!!)
        })
        // Only the "sticker" tag is handled. True hides the GL surface behind the sticker layer.
        // False clears the stickers and restores the surface and the tool panels.
        viewModel1.getStickerStatusData().observe(this, Observer { params: Pair<Boolean, String> ->
            val second = params.second
            val first = params.first
            if (second == "sticker") {
                if (first) {
                    findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 0f
                    setStickerMode(true)
                } else {
                    val photoEditorView2 = findViewById<PhotoEditorView>(R.id.photoEditorView)
                    photoEditorView2!!.stickers.clear()
                    findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 1f
                    setStickerMode(false)
                    slideViewUp(findViewById(R.id.lowerPanel))
                    slideViewDown(findViewById(R.id.panelLeft))
                    slideViewDown(findViewById(R.id.panelRight))
                    slideViewUp(findViewById(R.id.toolList))
                    resetToolPanel()
                }
            }
        })
        viewModel1.getDownloadResultData().observe(this, Observer { params: Pair<String, String> ->
            Log.d("download", "saveFileSize:" + params.first)
            // The file name is the preference key. apply() writes in the background, so the value
            // may not be on disk yet when this returns.
            preferences!!.edit().putString(params.first, params.second).apply()
        })
        viewModel1.getFrameData().observe(this, Observer { (name, index, config, mode) ->
            setEventState(name, index, config, mode)
        })
        viewModel1.getFilterData().observe(this, Observer { (bitmap, flag) ->
            setBackgroundBitmap(bitmap, flag)
        })
        viewModel1.getEffectData().observe(this, Observer { (name, flag) ->
            applyEffect(name, flag)
        })
        viewModel?.getLoadingStateData()?.observe(this, Observer {
            // Any failure while opening the frames toolbar is logged instead of being thrown.
            try {
                viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                FramesToolbarFragment.start(this)
                refreshEditor()
            } catch (error: Exception) {
                Log.d("error", error.localizedMessage)
            }
        })

        viewModel?.getSessionReadyData()?.observe(this, Observer {
            // The native banner is shown only for banner variant "1".
            if (viewModel?.getBannerVariant(this) == "1") {
                nativeBanner?.apply {
                    AdManager.getInstance()?.showNativeBanner(this@EditImageActivity, true, this)
                }
                Log.d("LogApp", "show native banner")
            }
        })
    }

}
