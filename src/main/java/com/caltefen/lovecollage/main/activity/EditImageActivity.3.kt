package com.caltefen.lovecollage.main.activity

import adjust.AdjustPanelListener
import android.annotation.SuppressLint
import android.graphics.Point
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import base.BaseActivity
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialog
import com.caltefen.lovecollage.editor.filterscolor.DegreeSeekBar
import com.caltefen.lovecollage.view.DrawingLayer as ImageAdjuster
import com.caltefen.lovecollage.view.PhotoEditorListener as OnPhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import com.google.android.ads.nativetemplates.TemplateView
import ui.crop.CropDialogFragment
import ui.filter.FilterAdapter
import ui.filter.FilterListener
import instagram.InstaDialogFragment
import listeners.EditorCallback
import listeners.EditorListener
import panel.ToolPanel
import picker.PickerListener
import rating.RatingListener
import com.caltefen.fitpix.R.id as ViewIds
import sticker.AlignIconEvent as AlignAction
import sticker.EditIconEvent as EditAction
import sticker.FlipIconEvent as FlipAction
import sticker.DeleteIconEvent as RemoveAction
import sticker.ZoomIconEvent as ScaleAction
import sticker.AddTextAction
import sticker.EditorCanvas
import sticker.IconSticker
import sticker.Sticker
import app.textstyle.TextEditorDialog
import editing.EditingToolsAdapter
import kotlin.math.abs

/**
 * Editor screen. It wires the canvas controls, sticker icons and adjustment bars in setupViews,
 * and sizes the editor view to the image in scheduleFit.
 */
