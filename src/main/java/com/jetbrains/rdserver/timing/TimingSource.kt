/*
 * Extends Source with setters for latency, jitter and deadline durations as Long values, and
 * exposes three Timer properties.
 */
package com.jetbrains.rdserver.timing

import com.intellij.platform.split.connection.diagnostics.timing.Timer
import com.intellij.platform.split.connection.diagnostics.timing.Source

interface TimingSource : Source {

    fun setLatency(duration: Long)

    fun setJitter(duration: Long)

    fun setDeadline(duration: Long)

    val firstTimer: Timer

    val secondTimer: Timer

    val thirdTimer: Timer
}
