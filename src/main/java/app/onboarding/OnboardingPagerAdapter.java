package app.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates one OnboardingVideoFragment per position and keeps it in a list for reuse.
 */
public class OnboardingPagerAdapter extends FragmentPagerAdapter {
    private int pageCount;
    private List<Fragment> fragments = new ArrayList<>();

    public OnboardingPagerAdapter(@NonNull FragmentManager fm, int behavior, int pageCount) {
        super(fm, behavior);
        this.pageCount = pageCount;
    }

    // pages are not detached, only logged
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.d("dddd","item = " + object.toString());
    }

    @Override
    public Fragment getItem(int position) {
        // A position missing from the list gets a new fragment with "video_name" set to the
        // position. Lower positions not yet cached are held as null until requested.
        try{
            Fragment fragment = fragments.get(position);
            if (fragment == null) throw new IndexOutOfBoundsException();
            return fragment;
        } catch (IndexOutOfBoundsException e){
            Fragment fragment = new OnboardingVideoFragment();
            Bundle args = new Bundle();
            args.putInt("video_name", position);
            fragment.setArguments(args);
            while (fragments.size() <= position) fragments.add(null);
            fragments.set(position, fragment);
            return fragment;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
