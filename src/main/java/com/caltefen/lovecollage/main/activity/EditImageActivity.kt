package com.caltefen.lovecollage.main.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ads2.AdManager
import app.imageeditor.ImageEditViewModel
import app.support.KeyboardPopup
import app.support.PanelGroups
import app.textstyle.TextEditorDialog
import cyretor.CyreTorListener
import com.caltefen.fitpix.R
import com.caltefen.fitpix.R.id as ViewIds
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashFragment
import com.caltefen.lovecollage.view.DrawingLayer
import com.caltefen.lovecollage.view.PhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import editing.EditMode
import editing.EditingToolsAdapter
import floatingwidget.MainActivity2
import instagram.InstaDialogFragment
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.wysaid.nativePort.CGENativeLibrary
import rating.RatingHelper
import rating.RatingListener
import ui.category.CategoryAdapter
import ui.category.CategoryListener
import ui.crop.CropDialogFragment
import ui.filter.BitmapScaler
import ui.filter.FilterAdapter
import ui.filter.FilterListener
import ui.panel.ToolPanel
import ui.toolbar.ToolbarAdapter
import ui.toolbar.ToolbarCallbacks
import ui.toolbar.ToolbarListener

class EditImageActivity : MainActivity2(), PhotoEditorListener, View.OnClickListener, ToolPanel.OnToolSelectedListener, CropDialogFragment.CropCallback,  ToolbarListener, ToolbarCallbacks, InstaDialogFragment.ResultCallback, SplashFragment.OnSplashListener, MosaicDialogFragment.MosaicResultListener, EditingToolsAdapter.OnToolSelectedListener, FilterListener, CategoryListener, CyreTorListener, RatingListener {

   private var eventName: String? = null
    private var mainToolbar: String? = null
   private var imageEditor: RatingHelper? = null
    private var hasEdited = false
    private var eventTitle: String? = null
   private var isLocked = false
    private var eventIconRes = 0
    private var adViewBottom: TemplateView? = null
    private var adViewTop: TemplateView? = null
    private var bannerView: TextView? = null
    private var currentFilterName: String? = null
    private val categoryAdapterLazy = lazy { CategoryAdapter(this,this) }
    private val bitmapHistory: MutableList<Bitmap> = ArrayList()
    private lateinit var bottomFrame: FrameLayout
    private var viewModel: ImageEditViewModel? = null
    private var brushBlurLabel: TextView? = null
    private var brushMagicLabel: TextView? = null
    private var photoContainer: FrameLayout? = null
    private val canvasLazy = lazy { KeyboardPopup(this) }

    private lateinit var remoteConfig: FirebaseRemoteConfig

    private var currentMode          = EditMode.NONE

    private var currentTab           = 0
    private var dialog: AlertDialog? = null
    private var drawingLayer: DrawingLayer? = null
    private var editCount  = 0
    private var isEdited = false
    private var listener: TextEditorDialog.TextEditorListener? = null
    private var menuAdapter: TextEditorDialog? = null
    private var outputName: String? = null
    private var pendingPosition = 0
    private var titleView: TextView? = null
    private var viewPager: ViewPager? = null
    private var preferences2: SharedPreferences? = null
    private var primaryFilterAdapter: FilterAdapter? = null
    private var filterAdapter: FilterAdapter? = null

    /**
     * Each panel is built on first access, so getSelectedIndex is read when the panel is first
     * opened, not when the activity is created.
     */
    private val tabsPanelLazy = lazy { ToolPanel(this, PanelGroups.tabsGroup(), getSelectedIndex(this), this) }
    private val mosaicPanelLazy = lazy { ToolPanel(this, PanelGroups.mosaicGroup(), getSelectedIndex(this), this) }
    private val toolsPanelLazy = lazy { ToolPanel(this, PanelGroups.toolsGroup(), getSelectedIndex(this), this) }
    private val alignPanelLazy = lazy { ToolPanel(this, PanelGroups.alignGroup(), getSelectedIndex(this), this) }
    private val shapesPanelLazy = lazy { ToolPanel(this, PanelGroups.shapesGroup(), getSelectedIndex(this), this) }
    private val textsPanelLazy = lazy { ToolPanel(this, PanelGroups.textsGroup(), getSelectedIndex(this), this) }
    private val overlayPanelLazy = lazy { ToolPanel(this, PanelGroups.overlayGroup(), getSelectedIndex(this), this) }
    private val adjustPanelLazy = lazy { ToolPanel(this, PanelGroups.adjustGroup(), getSelectedIndex(this), this) }
    private val effectPanelLazy = lazy { ToolPanel(this, PanelGroups.effectGroup(), getSelectedIndex(this), this) }

    private var lastPath :String="src"
    private val appliedEdits = ArrayList<String>()
    private val errorLogs = ArrayList<String>()
    private var interstitialInterval : Int = 4
    private var adsEnabled = true

    private var showCount = 0

    @SuppressLint("ClickableViewAccessibility")
    private var touchListener = View.OnTouchListener { view, motionEvent ->
        onPhotoTouch(this, view, motionEvent)
    }

