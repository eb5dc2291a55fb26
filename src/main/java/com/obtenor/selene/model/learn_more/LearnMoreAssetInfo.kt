/*
 * Bundles an asset's duration with its media type and video type.
 */
package com.obtenor.selene.model.learn_more

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.model.Asset

data class LearnMoreAssetInfo(val duration: AVTime,
  val mediaType: Asset.MediaType,
  val videoType: Asset.VideoType)
