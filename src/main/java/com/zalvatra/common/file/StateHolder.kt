/*
 * Carries one download's state and percent; FAILED keeps the default progress 0.
 */
package com.zalvatra.common.file

/**
 * A download's state; progress is in percent.
 */
data class StateHolder(val state: State, val progress: Int = 0)
{
    enum class State { DOWNLOADING, DONE, FAILED }
}
