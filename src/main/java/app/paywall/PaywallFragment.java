/*
 * Runs a subscription paywall: onCreate reads the fragment arguments and Remote Config variant
 * strings, then subscribes to the billing view models, and onViewCreated binds the views and
 * builds the header, footer and button text those variants pick. When the SKU details arrive, the
 * price cards and the shared LiveData texts are filled. Tapping a plan stores its SKU in
 * selectedSku and starts the purchase at once. A finished auto-renewing purchase is logged to
 * Firebase Analytics, reported through PurchaseReportTask and ends the paywall through the host
 * activity. The variant fields must be set before onViewCreated reads them, which is why
 * initRemoteConfig runs in onCreate.
 */
package app.paywall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ads2.AdManager;
import app.offers.FeatureImageAdapter;
import app.offers.ImagePagerAdapter;
import app.offers.InfiniteWrapperAdapter;
import app.offers.OfferListener;
import app.offers.PlaceholderAdapter;
import app.offers.SubscriptionOfferDialog;
import app.promo.ProductConfig;

import billing.BillingViewModel;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.caltefen.appresources.AutoSizeTextView;
import com.caltefen.billinglib.BillingClientLifecycle;
import com.caltefen.billinglib.ui.AutoScrollViewPager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.android.gms.tasks.Task;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.caltefen.fitpix.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import res.Features;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Each of the three interfaces has one handler here: onClick serves the plan cards and buttons,
 * onGlobalLayout sizes the plan titles once the layout is measured, and onClosed runs when an
 * interstitial ad is dismissed.
 */
public class PaywallFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, AdManager.AdCloseCallback {


    /**
     * Matches the eight images in carouselImages, so updateDots draws one indicator per pager
     * page.
     */
    private final int dotCount = 8;
    private View weeklyCard;
    private View annualCard;
    private View lifetimeCard;
    private TextView weeklyTitle;
    private TextView weeklyPrice;
    private TextView annualTitle;
    private TextView annualPrice;
    private TextView lifetimeTitle;
    private TextView lifetimePrice;
    private TextView weeklyHighlight;
    private TextView priceDetail;
    private ImageButton closeButton;
    private Button primaryButton;
    private Button secondaryButton;
    private Button tertiaryButton;
    private ProgressBar loadingBar;
    private ConstraintLayout ltoLayout;
    private ConstraintLayout footerLayout;
    private TextView ltoStrikePrice;
    private TextView ltoOldPrice;
    private ConstraintLayout layoutVariantC;
    private ConstraintLayout layoutVariantD;

    /**
     * Stays null until a card, the LTO offer or the offer dialog sets it; the purchase buttons
     * fall back to ProductConfig.mainProduct when it is still null.
     */
    private String selectedSku;

    /**
     * These detail strings stay empty until the format methods run on arriving SKU details;
     * onClick copies the one for the tapped card into priceDetail.
     */
    private String weeklyPriceDetail = "";
    private String annualPriceDetail = "";
    private String lifetimePriceDetail = "";
    /**
     * Maps SKU ids to a numeric lifetime value taken from the "subs_ltv" config; it stays null
     * when that JSON is malformed, and handlePurchases then skips the trial_ltv event.
     */
    private JsonObject ltvData = null;
    private String weeklyTitleText = "";
    private String annualTitleText = "";
    private String lifetimeTitleText = "";
    private FirebaseAnalytics analytics;
    private SharedPreferences prefs;
    private BillingClientLifecycle billingLifecycle;
    private BillingViewModel purchaseViewModel;
    private SubscriptionViewModel priceViewModel;
    /**
     * Read from the "FROM" argument and appended to the analytics event names, so an empty value
     * yields names such as "paywall_purchase_".
     */
    private String entryFrom = "";
    private String paywallType;
    private boolean unlock = false;
    /**
     * onCreate replaces this with the "ob_offer" argument, which defaults to false, so true
     * survives only when the fragment has no arguments at all.
     */
    private boolean fromOnboarding = true;
    private final List<AutoSizeTextView> priceTextViews = new ArrayList<>();
    /**
     * These defaults apply whenever the matching Remote Config string is empty.
     */
    private String variant = "B";
    private String headVariant = "B";
    private String footVariant = "C";
    private String buttonVariant = "B";
    private String ltoType = "B";
    private ImageView[] dots;
    private FeatureImageAdapter carouselAdapter;
    private RecyclerView ltoRecycler;
    private RecyclerView featuresRecycler;
    private  RequestManager imageManager;
    int[] carouselImages = new int[]{
            R.drawable.carousel_1, R.drawable.carousel_2, R.drawable.carousel_3, R.drawable.carousel_4,
            R.drawable.carousel_5, R.drawable.carousel_6, R.drawable.carousel_7, R.drawable.carousel_8
    };
    LinearLayout dotsContainer;
    private FirebaseRemoteConfig remoteConfig;

    public PaywallFragment() {
        // Required empty public constructor
    }

