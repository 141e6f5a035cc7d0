package devserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The server stand-in records a report sent to it and serves a file, over HTTPS by host name. */
public class DevServerTest {
    @After
    public void tearDown() {
        DevServer.stop();
    }

    @Test
    public void recordsPostAndServesFile() throws Exception {
        Path folder = Files.createTempDirectory("devserver");
        byte[] frame = {1, 2, 3, 4, 5};
        Files.createDirectories(folder.resolve("a-frames"));
        Files.write(folder.resolve("a-frames/frame1.png"), frame);
        DevServer server = DevServer.start(folder);

        HttpURLConnection post = (HttpURLConnection) new URL("https://backend.example/reg_purch_fcm.php?sku=s1").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("token=t1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        HttpURLConnection get = (HttpURLConnection) new URL("https://downloads.example/a-frames/frame1.png").openConnection();
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(frame, in.readAllBytes());
        }

        List<DevServer.Request> requests = server.requests();
        assertEquals("POST https://backend.example/reg_purch_fcm.php?sku=s1", requests.get(0).toString());
        assertEquals("token=t1", requests.get(0).bodyText());
        assertEquals(404, ((HttpURLConnection) new URL("http://downloads.example/a-frames/none.png").openConnection()).getResponseCode());
    }
}
