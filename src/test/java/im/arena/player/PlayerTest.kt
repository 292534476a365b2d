/*
 * Robolectric tests that drive the Player through ExampleActivity on a ShadowMediaPlayer. Each
 * test hosts the activity with an Intent, taps or calls the player, moves the main looper's clock
 * on, then checks which views show, their icons and the MediaPlayer's state. Before each test the
 * shadow's create listener keeps the newest MediaPlayer, and a 65-second video is registered at
 * the test URL, so nothing is fetched. The timings all follow that media: 200 ms to prepare, and
 * controls that hide after 5 s of play.
 */
package im.arena.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.Parcelable
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var controller: ActivityController<ExampleActivity>
    private lateinit var player: Player
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * The video is 65 000 ms long and takes 200 ms to prepare. bufferingShowsOnlyProgress adds an
     * underrun to this same registered instance.
     */
    private val media = MediaInfo(65000, 200)

    @Before
    fun registerMedia() {
        // Every MediaPlayer created afterwards is kept here, so once a second Player is built the
        // field points at the newer one.
        ShadowMediaPlayer.setCreateListener { created, _ -> mediaPlayer = created }
        register(media)
    }

    /**
     * ShadowMediaPlayer answers for this URI with the given info. Registering again under the same
     * URI, as timeTextShowsHoursFromAnHour does, replaces the earlier info in its map.
     */
    private fun register(info: MediaInfo) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(VIDEO), null), info)

    private fun host(thumbnailUrl: String? = null) {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.VIDEO_URL, VIDEO).putExtra(ExampleActivity.THUMBNAIL_URL, thumbnailUrl)
        // setup runs create, start, postCreate, resume and visible, so the Player is configured
        // and attached before the test goes on.
        controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        player = controller.get().player
    }

    private fun <T : View> view(id: Int): T = player.findViewById(id)
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    /**
     * createdFromResId names the resource a drawable was made from, or is -1 when it came from
     * none.
     */
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    /**
     * Moves the paused main looper's clock on by millis and runs every task due in that span. That
     * includes handler posts such as the heartbeat and the shadow media player's prepare, seek,
     * buffering and completion events.
     */
    private fun idle(millis: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun tapState() = view<View>(R.id.player_image_view_state).performClick()
    private fun state() = shadowOf(mediaPlayer).state

    /**
     * Tap to load, then wait out the 200 ms preparation, which leaves the video playing from about
     * position 0.
     */
    private fun startPlaying() {
        host()
        tapState()
        idle(200)
    }

    @Test
    fun embedsAndConfigures() {
        // A file path serves as the thumbnail URL, so Glide reads and decodes the PNG from disk.
        host(File("src/main/res/drawable/player_vector_play.png").absolutePath)
        assertEquals(R.drawable.player_vector_placeholder_thumbnail, icon(R.id.player_image_view_thumb))
        assertTrue(shown(R.id.player_image_view_thumb) && shown(R.id.player_image_view_state))
        assertEquals(R.drawable.player_vector_play, icon(R.id.player_image_view_state))
        // Glide decodes on its own threads, so each round sleeps 10 ms of real time and then idles
        // the looper to deliver the result. At most 300 rounds, about 3 s, pass before the checks
        // below.
        repeat(300) { if (icon(R.id.player_image_view_thumb) == PLACEHOLDER) { Thread.sleep(10); idle(10) } }
        assertTrue(view<ImageView>(R.id.player_image_view_thumb).drawable is BitmapDrawable)
        // The loaded bitmap comes from no resource, unlike the placeholder.
        assertEquals(-1, icon(R.id.player_image_view_thumb))
    }

    @Test
    fun tapStartsAndControlsHideWhilePlaying() {
        host()
        tapState()
        assertTrue(shown(R.id.player_progress))
        assertFalse(shown(R.id.player_image_view_thumb) || shown(R.id.player_image_view_state))
        // The tap only starts an asynchronous prepare, and the progress view shows until
        // onPrepared arrives.
        assertEquals(State.PREPARING, state())
        // 200 ms is the media's preparation delay, after which playback starts and the pause icon
        // replaces play.
        idle(200)
        assertTrue(player.isPlaying() && mediaPlayer.isPlaying)
        assertFalse(shown(R.id.player_progress))
        assertTrue(shown(R.id.player_group_media_control) && shown(R.id.player_image_view_state))
        assertEquals(R.drawable.player_vector_pause, icon(R.id.player_image_view_state))
        // After 5 s of uninterrupted play, the controls and the state icon hide.
        idle(5000)
        assertFalse(shown(R.id.player_group_media_control) || shown(R.id.player_image_view_state))
    }

    @Test
    fun pausesAndResumes() {
        startPlaying()
        tapState()
        assertEquals(State.PAUSED, state())
        assertEquals(R.drawable.player_vector_play, icon(R.id.player_image_view_state))
        tapState()
        assertEquals(State.STARTED, state())
        player.pause()
        assertFalse(player.isPlaying())
        // Regaining window focus resumes a player that was paused by a call.
        player.dispatchWindowFocusChanged(true)
        assertTrue(player.isPlaying() && mediaPlayer.isPlaying)
    }

    @Test
    fun stopShowsThumbnailAndTapLoadsFromStart() {
        startPlaying()
        idle(3000)
        // After 3 s of play, stop leaves the MediaPlayer STOPPED. The next tap has to prepare
        // again, so playback restarts below 1000 ms.
        player.stop()
        assertEquals(State.STOPPED, state())
        assertTrue(shown(R.id.player_image_view_thumb) && shown(R.id.player_image_view_state))
        assertFalse(shown(R.id.player_group_media_control))
        assertEquals(R.drawable.player_vector_play, icon(R.id.player_image_view_state))
        tapState()
        assertEquals(State.PREPARING, state())
        idle(200)
        assertTrue(player.isPlaying() && mediaPlayer.currentPosition < 1000)
    }

    @Test
    fun heartbeatShowsProgressBufferAndTime() {
        startPlaying()
        // The player's buffering listener is read from MediaPlayer's private field and called
        // directly to report 40% buffered.
        ReflectionHelpers.getField<MediaPlayer.OnBufferingUpdateListener>(mediaPlayer, "mOnBufferingUpdateListener")
            .onBufferingUpdate(mediaPlayer, 40)
        // Worked numbers: about 13.5 s of 65 s played is 20.8 on a bar of 100, cut to 20. The
        // secondary progress is the reported 40. The time rounds down to 00:13, and the 65 s total
        // prints as 01:05.
        idle(13550)
        val seekBar = view<SeekBar>(R.id.player_seek_bar_progress)
        assertEquals(20, seekBar.progress)
        assertEquals(40, seekBar.secondaryProgress)
        assertEquals("00:13 / 01:05", view<TextView>(R.id.player_text_view_time).text.toString())
        assertEquals(65000L, player.duration())
    }

    @Test
    fun releasingSeekBarSeeksByItsOwnMax() {
        startPlaying()
        val seekBar = view<SeekBar>(R.id.player_seek_bar_progress)
        // The seek target scales by the bar's own max, not by 100: 50 / 200 × 65 000 = 16 250 ms.
        seekBar.max = 200
        seekBar.progress = 50
        player.onStopTrackingTouch(seekBar)
        // Idling 0 ms still runs the tasks already due, which lets the posted seek land.
        idle()
        assertEquals(16250, mediaPlayer.currentPosition)
    }

    @Test
    fun touchesToggleControlsWhilePlaying() {
        startPlaying()
        val video = view<View>(R.id.player_view)
        // Two ACTION_DOWN events go to the video view. The first hides the controls shown right
        // after the start, and the second brings them back.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertFalse(shown(R.id.player_group_media_control) || shown(R.id.player_image_view_state))
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(shown(R.id.player_group_media_control) && shown(R.id.player_image_view_state))
    }

    @Test
    fun bufferingShowsOnlyProgress() {
        // Changes the registered media before play: at 6000 ms of playback it stalls for 1000 ms,
        // which fires buffering start and then buffering end.
        media.scheduleBufferUnderrunAtOffset(6000, 1000)
        startPlaying()
        idle(6000)
        assertTrue(shown(R.id.player_progress))
        assertFalse(shown(R.id.player_group_media_control) || shown(R.id.player_image_view_state))
        // Once buffering ends the controls come back, even though 5 s of play had already hidden
        // them.
        idle(1000)
        assertFalse(shown(R.id.player_progress))
        assertTrue(shown(R.id.player_group_media_control) && shown(R.id.player_image_view_state))
    }

    @Test
    fun completionShowsThumbnailAndTapReloads() {
        startPlaying()
        // Idling the full 65 000 ms duration runs the video to completion.
        idle(65000)
        assertFalse(player.isPlaying())
        assertTrue(shown(R.id.player_image_view_thumb) && shown(R.id.player_image_view_state))
        assertEquals(R.drawable.player_vector_play, icon(R.id.player_image_view_state))
        tapState()
        assertEquals(State.PREPARING, state())
    }

    @Test
    fun fullScreenButtonSwapsOrientationAndLandscapeHidesBars() {
        host()
        val button = view<View>(R.id.player_image_view_full_screen)
        button.performClick()
        // The button toggles the requested orientation between sensor landscape and portrait. The
        // configuration change itself is dispatched by hand so the system bars can be checked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().requestedOrientation)
        assertTrue(player.isFullScreen())
        assertEquals(R.drawable.player_vector_exit_full_screen, icon(R.id.player_image_view_full_screen))
        player.dispatchConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // Landscape sets the fullscreen system UI flag, and back in portrait every flag is cleared
        // to SYSTEM_UI_FLAG_VISIBLE.
        assertTrue(controller.get().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        button.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().requestedOrientation)
        assertEquals(R.drawable.player_vector_enter_full_screen, icon(R.id.player_image_view_full_screen))
        player.dispatchConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, controller.get().window.decorView.systemUiVisibility)
    }

    @Test
    fun lifecyclePausesStopsAndReleases() {
        startPlaying()
        // Activity pause pauses the MediaPlayer, stop stops it, and destroy releases it to END.
        // Destroy also removes the state view's click listener and exactly one lifecycle observer.
        controller.pause()
        assertEquals(State.PAUSED, state())
        controller.stop()
        assertEquals(State.STOPPED, state())
        // The observers are counted before destroy, so the check below sees exactly one removed.
        val observers = (controller.get().lifecycle as LifecycleRegistry).observerCount
        controller.destroy()
        assertEquals(State.END, state())
        assertFalse(view<View>(R.id.player_image_view_state).hasOnClickListeners())
        assertEquals(observers - 1, (controller.get().lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun savedPlayingStateRestoresStoppedAndTapLoads() {
        startPlaying()
        val states = SparseArray<Parcelable>()
        // Android saves view state only for views with an id, so one is generated here. The
        // restored Player must carry the same id to read that state back.
        player.id = View.generateViewId()
        player.saveHierarchyState(states)
        // This Player is configured with no lifecycle owner. Building it points mediaPlayer at its
        // own MediaPlayer through the create listener.
        val restored = Player(controller.get()).apply { id = player.id; configure(null, VIDEO, null) }
        restored.restoreHierarchyState(states)
        // A Player saved while playing restores as not playing, and a tap then loads and plays
        // again.
        assertFalse(restored.isPlaying())
        restored.findViewById<View>(R.id.player_image_view_state).performClick()
        idle(200)
        assertTrue(restored.isPlaying() && mediaPlayer.isPlaying)
    }

    @Test
    fun timeTextShowsHoursFromAnHour() {
        // 3 725 000 ms is 1 h 2 min 5 s. From an hour on, the total shows hours unpadded, as
        // 1:02:05, while the position keeps 00:00.
        register(MediaInfo(3725000, 200))
        startPlaying()
        assertEquals("00:00 / 1:02:05", view<TextView>(R.id.player_text_view_time).text.toString())
    }

    @Test
    fun pauseStopAndCompletionDoNothingUnlessRunning() {
        host()
        // Before any load, pause and stop leave the MediaPlayer IDLE.
        player.pause()
        player.stop()
        assertEquals(State.IDLE, state())
        tapState()
        // A completion while the video is still preparing is ignored: the progress view stays
        // shown and the thumbnail stays hidden.
        shadowOf(mediaPlayer).invokeCompletionListener()
        assertTrue(shown(R.id.player_progress))
        assertFalse(shown(R.id.player_image_view_thumb))
    }

    @Test
    fun controlsStayShownWhenPausedBeforeTheyHide() {
        startPlaying()
        // Pausing before the 5 s hide keeps the controls shown through those 5 s.
        tapState()
        idle(5000)
        assertTrue(shown(R.id.player_group_media_control) && shown(R.id.player_image_view_state))
    }

    @Test
    fun nullThumbnailKeepsPlaceholder() {
        host(null)
        // With no thumbnail URL, the placeholder stays even after Glide's load has had time to
        // run.
        idle(100)
        assertEquals(PLACEHOLDER, icon(R.id.player_image_view_thumb))
    }

    @Test
    fun destroyReleasesPlayerThatNeverLoaded() {
        host()
        // A Player that never loaded still releases its MediaPlayer on destroy.
        controller.pause().stop().destroy()
        assertEquals(State.END, state())
    }

    companion object {
        /**
         * This URL is never fetched, because ShadowMediaPlayer answers for it from the registered
         * MediaInfo.
         */
        const val VIDEO = "http://localhost/video.mp4"
        val PLACEHOLDER = R.drawable.player_vector_placeholder_thumbnail
    }
}
