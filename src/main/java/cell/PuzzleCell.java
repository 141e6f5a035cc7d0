package cell;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine;

/**
 * One area of a layout, bounded by four lines. Its shape is the quadrilateral where those lines
 * cross, moved inwards by padding on every side (plus margin on sides along the outer bounds),
 * with corners rounded by radian.
 */
public class PuzzleCell {
    public final PuzzleLine left;
    public final PuzzleLine top;
    public final PuzzleLine right;
    public final PuzzleLine bottom;
    private final PointF[] corners = new PointF[4];
    private float padding;
    private float margin;
    private float radian;

    public PuzzleCell(PuzzleLine left, PuzzleLine top, PuzzleLine right, PuzzleLine bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        update();
    }

    public void setPadding(float padding) {
        this.padding = padding;
        update();
    }

    public void setMargin(float margin) {
        this.margin = margin;
        update();
    }

    public void setRadian(float radian) {
        this.radian = radian;
    }

    public float getRadian() {
        return radian;
    }

    /**
     * Recomputes the corners after a line has moved. Corners run top-left, top-right,
     * bottom-right, bottom-left.
     */
    public void update() {
        PointF[] raw = {corner(left, top), corner(top, right), corner(right, bottom), corner(bottom, left)};
        float cx = 0, cy = 0;
        for (PointF p : raw) {
            cx += p.x / 4f;
            cy += p.y / 4f;
        }
        PuzzleLine[] edges = {top, right, bottom, left};
        PointF[][] shifted = new PointF[4][];
        for (int i = 0; i < 4; i++) {
            PointF a = raw[i];
            PointF b = raw[(i + 1) % 4];
            float inset = padding + (isOuter(edges[i]) ? margin : 0);
            float nx = a.y - b.y;
            float ny = b.x - a.x;
            float len = (float) Math.hypot(nx, ny);
            if (len > 0) {
                nx /= len;
                ny /= len;
            }
            // Turn the normal towards the middle of the cell.
            if ((cx - a.x) * nx + (cy - a.y) * ny < 0) {
                nx = -nx;
                ny = -ny;
            }
            shifted[i] = new PointF[]{new PointF(a.x + nx * inset, a.y + ny * inset), new PointF(b.x + nx * inset, b.y + ny * inset)};
        }
        for (int i = 0; i < 4; i++) {
            PointF[] before = shifted[(i + 3) % 4];
            PointF[] after = shifted[i];
            PointF p = CellLine.intersect(before[0], before[1], after[0], after[1]);
            corners[i] = p != null ? p : after[0];
        }
    }

    private static boolean isOuter(PuzzleLine line) {
        return line instanceof CellLine && ((CellLine) line).isOuter();
    }

    private static PointF corner(PuzzleLine a, PuzzleLine b) {
        PointF p = CellLine.intersect(a, b);
        return p != null ? p : new PointF(a.getStartPoint().x, a.getStartPoint().y);
    }

    public PointF[] getCorners() {
        return corners;
    }

    public RectF getBounds() {
        RectF bounds = new RectF(corners[0].x, corners[0].y, corners[0].x, corners[0].y);
        for (PointF p : corners) {
            bounds.union(p.x, p.y);
        }
        return bounds;
    }

    public float getCenterX() {
        return getBounds().centerX();
    }

    public float getCenterY() {
        return getBounds().centerY();
    }

    /**
     * The cell's outline with each corner rounded by radian, at most half of the shorter side
     * next to it.
     */
    public Path getPath() {
        Path path = new Path();
        for (int i = 0; i < 4; i++) {
            PointF c = corners[i];
            PointF prev = corners[(i + 3) % 4];
            PointF next = corners[(i + 1) % 4];
            float r = Math.min(radian, Math.min(dist(c, prev), dist(c, next)) / 2f);
            PointF from = towards(c, prev, r);
            PointF to = towards(c, next, r);
            if (i == 0) {
                path.moveTo(from.x, from.y);
            } else {
                path.lineTo(from.x, from.y);
            }
            path.quadTo(c.x, c.y, to.x, to.y);
        }
        path.close();
        return path;
    }

    /**
     * True when (x, y) lies inside the cell's quadrilateral.
     */
    public boolean contains(float x, float y) {
        boolean positive = false;
        boolean negative = false;
        for (int i = 0; i < 4; i++) {
            PointF a = corners[i];
            PointF b = corners[(i + 1) % 4];
            float cross = (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);
            positive |= cross > 0;
            negative |= cross < 0;
        }
        return !(positive && negative);
    }

    private static float dist(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static PointF towards(PointF from, PointF to, float distance) {
        float d = dist(from, to);
        if (d == 0) {
            return new PointF(from.x, from.y);
        }
        return new PointF(from.x + (to.x - from.x) * distance / d, from.y + (to.y - from.y) * distance / d);
    }
}
