/*
 * Makes a RecyclerView scroll itself by 2 pixels on each axis about every 5 ms, starting as soon
 * as it is constructed. A PollRunnable that reposts itself drives the scrolling while the polling
 * and resumable flags are both set. A touch down pauses it, and an up, cancel or outside event
 * restarts it.
 */
package com.caltefen.billinglib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class AutoPollRecyclerView extends RecyclerView {

    private boolean polling;
    private boolean resumable;

    PollRunnable pollTask = new PollRunnable(this);

    public AutoPollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startPolling(); //автоматически начинаем скролить
    }

    public void startPolling() {
        // Stopping first removes any queued runnable, so repeated calls never leave two scroll
        // loops posted at once.
        if (polling) stopPolling(); //кто-то нас опять вызвал
        resumable = true;
        polling = true;
        postDelayed(pollTask, 5);
    }

    public void stopPolling() {
        polling = false;
        resumable = false;
        removeCallbacks(pollTask);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (polling) {
                    stopPolling();
                    // stopPolling clears resumable, so it is set back here to let the matching up
                    // event restart scrolling; a touch while already stopped leaves it false.
                    resumable = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (resumable) {
                    startPolling();
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    static class PollRunnable implements Runnable {

        private final WeakReference<AutoPollRecyclerView> viewRef;

        public PollRunnable(AutoPollRecyclerView apv) {
            viewRef = new WeakReference<>(apv);
        }

        @Override
        public void run() {
            AutoPollRecyclerView apv = viewRef.get();
            if (apv != null && apv.polling && apv.resumable) {
                apv.scrollBy(2, 2);
                //run again after 5ms
                apv.postDelayed(apv.pollTask, 5);
            }
        }
    }

}
