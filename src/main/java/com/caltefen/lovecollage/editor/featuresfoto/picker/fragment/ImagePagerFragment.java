/*
 * Full-screen, swipeable preview of a list of image paths. onCreate reads the paths and the
 * starting index from the "PATHS" and "ARG_CURRENT_ITEM" arguments, then builds the adapter around
 * that same list object. setImages updates the pager by changing that list in place and notifying
 * the adapter, so it can only run after onCreateView has set viewPager and before onDestroy nulls
 * paths.
 */
package com.caltefen.lovecollage.editor.featuresfoto.picker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caltefen.fitpix.R;

import com.bumptech.glide.Glide;

import adapter.PhotoPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePagerFragment extends Fragment {

    private PhotoPagerAdapter pagerAdapter;
    private int currentIndex = 0;
    private ViewPager viewPager;
    private ArrayList<String> paths;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String[] array = bundle.getStringArray("PATHS");
            paths.clear();
            if (array != null) {
                // The list object is replaced here, but the adapter is created only afterwards, so
                // it still shares whichever list paths ends up holding.
                paths = new ArrayList<>(Arrays.asList(array));
            }
            currentIndex = bundle.getInt("ARG_CURRENT_ITEM");
        }

        pagerAdapter = new PhotoPagerAdapter(Glide.with(this), paths);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.__picker_picker_fragment_image_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.vp_photos);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        // Keeps up to five pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(5);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        paths.clear();
        paths = null;
        if (viewPager != null) {
            // Detaches the adapter so the pager no longer refers to it.
            viewPager.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setImages(List<String> list, int currentItem) {
        // Changes the list in place instead of replacing it, because the adapter holds this same
        // object.
        paths.clear();
        paths.addAll(list);
        currentIndex = currentItem;
        viewPager.setCurrentItem(currentItem);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public ArrayList<String> getPaths() {
        return paths;
    }
}
