/*
 * Downloads frame, background or sticker image files in the background and records which ids were
 * fetched. onPreExecute prepares the target directory and checks connectivity. doInBackground
 * reads a JSON array of entries, downloads each entry's file variants and records the id either in
 * the "frames" table or in a comma-separated SharedPreferences list, while onProgressUpdate turns
 * bytes received into a percentage of the expected total. The five-argument constructor serves
 * frames and opens a database; the six-argument one serves backgrounds or stickers and leaves it
 * null. onPostExecute reports completion only when the run finished without a JSON or IO error.
 */
package app.resources2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import app.resources3.DatabaseManager;
import app.resources3.FrameRepository;

import com.caltefen.fitpix.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class IxlaRaTask extends AsyncTask<String, Integer, Void> {

    private Context context;

    private boolean networkReady = false;
    /**
     * total_size is the expected byte count given by the caller; total_done counts bytes received
     * across all files.
     */
    private int total_size = 0;
    private int total_done = 0;
    /**
     * Set only when every entry was processed without a JSON or IO error.
     */
    private boolean completed = false;
    /**
     * Every file written in this run, kept so onCancelled can delete them.
     */
    private ArrayList<File> files = new ArrayList<>();
    private ResourceManager.ProgressListener progressListener;
    private ResourceManager.CompletionListener completionListener;

    private File targetDir;
    /**
     * Null for frames; "/stickers/" or "/backgrounds/" otherwise. It shapes both the URL and the
     * file name suffix.
     */
    private String folder;

    private Boolean isStickers = false;

    private SQLiteDatabase database;

    final String baseUrl;

    /**
     * Files per id: 3 for frames, 1 for backgrounds and stickers.
     */
    private int variantCount = 3;

    public IxlaRaTask(Context context, int totalSize, String domain, ResourceManager.ProgressListener progressListener, ResourceManager.CompletionListener completionListener) {
        this.context = context;
        this.progressListener = progressListener;
        // Only this constructor opens the database, so database is non-null only for frame tasks.
        this.database = DatabaseManager.getInstance().openDatabase();
        this.total_size = totalSize;
        this.baseUrl = "http://" + domain + "/frames/";
        this.completionListener = completionListener;
        this.variantCount = 3;
    }

    public IxlaRaTask(Context context, int totalSize, String domain, ResourceManager.ProgressListener progressListener, ResourceManager.CompletionListener completionListener, boolean isStickers) {
        this.context = context;
        this.progressListener = progressListener;
        this.isStickers = isStickers;
        this.total_size = totalSize;
        // database stays null here, so fetched ids go to SharedPreferences.
        this.variantCount = 1;
        this.folder = isStickers ? "/stickers/" : "/backgrounds/";
        this.baseUrl = "https://" + domain + this.folder;
        this.completionListener = completionListener;
    }

    /**
     * Rejects any name whose canonical path leaves targetDir, such as one containing "../". It
     * throws IOException, which ends the whole run in doInBackground's catch.
     */
    private File resolveInTargetDir(String name) throws IOException {
        File file = new File(targetDir, name);
        String base = targetDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private void downloadFile(File file, String url) throws IOException {

        System.out.println("DownloadFrameTask.downloadBitmap() - " + url);

        int count;
        URL bmpUrl = new URL(url);
        Log.i("FRAME_DOWNLOAD", "url= " + bmpUrl.toString());
        URLConnection conection = bmpUrl.openConnection();
        // A read that stalls for 30 seconds fails with an exception.
        conection.setReadTimeout(30000);
        conection.connect();

        // download the file
        InputStream input = new BufferedInputStream(conection.getInputStream());
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];

            while ((count = input.read(data)) != -1) {
                // On cancel the loop stops and leaves a partial file, which onCancelled deletes
                // later.
                if (isCancelled()) {
                    break;
                }

                // publishProgress gets the running total across all files, not this file's count.
                total_done += count;
                publishProgress(total_done);
                // writing data to file
                output.write(data, 0, count);

            }

            // flushing output
            output.flush();
        } finally {
            // closing streams
            if (output != null) {
                output.close();
            }
            input.close();
        }

    }


    @Override
    protected Void doInBackground(String... strings) {

        // onPreExecute leaves this false when the directory is unusable or there is no connection.
        // The task then ends without setting completed, so no completion is reported.
        if (networkReady == false) {
            return null;
        }

        // With total_size above 100, -1 * 100 / total_size truncates to 0, so the bar resets to
        // zero before the first bytes arrive.
        publishProgress(-1);

        try {
            // Each entry is itself an array whose first element is the id, for example
            // [["12"],["15"]].
            JSONArray entries = new JSONArray(strings[0]);
            total_done = 0;
            for (int i = 0; i < entries.length(); i++) {
                String imageId = entries.getJSONArray(i).getString(0);
                for (int j = 0; j < variantCount; j++) {
                    StringBuffer fileName = new StringBuffer();
                    fileName.append(imageId);
                    // Background files use the bare id, e.g. "12". Frames and stickers get a
                    // suffix from FrameRepository.getFileSuffix for each variant index.
                    if(folder==null || !folder.equals("/backgrounds/") ||  j!=0){
                        fileName.append(FrameRepository.getFileSuffix(context, j));
                    }
                    File frameFile = resolveInTargetDir(fileName.toString());
                    // Any older copy is removed so the download starts from an empty file.
                    if (frameFile.exists()) {
                        frameFile.delete();
                    }

                    // insert changes fileName in place, after frameFile was already resolved from
                    // it.
                    StringBuffer url = fileName.insert(0, baseUrl);
                    downloadFile(frameFile, url.toString());
                    files.add(frameFile);
                }
                // Because this check comes after the variant loop, an id whose download was cut
                // short is never recorded.
                if (isCancelled()) {
                    break;
                }
                // The insert is committed only because setTransactionSuccessful runs before
                // endTransaction.
                if (database != null) {
                    database.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("id", imageId);
                    database.insert("frames", null, values);

                    database.setTransactionSuccessful();
                    database.endTransaction();
                }else {
                    StringBuffer editKey = new StringBuffer();
                   if(isStickers){
                       editKey.append("ST_IDS");
                   }else{
                       editKey.append("BG_IDS");
                   }
                    // Example: with "12," stored under BG_IDS, fetching id 15 stores "12,15,".
                    SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    String sIds = preferences.getString(editKey.toString(), "");
                    StringBuffer ids = new StringBuffer();
                    ids.append(sIds);
                    ids.append(imageId);
                    ids.append(",");
                    preferences.edit().putString(editKey.toString(), ids.toString()).apply();
                }

            }
            // Forces the bar to 100 percent once every entry is done.
            publishProgress(total_size);
            completed = true;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // only the frames task acquired the database
            if (database != null) {
                DatabaseManager.getInstance().release();
            }
        }

        return null;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so no completion is reported
     * and every file from this run is deleted.
     */
    @Override
    protected void onCancelled(Void v) {

        for (File f : files) {
            if (f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        targetDir = null;
        Runtime.getRuntime().gc();
        if (completionListener != null && completed) {
            completionListener.onComplete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressListener != null) {
            // Example: with total_size 2000 and 500 bytes received, the listener gets 500 * 100 /
            // 2000 = 25.
            progressListener.onProgress("Downloading frame", progress[0] * 100 / total_size);

        }
    }

    @Override
    protected void onPreExecute() {
        // Backgrounds also go into the "frames" directory, since only the sticker flag changes the
        // name.
        String targetDirName = "frames";
        if (isStickers) {
            targetDirName = "stickers";
        }
        targetDir = new File(context.getExternalFilesDir(null), targetDirName);

        // True when the directory was just created or already existed.
        boolean fits = targetDir.mkdir() || targetDir.isDirectory();
        if (!fits) {
            networkReady = false;
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            networkReady = true;
        } else {
            networkReady = false;
        }
    }

}
