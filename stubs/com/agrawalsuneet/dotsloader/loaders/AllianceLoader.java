// Stand-in for the dots loader view com.agrawalsuneet.dotsloader.loaders.AllianceLoader (not
// served by Maven Central): three coloured dots round the centre of the view.
package com.agrawalsuneet.dotsloader.loaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AllianceLoader extends View {
    private static final int DOTS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] colors = {Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x43, 0xA0, 0x47),
            Color.rgb(0x1E, 0x88, 0xE5)};

    public AllianceLoader(Context context) {
        this(context, null);
    }

    public AllianceLoader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllianceLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dot = Math.min(getWidth(), getHeight()) / 10f;
        float orbit = Math.min(getWidth(), getHeight()) / 2f - dot;
        for (int i = 0; i < DOTS; i++) {
            double a = -Math.PI / 2 + 2 * Math.PI * i / DOTS;
            paint.setColor(colors[i]);
            canvas.drawCircle(cx + (float) (orbit * Math.cos(a)), cy + (float) (orbit * Math.sin(a)), dot, paint);
        }
    }
}
