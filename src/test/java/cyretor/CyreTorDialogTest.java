package cyretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyreTorDialogTest {

    @Test
    public void pickingAColourShowsTheGreyscalePreviewAndKeepsThePhoto() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        CyreTorDialog dialog = CyreTorDialog.newInstance(activity, photo, true);
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.requireView();

        RecyclerView colours = root.findViewById(R.id.rvColorBush);
        colours.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        colours.layout(0, 0, 2000, 100);
        colours.findViewHolderForAdapterPosition(1).itemView.performClick();

        Bitmap preview = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.preview)).getDrawable()).getBitmap();
        assertNotSame(photo, preview);
        int pixel = preview.getPixel(10, 10);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
        assertEquals(Color.RED, photo.getPixel(10, 10));
    }
}
