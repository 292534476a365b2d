// Stand-in for the video-player library com.novoda.noplayer, which no registry serves: the view
// whose surface NoPlayer's MediaPlayer draws on. It consumes no touches.
package com.novoda.noplayer

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class NoPlayerView(context: Context, attributeSet: AttributeSet? = null) : SurfaceView(context, attributeSet)
