/*
 * Drives a video player screen: it keeps the playlist mode, the list of file ids and the current
 * index, and publishes UI state as a StateFlow while playback commands and one-off events go out
 * as SharedFlows for the view to collect. initializePlaylist must run first, since the navigation
 * methods read the mode and list it stores. playAndPause and play turn an id into the "philip"
 * asset, the bundled "free" asset, or a file path, and emit the matching command. Screen touches
 * are checked against the current video object's time window to open an item through the game
 * manager and announce it on EventBus.
 */
package com.zalvatra.player.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.PlayerConfig
import com.zalvatra.player.event.UpdateItemsEvent
import com.zalvatra.player.philip.GameManager
import com.zalvatra.player.philip.VideoObject
import com.zalvatra.player.service.CrashlyticsLog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class VideoPlayerViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "VideoPlayerViewModel"
        /**
         * Compared directly with the position passed to playPrevVideo, so it must be in the same
         * unit as that position.
         */
        private const val DURATION_PLAY_PREV_VIDEO = 5000
        /**
         * Marks currentFileId while the "philip" asset plays; playNextVideo and playPrevVideo test
         * for it to resume the stored list instead of moving through it.
         */
        private const val PHILIP_VIDEO_ID = -1
        private const val MILLIS_PER_SECOND = 1000
    }

    private val context: Application get() = getApplication()
    /**
     * Lazy, so the singleton is only fetched on first use.
     */
    private val gameManager: GameManager by lazy { GameManager.getInstance(context) }

    private val _uiState = MutableStateFlow(VideoPlayerUiState())
    val uiState: StateFlow<VideoPlayerUiState> = _uiState.asStateFlow()

    /**
     * Created with no replay, so a command emitted while nothing is collecting is lost rather than
     * delivered later.
     */
    private val _playbackCommand = MutableSharedFlow<PlaybackCommand>()
    val playbackCommand: SharedFlow<PlaybackCommand> = _playbackCommand.asSharedFlow()

    private val _events = MutableSharedFlow<VideoPlayerEvent>()
    val events: SharedFlow<VideoPlayerEvent> = _events.asSharedFlow()

    private var mode: String? = null
    private var fileIds: ArrayList<Int>? = null
    private var currentPositionInList = 0

    val currentFileId: Int get() = _uiState.value.currentFileId
    val videoObject: VideoObject? get() = _uiState.value.videoObject
    /**
     * Both getters recompute from currentFileId on every read, so they follow the latest state,
     * not the value at construction.
     */
    private val itemImage get() = gameManager.getImage(currentFileId)
    private val isItemOpened get() = gameManager.isItemOpened(currentFileId)

    /**
     * Returns the id to start with, or -1 when it cannot. In item mode, itemId becomes a
     * one-element list at index 0. In list mode, positionInList is used as an index without a
     * range check; for example, list [4, 7, 9] at position 1 returns 7. Any other action leaves
     * resultId at -1 but still writes it to state.
     */
    fun initializePlaylist(action: String?, fileIds: ArrayList<Int>?, positionInList: Int, itemId: Int): Int {
        mode = action
        var resultId = -1

        if (mode == "ACTION_PLAY_ITEM") {
            resultId = itemId
            if (resultId == -1) return -1
            currentPositionInList = 0
            this.fileIds = arrayListOf(itemId)
        } else if (mode == "ACTION_PLAY_LIST") {
            if (fileIds == null || fileIds.isEmpty()) return -1
            currentPositionInList = positionInList
            resultId = fileIds[currentPositionInList]
            this.fileIds = fileIds
        }

        updateState { copy(currentFileId = resultId) }
        updateNavigationState()
        return resultId
    }

    /**
     * Checks run in a fixed order: the one-shot "philip" flag is cleared before its asset is
     * requested, then id 1 with a bundled episode plays the "free" asset, and only then are -1 and
     * the file path handled. Unlike play, it keeps the given position and passes false, and it
     * does not refresh navigation.
     */
    fun playAndPause(fileId: Int, position: Int) {
        if (UserPreferences.shouldShowPhilip(context)) {
            UserPreferences.setShowPhilip(context, false)
            updateState { copy(currentFileId = PHILIP_VIDEO_ID) }
            emitPlaybackCommand(PlaybackCommand.PlayAsset("philip"))
            return
        }

        if (fileId == 1 && PlayerConfig.hasBundledFreeEpisode) {
            updateState {
                copy(
                    currentFileId = fileId,
                    videoObject = gameManager.getOfflineObjects()[fileId]
                )
            }
            emitPlaybackCommand(PlaybackCommand.PlayAsset("free"))
            return
        }

        CrashlyticsLog.getInstance().log("VideoPlayerViewModel playAndPause $fileId")
        if (fileId == -1) return

        updateState { copy(currentFileId = fileId) }

        // The file name is looked up at fileId - 1, while the video object is looked up at fileId
        // itself; for example, id 3 reads name index 2 and object key 3.
        val videoPath = StorageUtils.getPathToVideoItem(context, gameManager.getVideoFileName(fileId - 1))
        Log.d(TAG, "video item from: $videoPath")
        CrashlyticsLog.getInstance().log("video item from: $videoPath")
        
        // With no path, no command is sent, but state still moves to the new id and object.
        if (videoPath != null) {
            emitPlaybackCommand(PlaybackCommand.PlayVideo(videoPath, position.toLong(), false))
        }
        
        updateState { copy(videoObject = gameManager.getOfflineObjects()[fileId]) }
    }

    /**
     * In list mode the index wraps: with three ids at index 2, the next call resets to 0 and plays
     * the first id. Outside list mode the view is only told the playlist is complete.
     */
    fun playNextVideo() {
        if (currentFileId == PHILIP_VIDEO_ID) {
            // After the intro asset, the chosen item plays: the list's stored position, or the
            // single item.
            fileIds?.let { play(it[currentPositionInList]) }
            // Returns before updateNavigationState; play refreshes navigation itself on its full
            // path.
            return
        }

        if (mode == "ACTION_PLAY_LIST") {
            fileIds?.let { list ->
                if (list.size > currentPositionInList + 1) {
                    currentPositionInList++
                    play(list[currentPositionInList])
                } else {
                    currentPositionInList = 0
                    play(list[0])
                }
            }
        } else {
            emitPlaybackCommand(PlaybackCommand.PlaylistComplete)
        }
        
        updateNavigationState()
    }

    fun playPrevVideo(currentPosition: Long) {
        if (currentFileId == PHILIP_VIDEO_ID) {
            fileIds?.let { play(it[currentPositionInList]) }
            return
        }

        if (mode != "ACTION_PLAY_LIST") {
            updateNavigationState()
            return
        }

        // Past the first seconds, "previous" restarts the current video instead.
        if (currentPosition >= DURATION_PLAY_PREV_VIDEO) {
            emitPlaybackCommand(PlaybackCommand.RestartCurrent)
            updateNavigationState()
            return
        }

        // At index 0 the index stays put, so the first id plays again from the start.
        fileIds?.let { list ->
            if (currentPositionInList > 0 && list.size > currentPositionInList - 1) {
                currentPositionInList--
            }
            play(list[currentPositionInList])
        } ?: updateNavigationState()
    }

    /**
     * Deletes the file named after the current id as a string, then moves on exactly as if the
     * video had ended.
     */
    fun handleIOException() {
        StorageUtils.deleteMP4File(context, currentFileId.toString())
        playNextVideo()
    }

    fun handleScreenTouch(x: Float, y: Float, currentPosition: Long): Boolean {
        // Integer division drops the fraction: 12999 becomes 12.
        val currentPositionSec = (currentPosition / MILLIS_PER_SECOND).toInt()
        if (canCollectItem(videoObject, currentPositionSec)) {
            // The image is read before the coroutine starts and before the item is opened, so the
            // animation gets the image of the item that was touched.
            val currentItemImage = itemImage
            viewModelScope.launch {
                _events.emit(VideoPlayerEvent.ShowItemAnimation(x, y, currentItemImage))
            }
            openCurrentItem()
            EventBus.getDefault().post(UpdateItemsEvent())
            // True means the touch collected an item; false leaves the touch to the caller.
            return true
        }
        
        return false
    }

    fun requestExit() {
        viewModelScope.launch {
            _events.emit(VideoPlayerEvent.ExitPlayer)
        }
    }

    fun updatePlaybackState(state: PlaybackState) {
        updateState { copy(playbackState = state) }
    }

    fun toggleControls() {
        updateState { copy(isControlsVisible = !isControlsVisible) }
    }

    fun setControlsVisible(visible: Boolean) {
        updateState { copy(isControlsVisible = visible) }
    }

    fun setLocked(locked: Boolean) {
        updateState { copy(locked = locked) }
    }

    /**
     * Same checks as playAndPause, but it always starts from 0, passes true, sets the video object
     * before resolving the path, and refreshes navigation on the full path.
     */
    private fun play(fileId: Int) {
        if (UserPreferences.shouldShowPhilip(context)) {
            UserPreferences.setShowPhilip(context, false)
            updateState { copy(currentFileId = PHILIP_VIDEO_ID) }
            emitPlaybackCommand(PlaybackCommand.PlayAsset("philip"))
            return
        }

        if (fileId == 1 && PlayerConfig.hasBundledFreeEpisode) {
            updateState { copy(currentFileId = fileId, videoObject = gameManager.getOfflineObjects()[fileId]) }
            emitPlaybackCommand(PlaybackCommand.PlayAsset("free"))
            return
        }

        CrashlyticsLog.getInstance().log("VideoPlayerViewModel play $fileId")
        if (fileId == -1) return

        updateState { copy(currentFileId = fileId, videoObject = gameManager.getOfflineObjects()[fileId]) }

        val videoPath = StorageUtils.getPathToVideoItem(context, gameManager.getVideoFileName(fileId - 1))
        Log.d(TAG, "video item from: $videoPath")
        CrashlyticsLog.getInstance().log("video item from: $videoPath")
        
        if (videoPath != null) {
            emitPlaybackCommand(PlaybackCommand.PlayVideo(videoPath, 0L, true))
        }
        
        updateNavigationState()
    }

    private fun emitPlaybackCommand(command: PlaybackCommand) {
        // emit suspends, so it runs in viewModelScope; pending emissions are cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            _playbackCommand.emit(command)
        }
    }

    // An item can be collected only while its time window is on screen and it has not been opened yet.
    private fun canCollectItem(videoObject: VideoObject?, currentPositionSec: Int): Boolean {
        // Both ends are inclusive: start 10 and duration 5 accept seconds 10 through 15.
        return !isItemOpened && videoObject != null && videoObject.start <= currentPositionSec &&
                videoObject.start + videoObject.duration >= currentPositionSec
    }

    private fun openCurrentItem() {
        gameManager.openItem(currentFileId)
    }

    private fun updateNavigationState() {
        val hasPrevious = mode == "ACTION_PLAY_LIST" && currentPositionInList > 0
        // Next is offered in both modes because list mode wraps and item mode reports completion;
        // previous is offered only in list mode past index 0.
        val hasNext = mode == "ACTION_PLAY_LIST" || mode == "ACTION_PLAY_ITEM"
        updateState { copy(hasPreviousItem = hasPrevious, hasNextItem = hasNext) }
    }

    private fun updateState(update: VideoPlayerUiState.() -> VideoPlayerUiState) {
        // MutableStateFlow.update may rerun the block when a concurrent write wins, so the lambdas
        // passed here, including their game manager lookups, can run more than once.
        _uiState.update { it.update() }
    }
}
