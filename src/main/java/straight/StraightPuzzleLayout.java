package straight;

import android.graphics.PointF;
import android.graphics.RectF;

import cell.CellLine;
import cell.PuzzleCell;

import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLayout;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine.LineOrientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout whose applyLayout divides the outer rectangle into cells with the operations below. Each
 * operation splits one cell (by index) and records a Step, so that PuzzleLayoutFactory can replay
 * it. A split cell is replaced by its parts in reading order: top to bottom, left to right.
 */
public abstract class StraightPuzzleLayout implements PuzzleLayout {
    protected RectF bounds;
    protected final List<PuzzleCell> cells = new ArrayList<>();
    protected final List<PuzzleLine> outerLines = new ArrayList<>();
    protected final List<PuzzleLine> lines = new ArrayList<>();
    protected final ArrayList<Step> steps = new ArrayList<>();
    protected float padding;
    protected float margin;
    protected int angle;

    /**
     * Splits the cell with a line at ratio of its height (horizontal) or width (vertical).
     */
    public void addLine(int cellIndex, LineOrientation orientation, float ratio) {
        Step step = step(0, cellIndex, orientation);
        step.ratio1 = ratio;
        step.stepCount = split(cellIndex, orientation, ratio, ratio);
    }

    /**
     * Splits the cell into four with a horizontal line at hRatio and a vertical one at vRatio.
     */
    public void addCross(int cellIndex, float hRatio, float vRatio) {
        Step step = step(1, cellIndex, LineOrientation.HORIZONTAL);
        step.startRatio = hRatio;
        step.endRatio = vRatio;
        step.stepCount = grid(cellIndex, new float[][]{{hRatio, hRatio}}, new float[][]{{vRatio, vRatio}});
    }

    /**
     * Splits the cell into rows by columns equal parts.
     */
    public void cutEqualParts(int cellIndex, int rows, int columns) {
        Step step = step(2, cellIndex, LineOrientation.HORIZONTAL);
        step.segmentCount = rows;
        step.segmentIndex = columns;
        step.stepCount = grid(cellIndex, equal(rows), equal(columns));
    }

    /**
     * Splits the cell into count equal strips divided by lines of the given orientation.
     */
    public void cutAtPosition(int cellIndex, int count, LineOrientation orientation) {
        Step step = step(3, cellIndex, orientation);
        step.position = count;
        boolean horizontal = orientation == LineOrientation.HORIZONTAL;
        step.stepCount = grid(cellIndex, horizontal ? equal(count) : new float[0][], horizontal ? new float[0][] : equal(count));
    }

    /**
     * Splits the cell in half across its longer side.
     */
    public void splitArea(int cellIndex) {
        RectF r = cells.get(cellIndex).getBounds();
        LineOrientation orientation = r.height() > r.width() ? LineOrientation.HORIZONTAL : LineOrientation.VERTICAL;
        step(4, cellIndex, orientation).stepCount = split(cellIndex, orientation, 0.5f, 0.5f);
    }

    protected Step step(int type, int cellIndex, LineOrientation orientation) {
        Step step = new Step();
        step.type = type;
        step.lineIndex = cellIndex;
        step.orientation = orientation == LineOrientation.HORIZONTAL ? 0 : 1;
        steps.add(step);
        return step;
    }

    protected int split(int cellIndex, LineOrientation orientation, float startRatio, float endRatio) {
        float[][] one = {{startRatio, endRatio}};
        return orientation == LineOrientation.HORIZONTAL ? grid(cellIndex, one, new float[0][]) : grid(cellIndex, new float[0][], one);
    }

    private static float[][] equal(int parts) {
        float[][] ratios = new float[Math.max(0, parts - 1)][];
        for (int i = 0; i < ratios.length; i++) {
            float r = (i + 1) / (float) parts;
            ratios[i] = new float[]{r, r};
        }
        return ratios;
    }

    /**
     * Divides cell cellIndex by horizontal lines (start ratio on its left side, end ratio on its
     * right side) and vertical lines (start on its top, end on its bottom), all across the whole
     * cell. The parts replace the cell row by row. Returns the number of lines added.
     */
    protected int grid(int cellIndex, float[][] hRatios, float[][] vRatios) {
        PuzzleCell cell = cells.get(cellIndex);
        PointF tl = CellLine.intersect(cell.left, cell.top);
        PointF tr = CellLine.intersect(cell.top, cell.right);
        PointF br = CellLine.intersect(cell.right, cell.bottom);
        PointF bl = CellLine.intersect(cell.bottom, cell.left);
        List<PuzzleLine> hLines = new ArrayList<>();
        List<PuzzleLine> vLines = new ArrayList<>();
        for (float[] r : hRatios) {
            CellLine line = new CellLine(lerp(tl, bl, r[0]), lerp(tr, br, r[1]), LineOrientation.HORIZONTAL, false);
            line.setRatio(r[0]);
            line.setPrev(cell.left);
            line.setNext(cell.right);
            hLines.add(line);
        }
        for (float[] r : vRatios) {
            CellLine line = new CellLine(lerp(tl, tr, r[0]), lerp(bl, br, r[1]), LineOrientation.VERTICAL, false);
            line.setRatio(r[0]);
            line.setPrev(cell.top);
            line.setNext(cell.bottom);
            vLines.add(line);
        }
        if (hLines.size() == 1 && vLines.size() == 1) {
            ((CellLine) hLines.get(0)).setOpposite(vLines.get(0));
            ((CellLine) vLines.get(0)).setOpposite(hLines.get(0));
        }
        lines.addAll(hLines);
        lines.addAll(vLines);
        List<PuzzleCell> parts = new ArrayList<>();
        for (int r = 0; r <= hLines.size(); r++) {
            for (int c = 0; c <= vLines.size(); c++) {
                PuzzleCell part = new PuzzleCell(
                        c == 0 ? cell.left : vLines.get(c - 1),
                        r == 0 ? cell.top : hLines.get(r - 1),
                        c == vLines.size() ? cell.right : vLines.get(c),
                        r == hLines.size() ? cell.bottom : hLines.get(r));
                part.setMargin(margin);
                part.setPadding(padding);
                parts.add(part);
            }
        }
        cells.remove(cellIndex);
        cells.addAll(cellIndex, parts);
        return hLines.size() + vLines.size();
    }

