package com.caltefen.lovecollage.main.activity.tools

import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.tools.Editor.dialog
import com.caltefen.lovecollage.main.activity.tools.Editor.shown
import com.caltefen.lovecollage.main.activity.tools.Editor.tool
import com.caltefen.lovecollage.main.activity.tools.Editor.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import org.robolectric.Shadows.shadowOf
import android.view.View
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialogFragment

/** Splash and blur from the editor's strip (one dialog): a shape is applied; a premium one asks to unlock and is applied once bought. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashToolTest {
    @Test
    fun splashShapeIsAppliedPremiumIsAppliedOnceBoughtAndClosingKeepsThePhoto() {
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.splash)
        val splash = dialog(editor, SplashDialogFragment::class.java)
        waitFor { splash.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvSplash).adapter!!.itemCount > 5 }
        Editor.pick(splash.requireView(), R.id.rvSplash, 0)
        splash.requireView().findViewById<View>(R.id.imgSave).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        // Outside the shape the photo is grey.
        val corner = shown(editor).getPixel(1, 1)
        assertEquals(Color.red(corner), Color.blue(corner))
        val splashed = shown(editor)

        tool(editor, R.string.splash)
        val second = dialog(editor, SplashDialogFragment::class.java)
        waitFor { second.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvSplash).adapter!!.itemCount > 5 }
        Editor.pick(second.requireView(), R.id.rvSplash, 5)
        second.requireView().findViewById<View>(R.id.imgSave).performClick()
        val paywall = Editor.paywall(editor)!!
        assertTrue(second.isAdded)
        // Bought on the paywall: the premium shape is applied.
        shadowOf(editor).receiveResult(paywall, Activity.RESULT_OK, Intent().putExtra("withPurchase", true))
        assertTrue(waitFor { !shown(editor).sameAs(splashed) })
        val bought = shown(editor)

        tool(editor, R.string.splash)
        val third = dialog(editor, SplashDialogFragment::class.java)
        third.requireView().findViewById<View>(R.id.imgClose).performClick()
        Editor.idle()
        assertFalse(third.isAdded)
        assertTrue(shown(editor).sameAs(bought))
    }

    @Test
    fun blurShapeIsApplied() {
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.blur)
        val blur = dialog(editor, SplashDialogFragment::class.java)
        waitFor { blur.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvSplash).adapter!!.itemCount > 5 }
        Editor.pick(blur.requireView(), R.id.rvSplash, 0)
        blur.requireView().findViewById<View>(R.id.imgSave).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        // Along the red and blue seam the blur mixes the two.
        val seam = shown(editor).getPixel(150, 2)
        assertTrue(Color.red(seam) in 1..254 && Color.blue(seam) in 1..254)
    }

    @Test
    fun rotatingWithSplashOpenKeepsThePhotoAndDoesNotCrash() {
        val editor = Editor.open()
        val photo = shown(editor)
        tool(editor, R.string.splash)
        dialog(editor, SplashDialogFragment::class.java)
        assertTrue(shown(Editor.rotateAndSave(editor, SplashDialogFragment::class.java)).sameAs(photo))
    }
}
