/*
 * Reports whether an active network is connected, through the older NetworkInfo API; no active
 * network gives false.
 */
package com.zalvatra.player.network

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityDetector
{
    @Suppress("DEPRECATION")
    fun isConnectedToInternet(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
