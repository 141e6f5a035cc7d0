package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class MenuIconStyleThree extends AbstractFrameProvider {

    public MenuIconStyleThree(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.menuIconStyleThree);
    }

    @Override
    public int getIndex() {
        return 55;
    }
}
