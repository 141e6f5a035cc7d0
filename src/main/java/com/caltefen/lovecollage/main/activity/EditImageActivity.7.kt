package com.caltefen.lovecollage.main.activity

import app.ads2.AdManager
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import floatingwidget.MainActivity2
import brush.BrushColorListener
import brush.BrushSizeListener
import brush.ColorSwatchAdapter
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.PhotoApp
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialog
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialog
import com.caltefen.lovecollage.view.DrawingLayer
import com.caltefen.lovecollage.view.PhotoEditorListener as OnPhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.lovecollage.view.ViewType
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import emoji.EmojisFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import preview.PreviewFilterAdapter
import preview.PreviewFilterListener
import properties.PropertiesBSFragment
import rating.ImageEditor
import rating.RatingListener
import reward.RewardListener
import sticker.EditorCanvas.StickerListener
import sticker.DrawableSticker
import toolbar.ToolAdapter
import editing.EditingToolsAdapter
import tools.Edits
import utils.isTablet
import app.imageeditor.ImageEditViewModel
import com.caltefen.fitpix.R.id as ViewIds
import java.util.ArrayList

class EditImageActivity : MainActivity2(), OnPhotoEditorListener, View.OnClickListener, ToolAdapter.ToolListener,
    EmojisFragment.EmojiListener, BrushColorListener, BrushSizeListener, PropertiesBSFragment.Properties,
    SplashDialog.SplashListener, MosaicDialog.MosaicListener, EditingToolsAdapter.OnToolSelectorListener,
    PreviewFilterListener, RewardListener, StickerListener, RatingListener {

    companion object {
        private val TAG = EditImageActivity::class.java.simpleName
    }

    private var imageEditor: ImageEditor? = null
    private var adViewBottom: TemplateView? = null

    private var model: ImageEditViewModel? = null

    private var mRemoteConfig: FirebaseRemoteConfig? = null
    private var cCatName: String? = null

    private var imageRoot: String? = null

    private var currentFilterName: String? = null

    private var drawingLayer: DrawingLayer? = null

    private var photoFrameLayout: FrameLayout? = null

    private var brushMagicTitle: TextView? = null
    private var brushBlurTitle: TextView? = null

    private var isBW = false
    override fun onFilterApplied(bitmap: Bitmap) {
        // The same event name goes into applyEdits and the analytics log, so the edit history sent
        // with the photo matches what was logged.
        val event = if (isBW) "splash_apply" else "blur_apply"
        applyEdits.add(event)
        logEvent(event, null)
        findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.setImageSource(bitmap)
        // Resetting to NONE makes a later onRewardedCancelled fall through to its else branch and
        // do nothing.
        currentMode = Edits.NONE
        hideEditorPanel()
    }

    private var filterPreviewFragment: PreviewFilterAdapter? = null
    private var mAdapter: PreviewFilterAdapter? = null
    private var currentMode: Edits? = null


    private fun startBackgroundLoad(imagePath: String?) {
        setLoadingVisible(true)
        // The bitmap is prepared on the IO dispatcher; hasEnoughMemory() is evaluated there too.
        // lifecycleScope cancels the job when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            model!!.prepareNumberBitmap(this@EditImageActivity, hasEnoughMemory(), imagePath)
        }
    }

    private fun sendCurrentPhoto(){
        // The source bitmap is re-read from the view first, so the photo sent includes the latest
        // edits. If it is null, nothing is sent.
        model!!.sourceBitmap = findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.currentBitmap
        model!!.sourceBitmap?.let { model!!.sendPhoto(this,it, imageRoot, applyEdits, errorLogs) }
    }


    /**
     * The photo frame is pinned to the root's top, left and right and its bottom to the top of the
     * bottom sheet, all with zero margin, so the photo ends where the sheet begins.
     */
    private fun updateConstraints(bottomSheetLayout: View) {
        val params = ConstraintSet()
        params.f(findViewById<ConstraintLayout>(ViewIds.rootLayout))
        if(! isTablet(this)){
            params.connect(photoFrameLayout!!.id, ConstraintSet.TOP, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.TOP, 0)
        }else {
            params.connect(photoFrameLayout!!.id, ConstraintSet.TOP, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.TOP, 0)
        }
        params.connect(photoFrameLayout!!.id, ConstraintSet.LEFT, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.LEFT, 0)
        params.connect(photoFrameLayout!!.id, ConstraintSet.BOTTOM, bottomSheetLayout.id, ConstraintSet.TOP, 0)
        params.connect(photoFrameLayout!!.id, ConstraintSet.RIGHT, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.RIGHT, 0)
        params.c(findViewById(ViewIds.rootLayout))
    }

    private fun showBannerAd() {
        // Only the exact value "0" shows the plain banner. Any other value, including null when
        // model is null, shows the media banner.
        if (model?.bannerVariant(this) == "0")
            findViewById<View>(R.id.adsBanner).visibility = View.VISIBLE
        else findViewById<View>(R.id.adsBannerMedia).visibility = View.VISIBLE
    }

    /**
     * Returns true when the shown bitmap was recycled and a reload from the SELECTED_PHOTOS extra
     * was started; callers should not use the bitmap then. Throws if the intent has no extras.
     */
    private fun reloadIfRecycled(): Boolean {
        val isRecycled = findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.currentBitmap.isRecycled
        if (isRecycled) {
            showLoading(this, true)
            model!!.loadBitmapFromUri(contentResolver,intent.extras!!.getString("SELECTED_PHOTOS"),hasEnoughMemory())
        }
        return isRecycled
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun selectBrushTab() {
        findViewById<SeekBar>(ViewIds.brushSizeSeekBar)?.visibility = View.VISIBLE

        // A fresh adapter on each switch resets the swatch selection to the first color.
        findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.adapter= ColorSwatchAdapter(this,this)
        findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.visibility = View.VISIBLE

        val adapter = findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.adapter as ColorSwatchAdapter?
        adapter?.setSelected(0)

        findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.p1(0)
        adapter?.notifyDataSetChanged()
        findViewById<SeekBar>(ViewIds.eraseSizeSeekBar)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.optionsRecyclerView)!!.visibility = View.GONE

        findViewById<ImageView>(ViewIds.eraseImageView)!!.setImageResource(R.drawable.erase)
        brushMagicTitle!!.setBackgroundResource(0)
        brushMagicTitle!!.setTextColor(resources.getColor(R.color.text_color_edit))

        findViewById<TextView>(ViewIds.magicTabText)!!.setBackgroundResource(0)
        findViewById<TextView>(ViewIds.magicTabText)!!.setTextColor(resources.getColor(R.color.text_color_edit))

        brushBlurTitle!!.background = resources.getDrawable(R.drawable.border_bottom)
        brushBlurTitle!!.setTextColor(resources.getColor(R.color.lc_red))

        drawingLayer!!.setMode(2)
        drawingLayer!!.setVisible(true)
        // Brush size returns to 20 on every switch to this tab.
        findViewById<SeekBar>(ViewIds.brushSizeSeekBar)!!.progress = 20

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun selectMagicTab() {
        findViewById<SeekBar>(ViewIds.brushSizeSeekBar)!!.visibility = View.VISIBLE

        findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.adapter= ColorSwatchAdapter(this,this)
        findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.visibility = View.VISIBLE

        findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.p1(0)
        val adapter = findViewById<RecyclerView>(ViewIds.colorRecyclerView)?.adapter as ColorSwatchAdapter?
        adapter?.setSelected(0)

        adapter?.notifyDataSetChanged()

        findViewById<SeekBar>(ViewIds.eraseSizeSeekBar)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.optionsRecyclerView)!!.visibility = View.GONE

        findViewById<ImageView>(ViewIds.eraseImageView)!!.setImageResource(R.drawable.erase)
        brushMagicTitle!!.setBackgroundResource(0)
        brushMagicTitle!!.setTextColor(resources.getColor(R.color.text_color_edit))

        findViewById<TextView>(ViewIds.magicTabText)!!.background = resources.getDrawable(R.drawable.border_bottom)
        findViewById<TextView>(ViewIds.magicTabText)!!.setTextColor(resources.getColor(R.color.lc_red))

        brushBlurTitle!!.setBackgroundResource(0)
        brushBlurTitle!!.setTextColor(resources.getColor(R.color.text_color_edit))

        drawingLayer!!.setMode(1)
        drawingLayer!!.setVisible(true)
        findViewById<SeekBar>(ViewIds.brushSizeSeekBar)!!.progress = 20
    }

    private fun hasEnoughMemory(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val outInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(outInfo)
        // total RAM in MiB
        val mmem = outInfo.totalMem /1048576
        Log.d("dddd","init total mem="+ mmem)
        // The cutoff compares total device RAM, not free RAM, in MiB. A 6 GiB device reports
        // 6442450944 bytes, or 6144 MiB, and returns true. A 4 GiB device gives 4096 and returns
        // false. Exactly 4500 also returns false.
        if(mmem >4500) {
            FirebaseCrashlytics.getInstance().log("init RAM more 4500")
            return true
        }
        FirebaseCrashlytics.getInstance().log("RAM less 4500")
        return false
    }

    private fun observePurchases() {
        (application as PhotoApp)
            .billingDataSource().purchases.observe(this@EditImageActivity) {
            // A null or empty purchase list counts as not ready.
            setReady(!it.isNullOrEmpty())
            // The stored flag is rewritten on every emission, so a later empty list clears it.
            sharedPreferences?.edit()?.putBoolean("fp_lifetime", isPurchased())?.apply()
            model?.isPremium = isPurchased()
            if (isPurchased()) {
                initServices()
                setButtonIcon(false)
                model?.getBannerLoadedData?.m(true)
                imageEditor?.C2()
                setFilterVisible(isPurchased())
                setEditorControlsVisible(isPurchased())
                // Both banners are hidden, whichever variant showBannerAd made visible.
                findViewById<View>(R.id.adsBanner).visibility = View.GONE
                findViewById<View>(R.id.adsBannerMedia).visibility = View.GONE
            } else if(AdManager.getInstance() != null){
                if(getSelectedIndex() == 0) {
                    setSliderValue(progressCounter = 1)
                    refreshStickers()
                    applyFilters()
                }
            }
        }
    }

    /**
     * Erase hides the drawing layer instead of switching its mode.
     */
    private fun selectEraseTab() {
        findViewById<SeekBar>(ViewIds.brushSizeSeekBar)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.colorRecyclerView)!!.visibility = View.GONE
        findViewById<SeekBar>(ViewIds.eraseSizeSeekBar)!!.visibility = View.VISIBLE
        findViewById<RecyclerView>(ViewIds.optionsRecyclerView)!!.visibility = View.GONE

        findViewById<TextView>(ViewIds.magicTabText)!!.setBackgroundResource(0)
        findViewById<TextView>(ViewIds.magicTabText)!!.setTextColor(resources.getColor(R.color.text_color_edit))

        brushMagicTitle!!.setBackgroundResource(0)
        brushMagicTitle!!.setTextColor(resources.getColor(R.color.text_color_edit))

        brushBlurTitle!!.setBackgroundResource(0)
        brushBlurTitle!!.setTextColor(resources.getColor(R.color.text_color_edit))

        findViewById<ImageView>(ViewIds.eraseImageView)!!.setImageResource(R.drawable.erase_selected)

        drawingLayer!!.hide()
        findViewById<SeekBar>(ViewIds.eraseSizeSeekBar)!!.progress = 20
    }

    private fun downloadModel(filterName: String?){
        currentFilterName = filterName
        // currentFilterName is stored before this check so the Ok button retries with the same
        // name. Each retry runs the check again and may open a new dialog. The dialog cannot be
        // cancelled, so the user must pick Ok or Cancel.
        if (! model!!.isNetworkAvailable(
                this
            )){
            logEvent("download_model_no_internet", null)
            val builder: AlertDialog.Builder  = AlertDialog.Builder(this)
            builder.setPositiveButton("Ok"
            ) { dialog, id -> downloadModel(currentFilterName) }
            builder.setNegativeButton(
                "Cancel"
            ) { dialog, id ->
                dialog.dismiss()
            }
            builder.setMessage(resources.getString(R.string.try_again)).setTitle(resources.getString(R.string.error_downloading))
            builder.setCancelable(false)
            val dialog = builder.create()

            dialog.show()
        }else {
            showDownloadDialog()
            // filterName is placed directly in the path; a null name becomes the text null.
            model!!.downloadFromUrl(this,"https://models.example/nn/${filterName}")
            logEvent("downloading_model", null)
        }
    }

    /**
     * These lists collect the session's error notes and applied-edit event names, and are sent
     * with the photo.
     */
    private val errorLogs = ArrayList<String>()
    private val applyEdits = ArrayList<String>()
    private var hasEdited = false

    private fun showExitDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)

        // Only Yes or No closes the exit dialog.
        alertDialogBuilder.setCancelable(false)
            .setMessage(getString(R.string.exit_editor_title))
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.yes) { dialog, which -> onExitConfirmed(this, dialog, which) }

        val alertDialog: AlertDialog = alertDialogBuilder.create()
        // The dialog buttons exist only after the dialog is shown, so tinting happens in the show
        // listener.
        alertDialog.setOnShowListener { dialog -> tintDialogButtons(alertDialog, this, dialog) }
        alertDialog.show()
    }

    override fun onRewardedCancelled() {
        logEvent("rewarded_cancel_$cCatName", null)
        // Frames, magic, beauty, selfie and face report the cancel through rewardCancelledData.
        // Filter and sticker hide their lock icon and go back. Any other mode, including NONE and
        // null, does nothing.
        when(currentMode){
            Edits.FRAMES -> model?.rewardCancelledData?.m(true)
            Edits.MAGIC -> model?.rewardCancelledData?.m(true)
            Edits.BEAUTY -> model?.rewardCancelledData?.m(true)
            Edits.SELFIE -> model?.rewardCancelledData?.m(true)
            Edits.FILTER -> {
                findViewById<ImageView>(ViewIds.filterLockImageView)!!.visibility = View.GONE
                onBackPressed()
            }
            Edits.FACE -> model?.rewardCancelledData?.m(true)
            Edits.STICKER -> {
                findViewById<ImageView>(ViewIds.stickerLockImageView)!!.visibility = View.GONE
                onBackPressed()
            }
            else -> return
        }
    }

    fun setLoadingVisible(visible: Boolean){
        if(visible) findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE else findViewById<ProgressBar>(
            ViewIds.progressBar)?.visibility = View.GONE
    }

    override fun onViewModeChanged(viewType: ViewType) {
        Log.d(TAG, "onStopViewChangeListener() called with: viewType = [$viewType]")
    }

    override fun onBitmapAccepted(bitmap: Bitmap) {
            // Accepting a bitmap adds it as a sticker, hides the lock, slides the sticker panel
            // down and shows the added marker.
            hasEdited = false
            findViewById<ImageView>(ViewIds.stickerLockImageView)!!.visibility = View.GONE
            findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.addSticker(
                DrawableSticker(
                    BitmapDrawable(
                        resources,
                        bitmap
                    )
                )
            )
            slideDown(findViewById<LinearLayout>(ViewIds.stickerLayout))
            findViewById<ImageView>(ViewIds.stickerAddedImageView)!!.visibility = View.VISIBLE
    }

}
