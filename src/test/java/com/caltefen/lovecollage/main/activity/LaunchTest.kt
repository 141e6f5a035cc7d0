package com.caltefen.lovecollage.main.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import app.ads.AdPresentationFragment
import app.offers.SubscriptionOfferDialog
import app.onboarding.OnboardingFragment
import app.paywall.PaywallFragment
import com.caltefen.billinglib.ui.PaywallActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.PhotoApp
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The launch routes of SplashActivity, from the launcher, and the onboarding and paywall that follow. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app get() = RuntimeEnvironment.getApplication() as PhotoApp
    private val hour = 3600 * 1000L

    @Before
    fun unpaid() = store()

    @After
    fun tearDown() {
        config.delete()
        AfterStart.clear()
    }

    private val config = File("target/server/remote_config.xml")

    /** The config server (the server stand-in) publishes app_start = [route] for the next fetch. */
    private fun publishAppStart(route: String) {
        config.parentFile.mkdirs()
        config.writeText("<defaultsMap><entry><key>app_start</key><value>$route</value></entry></defaultsMap>")
    }

    /** The store stand-in holds [purchases]; the billing singleton, which outlives a test, asks it again. */
    private fun store(vararg purchases: Purchase) {
        BillingClient.testPurchases.clear()
        BillingClient.testPurchases.addAll(purchases)
        if (app.billingClientLifecycle.billingClient != null) {
            app.billingClientLifecycle.queryPurchases()
            idle(100)
        }
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun shown(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.main_container)

    private fun next(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun firstStart(): SplashActivity {
        Launch.process()
        val splash = Launch.start(Launch.launcherIntent(), SplashActivity::class.java)
        idle(500)
        return splash
    }

    private fun nextButton(onboarding: OnboardingFragment, page: Int): Button = onboarding.childFragmentManager
        .findFragmentByTag("android:switcher:${R.id.video_pager}:$page")!!.requireView().findViewById(R.id.nextStepBtn)

    /** Presses each onboarding page's next button at once, which variant B holds back, and again once its own 3 s video has played. */
    private fun passOnboarding(splash: SplashActivity): Int {
        val onboarding = shown(splash) as OnboardingFragment
        val pager = onboarding.requireView().findViewById<ViewPager>(R.id.video_pager)
        var pages = 0
        while (shown(splash) === onboarding) {
            assertEquals(pages, pager.currentItem)
            val nextButton = nextButton(onboarding, pages)
            nextButton.performClick()
            idle(100)
            assertEquals("page $pages waits for its own video", pages, pager.currentItem)
            assertEquals(View.INVISIBLE, nextButton.visibility)
            idle(3000)
            assertEquals(View.VISIBLE, nextButton.visibility)
            assertEquals(splash.getString(R.string.next), nextButton.text.toString())
            nextButton.performClick()
            idle(500)
            pages++
        }
        return pages
    }

    private fun paywallAfterOnboarding(): Pair<SplashActivity, PaywallFragment> {
        val splash = firstStart()
        passOnboarding(splash)
        return splash to shown(splash) as PaywallFragment
    }

    @Test
    fun aFirstStartShowsOnboardingWhoseLastPageOpensThePaywall() {
        val splash = firstStart()
        assertEquals("variant B has 3 pages", 3, passOnboarding(splash))
        val paywall = shown(splash) as PaywallFragment
        assertEquals("Splash", paywall.requireArguments().getString("FROM"))
        assertEquals(null, paywall.requireArguments().getString("PAYWALL"))
        assertFalse(Launch.prefs().getBoolean("first_launch", true))
    }

    @Test
    fun theCurrentSlidePlaysByItselfWhileTheNextWaitsPaused() {
        val splash = firstStart()
        val onboarding = shown(splash) as OnboardingFragment
        val pager = onboarding.requireView().findViewById<ViewPager>(R.id.video_pager)
        idle(3000)
        nextButton(onboarding, 0).performClick()
        idle(500)
        assertEquals("the first slide's video has played, so one tap goes on", 1, pager.currentItem)
        nextButton(onboarding, 1).performClick()
        idle(100)
        assertEquals("slide 2 waited, so its video has not finished", 1, pager.currentItem)
        assertEquals(View.INVISIBLE, nextButton(onboarding, 1).visibility)
    }

    @Test
    fun aFirstStartWithAppStart1OpensHomeWithThePaywall() {
        publishAppStart("1")
        Launch.process()
        val home = Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        assertTrue(home.intent.getBooleanExtra("showPaywall", false))
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == PaywallActivity::class.java.name })
    }

    @Test
    fun aFirstStartWithAppStart2ShowsTheAppOpenAdThenHome() {
        publishAppStart("2")
        val splash = firstStart()
        assertTrue(shown(splash) is AdPresentationFragment)
        Launch.start(next(), MainActivity::class.java)
    }

    @Test
    fun aFirstStartWithAppStart5ShowsTheAppOpenAdThenOnboarding() {
        publishAppStart("5")
        val splash = firstStart()
        assertTrue(shown(splash) is OnboardingFragment)
        assertTrue("the ad was shown", Launch.prefs().getLong("time_launch", 0) > 0)
    }

    @Test
    fun aFirstStartOfALifetimeOwnerGoesHome() {
        Launch.process()
        store(Purchase("{\"productId\":\"fp_lifetime\",\"orderId\":\"o0\",\"purchaseToken\":\"t0\",\"autoRenewing\":false}", ""))
        Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        assertTrue(Launch.prefs().getBoolean("fp_lifetime", false))
    }

    @Test
    fun aLaterStartGoesHomeAndEndsAnLtoWindowAfter24Hours() {
        Launch.process()
        Launch.startedBefore()
        Launch.prefs().edit().putLong("lto_start_time", System.currentTimeMillis() - 25 * hour)
            .putBoolean("lto_offer_is_activated_link", true).commit()
        Launch.start(Launch.launcherIntent(), MainActivity::class.java)
        assertEquals(0L, Launch.prefs().getLong("lto_start_time", -1))
        assertFalse(Launch.prefs().getBoolean("lto_offer_is_activated_link", true))
    }

    @Test
    fun aStartWithAnAdDueShowsTheAppOpenAdThenHome() {
        Launch.process()
        Launch.startedBefore()
        val before = System.currentTimeMillis()
        Launch.prefs().edit().putLong("time_launch", before - 5 * hour).commit()
        val splash = Launch.start(Launch.launcherIntent(), SplashActivity::class.java)
        idle(500)
        assertTrue(shown(splash) is AdPresentationFragment)
        assertTrue("the ad was shown", Launch.prefs().getLong("time_launch", 0) >= before)
        assertFalse(app.isAdDue())
        Launch.start(next(), MainActivity::class.java)
    }

    @Test
    fun anAdThatDoesNotArriveIsGivenUpAfter17SecondsThenHome() {
        Launch.process()
        Launch.startedBefore()
        Launch.prefs().edit().putLong("time_launch", System.currentTimeMillis() - 5 * hour).commit()
        // an earlier request for the ad is still in flight and answers no more (a slow network)
        PhotoApp.getAdPrefetcher().javaClass.getDeclaredField("isLoading").apply { isAccessible = true }
            .set(PhotoApp.getAdPrefetcher(), true)
        val splash = Launch.start(Launch.launcherIntent(), SplashActivity::class.java)
        idle(16_000)
        assertTrue(shown(splash) is AdPresentationFragment)
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        idle(1_100)
        assertTrue("the timeout is recorded", Launch.prefs().getLong("time_out", 0) > 0)
        Launch.start(next(), MainActivity::class.java)
    }

    @Test
    fun anAdFetchedBeforeTheStartIsShownAtOnceAndNotTimedOutAfterIt() {
        Launch.process()
        Launch.startedBefore()
        val before = System.currentTimeMillis()
        Launch.prefs().edit().putLong("time_launch", before - 5 * hour).commit()
        PhotoApp.getAdPrefetcher().loadAd(app)
        idle(100)
        val splash = Launch.start(Launch.launcherIntent(), SplashActivity::class.java)
        idle(500)
        assertTrue(shown(splash) is AdPresentationFragment)
        assertTrue("the ad was shown", Launch.prefs().getLong("time_launch", 0) >= before)
        Launch.start(next(), MainActivity::class.java)
        idle(17_100)
        assertEquals("no timeout is recorded", -1L, Launch.prefs().getLong("time_out", 0))
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        assertFalse("home opens once", started.any { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun anOpenEditorExtraGoesHomeAtOnce() {
        Launch.process()
        // the splash finishes in onCreate, so the system destroys it without starting it
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Launch.launcherIntent().putExtra("open_editor", "")).create()
        assertTrue(splash.get().isFinishing)
        splash.destroy()
        Launch.start(next(), MainActivity::class.java)
        assertFalse("the first start is still to come", Launch.prefs().contains("first_launch"))
    }

    @Test
    fun anLtoLinkOpensTheLtoPaywallWhoseCloseGoesHome() {
        Launch.process()
        Launch.startedBefore()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/offer?c=lto"))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(SplashActivity::class.java.name, target.name)
        val splash = Launch.start(link.setClassName(app, target.name), SplashActivity::class.java)
        idle(500)
        val paywall = shown(splash) as PaywallFragment
        assertEquals("LTO", paywall.requireArguments().getString("PAYWALL"))
        assertTrue(Launch.prefs().getLong("lto_start_time", 0) > 0)
        paywall.requireView().findViewById<View>(R.id.close_button).performClick()
        Launch.start(next(), MainActivity::class.java)
    }

    @Test
    fun anInstallReferrerWithLtoStartsTheWindowAndTheLtoPaywall() {
        playStoreReferrer("utm_source=ads&utm_campaign=lto_spring")
        val (_, paywall) = paywallAfterOnboarding()
        assertTrue(Launch.prefs().getLong("lto_start_time", 0) > 0)
        assertEquals("LTO", paywall.requireArguments().getString("PAYWALL"))
    }

    @Test
    fun theOnboardingPaywallBuysNothingUnpaidAndItsCloseOffersTheSpecialOffer() {
        val (splash, paywall) = paywallAfterOnboarding()
        val view = paywall.requireView()
        view.findViewById<View>(R.id.annual_card).performClick()
        idle(200)
        view.findViewById<View>(R.id.primary_button).performClick()
        idle(200)
        assertFalse(splash.isFinishing)
        assertFalse(Launch.prefs().getBoolean("fp_lifetime", false))
        view.findViewById<View>(R.id.close_button).performClick()
        idle(200)
        val offer = paywall.childFragmentManager.findFragmentByTag("SpecialOffer") as SubscriptionOfferDialog
        assertTrue(Launch.prefs().getLong("lto_start_time", 0) > 0)
        offer.requireDialog().findViewById<View>(R.id.cancel).performClick()
        idle(200)
        Launch.start(next(), MainActivity::class.java)
        assertFalse(Launch.prefs().getBoolean("fp_lifetime", false))
    }

    @Test
    fun aPaidPlanGrantsPremiumAndIsReported() {
        val (_, paywall) = paywallAfterOnboarding()
        // the store will answer the next purchase flow for this product as paid
        BillingClient.testPurchases.add(
            Purchase("{\"productId\":\"fp_monthly_3dt\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"autoRenewing\":true}", ""))
        paywall.requireView().findViewById<View>(R.id.weekly_card).performClick()
        idle(200)
        assertTrue(Launch.prefs().getBoolean("fp_lifetime", false))
        assertFalse(app.isAdDue())
        Launch.start(next(), MainActivity::class.java)
        val server = DevServer.start(File("target/server").toPath())
        val deadline = System.currentTimeMillis() + 10_000
        val report = "https://app.example/reg_purch.php?sku=fp_monthly_3dt&order=o1&token=t1&from=Splash"
        while (server.requests().none { it.url == report }
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle(50)
        }
        assertTrue(server.requests().toString(),
            server.requests().any { it.url == report })
    }

    /** A Play Store as a device has it: its install-referrer service answers [referrer]. */
    private fun playStoreReferrer(referrer: String) {
        val service = ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = service.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = service.packageName }
        })
        packages.addServiceIfNotPresent(service)
        packages.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
        })
    }
}
