package capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureManagerTest {

    @Test
    public void captureIntentWritesToAProviderUriThatLeadsToTheNewFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureManager manager = new CaptureManager(activity);
        Intent intent = manager.createCaptureIntent();

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.caltefen.fitpix.provider", output.getAuthority());
        assertEquals(output.toString(), manager.getCurrentPhotoPath());

        // The camera app writes the shot to the uri it was given; the app's FileProvider routes
        // that uri to the new file
        byte[] shot = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        try (OutputStream out = new FileOutputStream(manager.getPhotoFile())) {
            out.write(shot);
        }
        try (Cursor c = activity.getContentResolver().query(Uri.parse(manager.getCurrentPhotoPath()), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(manager.getPhotoFile().getName(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(shot.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
