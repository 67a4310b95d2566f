/*
 * Turns a shared video link into a playable stream by expanding it, pulling out a BV or av id,
 * fetching metadata, then requesting play URLs with the resolved bvid and cid. An audio-only dash
 * track is preferred, with the first durl entry as fallback, and every failure is thrown as
 * IOException.
 */
package com.peltatra.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 长视频解析器：从链接里取BV/av号，调接口取元数据，再取播放直链（优先dash音频轨，否则用durl）。
class PrimaryResolver : Resolver {
    private companion object {
        const val API_META = "https://api.bilibili.com/x/web-interface/view"
        const val API_PLAY = "https://api.bilibili.com/x/player/playurl"
        const val REFERER = "https://www.bilibili.com/"
        const val SOURCE_ID = "primary"
    }
    /**
     * Matches "BV" plus exactly ten alphanumerics anywhere in the expanded link, so surrounding
     * path or query text is ignored.
     */
    private val bvIdRegex = Regex("(BV[0-9A-Za-z]{10})")
    private val avIdRegex = Regex("av(\\d+)", RegexOption.IGNORE_CASE)

    override fun canHandle(url: String): Boolean {
        return url.contains("b23.tv") || url.contains("bilibili.com")
    }

    /**
     * All network work runs on the IO dispatcher.
     */
    override suspend fun resolve(url: String): ResolveResult = withContext(Dispatchers.IO) {
        val final = Net.expand(url)
        val bvid = bvIdRegex.find(final)?.value
        // The av id is only tried when no BV id was found, so a link carrying both resolves by BV.
        val aid = if (bvid == null) avIdRegex.find(final)?.groupValues?.get(1) else null
        val query = when {
            bvid != null -> "bvid=$bvid"
            aid != null -> "aid=$aid"
            else -> throw IOException("链接里没找到视频编号")
        }
        val meta = Net.getJson("$API_META?$query", REFERER).optJSONObject("data")
            ?: throw IOException("视频信息获取失败（可能已删除或受限）")
        val title = meta.optString("title", "Untitled")
        // The metadata gives whole seconds, so 125 becomes 125000 ms; a missing value yields 0.
        val duration = meta.optLong("duration", 0L) * 1000
        val cover = meta.optString("pic", "")
        // The play request below always queries by bvid, so an av-only link depends on the
        // metadata returning its bvid.
        val realBvid = meta.optString("bvid", bvid ?: "")
        var cid = meta.optLong("cid", 0L)
        val pages = meta.optJSONArray("pages")
        // A missing or non-positive top-level cid falls back to the first page's cid.
        if (cid <= 0L && pages != null && pages.length() > 0) cid = pages.getJSONObject(0).optLong("cid", 0L)
        if (cid <= 0L) throw IOException("没有取到内容编号")
        val play = Net.getJson("$API_PLAY?bvid=$realBvid&cid=$cid&fnval=16&fnver=0&fourk=0", REFERER)
            .optJSONObject("data") ?: throw IOException("播放地址获取失败")
        play.optJSONObject("dash")?.optJSONArray("audio")?.let { audios ->
            if (audios.length() > 0) {
                // 取id最大的音频轨
                var best: JSONObject? = null
                // Starting at -1 lets a track with id 0 still be picked; on equal ids the earlier
                // track stays, e.g. ids 30216 then 30280 choose 30280.
                var bid = -1
                for (i in 0 until audios.length()) {
                    val a = audios.getJSONObject(i)
                    val id = a.optInt("id", 0)
                    if (id > bid) { bid = id; best = a }
                }
                val audioUrl = best?.let { it.optString("baseUrl").ifBlank { it.optString("base_url") } }
                // If the chosen track has no URL, other tracks are not tried; control falls
                // through to durl.
                if (!audioUrl.isNullOrBlank()) {
                    return@withContext ResolveResult(title, duration, cover, SOURCE_ID, url, audioUrl, true, REFERER)
                }
            }
        }
        val durl = play.optJSONArray("durl")
        if (durl != null && durl.length() > 0) {
            // Only the first durl segment is used, and the result is marked not audio-only.
            val audioUrl = durl.getJSONObject(0).optString("url")
            if (!audioUrl.isNullOrBlank()) {
                return@withContext ResolveResult(title, duration, cover, SOURCE_ID, url, audioUrl, false, REFERER)
            }
        }
        throw IOException("没有可用的播放地址（可能是付费或受限内容）")
    }
}
