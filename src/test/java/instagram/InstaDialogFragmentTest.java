package instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
public class InstaDialogFragmentTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickItem(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void savesTheFramedPhotoOnTheChosenBackgroundAndClosesWithoutResult() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        List<Bitmap> results = new ArrayList<>();
        InstaDialogFragment dialog = InstaDialogFragment.newInstance(activity, results::add, photo, photo, true);
        idle();
        View root = dialog.requireView();

        root.findViewById(R.id.background).performClick();
        // Entry 2 of the backgrounds is black.
        clickItem(root, R.id.rv_background, 2);
        root.findViewById(R.id.imgSave).performClick();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }

        Bitmap square = results.get(0);
        assertEquals(square.getWidth(), square.getHeight());
        // The wide photo sits in the middle of the square, the background shows above it.
        assertEquals(Color.BLACK, square.getPixel(2, 2));
        assertEquals(Color.RED, square.getPixel(square.getWidth() / 2, square.getHeight() / 2));
        idle();
        assertFalse(dialog.isAdded());

        InstaDialogFragment second = InstaDialogFragment.newInstance(activity, results::add, photo, photo, true);
        idle();
        assertTrue(second.isAdded());
        second.requireView().findViewById(R.id.imgClose).performClick();
        idle();
        assertFalse(second.isAdded());
        assertEquals(1, results.size());
    }
}
