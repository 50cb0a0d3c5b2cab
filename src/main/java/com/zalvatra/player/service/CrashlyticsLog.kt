/*
 * Logger built once, whose messages go to Logcat at info level, tagged with the class name.
 */
package com.zalvatra.player.service

import android.util.Log

/**
 * Stand-in for the crash-report service: its log lines go to Logcat.
 */
class CrashlyticsLog private constructor()
{
    fun log(message: String) {
        Log.i("CrashlyticsLog", message)
    }

    companion object {
        private val instance = CrashlyticsLog()

        fun getInstance(): CrashlyticsLog = instance
    }
}
