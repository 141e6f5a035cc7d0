package com.caltefen.billinglib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.promo.ProductConfig;
import livedata.BillingLiveData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Permits connections to the Google Play Billing system,
 * and offers supported SKU details and purchases as LiveData.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    private static volatile BillingClientLifecycle instance;
    public BillingClient billingClient;
    private static final String TAG = "dddd";

    private FirebaseAnalytics firebaseAnalytics;

    private List<String> inAppSkuList = Arrays.asList("fp_lifetime");
    private List<String> subsSkuList = Arrays.asList(
            ProductConfig.mainProduct,
            ProductConfig.secondaryProduct,
            "fp_monthly_b",
            "fp_monthly_p1",
            "fp_monthly_p2",
            "fp_monthly_p4",
            ProductConfig.promoProduct,
            ProductConfig.promo2Product,
            ProductConfig.promo4Product,
            "fp_promo2_1y",
            "fp_weekly_t",
            "fp_promo_1w_t",
            "fp_promo2_1w_t",
            "fp_monthly_p6",
            "fp_monthly_p7"
    );

    public BillingLiveData<List<Purchase>> purchaseUpdates = new BillingLiveData<>();
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    public MutableLiveData<Integer> acknowledgeResult = new MutableLiveData<>();
    public MutableLiveData<Integer> billingStatus = new MutableLiveData<>();
    public MutableLiveData<Map<String, SkuDetails>> subsSkuDetails = new MutableLiveData<>();
    public MutableLiveData<Map<String, SkuDetails>> inAppSkuDetails = new MutableLiveData<>();

    private Application application;

    // Returning true skips processing; every purchase list is currently processed.
    private boolean isPurchaseListChanged(List<Purchase> purchaseList) {
        return false;
    }

    private BillingClientLifecycle(Application app) {
        application = app;
    }

    public static BillingClientLifecycle getInstance(Application app) {

        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(app);
                }
            }
        }

        return instance;
    }

    private void logAcknowledgementStatus(List<Purchase> purchases) {
        int ackYes = 0;
        int ackNo = 0;
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ackYes++;
            } else {
                ackNo++;
            }
        }

        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ackYes +
                " unacknowledged=" + ackNo);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();


        switch (responseCode) {
            case -1: // SERVICE_DISCONNECTED
            case 2:  // SERVICE_UNAVAILABLE
            case 3:  // BILLING_UNAVAILABLE
            case 4:  // ITEM_UNAVAILABLE
            case 5:  // DEVELOPER_ERROR
            case 6:  // ERROR
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 1:  // USER_CANCELED
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 0:  // OK
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                firebaseAnalytics.logEvent("billingResponse: code = " + responseCode + ", message = " + debugMessage, null);
                boolean nullSkuFound = false;
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails == null) {
                            nullSkuFound = true;
                            break;
                        }
                    }
                }
                if (skuDetailsList == null || skuDetailsList.size() == 0 || nullSkuFound) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    subsSkuDetails.postValue(null);
                } else {
                    Map<String, SkuDetails> newSkuDetailsList = new HashMap<String, SkuDetails>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        newSkuDetailsList.put(skuDetails.getSku(), skuDetails);
                    }
                    if (skuDetailsList.get(0).getType().equals("subs"))
                        subsSkuDetails.postValue(newSkuDetailsList);
                    else
                        inAppSkuDetails.postValue(newSkuDetailsList);
                    Log.i(TAG, "onSkuDetailsResponse: count " + newSkuDetailsList.size());
                    Log.i(TAG, "onSkuDetailsResponse: skus " + newSkuDetailsList.toString());
                }
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        firebaseAnalytics = FirebaseAnalytics.getInstance(application.getBaseContext());
        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");

        switch (responseCode) {
            case 0: // OK
                if (list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(list);
                }
                break;
            case 1: // USER_CANCELED
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case 7: // ITEM_ALREADY_OWNED
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case 5: // DEVELOPER_ERROR
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == 0) {
            querySkuDetails("subs", subsSkuList);
            querySkuDetails("inapp", inAppSkuList);
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
                acknowledgeResult.postValue(responseCode);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult b, List<Purchase> list) {
                ArrayList<Purchase> purchaseList = new ArrayList<>();
                if (list.size() > 0) {
                    purchaseList.addAll(list);
                }
                processPurchases(purchaseList);
            }
        });
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult b, List<Purchase> list) {
                ArrayList<Purchase> purchaseList = new ArrayList<>();
                if (list.size() > 0) {
                    purchaseList.addAll(list);
                    processPurchases(purchaseList);
                }
            }
        });
    }

    public void querySkuDetails(String SkuType, List<String> subsSkuList) {
        Log.d(TAG, "querySkuDetails");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(SkuType)
                .setSkusList(subsSkuList)
                .build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }
    private void processPurchases(List<Purchase> purchaseList) {
        if (purchaseList != null) {
            Log.d(TAG, "processPurchases: " + purchaseList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        if (isPurchaseListChanged(purchaseList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        purchaseUpdates.postValue(purchaseList);
        purchases.postValue(purchaseList);
        if (purchaseList != null) {
            logAcknowledgementStatus(purchaseList);
        } else return;
        String ordID = "";
        String purchToken = "";
        String activeSKU = "";
        for (Purchase purchase : purchaseList) {
            if (purchase.isAutoRenewing()) {
                ordID = purchase.getOrderId();
                purchToken = purchase.getPurchaseToken();
                ArrayList<String> skuList = purchase.getSkus();
                for (int i = 0; i < skuList.size(); i++) {
                    activeSKU = skuList.get(i).toString();
                }
                // Each active subscription is registered with the backend together with the FCM token.
                if (activeSKU != "") {
                    Log.d(TAG, "active purch sku=" + activeSKU + " order=" + ordID);
                    Locale locale = application.getResources().getConfiguration().locale;
                    SharedPreferences gomessaging = application.getSharedPreferences("gcmsp", Context.MODE_PRIVATE);
                    String gcmToken = gomessaging.getString("gcmtoken", "");
                    if (gcmToken != "") {
                        Log.d(TAG, "active purch FCM token registered loc=" + locale);
                        String url = "https://backend.example/reg_purch_fcm.php?sku=" + activeSKU + "&order=" + ordID + "&token=" + purchToken + "&fcm=" + gcmToken + "&loc=" + locale;
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... strings) {

                                HttpURLConnection c = null;
                                try {
                                    URL u = new URL(strings[0]);
                                    c = (HttpURLConnection) u.openConnection();
                                    c.connect();
                                    int status = c.getResponseCode();
                                    if (status != 200) {
                                        Log.e("BACKEND", "Sending fault. Server response:" + c.getResponseCode());
                                    }
                                } catch (MalformedURLException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                } finally {
                                    if (c != null)
                                        c.disconnect();
                                }
                                return null;

                            }
                        }

                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    }
                }
            }
        }
    }


}
