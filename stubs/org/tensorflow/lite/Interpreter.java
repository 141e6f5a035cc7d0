// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (its native runtime is built for
// Android and cannot load on this JVM; InterpreterApi, Delegate and DataType come from the served
// tensorflow-lite-api). It runs no model. It reads the first input as an image (a [1][H][W][C]
// array, a [1][C][H][W] array (taken so when C is smaller than W), or a ByteBuffer of float32 RGB
// pixels such as a TensorImage's) and fills each output ByteBuffer by a plain rule:
// - the output holds per pixel as many float32 values (or, when that is not a whole number, uint8
//   values) as the buffer gives for the input's pixel count;
// - an output with the input's channel count is a copy of the input (uint8 values are rounded and
//   clamped to 0..255);
// - any other output is a mask: every channel of a pixel is 1 where the pixel's luminance is above
//   the median luminance of the input, else 0 (uint8: 255 or 0).
package org.tensorflow.lite;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class Interpreter {
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null) {
            throw new IllegalArgumentException("Model ByteBuffer should be non-null.");
        }
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[] {input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        if (inputs == null || inputs.length == 0 || outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Inputs and outputs should not be empty.");
        }
        Image image = Image.read(inputs[0]);
        for (Object output : outputs.values()) {
            if (!(output instanceof ByteBuffer)) {
                throw new IllegalArgumentException("Outputs of this stand-in are ByteBuffers.");
            }
            image.fill((ByteBuffer) output);
        }
    }

    public void close() {
        closed = true;
    }

    public static class Options extends InterpreterApi.Options {
        @Override
        public Options setNumThreads(int numThreads) {
            super.setNumThreads(numThreads);
            return this;
        }

        @Override
        public Options addDelegate(Delegate delegate) {
            super.addDelegate(delegate);
            return this;
        }
    }

    /** The first input as pixels (row-major) with their channel values. */
    private static final class Image {
        final int pixels;
        final int channels;
        final float[] values; // pixel-major: values[p * channels + c]

        Image(int pixels, int channels, float[] values) {
            this.pixels = pixels;
            this.channels = channels;
            this.values = values;
        }

        static Image read(Object input) {
            if (input instanceof ByteBuffer) {
                ByteBuffer buf = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
                buf.rewind();
                float[] v = new float[buf.remaining() / 4];
                for (int i = 0; i < v.length; i++) {
                    v[i] = buf.getFloat(i * 4);
                }
                return new Image(v.length / 3, 3, v);
            }
            if (input == null || !input.getClass().isArray()) {
                throw new IllegalArgumentException("Input should be an array or a ByteBuffer.");
            }
            int[] shape = shapeOf(input);
            float[] flat = new float[Arrays.stream(shape).reduce(1, (a, b) -> a * b)];
            flatten(input, flat, new int[] {0});
            if (shape.length == 4 && shape[1] < shape[3]) {
                // [1][C][H][W]: regroup the planes into pixels.
                int c = shape[1];
                int n = shape[2] * shape[3];
                float[] v = new float[flat.length];
                for (int p = 0; p < n; p++) {
                    for (int k = 0; k < c; k++) {
                        v[p * c + k] = flat[k * n + p];
                    }
                }
                return new Image(n, c, v);
            }
            int c = shape.length >= 3 ? shape[shape.length - 1] : 1;
            return new Image(flat.length / c, c, flat);
        }

        void fill(ByteBuffer out) {
            int bytesPerPixel = pixels == 0 ? 0 : out.capacity() / pixels;
            if (bytesPerPixel == 0 || out.capacity() % pixels != 0) {
                throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with "
                        + out.capacity() + " bytes from an input of " + pixels + " pixels.");
            }
            boolean asFloat = bytesPerPixel % 4 == 0;
            int outChannels = asFloat ? bytesPerPixel / 4 : bytesPerPixel;
            boolean[] bright = outChannels == channels ? null : brighterHalf();
            for (int p = 0; p < pixels; p++) {
                for (int k = 0; k < outChannels; k++) {
                    float value = bright == null ? values[p * channels + k] : (bright[p] ? 1f : 0f);
                    int index = p * outChannels + k;
                    if (asFloat) {
                        out.putFloat(index * 4, value);
                    } else {
                        float scaled = bright == null ? value : value * 255f;
                        out.put(index, (byte) Math.max(0, Math.min(255, Math.round(scaled))));
                    }
                }
            }
        }

        private boolean[] brighterHalf() {
            float[] luma = new float[pixels];
            for (int p = 0; p < pixels; p++) {
                int o = p * channels;
                luma[p] = channels >= 3
                        ? 0.299f * values[o] + 0.587f * values[o + 1] + 0.114f * values[o + 2]
                        : values[o];
            }
            float[] sorted = luma.clone();
            Arrays.sort(sorted);
            float median = sorted[sorted.length / 2];
            boolean[] bright = new boolean[pixels];
            for (int p = 0; p < pixels; p++) {
                bright[p] = luma[p] > median;
            }
            return bright;
        }

        private static int[] shapeOf(Object array) {
            int depth = 0;
            for (Class<?> c = array.getClass(); c.isArray(); c = c.getComponentType()) {
                depth++;
            }
            int[] shape = new int[depth];
            Object level = array;
            for (int d = 0; d < depth; d++) {
                shape[d] = Array.getLength(level);
                if (d + 1 < depth) {
                    level = Array.get(level, 0);
                }
            }
            return shape;
        }

        private static void flatten(Object array, float[] flat, int[] at) {
            if (array instanceof float[]) {
                float[] a = (float[]) array;
                System.arraycopy(a, 0, flat, at[0], a.length);
                at[0] += a.length;
            } else if (array instanceof Object[]) {
                for (Object item : (Object[]) array) {
                    flatten(item, flat, at);
                }
            } else {
                int n = Array.getLength(array);
                for (int i = 0; i < n; i++) {
                    flat[at[0]++] = ((Number) Array.get(array, i)).floatValue();
                }
            }
        }
    }
}
