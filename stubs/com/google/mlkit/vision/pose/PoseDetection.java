// Stand-in for ML Kit's com.google.mlkit.vision.pose.PoseDetection (not served by Maven Central):
// hands out the stand-in pose detector.
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

public class PoseDetection {
    private PoseDetection() {
    }

    public static PoseDetector getClient(PoseDetectorOptions options) {
        return new PoseDetector();
    }
}
