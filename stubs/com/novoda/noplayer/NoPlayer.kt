// Stand-in for the video-player library com.novoda.noplayer, which no registry serves: only the
// members that im.arena.player.Player calls, handing the real work on to android.media.MediaPlayer.
package com.novoda.noplayer

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Plays one video at a time on a MediaPlayer and tells the listeners what happens to it.
 */
class NoPlayer internal constructor(private val context: Context, private val userAgent: String?) :
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
    val listeners = Listeners()
    private val mediaPlayer = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var bufferPercentage = 0
    private val heartbeat: Runnable = object : Runnable {
        override fun run() {
            listeners.heartbeatCallbacks.forEach { it.onBeat(this@NoPlayer) }
            handler.postDelayed(this, HEARTBEAT_INTERVAL_IN_MILLIS)
        }
    }

    init {
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnErrorListener(this)
        mediaPlayer.setOnInfoListener(this)
        mediaPlayer.setOnBufferingUpdateListener(this)
    }

    /**
     * Loads the video at [uri] from its start; the prepared listeners hear when it can play.
     * MediaPlayer picks the format and the bitrate itself, so [options] only travel along.
     */
    fun loadVideo(uri: Uri, options: Options) {
        handler.removeCallbacks(heartbeat)
        bufferPercentage = 0
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(context, uri, userAgent?.let { mapOf("User-Agent" to it) })
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            notifyError(PlayerError("Cannot load $uri as ${options.contentType}: $e"))
        }
    }

    fun attach(view: NoPlayerView) = mediaPlayer.setDisplay(view.holder)

    fun detach(view: NoPlayerView) = mediaPlayer.setDisplay(null)

    fun play() {
        mediaPlayer.start()
        handler.removeCallbacks(heartbeat)
        handler.post(heartbeat)
        listeners.stateChangedListeners.forEach { it.onVideoPlaying() }
    }

    fun pause() {
        mediaPlayer.pause()
        handler.removeCallbacks(heartbeat)
        listeners.stateChangedListeners.forEach { it.onVideoPaused() }
    }

    fun stop() {
        mediaPlayer.stop()
        handler.removeCallbacks(heartbeat)
        listeners.stateChangedListeners.forEach { it.onVideoStopped() }
    }

    fun release() {
        handler.removeCallbacks(heartbeat)
        mediaPlayer.release()
    }

    fun seekTo(positionInMillis: Long) = mediaPlayer.seekTo(positionInMillis.toInt())

    fun mediaDurationInMillis() = mediaPlayer.duration.toLong()

    fun playheadPositionInMillis() = mediaPlayer.currentPosition.toLong()

    fun bufferPercentage() = bufferPercentage

    override fun onPrepared(mp: MediaPlayer) = listeners.preparedListeners.forEach { it.onPrepared(PlayerState()) }

    override fun onCompletion(mp: MediaPlayer) {
        handler.removeCallbacks(heartbeat)
        listeners.completionListeners.forEach { it.onCompletion() }
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        notifyError(PlayerError("MediaPlayer error $what (extra $extra)"))
        return true
    }

    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> listeners.bufferStateListeners.forEach { it.onBufferStarted() }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> listeners.bufferStateListeners.forEach { it.onBufferCompleted() }
            else -> return false
        }
        return true
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        bufferPercentage = percent
    }

    private fun notifyError(error: PlayerError) {
        handler.removeCallbacks(heartbeat)
        listeners.errorListeners.forEach { it.onError(error) }
    }

    interface ErrorListener {
        fun onError(playerError: PlayerError?)
    }

    interface StateChangedListener {
        fun onVideoPlaying()
        fun onVideoPaused()
        fun onVideoStopped()
    }

    interface BufferStateListener {
        fun onBufferStarted()
        fun onBufferCompleted()
    }

    interface CompletionListener {
        fun onCompletion()
    }

    interface PreparedListener {
        fun onPrepared(playerState: PlayerState?)
    }

    interface HeartbeatCallback {
        fun onBeat(player: NoPlayer)
    }

    /**
     * What went wrong, in words.
     */
    data class PlayerError(val message: String)

    private companion object {
        const val HEARTBEAT_INTERVAL_IN_MILLIS = 500L
    }
}

/**
 * The state handed to the prepared listeners.
 */
class PlayerState internal constructor()

class Listeners internal constructor() {
    internal val errorListeners = CopyOnWriteArraySet<NoPlayer.ErrorListener>()
    internal val stateChangedListeners = CopyOnWriteArraySet<NoPlayer.StateChangedListener>()
    internal val bufferStateListeners = CopyOnWriteArraySet<NoPlayer.BufferStateListener>()
    internal val completionListeners = CopyOnWriteArraySet<NoPlayer.CompletionListener>()
    internal val preparedListeners = CopyOnWriteArraySet<NoPlayer.PreparedListener>()
    internal val heartbeatCallbacks = CopyOnWriteArraySet<NoPlayer.HeartbeatCallback>()

    fun addErrorListener(listener: NoPlayer.ErrorListener) = errorListeners.add(listener)
    fun removeErrorListener(listener: NoPlayer.ErrorListener) = errorListeners.remove(listener)
    fun addStateChangedListener(listener: NoPlayer.StateChangedListener) = stateChangedListeners.add(listener)
    fun removeStateChangedListener(listener: NoPlayer.StateChangedListener) = stateChangedListeners.remove(listener)
    fun addBufferStateListener(listener: NoPlayer.BufferStateListener) = bufferStateListeners.add(listener)
    fun removeBufferStateListener(listener: NoPlayer.BufferStateListener) = bufferStateListeners.remove(listener)
    fun addCompletionListener(listener: NoPlayer.CompletionListener) = completionListeners.add(listener)
    fun removeCompletionListener(listener: NoPlayer.CompletionListener) = completionListeners.remove(listener)
    fun addPreparedListener(listener: NoPlayer.PreparedListener) = preparedListeners.add(listener)
    fun removePreparedListener(listener: NoPlayer.PreparedListener) = preparedListeners.remove(listener)
    fun addHeartbeatCallback(callback: NoPlayer.HeartbeatCallback) = heartbeatCallbacks.add(callback)
    fun removeHeartbeatCallback(callback: NoPlayer.HeartbeatCallback) = heartbeatCallbacks.remove(callback)
}
