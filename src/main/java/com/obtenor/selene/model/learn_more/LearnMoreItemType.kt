/*
 * Kinds of learn more media; unrecognized media_type strings map to UNKNOWN.
 */
package com.obtenor.selene.model.learn_more

enum class LearnMoreItemType {
    UNKNOWN,
    PHOTO,
    VIDEO_360,
    VIDEO_360_58k,
    VIDEO_180
}