    // Loads the images requested by native filter configs from the app assets
    private var loadImageCallback: CGENativeLibrary.LoadImageCallback = object : CGENativeLibrary.LoadImageCallback {
        // Assets are resolved relative to the assets root. A missing file is logged and yields
        // null, so the native filter goes on without that image.
        override fun loadImage(path: String?, arg: Any?): Bitmap? {
            var inputStream: InputStream? = null
            try {
                val assets = assets
                inputStream = assets.open(path!!)
                Log.e("CGENative", "load bitmap")
            } catch (e: IOException) {
                Log.e("CGENative", e.localizedMessage)
                return null
            }
            // Decoding happens outside the try block, so only the open call can take the
            // IOException path.
            val bmp: Bitmap? = BitmapFactory.decodeStream(inputStream)
            return bmp
        }

        // The native side is done with the bitmap once this runs, so its pixels are freed here.
        // The bitmap must not be reused after this callback.
        override fun loadImageOK(bmp: Bitmap?, arg: Any?) {
            Log.e("CGENative", "bitmap loaded")
            if (bmp != null) {
                bmp.recycle()
            }
        }

    }
    /**
     * The launcher is registered while the activity is being constructed, because
     * registerForActivityResult must be called before the activity reaches STARTED; a later call
     * would throw.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPaywallResult(this, result)
        }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onExitConfirmed(activity: EditImageActivity, di: DialogInterface, which: Int) {
        activity.exitEditor()
    }

    /**
     * The save runs only when the view model reports ready. lastPath is set to "exit" before
     * saveBeforeExit so that the save can tell it was triggered by leaving the editor.
     */
    private fun exitEditor() {
        if (viewModel!!.isReady()) {
            lastPath = "exit"
            saveBeforeExit()
        }

        // Locked sessions close at once. Otherwise finish is deferred until the interstitial's
        // close callback fires.
        if (isLocked) {
            finish()
        } else {
            AdManager.getInstance()?.showInterstitial(object : AdManager.AdCloseCallback {
                override fun onClosed() {
                    this@EditImageActivity.finish()
                }
            }, this)
        }
    }

    /**
     * -1 and -2 are AlertDialog.BUTTON_POSITIVE and BUTTON_NEGATIVE. getButton returns them only
     * after the dialog is shown, so this must run after show().
     */
    private fun tintDialogButtons(dialog: AlertDialog, activity: EditImageActivity, di: DialogInterface) {
        dialog.getButton(-1).setTextColor(activity.resources.getColor(R.color.lc_red))
        dialog.getButton(-2).setTextColor(activity.resources.getColor(R.color.lc_red))
    }

    /**
     * A null message throws at the first log call. isApply chooses the list: true records an
     * applied edit, false records an error entry.
     */
    private fun logBackend(message: String? ,isApply :Boolean=true){
        Log.d("BACKEND", message!!)
        if (isApply) {
            appliedEdits.add(message)
        } else {
            errorLogs.add(message)
        }
        Log.d("BACKEND", errorLogs.toString())
    }
    /**
     * The blur runs on the IO dispatcher to keep it off the UI thread. Showing the dialog and
     * clearing the loading state are posted back to Main.
     */
    private fun showInstaDialog() {
        setLoadingState(true)
        lifecycleScope.launch(Dispatchers.IO) {
            val photoEditorView = findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!
            val srcBitmap = photoEditorView.currentBitmap

            // Only a bitmap with non-zero width and height is blurred and handed to the dialog.
            if (srcBitmap != null && srcBitmap.width > 0 && srcBitmap.height > 0) {
                val thumbnail = BitmapScaler.getBlurImageFromBitmap(srcBitmap, 5f)

                lifecycleScope.launch(Dispatchers.Main) {
                    setLoadingState(false)
                    InstaDialogFragment.show(this@EditImageActivity, thumbnail)
                }
            }
        }
    }

    companion object {
        private val TAG = EditImageActivity::class.java.simpleName
    }

    /**
     * Picking a filter resets both sliders to their defaults. The filter slider goes to 100 and
     * the overlay slider to 70.
     */
    private fun applyFilter(filterName: String) {
        logEvent("filter_selected", null)
        drawingLayer!!.setFilter(filterName)
        val seekBar = findViewById<SeekBar?>(ViewIds.filterIntensity)!!
        seekBar.setProgress(100)
        val seekBar1 = findViewById<SeekBar?>(ViewIds.overlayIntensity)!!
        seekBar1.setProgress(70)
        // The intensity applied matches the slider just set. In overlay mode 70 on the slider
        // becomes 0.7 on the GL surface; every other mode uses 100, which is 1.0.
        if (currentMode === EditMode.OVERLAY) {
            val v = findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!
            v.glSurfaceView.setFilterIntensity(0.7f)
        } else {
            val v = findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!
            v.setFilterIntensity(1f)
        }
    }

