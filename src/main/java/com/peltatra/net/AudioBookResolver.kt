package com.peltatra.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 有声书（喜马拉雅 / xima.tv）→ 直接拿播放地址。
 */
class AudioBookResolver : Resolver {

    private companion object {
        const val SOURCE_ID = "audiobook"
        const val REFERER = "https://m.ximalaya.com/"
        const val API_TRACK = "https://m.ximalaya.com/tracks"
    }

    /**
     * Patterns are tried in list order and the first match wins; each needs a run of 6 to 20
     * digits, so "/sound/12345" with five digits matches none.
     */
    private val idPatterns = listOf(
        Regex("/sound/(\\d{6,20})"),
        Regex("/track/(\\d{6,20})"),
        Regex("soundId=(\\d{6,20})"),
        Regex("trackId=(\\d{6,20})"),
    )

    /**
     * A plain substring check, so a URL that has either host text anywhere, even in its query, is
     * accepted.
     */
    override fun canHandle(url: String): Boolean =
        url.contains("xima.tv") || url.contains("ximalaya.com")

    override suspend fun resolve(url: String): ResolveResult = withContext(Dispatchers.IO) {
        // Matching runs on the expanded URL, so a redirecting short link can still yield a track
        // id, while sourceUrl below keeps the caller's input.
        val finalUrl = Net.expand(url)
        var soundId: String? = null
        for (re in idPatterns) {
            soundId = re.find(finalUrl)?.groupValues?.get(1)
            if (soundId != null) break
        }
        val id = soundId ?: throw IOException("链接里没找到音频编号")

        val meta = Net.getJson(
            "$API_TRACK/$id.json",
            REFERER,
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 " +
                "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
        )
        val title = meta.str("title").ifBlank { "Untitled" }
        // Duration is read as seconds and scaled by 1000 below, so 125 becomes 125000 ms; a
        // missing field gives 0.
        val durationSec = meta.optLong("duration", 0L)

        // Prefer the small cover, fall back to the full one; protocol-relative URLs get https
        val coverRaw = meta.str("cover_url_142").ifBlank { meta.str("cover_url") }
        val cover = if (coverRaw.startsWith("//")) "https:$coverRaw" else coverRaw

        val audioUrl = meta.firstStr("play_path_64", "play_path_32", "play_path")
        // A blank result from these three keys is taken as paid or member content and throws
        // instead of returning an empty audio URL.
        if (audioUrl.isBlank()) throw IOException("这条是付费/会员内容，拿不到播放地址")

        // The same REFERER sent with the metadata request is returned alongside the audio URL.
        ResolveResult(
            title = title,
            durationMs = durationSec * 1000L,
            coverUrl = cover,
            source = SOURCE_ID,
            sourceUrl = url,
            mediaUrl = audioUrl,
            audioOnly = true,
            referer = REFERER,
        )
    }
}
