/*
 * Hosts the onboarding pager. Once the view exists it picks a page count from the variant (3 for
 * "B", 4 otherwise), fills the pager with a child-fragment adapter and, for "B", turns off
 * swiping. Each page fragment calls nextPageOrFinish, which moves one page on or, past the last
 * page, hands control to the host activity. A page listener keeps currentPage in step with swipes,
 * so the next-button path starts from the page actually shown.
 */
package app.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.paywall.OnboardingHostActivity;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.main.onboarding.OnboardingViewPager;

public class OnboardingFragment extends Fragment {

    private SharedPreferences prefs;
    private int currentPage =0;
    private String variant ="B";
    private OnboardingViewPager pager;

    public void nextPageOrFinish() {
        currentPage++;
        // Example with 3 pages: from page 2, currentPage becomes 3, equals the count, and the host
        // activity's finish callback runs; from page 0 it becomes 1 and the pager scrolls there.
        if(currentPage==pager.getAdapter().getCount()){
            ((OnboardingHostActivity)getActivity()).onOnboardingFinished();
        } else {
            pager.setCurrentItem(currentPage,true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (OnboardingViewPager) view.findViewById(R.id.video_pager);
        int pageCount = 4;
        if(variant.equals("B")){
            pageCount = 3;
        }
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page, which page
        // fragments rely on to play their video only when shown.
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pageCount);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage, true);
        // variant B is paged only through the next button
        pager.setPagingEnabled(!variant.equals("B"));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = requireContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_layout,container,false);
    }
}
