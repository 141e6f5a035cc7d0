/*
 * Runs the app's home screen, which sends taps on its cards to the photo picker, the paywall or
 * Play Store listings. It also turns images shared, viewed or edited from other apps into file
 * paths and forwards them to EditImageActivity or PuzzleViewActivity. bindViews runs on every
 * onStart and observes the purchases LiveData: a non-empty list shows the premium layout, and an
 * empty one shows the ad banner and offer cards. Both branches store the result as "fp_lifetime"
 * in the app-name SharedPreferences, and handleNotificationIntent later reads that flag. onCreate
 * returns early whenever it forwards to another screen, which skips the rating and promo prompts.
 * shouldShowRatingDialog counts launches in the same preferences file.
 */
package com.caltefen.lovecollage.main.activity

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.caltefen.appresources.AutoSizeTextView
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.PhotoApp
import com.caltefen.lovecollage.fcm.FcmHelper
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import app.promo.ProductConfig
import app.promo.SharedPrefs
import app.offers.LifetimeOfferDialog
import app.offers.PromoOfferDialog
import app.resources2.BannerPopupFragment
import app.resources2.ResourceManager
import app.ads2.AdManager
import billing.BillingViewModel
import floatingwidget.MainActivity2
import gallery.CollageHelper
import gallery.PermissionList
import gallery.PermissionUtils
import nativead.AdController
import photopicker.PhotoPicker
import rating.RateDialogFragment
import streams.IoStreams
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.support.DensityUtil

class MainActivity : MainActivity2() {

    /**
     * Guard so the adaptive banner loads only once per activity instance: bindViews runs on every
     * onStart, and the first free-user emission sets this to 1.
     */
    private var photoCount = 0
    /**
     * Created in onCreate, and created again in onActivityResult if it is null; launchPicker
     * dereferences it with !!, so it must exist before the picker starts.
     */
    private var collageHelper: CollageHelper? = null
    private var collageCard: View? = null
    private var editCard: View? = null
    private var viewModel: BillingViewModel? = null
    private var unlimitedCard: CardView? = null
    private var ltoUnlimitedCard: CardView? = null
    private var adsBanner: LinearLayout? = null
    private var separator: View? = null
    private var premiumBanner: ConstraintLayout? = null
    private lateinit var textView8: AutoSizeTextView
    private lateinit var textView9: AutoSizeTextView
    private lateinit var textView10: AutoSizeTextView
    private lateinit var textView11: AutoSizeTextView
    private lateinit var textView13: AutoSizeTextView
    private lateinit var textView14: AutoSizeTextView
    private lateinit var textView15: AutoSizeTextView
    private lateinit var textView16: AutoSizeTextView
    private lateinit var textView81: AutoSizeTextView
    private lateinit var textView91: AutoSizeTextView
    private lateinit var textView101: AutoSizeTextView
    private lateinit var textView111: AutoSizeTextView
    /**
     * Set to true only in checkPushPermission; nothing shown here sets it back to false.
     */
    private var pushGranted = false
    /**
     * Loaded and incremented by shouldShowRatingDialog; onCreate reads it right afterwards to
     * decide on the promo offer, so that call must come first.
     */
    private var rateCount = 0
    private var pendingMode: Int = -1
    /**
     * Remembered across a storage permission request, so that onRequestPermissionsResult reopens
     * the picker in the mode the user tapped.
     */
    private var editorMode = MODE_EDITOR

    /**
     * Defaults to true when the extra is absent or the intent is null; when it is false,
     * shouldShowRatingDialog returns at once without touching the counter.
     */
    private val isNewSession: Boolean by lazy {
        intent?.getBooleanExtra(ID_NEW_SESSION, true) ?: true
    }
    /**
     * Filled by the purchases observer with the premium or the free set of labels; applyAutoSize
     * attaches one shared size listener to every entry.
     */
    private val autoSizeViews: ArrayList<AutoSizeTextView> = ArrayList()
    /**
     * Read once; a non-null value sends onCreate into the "openEditor"/"openCollage" branch
     * instead of parsing an external intent.
     */
    private val intentOpenEditor: String? by lazy {
        intent.getStringExtra(ID_OPEN_EDITOR)
    }
    /**
     * Paths supplied by the launcher of the "openEditor"/"openCollage" actions; the editor gets
     * only the first non-empty one, and the collage gets all of them.
     */
    private val intentPhotoPaths: Array<String>? by lazy {
        intent.getStringArrayExtra(EXTRA_KEY_PATH)
    }

