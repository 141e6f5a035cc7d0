/*
 * Drives the collage editor screen: it lays the picked photos into a PuzzleView grid, lets the
 * user open layout, border, ratio, background, filter, sticker and text tools, and saves the
 * merged result. Choosing a tool sets currentMode, slides that tool's panel up and the tool strip
 * down, and snapshots state. onBackPressed reads currentMode to undo the open tool from those
 * snapshots, while the apply buttons in toolbarClickListener keep the changes. Premium items set
 * pendingToolApply, so applying them goes through a promo dialog, the paywall or a rewarded ad,
 * and most outcomes end in closing the current tool with the item kept. Bitmap work runs in
 * AsyncTask subclasses that toggle a touch-blocking loading overlay, and PuzzleViewModel feeds
 * download, drawable and filter state back through LiveData observers.
 */
package com.caltefen.lovecollage.main.activity;

import floatingwidget.MainActivity2;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.imageeditor.PuzzleViewModel;
import app.ads2.AdManager;
import app.offers.OfferListener;
import app.offers.PromoOfferDialog;
import app.promo.OurAppDialog;
import app.promo.SharedPrefs;
import app.support.CoinPrefs;
import app.support.DensityUtil;
import app.support.ImageUtil;
import app.support.KeyboardPopup;
import app.support.LayoutUtil;
import app.support.StickerCatalog;
import app.textstyle.TextEditorDialog;
import app.textstyle.TextStyle;

import photopicker.PhotoPicker;

import com.caltefen.billinglib.ui.PaywallActivity;
import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.PhotoApp;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLayout;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLayoutFactory;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzlePiece;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleView;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.slant.SlantPuzzleLayout;
import com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter.RecyclerTabLayout;
import com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter.StickerTabAdapter;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import editing.EditMode;
import editing.EditingToolsAdapter;
import editing.PieceControlAdapter;

import rating.AdDialogFragment;

import t4.ToolPanel;

import ui.collage.ColorPickerAdapter;
import ui.collage.PuzzleLayoutAdapter;
import ui.crop.CropDialogFragment;
import ui.filter.BitmapScaler;
import ui.filter.FilterAdapter;
import ui.filter.FilterDialogFragment;
import ui.filter.FilterListener;

import ui.crop.CropRatioAdapter;

import sticker.AddTextAction;
import sticker.DrawableSticker;
import sticker.EditorCanvas;
import sticker.IconSticker;
import sticker.Sticker;

import sticker.AlignIconEvent;
import sticker.DeleteIconEvent;
import sticker.EditIconEvent;
import sticker.FlipIconEvent;
import sticker.ZoomIconEvent;

import app.aspect.AspectRatio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.wysaid.nativePort.CGENativeLibrary;

