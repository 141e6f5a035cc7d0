/*
 * Shows a full-screen dialog that frames a photo inside a resizable box, with tabs for aspect
 * ratio, background (blurred copy, resource or color) and border padding with a frame color.
 * newInstance hands over the bitmaps and callback through setters, then shows the dialog. Ratio
 * choices resize the wrapInstagram frame through computeSize and re-centre it in ratioLayout with
 * a ConstraintSet. Saving captures the frame's drawing cache, scales it on a background thread,
 * delivers it to the callback and dismisses. The ad container is picked from the view model's
 * banner variant and is either filled or hidden depending on the square flag.
 */
package instagram;

import floatingwidget.BaseDialogFragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.imageeditor.ImageEditViewModel;

import com.caltefen.fitpix.R;
import com.google.android.ads.nativetemplates.TemplateView;

import app.ads2.AdManager;
import app.aspect.AspectRatio;
import app.support.DensityUtil;
import ui.color.ColorSelectListener;
import ui.color.ColorSwatchAdapter;
import ui.crop.CropRatioAdapter;
import ui.filter.BitmapScaler;

public class InstaDialogFragment extends BaseDialogFragment implements CropRatioAdapter.RatioListener, BackgroundAdapter.OnBackgroundSelectedListener, ColorSelectListener {
    private ImageView instagramPhoto, blurView;
    private RecyclerView fixedRatioList, backgroundList;
    private TextView ratioTab, backgroundTab, borderTab;
    private FrameLayout wrapInstagram;
    private AspectRatio aspectRatio;
    private ResultCallback resultCallback;
    /**
     * photoBitmap is shown framed in instagramPhoto, and blurBitmap fills blurView, which appears
     * when "Blur" is chosen.
     */
    private Bitmap photoBitmap;
    private Bitmap blurBitmap;
    private ConstraintLayout ratioLayout;
    private LinearLayout paddingLayout;
    private RelativeLayout loadingView;
    private ImageEditViewModel viewModel;
    /**
     * The two native template views are filled by the native-ad path in updateBanner when the
     * banner variant is not "0".
     */
    private TemplateView nativeTemplateMedia, nativeTemplate;

    /**
     * Read in onViewCreated to choose between hiding the ad container and requesting an ad.
     */
    private boolean square = false;

    /**
     * The bitmaps, callback and square flag live only in fields, not in an arguments Bundle, so a
     * dialog that the FragmentManager recreates (after a rotation) closes itself in onCreate.
     */
    public static InstaDialogFragment newInstance(AppCompatActivity fragmentManager, ResultCallback callback,
                                                  Bitmap bitmap, Bitmap blurBitmap, boolean square) {

        InstaDialogFragment dialogFragment = new InstaDialogFragment();
        dialogFragment.setBitmap(bitmap);
        dialogFragment.setBlurBitmap(blurBitmap);
        dialogFragment.setResultCallback(callback);
        dialogFragment.show(fragmentManager.getSupportFragmentManager(), "InstaDialog");
        // show only commits the fragment transaction asynchronously, so the flag set afterwards is
        // in place before onViewCreated reads it.
        dialogFragment.setSquare(square);


        return dialogFragment;

    }

