package com.caltefen.lovecollage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * The brush layer of PhotoEditorView. Each stroke is kept with its paint so strokes can be undone
 * and redone; drawBitmap holds the strokes drawn so far, in view pixels.
 */
public class BrushDrawingView extends View implements ZoomEndListener {

    private static class Stroke {
        final Path path;
        final Paint paint;
        final List<Bitmap> stamps;
        final float thickness;

        Stroke(Path path, Paint paint, List<Bitmap> stamps, float thickness) {
            this.path = path;
            this.paint = paint;
            this.stamps = stamps;
            this.thickness = thickness;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> redoStrokes = new ArrayList<>();
    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    private Path currentPath;
    private Paint currentPaint;
    private float lastX, lastY;
    private boolean drawingEnabled;
    private boolean eraser;
    private int brushMode = DrawingLayer.BRUSH_PAINT;
    private float brushSize = 25f;
    private float zoomScale = 1f;
    private int brushColor = Color.BLACK;
    private Bitmap blurSource;
    private List<Bitmap> stamps;
    private float thickness;
    private boolean sizePreview;
    private boolean inverted;
    private android.graphics.Rect clip;
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BrushListener brushListener;

    interface BrushListener {
        void onStrokeStarted();

        void onStrokeFinished(int strokeCount);

        void onStrokeRemoved(int strokeCount);
    }

    public BrushDrawingView(Context context) {
        super(context);
    }

    void setBrushListener(BrushListener listener) {
        brushListener = listener;
    }

    public Bitmap getDrawBitmap() {
        if (drawBitmap == null) ensureBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()));
        return drawBitmap;
    }

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
        eraser = false;
        setVisibility(VISIBLE);
    }

    void setBrushMode(int mode) {
        brushMode = mode;
        eraser = false;
    }

    void setEraser() {
        eraser = true;
    }

    void setBrushSize(float size) {
        brushSize = size;
        sizePreview = true;
        invalidate();
    }

    void setSizePreview(boolean show) {
        sizePreview = show;
        invalidate();
    }

    /** Stamp size for the next strokes; 0 makes it follow the brush size. */
    void setThickness(float thickness) {
        this.thickness = thickness;
    }

    /** The area strokes are drawn in, or null for the whole view. */
    void setClip(android.graphics.Rect clip) {
        this.clip = clip;
        redraw();
    }

    void invert() {
        inverted = !inverted;
        redraw();
    }

    void setBrushColor(int color) {
        brushColor = color;
        eraser = false;
    }

    /** The picture that blur strokes reveal, already blurred and sized to this view. */
    void setBlurSource(Bitmap bitmap) {
        blurSource = bitmap;
    }

    void setStamps(List<Bitmap> bitmaps) {
        stamps = bitmaps;
        brushMode = DrawingLayer.BRUSH_STAMP;
        eraser = false;
    }

    int getStrokeCount() {
        return strokes.size();
    }

    /** Keeps strokes the same width on screen whatever the zoom of the enclosing ZoomLayout. */
    @Override
    public void onZoomEnd() {
        float scale = 1f;
        View v = this;
        while (v != null) {
            scale *= v.getScaleX();
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        zoomScale = scale <= 0 ? 1f : scale;
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSize / zoomScale);
        if (eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (brushMode == DrawingLayer.BRUSH_BLUR && blurSource != null) {
            paint.setShader(new BitmapShader(blurSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(brushColor);
        }
        return paint;
    }

    private void ensureBitmap(int w, int h) {
        if (drawBitmap == null || drawBitmap.getWidth() != w || drawBitmap.getHeight() != h) {
            drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawBitmap);
            redraw();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) ensureBitmap(w, h);
    }

    private void redraw() {
        if (drawCanvas == null) return;
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawCanvas.save();
        if (clip != null) drawCanvas.clipRect(clip);
        if (inverted) {
            // The rest is covered with the current brush; each stroke then clears its own path,
            // and an eraser stroke covers its path again.
            Paint fill = newPaint();
            fill.setXfermode(null);
            fill.setStyle(Paint.Style.FILL);
            drawCanvas.drawPaint(fill);
            Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            clear.setStyle(Paint.Style.STROKE);
            clear.setStrokeJoin(Paint.Join.ROUND);
            clear.setStrokeCap(Paint.Cap.ROUND);
            Paint restore = new Paint(fill);
            restore.setStyle(Paint.Style.STROKE);
            restore.setStrokeJoin(Paint.Join.ROUND);
            restore.setStrokeCap(Paint.Cap.ROUND);
            for (Stroke s : strokes) {
                Paint p = s.paint.getXfermode() != null ? restore : clear;
                p.setStrokeWidth(s.paint.getStrokeWidth());
                drawCanvas.drawPath(s.path, p);
            }
        } else {
            for (Stroke s : strokes) drawStroke(drawCanvas, s);
        }
        drawCanvas.restore();
        invalidate();
    }

    private void drawStroke(Canvas canvas, Stroke s) {
        if (s.stamps == null || s.stamps.isEmpty()) {
            canvas.drawPath(s.path, s.paint);
            return;
        }
        PathMeasure measure = new PathMeasure(s.path, false);
        float step = Math.max(4f, s.thickness > 0 ? s.thickness : s.paint.getStrokeWidth());
        float[] pos = new float[2];
        int i = 0;
        for (float d = 0; d <= measure.getLength(); d += step, i++) {
            measure.getPosTan(d, pos, null);
            Bitmap b = s.stamps.get(i % s.stamps.size());
            float half = step / 2f;
            Matrix m = new Matrix();
            m.setScale(step / b.getWidth(), step / b.getHeight());
            m.postTranslate(pos[0] - half, pos[1] - half);
            canvas.drawBitmap(b, m, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        if (drawBitmap != null) canvas.drawBitmap(drawBitmap, 0, 0, null);
        if (currentPath != null) drawStroke(canvas, new Stroke(currentPath, currentPaint,
                brushMode == DrawingLayer.BRUSH_STAMP && !eraser ? stamps : null, thickness));
        canvas.restoreToCount(layer);
        if (sizePreview) {
            previewPaint.setColor(eraser ? Color.WHITE : brushColor);
            previewPaint.setAlpha(120);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, brushSize / zoomScale / 2f, previewPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                redoStrokes.clear();
                currentPath = new Path();
                currentPaint = newPaint();
                currentPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                if (brushListener != null) brushListener.onStrokeStarted();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath == null) return true;
                currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath == null) return true;
                currentPath.lineTo(x, y);
                finishStroke();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void finishStroke() {
        Stroke s = new Stroke(currentPath, currentPaint, brushMode == DrawingLayer.BRUSH_STAMP && !eraser ? stamps : null, thickness);
        currentPath = null;
        currentPaint = null;
        strokes.add(s);
        if (drawBitmap == null) {
            ensureBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()));
        } else {
            redraw();
        }
        if (brushListener != null) brushListener.onStrokeFinished(strokes.size());
    }

    boolean undo() {
        if (strokes.isEmpty()) return false;
        redoStrokes.add(strokes.remove(strokes.size() - 1));
        redraw();
        if (brushListener != null) brushListener.onStrokeRemoved(strokes.size());
        return true;
    }

    boolean redo() {
        if (redoStrokes.isEmpty()) return false;
        strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
        redraw();
        if (brushListener != null) brushListener.onStrokeFinished(strokes.size());
        return true;
    }

    void clearAll() {
        strokes.clear();
        redoStrokes.clear();
        currentPath = null;
        redraw();
    }
}
