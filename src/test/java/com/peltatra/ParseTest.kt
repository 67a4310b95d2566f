/*
 * Drives MainActivity's parse page against canned bilibili responses. A link typed or shared into
 * etLink is resolved when btnParse is clicked, the result card and tvStatus show the outcome, and
 * every attempt with text is stored in HistoryStore. The @Before hook registers a short-link
 * redirect, one video that resolves, one that answers code -404, and an audio stream, so each test
 * can reach both success and failure. The history test then reads those records back on the
 * history page, reparses one by tapping it, and clears them only after the dialog is confirmed.
 */
package com.peltatra

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.peltatra.data.HistoryItem
import com.peltatra.data.HistoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ParseTest {
    @get:Rule val net = FakeNet()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private fun status() = activity.findViewById<TextView>(R.id.tvStatus).text.toString()
    /**
     * Reads the stored history directly, regardless of what the page shows.
     */
    private fun history() = HistoryStore.list(activity)

    @Before
    fun serveVideo() {
        // The short link redirects to the full video URL with a query, from which the BV id is
        // taken.
        net.redirect("b23.tv/xK9pQ2", "https://www.bilibili.com/video/BV1pt4y1a7Qx?share_source=copy")
        net.json("api.bilibili.com/x/web-interface/view?bvid=BV1pt4y1a7Qx",
            """{"code":0,"data":{"bvid":"BV1pt4y1a7Qx","title":"雨夜钢琴","duration":65,"pic":"","cid":270001}}""")
        net.json("api.bilibili.com/x/web-interface/view?bvid=BV1zzzzzzzzz", """{"code":-404,"data":null}""")
        net.json("api.bilibili.com/x/player/playurl",
            """{"code":0,"data":{"dash":{"audio":[{"id":30280,"baseUrl":"https://cdn.example.com/a.m4s"}]}}}""")
    }

    private fun start(intent: Intent? = null) {
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    }

    /**
     * Fills the box, clicks parse, and waits until the button is enabled again, which the tests
     * treat as the end of the attempt.
     */
    private fun parse(text: String) {
        activity.findViewById<EditText>(R.id.etLink).setText(text)
        activity.findViewById<View>(R.id.btnParse).performClick()
        waitUntil { activity.findViewById<View>(R.id.btnParse).isEnabled }
    }

    @Test
    fun parsePagePicksTheLinkOutOfTextAndShowsTheResult() {
        start()
        activity.findViewById<View>(R.id.navParse).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pageHome).visibility)

        // Empty input is rejected without any request and leaves no history record.
        parse("")
        assertEquals("请先粘贴分享链接", status())
        assertTrue(history().isEmpty())

        // The link is cut out of the surrounding words and the trailing punctuation.
        parse("看看这个 https://b23.tv/xK9pQ2 。")
        assertEquals("解析成功，点「下载音频」", status())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardResult).visibility)
        assertEquals("雨夜钢琴", activity.findViewById<TextView>(R.id.tvResTitle).text.toString())
        // 65 seconds is printed as 1:05, and the dash audio entry gives a pure audio stream.
        assertEquals("长视频 · 1:05 · 纯音频流", activity.findViewById<TextView>(R.id.tvResMeta).text.toString())

        parse("hello")
        assertEquals("暂时不支持这种链接格式", status())
        parse("https://www.bilibili.com/video/BV1zzzzzzzzz")
        assertEquals("解析失败：视频信息获取失败（可能已删除或受限）", status())

        // History lists the newest first: two failures, then the first successful parse.
        assertEquals(listOf(HistoryItem.STATUS_FAILED, HistoryItem.STATUS_FAILED, HistoryItem.STATUS_PARSED),
            history().map { it.status })
        // The record keeps the short link as entered, not the expanded URL.
        assertEquals("https://b23.tv/xK9pQ2", history()[2].url)
        controller.pause().stop().destroy()
    }

    @Test
    fun sharedTextFillsTheLinkBox() {
        // The shared text has spaces on both sides, and the box receives it trimmed.
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " 分享 https://b23.tv/xK9pQ2 "))
        assertEquals("分享 https://b23.tv/xK9pQ2", activity.findViewById<EditText>(R.id.etLink).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pageHome).visibility)
        assertEquals("已从分享内容中取到链接，点「解析」", status())
        controller.pause().stop().destroy()
    }

    @Test
    fun historyPageListsAttemptsReparsesOnTapAndClearsAfterAsking() {
        start()
        parse("https://b23.tv/xK9pQ2")
        parse("hello")
        activity.findViewById<View>(R.id.navHistory).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rvHistory)
        // Two attempts give two rows, with the newest, the unsupported "hello", on top.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyHistory).visibility)
        fun row(i: Int) = rv.row(i)
        assertEquals("失败", row(0).findViewById<TextView>(R.id.tvHStatus).text.toString())
        assertEquals("雨夜钢琴", row(1).findViewById<TextView>(R.id.tvHTitle).text.toString())
        assertEquals("已解析", row(1).findViewById<TextView>(R.id.tvHStatus).text.toString())
        assertTrue(row(1).findViewById<TextView>(R.id.tvHMeta).text.startsWith("长视频 · "))

        // Tapping a record reparses its link on the home page, which adds a third record.
        row(1).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pageHome).visibility)
        assertEquals("https://b23.tv/xK9pQ2", activity.findViewById<EditText>(R.id.etLink).text.toString())
        waitUntil { activity.findViewById<View>(R.id.btnParse).isEnabled }
        assertEquals(3, history().size)

        activity.findViewById<View>(R.id.navHistory).performClick()
        activity.findViewById<View>(R.id.btnClearHistory).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Opening the dialog by itself deletes nothing.
        assertEquals(3, history().size)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drains the main looper so the clear and the list refresh run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(history().isEmpty())
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyHistory).visibility)
        controller.pause().stop().destroy()
    }
}
