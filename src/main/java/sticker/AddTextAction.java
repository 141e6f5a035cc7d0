package sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import app.textstyle.TextStyle;

/** A text sticker drawn from a TextStyle (text, size in sp, colour, alpha, bold, shadow, font). */
public class AddTextAction extends Sticker {
    private final Context context;
    private final TextStyle textStyle;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private StaticLayout layout;
    private int alpha;

    public AddTextAction(Context context, TextStyle textStyle) {
        this.context = context;
        this.textStyle = textStyle;
        this.alpha = textStyle.getTextAlpha() > 0 ? textStyle.getTextAlpha() : 255;
        buildLayout();
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public void setTextColor(int color) {
        textStyle.setTextColor(color);
        buildLayout();
    }

    private void buildLayout() {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Math.max(1, textStyle.getTextSize()),
                context.getResources().getDisplayMetrics()));
        paint.setColor(textStyle.getTextColor());
        paint.setFakeBoldText(textStyle.isBold());
        paint.setShader(textStyle.getShader());
        TextStyle.Shadow shadow = textStyle.getShadow();
        if (shadow != null) {
            paint.setShadowLayer(shadow.getRadius(), shadow.getDx(), shadow.getDy(), shadow.getColor());
        } else {
            paint.clearShadowLayer();
        }
        Typeface typeface = loadFont(textStyle.getFontFile());
        if (typeface != null) paint.setTypeface(typeface);
        String text = textStyle.getText() == null ? "" : textStyle.getText();
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + 1;
        if (textStyle.getMaxWidth() > 0) width = Math.min(width, textStyle.getMaxWidth());
        layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setLineSpacing(textStyle.getLineSpacing(), 1f)
                .build();
    }

    private Typeface loadFont(String fontFile) {
        if (fontFile == null) return null;
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        applyTransform(canvas);
        paint.setAlpha(alpha);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return Math.max(1, layout.getWidth());
    }

    @Override
    public int getHeight() {
        return Math.max(1, layout.getHeight());
    }

    @Override
    public Drawable getDrawable() {
        return new ColorDrawable(textStyle.getTextColor());
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }
}
