/*
 * Keeps a newest-first list of history records as one JSON array string in a private preferences
 * file, apart from the audio library. Every change loads the whole list, edits it in memory and
 * writes the whole array back, so no state is held between calls.
 */
package com.peltatra.data

import android.content.Context
import org.json.JSONArray
import java.util.UUID

/** 最近提取 / 下载记录，独立于音频库保存。 */
object HistoryStore {
    private const val PREF = "history"
    private const val KEY = "items"
    /**
     * This caps the stored records: save keeps only the first 200, which are the newest because
     * track inserts at the front.
     */
    private const val MAX = 200

    fun list(ctx: Context): MutableList<HistoryItem> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return mutableListOf()
        val out = mutableListOf<HistoryItem>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) out.add(HistoryItem.fromJson(arr.getJSONObject(i)))
        } catch (_: Exception) {}
        return out
    }

    fun save(ctx: Context, items: List<HistoryItem>) {
        val arr = JSONArray()
        for (it in items.take(MAX)) arr.put(it.toJson())
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /** 记录一次提取结果，返回该条记录。 */
    fun track(ctx: Context, title: String, url: String, source: String,
              status: Int, detail: String = "", coverUrl: String = "", durationMs: Long = 0L): HistoryItem {
        val items = list(ctx)
        val rec = HistoryItem(
            id = UUID.randomUUID().toString(),
            title = title,
            url = url,
            source = source,
            status = status,
            message = detail,
            coverUrl = coverUrl,
            durationMs = durationMs,
            timeMs = System.currentTimeMillis()
        )
        // Inserting at index 0 keeps the list newest first, so with 200 stored records the oldest
        // one falls off.
        items.add(0, rec)
        save(ctx, items.take(MAX))
        return rec
    }

    /** 下载成功后，将对应记录标记为已保存到本地。 */
    fun markDownloaded(ctx: Context, url: String) {
        val items = list(ctx)
        // Only the first match, which is the newest record for that url, is updated.
        val i = items.indexOfFirst { it.url == url }
        if (i >= 0) {
            val o = items[i]
            items[i] = o.copy(status = HistoryItem.STATUS_DOWNLOADED, message = "已保存到本地")
            save(ctx, items)
        }
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
