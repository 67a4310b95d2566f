/*
 * Plays one library item in the foreground. Screens send commands as intents whose action picks
 * the command (PLAY with the item id, TOGGLE, SEEK, SLEEP, STOP). Every change, and about once a
 * second while playing, is broadcast to this package as com.peltatra.PLAYER_STATE and kept in the
 * companion's last* fields for screens that start later. The position is saved through
 * Library.updateProgress on pause, stop, completion and every few seconds while playing.
 */
package com.peltatra.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.peltatra.PlayerActivity
import com.peltatra.R
import com.peltatra.data.AudioItem
import com.peltatra.data.Library

/**
 * The service runs on the main thread, because Android calls service callbacks there, and handler
 * posts to the main looper. MediaPlayer listeners also come back on the looper of the thread that
 * created the player. So play, pause, the ticker and the sleep timer never run at the same time,
 * and the fields below need no locking.
 */
class PlayerService : Service() {

    companion object {
        const val ACTION_PLAY = "com.peltatra.action.PLAY"
        const val ACTION_TOGGLE = "com.peltatra.action.TOGGLE"
        const val ACTION_SEEK = "com.peltatra.action.SEEK"
        const val ACTION_SLEEP = "com.peltatra.action.SLEEP"
        const val ACTION_STOP = "com.peltatra.action.STOP"
        const val BROADCAST_STATE = "com.peltatra.PLAYER_STATE"
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1
        /**
         * With SAVE_EVERY_TICKS at 5, a one-second tick means the position is saved about every
         * five seconds while playing.
         */
        private const val TICK_MS = 1000L
        private const val SAVE_EVERY_TICKS = 5

        /** 最近一次播放状态，供之后才打开的界面读取。 */
        @Volatile var lastHasItem = false
        @Volatile var lastTitle = ""
        @Volatile var lastPlaying = false
        @Volatile var lastPosition = 0L
        @Volatile var lastDuration = 0L
    }

    /**
     * The ticker and the sleep timer are both posted here. Every removeCallbacks call must use
     * this same handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When this is null, nothing is loaded. onStartCommand relies on that to decide whether to
     * call stopSelf.
     */
    private var player: MediaPlayer? = null
    private var item: AudioItem? = null
    /**
     * This counts ticker runs since the service was created. Only its remainder modulo
     * SAVE_EVERY_TICKS matters.
     */
    private var ticks = 0

    private val ticker = object : Runnable {
        override fun run() {
            // The chain stops by itself once the player is not playing, for example after
            // completion. No removeCallbacks is needed for that case.
            if (player?.isPlaying != true) return
            if (++ticks % SAVE_EVERY_TICKS == 0) saveProgress()
            // Passing notify=false sends only the broadcast. The notification is not rebuilt every
            // second.
            publish(notify = false)
            handler.postDelayed(this, TICK_MS)
        }
    }
    /**
     * The timer pauses rather than stops. The item stays loaded and the notification shows the
     * paused state.
     */
    private val sleepTimer = Runnable { pause() }

    /**
     * Binding is refused, so screens control playback only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null intent or an unknown action runs no command and falls through to the stopSelf check
     * below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> play(intent.getStringExtra("id"))
            // If nothing is loaded, resume returns at once.
            ACTION_TOGGLE -> if (player?.isPlaying == true) pause() else resume()
            // If the extra is missing, the seek goes to 0, the start of the item.
            ACTION_SEEK -> seek(intent.getLongExtra("seek_ms", 0L))
            // If the extra is missing, minutes is 0, which cancels any pending sleep timer.
            ACTION_SLEEP -> sleep(intent.getIntExtra("minutes", 0))
            ACTION_STOP -> stop()
        }
        // A start that leaves nothing loaded has nothing to keep running for.
        if (player == null) stopSelf(startId)
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // it is killed.
        return START_NOT_STICKY
    }

    private fun play(id: String?) {
        // An id that is not in the library returns here and leaves any current playback untouched.
        val next = Library.list(this).firstOrNull { it.id == id } ?: return
        val mp = MediaPlayer()
        try {
            mp.setDataSource(Library.fileOf(this, next).absolutePath)
            mp.prepare()
        } catch (e: Exception) {
            // A file that cannot be opened leaves the current playback as it is.
            mp.release()
            return
        }
        // The outgoing item's position is saved before release, because release nulls player and
        // saveProgress needs it.
        saveProgress()
        release()
        // A finished item saved 0, so it starts over; otherwise playback resumes where it stopped.
        if (next.progressMs in 1 until mp.duration) mp.seekTo(next.progressMs.toInt())
        mp.setOnCompletionListener { onCompleted() }
        // This listener fires for this resume seek and for every later seek. Each one saves the
        // new position and refreshes the notification.
        mp.setOnSeekCompleteListener { saveProgress(); publish() }
        player = mp
        item = next
        mp.start()
        // publish runs with notify true, so the first play calls startForeground through
        // showNotification.
        startTicking()
        publish()
    }

    private fun resume() {
        val mp = player ?: return
        // MediaPlayer continues from the paused position. After completion it starts over from the
        // beginning.
        mp.start()
        startTicking()
        publish()
    }

    /**
     * pause can be called when already paused. It still saves the position and republishes, so a
     * sleep timer that fires while paused does no harm.
     */
    private fun pause() {
        val mp = player ?: return
        if (mp.isPlaying) mp.pause()
        handler.removeCallbacks(ticker)
        saveProgress()
        publish()
    }

