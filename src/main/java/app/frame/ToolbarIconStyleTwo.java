package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class ToolbarIconStyleTwo extends AbstractFrameProvider {

    public ToolbarIconStyleTwo(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.toolbarIconStyleTwo);
    }

    @Override
    public int getIndex() {
        return 100169;
    }
}
