package cell;

import android.graphics.PointF;

import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine;

/**
 * A straight segment between two points that bounds cells. Its start lies on prev and its end on
 * next; trim() moves the end points back onto those lines after either has moved.
 */
public class CellLine implements PuzzleLine {
    private final PointF start;
    private final PointF end;
    private final LineOrientation orientation;
    private final boolean outer;
    private PuzzleLine prev;
    private PuzzleLine next;
    private PuzzleLine opposite;
    private float ratio;

    public CellLine(PointF start, PointF end, LineOrientation orientation, boolean outer) {
        this.start = start;
        this.end = end;
        this.orientation = orientation;
        this.outer = outer;
    }

    /**
     * True for the four lines along the layout's outer bounds.
     */
    public boolean isOuter() {
        return outer;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setOpposite(PuzzleLine opposite) {
        this.opposite = opposite;
    }

    @Override
    public LineOrientation getOrientation() {
        return orientation;
    }

    @Override
    public PointF getStartPoint() {
        return start;
    }

    @Override
    public PointF getEndPoint() {
        return end;
    }

    @Override
    public float getLength() {
        return (float) Math.hypot(end.x - start.x, end.y - start.y);
    }

    /**
     * Moves the line across its orientation so that its middle passes through (x, y).
     */
    @Override
    public void moveTo(float x, float y) {
        if (orientation == LineOrientation.HORIZONTAL) {
            float dy = y - (start.y + end.y) / 2f;
            start.y += dy;
            end.y += dy;
        } else {
            float dx = x - (start.x + end.x) / 2f;
            start.x += dx;
            end.x += dx;
        }
        trim();
    }

    /**
     * The coordinate across the orientation at the middle of the line.
     */
    @Override
    public float getCut() {
        return orientation == LineOrientation.HORIZONTAL ? (start.y + end.y) / 2f : (start.x + end.x) / 2f;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public PuzzleLine getNext() {
        return next;
    }

    @Override
    public void setNext(PuzzleLine line) {
        this.next = line;
    }

    @Override
    public PuzzleLine getPrev() {
        return prev;
    }

    @Override
    public void setPrev(PuzzleLine line) {
        this.prev = line;
    }

    @Override
    public PuzzleLine getOpposite() {
        return opposite;
    }

    @Override
    public float getMinCut() {
        return orientation == LineOrientation.HORIZONTAL ? Math.min(start.y, end.y) : Math.min(start.x, end.x);
    }

    @Override
    public void trim() {
        if (prev != null) {
            PointF p = intersect(this, prev);
            if (p != null) {
                start.set(p);
            }
        }
        if (next != null) {
            PointF p = intersect(this, next);
            if (p != null) {
                end.set(p);
            }
        }
    }

    /**
     * How much the end lies further than the start across the orientation; 0 for a straight line.
     */
    @Override
    public float getOffset() {
        return orientation == LineOrientation.HORIZONTAL ? end.y - start.y : end.x - start.x;
    }

    @Override
    public boolean isNear(float x, float y, float extra) {
        return distanceTo(x, y) <= extra;
    }

    @Override
    public PuzzleLine copy() {
        CellLine line = new CellLine(new PointF(start.x, start.y), new PointF(end.x, end.y), orientation, outer);
        line.ratio = ratio;
        return line;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        return distanceTo(x, y) < 1f;
    }

    @Override
    public float getCutPosition() {
        return getCut();
    }

    private float distanceTo(float x, float y) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float len2 = dx * dx + dy * dy;
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - start.x) * dx + (y - start.y) * dy) / len2));
        return (float) Math.hypot(x - (start.x + t * dx), y - (start.y + t * dy));
    }

    /**
     * Where the infinite lines through a and b cross, or null when they are parallel.
     */
    public static PointF intersect(PuzzleLine a, PuzzleLine b) {
        return intersect(a.getStartPoint(), a.getEndPoint(), b.getStartPoint(), b.getEndPoint());
    }

    public static PointF intersect(PointF p1, PointF p2, PointF p3, PointF p4) {
        float d = (p1.x - p2.x) * (p3.y - p4.y) - (p1.y - p2.y) * (p3.x - p4.x);
        if (Math.abs(d) < 1e-6f) {
            return null;
        }
        float a = p1.x * p2.y - p1.y * p2.x;
        float b = p3.x * p4.y - p3.y * p4.x;
        return new PointF((a * (p3.x - p4.x) - (p1.x - p2.x) * b) / d, (a * (p3.y - p4.y) - (p1.y - p2.y) * b) / d);
    }
}
