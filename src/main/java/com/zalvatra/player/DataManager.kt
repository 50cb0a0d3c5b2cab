/*
 * Talks to the video server and the files folder: getVideoList fetches and parses the app's list,
 * getDownloadedVideoIds scans filesDir, and download streams one episode to disk. Requests use
 * Retrofit's blocking execute(), so getVideoList must run off the main thread, while downloads run
 * on one background thread in request order. Progress flows back through notifyState, which posts
 * to the main looper and calls every subscribed DownloadListener there. getInstance keeps one
 * instance per application context.
 */
package com.zalvatra.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.util.SparseArray
import com.zalvatra.common.config.AppConfigHolder
import com.zalvatra.common.file.StateHolder
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.api.VideoService
import com.zalvatra.player.service.CrashlyticsLog
import com.zalvatra.player.ui.list.core.DownloadListener
import com.zalvatra.player.ui.list.core.model.VideoItem
import org.json.JSONArray
import retrofit2.Retrofit
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * The video server's list and episodes, and the videos stored on the device. The server and the
 * key sent in its headers are settings (string resources).
 */
class DataManager private constructor(private val context: Context)
{
    private val key = context.getString(R.string.video_server_key)
    /**
     * A set, so subscribing twice adds one entry; copy-on-write iteration in notifyState walks a
     * snapshot, so a listener may unsubscribe while being notified.
     */
    internal val listeners = CopyOnWriteArraySet<DownloadListener>()
    /**
     * One worker thread: two download calls run one after the other, never in parallel.
     */
    private val downloads = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    val videoService: VideoService = Retrofit.Builder()
        .baseUrl(context.getString(R.string.video_server_url))
        .build()
        .create(VideoService::class.java)

    fun subscribeOnDownloadingEvents(listener: DownloadListener) {
        listeners.add(listener)
    }

    fun unSubscribeFromDownloadingEvents(listener: DownloadListener) {
        listeners.remove(listener)
    }

    /** The server's list by id, with each item's file name mapped to its id. */
    fun getVideoList(): Pair<SparseArray<VideoItem>, Map<String, Int>> {
        // AppConfigHolder.init must have run first, or reading config throws; the key goes with
        // every request.
        val response = videoService.getObjects(AppConfigHolder.config.listEndpoint, key).execute()
        val body = response.body()
        // A non-2xx status and a missing body both count as failure.
        if (!response.isSuccessful || body == null) throw IOException("Video list: HTTP ${response.code()}")
        val array = JSONArray(body.string())
        val items = SparseArray<VideoItem>()
        val ids = HashMap<String, Int>()
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            // A missing id or file field makes JSONObject throw JSONException, which is not an
            // IOException.
            val item = VideoItem(json.getInt("id"), json.getString("file"))
            items.put(item.id, item)
            // A repeated id overwrites the earlier item: for entries (2, a) and (2, b), item b
            // stays under id 2, and both a and b map to 2.
            ids[item.file] = item.id
        }
        return Pair(items, ids)
    }

    /** The ids of the stored videos, in order, or null when none is stored. */
    fun getDownloadedVideoIds(): List<Int>? = context.filesDir.list()
        ?.mapNotNull { VIDEO_FILE.matchEntire(it)?.groupValues?.get(1)?.toInt() }
        ?.sorted()
        ?.takeIf { it.isNotEmpty() }

    /**
     * Example: with 1, 2 and 5 stored, from 2 gives [2, 5], and from 6 gives an empty list rather
     * than null.
     */
    fun getDownloadedVideoIds(fileIdFrom: Int): List<Int>? = getDownloadedVideoIds()?.filter { it >= fileIdFrom }

    /**
     * Streams the episode into its file off the main thread; the listeners get its state on the
     * main thread. The file takes its name only once it is whole.
     */
    fun download(fileId: String) {
        // The whole job runs on the download thread, and the caller returns at once.
        downloads.execute {
            val file = StorageUtils.getVideoFile(context, fileId)
            // Bytes go to N.mp4.part first, which VIDEO_FILE and getPathToVideoItem do not match,
            // so a half-written episode never counts as stored.
            val part = File(file.path + ".part")
            try {
                val response = videoService.getEpisode(fileId, key).execute()
                val body = response.body()
                if (!response.isSuccessful || body == null) throw IOException("Episode $fileId: HTTP ${response.code()}")
                // contentLength is -1 when the server sends no length.
                val length = body.contentLength()
                var done = 0L
                // Starting at -1 makes the first chunk always report, even at 0 percent.
                var percent = -1
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            done += read
                            // Example: with length 20000, the first 8192-byte chunk gives 819200 /
                            // 20000 = 40. With no length the percent stays 0, so only one
                            // DOWNLOADING state goes out.
                            val now = if (length > 0) (done * 100 / length).toInt() else 0
                            // Only changes are posted, so at most 101 DOWNLOADING states reach the
                            // listeners, however many chunks arrive.
                            if (now != percent) {
                                percent = now
                                notifyState(fileId, StateHolder(StateHolder.State.DOWNLOADING, now))
                            }
                            read = input.read(buffer)
                        }
                    }
                }
                // renameTo returns false instead of throwing; raising an IOException here sends
                // the failure down the catch path.
                if (!part.renameTo(file)) throw IOException("Cannot store $file")
                notifyState(fileId, StateHolder(StateHolder.State.DONE, 100))
            } catch (e: IOException) {
                // Removes the partial file; an N.mp4 already in place is not touched.
                part.delete()
                CrashlyticsLog.getInstance().log("Download of $fileId failed: $e")
                notifyState(fileId, StateHolder(StateHolder.State.FAILED))
            }
        }
    }

    private fun notifyState(fileName: String, state: StateHolder) {
        // Posting to the main looper means listeners always run on the main thread, after this
        // call has returned.
        mainHandler.post { listeners.forEach { it.onStateChange(fileName, state) } }
    }

    companion object {
        private val VIDEO_FILE = Regex("(\\d+)\\.mp4")
        private var instance: DataManager? = null

        /** One instance for the application. */
        fun getInstance(context: Context): DataManager = synchronized(this) {
            // synchronized makes concurrent first calls share one instance; a different
            // application context gets a new instance, which replaces the stored one.
            instance?.takeIf { it.context == context.applicationContext }
                ?: DataManager(context.applicationContext).also { instance = it }
        }
    }
}
