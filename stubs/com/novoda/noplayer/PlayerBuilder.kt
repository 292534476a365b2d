// Stand-in for the video-player library com.novoda.noplayer, which no registry serves: only the
// members that im.arena.player.Player calls. NoPlayer hands the playing on to MediaPlayer, which
// has no secure decoder, redirect, quality or bitrate setting, so those calls set nothing.
package com.novoda.noplayer

import android.content.Context

class PlayerBuilder {
    private var userAgent: String? = null

    fun withDowngradedSecureDecoder() = this

    /**
     * The user agent goes with every request for the video, as its User-Agent header.
     */
    fun withUserAgent(userAgent: String) = apply { this.userAgent = userAgent }

    fun allowCrossProtocolRedirects() = this

    fun build(context: Context) = NoPlayer(context, userAgent)
}

enum class ContentType { H264 }

class Options internal constructor(val contentType: ContentType)

class OptionsBuilder {
    private var contentType = ContentType.H264

    fun withContentType(contentType: ContentType) = apply { this.contentType = contentType }

    fun withMinDurationBeforeQualityIncreaseInMillis(millis: Int) = this

    fun withMaxInitialBitrate(bitrate: Int) = this

    fun build() = Options(contentType)
}
