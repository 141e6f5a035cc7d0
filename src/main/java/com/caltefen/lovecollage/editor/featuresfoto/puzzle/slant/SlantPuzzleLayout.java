package com.caltefen.lovecollage.editor.featuresfoto.puzzle.slant;

import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine.LineOrientation;

import straight.StraightPuzzleLayout;

/**
 * Layout whose lines may run at a slant: a line starts at one ratio of the cell's side and ends
 * at another ratio of the opposite side. A slant layout may name a background gradient.
 */
public abstract class SlantPuzzleLayout extends StraightPuzzleLayout {
    protected String gradientName = "";

    /**
     * Name of the background gradient this layout is meant for, or "" for none.
     */
    public String getGradientName() {
        return gradientName;
    }

    public void addLine(int cellIndex, LineOrientation orientation, float startRatio, float endRatio) {
        Step step = step(0, cellIndex, orientation);
        step.ratio1 = startRatio;
        step.ratio2 = endRatio;
        step.stepCount = split(cellIndex, orientation, startRatio, endRatio);
    }

    public void addCross(int cellIndex, float hStart, float hEnd, float vStart, float vEnd) {
        Step step = step(1, cellIndex, LineOrientation.HORIZONTAL);
        step.stepCount = grid(cellIndex, new float[][]{{hStart, hEnd}}, new float[][]{{vStart, vEnd}});
    }

    public void addRatioLine(int cellIndex, LineOrientation orientation, float ratio) {
        Step step = step(5, cellIndex, orientation);
        step.ratio3 = ratio;
        step.stepCount = split(cellIndex, orientation, ratio, ratio);
    }

    /**
     * count parallel lines across the cell: the first from startRatio to endRatio, each next one
     * spacing further on.
     */
    public void addLines(int cellIndex, LineOrientation orientation, float startRatio, float endRatio, float spacing, int count) {
        Step step = step(6, cellIndex, orientation);
        step.ratio1 = startRatio;
        step.ratio2 = endRatio;
        step.ratio3 = spacing;
        step.count = count;
        float[][] ratios = new float[count][];
        for (int i = 0; i < count; i++) {
            ratios[i] = new float[]{startRatio + i * spacing, endRatio + i * spacing};
        }
        boolean horizontal = orientation == LineOrientation.HORIZONTAL;
        step.stepCount = grid(cellIndex, horizontal ? ratios : new float[0][], horizontal ? new float[0][] : ratios);
    }

    /**
     * Preset 0 divides the first cell by two crossing slanted lines into four.
     */
    public void applyPreset(int preset) {
        step(7, 0, LineOrientation.HORIZONTAL).variant = preset;
        grid(0, new float[][]{{0.4f, 0.6f}}, new float[][]{{0.6f, 0.4f}});
    }

    /**
     * A slanted line for a shape layout; inset is the part of the shorter side kept free around
     * the cells as the outer margin, where the background shows.
     */
    public void addShapeLine(int cellIndex, float startRatio, float endRatio, float inset, LineOrientation orientation, int variant) {
        Step step = step(8, cellIndex, orientation);
        step.ratio1 = startRatio;
        step.ratio2 = endRatio;
        step.ratio3 = inset;
        step.variant = variant;
        step.stepCount = split(cellIndex, orientation, startRatio, endRatio);
        if (bounds != null) {
            setMargin(inset * Math.min(bounds.width(), bounds.height()));
        }
    }

    @Override
    public Info getInfo() {
        Info info = super.getInfo();
        info.layoutType = 1;
        return info;
    }
}
