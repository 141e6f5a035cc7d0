package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class TabIconStyleOne extends AbstractFrameProvider {

    public TabIconStyleOne(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.tabIconStyleOne);
    }

    @Override
    public int getIndex() {
        return 100123;
    }
}
