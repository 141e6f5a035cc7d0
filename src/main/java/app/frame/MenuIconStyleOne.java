package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class MenuIconStyleOne extends AbstractFrameProvider {

    public MenuIconStyleOne(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.menuIconStyleOne);
    }

    @Override
    public int getIndex() {
        return 100122;
    }
}
