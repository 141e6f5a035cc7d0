// Stand-in for ML Kit's com.google.mlkit.vision.pose.defaults.PoseDetectorOptions (not served by
// Maven Central): the detector mode and preferred hardware the pose caller sets.
package com.google.mlkit.vision.pose.defaults;

public class PoseDetectorOptions {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;
    public static final int CPU = 1;
    public static final int CPU_GPU = 2;

    final int detectorMode;

    private PoseDetectorOptions(Builder b) {
        detectorMode = b.detectorMode;
    }

    public static class Builder {
        private int detectorMode = STREAM_MODE;

        public Builder setDetectorMode(int mode) {
            detectorMode = mode;
            return this;
        }

        /** No hardware is used by this stand-in; accepted for the caller. */
        public Builder setPreferredHardwareConfigs(int... configs) {
            return this;
        }

        public PoseDetectorOptions build() {
            return new PoseDetectorOptions(this);
        }
    }
}
