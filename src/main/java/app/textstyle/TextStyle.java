/*
 * Holds mutable text rendering settings: size, spacing, line layout, font file, colors, alpha,
 * shader and a shadow preset. Outside this package only text, color, size and max width can be
 * set, while most values can be read. createDefault supplies a starting style and createShadowList
 * the preset shadows. No setter checks its input, so any int or null is stored as given.
 */
package app.textstyle;

import android.graphics.Color;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

public class TextStyle {
    /**
     * Every int starts at 0. createDefault leaves maxWidth, opacity, outlineWidth, offsetX and
     * offsetY unset, so they stay 0 until a setter runs.
     */
    private int letterSpacing, spacing, margin, gravity, textSize, lineSpacing, lineCount, maxWidth, strokeAlpha, textAlpha, opacity, shadowRadius, outlineWidth, offsetX, offsetY;
    private boolean italic, bold;
    private String fontFile, text;
    private int textColor;
    private Shader shader;
    /**
     * Null until setShadow is called; createDefault assigns no Shadow and sets only shadowRadius.
     */
    private Shadow shadow;

    /**
     * Each call builds a new instance, so callers can change the returned style without touching
     * any other. Text, shader and shadow stay null, italic stays false, and stroke and text alpha
     * start at 255, the top of Android's 0 to 255 alpha range.
     */
    static TextStyle createDefault() {

        TextStyle textStyle = new TextStyle();

        // Text size 30 and the spacings here are plain ints; this class attaches no unit to them.
        textStyle.setTextSize(30);
        textStyle.setLineSpacing(4);
        textStyle.setFontFile("36.ttf");

        textStyle.setTextColor(Color.WHITE);
        textStyle.setStrokeAlpha(255);
        textStyle.setTextAlpha(255);
        textStyle.setSpacing(12);

        textStyle.setLineCount(7);
        textStyle.setMargin(21);
        textStyle.setLetterSpacing(16);
        textStyle.setGravity(0);

        textStyle.setBold(false);
        textStyle.setShadowRadius(8);
        textStyle.setLineSpacing(4);

        return textStyle;
    }

    /**
     * Each call returns a new list of 25 presets. Index 0 has radius 0 and no offset. Indexes 1 to
     * 24 all use radius 8 and form four groups of six colors, with offsets (4,4), (-4,-4), (-4,4)
     * and (4,-4) in that order.
     */
    static List<Shadow> createShadowList() {
        List<Shadow> shadowList = new ArrayList<>();
        shadowList.add(new Shadow(0, 0, 0, Color.CYAN));
        // parseColor runs on every call and throws IllegalArgumentException for a malformed
        // string, so these literals must stay valid color strings.
        shadowList.add(new Shadow(8, 4, 4, Color.parseColor("#FF1493")));
        shadowList.add(new Shadow(8, 4, 4, Color.MAGENTA));
        shadowList.add(new Shadow(8, 4, 4, Color.parseColor("#24ffff")));
        shadowList.add(new Shadow(8, 4, 4, Color.YELLOW));
        shadowList.add(new Shadow(8, 4, 4, Color.WHITE));
        shadowList.add(new Shadow(8, 4, 4, Color.GRAY));
        shadowList.add(new Shadow(8, -4, -4, Color.parseColor("#FF1493")));
        shadowList.add(new Shadow(8, -4, -4, Color.MAGENTA));
        shadowList.add(new Shadow(8, -4, -4, Color.parseColor("#24ffff")));
        shadowList.add(new Shadow(8, -4, -4, Color.YELLOW));
        shadowList.add(new Shadow(8, -4, -4, Color.WHITE));
        shadowList.add(new Shadow(8, -4, -4, Color.parseColor("#696969")));
        shadowList.add(new Shadow(8, -4, 4, Color.parseColor("#FF1493")));
        shadowList.add(new Shadow(8, -4, 4, Color.MAGENTA));
        shadowList.add(new Shadow(8, -4, 4, Color.parseColor("#24ffff")));
        shadowList.add(new Shadow(8, -4, 4, Color.YELLOW));
        shadowList.add(new Shadow(8, -4, 4, Color.WHITE));
        shadowList.add(new Shadow(8, -4, 4, Color.parseColor("#696969")));
        shadowList.add(new Shadow(8, 4, -4, Color.parseColor("#FF1493")));
        shadowList.add(new Shadow(8, 4, -4, Color.MAGENTA));
        shadowList.add(new Shadow(8, 4, -4, Color.parseColor("#24ffff")));
        shadowList.add(new Shadow(8, 4, -4, Color.YELLOW));
        shadowList.add(new Shadow(8, 4, -4, Color.WHITE));
        shadowList.add(new Shadow(8, 4, -4, Color.parseColor("#696969")));
        return shadowList;
    }

    void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    void setItalic(boolean italic) {
        this.italic = italic;
    }

    void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setText(String text) {
        this.text = text;
    }

    void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    void setStrokeAlpha(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    void setShader(Shader shader) {
        this.shader = shader;
    }

    void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    void setShadow(Shadow shadow) {
        this.shadow = shadow;
    }

    void setOutlineWidth(int outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public int getShadowRadius() {
        return shadowRadius;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Gravity, offsetY, outlineWidth and italic can be read only inside this package.
     */
    int getGravity() {
        return gravity;
    }

    public String getFontFile() {
        return fontFile;
    }

    int getOffsetY() {
        return offsetY;
    }

    public int getSpacing() {
        return spacing;
    }

    public String getText() {
        return text;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getStrokeAlpha() {
        return strokeAlpha;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getOpacity() {
        return opacity;
    }

    public Shader getShader() {
        return shader;
    }

    public Shadow getShadow() {
        return shadow;
    }

    int getOutlineWidth() {
        return outlineWidth;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getOffsetX() {
        return offsetX;
    }

    boolean isItalic() {
        return italic;
    }

    public boolean isBold() {
        return bold;
    }

    void setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
    }

    /**
     * Independent of the Shadow object's own radius: createDefault sets 8 here while the style
     * holds no Shadow.
     */
    void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    void setMargin(int margin) {
        this.margin = margin;
    }

    void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Fixed after construction because it has no setters. The constructor is package-private, so
     * only code in this package creates shadows, as createShadowList does.
     */
    public static class Shadow {
        private int radius, dx, dy, color;

        Shadow(int radius, int dx, int dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        public int getDx() {
            return dx;
        }

        public int getDy() {
            return dy;
        }

        public int getRadius() {
            return radius;
        }
    }
}
