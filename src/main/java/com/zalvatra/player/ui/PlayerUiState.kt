/*
 * Value types shared by the player's view models and screens: screen state, one-shot events and
 * playback commands. Data classes and objects give value equality, which lets emitted lists be
 * compared with assertEquals.
 */
package com.zalvatra.player.ui

import com.zalvatra.player.philip.VideoObject

data class PlayerUiState(
    val isMusicEnabled: Boolean,
    val isSubscriptionVisible: Boolean = false,
    val isZoomMode: Boolean = false
)

sealed class PlayerEvent
{
    data class ImageLoaded(val id: Int) : PlayerEvent()
    data class MovingStateChanged(val fileName: String, val isMoving: Boolean) : PlayerEvent()
    data class ShowError(val error: String) : PlayerEvent()
    object RedrawScrollItems : PlayerEvent()
}

enum class PlaybackState { IDLE, PLAYING, PAUSED, ENDED }

/**
 * The defaults describe a fresh player: nothing loaded, idle, with controls shown and unlocked.
 */
data class VideoPlayerUiState(
    val currentFileId: Int = 0,
    val videoObject: VideoObject? = null,
    val playbackState: PlaybackState = PlaybackState.IDLE,
    val isControlsVisible: Boolean = true,
    val locked: Boolean = false,
    val hasPreviousItem: Boolean = false,
    val hasNextItem: Boolean = false
)

sealed class PlaybackCommand
{
    /** A video that ships with the app, by name. */
    data class PlayAsset(val name: String) : PlaybackCommand()
    /** A stored video from position ms; fromPlaylist when the playlist moved on to it. */
    data class PlayVideo(val path: String, val position: Long, val fromPlaylist: Boolean) : PlaybackCommand()
    // Sent instead of stepping back when previous is pressed late in a video, as at 6000 ms.
    object RestartCurrent : PlaybackCommand()
    // Sent when next has nowhere to go, as in a one-item playlist.
    object PlaylistComplete : PlaybackCommand()
}

sealed class VideoPlayerEvent
{
    data class ShowItemAnimation(val x: Float, val y: Float, val image: String?) : VideoPlayerEvent()
    object ExitPlayer : VideoPlayerEvent()
}
