package editing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The tool strip puts the ordered tools first and reports the tapped tool's EditMode once per tap. */
@RunWith(RobolectricTestRunner.class)
public class EditingToolsAdapterTest {

    @Test
    public void reordersToolsAndReportsTheTappedMode() {
        Application app = RuntimeEnvironment.getApplication();
        List<EditMode> chosen = new ArrayList<>();
        EditingToolsAdapter adapter = new EditingToolsAdapter(chosen::add, app, "crop,text");
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        assertEquals(17, adapter.getItemCount());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        list.getChildAt(1).performClick();
        list.getChildAt(0).performClick();
        // A second tap on the same tool within 2.5 s is ignored.
        list.getChildAt(0).performClick();
        assertEquals(List.of(EditMode.TEXT, EditMode.CROP), chosen);
    }
}
