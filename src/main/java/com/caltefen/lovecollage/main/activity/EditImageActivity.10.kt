package com.caltefen.lovecollage.main.activity

import adapters.ItemListener
import app.ads2.AdManager
import android.app.AlertDialog
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import floatingwidget.MainActivity2
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicPanel
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashPanel
import com.caltefen.lovecollage.view.PhotoEditorListener as OnPhotoViewListener
import crop.CropPanel
import dialogs.DialogListener
import handlers.EditHandler
import listeners.EditActionListener
import listeners.EditListener
import options.OptionListener
import app.promo.OurAppDialog
import results.ResultPanel
import toolpanel.ToolPanel
import tools.ToolsAdapter

class EditImageActivity : MainActivity2(), OnPhotoViewListener,
    View.OnClickListener, ToolPanel.OnToolSelectedListener, CropPanel.CropCallback,
    EditListener, EditActionListener, ResultPanel.ResultCallback, SplashPanel.SplashListener,
    MosaicPanel.MosaicResultListener, ToolsAdapter.OnToolSelectedListener,
    OptionListener, EditHandler, DialogListener,
    ItemListener {
    private var dialog: AlertDialog? = null

    override fun onRewardedAdStart() {
        super.onRewardedAdStart()
        Log.d("LogApp", "showRewardedVideo")
        // The !! throws if AdManager.getInstance() returns null, so the manager must exist before
        // this runs.
        val ad = AdManager.getInstance()!!.rewardedAd

        if (ad == null) {
            // No rewarded ad is ready: show the app wall instead.
            lifecycleScope.d {
                val dialog = OurAppDialog.show(supportFragmentManager)
                logEvent("app_wall_show")
                dialog.setDismissCallback(ClosedAppDialogAction(this@EditImageActivity))
            }
            // This return keeps the listener setup and ad.d below from running when there is no
            // ad.
            return
        }
        // The listener is attached before ad.d is called, so its callbacks are already in place
        // for that call.
        ad.c(object : a7.k_2() {
            override fun c(adError: a7.a_2) {
                super.c(adError)
                // Called when ad fails to show.
                Log.d("LogApp", "Ad failed to show.")
                // A failure to show and a dismissal both end in prepareInterstitial, so either
                // exit leads to the same follow-up.
                prepareInterstitial(this@EditImageActivity)

            }

            override fun e() {
                super.e()
                // Called when ad shows fullscreen content.

                Log.d("LogApp", "Ad showed fullscreen content.")
            }

            override fun b() {
                super.b()
                // Called when ad is dismissed.
                Log.d("LogApp", "Ad was dismissed.")
                prepareInterstitial(this@EditImageActivity)

            }
        })
        ad.d(this) {
            onRewardResult(this@EditImageActivity, it)
        }


    }

    companion object

}
