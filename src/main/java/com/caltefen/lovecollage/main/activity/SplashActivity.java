/*
 * Runs the app's launch screen: it shows a splash fragment, collects ad consent through the User
 * Messaging Platform, then starts Mobile Ads and Firebase Remote Config and decides which screen
 * comes next. Every consent outcome ends in initAds. That method starts the config fetch and an
 * 11-second fallback timer, and whichever fires first drives launchNextScreen. launchNextScreen
 * chooses between the paywall inside MainActivity, an ad fragment, onboarding, or MainActivity
 * directly, based on the "app_start" value and whether this is the first start. Boolean fields and
 * shared preferences carry state between these asynchronous callbacks, and the
 * OnboardingHostActivity callbacks close the flow after onboarding or the paywall.
 */
package com.caltefen.lovecollage.main.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.ads.AdPresentationFragment;
import app.ads.AppOpenAdPrefetcher;
import app.ads2.AdManager;
import app.imageeditor.OverlayViewModel;
import app.onboarding.OnboardingFragment;
import app.paywall.OnboardingHostActivity;
import app.paywall.PaywallFragment;
import app.promo.ProductConfig;
import splash.SplashFragment;

import com.android.billingclient.api.Purchase;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.PhotoApp;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends FragmentActivity implements OnboardingHostActivity {
    /**
     * Assigned in fetchRemoteConfig; launchNextScreen reads "app_start" from it unless the launch
     * timed out.
     */
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseAnalytics analytics;
    /**
     * Built only on a first start, and its connection is ended inside its own setup callback.
     */
    private InstallReferrerClient referrerClient;
    /**
     * Holds the pending launch timeout, which is cleared once a config result arrives.
     */
    private Handler handler;
    private OverlayViewModel viewModel;
    /**
     * Billing LiveData observed in onCreate; every emitted list updates lifetimeOwned.
     */
    private LiveData<List<Purchase>> purchases;
    /**
     * The app-named preferences file, the same one other methods reopen by name with
     * getSharedPreferences.
     */
    private SharedPreferences prefs;

    /**
     * Set when app_start "1" opens MainActivity with its paywall; back presses and finishPaywall
     * then just finish.
     */
    private boolean paywallShown = false;
    private boolean firstStart = false;
    /**
     * True when the purchase list is non-empty; it suppresses launch ads and sends the user
     * straight to MainActivity.
     */
    private boolean lifetimeOwned = false;
    /**
     * Set by the first launchNextScreen call so that a late config callback returns without
     * relaunching.
     */
    private boolean launchStarted = false;
    /**
     * Forces app_start to "3" when the timer wins over the config fetch.
     */
    private boolean launchTimedOut = false;
    /**
     * Makes finishPaywall open MainActivity directly, without an interstitial.
     */
    private boolean showOnboarding = false;
    /**
     * Set for app_start "4"; onFirstLaunchReady then loads an interstitial before onboarding.
     */
    private boolean interstitialPending = false;
    /**
     * Once an LTO deep link is handled, launchNextScreen does nothing and finishPaywall only
     * leaves.
     */
    private boolean ltoDeepLink = false;
    private boolean ltoActivated = false;
    private boolean obOffer = false;
    private ConsentInformation consentInfo;
    /**
     * Keeps "B" until the config callback replaces it.
     */
    private String obSlides = "B";

    /**
     * The Boolean extra tells MainActivity whether to show its paywall; finishing the splash keeps
     * back navigation from returning to it.
     */
    private void openMainActivity(Boolean showPaywall) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("showPaywall", showPaywall);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The start stamp feeds the 24-hour window in checkLtoExpiry, and the link flag is read by
     * onOnboardingFinished to pick the LTO paywall.
     */
    private void saveLtoStartTime() {
        prefs.edit().putLong("lto_start_time", System.currentTimeMillis()).apply();
        prefs.edit().putBoolean("lto_offer_is_activated_link", true).apply();
    }

    /**
     * Returns an AdPresentationFragment when an ad is due or onboarding follows, the user owns no
     * lifetime purchase, and the rate counter is not at a milestone. Otherwise it returns null
     * after it flags onboarding, opens main, or finishes, and showFragment ignores that null.
     */
    private Fragment createLaunchFragment(boolean showOnboardingNext) {
        PhotoApp app = (PhotoApp) getApplication();
        Fragment fragment = null;
        Log.i("SplashActivity","show ob" + showOnboardingNext);
        if ((app.isAdDue() || showOnboardingNext) && !lifetimeOwned && !isRateMilestone()) {
            Log.i("SplashActivity","lanchCase() 2.1.2");
            AppOpenAdPrefetcher prefetcher = PhotoApp.getAdPrefetcher();
            // Starts a load only when none is in flight, so repeated launches don't start a second
            // one.
            if (!prefetcher.isLoadingAd()) {
                Log.i("SplashActivity","lanchCase() 2.1.2 getAdPrefetcher()");
                prefetcher.loadAd(app);
            }
            AdPresentationFragment adFragment = new AdPresentationFragment();
            Bundle args = new Bundle();
            args.putBoolean("show_onboarding", showOnboardingNext);
            // Passes whether the splash is alone in its task.
            args.putBoolean("launch_main", isLastActivityInStack());
            adFragment.setArguments(args);
            fragment = adFragment;
        } else {
            Log.i("SplashActivity", "lanchCase() 2.1.3");
            if (isLastActivityInStack()) {
                Log.i("SplashActivity", "lanchCase() 2.1.3 A");
                SharedPreferences sprefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
                if (sprefs.getBoolean("first_launch", true)) {
                    Log.i("SplashActivity", "lanchCase() 2.1.3 B");
                    showOnboarding = true;
                    // Setting the toggle fires onFirstLaunchReady through the observer from
                    // observeAdPrefetch, which shows onboarding.
                    viewModel.getToggleState().setValue(true);
                } else {
                    openMainActivity(false);
                }
            } else {
                finish();
            }
        }
        return fragment;
    }

    // True unless the current task holds more than one activity.
    private boolean isLastActivityInStack() {
        boolean isLastInStack = true;
        // Any failure, such as get(0) on an empty task list, is swallowed and leaves the default
        // true.
        try {
            List<ActivityManager.RunningTaskInfo> tasks =
                    ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
            if (tasks.get(0).numActivities > 1) {
                Log.i("dddd", "This is last activity in the stack");
            }
            isLastInStack = tasks.get(0).numActivities > 1 ? false : true;
        } catch (Exception e) {
        }
        return isLastInStack;
    }

    /**
     * Returns the stored "first_start" value only while "first_launch" is still unset, then clears
     * both. With fresh preferences both default to true, so it returns true once, and every later
     * call sees "first_launch" false and returns false.
     */
    private boolean checkFirstLaunch() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        if (sharedPreferences.getBoolean("first_launch", true)) {
            boolean isFirstStart = sharedPreferences.getBoolean("first_start", true);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_start", false).apply();
            editor.putBoolean("first_launch", false).apply();
            return isFirstStart;
        }
        return false;
    }

    private void checkLtoExpiry() {
        long startTime = prefs.getLong("lto_start_time", 0);
        // 24*60*60*1000 = 86,400,000 ms, so a stamp older than one day clears the offer; a stamp
        // of 0 means no offer is running.
        if (startTime != 0 && System.currentTimeMillis() - startTime > 24 * 60 * 60 * 1000L) {
            Log.d("LogApp", "checkLTOTime");
            prefs.edit().putLong("lto_start_time", 0).apply();
            prefs.edit().putBoolean("lto_offer_is_activated_link", false).apply();
            prefs.edit().putBoolean("lto_offer_is_activated", false).apply();
        }
    }

    private boolean handleOpenEditorIntent() {
        // An "open_editor" extra skips the whole splash; onCreate returns before it sets up the
        // view model, handler or consent.
        if (getIntent().getStringExtra("open_editor") != null) {
            openMainActivity(false);
            return true;
        }
        return false;
    }

    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container, fragment);
            transaction.commit();
        }
    }

    private void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches are throttled to one per 3,600 seconds and each fetch times out after 6 seconds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(1))
                .setFetchTimeoutInSeconds(6)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defs);
        remoteConfig.fetchAndActivate().addOnCompleteListener(SplashActivity.this::onRemoteConfigFetched);
        // The 11-second fallback runs alongside the fetch, so a slow or hung fetch still leads to
        // launchNextScreen.
        handler.postDelayed(SplashActivity.this::onLaunchTimeout, 11000);
    }

    private void handleDeepLink(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if ("android.intent.action.VIEW".equals(action) && data != null) {
            final String link = data.getQuery();
            // Only a VIEW intent whose query contains "lto" opens the LTO paywall at once. Setting
            // ltoDeepLink keeps launchNextScreen from replacing that paywall later.
            if (link != null && link.contains("lto")) {
                ltoDeepLink = true;
                analytics.logEvent("depplink_lto_intent",null);
                saveLtoStartTime();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment paywall = new PaywallFragment();
                Bundle args = new Bundle();
                args.putString("FROM", "Splash");
                args.putString("PAYWALL", "LTO");
                paywall.setArguments(args);
                transaction.replace(R.id.main_container, paywall);
                transaction.commit();
            }
        }
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Called once from whichever consent outcome occurs. The observer is registered here, before
     * any config result can call launchNextScreen.
     */
    private void initAds() {
        MobileAds.initialize(SplashActivity.this,
                initializationStatus -> logAdapterStatuses(initializationStatus));
        fetchRemoteConfig();
        observeAdPrefetch();
        checkLtoExpiry();
    }

    private void openMainWithoutPaywall() {
        openMainActivity(false);
    }

    private void onRemoteConfigFetched(Task<Boolean> task) {
        // If the timer has already launched, the fetched values are neither stored nor acted on.
        if (launchStarted) return;
        try {
            if (task.isSuccessful()) {
                boolean updated = (Boolean) task.getResult();
                Log.i("SplashActivity", "Config params updated: " + updated);
                String adVariant = remoteConfig.getString("advanced_native");
                String sendPhotoString = remoteConfig.getString("android_debug_i");
                String toolbarString = remoteConfig.getString("android_main_toolbar");
                String subsSet = remoteConfig.getString("subs_set");
                ProductConfig.setVariant(subsSet);
                ltoActivated = remoteConfig.getBoolean("lto_offer_is_activated");
                obOffer = remoteConfig.getBoolean("ob_offer");
                obSlides = remoteConfig.getString("ob_slides");
                String keepGallery = remoteConfig.getString("keep_gallery");
                boolean saveDrwarded = remoteConfig.getBoolean("save_rewarded");
                // A non-numeric "nn_inter_show" throws, and the catch below skips both the timer
                // cancel and the launch, leaving the timer to launch.
                int interFreq = Integer.parseInt(remoteConfig.getString("nn_inter_show"));
                Log.d("dddd", "nn: " + interFreq);
                Log.d("LogApp", "advancedNativeVariant: " + adVariant);
                Log.d("LogApp", "ltoPaywallActivated: " + ltoActivated);
                Log.d("LogApp", "obSlide: " + obSlides);

                // Stores the fetched values for screens that read them from preferences later;
                // "SEND_PHOTO" is true only for the exact string "1".
                prefs.edit().putBoolean("SEND_PHOTO", sendPhotoString.equals("1")).apply();
                prefs.edit().putString("main_toolbar", toolbarString).apply();
                prefs.edit().putInt("nn_inter_show", interFreq).apply();
                prefs.edit().putString("advanced_native", adVariant).apply();
                prefs.edit().putBoolean("lto_offer_is_activated", ltoActivated).apply();
                prefs.edit().putBoolean("ob_offer", obOffer).apply();
                prefs.edit().putBoolean("save_rewarded", saveDrwarded).apply();

                prefs.edit().putString("ob_slides", obSlides).apply();
                prefs.edit().putString("keep_gallery", keepGallery).apply();
            } else {
                Log.i("SplashActivity", "Config params failed");
            }
            // Cancels the pending timeout so the timer does not launch a second time; a failed
            // fetch still proceeds with whatever values the config holds.
            handler.removeCallbacksAndMessages(null);
            launchNextScreen();
        } catch (Exception ex) {
            Log.i("SplashActivity", ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void onLaunchTimeout() {
        Log.i("SplashActivity", "launchedToggle");
        // launchTimedOut is marked only if nothing has launched yet, which forces app_start "3".
        if (!launchStarted) {
            launchTimedOut = true;
        }
        launchNextScreen();
    }

    /**
     * Logs the description and latency of each ad adapter once Mobile Ads has initialised.
     */
    private static void logAdapterStatuses(InitializationStatus status) {
        Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
        for (String adapterClass : statusMap.keySet()) {
            AdapterStatus s = statusMap.get(adapterClass);
            Log.d("MobileAds", String.format(
                    "Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass, s.getDescription(), s.getLatency()));
        }
    }

    /**
     * The emitted value is ignored; any toggle update marks the first launch done and shows
     * onboarding.
     */
    private void onFirstLaunchReady(Boolean ready) {
        if (interstitialPending) {
            Log.i("SplashActivity", "download inter");
            AdManager.obtainInstance().loadInterstitial(this);
        }
        prefs.edit().putBoolean("first_launch", false).apply();
        showFragment(new OnboardingFragment());
    }

    private void onLifetimePurchases(List purchases) {
        // Any non-empty purchase list counts as lifetime ownership and is also saved as
        // "fp_lifetime".
        lifetimeOwned = purchases != null && purchases.size() > 0;
        prefs.edit().putBoolean("fp_lifetime", lifetimeOwned).apply();
        if (lifetimeOwned) {
            openMainActivity(false);
        }
    }

    /**
     * Whether the form succeeded or failed, ads and config still start.
     */
    private void onConsentFormDismissed(FormError loadAndShowError) {
        analytics.logEvent("consent_req_finish", null);
        if (loadAndShowError != null) {
            Log.w("dddd", String.format("%s: %s",
                    loadAndShowError.getErrorCode(),
                    loadAndShowError.getMessage()));
            analytics.logEvent("consent_req_error", null);
        }
        Log.d("dddd", "iniAll-1");
        initAds();
    }

    private void onConsentInfoUpdated() {
        Log.d("dddd", "consent info updated");
        // "fp_consent_update" records whether privacy options must be offered.
        if (consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            prefs.edit().putBoolean("fp_consent_update", true).apply();
            Log.d("dddd", "consent update required");
        } else {
            prefs.edit().putBoolean("fp_consent_update", false).apply();
        }
        // When the status equals 2, "fp_consent" is saved as true, which launchNextScreen turns
        // into app_start "3", and the form is shown before ads start. Otherwise ads start at once.
        if (consentInfo.getConsentStatus() == 2) {
            prefs.edit().putBoolean("fp_consent", true).apply();
            Log.d("dddd", "consent required");
            analytics.logEvent("consent_req", null);
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this,
                    error -> onConsentFormDismissed(error)
            );
        } else {
            prefs.edit().putBoolean("fp_consent", false).apply();
            Log.d("dddd", "iniAll-2");
            initAds();
        }
    }

    /**
     * A failed consent lookup still starts ads and config, so the launch is never blocked.
     */
    private void onConsentInfoFailed(FormError formError) {
        // Handle the error.
        Log.w("dddd", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        Log.d("dddd", "iniAll-3");
        initAds();
    }

    /**
     * Chooses and shows the next screen. For example, on a first start with app_start "4" it marks
     * an interstitial as pending, sets a 17000 delay, and shows the ad fragment with onboarding to
     * follow. A returning user always goes through createLaunchFragment(false).
     */
    private void launchNextScreen() {
        if (ltoDeepLink){
            return;
        }
        // launchStarted is set before the lifecycle check, so even a deferred launch blocks a late
        // config callback.
        launchStarted = true;
        String appStart = launchTimedOut ? "3" : remoteConfig.getString("app_start");
        final SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Saved consent overrides both the config and the timeout and forces "3".
        if (sharedPreferences.getBoolean("fp_consent", false)) {
            appStart = "3";
        }
        // Defer the launch until the activity is resumed again.
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED && !viewModel.isActive()) {
            Log.i("SplashActivity", "current state = " + getLifecycle().getCurrentState());
            viewModel.setActive(true);
            return;
        }
        Log.i("SplashActivity", "appStart=" + appStart);
        Fragment fragment = null;
        if (firstStart) {
            if (analytics != null) analytics.logEvent("first_start", null);
            Log.i("SplashActivity", "lanchCase()");
            hideSystemUi();
            if (appStart.equals("1")) {
                AdManager.obtainInstance().loadInterstitial(this);
                if (analytics != null) analytics.logEvent("paywall_show", null);
                paywallShown = true;
                openMainActivity(true);
            } else if (appStart.equals("2")) {
                fragment = createLaunchFragment(false);
            } else if (appStart.equals("3")) {
                AdManager.obtainInstance().loadInterstitial(this);
                fragment = new OnboardingFragment();
            } else if(appStart.equals("4")) {
                interstitialPending= true;
                viewModel.setDelay(17000);
                fragment =createLaunchFragment(true);
            } else if(appStart.equals("5")){
                showOnboarding = true;
                viewModel.setDelay(17000);
                fragment =createLaunchFragment(true);
            } else {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("time_launch", new Date(System.currentTimeMillis()).getTime());
                editor.apply();
                openMainActivity(false);
            }
        } else {
            // -1 marks that no launch time was ever stored, so the stamp is written only once.
            if (sharedPreferences.getLong("time_launch", -1) == -1) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("time_launch", new Date(System.currentTimeMillis()).getTime());
                editor.apply();
            }
            fragment = createLaunchFragment(false);
        }
        showFragment(fragment);
    }

    /**
     * Starts MainActivity without the showPaywall extra and finishes the splash.
     */
    private void openMainDirect(boolean withAd) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void observeAdPrefetch() {
        viewModel.getToggleState().observe(this, this::onFirstLaunchReady);
    }

    @Override
    public void onOnboardingFinished() {
        if (lifetimeOwned) {
            finishPaywall(true);
        } else {
            if (analytics != null)
                analytics.logEvent("paywall_show_after_onboarding", null);
            final boolean ltoOfferIsActivatedLink = prefs.getBoolean("lto_offer_is_activated_link", false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment paywall = new PaywallFragment();
            Bundle args = new Bundle();
            args.putString("FROM", "Splash");
            args.putBoolean("ob_offer", obOffer);
            if (ltoActivated || ltoOfferIsActivatedLink)
                args.putString("PAYWALL", "LTO");
            paywall.setArguments(args);
            transaction.replace(R.id.main_container, paywall);
            transaction.commit();
        }
    }

    @Override
    public void finishPaywall(boolean isOnboarding) {
        if (ltoDeepLink){
            if (isLastActivityInStack()) {
                openMainActivity(false);
            } else {
                finish();
            }
            return;
        }
        if (paywallShown) {
            finish();
        } else if (isOnboarding) {
            openMainDirect(true);
            finish();
        } else if (showOnboarding) {
            openMainActivity(false);
        } else if ((AdManager.obtainInstance() != null && AdManager.obtainInstance().getInterstitialAd() == null)) {
            openMainActivity(false);
        } else if (AdManager.obtainInstance() != null) {
            AdManager.obtainInstance().showInterstitial(this::openMainWithoutPaywall, this);
        }
    }

    boolean isRateMilestone() {
        // The counter values 1, 7 and 15 suppress the launch ad, likely so it does not clash with
        // a rating prompt.
        SharedPreferences perf = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        int rateCounter = perf.getInt("rate_count_main", 0);
        return rateCounter == 1 || rateCounter == 7 || rateCounter == 15;
    }

    @Override
    public void onBackPressed() {
        if (paywallShown)
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must run after setContentView, because opening main finishes this activity straight
        // away.
        if (handleOpenEditorIntent()) {return;}
        viewModel = new ViewModelProvider(this).get(OverlayViewModel.class);
        handler = new Handler();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.main_container, new SplashFragment())
                .commit();
        analytics = FirebaseAnalytics.getInstance(this);
        // Stays true while the splash lives and is reset in onDestroy.
        PhotoApp.isShowingAd = true;
        Log.i("LC", "Build code: 265");
        prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        if (getApplication() != null) {
            try {
                // A ClassCastException is logged to Crashlytics and purchases stays null, so
                // ownership is never observed.
                purchases = ((PhotoApp) getApplication()).getBillingClientLifecycle().purchases;
                purchases.observe(this, this::onLifetimePurchases);
            }catch (ClassCastException cce){
                FirebaseCrashlytics.getInstance().log("Splash screen: " + cce.getMessage());
            }
        }

        // The install referrer is checked only on the first start, and a referrer containing "lto"
        // starts the 24-hour offer window.
        firstStart = checkFirstLaunch();
        if (firstStart) {
            referrerClient = InstallReferrerClient.newBuilder(SplashActivity.this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.d("LogApp", "referrerClient: " + responseCode);
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String installReferrer = response.getInstallReferrer();
                                Log.d("LogApp", "refResponse: " + response + "url = " + installReferrer);
                                if (installReferrer != null) {
                                    if (installReferrer.contains("lto")) {
                                        saveLtoStartTime();
                                        analytics.logEvent("referrerLTO",null);
                                    }
                                }
                            } catch (RemoteException e) {
                                analytics.logEvent("referrerError" + e.getMessage(), null);
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            analytics.logEvent("referrer_not_supported", null);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            analytics.logEvent("referrer_service_unavailable", null);
                            break;
                    }
                    // The connection is ended after every response code, including unhandled ones.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }

        // Handled before the consent request so the LTO paywall appears without waiting for ads or
        // config.
        handleDeepLink(getIntent());

        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder().build();
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        // Both callbacks end in initAds, so the launch continues whether or not the consent lookup
        // succeeds.
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                this::onConsentInfoUpdated,
                this::onConsentInfoFailed);
    }

    @Override
    protected void onDestroy() {
        PhotoApp.isShowingAd = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the launch that launchNextScreen deferred while the activity was in the background,
        // then clears the flag.
        if (viewModel.isActive()) {
            Log.i("SplashActivity", "calledLaunchCas");
            launchNextScreen();
            viewModel.setActive(false);
        }
    }
}
