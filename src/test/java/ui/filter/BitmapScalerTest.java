package ui.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapScalerTest {

    @Test
    public void namedFilterRecoloursACopyOfTheBitmap() {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));

        int mono = BitmapScaler.applyFilter(photo, "Mono").getPixel(3, 3);
        assertEquals(Color.red(mono), Color.green(mono), 1);
        assertEquals(Color.green(mono), Color.blue(mono), 1);
        int warm = BitmapScaler.applyFilter(photo, "Warm").getPixel(3, 3);
        assertTrue(Color.red(warm) > 200 && Color.blue(warm) < 40);
        assertEquals(Color.rgb(200, 40, 40), photo.getPixel(3, 3));
        assertEquals(BitmapScaler.DEFAULT_FILTERS.length, BitmapScaler.splitBitmap(photo).size());
    }

    @Test
    public void blurSoftensAnEdge() {
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        for (int y = 0; y < 20; y++) {
            for (int x = 10; x < 20; x++) {
                photo.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap blurred = BitmapScaler.getBlurImageFromBitmap(photo, 3f);
        int left = Color.red(blurred.getPixel(9, 10));
        int right = Color.red(blurred.getPixel(10, 10));
        assertTrue(left > 0 && left < 255 && right > left && right < 255);
        assertEquals(0, Color.red(blurred.getPixel(0, 10)));
    }
}
