/*
 * Shared game-area height and button size; integer division makes height 1000 give buttons of 166.
 */
package com.zalvatra.games.fragment

object World
{
    /** The game area's height in pixels, once it is laid out. */
    var HEIGHT = 0

    /** A button's side for a screen of the given height. */
    fun getBtnSize(height: Int): Int = height / 6
}
