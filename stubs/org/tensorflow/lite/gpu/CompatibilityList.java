// Stand-in for TensorFlow Lite's org.tensorflow.lite.gpu.CompatibilityList (native GPU check,
// built for Android only): this machine has no GPU, so no device is supported.
package org.tensorflow.lite.gpu;

public class CompatibilityList {
    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }
}
