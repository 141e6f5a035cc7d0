/*
 * Shows a prefetched full-screen app-open ad over the host activity, then leaves in one of three
 * ways. onCreate reads the arguments and the activity-scoped view model. onViewCreated calls
 * showAd and schedules a timeout. If no ad is cached yet, the fragment registers as the
 * prefetcher's listener, so onAdLoaded retries showAd and onAdFailed ends the wait. Ad dismissal
 * and onAdFailed share the same exits: with showOnboarding set, the view model toggle is set;
 * otherwise MainActivity may be started, then the activity finishes. Launch and timeout timestamps
 * go to shared preferences named after the app name string.
 */
package app.ads;

import adsdk.AdError;
import adsdk.FullScreenCallback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.imageeditor.OverlayViewModel;

import appopen.OpenAd;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.PhotoApp;
import com.caltefen.lovecollage.main.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class AdPresentationFragment extends Fragment implements AdLoadListener {
    /**
     * Shared with the host activity; supplies a one-shot timeout delay and receives the onboarding
     * signal through its toggle state.
     */
    private OverlayViewModel viewModel;
    /**
     * Defaults apply only without arguments; with a non-null bundle, a missing key reads as false,
     * so launchMain then becomes false.
     */
    private  Boolean launchMain = true;
    private  Boolean showOnboarding = false;
    /**
     * Set once an ad has been consumed; onLoadTimeout reads it to choose between timeout and
     * success handling.
     */
    private  Boolean adLoaded = false;
    private FirebaseAnalytics analytics;

    private FrameLayout adContainer;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; its
     * pending timeout is dropped in onDestroy.
     */
    private final Handler handler = new Handler();

    /**
     * Attached to the ad in showAd; dismissal exits the same way onAdFailed does, checking
     * showOnboarding before launchMain.
     */
    private final FullScreenCallback fullScreenCallback =
            new FullScreenCallback() {
                @Override
                public void onAdDismissed() {
                    PhotoApp.isShowingAd = false;
                    Log.d("LogApp", "onAppOpenAdClosed");
                    Context context = getContext();
                    // The return skips finish(), so the host activity stays open after the toggle
                    // is set.
                    if (showOnboarding){
                        viewModel.getToggleState().setValue(true);
                        return;
                    } else if(launchMain){
                        if (null != context) {
                            Intent i = new Intent(context, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);

                        }
                    }
                    // Reached when launchMain is false or after MainActivity was started;
                    // getActivity() is null once the fragment is detached.
                    if (null != getActivity()) getActivity().finish();


                }

                @Override
                public void onAdFailedToShow(AdError adError) {
                }

                @Override
                public void onAdShown() {
                    PhotoApp.isShowingAd = true;
                    Log.d("LogApp", "onAdShowedFullScreenContent()");

                    Context context = getContext();

                    // Without a context the preferences cannot be opened, so nothing is recorded.
                    if (null == context) return;
                    SharedPreferences sharedPref = context.getSharedPreferences(
                            context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Stores the show time in epoch milliseconds and resets time_out to -1, the
                    // key that onLoadTimeout and the prefetcher set to a timestamp on failure.
                    editor.putLong("time_launch", (new Date( System.currentTimeMillis())).getTime());
                    editor.putLong("time_out", -1);
                    Log.d("LogApp", "onAdShowedFullScreenContent() wrote time");
                    editor.apply();
                    if (launchMain) {
                        Log.d("LogApp", " presentationCallback");
                        // firstLuanch is cleared only when this fragment was asked to launch main.
                        editor.putBoolean("firstLuanch", false);
                        editor.apply();
                    }                }
            };

    public AdPresentationFragment() {
    }

    /**
     * Runs once, after the delay chosen in onViewCreated. If no ad was consumed by then, it
     * detaches the listener so a late load cannot call back, records the timeout time, and exits
     * through onAdFailed. Otherwise it only records the launch time.
     */
    private void onLoadTimeout(){
        Log.d("LogApp", "handler.postDelayed()");
        if (!adLoaded) {
            PhotoApp.getAdPrefetcher().setListener(null);
            Log.d("LogApp", "handler.postDelayed()::!adloaded");
            if (null != analytics) analytics.logEvent("app_open_ad_timeout", null);
            SharedPreferences sharedPref = getContext().getSharedPreferences(
                    getContext().getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("time_out", (new Date( System.currentTimeMillis())).getTime());
            editor.apply();
            onAdFailed();
        }else {
            Log.d("LogApp", "handler.postDelayed()::adloaded");
            if (null != analytics) analytics.logEvent("app_open_ad_success", null);
            SharedPreferences sharedPref = getContext().getSharedPreferences(
                    getContext().getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("time_launch", (new Date( System.currentTimeMillis())).getTime());
            editor.apply();
        }
    }

    /**
     * consumeAd removes the cached ad, so the prefetcher returns null until another load
     * completes. Without an ad, the fragment waits as listener. If no load is in flight, that
     * listener is never called and only onLoadTimeout ends the wait.
     */
    private void showAd(){
        OpenAd openAd = PhotoApp.getAdPrefetcher().consumeAd();
        if (openAd != null) {
            adLoaded = true;
            try {
                ((RelativeLayout)adContainer.getChildAt(0)).removeAllViewsInLayout();
                Log.d("LogApp", "AdFragment::onCreateView() adView.setAppOpenAd(openAd);");
                openAd.setCallback(fullScreenCallback);
                openAd.show(getActivity());
                if (null != analytics) analytics.logEvent("app_open_ad_show", null);
            }catch (Exception ex){
                Log.d("LogApp", "AdFragment::onCreateView() openAd exception");
                ex.printStackTrace();
            }
        } else  {
            PhotoApp.getAdPrefetcher().setListener(this);
            if (null != analytics) analytics.logEvent("app_open_ad_set_listener", null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showAd();
        // The default wait is 17000 ms. A view model delay other than -1, for example 5000, is
        // used once and then reset to -1, so the next fragment falls back to the default.
        int delay = 17*1000;
        if (viewModel.getDelay() != -1){
            delay = viewModel.getDelay();
            viewModel.setDelay(-1);
        }
        // Posted even when showAd displayed an ad at once; adLoaded is then already true, so the
        // timeout only logs success.
        handler.postDelayed(this::onLoadTimeout, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("LogApp", "AdPresentationActivity.onCreate");
        super.onCreate(savedInstanceState);
        // Scoping to requireActivity() gives the same instance the activity and its other
        // fragments use.
        viewModel = new ViewModelProvider(requireActivity()).get(OverlayViewModel.class);
        if (getArguments() != null) {
            launchMain = getArguments().getBoolean("launch_main", false);
            showOnboarding = getArguments().getBoolean("show_onboarding", false);
        }
        if (null != analytics) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("launchMain", launchMain);
            bundle.putBoolean("showOnboarding", showOnboarding);
            analytics.logEvent("app_open_ad_pres_create", bundle);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ad_presentation_layout, container, false);
        Log.d("LogApp", "AdFragment::onCreateView()");
        // showAd clears the first child of this frame before showing the ad.
        adContainer = (FrameLayout) view.findViewById(R.id.ad_frame);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removing all callbacks keeps the pending onLoadTimeout from running after the fragment
        // is destroyed.
        adContainer = null;
        Log.d("LogApp", "AdPresentationActivity.onDestroy");
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called by the prefetcher after a load this fragment waited for; showAd then consumes that
     * ad, and any exception that escapes falls back to onAdFailed.
     */
    @Override
    public void onAdLoaded() {
            try {
                adLoaded = true;
                showAd();
            }catch (Exception e){
                e.printStackTrace();
                onAdFailed();
            }

    }

    /**
     * Ends the wait without an ad: on a prefetcher load failure, from onLoadTimeout, or from
     * onAdLoaded after an exception. Without a context it returns and leaves the activity open.
     * Onboarding sets the toggle; launchMain clears firstLuanch and starts MainActivity before
     * finishing.
     */
    @Override
    public void onAdFailed() {
        Log.d("LogApp", "AdPresentationFragment::onAdFaild()");
        Context context = getContext();
        if (null == context){
            Log.d("LogApp", "AdPresentationFragment::context null case case");
            return;
        }
        PhotoApp.isShowingAd = false;
        SharedPreferences sharedPref = getContext().getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (showOnboarding){
            viewModel.getToggleState().setValue(true);
            return;
        }else if(launchMain) {
            Log.d("LogApp", "AdPresentationFragment::launchMain case");
            editor.putBoolean("firstLuanch", false);
            editor.apply();
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        Log.d("LogApp", "AdPresentationFragment::onAdFaild() before finish");

        getActivity().finish();

    }
}
