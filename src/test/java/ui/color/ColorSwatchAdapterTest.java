package ui.color;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.support.ColorPalettes;

/** A tapped swatch is reported by its colour and becomes the framed one; the transparent swatch comes first when asked for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorSwatchAdapterTest {

    @Test
    public void tappedSwatchIsReportedAndFramed() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> chosen = new ArrayList<>();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app, RecyclerView.HORIZONTAL, false));
        list.setAdapter(new ColorSwatchAdapter(app, chosen::add, true));
        layout(list);

        list.getChildAt(0).performClick();
        layout(list);
        list.getChildAt(2).performClick();
        assertEquals(List.of("#00000000", ColorPalettes.getColorList().get(1)), chosen);
        layout(list);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
    }
}
