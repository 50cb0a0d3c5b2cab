/*
 * Receives a file's download state; DataManager always calls it on the main thread.
 */
package com.zalvatra.player.ui.list.core

import com.zalvatra.common.file.StateHolder

interface DownloadListener
{
    fun onStateChange(fileName: String, state: StateHolder)
}