class EditImageActivity : BaseActivity(), OnPhotoEditorListener, View.OnClickListener,
    ToolPanel.ToolSelectedListener, CropDialogFragment.CropCallback, EditorListener, EditorCallback,
    InstaDialogFragment.ResultCallback, SplashDialog.SplashListener,
    MosaicDialogFragment.MosaicResultListener, EditingToolsAdapter.OnToolSelectedListener,
    FilterListener, AdjustPanelListener, PickerListener, RatingListener {
    private var adViewTop: TemplateView? = null
    private var adViewBottom: TemplateView? = null
    private var sourceImagePath: String? = null
    private var isLock: Boolean = false
    private var firebaseRemoteConfig: com.google.firebase.remoteconfig.a_2? = null

    // 0 = not saved yet, 1 = saving, 2 = saved
    private var count: Int = 0
    private var imageAdjuster: ImageAdjuster? = null
    private var selectedTab: Int = 0
    private var savedImagePath: String? = null
    private var editMode: Boolean = false
    private var photoContainer: FrameLayout? = null
    private var bottomFrame: FrameLayout? = null
    private var brushMagicLabel: TextView? = null
    private var brushBlurLabel: TextView? = null
    private var viewPager: ViewPager? = null
    private var screenWidth: Int = 0
    private var filterAdapter: FilterAdapter? = null
    private var overlayAdapter: FilterAdapter? = null
    /**
     * Created on first use, with this activity registered as its tool listener.
     */
    private val editingToolsAdapter: EditingToolsAdapter by lazy {
        val adapter = EditingToolsAdapter(this)
        adapter.setOnToolSelectedListener(this)
        adapter
    }
    /**
     * Looks up the photo editor view once on first access and keeps that reference.
     */
    private val editorCanvas: EditorCanvas by lazy {
        findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView
    }
    private var lastEditPath: String? = null

    @SuppressLint("ClickableViewAccessibility")
    private var touchListener: View.OnTouchListener? = null

    companion object

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        this.viewPager = findViewById(R.id.sticker_viewpaper)
        this.photoContainer = findViewById(R.id.wrap_photo_view)
        this.bottomFrame = findViewById(R.id.frames_container)
        this.brushMagicLabel = findViewById(R.id.brush_magic)
        this.brushBlurLabel = findViewById(R.id.brush_blur)
        this.adViewTop = findViewById(R.id.nativeTemplate)
        this.adViewBottom = findViewById(R.id.nativeTemplateMedia)
        val saveRLTablet = findCachedViewById(ViewIds.saveButton) as Button?
        if (saveRLTablet != null) {
            saveRLTablet.setOnClickListener {
                logEvent("editor_save_tap", null)
                // Save state: 0 starts one save and moves to 1; while it is 1, further taps do
                // nothing. Because count becomes 1 before the second check, one tap never both
                // starts a save and opens sharing.
                if (count == 0) {
                    count = 1
                    logEvent("editor_save_started", null)
                    saveBitmapAsFile()
                }
                // Only a finished save, state 2, opens the share screen with the saved path.
                if (count == 2) {
                    openSaveAndShare(savedImagePath)
                }
            }
        }
        val backRLTablet = findCachedViewById(ViewIds.backButton) as ImageView?
        if (backRLTablet != null) {
            backRLTablet.setOnTouchListener(this.touchListener)
        }
        val redoRLTablet = findCachedViewById(ViewIds.redoButton) as ImageView?
        if (redoRLTablet != null) {
            redoRLTablet.setOnTouchListener(this.touchListener)
        }
        val after = findCachedViewById(ViewIds.afterButton) as ImageView?
        if (after != null) {
            after.setOnTouchListener(this.touchListener)
        }
        val snapRLTablet = findCachedViewById(ViewIds.snapButton) as ImageView?
        if (snapRLTablet != null) {
            snapRLTablet.setOnClickListener {
                val portraitView_self = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                if (portraitView_self != null && portraitView_self.isSnapEnabled()) {
                    disableSnap()
                } else {
                    enableSnap()
                }
            }
        }
        val invertRLTablet = findCachedViewById(ViewIds.invertButton) as ImageView?
        if (invertRLTablet != null) {
            invertRLTablet.setOnClickListener {
                invertSelection()
            }
        }
        val eraseRLTablet = findCachedViewById(ViewIds.eraseButton) as TextView?
        if (eraseRLTablet != null) {
            eraseRLTablet.setOnClickListener {
                selectEraser()
            }
        }
        val magicLabel = this.brushMagicLabel
        if (magicLabel != null) {
            magicLabel.setOnClickListener {
                selectMagicBrush()
            }
        }
        val blurLabel = this.brushBlurLabel
        if (blurLabel != null) {
            blurLabel.setOnClickListener {
                selectBlurBrush()
            }
        }
        val sizeRLTable = findCachedViewById(ViewIds.brushSize) as SeekBar?
        if (sizeRLTable != null) {
            sizeRLTable.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // setSize runs on every progress step, while finishChange below runs once per
                    // drag, on release.
                    imageAdjuster!!.setSize(i)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    imageAdjuster!!.finishChange()
                }
            })
        }
        val thickRLTablet = findCachedViewById(ViewIds.brushThickness) as SeekBar?
        if (thickRLTablet != null) {
            thickRLTablet.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // Offset by 10, so progress 0 gives a thickness of 10 and progress 40 gives
                    // 50.
                    imageAdjuster!!.setThickness(i + 10)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        val add_alphaRLTablet = findCachedViewById(ViewIds.stickerAlpha) as SeekBar?
        if (add_alphaRLTablet != null) {
            add_alphaRLTablet.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Applies to whichever sticker is current. With no current sticker, the change is
                // dropped.
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    val portraitView_self = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                    val self__sel_photo_editor = if (portraitView_self != null) portraitView_self.getCurrentSticker() else null
                    self__sel_photo_editor?.setAlpha(i)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        val textCloseRLTablet = findCachedViewById(ViewIds.textCloseButton) as ImageView?
        if (textCloseRLTablet != null) {
            textCloseRLTablet.setOnClickListener {
                val closeButton = findCachedViewById(ViewIds.textCloseButton) as ImageView?
                if (closeButton != null) {
                    closeButton.setVisibility(View.GONE)
                }
                // The close button is hidden before the text layout slides up.
                slideUp(findCachedViewById(ViewIds.textLayout) as LinearLayout)
            }
        }
        val stickerDoneRLTablet = findCachedViewById(ViewIds.stickerDoneButton) as ImageView?
        if (stickerDoneRLTablet != null) {
            stickerDoneRLTablet.setOnClickListener {
                // Deselects any handled sticker before the stickers are applied.
                val sticker_canvas = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                if (sticker_canvas != null) {
                    sticker_canvas.setHandlingSticker(null)
                }
                applyStickers()
            }
        }
        val rDegree = findCachedViewById(ViewIds.degreeSeekBar) as DegreeSeekBar?
        if (rDegree != null) {
            // These bounds must stay in step with the divisor 50 and the +50 offset in onScroll,
            // or the mapped value runs past the item's min or max.
            rDegree.setRange(-50, 50)
        }
        val degreeRLTablet = findCachedViewById(ViewIds.degreeSeekBar) as DegreeSeekBar?
        if (degreeRLTablet != null) {
            degreeRLTablet.setScrollingListener(object : DegreeSeekBar.ScrollingListener {
                override fun onScrollStart() {
                }

                override fun onScroll(scrollValue: Int) {
                    val data = rotatePanel.getCurrentItem()
                    val max = data.maxValue
                    // maps the -50..50 scroll range onto the item's min..max range
                    val step = (max - (data.minValue + max) / 2) / 50
                    data.currentValue = abs(scrollValue + 50) * step + data.minValue
                    imageAdjuster!!.setFilterConfig(rotatePanel.getFilterConfig())
                }

                override fun onScrollEnd() {
                }
            })
        }
        // Each control icon pairs a drawable, a position code and a label with the action run when
        // it is tapped. The list order passed to setIcons below is the order the canvas receives
        // them.
        val remove = IconSticker(ContextCompat.getDrawable(this, R.drawable.sticker_ic_close_white_18dp), 0, "REMOVE")
        remove.setAction(RemoveAction())
        val scale = IconSticker(ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp), 3, "ZOOM")
        scale.setAction(ScaleAction())
        val flip = IconSticker(
            ContextCompat.getDrawable(this, R.drawable.sticker_ic_flip_white_18dp), 1, "FLIP")
        flip.setAction(FlipAction())
        val rotate = IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_rotate), 3, "ROTATE")
        rotate.setAction(ScaleAction())
        val edit = IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_edit), 1, "EDIT")
        edit.setAction(EditAction())
        val horizontally = IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_center), 2, "ALIGN_HORIZONTALLY")
        horizontally.setAction(AlignAction())
        val sticker_canvas = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
        if (sticker_canvas != null) {
            sticker_canvas.setIcons(listOf(remove, scale, flip, edit, rotate, horizontally))
        }
        val sticker_canvas2 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
        if (sticker_canvas2 != null) {
            // -16777216 is the ARGB int for opaque black.
            sticker_canvas2.setBackgroundColor(-16777216)
        }
        val self__sel_photo_editor = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
        if (self__sel_photo_editor != null) {
            // Stickers cannot be rotated but can still be dragged.
            self__sel_photo_editor.setRotatable(false)
        }
        val self__sel_photo_editor2 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
        if (self__sel_photo_editor2 != null) {
            self__sel_photo_editor2.setDraggable(true)
        }
        val self__sel_photo_editor3 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
        if (self__sel_photo_editor3 != null) {
            self__sel_photo_editor3.setStickerListener(object : EditorCanvas.StickerListener {
                override fun onStickerAdded(sticker: Sticker) {
                }

                // The alpha bar is shown only while a sticker is selected or started, and hidden
                // again on deselect or flip.
                override fun onStickerDeselected() {
                    val alphaBar = findCachedViewById(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.GONE)
                    }
                }

                override fun onStickerTouched(sticker: Sticker) {
                }

                override fun onStickerSelected(sticker: Sticker) {
                    // Text stickers are recoloured, put back onto the canvas and redrawn before
                    // the alpha bar is synced.
                    if (sticker is AddTextAction) {
                        sticker.setTextColor(-65536)
                        val editorView = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                        if (editorView != null) {
                            editorView.restoreSticker(sticker)
                        }
                        val editorView2 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                        if (editorView2 != null) {
                            editorView2.invalidate()
                        }
                    }
                    // The bar is synced to the sticker's own alpha, so moving it afterwards starts
                    // from the sticker's current value.
                    val alphaBar = findCachedViewById(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.VISIBLE)
                    }
                    val alphaBar3 = findCachedViewById(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar3 != null) {
                        alphaBar3.setProgress(sticker.getAlpha())
                    }
                }

                override fun onStickerRemoved(sticker: Sticker) {
                }

                override fun onCanvasScrolled(scrollX: Float, scrollY: Float) {
                }

                override fun onStickerFlipped(sticker: Sticker) {
                    val alphaBar = findCachedViewById(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.GONE)
                    }
                }

                override fun onStickerMoved(sticker: Sticker) {
                }

                override fun onStickerStarted(sticker: Sticker) {
                    val alphaBar = findCachedViewById(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.VISIBLE)
                    }
                    val alphaBar3 = findCachedViewById(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar3 != null) {
                        alphaBar3.setProgress(sticker.getAlpha())
                    }
                }

                override fun onStickerEdit(sticker: Sticker) {
                    // Only text stickers open the editor. Clearing the handling flag and the
                    // canvas's handling sticker first leaves no sticker selected while the dialog
                    // is open.
                    if (sticker is AddTextAction) {
                        sticker.setHandling(false)
                        val portraitView_self = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                        if (portraitView_self != null) {
                            portraitView_self.setHandlingSticker(null)
                        }
                        val newInstance = TextEditorDialog.newInstance(this@EditImageActivity, sticker.getStyle())
                        // The edit callback only redraws the canvas and sets no value of its own.
                        textEditorListener = object : TextEditorDialog.TextEditorListener {
                            override fun onTextEdited() {
                                val editorView = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                                editorView?.invalidate()
                            }
                        }
                        if (newInstance != null) {
                            newInstance.setEditorListener(textEditorListener)
                        }
                    }
                }

                override fun onCanvasZoomed(scaleX: Float, scaleY: Float) {
                }

                override fun onCanvasRotated(angleX: Float, angleY: Float) {
                }
            })
        }
        val portraitSeek = findCachedViewById(ViewIds.portraitIntensity) as SeekBar?
        if (portraitSeek != null) {
            portraitSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // Progress is scaled by 100, so 50 gives an intensity of 0.5.
                    val value = i / 100.0f
                    val editorView = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                    if (editorView != null) {
                        editorView.setFilterIntensity(value)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        val sideSeek = findCachedViewById(ViewIds.sideIntensity) as SeekBar?
        if (sideSeek != null) {
            sideSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // Writes the same filter intensity as the portrait bar above, so whichever bar
                    // moved last wins.
                    val value = i / 100.0f
                    val editorView = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                    if (editorView != null) {
                        editorView.setFilterIntensity(value)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        // The screen width is read once here and kept in screenWidth.
        val defaultDisplay = windowManager.defaultDisplay
        val point = Point()
        defaultDisplay.getSize(point)
        this.screenWidth = point.x
    }

    // Sizes the editor view to the rendered image's aspect ratio inside the photo container.
    private fun scheduleFit() {
        val editorView = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
        editorView!!.postDelayed({
            try {
                val defaultDisplay = windowManager.defaultDisplay
                val point = Point()
                defaultDisplay.getSize(point)
                val width = point.x
                val photoContainer = this@EditImageActivity.photoContainer
                val height = photoContainer!!.height
                val self__sel_photo_editor = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                val viewportWidth = self__sel_photo_editor!!.getGLSurfaceView().getRenderViewport().width
                val self__sel_photo_editor2 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                val viewportHeight = self__sel_photo_editor2!!.getGLSurfaceView().getRenderViewport().height.toFloat()
                val viewportWidthF = viewportWidth.toFloat()
                // Compares the image height at full screen width with the container height.
                // Example: screen 1080 wide, viewport 1000x1500, container 1400 high: 1080 * 1500
                // / 1000 = 1620, which exceeds 1400, so the else branch runs.
                if ((width * viewportHeight / viewportWidthF).toInt() <= height) {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and gravity 17 is
                    // Gravity.CENTER. The view fills the width and takes its height from its
                    // content.
                    val layoutParams = FrameLayout.LayoutParams(-1, -2)
                    layoutParams.gravity = 17
                    val self__sel_photo_editor3 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor3!!.setLayoutParams(layoutParams)
                    val self__sel_photo_editor4 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor4!!.setVisibility(View.VISIBLE)
                } else {
                    // The view fills the height and takes its width from the aspect ratio. In the
                    // example above, 1400 * 1000 / 1500 gives 933 px wide, centred. The math is in
                    // floats, so a zero viewport size gives Infinity or NaN here rather than
                    // throwing.
                    val layoutParams2 = FrameLayout.LayoutParams((height * viewportWidthF / viewportHeight).toInt(), -1)
                    layoutParams2.gravity = 17
                    val self__sel_photo_editor5 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor5!!.setLayoutParams(layoutParams2)
                    val self__sel_photo_editor6 = findCachedViewById(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor6!!.setVisibility(View.VISIBLE)
                }
            } catch (e: Exception) {
            }
            // Outside the try, so the loading state is always cleared, even when sizing failed.
            setLoading(false)
        }, 100L)
    }
}
