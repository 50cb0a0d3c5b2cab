/*
 * States of the video list screen, from Loading to Success or Error, plus per-file download
 * updates and one-shot events. Success pairs the server's list with the ids stored on the device.
 */
package com.zalvatra.player.ui.list

import android.util.Pair
import android.util.SparseArray
import com.zalvatra.common.file.StateHolder
import com.zalvatra.player.ui.list.core.model.VideoItem

sealed class VideoListUiState
{
    object Loading : VideoListUiState()
    data class Success(
        val videoList: Pair<SparseArray<VideoItem>, Map<String, Int>>,
        val downloadedVideos: List<Int>
    ) : VideoListUiState()
    data class Error(val message: String) : VideoListUiState()
}

data class DownloadStateUpdate(val fileName: String, val state: StateHolder)

sealed class VideoListEvent
{
    data class DownloadStarted(val fileId: String) : VideoListEvent()
    // Sent instead of DownloadStarted when no connection is active.
    object NoInternetConnection : VideoListEvent()
}
