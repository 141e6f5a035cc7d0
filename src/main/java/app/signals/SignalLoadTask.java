/*
 * Holds the arguments of one deferred signal load so that SignalCollector can run it off the
 * calling thread. run builds the loader with the same null-tolerant payload handling as the direct
 * path and passes it the stored callback.
 */
package app.signals;

import app.ads.AdFormatType;
import app.ads.AdRequestWrapper;

import android.content.Context;

import com.google.android.gms.internal.ads.q70;

public final class SignalLoadTask implements Runnable {
    public final Context context;
    public final AdFormatType adFormat;
    public final AdRequestWrapper request;
    public final String targetKey;
    public final SignalCallback callback;

    public SignalLoadTask(Context context, AdFormatType adFormat,
                   AdRequestWrapper request, String targetKey, SignalCallback callback) {
        this.context = context;
        this.adFormat = adFormat;
        this.request = request;
        this.targetKey = targetKey;
        this.callback = callback;
    }

    @Override
    public final void run() {
        SignalCallback callback = this.callback;

        // getPayload is called when run executes, not when the task is built or queued.
        new q70(context, adFormat, request == null ? null : request.getPayload(),
                targetKey).b(callback);
    }
}
