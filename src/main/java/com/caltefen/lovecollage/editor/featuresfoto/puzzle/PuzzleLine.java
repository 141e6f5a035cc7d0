/*
 * Contract for one divider line in a collage layout. It covers the line's endpoints, orientation
 * and length, its links to neighbouring lines through prev, next and opposite, and hit testing by
 * point.
 */
package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import android.graphics.PointF;

public interface PuzzleLine {

    LineOrientation getOrientation();

    PointF getStartPoint();

    PointF getEndPoint();

    float getLength();

    void moveTo(float x, float y);

    float getCut();

    float getRatio();

    PuzzleLine getNext();

    void setNext(PuzzleLine line);

    PuzzleLine getPrev();

    void setPrev(PuzzleLine line);

    PuzzleLine getOpposite();

    float getMinCut();

    void trim();

    float getOffset();

    boolean isNear(float x, float y, float extra);

    PuzzleLine copy();

    boolean containsPoint(float x, float y);

    float getCutPosition();

    public enum LineOrientation {
        /**
         * HEART is declared here, but Step.getOrientation only ever returns HORIZONTAL or
         * VERTICAL.
         */
        HORIZONTAL, VERTICAL, HEART
    }
}
