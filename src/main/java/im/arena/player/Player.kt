package im.arena.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.novoda.noplayer.ContentType
import com.novoda.noplayer.NoPlayer
import com.novoda.noplayer.NoPlayer.BufferStateListener
import com.novoda.noplayer.NoPlayer.CompletionListener
import com.novoda.noplayer.NoPlayer.ErrorListener
import com.novoda.noplayer.NoPlayer.HeartbeatCallback
import com.novoda.noplayer.NoPlayer.PlayerError
import com.novoda.noplayer.NoPlayer.PreparedListener
import com.novoda.noplayer.NoPlayer.StateChangedListener
import com.novoda.noplayer.NoPlayerView
import com.novoda.noplayer.OptionsBuilder
import com.novoda.noplayer.PlayerBuilder
import com.novoda.noplayer.PlayerState as NPlayerState
import im.arena.commons.gone
import im.arena.commons.goneViews
import im.arena.commons.load
import im.arena.commons.visible
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Player is a class that manages a video player, in every state that it may be or achieve.
 * From preparing to completion, including pause, buffering and other variations between both states.
 */
class Player @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr),
    StateChangedListener, PreparedListener, HeartbeatCallback, ErrorListener, CompletionListener,
    BufferStateListener, OnTouchListener, OnSeekBarChangeListener, View.OnClickListener, LifecycleObserver {
    private var videoUrl: String? = null
    private var thumbnailUrl: String? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var noPlayer: NoPlayer
    private var playerState: PlayerState = PlayerState.INITIALIZE
    private val drawableThumbnail: Drawable? = AppCompatResources.getDrawable(context, R.drawable.player_vector_placeholder_thumbnail)

    init {
        // The player is built once per view and shared by every load, until destroy releases it.
        noPlayer = PlayerBuilder()
            .withDowngradedSecureDecoder()
            .withUserAgent("Android/Linux")
            .allowCrossProtocolRedirects()
            .build(context)

        // The layout must be inflated before addListeners, which looks up the child views by id.
        ConstraintLayout.inflate(context, R.layout.player, this)
        layoutParams = ConstraintLayout.LayoutParams(ConstraintSet.MATCH_CONSTRAINT, ConstraintSet.WRAP_CONTENT)

        addListeners()

        updateState(playerState)
    }

    /**
     * Load video and prepare to play and then start
     */
    private fun load() {
        goneViews(this, findViewById<AppCompatImageView>(R.id.player_image_view_thumb), findViewById(R.id.player_group_media_control), findViewById<AppCompatImageView>(R.id.player_image_view_state))
        val progress = findViewById<ContentLoadingProgressBar>(R.id.player_progress)
        visible(progress)
        // LOAD_SOURCE counts as neither playing nor running, so pause(), stop() and lifecycle
        // callbacks do nothing while the source loads. onPrepared then moves the state to PLAYING.
        updateState(PlayerState.LOAD_SOURCE)
        // The view is attached before loadVideo. stop() and onCompletion detach it, so each reload
        // must attach it again.
        noPlayer.attach(findViewById(R.id.player_view))
        noPlayer.loadVideo(Uri.parse(videoUrl), showcaseOptions())
    }

    /**
     * Play the loaded video
     */
    fun play() {
        goneViews(this, findViewById<ContentLoadingProgressBar>(R.id.player_progress), findViewById<AppCompatImageView>(R.id.player_image_view_thumb))
        val group = findViewById<Group>(R.id.player_group_media_control)
        visible(group)
        findViewById<AppCompatImageView>(R.id.player_image_view_state).apply {
            setImageResource(R.drawable.player_vector_pause)
            visible(this)
        }
        hideMediaControl()
        noPlayer.play()
        updateState(PlayerState.PLAYING)
    }

    /**
     * Pause the played video
     */
    fun pause() {
        // Only a PLAYING video can pause. From any other state this call does nothing.
        if (isPlaying()) {
            findViewById<AppCompatImageView>(R.id.player_image_view_state).apply {
                setImageResource(R.drawable.player_vector_play)
            }
            noPlayer.pause()
            updateState(PlayerState.PAUSE)
        }
    }

    /**
     * Stop the video
     */
    fun stop() {
        // Only PLAYING or PAUSE can stop. This keeps onStop and onDetachedFromWindow from acting
        // on a player that never loaded.
        if (isRunning()) {
            goneViews(this, findViewById(R.id.player_group_media_control), findViewById<ContentLoadingProgressBar>(R.id.player_progress))
            findViewById<AppCompatImageView>(R.id.player_image_view_thumb).apply {
                load(this, thumbnailUrl, drawableThumbnail)
                visible(this)
            }
            findViewById<AppCompatImageView>(R.id.player_image_view_state).apply {
                setImageResource(R.drawable.player_vector_play)
                visible(this)
            }
            // Detaches and stops the player without releasing it, so the same instance can load
            // again later.
            noPlayer.detach(findViewById(R.id.player_view))
            noPlayer.stop()
            updateState(PlayerState.STOP)
        }
    }

    /**
     * Set the video to the screen full.
     */
    fun enterFullScreen() {
        // isFullScreen compares against this requested orientation, not the device's current one.
        // Without an AppCompatActivity context this call does nothing.
        getActivityContext()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * Set the video to return the size.
     */
    fun exitFullScreen() {
        getActivityContext()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Indicates if the video is playing or not.
     * @return true if the video is playing or false when not.
     */
    fun isPlaying() = playerState == PlayerState.PLAYING

    /**
     * Indicates if the video is full screen or not.
     * @return true if the video is full screen or false when not.
     */
    fun isFullScreen() = getActivityContext()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    /**
     * This method return the duration of the video.
     * @return the duration of the video
     */
    fun duration() = noPlayer.mediaDurationInMillis()

    override fun onVideoPlaying() {
        // optional
    }

    override fun onVideoPaused() {
        // optional
    }

    override fun onVideoStopped() {
        // optional
    }

    /**
     * Once buffering ends, the controls reappear and the usual delayed hide is scheduled.
     */
    override fun onBufferCompleted() {
        goneViews(this, findViewById<ContentLoadingProgressBar>(R.id.player_progress))
        visible(findViewById(R.id.player_group_media_control))
        visible(findViewById<AppCompatImageView>(R.id.player_image_view_state))
        hideMediaControl()
    }

    override fun onBufferStarted() {
        // While buffering, only the progress indicator stays visible.
        goneViews(this, findViewById(R.id.player_group_media_control), findViewById<AppCompatImageView>(R.id.player_image_view_thumb), findViewById<AppCompatImageView>(R.id.player_image_view_state))
        val progress = findViewById<ContentLoadingProgressBar>(R.id.player_progress)
        visible(progress)
    }

    override fun onError(playerError: PlayerError?) {
        // optional
    }

    override fun onPrepared(playerState: NPlayerState?) {
        // play() sets PLAYING again after starting noPlayer.
        updateState(PlayerState.PLAYING)
        play()
    }

    override fun onBeat(player: NoPlayer) {
        val position = player.playheadPositionInMillis()
        val duration = player.mediaDurationInMillis()
        val bufferPercentage = player.bufferPercentage()

        val progress = calculateProgress(position, duration)
        val buffer = calculateBuffer(bufferPercentage)

        findViewById<AppCompatSeekBar>(R.id.player_seek_bar_progress).apply {
            setProgress(progress)
            secondaryProgress = buffer
        }
        findViewById<AppCompatTextView>(R.id.player_text_view_time).text = context.getString(R.string.player_text_view_time, transformTimeToHoursMinutesSeconds(position), transformTimeToHoursMinutesSeconds(duration))
    }

    override fun onCompletion() {
        if (isRunning()) {
            goneViews(this, findViewById(R.id.player_group_media_control), findViewById<ContentLoadingProgressBar>(R.id.player_progress))
            findViewById<AppCompatImageView>(R.id.player_image_view_thumb).apply {
                load(this, thumbnailUrl, drawableThumbnail)
                visible(this)
            }
            findViewById<AppCompatImageView>(R.id.player_image_view_state).apply {
                setImageResource(R.drawable.player_vector_play)
                visible(this)
            }
            noPlayer.detach(findViewById(R.id.player_view))
            noPlayer.stop()
            // Same teardown as stop(), but it ends in COMPLETED so the state icon offers a fresh
            // load. It runs only from PLAYING or PAUSE.
            updateState(PlayerState.COMPLETED)
        }
    }


    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // optional
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // optional
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // The new position is scaled by the seek bar's own max, not by MAX_PROGRESS_PERCENT.
        noPlayer.seekTo(calculateNewPosition(noPlayer.mediaDurationInMillis(), seekBar.progress, seekBar.max))
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (view?.id) {
            R.id.player_view -> {
                if (isPlaying()) {
                    // The state icon's visibility decides whether the controls are toggled off or
                    // shown again with a new delayed hide.
                    if (findViewById<AppCompatImageView>(R.id.player_image_view_state).visibility == VISIBLE) {
                        gone(findViewById<AppCompatImageView>(R.id.player_image_view_state))
                        gone(findViewById(R.id.player_group_media_control))
                    } else {
                        visible(findViewById<AppCompatImageView>(R.id.player_image_view_state))
                        visible(findViewById(R.id.player_group_media_control))
                        hideMediaControl()
                    }
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun onPause() {
        pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onStop() {
        stop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun destroy() {
        // Listeners are removed and the player is released from any state: ON_STOP always comes first.
        removeListeners()
        noPlayer.detach(findViewById(R.id.player_view))
        noPlayer.release()
        updateState(PlayerState.RELEASE)
        lifecycleOwner?.lifecycle?.removeObserver(this)
        lifecycleOwner = null
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.player_image_view_state -> {
                // Only PLAYING and PAUSE are handled in place. Every other state, including STOP
                // and COMPLETED, goes through load(), which reattaches the view and reloads
                // videoUrl from the start.
                when {
                    isPlaying() -> pause()
                    playerState == PlayerState.PAUSE -> play()
                    else -> load()
                }
            }
            R.id.player_image_view_full_screen -> {
                when {
                    isFullScreen() -> {
                        exitFullScreen()
                        findViewById<AppCompatImageView>(R.id.player_image_view_full_screen).setImageResource(R.drawable.player_vector_enter_full_screen)
                    }
                    else -> {
                        enterFullScreen()
                        findViewById<AppCompatImageView>(R.id.player_image_view_full_screen).setImageResource(R.drawable.player_vector_exit_full_screen)
                    }
                }
            }
        }
    }

    /**
     * Use this method to configure player.
     * Load, start and controls the player with the method play(), pause(), stop(), enterFullScreen()
     * and exitFullScreen();
     * @param lifecycleOwner the owner whose lifecycle this player observes to pause, stop and release itself.
     * You can use: player.configure(activity, "", "")
     * @param videoUrl used to load the video in player.
     * @param thumbnailUrl used to load the thumbnail in player.
     */
    fun configure(lifecycleOwner: LifecycleOwner?, videoUrl: String?, thumbnailUrl: String?) {
        this.videoUrl = videoUrl
        this.thumbnailUrl = thumbnailUrl
        this.lifecycleOwner = lifecycleOwner
        findViewById<AppCompatImageView>(R.id.player_image_view_thumb).apply {
            load(this, thumbnailUrl, drawableThumbnail)
        }
        // Without a lifecycle owner, nothing pauses, stops or releases the player automatically.
        lifecycleOwner?.lifecycle?.addObserver(this)
    }

    override fun onDetachedFromWindow() {
        // Playback stops before the view leaves the window. stop() does nothing unless running.
        stop()
        super.onDetachedFromWindow()
    }

    override fun onSaveInstanceState(): Bundle = Bundle().apply {
        putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
        // The state is stored by ordinal, so the enum's declaration order is part of the saved
        // format.
        putInt(INSTANCE_STATE_PLAYER_STATE, playerState.ordinal)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val customState = state as Bundle
        // The saved int is an index into PlayerState.values(), so reordering, inserting or
        // removing enum constants changes which state comes back. The cast requires the Bundle
        // built by onSaveInstanceState.
        playerState = PlayerState.values()[customState.getInt(INSTANCE_STATE_PLAYER_STATE)]
        // A restored view has loaded nothing, so a running state comes back as STOP and a tap loads again.
        if (isRunning()) updateState(PlayerState.STOP)
        super.onRestoreInstanceState(customState.getParcelable(INSTANCE_STATE_KEY))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Immersive mode follows the configuration's actual orientation, not isFullScreen, so a
        // landscape rotation also hides the system bars.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enableImmersiveMode(getActivityContext()?.window?.decorView)
        } else {
            disableImmersiveMode(getActivityContext()?.window?.decorView)
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Focus brings back playback only from PLAYING or PAUSE, so a paused video resumes when
        // the window regains focus. Losing focus, or gaining it while not running, calls pause(),
        // which acts only when playing.
        if (hasWindowFocus && isRunning()) play()
        else pause()
    }

    /**
     * Return true if the instance is playing or paused.
     */
    private fun isRunning(): Boolean = playerState == PlayerState.PLAYING || playerState == PlayerState.PAUSE

    /**
     * Return the activity hosting the player, or null when the context is not an activity.
     */
    private fun getActivityContext() = getContext() as? AppCompatActivity

    /**
     * Hide the play and full screen buttons avoiding interfering with the image.
     * After {@link DELAY_HIDE_MEDIA_CONTROL} these controls will be hidden if the video is still playing.
     */
    private fun hideMediaControl() {
        // Handler() binds to the calling thread's Looper. Earlier posts are not cancelled, so each
        // call fires on its own 5000 ms after that call. It hides the controls only if the state
        // is still PLAYING when it fires, so a pause keeps them shown.
        Handler().postDelayed({
            if (isPlaying()) {
                findViewById<Group>(R.id.player_group_media_control).apply { gone(this) }
                findViewById<AppCompatImageView>(R.id.player_image_view_state).apply { gone(this) }
            }
        }, DELAY_HIDE_MEDIA_CONTROL)
    }

    private fun addListeners() {
        noPlayer.listeners?.apply {
            addErrorListener(this@Player)
            addStateChangedListener(this@Player)
            addBufferStateListener(this@Player)
            addCompletionListener(this@Player)
            addPreparedListener(this@Player)
            addHeartbeatCallback(this@Player)
        }
        findViewById<NoPlayerView>(R.id.player_view).setOnTouchListener(this)
        findViewById<AppCompatSeekBar>(R.id.player_seek_bar_progress).setOnSeekBarChangeListener(this)
        findViewById<AppCompatImageView>(R.id.player_image_view_state).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.player_image_view_full_screen).setOnClickListener(this)
    }

    private fun removeListeners() {
        noPlayer.listeners?.apply {
            removeErrorListener(this@Player)
            removeStateChangedListener(this@Player)
            removeBufferStateListener(this@Player)
            removeCompletionListener(this@Player)
            removePreparedListener(this@Player)
            removeHeartbeatCallback(this@Player)
        }
        findViewById<NoPlayerView>(R.id.player_view).setOnTouchListener(null)
        findViewById<AppCompatSeekBar>(R.id.player_seek_bar_progress).setOnSeekBarChangeListener(null)
        findViewById<AppCompatImageView>(R.id.player_image_view_state).setOnClickListener(null)
        findViewById<AppCompatImageView>(R.id.player_image_view_full_screen).setOnClickListener(null)
    }

    /**
     * Calculate percentage of the <code>duration</code> based on the <code>playHeadPosition</code>.
     * @param playHeadPosition current position
     * @param duration total time
     * @return the percentage between 0 and {@link MAX_PROGRESS_PERCENT}
     */
    private fun calculateProgress(playHeadPosition: Long, duration: Long) = (MAX_PROGRESS_PERCENT * (playHeadPosition.toFloat() / duration)).toInt()

    /**
     * Calculate percentage of the <code>bufferPercentage</code> and {@link MAX_PROGRESS_PERCENT}
     * @param bufferPercentage original value between 0 and 100
     * @return the percentage between 0 and {@link MAX_PROGRESS_PERCENT}
     */
    private fun calculateBuffer(bufferPercentage: Int) = bufferPercentage * MAX_PROGRESS_PERCENT / 100

    /**
     * Transform the time based on the <code>milliseconds</code> in the format h:mm:ss, or mm:ss when shorter than an hour.
     * @param milliseconds total time
     * @return the formatted time
     */
    private fun transformTimeToHoursMinutesSeconds(milliseconds: Long): String {
        // Splits the time into whole hours, then minutes, then seconds of the remainder. For
        // example, 3725000 ms gives 1:02:05, and 65000 ms gives 01:05.
        val hours = TimeUnit.MILLISECONDS.toHours(milliseconds)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(
            milliseconds - TimeUnit.HOURS.toMillis(hours)
        )
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds
            - TimeUnit.HOURS.toMillis(hours)
            - TimeUnit.MINUTES.toMillis(minutes))
        return if (hours > 0) {
            String.format(Locale.getDefault(), HH_MM_SS, hours, minutes, seconds)
        } else {
            String.format(Locale.getDefault(), MM_SS, minutes, seconds)
        }
    }

    /**
     * Calculate the new position considering the <code>duration</code>, <code>progress</code> and <code>max</code>.
     * @param duration exacts duration of the video
     * @param progress current progress between 0 and <code>max</code>
     * @param max the possible max progress based on the current progress, for instance 50% of the progress is equal to 50
     */
    private fun calculateNewPosition(duration: Long, progress: Int, max: Int) = (duration * (progress.toFloat() / max)).toLong()

    private fun updateState(state: PlayerState) {
        playerState = state
    }

    private fun enableImmersiveMode(view: View?) {
        view?.apply {
            fitsSystemWindows = false
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    private fun disableImmersiveMode(view: View?) {
        view?.apply {
            fitsSystemWindows = true
            systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    companion object {
        private const val INSTANCE_STATE_KEY = "INSTANCE_STATE_KEY"
        private const val INSTANCE_STATE_PLAYER_STATE = "INSTANCE_STATE_PLAYER_STATE"
        /**
         * Passed as the minimum time before a quality increase, in milliseconds.
         */
        private const val HALF_A_SECOND_IN_MILLIS = 500
        private const val HH_MM_SS = "%d:%02d:%02d"
        private const val MM_SS = "%02d:%02d"

        /**
         * The total time to hide media controls, like play and full screen buttons.
         */
        private const val DELAY_HIDE_MEDIA_CONTROL = 5000L
        private const val TWO_MEGABITS = 2000000
        private const val MAX_PROGRESS_INCREMENTS = 100

        /**
         * The max possible progress percentage. Between 0~100.
         */
        private const val MAX_PROGRESS_PERCENT = 100
    }

    /**
     * New options are built on every load.
     */
    private fun showcaseOptions() = OptionsBuilder()
        .withContentType(ContentType.H264)
        .withMinDurationBeforeQualityIncreaseInMillis(HALF_A_SECOND_IN_MILLIS)
        .withMaxInitialBitrate(TWO_MEGABITS)
        .build()
}
