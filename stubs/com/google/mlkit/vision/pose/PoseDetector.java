// Stand-in for ML Kit's com.google.mlkit.vision.pose.PoseDetector (not served by Maven Central).
// It runs no model: for any non-empty image it reports one upright, front-facing body placed by
// proportion within that image (shoulders at 25% height, hips at 55%, knees at 75%, ankles at
// 93%; the left side at the smaller x), so that the tools after it work on the image given.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PoseDetector implements Closeable {
    private boolean closed;

    PoseDetector() {
    }

    public Task<Pose> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        float w = image.getWidth();
        float h = image.getHeight();
        Map<Integer, PoseLandmark> landmarks = new LinkedHashMap<>();
        if (w > 0 && h > 0) {
            put(landmarks, PoseLandmark.LEFT_SHOULDER, 0.35f * w, 0.25f * h);
            put(landmarks, PoseLandmark.RIGHT_SHOULDER, 0.65f * w, 0.25f * h);
            put(landmarks, PoseLandmark.LEFT_ELBOW, 0.28f * w, 0.40f * h);
            put(landmarks, PoseLandmark.RIGHT_ELBOW, 0.72f * w, 0.40f * h);
            put(landmarks, PoseLandmark.LEFT_WRIST, 0.25f * w, 0.55f * h);
            put(landmarks, PoseLandmark.RIGHT_WRIST, 0.75f * w, 0.55f * h);
            put(landmarks, PoseLandmark.LEFT_HIP, 0.40f * w, 0.55f * h);
            put(landmarks, PoseLandmark.RIGHT_HIP, 0.60f * w, 0.55f * h);
            put(landmarks, PoseLandmark.LEFT_KNEE, 0.40f * w, 0.75f * h);
            put(landmarks, PoseLandmark.RIGHT_KNEE, 0.60f * w, 0.75f * h);
            put(landmarks, PoseLandmark.LEFT_ANKLE, 0.40f * w, 0.93f * h);
            put(landmarks, PoseLandmark.RIGHT_ANKLE, 0.60f * w, 0.93f * h);
        }
        return Tasks.forResult(new Pose(landmarks));
    }

    @Override
    public void close() {
        closed = true;
    }

    private static void put(Map<Integer, PoseLandmark> map, int type, float x, float y) {
        map.put(type, new PoseLandmark(new PointF(x, y)));
    }
}
