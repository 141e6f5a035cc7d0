package storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small text files kept in the "instrument" folder of the temporary directory (on Android the app's
 * cache directory), such as the error records of ErrorLog.
 */
public final class FileStorage {
    private FileStorage() {}

    private static File file(String fileName) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "instrument");
        dir.mkdirs();
        return new File(dir, fileName);
    }

    /**
     * Returns the file's JSON object, or null when it is missing or unreadable; an unreadable file
     * is deleted when deleteOnError is set.
     */
    public static JSONObject readJson(String fileName, boolean deleteOnError) {
        File file = file(fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            if (deleteOnError) {
                file.delete();
            }
            return null;
        }
    }

    public static void delete(String fileName) {
        file(fileName).delete();
    }

    public static void write(String fileName, String content) {
        try {
            Files.write(file(fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A record that cannot be written is dropped.
        }
    }
}
