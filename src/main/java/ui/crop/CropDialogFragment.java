/*
 * Shows a full-screen crop editor for a bitmap that is passed in before show(), with a horizontal
 * ratio list, rotate and flip buttons, and an ad area. onCreate fetches the activity-scoped
 * ImageEditViewModel. onCreateView builds the list and controls and picks the ad container by
 * banner variant. onViewCreated then loads ads and puts the bitmap into the CropImageView, and
 * this relies on that lifecycle order. Save runs CropTask, which blocks touches, crops off the
 * main thread, hands the result to the callback and dismisses. Close dismisses without a result.
 */
package ui.crop;

import floatingwidget.BaseDialogFragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.AdManager;
import app.imageeditor.ImageEditViewModel;

import com.caltefen.fitpix.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.isseiaoki.simplecropview.CropImageView;

import app.aspect.AspectRatio;

/**
 * Full-screen dialog for cropping sourceBitmap. The ratio list reports back through
 * updateRatio, and the crop goes out through CropCallback.
 */
public class CropDialogFragment extends BaseDialogFragment implements CropRatioAdapter.RatioListener {
    /**
     * Receives the cropped bitmap and must be non-null when a crop finishes, because onPostExecute
     * calls it directly; newInstance sets it before showing.
     */
    private CropCallback callback;
    private CropImageView cropView;
    private TemplateView nativeAd;
    private TemplateView nativeAdMedia;
    private ImageEditViewModel adViewModel;
    private RelativeLayout loadingView;
    private Bitmap sourceBitmap;
    /**
     * When true, updateAds hides the ad container and loads nothing.
     */
    private boolean useMediaAd = false;

    /**
     * The setters run before show(), so the fields are in place by the time the lifecycle builds
     * the view; the returned fragment is already committed under the tag "CropDialogFragment".
     */
    public static CropDialogFragment newInstance(AppCompatActivity activity, CropCallback callback, Bitmap sourceBitmap, boolean useMedia){
        CropDialogFragment cropFragment = new CropDialogFragment();
        cropFragment.setSourceBitmap(sourceBitmap);
        cropFragment.setUseMediaAd(useMedia);
        cropFragment.setCallback(callback);
        cropFragment.show(activity.getSupportFragmentManager(), "CropDialogFragment");
        return cropFragment;
    }

