package ui.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap helpers of the editors: scaling, blurs, and the colour filters and overlays offered in
 * the filter lists. Every method returns a new bitmap and leaves its input as it was.
 */
public class BitmapScaler {

    /**
     * A named colour matrix (4 x 5, as ColorMatrix takes it). Premium filters need unlocking.
     */
    public static class FilterItem {
        public final String name;
        public final float[] matrix;
        public final boolean premium;

        public FilterItem(String name, float[] matrix, boolean premium) {
            this.name = name;
            this.matrix = matrix;
            this.premium = premium;
        }
    }

    private static float[] saturation(float s) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(s);
        return m.getArray();
    }

    private static float[] scaleAndShift(float r, float g, float b, float shift) {
        return new float[]{r, 0, 0, 0, shift, 0, g, 0, 0, shift, 0, 0, b, 0, shift, 0, 0, 0, 1, 0};
    }

    private static float[] tint(int r, int g, int b, float amount) {
        float k = 1 - amount;
        return new float[]{k, 0, 0, 0, r * amount, 0, k, 0, 0, g * amount, 0, 0, k, 0, b * amount, 0, 0, 0, 1, 0};
    }

    public static final FilterItem[] DEFAULT_FILTERS = {
            new FilterItem("Original", scaleAndShift(1, 1, 1, 0), false),
            new FilterItem("Mono", saturation(0), false),
            new FilterItem("Sepia", new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0}, false),
            new FilterItem("Vivid", saturation(1.6f), false),
            new FilterItem("Warm", scaleAndShift(1.15f, 1.0f, 0.85f, 0), false),
            new FilterItem("Cool", scaleAndShift(0.85f, 1.0f, 1.15f, 0), true),
            new FilterItem("Fade", scaleAndShift(0.8f, 0.8f, 0.8f, 40), true),
            new FilterItem("Bright", scaleAndShift(1.2f, 1.2f, 1.2f, 10), true),
    };

    public static final FilterItem[] OVERLAY_CONFIG = {
            new FilterItem("Rose", tint(255, 120, 160, 0.3f), false),
            new FilterItem("Gold", tint(255, 200, 80, 0.3f), false),
            new FilterItem("Teal", tint(40, 180, 180, 0.3f), true),
            new FilterItem("Violet", tint(140, 80, 220, 0.3f), true),
    };

    public static Bitmap applyFilter(Bitmap bitmap, FilterItem item) {
        return applyFilter(bitmap, item, 1f);
    }

    /** At the intensity: 0 leaves the colours as they are, 1 gives the whole filter. */
    public static Bitmap applyFilter(Bitmap bitmap, FilterItem item, float intensity) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float[] matrix = new ColorMatrix().getArray();
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] += (item.matrix[i] - matrix[i]) * intensity;
        }
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static Bitmap applyFilter(Bitmap bitmap, String name) {
        return applyFilter(bitmap, name, 1f);
    }

    /**
     * Applies the filter or overlay of that name at the intensity; an unknown name gives an
     * unchanged copy.
     */
    public static Bitmap applyFilter(Bitmap bitmap, String name, float intensity) {
        for (FilterItem[] items : new FilterItem[][]{DEFAULT_FILTERS, OVERLAY_CONFIG}) {
            for (FilterItem item : items) {
                if (item.name.equals(name)) {
                    return applyFilter(bitmap, item, intensity);
                }
            }
        }
        return cloneBitmap(bitmap);
    }

    /**
     * One preview of the bitmap for each of DEFAULT_FILTERS, in the same order.
     */
    public static List<Bitmap> splitBitmap(Bitmap thumbnail) {
        List<Bitmap> previews = new ArrayList<>();
        for (FilterItem item : DEFAULT_FILTERS) {
            previews.add(applyFilter(thumbnail, item));
        }
        return previews;
    }

    /**
     * One preview of the bitmap for each of OVERLAY_CONFIG, in the same order.
     */
    public static List<Bitmap> getLstBitmapWithOverlay(Bitmap thumbnail) {
        List<Bitmap> previews = new ArrayList<>();
        for (FilterItem item : OVERLAY_CONFIG) {
            previews.add(applyFilter(thumbnail, item));
        }
        return previews;
    }

    public static Bitmap getBlackAndWhiteImageFromBitmap(Bitmap bitmap) {
        return applyFilter(bitmap, DEFAULT_FILTERS[1]);
    }

    public static Bitmap cloneBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Scales down so that the longer side is at most 1920 pixels.
     */
    public static Bitmap scale(Bitmap bitmap) {
        float factor = 1920f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return factor < 1 ? scale(bitmap, factor) : cloneBitmap(bitmap);
    }

    public static Bitmap scale(Bitmap bitmap, float factor) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
    }

    public static Bitmap blur(Bitmap bitmap) {
        return getBlurImageFromBitmap(bitmap, 10f);
    }

    /**
     * Blurs at a reduced size (the scale) with the given radius, then returns it at full size.
     */
    public static Bitmap blur(Bitmap bitmap, float scale, Integer radius) {
        Bitmap small = scale(bitmap, scale);
        Bitmap blurred = getBlurImageFromBitmap(small, radius == null ? 10 : radius);
        return Bitmap.createScaledBitmap(blurred, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * Box blur of the given radius in pixels, run twice across and twice down.
     */
    public static Bitmap getBlurImageFromBitmap(Bitmap bitmap, float radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int r = Math.max(1, Math.round(radius));
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, w, h, r, true);
            boxBlur(buffer, pixels, w, h, r, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean across) {
        int lines = across ? h : w;
        int length = across ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = across ? in[line * w + k] : in[k * w + line];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                int value = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
                if (across) {
                    out[line * w + i] = value;
                } else {
                    out[i * w + line] = value;
                }
            }
        }
    }
}
