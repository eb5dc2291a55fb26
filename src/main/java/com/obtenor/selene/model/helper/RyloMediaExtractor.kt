/*
 * Wraps an Android MediaExtractor opened either on a file path or on an OnRyloMediaDataSource. It
 * keeps that data source so the source can be released separately from the extractor.
 */
package com.obtenor.selene.model.helper

import android.media.MediaExtractor

import com.obtenor.selene.usb.OnRyloMediaDataSource

class RyloMediaExtractor {
  private var onRyloMediaDataSource: OnRyloMediaDataSource? = null
  private val mediaExtractor : MediaExtractor

  constructor(path: String) {
    mediaExtractor = MediaExtractor()
    mediaExtractor.setDataSource(path)
  }

  constructor(onRyloMediaDataSource: OnRyloMediaDataSource) {
    this.onRyloMediaDataSource = onRyloMediaDataSource
    mediaExtractor = MediaExtractor()
    mediaExtractor.setDataSource(onRyloMediaDataSource)
  }

  /**
   * Does nothing for path-based instances, because only the data-source constructor stores one.
   */
  fun safelyReleaseDataSource() {
    onRyloMediaDataSource?.release()
  }

  fun release() {
    mediaExtractor.release()
  }

  fun getMediaExtractor(): MediaExtractor {
    return mediaExtractor
  }
}
