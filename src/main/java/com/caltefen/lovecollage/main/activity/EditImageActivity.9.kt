package com.caltefen.lovecollage.main.activity

import adjust.AdjustListener
import ui.filter.FilterListener
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import background.OnBackgroundChangeListener
import floatingwidget.MainActivity2
import color.OnColorChangeListener
import colorfilter.ColorFilterAdapter
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.PhotoApp
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialog
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialog
import com.caltefen.lovecollage.view.PhotoEditorListener as OnPhotoEditorListener
import com.caltefen.lovecollage.view.DrawingLayer as PhotoEditor
import crop.CropPanel.CropCallback
import frame.OnFrameSelectedListener
import app.support.KeyboardPopup.KeyboardHeightListener
import keyboard.KeyboardUtils
import kotlinx.android.synthetic.main.activity_edit_image.*
import org.wysaid.nativePort.CGENativeLibrary
import panel.ToolPanel
import app.promo.SharedPrefs as PrefStore
import result.ResultPanel
import rewarded.RewardedAdListener
import tools.ToolType
import tools.ToolsAdapter
import app.imageeditor.ImageEditViewModel as EditorViewModel

class EditImageActivity : MainActivity2(),
    OnPhotoEditorListener, View.OnClickListener, ToolPanel.OnToolSelectedListener, CropCallback, AdjustListener,
    FilterListener,
    ResultPanel.ResultCallback, SplashDialog.SplashListener,
    MosaicDialog.MosaicListener,
    ToolsAdapter.OnToolSelectedListener, OnColorChangeListener, OnBackgroundChangeListener, OnFrameSelectedListener,
    RewardedAdListener {
    companion object {
        private val TAG = EditImageActivity::class.java.simpleName
        /**
         * This must match the request code used when the picker is started, or onActivityResult
         * ignores the result.
         */
        private const val REQ_CODE_SELECT_IMAGE = 233
    }

    private var eventName: String? = null
    private var hasEdited = false
    private var mainToolbar: String? = null
    private var viewModel: EditorViewModel? = null
    private var dialog: AlertDialog? = null
    private var bannerView: TextView? = null
    private var editCount = 0
    private var drawingLayer: PhotoEditor? = null
    private var isLocked = false
    private var currentTab = 0
    private var preferences2: SharedPreferences? = null
    private var currentMode: ToolType? = null
    /**
     * LazyThreadSafetyMode.NONE does no locking, so each adapter must be first touched from a
     * single thread.
     */
    private val adapterLazyP: Lazy<StickerAdapter> =
        lazy(LazyThreadSafetyMode.NONE) { StickerAdapter(this, this) }
    private val adapterLazyQ: Lazy<AdjustAdapter> =
        lazy(LazyThreadSafetyMode.NONE) { AdjustAdapter(this, this) }
    private val adapterLazyR: Lazy<AngleAdapter> =
        lazy(LazyThreadSafetyMode.NONE) { AngleAdapter(this, this) }
    private val adapterLazyS: Lazy<MagicAdapter> =
        lazy(LazyThreadSafetyMode.NONE) { MagicAdapter(this, this) }
    private val colorFilterLazy: Lazy<ColorFilterAdapter> =
        lazy(LazyThreadSafetyMode.NONE) { ColorFilterAdapter(this, this) }
    private val adapterLazyV: Lazy<CropAdapter> =
        lazy(LazyThreadSafetyMode.NONE) { CropAdapter(this, this) }
    /**
     * Names of applied edits in the order they were saved. The same name is added again on every
     * save.
     */
    private val appliedEdits = ArrayList<String>()
    private var interstitialInterval = 0
    private var adsEnabled = false
    private var loadImageCallback: CGENativeLibrary.LoadImageCallback? = null

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the image picker request is handled. A missing "path" extra
        // is ignored.
        if (requestCode == REQ_CODE_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            val selectedPhotoPath = data?.getStringExtra("path")
            if (selectedPhotoPath != null) {
                loadPickedImage(selectedPhotoPath)
            }
        }
    }

    override fun onBackPressed() {
        Log.d("dddd", "back pressed")
        // No tool open: ask before leaving if the photo was changed
        if (currentMode == null) {
            if (photoEditorView!!.hasChanges()) {
                showDiscardDialog()
            } else {
                exitEditor()
            }
        }
        try {
            when (currentMode) {
                ToolType.EDIT_BRUSH -> {
                    slideDown(lyBrushEditor)
                    slideUp(rvConstraintTools)
                    hideKeyboard()
                    imgBrushEraser!!.visibility = View.GONE
                    imgSaveOverlay!!.visibility = View.GONE
                    imgTickBrush!!.visibility = View.GONE
                    drawingLayer!!.setBrushDrawingMode(false)
                    refreshTools(rvConstraintTools)
                    drawingLayer!!.clearHelperBox()
                    hideKeyboard()
                    currentMode = ToolType.NONE
                    showMainTools()
                }

                // Leaving text mode drops stickers that were not committed with imgSaveText, then
                // locks the editor view again.
                ToolType.EDIT_TEXT -> {
                    if (!photoEditorView!!.stickers.isEmpty()) {
                        photoEditorView!!.stickers.clear()
                        photoEditorView!!.setHandlingSticker(null)
                    }
                    if (!viewModel!!.isPremium) {
                        loadNativeAd()
                    }
                    slideDown(lyTextEditor)
                    imgTickText!!.visibility = View.GONE
                    photoEditorView!!.setHandlingSticker(null)
                    slideUp(rvConstraintTools)
                    photoEditorView!!.setLocked(true)
                    hideKeyboard()
                    currentMode = ToolType.NONE
                    showMainTools()
                }

                ToolType.EDIT_ADJUST -> {
                    drawingLayer!!.setFilterEffect("")
                    imgTickAdjust!!.visibility = View.GONE
                    slideDown(lyAdjustEditor)
                    slideUp(rvConstraintTools)
                    hideKeyboard()
                    currentMode = ToolType.NONE
                    refreshTools(rvConstraintTools)
                    showMainTools()
                }

                ToolType.EDIT_MAGIC -> {
                    slideDown(lyMagicEditor)
                    slideUp(rvConstraintTools)
                    refreshTools(rvConstraintTools)
                    hideKeyboard()
                    drawingLayer!!.setFilterEffect("")
                    imgTickAgeFilter!!.visibility = View.GONE
                    currentMode = ToolType.NONE
                    showMainTools()
                }

                // Back is two-step while stickers exist. The first press, with the tick hidden,
                // shows the options and the tick. A second press, with the tick visible, clears
                // every sticker and closes the sticker editor. With no stickers, one press closes
                // it.
                ToolType.EDIT_STICKER -> {
                    if (photoEditorView!!.stickers.size > 0) {
                        if (imgTickSticker!!.visibility == View.VISIBLE) {
                            photoEditorView!!.stickers.clear()
                            imgTickSticker!!.visibility = View.GONE
                            photoEditorView!!.setHandlingSticker(null)
                            slideUp(lyStickerOptions)
                            slideDown(lyStickerEditor)
                            slideUp(rvConstraintTools)
                            currentMode = ToolType.NONE
                        } else {
                            slideDown(lyStickerOptions)
                            imgTickSticker!!.visibility = View.VISIBLE
                        }
                    } else {
                        slideUp(lyStickerOptions)
                        slideDown(lyStickerEditor)
                        imgTickSticker!!.visibility = View.GONE
                        photoEditorView!!.setHandlingSticker(null)
                        slideUp(rvConstraintTools)
                        photoEditorView!!.setLocked(true)
                        currentMode = ToolType.NONE
                    }
                    hideKeyboard()
                    showMainTools()
                }

                ToolType.EDIT_FILTER -> {
                    drawingLayer!!.setFilterEffect("")
                    imgTickFilter!!.visibility = View.GONE
                    slideUp(rvConstraintTools)
                    refreshTools(rvConstraintTools)
                    slideDown(lyFilterEditor)
                    hideKeyboard()
                    currentMode = ToolType.NONE
                    showMainTools()
                }

                // These tools do not close a panel. The toast is shown and the mode is set to
                // null, so the next back press takes the no-tool path, which either asks to
                // discard or exits.
                ToolType.EXIT_DIALOG, ToolType.CROP, ToolType.ANGLE,
                ToolType.EDIT_OVERLAY, ToolType.EXIT_EDIT_MODE, ToolType.ADJUSTMENT -> {
                    Toast.makeText(this, getString(R.string.press_one_more_time), Toast.LENGTH_SHORT).show()
                    currentMode = null
                }

                // While the dialog is showing and a banner exists, back only makes the banner
                // visible again and keeps the mode. Otherwise the mode drops to NONE.
                ToolType.EXIT_DIALOG_PROMOTION, ToolType.SHOW_DIALOG, ToolType.SAVE_DIALOG -> {
                    if (bannerView != null && dialog != null && dialog!!.isShowing) {
                        bannerView!!.visibility = View.VISIBLE
                    } else {
                        currentMode = ToolType.NONE
                    }
                }

                ToolType.SHOW_DIALOG2 -> currentMode = ToolType.NONE
                else -> super.onBackPressed()
            }
        } catch (e: Exception) {
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Close buttons route through onBackPressed, so closing a panel tears it down the same
            // way as the back key.
            R.id.imgCloseAdjust, R.id.imgCloseBrush, R.id.imgCloseOverlay,
            R.id.imgCloseSticker, R.id.imgCloseText -> {
                hideKeyboard()
                onBackPressed()
            }

            R.id.imgCloseFilter -> {
                hideKeyboard()
                onBackPressed()
            }

            // The adjustment is applied before the panel is torn down, then the same teardown as
            // back runs, followed by an interstitial check.
            R.id.imgSaveAdjust -> {
                logEvent("adjust_apply", null)
                appliedEdits.add("adjust_apply")
                viewModel!!.applyAdjust(photoEditorView!!)
                imgTickAdjust!!.visibility = View.GONE
                slideDown(lyAdjustEditor)
                slideUp(rvConstraintTools)
                hideKeyboard()
                currentMode = ToolType.NONE
                refreshTools(rvConstraintTools)
                showMainTools()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveBrush -> {
                logEvent("brush_apply", null)
                appliedEdits.add("brush_apply")
                setPhotoEdited(true)
                // onClick runs on the UI thread, and runOnUiThread executes the runnable
                // immediately there rather than deferring it.
                runOnUiThread(Runnable { onBrushSaved(this@EditImageActivity) })
                hideKeyboard()
                currentMode = ToolType.NONE
                showInterstitialIfNeeded()
            }

            // When hasEdited is set, saving asks for an unlock with eventName instead of applying.
            // The filter is applied, and an interstitial considered, only when it is false.
            R.id.imgSaveFilter -> if (hasEdited) {
                showUnlockDialog(eventName)
            } else {
                applyFilter()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveOverlay -> if (hasEdited) {
                showUnlockDialog(eventName)
            } else {
                applyOverlay()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveSticker -> if (hasEdited) {
                showUnlockDialog(eventName)
            } else {
                applySticker()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveText -> {
                logEvent("text_apply", null)
                appliedEdits.add("text_apply")
                photoEditorView!!.setHandlingSticker(null)
                photoEditorView!!.setLocked(true)
                imgTickText!!.visibility = View.GONE
                // Stickers are only handed to the view model when at least one exists.
                if (photoEditorView.stickers.isNotEmpty()) {
                    viewModel?.applyStickers(drawingLayer!!)
                }
                currentMode = ToolType.NONE
                if (!viewModel!!.isPremium) {
                    loadNativeAd()
                }
                showMainTools()
                showInterstitialIfNeeded()
            }

            R.id.redo -> drawingLayer!!.redo()
            R.id.undo -> drawingLayer!!.undo()
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editCount = 0
        // ViewModelProvider returns the same EditorViewModel across configuration changes, so the
        // loaded image state outlives a rotation.
        viewModel = ViewModelProvider(this)[EditorViewModel::class.java]
        // The content view must be set before setupViews, because the synthetic view references
        // resolve against it.
        setContentView(R.layout.activity_edit_image)
        setupViews()
        initFirebaseConfig()
        CGENativeLibrary.setLoadImageCallback(loadImageCallback, null)
        preferences2 = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        // Each preference falls back to a default when absent. For example, the interstitial
        // interval is 4 unless "nn_inter_show" is stored.
        isLocked = preferences2?.getBoolean("fp_lifetime", false) ?: false
        val sendData = preferences2?.getBoolean("SEND_PHOTO", false) ?: false
        // The interval is read once here, so a changed preference takes effect on the next
        // onCreate.
        interstitialInterval = preferences2?.getInt("nn_inter_show", 4) ?: 4
        adsEnabled = preferences2?.getBoolean("user_save_photo", false) ?: false
        viewModel?.apply {
            advancedNative = preferences2?.getString("advanced_native", "0") ?: "0"
            setSaveRewarded(preferences2?.getBoolean("save_rewarded", false) ?: false)
            setSendPhoto(sendData)
        }

        mainToolbar = preferences2?.getString("main_toolbar", "")
        setupTools()
        rvConstraintTools?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = ToolsAdapter(this@EditImageActivity, this@EditImageActivity, mainToolbar)
            setHasFixedSize(true)
        }

        rcvStickers?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        rcvAdjustOptions?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        rcvAngleOptions?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        rcvMagicOptions?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        drawingLayer = PhotoEditor.Builder(
            this,
            photoEditorView
        ).setPinchTextScalable(true).build()
        drawingLayer?.setOnPhotoEditorListener(this)
        setToolbarVisible(false)
        val context = this
        // post delays onLayoutReady until the root layout has been attached and measured, so view
        // sizes are available.
        findViewById<View>(R.id.activitylayout).post(Runnable { onLayoutReady(context) })

        // init keyboard listener
        KeyboardUtils.setKeyboardOffset(this, 0)
        // A height of zero or less means the keyboard is closed, and the offset is reset with the
        // negated value. When it is open and a fragment is present, the offset is the keyboard
        // height plus the navigation bar, e.g. 800 + 48 = 848 px.
        keyboardHeightProvider().setKeyboardHeightListener(object : KeyboardHeightListener {
            override fun onHeightChanged(height: Int) {
                if (height <= 0) {
                    KeyboardUtils.resetKeyboardOffset(context, -height)
                } else {
                    if (currentFragment != null) {
                        KeyboardUtils.setKeyboardOffset(
                            context,
                            height + KeyboardUtils.getNavigationBarHeight(context)
                        )
                    }
                }
            }
        })
        observeViewModel()
        val filePath = intent.extras?.getString("SELECTED_PHOTOS")
        // The path comes from the launching intent and may be null when the "SELECTED_PHOTOS"
        // extra is missing. It is stored and passed on as is.
        PrefStore.put("path_editor_photo", filePath)
        Log.d("dddd", "path photo: $filePath")

        viewModel?.loadImage(contentResolver, filePath, isHighQuality())
        logEvent("editor_started", null)
    }

    override fun onDestroy() {
        // The registration from onCreate is undone before the activity is destroyed.
        CGENativeLibrary.setLoadImageCallback(null, null)
        (this.application as PhotoApp).dataManager().rewardedState.o(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The keyboard height provider is paused and resumed in step with the activity.
        keyboardHeightProvider().onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        keyboardHeightProvider().onResume()
        // A rewarded ad load is requested on every resume, not only on first start.
        val adUnitId = getString(R.string.admob_rewarded)
        loadRewardedAd(adUnitId)
    }

    override fun onStart() {
        super.onStart()
        Log.d("dddd", "onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.d("dddd", "onStop")
        viewModel!!.progressState().p(false)
    }

    override fun onColorChanged(color: String) {
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" (e.g. "#FF0000") and throws
        // IllegalArgumentException on anything it cannot parse.
        drawingLayer!!.setBrushColor(Color.parseColor(color))
    }

    override fun onRemoveViewListener(numberOfAddedViews: Int) {
        Log.d(TAG, "onRemoveViewListener() called with: numberOfAddedViews = [$numberOfAddedViews]")
    }

    override fun onStopViewChangeListener() {
    }

}
