package com.obtenor.selene.model.learn_more

/**
 * Top level model holding the list of learn more items.
 */
data class LearnMoreList(val media: List<LearnMoreItem>)
