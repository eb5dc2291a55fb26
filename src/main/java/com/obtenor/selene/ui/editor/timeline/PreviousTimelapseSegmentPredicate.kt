/*
 * Predicate true for speed-point sections whose end is at or before the given time.
 */
package com.obtenor.selene.ui.editor.timeline

import com.obtenor.androidcommons.util.AVTime

internal class PreviousTimelapseSegmentPredicate(private val time: AVTime) : (TimelineSpeedPointSection) -> Boolean {
    override fun invoke(section: TimelineSpeedPointSection): Boolean = section.rangeEnd <= time
}
