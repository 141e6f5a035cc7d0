package com.caltefen.lovecollage.main.activity;

import java.io.Closeable;

/**
 * Forwards status codes together with the current tag to a listener.
 */
final class StatusReporter implements Closeable {
    interface CloseableResource extends Closeable {}
    /**
     * Callback that receives status notifications.
     */
    interface StatusListener {
        /**
         * Called with a status code.
         *
         * @param status The status code.
         * @param msg    The current tag.
         */
        void onStatus(int status, String msg);
    }

    private final CloseableResource resource;
    private final StatusListener listener;
    private String tag;

    StatusReporter(CloseableResource resource, StatusListener listener) {
        this.resource = resource;
        this.listener = listener;
    }

    /**
     * Status codes are 0 for success, 1 for warning and -1 for failure. The tag is null until
     * setTag is called.
     */
    final void reportSuccess() {
        listener.onStatus(0, tag);
    }

    final void reportWarning() {
        listener.onStatus(1, tag);
    }

    final void reportFailure() {
        listener.onStatus(-1, tag);
    }

    /**
     * Reports sent afterwards carry this tag. It may change between reports.
     */
    final void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public final void close() {
    }
}
