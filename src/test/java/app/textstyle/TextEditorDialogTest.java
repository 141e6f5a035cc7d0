package app.textstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.caltefen.fitpix.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextEditorDialogTest {

    @Test
    public void doneHandsOnTheTypedTextAndClosingWithoutItCancels() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        TextEditorDialog.TextEditorListener listener = new TextEditorDialog.TextEditorListener() {
            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onDone(TextStyle textStyle) {
                events.add("done " + textStyle.getText());
            }
        };

        TextEditorDialog dialog = TextEditorDialog.create(activity);
        dialog.setListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.requireView().findViewById(R.id.add_text_edit_text)).setText(" Hello ");
        dialog.requireView().findViewById(R.id.add_text_done_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());

        TextEditorDialog second = TextEditorDialog.create(activity);
        second.setListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isAdded());
        second.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("done Hello", "cancel"), events);
    }
}
