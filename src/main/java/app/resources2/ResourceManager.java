/*
 * Holds the app's single download task and its completion listener. initialize must run once with
 * a Context before getInstance, which otherwise throws, and it also initializes the resources3
 * manager. Each start method builds a new IxlaRaTask around the listener set at that moment and
 * runs it. Doing so replaces the task reference that cancel acts on.
 */
package app.resources2;

import android.content.Context;
import android.os.AsyncTask;

public class ResourceManager {

    private AsyncTask<String, Integer, Void> task = null;
    private static ResourceManager instance;
    private Context context;
    private CompletionListener listener = null;

    protected ResourceManager(Context context) {
        this.context = context;
        // The downloads are recorded in the database that resources3 reads frames from.
        app.resources3.ResourceManager.initialize(this.context);

    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(ResourceManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public static void initialize(Context context) {

        if (instance == null) {
            instance = new ResourceManager(context);

        }
    }

    /**
     * Only the most recently started task can be cancelled; before any start this does nothing.
     */
    public void cancel() {
        if (task == null) {
            return;
        }
        task.cancel(true);
    }

    /**
     * isBackground is handed to the task as its sticker flag, so true selects the stickers folder.
     */
    public void startImageDownload(String imageIds, int contentSize, String domain, ProgressListener progressListener, boolean isBackground) {
        task = new IxlaRaTask(context, contentSize, domain, progressListener, listener, isBackground);
        task.execute(imageIds);
    }

    public void startIxlaRa(String frameIds, int contentSize, String domain, ProgressListener progressListener) {
        task = new IxlaRaTask(context, contentSize, domain, progressListener, listener);
        task.execute(frameIds);
    }

    /**
     * Affects only tasks started after this call, since each task keeps the listener it was built
     * with.
     */
    public void setCompletionListener(CompletionListener listener) {
        this.listener = listener;
    }

    public interface ProgressListener {
        void onProgress(String msg, int progress);
    }

    public interface CompletionListener{
        void onComplete();
    }
}
