/*
 * Reads and writes two user flags in one private preferences file, and both read as true until
 * they are first set.
 */
package com.zalvatra.common

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's settings, in one preferences file: music on and the intro still to show by default.
 */
object UserPreferences
{
    private const val PREFS_NAME = "user_preferences"
    private const val KEY_MUSIC = "music_enabled"
    private const val KEY_SHOW_PHILIP = "show_philip"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isMusicEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_MUSIC, true)

    fun setMusicEnabled(context: Context, enabled: Boolean) {
        // apply() writes to disk in the background, but later reads of the same file see the new
        // value at once, so isMusicEnabled called right after this returns it.
        prefs(context).edit().putBoolean(KEY_MUSIC, enabled).apply()
    }

    /** Whether the intro is still to show. */
    fun shouldShowPhilip(context: Context): Boolean = prefs(context).getBoolean(KEY_SHOW_PHILIP, true)

    fun setShowPhilip(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_PHILIP, show).apply()
    }
}