    /**
     * When square is true, the container is hidden and no ad is requested. Otherwise an ad loads
     * only if AdManager returns an instance, and only that branch makes the container visible.
     * With variant "0" a banner is loaded into adContainer; any other variant fills the native
     * templates.
     */
    private void updateBanner(Boolean square) {

        if (adContainer != null) {
            if (square) {
                adContainer.setVisibility(View.GONE);

            } else if (AdManager.obtainInstance() != null) {
                // Must agree with the same check in onCreateView, which decides which view adContainer refers
                // to.
                if (viewModel.getBannerVariant(requireContext()).equals("0")){
                    loadBannerAd(getBannerAdSize(requireActivity()), adContainer, buildAdRequest(), bannerAdView, viewModel.getAdBannerId(requireContext()));
                } else {
                    loadNativeAd(requireActivity(), createNativeAdLoader(requireContext(), nativeTemplateMedia, nativeTemplate));
                }

                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Applies the dialog's enter and exit animation style to its window, which exists by this
        // point in the lifecycle.
        requireDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has assigned adContainer and the template views that
        // updateBanner uses.
        updateBanner(square);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        // Scoped to the activity, so the same view model instance is shared with the activity's
        // other fragments.
        viewModel = new ViewModelProvider(requireActivity()).get(ImageEditViewModel.class);
        if (resultCallback == null) dismiss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.insta_layout, container, false);

        CropRatioAdapter cropRatioAdapter = new CropRatioAdapter(true);
        // Ratio taps arrive in updateRatio on this dialog.
        cropRatioAdapter.setRatioListener(this);

        // viewModel is assigned in onCreate and is read here.
        if (viewModel.getBannerVariant(requireContext()).equals("0")){
            // adContainer points at a different layout view per variant, and updateBanner later
            // loads the matching ad kind into it.
            adContainer = view.findViewById(R.id.adsBanner);
        } else {
            adContainer = view.findViewById(R.id.adsBannerMedia);
        }

        nativeTemplateMedia = (TemplateView) view.findViewById(R.id.nativeTemplateMedia);
        nativeTemplate = (TemplateView) view.findViewById(R.id.nativeTemplate);

        loadingView = (RelativeLayout) view.findViewById(R.id.loadingView);
        // The loading overlay stays hidden until setLoading(true) runs during a save.
        loadingView.setVisibility(View.GONE);
        fixedRatioList = (RecyclerView) view.findViewById(R.id.fixed_ratio_list);
        fixedRatioList.setLayoutManager(new LinearLayoutManager(P(), RecyclerView.HORIZONTAL, false));
        fixedRatioList.setAdapter(cropRatioAdapter);
        // The starting ratio is 1:1, matching the square frame sized below from the display width.
        aspectRatio = new AspectRatio(1, 1);

        backgroundList = view.findViewById(R.id.rv_background);
        backgroundList.setLayoutManager(new LinearLayoutManager(P(), RecyclerView.HORIZONTAL, false));
        // The adapter calls onBackgroundSelected on this dialog whenever a swatch is tapped.
        backgroundList.setAdapter(new BackgroundAdapter(P(), this));
        // Only the ratio list is visible at first; each tab shows its own panel and hides the
        // other two.
        backgroundList.setVisibility(View.GONE);
        ratioTab = (TextView) view.findViewById(R.id.ratio);
        ratioTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab listener highlights its own tab with red text and a bottom border, and
                // resets the other two to the edit text color with no background. paddingLayout
                // and borderTab are assigned further down, but before any click can run.
                fixedRatioList.setVisibility(View.VISIBLE);
                backgroundList.setVisibility(View.GONE);
                paddingLayout.setVisibility(View.GONE);
                ratioTab.setTextColor(p0().getColor(R.color.lc_red));
                ratioTab.setBackground(p0().getDrawable(R.drawable.border_bottom));
                backgroundTab.setTextColor(p0().getColor(R.color.text_color_edit));
                borderTab.setTextColor(p0().getColor(R.color.text_color_edit));
                backgroundTab.setBackgroundResource(0);
                borderTab.setBackgroundResource(0);

            }
        });
        backgroundTab = view.findViewById(R.id.background);
        backgroundTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fixedRatioList.setVisibility(View.GONE);
                backgroundList.setVisibility(View.VISIBLE);
                paddingLayout.setVisibility(View.GONE);
                backgroundTab.setTextColor(p0().getColor(R.color.lc_red));
                backgroundTab.setBackground(p0().getDrawable(R.drawable.border_bottom));
                ratioTab.setTextColor(p0().getColor(R.color.text_color_edit));
                borderTab.setTextColor(p0().getColor(R.color.text_color_edit));
                ratioTab.setBackgroundResource(0);
                borderTab.setBackgroundResource(0);
            }
        });
        paddingLayout = view.findViewById(R.id.instagramPadding);
        paddingLayout.setVisibility(View.GONE);
        borderTab = view.findViewById(R.id.border);
        borderTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paddingLayout.setVisibility(View.VISIBLE);
                fixedRatioList.setVisibility(View.GONE);
                backgroundList.setVisibility(View.GONE);
                borderTab.setTextColor(p0().getColor(R.color.lc_red));
                borderTab.setBackground(p0().getDrawable(R.drawable.border_bottom));
                backgroundTab.setTextColor(p0().getColor(R.color.text_color_edit));
                ratioTab.setTextColor(p0().getColor(R.color.text_color_edit));
                backgroundTab.setBackgroundResource(0);
                ratioTab.setBackgroundResource(0);
            }
        });


        //Color
        RecyclerView colorsRecyclerView = view.findViewById(R.id.rv_colors);
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(P(), RecyclerView.HORIZONTAL, false);
        colorsRecyclerView.setLayoutManager(layoutManager);
        colorsRecyclerView.setHasFixedSize(true);
        // Swatch taps reach onColorSelected, which colors the photo view's own background as a
        // thin frame.
        colorsRecyclerView.setAdapter(new ColorSwatchAdapter(P(), this, true));

        //Padding
        SeekBar paddingBar = view.findViewById(R.id.paddingInsta);
        paddingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The progress value goes through DensityUtil.dpToPx and becomes an equal margin
                // on all four sides, shrinking the photo inside wrapInstagram so more background
                // shows. instagramPhoto is assigned below but before any progress change can
                // arrive.
                int padding = DensityUtil.dpToPx(P(), i);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                        instagramPhoto.getLayoutParams();
                lp.setMargins(padding, padding, padding, padding);
                instagramPhoto.setLayoutParams(lp);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        instagramPhoto = (ImageView) view.findViewById(R.id.instagramPhoto);
        instagramPhoto.setImageBitmap(photoBitmap);
        // Lets the image view resize its bounds to keep the bitmap's aspect ratio.
        instagramPhoto.setAdjustViewBounds(true);

        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        ratioLayout = (ConstraintLayout) view.findViewById(R.id.ratioLayout);
        blurView = view.findViewById(R.id.blurView);
        blurView.setImageBitmap(blurBitmap);
        wrapInstagram = (FrameLayout) view.findViewById(R.id.wrapInstagram);
        // The frame starts as a square whose side is the display width, matching the initial 1:1
        // ratio.
        ConstraintLayout.LayoutParams bParams =
                new ConstraintLayout.LayoutParams(displaySize.x, displaySize.x);
        wrapInstagram.setLayoutParams(bParams);
        // sides: 3 = top, 1 = left, 4 = bottom, 2 = right
        ConstraintSet set = new ConstraintSet();
        set.clone(ratioLayout);
        set.connect(wrapInstagram.getId(), 3, ratioLayout.getId(), 3, 0);
        set.connect(wrapInstagram.getId(), 1, ratioLayout.getId(), 1, 0);
        set.connect(wrapInstagram.getId(), 4, ratioLayout.getId(), 4, 0);
        set.connect(wrapInstagram.getId(), 2, ratioLayout.getId(), 2, 0);

        set.applyTo(ratioLayout);

        // Closes without calling the callback, so no result is delivered.
        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();
            }
        });

        view.findViewById(R.id.imgSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning the cache off and on discards any earlier cached bitmap, so
                // getDrawingCache captures the frame as currently shown, with background, blur and
                // padding.
                wrapInstagram.setDrawingCacheEnabled(false);
                wrapInstagram.setDrawingCacheEnabled(true);
                new SaveImageTask().execute(wrapInstagram.getDrawingCache(false));
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (blurBitmap != null) {
            blurBitmap = null;
            photoBitmap = null;
        }
    }

    /** Fragment.getResources and getContext, under the names this class calls them by. */
    private android.content.res.Resources p0() {
        return getResources();
    }

    private android.content.Context P() {
        return getContext();
    }

    /**
     * Must run before onCreateView copies photoBitmap into the image view; newInstance sets it
     * before show.
     */
    public void setBitmap(Bitmap bitmap) {
        photoBitmap = bitmap;
    }

    @Override
    public void updateRatio(AspectRatio aspectRatio) {


        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);


        // adjust photo boundaries for vertical or horizontal images
        this.aspectRatio = aspectRatio;
        int[] sizes = computeSize(aspectRatio, displaySize);
        int displayWidth = 0;
        int displayHeight = 0;
        displayWidth = sizes[0];
        displayHeight = sizes[1];
        ConstraintLayout.LayoutParams params =
                new ConstraintLayout.LayoutParams(displayWidth, displayHeight);
        wrapInstagram.setLayoutParams(params);
        // sides: 3 = top, 1 = left, 4 = bottom, 2 = right
        ConstraintSet set = new ConstraintSet();
        set.clone(ratioLayout);
        set.connect(wrapInstagram.getId(), 3, ratioLayout.getId(), 3, 0);
        set.connect(wrapInstagram.getId(), 1, ratioLayout.getId(), 1, 0);
        set.connect(wrapInstagram.getId(), 4, ratioLayout.getId(), 4, 0);
        set.connect(wrapInstagram.getId(), 2, ratioLayout.getId(), 2, 0);

        set.applyTo(ratioLayout);
    }

    /**
     * Fits the ratio inside the display width and ratioLayout's current height, taking getRatio as
     * width over height, as these formulas do. getHeight is 0 until ratioLayout has been laid out.
     */
    private int[] computeSize(AspectRatio
                                      aspectRatio,
                              Point displaySize) {
        int vWidth = 0;
        int vHeight = 0;
        int vMaxWidth = 0;
        int vMaxHeight = 0;
        vMaxWidth = displaySize.x;
        int personHeight = ratioLayout.getHeight();
        vMaxHeight = personHeight;
        // compute view sizes
        float displayRatio = aspectRatio.getWidth();
        float vMaxRatio = aspectRatio.getHeight();
        // Wider-than-tall ratios start from the full height and fall back to the full width.
        // Example: with width 1080, height 1200 and 16:9, w = 1.78 × 1200 = 2133, which is not
        // under 1080. The result is then 1080 by 1080 / 1.78 = 607 after truncation.
        if (displayRatio > vMaxRatio) {
            int w = (int) (aspectRatio.getRatio() * personHeight);
            if (w < vMaxWidth) {
                vWidth = w;
                vHeight = personHeight;
            } else {
                vWidth = vMaxWidth;
                int h = (int) (vWidth / aspectRatio.getRatio());
                vHeight = h;
            }
        } else {
            // Square and tall ratios start from the full width. For 4:5, h = 1080 / 0.8 = 1350
            // exceeds 1200, so the frame becomes 1200 × 0.8 = 960 wide by 1200 high. For 1:1, h =
            // 1080 fits and the frame is 1080 square.
            int h = (int) (vMaxWidth / aspectRatio.getRatio());
            if (h > vMaxHeight) {
                int w = (int) (vMaxHeight * aspectRatio.getRatio());
                vWidth = w;
                vHeight = personHeight;
            } else {
                vHeight = h;
                vWidth = vMaxWidth;
            }
        }
        int[] ret = new int[2];
        ret[0] = vWidth;
        ret[1] = vHeight;
        return ret;
    }

    /**
     * Receives the scaled capture of the framed image on the main thread, from onPostExecute.
     */
    public interface ResultCallback {
        void onResult(Bitmap bitmap);
    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        this.blurBitmap = blurBitmap;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * onPreExecute blocks touches and shows the overlay, and doInBackground scales the captured
     * frame off the main thread. onPostExecute then restores touches, hands the result to the
     * callback, frees the drawing cache and closes the dialog.
     */
    class SaveImageTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... rBitmap) {
            Bitmap bitmap = BitmapScaler.scale(rBitmap[0]);
            rBitmap[0].recycle();
            rBitmap[0] = null;
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            setLoading(false);
            // resultCallback is only set through setResultCallback, which newInstance always
            // calls; a recreated dialog without it has closed in onCreate.
            resultCallback.onResult(bitmap);
            wrapInstagram.destroyDrawingCache();
            dismiss();
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    @Override
    public void onColorSelected(String color) {
        // Color.parseColor throws IllegalArgumentException on an unrecognised color string.
        instagramPhoto.setBackgroundColor(Color.parseColor(color));
        // Any color other than fully transparent adds 3 dp of padding, so the background shows as
        // a frame around the bitmap; transparent removes the padding and with it the visible
        // frame. This padding is separate from the seek bar's margins.
        if (!color.equals("#00000000")) {
            int padding = DensityUtil.dpToPx(P(), 3);
            instagramPhoto.setPadding(padding, padding, padding, padding);
        } else {
            instagramPhoto.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Blocks touches on the dialog window while saving and restores them afterwards. Any
     * exception is ignored, so the save continues even if the window or loadingView is unavailable.
     */
    public void setLoading(boolean status) {
        try {
            if (status) {
                requireDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                requireDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackgroundSelected(BackgroundAdapter.BackgroundItem backgroundItem) {

        // Palette colors paint wrapInstagram directly and hide the blur image. "Blur", recognised
        // by its label, only makes blurView visible and leaves the frame's background as it was.
        // Other items set their resource as the frame background.
        if (backgroundItem.isColor) {
            wrapInstagram.setBackgroundColor(backgroundItem.value);
            blurView.setVisibility(View.GONE);
        } else if (backgroundItem.label.equals("Blur")) {
            blurView.setVisibility(View.VISIBLE);
        } else {
            wrapInstagram.setBackgroundResource(backgroundItem.value);
            blurView.setVisibility(View.GONE);
        }
        wrapInstagram.invalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // requireDialog throws IllegalStateException if the fragment has no dialog; its return
        // value is not used.
        requireDialog();
    }
}
