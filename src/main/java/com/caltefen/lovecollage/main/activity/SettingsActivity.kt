/*
 * Builds the app's settings screen and ties each row to an action: the rating dialog, sharing, the
 * Facebook and Instagram pages, the privacy policy, suggestions, privacy options, a
 * floating-widget switch and the subscription entry. The row handlers live in the companion object
 * and receive the activity explicitly. The switch drives the overlay flow: onOverlayToggled either
 * starts the widget at once or opens the system overlay-permission screen through
 * activityResultLauncher. On return, onOverlayResult re-checks the permission after half a second
 * and, if it is granted, goes through checkPermissionAndStart to onOverlayPermissionGranted. The
 * widget state is kept across launches in SharedPrefs under "floating_widget_is_active", which
 * onCreate reads back into the switch.
 */
package com.caltefen.lovecollage.main.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.caltefen.fitpix.R
import consent.PrivacyOptions
import floatingwidget.MainActivity2
import rating.RateDialogFragment
import app.promo.SharedPrefs
import app.offers.PromoOfferDialog
import sharing.ShareUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class SettingsActivity : MainActivity2() {

    /**
     * Registered as a property initializer, so the registration happens before the activity
     * reaches STARTED, as the Activity Result API requires. The result code and data are ignored,
     * and every return simply triggers a fresh permission check.
     */
    private val activityResultLauncher = this.registerForActivityResult(
        StartActivityForResult()) {
        onOverlayResult()
    }

    /**
     * Does nothing below Android O or while the permission is still missing. Otherwise it stamps
     * "floating_widget_last_time" with the current epoch millis before starting the widget.
     */
    private fun checkPermissionAndStart() {
        Log.d("dddd", "checkPermissionAndStart")
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val overlayPermission = Settings.canDrawOverlays(applicationContext)
            if (overlayPermission) {
                SharedPrefs.putLong2("floating_widget_last_time", System.currentTimeMillis())
                onOverlayPermissionGranted()
            }
        }
    }

    /**
     * Because the check runs in lifecycleScope, it is cancelled if the activity is destroyed
     * before the 500 ms elapse.
     */
    private fun onOverlayResult() {
        // Re-check the overlay permission shortly after returning from the settings screen.
        lifecycleScope.launch {
            delay(500)
            checkPermissionAndStart()
        }
    }

    /**
     * Setting "floating_widget_is_active" to true is what makes onCreate show the switch as on the
     * next time this screen opens.
     */
    private fun onOverlayPermissionGranted() {
        logEvent("overlay_permission_granted", null)
        SharedPrefs.putBoolean("floating_widget_is_active", true)
        startFloatingWidget(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.settings)

        findViewById<View>(R.id.rate_us).setOnClickListener { onRateClick(this) }
        findViewById<View>(R.id.share_app).setOnClickListener { onShareClick(this) }
        findViewById<View>(R.id.facebook).setOnClickListener { onFacebookClick(this) }
        findViewById<View>(R.id.instagram).setOnClickListener { onInstagramClick(this) }
        findViewById<View>(R.id.policy).setOnClickListener { onPolicyClick(this) }
        val suggestionView = findViewById<View>(R.id.suggestionSettings)
        suggestionView.visibility = View.VISIBLE
        suggestionView.setOnClickListener { onSuggestionClick(this) }
        // The privacy-options row is shown and made clickable only when "fp_consent_update" is
        // true. Otherwise it keeps the visibility the layout gives it.
        if (SharedPrefs.getBoolean("fp_consent_update", false)) {
            val poptions = findViewById<View>(R.id.poptions)
            poptions.visibility = View.VISIBLE
            poptions.setOnClickListener { onPoptionsClick(this) }
        }

        val switchWidget = findViewById<SwitchCompat>(R.id.switchWidget)
        val widgetEnabled = SharedPrefs.getBoolean("floating_widget_is_active", false)
        switchWidget.isChecked = widgetEnabled
        // The listener is attached after isChecked is restored, so restoring the saved state does
        // not fire onOverlayToggled and re-request the permission.
        switchWidget.setOnCheckedChangeListener { _, isOn -> onOverlayToggled(this, isOn) }

        val preferenceName = getString(R.string.app_name)
        val activityPreference = this.getSharedPreferences(
            preferenceName,
            Context.MODE_PRIVATE
        )
        // The lifetime flag is read once, from the preferences file named after the app_name
        // string, and captured by the click lambda. A change made after onCreate is not seen until
        // the activity is recreated.
        val bool = activityPreference.getBoolean("fp_lifetime", false)
        findViewById<View>(R.id.subscription)
            .setOnClickListener {
                onSubscriptionClick(this, bool)
            }
    }

    /**
     * Any exception from getPackageInfo, such as the package not being found, is reported as not
     * installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            applicationContext.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null
        } catch (e: Exception) {
            false
        }
    }

    private fun openStoreListing(appPackage: String, urlFormat: String) {
        try {
            val storeLink = String.format(Locale.US, urlFormat, appPackage)
            val intent = Intent(Intent.ACTION_VIEW, storeLink.toUri())
            startActivity(intent, null)
        } catch (anfe: ActivityNotFoundException) {
            val webFormat = "https://play.google.com/store/apps/details?id=%s"
            if (urlFormat != webFormat) {
                openStoreListing(appPackage, webFormat)
            }
        }
    }

    /**
     * The toolbar's up arrow (android.R.id.home) behaves like the back button, and all other items
     * go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Declared in the companion, these handlers can still call the activity's private members,
     * such as isPackageInstalled, openStoreListing and activityResultLauncher.
     */
    companion object {
        /**
         * The listener is attached after show, and both callbacks just dismiss the dialog. The
         * view event is logged whether or not the user rates.
         */
        private fun onRateClick(activity: SettingsActivity) {
            val dialog = RateDialogFragment()
            dialog.show(activity.supportFragmentManager, "RatingDialogFragment")
            dialog.setListener(object : RateDialogFragment.OnRateListener {
                override fun onRated() {
                    dialog.dismiss()
                }

                override fun onDismissed() {
                    dialog.dismiss()
                }
            })
            activity.logEvent("rating_dialog_view", null)
        }

        private fun onShareClick(activity: SettingsActivity) {
            activity.logEvent("share_app", null)

            ShareUtils.shareApp(activity)
        }

        /**
         * When the app is installed, setPackage restricts the page URL to that app, and a failure
         * is only printed. When it is missing, the user is sent to the store listing instead.
         */
        private fun onFacebookClick(activity: SettingsActivity) {
            val facebookPackage = "com.facebook.katana"
            if (activity.isPackageInstalled(facebookPackage)) {
                try {
                    val facebookUrl = "https://www.facebook.com/samplepage/"
                    val intent = Intent(Intent.ACTION_VIEW, facebookUrl.toUri())
                    intent.setPackage(facebookPackage)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                activity.openStoreListing(facebookPackage, "market://details?id=%s")
            }
        }

        /**
         * Follows the same installed-app-or-store flow as onFacebookClick, but with Instagram's
         * package and page URL.
         */
        private fun onInstagramClick(activity: SettingsActivity) {
            val instagramPackage = "com.instagram.android"
            if (activity.isPackageInstalled(instagramPackage)) {
                try {
                    val instagramUrl = "https://www.instagram.com/sample.page/"
                    val intent = Intent(Intent.ACTION_VIEW, instagramUrl.toUri())
                    intent.setPackage(instagramPackage)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                activity.openStoreListing(
                    instagramPackage,
                    "market://details?id=%s"
                )
            }
        }

        private fun onPolicyClick(activity: SettingsActivity) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = "https://sample.example/privacy-policy.html".toUri()
            activity.startActivity(i)
        }

        private fun onSuggestionClick(activity: SettingsActivity) {
            val intent = Intent(activity, SuggestionSettingsActivity::class.java)
            activity.startActivity(intent)
        }

        private fun onPoptionsClick(activity: SettingsActivity) {
            PrivacyOptions.show( activity)
            {
                // The result is ignored
            }
        }

        /**
         * Turning the switch on below Android O does nothing. Turning it off always calls
         * stopFloatingWidget, whatever the Android version.
         */
        private fun onOverlayToggled(activity: SettingsActivity, isToggledOn: Boolean) {
            if (isToggledOn) {
                if (SDK_INT >= Build.VERSION_CODES.O) {
                    val overlayPermission = Settings.canDrawOverlays(activity)
                    if (!overlayPermission) {
                        activity.logEvent("overlay_permission_requested", null)
                        // The settings intent targets this package's own overlay-permission page
                        // through the "package:" URI.
                        val myIntent =
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                "package:${activity.packageName}".toUri()
                            )
                        activity.activityResultLauncher.launch(myIntent)
                        // Half a second after the permission screen is launched, OverlayActivity
                        // is started as well. The permission result itself arrives later through
                        // activityResultLauncher.
                        activity.lifecycleScope.launch {
                            delay(500)
                            activity.startActivity(
                                Intent(activity, OverlayActivity::class.java)
                            )
                        }
                    } else {
                        activity.onOverlayPermissionGranted()
                    }
                }
            } else {
                activity.stopFloatingWidget()
            }
        }

        /**
         * Lifetime holders go to openSubscriptionPaywall. Otherwise, an active promo shows
         * PromoOfferDialog, and in any other case openPaywall is called with "your_subscription".
         */
        private fun onSubscriptionClick(activity: SettingsActivity, isLifetime: Boolean) {
            if (isLifetime) {
                activity.openSubscriptionPaywall(activity)
            } else if (
                SharedPrefs
                    .instance
                    .isPromoActive()
            ) {
                PromoOfferDialog.FACTORY.newInstance()
                    .show(
                        activity.supportFragmentManager,
                        "PromoOfferDialog"
                    )
            } else {
                activity.openPaywall(activity, "your_subscription")
            }
        }
    }
}
