/*
 * Predicate true for speed-point sections whose start is at or after the given time.
 */
package com.obtenor.selene.ui.editor.timeline

import com.obtenor.androidcommons.util.AVTime

internal class NextTimelapseSegmentPredicate(private val time: AVTime) : (TimelineSpeedPointSection) -> Boolean {
    override fun invoke(section: TimelineSpeedPointSection): Boolean = section.rangeStart >= time
}
