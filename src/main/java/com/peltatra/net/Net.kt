/*
 * The app's one HTTP layer: a shared OkHttpClient that every request goes through, plus the small
 * request helpers the resolvers and downloaders build on. When the JVM system property
 * peltatra.upstream is set (for example http://127.0.0.1:8089), the client sends each request to
 * that address instead, keeping path and query and putting the original host in the Host header;
 * the property is read on every request, and unset nothing changes.
 */
package com.peltatra.net

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object Net {
    const val UPSTREAM_PROPERTY = "peltatra.upstream"
    const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    private const val MAX_HOPS = 10

    /** Rewrites each request to the upstream stand-in when the setting is present. */
    private val upstream = Interceptor { chain ->
        val req = chain.request()
        val up = System.getProperty(UPSTREAM_PROPERTY)?.trim()?.toHttpUrlOrNull()
            ?: return@Interceptor chain.proceed(req)
        val url = req.url.newBuilder().scheme(up.scheme).host(up.host).port(up.port).build()
        chain.proceed(req.newBuilder().url(url).header("Host", req.url.host).build())
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(upstream)
        .build()

    /** 逐跳跟随短链接的跳转，返回最终地址。 */
    fun expand(url: String): String {
        val noFollow = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        var current = url.toHttpUrlOrNull() ?: return url
        repeat(MAX_HOPS) {
            val req = Request.Builder().url(current).header("User-Agent", DESKTOP_UA).build()
            noFollow.newCall(req).execute().use { resp ->
                val location = resp.header("Location")
                if (!resp.isRedirect || location == null) return current.toString()
                current = current.resolve(location) ?: return current.toString()
            }
        }
        return current.toString()
    }

    /** GET，非 2xx 抛 IOException；调用方负责关闭返回的 Response。 */
    fun get(url: String, referer: String?, userAgent: String = DESKTOP_UA): Response {
        val req = Request.Builder().url(url.toHttpUrl())
            .header("User-Agent", userAgent)
            .apply { if (!referer.isNullOrBlank()) header("Referer", referer) }
            .build()
        val resp = client.newCall(req).execute()
        if (!resp.isSuccessful) {
            resp.close()
            throw IOException("请求失败（HTTP ${resp.code}）")
        }
        return resp
    }

    fun getJson(url: String, referer: String?, userAgent: String = DESKTOP_UA): JSONObject =
        get(url, referer, userAgent).use { resp ->
            try {
                JSONObject(resp.body?.string().orEmpty())
            } catch (e: JSONException) {
                throw IOException("返回的数据格式不对")
            }
        }

    /** 下载到 dst，按 Content-Length 报告 0–100 的进度。 */
    fun download(url: String, dst: File, referer: String?, onProgress: (Int) -> Unit) {
        get(url, referer).use { resp ->
            val body = resp.body ?: throw IOException("下载失败：没有内容")
            val total = body.contentLength()
            var done = 0L
            var last = -1
            body.byteStream().use { input ->
                dst.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else 0
                        if (pct != last) { last = pct; onProgress(pct) }
                    }
                }
            }
            if (last != 100) onProgress(100)
        }
    }
}

/** 取字符串字段；缺失或为 null 时返回空串。 */
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")

/** 依次取这些字段，返回第一个非空值。 */
fun JSONObject.firstStr(vararg keys: String): String =
    keys.asSequence().map { str(it) }.firstOrNull { it.isNotBlank() } ?: ""
