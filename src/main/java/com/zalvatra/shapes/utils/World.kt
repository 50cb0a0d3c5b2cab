/*
 * Global music switch that starts on and changes only through setPlayMusic.
 */
package com.zalvatra.shapes.utils

object World
{
    var isMusicOn = true
        private set

    fun setPlayMusic(playMusic: Boolean) {
        isMusicOn = playMusic
    }
}
