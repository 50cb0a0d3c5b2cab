/*
 * Robolectric tests of VideoListViewModel and VideoService against a local HTTP server. The server
 * serves files from a temporary folder on the port of the app's configured server URL, so the
 * app's own Retrofit client reaches it unchanged. Each test writes the paths it needs under the
 * folder, drives the model, and waits by polling while idling the main looper, because downloads
 * finish on a background thread.
 */
package com.zalvatra.player.ui.list

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.zalvatra.common.file.StateHolder
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.DataManager
import com.zalvatra.player.R
import com.zalvatra.player.ui.list.core.model.VideoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.VideoServerStub
import java.io.File
import java.net.URI

/** The video list and downloads through ViewModelProvider, against the video server's stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class VideoListTest
{
    // TemporaryFolder gives each test an empty root and deletes it afterwards.
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    // Read on each use, after Robolectric has set up the application.
    private val key get() = app.getString(R.string.video_server_key)
    private val store = ViewModelStore()
    private val collectors = CoroutineScope(Dispatchers.Main)
    private lateinit var server: VideoServerStub

    @Before
    fun setUp() {
        // The list path for AppConfig Shapes, with two items.
        serve("list/shapes", """[{"id": 2, "file": "shapes_2"}, {"id": 3, "file": "shapes_3"}]""")
        // The 12-character text repeated 2000 times gives a 24000-byte episode, longer than one
        // 8192-byte read.
        serve("v2/episodes/2", "episode two ".repeat(2000))
        // The port comes from the configured server URL, so requests from DataManager's client
        // land here.
        server = VideoServerStub(folder.root, URI(app.getString(R.string.video_server_url)).port).apply { start() }
    }

    @After
    fun tearDown() {
        collectors.cancel()
        server.stop()
    }

    // Creates missing parent folders, such as v2/episodes for v2/episodes/2.
    private fun serve(path: String, text: String) = File(folder.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun model(store: ViewModelStore = this.store) =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[VideoListViewModel::class.java]

    private fun <T> collect(flow: Flow<T>): List<T> = mutableListOf<T>().also { list ->
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { list.add(it) } }
    }

    // Polls every 10 ms for up to 10 s and idles the main looper each round, so posted download
    // states and flow values get delivered; fails with timed out.
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Writes N.mp4 files directly, as if already downloaded.
    private fun storeVideos(vararg ids: Int) = ids.forEach { StorageUtils.getVideoFile(app, it.toString()).writeText("video") }

    @Test
    fun loadVideoListGivesTheServersListOrAnError() {
        storeVideos(5)
        val list = model()
        list.loadVideoList()
        awaitUntil { list.uiState.value !is VideoListUiState.Loading }
        val success = list.uiState.value as VideoListUiState.Success
        assertEquals(VideoItem(3, "shapes_3"), success.videoList.first.get(3))
        assertEquals(mapOf("shapes_2" to 2, "shapes_3" to 3), success.videoList.second)
        // Only the local file 5 counts as downloaded, even though the server lists 2 and 3.
        assertEquals(listOf(5), success.downloadedVideos)

        // With the server stopped, the refresh cannot connect and ends in Error with a message.
        server.stop()
        list.refreshVideoList()
        awaitUntil { list.uiState.value !is VideoListUiState.Loading }
        assertTrue((list.uiState.value as VideoListUiState.Error).message.isNotEmpty())
    }

    @Test
    fun downloadVideoStoresTheEpisodeAndReportsItsState() {
        val list = model()
        val events = collect(list.events)
        val states = collect(list.downloadStateUpdate)
        // Subscribes the model to DataManager, so states reach downloadStateUpdate.
        list.subscribeToDownloadEvents()
        list.downloadVideo("2")
        // States come from the background thread through main-looper posts, so this waits for
        // DONE.
        awaitUntil { states.lastOrNull()?.state?.state == StateHolder.State.DONE }
        assertEquals(listOf(VideoListEvent.DownloadStarted("2")), events)
        assertTrue(states.all { it.fileName == "2" })
        // The stored file matches the served episode, compared as text.
        assertEquals(File(folder.root, "v2/episodes/2").readText(), StorageUtils.getVideoFile(app, "2").readText())
        // With 2 stored, the bundled episode 1 is not added; it appears only when nothing is
        // stored.
        assertEquals(listOf(2), list.getDownloadedVideoIds())
    }

    @Test
    fun withoutAConnectionNothingIsDownloaded() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, ConnectivityDetector reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val list = model()
        val events = collect(list.events)
        val states = collect(list.downloadStateUpdate)
        list.subscribeToDownloadEvents()
        list.downloadVideo("2")
        // Gives a download, had one started, time to post states before checking that none
        // arrived.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(VideoListEvent.NoInternetConnection), events)
        assertEquals(emptyList<Any>(), states)
    }

    @Test
    fun downloadedIdsFallBackToTheBundledEpisode() {
        val list = model()
        // With nothing stored, the model falls back to [1], the episode bundled with the app.
        assertEquals(listOf(1), list.getDownloadedVideoIds())
        storeVideos(1, 2, 5)
        assertEquals(listOf(1, 2, 5), list.getDownloadedVideoIds())
        // Starting from 2 drops the ids below 2.
        assertEquals(listOf(2, 5), list.getDownloadedVideosFrom(2))
    }

    @Test
    fun listStateIsKeptForTheNextModelAndClearingUnsubscribes() {
        val first = model()
        first.subscribeToDownloadEvents()
        // The first two values come back as the scroll position and 3 as the span count.
        first.saveListState(10, 5, 3)
        // Clearing the store runs onCleared, which removes the model from DataManager's listeners.
        store.clear()
        assertFalse(DataManager.getInstance(app).listeners.contains(first))
        // A new store forces a new model, and it still sees the saved state, so that state is kept
        // outside the instance.
        val next = model(ViewModelStore())
        assertTrue(next.hasPendingRestore())
        assertEquals(3, next.getSavedSpanCount())
        assertEquals(Pair(10, 5), next.getSavedScrollPosition())
        next.markRestoreComplete()
        // markRestoreComplete clears the pending restore for every later model.
        assertFalse(model(ViewModelStore()).hasPendingRestore())
    }

    @Test
    fun everyVideoServiceCallReachesItsPath() {
        val service = DataManager.getInstance(app).videoService
        // Each call is paired with the path it must request; the WithLang variants add the
        // language segment after list or episodes, and the icon and image calls add .png to the
        // name.
        val calls = mapOf(
            "list/shapes" to service.getObjects("shapes", key),
            "list/en/shapes" to service.getObjectsWithLang("en", "shapes", key),
            "v2/episodes/2" to service.getEpisode("2", key),
            "v2/episodes/en/2" to service.getEpisodeWithLang("en", "2", key),
            "list/pic/bg/bg.png" to service.getEpisodeImage(key, "bg.png"),
            "list/en/pic/bg/bg.png" to service.getEpisodeImageWithLang("en", key, "bg.png"),
            "list/pic/object/icon/star.png" to service.getObjectIcon(key, "star"),
            "list/en/pic/object/icon/star.png" to service.getObjectIconWithLang("en", key, "star"),
            "list/pic/object/video/star.png" to service.getObjectImage(key, "star"),
            "list/en/pic/object/video/star.png" to service.getObjectImageWithLang("en", key, "star"))
        // Paths not yet served get their own path as content, so each body shows which file was
        // hit.
        calls.keys.forEach { if (!File(folder.root, it).exists()) serve(it, it) }
        calls.forEach { (path, call) -> assertEquals(File(folder.root, path).readText(), call.execute().body()!!.string()) }

        // The extra range argument asks for bytes 2 to 5 of the episode text, which are isod, with
        // status 206.
        val part = service.getEpisode("2", key, "bytes=2-5").execute()
        assertEquals(206, part.code())
        assertEquals("isod", part.body()!!.string())
        // This file holds its own path as text, so bytes 0 to 2 are v2/.
        val partWithLang = service.getEpisodeWithLang("en", "2", key, "bytes=0-2").execute()
        assertEquals("v2/", partWithLang.body()!!.string())
    }
}
