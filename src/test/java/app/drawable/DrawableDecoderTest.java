package app.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrawableDecoderTest {
    @Test
    public void wrapsADrawableSizedByItsPixelsAndHandsOutCopies() {
        Bitmap bitmap = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        BitmapDrawable source = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        Resource<Drawable> resource = new DrawableDecoder().decode(source, 10, 20, new Options());

        assertEquals(source.getIntrinsicWidth() * source.getIntrinsicHeight() * 4, resource.getSize());
        Drawable copy = resource.get();
        assertNotSame(source, copy);
        assertSame(bitmap, ((BitmapDrawable) copy).getBitmap());
    }
}
