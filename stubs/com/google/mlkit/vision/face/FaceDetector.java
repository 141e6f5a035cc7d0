// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (not served by Maven Central).
// It runs no model: for any non-empty image it reports one upright face placed by proportion
// within that image (box 15%..85% of the width, 10%..90% of the height, eyes at 35% height and
// 30%/70% width, nose base at 55%, mouth at 70%), with landmarks and contours when the options ask
// for them, so that the tools after it work on the image they were given.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceDetector implements Closeable {
    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (w <= 0 || h <= 0) {
            return Tasks.forResult(Collections.<Face>emptyList());
        }
        return Tasks.forResult(Collections.singletonList(placeFace(w, h)));
    }

    @Override
    public void close() {
        closed = true;
    }

    private Face placeFace(float w, float h) {
        Rect box = new Rect(Math.round(0.15f * w), Math.round(0.10f * h),
                Math.round(0.85f * w), Math.round(0.90f * h));
        Map<Integer, FaceLandmark> landmarks = new HashMap<>();
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            landmark(landmarks, FaceLandmark.LEFT_EYE, 0.30f * w, 0.35f * h);
            landmark(landmarks, FaceLandmark.RIGHT_EYE, 0.70f * w, 0.35f * h);
            landmark(landmarks, FaceLandmark.LEFT_EAR, 0.15f * w, 0.45f * h);
            landmark(landmarks, FaceLandmark.RIGHT_EAR, 0.85f * w, 0.45f * h);
            landmark(landmarks, FaceLandmark.NOSE_BASE, 0.50f * w, 0.55f * h);
            landmark(landmarks, FaceLandmark.LEFT_CHEEK, 0.30f * w, 0.60f * h);
            landmark(landmarks, FaceLandmark.RIGHT_CHEEK, 0.70f * w, 0.60f * h);
            landmark(landmarks, FaceLandmark.MOUTH_LEFT, 0.38f * w, 0.70f * h);
            landmark(landmarks, FaceLandmark.MOUTH_RIGHT, 0.62f * w, 0.70f * h);
            landmark(landmarks, FaceLandmark.MOUTH_BOTTOM, 0.50f * w, 0.75f * h);
        }
        Map<Integer, FaceContour> contours = new HashMap<>();
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            // Face oval: 36 points clockwise from the top of the head, point 18 at the chin.
            List<PointF> oval = new ArrayList<>();
            for (int i = 0; i < 36; i++) {
                double a = 2 * Math.PI * i / 36;
                oval.add(new PointF(box.exactCenterX() + (float) Math.sin(a) * box.width() / 2f,
                        box.exactCenterY() - (float) Math.cos(a) * box.height() / 2f));
            }
            contours.put(FaceContour.FACE, new FaceContour(oval));
            contours.put(FaceContour.LEFT_EYEBROW_TOP, line(0.22f * w, 0.29f * h, 0.40f * w, 0.28f * h, 5, -0.02f * h));
            contours.put(FaceContour.RIGHT_EYEBROW_TOP, line(0.60f * w, 0.28f * h, 0.78f * w, 0.29f * h, 5, -0.02f * h));
            contours.put(FaceContour.NOSE_BRIDGE, line(0.50f * w, 0.36f * h, 0.50f * w, 0.50f * h, 2, 0));
            contours.put(FaceContour.NOSE_BOTTOM, line(0.44f * w, 0.55f * h, 0.56f * w, 0.55f * h, 3, 0.01f * h));
            contours.put(FaceContour.UPPER_LIP_TOP, line(0.38f * w, 0.70f * h, 0.62f * w, 0.70f * h, 11, -0.03f * h));
            // The lower lip runs from the right corner back to the left one.
            contours.put(FaceContour.LOWER_LIP_BOTTOM, line(0.62f * w, 0.70f * h, 0.38f * w, 0.70f * h, 9, 0.04f * h));
        }
        return new Face(box, 0f, 0f, landmarks, contours);
    }

    private static void landmark(Map<Integer, FaceLandmark> map, int type, float x, float y) {
        map.put(type, new FaceLandmark(new PointF(x, y)));
    }

    /** count points from (x0, y0) to (x1, y1), bowed by bow at the middle. */
    private static FaceContour line(float x0, float y0, float x1, float y1, int count, float bow) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            float t = count == 1 ? 0f : i / (float) (count - 1);
            float arc = (float) Math.sin(Math.PI * t);
            points.add(new PointF(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t + bow * arc));
        }
        return new FaceContour(points);
    }
}
