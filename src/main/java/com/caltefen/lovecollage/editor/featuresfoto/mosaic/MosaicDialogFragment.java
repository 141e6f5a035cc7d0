/*
 * Full-screen dialog where the user brushes an effect layer (a blur or a mosaic of the original)
 * over the original image and gets back the combined bitmap. onCreateView puts the original into
 * MosaicView and a blurred copy into backgroundView. Picking an adapter item (onMosaicSelected)
 * rebuilds mosaicBitmap from the original with the chosen effect. Save runs MosaicSaveTask, which
 * blocks touches through setLoading, merges the two bitmaps in MosaicView off the main thread,
 * hands the result to resultListener and dismisses. The bitmaps and listener come from setters,
 * not arguments, so they must be set before the view is created, as newInstance does.
 */
package com.caltefen.lovecollage.editor.featuresfoto.mosaic;

import floatingwidget.BaseDialogFragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.imageeditor.ImageEditViewModel;

import app.ads2.AdManager;

import effects.MosaicEffect;

import ui.filter.BitmapScaler;

import com.caltefen.fitpix.R;
import com.google.android.ads.nativetemplates.TemplateView;

public class MosaicDialogFragment extends BaseDialogFragment implements MosaicAdapter.OnMosaicSelectedListener {

    /**
     * Source image. MosaicView draws over it, and each effect is rebuilt from it; this class never
     * replaces it after the setter.
     */
    private Bitmap originalBitmap;
    /**
     * Effect layer shown in backgroundView and merged on save. It is replaced on every item
     * selection and cleared in onDestroy.
     */
    private Bitmap mosaicBitmap;
    /**
     * Must be set before Save is tapped, because onPostExecute calls it directly.
     */
    private MosaicResultListener resultListener;
    private MosaicView mosaicView;
    private ImageView backgroundView;
    private RelativeLayout loadingView;
    private SeekBar mosaicSizeBar; // Brush bitmap size
    private SeekBar eraseSizeBar;
    private RecyclerView mosaicList;
    private ImageEditViewModel viewModel;
    /**
     * Handed to updateAds as its isClose flag in onViewCreated.
     */
    private boolean adsVisible = false;
    private TemplateView nativeTemplateMedia;
    private TemplateView nativeTemplate;

    public interface MosaicResultListener {
        void onMosaicCreated(Bitmap bitmap);
    }

    /**
     * The mosaic bitmap passed here does not last, because onCreateView always replaces it with a blur of
     * the original.
     */
    public static MosaicDialogFragment newInstance(final AppCompatActivity activity, final Bitmap original, final Bitmap mosaic, final MosaicResultListener listener, boolean show) {
        final MosaicDialogFragment dialog = new MosaicDialogFragment();
        dialog.setOriginalBitmap(original);
        dialog.setMosaicBitmap(mosaic);
        dialog.setResultListener(listener);
        // The setters above run before show, so the fields are in place when onCreateView runs.
        // setAdsVisible after show still lands before onViewCreated, because show commits its
        // transaction asynchronously.
        dialog.show(activity.getSupportFragmentManager(), "SplashDialog");

        dialog.setAdsVisible(show);
        return dialog;
    }


    /**
     * When isClose is false, the ad is a banner if the banner variant is "0" and a native ad
     * otherwise. Nothing happens while adContainer is null or AdManager has no instance.
     */
    private void updateAds(Boolean isClose) {
        if (adContainer != null) {
            if (isClose) {
                adContainer.setVisibility(View.GONE);
            } else {
                if (AdManager.obtainInstance() != null) {

                    // This is the same variant check onCreateView uses to pick the container, so a banner
                    // goes into adsBanner and a native ad into adsBannerMedia.
                    if (viewModel.getBannerVariant(requireContext()).equals("0")) {
                        loadBannerAd(getBannerAdSize(requireActivity()), adContainer, buildAdRequest(),
                                createBannerAdView(requireActivity()), viewModel.getAdBannerId(requireContext()));
                    } else {

                        loadNativeAd(requireActivity(), createNativeAdLoader(requireContext(), nativeTemplateMedia, nativeTemplate));

                    }
                    adContainer.setVisibility(View.VISIBLE);
                }


            }
        }
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog exists by this point, so its window attributes can be set here.
        requireDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bitmaps and listener live only in fields, not in a Bundle, so keeping the instance
        // across configuration changes is what keeps them from being null after recreation.
        setRetainInstance(true);
        // Style 0 is DialogFragment.STYLE_NORMAL; only the full-screen theme changes.
        setStyle(0, android.R.style.Theme_Material_NoActionBar_Fullscreen);

        // Scoped to the activity, so this dialog shares the view model instance the activity uses.
        viewModel = new ViewModelProvider(requireActivity()).get(ImageEditViewModel.class);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mosaic_layout, container, false);

