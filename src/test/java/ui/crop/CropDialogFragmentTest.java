package ui.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropDialogFragmentTest {

    @Test
    public void ratioTurnAndFlipShapeTheCroppedPhoto() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        for (int y = 0; y < 20; y++) {
            for (int x = 20; x < 40; x++) {
                photo.setPixel(x, y, Color.BLUE);
            }
        }
        List<Bitmap> results = new ArrayList<>();
        CropDialogFragment dialog = CropDialogFragment.newInstance(activity, results::add, photo, true);
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.requireView();

        RecyclerView ratios = root.findViewById(R.id.fixed_ratio_list);
        ratios.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        ratios.layout(0, 0, 1000, 100);
        // Entry 0 is the free crop, entry 1 is 1:1.
        ratios.findViewHolderForAdapterPosition(1).itemView.performClick();
        root.findViewById(R.id.rotate).performClick();
        root.findViewById(R.id.v_flip).performClick();
        root.findViewById(R.id.imgSave).performClick();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Bitmap cropped = results.get(0);
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        // Turned a quarter clockwise the red left half lies on top; flipped vertically, below.
        assertEquals(Color.BLUE, cropped.getPixel(10, 3));
        assertEquals(Color.RED, cropped.getPixel(10, 16));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
