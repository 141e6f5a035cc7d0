package com.caltefen.lovecollage.editor.featuresfoto.picker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caltefen.fitpix.R;

import imageloader.ImageLoader;

import adapter.PhotoPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pager over image paths; the paths and starting page come from the "PATHS" and "ARG_CURRENT_ITEM"
 * arguments.
 */
public class ImagePagerFragment extends Fragment {

    private PhotoPagerAdapter pagerAdapter;
    private int currentIndex = 0;
    private ViewPager viewPager;
    private ArrayList<String> paths;

    @Override
    public void c1(Bundle savedInstanceState) {
        super.c1(savedInstanceState);
        paths = new ArrayList<>();
        Bundle bundle = N();
        if (bundle != null) {
            String[] array = bundle.getStringArray("PATHS");
            paths.clear();
            if (array != null) {
                paths = new ArrayList<>(Arrays.asList(array));
            }
            // If the key is absent, Bundle.getInt returns 0, so the pager opens on the first page.
            currentIndex = bundle.getInt("ARG_CURRENT_ITEM");
        }

        pagerAdapter = new PhotoPagerAdapter(ImageLoader.with(this), paths);
    }

    @Override
    public View g1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.__picker_picker_fragment_image_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.vp_photos);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        // Keeps up to five pages on each side of the current page alive.
        viewPager.setOffscreenPageLimit(5);

        return view;
    }

    @Override
    public void h1() {
        super.h1();
        paths.clear();
        // From here on, getPaths returns null.
        paths = null;
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    @Override
    public void x1() {
        super.x1();
    }

    /**
     * setImages changes the existing list in place instead of replacing it. viewPager is assigned
     * only in g1, so that view must already exist.
     */
    public void setImages(List<String> list, int currentItem) {
        paths.clear();
        paths.addAll(list);
        currentIndex = currentItem;
        viewPager.setCurrentItem(currentItem);
        viewPager.getAdapter().k();
    }

    public ArrayList<String> getPaths() {
        return paths;
    }
}
