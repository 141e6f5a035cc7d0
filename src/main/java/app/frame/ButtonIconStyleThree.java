package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import app.res.FrameIds;

public class ButtonIconStyleThree extends AbstractFrameProvider {

    public ButtonIconStyleThree(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(FrameIds.buttonIconStyleThree);
    }

    @Override
    public int getIndex() {
        return 53;
    }
}
