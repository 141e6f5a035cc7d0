/*
 * Rebuilds a PuzzleLayout from a saved Info. The layout type picks a straight or slant layout, and
 * an anonymous subclass overrides applyLayout to replay the recorded steps. After the replay it
 * applies angle, padding and margin, moves each rebuilt line to its saved endpoints, then updates
 * the lines and recalculates.
 */
package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import android.graphics.RectF;

public class PuzzleLayoutFactory {
    public static PuzzleLayout create(final PuzzleLayout.Info info) {

        PuzzleLayout layout;
        if (info.layoutType == 0) {
            layout = new straight.StraightPuzzleLayout() {
                @Override
                public void applyLayout() {
                    int lineIndex = 0;
                    final int size = info.steps.size();

                    for (int i = 0; i < size; ++i) {
                        PuzzleLayout.Step step = info.steps.get(i);
                        // Step types with no matching case are skipped.
                        switch (step.type) {
                            case 0:
                                addLine(step.lineIndex, step.getOrientation(), (info.lines.get(lineIndex)).getLength());
                                break;
                            case 1:
                                addCross(step.lineIndex, step.startRatio, step.endRatio);
                                break;
                            case 2:
                                cutEqualParts(step.lineIndex, step.segmentCount, step.segmentIndex);
                                break;
                            case 3:
                                cutAtPosition(step.lineIndex, step.position, step.getOrientation());
                                break;
                            case 4:
                                splitArea(step.lineIndex);
                        }

                        lineIndex += step.stepCount;
                    }

                }
            };
        } else {
            layout = new com.caltefen.lovecollage.editor.featuresfoto.puzzle.slant.SlantPuzzleLayout() {
                @Override
                public void applyLayout() {
                    final int size = info.steps.size();

                    for (int i = 0; i < size; ++i) {
                        PuzzleLayout.Step step = info.steps.get(i);
                        switch (step.type) {
                            case 0:
                                // Unlike the straight branch, this branch indexes info.lines by
                                // step position i and takes both length and ratio from it.
                                this.addLine(step.lineIndex, step.getOrientation(), info.lines.get(i).getLength(), info.lines.get(i).getRatio());
                                break;
                            case 1:
                                // The cross always uses 0.5 ratios; the step's own ratios are not
                                // read here.
                                this.addCross(step.lineIndex, 0.5F, 0.5F, 0.5F, 0.5F);
                                break;
                            case 2:
                                this.cutEqualParts(step.lineIndex, step.segmentCount, step.segmentIndex);
                                break;
                            case 3:
                                this.cutAtPosition(step.lineIndex, step.position, step.getOrientation());
                                break;
                            case 5:
                                this.addRatioLine(step.lineIndex, step.getOrientation(), step.ratio3);
                                break;
                            case 6:
                                this.addLines(step.lineIndex, step.getOrientation(), step.ratio1, step.ratio2, step.ratio3, step.count);
                                break;
                            case 7:
                                this.applyPreset(0);
                                break;
                            case 8:
                                this.addShapeLine(step.lineIndex, step.ratio1, step.ratio2, step.ratio3, step.getOrientation(), step.variant);
                        }
                    }

                }
            };
        }

        // Bounds are set before the steps are replayed, and the saved endpoints are applied only
        // after the replay has created the lines.
        layout.setOuterBounds(new RectF(info.boundLeft, info.boundTop, info.boundRight, info.boundBottom));
        layout.applyLayout();
        layout.setAngle(info.angle);
        layout.setPadding(info.padding);
        layout.setMargin(info.margin);
        final int lineCount = info.lineInfos.size();

        // Assumes the replay produced at least as many lines as were saved, in the same order,
        // since line i takes lineInfos i.
        for (int i = 0; i < lineCount; ++i) {
            PuzzleLayout.LineInfo lineInfo = info.lineInfos.get(i);
            PuzzleLine line = layout.getLines().get(i);
            line.getStartPoint().x = lineInfo.startX;
            line.getStartPoint().y = lineInfo.startY;
            line.getEndPoint().x = lineInfo.endX;
            line.getEndPoint().y = lineInfo.endY;
        }

        // Runs after the endpoints are overwritten so that the lines and then the cells pick up
        // the moved positions.
        layout.updateLines();
        layout.recalculate();
        return layout;
    }
}
