/*
 * The fallback for any http(s) page: a link that is itself media is returned as it is; otherwise
 * the page is loaded and its first media address is taken from <audio>/<video>/<source> src or
 * og:audio/og:video, then from any absolute link ending in a media extension. Relative addresses
 * are resolved against the page.
 */
package com.peltatra.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// 网页音频解析器：兜底，任何 http(s) 页面都接。
class WebPageResolver : Resolver {
    /**
     * AUDIO_EXT decides audioOnly. MEDIA_EXT, which adds mp4 and m3u8, decides whether a link is
     * already media.
     */
    private companion object {
        const val SOURCE_ID = "web"
        val AUDIO_EXT = setOf("mp3", "m4a", "aac")
        val MEDIA_EXT = AUDIO_EXT + setOf("mp4", "m3u8")
    }

    /**
     * Group 1 is the tag name and group 2 is the src value, in single or double quotes. The first
     * matching tag in the page wins, whatever its kind.
     */
    private val tagSrc = Regex("<(audio|video|source)\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val absoluteMedia = Regex("https?://[^\\s\"'<>]+?\\.(?:m3u8|mp3|m4a|aac|mp4)(?:\\?[^\\s\"'<>]*)?(?=[\\s\"'<>]|$)", RegexOption.IGNORE_CASE)
    private val titleTag = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)

    /**
     * The check is case-insensitive, so any http or https link is accepted.
     */
    override fun canHandle(url: String): Boolean =
        url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)

    override suspend fun resolve(url: String): ResolveResult = withContext(Dispatchers.IO) {
        // A string that cannot be parsed as a URL becomes an IOException.
        val page = url.toHttpUrlOrNull() ?: throw IOException("链接格式不对")
        if (extOf(page) in MEDIA_EXT) {
            return@withContext result(page.pathSegments.last().ifBlank { page.host }, "", url, page, null, false)
        }
        // The page itself is requested without a referer.
        val html = Net.get(url, null).use { it.body?.string().orEmpty() }
        val tag = tagSrc.find(html)
        // The sources are tried in this order. fromAudio is true only for an <audio> tag or
        // og:audio. A <video> or <source> tag, og:video or a bare link gives false, and the last
        // fallback may leave raw null.
        val (raw, fromAudio) = tag?.let { it.groupValues[2] to it.groupValues[1].equals("audio", ignoreCase = true) }
            ?: meta(html, "og:audio")?.let { it to true }
            ?: meta(html, "og:video")?.let { it to false }
            ?: (absoluteMedia.find(html)?.value to false)
        val media = raw?.let { page.resolve(unescape(it)) } ?: throw IOException("页面里没找到音频")
        // og:title is preferred over <title>. The title is unescaped, trimmed and replaced by the
        // host when blank. og:image is passed through as found.
        val title = (meta(html, "og:title") ?: titleTag.find(html)?.groupValues?.get(1)).orEmpty()
        result(unescape(title).trim().ifBlank { page.host }, meta(html, "og:image").orEmpty(), url, media, url, fromAudio)
    }

    /**
     * durationMs is always 0 here. The hls flag is set only for an m3u8 address.
     */
    private fun result(title: String, cover: String, url: String, media: HttpUrl, referer: String?, audioTag: Boolean) =
        ResolveResult(
            title = title,
            durationMs = 0L,
            coverUrl = cover,
            source = SOURCE_ID,
            sourceUrl = url,
            mediaUrl = media.toString(),
            audioOnly = audioTag || extOf(media) in AUDIO_EXT,
            referer = referer,
            hls = extOf(media) == "m3u8",
        )

    /**
     * Only the last path segment's text after its final dot counts, lowercased. The query is
     * ignored. For example, "/a/Ep.MP3" gives "mp3", and "/a/b" or "/a/" gives "".
     */
    private fun extOf(url: HttpUrl) = url.encodedPath.substringAfterLast('/').substringAfterLast('.', "").lowercase()

    /** <meta property="og:x" content="..."> in either attribute order. */
    private fun meta(html: String, property: String): String? {
        // Escaping makes characters such as "." in the property match literally.
        val p = Regex.escape(property)
        // Pattern a covers property or name before content. Pattern b covers content first.
        val a = Regex("<meta[^>]+(?:property|name)\\s*=\\s*[\"']$p[\"'][^>]*?content\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
        val b = Regex("<meta[^>]+content\\s*=\\s*[\"']([^\"']*)[\"'][^>]*?(?:property|name)\\s*=\\s*[\"']$p[\"']", RegexOption.IGNORE_CASE)
        // A blank content value counts as absent, so the caller's next fallback is tried.
        return (a.find(html) ?: b.find(html))?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
    }

    /**
     * Only these five entities are decoded. Numeric and other named entities are left as they are.
     */
    private fun unescape(s: String) = s.replace("&amp;", "&").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
}
