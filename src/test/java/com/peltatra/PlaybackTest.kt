/*
 * Checks PlayerService's playback rules through the command intents the app sends it. Robolectric
 * does not run started services by itself, so deliver acts as the host: it builds the service
 * once, passes it each intent an activity started, and idles the main looper. The assertions then
 * read PlayerService's last* fields, the Library record, MainActivity's mini player and
 * PlayerActivity's labels. Before each test, one library item is added, backed by a file and a
 * ShadowMediaPlayer media entry.
 */
package com.peltatra

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.peltatra.data.AudioItem
import com.peltatra.data.Library
import com.peltatra.media.PlayerService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val item = AudioItem("a1", "雨夜钢琴", "web", "https://radio.example.com/7", 3_600_000, "", "a1.m4a", 100, 1L)
    private var service: ServiceController<PlayerService>? = null
    private var startId = 0

    @Before
    fun addItem() {
        // Writes the item's file where Library.audioDir points, so its fileName refers to an
        // existing file.
        val file = File(Library.audioDir(ctx), item.fileName).apply { writeBytes(ByteArray(100)) }
        Library.add(ctx, item)
        // ShadowMediaPlayer only prepares data sources it has media info for; this gives the file
        // a duration of 3_600_000 ms (one hour) with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
    }

    /** The host's part: starts PlayerService (once) and hands it the intent the app sent. */
    private fun deliver(intent: Intent) {
        // Reuses the running controller with the new intent, or builds and creates the service on
        // the first delivery and after service has been cleared.
        val s = service?.withIntent(intent) ?: Robolectric.buildService(PlayerService::class.java, intent).create()
        service = s
        // Each delivery gets a new, increasing start id, as it would from the system.
        s.startCommand(0, ++startId)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun command(action: String, extra: Intent.() -> Unit = {}) =
        Intent(ctx, PlayerService::class.java).setAction("com.peltatra.action.$action").apply(extra)

    /**
     * Moves the main looper's clock forward so that scheduled timer and progress tasks run.
     */
    private fun idleMinutes(m: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(m))

    @Test
    fun libraryItemPlaysAndIsControlledFromMiniPlayerAndPlayerScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        activity.findViewById<View>(R.id.navLibrary).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rvLibrary)
        // Tapping a library row starts the service rather than playing inside the activity, and
        // deliver passes that intent on.
        rv.row(0).performClick()
        deliver(shadowOf(activity).nextStartedService)
        val miniMeta = activity.findViewById<TextView>(R.id.tvMiniMeta)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.miniPlayer).visibility)
        // Position 0 against the one-hour duration, which is formatted with hours.
        assertEquals("0:00 / 1:00:00 · 播放中", miniMeta.text.toString())

        // The row tap also started PlayerActivity, which is built from that intent.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val screen = player.get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        assertEquals("雨夜钢琴", text(R.id.tvPlayerTitle))
        assertEquals("正在播放 · 本地音频", text(R.id.tvPlayerMeta))
        assertEquals("1:00:00", text(R.id.tvDuration))

        // The mini player and the player screen both send a toggle, and both views must follow the
        // service state.
        activity.findViewById<View>(R.id.btnMiniPlay).performClick()
        deliver(shadowOf(activity).nextStartedService)
        assertTrue(miniMeta.text.endsWith("已暂停"))
        assertEquals("已暂停 · 本地音频", text(R.id.tvPlayerMeta))
        screen.findViewById<View>(R.id.btnPlayPause).performClick()
        deliver(shadowOf(screen).nextStartedService)
        assertEquals("正在播放 · 本地音频", text(R.id.tvPlayerMeta))

        val seekBar = screen.findViewById<SeekBar>(R.id.seekBar)
        // Setting progress sends nothing by itself; the listener's stop-tracking call triggers the
        // seek to 30 seconds.
        seekBar.progress = 30_000
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        deliver(shadowOf(screen).nextStartedService)
        assertEquals("0:30", text(R.id.tvPosition))

        screen.findViewById<View>(R.id.btnTimer).performClick()
        val timer = ShadowDialog.getLatestDialog() as AlertDialog
        timer.listView.performItemClick(null, 0, 0) // 15 分钟
        deliver(shadowOf(screen).nextStartedService)
        // The 15-minute timer is still pending after 14 minutes and pauses playback during the
        // 15th.
        idleMinutes(14)
        assertTrue(PlayerService.lastPlaying)
        idleMinutes(1)
        assertFalse(PlayerService.lastPlaying)
        assertEquals("已暂停 · 本地音频", text(R.id.tvPlayerMeta))
        val pausedAt = PlayerService.lastPosition
        assertTrue(pausedAt in 930_000L until 931_000L) // 0:30 plus the 15 minutes played

        screen.findViewById<View>(R.id.btnStop).performClick()
        deliver(shadowOf(screen).nextStartedService)
        assertTrue(screen.isFinishing)
        // Stop clears the item, hides the mini player, closes the screen, stops the service itself
        // and saves the paused position to the library.
        assertFalse(PlayerService.lastHasItem)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.miniPlayer).visibility)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals(pausedAt, Library.list(ctx)[0].progressMs)

        // Dropping the controller makes the next delivery create a new service, as after a
        // restart.
        service = null
        deliver(command("PLAY") { putExtra("id", item.id) })
        // The new service resumes from the saved progress.
        assertEquals(pausedAt, PlayerService.lastPosition)
        assertTrue(PlayerService.lastPlaying)
        player.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    @Test
    fun sleepZeroCancelsAndSeekAndProgressFollowTheRules() {
        deliver(command("PLAY") { putExtra("id", item.id) })
        deliver(command("SLEEP") { putExtra("minutes", 15) })
        // Sleep with 0 minutes cancels the 15-minute timer, so playback continues past 16 minutes.
        deliver(command("SLEEP") { putExtra("minutes", 0) })
        idleMinutes(16)
        assertTrue(PlayerService.lastPlaying)
        // Progress is saved while playing, without a pause or stop.
        assertTrue(Library.list(ctx)[0].progressMs >= 15 * 60_000L)

        deliver(command("SEEK") { putExtra("seek_ms", 99_999_999L) })
        // A seek past the end is clamped to the one-hour duration.
        assertEquals(3_600_000L, PlayerService.lastPosition)
        deliver(command("SEEK") { putExtra("seek_ms", 60_000L) })
        // The seek position is written to the library immediately.
        assertEquals(60_000L, Library.list(ctx)[0].progressMs)

        // An unknown id leaves the current item loaded.
        deliver(command("PLAY") { putExtra("id", "no-such-item") })
        assertEquals("雨夜钢琴", PlayerService.lastTitle)
        deliver(command("STOP"))
        assertFalse(PlayerService.lastHasItem)
        assertEquals("", PlayerService.lastTitle)
        // Toggling with no item loaded must not start playback.
        deliver(command("TOGGLE"))
        assertFalse(PlayerService.lastPlaying)
    }
}
