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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import configsettings.RemoteConfigSettings;

import imaging.ImageLoader;
import imaging.ImageManager;

import res.Features;
import res.LayoutIds;
import res.RDrawable;
import res.RId;
import res.RString;
import res.RemoteDefaults;

import tasks.Task;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PaywallFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, AdManager.AdCloseCallback {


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

    private String selectedSku;

    private String weeklyPriceDetail = "";
    private String annualPriceDetail = "";
    private String lifetimePriceDetail = "";
    private JsonObject ltvData = null;
    private String weeklyTitleText = "";
    private String annualTitleText = "";
    private String lifetimeTitleText = "";
    private FirebaseAnalytics analytics;
    private SharedPreferences prefs;
    private BillingClientLifecycle billingLifecycle;
    private BillingViewModel purchaseViewModel;
    private SubscriptionViewModel priceViewModel;
    private String entryFrom = "";
    private String paywallType;
    private boolean unlock = false;
    private boolean fromOnboarding = true;
    private final List<AutoSizeTextView> priceTextViews = new ArrayList<>();
    private String variant = "B";
    private String headVariant = "B";
    private String footVariant = "C";
    private String buttonVariant = "B";
    private String ltoType = "B";
    private ImageView[] dots;
    private FeatureImageAdapter carouselAdapter;
    private RecyclerView ltoRecycler;
    private RecyclerView featuresRecycler;
    private  ImageManager imageManager;
    /**
     * There are eight images, matching dotCount, so each page has its own dot.
     */
    int[] carouselImages = new int[]{
            RDrawable.carousel_1, RDrawable.carousel_2, RDrawable.carousel_3, RDrawable.carousel_4,
            RDrawable.carousel_5, RDrawable.carousel_6, RDrawable.carousel_7, RDrawable.carousel_8
    };
    LinearLayout dotsContainer;
    private FirebaseRemoteConfig remoteConfig;

    public PaywallFragment() {
        // Required empty public constructor
    }

    private String fixTrialDays(String text){
        Log.d("LogApp", "text: "+text);
        // Only for the fp_monthly_p6 main product. Every "3 " and "3-" in the text is replaced,
        // not just the first, so "3-day" becomes "7-day".
        if (ProductConfig.mainProduct.equals("fp_monthly_p6")) {
            text = text.replace("3 ", "7 ").replace("3-", "7-");
            Log.d("LogApp", "text: "+text);
        }
        return text;
    }

    /**
     * All dots are rebuilt on every page change. A position outside 0..7 leaves every dot
     * unselected.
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
                dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), RDrawable.dot_selected));
            } else {
                dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), RDrawable.dot_unselected));
            }

            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, not dp.
            layoutParams.setMargins(4, 0, 4, 0);

            dotsContainer.addView(dots[i], layoutParams);
        }
    }

    private String periodLabel(String sku) {
        // The order of checks matters: weekly is tested first, then yearly, and anything else,
        // including unknown SKUs, is labelled as a month.
        if (sku.contains("weekly") || sku.contains("1w")) {
            return getString(RString.period_week);
        }
        if (sku.contains("1y") || sku.contains("annual")) {
            return getString(RString.period_year);
        }
        return getString(RString.period_month);
    }

    /**
     * The text is split on single spaces. On equal length the earlier word is kept; empty text
     * yields "".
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

    private String formatAnnualPrice(SkuDetails details) {
        if (details == null) return "";
        Currency cur = Currency.getInstance(details.b());
        // The amount is divided by 1,000,000 and printed with a dot decimal and the symbol after
        // it. For example, 4990000 becomes "4.99 $" for USD.
        String price = String.format(Locale.US, "%.2f", details.a() / 1000000f) + " " + cur.getSymbol();
        String result = getString(RString.annual_price, price, periodLabel(ProductConfig.secondaryProduct));
        annualPriceDetail = getString(RString.annual_price_detail, price, periodLabel(ProductConfig.secondaryProduct));
        return result;
    }

    private String formatLifetimePrice(SkuDetails details) {
        if (details == null) return "";
        Currency cur = Currency.getInstance(details.b());
        String price = String.format(Locale.US, "%.2f", details.a() / 1000000f) + " " + cur.getSymbol();
        String result = getString(RString.lifetime_price, price);
        lifetimePriceDetail = getString(RString.lifetime_price_detail, price);
        return result;
    }

    @SuppressLint("StringFormatMatches")
    private String formatSubscriptionPrices(SkuDetails details, SkuDetails details_2) {
        if (details == null) return "";

        Currency cur = Currency.getInstance(details.b());
        String price = String.format(Locale.US, "%.2f", details.a() / 1000000f) + " " + cur.getSymbol();

        // The trial-day fix applies to title, footer and detail, but not to the title published to
        // titleLiveData.
        String title = fixTrialDays(getString(RString.main_price, price, periodLabel(ProductConfig.mainProduct)));
        String footer = fixTrialDays(getString(RString.main_price_footer, price, periodLabel(ProductConfig.mainProduct)));
        weeklyPriceDetail = fixTrialDays(getString(RString.main_price_detail, price, periodLabel(ProductConfig.mainProduct), periodLabel(ProductConfig.monthlyProduct)));
        String result = getString(RString.main_price_title, price, periodLabel(ProductConfig.mainProduct));
        priceViewModel.titleLiveData.p(result);
        priceViewModel.errorLiveData.p(weeklyPriceDetail);
        purchaseViewModel.priceTextLiveData.p(footer);

        // This reads the yearly and monthly details from priceViewModel, so setSkuDetails must
        // already have run (onSkuDetailsLoaded calls it before this method).
        showLtoOffer(priceViewModel.yearlySkuDetails.a(), priceViewModel.monthlySkuDetails.a(), cur);

        return title;
    }

    @SuppressLint("SetTextI18n")
    private void showLtoOffer(long p_yearly, long p_monthly, Currency cur) {
        if ((paywallType != null && paywallType.equals("LTO")) || fromOnboarding) {
            String priceNew = String.format(Locale.US, "%.2f", p_yearly / 1000000f) + " " + cur.getSymbol();
            // Integer division truncates the discount percentage. For example, monthly 9990000 and
            // yearly 4990000 give 5000000*100/9990000 = 50, shown as "-50%".
            long off = (p_monthly - p_yearly) * 100 / p_monthly;
            String priceOld = String.format(Locale.US, "%.2f", p_monthly / 1000000f) + " " + cur.getSymbol();
            String priceOld_2 = String.format(Locale.US, "%.2f", p_monthly / 1000000f) + " ";
            String disc = "-" + off + "%";
            String offerTitle = getString(RString.main_price_detail, priceNew, periodLabel(ProductConfig.monthlyProduct), periodLabel(ProductConfig.monthlyProduct));
            priceViewModel.oldPrice = priceOld;
            priceViewModel.newPrice = priceNew;
            priceViewModel.discount = disc;
            priceViewModel.offerTitle = offerTitle;
            // In the onboarding flow only the view model values are filled; the strike-through
            // views below are never touched.
            if (fromOnboarding) return;
            String source = priceOld_2 + priceNew;

            String full = getString(RString.main_price_footer, source, periodLabel(ProductConfig.monthlyProduct));
            int start = full.indexOf(priceOld_2);
            int end = start + priceOld_2.length();

            SpannableStringBuilder spannable = new SpannableStringBuilder(full);
            // The span stops one character short of the end of priceOld_2, so its trailing space
            // is not struck through.
            spannable.setSpan(new StrikethroughSpan(), start, end-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Log.d("LogApp", "text = "+spannable);
            ltoStrikePrice.setText(spannable);
            ltoStrikePrice.setVisibility(View.VISIBLE);
            ltoOldPrice.setText(spannable);
            weeklyPriceDetail = offerTitle;
            // Once the LTO offer is shown, the purchase buttons buy the promo product. The null
            // fallback in onClick does not override this.
            selectedSku = ProductConfig.promoProduct;
        }
    }

    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(1))
                .setFetchTimeoutInSeconds(6)
                .build();
        remoteConfig.u(configSettings);
        remoteConfig.w(RemoteDefaults.remote_config_defaults);
        // The listener runs later; the getString reads below happen right away and do not wait for
        // this task's result.
        remoteConfig.i().addOnCompleteListener(task -> onConfigFetched(task));
        String paywallVariant = remoteConfig.getString("paywall_variant");
        String paywall_head = remoteConfig.getString("android_paywall_head");
        String paywall_foot = remoteConfig.getString("android_paywall_foot");
        String paywall_button = remoteConfig.getString("android_paywall_button");
        String subsSet = remoteConfig.getString("subs_set");
        String subsLtv = remoteConfig.getString("subs_ltv");

        try {
            Gson gson = new Gson();
            // Gson returns null for an empty string, so ltvData stays null when subs_ltv is unset.
            // handlePurchases checks for that.
            ltvData = gson.fromJson(subsLtv, JsonObject.class);
        } catch (JsonSyntaxException e) {
            // a malformed LTV config is ignored
        }

        // Empty remote values keep the field defaults: variant B, head B, foot C, button B.
        // subs_set is passed on even when empty.
        if (!paywallVariant.isEmpty()) variant = paywallVariant;
        if (!paywall_head.isEmpty()) headVariant = paywall_head;
        if (!paywall_foot.isEmpty()) footVariant = paywall_foot;
        if (!paywall_button.isEmpty()) buttonVariant = paywall_button;
        ProductConfig.instance.setVariant(subsSet);

        Log.d("LogApp", "variant: "+variant);
        Log.d("LogApp", "head: "+headVariant);
        Log.d("LogApp", "foot: "+footVariant);
        Log.d("LogApp", "text: "+buttonVariant);
        Log.d("LogApp", "ltoType: "+ltoType);
        Log.d("LogApp", "lto_type: "+ltoType);
        Log.d("LogApp", "sub: "+subsSet);
        Log.d("LogApp", "newMonthSubs: "+ProductConfig.mainProduct);
    }

    private boolean textFits(TextView tv, String s) {
        // True when the text takes at least 92% of the measured width. For example, with a width
        // of 300 px, anything from 276 px up counts.
        return tv.getPaint().measureText(s) >= tv.getMeasuredWidth() * 0.92;
    }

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

    private void consumePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            if (purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    billingLifecycle.acknowledgePurchase(purchase.c());
                }
            }
            Log.d("PURCHASE", "TEST COMPETED");
        }
    }

    private void handleBillingResult(BillingFlowParams result) {
        if (result != null) {
            billingLifecycle.launchBillingFlow(getActivity(), result);
        }
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        ((OnboardingHostActivity) getActivity()).finishPaywall(true);
    }

    /**
     * A null map means billing is unavailable. The dialog cannot be dismissed without tapping OK,
     * and OK finishes the paywall with true.
     */
    private void onSkuDetailsLoaded(Map skuDetailsMap) {
        if (skuDetailsMap == null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(RString.billing_unavailable)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onErrorDialogOk(dialog, which))
                    .show();
        } else {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            // This must come before formatSubscriptionPrices, which reads the yearly and monthly
            // details back from priceViewModel.
            priceViewModel.setSkuDetails(skuDetailsMap);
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
            priceDetail.setText(weeklyPriceDetail);
        }
    }

    /**
     * The lifetime price is looked up under the literal "fp_lifetime" key. A missing entry leaves
     * the text empty.
     */
    private void onLifetimeDetailsLoaded(Map skuDetailsMap) {
        lifetimePrice.setText(
                formatLifetimePrice((SkuDetails) skuDetailsMap.get("fp_lifetime")));
    }

    private void handlePurchases(List<Purchase> purchases) {
        // An empty list does nothing: no events are sent and the paywall stays open.
        if (purchases.size() > 0) {
            String orderId = "";
            String token = "";
            String sku = "";
            // Only purchases passing p.g() count. With several, the last one's order, token and
            // final sku win.
            for (Purchase p: purchases) {
                if (p.g()) {
                    ArrayList<String> skus = p.e();
                    orderId = p.a();
                    token = p.c();
                    for (int i = 0; i < skus.size(); i++) {
                        sku = skus.get(i).toString();
                    }
                }
            }
            // The LTV event fires only when a sku was found and the subs_ltv JSON has an entry for
            // it. The value is always reported as USD.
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
            // entryFrom defaults to "", which gives the bare event name "paywall_purchase_".
            Log.d("analytics", "paywall_purchase_" + entryFrom);
            analytics.logEvent("paywall_purchase_" + entryFrom, null);
            String url = "https://app.example/reg_purch.php?sku=" + sku + "&order=" + orderId + "&token=" + token + "&from=" + entryFrom;
            PurchaseReportTask task = new PurchaseReportTask(this);
            // The report runs on the shared thread pool; the paywall finishes without waiting for
            // the request to complete.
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
     * The argument is ignored; only the "fp_lifetime" flag is stored.
     */
    private void saveLifetimePurchase(Integer tmpLifetimePurchaseTime) {
        prefs.edit().putBoolean("fp_lifetime", true).apply();
    }

    private void onCloseClicked(View v) {
        if (analytics != null) {
            analytics.logEvent("paywall_close", null);
        }
        // Priority order: an unlock closes directly; then the Splash entry either opens the
        // special offer or closes; otherwise an interstitial is shown, and onClosed finishes the
        // activity.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_paywall, container, false);
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(this);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        weeklyCard = view.findViewById(RId.weekly_card);
        annualCard = view.findViewById(RId.annual_card);
        lifetimeCard = view.findViewById(RId.lifetime_card);
        weeklyTitle = view.findViewById(RId.weekly_title);
        weeklyPrice = view.findViewById(RId.weekly_price);
        annualTitle = view.findViewById(RId.annual_title);
        annualPrice = view.findViewById(RId.annual_price);
        lifetimeTitle = view.findViewById(RId.lifetime_title);
        lifetimePrice = view.findViewById(RId.lifetime_price);
        weeklyHighlight = view.findViewById(RId.weekly_highlight);
        closeButton = view.findViewById(RId.close_button);

        primaryButton = view.findViewById(RId.primary_button);
        // The buttons stay hidden until SKU details arrive in onSkuDetailsLoaded.
        primaryButton.setVisibility(View.GONE);
        secondaryButton = view.findViewById(RId.secondary_button);
        secondaryButton.setVisibility(View.GONE);
        tertiaryButton = view.findViewById(RId.tertiary_button);
        tertiaryButton.setVisibility(View.GONE);

        priceDetail = view.findViewById(RId.price_detail);
        loadingBar = view.findViewById(RId.loading_progress);
        ltoLayout = view.findViewById(RId.lto_layout);
        footerLayout = view.findViewById(RId.footer_layout);
        // findViewById on the root returns the first match in the tree, which need not be the list
        // inside ltoLayout.
        ltoRecycler = ltoLayout.findViewById(RId.features_list);
        featuresRecycler = view.findViewById(RId.features_list);
        ltoOldPrice = view.findViewById(RId.lto_old_price);
        ltoStrikePrice = view.findViewById(RId.lto_strike_price);
        ltoStrikePrice.setVisibility(View.GONE);
        layoutVariantC = view.findViewById(RId.layout_variant_c);
        layoutVariantD = view.findViewById(RId.layout_variant_d);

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

        // With "backbtn", the close button is hidden and gets no click listener.
        if (getArguments() != null && getArguments().getBoolean("backbtn", false)) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setOnClickListener(v -> onCloseClicked(v));
        }

        // The C, D and B layouts apply only when no paywallType was passed. LTO gets the B setup;
        // any other paywallType gets none of them.
        if (variant.equals("C") && paywallType == null) {
            closeButton.setImageResource(RDrawable.ic_close);
            priceDetail.setVisibility(View.GONE);
            layoutVariantC.setVisibility(View.VISIBLE);
            TextView title = layoutVariantC.findViewById(RId.variant_title);
            TextView subtitle = layoutVariantC.findViewById(RId.variant_subtitle);
            TextView headPrice = layoutVariantC.findViewById(RId.variant_price);
            TextView headDetail = layoutVariantC.findViewById(RId.variant_detail);
            title.setText(Html.fromHtml(getString(RString.variant_c_title)));
            subtitle.setText(Html.fromHtml(getString(RString.variant_c_subtitle)));
            priceViewModel.titleLiveData.observe(getViewLifecycleOwner(), headPrice::setText);
            priceViewModel.errorLiveData.observe(getViewLifecycleOwner(), headDetail::setText);
        } else if (variant.equals("D") && paywallType == null) {
            closeButton.setImageResource(RDrawable.ic_close);
            priceDetail.setVisibility(View.GONE);
            layoutVariantD.setVisibility(View.VISIBLE);
            TextView headPrice = layoutVariantD.findViewById(RId.variant_price);
            TextView headDetail = layoutVariantD.findViewById(RId.variant_detail);
            purchaseViewModel.priceTextLiveData.observe(getViewLifecycleOwner(), headPrice::setText);
            priceViewModel.errorLiveData.observe(getViewLifecycleOwner(), headDetail::setText);
            updateSecondaryButtonText();
        } else if (variant.equals("B") && paywallType == null) {
            closeButton.setImageResource(RDrawable.ic_close);
            updatePrimaryButtonText();
            setupHeader(view);
            setupFooter(view);
        } else if (paywallType != null) {
            if (paywallType.equals("LTO")) {
                closeButton.setImageResource(RDrawable.ic_close);
                updatePrimaryButtonText();
                setupHeader(view);
                setupFooter(view);
            }
        }
    }

    @Override
    public void c1(Bundle savedInstanceState) {
        super.c1(savedInstanceState);

        // Without arguments, fromOnboarding keeps its field default of true. With arguments but no
        // "ob_offer" key, it becomes false.
        if (getArguments() != null) {
            entryFrom = getArguments().getString("FROM", "");
            paywallType = getArguments().getString("PAYWALL", null);
            fromOnboarding = getArguments().getBoolean("ob_offer", false);
            unlock = getArguments().getBoolean("UNLOCK", false);
            Log.d("analytics", "from: " + entryFrom);
        }

        // onViewCreated branches on the variant fields, so they are filled here from remote config
        // and defaults.
        initRemoteConfig();

        prefs = requireContext().getSharedPreferences(getString(RString.prefs_name), Context.MODE_PRIVATE);
        imageManager = ImageLoader.with(this);
        analytics = FirebaseAnalytics.getInstance(getContext());

        purchaseViewModel = U().a(BillingViewModel.class);
        priceViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);

        billingLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());
        // Every purchase update is acknowledged, one call per purchase. A null list is ignored.
        billingLifecycle.purchaseUpdates.observe(this, purchases -> consumePurchases(purchases));

        purchaseViewModel.billingResultLiveData.observe(this, result -> handleBillingResult(result));

        purchaseViewModel.skuDetailsLiveData().observe(this, skuDetailsMap -> onSkuDetailsLoaded(skuDetailsMap));

        purchaseViewModel.lifetimeDetailsLiveData().observe(this, skuDetailsMap -> onLifetimeDetailsLoaded(skuDetailsMap));

        purchaseViewModel.purchasesLiveData().observe(this, purchases -> handlePurchases(purchases));

        purchaseViewModel.lifetimeSavedLiveData().observe(this, tmpLifetime -> saveLifetimePurchase(tmpLifetime));
    }

    private void updatePrimaryButtonText() {
        switch (buttonVariant) {
            case "B":
                primaryButton.setText(RString.button_variant_b);
                break;
            case "C":
                primaryButton.setText(RString.button_variant_c);
                break;
            default:
                primaryButton.setText(RString.button_default);
        }
    }

    private void updateSecondaryButtonText() {
        switch (buttonVariant) {
            case "B":
                tertiaryButton.setText(RString.button_variant_b);
                break;
            case "C":
                tertiaryButton.setText(RString.button_variant_c);
                Log.d("LogApp", "but=C");
                break;
            default:
                tertiaryButton.setText(RString.button_default);
        }
    }

    private void setupFooter(View view) {
        Log.d("LogApp", "paywallFoot");
        purchaseViewModel.priceTextLiveData.observe(getViewLifecycleOwner(), checkoutText -> applyTitleText(view, checkoutText));
        // Any footVariant other than A or B, including empty, uses the C footer.
        if (footVariant.equals("A")) {
            view.findViewById(RId.footer_layout).setVisibility(View.VISIBLE);
        } else if (footVariant.equals("B")) {
            ConstraintLayout baseFootLayout = view.findViewById(RId.footer_layout);
            baseFootLayout.setVisibility(View.GONE);
            view.findViewById(RId.footer_b_layout).setVisibility(View.VISIBLE);
        } else {
            ConstraintLayout baseFootLayout = view.findViewById(RId.footer_layout);
            baseFootLayout.setVisibility(View.GONE);
            view.findViewById(RId.footer_c_layout).setVisibility(View.VISIBLE);
        }
    }

    private void setupHeader(View view) {
        View lto3layout = view.findViewById(RId.lto3_layout);
        lto3layout.setVisibility(View.GONE);
        // Unrecognised head variants, including C, fall through to the auto-scrolling pager with
        // dots.
        if (headVariant.equals("A")) {
            new Features(getContext());
            carouselAdapter = new FeatureImageAdapter(getContext(), imageManager);
            carouselAdapter.setFeatures(
                    Features.items.images(),
                    Features.items.titles()
            );

            InfiniteWrapperAdapter carouselAdapterWrap = new InfiniteWrapperAdapter(carouselAdapter);

            LinearLayoutManager carouselLayoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false) {
                    @Override
                    public boolean m() {
                        return false;
                    }
            };
            ltoRecycler.setLayoutManager(carouselLayoutManager);
            ltoRecycler.setAdapter(carouselAdapterWrap);
            ltoRecycler.p1(250);
            ltoRecycler.setNestedScrollingEnabled(false);
            ltoLayout.setVisibility(View.VISIBLE);
            ((ImageView) ltoLayout.findViewById(RId.lto_image)).setImageResource(RDrawable.lto_header);
        } else if (headVariant.equals("B")) {
            View lto2Layout = view.findViewById(RId.lto2_layout);
            lto2Layout.setVisibility(View.VISIBLE);
        } else if (headVariant.equals("D")) {
            View lto4Layout = view.findViewById(RId.lto4_layout);
            lto4Layout.setVisibility(View.VISIBLE);
        } else if (headVariant.equals("E")) {
            View lto5Layout = view.findViewById(RId.lto5_layout);
            lto5Layout.setVisibility(View.VISIBLE);
        } else {
            dotsContainer = view.findViewById(RId.dots_container);
            updateDots(0);
            FrameLayout baseLtoLayout = view.findViewById(RId.base_lto_layout);
            baseLtoLayout.setVisibility(View.VISIBLE);
            ImagePagerAdapter mImagePagerAdapter = new ImagePagerAdapter(getContext(), carouselImages);
            AutoScrollViewPager mViewPager = baseLtoLayout.findViewById(RId.view_pager);
            mViewPager.U();
            mViewPager.setInterval(2000);
            mViewPager.setAdapter(mImagePagerAdapter);
            mViewPager.b(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {}

                @Override
                public void b(int i) {}

                @Override
                public void c(int i) {
                    updateDots(i);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Selecting a card also starts its purchase right away, through the primary button branch.
        if (viewId == RId.weekly_card || viewId == RId.weekly_title || viewId == RId.weekly_price) {
            priceDetail.setText(weeklyPriceDetail);
            weeklyHighlight.setSelected(true);
            weeklyCard.setSelected(true);
            weeklyTitle.setSelected(true);
            weeklyPrice.setSelected(true);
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
        } else if (viewId == RId.annual_card || viewId == RId.annual_title || viewId == RId.annual_price) {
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
            primaryButton.setText(RString.button_default);
            if (selectedSku.equals(ProductConfig.secondaryProduct)) {
                onClick(primaryButton);
            }
        } else if (viewId == RId.lifetime_card || viewId == RId.lifetime_title || viewId == RId.lifetime_price) {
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
            primaryButton.setText(RString.button_default);
            if (selectedSku.equals("fp_lifetime")) {
                onClick(primaryButton);
            }
        } else if (viewId == RId.primary_button || viewId == RId.secondary_button || viewId == RId.tertiary_button) {
            // With nothing selected yet, the main product is bought.
            if (selectedSku == null) selectedSku = ProductConfig.mainProduct;
            startPurchase();
        } else if (viewId == RId.promo_button || viewId == RId.promo_link) {
            selectedSku = ProductConfig.promoProduct;
            startPurchase();
        }
    }

    private void startPurchase() {
        Log.d("analytics", "paywall_subscribe_tap_" + entryFrom);
        if (analytics != null) {
            analytics.logEvent("paywall_subscribe_tap_" + entryFrom, null);
        }
        // A selectedSku matching none of these products starts no purchase and only logs the tap.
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

    private void openSpecialOffer() {
        priceViewModel.prepareOffer(getActivity());
        SubscriptionOfferDialog offerDialog = SubscriptionOfferDialog.Companion.newInstance();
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
        // The offer start time and flag are saved before the dialog is shown, whether or not the
        // offer is claimed.
        prefs.edit().putLong("lto_start_time", System.currentTimeMillis()).apply();
        prefs.edit().putBoolean("lto_offer_is_activated_link", true).apply();
        offerDialog.show(O(), "SpecialOffer");
    }

    @Override
    public void onClosed() {
        requireActivity().finish();
    }

    private void applyTitleText(View v, String value) {
        // This applies only when paywallType is null; null or empty text leaves the views
        // unchanged.
        if (value != null && !value.isEmpty() && paywallType == null) {
            ((TextView) v.findViewById(RId.lto_old_price)).setText(value);
            ((TextView) v.findViewById(RId.lto_strike_price)).setText(value);
            ((TextView) v.findViewById(RId.lto_strike_price)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The listener stays registered while the footer is GONE, so sizing reruns on every layout
        // pass until the footer is visible. After that it is removed, so the setTextSize calls
        // below do not re-enter it.
        if (footerLayout.getVisibility() == View.GONE) return;

        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        lifetimeTitleText = (String) lifetimeTitle.getText();
        // A monthly secondary product shows the monthly title string instead of the annual title's
        // current text.
        if (ProductConfig.secondaryProduct.contains("monthly")) {
            annualTitleText = getString(RString.monthly_title);
        } else {
            annualTitleText = (String) annualTitle.getText();
        }
        weeklyTitleText = (String) weeklyTitle.getText();

        String longest = longestWord(annualTitleText);
        String longest1 = longestWord(lifetimeTitleText);
        String longestBothPeriods = longestWord(weeklyTitleText);

        TextView gettingSmaller;
        int length;
        // Ties between the annual and lifetime titles go to the lifetime title.
        if (longest.length() > longest1.length()) {
            gettingSmaller = annualTitle;
            length = annualTitleText.length();
        } else {
            gettingSmaller = lifetimeTitle;
            length = lifetimeTitleText.length();
            longest = longest1;
        }

        // The weekly title becomes the one measured only when its longest word is longer than the
        // chosen title's full text length.
        if (longestBothPeriods.length() > length) {
            gettingSmaller = weeklyTitle;
        } else {
            longestBothPeriods = longest;
        }

        // If the loop below never runs, su keeps the current size converted to sp, and all three
        // titles get that size.
        float su = (gettingSmaller.getTextSize())/getResources().getDisplayMetrics().scaledDensity;

        // shrink the chosen title while its longest word takes 92% of the width or more
        while(textFits(gettingSmaller, longestBothPeriods)) {
            // Each pass re-reads the applied size and lowers it by 2 sp. For example, 18 sp
            // becomes 16, then 14, until the word uses less than 92% of the width.
            su = (gettingSmaller.getTextSize())/getResources().getDisplayMetrics().scaledDensity-2;
            gettingSmaller.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        }

        // All three titles get the same size, so the cards stay visually matched even though only
        // one was measured.
        weeklyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        weeklyTitle.setText(weeklyTitleText);
        lifetimeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        lifetimeTitle.setText(lifetimeTitleText);
        annualTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, su);
        annualTitle.setText(annualTitleText);
    }

    @Override
    public void x1() {
        super.x1();
    }

    @Override
    public void z1() {
        super.z1();
        // If the billing client already holds purchases, the paywall finishes as purchased.
        List<Purchase> otherPurchases = billingLifecycle.purchases.getValue();
        if (otherPurchases != null && !otherPurchases.isEmpty()) {
            ((OnboardingHostActivity) getActivity()).finishPaywall(true);
        }
    }
}
