/*
 * Tests each Resolver against canned pages and APIs. Resolvers.pick maps a URL to PrimaryResolver,
 * SecondaryResolver, AudioBookResolver or WebPageResolver, and resolve turns a link into a
 * ResolveResult with a title, a duration in milliseconds, a media URL and flags. Failures come out
 * as IOException messages, which the failure helper collects for comparison. The last test checks
 * Net directly: HTTP and JSON errors become messages, and expand follows relative and absolute
 * redirects in order.
 */
package com.peltatra

import com.peltatra.net.AudioBookResolver
import com.peltatra.net.Net
import com.peltatra.net.PrimaryResolver
import com.peltatra.net.ResolveResult
import com.peltatra.net.Resolver
import com.peltatra.net.Resolvers
import com.peltatra.net.SecondaryResolver
import com.peltatra.net.WebPageResolver
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResolverTest {
    @get:Rule val net = FakeNet()

    /**
     * resolve is a suspend function, and runBlocking runs it on the test thread.
     */
    private fun resolve(r: Resolver, url: String): ResolveResult = runBlocking { r.resolve(url) }
    private fun failure(r: Resolver, url: String): String {
        // Returns the IOException message; any other exception propagates.
        try { resolve(r, url) } catch (e: IOException) { return e.message!! }
        // fail throws, but the compiler sees it as returning, so error("") gives the function an
        // end that satisfies the String return type.
        fail("no IOException"); error("")
    }

    @Test
    fun resolversArePickedInOrderWithTheWebPageLast() {
        assertTrue(Resolvers.pick("https://b23.tv/x") is PrimaryResolver)
        assertTrue(Resolvers.pick("https://v.douyin.com/abc/") is SecondaryResolver)
        assertTrue(Resolvers.pick("https://www.ximalaya.com/sound/1234567") is AudioBookResolver)
        // Any other http URL falls through to the web page resolver, and a non-http scheme gets no
        // resolver.
        assertTrue(Resolvers.pick("http://radio.example.com/live") is WebPageResolver)
        assertEquals(null, Resolvers.pick("ftp://example.com/a.mp3"))
    }

    @Test
    fun primaryResolvesByAidAndFallsBackToTheVideoStream() {
        // cid is 0 here, so the playurl request must use the cid of the first pages entry, 270004.
        net.json("api.bilibili.com/x/web-interface/view?aid=170004",
            """{"data":{"bvid":"BV1Ux4y1m7Qa","title":"民谣","duration":1500,"cid":0,"pages":[{"cid":270004}]}}""")
        // The dash audio entry has an empty baseUrl, so the durl video URL is taken and audioOnly
        // is false.
        net.json("api.bilibili.com/x/player/playurl?bvid=BV1Ux4y1m7Qa&cid=270004&fnval=16&fnver=0&fourk=0",
            """{"data":{"dash":{"audio":[{"id":30216,"baseUrl":""}]},"durl":[{"url":"https://cdn.example.com/v.mp4"}]}}""")
        val r = resolve(PrimaryResolver(), "https://www.bilibili.com/video/av170004")
        assertEquals("民谣", r.title)
        // The API gives seconds: 1500 s becomes 1_500_000 ms.
        assertEquals(1_500_000L, r.durationMs)
        assertEquals("https://cdn.example.com/v.mp4", r.mediaUrl)
        assertFalse(r.audioOnly)
        assertEquals("https://www.bilibili.com/", r.referer)
        // A column link carries no av or BV id.
        assertEquals("链接里没找到视频编号", failure(PrimaryResolver(), "https://www.bilibili.com/read/cv1"))
    }

    @Test
    fun audiobookFollowsShortLinksAndRefusesPaidTracks() {
        net.redirect("xima.tv/aB3dE9", "https://m.ximalaya.com/sound/55012345")
        net.json("m.ximalaya.com/tracks/55012345.json",
            """{"title":"三体","duration":125,"cover_url_142":"//img.example.com/c.png","play_path_64":null,"play_path_32":"https://aod.example.com/a.m4a"}""")
        net.json("m.ximalaya.com/tracks/55012399.json", """{"title":"会员","play_path_64":""}""")
        val r = resolve(AudioBookResolver(), "https://xima.tv/aB3dE9")
        assertEquals("三体", r.title)
        // 125 s becomes 125_000 ms.
        assertEquals(125_000L, r.durationMs)
        assertEquals("https://img.example.com/c.png", r.coverUrl)
        assertEquals("https://aod.example.com/a.m4a", r.mediaUrl)
        assertEquals("audiobook", r.source)
        // sourceUrl keeps the short link that was passed in, not the redirect target.
        assertEquals("https://xima.tv/aB3dE9", r.sourceUrl)
        assertTrue(r.audioOnly)
        // An empty play_path_64 with no other path is reported as paid content.
        assertEquals("这条是付费/会员内容，拿不到播放地址", failure(AudioBookResolver(), "https://www.ximalaya.com/sound/55012399"))
        // A three-digit id is not accepted as a track id.
        assertEquals("链接里没找到音频编号", failure(AudioBookResolver(), "https://www.ximalaya.com/sound/123"))
        // No response is registered for 55000000, and the 404 status appears in the message.
        assertEquals("请求失败（HTTP 404）", failure(AudioBookResolver(), "https://www.ximalaya.com/sound/55000000"))
    }

    @Test
    fun shortVideoReadsTheSharePage() {
        val id = "7301234567890123456"
        // The short link redirects to the share page, which carries the numeric id.
        net.redirect("v.douyin.com/iRNBho6u/", "https://www.iesdouyin.com/share/video/$id/?region=CN")
        // The video data sits as JSON in a script that assigns window._ROUTER_DATA.
        net.html("www.iesdouyin.com/share/video/$id/", """<html><script>window._ROUTER_DATA = {"loaderData":{"page":
            {"item_list":[{"desc":"家常菜","video":{"play_addr":{"url_list":["https://aweme.example.com/aweme/v1/playwm/?video_id=v1"]},
            "cover":{"url_list":["https://p3.example.com/c.jpg"]},"duration":185000}}]}}}</script></html>""")
        net.html("www.iesdouyin.com/share/video/7300000000000000000/", "<html>removed</html>")
        val r = resolve(SecondaryResolver(), "https://v.douyin.com/iRNBho6u/")
        assertEquals("家常菜", r.title)
        // This duration is already in milliseconds and is used unchanged.
        assertEquals(185_000L, r.durationMs)
        // The watermarked playwm path is rewritten to play.
        assertEquals("https://aweme.example.com/aweme/v1/play/?video_id=v1", r.mediaUrl)
        assertEquals("https://p3.example.com/c.jpg", r.coverUrl)
        assertEquals("secondary", r.source)
        assertFalse(r.audioOnly)
        // A desktop video URL is mapped to the same share page, which here holds no data.
        assertEquals("分享页里没找到视频数据", failure(SecondaryResolver(), "https://www.douyin.com/video/7300000000000000000"))
        assertEquals("链接里没找到视频编号", failure(SecondaryResolver(), "https://www.douyin.com/user/abc"))
    }

    @Test
    fun webPageFindsMediaInTagsMetaOrLinks() {
        // og:title takes priority over <title>, and &amp; is decoded.
        net.html("radio.example.com/episode/7", """<html><head><meta property="og:title" content="夜间电台 &amp; 雨">
            <title>ignored</title></head><body><audio controls src="../media/ep7.mp3"></audio></body></html>""")
        // Attributes in reverse order still match; an og:video .m3u8 is flagged hls and not audio
        // only.
        net.html("radio.example.com/live", """<html><head><meta content="/hls/master.m3u8" property="og:video">
            <title> 直播回放 </title></head></html>""")
        net.html("radio.example.com/links", """<p>下载：https://cdn.example.com/show.m4a?x=1 或网页</p>""")
        net.html("radio.example.com/text", "<html><title>只有文字</title></html>")
        val web = WebPageResolver()

        val episode = resolve(web, "https://radio.example.com/episode/7")
        assertEquals("夜间电台 & 雨", episode.title)
        // The relative ../media/ep7.mp3 resolves against /episode/7 to /media/ep7.mp3.
        assertEquals("https://radio.example.com/media/ep7.mp3", episode.mediaUrl)
        assertTrue(episode.audioOnly)
        assertFalse(episode.hls)
        // The page itself is sent as the referer.
        assertEquals("https://radio.example.com/episode/7", episode.referer)

        val live = resolve(web, "https://radio.example.com/live")
        // Without og:title the <title> is used, trimmed.
        assertEquals("直播回放", live.title)
        assertEquals("https://radio.example.com/hls/master.m3u8", live.mediaUrl)
        assertTrue(live.hls)
        assertFalse(live.audioOnly)

        val links = resolve(web, "https://radio.example.com/links")
        // A bare URL in the text is found, query included.
        assertEquals("https://cdn.example.com/show.m4a?x=1", links.mediaUrl)
        assertTrue(links.audioOnly)

        // A URL ending in a media extension is returned as it is, with no request, titled by its
        // file name.
        val hitsBefore = net.hits.size
        val direct = resolve(web, "https://cdn.example.com/audio/track.mp3")
        assertEquals("track.mp3", direct.title)
        assertEquals("https://cdn.example.com/audio/track.mp3", direct.mediaUrl)
        assertEquals(hitsBefore, net.hits.size)

        // A page without media anywhere gives this error.
        assertEquals("页面里没找到音频", failure(web, "https://radio.example.com/text"))
    }

    @Test
    fun netReportsHttpAndJsonErrorsAndFollowsRelativeRedirects() {
        net.on("api.example.com/500", MockResponse().setResponseCode(500))
        net.json("api.example.com/bad", "<html>")
        // The Location is relative and has to be resolved against s.example.com.
        net.redirect("s.example.com/a", "/b")
        net.redirect("s.example.com/b", "https://t.example.com/final?x=1")
        net.html("t.example.com/final", "ok")
        assertEquals("请求失败（HTTP 500）", runCatching { Net.getJson("https://api.example.com/500", null) }.exceptionOrNull()!!.message)
        assertEquals("返回的数据格式不对", runCatching { Net.getJson("https://api.example.com/bad", null) }.exceptionOrNull()!!.message)
        assertEquals("https://t.example.com/final?x=1", Net.expand("https://s.example.com/a"))
        // MockWebServer records every request in order, and the Host headers show the relative
        // redirect stayed on s.example.com before moving to t.example.com.
        val hosts = net.server.let { s -> (1..s.requestCount).map { s.takeRequest().getHeader("Host") } }
        assertEquals(listOf("api.example.com", "api.example.com", "s.example.com", "s.example.com", "t.example.com"), hosts)
    }
}
