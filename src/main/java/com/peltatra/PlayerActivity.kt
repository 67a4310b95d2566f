/*
 * Shows the current track and relays the user's playback commands to PlayerService as startService
 * intents whose action strings select the command. State comes in two ways: onCreate first renders
 * the service's static last-known values, then broadcasts received between onStart and onStop
 * refresh the screen through render. The seeking flag is shared by the seek bar listener and
 * render, so that a drag in progress is never overwritten by incoming position updates.
 */
package com.peltatra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.peltatra.media.PlayerService
import com.peltatra.util.Cover
import java.util.Locale

/** 播放界面：封面 + 播控 + 定时 + 进度 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvCover: TextView
    private lateinit var tvPosition: TextView
    private lateinit var tvDuration: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var btnPlayPause: ImageView
    private var durationMs: Long = 0
    /**
     * True from the moment a drag starts until it ends; while true, render leaves seekBar.progress
     * and tvPosition alone.
     */
    private var seeking = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // A state broadcast without has_item closes this screen, because nothing is loaded to
            // show.
            if (!intent.getBooleanExtra("has_item", false)) { finish(); return }
            durationMs = intent.getLongExtra("duration", 0)
            render(
                intent.getStringExtra("title") ?: "",
                intent.getBooleanExtra("playing", false),
                intent.getLongExtra("position", 0),
                durationMs
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        tvTitle = findViewById(R.id.tvPlayerTitle)
        tvMeta = findViewById(R.id.tvPlayerMeta)
        tvCover = findViewById(R.id.tvPlayerCover)
        tvPosition = findViewById(R.id.tvPosition)
        tvDuration = findViewById(R.id.tvDuration)
        seekBar = findViewById(R.id.seekBar)
        btnPlayPause = findViewById(R.id.btnPlayPause)

        findViewById<ImageView>(R.id.btnCollapse).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btnMore).setOnClickListener { showActions() }
        findViewById<ImageView>(R.id.btnStop).setOnClickListener {
            startService(Intent(this, PlayerService::class.java).setAction(PlayerService.ACTION_STOP))
            finish()
        }
        findViewById<ImageView>(R.id.btnTimer).setOnClickListener { showSleepDialog() }
        btnPlayPause.setOnClickListener {
            startService(Intent(this, PlayerService::class.java).setAction(PlayerService.ACTION_TOGGLE))
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags update the position label here, so the label follows the thumb
            // before any seek is sent.
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) tvPosition.text = format(progress.toLong())
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { seeking = true }
            // The seek is sent once, on release, with the progress value in milliseconds, because
            // render sets seekBar.max to the duration in milliseconds.
            override fun onStopTrackingTouch(sb: SeekBar?) {
                seeking = false
                startService(
                    Intent(this@PlayerActivity, PlayerService::class.java)
                        .setAction(PlayerService.ACTION_SEEK)
                        .putExtra("seek_ms", sb?.progress?.toLong() ?: 0L)
                )
            }
        })

        // 用服务的最近状态先渲染
        render(
            PlayerService.lastTitle,
            PlayerService.lastPlaying,
            PlayerService.lastPosition,
            PlayerService.lastDuration
        )
    }

    private fun render(title: String, playing: Boolean, position: Long, duration: Long) {
        val t = title.ifBlank { "未在播放" }
        tvTitle.text = t
        Cover.apply(tvCover, t, 28f)
        tvMeta.text = (if (playing) "正在播放" else "已暂停") + " · 本地音频"
        btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        // Position is clamped to the duration, so position 5000 with duration 4000 puts the thumb
        // at 4000.
        if (duration > 0) {
            seekBar.max = duration.toInt()
            if (!seeking) seekBar.progress = position.toInt().coerceIn(0, duration.toInt())
            tvDuration.text = format(duration)
        } else {
            // With an unknown or zero duration the bar falls back to a 0–100 range held at 0, and
            // the duration label reads 0:00.
            seekBar.max = 100
            if (!seeking) seekBar.progress = 0
            tvDuration.text = "0:00"
        }
        // The position label is skipped during a drag, because onProgressChanged is already
        // updating it.
        if (!seeking) tvPosition.text = format(position)
    }

    private fun showSleepDialog() {
        val items = arrayOf("15 分钟", "30 分钟", "45 分钟", "60 分钟", "取消定时")
        AlertDialog.Builder(this)
            .setTitle("睡眠定时")
            .setItems(items) { _, which ->
                val minutes = when (which) {
                    // Choosing the fifth entry, cancel the timer, sends minutes = 0 to the
                    // service; the first four entries map by index to 15, 30, 45 and 60.
                    0 -> 15; 1 -> 30; 2 -> 45; 3 -> 60; else -> 0
                }
                startService(
                    Intent(this, PlayerService::class.java)
                        .setAction(PlayerService.ACTION_SLEEP)
                        .putExtra("minutes", minutes)
                )
            }
            .show()
    }

    private fun showActions() {
        val items = arrayOf("睡眠定时", "停止播放")
        AlertDialog.Builder(this)
            .setTitle("更多")
            .setItems(items) { _, which ->
                when (which) {
                    // This reuses the same sleep dialog as the timer button, so both paths send
                    // identical SLEEP intents.
                    0 -> showSleepDialog()
                    1 -> {
                        startService(Intent(this, PlayerService::class.java).setAction(PlayerService.ACTION_STOP))
                        finish()
                    }
                }
            }
            .show()
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss once at least an hour: 3,725,000 ms gives total
     * 3725 s, h=1, m=2, s=5, so "1:02:05"; 65,000 ms gives "1:05". Zero or negative values give
     * "0:00".
     */
    private fun format(ms: Long): String {
        if (ms <= 0) return "0:00"
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.CHINA, "%d:%02d", m, s)
    }

    override fun onStart() {
        super.onStart()
        // The receiver is not exported, so only broadcasts from within this app reach it.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(PlayerService.BROADCAST_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        // unregisterReceiver throws if the receiver is not registered; any such exception is
        // swallowed so that stopping always completes.
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
        super.onStop()
    }
}
