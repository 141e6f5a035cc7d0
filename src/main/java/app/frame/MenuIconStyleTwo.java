package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class MenuIconStyleTwo extends AbstractFrameProvider {

    public MenuIconStyleTwo(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.menuIconStyleTwo);
    }

    @Override
    public int getIndex() {
        return 100170;
    }
}
