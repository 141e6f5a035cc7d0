package com.caltefen.lovecollage.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import app.edit.FrameProvider;
import app.edit.HandlerAware;
import app.ixlara.FrameCallback;

/**
 * The frames tool's renderer (PhotoEditorView.getFrameRenderer): puts the chosen frame over the photo handed
 * in with setFrameImageSource and shows the result in the editor's image surface. A frame with a mask shows
 * the photo where the mask is light and the frame where it is dark; a frame given as a drawable is drawn on top.
 */
public class FrameRenderer implements FrameCallback {
    private final PhotoEditorView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Bitmap photo;
    private Bitmap result;
    private boolean active = true;
    private int generation;

    FrameRenderer(PhotoEditorView view) {
        this.view = view;
    }

    void setPhoto(Bitmap photo) {
        this.photo = photo;
        result = null;
        generation++;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public void onPause() {
        active = false;
    }

    public void onResume() {
        active = true;
    }

    @Override
    public Bitmap getResultImage() {
        return result != null ? result : photo;
    }

    @Override
    public void onFrameReady(HandlerAware frame, ProgressCallback progress) {
        int ticket = ++generation;
        if (photo == null || frame == null) {
            result = null;
            return;
        }
        if (progress != null) progress.onStart();
        Bitmap source = photo;
        new Thread(() -> {
            Bitmap composed = compose(source, frame);
            main.post(() -> {
                if (composed != null && ticket == generation) {
                    result = composed;
                    if (active) view.showFrameResult(composed);
                }
                if (progress != null) progress.onFinish();
            });
        }).start();
    }

    /**
     * Ends the frame step (the frames tool calls it as it saves): a frame still being composed is not shown,
     * and the framed result composed so far stays for getResultImage.
     */
    @Override
    public void onFrameError() {
        generation++;
    }

    private static Bitmap compose(Bitmap photo, HandlerAware holder) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        Rect bounds = new Rect(0, 0, width, height);
        if (holder instanceof FrameProvider) {
            FrameProvider provider = (FrameProvider) holder;
            Bitmap frame = provider.getFrame();
            if (frame == null) return null;
            Bitmap mask = provider.getMask();
            Bitmap frameScaled = Bitmap.createScaledBitmap(frame, width, height, true);
            if (mask == null) {
                new Canvas(out).drawBitmap(frameScaled, null, bounds, null);
                return out;
            }
            int[] framePixels = new int[width * height];
            int[] maskPixels = new int[width * height];
            int[] photoPixels = new int[width * height];
            frameScaled.getPixels(framePixels, 0, width, 0, 0, width, height);
            Bitmap.createScaledBitmap(mask, width, height, true).getPixels(maskPixels, 0, width, 0, 0, width, height);
            out.getPixels(photoPixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < photoPixels.length; i++) {
                int m = maskPixels[i];
                int light = (Color.red(m) + Color.green(m) + Color.blue(m)) / 3;
                photoPixels[i] = blend(framePixels[i], photoPixels[i], light);
            }
            out.setPixels(photoPixels, 0, width, 0, 0, width, height);
            return out;
        }
        Drawable drawable = holder.loadDrawable();
        if (drawable == null) return null;
        drawable.setBounds(bounds);
        drawable.draw(new Canvas(out));
        return out;
    }

    private static int blend(int frame, int photo, int photoWeight) {
        int frameWeight = 255 - photoWeight;
        return Color.rgb(
                (Color.red(frame) * frameWeight + Color.red(photo) * photoWeight) / 255,
                (Color.green(frame) * frameWeight + Color.green(photo) * photoWeight) / 255,
                (Color.blue(frame) * frameWeight + Color.blue(photo) * photoWeight) / 255);
    }
}
