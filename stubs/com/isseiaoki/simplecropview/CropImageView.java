// Stand-in for SimpleCropView's com.isseiaoki.simplecropview.CropImageView (not served by Maven
// Central), with the horizontal and vertical flips of the fork the app was built against. A small
// working replacement: it shows the bitmap turned and flipped as asked, draws the crop frame (the
// whole image in FREE mode, else the centred largest frame of the chosen ratio) and crops to it.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum CropMode { FREE, CUSTOM }

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap source;
    private Bitmap shown;
    /** Turns and flips so far, each applied to the image as it is shown. */
    private final Matrix transform = new Matrix();
    private CropMode cropMode = CropMode.FREE;
    private int ratioX = 1;
    private int ratioY = 1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3f);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        transform.reset();
        refresh();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        if (ratioX <= 0 || ratioY <= 0) {
            return;
        }
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        cropMode = CropMode.CUSTOM;
        invalidate();
    }

    public void rotateImage(RotateDegrees rotate) {
        transform.postRotate(rotate.getValue());
        refresh();
    }

    public void flipHorizontal() {
        transform.postScale(-1f, 1f);
        refresh();
    }

    public void flipVertical() {
        transform.postScale(1f, -1f);
        refresh();
    }

    /** The shown (turned and flipped) image cut to the crop frame; null without an image. */
    public Bitmap getCroppedBitmap() {
        Bitmap image = shown;
        if (image == null) {
            return null;
        }
        Rect frame = frameIn(image.getWidth(), image.getHeight());
        return Bitmap.createBitmap(image, frame.left, frame.top, frame.width(), frame.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap image = shown;
        if (image == null) {
            return;
        }
        RectF frame = new RectF(frameIn(image.getWidth(), image.getHeight()));
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }

    private void refresh() {
        if (source == null) {
            shown = null;
            super.setImageBitmap(null);
            return;
        }
        shown = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true);
        super.setImageBitmap(shown);
    }

    /** The crop frame within a width x height image. */
    private Rect frameIn(int width, int height) {
        if (cropMode == CropMode.FREE) {
            return new Rect(0, 0, width, height);
        }
        int w = width;
        int h = Math.round(width * (float) ratioY / ratioX);
        if (h > height) {
            h = height;
            w = Math.round(height * (float) ratioX / ratioY);
        }
        w = Math.max(1, Math.min(w, width));
        h = Math.max(1, Math.min(h, height));
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}
