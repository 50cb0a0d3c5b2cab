package com.zalvatra.player.ui.list.core.model

/** An episode of the server's list. */
data class VideoItem(val id: Int, val file: String)
