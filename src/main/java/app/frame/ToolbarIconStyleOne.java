package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class ToolbarIconStyleOne extends AbstractFrameProvider {

    public ToolbarIconStyleOne(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.toolbarIconStyleOne);
    }

    @Override
    public int getIndex() {
        return 100121;
    }
}
