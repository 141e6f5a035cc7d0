package ui.toolbar;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.lovecollage.view.DrawBitmapModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The magic brush strip hands the tapped stamp brush to its listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolbarAdapterTest {

    @Test
    public void tappedBrushIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        List<DrawBitmapModel> chosen = new ArrayList<>();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app, RecyclerView.HORIZONTAL, false));
        list.setAdapter(new ToolbarAdapter(app, chosen::add));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);

        list.getChildAt(1).performClick();
        assertEquals(1, chosen.size());
        assertEquals(ToolbarAdapter.items(app).get(1).getIconIds(), chosen.get(0).getIconIds());
    }
}
