/*
 * Shows the saved collage and lets the user share it. When the user has no purchases, it also
 * shows a banner and offers to remove the watermark through a paywall, a promo dialog or a
 * rewarded ad. onCreate wires things in a fixed order: view model, share reporter, banner
 * container, preview, click handlers, then the purchases observer and a rewarded-ad preload. The
 * path to share starts as the intent's path and is replaced by the re-saved unmarked image once
 * the watermark is removed. Leaving by back, toolbar home or close first checks a persisted
 * counter that may show a rating dialog before returning to MainActivity.
 */
package com.caltefen.lovecollage.main.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import app.ads2.AdManager;
import app.imageeditor.PuzzleViewModel;
import app.offers.OfferListener;
import app.offers.PromoOfferDialog;
import app.promo.OurAppDialog;
import app.promo.SharedPrefs;
import app.support.ImageUtil;
import floatingwidget.MainActivity2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import com.caltefen.billinglib.ui.PaywallActivity;
import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.PhotoApp;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.google.android.ads.nativetemplates.TemplateView;

import rating.AdDialogFragment;
import rating.RateDialogFragment;
import rating.RewardedListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class SaveAndShareActivity
        extends MainActivity2
        implements StatusReporter.StatusListener, StatusReporter.CloseableResource
        , RewardedListener {

    /**
     * Holds the path of the image to share as its tag. It is created in onCreate before
     * loadPreviewImage, which sets that tag.
     */
    private StatusReporter shareHandler = null;
    /**
     * Result of the last checkRatingDue call; it is reset to false at the start of each call.
     */
    private boolean ratingDue = false;
    boolean showRatingDialogNext = true;
    /**
     * Read from the launching intent; it gates whether applyUnmarkedImage swaps in the unmarked
     * copy.
     */
    boolean hasWatermark = true;
    private AdDialogFragment adHelper;
    private TemplateView nativeAdView;
    private View adsBannerView;
    private PuzzleViewModel viewModel;
    private boolean returnFromRating = false;
    private Button removeWatermarkButton;
    /**
     * 0 until the banner is first loaded for a user without purchases, then 1, so repeated
     * purchase updates never load it twice.
     */
    private int bannerState = 0;

    private Boolean hasImages = false;
    private ViewGroup rootView;
    private int rateCount = 0;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. Results are delivered to onPaywallResult.
     */
    ActivityResultLauncher<Intent> paywallLauncher = registerForActivityResult(
            new StartActivityForResult(),
            this::onPaywallResult);

    @Override
    public void close() {
        maybeShowRatingThenExit();
    }

    /**
     * Shared exit path for back, toolbar home and close. Each call advances the persisted rating
     * counter through checkRatingDue.
     */
    private void maybeShowRatingThenExit() {
        if (checkRatingDue()) {
            showRatingDialog();
        } else {
            openMainActivity();
        }
    }

    /**
     * Purchases are observed with this activity as lifecycle owner, so updates stop after it is
     * destroyed. adsBannerView and removeWatermarkButton must already be bound, because
     * onImagesChanged uses them.
     */
    private void observeImages() {
        ((PhotoApp)getApplication()).getBillingClientLifecycle().purchases.observe(
                this, this::onImagesChanged);
    }

    private void resetRateCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -1 is the sentinel that checkRatingDue treats as "never prompt again".
        int numOfRates = -1;
        prefs.edit().putInt("rate_count", numOfRates).apply();
    }

    private boolean isPackageInstalled(String packagename) {
        try {
            // Any failure, such as the package not being found, is reported as not installed.
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void applyUnmarkedImage() {
        // The remove-watermark button is hidden even when no unmarked file exists.
        removeWatermarkButton.setVisibility(View.GONE);

        File unmarkedFile = new File(getCacheDir(), "unmarked_img.jpg");
        // The cached unmarked copy is deleted at the end of this block, so only the first call
        // after it is written does any work; later calls just hide the button.
        if (unmarkedFile.exists() && hasWatermark) {
            RequestBuilder<Drawable> reqBuilder = Glide.with(this)
                    .asDrawable()
                    .load(unmarkedFile.getAbsolutePath())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .override(600);
            reqBuilder.into((ImageView) findViewById(R.id.preview));
            // The bitmap is decoded fully so ImageUtil can write a new file. Only that new file
            // becomes the share target, after the media scan is requested.
            Bitmap bitmap = BitmapFactory.decodeFile(unmarkedFile.getAbsolutePath());
            File tempFile = ImageUtil.saveBitmapToFile(bitmap, this);
            try {
                // Scan failures are ignored, and the completion callback is empty; the scan only
                // makes the file visible to other apps.
                MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{tempFile.getAbsolutePath()}, null, SaveAndShareActivity::onMediaScanned);
            } catch (Exception e) {
            }
            shareHandler.setTag(tempFile.getAbsolutePath());
            // Deleting the cache file and recycling the bitmap come after the save, because
            // saveBitmapToFile still needs the pixels.
            unmarkedFile.delete();
            bitmap.recycle();
        }
    }

    private void onRemoveWatermarkClick(View view) {
        showWatermarkPaywall();
    }

    private void onImagesChanged(List purchases) {
        // Any non-empty purchases list counts as unlocked; null or empty means the free path.
        hasImages = purchases != null && purchases.size() > 0;
        if (hasImages) {
            // For a paying user, any open ad dialog is dismissed, the unmarked image is applied
            // and the banner is hidden.
            initServices();
            if (adHelper != null) {
                adHelper.dismiss();
            }
            applyUnmarkedImage();
            adsBannerView.setVisibility(View.GONE);
        } else {
            // On the free path only the first update loads the banner and attaches the
            // remove-watermark handler.
            if (bannerState == 0) {
                bannerState = 1;
                loadBannerAd();
                adsBannerView.setVisibility(View.VISIBLE);
                removeWatermarkButton.setOnClickListener(this::onRemoveWatermarkClick);
            }
        }
    }

    private static void onMediaScanned(String filepath, Uri uri) {
    }

    private void onPaywallResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // withPurchase is taken from the result extras when data is present and is false
            // otherwise.
            boolean withPurchase = result.getData() != null ? result.getData().getExtras().getBoolean("withPurchase") : false;
            AdManager.obtainInstance().getRewardedAd();
            // When the paywall ended with a purchase, no ad is shown here; the purchases observer
            // handles unlocking. Otherwise the rewarded ad is offered as the alternative way to
            // remove the watermark.
            if (withPurchase) {
                Log.d("LogApp", "The rewarded interstitial ad wasn't ready yet.");
                return;
            }
            Log.d("LogApp", "The rewarded interstitial ad is ready.");
            showRewardedAd(getString(R.string.title_rewarded_watermark),
                    R.drawable.watermark);
        }
    }

    private void onShareMoreClick(View view) {
        logEvent("share_to_other", null);
        // Each share button calls a different StatusReporter method. onStatus handles codes 0 and
        // 1 as the first two targets and any other code as the system chooser.
        shareHandler.reportFailure();
    }

    private void onShareFacebookClick(View view) {
        logEvent("share_to_facebook", null);
        shareHandler.reportSuccess();
    }

    private void onShareInstagramClick(View view) {
        logEvent("share_to_instagram", null);
        shareHandler.reportWarning();
    }

    private void onFloatingWidgetChanged(Boolean aBoolean) {
        // Fires when the view model's isSaving value changes. Only true persists the widget flag,
        // starts the floating widget and leaves the screen.
        if (aBoolean.booleanValue()) {
            SharedPrefs.putBoolean("floating_widget_is_active", true);
            startFloatingWidget(true);
            openMainActivity();
        }
    }

    private void onFlagChanged(Boolean aBoolean) {
        if (aBoolean.booleanValue()) {
            openMainActivity();
        }
    }

    /**
     * Used by showRewardedAd. The next handler does the same for onRewardedAdStart; both log the
     * same event and apply the unmarked image.
     */
    private void onRewardedWatermarkEarned(RewardItem rewardItem) {
        logEvent("rewarded_watch_watermark", null);
        applyUnmarkedImage();
    }

    private void onRewardedWatermarkReceived(RewardItem rewardItem) {
        logEvent("rewarded_watch_watermark", null);
        applyUnmarkedImage();
    }

    /**
     * If no rewarded ad was available, closing the app-wall dialog still removes the watermark.
     */
    private void onAppWallDismissed() {
        logEvent("closed_our_app_dialog", null);
        applyUnmarkedImage();
    }

    private void loadBannerAd() {
        // The banner variant "0", or no cached native ad, selects the standard banner. Otherwise
        // the native template is filled. This uses the same condition as pickBannerView, so the
        // container chosen there matches what is loaded here.
        if (viewModel.getBannerVariant(this).equals("0")
                || AdManager.obtainInstance().getNativeAd() == null) {
            viewModel.loadBanner(this, false, getString(R.string.admob_banner));
            Log.d("LogApp", "nativeBannerAd:" + AdManager.obtainInstance().getNativeAd());
            Log.d("LogApp", "load banner");
        } else {
            AdManager.obtainInstance().showNativeBanner(this, true, nativeAdView);
            Log.d("LogApp", "show native banner");
        }
    }

    private void loadRewardedAd(String rewardedId) {
        Log.d("LogApp", "load rewarded");
        // A new load is requested only when no rewarded ad is stored. The full-screen callback
        // clears the stored ad after dismissal or a failure to show, so the next call loads a
        // fresh one.
        if (AdManager.obtainInstance().getRewardedAd() == null) {
            Log.d("LogApp", "rewarded ad null");
            AdManager.obtainInstance().loadRewardedAd(this, rewardedId);
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("new_session", false);
        // CLEAR_TOP removes activities stacked above an existing MainActivity, and finish() closes
        // this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void pickBannerView() {
        if (viewModel.getBannerVariant(this).equals("0")
                || AdManager.obtainInstance().getNativeAd() == null) {
            adsBannerView = findViewById(R.id.adsBanner);
        } else {
            adsBannerView = findViewById(R.id.adsBannerMedia);
        }
    }

    private void loadPreviewImage() {
        // Expects "path" and "hasWatermark" extras from the launching intent.
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("path");
        hasWatermark = extras.getBoolean("hasWatermark");
        shareHandler.setTag(path);
        viewModel.bannerId = path;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        // Screens 480 pixels tall or less get a preview sized to 35% of the screen height, but
        // only after the file's dimensions are read.
        if (screenHeight <= 480) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels. From
            // Android Q on, the file is opened through the content resolver instead of by path.
            opt.inJustDecodeBounds = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                BitmapFactory.decodeFile(path, opt);
            } else {
                try (InputStream fc = getContentResolver().openInputStream(Uri.fromFile(new File(path)))) {
                    BitmapFactory.decodeStream(fc, null, opt);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            float aspectRatio = opt.outWidth /
                    (float) opt.outHeight;

            // For example, a 480-pixel screen and a 1000-pixel-tall image give 0.48, which is
            // above 0.4. The preview height is then 168, and with a 0.75 aspect ratio the width is
            // 126. A 1600-pixel-tall image gives 0.3, and no preview is loaded.
            float tensltyOFH = (float) screenHeight / (float) opt.outHeight;
            if (tensltyOFH > 0.4) {
                int adjHeight = (int) ((float) screenHeight * 0.35);
                int adjWidth = (int) ((float) adjHeight * aspectRatio);

                RequestBuilder<Drawable> reqBuilder = Glide.with(this)
                        .asDrawable()
                        .load(path)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .override(adjWidth, adjHeight);
                reqBuilder.into((ImageView) findViewById(R.id.preview));
            }
        } else {
            // Taller screens let Glide fit the image within 600 pixels; the disk cache is skipped
            // so a re-saved file at the same path is not served stale.
            RequestBuilder<Drawable> reqBuilder = Glide.with(this)
                    .asDrawable()
                    .load(path)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .override(600);
            reqBuilder.into((ImageView) findViewById(R.id.preview));
        }
    }

    @Override
    public void onRewardedCancel() {
        logEvent("rewarded_cancel_watermark", null);
    }

    @Override
    public void onStatus(int s, String tag) {
        try {
            File imagePath = new File(tag);
            if (!imagePath.exists())
                return;

            // The FileProvider authority must match the provider declared in the manifest. The
            // content URI, together with FLAG_GRANT_READ_URI_PERMISSION, lets the receiving app
            // read the private file.
            Uri uri = FileProvider.getUriForFile(this, "com.caltefen.fitpix.provider", imagePath);

            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .setDataAndTypeAndNormalize(uri, "image/jpeg");

            switch (s) {
                case 0:
                    // Code 0 uses the Facebook share dialog when that package is installed and the
                    // dialog can show the content. Otherwise it opens the store page for the
                    // package.
                    if (isPackageInstalled("com.facebook.katana")) {
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(new SharePhoto.Builder().setImageUrl(uri).setCaption(getString(R.string.app_name)).build())
                                .build();

                        ShareDialog helper = new ShareDialog(this);
                        boolean canShow = helper.canShow(content, ShareDialog.Mode.AUTOMATIC);
                        if (canShow) {
                            ShareDialog.show(this, content);
                        }
                    } else {
                        openStoreOrUrl("com.facebook.katana", "market://details?id=%s");
                    }
                    break;
                case 1:
                    // Code 1 sends the same intent directly to that package, or opens its store
                    // page if it is absent.
                    if (isPackageInstalled("com.instagram.android")) {
                        shareIntent.setPackage("com.instagram.android");
                        startActivity(shareIntent);
                    } else {
                        openStoreOrUrl("com.instagram.android", "market://details?id=%s");
                    }
                    break;
                default:
                    String title = getResources().getString(R.string.app_name);
                    Intent chooserIntent = Intent.createChooser(shareIntent, title);
                    // The chooser is started only if at least one activity can handle the image
                    // intent.
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooserIntent);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean checkRatingDue() {
        // Worked example, starting from a fresh install: the first call reads 0 and stores 1; the
        // second call reads 1, is due, and stores 2. Calls that read 7 and 15 are also due. The
        // call that reads 30 resets the counter to -1, after which no further prompt is due.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ratingDue = false;
        rateCount = prefs.getInt("rate_count", 0);
        if (rateCount != -1) {
            if (rateCount == 1 || rateCount == 7 || rateCount == 15) {
                ratingDue = true;
            }
            ++rateCount;
            if (rateCount == 31) {
                resetRateCount();
            } else {
                prefs.edit().putInt("rate_count", rateCount).commit();
            }
        }
        return ratingDue;
    }

    public void showWatermarkPaywall() {
        // An active promo shows the offer dialog, and declining it falls through to the rewarded
        // ad. Otherwise the paywall opens with its source and unlock extras, and its result
        // returns to onPaywallResult.
        if (SharedPrefs.INSTANCE.isPromoActive()) {
            PromoOfferDialog offerDialog = PromoOfferDialog.FACTORY.create();
            offerDialog.setListener(new OfferListener() {
                @Override
                public void onClaim() {
                }

                @Override
                public void cancel() {
                    showRewardedAd(getString(R.string.title_rewarded_watermark),
                            R.drawable.watermark);
                }
            });
            offerDialog.show(getSupportFragmentManager(), "PromoOfferDialog");
        } else {
            logEvent("paywall_show_watermark", null);
            Intent paywall = new Intent(this, PaywallActivity.class);
            paywall.putExtra("FROM", "watermark");
            paywall.putExtra("UNLOCK", true);
            paywallLauncher.launch(paywall);
        }
    }

    /**
     * Locale.US keeps the formatting of the template independent of the device locale. The
     * fallback URL is not the market template, so if it also fails nothing opens instead of
     * recursing again.
     */
    void openStoreOrUrl(String pkg, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String fullUrl = String.format(Locale.US, url, pkg);
            intent.setData(Uri.parse(fullUrl));
            startActivity(intent, null);
        } catch (ActivityNotFoundException anfe) {
            // Only the market link falls back to the web store page
            if (!"market://details?id=%s".equals(url)) return;
            openStoreOrUrl(pkg, "http://play.google.com/store/apps/details?id=%s");
        }
    }

    @Override
    public void onBackPressed() {
        maybeShowRatingThenExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_and_share_layout);
        viewModel = new ViewModelProvider(this).get(PuzzleViewModel.class);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle(getResources().getString(R.string.save_and_share));

        shareHandler = new StatusReporter(this, this);

        // Records in the app-named preferences that the user has saved a photo.
        getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("user_save_photo", true).apply();

        removeWatermarkButton = (Button) findViewById(R.id.removeWatermarkBtn);
        rootView = findViewById(android.R.id.content);

        // This must come after the view model exists, because the banner variant comes from it.
        pickBannerView();

        nativeAdView = (TemplateView) findViewById(R.id.nativeTemplateMedia);

        // loadPreviewImage needs shareHandler, created above, to store the initial share path.
        loadPreviewImage();

        findViewById(R.id.btnMore).setOnClickListener(this::onShareMoreClick);
        findViewById(R.id.btnFace).setOnClickListener(this::onShareFacebookClick);
        findViewById(R.id.btnInta).setOnClickListener(this::onShareInstagramClick);

        observeImages();
        loadRewardedAd(getString(R.string.admob_rewarded));

        // Either flag turning true sends the user back to MainActivity; isSaving also starts the
        // floating widget first.
        viewModel.isSaving.observe(this, this::onFloatingWidgetChanged);
        viewModel.isSent.observe(this, this::onFlagChanged);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // After the rating-or-exit path runs, the item still goes to the superclass.
                maybeShowRatingThenExit();
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onRated sets this flag, so coming back to this screen after rating leaves for
        // MainActivity.
        if (returnFromRating) {
            openMainActivity();
        }
    }

    void showRatingDialog() {
        // The listener is attached after show(). Rating only marks the flag and waits for
        // onResume, while dismissing goes straight to MainActivity.
        showRatingDialogNext = false;
        RateDialogFragment dialog = new RateDialogFragment();
        dialog.show(getSupportFragmentManager(), "RatingDialogFragment");
        dialog.setListener(new RateDialogFragment.OnRateListener() {
            @Override
            public void onRated() {
                dialog.dismiss();
                returnFromRating = true;
            }

            @Override
            public void onDismissed() {
                openMainActivity();
            }
        });
        logEvent("rating_dialog_view", null);
    }

    @Override
    public void showRewardedAd() {
        if (AdManager.obtainInstance().getRewardedAd() != null) {
            // Nothing happens if no rewarded ad has been loaded yet.
            AdManager.obtainInstance().getRewardedAd().show(this, SaveAndShareActivity.this::onRewardedWatermarkEarned);
        }
    }

    @Override
    public void onRewardedAdStart() {
        super.onRewardedAdStart();
        Log.d("LogApp", "showRewardedVideo");
        RewardedAd rewardedAd = AdManager.obtainInstance().getRewardedAd();
        // With no loaded ad, the app-wall dialog is shown instead, and closing it applies the
        // unmarked image.
        if (rewardedAd == null) {
            OurAppDialog ourAppDialog = OurAppDialog.FACTORY.show(getSupportFragmentManager());
            logEvent("app_wall_show", null);
            ourAppDialog.setOnCloseListener(this::onAppWallDismissed);
            return;
        }
        // The callback runs before show() so that dismissal or failure clears the stored ad and
        // the next loadRewardedAd fetches a new one.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                super.onAdDismissedFullScreenContent();
                Log.d("LogApp", "Ad was dismissed.");
                AdManager.obtainInstance().setRewardedAd(null);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                super.onAdFailedToShowFullScreenContent(adError);
                Log.d("LogApp", "Ad failed to show.");
                AdManager.obtainInstance().setRewardedAd(null);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                super.onAdShowedFullScreenContent();
                Log.d("LogApp", "Ad showed fullscreen content.");
            }
        });
        rewardedAd.show(this, SaveAndShareActivity.this::onRewardedWatermarkReceived);
    }



}
