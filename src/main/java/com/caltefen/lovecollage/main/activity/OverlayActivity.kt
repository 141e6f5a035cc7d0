/*
 * A translucent screen built on MainActivity2. A tap anywhere on its container starts the overlay
 * permission check service and closes the screen.
 */
package com.caltefen.lovecollage.main.activity

import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.support.PermissionOverlayStarter
import com.caltefen.fitpix.R
import floatingwidget.MainActivity2
import kotlinx.coroutines.delay

class OverlayActivity : MainActivity2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_translucent)
        findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
            PermissionOverlayStarter.startCheckPermissionService(applicationContext)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // launchWhenResumed suspends the block while the activity is not resumed, so after the 200
        // ms wait the widget switch is turned on only while the screen is resumed, on every
        // resume.
        lifecycleScope.launchWhenResumed {
            delay(200)
            findViewById<SwitchCompat>(R.id.switchWidget).isChecked = true
        }
    }
}
