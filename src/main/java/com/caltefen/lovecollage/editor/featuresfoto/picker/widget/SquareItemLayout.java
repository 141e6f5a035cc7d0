/*
 * RelativeLayout that measures its own width from the parent spec and then lays out its children
 * in a square of that width.
 */
package com.caltefen.lovecollage.editor.featuresfoto.picker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose height always equals its measured width.
 */
public class SquareItemLayout extends RelativeLayout {

    public SquareItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        // Passes the exact width spec as the height too: a measured width of 120 lays out the
        // children at 120 by 120.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
