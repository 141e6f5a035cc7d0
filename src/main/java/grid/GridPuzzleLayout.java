package grid;

import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine.LineOrientation;

import straight.StraightPuzzleLayout;

/**
 * Straight layout for count photos. position picks the arrangement: 0 rows as even as possible,
 * 1 the same in columns, 2 one row, 3 one column, 4 one large cell on top of a row of the others,
 * 5 one large cell left of a column of the others.
 */
public class GridPuzzleLayout extends StraightPuzzleLayout {
    public static final int ARRANGEMENTS = 6;
    private final int count;
    private final int position;

    public GridPuzzleLayout(int count, int position) {
        this.count = count;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void applyLayout() {
        if (count < 2) {
            return;
        }
        switch (position) {
            case 0:
            case 1: {
                LineOrientation across = position == 0 ? LineOrientation.HORIZONTAL : LineOrientation.VERTICAL;
                LineOrientation along = position == 0 ? LineOrientation.VERTICAL : LineOrientation.HORIZONTAL;
                int rows = (int) Math.round(Math.sqrt(count));
                cutAtPosition(0, rows, across);
                // Upper rows take the extra cell when count does not divide evenly.
                for (int r = rows - 1, left = count; r >= 0; r--) {
                    int inRow = left / (r + 1);
                    left -= inRow;
                    if (inRow > 1) {
                        cutAtPosition(r, inRow, along);
                    }
                }
                break;
            }
            case 2:
                cutAtPosition(0, count, LineOrientation.VERTICAL);
                break;
            case 3:
                cutAtPosition(0, count, LineOrientation.HORIZONTAL);
                break;
            case 4:
                addLine(0, LineOrientation.HORIZONTAL, 0.6f);
                cutAtPosition(1, count - 1, LineOrientation.VERTICAL);
                break;
            default:
                addLine(0, LineOrientation.VERTICAL, 0.6f);
                cutAtPosition(1, count - 1, LineOrientation.HORIZONTAL);
                break;
        }
    }
}
