package app.textstyle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Done with typed text is the collage's text job (CollageTest); this is the other way out. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorDialogTest {

    @Test
    public void closingWithoutDoneCancels() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        TextEditorDialog dialog = TextEditorDialog.create(activity);
        dialog.setListener(new TextEditorDialog.TextEditorListener() {
            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onDone(TextStyle textStyle) {
                events.add("done");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("cancel"), events);
    }
}
