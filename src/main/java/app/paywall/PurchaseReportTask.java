/*
 * Sends one HTTP request to the URL passed as the first argument, on a background thread, and logs
 * any status other than 200. Nothing is returned to the fragment.
 */
package app.paywall;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class PurchaseReportTask extends AsyncTask<String, Void, Void> {
    final PaywallFragment fragment;

    PurchaseReportTask(PaywallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(String... args) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(args[0]);
            connection = (HttpURLConnection) url.openConnection();
            // getResponseCode waits for the reply; failures are printed and not rethrown, so the
            // app gets no signal about them.
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("BACKEND", "Sending fault. Server response:" + responseCode);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return null;
    }

}
