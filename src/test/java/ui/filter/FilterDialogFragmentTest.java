package ui.filter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterDialogFragmentTest {

    @Test
    public void pickedFilterIsPreviewedAndSavedForThePiece() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        List<Bitmap> saved = new ArrayList<>();
        FilterDialogFragment dialog = FilterDialogFragment.newInstance(activity, saved::add, photo, BitmapScaler.splitBitmap(photo));
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.requireView();

        RecyclerView filters = root.findViewById(R.id.rvFilterView);
        filters.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 1000, 200);
        // Entry 1 is "Mono".
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        View loading = root.findViewById(R.id.loadingView);
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.findViewById(R.id.imgSave).performClick();

        int pixel = saved.get(0).getPixel(5, 5);
        assertEquals(Color.red(pixel), Color.green(pixel), 1);
        assertEquals(Color.rgb(200, 40, 40), photo.getPixel(5, 5));
    }
}
