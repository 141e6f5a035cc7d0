package effects;

import android.graphics.Bitmap;

/** The mosaic look: the picture as square blocks of one colour each, about 40 blocks across. */
public class MosaicEffect {
    public static Bitmap apply(Bitmap bitmap) {
        int block = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 40);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / block),
                Math.max(1, bitmap.getHeight() / block), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
    }
}