    private fun seek(ms: Long) {
        val mp = player ?: return
        // Saved and published once the player reports the seek complete.
        mp.seekTo(ms.coerceIn(0L, mp.duration.toLong()).toInt())
    }

    /** 睡眠定时：minutes 分钟后暂停；0 取消。 */
    private fun sleep(minutes: Int) {
        // Any earlier timer is removed first, so at most one sleep timer is pending.
        handler.removeCallbacks(sleepTimer)
        // The multiplication is done in Long. For example, 90 minutes gives 5400000 ms.
        if (minutes > 0) handler.postDelayed(sleepTimer, minutes * 60_000L)
    }

    private fun stop() {
        // Order matters here: save before release, and clear item before publish. The broadcast
        // then reports has_item false and no notification is rebuilt. Back in onStartCommand,
        // player is null, so stopSelf follows.
        saveProgress()
        release()
        item = null
        handler.removeCallbacks(sleepTimer)
        publish()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * The player and item stay loaded, so TOGGLE plays the item again from the start. The stored
     * progress becomes 0, so a later PLAY of this id also starts over.
     */
    private fun onCompleted() {
        handler.removeCallbacks(ticker)
        item?.let { Library.updateProgress(this, it.id, 0L) }
        publish()
    }

    private fun startTicking() {
        // Removing any pending tick first keeps a repeated resume from starting a second tick
        // chain.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, TICK_MS)
    }

    /**
     * Nothing is written unless both an item and a player are present.
     */
    private fun saveProgress() {
        val mp = player ?: return
        val current = item ?: return
        Library.updateProgress(this, current.id, mp.currentPosition.toLong())
    }

    private fun release() {
        // The ticker is cancelled before the player is released, so no tick reads a released
        // player.
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
    }

    /** 更新静态状态、发广播；notify 时刷新前台通知（每秒的进度更新不必重建通知）。 */
    private fun publish(notify: Boolean = true) {
        val mp = player
        val current = item
        // has_item is true only when both a player and an item are set. With nothing loaded,
        // position and duration are sent as 0.
        lastHasItem = mp != null && current != null
        lastTitle = current?.title ?: ""
        lastPlaying = mp?.isPlaying == true
        lastPosition = mp?.currentPosition?.toLong() ?: 0L
        lastDuration = mp?.duration?.toLong() ?: 0L
        // setPackage limits delivery to receivers in this app's own package.
        sendBroadcast(
            Intent(BROADCAST_STATE).setPackage(packageName)
                .putExtra("has_item", lastHasItem)
                .putExtra("title", lastTitle)
                .putExtra("playing", lastPlaying)
                .putExtra("position", lastPosition)
                .putExtra("duration", lastDuration)
        )
        if (notify && lastHasItem) showNotification()
    }

    private fun showNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26 and above, the low-importance channel is created once and reused after that.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Tapping the notification body opens PlayerActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, PlayerActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (lastPlaying) R.drawable.ic_play else R.drawable.ic_pause)
            .setContentTitle(lastTitle)
            .setContentText(getString(if (lastPlaying) R.string.state_playing else R.string.state_paused))
            .setContentIntent(open)
            .setOngoing(lastPlaying)
            .setOnlyAlertOnce(true)
            .addAction(
                if (lastPlaying) R.drawable.ic_pause else R.drawable.ic_play,
                getString(if (lastPlaying) R.string.action_pause else R.string.action_play),
                command(ACTION_TOGGLE, 1),
            )
            .addAction(R.drawable.ic_stop, getString(R.string.action_stop), command(ACTION_STOP, 2))
            .build()
        // On API 29 and above, the foreground type is declared as media playback.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The PendingIntent sends the action back to onStartCommand. Each action has its own request
     * code.
     */
    private fun command(action: String, requestCode: Int): PendingIntent = PendingIntent.getService(
        this, requestCode, Intent(this, PlayerService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE
    )

    override fun onDestroy() {
        // The sleep timer is cancelled and progress is saved before the player is released.
        handler.removeCallbacks(sleepTimer)
        saveProgress()
        release()
        // Screens are told only if an item was still loaded. After stop, item is already null, so
        // no second broadcast is sent.
        if (item != null) {
            item = null
            publish()
        }
        super.onDestroy()
    }
}
