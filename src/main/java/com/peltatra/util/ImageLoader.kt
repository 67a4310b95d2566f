/*
 * Loads cover bitmaps asynchronously. A memory hit is set at once. Otherwise a four-thread pool
 * fetches the url through the shared client, decodes and caches the bitmap, and posts it to the
 * main thread. Every call tags the view with its url first, and a bitmap is set only if the view
 * still carries that url, so a late download never replaces a newer cover. Any failure leaves
 * the view empty.
 */
package com.peltatra.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.peltatra.net.Net
import okhttp3.Request
import java.util.concurrent.Executors

/** 极简封面异步加载 + 内存 LRU，复用 OkHttp。 */
object ImageLoader {

    /**
     * LruCache counts entries by default, so this keeps at most 96 bitmaps whatever their size.
     */
    private val cache = LruCache<String, Bitmap>(96)
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    fun load(view: ImageView, url: String, referer: String? = null) {
        view.tag = url          // 防列表复用导致串图
        if (url.isBlank()) return
        cache[url]?.let { view.setImageBitmap(it); return }
        // Clears the old image so a reused view shows nothing while the new cover loads.
        view.setImageDrawable(null)
        pool.execute {
            try {
                val req = Request.Builder().url(url)
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                    )
                    .header("Accept", "image/*")
                    .apply { referer?.let { header("Referer", it) } }
                    .build()
                // use closes the response. A missing body or undecodable bytes end the task
                // without touching the view.
                Net.client.newCall(req).execute().use { resp ->
                    val bytes = resp.body?.bytes() ?: return@execute
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@execute
                    cache.put(url, bmp)
                    // If the view was rebound to another url meanwhile, the bitmap only stays in
                    // the cache.
                    main.post { if (view.tag == url) view.setImageBitmap(bmp) }
                }
            } catch (e: Exception) { /* 加载失败保持占位 */ }
        }
    }
}
