/*
 * Interface for a collage layout made of divider lines and cells, plus Parcelable records that
 * save one. Info holds the layout type, the Steps that build the lines, the LineInfo endpoints of
 * each line, the outer bounds, angle, padding and margin. PuzzleLayoutFactory turns an Info back
 * into a layout by replaying the steps and then moving the lines to the saved endpoints.
 */
package com.caltefen.lovecollage.editor.featuresfoto.puzzle;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public interface PuzzleLayout {

    PuzzleLayout.Info getInfo();

    void recalculate();

    void applyLayout();

    void updateLines();

    List<PuzzleLine> getLines();

    void setMargin(float margin);

    List<PuzzleLine> getCutLines();

    void setOuterBounds(RectF bounds);

    void setAngle(int angle);

    cell.PuzzleCell getCell(int index);

    int getCellCount();

    void setPadding(float padding);

    void reset();

    /**
     * One recorded build operation; type selects the operation, and the other fields are its
     * arguments.
     */
    public static class Step implements Parcelable {
        /**
         * Both the Creator and writeToParcel rely on the field order written in writeToParcel.
         */
        public static final Creator<PuzzleLayout.Step> CREATOR = new Creator<PuzzleLayout.Step>() {
            @Override
            public PuzzleLayout.Step createFromParcel(Parcel source) {
                return new PuzzleLayout.Step(source);
            }

            @Override
            public PuzzleLayout.Step[] newArray(int size) {
                return new PuzzleLayout.Step[size];
            }
        };
        public int lineIndex;
        public int type;
        public int variant;
        public int count;
        public int position;
        /**
         * 0 means horizontal; any other value means vertical.
         */
        public int orientation;
        public int segmentCount;
        public int segmentIndex;
        /**
         * Defaults to 1. The straight layout replay adds it to a running index into Info.lines.
         */
        public int stepCount = 1;
        public float ratio1;
        public float ratio2;
        public float ratio3;
        public float startRatio;
        public float endRatio;

        public Step() {
        }

        /**
         * Must read in exactly the order writeToParcel writes: type, orientation, lineIndex,
         * position, segmentCount, segmentIndex, the three ratios, count, variant, stepCount,
         * startRatio, endRatio.
         */
        protected Step(Parcel in) {
            this.type = in.readInt();
            this.orientation = in.readInt();
            this.lineIndex = in.readInt();
            this.position = in.readInt();
            this.segmentCount = in.readInt();
            this.segmentIndex = in.readInt();
            this.ratio1 = in.readFloat();
            this.ratio2 = in.readFloat();
            this.ratio3 = in.readFloat();
            this.count = in.readInt();
            this.variant = in.readInt();
            this.stepCount = in.readInt();
            this.startRatio = in.readFloat();
            this.endRatio = in.readFloat();
        }

        public PuzzleLine.LineOrientation getOrientation() {
            // Never yields HEART; only 0 maps to HORIZONTAL.
            return this.orientation == 0 ? PuzzleLine.LineOrientation.HORIZONTAL : PuzzleLine.LineOrientation.VERTICAL;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.type);
            dest.writeInt(this.orientation);
            dest.writeInt(this.lineIndex);
            dest.writeInt(this.position);
            dest.writeInt(this.segmentCount);
            dest.writeInt(this.segmentIndex);
            dest.writeFloat(this.ratio1);
            dest.writeFloat(this.ratio2);
            dest.writeFloat(this.ratio3);
            dest.writeInt(this.count);
            dest.writeInt(this.variant);
            dest.writeInt(this.stepCount);
            dest.writeFloat(this.startRatio);
            dest.writeFloat(this.endRatio);
        }
    }

    /**
     * Snapshot of one line's endpoints. It copies the float coordinates, so later moves of the
     * line do not change it.
     */
    public static class LineInfo implements Parcelable {
        public static final Creator<PuzzleLayout.LineInfo> CREATOR = new Creator<PuzzleLayout.LineInfo>() {
            @Override
            public PuzzleLayout.LineInfo createFromParcel(Parcel source) {
                return new PuzzleLayout.LineInfo(source);
            }

            @Override
            public PuzzleLayout.LineInfo[] newArray(int size) {
                return new PuzzleLayout.LineInfo[size];
            }
        };
        public float endX;
        public float endY;
        public float startX;
        public float startY;

        /**
         * Reads the start and end points at construction time only.
         */
        public LineInfo(PuzzleLine line) {
            this.startX = line.getStartPoint().x;
            this.startY = line.getStartPoint().y;
            this.endX = line.getEndPoint().x;
            this.endY = line.getEndPoint().y;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.startX);
            dest.writeFloat(this.startY);
            dest.writeFloat(this.endX);
            dest.writeFloat(this.endY);
        }

        /**
         * Reads in the same order writeToParcel writes: startX, startY, endX, endY.
         */
        protected LineInfo(Parcel in) {
            this.startX = in.readFloat();
            this.startY = in.readFloat();
            this.endX = in.readFloat();
            this.endY = in.readFloat();
        }
    }

    public static class Info implements Parcelable {
        public static final Creator<PuzzleLayout.Info> CREATOR = new Creator<PuzzleLayout.Info>() {
            @Override
            public PuzzleLayout.Info createFromParcel(Parcel source) {
                return new PuzzleLayout.Info(source);
            }

            @Override
            public PuzzleLayout.Info[] newArray(int size) {
                return new PuzzleLayout.Info[size];
            }
        };
        public int angle;
        public float margin;
        public float padding;
        public float boundLeft;
        public float boundTop;
        public float boundRight;
        public float boundBottom;
        /**
         * Not written to the parcel, so an Info read from a Parcel has this field null.
         */
        public ArrayList<PuzzleLine> lines;
        /**
         * Index i is applied to line i of the rebuilt layout, so the order must match getLines().
         */
        public ArrayList<PuzzleLayout.LineInfo> lineInfos;
        public ArrayList<Step> steps;
        /**
         * 0 selects the straight layout in PuzzleLayoutFactory; any other value selects the slant
         * one.
         */
        public int layoutType;

        public Info() {
        }

        /**
         * Reads in the same order writeToParcel writes: layoutType, steps, lineInfos, margin,
         * padding, angle, then left, top, right, bottom.
         */
        protected Info(Parcel in) {
            this.layoutType = in.readInt();
            this.steps = in.createTypedArrayList(Step.CREATOR);
            this.lineInfos = in.createTypedArrayList(LineInfo.CREATOR);
            this.margin = in.readFloat();
            this.padding = in.readFloat();
            this.angle = in.readInt();
            this.boundLeft = in.readFloat();
            this.boundTop = in.readFloat();
            this.boundRight = in.readFloat();
            this.boundBottom = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.layoutType);
            dest.writeTypedList(this.steps);
            dest.writeTypedList(this.lineInfos);
            dest.writeFloat(this.margin);
            dest.writeFloat(this.padding);
            dest.writeInt(this.angle);
            dest.writeFloat(this.boundLeft);
            dest.writeFloat(this.boundTop);
            dest.writeFloat(this.boundRight);
            dest.writeFloat(this.boundBottom);
        }
    }
}
