/*
 * Collects free-text feedback and sends it as one GET request, with the URL-encoded text as the
 * query value, then shows a toast and closes. onCreate binds the text field and the loader that
 * onClick later reads, so a click is only handled correctly after onCreate has run. The request
 * runs on a background thread, while the loader is shown on the UI thread just before it starts.
 */
package com.caltefen.lovecollage.main.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.agrawalsuneet.dotsloader.loaders.AllianceLoader;
import com.caltefen.fitpix.R;

import floatingwidget.MainActivity2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackActivity extends MainActivity2 {

    private EditText feedbackText;
    private AllianceLoader loader;

    /**
     * Dispatches on the clicked view's id: the send button posts the feedback and the close button
     * just finishes; any other id does nothing.
     */
    public final void onClick(View view) {
        if (view.getId() == R.id.button2) {
            logEvent("rating_sent_feedback", null);
            // The single string argument is a template whose %s receives the encoded text.
            // executeOnExecutor uses the shared thread pool instead of the default serial
            // executor.
            new AsyncTask<String, Void, Void>() {

                @Override
                protected Void doInBackground(String... strings) {
                    HttpURLConnection conn = null;
                    try {
                        // URLEncoder turns the text into a query-safe value, so for example "a
                        // b&c" becomes "a+b%26c" before it is placed into the template.
                        URL url = new URL(String.format(strings[0],
                                URLEncoder.encode(feedbackText.getText().toString(), "UTF-8")));
                        conn = (HttpURLConnection) url.openConnection();
                        conn.connect();
                        // Only a non-200 code is logged; the response body is never read.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                            Log.e("BACKEND","Registration fault. Server response:"+conn.getResponseCode());
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        conn.disconnect();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    // Exceptions are caught inside doInBackground, so this step shows the toast
                    // and finishes the activity whether or not the request succeeded.
                    Log.e("BACKEND","Feedback has been sent");
                    Toast.makeText(FeedbackActivity.this, R.string.feedback__toast_wo_confirm, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    loader.setVisibility(View.VISIBLE);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://feedback.example/feed-b.php?feedback=%s");

        }else if (view.getId() == R.id.closeFeedbackBtn) {
            finish();
        }

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);

        feedbackText = (EditText) findViewById(R.id.editText);
        loader = (AllianceLoader) findViewById(R.id.progressBar);

    }
}
