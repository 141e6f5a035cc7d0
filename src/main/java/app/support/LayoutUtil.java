package app.support;

import android.content.Context;
import android.content.res.TypedArray;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLayout;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine.LineOrientation;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.slant.SlantPuzzleLayout;

import grid.GridPuzzleLayout;

import shape.ShapePuzzleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage layouts offered for a number of photos, each with exactly that many cells.
 */
public class LayoutUtil {

    public static List<PuzzleLayout> getLayouts(int count, Context context) {
        List<PuzzleLayout> layouts = new ArrayList<>();
        if (count < 2) {
            layouts.add(new GridPuzzleLayout(1, 0));
            return layouts;
        }
        for (int position = 0; position < GridPuzzleLayout.ARRANGEMENTS; position++) {
            // With two photos one row and one column are the same as arrangements 0 and 1.
            if (count == 2 && (position == 2 || position == 3)) {
                continue;
            }
            layouts.add(new GridPuzzleLayout(count, position));
        }
        final float part = 1f / count;
        layouts.add(new SlantPuzzleLayout() {
            @Override
            public void applyLayout() {
                addLines(0, LineOrientation.VERTICAL, part + 0.08f, part - 0.08f, part, count - 1);
            }
        });
        layouts.add(new SlantPuzzleLayout() {
            @Override
            public void applyLayout() {
                addLines(0, LineOrientation.HORIZONTAL, part - 0.06f, part + 0.06f, part, count - 1);
            }
        });
        if (count == 2) {
            for (int shape = 0; shape < 3; shape++) {
                layouts.add(new ShapePuzzleLayout(shape));
            }
        }
        if (count == 4) {
            layouts.add(new SlantPuzzleLayout() {
                @Override
                public void applyLayout() {
                    applyPreset(0);
                }
            });
        }
        return layouts;
    }

    /**
     * Icons that stand in for the first layout previews; none are shipped, so previews are drawn.
     */
    public static TypedArray getLayoutIcons(int count, Context context) {
        return context.getResources().obtainTypedArray(R.array.collage_layout_icons);
    }
}
