/*
 * Shows one feed recommendation that arrives as JSON under EXTRA_ITEM. The user can open its
 * external link in any app that handles it, or hand that link back to MainActivity for in-app
 * caching. onCreate must fill the lateinit item before render and the button handlers run, because
 * all of them read it. A missing extra or unparsable JSON closes the screen at once.
 */
package com.peltatra

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.peltatra.data.FeedItem
import com.peltatra.util.ImageLoader
import java.util.Locale
import org.json.JSONObject

/**
 * 热榜推荐的"详情页"。
 *
 * 展示封面、标题、简介、时长等基本信息，
 * 用户可以选择在外部 App 里打开，或交给本 App 缓存音频。
 */
class FeedDetailActivity : AppCompatActivity() {

    private lateinit var item: FeedItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_detail)

        // Finish and return before item is touched; reading the unset lateinit would throw.
        val jsonStr = intent.getStringExtra(EXTRA_ITEM) ?: run { finish(); return }
        item = try {
            FeedItem.fromJson(JSONObject(jsonStr))
        } catch (e: Exception) {
            finish(); return
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        render()

        findViewById<TextView>(R.id.btnOpen).setOnClickListener { openExternal() }
        findViewById<TextView>(R.id.btnCache).setOnClickListener { cacheInApp() }
    }

    private fun render() {
        findViewById<TextView>(R.id.tvTitle).text = item.title
        findViewById<TextView>(R.id.tvPlatform).text = item.platform

        // A blank author, a zero view count and a zero duration are each left out, so an item
        // without any of them shows an empty meta line.
        val metaParts = mutableListOf<String>()
        if (!item.author.isBlank()) metaParts.add(item.author)
        if (item.viewCount > 0) metaParts.add("${formatCount(item.viewCount)} 播放")
        if (item.durationSec > 0) metaParts.add("时长 ${formatDuration(item.durationSec)}")
        findViewById<TextView>(R.id.tvMeta).text = metaParts.joinToString(" · ")

        val desc = item.desc.trim().ifBlank { "这个推荐来自「${item.platform}」的本周热榜。" }
        findViewById<TextView>(R.id.tvDesc).text = desc
        findViewById<TextView>(R.id.tvExtra).text =
            "点击「去 App 收听」会在对应的 App 里打开；点「缓存音频」则把音轨存到本地离线听。"

        val cover = findViewById<ImageView>(R.id.ivCover)
        ImageLoader.load(cover, item.coverUrl, item.referer.ifBlank { null })
    }

    private fun openExternal() {
        try {
            val uri = Uri.parse(item.externalUrl)
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(this, "没有找到能打开这个链接的应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun cacheInApp() {
        // 把外链通过 EXTRA_CACHE_URL 交给 MainActivity
        val i = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top and
            // delivers this intent through onNewIntent instead of recreating it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CACHE_URL, item.externalUrl)
        }
        startActivity(i)
        finish()
    }

    private fun formatDuration(sec: Long): String {
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        // The hours field appears only when nonzero, for example 3725 seconds gives "1:02:05" and
        // 125 seconds gives "2:05".
        return if (h > 0) String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s)
               else String.format(Locale.CHINA, "%d:%02d", m, s)
    }

    /**
     * Counts are scaled to 亿 (1e8) or 万 (1e4) with one decimal, for example 123456 gives "12.3万",
     * 250000000 gives "2.5亿", and 9999 stays "9999".
     */
    private fun formatCount(n: Long): String = when {
        n >= 1_0000_0000L -> String.format(Locale.CHINA, "%.1f亿", n / 1e8)
        n >= 1_0000L      -> String.format(Locale.CHINA, "%.1f万", n / 1e4)
        else              -> n.toString()
    }

    companion object {
        const val EXTRA_ITEM = "feed_item"
        const val EXTRA_CACHE_URL = "cache_url"
    }
}