    /**
     * Registered when the activity is constructed, as the Activity Result API requires before the
     * STARTED state; the callback ignores the grant flag and checks the permission again itself.
     */
    private val permissionLauncher = registerForActivityResult(
        RequestPermission()
    ) { _ ->
        checkPushPermission()
    }

    // Shrinks the collage and editor cards when two of them do not fit side by side.
    private val layoutChangeListener =
        View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            val defaultDisplay: Display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            defaultDisplay.getMetrics(metrics)
            val widthPixels = metrics.widthPixels
            val width = view.width
            val height = view.height
            Log.d("dddd", "w$width")
            Log.d("dddd", "h$height")
            val margin = DensityUtil.dpToPx(this@MainActivity, 16)
            Log.d("dddd", "margin = $margin")
            // Example: a 1080 px screen, a 16 dp margin at density 2.625 (42 px) and a 520 px card
            // give 520*2+42 = 1082 ≥ 1080, so both cards shrink.
            if (widthPixels <= width * 2 + margin) {
                Log.d("dddd", { widthPixels <= width * 2 }.toString())
                val collageParams = collageCard?.layoutParams
                val editParams = editCard?.layoutParams
                // The 2.4 divisor leaves room between two cards; with 1080 px each card becomes
                // 450 px wide and 450*1.3 = 585 px tall.
                val cardWidth = (widthPixels / 2.4f).toInt()
                Log.d("dddd", "ww$cardWidth")
                collageParams?.width = cardWidth
                collageParams?.height = (cardWidth * 1.3).toInt()
                editParams?.width = cardWidth
                editParams?.height = (cardWidth * 1.3).toInt()
                collageCard?.requestLayout()
                editCard?.requestLayout()
            }
            Log.d("dddd", "sc = {$widthPixels}")
        }

    /**
     * Request codes 1 to 3 are distinct because onActivityResult and onRequestPermissionsResult
     * tell callbacks apart by these values alone.
     */
    companion object {
        private const val ID_OPEN_EDITOR = "open_editor"
        private const val ID_NEW_SESSION = "new_session"
        private const val EXTRA_KEY_PATH = "key_bitmap_path"
        private const val MODE_COLLAGE = 16
        private const val MODE_EDITOR = 1
        private const val REQUEST_PICK_IMAGES = 1
        private const val REQUEST_MEDIA_PERMISSION = 2
        private const val REQUEST_STORAGE_PERMISSION = 3
        /**
         * Caps the number of shared images that onCreate resolves into the collage list; any extra
         * items are skipped.
         */
        private const val MAX_COLLAGE_PHOTOS = 16
    }

    ///////////////////////////////Collage//////////////////////////////////
    private fun launchPicker() {
        // createPickIntent can throw IOException, which is printed; an ActivityNotFoundException,
        // when no app handles the intent, is swallowed with no message.
        try {
            startActivityForResult(collageHelper!!.createPickIntent(), REQUEST_PICK_IMAGES)
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ActivityNotFoundException) {
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private fun openPhotoEditor(mode: Int) {
        // The mode value goes straight to setPhotoCount, so MODE_EDITOR (1) and MODE_COLLAGE (16)
        // double as the picker's photo limit.
        PhotoPicker.builder()
            .setPhotoCount(mode)
            .setShowCamera(false)
            .setPreviewEnabled(false)
            .start(this)
    }

    private fun openPlayStoreListing(appId: String) {
        try {
            // setPackage pins the intent to the Play Store app; if that app is missing,
            // startActivity throws and the catch below only prints the error.
            val playStoreIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=$appId")
                setPackage("com.android.vending")
            }
            startActivity(playStoreIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks the regular and discounted SKU pair for the promo or the standard offer, and writes
     * the whole-percent saving into tvDiscount.
     */
    private fun applyDiscount(details: Map<String, SkuDetails>) {
        val oldPriceDetails: SkuDetails?
        val newPriceDetails: SkuDetails?
        if (SharedPrefs.isPromoActive()) {
            oldPriceDetails = details[ProductConfig.promoRegularSku()]
            newPriceDetails = details[ProductConfig.promoDiscountSku()]
        } else {
            oldPriceDetails = details[ProductConfig.REGULAR_SKU]
            newPriceDetails = details[ProductConfig.DISCOUNT_SKU]
        }
        if (oldPriceDetails != null && newPriceDetails != null) {
            val promoPrice = newPriceDetails.priceAmountMicros
            val oldPrice = oldPriceDetails.priceAmountMicros

            // Long arithmetic truncates; for example an old price of 10,000,000 micros and a new
            // one of 4,990,000 give 5,010,000*100/10,000,000 = 50.
            val discount = (oldPrice - promoPrice) * 100 / oldPrice

            // Only a real saving is shown: a new price at or above the old one gives 0 or less,
            // and the label keeps its layout text.
            if (discount in 1..99) {
                findViewById<TextView>(R.id.tvDiscount).text = "-" + discount + "%"

            }
            Log.d("LogApp", "discount$discount")
            Log.d("LogApp", "promoPrice$promoPrice")
            Log.d("LogApp", "oldPrice$oldPrice")
        }
    }

    /**
     * Only a grant is recorded and logged; a denial leaves pushGranted and the analytics
     * untouched.
     */
    private fun checkPushPermission() {
        val granted = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            pushGranted = true
            logEvent("push_permission_granted_13", null)
            Log.d("dddd", "Push granted")
        }
    }

    /**
     * Below Q, onMenuItemClick requests storage under code 3, so that code is handled only on
     * older SDKs and code 2 only on Q and newer. Any other code goes to the superclass.
     */
    override fun onRequestPermissionsResult(reqCode: Int, permissions: Array<String>, results: IntArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var handled = false
            when (reqCode) {
                // The picker is launched whatever the grant result is.
                REQUEST_PICK_IMAGES -> {
                    launchPicker()
                    handled = true
                }
                REQUEST_MEDIA_PERMISSION -> {
                    // An empty results array, as happens when the request is cancelled, is treated
                    // like a denial.
                    if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) {
                        openPhotoEditor(editorMode)
                    } else {
                        showPermissionDeniedDialog(this@MainActivity)
                    }
                    handled = true
                }
            }
            if (!handled) {
                super.onRequestPermissionsResult(reqCode, permissions, results)
            }
        } else {
            var handled = false
            when (reqCode) {
                REQUEST_PICK_IMAGES -> {
                    launchPicker()
                    handled = true
                }
                REQUEST_STORAGE_PERMISSION -> {
                    if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) {
                        openPhotoEditor(editorMode)
                    } else {
                        showPermissionDeniedDialog(this@MainActivity)
                    }
                    handled = true
                }
            }
            if (!handled) {
                super.onRequestPermissionsResult(reqCode, permissions, results)
            }
        }
    }

    /**
     * The token is fetched asynchronously, and only when none is saved; onFcmTokenFetched receives
     * the completed task.
     */
    private fun requestFcmToken() {
        if (FcmHelper.checkPlayServices(this)) {
            val saved = FcmHelper.loadToken(this)
            if (saved.isEmpty()) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    onFcmTokenFetched(task)
                }
            }
        } else {
            Log.e("GCM", "init failed")
        }
    }

    private fun onFcmTokenFetched(task: Task<String?>) {
        // On failure the error is logged and nothing is registered, so the saved token stays empty
        // and a later launch fetches again.
        if (!task.isSuccessful) {
            Log.w(
                "LogApp",
                "Fetching FCM registration token failed",
                task.exception
            )
            return
        }

        val token = task.result
        logEvent("pushToken", null)
        FcmHelper.registerToken(this@MainActivity, token, null)
    }

    /**
     * The listener is attached right after show(); RatingDialogListener closes the dialog on both
     * rate and dismiss.
     */
    private fun showRatingDialog() {
        val rateDialog = RateDialogFragment()
        rateDialog.show(supportFragmentManager, "RatingDialogFragment")
        rateDialog.setListener(RatingDialogListener(rateDialog))
        logEvent("rating_dialog_view", null)
    }

    /**
     * Runs on every onStart and after the promo offer completes. Each call looks the views up
     * again and adds a new observer, which LiveData calls with its latest value once the activity
     * is started.
     */
    private fun bindViews() {
        unlimitedCard = findViewById(R.id.unlimited)
        ltoUnlimitedCard = findViewById(R.id.ltoUnlimited)
        // The limited-offer card's click handler is set here rather than in onCreate, so it is set
        // again on every bind.
        ltoUnlimitedCard?.setOnClickListener(View.OnClickListener { v: View -> onMenuItemClick(v) })
        adsBanner = findViewById(R.id.adsBannerMain)
        separator = findViewById(R.id.separator2)
        premiumBanner = findViewById(R.id.premiumBanner)
        textView8 = findViewById(R.id.textView8)
        textView9 = findViewById(R.id.textView9)
        textView10 = findViewById(R.id.textView10)
        textView11 = findViewById(R.id.textView11)
        textView13 = findViewById(R.id.textView13)
        textView14 = findViewById(R.id.textView14)
        textView15 = findViewById(R.id.textView15)
        textView16 = findViewById(R.id.textView16)
        textView81 = findViewById(R.id.textView81)
        textView91 = findViewById(R.id.textView91)
        textView101 = findViewById(R.id.textView101)
        textView111 = findViewById(R.id.textView111)
        val application: PhotoApp = getApplication() as PhotoApp
        val purchaseViewModel: LiveData<List<Purchase>> = application.getBillingClientLifecycle().purchases

        purchaseViewModel.observe(this, { purchases: List<Purchase>? ->
            var lifetime = false
            // Any purchase at all switches to the premium layout, and the preference stored below
            // records it as lifetime.
            if (purchases != null && purchases.size > 0) {
                initServices()
                // User has a subscription
                lifetime = true
                unlimitedCard?.visibility = View.GONE
                ltoUnlimitedCard?.visibility = View.GONE
                adsBanner?.visibility = View.GONE
                separator?.visibility = View.VISIBLE
                premiumBanner?.visibility = View.VISIBLE
                autoSizeViews.add(textView13)
                autoSizeViews.add(textView14)
                autoSizeViews.add(textView15)
                autoSizeViews.add(textView16)
            } else {
                // photoCount acts as a once-only flag, so later emissions or onStart calls do not
                // request another banner.
                if (photoCount == 0) {
                    photoCount = 1
                    lifecycleScope.launch(Dispatchers.Main) {
                        AdManager.getInstance()?.loadAdaptiveBanner(
                            this@MainActivity, AdController(this@MainActivity),
                            getString(R.string.admob_banner)
                        )
                    }
                }
                // User no subscription
                val ltoOfferActivated =
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getBoolean(
                        "lto_offer_is_activated",
                        false
                    )
                val installOfferActivated =
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getBoolean(
                        "lto_offer_is_activated_link",
                        false
                    )
                // The limited-offer card replaces the regular one when either stored offer flag is
                // set or a promo is active.
                if (ltoOfferActivated || installOfferActivated || SharedPrefs.isPromoActive()) {
                    // The SKU observer feeds applyDiscount, which needs both prices of the chosen
                    // pair before it writes a label.
                    viewModel?.skuDetailsLiveData()?.observe(
                        this,
                        { details: Map<String, SkuDetails>? ->
                            if (details != null) {
                                applyDiscount(details)
                            }
                        })
                    unlimitedCard?.visibility = View.GONE
                    ltoUnlimitedCard?.visibility = View.VISIBLE
                } else {
                    ltoUnlimitedCard?.visibility = View.GONE
                    unlimitedCard?.visibility = View.VISIBLE
                }
                adsBanner?.visibility = View.VISIBLE
                premiumBanner?.visibility = View.GONE
                separator?.visibility = View.INVISIBLE
                autoSizeViews.add(textView8)
                autoSizeViews.add(textView9)
                autoSizeViews.add(textView10)
                autoSizeViews.add(textView11)
                autoSizeViews.add(textView81)
                autoSizeViews.add(textView91)
                autoSizeViews.add(textView101)
                autoSizeViews.add(textView111)
            }
            // Written on every emission, so "fp_lifetime" follows the latest purchase state;
            // handleNotificationIntent passes it to the banner popup.
            val editor = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit()
            editor.putBoolean("fp_lifetime", lifetime).apply()
            // Runs after the list is filled, because the listener is attached only to the views in
            // autoSizeViews at this moment.
            applyAutoSize()
        })
    }

    /**
     * Returns a file path for a content URI: it first reads the MediaStore DATA column, and if
     * that gives nothing it copies the content into the cache directory and returns the copy's
     * path.
     */
    private fun resolveUriToPath(data: Uri): String {
        var path = ""
        var imageCursor: Cursor? = null
        try {
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            imageCursor = contentResolver.query(data, filePathColumn, null, null, null)
            val columnIndex = imageCursor?.getColumnIndex(filePathColumn[0])
            imageCursor?.moveToFirst()
            // The column index can be -1 or the value null for URIs that MediaStore does not
            // index; both cases leave path empty and lead to the copy.
            if (columnIndex != null && columnIndex >= 0 && imageCursor != null && imageCursor.getString(
                    columnIndex
                ) != null
            ) {
                path = imageCursor.getString(columnIndex)
            }
            if (path == "") {
                // No file path in the media store, copy the content into the cache
                val isStream: InputStream = contentResolver.openInputStream(data)!!
                // A random UUID name keeps copies apart when onCreate resolves several clip items
                // in a row.
                val tFile = File(cacheDir, UUID.randomUUID().toString())
                // Both streams are closed by use, even if the copy fails.
                isStream.use {
                    FileOutputStream(tFile).use { os -> IoStreams.copy(isStream, os) }
                }
                path = tFile.absolutePath
                logEvent("main_fix_uri", null)
            }
        } finally {
            imageCursor?.close()
        }
        return path
    }

    /**
     * Makes the collected labels share one text size. Each size change records the smallest size
     * seen so far, and 100 ms later every view is pinned to that size with a single preset.
     */
    private fun applyAutoSize() {
        try {
            val listener = object : AutoSizeTextView.OnTextSizeChangedListener {
                // c counts callbacks for logging only, and m holds the chosen size in pixels, with
                // -1 meaning nothing has been recorded yet.
                private var c = 0
                private var m = -1f
                @SuppressLint("RestrictedApi")
                override fun onTextSizeChanged(view1: AutoSizeTextView, newSize: Float) {
                    Log.d("LogApp", "m =" + view1.getTextSize())
                    Log.d("LogApp", "m =" + view1.getText())
                    c++
                    if (m == -1f || m > newSize) {
                        // m takes the reporting view's current text size, which is in pixels,
                        // whenever the reported new size is below the stored one.
                        m = view1.getTextSize()
                    }
                    Log.d("LogApp", "c =" + c)
                    Log.d("LogApp", "c1 =" + autoSizeViews.size)
                    // Each callback posts its own runnable on this thread's looper; each runnable
                    // applies m as it stands when it runs, with unit 0, which is
                    // TypedValue.COMPLEX_UNIT_PX.
                    Handler().postDelayed(
                        { for (view in autoSizeViews) view.setAutoSizeTextTypeUniformWithPresetSizes(intArrayOf(m.toInt()),0); }, 100
                    )
                }
            }
            for (view in autoSizeViews) view.setOnTextSizeChangedListener(listener)
        } catch (c: Exception) {
            c.printStackTrace()
        }
    }

    /**
     * Reacts to a launch from a push notification. It needs the "notifid" extra and ignores
     * relaunches from Recents, then clears all notifications and strips the extras from the
     * activity's own intent so that onResume does not show the popup again.
     */
    private fun handleNotificationIntent(intent: Intent) {
        // The extras are captured before the removals below, so the branch choice still sees
        // "promosale".
        val extras = intent.extras
        val intExtra = intent.getIntExtra("notifid", -1)
        Log.d("dddd", "handle intent=" + intent + " ext==" + intent.extras + " key=" + intExtra)
        if (intExtra != -1 && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            this@MainActivity.intent.removeExtra("promosale")
            this@MainActivity.intent.removeExtra("notifid")
            this@MainActivity.intent.action = ""
            Log.d("dddd", "handle intent=" + intent + " extra=" + extras)
            // The template turns a missing extra into "null", so any value except "yes" falls
            // through to the banner popup.
            if (("${extras?.getString("promosale")}").equals("yes")) {
                val dialogFragment: DialogFragment =
                    LifetimeOfferDialog.newInstance()
                Log.d("dddd", "show promo sale")
                dialogFragment.show(supportFragmentManager, "PromoOfferDialogLT")
                logEvent("lt_subs_push_open", null)
            } else {
                val popupFragment =
                    BannerPopupFragment.newInstance(
                        extras,
                        getSharedPreferences(
                            getString(R.string.app_name),
                            MODE_PRIVATE
                        ).getBoolean("fp_lifetime", false)
                    )
                popupFragment.show(supportFragmentManager, "NoticeDialogFragment")
                logEvent("opened_with_a_push", null)
            }
        }
    }

    /**
     * The two photo cards store their mode first. Below Q, a missing storage permission triggers a
     * request with code 3 and a return, and onRequestPermissionsResult resumes the flow. On Q and
     * newer the picker opens at once.
     */
    private fun onMenuItemClick(view: View) {
        when (view.id) {
            R.id.collage -> {
                logEvent("main_collage_selected", null)
                editorMode = MODE_COLLAGE
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.hasStoragePermission(this)) {
                    ActivityCompat.requestPermissions(this, PermissionList.STORAGE, REQUEST_STORAGE_PERMISSION)
                    return
                }
                openPhotoEditor(editorMode)
            }
            R.id.editFunction -> {
                logEvent("main_editor_selected", null)
                editorMode = MODE_EDITOR
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.hasStoragePermission(this)) {
                    ActivityCompat.requestPermissions(this, PermissionList.STORAGE, REQUEST_STORAGE_PERMISSION)
                    return
                }
                openPhotoEditor(editorMode)
            }
            R.id.ltoUnlimited -> {
                logEvent("main_lto_selected", null)
                openPaywall()
            }
            R.id.unlimited -> {
                logEvent("paywall_show_main_screen", null)
                openPaywall()
            }
        }
    }

    /**
     * Handles only a successful pick request; a non-OK result goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGES) {
                if (collageHelper == null) collageHelper = CollageHelper(this)
                val handler = Handler()
                // Posting defers handlePickResult until after this method returns, so
                // selectedPhotos is read for the extra below before it runs.
                handler.post(Runnable { collageHelper!!.handlePickResult() })
                val editImageIntent = Intent(applicationContext, EditImageActivity::class.java)
                editImageIntent.putExtra("SELECTED_PHOTOS", collageHelper!!.selectedPhotos)
                startActivity(editImageIntent)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_two)

        viewModel = ViewModelProvider(this).get(
            BillingViewModel::class.java
        )

        editCard = findViewById(R.id.editFunction)
        if (editCard != null) {
            editCard!!.setOnClickListener(
                View.OnClickListener { v: View ->
                    onMenuItemClick(
                        v
                    )
                }
            )
        }
        collageCard = findViewById(R.id.collage)
        if (collageCard != null) {
            collageCard!!.setOnClickListener(
                View.OnClickListener { v: View ->
                    onMenuItemClick(
                        v
                    )
                })
        }
        // No null check here, so the layout must contain the unlimited card.
        findViewById<View>(R.id.unlimited).setOnClickListener { v: View -> onMenuItemClick(v) }
        collageHelper = CollageHelper(this)
        val btnSetting = findViewById<View>(R.id.action_item_setting)
        btnSetting.setOnClickListener(View.OnClickListener { v: View? ->
            val i = Intent(this@MainActivity, SettingsActivity::class.java)
            startActivity(i)
        })
        findViewById<CardView>(R.id.fitpixVideo).setOnClickListener {
            logEvent("open_fitpix_video_editor", null)
            openPlayStoreListing("com.caltefen.fitpix.video")
        }
        findViewById<CardView>(R.id.slideshow).setOnClickListener {
            logEvent("open_fitpix_slideshow", null)
            openPlayStoreListing("com.caltefen.fitpix.slideshow")
        }
        findViewById<CardView>(R.id.vault).setOnClickListener {
            logEvent("open_fitpix_vault", null)
            openPlayStoreListing("com.caltefen.fitpix.mediavault")
        }
        ResourceManager.initialize(this)
        requestFcmToken()
        // A null value means a normal launch or an external share/view intent; otherwise the
        // internal openEditor/openCollage branch runs and always returns.
        val action = intentOpenEditor
        if (action == null) {
            //Realize if intent data not null
            val intent = intent
            if (intent != null) {
                val action = intent.action
                val uriEditor = intent.data
                val extrasEditor = intent.extras
                val clipData = intent.clipData
                Log.d("dddd", "intent action=" + action + " data=" + uriEditor)
                Log.d("dddd", "intent extra=" + extrasEditor)
                Log.d("dddd", "intent clip data=" + intent.clipData)
                var path = ""
                // A data URI takes precedence; otherwise the clip items are joined with ';', so
                // two items give "pathA;pathB".
                if (uriEditor != null) {
                    path = resolveUriToPath(uriEditor)
                } else if (clipData != null) {
                    var firstPath = ""
                    var c = 0
                    val imagesCount = clipData.itemCount
                    // The counter increments after the comparison, so the body sees c from 1 to n,
                    // which is why the item index is c-1. For n = 2, the checks 0<2 and 1<2 pass
                    // and 2<2 stops.
                    while (c++ < imagesCount) {
                        val src = Uri.parse(clipData.getItemAt(c - 1).uri.toString())
                        val path1 = resolveUriToPath(src)
                        if (firstPath == "") {
                            firstPath += path1
                        } else {
                            firstPath += ";$path1"
                        }
                    }
                    path = firstPath
                }
                // The collage list is built separately from the same clip items, resolving each
                // URI again. Only the first 16 are kept: with 20 shared items, 16 paths are added.
                val data = ArrayList<String>()
                var m = 0
                val l = clipData?.itemCount ?: 0
                while (m++ < l) {
                    val src = clipData?.getItemAt(m - 1)?.uri
                    if (m <= MAX_COLLAGE_PHOTOS) {
                        val srcUri = Uri.parse(src.toString())
                        val photoPath = resolveUriToPath(srcUri)
                        data.add(photoPath)
                    }
                }
                if (action != null) {
                    // Single-image actions need a resolved path; a SEND with several clip items
                    // passes the ';'-joined string to the editor.
                    if (path != "" && (action == "android.intent.action.EDIT" || action == "android.intent.action.VIEW" || action == Intent.ACTION_SEND)) {
                        Log.d("dddd", "intent open editor")
                        val sharedPref = getSharedPreferences(
                            getString(R.string.app_name),
                            MODE_PRIVATE
                        )
                        val editor = sharedPref.edit()
                        // Stores the current time in milliseconds under "time_out" before handing
                        // off to the editor.
                        editor.putLong("time_out", Date(System.currentTimeMillis()).time)
                        editor.apply()
                        logEvent("start_editor_sys", null)
                        val intent1 = Intent(applicationContext, EditImageActivity::class.java)
                        intent1.putExtra("SELECTED_PHOTOS", path)
                        startActivity(intent1)
                        return
                    }
                    // Reached only when the single-image branch did not return; SEND_MULTIPLE
                    // needs at least one resolved path.
                    if (data.isNotEmpty() && action == "android.intent.action.SEND_MULTIPLE") {
                        Log.d("dddd", "intent collage")
                        val sharedPref = getSharedPreferences(
                            getString(R.string.app_name),
                            MODE_PRIVATE
                        )
                        val editor = sharedPref.edit()
                        editor.putLong("time_out", Date(System.currentTimeMillis()).time)
                        editor.apply()
                        logEvent("start_collage_sys", null)
                        val intent1 = Intent(
                            applicationContext,
                            PuzzleViewActivity::class.java
                        )
                        intent1.putStringArrayListExtra(
                            "KEY_DATA_RESULT",
                            data
                        )
                        startActivity(intent1)
                        return
                    }
                }

                // Checked only when no editor or collage screen was started.
                if (intent.getBooleanExtra("showPaywall", false)) {
                    openPaywall()
                }
            }
        } else {
            //Realize if intent = openEditor OR openCollage
            if (action == "openEditor") {
                // Null when no paths were given or all of them are empty; the editor then gets a
                // null SELECTED_PHOTOS extra.
                val str = intentPhotoPaths?.firstOrNull { it.isNotEmpty() }
                val notificationManager =
                    applicationContext
                        .getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
                logEvent("notif_sugg_click", null)
                val intent1 = Intent(applicationContext, EditImageActivity::class.java)
                intent1.putExtra("SELECTED_PHOTOS", str)
                startActivity(intent1)
            } else if (action == "openCollage") {
                //Open collage
                val intent1 = Intent(
                    applicationContext,
                    PuzzleViewActivity::class.java
                )
                intent1.putStringArrayListExtra(
                    "KEY_DATA_RESULT",
                    intentPhotoPaths?.toCollection(ArrayList())
                )
                startActivity(intent1)
            }
            // Returning skips the premium banner setup, the rating prompt and the promo offer for
            // these internal actions.
            return
        }
        // bindViews looks this view up again on onStart, but the click handler is set only here; a
        // tap shakes the edit card.
        premiumBanner = findViewById(R.id.premiumBanner)
        premiumBanner?.setOnClickListener(View.OnClickListener { v: View? ->
            logEvent("main_benefits_tap", null)
            editCard?.startAnimation(
                AnimationUtils.loadAnimation(
                    this@MainActivity,
                    R.anim.shake
                )
            )
        })
        // shouldShowRatingDialog has to run first because it loads rateCount. A stored count of 2
        // becomes 3, and the promo offer follows with bindViews as its callback.
        if (shouldShowRatingDialog()) showRatingDialog()
        if (rateCount >= 3) {
            showPromoOffer { bindViews() }
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Handles the delivered intent directly; setIntent is not called, so getIntent in onResume
        // still returns the launch intent.
        handleNotificationIntent(intent!!)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val intent = intent
        // Runs on every resume, but after a first handling the extras are stripped, so the same
        // notification is not handled again.
        handleNotificationIntent(intent)
        logEvent("main_screen_view", null)
        val sharedPreferences = getSharedPreferences(
            getString(R.string.app_name),
            MODE_PRIVATE
        )
        // "lt_st_time" works as a deadline in milliseconds. With a deadline an hour ahead, dt is
        // 3,600,000 > 0 and the dialog shows unless "lt_uac" is set; the default -1 gives a
        // negative dt and no dialog.
        val stTime = sharedPreferences?.getLong("lt_st_time", -1)
        val uac = sharedPreferences?.getBoolean("lt_uac", false)
        val dt = if (stTime == null) null else (stTime - System.currentTimeMillis())
        if (dt != null && dt > 0 && !uac!!) {
            val df: DialogFragment
            df =
                LifetimeOfferDialog.newInstance()
            df.show(supportFragmentManager, "PromoOfferDialogLT")
            logEvent("lt_subs_time_open", null)
        }
    }

    override fun onStart() {
        super.onStart()
        // Binding on every start re-reads the purchase state each time the screen becomes visible.
        bindViews()
    }

    /**
     * An active promo shows the promo dialog in place of the paywall screen; otherwise
     * PaywallActivity opens with "main_screen" as its source.
     */
    fun openPaywall() {
        if (SharedPrefs.isPromoActive()) {
            var dialogFragment: DialogFragment

            dialogFragment =
                PromoOfferDialog.newInstance()

            dialogFragment.show(supportFragmentManager, "PromoOfferDialog")
        } else {
            val intent = Intent(this, PaywallActivity::class.java)
            intent.putExtra("FROM", "main_screen")
            startActivity(intent)
        }
    }

    /**
     * Counts new sessions in preferences and returns true at counts 1, 7 and 15, once more than an
     * hour has passed since the first recorded "show_time".
     */
    fun shouldShowRatingDialog(): Boolean {
        if (!isNewSession) return false
        var c = false
        val sharedPreferences = getSharedPreferences(
            getString(R.string.app_name), MODE_PRIVATE
        )
        rateCount = sharedPreferences.getInt("rate_count_main", 0)
        var timeInSec = sharedPreferences.getLong("show_time", 0)
        // Set the inital one
        if (timeInSec == 0L) {
            timeInSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            sharedPreferences.edit().putLong("show_time", timeInSec).apply()
        }
        Log.d("LogApp", "rate time: " + sharedPreferences.getLong("show_time", 0))
        // The notification permission is requested only on the first counted session, and only on
        // Android 13 or newer.
        if (rateCount == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
        }
        if (rateCount == 1 || rateCount == 7 || rateCount == 15) {
            // Example: at count 1 with 30 minutes elapsed, this returns false without
            // incrementing, so the next session tests count 1 again; after two hours it returns
            // true and the count becomes 2.
            if ((System.currentTimeMillis() / 1000).toInt() - timeInSec <= 60 * 60) {
                Log.d("dddd", "rate time false: " + (System.currentTimeMillis() / 1000 - timeInSec))
                return c
            }
            Log.d("dddd", "rate time true: " + (System.currentTimeMillis() / 1000 - timeInSec))
            c = true
        }
        rateCount++
        Log.d("LogApp", "c = $rateCount")
        sharedPreferences.edit().putInt("rate_count_main", rateCount).apply()
        return c
    }

}
