/*
 * Keeps the current FCM token in a static field, registers it with the app's backend over HTTP on
 * a background thread, and persists it to the "gcmsp" preferences. registerToken sets the field
 * first, the background request then formats it into the URL, and saveToken runs on the main
 * thread once the request ends. loadToken reads the stored value back into the same field, and
 * checkPlayServices tests for Google Play services.
 */
package com.caltefen.lovecollage.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.caltefen.fitpix.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FcmHelper {
    /**
     * Shared by all methods; saveToken writes whatever value this holds at the moment it is
     * called.
     */
    public static String token="";

    public static interface TokenCallback {
    }

    /**
     * Returns true only on SUCCESS; for a user-fixable error it shows the Play services dialog
     * with request code 9000, which needs context to be an Activity.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance()
                    .isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().showErrorDialogFragment((Activity) context, resultCode, 9000);
            }

            return false;
        }
        return true;
    }

    public static void registerToken(Context context, String nToken, TokenCallback callback) {
        Log.d("FcmToken", "fcm token: " + (nToken == null || nToken.isEmpty() ? "none" : "received"));
        token = nToken;


        String url = context.getString(R.string.main_site );
        // The "%s" stays in the URL and is filled with the token in the background task, e.g.
        // token "abc" gives ".../reg_gcm?regId=abc&ver=...".
        url+="/reg_gcm?regId=%s&ver="+context.getString(R.string.backend_api_ver)+"&bundle="+context.getString(R.string.app_id);



        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                System.out.println("FCMHelper.getToken()");
                // Three params are passed (sender id, scope, URL), and only index 2, the URL, is
                // read.
                String url = params[2];
                HttpURLConnection urlConnection = null;
                try {
                    // Reads the static token when the task runs, which registerToken set just
                    // before starting it.
                    URL urlEnd = new URL(String.format(url, token));
                    urlConnection = (HttpURLConnection) urlEnd.openConnection();
                    urlConnection.connect();
                    // A status other than 200 is only logged; the token is still saved in
                    // onPostExecute.
                    if (urlConnection.getResponseCode() != 200)
                        Log.e("BACKEND", "Registration fault. Server response:" + urlConnection.getResponseCode());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {

                    urlConnection.disconnect();

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Runs on the main thread after the request, whatever its outcome.
                saveToken(context);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                context.getString(R.string.gcm_sender_id), context.getString(R.string.gcm_scope),url);

    }

    public static String loadToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("gcmsp", Context.MODE_PRIVATE);
        // Yields "" when no token was ever saved.
        token = sp.getString("gcmtoken", "");
        Log.d("FcmToken", "fcm token: " + (token == null || token.isEmpty() ? "none" : "loaded"));
        return token;
    }

    public static void saveToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("gcmsp", Context.MODE_PRIVATE);
        sp.edit().putString("gcmtoken", token).apply();
    }

}
