/*
 * Shows a progress bar for a running download. Its public progressListener is handed to the
 * download task, which reports a percentage that the listener writes into the bar.
 */
package app.resources2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.caltefen.fitpix.R;

public class DownloadProgressFragment extends Fragment {

    private ProgressBar progressBar;
    public ResourceManager.ProgressListener progressListener = new ResourceManager.ProgressListener() {
        @Override
        public void onProgress(String message, int progress) {

            // Updates can arrive before onCreateView binds the bar, because the fragment is added
            // by an asynchronous transaction; those updates are dropped.
            if (progressBar == null) {
                return;
            }

            progressBar.setProgress(progress);

            Log.d("FRAME", "Downloaded: " + progressBar);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.downloadin_fragment, container, false);

        progressBar = view.findViewById(R.id.downloading_pb);

        return view;
    }
}
