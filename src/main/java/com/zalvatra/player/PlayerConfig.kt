/*
 * Holds one fixed player setting as a read-only top-level value.
 */
package com.zalvatra.player

object PlayerConfig
{
    /** Episode 1 ships with the app as the "free" asset. */
    val hasBundledFreeEpisode = true
}
