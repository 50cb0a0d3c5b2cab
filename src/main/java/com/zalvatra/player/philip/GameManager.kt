/*
 * Gives the player the items tied to each video and remembers which ones the user has opened. Each
 * instance parses the item table once, on first use, from a JSON raw resource. Opened flags live
 * in their own preferences file, keyed by the item's id as text. getInstance keeps one instance
 * per application context.
 */
package com.zalvatra.player.philip

import android.content.Context
import com.zalvatra.player.R
import org.json.JSONArray

/**
 * The items of the videos, read from the objects shipped with the app; opened items are kept in
 * preferences.
 */
class GameManager private constructor(private val context: Context)
{
    private val prefs = context.getSharedPreferences("opened_items", Context.MODE_PRIVATE)

    /**
     * The fields id, start, duration and image are all required; a repeated id keeps its last
     * entry, as associate does.
     */
    private val objects: Map<Int, VideoObject> by lazy {
        val json = context.resources.openRawResource(R.raw.offline_objects).bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        (0 until array.length()).map { array.getJSONObject(it) }.associate {
            val id = it.getInt("id")
            id to VideoObject(id, it.getInt("start"), it.getInt("duration"), it.getString("image"))
        }
    }

    fun getOfflineObjects(): Map<Int, VideoObject> = objects

    fun getImage(id: Int): String? = objects[id]?.image

    /**
     * Unknown ids and ids never opened both read as false.
     */
    fun isItemOpened(id: Int): Boolean = prefs.getBoolean(id.toString(), false)

    fun openItem(id: Int) {
        prefs.edit().putBoolean(id.toString(), true).apply()
    }

    /** The file name of the video at index, that is of id index + 1. */
    fun getVideoFileName(index: Int): String = (index + 1).toString()

    companion object {
        private var instance: GameManager? = null

        /** One instance for the application. */
        fun getInstance(context: Context): GameManager = synchronized(this) {
            instance?.takeIf { it.context == context.applicationContext }
                ?: GameManager(context.applicationContext).also { instance = it }
        }
    }
}
