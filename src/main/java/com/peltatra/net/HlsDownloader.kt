/*
 * Downloads an HLS stream into one file: reads the playlist, and when it is a master playlist
 * follows the variant with the highest BANDWIDTH; then fetches every media segment in order
 * (relative URIs resolved against the playlist) and appends it to dst, reporting 0–100 by segments.
 */
package com.peltatra.net

import java.io.File
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object HlsDownloader {
    private val bandwidthRegex = Regex("BANDWIDTH=(\\d+)")

    fun download(url: String, referer: String?, dst: File, onProgress: (Int) -> Unit) {
        var playlistUrl = url.toHttpUrl()
        var lines = readLines(playlistUrl, referer)
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            playlistUrl = bestVariant(playlistUrl, lines)
            lines = readLines(playlistUrl, referer)
        }
        val segments = uris(lines).map { playlistUrl.resolve(it) ?: throw IOException("分段地址不对：$it") }
        if (segments.isEmpty()) throw IOException("播放列表里没有分段")
        dst.outputStream().use { out ->
            segments.forEachIndexed { i, seg ->
                Net.get(seg.toString(), referer).use { resp ->
                    resp.body?.byteStream()?.use { it.copyTo(out) }
                }
                onProgress((i + 1) * 100 / segments.size)
            }
        }
    }

    private fun readLines(url: HttpUrl, referer: String?): List<String> =
        Net.get(url.toString(), referer).use { resp -> resp.body?.string().orEmpty() }
            .lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** Lines that are not tags are URIs. */
    private fun uris(lines: List<String>) = lines.filter { !it.startsWith("#") }

    /** Each #EXT-X-STREAM-INF is followed by its variant's URI; the highest BANDWIDTH wins. */
    private fun bestVariant(master: HttpUrl, lines: List<String>): HttpUrl {
        var best: String? = null
        var bestBandwidth = -1L
        lines.forEachIndexed { i, line ->
            if (!line.startsWith("#EXT-X-STREAM-INF")) return@forEachIndexed
            val uri = lines.getOrNull(i + 1)?.takeIf { !it.startsWith("#") } ?: return@forEachIndexed
            val bandwidth = bandwidthRegex.find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            if (bandwidth > bestBandwidth) { bestBandwidth = bandwidth; best = uri }
        }
        val uri = best ?: throw IOException("主播放列表里没有可用的码流")
        return master.resolve(uri) ?: throw IOException("码流地址不对：$uri")
    }
}
