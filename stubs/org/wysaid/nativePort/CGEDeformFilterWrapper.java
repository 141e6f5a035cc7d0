// Stand-in for CGE's org.wysaid.nativePort.CGEDeformFilterWrapper (native mesh-deform filter, not
// served by Maven Central), with the slim/height strokes of the fork the app was built against.
// It deforms nothing: the strokes are taken and the image is handed on as given.
package org.wysaid.nativePort;

import java.util.concurrent.atomic.AtomicLong;

public class CGEDeformFilterWrapper {
    private static final AtomicLong NEXT_ADDRESS = new AtomicLong(1);

    private long nativeAddress;

    private CGEDeformFilterWrapper() {
        nativeAddress = NEXT_ADDRESS.getAndIncrement();
    }

    /** A filter for a width x height image with a mesh of one point every stride pixels. */
    public static CGEDeformFilterWrapper create(int width, int height, float stride) {
        if (width <= 0 || height <= 0 || stride <= 0) {
            return null;
        }
        return new CGEDeformFilterWrapper();
    }

    public long getNativeAddress() {
        return nativeAddress;
    }

    public void setUndoSteps(int steps) {
    }

    public void restore() {
    }

    public void forwardDeform(float startX, float startY, float endX, float endY, float w, float h,
            float radius, float intensity) {
    }

    public void bloatDeform(float x, float y, float w, float h, float radius, float intensity) {
    }

    public void wrinkleDeform(float x, float y, float w, float h, float radius, float intensity) {
    }

    public void forwardDeformSlim(float startX, float startY, float endX, float endY, float w, float h,
            float intensity) {
    }

    public void forwardDeformHigh(float startX, float startY, float endX, float endY, float w, float h,
            float intensity) {
    }

    /** recycle: whether the native object is freed now (true) or left to the GL context. */
    public void release(boolean recycle) {
        nativeAddress = 0;
    }
}
