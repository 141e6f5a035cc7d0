package shape;

import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLine.LineOrientation;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.slant.SlantPuzzleLayout;

/**
 * Two photos divided by a slanted line inside a wide margin that shows gradient H2_G(shapeType+1).
 */
public class ShapePuzzleLayout extends SlantPuzzleLayout {
    private final int shapeType;

    public ShapePuzzleLayout(int shapeType) {
        this.shapeType = shapeType;
        this.gradientName = "H2_G" + (shapeType + 1);
    }

    public int getShapeType() {
        return shapeType;
    }

    @Override
    public void applyLayout() {
        float slant = 0.15f * (shapeType + 1);
        addShapeLine(0, 0.5f + slant, 0.5f - slant, 0.08f, LineOrientation.VERTICAL, shapeType);
    }
}
