/*
 * Robolectric tests that drive the download flow end to end through MainActivity, and call
 * HlsDownloader and Net.download directly. Responses are registered on the FakeNet rule by host
 * and path, and the assertions show an unregistered path answering HTTP 404. The activity tests
 * parse a link, wait for the buttons to re-enable, and then check status text, toasts, history,
 * the library list and the saved bytes. A separate test covers library row taps, service and
 * activity starts, and deletion through the confirm dialog.
 */
package com.peltatra

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.peltatra.data.HistoryItem
import com.peltatra.data.HistoryStore
import com.peltatra.data.Library
import com.peltatra.media.PlayerService
import com.peltatra.net.HlsDownloader
import com.peltatra.net.Net
import java.io.File
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * The tests register canned answers here through on, html and bytes, and read the recorded
     * requests from server.
     */
    @get:Rule val net = FakeNet()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The bytes cycle through 0 to 250, so a reordered or truncated copy fails assertArrayEquals.
     * At 300000 bytes the file is larger than one 64 KiB buffer in Net.download.
     */
    private val audio = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * The three segments have sizes 1000, 1001 and 1002 and are filled with 0, 1 and 2. Their
     * concatenation therefore shows both order and completeness.
     */
    private val segments = List(3) { i -> ByteArray(1000 + i) { i.toByte() } }

    private fun serveHls(base: String) {
        // The highest BANDWIDTH (256000) is listed second, not last or first, so the choice must
        // go by value, not by position.
        net.on("$base/master.m3u8", MockResponse().setBody(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\nlow/index.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=256000\nhigh/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=128000\nmid/index.m3u8\n"))
        // The three segment URIs are relative, root-relative and absolute. All three must resolve
        // to the seg0, seg1 and seg2 registered below.
        net.on("$base/high/index.m3u8", MockResponse().setBody(
            "#EXTM3U\n#EXTINF:1.0,\nseg0.mp3\n#EXTINF:1.0,\n/hls/high/seg1.mp3\n#EXTINF:1.0,\nhttps://radio.example.com/hls/high/seg2.mp3\n#EXT-X-ENDLIST\n"))
        segments.forEachIndexed { i, bytes -> net.bytes("radio.example.com/hls/high/seg$i.mp3", bytes) }
    }

    @Test
    fun downloadSavesParsedAudioIntoTheLibrary() {
        net.html("radio.example.com/episode/7", """<title>夜间电台</title><audio src="/media/ep7.mp3"></audio>""")
        net.bytes("radio.example.com/media/ep7.mp3", audio)
        net.html("radio.example.com/live", """<title>直播回放</title><audio src="/hls/master.m3u8"></audio>""")
        serveHls("radio.example.com/hls")
        net.html("radio.example.com/gone", """<title>失效</title><audio src="/media/gone.mp3"></audio>""")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        fun status() = activity.findViewById<TextView>(R.id.tvStatus).text.toString()
        fun parseAndDownload(url: String) {
            activity.findViewById<EditText>(R.id.etLink).setText(url)
            activity.findViewById<View>(R.id.btnParse).performClick()
            waitUntil { activity.findViewById<View>(R.id.btnParse).isEnabled }
            activity.findViewById<View>(R.id.btnDownload).performClick()
            waitUntil { activity.findViewById<View>(R.id.btnDownload).isEnabled }
        }
        // Download before any parse must only show the prompt.
        activity.findViewById<View>(R.id.btnDownload).performClick()
        assertEquals("请先解析链接", status())

        parseAndDownload("https://radio.example.com/episode/7")
        assertEquals("已保存：夜间电台", status())
        // 300000 / 1024 / 1024 is about 0.286, which prints as "0.3 MB".
        assertEquals("已保存 0.3 MB", ShadowToast.getTextOfLatestToast())
        assertEquals(HistoryItem.STATUS_DOWNLOADED, HistoryStore.list(activity)[0].status)
        activity.findViewById<View>(R.id.navLibrary).performClick()
        assertEquals("共 1 首", activity.findViewById<TextView>(R.id.tvLibraryCount).text.toString())
        // With a single item saved, list index 0 is that item.
        assertArrayEquals(audio, Library.fileOf(activity, Library.list(activity)[0]).readBytes())

        parseAndDownload("https://radio.example.com/live")
        assertEquals("已保存：直播回放", status())
        // The live page's <audio> points at an m3u8. The saved file must equal the three segments
        // joined, which means the HLS path was taken. Index 0 holding this newer item relies on
        // Library.list putting the latest first.
        assertArrayEquals(segments.reduce { a, b -> a + b }, Library.fileOf(activity, Library.list(activity)[0]).readBytes())

        parseAndDownload("https://radio.example.com/gone")
        // The page parses, but its mp3 is not registered. The 404 message from Net.get is shown
        // after the download prefix.
        assertEquals("下载失败：请求失败（HTTP 404）", status())
        activity.findViewById<View>(R.id.navLibrary).performClick()
        // The failed download adds nothing, so the count stays at 2.
        assertEquals("共 2 首", activity.findViewById<TextView>(R.id.tvLibraryCount).text.toString())
        // The activity is torn down so the next test starts fresh.
        controller.pause().stop().destroy()
    }

    @Test
    fun libraryRowPlaysOnTapAndDeletesAfterAsking() {
        net.html("radio.example.com/episode/7", """<title>夜间电台</title><audio src="/media/ep7.mp3"></audio>""")
        net.bytes("radio.example.com/media/ep7.mp3", audio)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.etLink).setText("https://radio.example.com/episode/7")
        activity.findViewById<View>(R.id.btnParse).performClick()
        // Here the parse is awaited through the status text instead of the button state.
        waitUntil { activity.findViewById<TextView>(R.id.tvStatus).text.startsWith("解析成功") }
        activity.findViewById<View>(R.id.btnDownload).performClick()
        waitUntil { Library.list(activity).isNotEmpty() }
        val item = Library.list(activity)[0]
        activity.findViewById<View>(R.id.navLibrary).performClick()

        val rv = activity.findViewById<RecyclerView>(R.id.rvLibrary)
        val row = rv.row(0)
        assertEquals("夜间电台", row.findViewById<TextView>(R.id.tvTitle).text.toString())
        // "网页音频" is the label shown for the web source. The duration is 0:00 because
        // WebPageResolver returns 0 ms, and the size rounds to 0.3 MB.
        assertEquals("网页音频 · 0:00 · 0.3 MB", row.findViewById<TextView>(R.id.tvMeta).text.toString())
        assertEquals("夜", row.findViewById<TextView>(R.id.tvCover).text.toString())

        row.performClick()
        // A tap must start PlayerService with the PLAY action and the item's id, then open
        // PlayerActivity.
        val play = shadowOf(activity).nextStartedService
        assertEquals(PlayerService::class.java.name, play.component!!.className)
        assertEquals("com.peltatra.action.PLAY", play.action)
        assertEquals(item.id, play.getStringExtra("id"))
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        row.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Library.fileOf(activity, item).exists())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The main looper is idled so that work posted after the positive button runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Library.fileOf(activity, item).exists())
        assertTrue(Library.list(activity).isEmpty())
        assertEquals(0, rv.adapter!!.itemCount)
        // When the library is empty, the count label is blank rather than showing zero.
        assertEquals("", activity.findViewById<TextView>(R.id.tvLibraryCount).text.toString())
        controller.pause().stop().destroy()
    }

    @Test
    fun hlsTakesTheHighestVariantAndWritesSegmentsInOrder() {
        serveHls("radio.example.com/hls")
        val dst = tmp.newFile()
        val progress = mutableListOf<Int>()
        // The Referer is passed explicitly, so the test can check that it reaches the first
        // request.
        HlsDownloader.download("https://radio.example.com/hls/master.m3u8", "https://radio.example.com/", dst) { progress += it }
        assertArrayEquals(segments.reduce { a, b -> a + b }, dst.readBytes())
        // Progress is reported per segment with integer division: 100/3 = 33, 200/3 = 66, 300/3 =
        // 100.
        assertEquals(listOf(33, 66, 100), progress)
        // The first recorded request is the master playlist.
        assertEquals("https://radio.example.com/", net.server.takeRequest().getHeader("Referer"))
    }

    @Test
    fun hlsAndDownloadFailOnEmptyPlaylistsAndHttpErrors() {
        // This playlist has tags only, so uris finds nothing and the empty-playlist message is
        // expected.
        net.on("cdn.example.com/empty.m3u8", MockResponse().setBody("#EXTM3U\n#EXT-X-ENDLIST\n"))
        // The segment here is not registered. The only requirement is that the failure surfaces as
        // an IOException.
        net.on("cdn.example.com/broken.m3u8", MockResponse().setBody("#EXTM3U\n#EXTINF:1,\nmissing.ts\n"))
        fun hls(url: String) = runCatching { HlsDownloader.download(url, null, tmp.newFile()) {} }.exceptionOrNull()
        assertEquals("播放列表里没有分段", hls("https://cdn.example.com/empty.m3u8")!!.message)
        assertTrue(hls("https://cdn.example.com/broken.m3u8") is IOException)

        net.bytes("cdn.example.com/a.mp3", audio)
        val progress = mutableListOf<Int>()
        val dst = File(tmp.root, "a.mp3")
        Net.download("https://cdn.example.com/a.mp3", dst, null) { progress += it }
        assertArrayEquals(audio, dst.readBytes())
        // Net.download reports only when the percentage changes, so the sequence must already be
        // sorted. It must also end at 100.
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
        // A missing file fails inside Net.get, before any bytes are written.
        val missing = runCatching { Net.download("https://cdn.example.com/b.mp3", File(tmp.root, "b"), null) {} }
        assertEquals("请求失败（HTTP 404）", missing.exceptionOrNull()!!.message)
    }
}
