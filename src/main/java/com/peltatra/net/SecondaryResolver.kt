/*
 * Short-video share links: expands the share link, reads the video id from the final URL, loads
 * the video's share page and takes title, cover, duration and play address from the page's
 * embedded router data. Any step that finds nothing throws IOException.
 */
package com.peltatra.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// 短视频解析器：分享短链 → 视频编号 → 分享页里的内嵌数据 → 播放地址。
class SecondaryResolver : Resolver {
    private companion object {
        const val SOURCE_ID = "secondary"
        /**
         * The video id and a trailing slash are appended to this address to form the page URL.
         */
        const val SHARE_PAGE = "https://www.iesdouyin.com/share/video/"
        const val REFERER = "https://www.douyin.com/"
        /**
         * This mobile user agent is sent only with the share-page request. expand uses Net's
         * desktop agent.
         */
        const val MOBILE_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
    }

    /**
     * The patterns are tried in list order against the expanded URL, and the first match wins.
     * Each captures 8 to 25 digits; for example, ".../video/7301234567890123456?x=1" gives
     * "7301234567890123456".
     */
    private val idPatterns = listOf(
        Regex("/video/(\\d{8,25})"),
        Regex("/note/(\\d{8,25})"),
        Regex("modal_id=(\\d{8,25})"),
        Regex("item_ids=(\\d{8,25})"),
    )
    /**
     * With DOT_MATCHES_ALL, the lazy capture runs from the first brace to the first closing brace
     * that is followed by an optional semicolon and </script>. Braces nested inside the data do
     * not end it.
     */
    private val routerData = Regex("_ROUTER_DATA\\s*=\\s*(\\{.*?\\})\\s*;?\\s*</script>", RegexOption.DOT_MATCHES_ALL)

    /**
     * The check is a plain substring test, so it matches these host names anywhere in the URL,
     * query included.
     */
    override fun canHandle(url: String): Boolean =
        url.contains("douyin.com") || url.contains("iesdouyin.com")

    override suspend fun resolve(url: String): ResolveResult = withContext(Dispatchers.IO) {
        // Redirects are followed one hop at a time, up to Net's limit of ten. If the input is not
        // a URL, it is returned unchanged.
        val finalUrl = Net.expand(url)
        val id = idPatterns.firstNotNullOfOrNull { it.find(finalUrl)?.groupValues?.get(1) }
            ?: throw IOException("链接里没找到视频编号")
        // Net.get throws IOException on any non-2xx answer, so a missing page never reaches the
        // regex.
        val html = Net.get("$SHARE_PAGE$id/", REFERER, MOBILE_UA).use { it.body?.string().orEmpty() }
        val json = routerData.find(html)?.groupValues?.get(1) ?: throw IOException("分享页里没找到视频数据")
        val item = findItem(JSONObject(json)) ?: throw IOException("视频不存在或已删除")
        // getJSONObject cannot fail here, because findItem only returns objects whose "video" has
        // "play_addr".
        val video = item.getJSONObject("video")
        // This takes the first url_list entry, or "" when the entry is absent, and swaps the path
        // segment "/playwm/" for "/play/".
        val playUrl = video.optJSONObject("play_addr")?.optJSONArray("url_list")?.optString(0).orEmpty()
            .replace("/playwm/", "/play/")
        if (playUrl.isBlank()) throw IOException("没有可用的播放地址")
        val cover = video.optJSONObject("cover")?.optJSONArray("url_list")?.optString(0).orEmpty()
        // The title falls back to a label built from the id. The duration is taken as the page
        // stores it, and is 0 when absent. sourceUrl keeps the link exactly as given, not the
        // expanded one.
        ResolveResult(
            title = item.str("desc").ifBlank { "短视频 $id" },
            durationMs = video.optLong("duration", 0L),
            coverUrl = cover,
            source = SOURCE_ID,
            sourceUrl = url,
            mediaUrl = playUrl,
            audioOnly = false,
            referer = REFERER,
        )
    }

    /** Depth-first: the first object whose "video" holds a "play_addr". */
    private fun findItem(node: Any?): JSONObject? = when (node) {
        is JSONObject -> if (node.optJSONObject("video")?.has("play_addr") == true) node
            else node.keys().asSequence().firstNotNullOfOrNull { findItem(node.opt(it)) }
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { findItem(node.opt(it)) }
        else -> null
    }
}
