package com.caltefen.lovecollage.editor.featuresfoto.mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.caltefen.fitpix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A mosaic stroke painted across the photo is in the bitmap handed back on save. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicDialogFragmentTest {

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void paintedMosaicIsSaved() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) photo.setPixel(x, y, (x / 10 + y / 10) % 2 == 0 ? Color.WHITE : Color.BLUE);
        List<Bitmap> results = new ArrayList<>();
        MosaicDialogFragment dialog = MosaicDialogFragment.newInstance(activity, photo, photo, results::add, false);
        ShadowLooper.idleMainLooper();

        View root = dialog.getView();
        MosaicView mosaicView = root.findViewById(R.id.mosaicView);
        mosaicView.layout(0, 0, 100, 100);
        touch(mosaicView, MotionEvent.ACTION_DOWN, 5, 50);
        touch(mosaicView, MotionEvent.ACTION_MOVE, 95, 50);
        touch(mosaicView, MotionEvent.ACTION_UP, 95, 50);
        root.findViewById(R.id.imgSave).performClick();
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(1, results.size());
        Bitmap saved = results.get(0);
        assertEquals(100, saved.getWidth());
        assertNotEquals(photo.getPixel(15, 50), saved.getPixel(15, 50));
        assertEquals(photo.getPixel(15, 5), saved.getPixel(15, 5));
    }
}