    /**
     * Rewrites the day count only for the "fp_monthly_p6" main product; for example "3-day trial,
     * then 3 days" becomes "7-day trial, then 7 days". Any other "3 " or "3-" in the text changes
     * too, such as a price ending in 3 that is followed by a space.
     */
    private String fixTrialDays(String text){
        Log.d("LogApp", "text: "+text);
        if (ProductConfig.mainProduct.equals("fp_monthly_p6")) {
            text = text.replace("3 ", "7 ").replace("3-", "7-");
            Log.d("LogApp", "text: "+text);
        }
        return text;
    }

    /**
     * Rebuilds every indicator on each call instead of switching two of them, so position just
     * picks which dot gets the selected drawable. It returns early once the view or context is
     * gone, because the pager callback can fire after the view is detached.
     */
    private void updateDots(int position) {
        if (getView() == null || getContext() == null) {
            return;
        }
        if (dotsContainer != null) {
            dotsContainer.removeAllViews();
        }
        dots = new ImageView[dotCount];
        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(getContext());

            if (i == position) {
                dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dot_selected));
            } else {
                dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dot_unselected));
            }

            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so the gap between dots varies with screen
            // density.
            layoutParams.setMargins(4, 0, 4, 0);

            dotsContainer.addView(dots[i], layoutParams);
        }
    }

    /**
     * Picks the period by substring, in this order: "weekly" or "1w" gives week, then "1y" or
     * "annual" gives year, and anything else gives month. A SKU holding both "1w" and "1y"
     * therefore reads as week.
     */
    private String periodLabel(String sku) {
        if (sku.contains("weekly") || sku.contains("1w")) {
            return getString(R.string.period_week);
        }
        if (sku.contains("1y") || sku.contains("annual")) {
            return getString(R.string.period_year);
        }
        return getString(R.string.period_month);
    }

    /**
     * Splits on single spaces and keeps the first word of the greatest length; empty text gives
     * "", and runs of spaces yield empty pieces that never win.
     */
    private String longestWord(String text) {
        String[] words = text.split(" ");
        String longest = "";
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > longest.length()) {
                longest = words[i];
            }
        }
        return longest;
    }

    /**
     * Converts micros to units and formats them in Locale.US, so the decimal point is always a
     * dot; for example 29,990,000 micros becomes "29.99" followed by the currency symbol. As a
     * side effect it also stores annualPriceDetail, which is left unchanged when details is null.
     */
    private String formatAnnualPrice(SkuDetails details) {
        if (details == null) return "";
        Currency cur = Currency.getInstance(details.getPriceCurrencyCode());
        String price = String.format(Locale.US, "%.2f", details.getPriceAmountMicros() / 1000000f) + " " + cur.getSymbol();
        String result = getString(R.string.annual_price, price, periodLabel(ProductConfig.secondaryProduct));
        annualPriceDetail = getString(R.string.annual_price_detail, price, periodLabel(ProductConfig.secondaryProduct));
        return result;
    }

    /**
     * Follows the same micros-to-price steps as formatAnnualPrice, storing lifetimePriceDetail as
     * a side effect.
     */
    private String formatLifetimePrice(SkuDetails details) {
        if (details == null) return "";
        Currency cur = Currency.getInstance(details.getPriceCurrencyCode());
        String price = String.format(Locale.US, "%.2f", details.getPriceAmountMicros() / 1000000f) + " " + cur.getSymbol();
        String result = getString(R.string.lifetime_price, price);
        lifetimePriceDetail = getString(R.string.lifetime_price_detail, price);
        return result;
    }

    @SuppressLint("StringFormatMatches")
    private String formatSubscriptionPrices(SkuDetails details, SkuDetails details_2) {
        if (details == null) return "";

        Currency cur = Currency.getInstance(details.getPriceCurrencyCode());
        String price = String.format(Locale.US, "%.2f", details.getPriceAmountMicros() / 1000000f) + " " + cur.getSymbol();

        String title = fixTrialDays(getString(R.string.main_price, price, periodLabel(ProductConfig.mainProduct)));
        String footer = fixTrialDays(getString(R.string.main_price_footer, price, periodLabel(ProductConfig.mainProduct)));
        // showLtoOffer, called a few lines below, may overwrite this with the discounted offer
        // text, so the value the card shows depends on that call.
        weeklyPriceDetail = fixTrialDays(getString(R.string.main_price_detail, price, periodLabel(ProductConfig.mainProduct), periodLabel(ProductConfig.monthlyProduct)));
        String result = getString(R.string.main_price_title, price, periodLabel(ProductConfig.mainProduct));
        priceViewModel.titleLiveData.setValue(result);
        priceViewModel.errorLiveData.setValue(weeklyPriceDetail);
        purchaseViewModel.priceTextLiveData.setValue(footer);

        // Reads the yearly and monthly details from priceViewModel, which only works because
        // onSkuDetailsLoaded stores the map with updateSkuDetails before it calls this method.
        showLtoOffer(priceViewModel.yearlySkuDetails.getPriceAmountMicros(), priceViewModel.monthlySkuDetails.getPriceAmountMicros(), cur);

        return title;
    }

    @SuppressLint("SetTextI18n")
    private void showLtoOffer(long p_yearly, long p_monthly, Currency cur) {
        // Runs for an "LTO" paywall or for the onboarding offer. The discount uses integer
        // division and truncates: with a monthly price of 9,990,000 micros and a yearly price of
        // 4,990,000, 500,000,000 / 9,990,000 gives 50, so disc is "-50%".
        if ((paywallType != null && paywallType.equals("LTO")) || fromOnboarding) {
            String priceNew = String.format(Locale.US, "%.2f", p_yearly / 1000000f) + " " + cur.getSymbol();
            long off = (p_monthly - p_yearly) * 100 / p_monthly;
            String priceOld = String.format(Locale.US, "%.2f", p_monthly / 1000000f) + " " + cur.getSymbol();
            // Holds the old price without a currency symbol but with a trailing space, so it can
            // be found again at the start of the combined source text.
            String priceOld_2 = String.format(Locale.US, "%.2f", p_monthly / 1000000f) + " ";
            String disc = "-" + off + "%";
            // The period label is taken from the monthly product for both placeholders.
            String offerTitle = getString(R.string.main_price_detail, priceNew, periodLabel(ProductConfig.monthlyProduct), periodLabel(ProductConfig.monthlyProduct));
            // The offer dialog shows title as the old price, subtitle as the new one, priceText
            // as the discount and periodText under them.
            priceViewModel.title = priceOld;
            priceViewModel.subtitle = priceNew;
            priceViewModel.priceText = disc;
            priceViewModel.periodText = offerTitle;
            // For the onboarding offer only the dialog fields are needed, so the cards, the
            // strikethrough and selectedSku are left as they are.
            if (fromOnboarding) return;
            String source = priceOld_2 + priceNew;

            String full = getString(R.string.main_price_footer, source, periodLabel(ProductConfig.monthlyProduct));
            // Finds the old price inside the formatted footer. end-1 makes the strike cover the
            // number but not its trailing space; for example "9.99 " has length 5, so only its
            // first 4 characters are struck.
            int start = full.indexOf(priceOld_2);
            int end = start + priceOld_2.length();

            SpannableStringBuilder spannable = new SpannableStringBuilder(full);
            spannable.setSpan(new StrikethroughSpan(), start, end-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Log.d("LogApp", "text = "+spannable);
            ltoStrikePrice.setText(spannable);
            ltoStrikePrice.setVisibility(View.VISIBLE);
            ltoOldPrice.setText(spannable);
            weeklyPriceDetail = offerTitle;
            // Makes the purchase buttons buy the promo product rather than the main one.
            selectedSku = ProductConfig.promoProduct;
        }
    }

    /**
     * fetchAndActivate completes asynchronously, so the getString calls right after it read the
     * values that are already active: the XML defaults or the results of an earlier fetch. Values
     * fetched now take effect the next time the fragment is created. Fetches are limited to one
     * per hour and time out after 6 seconds.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(1))
                .setFetchTimeoutInSeconds(6)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defs);
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> onConfigFetched(task));
        String paywallVariant = remoteConfig.getString("paywall_variant");
        String paywall_head = remoteConfig.getString("android_paywall_head");
        String paywall_foot = remoteConfig.getString("android_paywall_foot");
        String paywall_button = remoteConfig.getString("android_paywall_button");
        String subsSet = remoteConfig.getString("subs_set");
        String subsLtv = remoteConfig.getString("subs_ltv");

        // A malformed "subs_ltv" throws JsonSyntaxException, which is caught and leaves ltvData
        // null.
        try {
            Gson gson = new Gson();
            ltvData = gson.fromJson(subsLtv, JsonObject.class);
        } catch (JsonSyntaxException e) {
            // a malformed LTV config is ignored
        }

        // Empty strings keep the field defaults. subsSet, by contrast, is passed to ProductConfig
        // as it is, even when empty.
        if (!paywallVariant.isEmpty()) variant = paywallVariant;
        if (!paywall_head.isEmpty()) headVariant = paywall_head;
        if (!paywall_foot.isEmpty()) footVariant = paywall_foot;
        if (!paywall_button.isEmpty()) buttonVariant = paywall_button;
        ProductConfig.setVariant(subsSet);

        Log.d("LogApp", "variant: "+variant);
        Log.d("LogApp", "head: "+headVariant);
        Log.d("LogApp", "foot: "+footVariant);
        Log.d("LogApp", "text: "+buttonVariant);
        Log.d("LogApp", "ltoType: "+ltoType);
        Log.d("LogApp", "lto_type: "+ltoType);
        Log.d("LogApp", "sub: "+subsSet);
        Log.d("LogApp", "newMonthSubs: "+ProductConfig.mainProduct);
    }

    /**
     * Despite the name, this returns true when the string needs 92% of the view's measured width
     * or more; with a width of 500 px, any text of 460 px or wider counts. onGlobalLayout keeps
     * shrinking while it is true.
     */
    private boolean textFits(TextView tv, String s) {
        return tv.getPaint().measureText(s) >= tv.getMeasuredWidth() * 0.92;
    }

    /**
     * Only logs whether the fetch activated new values; the variants read in initRemoteConfig are
     * not re-read here.
     */
    private void onConfigFetched(Task<Boolean> task) {
        try {
            if (task.isSuccessful()) {
                boolean updated = task.getResult();
                Log.i("SplashActivity", "Config params updated: " + updated);
            } else {
                Log.i("SplashActivity", "Config params failed");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acknowledges every purchase from the billing client's update stream by its token; a null
     * list is ignored and an empty one only logs.
     */
    private void consumePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            if (purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    billingLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                }
            }
            Log.d("PURCHASE", "TEST COMPETED");
        }
    }

    /**
     * The view model posts flow parameters when a purchase is requested; they are launched against
     * the hosting activity, and null is skipped.
     */
    private void handleBillingResult(BillingFlowParams result) {
        if (result != null) {
            billingLifecycle.launchBillingFlow(getActivity(), result);
        }
    }

    /**
     * Closes the paywall with true, the same value passed after a completed purchase.
     */
    private void onErrorDialogOk(DialogInterface dialog, int which) {
        ((OnboardingHostActivity) getActivity()).finishPaywall(true);
    }

    /**
     * A null map means billing is unavailable: a dialog the user cannot cancel is shown, and its
     * OK button closes the paywall. Otherwise the map is stored in priceViewModel first, since
     * showLtoOffer reads it from there, and only then are the buttons revealed and the cards
     * filled.
     */
    private void onSkuDetailsLoaded(Map skuDetailsMap) {
        if (skuDetailsMap == null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.billing_unavailable)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onErrorDialogOk(dialog, which))
                    .show();
        } else {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            priceViewModel.updateSkuDetails(skuDetailsMap);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.VISIBLE);
            tertiaryButton.setVisibility(View.VISIBLE);

            weeklyPrice.setText(
                    formatSubscriptionPrices(
                            (SkuDetails) skuDetailsMap.get(ProductConfig.mainProduct),
                            (SkuDetails) skuDetailsMap.get(ProductConfig.promoProduct)
                    )
            );
            annualPrice.setText(formatAnnualPrice(
                                    (SkuDetails) skuDetailsMap.get(ProductConfig.secondaryProduct)
                    )
            );
            // Runs after formatSubscriptionPrices because that call, through showLtoOffer, decides
            // what weeklyPriceDetail finally holds.
            priceDetail.setText(weeklyPriceDetail);
        }
    }

    /**
     * The SKU id "fp_lifetime" is written out here, and onClick and startPurchase compare against
     * the same literal.
     */
    private void onLifetimeDetailsLoaded(Map skuDetailsMap) {
        lifetimePrice.setText(
                formatLifetimePrice((SkuDetails) skuDetailsMap.get("fp_lifetime")));
    }

    /**
     * An empty list does nothing. Otherwise events are logged, a backend report is sent and the
     * paywall finishes, even when no purchase was auto-renewing and sku, orderId and token are
     * still empty.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (purchases.size() > 0) {
            String orderId = "";
            String token = "";
            String sku = "";
            // Only purchases passing p.isAutoRenewing() count. With several, the last one's order, token and
            // final sku win.
            for (Purchase p: purchases) {
                if (p.isAutoRenewing()) {
                    ArrayList<String> skus = p.getSkus();
                    orderId = p.getOrderId();
                    token = p.getPurchaseToken();
                    for (int i = 0; i < skus.size(); i++) {
                        sku = skus.get(i).toString();
                    }
                }
            }
            // The value is logged only when the config maps this SKU; the currency is always
            // reported as USD.
            if (sku != "" && ltvData != null) {
                Log.d("analytics", "sku="+sku);
                if (ltvData.get(sku) != null) {
                    double ltv = ltvData.get(sku).getAsDouble();
                    Log.d("analytics", "ltv="+ltv);
                    Bundle params = new Bundle();
                    params.putDouble(FirebaseAnalytics.Param.VALUE, ltv);
                    params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                    analytics.logEvent("trial_ltv", params);
                }
            }
            Log.d("analytics", "paywall_purchase_" + entryFrom);
            analytics.logEvent("paywall_purchase_" + entryFrom, null);
            String url = "https://app.example/reg_purch.php?sku=" + sku + "&order=" + orderId + "&token=" + token + "&from=" + entryFrom;
            // The report runs on the AsyncTask thread pool, so the network request stays off the
            // main thread.
            PurchaseReportTask task = new PurchaseReportTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            if (paywallType != null) {
                if (paywallType.equals("LTO")) {
                    analytics.logEvent("lto_purchase", null);
                }
            }
            ((OnboardingHostActivity) getActivity()).finishPaywall(true);
        }
    }

    /**
     * Sets the "fp_lifetime" preference to true on every emission; the emitted value is not read.
     */
    private void saveLifetimePurchase(Integer tmpLifetimePurchaseTime) {
        prefs.edit().putBoolean("fp_lifetime", true).apply();
    }

    /**
     * Close handling goes in this order: an unlock paywall closes straight away; a Splash entry
     * opens the special offer when it came from onboarding, otherwise it closes; every other entry
     * shows an interstitial ad, and onClosed then finishes the activity.
     */
    private void onCloseClicked(View v) {
        if (analytics != null) {
            analytics.logEvent("paywall_close", null);
        }
        if (unlock && getActivity() != null) {
            ((OnboardingHostActivity) getActivity()).finishPaywall(false);
        } else if (entryFrom.equals("Splash")) {
            if (fromOnboarding) {
                openSpecialOffer();
            } else {
                ((OnboardingHostActivity) getActivity()).finishPaywall(false);
            }
        } else {
            AdManager.obtainInstance().showInterstitial(this, requireActivity());
        }
    }

    /**
     * Registers this fragment as a global layout listener so onGlobalLayout can size the titles
     * once views have widths.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paywall, container, false);
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(this);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        weeklyCard = view.findViewById(R.id.weekly_card);
        annualCard = view.findViewById(R.id.annual_card);
        lifetimeCard = view.findViewById(R.id.lifetime_card);
        weeklyTitle = view.findViewById(R.id.weekly_title);
        weeklyPrice = view.findViewById(R.id.weekly_price);
        annualTitle = view.findViewById(R.id.annual_title);
        annualPrice = view.findViewById(R.id.annual_price);
        lifetimeTitle = view.findViewById(R.id.lifetime_title);
        lifetimePrice = view.findViewById(R.id.lifetime_price);
        weeklyHighlight = view.findViewById(R.id.weekly_highlight);
        closeButton = view.findViewById(R.id.close_button);

        primaryButton = view.findViewById(R.id.primary_button);
        primaryButton.setVisibility(View.GONE);
        secondaryButton = view.findViewById(R.id.secondary_button);
        secondaryButton.setVisibility(View.GONE);
        tertiaryButton = view.findViewById(R.id.tertiary_button);
        tertiaryButton.setVisibility(View.GONE);

        priceDetail = view.findViewById(R.id.price_detail);
        loadingBar = view.findViewById(R.id.loading_progress);
        ltoLayout = view.findViewById(R.id.lto_layout);
        footerLayout = view.findViewById(R.id.footer_layout);
        // Both lookups use R.id.features_list, but ltoRecycler searches only inside ltoLayout,
        // while featuresRecycler searches the whole view.
        ltoRecycler = ltoLayout.findViewById(R.id.features_list);
        featuresRecycler = view.findViewById(R.id.features_list);
        ltoOldPrice = view.findViewById(R.id.lto_old_price);
        ltoStrikePrice = view.findViewById(R.id.lto_strike_price);
        ltoStrikePrice.setVisibility(View.GONE);
        layoutVariantC = view.findViewById(R.id.layout_variant_c);
        layoutVariantD = view.findViewById(R.id.layout_variant_d);

        weeklyCard.setOnClickListener(this);
        weeklyCard.setSelected(true);
        annualCard.setOnClickListener(this);
        lifetimeCard.setOnClickListener(this);

        weeklyTitle.setOnClickListener(this);
        weeklyPrice.setOnClickListener(this);
        annualTitle.setOnClickListener(this);
        annualPrice.setOnClickListener(this);
        lifetimeTitle.setOnClickListener(this);
        lifetimePrice.setOnClickListener(this);

        weeklyHighlight.setSelected(true);
        weeklyCard.setSelected(true);
        weeklyTitle.setSelected(true);
        weeklyPrice.setSelected(true);

        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        tertiaryButton.setOnClickListener(this);

        PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter(getContext());
        LinearLayoutManager placeholderLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        featuresRecycler.setLayoutManager(placeholderLayoutManager);
        featuresRecycler.setAdapter(placeholderAdapter);

        // The "backbtn" argument hides the close button and leaves it without a click listener.
        if (getArguments() != null && getArguments().getBoolean("backbtn", false)) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setOnClickListener(v -> onCloseClicked(v));
        }

        // Variants C, D and B apply only when there is no PAYWALL argument. An "LTO" paywall gets
        // the B setup, and any other PAYWALL value adds nothing here.
        if (variant.equals("C") && paywallType == null) {
            closeButton.setImageResource(R.drawable.ic_close);
            priceDetail.setVisibility(View.GONE);
            layoutVariantC.setVisibility(View.VISIBLE);
            TextView title = layoutVariantC.findViewById(R.id.variant_title);
            TextView subtitle = layoutVariantC.findViewById(R.id.variant_subtitle);
            TextView headPrice = layoutVariantC.findViewById(R.id.variant_price);
            TextView headDetail = layoutVariantC.findViewById(R.id.variant_detail);
            title.setText(Html.fromHtml(getString(R.string.variant_c_title)));
            subtitle.setText(Html.fromHtml(getString(R.string.variant_c_subtitle)));
            // The observers are tied to the view lifecycle, so they detach when the view is
            // destroyed; their values come later from formatSubscriptionPrices.
            priceViewModel.titleLiveData.observe(getViewLifecycleOwner(), headPrice::setText);
            priceViewModel.errorLiveData.observe(getViewLifecycleOwner(), headDetail::setText);
        } else if (variant.equals("D") && paywallType == null) {
            closeButton.setImageResource(R.drawable.ic_close);
            priceDetail.setVisibility(View.GONE);
            layoutVariantD.setVisibility(View.VISIBLE);
            TextView headPrice = layoutVariantD.findViewById(R.id.variant_price);
            TextView headDetail = layoutVariantD.findViewById(R.id.variant_detail);
            purchaseViewModel.priceTextLiveData.observe(getViewLifecycleOwner(), headPrice::setText);
            priceViewModel.errorLiveData.observe(getViewLifecycleOwner(), headDetail::setText);
            updateSecondaryButtonText();
        } else if (variant.equals("B") && paywallType == null) {
            closeButton.setImageResource(R.drawable.ic_close);
            updatePrimaryButtonText();
            setupHeader(view);
            setupFooter(view);
        } else if (paywallType != null) {
            if (paywallType.equals("LTO")) {
                closeButton.setImageResource(R.drawable.ic_close);
                updatePrimaryButtonText();
                setupHeader(view);
                setupFooter(view);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            entryFrom = getArguments().getString("FROM", "");
            paywallType = getArguments().getString("PAYWALL", null);
            fromOnboarding = getArguments().getBoolean("ob_offer", false);
            unlock = getArguments().getBoolean("UNLOCK", false);
            Log.d("analytics", "from: " + entryFrom);
        }

        initRemoteConfig();

        prefs = requireContext().getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        imageManager = Glide.with(this);
        analytics = FirebaseAnalytics.getInstance(getContext());

        // Calling the factory directly creates a new BillingViewModel on each onCreate, one that
        // is not kept in the fragment's ViewModelStore, unlike priceViewModel below.
        purchaseViewModel = getDefaultViewModelProviderFactory().create(BillingViewModel.class);
        priceViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);

        // The billing client is shared through the Application, so its purchase lists can hold
        // purchases made outside this fragment; onStart relies on this.
        billingLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());
        billingLifecycle.purchaseUpdates.observe(this, purchases -> consumePurchases(purchases));

        purchaseViewModel.billingResultLiveData.observe(this, result -> handleBillingResult(result));

        purchaseViewModel.skuDetailsLiveData().observe(this, skuDetailsMap -> onSkuDetailsLoaded(skuDetailsMap));

        purchaseViewModel.lifetimeDetailsLiveData().observe(this, skuDetailsMap -> onLifetimeDetailsLoaded(skuDetailsMap));

        purchaseViewModel.purchasesLiveData().observe(this, purchases -> handlePurchases(purchases));

        purchaseViewModel.lifetimeSavedLiveData().observe(this, tmpLifetime -> saveLifetimePurchase(tmpLifetime));
    }

    /**
     * "B" and "C" pick their own labels, and any other value, including one set by Remote Config,
     * falls back to the default label.
     */
    private void updatePrimaryButtonText() {
        switch (buttonVariant) {
            case "B":
                primaryButton.setText(R.string.button_variant_b);
                break;
            case "C":
                primaryButton.setText(R.string.button_variant_c);
                break;
            default:
                primaryButton.setText(R.string.button_default);
        }
    }

    /**
     * Uses the same mapping as updatePrimaryButtonText but sets the tertiary button, which variant
     * D uses.
     */
    private void updateSecondaryButtonText() {
        switch (buttonVariant) {
            case "B":
                tertiaryButton.setText(R.string.button_variant_b);
                break;
            case "C":
                tertiaryButton.setText(R.string.button_variant_c);
                Log.d("LogApp", "but=C");
                break;
            default:
                tertiaryButton.setText(R.string.button_default);
        }
    }

    /**
     * Only foot variant "A" keeps footer_layout visible. Because onGlobalLayout returns while that
     * layout is GONE, variants B and C never resize the titles and keep the listener registered.
     */
    private void setupFooter(View view) {
        Log.d("LogApp", "paywallFoot");
        // The footer price text also feeds the old-price and strike-price views through
        // applyTitleText.
        purchaseViewModel.priceTextLiveData.observe(getViewLifecycleOwner(), checkoutText -> applyTitleText(view, checkoutText));
        if (footVariant.equals("A")) {
            view.findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
        } else if (footVariant.equals("B")) {
            ConstraintLayout baseFootLayout = view.findViewById(R.id.footer_layout);
            baseFootLayout.setVisibility(View.GONE);
            view.findViewById(R.id.footer_b_layout).setVisibility(View.VISIBLE);
        } else {
            ConstraintLayout baseFootLayout = view.findViewById(R.id.footer_layout);
            baseFootLayout.setVisibility(View.GONE);
            view.findViewById(R.id.footer_c_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any head variant other than A, B, D or E, including the default "C", falls through to the
     * auto-scrolling image pager with dots.
     */
    private void setupHeader(View view) {
        View lto3layout = view.findViewById(R.id.lto3_layout);
        lto3layout.setVisibility(View.GONE);
        if (headVariant.equals("A")) {
            new Features(getContext());
            carouselAdapter = new FeatureImageAdapter(getContext(), imageManager);
            carouselAdapter.setFeatures(
                    Features.items.images(),
                    Features.items.titles()
            );

            InfiniteWrapperAdapter carouselAdapterWrap = new InfiniteWrapperAdapter(carouselAdapter);

            // Blocks user swiping, so the list can only move through code such as
            // scrollToPosition.
            LinearLayoutManager carouselLayoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false) {
                    @Override
                    public boolean canScrollHorizontally() {
                        return false;
                    }
            };
            ltoRecycler.setLayoutManager(carouselLayoutManager);
            ltoRecycler.setAdapter(carouselAdapterWrap);
            // Starts the wrapped list at position 250 rather than 0.
            ltoRecycler.scrollToPosition(250);
            ltoRecycler.setNestedScrollingEnabled(false);
            ltoLayout.setVisibility(View.VISIBLE);
            ((ImageView) ltoLayout.findViewById(R.id.lto_image)).setImageResource(R.drawable.lto_header);
        } else if (headVariant.equals("B")) {
            View lto2Layout = view.findViewById(R.id.lto2_layout);
            lto2Layout.setVisibility(View.VISIBLE);
        } else if (headVariant.equals("D")) {
            View lto4Layout = view.findViewById(R.id.lto4_layout);
            lto4Layout.setVisibility(View.VISIBLE);
        } else if (headVariant.equals("E")) {
            View lto5Layout = view.findViewById(R.id.lto5_layout);
            lto5Layout.setVisibility(View.VISIBLE);
        } else {
            // dotsContainer is assigned only in this branch, so updateDots is used only when the
            // pager header is shown.
            dotsContainer = view.findViewById(R.id.dots_container);
            updateDots(0);
            FrameLayout baseLtoLayout = view.findViewById(R.id.base_lto_layout);
            baseLtoLayout.setVisibility(View.VISIBLE);
            ImagePagerAdapter mImagePagerAdapter = new ImagePagerAdapter(getContext(), carouselImages);
            AutoScrollViewPager mViewPager = baseLtoLayout.findViewById(R.id.view_pager);
            mViewPager.startAutoScroll();
            mViewPager.setInterval(2000);
            mViewPager.setAdapter(mImagePagerAdapter);
            // Each page change redraws the dots so the selected one follows the visible image.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {}

                @Override
                public void onPageScrollStateChanged(int i) {}

                @Override
                public void onPageSelected(int i) {
                    updateDots(i);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.weekly_card || viewId == R.id.weekly_title || viewId == R.id.weekly_price) {
            priceDetail.setText(weeklyPriceDetail);
            weeklyHighlight.setSelected(true);
            weeklyCard.setSelected(true);
            weeklyTitle.setSelected(true);
            weeklyPrice.setSelected(true);
            // The selected weekly price is dimmed to 70% opacity; the other branches restore it to
            // full.
            weeklyPrice.setAlpha(0.7f);

            annualCard.setSelected(false);
            annualTitle.setSelected(false);
            annualPrice.setSelected(false);

            lifetimeCard.setSelected(false);
            lifetimeTitle.setSelected(false);
            lifetimePrice.setSelected(false);

            selectedSku = ProductConfig.mainProduct;

            updatePrimaryButtonText();
            if (selectedSku.equals(ProductConfig.mainProduct)) {
                onClick(primaryButton);
            }
        } else if (viewId == R.id.annual_card || viewId == R.id.annual_title || viewId == R.id.annual_price) {
            priceDetail.setText(annualPriceDetail);
            weeklyHighlight.setSelected(false);

            annualCard.setSelected(true);
            annualTitle.setSelected(true);
            annualPrice.setSelected(true);

            weeklyPrice.setAlpha(1f);
            weeklyCard.setSelected(false);
            weeklyTitle.setSelected(false);
            weeklyPrice.setSelected(false);

            lifetimeCard.setSelected(false);
            lifetimeTitle.setSelected(false);
            lifetimePrice.setSelected(false);

            selectedSku = ProductConfig.secondaryProduct;
            primaryButton.setText(R.string.button_default);
            if (selectedSku.equals(ProductConfig.secondaryProduct)) {
                onClick(primaryButton);
            }
        } else if (viewId == R.id.lifetime_card || viewId == R.id.lifetime_title || viewId == R.id.lifetime_price) {
            priceDetail.setText(lifetimePriceDetail);
            weeklyHighlight.setSelected(false);

            lifetimeCard.setSelected(true);
            lifetimeTitle.setSelected(true);
            lifetimePrice.setSelected(true);

            weeklyCard.setSelected(false);
            weeklyTitle.setSelected(false);

            weeklyPrice.setSelected(false);
            weeklyPrice.setAlpha(1.0f);

            annualCard.setSelected(false);
            annualTitle.setSelected(false);
            annualPrice.setSelected(false);

            selectedSku = "fp_lifetime";
            primaryButton.setText(R.string.button_default);
            if (selectedSku.equals("fp_lifetime")) {
                onClick(primaryButton);
            }
        } else if (viewId == R.id.primary_button || viewId == R.id.secondary_button || viewId == R.id.tertiary_button) {
            // Falls back to the main product when no card, offer or dialog chose one.
            if (selectedSku == null) selectedSku = ProductConfig.mainProduct;
            startPurchase();
        } else if (viewId == R.id.promo_button || viewId == R.id.promo_link) {
            selectedSku = ProductConfig.promoProduct;
            startPurchase();
        }
    }

    /**
     * The tap is logged before the SKU is checked, so a SKU matching none of the four branches
     * logs the tap and buys nothing.
     */
    private void startPurchase() {
        Log.d("analytics", "paywall_subscribe_tap_" + entryFrom);
        if (analytics != null) {
            analytics.logEvent("paywall_subscribe_tap_" + entryFrom, null);
        }
        if (selectedSku.equals(ProductConfig.mainProduct)) {
            purchaseViewModel.purchaseMain();
        } else if (selectedSku.equals(ProductConfig.secondaryProduct)) {
            purchaseViewModel.purchaseSecondary();
        } else if (selectedSku.equals("fp_lifetime")) {
            purchaseViewModel.purchaseLifetime();
        } else if (selectedSku.equals(ProductConfig.promoProduct)) {
            purchaseViewModel.purchasePromo();
        }
    }

    /**
     * The LTO start time and the activation flag are written before the dialog is shown. Claiming
     * the offer buys the promo product; cancelling it closes the paywall without a purchase.
     */
    private void openSpecialOffer() {
        priceViewModel.blurBackground(getActivity());
        SubscriptionOfferDialog offerDialog = SubscriptionOfferDialog.Companion.create();
        offerDialog.setListener(new OfferListener() {
            @Override
            public void onClaim() {
                analytics.logEvent("offer_purchase", null);
                selectedSku = ProductConfig.promoProduct;
                startPurchase();
            }

            @Override
            public void cancel() {
                ((OnboardingHostActivity) getActivity()).finishPaywall(false);
            }
        });
        prefs.edit().putLong("lto_start_time", System.currentTimeMillis()).apply();
        prefs.edit().putBoolean("lto_offer_is_activated_link", true).apply();
        offerDialog.show(getChildFragmentManager(), "SpecialOffer");
    }

    @Override
    public void onClosed() {
        requireActivity().finish();
    }

    private void applyTitleText(View v, String value) {
        // Skipped on any PAYWALL-argument screen and for empty text, so the LTO strikethrough set
        // in showLtoOffer is not overwritten there.
        if (value != null && !value.isEmpty() && paywallType == null) {
            ((TextView) v.findViewById(R.id.lto_old_price)).setText(value);
            ((TextView) v.findViewById(R.id.lto_strike_price)).setText(value);
            ((TextView) v.findViewById(R.id.lto_strike_price)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (footerLayout.getVisibility() == View.GONE) return;

        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        // The casts require plain String text; styled text in these titles would fail the cast.
        lifetimeTitleText = (String) lifetimeTitle.getText();
        // A monthly secondary product shows the monthly title string in place of the annual card's
        // own text.
        if (ProductConfig.secondaryProduct.contains("monthly")) {
            annualTitleText = getString(R.string.monthly_title);
        } else {
            annualTitleText = (String) annualTitle.getText();
        }
        weeklyTitleText = (String) weeklyTitle.getText();

        String longest = longestWord(annualTitleText);
        String longest1 = longestWord(lifetimeTitleText);
        String longestBothPeriods = longestWord(weeklyTitleText);

        TextView gettingSmaller;
        int length;
        if (longest.length() > longest1.length()) {
            gettingSmaller = annualTitle;
            length = annualTitleText.length();
        } else {
            gettingSmaller = lifetimeTitle;
            length = lifetimeTitleText.length();
            longest = longest1;
        }

        // Note the mixed measures: the weekly title's longest word is compared with the full
        // character count of the other title, not with that title's longest word.
        if (longestBothPeriods.length() > length) {
            gettingSmaller = weeklyTitle;
        } else {
            longestBothPeriods = longest;
        }

        // Converts the pixel text size to sp by dividing by scaledDensity; if the text already
        // fits, this value is applied to all three titles unchanged.
        float su = (gettingSmaller.getTextSize())/getResources().getDisplayMetrics().scaledDensity;

        // shrink the chosen title while its longest word takes 92% of the width or more
        while(textFits(gettingSmaller, longestBothPeriods)) {
            // Each pass takes 2 sp off the current size; for example 20 sp that needs two passes
            // ends at 16 sp.
            su = (gettingSmaller.getTextSize())/getResources().getDisplayMetrics().scaledDensity-2;
            gettingSmaller.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        }

        weeklyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        weeklyTitle.setText(weeklyTitleText);
        lifetimeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        lifetimeTitle.setText(lifetimeTitleText);
        annualTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        annualTitle.setText(annualTitleText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        List<Purchase> otherPurchases = billingLifecycle.purchases.getValue();
        if (otherPurchases != null && !otherPurchases.isEmpty()) {
            ((OnboardingHostActivity) getActivity()).finishPaywall(true);
        }
    }
}
