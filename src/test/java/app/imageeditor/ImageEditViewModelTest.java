package app.imageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import devserver.DevServer;

/** Model download from the models server into external Downloads, and a missing model. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditViewModelTest {

    @After
    public void tearDown() {
        DevServer.stop();
    }

    private static void awaitDownloadEnd(ImageEditViewModel vm) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        } while (!Boolean.FALSE.equals(vm.getDownloadingStateData().getValue()) && System.currentTimeMillis() < end);
    }

    @Test
    public void downloadsModelAndReportsItsSize() throws Exception {
        Path folder = Files.createTempDirectory("models");
        Files.createDirectories(folder.resolve("nn"));
        Files.write(folder.resolve("nn/style1"), new byte[40000]);
        DevServer.start(folder);
        Application app = RuntimeEnvironment.getApplication();
        ImageEditViewModel vm = new ImageEditViewModel(app);

        vm.downloadFromUrl(app, "https://models.example/nn/style1");
        awaitDownloadEnd(vm);
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "style1");
        assertEquals(40000, file.length());
        assertEquals("style1", vm.getDownloadResultData().getValue().getFirst());
        assertEquals("40000", vm.getDownloadResultData().getValue().getSecond());
        assertEquals(Boolean.TRUE, vm.getDownloadCompleteData().getValue());
        assertEquals(Integer.valueOf(100), vm.getDownloadProgressData().getValue());

        vm.downloadFromUrl(app, "https://models.example/nn/missing");
        awaitDownloadEnd(vm);
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "missing").exists());
        assertEquals("style1", vm.getDownloadResultData().getValue().getFirst());
        assertTrue(file.exists());
    }

    /** The edited photo goes to the site with its tag and edit log only once sending is switched on. */
    @Test
    public void sendsPhotoOnlyWhenSendingIsOn() throws Exception {
        DevServer server = DevServer.start(Files.createTempDirectory("site"));
        Application app = RuntimeEnvironment.getApplication();
        ImageEditViewModel vm = new ImageEditViewModel(app);
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        vm.sendPhoto(app, photo, "save", List.of("crop_apply"), List.of());
        vm.setSendPhoto(true);
        vm.sendPhoto(app, photo, "exit", List.of("crop_apply", "blur_apply"), List.of("text_selected"));
        long end = System.currentTimeMillis() + 20000;
        while (server.requests().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(1, server.requests().size());
        DevServer.Request request = server.requests().get(0);
        assertEquals("POST", request.method);
        assertTrue(request.url.endsWith("/send_photo"));
        String body = request.bodyText();
        assertTrue(body.contains("exit"));
        assertTrue(body.contains("crop_apply,blur_apply"));
        assertTrue(body.contains("text_selected"));
    }
}
