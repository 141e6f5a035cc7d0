package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class ButtonIconStyleTwo extends AbstractFrameProvider {

    public ButtonIconStyleTwo(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.buttonIconStyleTwo);
    }

    @Override
    public int getIndex() {
        return 100168;
    }
}
