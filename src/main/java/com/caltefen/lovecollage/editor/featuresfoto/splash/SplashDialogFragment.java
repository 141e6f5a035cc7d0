package com.caltefen.lovecollage.editor.featuresfoto.splash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.imageeditor.ImageEditViewModel;
import com.caltefen.fitpix.R;
import editing.EditMode;
import events.UnlockFeatureEvent;
import floatingwidget.BaseDialogFragment;
import sticker.EditorCanvas;
import sticker.Sticker;

/**
 * Splash (black and white) and blur tool: a shape picked from SplashAdapter shows the colour photo
 * inside it over the black-and-white or blurred one; the shape can be moved and scaled, and save
 * hands the composed bitmap to the listener. A premium shape asks the editor to unlock it first.
 */
public class SplashDialogFragment extends BaseDialogFragment implements SplashAdapter.SplashChangeListener, EditorCanvas.StickerListener {

    private Bitmap originalBitmap;
    private Bitmap backgroundBitmap;
    private SplashListener splashListener;
    private boolean purchased;
    private boolean blackAndWhite;
    private boolean premiumSelected;
    private boolean awaitingUnlock;
    private SplashSticker currentSticker;
    private EditorCanvas splashCanvas;
    private ImageView backgroundView;
    private ImageEditViewModel viewModel;

    public interface SplashListener {
        void onFilterApplied(Bitmap bitmap);
    }

    /** Shows the dialog; the background is bw in black-and-white mode, else the blurred splash. */
    public static SplashDialogFragment newInstance(AppCompatActivity activity, Bitmap original, Bitmap splash, Bitmap bw,
                                                   SplashListener listener, boolean isBlackAndWhite, boolean purchased) {
        SplashDialogFragment dialog = new SplashDialogFragment();
        dialog.originalBitmap = original;
        dialog.backgroundBitmap = isBlackAndWhite ? bw : splash;
        dialog.splashListener = listener;
        dialog.blackAndWhite = isBlackAndWhite;
        dialog.purchased = purchased;
        dialog.show(activity.getSupportFragmentManager(), "SplashDialog");
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        viewModel = sharedViewModel();
        // The bitmaps and listener live only in fields, so a dialog recreated after a rotation closes.
        if (splashListener == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_layout, container, false);
        splashCanvas = view.findViewById(R.id.splashCanvas);
        backgroundView = view.findViewById(R.id.backgroundView);
        backgroundView.setImageBitmap(backgroundBitmap);
        splashCanvas.setStickerListener(this);

        RecyclerView list = view.findViewById(R.id.rvSplash);
        list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        list.setAdapter(new SplashAdapter(requireContext(), this, blackAndWhite));

        view.findViewById(R.id.imgClose).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.imgSave).setOnClickListener(v -> save());
        // The editor sets successData once a rewarded ad or purchase unlocks the shape.
        viewModel.getSuccessData().observe(getViewLifecycleOwner(), unlocked -> {
            if (awaitingUnlock && Boolean.TRUE.equals(unlocked)) {
                awaitingUnlock = false;
                premiumSelected = false;
                save();
            }
        });
        return view;
    }

    @Override
    public void onStickerSelected(Sticker sticker, boolean premium) {
        currentSticker = (SplashSticker) sticker;
        premiumSelected = premium;
        splashCanvas.removeAllStickers();
        splashCanvas.addSticker(sticker);
    }

    @Override
    public void onStickerAdded(Sticker sticker) {
        updatePreview();
    }

    @Override
    public void onStickerDragFinished(Sticker sticker) {
        updatePreview();
    }

    @Override
    public void onStickerZoomFinished(Sticker sticker) {
        updatePreview();
    }

    private void updatePreview() {
        backgroundView.setImageBitmap(compose());
    }

    private void save() {
        if (premiumSelected && !purchased) {
            awaitingUnlock = true;
            viewModel.getUnlockRequest().setValue(new UnlockFeatureEvent(blackAndWhite ? "splash" : "blur",
                    viewModel.getDownloadProgress(), viewModel.getCurrentFilter(), EditMode.SPLASH));
            return;
        }
        splashListener.onFilterApplied(compose());
        dismiss();
    }

    /** The background photo with the original shown through the shape's mask, and the shape's outline on top. */
    Bitmap compose() {
        Bitmap result = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(backgroundBitmap, null, new android.graphics.Rect(0, 0, result.getWidth(), result.getHeight()), paint);
        if (currentSticker == null) return result;
        // The sticker sits in view coordinates; the image matrix maps bitmap to view, so its inverse maps back.
        Matrix toBitmap = new Matrix();
        backgroundView.getImageMatrix().invert(toBitmap);
        Matrix matrix = new Matrix(currentSticker.getMatrix());
        matrix.postConcat(toBitmap);
        int layer = canvas.saveLayer(null, null);
        canvas.drawBitmap(currentSticker.getMask(), matrix, paint);
        Paint inside = new Paint(Paint.FILTER_BITMAP_FLAG);
        inside.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(originalBitmap, 0, 0, inside);
        canvas.restoreToCount(layer);
        canvas.drawBitmap(currentSticker.getFrame(), matrix, paint);
        return result;
    }
}
