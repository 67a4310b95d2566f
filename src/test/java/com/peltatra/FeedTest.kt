/*
 * Exercises the feed end to end under Robolectric. Ranking and playlist responses registered on
 * the FakeNet rule feed FeedService, whose merged list MainActivity binds into rvFeed, and a
 * tapped row passes the item as JSON in the "feed_item" extra to FeedDetailActivity. The detail
 * test goes the other way: its cache button must start MainActivity with the item's externalUrl in
 * the link box. The remaining tests pin FeedService's 30-minute window, kept in the
 * "cache_at_<category>" preference, its fixed fallback list when no response is registered, and
 * how ImageLoader treats a reused ImageView.
 */
package com.peltatra

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.peltatra.data.FeedItem
import com.peltatra.net.FeedService
import com.peltatra.util.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val net = FakeNet()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds one ranking entry with the duration in seconds, so 125 is shown as 2:05 in the row
     * meta and on the detail screen.
     */
    private fun video(bvid: String, title: String, seconds: Int) =
        """{"bvid":"$bvid","title":"$title","pic":"http://i0.hdslb.com/$bvid.png","duration":$seconds,
           "owner":{"name":"UP主"},"stat":{"view":123456,"like":10},"desc":"简介$bvid"}"""
    private fun ranking(vararg v: String) = """{"code":0,"data":{"list":[${v.joinToString(",")}]}}"""
    /**
     * Requests for rid 0 are counted below to tell cache hits apart from real fetches.
     */
    private fun rank(rid: Int) = "api.bilibili.com/x/web-interface/ranking/v2?rid=$rid&type=all"
    private val playlistKey = "music.163.com/api/playlist/detail?id=3778678"

    private fun serveAll() {
        // rid 0 and rid 36 both list BV1aaaaaaaaa, so the merged "all" feed must show that video
        // only once.
        net.json(rank(0), ranking(video("BV1aaaaaaaaa", "总榜一", 125), video("BV1bbbbbbbbb", "总榜二", 3000)))
        net.json(rank(36), ranking(video("BV1aaaaaaaaa", "总榜一", 125), video("BV1ccccccccc", "知识一", 1500)))
        net.json(rank(3), ranking(video("BV1ddddddddd", "音乐区一", 1300)))
        // The second track has no artists and no cover, yet it must still appear as a row.
        net.json(playlistKey, """{"result":{"name":"热歌榜","tracks":[
            {"id":11,"name":"歌一","duration":200000,"artists":[{"name":"甲"},{"name":"乙"}],"album":{"name":"专辑","picUrl":"http://p1.music.126.net/1.jpg"}},
            {"id":12,"name":"歌二","duration":180000,"artists":[],"album":{"name":"专辑"}}]}}""")
    }

    private fun titles(items: List<FeedItem>) = items.map { it.title }

    /**
     * Titles are read from the bound row views, so the check follows what the adapter shows rather
     * than the raw list.
     */
    private fun rowTitles(rv: RecyclerView) =
        (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.tvTitle).text.toString() }

    @Test
    fun feedPageListsCategoriesRefreshesAndOpensDetail() {
        serveAll()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvFeed)
        // Loading is asynchronous, so the test waits until the first fetch has filled the adapter.
        waitUntil { rv.adapter!!.itemCount > 0 }
        // The expected order alternates sources: rid 0's two videos interleave with the playlist's
        // two songs, then rid 36 adds only 知识一, because its BV1aaaaaaaaa is already present.
        assertEquals(listOf("总榜一", "歌一", "总榜二", "歌二", "知识一"), rowTitles(rv))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.feedState).visibility)
        val first = rv.row(0)
        // 125 seconds is formatted as minutes and zero-padded seconds, 2:05, after the owner name.
        assertEquals("UP主 · 2:05", first.findViewById<TextView>(R.id.tvMeta).text.toString())
        assertEquals("B站", first.findViewById<TextView>(R.id.tvPlatform).text.toString())

        val chips = activity.findViewById<LinearLayout>(R.id.chipRow)
        chips.getChildAt(2).performClick() // 音乐
        waitUntil { rowTitles(rv).firstOrNull() == "歌一" }
        // The music chip mixes the playlist with rid 3's list, again alternating between the two.
        assertEquals(listOf("歌一", "音乐区一", "歌二"), rowTitles(rv))
        chips.getChildAt(3).performClick() // 听书
        waitUntil { rowTitles(rv).firstOrNull() == "音乐区一" }
        assertEquals(listOf("音乐区一", "知识一"), rowTitles(rv))

        // A second visit within 30 minutes is served from the cache; refresh and pull fetch again.
        val before = net.hits.count { it == rank(0) }
        // Going back to the first chip inside the cache window must not request rid 0 again.
        chips.getChildAt(0).performClick()
        waitUntil { rowTitles(rv).firstOrNull() == "总榜一" }
        assertEquals(before, net.hits.count { it == rank(0) })
        activity.findViewById<View>(R.id.btnRefreshFeed).performClick()
        // The refresh button skips the cache, so exactly one more rid 0 request is expected.
        waitUntil { net.hits.count { it == rank(0) } == before + 1 }
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeFeed)
        // SwipeRefreshLayout keeps its listener in the private mListener field, and calling
        // onRefresh on it directly triggers the same reload a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { net.hits.count { it == rank(0) } == before + 2 }

        // A row opens the detail screen with the item.
        waitUntil { rv.adapter!!.itemCount == 5 }
        rv.row(1).performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(FeedDetailActivity::class.java.name, detail.component!!.className)
        // The extra is the item's JSON string, and it is read back through FeedItem.fromJson.
        assertEquals("歌一", FeedItem.fromJson(org.json.JSONObject(detail.getStringExtra("feed_item")!!)).title)
        controller.pause().stop().destroy()
    }

    @Test
    fun detailShowsItemOpensLinkAndHandsCacheUrlToMainActivity() {
        val item = FeedItem("BV1aaaaaaaaa", "总榜一", "all", "B站", "https://www.bilibili.com/video/BV1aaaaaaaaa",
            "", "UP主", 123456, 10, 125, "https://www.bilibili.com/", "一段简介")
        val intent = Intent(ctx, FeedDetailActivity::class.java).putExtra("feed_item", item.toJson().toString())
        val detail = Robolectric.buildActivity(FeedDetailActivity::class.java, intent).setup().get()
        assertEquals("总榜一", detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("B站", detail.findViewById<TextView>(R.id.tvPlatform).text.toString())
        // 123456 views is shown as 12.3万 (123456 / 10000 to one decimal), and 125 seconds as 2:05.
        assertEquals("UP主 · 12.3万 播放 · 时长 2:05", detail.findViewById<TextView>(R.id.tvMeta).text.toString())
        assertEquals("一段简介", detail.findViewById<TextView>(R.id.tvDesc).text.toString())

        detail.findViewById<View>(R.id.btnOpen).performClick()
        val view = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(item.externalUrl, view.dataString)

        // The cache button hands the link to MainActivity and finishes the detail screen.
        detail.findViewById<View>(R.id.btnCache).performClick()
        val back = shadowOf(detail).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(detail.isFinishing)

        // Replays the intent the detail screen sent, as the system would deliver it.
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup()
        assertEquals(item.externalUrl, main.get().findViewById<EditText>(R.id.etLink).text.toString())
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.pageHome).visibility)
        // No response is registered for this video, so the parse that starts on its own must end
        // with a failure status.
        waitUntil { main.get().findViewById<TextView>(R.id.tvStatus).text.startsWith("解析失败") }
        main.pause().stop().destroy()
    }

    @Test
    fun cacheLastsThirtyMinutesUnlessForced() {
        serveAll()
        // The first load fetches every source, so rid 0 is hit once.
        assertEquals(5, FeedService.load(ctx, "all").size)
        val sp = ctx.getSharedPreferences("feed", Context.MODE_PRIVATE)
        fun hits() = net.hits.count { it == rank(0) }
        // Backdating the timestamp to 29 minutes keeps it inside the 30-minute window, so no new
        // rid 0 request is made.
        sp.edit().putLong("cache_at_all", System.currentTimeMillis() - 29 * 60_000L).commit()
        FeedService.load(ctx, "all")
        assertEquals(1, hits())
        // force = true ignores the timestamp and fetches again.
        FeedService.load(ctx, "all", force = true)
        assertEquals(2, hits())
        // At 31 minutes the window has passed, and the hit count shows that loading even an
        // unknown category requests rid 0 again.
        sp.edit().putLong("cache_at_all", System.currentTimeMillis() - 31 * 60_000L).commit()
        FeedService.load(ctx, "unknown-category")
        assertEquals(3, hits())
    }

    @Test
    fun nothingFetchedFallsBackToEditorPicksFilteredForAudiobooks() {
        // With nothing registered every fetch fails, and load returns a fixed fallback list
        // instead of an empty one.
        assertEquals(listOf("雨夜钢琴 · 一小时助眠", "十分钟讲清楚声音的原理", "晨光序曲"), titles(FeedService.load(ctx, "all")))
        // The audiobook category filters that same list down to a single entry.
        assertEquals(listOf("雨夜钢琴 · 一小时助眠"), titles(FeedService.load(ctx, "audiobook")))
    }

    @Test
    fun reusedRowKeepsItsCachedCoverWhenAnEarlierDownloadEnds() {
        fun png(size: Int) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // slow.png is 1 px wide and arrives after 300 ms, while cached.png is 2 px wide, so the
        // bitmap width shows which download ended up in a view.
        net.on("i0.hdslb.com/slow.png", okhttp3.mockwebserver.MockResponse()
            .setBody(okio.Buffer().write(png(1))).setBodyDelay(300, TimeUnit.MILLISECONDS))
        net.bytes("i0.hdslb.com/cached.png", png(2))
        fun width(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap?.width
        val other = ImageView(ctx)
        // Loading into a separate view first puts cached.png in ImageLoader's cache before the row
        // asks for it.
        ImageLoader.load(other, "https://i0.hdslb.com/cached.png")
        waitUntil { width(other) == 2 }

        val row = ImageView(ctx)
        ImageLoader.load(row, "https://i0.hdslb.com/slow.png")
        // The row is rebound to the cached cover while the slow download is still running, as
        // happens when a recycled row shows a new item.
        ImageLoader.load(row, "https://i0.hdslb.com/cached.png")
        val end = System.currentTimeMillis() + 1500
        // Waits 1.5 s, well past the 300 ms delay, so the outdated slow.png download has finished.
        waitUntil { System.currentTimeMillis() > end }
        // The late 1 px bitmap must not replace the row's current 2 px cover.
        assertEquals(2, width(row))
    }
}