    private static PointF lerp(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }

    /**
     * Info for PuzzleLayoutFactory: the steps, the lines in creation order and the end points of
     * every line.
     */
    @Override
    public Info getInfo() {
        Info info = new Info();
        info.layoutType = 0;
        info.steps = new ArrayList<>(steps);
        info.lines = new ArrayList<>(lines);
        info.lineInfos = new ArrayList<>();
        for (PuzzleLine line : getLines()) {
            info.lineInfos.add(new LineInfo(line));
        }
        info.margin = margin;
        info.padding = padding;
        info.angle = angle;
        if (bounds != null) {
            info.boundLeft = bounds.left;
            info.boundTop = bounds.top;
            info.boundRight = bounds.right;
            info.boundBottom = bounds.bottom;
        }
        return info;
    }

    @Override
    public void recalculate() {
        for (PuzzleCell cell : cells) {
            cell.update();
        }
    }

    @Override
    public void updateLines() {
        for (PuzzleLine line : lines) {
            line.trim();
        }
    }

    /**
     * The outer lines first, then the inner ones in creation order.
     */
    @Override
    public List<PuzzleLine> getLines() {
        List<PuzzleLine> all = new ArrayList<>(outerLines);
        all.addAll(lines);
        return all;
    }

    @Override
    public List<PuzzleLine> getCutLines() {
        return lines;
    }

    @Override
    public void setMargin(float margin) {
        this.margin = margin;
        for (PuzzleCell cell : cells) {
            cell.setMargin(margin);
        }
    }

    @Override
    public void setPadding(float padding) {
        this.padding = padding;
        for (PuzzleCell cell : cells) {
            cell.setPadding(padding);
        }
    }

    /**
     * A layout without cells starts over in the new bounds; a built one, margin included, is
     * scaled into them.
     */
    @Override
    public void setOuterBounds(RectF newBounds) {
        if (bounds == null || cells.isEmpty()) {
            bounds = new RectF(newBounds);
            reset();
            return;
        }
        float sx = bounds.width() == 0 ? 1 : newBounds.width() / bounds.width();
        float sy = bounds.height() == 0 ? 1 : newBounds.height() / bounds.height();
        for (PuzzleLine line : getLines()) {
            for (PointF p : new PointF[]{line.getStartPoint(), line.getEndPoint()}) {
                p.set(newBounds.left + (p.x - bounds.left) * sx, newBounds.top + (p.y - bounds.top) * sy);
            }
        }
        bounds.set(newBounds);
        // A margin is kept in proportion, as shape layouts set it from their size.
        setMargin(margin * Math.min(sx, sy));
        updateLines();
        recalculate();
    }

    public RectF getOuterBounds() {
        return bounds;
    }

    @Override
    public void setAngle(int angle) {
        this.angle = angle;
    }

    @Override
    public PuzzleCell getCell(int index) {
        return cells.get(index);
    }

    @Override
    public int getCellCount() {
        return cells.size();
    }

    /**
     * Drops every line and step and leaves one cell filling the outer bounds.
     */
    @Override
    public void reset() {
        cells.clear();
        lines.clear();
        outerLines.clear();
        steps.clear();
        if (bounds == null) {
            return;
        }
        PointF tl = new PointF(bounds.left, bounds.top);
        PointF tr = new PointF(bounds.right, bounds.top);
        PointF br = new PointF(bounds.right, bounds.bottom);
        PointF bl = new PointF(bounds.left, bounds.bottom);
        CellLine left = new CellLine(new PointF(tl.x, tl.y), new PointF(bl.x, bl.y), LineOrientation.VERTICAL, true);
        CellLine top = new CellLine(new PointF(tl.x, tl.y), new PointF(tr.x, tr.y), LineOrientation.HORIZONTAL, true);
        CellLine right = new CellLine(new PointF(tr.x, tr.y), new PointF(br.x, br.y), LineOrientation.VERTICAL, true);
        CellLine bottom = new CellLine(new PointF(bl.x, bl.y), new PointF(br.x, br.y), LineOrientation.HORIZONTAL, true);
        outerLines.add(left);
        outerLines.add(top);
        outerLines.add(right);
        outerLines.add(bottom);
        PuzzleCell cell = new PuzzleCell(left, top, right, bottom);
        cell.setMargin(margin);
        cell.setPadding(padding);
        cells.add(cell);
    }
}
