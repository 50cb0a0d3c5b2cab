/*
 * Holds the player screen's UI state in a StateFlow and turns EventBus events into PlayerEvent
 * values on a SharedFlow for the UI to collect. The model registers with the default EventBus when
 * it is built and unregisters in onCleared. Each subscriber runs on the main thread and emits from
 * viewModelScope.
 */
package com.zalvatra.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatra.common.UserPreferences
import com.zalvatra.player.event.ImageLoadedEvent
import com.zalvatra.player.event.MovingEvent
import com.zalvatra.player.event.ShowErrorEvent
import com.zalvatra.player.event.UpdateItemsEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Application get() = getApplication()

    /**
     * The music flag is read from preferences once, at construction; later preference changes do
     * not reach uiState, while isMusicEnabled reads the current value.
     */
    private val _uiState = MutableStateFlow(PlayerUiState(
        isMusicEnabled = UserPreferences.isMusicEnabled(application)
    ))
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * With no replay or buffer, emit waits until every active collector has taken the event, and
     * an event emitted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<PlayerEvent>()
    val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * MutableStateFlow.update applies the lambda by compare-and-set and reruns it if another
     * update interleaves, so each change starts from the latest state.
     */
    private fun updateState(update: PlayerUiState.() -> PlayerUiState) {
        _uiState.update(update)
    }

    fun setSubscriptionVisible(visible: Boolean) {
        updateState { copy(isSubscriptionVisible = visible) }
    }

    fun setZoomMode(enabled: Boolean) {
        updateState { copy(isZoomMode = enabled) }
    }

    fun isMusicEnabled(): Boolean = UserPreferences.isMusicEnabled(context)

    public override fun onCleared() {
        super.onCleared()
        // The default EventBus keeps a strong reference to registered subscribers, so without this
        // call the cleared model would leak and still receive events.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onImageLoadedEvent(event: ImageLoadedEvent) {
        // emit is a suspend function, so it runs in a coroutine; viewModelScope is cancelled on
        // clear, which drops any emit still waiting.
        viewModelScope.launch {
            _events.emit(PlayerEvent.ImageLoaded(event.id))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMovingEvent(event: MovingEvent) {
        viewModelScope.launch {
            _events.emit(PlayerEvent.MovingStateChanged(event.fileName, event.isMoving))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowErrorEvent(event: ShowErrorEvent) {
        viewModelScope.launch {
            _events.emit(PlayerEvent.ShowError(event.error))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateItemsEvent(event: UpdateItemsEvent) {
        viewModelScope.launch {
            // This event carries no data and only signals collectors to redraw the scroll items.
            _events.emit(PlayerEvent.RedrawScrollItems)
        }
    }
}
