package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class TabIconStyleThree extends AbstractFrameProvider {

    public TabIconStyleThree(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.tabIconStyleThree);
    }

    @Override
    public int getIndex() {
        return 56;
    }
}
