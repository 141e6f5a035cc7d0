package com.caltefen.lovecollage.editor.featuresfoto.splash

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sticker.Sticker

/** Splash shapes load from the assets; every 5th one after the first five is premium. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplashAdapterTest {

    private fun loaded(adapter: SplashAdapter, count: Int): RecyclerView {
        val deadline = System.currentTimeMillis() + 10000
        while (adapter.itemCount < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        layOut(list)
        return list
    }

    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 200, 4000)
    }

    @Test
    fun splashShapesEveryFifthPremium() {
        val picked = mutableListOf<Pair<Sticker, Boolean>>()
        val adapter = SplashAdapter(RuntimeEnvironment.getApplication(), object : SplashAdapter.SplashChangeListener {
            override fun onStickerSelected(sticker: Sticker, premium: Boolean) { picked.add(Pair(sticker, premium)) }
        }, true)
        val list = loaded(adapter, 22)
        assertEquals(22, adapter.itemCount)

        fun badge(pos: Int) = list.findViewHolderForAdapterPosition(pos)!!.itemView.requireViewById<View>(R.id.premium).visibility
        assertEquals(View.GONE, badge(0))
        assertEquals(View.GONE, badge(4))
        assertEquals(View.VISIBLE, badge(5))
        assertEquals(View.VISIBLE, badge(10))

        list.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        layOut(list)
        list.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        assertTrue(picked[0].second)
        assertFalse(picked[1].second)
        assertEquals(48, (picked[0].first as SplashSticker).mask.width)
    }

    @Test
    fun blurShapesShowNoBadgeButFifthStillPremium() {
        val picked = mutableListOf<Boolean>()
        val adapter = SplashAdapter(RuntimeEnvironment.getApplication(), object : SplashAdapter.SplashChangeListener {
            override fun onStickerSelected(sticker: Sticker, premium: Boolean) { picked.add(premium) }
        }, false)
        val list = loaded(adapter, 9)
        assertEquals(9, adapter.itemCount)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(5)!!.itemView.requireViewById<View>(R.id.premium).visibility)
        list.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        assertEquals(listOf(true), picked)
    }
}