public class PuzzleViewActivity extends MainActivity2 implements EditingToolsAdapter.OnToolSelectedListener,
        CropRatioAdapter.RatioListener,
        ToolPanel.OnStickerSelectedListener,
        ColorPickerAdapter.OnColorSelectedListener,
        FilterListener,
        CropDialogFragment.CropCallback,
        FilterDialogFragment.FilterCallback,
        PieceControlAdapter.OnPieceControlListener,
        PuzzleLayoutAdapter.OnLayoutSelectedListener {
    /**
     * Static handles to the live instance, set in onCreate and cleared in onDestroy only while
     * they still point at the instance being destroyed, so an older screen's teardown cannot wipe
     * a newer one. getInstance2 returns the second handle.
     */
    public static PuzzleViewActivity currentActivity;
    private static PuzzleViewActivity cachedActivity;

    /**
     * Shown while a sticker is selected or touched; the listener set in onCreate writes its
     * progress straight into the handling sticker's alpha.
     */
    private SeekBar stickerAlphaBar;
    private ImageView addStickerButton;
    private ImageView saveFilterButton;
    private ImageView addTextButton;
    private ImageView saveStickerButton;
    private ImageView diamondIcon;
    private ImageView saveLayoutButton;
    private ImageView stickerDiamondIcon;
    private SharedPreferences prefs;
    private ImageView premiumContentIcon;
    private ConstraintLayout textPanel;
    private ConstraintLayout backgroundPanel;
    private LinearLayout stickerListPanel;
    private TextEditorDialog textEditorDialog;
    private KeyboardPopup screenOrientationListener;
    /**
     * Last filter previewed. A filterReady update re-runs it while in FILTER mode, and opening the
     * filter tool resets it to null.
     */
    private String currentFilterName;
    private RecyclerView colorRecycler;
    private AlertDialog downloadDialog;
    private RecyclerView radianRecycler;
    private TextView downloadTitleText;
    private RecyclerView backgroundRecycler;
    private TextView downloadCancelText;
    private RecyclerView filterRecycler;
    private List<BitmapScaler.FilterItem> filterItems;
    /**
     * Background snapshot taken when the background tool opens or is applied; isColor and
     * isDrawable select how onBackPressed restores it. It starts as white.
     */
    private ColorPickerAdapter.ColorItem backgroundState;
    private AspectRatio aspectRatio;
    private ConstraintLayout filterPanel;
    private Button saveButton;
    /**
     * Layout that a back press from the layout, border or ratio tools restores; refreshed when
     * those tools open and when the layout tool is applied.
     */
    private PuzzleLayout puzzleLayout;
    private TextEditorDialog.TextEditorListener stickerListener;
    private PuzzleView puzzleView;
    private RecyclerView toolsRecycler;
    private RecyclerView pieceControlRecycler;
    private TemplateView nativeTemplate;
    private EditingToolsAdapter toolsAdapter;
    private TemplateView nativeTemplateMedia;
    private RelativeLayout loadingView;
    private ToolPanel stickerPageAdapter7;
    private List<String> photoPaths;
    private ToolPanel stickerPageAdapter8;
    private ToolPanel stickerPageAdapter9;
    private ConstraintLayout saveControlPanel;
    private ToolPanel stickerPageAdapter10;
    private ToolPanel stickerPageAdapter0;
    private RecyclerView puzzleListRecycler;
    private ToolPanel stickerPageAdapter5;
    private RecyclerView radioLayoutRecycler;
    private ToolPanel stickerPageAdapter6;
    private ConstraintLayout changeLayoutPanel;
    private ToolPanel stickerPageAdapter12;
    private ConstraintLayout puzzleRootLayout;
    private ToolPanel stickerPageAdapter1;
    private ConstraintLayout puzzleWrapper;
    private ToolPanel stickerPageAdapter2;
    private LinearLayout borderPanel;
    private ToolPanel stickerPageAdapter4;
    private View adsBannerView;
    private ToolPanel stickerPageAdapter11;
    private Barrier barrier;
    private ToolPanel stickerPageAdapter3;
    /**
     * Which tool is open. null is its own state: it follows one back press in NONE and makes the
     * next back press ask whether to exit.
     */
    private EditMode currentMode;
    /**
     * Source tag from onPaywallRequested, appended to the rewarded-ad analytics event names.
     */
    private String rewardedKey;
    /**
     * Snapshotted with radian and puzzleLayout so that a back press from the layout tools can put
     * the border back as it was.
     */
    private float savedPiecePadding;
    private int unlockIconRes;
    private float savedPieceRadian;
    private String unlockDialogTitle;
    private TextView layoutTabText;
    private TextView borderTabText;
    private AdDialogFragment adFragment;
    private TextView ratioTabText;
    private List<ColorPickerAdapter.ColorItem> gradientPresets;
    private TextView colorTabText;
    private PuzzleViewModel editorViewModel;
    private TextView radianTabText;
    private TextView blurTabText;
    private SeekBar borderSeekBar;
    private SeekBar radiusSeekBar;
    private ConstraintLayout stickerPanel;
    private PieceControlAdapter pieceControlAdapter = new PieceControlAdapter(this);
    private int screenWidth = 0;
    /**
     * Strong references to the Picasso targets, which Picasso itself holds only weakly, so each
     * target survives until its bitmap arrives.
     */
    private List<Target> pendingTargets = new ArrayList<>();
    private List<Bitmap> filterBitmaps = new ArrayList<>();
    /**
     * Unfiltered drawables, one per piece in piece order, captured when the filter tool opens.
     * ApplyFilterTask filters these rather than the drawables on screen, so previews never stack.
     */
    private List<Drawable> originalPieceDrawables = new ArrayList<>();
    /**
     * Seeded from the fp_lifetime preference in onCreate, then replaced by the purchase observer.
     * It gates ads, the watermark and the diamond icons.
     */
    private Boolean hasPremium = false;
    /**
     * Analytics prefix for the layout-family tools, and the source tag the filter and sticker
     * apply buttons pass to showUnlockOrPaywall.
     */
    private String currentLayoutPrefix = "collage_layout_";
    /**
     * Mirrors the isSelected flag of the last layout pick. When it is set and the user lacks
     * premium, the layout apply button asks for an unlock instead of closing.
     */
    private boolean layoutPanelActive = false;
    /**
     * Set when a premium filter or sticker arrives through onPaywallRequested and cleared by a
     * free pick. While it is set, the filter and sticker apply buttons open the unlock flow.
     */
    private boolean pendingToolApply = false;
    private String saveCollageTag = "saveCollage";
    /**
     * Passed with interstitialCounter to isSameValue to decide when an extra interstitial shows;
     * read from the nn_inter_show preference, default 4.
     */
    private int nnInterShowInterval = 4;
    /**
     * When false, maybeShowInterstitial neither counts nor shows; read from the user_save_photo
     * preference, default false.
     */
    private boolean userSavesPhoto = true;
    public int interstitialCounter = 0;
    private boolean useDrawableArray = false;
    private String nativeAdMode = "0";
    /**
     * Works as a once-only latch: the first non-premium purchase update loads the banner and sets
     * it to 1, so later updates do not reload it.
     */
    private int downloadRetryCount = 0;

    /**
     * Registered as a field initialiser, before the activity starts, as the Activity Result API
     * requires; paywall results go to onPaywallResult.
     */
    ActivityResultLauncher<Intent> paywallLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onPaywallResult);

    /**
     * One listener for every close, apply and tab button in the tool panels, dispatched by view
     * id.
     */
    public View.OnClickListener toolbarClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        // The four close buttons reset the layout unlock state and hide its
                        // premium icon, then fall through into the background close case. All five
                        // end in onBackPressed, which undoes whichever tool is open.
                        case R.id.imgCloseFilter:
                        case R.id.imgCloseLayout:
                        case R.id.imgCloseSticker:
                        case R.id.imgCloseText:
                            layoutPanelActive = false;
                            premiumContentIcon.setVisibility(View.INVISIBLE);
                        case R.id.imgCloseBackground:
                            onBackPressed();
                            break;
                        // Applying the background keeps what is shown and records it in
                        // backgroundState, using the mode codes onColorSelected writes: 0 for a
                        // plain colour, 1 for a resource, anything else for a drawable.
                        case R.id.imgSaveBackground:
                            logEvent("collage_background_color_apply", null);
                            slideDown(backgroundPanel);
                            slideUp(toolsRecycler);
                            restoreSaveControl();
                            applyBottomConstraints();
                            puzzleView.setHandlingEnabled(true);
                            puzzleView.setTouchEnable(true);
                            if (puzzleView.getBackgroundResourceMode() == 0) {
                                try {
                                    backgroundState.isColor = true;
                                    backgroundState.isDrawable = false;
                                    // If mode 0 is paired with a background that is not a
                                    // ColorDrawable, the cast throws; the exception is printed and
                                    // the previous colour stays in the snapshot.
                                    backgroundState.colorOrResId = ((ColorDrawable) puzzleView.getBackground()).getColor();
                                    backgroundState.drawable = null;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else if (puzzleView.getBackgroundResourceMode() == 1) {
                                backgroundState.isColor = false;
                                backgroundState.isDrawable = false;
                                backgroundState.drawable = puzzleView.getBackground();
                            } else {
                                backgroundState.isColor = false;
                                backgroundState.isDrawable = true;
                                backgroundState.drawable = puzzleView.getBackground();
                            }
                            currentMode = EditMode.NONE;
                            maybeShowInterstitial();
                            maybeShowNativeBanner();
                            break;
                        case R.id.imgSaveFilter:
                            // A premium filter preview is waiting to be unlocked. The filter stays
                            // on screen while the unlock flow runs, and the tool closes only after
                            // a purchase, promo claim or reward.
                            if (PuzzleViewActivity.this.pendingToolApply) {
                                PuzzleViewActivity.this.showUnlockOrPaywall(PuzzleViewActivity.this.currentLayoutPrefix);
                            } else {
                                PuzzleViewActivity.this.closeFilterTool();
                                PuzzleViewActivity.this.maybeShowInterstitial();
                                PuzzleViewActivity.this.maybeShowNativeBanner();
                            }
                            break;
                        case R.id.imgSaveLayout:
                            // A non-premium user with a selected premium layout gets the layout
                            // icon and unlock title, then the promo or paywall with source
                            // collage. The return skips the ad calls below.
                            if (!PuzzleViewActivity.this.hasPremium
                                    && PuzzleViewActivity.this.layoutPanelActive) {
                                PuzzleViewActivity.this.unlockIconRes = R.drawable.ic_collage;
                                PuzzleViewActivity.this.unlockDialogTitle =
                                        PuzzleViewActivity.this.getString(R.string.unlock_dialog_title,
                                                PuzzleViewActivity.this.getString(R.string.layout));
                                PuzzleViewActivity.this.showUnlockOrPaywall("collage");
                                return;
                            }
                            PuzzleViewActivity.this.closeLayoutTool();
                            PuzzleViewActivity.this.maybeShowInterstitial();
                            PuzzleViewActivity.this.maybeShowNativeBanner();
                            break;
                        case R.id.imgSaveSticker:
                            if (PuzzleViewActivity.this.pendingToolApply) {
                                PuzzleViewActivity.this.showUnlockOrPaywall(PuzzleViewActivity.this.currentLayoutPrefix);
                            } else {
                                PuzzleViewActivity.this.closeStickerTool();
                                PuzzleViewActivity.this.maybeShowInterstitial();
                                PuzzleViewActivity.this.maybeShowNativeBanner();
                            }
                            break;
                        // Applying text keeps every added sticker and drops the selection so no
                        // handles remain, then returns to the main tool strip.
                        case R.id.imgSaveText:
                            logEvent("collage_text_apply", null);
                            puzzleView.setHandlingSticker(null);
                            puzzleView.setHandlingEnabled(true);
                            addTextButton.setVisibility(View.GONE);
                            slideDown(textPanel);
                            slideUp(toolsRecycler);
                            restoreSaveControl();
                            puzzleView.setHandlingEnabled(true);
                            puzzleView.setTouchEnable(true);
                            currentMode = EditMode.NONE;
                            maybeShowInterstitial();
                            maybeShowNativeBanner();
                            break;
                        // These six tab labels switch sub-tabs: layout, border and ratio inside
                        // the layout panel, and blur, colour and radian inside the background
                        // panel.
                        case R.id.tv_blur:
                            logEvent("collage_blur_selected", null);
                            showFilterTab();
                            break;
                        case R.id.tv_change_border:
                            logEvent("collage_border_selected", null);
                            showBorderTool();
                            break;
                        case R.id.tv_change_layout:
                            logEvent("collage_change_selected", null);
                            showLayoutTool();
                            break;
                        case R.id.tv_change_ratio:
                            logEvent("collage_ratio_selected", null);
                            showRatioTool();
                            break;
                        case R.id.tv_color:
                            logEvent("collage_bg_color_selected", null);
                            showBackgroundTab();
                            break;
                        case R.id.tv_radian:
                            logEvent("collage_radian_selected", null);
                            showRadianTab();
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Shared by the border and border-radius bars. Each progress value goes to the puzzle view as
     * a float and the view redraws at once, so dragging previews live; programmatic setProgress
     * calls also land here.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    switch (seekBar.getId()) {
                        case R.id.sk_border:
                            puzzleView.setPiecePadding((float) i);
                            break;
                        case R.id.sk_border_radius:
                            puzzleView.setPieceRadian((float) i);
                            break;
                        default:
                            break;
                    }
                    puzzleView.invalidate();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    /**
     * Keeps the alpha bar in step with sticker selection: shown with the sticker's alpha on select
     * or touch, hidden on deselect or at drag end.
     */
    EditorCanvas.StickerListener stickerEventListener = new EditorCanvas.StickerListener() {
        @Override
        public void onStickerAdded(Sticker sticker) {
        }

        @Override
        public void onStickerDeselected() {
            stickerAlphaBar.setVisibility(View.GONE);
        }

        @Override
        public void onStickerDoubleTapped(Sticker sticker) {
        }

        @Override
        public void onStickerSelected(Sticker sticker) {
            stickerAlphaBar.setVisibility(View.VISIBLE);
            stickerAlphaBar.setProgress(sticker.getAlpha());
        }

        @Override
        public void onStickerFlipped(Sticker sticker) {
        }

        public void onCanvasRotated(float device, float calculated) {
        }

        @Override
        public void onStickerDragFinished(Sticker sticker) {
            stickerAlphaBar.setVisibility(View.GONE);
        }

        @Override
        public void onStickerMoved(Sticker sticker) {
        }

        @Override
        public void onStickerTouchedDown(Sticker sticker) {
            stickerAlphaBar.setVisibility(View.VISIBLE);
            stickerAlphaBar.setProgress(sticker.getAlpha());
        }

        @Override
        public void onTextStickerEdit(Sticker sticker) {
            // Only text stickers open the editor, seeded with their current style. On done, the
            // last handled sticker is removed and a new text sticker built from the edited style
            // is added; on cancel, the selection is cleared.
            if (sticker instanceof AddTextAction) {
                puzzleView.setHandlingSticker(null);
                textEditorDialog = TextEditorDialog.newInstance(PuzzleViewActivity.this,
                        ((AddTextAction) sticker).getTextStyle());
                stickerListener = new TextEditorDialog.TextEditorListener() {
                    @Override
                    public void onCancel() {
                        puzzleView.clearSelection();
                    }

                    @Override
                    public void onDone(TextStyle textStyle) {
                        puzzleView.getStickers().remove(puzzleView.getLastHandlingSticker());
                        puzzleView.addSticker(new AddTextAction(PuzzleViewActivity.this, textStyle));
                    }
                };
                textEditorDialog.setListener(stickerListener);
            }
        }

        public void onCanvasZoomed(float device, float calculated) {
        }

        public void onCanvasScrolled(float dx, float dy) {
        }
    };

    /**
     * Lets the native filter library load named images from the app's assets. An asset that cannot
     * be opened yields null, and each bitmap is recycled once the library reports through
     * loadImageOK that it is done with it.
     */
    public CGENativeLibrary.LoadImageCallback imageLoadCallback = new CGENativeLibrary.LoadImageCallback() {
        @Override
        public Bitmap loadImage(String name, Object arg) {
            AssetManager am = PuzzleViewActivity.this.getAssets();
            InputStream is;
            try {
                is = am.open(name);
            } catch (IOException e) {
                return null;
            }
            // The finally block closes the stream whether decoding succeeds or throws.
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void loadImageOK(Bitmap bmp, Object arg) {
            bmp.recycle();
        }
    };

    /**
     * Fits a box of the given ratio within the wrapper's current height and the screen width.
     * Landscape ratios start from full height and fall back to full width. With wrapper height
     * 800, screen width 1080 and getRatio 2, the width of 1600 is too wide, so the result is 1080
     * x 540.
     */
    private int[] computeImageSize(AspectRatio aspectRatio, Point screenSize) {
        int maxHeight = puzzleWrapper.getHeight();
        if (aspectRatio.getWidth() > aspectRatio.getHeight()) {
            int computedWidth = (int) (aspectRatio.getRatio() * maxHeight);
            if (computedWidth < screenSize.x) {
                return new int[]{computedWidth, maxHeight};
            }
            return new int[]{screenSize.x, (int) (screenSize.x / aspectRatio.getRatio())};
        }
        // Other ratios start from full width and fall back to full height. With getRatio 0.5,
        // width 1080 gives height 2160, which is over the 800 limit, so the result becomes 400 x
        // 800.
        int computedHeight = (int) (screenSize.x / aspectRatio.getRatio());
        if (computedHeight > maxHeight) {
            return new int[]{(int) (maxHeight * aspectRatio.getRatio()), maxHeight};
        }
        return new int[]{screenSize.x, computedHeight};
    }

    /**
     * Builds a non-cancellable progress dialog from download_model_progress. Only a back-key
     * release and the cancel text can act on it, and the title view is kept so onDownloadProgress
     * can update the percentage.
     */
    private void showDownloadDialog() {
        ViewGroup root = findViewById(android.R.id.content);
        View view = LayoutInflater.from(this).inflate(R.layout.download_model_progress, root, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(this::onDownloadKey);
        builder.setCancelable(false);
        builder.setView(view);
        downloadDialog = builder.create();
        Window window = downloadDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        downloadCancelText = view.findViewById(R.id.cancel);
        downloadCancelText.setOnClickListener(this::onDownloadCancel);
        downloadTitleText = view.findViewById(R.id.title);
        downloadDialog.show();
    }

    /**
     * The billing lifecycle's purchase list drives hasPremium while this activity lives,
     * overriding the preference read in onCreate.
     */
    private void observePurchases() {
        ((PhotoApp) getApplication()).getBillingClientLifecycle().purchases.observe(this, this::onPurchasesChanged);
    }

    /**
     * Offers a rewarded ad using the title and icon the last tool choice stored on the view model.
     */
    private void showRewardedUnlock() {
        showRewardedAd(editorViewModel.rewardedTitle, editorViewModel.rewardedIcon);
    }

    public static PuzzleViewActivity getInstance2() {
        return cachedActivity;
    }

    private void showSavedDialog(String path) {
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(getString(R.string.photo_has_been_saved))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onSaveDialogConfirmed(path, dialog, which)).show();
    }

    /**
     * Any non-empty purchase list counts as premium: services start, any ad dialog is dismissed,
     * sticker pages and filters are updated and the banner hides. Without premium, the banner
     * loads only once, and only when the ad manager exists.
     */
    private void onPurchasesChanged(List purchases) {
        hasPremium = purchases != null && purchases.size() > 0;
        if (hasPremium) {
            initServices();
            if (adFragment != null) {
                adFragment.dismiss();
            }
            updateTabsEnabled(hasPremium);
            updateFilterAdapter(hasPremium);
            adsBannerView.setVisibility(View.GONE);
        } else if (AdManager.obtainInstance() != null && downloadRetryCount == 0) {
            downloadRetryCount = 1;
            loadBannerAd();
            adsBannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pins the collage wrapper between the barrier's top and the top of the given panel, spanning
     * the root's width, so the collage shrinks above an open tool panel. The side codes are
     * ConstraintSet's 1 left, 2 right, 3 top and 4 bottom.
     */
    private void applyConstraintsBelow(View reference) {
        ConstraintSet set = new ConstraintSet();
        set.clone(this.puzzleRootLayout);
        set.connect(this.puzzleWrapper.getId(), 3, this.barrier.getId(), 3, 0);
        set.connect(this.puzzleWrapper.getId(), 1, this.puzzleRootLayout.getId(), 1, 0);
        set.connect(this.puzzleWrapper.getId(), 4, reference.getId(), 3, 0);
        set.connect(this.puzzleWrapper.getId(), 2, this.puzzleRootLayout.getId(), 2, 0);
        set.applyTo(this.puzzleRootLayout);
    }

    /**
     * Only RESULT_OK matters. A purchase made in the paywall closes the tool with the item kept;
     * leaving without a purchase falls back to a rewarded ad offer.
     */
    private void onPaywallResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            Intent data = activityResult.getData();
            boolean submited = data != null ? data.getExtras().getBoolean("withPurchase") : false;
            if (submited) {
                applyUnlockedTool();
                return;
            }
            showRewardedUnlock();
        }
    }

    /**
     * Progress updates retitle the dialog while it is showing. If it is not showing, an update
     * opens it, unless the user has cancelled the download.
     */
    private void onDownloadProgress(Integer downloadingContentPercentages) {
        if (downloadTitleText != null && downloadDialog != null && downloadDialog.isShowing()) {
            downloadTitleText.setText(getString(R.string.download_model, downloadingContentPercentages));
            return;
        }
        if (!editorViewModel.isDownloadCanceled()) {
            showDownloadDialog();
        }
    }

    /**
     * Drawable j goes to piece j, so the list must not be longer than the piece count. The loading
     * overlay is cleared afterwards.
     */
    private void onPieceDrawablesChanged(List<Drawable> item) {
        for (int j = 0; j < item.size(); j++) {
            puzzleView.getPuzzlePieces().get(j).setDrawable(item.get(j));
        }
        setLoading(false);
    }

    /**
     * Closes whichever premium tool is open and hides its diamond or premium marker, keeping the
     * unlocked item; any other mode is left alone.
     */
    private void applyUnlockedTool() {
        if (currentMode == EditMode.FILTER) {
            diamondIcon.setVisibility(View.GONE);
            closeFilterTool();
        } else if (currentMode == EditMode.STICKER) {
            stickerDiamondIcon.setVisibility(View.GONE);
            closeStickerTool();
        } else if (currentMode == EditMode.LAYOUT) {
            premiumContentIcon.setVisibility(View.INVISIBLE);
            closeLayoutTool();
        }
    }

    /**
     * Re-applies the pending filter name when the view model reports its filter state, so a filter
     * chosen earlier is previewed again. The boolean value itself is not read.
     */
    private void onFilterModeChanged(Boolean isFilterBitmap) {
        if (currentMode == EditMode.FILTER && currentFilterName != null) {
            onFilterSelected(currentFilterName);
        }
    }

    /**
     * The download dialog is dismissed when the active flag turns false.
     */
    private void onDownloadFinished(Boolean isDownloadDialog) {
        if (downloadDialog != null && !isDownloadDialog) {
            downloadDialog.dismiss();
        }
    }

    private void setRadiusEnabled(Boolean isEnabled) {
        radiusSeekBar.setEnabled(isEnabled);
    }

    /**
     * Reverses onPieceSelected: piece controls slide down, the tool strip slides up, the bottom
     * margin returns to 0 and the mode goes back to NONE.
     */
    private void onPieceUnselected() {
        slideDown(pieceControlRecycler);
        slideUp(toolsRecycler);
        restoreSaveControl();
        ConstraintLayout.LayoutParams marginPar = (ConstraintLayout.LayoutParams) pieceControlRecycler.getLayoutParams();
        marginPar.bottomMargin = 0;
        pieceControlRecycler.setLayoutParams(marginPar);
        currentMode = EditMode.NONE;
    }

    /**
     * Posted from onCreate so photo loading starts after the puzzle view has been laid out.
     */
    private void onPuzzleReady() {
        loadPhotosIntoPuzzle();
    }

    private void onExitClicked(View v) {
        confirmExit();
    }

    private void onAddTextClicked(View v) {
        puzzleView.setHandlingSticker(null);
        initTextTool();
    }

    /**
     * Takes two bitmaps: ImageUtil's capture of the puzzle view with size argument 1920, and the
     * view's own rendering. SaveCollageTask stretches the second over the first and saves the
     * merge.
     */
    private void onSaveClicked(View v) {
        Bitmap canvasBitmap = ImageUtil.captureBitmap(puzzleView, 1920);
        Bitmap puzzleBitmap = puzzleView.renderBitmap();
        new SaveCollageTask(this).execute(canvasBitmap, puzzleBitmap);
    }

    private void onAddStickerClicked(View v) {
        addStickerButton.setVisibility(View.GONE);
        slideUp(stickerListPanel);
    }

    /**
     * slideDown moves each panel down by its own height, which is known only after layout.
     * onCreate therefore posts this method and keeps the panels transparent until showToolPanels
     * restores their alpha.
     */
    private void hideToolPanels() {
        slideDown(changeLayoutPanel);
        slideDown(stickerPanel);
        slideDown(textPanel);
        slideDown(backgroundPanel);
        slideDown(filterPanel);
        slideDown(pieceControlRecycler);
    }

    private void showToolPanels() {
        changeLayoutPanel.setAlpha(1);
        stickerPanel.setAlpha(1);
        textPanel.setAlpha(1);
        filterPanel.setAlpha(1);
        backgroundPanel.setAlpha(1);
        pieceControlRecycler.setAlpha(1);
    }

    /**
     * A non-positive count spends -count coins, so -3 spends 3. A positive count adds to the
     * stored total and shows the new total in the text editor, but only while such a dialog
     * exists; with the total at 5 and count 2, both become 7.
     */
    private void updateCoinCount(int count) {
        if (count <= 0) {
            CoinPrefs.spendCoins(this.getApplicationContext(), -count);
        } else {
            TextEditorDialog dialog = textEditorDialog;
            if (dialog != null) {
                dialog.setCoins(CoinPrefs.getCoinCount(this.getApplicationContext()) + count);
                CoinPrefs.setCoinCount(this.getApplicationContext(), count + CoinPrefs.getCoinCount(this.getApplicationContext()));
            }
        }
    }

    /**
     * Logs the reward under rewardedKey and closes the open premium tool with the item kept, as
     * applyUnlockedTool does.
     */
    private void onRewardEarned(RewardItem reward) {
        logEvent("rewarded_watch_" + rewardedKey, null);
        if (currentMode == EditMode.FILTER) {
            diamondIcon.setVisibility(View.GONE);
            closeFilterTool();
        } else if (currentMode == EditMode.STICKER) {
            stickerDiamondIcon.setVisibility(View.GONE);
            closeStickerTool();
        } else if (currentMode == EditMode.LAYOUT) {
            premiumContentIcon.setVisibility(View.INVISIBLE);
            closeLayoutTool();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Premium users leave at once. Others see an interstitial, with finish passed as the callback
     * that runs after it.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        if (hasPremium) {
            finish();
        } else {
            AdManager.obtainInstance().showInterstitial(this::finish, this);
        }
    }

    /**
     * Consumes only a completed back-key press and routes it to onBackPressed; in FILTER mode that
     * reveals the dialog's cancel text. Other keys return false, so the dialog handles them as
     * usual.
     */
    private boolean onDownloadKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Dismisses the dialog and tells the view model to stop; isDownloadCanceled then keeps later
     * progress updates from reopening it.
     */
    private void onDownloadCancel(View v) {
        downloadDialog.dismiss();
        editorViewModel.cancelDownload();
        logEvent("downloading_model_cancel", null);
    }

    /**
     * Closing the app-wall dialog, which stands in when no rewarded ad is loaded, is treated like
     * watching the ad.
     */
    private void onAppWallClosed() {
        logEvent("closed_our_app_dialog", null);
        onRewardedDismissed();
    }

    private void onRewardedVideoEarned(RewardItem reward) {
        onRewardedDismissed();
    }

    /**
     * The share screen gets the saved path and whether to watermark. This editor then finishes, so
     * going back from sharing does not return here.
     */
    private void openSaveAndShare(String path) {
        Intent intent = new Intent(this, SaveAndShareActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("hasWatermark", !hasPremium);
        startActivity(intent);
        finish();
    }

    /**
     * Premium users finish here. Others see an interstitial, after which the share screen opens
     * for the saved path.
     */
    private void onSaveDialogConfirmed(final String path, DialogInterface dialog, int which) {
        if (hasPremium) {
            finish();
        } else {
            AdManager.obtainInstance().showInterstitial(() -> openSaveAndShare(path), this);
        }
    }

    /**
     * Variant 0, or no native ad loaded yet, loads a standard banner; otherwise the cached native
     * ad fills the media template. onCreate chose the banner view by the same test.
     */
    private void loadBannerAd() {
        if (editorViewModel.getBannerVariant(this).equals("0") || AdManager.obtainInstance().getNativeBannerAd() == null) {
            editorViewModel.loadBanner(this, true, getString(R.string.admob_banner));
            Log.d("LogApp", "nativeBannerAd:" + AdManager.obtainInstance().getNativeBannerAd());
            Log.d("LogApp", "load banner");
        } else {
            AdManager.obtainInstance().showNativeBanner(this, true, nativeTemplateMedia);
            Log.d("LogApp", "show native banner");
        }
    }

    /**
     * Loads at most one photo per cell, each through Picasso as ARGB_8888. Bitmaps are kept in
     * path order, whatever order they finish loading in, so photo j lands in cell j.
     */
    private void loadPhotosIntoPuzzle() {
        final List<Bitmap> bitmaps = new ArrayList<>();
        final java.util.TreeMap<Integer, Bitmap> loaded = new java.util.TreeMap<>();
        // With 2 photos and 4 cells, loadCount is 2, and once both arrive the cells get photos 0,
        // 1, 0, 1 through i % loadCount. With 5 photos and 3 cells, only the first 3 load and go
        // in through addPieces.
        final int loadCount = Math.min(photoPaths.size(), puzzleLayout.getCellCount());
        for (int j = 0; j < loadCount; j++) {
            final int index = j;
            Target target = new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The TreeMap orders bitmaps by index. The list is rebuilt from it on each
                    // arrival, so it holds only what has loaded so far, in path order.
                    loaded.put(index, bitmap);
                    bitmaps.clear();
                    bitmaps.addAll(loaded.values());
                    // Pieces are added once, when the last of the loadCount bitmaps arrives;
                    // earlier arrivals only fill the map.
                    if (bitmaps.size() == loadCount) {
                        if (photoPaths.size() < puzzleLayout.getCellCount()) {
                            for (int i = 0; i < puzzleLayout.getCellCount(); i++) {
                                puzzleView.addPiece(bitmaps.get(i % loadCount));
                            }
                        } else {
                            puzzleView.addPieces(bitmaps);
                        }
                    }
                    // Once delivered, the target no longer needs a strong reference. The sticker
                    // panel is made visible after each arrival.
                    pendingTargets.remove(this);
                    stickerPanel.setVisibility(View.VISIBLE);
                }
            };
            Picasso.get()
                    .load("file:///" + photoPaths.get(j))
                    .config(Bitmap.Config.ARGB_8888)
                    .resize(1920, 1920)
                    .centerInside()
                    .onlyScaleDown()
                    .into(target);
            // Targets are kept here until loaded
            pendingTargets.add(target);
        }
    }

    /**
     * Skips loading while a rewarded ad is already cached; onResume calls this on every resume.
     */
    private void loadRewardedAd(String nativeId) {
        Log.d("LogApp", "load rewarded");
        if (AdManager.obtainInstance().getRewardedAd() == null) {
            Log.d("LogApp", "rewarded ad null");
            AdManager.obtainInstance().loadRewardedAd(this, nativeId);
        }
    }

    /**
     * The observers are bound to this activity's lifecycle, so they stop delivering once it is
     * destroyed.
     */
    private void observeViewModel() {
        editorViewModel.getRadiusEnabled().observe(this, isEnable -> setRadiusEnabled(isEnable));
        editorViewModel.getDownloadProgress().observe(this, progress -> onDownloadProgress(progress));
        editorViewModel.pieceDrawables.observe(this, drawables -> onPieceDrawablesChanged(drawables));
        editorViewModel.filterReady.observe(this, isFilterBitmap -> onFilterModeChanged(isFilterBitmap));
        editorViewModel.getDownloadActive().observe(this, isDownloadDialog -> onDownloadFinished(isDownloadDialog));
    }

    /**
     * Each call creates a fresh dialog and listener. Cancelling with no stickers on the canvas
     * backs out of the text tool, and done adds a new text sticker built from the chosen style.
     */
    private void initTextTool() {
        textEditorDialog = TextEditorDialog.create(this);
        stickerListener = new TextEditorDialog.TextEditorListener() {
            @Override
            public void onCancel() {
                if (puzzleView.getStickers().isEmpty()) {
                    onBackPressed();
                }
            }

            @Override
            public void onDone(TextStyle textStyle) {
                puzzleView.addSticker(new AddTextAction(getApplicationContext(), textStyle));
            }
        };
        textEditorDialog.setListener(stickerListener);
    }

    /**
     * With a promo running, the offer dialog decides: claim keeps the item and cancel falls back
     * to a rewarded ad. Otherwise the paywall opens with the source tag and an unlock flag, and
     * its answer arrives in onPaywallResult.
     */
    private void showUnlockOrPaywall(String from) {
        if (SharedPrefs.instance.isPromoActive()) {
            PromoOfferDialog dialog = PromoOfferDialog.FACTORY.newInstance();
            dialog.setListener(new OfferListener() {
                @Override
                public void onClaim() {
                    applyUnlockedTool();
                }

                @Override
                public void cancel() {
                    showRewardedUnlock();
                }
            });
            dialog.show(getSupportFragmentManager(), "PromoOfferDialog");
        } else {
            Intent intent = new Intent(this, PaywallActivity.class);
            intent.putExtra("FROM", from);
            intent.putExtra("UNLOCK", true);
            paywallLauncher.launch(intent);
        }
    }

    /**
     * The filter adapter exists only after the filter tool has loaded thumbnails once; until then
     * this does nothing.
     */
    private void updateFilterAdapter(Boolean hasPremium) {
        if (filterRecycler.getAdapter() != null) {
            ((FilterAdapter) filterRecycler.getAdapter()).setPremium(hasPremium);
        }
    }

    /**
     * Sticker pages are built lazily by the pager's instantiateItem, so any page not yet shown is
     * still null and is skipped.
     */
    private void updateTabsEnabled(Boolean hasPremium) {
        if (stickerPageAdapter7 != null) {
            stickerPageAdapter7.setEnabled(hasPremium);
        }
        if (stickerPageAdapter8 != null) {
            stickerPageAdapter8.setEnabled(hasPremium);
        }
        if (stickerPageAdapter9 != null) {
            stickerPageAdapter9.setEnabled(hasPremium);
        }
        if (stickerPageAdapter10 != null) {
            stickerPageAdapter10.setEnabled(hasPremium);
        }
        if (stickerPageAdapter0 != null) {
            stickerPageAdapter0.setEnabled(hasPremium);
        }
        if (stickerPageAdapter5 != null) {
            stickerPageAdapter5.setEnabled(hasPremium);
        }
        if (stickerPageAdapter6 != null) {
            stickerPageAdapter6.setEnabled(hasPremium);
        }
        if (stickerPageAdapter12 != null) {
            stickerPageAdapter12.setEnabled(hasPremium);
        }
        if (stickerPageAdapter1 != null) {
            stickerPageAdapter1.setEnabled(hasPremium);
        }
        if (stickerPageAdapter2 != null) {
            stickerPageAdapter2.setEnabled(hasPremium);
        }
        if (stickerPageAdapter3 != null) {
            stickerPageAdapter3.setEnabled(hasPremium);
        }
        if (stickerPageAdapter4 != null) {
            stickerPageAdapter4.setEnabled(hasPremium);
        }
        if (stickerPageAdapter11 != null) {
            stickerPageAdapter11.setEnabled(hasPremium);
        }
    }

    /**
     * Reached after a rewarded video pays out or the app wall closes. It logs the reward and
     * closes the open premium tool, as onRewardEarned does.
     */
    private void onRewardedDismissed() {
        logEvent("rewarded_watch_" + rewardedKey, null);
        if (currentMode == EditMode.FILTER) {
            diamondIcon.setVisibility(View.GONE);
            closeFilterTool();
        } else if (currentMode == EditMode.STICKER) {
            stickerDiamondIcon.setVisibility(View.GONE);
            closeStickerTool();
        } else if (currentMode == EditMode.LAYOUT) {
            premiumContentIcon.setVisibility(View.INVISIBLE);
            closeLayoutTool();
        }
    }

    /**
     * Shows only the border tab, underlined in red, and sets both seek bars from the view.
     * setProgress fires seekBarListener, which writes the same values back.
     */
    private void showBorderTool() {
        borderPanel.setVisibility(View.VISIBLE);
        borderTabText.setBackgroundResource(R.drawable.border_bottom);
        borderTabText.setTextColor(this.getResources().getColor(R.color.lc_red));
        puzzleListRecycler.setVisibility(View.GONE);
        layoutTabText.setBackgroundResource(0);
        layoutTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
        radioLayoutRecycler.setVisibility(View.GONE);
        ratioTabText.setBackgroundResource(0);
        ratioTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
        radiusSeekBar.setProgress((int) puzzleView.getPieceRadian());
        borderSeekBar.setProgress((int) puzzleView.getPiecePadding());
    }

    /**
     * Shows only the layout list tab; the border panel and ratio list are hidden and their labels
     * are reset to the plain colour.
     */
    private void showLayoutTool() {
        puzzleListRecycler.setVisibility(View.VISIBLE);
        layoutTabText.setBackgroundResource(R.drawable.border_bottom);
        layoutTabText.setTextColor(this.getResources().getColor(R.color.lc_red));
        borderPanel.setVisibility(View.GONE);
        borderTabText.setBackgroundResource(0);
        borderTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
        radioLayoutRecycler.setVisibility(View.GONE);
        ratioTabText.setBackgroundResource(0);
        ratioTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
    }

    /**
     * Shows only the ratio list tab; the layout list and border panel are hidden and their labels
     * are reset.
     */
    private void showRatioTool() {
        radioLayoutRecycler.setVisibility(View.VISIBLE);
        ratioTabText.setTextColor(this.getResources().getColor(R.color.lc_red));
        ratioTabText.setBackgroundResource(R.drawable.border_bottom);
        puzzleListRecycler.setVisibility(View.GONE);
        layoutTabText.setBackgroundResource(0);
        layoutTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
        borderPanel.setVisibility(View.GONE);
        borderTabText.setBackgroundResource(0);
        borderTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
    }

    /**
     * Hands the photo to the view model under the saveCollage tag.
     */
    private void saveCollageImage() {
        editorViewModel.sendPhoto(this, saveCollageTag);
    }

    /**
     * Only slant layouts carry a background. A named gradient that matches a preset label becomes
     * the background and disables the radius bar through the view model; an empty name gives white
     * and re-enables it. Other layouts keep the current background, and a name that matches no
     * preset changes nothing.
     */
    private void applyLayoutBackground(PuzzleLayout puzzleLayout1) {
        if (puzzleLayout1 instanceof SlantPuzzleLayout) {
            String gradientName = ((SlantPuzzleLayout) puzzleLayout1).getGradientName();
            if (!gradientName.isEmpty()) {
                for (int i = 0; i < gradientPresets.size(); i++) {
                    ColorPickerAdapter.ColorItem gradient = gradientPresets.get(i);
                    if (gradient.label.equals(gradientName)) {
                        editorViewModel.getRadiusEnabled().setValue(false);
                        puzzleView.setBackgroundResource(gradient.colorOrResId);
                    }
                }
            } else {
                puzzleView.setBackgroundResource(R.color.white);
                editorViewModel.getRadiusEnabled().setValue(true);
            }
        }
    }

    /**
     * Restores the normal placement: the wrapper's top sits 10 below the barrier's bottom, its
     * bottom rests on the tool strip's top, and it spans the full width.
     */
    private void applyBottomConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(this.puzzleRootLayout);
        set.connect(this.puzzleWrapper.getId(), 3, this.barrier.getId(), 4, 10);
        set.connect(this.puzzleWrapper.getId(), 1, this.puzzleRootLayout.getId(), 1, 0);
        set.connect(this.puzzleWrapper.getId(), 4, this.toolsRecycler.getId(), 3, 0);
        set.connect(this.puzzleWrapper.getId(), 2, this.puzzleRootLayout.getId(), 2, 0);
        set.applyTo(this.puzzleRootLayout);
    }

    /**
     * Cancel only dismisses the dialog; OK goes to onExitConfirmed.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(getString(R.string.exit_editor_title))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onExitConfirmed(dialog, which)).show();
    }

    /**
     * Keeps the filtered drawables on screen; only the view model's selected filter is reset
     * before the panel closes.
     */
    private void closeFilterTool() {
        editorViewModel.selectedFilter = null;
        logEvent("collage_filter_apply", null);
        slideDown(filterPanel);
        slideUp(toolsRecycler);
        currentMode = EditMode.NONE;
        restoreSaveControl();
    }

    /**
     * Counts each eligible apply or edit and asks isSameValue, with the interval and the premium
     * flag, whether this count earns an interstitial. Any exception is printed and ignored, so an
     * ad failure does not interrupt the tool flow.
     */
    private void maybeShowInterstitial() {
        try {
            Log.d("dddd", "show nn count = " + interstitialCounter);
            if (!userSavesPhoto) {
                return;
            }
            interstitialCounter++;
            Log.d("dddd", "show nn count = " + interstitialCounter);
            if (isSameValue(interstitialCounter, nnInterShowInterval, hasPremium)) {
                Log.d("dddd", "show nn inter");
                logEvent("extra_inter_show", null);
                AdManager.obtainInstance().showInterstitial(null, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Commits the current layout, radian, padding and ratio as the new snapshot, so a later back
     * press from these tools returns to this state.
     */
    private void closeLayoutTool() {
        layoutPanelActive = false;
        logEvent(currentLayoutPrefix + "apply", null);
        slideUp(toolsRecycler);
        slideDown(changeLayoutPanel);
        this.showSaveControl();
        applyBottomConstraints();
        puzzleLayout = puzzleView.getPuzzleLayout();
        savedPieceRadian = puzzleView.getPieceRadian();
        savedPiecePadding = puzzleView.getPiecePadding();
        puzzleView.setHandlingEnabled(true);
        puzzleView.setTouchEnable(true);
        aspectRatio = puzzleView.getAspectRatio();
        currentMode = EditMode.NONE;
    }

    /**
     * Keeps every placed sticker, clears the selection and hides the per-sticker controls before
     * returning to the tool strip.
     */
    private void closeStickerTool() {
        logEvent("collage_sticker_apply", null);
        puzzleView.setHandlingSticker(null);
        stickerAlphaBar.setVisibility(View.GONE);
        addStickerButton.setVisibility(View.GONE);
        slideUp(stickerListPanel);
        slideDown(stickerPanel);
        slideUp(toolsRecycler);
        restoreSaveControl();
        puzzleView.setHandlingEnabled(true);
        puzzleView.setTouchEnable(true);
        currentMode = EditMode.NONE;
    }

    /**
     * Refreshes the native banner only for variant 1 with a native ad loaded; called after most
     * tool closes and back presses.
     */
    private void maybeShowNativeBanner() {
        if (editorViewModel.getBannerVariant(this).equals("1") && AdManager.obtainInstance().getNativeBannerAd() != null) {
            AdManager.obtainInstance().showNativeBanner(this, true, nativeTemplateMedia);
        }
    }

    /**
     * Hides both diamonds and backs out of the tool, which undoes the premium preview.
     */
    public void onRewardedCanceled() {
        diamondIcon.setVisibility(View.GONE);
        stickerDiamondIcon.setVisibility(View.GONE);
        logEvent("rewarded_cancel_" + rewardedKey, null);
        onBackPressed();
    }

    public void showSaveControl() {
        saveControlPanel.setVisibility(View.VISIBLE);
    }

    public void hideSaveControl() {
        saveControlPanel.setVisibility(View.GONE);
    }

    /**
     * Same effect as showSaveControl; tool closes and back presses call this one.
     */
    public void restoreSaveControl() {
        saveControlPanel.setVisibility(View.VISIBLE);
    }

    public void hideSaveControlBar() {
        saveControlPanel.setVisibility(View.GONE);
    }

    /**
     * A free sticker clears any pending unlock, lands on the canvas, and swaps the sticker list
     * for the add button.
     */
    @Override
    public void onStickerSelected(Bitmap selectedBitmap) {
        pendingToolApply = false;
        puzzleView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), selectedBitmap)));
        slideDown(stickerListPanel);
        addStickerButton.setVisibility(View.VISIBLE);
        stickerDiamondIcon.setVisibility(View.GONE);
    }

    /**
     * A free filter clears the pending unlock and hides the diamond, then ApplyFilterTask previews
     * it on every piece.
     */
    @Override
    public void onFilterSelected(String filterName) {
        currentFilterName = filterName;
        pendingToolApply = false;
        diamondIcon.setVisibility(View.GONE);
        logEvent("collage_filter_selected", null);
        new ApplyFilterTask().execute(filterName);
    }

    /**
     * A new layout is built from the picked one's info, so the list entry itself is not altered,
     * and it is given the current padding. The background still follows the picked layout.
     */
    @Override
    public void onLayoutSelected(PuzzleLayout layout, int position, boolean isSelected) {
        layoutPanelActive = isSelected;
        premiumContentIcon.setVisibility(isSelected && !hasPremium ? View.VISIBLE : View.INVISIBLE);
        PuzzleLayout puzzleLayout = PuzzleLayoutFactory.create(layout.getInfo());
        puzzleLayout.setPadding(puzzleView.getPiecePadding());
        puzzleView.applyLayoutChange(puzzleLayout);
        applyLayoutBackground(layout);
    }

    /**
     * Dispatches on ordinal numbers, so reordering EditMode's constants changes which action runs
     * here. 4 starts PieceFilterTask, 6 opens cropping, 20 turns 90 degrees, 21 and 22 flip, and
     * 23 opens a one-photo picker with no camera or GIFs.
     */
    @Override
    public void onEditModeSelected(EditMode mode) {
        // Ordinals of the piece control tools
        switch (mode.ordinal()) {
            case 4:
                new PieceFilterTask().execute();
                break;
            case 23:
                PhotoPicker.builder()
                        .setPhotoCount(1)
                        .setShowCamera(false)
                        .setShowGif(false)
                        .setPreviewEnabled(true)
                        .start(this);
                break;
            case 21:
                puzzleView.flipHorizontal();
                break;
            case 22:
                puzzleView.flipVertical();
                break;
            case 20:
                puzzleView.rotate(90.0F);
                break;
            case 6:
                // The crop dialog works on the selected piece's bitmap and reports back through
                // onCropped; the piece's drawable must be a BitmapDrawable.
                CropDialogFragment.newInstance(this, this,
                        ((BitmapDrawable) puzzleView.getHandlingPiece().getDrawable()).getBitmap(), hasPremium);
                break;
            default:
                break;
        }
    }

    /**
     * The cropped bitmap replaces the selected piece's photo, and the edit counts toward the
     * interstitial.
     */
    @Override
    public void onCropped(Bitmap croppedBitmap) {
        puzzleView.setPhotoBitmap(croppedBitmap, "");
        maybeShowInterstitial();
    }

    /**
     * A premium item was chosen. It is previewed at once, and pendingToolApply routes the apply
     * button to the unlock flow. Filters run through ApplyFilterTask; stickers are placed like
     * free ones. The diamond shows only for non-premium users, and the icon and title are stored
     * for the unlock prompt.
     */
    @Override
    public void onPaywallRequested(String from, int toolType, EditMode editModeRequested, String filterNameTitle,
                                   Bitmap bitmap) {
        pendingToolApply = true;
        rewardedKey = from;
        currentMode = editModeRequested;
        if (editModeRequested == EditMode.FILTER) {
            currentFilterName = filterNameTitle;
            new ApplyFilterTask().execute(filterNameTitle);
            if (!hasPremium) {
                diamondIcon.setVisibility(View.VISIBLE);
            }
            unlockIconRes = R.drawable.ic_filter_two;
            unlockDialogTitle = getString(R.string.unlock_dialog_title, getString(R.string.filter));
        } else {
            if (!hasPremium) {
                stickerDiamondIcon.setVisibility(View.VISIBLE);
            }
            puzzleView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), bitmap)));
            slideDown(stickerListPanel);
            addStickerButton.setVisibility(View.VISIBLE);
            unlockIconRes = R.drawable.ic_sticker_two;
            unlockDialogTitle = getString(R.string.unlock_dialog_title, getString(R.string.sticker));
        }
    }

    /**
     * Each tool opening sets currentMode first, so that onBackPressed knows what to undo.
     */
    @Override
    public void onToolSelected(EditMode toolType) {
        currentMode = toolType;
        switch (toolType) {
            // Layout, border and ratio share one panel. Each one snapshots layout, ratio, radian
            // and padding for a back press, clears both list selections to -1, picks its sub-tab,
            // swaps the panel for the tool strip, squeezes the collage above the panel and turns
            // off touch on the grid.
            case LAYOUT: {
                editorViewModel.rewardedTitle = getString(R.string.title_rewarded_layout);
                editorViewModel.rewardedIcon = R.drawable.ic_collage;
                currentLayoutPrefix = "collage_layout_";
                logEvent(currentLayoutPrefix + "selected", null);
                puzzleLayout = puzzleView.getPuzzleLayout();
                aspectRatio = puzzleView.getAspectRatio();
                savedPieceRadian = puzzleView.getPieceRadian();
                savedPiecePadding = puzzleView.getPiecePadding();
                puzzleListRecycler.scrollToPosition(0);
                ((PuzzleLayoutAdapter) puzzleListRecycler.getAdapter()).setSelectedIndex(-1);
                puzzleListRecycler.getAdapter().notifyDataSetChanged();
                radioLayoutRecycler.scrollToPosition(0);
                ((CropRatioAdapter) radioLayoutRecycler.getAdapter()).setSelectedIndex(-1);
                radioLayoutRecycler.getAdapter().notifyDataSetChanged();
                showLayoutTool();
                hideSaveControlBar();
                slideUp(changeLayoutPanel);
                slideDown(toolsRecycler);
                applyConstraintsBelow(changeLayoutPanel);
                puzzleView.setHandlingEnabled(false);
                puzzleView.setTouchEnable(false);
            }
            break;
            case BORDER: {
                currentLayoutPrefix = "collage_border_";
                logEvent(currentLayoutPrefix + "selected", null);
                puzzleLayout = puzzleView.getPuzzleLayout();
                aspectRatio = puzzleView.getAspectRatio();
                savedPieceRadian = puzzleView.getPieceRadian();
                savedPiecePadding = puzzleView.getPiecePadding();
                puzzleListRecycler.scrollToPosition(0);
                ((PuzzleLayoutAdapter) puzzleListRecycler.getAdapter()).setSelectedIndex(-1);
                puzzleListRecycler.getAdapter().notifyDataSetChanged();
                radioLayoutRecycler.scrollToPosition(0);
                ((CropRatioAdapter) radioLayoutRecycler.getAdapter()).setSelectedIndex(-1);
                radioLayoutRecycler.getAdapter().notifyDataSetChanged();
                showBorderTool();
                hideSaveControl();
                slideUp(changeLayoutPanel);
                slideDown(toolsRecycler);
                applyConstraintsBelow(changeLayoutPanel);
                puzzleView.setHandlingEnabled(false);
                puzzleView.setTouchEnable(false);
            }
            break;
            case RATIO: {
                logEvent("collage_ratio_selected", null);
                puzzleLayout = puzzleView.getPuzzleLayout();
                aspectRatio = puzzleView.getAspectRatio();
                savedPieceRadian = puzzleView.getPieceRadian();
                savedPiecePadding = puzzleView.getPiecePadding();
                puzzleListRecycler.scrollToPosition(0);
                ((PuzzleLayoutAdapter) puzzleListRecycler.getAdapter()).setSelectedIndex(-1);
                puzzleListRecycler.getAdapter().notifyDataSetChanged();
                radioLayoutRecycler.scrollToPosition(0);
                ((CropRatioAdapter) radioLayoutRecycler.getAdapter()).setSelectedIndex(-1);
                radioLayoutRecycler.getAdapter().notifyDataSetChanged();
                showRatioTool();
                hideSaveControl();
                slideUp(changeLayoutPanel);
                slideDown(toolsRecycler);
                applyConstraintsBelow(changeLayoutPanel);
                puzzleView.setHandlingEnabled(false);
                puzzleView.setTouchEnable(false);
            }
            break;
            // Captures the unfiltered drawables; LoadFilterThumbsTask then builds the preview list
            // behind the loading overlay.
            case FILTER: {
                editorViewModel.rewardedTitle = getString(R.string.title_rewarded_filter);
                editorViewModel.rewardedIcon = R.drawable.ic_filter_two;
                currentFilterName = null;
                // Captures the pieces' drawables as they are on each visit to the filter tool,
                // which both ApplyFilterTask and a back press rely on.
                originalPieceDrawables.clear();
                if (originalPieceDrawables.isEmpty()) {
                    for (PuzzlePiece piece : puzzleView.getPuzzlePieces()) {
                        originalPieceDrawables.add(piece.getDrawable());
                    }
                }
                logEvent("collage_filter_selected", null);
                new LoadFilterThumbsTask().execute();
                slideDown(toolsRecycler);
                slideUp(filterPanel);
                hideSaveControlBar();
            }
            break;
            // Touch and handling are turned off on the grid while stickers are being placed.
            case STICKER:
                editorViewModel.rewardedTitle = getString(R.string.title_rewarded_sticker);
                editorViewModel.rewardedIcon = R.drawable.ic_sticker_two;
                logEvent("collage_sticker_selected", null);
                puzzleView.setTouchEnable(false);
                hideSaveControlBar();
                slideDown(toolsRecycler);
                slideUp(stickerPanel);
                puzzleView.setHandlingEnabled(false);
                puzzleView.setTouchEnable(false);
                break;
            // A fresh text dialog and the add-text button come up together with the text panel.
            case TEXT:
                logEvent("collage_text_selected", null);
                puzzleView.setTouchEnable(false);
                hideSaveControlBar();
                puzzleView.setHandlingEnabled(false);
                initTextTool();
                slideDown(toolsRecycler);
                slideUp(textPanel);
                addTextButton.setVisibility(View.VISIBLE);
                break;
            // Snapshots the background for a back press. Mode 0 stores the colour; mode 2 or any
            // ColorDrawable stores the drawable as a drawable; a GradientDrawable is stored under
            // resource mode. Any other background keeps the previous snapshot, and the mode 0 cast
            // is guarded because the background may not be a ColorDrawable.
            case BACKGROUND:
                logEvent("collage_background_color_selected", null);
                puzzleView.setHandlingEnabled(false);
                puzzleView.setTouchEnable(false);
                hideSaveControlBar();
                showBackgroundTab();
                slideDown(toolsRecycler);
                slideUp(backgroundPanel);
                applyConstraintsBelow(backgroundPanel);
                if (puzzleView.getBackgroundResourceMode() == 0) {
                    backgroundState.isColor = true;
                    backgroundState.isDrawable = false;
                    try {
                        backgroundState.colorOrResId = ((ColorDrawable) puzzleView.getBackground()).getColor();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ((puzzleView.getBackgroundResourceMode() == 2)
                        || (puzzleView.getBackground() instanceof ColorDrawable)) {
                    backgroundState.isDrawable = true;
                    backgroundState.isColor = false;
                    backgroundState.drawable = puzzleView.getBackground();
                } else if ((puzzleView.getBackground() instanceof GradientDrawable)) {
                    backgroundState.isDrawable = false;
                    backgroundState.isColor = false;
                    GradientDrawable dr = (GradientDrawable) puzzleView.getBackground();
                    backgroundState.drawable = dr;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A filtered piece from FilterDialogFragment replaces the selected piece's photo, and the edit
     * counts toward the interstitial.
     */
    @Override
    public void onFilterSaved(Bitmap croppedBitmap) {
        puzzleView.setPhotoBitmap(croppedBitmap, "");
        maybeShowInterstitial();
    }

    /**
     * Loads the file off the main thread, rotates it by its EXIF orientation and sets it on the
     * selected piece.
     */
    public void loadPhotoFromPath(String path) {
        new LoadPhotoTask(this).execute(path);
    }

    /**
     * Once permission is granted, the collage is captured and saved as the save button does; a
     * refusal does nothing.
     */
    @Override
    public void onPermissionResult(boolean isAcceptedPermission, String permissionReward) {
        if (isAcceptedPermission) {
            Bitmap canvasBitmap = ImageUtil.captureBitmap(puzzleView, 1920);
            Bitmap puzzleBitmap = puzzleView.renderBitmap();
            new SaveCollageTask(this).execute(canvasBitmap, puzzleBitmap);
        }
    }

    /**
     * The blur tab builds its list from the pieces' current drawables. Picking one makes
     * onColorSelected set a blurred copy as the background.
     */
    public void showFilterTab() {
        List<Drawable> drawables = new ArrayList<>();
        for (PuzzlePiece piece : puzzleView.getPuzzlePieces()) {
            drawables.add(piece.getDrawable());
        }
        ColorPickerAdapter colorAdapter = new ColorPickerAdapter(getApplicationContext(), this, drawables);
        colorAdapter.setSelectedIndex(-1);
        backgroundRecycler.setAdapter(colorAdapter);
        backgroundRecycler.setVisibility(View.VISIBLE);
        blurTabText.setBackgroundResource(R.drawable.border_bottom);
        blurTabText.setTextColor(this.getResources().getColor(R.color.lc_red));
        radianRecycler.setVisibility(View.GONE);
        radianTabText.setBackgroundResource(0);
        radianTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
        colorRecycler.setVisibility(View.GONE);
        colorTabText.setBackgroundResource(0);
        colorTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
    }

    /**
     * Opening the colour tab clears its selection and scrolls it back to the start.
     */
    public void showBackgroundTab() {
        colorRecycler.setVisibility(View.VISIBLE);
        colorTabText.setBackgroundResource(R.drawable.border_bottom);
        colorTabText.setTextColor(this.getResources().getColor(R.color.lc_red));
        colorRecycler.scrollToPosition(0);
        ((ColorPickerAdapter) colorRecycler.getAdapter()).setSelectedIndex(-1);
        colorRecycler.getAdapter().notifyDataSetChanged();
        radianRecycler.setVisibility(View.GONE);
        radianTabText.setBackgroundResource(0);
        radianTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
        backgroundRecycler.setVisibility(View.GONE);
        blurTabText.setBackgroundResource(0);
        blurTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
    }

    /**
     * Back undoes the open tool using the snapshots taken when it opened, and returns to NONE.
     * From NONE, a toast asks for one more press and the mode becomes null, so the next press asks
     * to exit. Any exception thrown while undoing is caught and dropped.
     */
    @Override
    public void onBackPressed() {
        EditMode mode = this.currentMode;
        if (mode == null) {
            confirmExit();
        } else {
            try {
                switch (mode) {
                    // Restores layout, padding, radian and ratio from the snapshot, re-fits the
                    // view to that ratio and turns touch back on.
                    case LAYOUT:
                    case BORDER:
                    case RATIO:
                        slideDown(changeLayoutPanel);
                        slideUp(toolsRecycler);
                        this.showSaveControl();
                        applyBottomConstraints();
                        this.puzzleView.applyLayoutChange(puzzleLayout);
                        puzzleView.setPiecePadding(savedPiecePadding);
                        puzzleView.setPieceRadian(savedPieceRadian);
                        currentMode = EditMode.NONE;
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        updateRatio(aspectRatio);
                        puzzleView.setAspectRatio(aspectRatio);
                        puzzleView.setHandlingEnabled(true);
                        puzzleView.setTouchEnable(true);
                        break;
                    case FILTER:
                        // While the model download dialog is showing, back only reveals its cancel
                        // text and leaves the filter tool open.
                        if (downloadCancelText != null && downloadDialog != null && downloadDialog.isShowing()) {
                            downloadCancelText.setVisibility(View.VISIBLE);
                            break;
                        }
                        slideUp(toolsRecycler);
                        slideDown(filterPanel);
                        // Puts the unfiltered drawables back by index. Entry i belongs to piece i,
                        // as captured on this visit to the filter tool.
                        for (int i = 0; i < originalPieceDrawables.size(); i++) {
                            this.puzzleView.getPuzzlePieces().get(i).setDrawable(originalPieceDrawables.get(i));
                        }
                        this.puzzleView.invalidate();
                        restoreSaveControl();
                        currentMode = EditMode.NONE;
                        break;
                    // With stickers placed and the add button showing, back removes all stickers
                    // and leaves the tool. With the sticker list open instead, back only closes
                    // the list. With no stickers, the tool just closes and the grid regains
                    // handling.
                    case STICKER:
                        if (puzzleView.getStickers().size() > 0) {
                            if (addStickerButton.getVisibility() == View.VISIBLE) {
                                puzzleView.getStickers().clear();
                                addStickerButton.setVisibility(View.GONE);
                                puzzleView.setHandlingSticker(null);
                                slideUp(stickerListPanel);
                                slideDown(stickerPanel);
                                slideUp(toolsRecycler);
                                puzzleView.setHandlingEnabled(true);
                                puzzleView.setTouchEnable(true);
                                currentMode = EditMode.NONE;
                            } else {
                                slideDown(stickerListPanel);
                                addStickerButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            slideUp(stickerListPanel);
                            slideDown(stickerPanel);
                            addStickerButton.setVisibility(View.GONE);
                            puzzleView.setHandlingSticker(null);
                            slideUp(toolsRecycler);
                            puzzleView.setHandlingEnabled(true);
                            currentMode = EditMode.NONE;
                        }
                        restoreSaveControl();
                        break;
                    // Leaving text clears every sticker on the canvas and restores touch on the
                    // grid.
                    case TEXT:
                        if (!puzzleView.getStickers().isEmpty()) {
                            puzzleView.getStickers().clear();
                            puzzleView.setHandlingSticker(null);
                        }
                        slideDown(textPanel);
                        addTextButton.setVisibility(View.GONE);
                        puzzleView.setHandlingSticker(null);
                        slideUp(toolsRecycler);
                        restoreSaveControl();
                        puzzleView.setHandlingEnabled(true);
                        currentMode = EditMode.NONE;
                        puzzleView.setTouchEnable(true);
                        break;
                    // Restores the background from backgroundState using the same three mode codes
                    // that onColorSelected writes.
                    case BACKGROUND:
                        slideUp(toolsRecycler);
                        slideDown(backgroundPanel);
                        puzzleView.setHandlingEnabled(true);
                        puzzleView.setTouchEnable(true);
                        if (backgroundState.isColor) {
                            puzzleView.setBackgroundResourceMode(0);
                            puzzleView.setBackgroundColor(backgroundState.colorOrResId);
                        } else if (backgroundState.isDrawable) {
                            puzzleView.setBackgroundResourceMode(2);
                            puzzleView.setBackground(backgroundState.drawable);
                        } else {
                            puzzleView.setBackgroundResourceMode(1);
                            if (backgroundState.drawable != null) {
                                puzzleView.setBackground(backgroundState.drawable);
                            } else {
                                puzzleView.setBackgroundResource(backgroundState.colorOrResId);
                            }
                        }
                        restoreSaveControl();
                        applyBottomConstraints();
                        currentMode = EditMode.NONE;
                        break;
                    // Drops both the current and previous piece selection and the piece controls'
                    // bottom margin.
                    case PIECE: {
                        slideDown(pieceControlRecycler);
                        slideUp(toolsRecycler);
                        restoreSaveControl();
                        ConstraintLayout.LayoutParams marginPar = (ConstraintLayout.LayoutParams) pieceControlRecycler.getLayoutParams();
                        marginPar.bottomMargin = 0;
                        pieceControlRecycler.setLayoutParams(marginPar);
                        currentMode = EditMode.NONE;
                        puzzleView.setHandlingPiece(null);
                        puzzleView.setPreviousHandlingPiece(null);
                        puzzleView.invalidate();
                    }
                    break;
                    case NONE:
                        Toast.makeText(getApplicationContext(), getString(R.string.press_one_more_time), Toast.LENGTH_SHORT).show();
                        currentMode = null;
                        break;
                    // Any mode this switch does not list falls to the default back handling.
                    default:
                        super.onBackPressed();
                        break;
                }
                // The native banner is refreshed after each handled back press.
                maybeShowNativeBanner();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Order matters: the view model and preferences come first, views are bound before listeners
     * use them, the puzzle is configured before onPuzzleReady is posted, and observers are
     * attached last, once every view they touch exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle_layout);
        this.editorViewModel = new ViewModelProvider(this).get(PuzzleViewModel.class);
        toolsAdapter = new EditingToolsAdapter(this, true, this);
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // Preferences seed premium state and ad pacing until the purchase observer reports.
        hasPremium = prefs.getBoolean("fp_lifetime", false);
        nnInterShowInterval = prefs.getInt("nn_inter_show", 4);
        userSavesPhoto = prefs.getBoolean("user_save_photo", false);
        editorViewModel.advancedNative = prefs.getString("advanced_native", "1");
        editorViewModel.saveRewarded = prefs.getBoolean("save_rewarded", false);

        // Below Android O, the window does not resize for the soft keyboard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        boolean isSendPhotoDialog = prefs.getBoolean("SEND_PHOTO", false);
        editorViewModel.setSendPhoto(isSendPhotoDialog);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Gradient presets whose labels slant layouts name through getGradientName.
        gradientPresets = new ArrayList<>();
        gradientPresets.add(new ColorPickerAdapter.ColorItem(R.drawable.gradient_1_h2, "H2_G1"));
        gradientPresets.add(new ColorPickerAdapter.ColorItem(R.drawable.gradient_2_h2, "H2_G2"));
        gradientPresets.add(new ColorPickerAdapter.ColorItem(R.drawable.gradient_3_h2, "H2_G3"));

        // The banner view is picked by the same test loadBannerAd uses, so the ad lands in the
        // matching container.
        if (editorViewModel.getBannerVariant(this).equals("0") || AdManager.obtainInstance().getNativeBannerAd() == null) {
            adsBannerView = findViewById(R.id.adsBanner);
        } else {
            adsBannerView = findViewById(R.id.adsBannerMedia);
        }
        observePurchases();
        barrier = (Barrier) findViewById(R.id.barrier);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        puzzleView = (PuzzleView) findViewById(R.id.puzzle_view);
        puzzleWrapper = (ConstraintLayout) findViewById(R.id.wrapPuzzleView);
        filterPanel = (ConstraintLayout) findViewById(R.id.filterLayout);
        filterRecycler = (RecyclerView) findViewById(R.id.rvFilterView);
        nativeTemplate = (TemplateView) findViewById(R.id.nativeTemplate);
        nativeTemplateMedia = (TemplateView) findViewById(R.id.nativeTemplateMedia);
        toolsRecycler = (RecyclerView) findViewById(R.id.rvConstraintTools);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        toolsRecycler.setLayoutManager(layoutManager);
        toolsRecycler.setAdapter(toolsAdapter);
        toolsRecycler.setHasFixedSize(true);

        pieceControlRecycler = (RecyclerView) findViewById(R.id.rvPieceControl);
        LinearLayoutManager pieceControlLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pieceControlRecycler.setLayoutManager(pieceControlLayoutManager);
        pieceControlRecycler.setAdapter(pieceControlAdapter);

        borderSeekBar = findViewById(R.id.sk_border);
        borderSeekBar.setOnSeekBarChangeListener(seekBarListener);
        radiusSeekBar = findViewById(R.id.sk_border_radius);
        radiusSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // The picked photo paths are required. They are also stored joined with semicolons, so
        // paths a and b become a;b;, under path_editor_photo.
        photoPaths = getIntent().getStringArrayListExtra("KEY_DATA_RESULT");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < photoPaths.size(); i++) {
            sb.append(photoPaths.get(i));
            sb.append(";");
        }
        SharedPrefs.putString("path_editor_photo", String.valueOf(sb));
        // The first layout offered for this photo count becomes the starting layout, with padding
        // 6 and radian 15 set below.
        puzzleLayout = (PuzzleLayout) LayoutUtil.getLayouts(photoPaths.size(), this).get(0);
        applyLayoutBackground(puzzleLayout);
        puzzleView.setPuzzleLayout(puzzleLayout);
        puzzleView.setTouchEnable(true);
        puzzleView.setNeedDrawLine(false);
        puzzleView.setNeedDrawOuterLine(false);
        puzzleView.setLineSize(4);
        puzzleView.setPiecePadding(6f);
        puzzleView.setPieceRadian(15f);
        puzzleView.setLineColor(getResources().getColor(R.color.white));
        puzzleView.setSelectedLineColor(getResources().getColor(R.color.lc_red));
        puzzleView.setHandleBarColor(getResources().getColor(R.color.lc_red));
        puzzleView.setAnimateDuration(300);
        // Selecting a piece swaps the tool strip for the piece controls, lifts them 10 dp and sets
        // PIECE mode; onBackPressed and onPieceUnselected undo this.
        puzzleView.setOnPieceSelectedListener(new PuzzleView.OnPieceSelectedListener() {
            @Override
            public void onPieceSelected(PuzzlePiece piece, int position) {
                slideDown(toolsRecycler);
                slideUp(pieceControlRecycler);
                hideSaveControlBar();
                ConstraintLayout.LayoutParams marginPar = (ConstraintLayout.LayoutParams) pieceControlRecycler.getLayoutParams();
                marginPar.bottomMargin = DensityUtil.dpToPx(getApplicationContext(), 10);
                pieceControlRecycler.setLayoutParams(marginPar);
                currentMode = EditMode.PIECE;
            }
        });

        puzzleView.setOnPieceUnSelectedListener(this::onPieceUnselected);
        saveControlPanel = (ConstraintLayout) findViewById(R.id.saveControl);
        // post defers loading until the view has been laid out.
        puzzleView.post(this::onPuzzleReady);
        findViewById(R.id.exitEditMode).setOnClickListener(this::onExitClicked);
        findViewById(R.id.imgCloseLayout).setOnClickListener(this.toolbarClickListener);
        this.saveLayoutButton = (ImageView) findViewById(R.id.imgSaveLayout);
        this.saveLayoutButton.setOnClickListener(this.toolbarClickListener);
        findViewById(R.id.imgCloseSticker).setOnClickListener(this.toolbarClickListener);
        findViewById(R.id.imgCloseFilter).setOnClickListener(this.toolbarClickListener);
        findViewById(R.id.imgCloseBackground).setOnClickListener(this.toolbarClickListener);
        this.saveStickerButton = (ImageView) findViewById(R.id.imgSaveSticker);
        this.saveStickerButton.setOnClickListener(this.toolbarClickListener);
        findViewById(R.id.imgCloseText).setOnClickListener(this.toolbarClickListener);
        findViewById(R.id.imgSaveText).setOnClickListener(this.toolbarClickListener);
        this.saveFilterButton = (ImageView) findViewById(R.id.imgSaveFilter);
        this.saveFilterButton.setOnClickListener(this.toolbarClickListener);
        findViewById(R.id.imgSaveBackground).setOnClickListener(this.toolbarClickListener);
        diamondIcon = (ImageView) findViewById(R.id.imgDiamond);
        stickerDiamondIcon = (ImageView) findViewById(R.id.imgDiamondSicker);
        premiumContentIcon = (ImageView) findViewById(R.id.premiumContentImg);
        changeLayoutPanel = (ConstraintLayout) findViewById(R.id.changeLayoutLayout);
        borderPanel = (LinearLayout) findViewById(R.id.change_border);
        this.layoutTabText = (TextView) findViewById(R.id.tv_change_layout);
        this.layoutTabText.setOnClickListener(this.toolbarClickListener);
        this.borderTabText = (TextView) findViewById(R.id.tv_change_border);
        this.borderTabText.setOnClickListener(this.toolbarClickListener);
        this.ratioTabText = (TextView) findViewById(R.id.tv_change_ratio);
        this.ratioTabText.setOnClickListener(this.toolbarClickListener);
        this.colorTabText = (TextView) findViewById(R.id.tv_color);
        this.colorTabText.setOnClickListener(this.toolbarClickListener);
        this.radianTabText = (TextView) findViewById(R.id.tv_radian);
        this.radianTabText.setOnClickListener(this.toolbarClickListener);
        this.blurTabText = (TextView) findViewById(R.id.tv_blur);
        this.blurTabText.setOnClickListener(this.toolbarClickListener);
        PuzzleLayoutAdapter puzzleLayoutAdapter = new PuzzleLayoutAdapter();
        puzzleListRecycler = findViewById(R.id.puzzleList);
        puzzleListRecycler.setLayoutManager(
                new LinearLayoutManager(
                        this,
                        LinearLayoutManager.HORIZONTAL,
                        false));
        puzzleListRecycler.setAdapter(puzzleLayoutAdapter);

        // Layout icons are read only when useDrawableArray is set, and it starts false; otherwise
        // null is passed.
        TypedArray drawableIds = null;
        if (useDrawableArray) {
            drawableIds = LayoutUtil.getLayoutIcons(photoPaths.size(), this);
        }
        puzzleLayoutAdapter.setData(
                LayoutUtil.getLayouts(photoPaths.size(),
                        this),
                null,
                drawableIds);

        puzzleLayoutAdapter.setListener(this);
        CropRatioAdapter cropRatioAdapter = new CropRatioAdapter(true);
        cropRatioAdapter.setRatioListener(this);
        radioLayoutRecycler = (RecyclerView) findViewById(R.id.radioLayout);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL.
        radioLayoutRecycler.setLayoutManager(
                new LinearLayoutManager(this, 0, false));
        radioLayoutRecycler.setAdapter(cropRatioAdapter);
        this.textPanel = (ConstraintLayout) findViewById(R.id.textControl);
        this.addTextButton = (ImageView) findViewById(R.id.addNewText);
        this.addTextButton.setVisibility(View.GONE);
        this.addTextButton.setOnClickListener(this::onAddTextClicked);

        stickerListPanel = (LinearLayout) findViewById(R.id.wrapStickerList);
        ViewPager stickerViewPager = (ViewPager) findViewById(R.id.sticker_viewpaper);
        this.stickerPanel = (ConstraintLayout) findViewById(R.id.stickerLayout);

        stickerAlphaBar = (SeekBar) findViewById(R.id.stickerAlpha);
        stickerAlphaBar.setVisibility(View.GONE);
        stickerAlphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Sticker sticker = puzzleView.getHandlingSticker();
                if (sticker != null) {
                    sticker.setAlpha(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.saveButton = (Button) findViewById(R.id.save);
        this.saveButton.setOnClickListener(this::onSaveClicked);
        this.addStickerButton = (ImageView) findViewById(R.id.addNewSticker);
        this.addStickerButton.setVisibility(View.GONE);
        this.addStickerButton.setOnClickListener(this::onAddStickerClicked);

        // Each handle icon pairs a drawable, an int position code and a name with the event its
        // tap triggers; the rotate icon uses a zoom event.
        IconSticker deleteAction = new IconSticker(ContextCompat.getDrawable(this,
                R.drawable.sticker_ic_close_white_18dp), 0, "REMOVE");
        deleteAction.setIconEvent(new DeleteIconEvent());
        IconSticker resizeAction = new IconSticker(ContextCompat.getDrawable(this,
                R.drawable.sticker_ic_scale_white_18dp), 3, "ZOOM");
        resizeAction.setIconEvent(new ZoomIconEvent());
        IconSticker flipAction = new IconSticker(ContextCompat.getDrawable(this,
                R.drawable.sticker_ic_flip_white_18dp), 1, "FLIP");
        flipAction.setIconEvent(new FlipIconEvent());
        IconSticker rotateAction = new IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_rotate),
                3, "ROTATE");
        rotateAction.setIconEvent(new ZoomIconEvent());
        IconSticker editAction = new IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_edit),
                1, "EDIT");
        editAction.setIconEvent(new EditIconEvent());
        IconSticker alignAction = new IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_center),
                2, "ALIGN_HORIZONTALLY");
        alignAction.setIconEvent(new AlignIconEvent());
        puzzleView.setIcons(Arrays.asList(deleteAction, resizeAction, flipAction, editAction, rotateAction, alignAction));
        puzzleView.setStickersEnabled(true);
        puzzleView.setStickerListener(this.stickerEventListener);

        // Thirteen sticker pages, each a 4-column grid whose ToolPanel is kept in a field so
        // updateTabsEnabled can reach it. Pages are created as the pager needs them.
        stickerViewPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public int getCount() {
                return 13;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View root = LayoutInflater.from(getBaseContext()).inflate(R.layout.sticker_items, null, false);
                RecyclerView rv = (RecyclerView) root.findViewById(R.id.rv);
                rv.setHasFixedSize(true);
                rv.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
                switch (position) {
                    case 0: {
                        stickerPageAdapter0 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory0(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter0);
                    }
                    break;
                    case 1: {
                        stickerPageAdapter1 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory1(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter1);
                    }
                    break;
                    case 2: {
                        stickerPageAdapter2 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory2(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter2);
                    }
                    break;
                    case 3: {
                        stickerPageAdapter3 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory3(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter3);
                    }
                    break;
                    case 4: {
                        stickerPageAdapter4 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory4(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter4);
                    }
                    break;
                    case 5: {
                        stickerPageAdapter5 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory5(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter5);
                    }
                    break;
                    case 6: {
                        stickerPageAdapter6 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory6(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter6);
                    }
                    break;
                    case 7: {
                        stickerPageAdapter7 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory7(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter7);
                    }
                    break;
                    case 8: {
                        stickerPageAdapter8 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory8(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter8);
                    }
                    break;
                    case 9: {
                        stickerPageAdapter9 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory9(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter9);
                    }
                    break;
                    case 10: {
                        stickerPageAdapter10 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory10(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter10);
                    }
                    break;
                    case 11: {
                        stickerPageAdapter11 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory11(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter11);
                    }
                    break;
                    case 12: {
                        stickerPageAdapter12 = new ToolPanel(getApplicationContext(), StickerCatalog.getCategory12(), screenWidth, PuzzleViewActivity.this);
                        rv.setAdapter(stickerPageAdapter12);
                    }
                    break;
                    default:
                        break;
                }
                container.addView(root);
                return root;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }
        });

        RecyclerTabLayout recyclerTabLayout = (RecyclerTabLayout) findViewById(R.id.recycler_tab_layout);
        recyclerTabLayout.setUpWithAdapter(new StickerTabAdapter(stickerViewPager,
                getApplicationContext()));
        recyclerTabLayout.setPositionThreshold(0.5F);
        recyclerTabLayout.setBackgroundColor(getResources().getColor(R.color.basic_white));

        this.backgroundPanel = (ConstraintLayout) findViewById(R.id.changeBackgroundLayout);
        this.puzzleRootLayout = (ConstraintLayout) findViewById(R.id.puzzle_layout);
        // Panels start transparent, are slid out of sight once layout has measured them, and
        // become opaque a second later, so they are not seen before being moved.
        this.changeLayoutPanel.setAlpha(0f);
        this.stickerPanel.setAlpha(0f);
        this.textPanel.setAlpha(0f);
        this.filterPanel.setAlpha(0f);
        this.backgroundPanel.setAlpha(0f);
        this.pieceControlRecycler.setAlpha(0f);
        puzzleRootLayout.post(this::hideToolPanels);
        (new Handler()).postDelayed(this::showToolPanels, 1000L);
        // The coin total starts at zero for each editor session; KeyboardPopup reports coin
        // changes to updateCoinCount while the screen is resumed.
        CoinPrefs.setCoinCount(this.getApplicationContext(), 0);
        this.screenOrientationListener = new KeyboardPopup(this);
        this.screenOrientationListener.addListener(this::updateCoinCount);
        setLoading(false);
        // The background snapshot starts as white, so a back press from the background tool has a
        // colour to restore.
        this.backgroundState = new ColorPickerAdapter.ColorItem(Color.parseColor("#ffffff"), "", true);
        colorRecycler = (RecyclerView) findViewById(R.id.colorList);
        LinearLayoutManager colorListLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        colorRecycler.setLayoutManager(colorListLayoutManager);
        colorRecycler.setHasFixedSize(true);
        ColorPickerAdapter colorAdapter = new ColorPickerAdapter(getApplicationContext(), this);
        colorRecycler.setAdapter(colorAdapter);

        radianRecycler = (RecyclerView) findViewById(R.id.radianList);
        LinearLayoutManager radianListLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        radianRecycler.setLayoutManager(radianListLayoutManager);
        radianRecycler.setHasFixedSize(true);
        ColorPickerAdapter radianAdapter = new ColorPickerAdapter(getApplicationContext(), this, true);
        radianRecycler.setAdapter(radianAdapter);

        backgroundRecycler = (RecyclerView) findViewById(R.id.backgroundList);
        LinearLayoutManager backgroundListLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        backgroundRecycler.setLayoutManager(backgroundListLayoutManager);
        backgroundRecycler.setHasFixedSize(true);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The puzzle view starts as a square of screen width with a 1:1 ratio, matching the
        // aspectRatio snapshot.
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) puzzleView.getLayoutParams();
        param.width = size.x;
        param.height = size.x;
        puzzleView.setLayoutParams(param);
        aspectRatio = new AspectRatio(1, 1);
        puzzleView.setAspectRatio(new AspectRatio(1, 1));

        currentActivity = this;

        currentMode = EditMode.NONE;
        // The native filter library's image callback points at this instance until onDestroy
        // clears it.
        CGENativeLibrary.setLoadImageCallback(imageLoadCallback, null);
        cachedActivity = this;
        logEvent("collage_started", null);
        observeViewModel();
        // Asks the view model to load unmarked_img.jpg, the same cache name SaveCollageTask
        // writes.
        editorViewModel.loadUnmarkedImage(this, "unmarked_img.jpg");
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        // The library callback is cleared together with the cached instance, since onCreate set
        // both at the same time.
        if (cachedActivity == this) {
            cachedActivity = null;
            CGENativeLibrary.setLoadImageCallback(null, null);
        }
        super.onDestroy();
    }

    /**
     * The popup helper is closed while paused and reopened in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        screenOrientationListener.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        screenOrientationListener.show();
        // Each resume also tops up the rewarded ad cache.
        loadRewardedAd(getString(R.string.admob_rewarded));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void showRadianTab() {
        radianRecycler.setVisibility(View.VISIBLE);
        radianTabText.setBackgroundResource(R.drawable.border_bottom);
        radianTabText.setTextColor(this.getResources().getColor(R.color.lc_red));
        radianRecycler.scrollToPosition(0);
        ((ColorPickerAdapter) radianRecycler.getAdapter()).setSelectedIndex(-1);
        radianRecycler.getAdapter().notifyDataSetChanged();
        colorRecycler.setVisibility(View.GONE);
        colorTabText.setBackgroundResource(0);
        colorTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
        backgroundRecycler.setVisibility(View.GONE);
        blurTabText.setBackgroundResource(0);
        blurTabText.setTextColor(this.getResources().getColor(R.color.text_color_edit));
    }

    /**
     * Resizes the puzzle view to the box from computeImageSize, centres it in the wrapper on all
     * four sides, hangs the wrapper 10 below the ad banner, and then passes the ratio to the view.
     */
    @Override
    public void updateRatio(AspectRatio ratio) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int[] viewSize = computeImageSize(ratio, size);
        puzzleView.setLayoutParams(new ConstraintLayout.LayoutParams(viewSize[0], viewSize[1]));
        ConstraintSet wrapperSet = new ConstraintSet();
        ConstraintSet rootSet = new ConstraintSet();
        wrapperSet.clone(puzzleWrapper);
        rootSet.clone(puzzleRootLayout);
        rootSet.connect(puzzleWrapper.getId(), 3, adsBannerView.getId(), 4, 10);
        wrapperSet.connect(puzzleView.getId(), 3, puzzleWrapper.getId(), 3, 0);
        wrapperSet.connect(puzzleView.getId(), 1, puzzleWrapper.getId(), 1, 0);
        wrapperSet.connect(puzzleView.getId(), 4, puzzleWrapper.getId(), 4, 0);
        wrapperSet.connect(puzzleView.getId(), 2, puzzleWrapper.getId(), 2, 0);
        wrapperSet.applyTo(puzzleWrapper);
        rootSet.applyTo(puzzleRootLayout);
        puzzleView.setAspectRatio(ratio);
    }

    /**
     * Animates translationY from 0 to the view's height, moving it down by its own height; with
     * height 0, as before layout, it does not move.
     */
    public void slideDown(View view) {
        ObjectAnimator.ofFloat(view, "translationY", 0.0F, view.getHeight()).start();
    }

    /**
     * The reverse of slideDown: translationY goes from the view's height back to 0.
     */
    public void slideUp(View view) {
        ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0.0F).start();
    }

    /**
     * Shows a cached rewarded ad, if any, with the reward going to onRewardEarned; nothing happens
     * when none is loaded.
     */
    public void showRewardedAd() {
        if (AdManager.obtainInstance().getRewardedAd() != null) {
            AdManager.obtainInstance().getRewardedAd().show(this, this::onRewardEarned);
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks touches to the whole window while the overlay shows, so each show
     * must be paired with a hide or the screen stays frozen.
     */
    public void setLoading(boolean show) {
        if (show) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Plain colours set mode 0. Items with a drawable set mode 2 and get a blurred copy, with blur
     * argument 5, computed off the main thread. Anything else is a resource id with mode 1. The
     * background snapshot and back press read these codes.
     */
    @Override
    public void onColorSelected(ColorPickerAdapter.ColorItem colorItem) {
        if (colorItem.isColor) {
            puzzleView.setBackgroundColor(colorItem.colorOrResId);
            puzzleView.setBackgroundResourceMode(0);
        } else if (colorItem.drawable != null) {
            puzzleView.setBackgroundResourceMode(2);
            new AsyncTask<Void, Bitmap, Bitmap>() {
                @Override
                protected void onPreExecute() {
                    setLoading(true);
                }

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return BitmapScaler.getBlurImageFromBitmap(((BitmapDrawable) colorItem.drawable).getBitmap(), 5.0F);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    setLoading(false);
                    BitmapDrawable dr = new BitmapDrawable(getResources(), bitmap);
                    puzzleView.setBackground(dr);
                }
            }.execute();
        } else {
            puzzleView.setBackgroundResource(colorItem.colorOrResId);
            puzzleView.setBackgroundResourceMode(1);
        }
    }

    /**
     * With no rewarded ad loaded, the app-wall dialog stands in and its close counts as a reward.
     * Otherwise the ad shows, an interstitial is prepared once it is dismissed or fails to show,
     * and the reward goes to onRewardedVideoEarned.
     */
    @Override
    public void onRewardedAdStart() {
        super.onRewardedAdStart();
        Log.d("LogApp", "showRewardedVideo");
        RewardedAd rewardedAd = AdManager.obtainInstance().getRewardedAd();
        if (rewardedAd == null) {
            OurAppDialog dialog = OurAppDialog.FACTORY.show(getSupportFragmentManager());
            logEvent("app_wall_show", null);
            dialog.setOnCloseListener(this::onAppWallClosed);
            return;
        }
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Log.d("LogApp", "Ad was dismissed.");
                prepareInterstitial(PuzzleViewActivity.this);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                Log.d("LogApp", "Ad failed to show.");
                prepareInterstitial(PuzzleViewActivity.this);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Log.d("LogApp", "Ad showed fullscreen content.");
            }
        });
        rewardedAd.show(this, this::onRewardedVideoEarned);
    }

    /**
     * Holds the activity weakly so a running save does not keep it alive; each step reads the
     * activity through activityRef.get().
     */
    static class SaveCollageTask extends AsyncTask<Bitmap, String, String> {
        private final WeakReference<PuzzleViewActivity> activityRef;

        SaveCollageTask(PuzzleViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private void launchSaveAndShare(String savedPath) {
            Intent intent = new Intent(activityRef.get(), SaveAndShareActivity.class);
            intent.putExtra("path", savedPath);
            intent.putExtra("hasWatermark", !activityRef.get().hasPremium);
            activityRef.get().startActivity(intent);
            activityRef.get().finish();
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            Bitmap canvasBitmap = bitmaps[0];
            Bitmap puzzleBitmap = bitmaps[1];
            // The result has the capture's size, and the grid rendering is stretched over the same
            // rectangle, so both layers line up whatever the grid's own size.
            Bitmap finalResult = Bitmap.createBitmap(canvasBitmap.getWidth(),
                    canvasBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalResult);
            canvas.drawBitmap(canvasBitmap, null,
                    new RectF(0, 0,
                            canvasBitmap.getWidth(),
                            canvasBitmap.getHeight()),
                    null);
            canvas.drawBitmap(puzzleBitmap, null,
                    new RectF(0, 0,
                            canvasBitmap.getWidth(),
                            canvasBitmap.getHeight()),
                    null);

            // Both inputs are recycled once merged, so callers must not use them afterwards.
            canvasBitmap.recycle();
            puzzleBitmap.recycle();

            Bitmap watermarkedBitmap;
            if (activityRef.get().hasPremium) {
                watermarkedBitmap = finalResult;
            } else {
                // Non-premium saves also keep an unwatermarked copy in the cache, written as PNG
                // under the name unmarked_img.jpg and replacing any earlier one, before the
                // watermark is added. A write error is printed and the save carries on.
                try {
                    File destFile = new File(activityRef.get().getCacheDir(), "unmarked_img.jpg");
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    OutputStream output = new FileOutputStream(new File(activityRef.get().getCacheDir(), "unmarked_img.jpg"));
                    finalResult.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                watermarkedBitmap = activityRef.get().addWatermark(finalResult);
            }
            activityRef.get().editorViewModel.setPhoto(watermarkedBitmap);
            // A null file from ImageUtil ends the task with a null path.
            File savedPath = ImageUtil.saveBitmapToFile(watermarkedBitmap, activityRef.get());
            if (savedPath == null) {
                return null;
            }
            try {
                // Registers the saved file with the media scanner so galleries can list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                        new String[]{savedPath.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                return null;
            } finally {
                // finalResult is recycled only when the watermark produced a separate bitmap;
                // otherwise it is the bitmap the view model was given.
                if (finalResult != watermarkedBitmap) {
                    finalResult.recycle();
                }
            }
            return savedPath.getAbsolutePath();
        }

        /**
         * Runs on the main thread: optional photo send, save counter, overlay off, then premium
         * users go straight to sharing and others get the saved dialog unless the activity is
         * finishing.
         */
        @Override
        protected void onPostExecute(String result) {
            if (activityRef.get().editorViewModel.isSendPhotoEnabled()) {
                activityRef.get().saveCollageImage();
            }
            activityRef.get().incrementSaveCount(activityRef.get().prefs);
            activityRef.get().setLoading(false);
            activityRef.get().logEvent("collage_save", null);
            if (activityRef.get().hasPremium) {
                launchSaveAndShare(result);
            } else if (!activityRef.get().isFinishing()) {
                activityRef.get().showSavedDialog(result);
            }
        }

        @Override
        protected void onPreExecute() {
            activityRef.get().setLoading(true);
        }
    }

    /**
     * Inner class that writes the activity's filter fields. Its previews come from a 150 x 150
     * centre-cropped thumbnail of the first piece, split by BitmapScaler.
     */
    class LoadFilterThumbsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Fresh lists on each run, so the adapter gets new data each time the filter tool
            // opens.
            filterItems = new LinkedList<>(Arrays.asList(BitmapScaler.DEFAULT_FILTERS));
            filterBitmaps = new ArrayList<>();

            List<PuzzlePiece> pieces = puzzleView.getPuzzlePieces();
            if (pieces.size() > 0) {
                Bitmap thumbImage = ThumbnailUtils.extractThumbnail(
                        ((BitmapDrawable) pieces.get(0).getDrawable()).getBitmap(), 150, 150);
                filterBitmaps.addAll(BitmapScaler.splitBitmap(thumbImage));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Premium state reaches this adapter later, through updateFilterAdapter's setPremium.
            FilterAdapter filterAdapter = new FilterAdapter(filterBitmaps,
                    PuzzleViewActivity.this,
                    getApplicationContext(),
                    filterItems, false);
            filterRecycler.setAdapter(filterAdapter);
            slideDown(toolsRecycler);
            slideUp(filterPanel);
            setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Decodes the file, reads its EXIF orientation and rotates the bitmap to match, before the
     * result replaces the selected piece's photo; any failure yields null.
     */
    static class LoadPhotoTask extends AsyncTask<String, Bitmap, Bitmap> {
        private final WeakReference<PuzzleViewActivity> activityRef;

        LoadPhotoTask(PuzzleViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... filePaths) {
            try {
                Uri uri = Uri.fromFile(new File(filePaths[0]));
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activityRef.get().getContentResolver(), uri);
                int orientation;
                // A second stream is opened just for EXIF and closed by try-with-resources.
                try (InputStream input = activityRef.get().getContentResolver().openInputStream(uri)) {
                    orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }
                return DensityUtil.rotateBitmap(bitmap, orientation);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            activityRef.get().setLoading(false);
            activityRef.get().puzzleView.setPhotoBitmap(bitmap, "");
        }

        @Override
        protected void onPreExecute() {
            activityRef.get().setLoading(true);
        }
    }

    /**
     * Filters originalPieceDrawables rather than what is on screen, so each pick starts from the
     * unfiltered photos; result i goes back to piece i. Each drawable must be a BitmapDrawable.
     */
    class ApplyFilterTask extends AsyncTask<String, List<Bitmap>, List<Bitmap>> {
        @Override
        protected List<Bitmap> doInBackground(String... filterTypes) {
            List<Bitmap> bitmaps = new ArrayList<>();
            for (Drawable drawable : originalPieceDrawables) {
                bitmaps.add(BitmapScaler.applyFilter(((BitmapDrawable) drawable).getBitmap(), filterTypes[0]));
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            for (int i = 0; i < bitmaps.size(); i++) {
                // Anti-aliasing and bitmap filtering smooth the scaled drawing inside the cell.
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmaps.get(i));
                drawable.setAntiAlias(true);
                drawable.setFilterBitmap(true);
                puzzleView.getPuzzlePieces().get(i).setDrawable(drawable);
            }
            puzzleView.invalidate();
            setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Builds filter previews from a 150 x 150 thumbnail of the selected piece, then opens
     * FilterDialogFragment on the full bitmap. With no piece selected, the list is null and the
     * dialog's exception is printed.
     */
    class PieceFilterTask extends AsyncTask<Void, List<Bitmap>, List<Bitmap>> {
        @Override
        protected List<Bitmap> doInBackground(Void... params) {
            try {
                return BitmapScaler.splitBitmap(ThumbnailUtils.extractThumbnail(
                        ((BitmapDrawable) puzzleView.getHandlingPiece().getDrawable()).getBitmap(), 150, 150));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            setLoading(false);
            try {
                FilterDialogFragment.newInstance(PuzzleViewActivity.this,
                        PuzzleViewActivity.this,
                        ((BitmapDrawable) puzzleView.getHandlingPiece().getDrawable()).getBitmap(),
                        bitmaps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }
}