    /**
     * Needs adContainer from onCreateView and adViewModel from onCreate. With no AdManager
     * instance, no ad loads and the container keeps whatever visibility it had.
     */
    private void updateAds(Boolean useMedia) {
        if (adContainer != null) {
            if (useMedia) {
                adContainer.setVisibility(View.GONE);
            }else {
                if (AdManager.obtainInstance() != null){
                    // variant "0" shows a banner, any other a native template
                    if (adViewModel.getBannerVariant(requireContext()).equals("0")){
                        loadBannerAd(this.getBannerAdSize(requireActivity()), adContainer, buildAdRequest(), bannerAdView, adViewModel.getAdBannerId(requireContext()));
                    }else{
                        loadNativeAd(requireActivity(), createNativeAdLoader(requireContext(), nativeAdMedia, nativeAd));
                    }
                    adContainer.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        // Runs after onCreateView has chosen adContainer using the same banner variant that
        // updateAds checks.
        updateAds(useMediaAd);
        // Looks up the same view that onCreateView already assigned; the bitmap is set here, once
        // the view exists.
        cropView = (CropImageView) paramView.findViewById(R.id.crop_view);
        cropView.setImageBitmap(sourceBitmap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = requireDialog().getWindow();
        // Set once the dialog exists, which requireDialog() enforces; enter and exit animations
        // come from the DialogAnimation style.
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps sourceBitmap and callback across configuration changes, which
        // matters because only newInstance sets them.
        setRetainInstance(true);
        setStyle(0, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        // Scoped to the activity, so this dialog gets the same view model instance as any other
        // holder in that activity.
        adViewModel = new ViewModelProvider(this.requireActivity()).get(ImageEditViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.crop_layout, container, false);
        CropRatioAdapter ratioAdapter = new CropRatioAdapter();
        // Ratio taps come back to this fragment through updateRatio.
        ratioAdapter.setRatioListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fixed_ratio_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(ratioAdapter);
        //ads
        if (adViewModel.getBannerVariant(requireContext()).equals("0")) {
            // Variant "0" uses the banner container, which matches the banner branch in updateAds;
            // every other variant uses the media container.
            adContainer = view.findViewById(R.id.adsBanner);
        }else{
            adContainer = view.findViewById(R.id.adsBannerMedia);
        }
        nativeAdMedia = view.findViewById(R.id.nativeTemplateMedia);
        nativeAd = view.findViewById(R.id.nativeTemplate);

        cropView = (CropImageView) view.findViewById(R.id.crop_view);
        // Free mode at start matches the 10:10 entry handled in updateRatio.
        cropView.setCropMode(CropImageView.CropMode.FREE);
        view.findViewById(R.id.rotate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap turns the image a further 90 degrees, so four taps bring it back to
                // where it started.
                CropDialogFragment.this.cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        view.findViewById(R.id.h_flip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CropDialogFragment.this.cropView.flipHorizontal();
            }
        });
        view.findViewById(R.id.v_flip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CropDialogFragment.this.cropView.flipVertical();
            }
        });

        view.findViewById(R.id.imgSave).setOnClickListener(new OnClickListener() {
            public void onClick(View p1) {
                // A fresh task is made per tap because an AsyncTask instance can run only once.
                new CropTask().execute();
            }
        });

        loadingView = (RelativeLayout) view.findViewById(R.id.loadingView);
        // Stays hidden until CropTask's onPreExecute calls showLoading(true).
        loadingView.setVisibility(View.GONE);

        view.findViewById(R.id.imgClose).setOnClickListener(new OnClickListener() {
            public void onClick(View p1) {
                // Closes without calling the callback, so the caller gets no result.
                dismiss();
            }
        });
        return view;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public void setCallback(CropCallback callback) {
        this.callback = callback;
    }

    public void setUseMediaAd(boolean useMedia) {
        this.useMediaAd = useMedia;
    }

    public void showLoading(boolean show) {
        // Without an activity or dialog window, neither the touch flag nor the loading view changes.
        if (getActivity() !=null && getDialog() != null) {
            if (show) {
                // Touches on the dialog window are blocked while cropping, so another Save tap
                // can't start a second task. The false branch must clear the flag, or the window
                // stays untouchable.
                getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateRatio(AspectRatio aspectRatio) {
        // 10:10 stands for a free crop
        if (aspectRatio.getWidth() == 10 && aspectRatio.getHeight() == 10){
            cropView.setCropMode(CropImageView.CropMode.FREE);
        } else {
            // Any other entry locks the frame to its ratio. For example, 16:9 calls
            // setCustomRatio(16, 9), and a 1:1 entry gives a fixed square, unlike 10:10.
            cropView.setCustomRatio(aspectRatio.getWidth(), aspectRatio.getHeight());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The result is unused; requireDialog() throws IllegalStateException when the fragment has
        // no dialog.
        requireDialog();
    }

    /**
     * Implemented by the caller of newInstance to receive the cropped bitmap.
     */
    public interface CropCallback {
        void onCropped(Bitmap resultBitmap);
    }

    /**
     * An inner class, so it reaches cropView, callback and dismiss through the enclosing fragment.
     */
    class CropTask extends AsyncTask<Void, Bitmap, Bitmap>{

        @Override
        protected Bitmap doInBackground(Void[] p1) {
            // Runs on a background thread, so cropping does not block the UI.
            return CropDialogFragment.this.cropView.getCroppedBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            showLoading(false);
            // Touches are restored and the loading view hidden first, then the callback gets the
            // result, and dismiss() closes the dialog last.
            CropDialogFragment.this.callback.onCropped(resultBitmap);
            dismiss();
        }

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }
    }
}
