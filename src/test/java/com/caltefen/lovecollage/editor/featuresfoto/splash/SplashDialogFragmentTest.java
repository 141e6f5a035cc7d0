package com.caltefen.lovecollage.editor.featuresfoto.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.imageeditor.ImageEditViewModel;
import com.caltefen.fitpix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A picked shape shows the colour photo inside it on save; a premium shape asks to unlock first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w800dp-h600dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashDialogFragmentTest {

    private final List<Bitmap> results = new ArrayList<>();
    private AppCompatActivity activity;
    private View root;

    private View open() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Bitmap grey = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        SplashDialogFragment dialog = SplashDialogFragment.newInstance(activity, photo, null, grey, results::add, true, false);
        ShadowLooper.idleMainLooper();
        root = dialog.getView();
        RecyclerView list = root.findViewById(R.id.rvSplash);
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 22; i++) Thread.sleep(10);
        list.getAdapter().notifyDataSetChanged();
        layout();
        return root;
    }

    private void layout() {
        ShadowLooper.idleMainLooper();
    }

    private void pick(int position) {
        RecyclerView list = root.findViewById(R.id.rvSplash);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        holder.itemView.performClick();
        layout();
    }

    @Test
    public void pickedShapeIsComposedOnSave() throws Exception {
        open();
        pick(0);
        root.findViewById(R.id.imgSave).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        Bitmap saved = results.get(0);
        assertEquals(100, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(50, 50));
        assertEquals(Color.GRAY, saved.getPixel(2, 2));
    }

    @Test
    public void premiumShapeAsksToUnlockBeforeSaving() throws Exception {
        open();
        pick(5);
        root.findViewById(R.id.imgSave).performClick();
        ShadowLooper.idleMainLooper();

        ImageEditViewModel viewModel = new ViewModelProvider(activity).get(ImageEditViewModel.class);
        assertNotNull(viewModel.getUnlockRequest().getValue());
        assertTrue(results.isEmpty());
        viewModel.getSuccessData().setValue(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
    }
}
