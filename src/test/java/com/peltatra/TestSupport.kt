package com.peltatra

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.peltatra.net.Net
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The network of a test: a MockWebServer that the app reaches through the peltatra.upstream
 * setting, answering by the request's Host header and path ("host/path?query" first, then
 * "host/path"); anything else is a 404.
 */
class FakeNet : ExternalResource() {
    val server = MockWebServer()
    private val routes = HashMap<String, MockResponse>()
    val hits: MutableList<String> = CopyOnWriteArrayList()

    fun on(key: String, response: MockResponse) { routes[key] = response }
    fun json(key: String, body: String) = on(key, MockResponse().setBody(body).setHeader("Content-Type", "application/json"))
    fun html(key: String, body: String) = on(key, MockResponse().setBody(body).setHeader("Content-Type", "text/html"))
    fun redirect(key: String, location: String) = on(key, MockResponse().setResponseCode(302).setHeader("Location", location))
    fun bytes(key: String, body: ByteArray) = on(key, MockResponse().setBody(okio.Buffer().write(body)))

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val host = request.getHeader("Host")!!
                val full = host + url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
                hits += full
                return routes[full] ?: routes[host + url.encodedPath] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty(Net.UPSTREAM_PROPERTY, server.url("/").toString())
    }

    override fun after() {
        System.clearProperty(Net.UPSTREAM_PROPERTY)
        server.shutdown()
    }
}

/** Binds row [i] of the list and returns its view, as the list would show it. */
fun RecyclerView.row(i: Int): View {
    @Suppress("UNCHECKED_CAST")
    val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(this, 0).also { adapter.bindViewHolder(it, i) }.itemView
}

/** Runs the main looper until [done] holds, letting IO work finish in between (at most 10 s). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
