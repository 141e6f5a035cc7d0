package com.caltefen.appresources;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoSizeTextView extends AppCompatTextView {

    private float lastTextSize;
    private AutoSizeTextView.OnTextSizeChangedListener textSizeListener;

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastTextSize = getTextSize();
    }

    public interface OnTextSizeChangedListener {
        void onTextSizeChanged(AutoSizeTextView textView, float textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float currentTextSize = getTextSize();
        if (lastTextSize != currentTextSize) {
            lastTextSize = currentTextSize;
            if (textSizeListener != null)
                textSizeListener.onTextSizeChanged(this, currentTextSize);
        }
    }

    public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
        this.textSizeListener = listener;
    }
}
