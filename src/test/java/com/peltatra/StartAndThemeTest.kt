package com.peltatra

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAndThemeTest {

    private fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(App.PREF_UI, Context.MODE_PRIVATE)

    @Test
    fun startShowsFeedPageWithChipsAndOtherPagesGone() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        prefs().edit().putBoolean(App.KEY_NIGHT, false).commit()
        (RuntimeEnvironment.getApplication() as App).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pageFeed).visibility)
        for (id in listOf(R.id.pageHome, R.id.pageLibrary, R.id.pageHistory)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
        val chips = activity.findViewById<LinearLayout>(R.id.chipRow)
        val labels = (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("精选", "视频", "音乐", "听书", "知识"), labels)
        val white = ContextCompat.getColor(activity, R.color.white)
        assertEquals(white, (chips.getChildAt(0) as TextView).currentTextColor)
        assertTrue((chips.getChildAt(1) as TextView).currentTextColor != white)

        activity.findViewById<View>(R.id.navLibrary).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pageLibrary).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pageFeed).visibility)
        val accent = ContextCompat.getColor(activity, R.color.accent)
        assertEquals(accent, activity.findViewById<TextView>(R.id.tvNavLibrary).currentTextColor)
        assertTrue(activity.findViewById<TextView>(R.id.tvNavFeed).currentTextColor != accent)
        controller.pause().stop().destroy()
    }

    @Test
    fun themeButtonFlipsSavedNightModeAndIcon() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun icon() = shadowOf(controller.get().findViewById<ImageView>(R.id.btnTheme).drawable).createdFromResId
        assertEquals(R.drawable.ic_sun, icon())

        controller.get().findViewById<View>(R.id.btnTheme).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs().getBoolean(App.KEY_NIGHT, true))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(R.drawable.ic_moon, icon())

        controller.get().findViewById<View>(R.id.btnTheme).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs().getBoolean(App.KEY_NIGHT, false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(R.drawable.ic_sun, icon())
        controller.pause().stop().destroy()
    }
}
