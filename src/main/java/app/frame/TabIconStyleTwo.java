package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class TabIconStyleTwo extends AbstractFrameProvider {

    public TabIconStyleTwo(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.tabIconStyleTwo);
    }

    @Override
    public int getIndex() {
        return 100171;
    }
}
