package com.caltefen.lovecollage.editor.featuresfoto.mosaic;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Tapping a mosaic option hands that option, with its shader texture, to the dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MosaicAdapterTest {

    @Test
    public void tapPassesOption() {
        List<MosaicAdapter.MosaicItem> picked = new ArrayList<>();
        MosaicAdapter adapter = new MosaicAdapter(RuntimeEnvironment.getApplication(), picked::add);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 2000);
        assertEquals(6, adapter.getItemCount());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        assertEquals(MosaicAdapter.MosaicType.SHADER, picked.get(0).type);
        assertEquals(R.drawable.mosaic_33, picked.get(0).selectedImageRes);
    }
}
