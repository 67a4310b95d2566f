/*
 * Builds the home discovery feed for one category. Each category maps to a list of ranking or
 * playlist sources, and load fetches each source over HTTP. interleave then merges the per-source
 * lists round-robin, dropping repeats. The merged result is stored in SharedPreferences per
 * category with a timestamp, and later calls reuse it until it ages out or force is set. Fetch and
 * parse failures collapse into empty lists, so an empty merge falls through to bundled assets
 * instead of raising. Network calls block the calling thread, so load has to run off the Android
 * main thread.
 */
package com.peltatra.net

import android.content.Context
import com.peltatra.data.FeedItem
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 首页发现流：B站排行 + 网易云音乐歌单，按分类聚合并穿插展示。
 * - 多源交错：每个来源取前N条，轮流排列，不让单一来源霸屏
 * - 30 分钟本地缓存；拉取为空时走 [loadEditorPicks]
 *
 * 注：请求或解析失败会安全降级为空列表。
 */
object FeedService {

    private const val PREF = "feed"
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private const val CACHE_TTL_MS = 30 * 60 * 1000L
    /**
     * Sent by httpJson as the Referer header on requests to each platform's API, and kept as the
     * referer of that platform's items.
     */
    private const val REF_BILI = "https://www.bilibili.com/"
    private const val REF_MUSIC = "https://music.163.com/"

    /** 首页分类：决定拉哪些来源与标签名。 */
    data class Category(val id: String, val label: String)

    /**
     * Order matters: categoryOf falls back to the first entry, so unknown ids resolve to the all
     * category.
     */
    val CATEGORIES = listOf(
        Category("all", "精选"),
        Category("video", "视频"),
        Category("music", "音乐"),
        Category("audiobook", "听书"),
        Category("knowledge", "知识"),
    )

    /** 一个内容来源：B站分区排行 或 网易云歌单。 */
    private sealed class Source {
        data class BiliRank(val rid: Int, val limit: Int) : Source()
        data class MusicChart(val playlistId: Long, val limit: Int) : Source()
    }

    /** 每个分类下要拉取的来源（多源穿插）。 */
    private fun sourcesOf(categoryId: String): List<Source> = when (categoryId) {
        "all" -> listOf(
            Source.BiliRank(0, 12),
            Source.MusicChart(3778678L, 10),
            Source.BiliRank(36, 10),
        )
        "music" -> listOf(
            Source.MusicChart(3778678L, 30),
            Source.BiliRank(3, 15),
        )
        "video" -> listOf(Source.BiliRank(0, 40))
        "audiobook" -> listOf(
            Source.BiliRank(36, 40),
            Source.BiliRank(3, 20),
        )
        "knowledge" -> listOf(Source.BiliRank(36, 40))
        else -> listOf(Source.BiliRank(0, 20))
    }

    /**
     * Unknown or empty ids map to the first category. load uses the resolved id for both cache
     * keys and source selection, so an unknown id shares the all cache.
     */
    fun categoryOf(id: String): Category = CATEGORIES.find { it.id == id } ?: CATEGORIES[0]

    /**
     * 读取某分类的发现流：优先 30 分钟缓存，未命中则拉取各来源再按轮排交错。
     * force 为 true 时绕过缓存。拉空会兜底本地精选。
     */
    fun load(ctx: Context, categoryId: String, force: Boolean = false): List<FeedItem> {
        val cat = categoryOf(categoryId)
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The cache is read only when not forced. An entry counts only if it is younger than
        // CACHE_TTL_MS and parses to a non-empty list, so a corrupted or empty cached array
        // triggers a refetch.
        if (!force) {
            val cached = sp.getString("cache_${cat.id}", null)
            val cacheAt = sp.getLong("cache_at_${cat.id}", 0L)
            // For example, a cache saved 29 minutes ago is returned, but at 31 minutes the age
            // exceeds 1,800,000 ms and the sources are fetched again. A missing timestamp reads as
            // 0, which always counts as expired.
            if (cached != null && System.currentTimeMillis() - cacheAt < CACHE_TTL_MS) {
                val items = parseCached(cached)
                if (items.isNotEmpty()) return items
            }
        }
        // Fetch each source then interleave so no single source dominates
        val grouped = sourcesOf(cat.id).map { src ->
            when (src) {
                is Source.BiliRank -> fetchBiliRank(src.rid, cat.id, src.limit)
                is Source.MusicChart -> fetchMusicChart(src.playlistId, cat.id, src.limit)
            }
        }
        // The fallback picks also pass through the audiobook filter below and are cached like
        // fetched items.
        val items = interleave(grouped).ifEmpty { loadEditorPicks(ctx) } // nothing fetched → local picks
        // 听书分类只保留时长不少于 20 分钟的内容
        val finalItems = if (cat.id == "audiobook") items.filter { it.durationSec >= 20 * 60 } else items
        // Items are serialised with toJson so that parseCached can rebuild them through fromJson
        // on the next load. The timestamp is reset on every fetch, forced ones included.
        val arr = JSONArray()
        finalItems.forEach { arr.put(it.toJson()) }
        // apply writes asynchronously, so the returned list does not wait for the write to finish.
        sp.edit()
            .putString("cache_${cat.id}", arr.toString())
            .putLong("cache_at_${cat.id}", System.currentTimeMillis())
            .apply()
        return finalItems
    }

