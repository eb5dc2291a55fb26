package com.obtenor.selene.ui.editor

import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Time

/** @param droppedFrameAllowance 1/10 means 10% of frames as drops. */
internal class FrameDropCounter(
    private val droppedFrameAllowance: Double,
    private val sampleSize: Int) {

  private var totalDroppedFrames = 0
  private var totalFrames = 0
  private var currentSampleCount = 0
  private var initialRenderTime: Time? = null

  /** Pairs should be treated like pairs of Start and Finish rendering callbacks in your app. */
  fun onStartRendering() {
    initialRenderTime = Time.now()
  }

  fun onRenderingFinished() {
    // Throws when there was no matching onStartRendering, because the start time is cleared after
    // each finish.
    val startFrameTime = initialRenderTime ?: throw IllegalStateException()
    val renderDuration = Time.now().minus(startFrameTime)

    // Every full 33 ms of render time counts as one dropped frame, truncated. For example, a 70 ms
    // render adds 2 dropped frames and 3 total frames.
    val approximateDroppedFrames = (renderDuration / MAX_TIME_RENDER_MILLIS).toInt()
    // The first render of each sample window is left out of the totals but still counts toward
    // sampleSize.
    if (currentSampleCount != 0) {
      totalDroppedFrames += approximateDroppedFrames
      totalFrames += 1 + approximateDroppedFrames
    }

    currentSampleCount += 1
    initialRenderTime = null
  }

  /** Getter for the dropped frame ratio. */
  private fun getDroppedFrameRatio() = totalDroppedFrames.toDouble() / totalFrames

  /** Returns true if dropped frame ratio exceeds dropped frame allowance. */
  fun shouldEnterLowResolutionMode(): Boolean {
    // This is only true on the call where exactly sampleSize renders have finished. If the totals
    // are empty, the 0/0 ratio is NaN and the comparison is false.
    val enterLowQuality = currentSampleCount == sampleSize
        && getDroppedFrameRatio() > droppedFrameAllowance

    // Starts a fresh window, so a later call checks only renders that finish after this one.
    if (currentSampleCount == sampleSize) {
      logger.i(toString())
      reset()
    }

    return enterLowQuality
  }

  private fun reset() {
    totalDroppedFrames = 0
    totalFrames = 0
    currentSampleCount = 0
  }

  override fun toString(): String {
    return "($totalDroppedFrames/$totalFrames) = ${getDroppedFrameRatio()} frames dropped"
  }

  companion object {
    private val MAX_TIME_RENDER_MILLIS = Time.initWithMillis(33L)

    private val logger = Logger(FrameDropCounter::class.java)
  }
}
