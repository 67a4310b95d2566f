/*
 * Stores downloaded audio files in an audio folder under the app's external files directory and
 * keeps their metadata as a JSON array in a private preferences file. Each operation loads the
 * list, changes it and rewrites the whole array.
 */
package com.peltatra.data

import android.content.Context
import org.json.JSONArray
import java.io.File

/** 本地音频库：文件保存在 audio/ 目录，清单保存在 SharedPreferences。 */
object Library {
    private const val PREF = "library"
    private const val KEY = "items"

    fun audioDir(ctx: Context): File {
        val dir = File(ctx.getExternalFilesDir(null), "audio")
        // The folder is created on demand, so every path built through fileOf has an existing
        // parent.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun fileOf(ctx: Context, item: AudioItem): File = File(audioDir(ctx), item.fileName)

    fun list(ctx: Context): MutableList<AudioItem> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return mutableListOf()
        val out = mutableListOf<AudioItem>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val it = AudioItem.fromJson(arr.getJSONObject(i))
                // Entries whose files are gone are only left out of the returned list; they vanish
                // from storage at the next save.
                if (fileOf(ctx, it).exists()) out.add(it)   // 文件缺失则自动剔除
            }
        } catch (_: Exception) {}
        return out
    }

    fun save(ctx: Context, items: List<AudioItem>) {
        val arr = JSONArray()
        for (it in items) arr.put(it.toJson())
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    fun add(ctx: Context, item: AudioItem) {
        val items = list(ctx)
        items.add(0, item)
        save(ctx, items)
    }

    fun remove(ctx: Context, item: AudioItem) {
        // The file is deleted first, so list already skips the entry, and removeAll still drops
        // any entry with the same id.
        try { fileOf(ctx, item).delete() } catch (_: Exception) {}
        val items = list(ctx)
        items.removeAll { it.id == item.id }
        save(ctx, items)
    }

    fun updateProgress(ctx: Context, id: String, progressMs: Long) {
        val items = list(ctx)
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) {
            // This changes the loaded item in place; an unknown id writes nothing.
            items[i].progressMs = progressMs
            save(ctx, items)
        }
    }
}
