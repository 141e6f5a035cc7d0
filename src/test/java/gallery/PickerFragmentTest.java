package gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.editor.featuresfoto.picker.fragment.ImagePagerFragment;

import model.PhotoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class PickerFragmentTest {
    private FragmentActivity activity;
    private Uri beach, cat, dog;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File pictures = new File(activity.getFilesDir(), "Pictures");
        beach = TestMediaStore.addPhoto(activity, new File(pictures, "Trip"), "beach.jpg", 100, "image/jpeg");
        cat = TestMediaStore.addPhoto(activity, new File(pictures, "Camera"), "cat.jpg", 300, "image/jpeg");
        dog = TestMediaStore.addPhoto(activity, new File(pictures, "Trip"), "dog.jpg", 200, "image/jpeg");
        TestMediaStore.addPhoto(activity, new File(pictures, "Trip"), "spin.gif", 400, "image/gif");
    }

    private PickerFragment show(boolean preview) {
        PickerFragment fragment = PickerFragment.Companion.newInstance(true, false, preview, 3, 1, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private List<Uri> gridUris(PickerFragment fragment, List<PhotoItem> picked) {
        GridView grid = fragment.requireView().findViewById(R.id.photoGrid);
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.getAdapter().getView(i, null, grid).performClick();
            uris.add(picked.get(picked.size() - 1).getUri());
        }
        return uris;
    }

    @Test
    public void albumsListMediaStorePhotosPerFolderAndTapPicksOne() {
        PickerFragment fragment = show(false);
        List<PhotoItem> picked = new ArrayList<>();
        fragment.setOnPhotoSelectedListener(item -> { picked.add(item); return kotlin.Unit.INSTANCE; });

        // All photos first, newest first, without the gif
        assertEquals(List.of(cat, dog, beach), gridUris(fragment, picked));
        assertEquals(new File(activity.getFilesDir(), "Pictures/Camera/cat.jpg").getAbsolutePath(), picked.get(0).getPath());

        ListView albums = fragment.requireView().findViewById(R.id.albumList);
        ListAdapter albumAdapter = albums.getAdapter();
        assertEquals(3, albumAdapter.getCount());
        View trip = albumAdapter.getView(2, null, albums);
        assertEquals("Trip", ((TextView) trip.findViewById(R.id.name_album)).getText().toString());
        trip.performClick();

        assertEquals("Trip", ((TextView) fragment.requireView().findViewById(R.id.albumName)).getText().toString());
        picked.clear();
        assertEquals(List.of(dog, beach), gridUris(fragment, picked));
    }

    @Test
    public void longPressShowsTheAlbumFullSizeFromThatPhoto() {
        PickerFragment fragment = show(true);
        GridView grid = fragment.requireView().findViewById(R.id.photoGrid);
        grid.getAdapter().getView(1, null, grid).performLongClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        ImagePagerFragment pager = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ImagePagerFragment) pager = (ImagePagerFragment) f;
        assertNotNull(pager);
        ViewPager viewPager = pager.requireView().findViewById(R.id.vp_photos);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals(new File(activity.getFilesDir(), "Pictures/Trip/dog.jpg").getAbsolutePath(), pager.getPaths().get(1));

        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
