/*
 * Full-screen dialog that previews a bitmap above a horizontal strip of color swatches, with an ad
 * area. newInstance stores the bitmap and ad flag and shows the dialog. onCreate sets the theme
 * and gets the activity's ImageEditViewModel, and onCreateView builds the preview and picks the ad
 * container by banner variant. onViewCreated then fills that container. Picking a swatch calls
 * onColorSelected, which shows a grayscale copy of the source.
 */
package cyretor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.AdManager;
import ui.color.ColorSelectListener;
import ui.color.ColorSwatchAdapter;
import app.imageeditor.ImageEditViewModel;

import com.caltefen.fitpix.R;
import com.google.android.ads.nativetemplates.TemplateView;

import floatingwidget.BaseDialogFragment;

public class CyreTorDialog extends BaseDialogFragment implements ColorSelectListener {
    /**
     * Read by onCreateView for the first preview, and by onColorSelected as input it never
     * modifies.
     */
    private Bitmap sourceBitmap;
    private ImageView previewView;
    private RecyclerView colorList;
    private ImageEditViewModel viewModel;

    /**
     * Either the banner container or the media container, depending on the banner variant read in
     * onCreateView.
     */
    private ViewGroup adsBannerView;
    private TemplateView nativeTemplateMedia;
    private TemplateView nativeTemplate;

    /**
     * True hides the ad container; false, the default, loads an ad into it.
     */
    private boolean mediaAdsEnabled = false;

    /**
     * The bitmap and ad flag are set before show is called with the activity's fragment manager and
     * the tag "CyreTorDialog".
     */
    public static CyreTorDialog newInstance(AppCompatActivity activity, Bitmap bitmap,
                                                boolean mediaAdsEnabled) {
        CyreTorDialog dlg = new CyreTorDialog();
        dlg.setSourceBitmap(bitmap);
        dlg.setMediaAdsEnabled(mediaAdsEnabled);
        dlg.show(activity.getSupportFragmentManager(), "CyreTorDialog");
        return dlg;
    }

    private void updateAdsBanner(Boolean enabled) {
        if (adsBannerView != null) {
            // When enabled, the container is hidden and no ad is requested. When AdManager has no
            // instance, the container's visibility stays as the layout set it.
            if (enabled) {
                adsBannerView.setVisibility(View.GONE);
            } else {
                if (AdManager.getInstance() != null) {
                    // "0" selects the banner ad, anything else the native template
                    if (viewModel.getBannerVariant(requireContext()).equals("0")) {
                        loadBannerAd(getBannerAdSize(requireActivity()), adsBannerView, buildAdRequest(),
                                bannerAdView, viewModel.getAdBannerId(getContext()));
                    } else {
                        loadNativeAd(requireActivity(), createNativeAdLoader(requireContext(), nativeTemplateMedia, nativeTemplate));
                    }
                    adsBannerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        updateAdsBanner(mediaAdsEnabled);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dlg = requireDialog();

        // getWindow() is used without a null check, so the dialog from requireDialog must have a window here.
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        params.windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is STYLE_NORMAL, and the theme makes the dialog fill the screen without an
        // action bar. It has to be set here, before the dialog is created.
        setStyle(0, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        // Scoped to the activity, so the dialog shares the editor's view model instead of getting
        // its own.
        viewModel = new ViewModelProvider(requireActivity()).get(ImageEditViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.color_splash, container, false);
        previewView = (ImageView) view.findViewById(R.id.preview);
        colorList = (RecyclerView) view.findViewById(R.id.rvColorBush);
        // Same variant check as in updateAdsBanner, so the chosen container matches the ad loaded
        // later: adsBanner for "0", adsBannerMedia otherwise.
        if (viewModel.getBannerVariant(requireContext()).equals("0")) {
            adsBannerView = view.findViewById(R.id.adsBanner);
        } else {
            adsBannerView = view.findViewById(R.id.adsBannerMedia);
        }
        nativeTemplateMedia = view.findViewById(R.id.nativeTemplateMedia);
        nativeTemplate = view.findViewById(R.id.nativeTemplate);

        previewView.setImageBitmap(sourceBitmap);

        LinearLayoutManager hlm = new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false);
        colorList.setLayoutManager(hlm);
        colorList.setHasFixedSize(true);

        // The dialog itself is the listener, so taps on a swatch arrive in onColorSelected.
        ColorSwatchAdapter adapter = new ColorSwatchAdapter(getContext(), this);

        colorList.setAdapter(adapter);

        return view;
    }

    /**
     * Must be called before onCreateView, which reads the bitmap for the first preview.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    /**
     * Must be set before onViewCreated, which passes it to updateAdsBanner.
     */
    public void setMediaAdsEnabled(boolean enabled) {
        mediaAdsEnabled = enabled;
    }

    @Override
    public void onColorSelected(String fillColorStr) {
        // After the system recreates the dialog the bitmap is no longer set.
        if (sourceBitmap == null) {
            return;
        }
        // A new ARGB_8888 bitmap of the same size is drawn for each pick, leaving sourceBitmap
        // unchanged.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        Bitmap dstBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), config);
        Canvas canvas = new Canvas(dstBitmap);
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every pixel to a gray weighted from its red, green and blue while
        // keeping alpha.
        colorMatrix.setSaturation(0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        previewView.setImageBitmap(dstBitmap);
    }

    @Override
    public void onStart() {
        super.onStart();
        // requireDialog throws IllegalStateException if the fragment has no dialog, so start fails
        // early when the fragment is not shown as a dialog.
        requireDialog();
    }
}
