package app.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.imageeditor.ImageEditViewModel;
import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.view.PhotoEditorView;
import editing.EditMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The body tool opened over a photo in the editor: its deform filter, a tool, save and the premium gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyDialogTest {
    private ImageEditViewModel viewModel;
    private BeautyDialog dialog;
    private View root;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Before
    public void open() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        viewModel = new ViewModelProvider(activity).get(ImageEditViewModel.class);
        Bitmap photo = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        viewModel.setSourceBitmap(photo);
        dialog = BeautyDialog.Companion.show(activity);
        ShadowLooper.idleMainLooper();
        root = dialog.getView();
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> dialog.getDeformFilter() != null && dialog.getPoseDetector() != null);
    }

    @Test
    public void openingOverPhotoCreatesDeformFilterAndDetector() {
        assertNotNull(dialog.getDeformFilter());
        assertNotNull(dialog.getPoseDetector());
        assertSame(viewModel.getSourceBitmap(), ((PhotoEditorView) root.findViewById(R.id.photoEditorView)).getCurrentBitmap());
    }

    @Test
    public void correctToolThenSaveDeliversResultToEditor() throws Exception {
        root.findViewById(R.id.wrapCorrect).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, root.findViewById(R.id.imgSave).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.lstFunction).getVisibility());
        View editor = root.findViewById(R.id.photoEditorView);
        touch(editor, MotionEvent.ACTION_DOWN, 20, 40);
        touch(editor, MotionEvent.ACTION_MOVE, 60, 40);
        touch(editor, MotionEvent.ACTION_UP, 60, 40);

        root.findViewById(R.id.imgSave).performClick();
        waitFor(() -> viewModel.getEditResult().getValue() != null);

        assertNotNull(viewModel.getEditResult().getValue());
        assertEquals(View.VISIBLE, root.findViewById(R.id.lstFunction).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.imgSave).getVisibility());
    }

    @Test
    public void hipToolAsksToUnlockInsteadOfSaving() {
        root.findViewById(R.id.wrapHip).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, root.findViewById(R.id.imgPremium).getVisibility());

        root.findViewById(R.id.imgSave).performClick();
        ShadowLooper.idleMainLooper();

        assertNotNull(viewModel.getUnlockRequest().getValue());
        assertEquals(EditMode.BEAUTY, viewModel.getUnlockRequest().getValue().getMode());
        assertNull(viewModel.getEditResult().getValue());
    }
}
