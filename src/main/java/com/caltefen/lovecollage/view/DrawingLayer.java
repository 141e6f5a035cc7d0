package com.caltefen.lovecollage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import adjust.AdjustAdapter;
import app.gl.ImageRenderer2;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a PhotoEditorView: brush drawing (colour, blur, stamp or eraser), undo and redo of strokes,
 * the filter, and saving. Built with Builder(context, view).
 */
public class DrawingLayer {
    public static final int BRUSH_PAINT = 1;
    public static final int BRUSH_BLUR = 2;
    public static final int BRUSH_STAMP = 3;

    private final Context context;
    private final PhotoEditorView parentView;
    private final BrushDrawingView brushDrawingView;
    private PhotoEditorListener listener;

    private DrawingLayer(Builder builder) {
        context = builder.context;
        parentView = builder.parentView;
        brushDrawingView = parentView.getBrushDrawingView();
        parentView.setPinchScalable(builder.pinchTextScalable);
        brushDrawingView.setBrushListener(new BrushDrawingView.BrushListener() {
            @Override
            public void onStrokeStarted() {
                if (listener != null) listener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
            }

            @Override
            public void onStrokeFinished(int strokeCount) {
                if (listener != null) {
                    listener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
                    listener.onAddViewListener(ViewType.BRUSH_DRAWING, strokeCount);
                }
            }

            @Override
            public void onStrokeRemoved(int strokeCount) {
                if (listener != null) listener.onRemoveViewListener(ViewType.BRUSH_DRAWING, strokeCount);
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView parentView;
        private boolean pinchTextScalable = true;

        public Builder(Context context, PhotoEditorView parentView) {
            this.context = context;
            this.parentView = parentView;
        }

        /** Whether two fingers may scale and rotate stickers. */
        public Builder setPinchTextScalable(boolean scalable) {
            pinchTextScalable = scalable;
            return this;
        }

        public DrawingLayer build() {
            return new DrawingLayer(this);
        }
    }

    public void setOnPhotoEditorListener(PhotoEditorListener listener) {
        this.listener = listener;
    }

    public BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }

    /** Turns drawing on (strokes take the touches) or off (the layer stays visible). */
    public void setBrushDrawingMode(boolean enabled) {
        brushDrawingView.setDrawingEnabled(enabled);
    }

    public boolean getBrushDrawingMode() {
        return brushDrawingView.isDrawingEnabled();
    }

    /** BRUSH_PAINT draws in the brush colour, BRUSH_BLUR reveals a blurred copy of the photo. */
    public void setBrushMode(int mode) {
        if (mode == BRUSH_BLUR) brushDrawingView.setBlurSource(blurredPhoto());
        brushDrawingView.setBrushMode(mode);
    }

    public void setBrushSize(float size) {
        brushDrawingView.setBrushSize(size);
    }

    /** Hides the brush-size circle that setBrushSize shows, once the size has been chosen. */
    public void finishChange() {
        brushDrawingView.setSizePreview(false);
    }

    /** Removes the helper drawn over the brush layer (the brush-size circle) when leaving the brush. */
    public void clearHelperBox() {
        brushDrawingView.setSizePreview(false);
    }

    /** Size of each stamp printed along stamp strokes, in view pixels. */
    public void setThickness(int thickness) {
        brushDrawingView.setThickness(thickness);
    }

    /** When expanded, strokes may run over the whole view; otherwise they are clipped to the photo. */
    public void setExpanded(boolean expanded) {
        ImageRenderer2.Viewport vp = parentView.getGLSurfaceView().getRenderViewport();
        brushDrawingView.setClip(expanded || vp.width <= 0 || vp.height <= 0 ? null
                : new Rect(vp.x, vp.y, vp.x + vp.width, vp.y + vp.height));
    }

    /** Swaps painted and unpainted areas: the strokes become holes in a layer covering the rest. */
    public void invertSelection() {
        brushDrawingView.invert();
    }

    /** Starts the adjustments from their original values and shows the photo with them. */
    public void setItems(List<AdjustAdapter.AdjustModel> items) {
        StringBuilder config = new StringBuilder();
        for (AdjustAdapter.AdjustModel item : items) {
            item.setIntensity(item.getOriginValue());
            config.append(String.format(java.util.Locale.US, "@adjust %s %.2f ", item.getCode(), item.getIntensity()));
        }
        parentView.setFilterEffect(config.toString().trim());
    }

    public void setBrushColor(int color) {
        brushDrawingView.setBrushColor(color);
    }

    public void brushEraser() {
        brushDrawingView.setEraser();
    }

    /** Switches to a stamp brush printing the model's drawables along each stroke. */
    public void drawBitmap(DrawBitmapModel model) {
        List<Bitmap> stamps = new ArrayList<>();
        for (int id : model.getIconIds()) {
            Drawable d = ContextCompat.getDrawable(context, id);
            if (d == null) continue;
            int w = Math.max(1, d.getIntrinsicWidth());
            int h = Math.max(1, d.getIntrinsicHeight());
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(b));
            stamps.add(b);
        }
        brushDrawingView.setStamps(stamps);
    }

    public boolean undo() {
        return brushDrawingView.undo();
    }

    public boolean redo() {
        return brushDrawingView.redo();
    }

    /** Removes every brush stroke, with no undo. */
    public void clearAllViews() {
        brushDrawingView.clearAll();
    }

    public void setFilterEffect(String config) {
        parentView.setFilterEffect(config);
    }

    /** One of BitmapScaler's filters or overlays, by name. */
    public void setFilter(String name) {
        parentView.setFilter(name);
    }

    public void saveBitmap(BitmapCallback callback) {
        parentView.setHandlingSticker(null);
        parentView.saveAsBitmap(callback);
    }

    /** The photo as laid out in the view, blurred by scaling it down to an eighth and back. */
    private Bitmap blurredPhoto() {
        Bitmap photo = parentView.getCurrentBitmap();
        int w = parentView.getWidth();
        int h = parentView.getHeight();
        if (photo == null || w == 0 || h == 0) return null;
        Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, photo.getWidth() / 8), Math.max(1, photo.getHeight() / 8), true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ImageRenderer2.Viewport vp = parentView.getGLSurfaceView().getRenderViewport();
        new Canvas(out).drawBitmap(small, null, new Rect(vp.x, vp.y, vp.x + vp.width, vp.y + vp.height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
