package com.zalvatra.player.philip

/**
 * The item a video shows from start for duration seconds, with its image.
 */
data class VideoObject(val id: Int, val start: Int, val duration: Int, val image: String)
