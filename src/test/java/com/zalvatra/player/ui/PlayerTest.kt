/*
 * Robolectric tests of PlayerViewModel and VideoPlayerViewModel. Each test builds the models
 * through one ViewModelStore, writes small text files as stored episodes, collects the models'
 * flows on the main dispatcher and idles the main looper before asserting. Clearing the store runs
 * onCleared, which the tests use to check unsubscribing or to get a fresh model. The expected time
 * windows and images come from the offline objects the app ships with.
 */
package com.zalvatra.player.ui

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.event.ImageLoadedEvent
import com.zalvatra.player.event.MovingEvent
import com.zalvatra.player.event.ShowErrorEvent
import com.zalvatra.player.event.UpdateItemsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The player's view models as its screens get them: ViewModelProvider with AndroidViewModelFactory. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest
{
    private val app get() = RuntimeEnvironment.getApplication()
    // One store per test, so asking twice for a class returns the same cached model until clear().
    private val store = ViewModelStore()
    // The Main dispatcher runs on the Robolectric main looper, so collected values arrive only
    // when the looper is idled.
    private val collectors = CoroutineScope(Dispatchers.Main)

    @After
    fun tearDown() = collectors.cancel()

    private fun <T : ViewModel> model(type: Class<T>): T =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[type]

    // UNDISPATCHED starts collecting at once, so the collector is subscribed before anything is
    // emitted; the returned list fills in later.
    private fun <T> collect(flow: Flow<T>): List<T> = mutableListOf<T>().also { list ->
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { list.add(it) } }
    }

    // Runs every task queued on the main looper, including handler posts and coroutine
    // resumptions.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Writes N.mp4 and returns each id's absolute path, to compare against PlayVideo commands.
    private fun storeVideos(vararg ids: Int) = ids.associateWith {
        StorageUtils.getVideoFile(app, it.toString()).apply { writeText("video $it") }.absolutePath
    }

    private fun player(): VideoPlayerViewModel {
        // Turns the intro off first, so playback starts with the chosen video.
        UserPreferences.setShowPhilip(app, false)
        return model(VideoPlayerViewModel::class.java)
    }

    @Test
    fun playerStateAndBusEventsUntilCleared() {
        val player = model(PlayerViewModel::class.java)
        player.setSubscriptionVisible(true)
        player.setZoomMode(true)
        assertEquals(PlayerUiState(isMusicEnabled = true, isSubscriptionVisible = true, isZoomMode = true), player.uiState.value)
        // isMusicEnabled follows a preference written after the model was created.
        UserPreferences.setMusicEnabled(app, false)
        assertFalse(player.isMusicEnabled())

        // Each bus event type maps to one PlayerEvent; UpdateItemsEvent becomes RedrawScrollItems.
        val events = collect(player.events)
        val bus = EventBus.getDefault()
        bus.post(ImageLoadedEvent(7))
        bus.post(MovingEvent("2.mp4", true))
        bus.post(ShowErrorEvent("no video"))
        bus.post(UpdateItemsEvent())
        idle()
        assertEquals(listOf(PlayerEvent.ImageLoaded(7), PlayerEvent.MovingStateChanged("2.mp4", true),
            PlayerEvent.ShowError("no video"), PlayerEvent.RedrawScrollItems), events)
        // Clearing the store clears the model, so the later post must not reach events and the
        // size stays 4.
        store.clear()
        bus.post(ImageLoadedEvent(8))
        idle()
        assertEquals(4, events.size)
    }

    @Test
    fun initializePlaylistGivesTheChosenId() {
        val player = model(VideoPlayerViewModel::class.java)
        // PLAY_ITEM returns the given id; PLAY_LIST returns the list entry at the index, here [2,
        // 3, 4][1] = 3; an empty list gives -1.
        assertEquals(3, player.initializePlaylist("ACTION_PLAY_ITEM", null, 0, 3))
        assertEquals(3, player.initializePlaylist("ACTION_PLAY_LIST", arrayListOf(2, 3, 4), 1, 0))
        assertEquals(-1, player.initializePlaylist("ACTION_PLAY_LIST", arrayListOf(), 0, 0))
    }

    @Test
    fun playAndPausePlaysTheIntroOnceThenTheFreeAssetOrTheStoredFile() {
        val paths = storeVideos(2)
        val player = model(VideoPlayerViewModel::class.java)
        val commands = collect(player.playbackCommand)
        // The intro is on by default, so this first call plays asset philip instead of video 2 and
        // turns the flag off.
        player.playAndPause(2, 0)
        assertFalse(UserPreferences.shouldShowPhilip(app))
        // Id 1 is the bundled episode, so it plays as asset free without a stored file.
        player.playAndPause(1, 0)
        player.playAndPause(2, 1500)
        // Video 4 is not stored, so no command is sent.
        player.playAndPause(4, 0)
        idle()
        assertEquals(listOf(PlaybackCommand.PlayAsset("philip"), PlaybackCommand.PlayAsset("free"),
            PlaybackCommand.PlayVideo(paths.getValue(2), 1500, false)), commands)
    }

    @Test
    fun theChosenVideoFollowsTheIntro() {
        val paths = storeVideos(2, 3, 4)
        // PLAY_LIST at index 2 picks 4, and PLAY_ITEM picks the given id 3; either way, the
        // command after the intro plays that video, not the one after it.
        for ((action, expected) in listOf("ACTION_PLAY_LIST" to 4, "ACTION_PLAY_ITEM" to 3)) {
            // The first round turns the intro off, so each round switches it back on.
            UserPreferences.setShowPhilip(app, true)
            val player = model(VideoPlayerViewModel::class.java)
            val commands = collect(player.playbackCommand)
            val id = player.initializePlaylist(action, arrayListOf(2, 3, 4), 2, 3)
            player.playAndPause(id, 0)
            player.playNextVideo()
            idle()
            assertEquals(PlaybackCommand.PlayVideo(paths.getValue(expected), 0, true), commands.last())
            // Clearing the store makes the next model() call build a new view model.
            store.clear()
        }
    }

    @Test
    fun nextAndPreviousMoveWrapAndRestart() {
        val paths = storeVideos(2, 3, 4)
        val player = player()
        val commands = collect(player.playbackCommand)
        // Starting at index 1 (video 3): next gives 4, next wraps to 2, previous at 6000 ms
        // restarts 2, next gives 3, and previous at 1000 ms gives 2.
        player.initializePlaylist("ACTION_PLAY_LIST", arrayListOf(2, 3, 4), 1, 0)
        player.playNextVideo()
        player.playNextVideo()
        player.playPrevVideo(6000)
        player.playNextVideo()
        player.playPrevVideo(1000)
        // A one-item playlist has no next, so next completes it.
        player.initializePlaylist("ACTION_PLAY_ITEM", null, 0, 3)
        player.playNextVideo()
        idle()
        val play = { id: Int -> PlaybackCommand.PlayVideo(paths.getValue(id), 0, true) }
        assertEquals(listOf(play(4), play(2), PlaybackCommand.RestartCurrent, play(3), play(2),
            PlaybackCommand.PlaylistComplete), commands)
    }

    @Test
    fun aTouchInsideThePlayingVideosWindowCollectsItsItemOnce() {
        storeVideos(2, 3)
        val player = player()
        val playerEvents = collect(model(PlayerViewModel::class.java).events)
        val events = collect(player.events)
        player.initializePlaylist("ACTION_PLAY_LIST", arrayListOf(2, 3), 0, 0)
        player.playAndPause(2, 0)
        player.playNextVideo()
        // Second 5 lies in the window of video 2 (4 to 7), not of video 3 (20 to 26).
        assertFalse(player.handleScreenTouch(1f, 2f, 5000))
        idle()
        assertEquals(emptyList<Any>(), events)
        // 21999 ms lies in video 3's window of 20 to 26 s, so the item is collected; the touch at
        // 22000 ms, still in the window, returns false because it was already collected.
        assertTrue(player.handleScreenTouch(1f, 2f, 21999))
        assertFalse(player.handleScreenTouch(1f, 2f, 22000))
        idle()
        // Collecting animates at the touch point with the item's image and makes the other model
        // redraw its scroll items.
        assertEquals(listOf(VideoPlayerEvent.ShowItemAnimation(1f, 2f, "triangle")), events)
        assertEquals(listOf(PlayerEvent.RedrawScrollItems), playerEvents)
    }

    @Test
    fun aFailingFileIsDeletedAndPlaybackGoesOn() {
        val paths = storeVideos(2, 3)
        val player = player()
        val commands = collect(player.playbackCommand)
        player.initializePlaylist("ACTION_PLAY_LIST", arrayListOf(2, 3), 0, 0)
        player.playAndPause(2, 0)
        // A read error on video 2 deletes its file, and playback moves on to video 3 as a playlist
        // step.
        player.handleIOException()
        idle()
        assertEquals(null, StorageUtils.getPathToVideoItem(app, "2"))
        assertEquals(PlaybackCommand.PlayVideo(paths.getValue(3), 0, true), commands.last())
    }

    @Test
    fun controlsLockPlaybackStateAndExit() {
        val player = player()
        val events = collect(player.events)
        // Controls start visible, so one toggle hides them.
        player.toggleControls()
        assertFalse(player.uiState.value.isControlsVisible)
        player.setControlsVisible(true)
        player.setLocked(true)
        player.updatePlaybackState(PlaybackState.PLAYING)
        with(player.uiState.value) { assertTrue(isControlsVisible && locked && playbackState == PlaybackState.PLAYING) }
        // Exit arrives as a one-shot event.
        player.requestExit()
        idle()
        assertEquals(listOf(VideoPlayerEvent.ExitPlayer), events)
    }
}
