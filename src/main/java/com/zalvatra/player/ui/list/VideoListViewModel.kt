/*
 * Backs a video list screen by loading the list and the downloaded ids off the main thread into a
 * state flow, relaying download progress from DataManager as a shared flow, and keeping scroll and
 * grid state in shared preferences. The view calls subscribeToDownloadEvents to register this
 * object as a download listener, and onCleared removes that registration. Scroll state is saved
 * together with a pending flag that stays set until markRestoreComplete clears it, so a rebuilt
 * screen can tell whether a restore is still owed.
 */
package com.zalvatra.player.ui.list

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.Pair
import android.util.SparseArray
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatra.common.file.StateHolder
import com.zalvatra.player.DataManager
import com.zalvatra.player.network.ConnectivityDetector
import com.zalvatra.player.service.CrashlyticsLog
import com.zalvatra.player.ui.list.core.DownloadListener
import com.zalvatra.player.ui.list.core.model.VideoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoListViewModel(application: Application) : AndroidViewModel(application), DownloadListener {

    /**
     * Fetched on first use, so the singleton is not touched until a load, download or subscription
     * needs it.
     */
    internal val dataManager: DataManager by lazy { DataManager.getInstance(application) }
    private var cachedVideoList: Pair<SparseArray<VideoItem>, Map<String, Int>>? = null

    private val _uiState = MutableStateFlow<VideoListUiState>(VideoListUiState.Loading)
    val uiState: StateFlow<VideoListUiState> = _uiState.asStateFlow()

    /**
     * With no replay and no buffer, emit suspends until every current collector takes the update,
     * and updates emitted while nothing collects are dropped.
     */
    private val _downloadStateUpdate = MutableSharedFlow<DownloadStateUpdate>()
    val downloadStateUpdate: SharedFlow<DownloadStateUpdate> = _downloadStateUpdate.asSharedFlow()

    /**
     * One-shot events; like download updates, any emitted while no collector is active are lost
     * rather than replayed.
     */
    private val _events = MutableSharedFlow<VideoListEvent>()
    val events: SharedFlow<VideoListEvent> = _events.asSharedFlow()

    private val prefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        private const val TAG = "VideoListViewModel"
        private const val PREFS_NAME = "video_list_state"
        private const val KEY_SCROLL_POSITION = "scroll_position"
        private const val KEY_SCROLL_OFFSET = "scroll_offset"
        private const val KEY_SPAN_COUNT = "span_count"
        private const val KEY_PENDING_RESTORE = "pending_restore"
    }

    init {
        Log.d(TAG, "ViewModel CREATED: ${System.identityHashCode(this)}")
    }

    fun subscribeToDownloadEvents() {
        dataManager.subscribeOnDownloadingEvents(this)
    }

    fun unsubscribeFromDownloadEvents() {
        dataManager.unSubscribeFromDownloadingEvents(this)
    }

    fun loadVideoList() {
        // Loading is set first so a refresh shows the loading state again before new data arrives.
        viewModelScope.launch {
            _uiState.value = VideoListUiState.Loading
            try {
                // The two reads run one after the other, and a throw from either skips the
                // assignments below, so the state becomes Error and the cache keeps its previous
                // value.
                val newList = withContext(Dispatchers.IO) {
                    dataManager.getVideoList()
                }

                val downloadedVideos = withContext(Dispatchers.IO) {
                    // A null id set from DataManager becomes an empty list.
                    dataManager.getDownloadedVideoIds()?.toList() ?: emptyList()
                }

                cachedVideoList = newList
                _uiState.value = VideoListUiState.Success(
                    videoList = newList,
                    downloadedVideos = downloadedVideos
                )
            } catch (e: Exception) {
                // Falls back to fixed text when the exception carries no message.
                _uiState.value = VideoListUiState.Error(
                    message = e.message ?: "Unknown error"
                )
            }
        }
    }

    fun refreshVideoList() {
        loadVideoList()
    }

    fun downloadVideo(fileId: String) {
        CrashlyticsLog.getInstance().log("ViewModel: actionDownload() for file $fileId")
        // When offline, DataManager is never asked to download and only NoInternetConnection is
        // emitted.
        if (ConnectivityDetector.isConnectedToInternet(getApplication())) {
            CrashlyticsLog.getInstance().log("isConnectedToInternet")
            dataManager.download(fileId)
            // Emit suspends, so it needs a coroutine.
            viewModelScope.launch {
                _events.emit(VideoListEvent.DownloadStarted(fileId))
            }
        } else {
            viewModelScope.launch {
                _events.emit(VideoListEvent.NoInternetConnection)
            }
        }
    }

    fun getDownloadedVideoIds(): List<Int> {
        return dataManager.getDownloadedVideoIds()?.toList() ?: listOf(1)
    }

    fun getDownloadedVideosFrom(fileIdFrom: Int): List<Int> {
        // Null from DataManager becomes an empty list.
        return dataManager.getDownloadedVideoIds(fileIdFrom)?.toList() ?: emptyList()
    }

    override fun onStateChange(fileName: String, state: StateHolder) {
        // The callback may arrive on any thread, and viewModelScope runs the emission on the main
        // dispatcher.
        viewModelScope.launch {
            _downloadStateUpdate.emit(DownloadStateUpdate(fileName, state))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Drops the listener so DataManager stops calling back into a cleared view model.
        unsubscribeFromDownloadEvents()
    }

    fun saveListState(position: Int, offset: Int, spanCount: Int) {
        Log.d(TAG, "saveListState: position=$position, offset=$offset, spanCount=$spanCount")
        // All four values go in one editor, so apply writes them together in the background.
        prefs.edit()
            .putInt(KEY_SCROLL_POSITION, position)
            .putInt(KEY_SCROLL_OFFSET, offset)
            .putInt(KEY_SPAN_COUNT, spanCount)
            .putBoolean(KEY_PENDING_RESTORE, true)
            .apply()
    }

    fun hasPendingRestore(): Boolean = prefs.getBoolean(KEY_PENDING_RESTORE, false)

    /**
     * Defaults to one column when nothing was saved.
     */
    fun getSavedSpanCount(): Int = prefs.getInt(KEY_SPAN_COUNT, 1)

    fun getSavedScrollPosition(): kotlin.Pair<Int, Int> {
        // Defaults of 0 and 0 mean the top of the list.
        return kotlin.Pair(prefs.getInt(KEY_SCROLL_POSITION, 0), prefs.getInt(KEY_SCROLL_OFFSET, 0))
    }

    fun markRestoreComplete() {
        Log.d(TAG, "markRestoreComplete")
        // Only the flag is cleared, and the saved position stays until the next save overwrites
        // it.
        prefs.edit().putBoolean(KEY_PENDING_RESTORE, false).apply()
    }
}
