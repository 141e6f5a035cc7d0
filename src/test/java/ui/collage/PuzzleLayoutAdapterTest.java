package ui.collage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.support.LayoutUtil;

import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PuzzleLayoutAdapterTest {

    @Test
    public void everyFifthLayoutAfterTheFirstFiveIsPremium() {
        List<PuzzleLayout> layouts = LayoutUtil.getLayouts(3, RuntimeEnvironment.getApplication());
        PuzzleLayoutAdapter adapter = new PuzzleLayoutAdapter();
        adapter.setData(layouts, null, null);
        List<String> picked = new ArrayList<>();
        adapter.setListener((layout, type, isPremium) -> picked.add(layouts.indexOf(layout) + ":" + isPremium));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        for (int position : new int[]{0, 4, 5, 6}) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder((PuzzleLayoutAdapter.PuzzleViewHolder) holder, position);
            boolean markShown = holder.itemView.findViewById(com.caltefen.fitpix.R.id.premiumContent).getVisibility() == View.VISIBLE;
            holder.itemView.performClick();
            assertEquals(picked.get(picked.size() - 1).endsWith("true"), markShown);
        }
        assertEquals(List.of("0:false", "4:false", "5:true", "6:false"), picked);
    }
}
