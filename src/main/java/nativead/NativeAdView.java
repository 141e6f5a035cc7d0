/*
 * Container view for native ad content whose overridden child-management, visibility and touch
 * methods all forward unchanged to FrameLayout and are declared final.
 */
package nativead;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@Deprecated
public final class NativeAdView extends FrameLayout {

    /**
     * Create blank instance of view
     */
    protected NativeAdView(){
        super(null);
    }

    @Override
    public final void addView(View view, int i, ViewGroup.LayoutParams layoutParams){
        super.addView(view, i, layoutParams);
    }

    @Override
    public final void removeView(View view){
        super.removeView(view);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility){
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public final void bringChildToFront(View view){
        super.bringChildToFront(view);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event){
        // Returns the superclass result, so touch dispatch and consumption behave exactly as in
        // FrameLayout.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void removeAllViews(){
        super.removeAllViews();
    }
}
