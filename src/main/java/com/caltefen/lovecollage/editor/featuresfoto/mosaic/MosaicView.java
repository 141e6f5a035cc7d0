package com.caltefen.lovecollage.editor.featuresfoto.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photo fitted in the view over the effect copy shown behind it. The user paints
 * strokes: a blur or mosaic stroke wipes the photo away so the effect behind shows, a shader
 * stroke paints the item's texture. Strokes can be undone and redone; createResultBitmap applies
 * them to the full-size photo.
 */
public class MosaicView extends View {
    private static class Stroke {
        final Path path = new Path(); // in photo coordinates
        final float width;            // in photo pixels
        final MosaicAdapter.MosaicItem item;

        Stroke(float width, MosaicAdapter.MosaicItem item) {
            this.width = width;
            this.item = item;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private Bitmap image;
    private MosaicAdapter.MosaicItem item;
    private int pendingBrushSize = 50;
    private int brushSize = 50;
    private Stroke current;

    public MosaicView(Context context) {
        super(context);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        strokes.clear();
        undone.clear();
        requestLayout();
        invalidate();
    }

    public void setMosaicItem(MosaicAdapter.MosaicItem item) {
        this.item = item;
    }

    /** The brush width in view pixels; it takes effect at refreshBrush. */
    public void setBrushBitmapSize(int size) {
        pendingBrushSize = size;
    }

    public void refreshBrush() {
        brushSize = pendingBrushSize;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    private void fit() {
        imageMatrix.reset();
        if (image == null || getWidth() == 0 || getHeight() == 0) return;
        imageMatrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        imageMatrix.invert(inverse);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null || item == null) return false;
        fit();
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(inverse.mapRadius(brushSize), item);
                current.path.moveTo(p[0], p[1]);
                current.path.lineTo(p[0] + 0.1f, p[1]);
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) current.path.lineTo(p[0], p[1]);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    private Paint strokePaint(Stroke stroke, Bitmap effect) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.width);
        if (stroke.item.type == MosaicAdapter.MosaicType.SHADER) {
            Bitmap texture = BitmapFactory.decodeResource(getResources(), stroke.item.selectedImageRes);
            paint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } else if (effect != null) {
            paint.setShader(new BitmapShader(effect, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        fit();
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.concat(imageMatrix);
        canvas.drawBitmap(image, 0, 0, null);
        for (Stroke stroke : strokes) canvas.drawPath(stroke.path, strokePaint(stroke, null));
        canvas.restoreToCount(layer);
    }

    /** The photo with every stroke applied: effect strokes show effect, shader strokes their texture. */
    public Bitmap createResultBitmap(Bitmap original, Bitmap effect) {
        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        if (image != null && image != original) {
            canvas.scale(original.getWidth() / (float) image.getWidth(), original.getHeight() / (float) image.getHeight());
        }
        Bitmap scaledEffect = effect;
        if (effect != null && image != null && (effect.getWidth() != image.getWidth() || effect.getHeight() != image.getHeight())) {
            scaledEffect = Bitmap.createScaledBitmap(effect, image.getWidth(), image.getHeight(), true);
        }
        for (Stroke stroke : strokes) canvas.drawPath(stroke.path, strokePaint(stroke, scaledEffect));
        return result;
    }
}
