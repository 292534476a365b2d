/*
 * Lists player states covering loading, playback, fullscreen changes, completion, errors and
 * release.
 */
package im.arena.player

enum class PlayerState {
    INITIALIZE,
    LOAD_SOURCE,
    PLAYING,
    PAUSE,
    STOP,
    REQUEST_FULLSCREEN,
    EXIT_FULLSCREEN,
    COMPLETED,
    ERROR,
    RELEASE
}
