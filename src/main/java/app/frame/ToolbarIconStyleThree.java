package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class ToolbarIconStyleThree extends AbstractFrameProvider {

    public ToolbarIconStyleThree(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.toolbarIconStyleThree);
    }

    @Override
    public int getIndex() {
        return 54;
    }
}
