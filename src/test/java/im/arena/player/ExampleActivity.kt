/*
 * Host screen whose onCreate builds the Player, makes it the content and configures it; PlayerTest
 * reads the public player field to drive it, and both sides use the extra keys from the companion.
 */
package im.arena.player

import android.os.Bundle
import android.view.ViewGroup.LayoutParams
import androidx.appcompat.app.AppCompatActivity

/**
 * The README's example: the smallest host screen, a Player across its width, configured with the
 * video and thumbnail addresses of the Intent that starts it.
 */
class ExampleActivity : AppCompatActivity() {
    lateinit var player: Player

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme comes before super.onCreate because AppCompatActivity needs an AppCompat theme
        // in place before it sets the content, or it throws.
        setTheme(R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        player = Player(this)
        setContentView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A missing extra gives null, which configure receives as it is.
        player.configure(this, intent.getStringExtra(VIDEO_URL), intent.getStringExtra(THUMBNAIL_URL))
    }

    companion object {
        const val VIDEO_URL = "videoUrl"
        const val THUMBNAIL_URL = "thumbnailUrl"
    }
}
