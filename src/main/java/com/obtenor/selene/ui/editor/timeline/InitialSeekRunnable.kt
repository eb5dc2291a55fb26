/*
 * Moves the timeline to the listener's initial seek, then attaches the listener's scrub event
 * listener.
 */
package com.obtenor.selene.ui.editor.timeline

 class InitialSeekRunnable(
        private val listener: TimelineViewInitializeListener) : Runnable {
    override fun run() {
        listener.timelineView.performInternalMove(listener.initialSeek)
        listener.timelineView.scrubEventListener = listener.scrubEventListener
    }
}
