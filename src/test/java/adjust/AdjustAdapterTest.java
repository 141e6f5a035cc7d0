package adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

/** The adjust strip reports the tapped control, and the value the seek bar writes reaches the filter rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdjustAdapterTest {

    @Test
    public void tappedControlIsReportedAndItsValueGoesIntoTheFilterRule() {
        Application app = RuntimeEnvironment.getApplication();
        List<AdjustAdapter.AdjustModel> chosen = new ArrayList<>();
        AdjustAdapter adapter = new AdjustAdapter();
        adapter.setListener(chosen::add);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 100);

        list.getChildAt(1).performClick();
        AdjustAdapter.AdjustModel contrast = adapter.getItems().get(1);
        assertEquals(List.of(contrast), chosen);
        assertSame(contrast, adapter.getCurrentItem());

        // Untouched controls sit at the neutral middle of their range.
        assertTrue(adapter.getFilterConfig().startsWith("@adjust brightness 0.00 @adjust contrast 1.00 "));
        adapter.getCurrentItem().setCurrentValue(1.2f);
        assertEquals(1.2f, contrast.getIntensity(), 0f);
        assertTrue(adapter.getFilterConfig().contains("@adjust contrast 1.20 @adjust saturation 1.00"));
    }
}