    /** 本地精选音频（兜底）。来自 assets/editor_picks.json。 */
    private fun loadEditorPicks(ctx: Context): List<FeedItem> = try {
        val raw = ctx.assets.open("editor_picks.json").bufferedReader().use { it.readText() }
        // A missing items array yields an empty list rather than an error. One malformed entry
        // aborts the whole read and returns empty.
        val arr = JSONObject(raw).optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { FeedItem.fromJson(arr.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }

    /**
     * Any parse error discards the whole cached array, which load treats as a cache miss.
     */
    private fun parseCached(raw: String): List<FeedItem> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { FeedItem.fromJson(arr.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }

    /** 多源轮排：[s1a,s2a,s3a, s1b,s2b,s3b, ...]，同平台+id去重。 */
    private fun interleave(groups: List<List<FeedItem>>): List<FeedItem> {
        if (groups.isEmpty()) return emptyList()
        val out = ArrayList<FeedItem>()
        val seen = HashSet<String>()
        // With groups of sizes 3, 1 and 2, rows i = 0..2 produce a0, b0, c0, a1, c1, a2. An item
        // whose platform plus id was already emitted is skipped, and the others keep their order.
        val maxLen = groups.maxOfOrNull { it.size } ?: 0
        for (i in 0 until maxLen) {
            for (g in groups) {
                if (i < g.size) {
                    val item = g[i]
                    // The key joins platform and id with no separator, and the first occurrence
                    // wins, so earlier sources take priority for duplicates.
                    if (seen.add(item.platform + item.id)) out.add(item)
                }
            }
        }
        return out
    }

    private fun httpJson(url: String, referer: String): String? {
        // Builds a client from Net.client with its own timeouts: 12 s to connect and 25 s to read.
        val client = Net.client.newBuilder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()
        val req = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .header("Referer", referer)
            .header("Accept", "application/json").build()
        return try {
            // execute blocks, and use closes the response. Non-2xx statuses and exceptions both
            // yield null, which the fetchers treat as no items.
            client.newCall(req).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
        } catch (_: Exception) { null }
    }

    /** B站分区排行榜。 */
    private fun fetchBiliRank(rid: Int, categoryId: String, limit: Int): List<FeedItem> {
        // rid comes straight from sourcesOf, and type=all is sent unchanged.
        val body = httpJson("https://api.bilibili.com/x/web-interface/ranking/v2?rid=$rid&type=all", REF_BILI)
            ?: return emptyList()
        return try {
            val list = JSONObject(body).optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
            val out = ArrayList<FeedItem>()
            // At most limit entries are read. Entries with a blank bvid are skipped without
            // replacement, so fewer than limit items can come back.
            for (i in 0 until minOf(list.length(), limit)) {
                val o = list.getJSONObject(i)
                val bvid = o.optString("bvid"); if (bvid.isBlank()) continue
                val stat = o.optJSONObject("stat")
                out.add(FeedItem(
                    id = bvid,
                    title = o.optString("title"),
                    category = categoryId,
                    platform = "B站",
                    externalUrl = "https://www.bilibili.com/video/$bvid",
                    coverUrl = o.optString("pic").replace("http://", "https://"),
                    author = o.optJSONObject("owner")?.optString("name") ?: "",
                    viewCount = stat?.optLong("view") ?: 0,
                    likeCount = stat?.optLong("like") ?: 0,
                    durationSec = o.optLong("duration"),
                    referer = REF_BILI,
                    desc = o.optString("desc").take(400),
                ))
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    /** 网易云公开歌单详情。 */
    private fun fetchMusicChart(playlistId: Long, categoryId: String, limit: Int): List<FeedItem> {
        val body = httpJson("https://music.163.com/api/playlist/detail?id=$playlistId", REF_MUSIC)
            ?: return emptyList()
        return try {
            // Both a result object and its tracks array are required; otherwise there are no
            // items.
            val result = JSONObject(body).optJSONObject("result") ?: return emptyList()
            val tracks = result.optJSONArray("tracks") ?: return emptyList()
            val chartName = result.optString("name").ifBlank { "排行榜" }
            val out = ArrayList<FeedItem>()
            for (i in 0 until minOf(tracks.length(), limit)) {
                val t = tracks.getJSONObject(i)
                // Tracks with missing or non-positive ids are skipped. Kept ids get the ne prefix,
                // which keeps them apart from B站 bvids in the interleave key.
                val trackId = t.optLong("id"); if (trackId <= 0) continue
                val artists = t.optJSONArray("artists")
                // Joins up to the first three artist names with slashes, e.g. A/B/C. When the
                // result is blank, the playlist name is shown as author, or 排行榜 if that is blank
                // too.
                val author = buildString {
                    if (artists != null) for (j in 0 until minOf(artists.length(), 3)) {
                        if (j > 0) append("/")
                        append(artists.getJSONObject(j).optString("name"))
                    }
                }
                val album = t.optJSONObject("album")
                out.add(FeedItem(
                    id = "ne$trackId",
                    title = t.optString("name"),
                    category = categoryId,
                    platform = "网易云",
                    externalUrl = "https://music.163.com/song?id=$trackId",
                    coverUrl = (album?.optString("picUrl") ?: "").replace("http://", "https://"),
                    author = author.ifBlank { chartName },
                    viewCount = 0,
                    likeCount = 0,
                    durationSec = t.optLong("duration") / 1000,             // ms → s
                    referer = REF_MUSIC,
                    desc = album?.optString("name") ?: "",                 // 专辑名
                ))
            }
            out
        } catch (_: Exception) { emptyList() }
    }
}
