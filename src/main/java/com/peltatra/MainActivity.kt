/*
 * Hosts a four-page screen switched by a bottom bar: a categorized recommendation feed, a link box
 * that resolves a pasted or shared link and downloads its audio, the downloaded library, and a
 * history of resolve attempts. Feed fetching, link resolving and downloading run as coroutines on
 * a Main-bound scope. Network work is handed to Dispatchers.IO, and results are written back to
 * the views. Library and history are reloaded wholesale from Library and HistoryStore after every
 * change and re-submitted to their adapters. The mini player reads PlayerService's last-known
 * state on start and then follows its broadcasts while the activity is started.
 */
package com.peltatra

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.peltatra.data.AudioItem
import com.peltatra.data.FeedItem
import com.peltatra.data.HistoryItem
import com.peltatra.data.HistoryStore
import com.peltatra.data.Library
import com.peltatra.media.Downloader
import com.peltatra.media.PlayerService
import com.peltatra.net.FeedService
import com.peltatra.net.ResolveResult
import com.peltatra.net.Resolvers
import com.peltatra.ui.AudioAdapter
import com.peltatra.ui.FeedAdapter
import com.peltatra.ui.HistoryAdapter
import com.peltatra.util.Cover
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面：四个页签——热门推荐 / 音频获取 / 本地音频 / 历史记录。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Page indices compared in showTab.
     */
    private companion object {
        const val TAB_FEED = 0
        const val TAB_PARSE = 1
        const val TAB_LIBRARY = 2
        const val TAB_HISTORY = 3
    }

    // 页面
    private lateinit var pageFeed: View
    private lateinit var pageHome: View
    private lateinit var pageLibrary: View
    private lateinit var pageHistory: View

    // 底部导航
    private lateinit var navFeed: LinearLayout
    private lateinit var navParse: LinearLayout
    private lateinit var navLibrary: LinearLayout
    private lateinit var navHistory: LinearLayout
    private lateinit var icNavFeed: ImageView
    private lateinit var icNavParse: ImageView
    private lateinit var icNavLibrary: ImageView
    private lateinit var icNavHistory: ImageView
    private lateinit var tvNavFeed: TextView
    private lateinit var tvNavParse: TextView
    private lateinit var tvNavLibrary: TextView
    private lateinit var tvNavHistory: TextView

    // 热门推荐
    private lateinit var chipRow: LinearLayout
    private lateinit var swipeFeed: SwipeRefreshLayout
    private lateinit var rvFeed: RecyclerView
    private lateinit var feedState: View
    private lateinit var feedProgress: View
    private lateinit var tvFeedState: TextView
    private lateinit var btnRefreshFeed: ImageView
    private lateinit var btnTheme: ImageView

    // 音频获取
    private lateinit var etLink: EditText
    private lateinit var btnParse: TextView
    private lateinit var cardResult: LinearLayout
    private lateinit var tvResCover: TextView
    private lateinit var tvResTitle: TextView
    private lateinit var tvResMeta: TextView
    private lateinit var btnDownload: TextView
    private lateinit var tvStatus: TextView

    // 本地音频
    private lateinit var rvLibrary: RecyclerView
    private lateinit var emptyLibrary: View
    private lateinit var tvLibraryCount: TextView

    // 历史记录
    private lateinit var rvHistory: RecyclerView
    private lateinit var emptyHistory: View
    private lateinit var btnClearHistory: TextView

    // mini 播放器
    private lateinit var miniPlayer: LinearLayout
    private lateinit var tvMiniCover: TextView
    private lateinit var tvMiniTitle: TextView
    private lateinit var tvMiniMeta: TextView
    private lateinit var btnMiniPlay: ImageView

    // ---------- 数据 ----------
    private var currentResult: ResolveResult? = null
    private var currentTab = TAB_FEED
    /**
     * Becomes true only when a fetch returns a non-empty list, so an empty or failed fetch lets
     * the next visit to the feed page try again.
     */
    private var feedLoadedOnce = false

    private lateinit var feedAdapter: FeedAdapter
    private lateinit var libraryAdapter: AudioAdapter
    private lateinit var historyAdapter: HistoryAdapter

    /**
     * Each fetch or reload replaces these lists with new ones rather than mutating them, and the
     * new list is handed to the adapter through submit.
     */
    private var feedItems: MutableList<FeedItem> = mutableListOf()
    private var items: MutableList<AudioItem> = mutableListOf()
    private var historyItems: MutableList<HistoryItem> = mutableListOf()
    /**
     * Category id passed to FeedService; the chip whose id equals this value is drawn as selected.
     */
    private var currentCategory: String = "all"

    /**
     * The Main dispatcher lets coroutine bodies touch views, and SupervisorJob keeps one failed
     * child from cancelling the others; the whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Only the feed job is kept, so a new loadFeed can cancel a fetch still in flight.
     */
    private var feedJob: Job? = null

    // ---------- 生命周期 ----------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Views must be bound before any setup step. setupTabs calls showTab(TAB_FEED) before the
        // feed adapter exists, which works because showTab touches no adapter for the feed page.
        // loadFeed's coroutine on Main only runs after onCreate returns, and the loadFeed in
        // setupFeed cancels that first job.
        bindViews()
        setupTabs()
        setupFeed()
        setupLibrary()
        setupHistory()
        setupActions()
        // Library and history are first loaded here, after setupLibrary and setupHistory have
        // created their adapters.
        refreshLibrary()
        refreshHistory()
        askNotificationPermission()
        restorePlayerState()
        // Handled last, so a cache or share intent can switch to the parse page after the feed
        // page was shown.
        handleIncomingIntent(intent)
    }

    private fun bindViews() {
        pageFeed = findViewById(R.id.pageFeed)
        pageHome = findViewById(R.id.pageHome)
        pageLibrary = findViewById(R.id.pageLibrary)
        pageHistory = findViewById(R.id.pageHistory)

        navFeed = findViewById(R.id.navFeed)
        navParse = findViewById(R.id.navParse)
        navLibrary = findViewById(R.id.navLibrary)
        navHistory = findViewById(R.id.navHistory)
        icNavFeed = findViewById(R.id.icNavFeed)
        icNavParse = findViewById(R.id.icNavParse)
        icNavLibrary = findViewById(R.id.icNavLibrary)
        icNavHistory = findViewById(R.id.icNavHistory)
        tvNavFeed = findViewById(R.id.tvNavFeed)
        tvNavParse = findViewById(R.id.tvNavParse)
        tvNavLibrary = findViewById(R.id.tvNavLibrary)
        tvNavHistory = findViewById(R.id.tvNavHistory)

        chipRow = findViewById(R.id.chipRow)
        swipeFeed = findViewById(R.id.swipeFeed)
        rvFeed = findViewById(R.id.rvFeed)
        feedState = findViewById(R.id.feedState)
        feedProgress = findViewById(R.id.feedProgress)
        tvFeedState = findViewById(R.id.tvFeedState)
        btnRefreshFeed = findViewById(R.id.btnRefreshFeed)
        btnTheme = findViewById(R.id.btnTheme)

        etLink = findViewById(R.id.etLink)
        btnParse = findViewById(R.id.btnParse)
        cardResult = findViewById(R.id.cardResult)
        tvResCover = findViewById(R.id.tvResCover)
        tvResTitle = findViewById(R.id.tvResTitle)
        tvResMeta = findViewById(R.id.tvResMeta)
        btnDownload = findViewById(R.id.btnDownload)
        tvStatus = findViewById(R.id.tvStatus)

        rvLibrary = findViewById(R.id.rvLibrary)
        emptyLibrary = findViewById(R.id.emptyLibrary)
        tvLibraryCount = findViewById(R.id.tvLibraryCount)

        rvHistory = findViewById(R.id.rvHistory)
        emptyHistory = findViewById(R.id.emptyHistory)
        btnClearHistory = findViewById(R.id.btnClearHistory)

        miniPlayer = findViewById(R.id.miniPlayer)
        tvMiniCover = findViewById(R.id.tvMiniCover)
        tvMiniTitle = findViewById(R.id.tvMiniTitle)
        tvMiniMeta = findViewById(R.id.tvMiniMeta)
        btnMiniPlay = findViewById(R.id.btnMiniPlay)
    }

    private fun setupTabs() {
        navFeed.setOnClickListener { showTab(TAB_FEED) }
        navParse.setOnClickListener { showTab(TAB_PARSE) }
        navLibrary.setOnClickListener { showTab(TAB_LIBRARY) }
        navHistory.setOnClickListener { showTab(TAB_HISTORY) }
        // Start on the feed page; this also triggers the first feed load.
        showTab(TAB_FEED)
    }

    /**
     * Exactly one page is visible at a time, and its bottom-bar icon and label take the accent
     * color while the rest take the tertiary text color. The library and history pages are
     * reloaded from storage on every visit. The feed reloads on a visit only until one fetch has
     * returned items.
     */
    private fun showTab(tab: Int) {
        currentTab = tab
        pageFeed.visibility = if (tab == TAB_FEED) View.VISIBLE else View.GONE
        pageHome.visibility = if (tab == TAB_PARSE) View.VISIBLE else View.GONE
        pageLibrary.visibility = if (tab == TAB_LIBRARY) View.VISIBLE else View.GONE
        pageHistory.visibility = if (tab == TAB_HISTORY) View.VISIBLE else View.GONE

        val on = ContextCompat.getColor(this, R.color.accent)
        val off = ContextCompat.getColor(this, R.color.text_tertiary)
        icNavFeed.setColorFilter(if (tab == TAB_FEED) on else off)
        tvNavFeed.setTextColor(if (tab == TAB_FEED) on else off)
        icNavParse.setColorFilter(if (tab == TAB_PARSE) on else off)
        tvNavParse.setTextColor(if (tab == TAB_PARSE) on else off)
        icNavLibrary.setColorFilter(if (tab == TAB_LIBRARY) on else off)
        tvNavLibrary.setTextColor(if (tab == TAB_LIBRARY) on else off)
        icNavHistory.setColorFilter(if (tab == TAB_HISTORY) on else off)
        tvNavHistory.setTextColor(if (tab == TAB_HISTORY) on else off)

        // 进入推荐页时按需加载一次
        if (tab == TAB_FEED && !feedLoadedOnce) loadFeed(false)
        if (tab == TAB_LIBRARY) refreshLibrary()
        if (tab == TAB_HISTORY) refreshHistory()
    }

    // ---------- 热门推荐 ----------

    private fun setupFeed() {
        // Tapping a feed item opens the detail page, the external action opens the link in another
        // app, and the save action routes the link through the parse page.
        feedAdapter = FeedAdapter(
            items = feedItems,
            onClick = { openDetail(it) },
            onOpenExternal = { openExternal(it) },
            onSaveAudio = { cacheFromFeed(it) },
        )
        rvFeed.layoutManager = LinearLayoutManager(this)
        rvFeed.adapter = feedAdapter

        // The refresh button and the pull gesture both force a fetch, passing true through to
        // FeedService.load.
        btnRefreshFeed.setOnClickListener { loadFeed(true) }
        btnTheme.setOnClickListener { toggleTheme() }
        // The icon reflects the stored mode; toggleTheme does not call this, because the recreated
        // activity runs it again from onCreate.
        updateThemeIcon()

        swipeFeed.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent))
        swipeFeed.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(this, R.color.surface_alt)
        )
        swipeFeed.setOnRefreshListener { loadFeed(true) }

        // Chips are built before the load; styleChips needs them, and loadFeed reads
        // currentCategory.
        buildChips()
        loadFeed(false)
    }

    /** 昼夜主题切换。 */
    private fun toggleTheme() {
        // A missing preference counts as night mode, the same default that updateThemeIcon reads.
        val prefs = getSharedPreferences(App.PREF_UI, MODE_PRIVATE)
        val nowNight = prefs.getBoolean(App.KEY_NIGHT, true)
        val toNight = !nowNight
        prefs.edit().putBoolean(App.KEY_NIGHT, toNight).apply()
        // setDefaultNightMode applies app-wide and recreates running AppCompat activities, so the
        // new mode shows without further work here.
        AppCompatDelegate.setDefaultNightMode(
            if (toNight) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    /** 日间图标显示"月亮"（代表当前白天可切到夜间），反之同理。 */
    private fun updateThemeIcon() {
        val nowNight = getSharedPreferences(App.PREF_UI, MODE_PRIVATE).getBoolean(App.KEY_NIGHT, true)
        // Night mode shows the sun icon and day mode shows the moon, so the icon always shows the
        // mode a tap switches to.
        btnTheme.setImageResource(if (nowNight) R.drawable.ic_sun else R.drawable.ic_moon)
        btnTheme.contentDescription = if (nowNight) "切换到白天模式" else "切换到夜间模式"
    }

    private fun buildChips() {
        // Cleared first, so child index i always matches CATEGORIES[i]; styleChips relies on that.
        chipRow.removeAllViews()
        val density = resources.displayMetrics.density
        for (cat in FeedService.CATEGORIES) {
            val tv = TextView(this).apply {
                text = cat.label
                textSize = 13f
                // Sizes are in dp scaled by density; at density 3.0 the horizontal padding is 42
                // px, the vertical padding is 21 px and the gap between chips is 24 px.
                val padH = (14 * density).toInt()
                val padV = (7 * density).toInt()
                setPadding(padH, padV, padH, padV)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() }
                setOnClickListener {
                    // Tapping the chip that is already selected does nothing, so the same category
                    // is never fetched twice by a tap.
                    if (currentCategory == cat.id) return@setOnClickListener
                    currentCategory = cat.id
                    styleChips()
                    // Non-forced load: the current list stays on screen without the loading
                    // overlay unless it is empty.
                    loadFeed(false)
                }
            }
            chipRow.addView(tv)
        }
        styleChips()
    }

    /** 更新分类按钮的选中态外观 */
    private fun styleChips() {
        val accent = ContextCompat.getColor(this, R.color.accent)
        val surface = ContextCompat.getColor(this, R.color.surface_alt)
        val onAccent = ContextCompat.getColor(this, R.color.white)
        val secondary = ContextCompat.getColor(this, R.color.text_secondary)
        // Assumes buildChips added one TextView per category, in CATEGORIES order.
        for (i in 0 until chipRow.childCount) {
            val tv = chipRow.getChildAt(i) as TextView
            val cat = FeedService.CATEGORIES[i]
            val selected = cat.id == currentCategory
            tv.background = ContextCompat.getDrawable(
                this, if (selected) R.drawable.bg_pill_accent else R.drawable.bg_pill
            )
            tv.setTextColor(if (selected) onAccent else secondary)
        }
    }

    /** 拉取推荐列表 */
    private fun loadFeed(force: Boolean) {
        // The category is captured before the fetch, so a result that arrives after the user
        // switched chips can be recognised and dropped.
        val category = currentCategory
        // Cancelling the previous job keeps a stale fetch from overwriting the list; after two
        // quick chip taps, only the last fetch can apply its result.
        feedJob?.cancel()

        // The loading overlay appears only for forced refreshes or when nothing is shown yet.
        if (force || feedItems.isEmpty()) {
            feedState.visibility = View.VISIBLE
            feedProgress.visibility = View.VISIBLE
            tvFeedState.text = "正在获取本周好评…"
        }

        feedJob = scope.launch {
            val list = withContext(Dispatchers.IO) {
                loadFeedList(category, force)
            }
            // Results are applied only while the activity is alive and the category is unchanged.
            if (!isFinishing && !isDestroyed && currentCategory == category) {
                feedItems = list.toMutableList()
                feedAdapter.submit(feedItems)
                feedLoadedOnce = feedItems.isNotEmpty()
                swipeFeed.isRefreshing = false

                // An empty result keeps the overlay but hides the progress indicator and asks the
                // user to refresh.
                if (feedItems.isEmpty()) {
                    feedState.visibility = View.VISIBLE
                    feedProgress.visibility = View.GONE
                    tvFeedState.text = "暂时没能获取到推荐，点右上角刷新试试"
                } else {
                    feedState.visibility = View.GONE
                }
            }
        }
    }

    private fun openExternal(item: FeedItem) {
        // If no app can handle ACTION_VIEW for the URL, startActivity throws and a toast is shown
        // instead.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(item.externalUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(this, "没有找到能打开这个链接的应用", Toast.LENGTH_SHORT).show()
        }
    }

    /** 打开详情页 */
    private fun openDetail(item: FeedItem) {
        // The item travels as a JSON string extra under EXTRA_ITEM, built by FeedItem.toJson.
        startActivity(
            Intent(this, FeedDetailActivity::class.java)
                .putExtra(FeedDetailActivity.EXTRA_ITEM, item.toJson().toString())
        )
    }

    /** 缓存音频：带入解析框并自动开始解析 */
    private fun cacheFromFeed(item: FeedItem) {
        // Reuses the normal parse flow: switch page, fill the link box, then parse as if the user
        // had tapped the button.
        showTab(TAB_PARSE)
        etLink.setText(item.externalUrl)
        doParse()
    }

    // ---------- 本地音频 ----------

    private fun setupLibrary() {
        // A tap plays the item; a long press asks before deleting it.
        libraryAdapter = AudioAdapter(
            items = items,
            onClick = { playItem(it) },
            onLongClick = { confirmDelete(it) },
        )
        rvLibrary.layoutManager = LinearLayoutManager(this)
        rvLibrary.adapter = libraryAdapter
    }

    private fun setupHistory() {
        // Tapping a history entry runs the parse again on its stored URL.
        historyAdapter = HistoryAdapter(historyItems) { entry ->
            etLink.setText(entry.url)
            showTab(TAB_PARSE)
            doParse()
        }
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = historyAdapter
    }

    private fun setupActions() {
        btnParse.setOnClickListener { doParse() }
        btnDownload.setOnClickListener { doDownload() }
        btnClearHistory.setOnClickListener { confirmClearHistory() }

        // The button only sends a toggle to PlayerService; the icon changes when the service
        // broadcasts its new state.
        btnMiniPlay.setOnClickListener { sendControl(PlayerService.ACTION_TOGGLE) }
        miniPlayer.setOnClickListener {
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is requested only on API 33 and above, and only when it is not yet
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1001
            )
        }
    }

    /** 把 PlayerService 记录的最近播放状态恢复到 mini 播放器上 */
    private fun restorePlayerState() {
        // Reads PlayerService's static last-known values, so the mini player is correct even if
        // broadcasts were sent while this activity was stopped.
        bindMiniPlayer(
            hasItem = PlayerService.lastHasItem,
            title = PlayerService.lastTitle,
            playing = PlayerService.lastPlaying,
            pos = PlayerService.lastPosition,
            dur = PlayerService.lastDuration,
        )
    }

    /** 处理外部传入的内容：缓存请求 / 分享文本 */
    private fun handleIncomingIntent(intent: Intent?) {
        // 缓存请求：直接解析
        val cacheUrl = intent?.getStringExtra(FeedDetailActivity.EXTRA_CACHE_URL)
        // A cache_url extra takes precedence over shared text and starts parsing at once.
        if (!cacheUrl.isNullOrBlank()) {
            showTab(TAB_PARSE)
            etLink.setText(cacheUrl)
            doParse()
            return
        }
        // 安卓分享
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            // Shared plain text only fills the box and waits for the user; doParse later pulls the
            // URL out of it.
            val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            if (text.isNotBlank()) {
                etLink.setText(text.trim())
                showTab(TAB_PARSE)
                setStatus("已从分享内容中取到链接，点「解析」")
            }
        }
    }

    // ---------- 解析 ----------

    private fun doParse() {
        // Empty input stops here with a hint, and nothing is recorded in history.
        val raw = etLink.text.toString().trim()
        if (raw.isEmpty()) {
            setStatus("请先粘贴分享链接")
            return
        }

        val match = Regex("https?://[^\\s，,。]+").find(raw)
        val url = match?.value ?: raw

        // A null result means no resolver accepts the link; the attempt is logged as STATUS_FAILED,
        // using the first 40 characters of the URL as its title.
        val resolver = Resolvers.pick(url)
        if (resolver == null) {
            setStatus("暂时不支持这种链接格式")
            HistoryStore.track(
                this, title = url.take(40), url = url, source = "unknown",
                status = HistoryItem.STATUS_FAILED, detail = "不支持的链接格式"
            )
            refreshHistory()
            return
        }

        // Hides the previous result and disables the button, so no second parse starts until the
        // finally block re-enables it.
        cardResult.visibility = View.GONE
        btnParse.isEnabled = false
        hideKeyboard()
        setStatus("正在解析…")

        scope.launch {
            try {
                // Only resolve runs on the IO dispatcher; the rest of the block runs on the main
                // thread.
                val result = withContext(Dispatchers.IO) { resolver.resolve(url) }
                currentResult = result
                showResult(result)
                // A success is logged as STATUS_PARSED under the result's own sourceUrl, together
                // with its title, cover and duration.
                HistoryStore.track(
                    this@MainActivity, title = result.title, url = result.sourceUrl,
                    source = Resolvers.labelFor(result.source), status = HistoryItem.STATUS_PARSED,
                    detail = "已解析，可下载", coverUrl = result.coverUrl,
                    durationMs = result.durationMs
                )
                refreshHistory()
                setStatus("解析成功，点「下载音频」")
            } catch (e: Exception) {
                // Clearing the result makes doDownload refuse until a new parse succeeds; the
                // failure is logged as STATUS_FAILED, the exception message and the first 28
                // characters of the input.
                currentResult = null
                val msg = e.message ?: "未知错误"
                setStatus("解析失败：$msg")
                HistoryStore.track(
                    this@MainActivity, title = "解析失败：${raw.take(28)}", url = url,
                    source = "未识别", status = HistoryItem.STATUS_FAILED, detail = msg
                )
                refreshHistory()
            } finally {
                btnParse.isEnabled = true
            }
        }
    }

    /**
     * The meta line joins the source label, the duration and the stream kind; a 65,000 ms video
     * result shows "label · 1:05 · 视频流 · 自动提取音轨".
     */
    private fun showResult(r: ResolveResult) {
        tvResTitle.text = r.title
        Cover.apply(tvResCover, r.title, 14f)
        val dur = formatDuration(r.durationMs)
        val kind = if (r.audioOnly) "纯音频流" else "视频流 · 自动提取音轨"
        tvResMeta.text = "${Resolvers.labelFor(r.source)} · $dur · $kind"
        cardResult.visibility = View.VISIBLE
        // The card starts transparent and 16 dp lower, then fades and slides into place over 220
        // ms.
        cardResult.alpha = 0f
        cardResult.translationY = 16f * resources.displayMetrics.density
        cardResult.animate().alpha(1f).translationY(0f).setDuration(220).start()
    }

    // ---------- 下载 ----------

    private fun doDownload() {
        // Works from the last successful resolve; without one, only a hint is shown.
        val r = currentResult
        if (r == null) {
            setStatus("请先解析链接")
            return
        }
        // The button stays disabled until the finally block, so the same result cannot be
        // downloaded twice at once.
        btnDownload.isEnabled = false
        setStatus("下载中 0%…")

        scope.launch {
            try {
                // Progress callbacks go through runOnUiThread, so they update the status whichever
                // thread calls them.
                val item = Downloader.download(this@MainActivity, r) { percent: Int ->
                    runOnUiThread { setStatus("下载中 $percent%…") }
                }
                // Marks the history entry by the result's source URL, then reloads both lists so
                // the new file and the changed entry appear.
                HistoryStore.markDownloaded(this@MainActivity, r.sourceUrl)
                refreshLibrary()
                refreshHistory()
                setStatus("已保存：${item.title}")
                // Bytes to MiB with one decimal; 5,242,880 bytes shows as "已保存 5.0 MB".
                val sizeMb = item.sizeBytes / 1024.0 / 1024.0
                Toast.makeText(
                    this@MainActivity,
                    String.format(Locale.CHINA, "已保存 %.1f MB", sizeMb),
                    Toast.LENGTH_SHORT,
                ).show()
            } catch (e: Exception) {
                setStatus("下载失败：${e.message ?: "未知错误"}")
            } finally {
                btnDownload.isEnabled = true
            }
        }
    }

    // ---------- 管理 ----------

    private fun refreshLibrary() {
        // Each call swaps in a fresh list read from Library; the count label is blank when the
        // list is empty.
        items = Library.list(this)
        libraryAdapter.submit(items)
        emptyLibrary.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        tvLibraryCount.text = if (items.isEmpty()) "" else "共 ${items.size} 首"
    }

    private fun refreshHistory() {
        // Like refreshLibrary, this swaps in a fresh list from HistoryStore and toggles the empty
        // view.
        historyItems = HistoryStore.list(this)
        historyAdapter.submit(historyItems)
        emptyHistory.visibility = if (historyItems.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun confirmDelete(item: AudioItem) {
        AlertDialog.Builder(this)
            .setTitle("删除这条音频？")
            .setMessage(item.title)
            .setPositiveButton("删除") { _, _ ->
                Library.remove(this, item)
                // The item is removed only after the positive button is pressed, and the list is
                // then reloaded from storage rather than edited in place.
                refreshLibrary()
                setStatus("已删除")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmClearHistory() {
        // No dialog when there is nothing to clear; clearing removes records only, and downloaded
        // files are kept.
        if (historyItems.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("清空历史记录？")
            .setMessage("只清空记录，已下载的音频不受影响")
            .setPositiveButton("清空") { _, _ ->
                HistoryStore.clear(this)
                refreshHistory()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------- 播放 ----------

    private fun playItem(item: AudioItem) {
        // PlayerService gets a PLAY action with the item id and is started as a foreground
        // service.
        val intent = Intent(this, PlayerService::class.java).apply {
            action = PlayerService.ACTION_PLAY
            putExtra("id", item.id)
        }
        ContextCompat.startForegroundService(this, intent)
        // The mini player shows at once from the item's saved progress and duration, before the
        // service broadcasts its real state.
        bindMiniPlayer(true, item.title, true, item.progressMs, item.durationMs)
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun sendControl(action: String) {
        // A plain startService carrying only the action; the service decides what the action does.
        startService(Intent(this, PlayerService::class.java).setAction(action))
    }

    private fun bindMiniPlayer(
        hasItem: Boolean, title: String, playing: Boolean, pos: Long, dur: Long
    ) {
        // With no current item, the mini player is hidden and the rest is skipped.
        if (!hasItem) {
            miniPlayer.visibility = View.GONE
            return
        }
        miniPlayer.visibility = View.VISIBLE
        Cover.apply(tvMiniCover, title, 14f)
        tvMiniTitle.text = title
        // Shows position, duration and state; pos 65,000 with dur 3,725,000 gives "1:05 / 1:02:05
        // · 播放中".
        tvMiniMeta.text = "${formatDuration(pos)} / ${formatDuration(dur)} · ${if (playing) "播放中" else "已暂停"}"
        btnMiniPlay.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        btnMiniPlay.contentDescription = if (playing) "暂停" else "播放"
        // The play icon is always tinted opaque white, whatever the theme.
        btnMiniPlay.setColorFilter(Color.WHITE)
    }

    // ---------- 工具 ----------

    fun setStatus(msg: String) { tvStatus.visibility = View.VISIBLE; tvStatus.text = msg }

    /**
     * Any failure while hiding the keyboard is ignored; clearing focus also moves the cursor out
     * of the link box.
     */
    private fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(etLink.windowToken, 0)
            etLink.clearFocus()
        } catch (_: Exception) {}
    }

    /**
     * Whole seconds only, with minutes and seconds padded to two digits and hours shown only when
     * non-zero: 3,725,000 ms is 3725 s, giving 1:02:05; 65,000 ms gives 1:05; zero or negative
     * gives 0:00.
     */
    private fun formatDuration(ms: Long): String {
        if (ms <= 0) return "0:00"
        val total = ms / 1000
        val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
        return if (h > 0) String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.CHINA, "%d:%02d", m, s)
    }

    /**
     * The receiver lives only between onStart and onStop, the same window in which the mini player
     * is visible to the user.
     */
    override fun onStart() {
        super.onStart()
        // 播放状态广播只在应用内部接收
        ContextCompat.registerReceiver(
            this,
            stateReceiver,
            IntentFilter(PlayerService.BROADCAST_STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Catches up on state that changed while the activity was stopped and not receiving
        // broadcasts.
        restorePlayerState()
    }

    override fun onStop() {
        // Errors from unregistering are swallowed, for example when the receiver is not
        // registered.
        try { unregisterReceiver(stateReceiver) } catch (_: Exception) {}
        super.onStop()
    }

    /**
     * Delivers a later cache or share intent to an instance that is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Cancelling the scope stops any feed, parse or download coroutine, so none of them writes to
     * destroyed views.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /**
     * Held as a property, so onStart registers and onStop unregisters the same instance.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Missing extras fall back to false, empty and 0, so a broadcast without has_item
            // hides the mini player.
            val hasItem = intent?.getBooleanExtra("has_item", false) ?: false
            val title = intent?.getStringExtra("title") ?: ""
            val playing = intent?.getBooleanExtra("playing", false) ?: false
            val pos = intent?.getLongExtra("position", 0L) ?: 0L
            val dur = intent?.getLongExtra("duration", 0L) ?: 0L
            bindMiniPlayer(hasItem, title, playing, pos, dur)
        }
    }
}
