package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.paywall.OnboardingHostActivity;

import com.caltefen.fitpix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingFragmentTest {

    /** Stands where the splash screen hosts onboarding. */
    public static class Host extends FragmentActivity implements OnboardingHostActivity {
        int finished;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.main_container);
            setContentView(container);
        }

        @Override
        public void onOnboardingFinished() {
            finished++;
        }

        @Override
        public void finishPaywall(boolean purchased) {
        }
    }

    @Test
    public void pagesAdvanceThenOnboardingFinishes() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        OnboardingFragment onboarding = new OnboardingFragment();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, onboarding).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = host.findViewById(R.id.video_pager);
        // variant B: three pages
        assertEquals(3, pager.getAdapter().getCount());
        onboarding.nextPageOrFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        onboarding.nextPageOrFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, host.finished);
        onboarding.nextPageOrFinish();
        assertEquals(1, host.finished);
    }
}
