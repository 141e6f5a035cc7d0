/*
 * Base for frames that post their own loading progress to an Android Handler given through
 * setHandler; setSelected writes the flag isVisible returns, and isReady is always false.
 */
package app.frame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.edit.FrameProvider;
import app.edit.HandlerAware;

public abstract class BaseFrame implements HandlerAware, FrameProvider {
    protected boolean purchased = false;
    private Handler handler;

    /**
     * Does nothing until setHandler has run; otherwise posts message code 44556 with a "step"
     * label and a "percent" of 50 or 100.
     */
    private void sendProgress(int progress) {
        if (handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("step", "Loading frame");
        bundle.putInt("percent", progress);
        Message msg = handler.obtainMessage(44556);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return purchased;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.purchased = isSelected;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    protected void reportFullProgress() {
        sendProgress(100);
    }

    protected void reportHalfProgress() {
        sendProgress(50);
    }
}
