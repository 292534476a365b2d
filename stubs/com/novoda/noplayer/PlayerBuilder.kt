// Stand-in for the video-player library com.novoda.noplayer, which no registry serves: only the
// members that im.arena.player.Player calls. NoPlayer hands the playing on to MediaPlayer.
package com.novoda.noplayer

import android.content.Context

class PlayerBuilder {
    private var downgradedSecureDecoder = false
    private var crossProtocolRedirects = false
    private var userAgent: String? = null

    fun withDowngradedSecureDecoder() = apply { downgradedSecureDecoder = true }

    /**
     * The user agent goes with every request for the video, as its User-Agent header.
     */
    fun withUserAgent(userAgent: String) = apply { this.userAgent = userAgent }

    fun allowCrossProtocolRedirects() = apply { crossProtocolRedirects = true }

    fun build(context: Context) = NoPlayer(context, userAgent)
}

enum class ContentType { H264 }

class Options internal constructor(
    val contentType: ContentType,
    val minDurationBeforeQualityIncreaseInMillis: Int,
    val maxInitialBitrate: Int
)

class OptionsBuilder {
    private var contentType = ContentType.H264
    private var minDurationBeforeQualityIncreaseInMillis = 0
    private var maxInitialBitrate = 0

    fun withContentType(contentType: ContentType) = apply { this.contentType = contentType }

    fun withMinDurationBeforeQualityIncreaseInMillis(millis: Int) = apply { minDurationBeforeQualityIncreaseInMillis = millis }

    fun withMaxInitialBitrate(bitrate: Int) = apply { maxInitialBitrate = bitrate }

    fun build() = Options(contentType, minDurationBeforeQualityIncreaseInMillis, maxInitialBitrate)
}
