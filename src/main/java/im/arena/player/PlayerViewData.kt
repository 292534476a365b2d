/*
 * Pairs a player state with an optional error, which defaults to null.
 */
package im.arena.player

class PlayerViewData(
        val playerState: PlayerState,
        val error: Throwable? = null
)
