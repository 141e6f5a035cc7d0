package app.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.wysaid.nativePort.CGEImageHandler;

import ui.filter.BitmapScaler;

import java.util.ArrayDeque;

/**
 * The editor's image surface: holds the photo in a CGE image handler, applies the filter
 * configuration and intensity through it (or one of BitmapScaler's filters at that intensity) and
 * draws the result centred in the view. It has no GL surface of its own: queued events run in
 * order on the main thread, and the "surface" counts as created once the view has a size.
 */
public class ImageRenderer2 extends View {

    /** Where the image is drawn inside the view, in view pixels. */
    public static class Viewport {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public interface SurfaceCreatedCallback {
        void onSurfaceCreated();
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
    private final Viewport renderViewport = new Viewport();
    private final Rect dst = new Rect();
    private CGEImageHandler imageHandler = new CGEImageHandler();
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private String filterConfig = "";
    private String filterName;
    private float filterIntensity = 1f;
    private SurfaceCreatedCallback surfaceCreatedCallback;
    private boolean surfaceCreated;
    private boolean paused;

    public ImageRenderer2(Context context) {
        this(context, null);
    }

    public ImageRenderer2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSurfaceCreatedCallback(SurfaceCreatedCallback callback) {
        surfaceCreatedCallback = callback;
        if (surfaceCreated && callback != null) queueEvent(callback::onSurfaceCreated);
    }

    public CGEImageHandler getImageHandler() {
        return imageHandler;
    }

    public Viewport getRenderViewport() {
        return renderViewport;
    }

    public void setImageBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        if (bitmap != null) imageHandler.initWithBitmap(bitmap);
        applyFilter();
        updateViewport();
    }

    /** The filtered image, or the photo itself before a filter has run. */
    public Bitmap getBitmap() {
        return resultBitmap != null ? resultBitmap : sourceBitmap;
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config == null ? "" : config;
        filterName = null;
        applyFilter();
    }

    /** One of BitmapScaler's filters or overlays, by name, in place of the configuration. */
    public void setFilter(String name) {
        filterConfig = "";
        filterName = name;
        applyFilter();
    }

    public void setFilterIntensity(float intensity) {
        filterIntensity = intensity;
        applyFilter();
    }

    private void applyFilter() {
        if (sourceBitmap != null) {
            imageHandler.setFilterWithConfig(filterConfig);
            imageHandler.setFilterIntensity(filterIntensity);
            imageHandler.processFilters();
            resultBitmap = imageHandler.getResultBitmap();
            if (filterName != null) resultBitmap = BitmapScaler.applyFilter(resultBitmap, filterName, filterIntensity);
        } else {
            resultBitmap = null;
        }
        invalidate();
    }

    /** Runs the event after those queued before it, on the main thread. */
    public void queueEvent(Runnable event) {
        pendingEvents.add(event);
        mainHandler.post(this::runPendingEvents);
    }

    /** Queues the event and, when render is true, renders again after it. */
    public void queueRenderEvent(boolean render, Runnable event) {
        queueEvent(event);
        if (render) queueEvent(this::requestRender);
    }

    private void runPendingEvents() {
        while (!paused && !pendingEvents.isEmpty()) {
            pendingEvents.poll().run();
        }
    }

    /** Runs the handler's filters again (for filters set on it directly) and redraws. */
    public void requestRender() {
        if (sourceBitmap != null) {
            imageHandler.processFilters();
            resultBitmap = imageHandler.getResultBitmap();
            if (filterName != null) resultBitmap = BitmapScaler.applyFilter(resultBitmap, filterName, filterIntensity);
        }
        postInvalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        mainHandler.post(this::runPendingEvents);
    }

    public void release() {
        pendingEvents.clear();
        imageHandler.release();
        imageHandler = new CGEImageHandler();
        sourceBitmap = null;
        resultBitmap = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViewport();
        if (!surfaceCreated && w > 0 && h > 0) {
            surfaceCreated = true;
            if (surfaceCreatedCallback != null) queueEvent(surfaceCreatedCallback::onSurfaceCreated);
        }
    }

    /** Fits the image centred in the view, keeping its aspect ratio. */
    private void updateViewport() {
        int w = getWidth();
        int h = getHeight();
        if (sourceBitmap == null || w == 0 || h == 0) {
            renderViewport.x = 0;
            renderViewport.y = 0;
            renderViewport.width = w;
            renderViewport.height = h;
            return;
        }
        float scale = Math.min(w / (float) sourceBitmap.getWidth(), h / (float) sourceBitmap.getHeight());
        renderViewport.width = Math.round(sourceBitmap.getWidth() * scale);
        renderViewport.height = Math.round(sourceBitmap.getHeight() * scale);
        renderViewport.x = (w - renderViewport.width) / 2;
        renderViewport.y = (h - renderViewport.height) / 2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        dst.set(renderViewport.x, renderViewport.y, renderViewport.x + renderViewport.width, renderViewport.y + renderViewport.height);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }
}
