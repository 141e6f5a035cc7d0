// Stand-in for TensorFlow Lite's org.tensorflow.lite.gpu.GpuDelegate (native GPU delegate, built
// for Android only). There is no GPU here; the stand-in Interpreter runs the same way with it.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate(Options options) {
    }

    @Override
    public long getNativeHandle() {
        return 0;
    }

    public static class Options {
        public Options setInferencePreference(int preference) {
            return this;
        }

        public Options setPrecisionLossAllowed(boolean allowed) {
            return this;
        }

        public Options setQuantizedModelsAllowed(boolean allowed) {
            return this;
        }
    }
}