    /**
     * When ads are disabled the counter is left alone, so disabling ads does not use up the
     * interval.
     */
    private fun showInterstitialIfNeeded() {
        try {
            Log.d("dddd", "show nn count = " + showCount)
            if (!adsEnabled) return
            showCount++
            Log.d("dddd", "show nn count = " + showCount)
            // The interstitial decision compares the running count with interstitialInterval,
            // which defaults to 4, and also takes isLocked into account.
            if (isSameValue(showCount, interstitialInterval, isLocked)) {
                Log.d("dddd", "show nn inter")
                logEvent("extra_inter_show", null)
                AdManager.getInstance()?.showInterstitial(null, this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private val lutFilterLazy = lazy {
        ToolPanel(this, PanelGroups.lutGroup(), getSelectedIndex(this), this) }
    private fun getLutFilterHandler(): ToolPanel {return lutFilterLazy.value}
    private val blurFilterLazy = lazy {
        ToolPanel(this, PanelGroups.blurGroup(), getSelectedIndex(this), this) }
    private fun getBlurFilterHandler(): ToolPanel {return blurFilterLazy.value}

    @SuppressLint("NotifyDataSetChanged")
    private fun resetFilterTabs() {
        val w = findViewById<SeekBar?>(ViewIds.brushSize)
        if (w != null) {
            w.visibility = View.VISIBLE
        }
        val v = findViewById<RecyclerView?>(ViewIds.rvMagicBrush)
        if (v != null) {
            v.visibility = View.GONE
        }
        val s = findViewById<SeekBar?>(ViewIds.eraseSize)
        if (s != null) {
            s.visibility = View.GONE
        }
        val rv = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        if (rv != null) {
            // A fresh ToolbarAdapter replaces any earlier one, so the selection state on the
            // toolbar starts over.
            rv.adapter = ToolbarAdapter(this, this)
        }
        val main = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        if (main != null) {
            main.visibility = View.VISIBLE
        }
        val rb = findViewById<ImageView?>(ViewIds.imgErase)
        if (rb != null) {
            rb.setImageResource(R.drawable.erase)
        }
        // highlight the selected brush tab, clear the others
        if (brushMagicLabel != null) {
            brushMagicLabel!!.setBackground(
                resources
                    .getDrawable(
                        R.drawable.border_bottom
                    )
            )
        }
        if (brushMagicLabel != null) {
            brushMagicLabel!!.setTextColor(resources.getColor(R.color.lc_red))
        }
        if (findViewById<TextView?>(ViewIds.tvBrushColor) != null) {
            findViewById<TextView?>(ViewIds.tvBrushColor)!!.setBackgroundResource(0)
        }
        if (findViewById<TextView?>(ViewIds.tvBrushColor) != null) {
            findViewById<TextView?>(ViewIds.tvBrushColor)!!.setTextColor(
                getResources().getColor(
                    R.color.text_color_edit
                )
            )
        }
        if (brushBlurLabel != null) {
            brushBlurLabel!!.setBackgroundResource(0)
        }
        if (brushBlurLabel != null) {
            brushBlurLabel!!.setTextColor(getResources().getColor(R.color.text_color_edit))
        }
        // The first toolbar item is the default layer. This indexing throws if items returns an
        // empty list.
        val d = ToolbarAdapter.items(this)[0]
        if (null != drawingLayer) {
            drawingLayer!!.setLayerView(d)
        }
        if (drawingLayer != null)
            drawingLayer!!.setLayerMode(3)
        if (drawingLayer != null)
            drawingLayer!!.setExpanded(true)
        val rv1 = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        // The adapter is cast again after the replacement above, so the selection is set on the
        // new instance. The list is scrolled to the top and then redrawn.
        val tbAdapter = rv1?.adapter as ToolbarAdapter?
        tbAdapter?.setSelectedIndex(0)
        val rv2 = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        if (rv2 != null) {
            rv2.scrollToPosition(0)
        }
        tbAdapter?.notifyDataSetChanged()
    }

    private val edgeFilterLazy = lazy {
        ToolPanel(this, PanelGroups.edgeGroup(), getSelectedIndex(this), this)
    }
    private fun getEdgeFilterHandler(): ToolPanel {return edgeFilterLazy.value}

    private fun showMosaicDialog() {
        setLoadingState(true)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The list order is fixed: index 0 is an unblurred copy and index 1 is the same
                // image blurred at radius 8.
                val mosaicList: MutableList<Bitmap> = ArrayList<Bitmap>()
                // The copy is cloned so that work done on it does not touch the bitmap the editor
                // shows.
                val src =
                    BitmapScaler.cloneBitmap(findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!.getCurrentBitmap())
                mosaicList.add(src)
                val blur60 = BitmapScaler.getBlurImageFromBitmap(
                    findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!.currentBitmap,
                    8f
                )
                mosaicList.add(blur60)

                lifecycleScope.launch(Dispatchers.Main) {
                    setLoadingState(false)
                    MosaicDialogFragment.show(this@EditImageActivity, mosaicList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val colorFilterLazy = lazy {
        ToolPanel(this, PanelGroups.stickerGroup(), getSelectedIndex(this), this) }

    private fun getColorFilterHandler(): ToolPanel {return colorFilterLazy.value}
}
