/*
 * Starts a signal load for an ad format and hands the result to a callback. It either posts a
 * SignalLoadTask to an executor or builds the loader directly on the calling thread. Both paths
 * pass the same arguments and call b with the callback, so they differ only in which thread runs
 * the load. Instances only forward getToken to their wrapped provider.
 */
package app.signals;

import app.ads.AdFormatType;
import app.ads.AdRequestWrapper;

import android.content.Context;

import com.google.android.gms.internal.ads.er;
import com.google.android.gms.internal.ads.q70;
import com.google.android.gms.internal.ads.ws;
import com.google.android.gms.internal.ads.zd0;

import app.adsclient.ConfigManager;
import app.adsclient.SignalProvider;

/**
 * Requests signals for an ad format and exposes the token of its provider.
 */
public class SignalCollector {

    private final SignalProvider delegate;

    public SignalCollector(SignalProvider delegate) {
        this.delegate = delegate;
    }

    /**
     * This public entry point always passes a null targetKey, so both load paths receive null for
     * it.
     */
    public static void loadSignals(final Context context, final AdFormatType adFormat,
                                   final  AdRequestWrapper request, final SignalCallback callback) {
        dispatchLoad(context, adFormat, request, null, callback);
    }

    // Loads on the background executor when both flags are on, otherwise on the calling thread.
    private static void dispatchLoad(final Context context, final AdFormatType adFormat,
                                     final AdRequestWrapper request, final String targetKey,
                                     final SignalCallback callback) {
        er.a(context);
        if (((Boolean) ws.k.e()).booleanValue()
                && ((Boolean) ConfigManager.getInstance().getValue(er.ma)).booleanValue()) {
            zd0.b.execute(new SignalLoadTask(context, adFormat, request, targetKey, callback));
            return;
        }

        // A null request is allowed; the loader then gets a null payload instead of failing on a
        // dereference.
        new q70(context, adFormat, request == null ? null : request.getPayload(), targetKey)
                .b(callback);
    }

    /**
     * The call is delegated without caching, so each call returns whatever the provider gives at
     * that moment.
     */
    public String getToken() {
        return delegate.getToken();
    }

}
