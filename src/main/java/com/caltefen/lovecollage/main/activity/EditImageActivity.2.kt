package com.caltefen.lovecollage.main.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.AdManager
import app.imageeditor.ImageEditViewModel
import brush.BrushSizeListener
import brush.ColorPickerListener
import category.CategoryAdapter
import cyretor.CyreTorListener
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialogFragment
import com.caltefen.lovecollage.view.PhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import editing.EditMode
import editing.EditingToolsAdapter
import floatingwidget.MainActivity2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import panel.ToolBar
import panel.ToolPanel
import rating.RatingController
import rating.RatingListener
import result.ResultPanel
import rewards.EarnedReward
import ui.crop.CropDialogFragment
import ui.filter.BitmapScaler
import ui.filter.FilterListener
import app.support.KeyboardPopup
import ui.shape.ShapePanelListener

/**
 * Editor screen that receives the callbacks of the tool panels, crop, splash, mosaic, filter,
 * shape, color and rating components through one activity.
 */
class EditImageActivity : MainActivity2(), PhotoEditorListener, View.OnClickListener, ToolPanel.OnToolSelectedListener, CropDialogFragment.CropCallback,
    ColorPickerListener, BrushSizeListener,
    ResultPanel.ResultCallback, SplashDialogFragment.SplashListener, MosaicDialogFragment.MosaicResultListener, EditingToolsAdapter.OnToolSelectedListener, FilterListener, ShapePanelListener, CyreTorListener, RatingListener {
    private var dialog: AlertDialog? = null
    private var titleView: TextView? = null
    private var isLocked = false
    /**
     * Each panel is built on first use and then reused, so a pager page that is destroyed and
     * rebuilt gets the same adapter instance back.
     */
    private val categoryAdapterLazy = lazy { CategoryAdapter() }
    private var currentMode: EditMode? = null

    private val canvasLazy = lazy { KeyboardPopup() }
    private val adapterLazyO = lazy { ToolPanel(ToolBar.Tool.OVERLAY) }
    private val adapterLazyP = lazy { ToolPanel(ToolBar.Tool.FILTER) }
    private val adapterLazyQ = lazy { ToolPanel(ToolBar.Tool.TEXT) }
    private val adapterLazyR = lazy { ToolPanel(ToolBar.Tool.STICKER) }
    private val adapterLazyS = lazy { ToolPanel(ToolBar.Tool.BLUR) }
    private val adapterLazyU = lazy { ToolPanel(ToolBar.Tool.TOP) }
    private val adapterLazyV = lazy { ToolPanel(ToolBar.Tool.EFFECT) }
    private val adapterLazyW = lazy { ToolPanel(ToolBar.Tool.BOTTOM) }
    private val adapterLazyX = lazy { ToolPanel(ToolBar.Tool.FRAME) }

    private var viewModel: ImageEditViewModel? = null
    private var bannerView: TextView? = null
    private var imageEditor: RatingController? = null
    private var brushMagicLabel: TextView? = null
    private var brushBlurLabel: TextView? = null
    private var currentTab = 0
    private var blackAndWhiteMode = false
    private var eventName : String? = null


    private fun showDownloadDialog() {
        val view = LayoutInflater
            .from(this)
            .inflate(
                R.layout.download_model_progress,
                findViewById<ViewGroup>(android.R.id.content),
                false
            )

        // Back presses are handled in the key listener instead of by cancelling, so the dialog
        // never closes itself on back and the activity decides what back means.
        dialog = AlertDialog.Builder(this)
            .apply {
                // Reacting only to an uncancelled ACTION_UP forwards one press once, not once for
                // the down event and again for the up event.
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.action == KeyEvent.ACTION_UP &&
                        !event.isCanceled
                    ) {
                        onBackPressed()
                        true
                    } else {
                        false
                    }
                }
                setCancelable(false)
                setView(view)
            }
            .create()
        // The window exists once create() has run; size and gravity are set before show() so the
        // dialog first appears full width and centered.
        dialog?.window!!.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(
                Gravity.CENTER
            )
        }
        bannerView = view.findViewById(R.id.cancel)
        bannerView?.setOnClickListener { onCancelDownloadClick(this, it)}
        titleView = view.findViewById(R.id.title)

        dialog?.show()

    }

    /**
     * The dialog is dismissed before the download is cancelled; viewModel must already be set
     * here.
     */
    private fun onCancelDownloadClick(editImageActivity: EditImageActivity, view: View) {
        editImageActivity.dialog?.dismiss()
        editImageActivity.viewModel!!.cancelDownload()
        editImageActivity.logEvent("downloading_model_cancel", null)
    }


    /**
     * Both values come from viewModel, which must be assigned before this runs.
     */
    private fun openModelUrl() {
        showRewardedAd(viewModel!!.currentFilter, viewModel!!.downloadProgress)
    }

    private fun onRewardToUse(earnedItem: EarnedReward) {
        // eventName is joined as it is, so a null value gives the suffix "null".
        logEvent("rewarded_watch_" + eventName, null)
        onRewardedWatched()
    }

    private fun showPhotoSavedDialog(path: String) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false).setMessage(getString(R.string.photo_has_been_saved))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                logEvent("editor_save_dialog_ok", null)
                // While locked, OK only closes the dialog and neither the ad nor the save dialog
                // follows.
                if (!isLocked) {
                    // Either way showSaveDialog(path) is reached once, after the ad when one is
                    // loaded, otherwise straight away.
                    if (AdManager.getInstance()?.interstitialAd != null) {
                        logEvent("editor_save_dialog_show_ad", null)
                        Log.d("dddd", "save, ad ok")
                        AdManager.getInstance()?.showInterstitial({ showSaveDialog(path) }, this)
                    } else {
                        logEvent("editor_save_dialog_no_ad", null)
                        Log.d("dddd", "save, no ad")
                        showSaveDialog(path)
                    }
                }
            }
        val savedDialog = builder.create()
        // Dialog buttons are only available once the dialog is showing, so the color is applied in
        // the show listener.
        savedDialog.setOnShowListener {
            savedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.lc_red))
            logEvent("editor_save_dialog_sh_ok", null)
        }
        savedDialog.show()
        logEvent("editor_save_dialog_sh", null)
    }


    private fun getCategoryAdapter(): CategoryAdapter {
        return categoryAdapterLazy.value
    }
    private fun getStickerAdapterSix(): ToolPanel {
        return adapterLazyR.value
    }
    private fun getAdapterV(): ToolPanel {
        return adapterLazyV.value
    }
    private fun getAdapterO(): ToolPanel {
        return adapterLazyO.value
    }
    private fun getAdapterP(): ToolPanel {
        return adapterLazyP.value
    }
    private fun getAdapterQ(): ToolPanel {
        return adapterLazyQ.value
    }
    private fun getAdapterS2(): ToolPanel {
        return adapterLazyS.value
    }
    private fun getAdapterU(): ToolPanel {
        return adapterLazyU.value
    }
    private fun getAdapterX(): ToolPanel {
        return adapterLazyX.value
    }
    private fun getAdapterW(): ToolPanel {
        return adapterLazyW.value
    }

    private fun getStickerAdapter(): KeyboardPopup {
        return canvasLazy.value
    }

    /**
     * Runs off the main thread; the completion listener is tied to this activity, so it is dropped
     * when the activity is destroyed.
     */
    private fun initFirebaseConfig() {
        lifecycleScope.launch(Dispatchers.Default) {
            remoteConfig = FirebaseRemoteConfig.getInstance()
            // Fetched values are reused for up to 3600 s (one hour) before a new fetch goes to the
            // network, and a fetch gives up after 11 s.
            val config = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .setFetchTimeoutInSeconds(11)
                .build()
            remoteConfig?.setConfigSettingsAsync(config)
            // Defaults from the XML apply until a fetch activates. On failure the result is only
            // logged and the values already active stay in use.
            remoteConfig?.setDefaultsAsync(R.xml.remote_config_defs)
            remoteConfig?.fetchAndActivate()?.addOnCompleteListener(this@EditImageActivity) { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                } else {
                    Log.i("BanerConfigurator", "Config params failed")
                }
            }
        }
    }

    /**
     * Both brush labels must be assigned before this is called.
     */
    private fun setToolbarVisible(isEnabled: Boolean) {
        val visibility = if (!isEnabled) View.GONE
        else View.VISIBLE
        findViewById<TextView>(R.id.titleText).visibility = visibility
        brushMagicLabel!!.visibility = visibility
        brushBlurLabel!!.visibility = visibility
        findViewById<ImageView>(R.id.brushIcon).visibility = visibility
        findViewById<ImageView>(R.id.adjustIcon).visibility = visibility
        findViewById<ImageView>(R.id.frameIcon).visibility = visibility
    }

    /**
     * Thirteen pages, each a four-column grid. getCount must match the positions handled below,
     * and a position with no branch gets no adapter.
     */
    private fun setupStickerPager(pager: androidx.viewpager.widget.ViewPager?) {
        pager?.setAdapter(object : androidx.viewpager.widget.PagerAdapter() {
            override fun getCount(): Int {
                return 13
            }

            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                val inflater = LayoutInflater.from(baseContext)
                val layout = inflater.inflate(R.layout.sticker_items, null, false)


                val rv_list = layout.findViewById<RecyclerView>(R.id.rv)
                rv_list.setHasFixedSize(true)
                rv_list.layoutManager = GridLayoutManager(this@EditImageActivity, 4)

                when (position) {
                    0 -> {
                        rv_list.adapter = getBlurPanel()
                    }
                    1 -> {
                        rv_list.adapter = getTopAdapter()
                    }
                    2 -> {
                        rv_list.adapter = getEffectPanel()
                    }
                    3 -> {
                        rv_list.adapter = getBrushPanel()
                    }
                    4 -> {
                        rv_list.adapter = getAdjustPanel()
                    }
                    5 -> {
                        rv_list.adapter = getCropPanel()
                    }
                    6 -> {
                        rv_list.adapter = getStickerAdapterSix()
                    }
                    7 -> {
                        rv_list.adapter = getBottomAdapter()
                    }
                    8 -> {
                        rv_list.adapter = getShapePanel()
                    }
                    9 -> {
                        rv_list.adapter = getThirdFilterHandler()
                    }
                    10 -> {
                        rv_list.adapter = getFilterHandler()
                    }
                    11 -> {
                        rv_list.adapter = getSecondFilterHandler()
                    }
                    12 -> {
                        rv_list.adapter = getFramePanel()
                    }
                }
                collection.addView(layout)
                return layout
            }

            // Removes exactly the view instantiateItem added for that position.
            override fun destroyItem(collection: View, position: Int, view: Any) {
                (collection as androidx.viewpager.widget.ViewPager).removeView(view as View)
            }
        })
    }

    /**
     * Frames, art and splash report success through viewModel. Filter, sticker and overlay hide
     * their icon and panel. Any other mode, including null, does nothing.
     */
    private fun subscribeToModeChanges() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (currentMode != EditMode.FRAMES && currentMode != EditMode.ART && currentMode != EditMode.SPLASH) {
                if (currentMode == EditMode.FILTER) {
                    findViewById<ImageView?>(R.id.filterIcon)?.visibility = View.GONE
                    invokeDismissPanel()
                } else if (currentMode == EditMode.STICKER) {
                    findViewById<ImageView>(R.id.stickerIcon).visibility = View.GONE
                    invokeHidePanel()
                } else if (currentMode == EditMode.OVERLAY) {
                    findViewById<ImageView?>(R.id.overlayIcon)?.visibility = View.GONE
                    invokeRefreshPanel()
                }
            } else {
                viewModel?.successData?.value = true
            }

        }
    }

    private fun showSplashDialog() {
        setEditControlsEnabled(true)
        // The bitmap work runs on Default, and the dialog is shown back on Main.
        lifecycleScope.launch(Dispatchers.Default) {
            val photoEditorView = findViewById<PhotoEditorView?>(R.id.photoEditorView)
            val originalImage = photoEditorView?.currentBitmap
            if (originalImage != null) {
                // The splash dialog receives the current bitmap first and the derived one second.
                val imageList = java.util.ArrayList<Bitmap>()
                imageList.add(originalImage)
                try {
                    val imageToInsert: Bitmap
                    // Grayscale when blackAndWhiteMode is set, otherwise a blur with radius 3f.
                    imageToInsert = if (blackAndWhiteMode) {
                        BitmapScaler.getBlackAndWhiteImageFromBitmap(originalImage)
                    } else {
                        BitmapScaler.getBlurImageFromBitmap(originalImage, 3f)
                    }
                    imageList.add(imageToInsert)
                    if (!imageList.isEmpty() || !imageList[0].isRecycled || !imageList[1].isRecycled) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            SplashDialogFragment.show(
                                this@EditImageActivity,
                                imageList)
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun showEditorControls() {
        findViewById<ImageView>(R.id.toolbarImage).visibility = View.VISIBLE
        findViewById<Button>(R.id.toolbarButton).visibility = View.VISIBLE
    }

    private fun hideEditorControls() {
        findViewById<ImageView>(R.id.toolbarImage).visibility = View.GONE
        findViewById<Button>(R.id.toolbarButton).visibility = View.GONE
    }

    companion object
}
