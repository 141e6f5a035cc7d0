// Stand-in for ML Kit's com.google.mlkit.vision.pose.Pose (not served by Maven Central): the
// landmarks of one detected body.
package com.google.mlkit.vision.pose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Pose {
    private final Map<Integer, PoseLandmark> landmarks;

    Pose(Map<Integer, PoseLandmark> landmarks) {
        this.landmarks = landmarks;
    }

    /** Null when the landmark was not detected. */
    public PoseLandmark getPoseLandmark(int landmarkType) {
        return landmarks.get(landmarkType);
    }

    public List<PoseLandmark> getAllPoseLandmarks() {
        return new ArrayList<>(landmarks.values());
    }
}
