package com.caltefen.lovecollage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.gl.ImageRenderer2;
import sticker.EditorCanvas;
import sticker.Sticker;

/**
 * The editor's photo area: the untouched photo at the bottom (seen when the image surface is made
 * transparent, as the compare button does), the filtered image surface over it, the brush layer,
 * and the stickers drawn on top by EditorCanvas.
 */
public class PhotoEditorView extends EditorCanvas {
    private final ImageView sourceView;
    private final ImageRenderer2 glSurfaceView;
    private final BrushDrawingView brushDrawingView;
    private Bitmap currentBitmap;
    private Bitmap firstBitmap;
    private String filterConfig = "";

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sourceView = new ImageView(context);
        sourceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        glSurfaceView = new ImageRenderer2(context);
        brushDrawingView = new BrushDrawingView(context);
        brushDrawingView.setVisibility(INVISIBLE);
        LayoutParams match = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(sourceView, match);
        addView(glSurfaceView, new LayoutParams(match));
        addView(brushDrawingView, new LayoutParams(match));
    }

    /** A wrapped height is the photo's at the given width, so the view (and the brush layer) has the photo's shape. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentBitmap != null && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * currentBitmap.getHeight() / currentBitmap.getWidth();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public ImageRenderer2 getGLSurfaceView() {
        return glSurfaceView;
    }

    public BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }

    private final FrameRenderer frameRenderer = new FrameRenderer(this);

    /** The frames tool's renderer: frame over the photo given by setFrameImageSource. */
    public FrameRenderer getFrameRenderer() {
        return frameRenderer;
    }

    public void setFrameImageSource(Bitmap bitmap) {
        frameRenderer.setPhoto(bitmap);
    }

    /** Whether a framed result is shown as soon as it is ready (off while the frames tool is paused). */
    public void setRenderActive(boolean active) {
        frameRenderer.setActive(active);
    }

    void showFrameResult(Bitmap framed) {
        glSurfaceView.setImageBitmap(framed);
    }

    /** The photo being edited, without filter, strokes or stickers. */
    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public void setImageSource(Bitmap bitmap) {
        if (firstBitmap == null) firstBitmap = bitmap;
        currentBitmap = bitmap;
        sourceView.setImageBitmap(bitmap);
        glSurfaceView.setImageBitmap(bitmap);
    }

    /**
     * Whether the photo differs from the first one shown: another photo was set (a tool's result),
     * or a filter, brush strokes or stickers are on it.
     */
    public boolean hasChanges() {
        return currentBitmap != firstBitmap || !filterConfig.isEmpty()
                || brushDrawingView.getStrokeCount() > 0 || !getStickers().isEmpty();
    }

    /** Shows the photo and calls back once the image surface is ready. */
    public void initRenderer(Bitmap bitmap, ImageRenderer2.SurfaceCreatedCallback callback) {
        setImageSource(bitmap);
        glSurfaceView.setSurfaceCreatedCallback(callback);
    }

    /** A CGE filter configuration, "" for none. */
    public void setFilterEffect(String config) {
        filterConfig = config == null ? "" : config;
        glSurfaceView.setFilterWithConfig(config);
    }

    /** One of BitmapScaler's filters or overlays, by name, in place of a configuration. */
    public void setFilter(String name) {
        filterConfig = name;
        glSurfaceView.setFilter(name);
    }

    public void setFilterIntensity(float intensity) {
        glSurfaceView.setFilterIntensity(intensity);
    }

    /**
     * Renders the filtered photo at its own size with the brush strokes and stickers scaled onto
     * it; the selection frame is not drawn.
     */
    public void saveAsBitmap(BitmapCallback callback) {
        Bitmap base = glSurfaceView.getBitmap();
        if (base == null) {
            callback.onBitmapReady(null);
            return;
        }
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        ImageRenderer2.Viewport vp = glSurfaceView.getRenderViewport();
        if (vp.width > 0 && vp.height > 0) {
            Canvas canvas = new Canvas(out);
            canvas.scale(out.getWidth() / (float) vp.width, out.getHeight() / (float) vp.height);
            canvas.translate(-vp.x, -vp.y);
            if (brushDrawingView.getStrokeCount() > 0) {
                canvas.drawBitmap(brushDrawingView.getDrawBitmap(), 0, 0, null);
            }
            for (Sticker sticker : getStickers()) {
                sticker.draw(canvas);
            }
        }
        callback.onBitmapReady(out);
    }
}
