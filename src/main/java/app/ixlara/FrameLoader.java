/*
 * Returns a frame bitmap by file name from a frames folder in the app's external files directory,
 * downloading it over HTTPS first when it is missing and the device is online. Progress goes to
 * the optional handler as what 44556 messages whose bundle holds a step label and a percent. Mode
 * 0 sends an indeterminate -1 and then download percents 0 to 50. Other modes send 50 to 100 and
 * then a -2 carrying the second label. Directory, network, IO and decode exceptions all end in
 * null.
 */
package app.ixlara;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltefen.fitpix.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FrameLoader {
    private Handler handler;
    /**
     * Static, so each new loader replaces the labels used by every loader.
     */
    static String downloadingStep, failedStep;
    private Context context;
    private int mode;
    private boolean connected = false;
    private File frameDir;

    public FrameLoader(Context context, Handler handler, int mode) {
        this.mode = mode;
        this.handler = handler;
        this.context = context;
        downloadingStep = this.context.getString(R.string.download_step);
        failedStep = this.context.getString(R.string.ready_step);
    }

    public Bitmap loadFrame(String frameFileName) {
        frameDir = new File(context.getExternalFilesDir(null), "frames");
        // mkdir is false for a folder that already exists, so isDirectory keeps that case working;
        // the method fails only when neither holds.
        if (!(frameDir.mkdir() || frameDir.isDirectory())) {
            connected = false;
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        connected = activeNetwork != null && activeNetwork.isConnected();

        try {
            File myFrameFile = new File(frameDir, frameFileName);
            if (!myFrameFile.exists()) {
                // A stored file is used even offline; a missing one needs the network.
                if (!connected) return null;
                if (mode == 0)
                    sendProgress(-1);
                URL url = new URL("https://downloads.example/a-frames/" + frameFileName);
                Log.i("FRAME_DOWNLOAD", "url= " + url.toString());
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(30000);
                connection.connect();
                // This is -1 when the server gives no length; then no percents are sent and the
                // completeness check below is skipped.
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = null;
                boolean complete = false;
                try {
                    output = new FileOutputStream(myFrameFile);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            // Each half maps total over length onto 50 points: at 100000 of 200000
                            // bytes, 100000*100/200000/2 gives 25 in mode 0 and 75 otherwise.
                            if (mode == 0)
                                sendProgress((int) (total * 100 / fileLength / 2));
                            else sendProgress((int) (total * 100 / fileLength / 2) + 50);
                        }
                        output.write(data, 0, count);
                    }
                    // A short body against a known length counts as failure, so the finally block
                    // removes the partial file.
                    if (fileLength > 0 && total != fileLength)
                        throw new IOException("Incomplete frame download");
                    output.flush();
                    output.close();
                    complete = true;
                } finally {
                    if (!complete) {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ignored) {
                            }
                        }
                        // Deleting keeps a truncated file from being taken as already stored and
                        // decoded on the next call.
                        myFrameFile.delete();
                    }
                    input.close();
                }
            }
            // Sent for stored and freshly downloaded files alike.
            if (mode != 0)
                sendProgress(-2);
            Bitmap frame = BitmapFactory.decodeFile(myFrameFile.getAbsolutePath());
            frameDir = null;
            System.gc();
            return frame;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Percents of 0 and up send the download label with that value, and -1 sends it as
     * indeterminate. Any lower code sends the second label with -1, and a null handler drops the
     * update.
     */
    protected void sendProgress(Integer progress) {
        if (handler == null) return;
        Bundle bundle = new Bundle();
        if (progress >= 0) {
            bundle.putString("step", downloadingStep);
            bundle.putInt("percent", progress);
        }
        else if (progress == -1){
            bundle.putString("step", downloadingStep);
            bundle.putInt("percent", -1);
        }else{
            bundle.putString("step", failedStep);
            bundle.putInt("percent", -1);
        }
        Message message = handler.obtainMessage(44556);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