        mosaicView = (MosaicView) view.findViewById(R.id.mosaicView);
        mosaicView.setImageBitmap(originalBitmap);
        // Starts on the blur item, to match the blurred mosaicBitmap set a few lines below.
        mosaicView.setMosaicItem(new MosaicAdapter.MosaicItem(R.drawable.blue_mosoic, 0, MosaicAdapter.MosaicType.BLUR));

        loadingView = (RelativeLayout) view.findViewById(R.id.loadingView);
        // Hidden until setLoading(true) shows it during a save.
        loadingView.setVisibility(View.GONE);
        backgroundView = (ImageView) view.findViewById(R.id.backgroundView);

        if (viewModel.getBannerVariant(requireContext()).equals("0")) {

            adContainer = view.findViewById(R.id.adsBanner);

        } else {
            adContainer = view.findViewById(R.id.adsBannerMedia);
        }
        nativeTemplateMedia = view.findViewById(R.id.nativeTemplateMedia);
        nativeTemplate = view.findViewById(R.id.nativeTemplate);


        // Overwrites whatever mosaic came in through newInstance. This gives the same layer as
        // selecting the BLUR item.
        mosaicBitmap = BitmapScaler.blur(originalBitmap);
        backgroundView.setImageBitmap(mosaicBitmap);

        eraseSizeBar = (SeekBar) view.findViewById(R.id.eraseSize);
        // Only mosaicSizeBar gets a listener; the erase size bar stays hidden.
        eraseSizeBar.setVisibility(View.GONE);
        mosaicSizeBar = (SeekBar) view.findViewById(R.id.mosaicSize);

        mosaicList = (RecyclerView) view.findViewById(R.id.rvMosaic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mosaicList.setLayoutManager(layoutManager);
        mosaicList.setHasFixedSize(true);
        final MosaicAdapter mosaicAdapter = new MosaicAdapter(getContext(), this);
        mosaicList.setAdapter(mosaicAdapter);

        view.findViewById(R.id.imgSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An AsyncTask instance can execute only once, so each tap builds a new task.
                new MosaicSaveTask().execute();

            }
        });

        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mosaicSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds 25 so the brush never drops below 25: progress 0 gives 25, progress 50
                // gives 75.
                mosaicView.setBrushBitmapSize(progress + 25);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // refreshBrush runs once when the drag ends, not on every progress change.
                mosaicView.refreshBrush();
            }
        });

        view.findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mosaicView.undo();
            }
        });
        view.findViewById(R.id.redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mosaicView.redo();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // By now onCreateView has chosen adContainer and found both native templates, which
        // updateAds uses.
        updateAds(adsVisible);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this fragment's reference to the effect layer.
        mosaicBitmap = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // requireDialog throws IllegalStateException if the fragment has no dialog at this point.
        requireDialog();
    }

    @Override
    public void onMosaicSelected(MosaicAdapter.MosaicItem item) {
        // Each effect is built from originalBitmap, so switching items never stacks one effect on
        // another. Any other type keeps the current layer and only changes the brush item.
        if (item.type == MosaicAdapter.MosaicType.BLUR) {
            mosaicBitmap = BitmapScaler.blur(originalBitmap);
            backgroundView.setImageBitmap(mosaicBitmap);
        } else if (item.type == MosaicAdapter.MosaicType.MOSAIC) {
            mosaicBitmap = MosaicEffect.apply(originalBitmap);
            backgroundView.setImageBitmap(mosaicBitmap);
        }
        mosaicView.setMosaicItem(item);
    }

    public void setMosaicBitmap(Bitmap mosaicBitmap) {
        this.mosaicBitmap = mosaicBitmap;
    }

    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
    }

    public void setResultListener(MosaicResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setAdsVisible(boolean adsVisible) {
        this.adsVisible = adsVisible;
    }

    public void setLoading(boolean loading) {
        // Back still dismisses the dialog while saving; its window is then gone.
        if (getDialog() == null) {
            return;
        }
        if (loading) {
            // FLAG_NOT_TOUCHABLE stops brush strokes and button taps while the background merge
            // reads MosaicView.
            requireDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            requireDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Only createResultBitmap runs on a background thread; the loading toggle, listener call and
     * dismiss() run on the main thread.
     */
    class MosaicSaveTask extends AsyncTask<Void, Bitmap, Bitmap> {
        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Reads MosaicView state and both bitmaps on the worker thread, while setLoading keeps
            // the window from taking touches.
            return mosaicView.createResultBitmap(originalBitmap, mosaicBitmap);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setLoading(false);
            // The listener gets the result before the dialog goes away.
            resultListener.onMosaicCreated(result);
            dismiss();
        }
    }
}
