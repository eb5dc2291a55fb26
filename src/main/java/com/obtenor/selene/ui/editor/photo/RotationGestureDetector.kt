/*
 * Turns a two-finger twist into a stream of rotation deltas by tracking two pointers by id. The
 * first pointer down and the next pointer down form the pair, and the first pointer's start
 * position is recorded. Each move measures how far the line through both pointers turned since the
 * previous move and calls the listener synchronously. Only then are the new positions stored as
 * the baseline. Lifting a pointer or cancelling clears ids, so moves stop producing deltas until a
 * new pair forms.
 */
package com.obtenor.selene.ui.editor.photo

import android.view.MotionEvent
import kotlin.math.atan2

class RotationGestureDetector(val listener: RotationGestureDetector.RotationGestureListener) {
    private var ptrID1: Int = INVALID_POINTER_ID
    private var ptrID2: Int = INVALID_POINTER_ID
    /**
     * Pointer positions from the last handled event, forming the baseline line for the next delta.
     */
    private var firstX: Float = 0.toFloat()
    private var firstY: Float = 0.toFloat()
    private var secondX: Float = 0.toFloat()
    private var secondY: Float = 0.toFloat()
    /**
     * First pointer's position when the second went down; moves do not update it.
     */
    var initialX: Float = 0.toFloat()
        private set
    var initialY: Float = 0.toFloat()
        private set
    /**
     * Turn since the previous move in radians, always within [-PI, PI], not the total since the
     * gesture began.
     */
    var angle: Float = 0.toFloat()
        private set

    interface RotationGestureListener {
        fun onRotation(rotationDetector: RotationGestureDetector)
    }

    fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> ptrID1 = event.getPointerId(event.actionIndex)
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Any further pointer going down replaces the second id and resets the baseline to
                // the current positions.
                ptrID2 = event.getPointerId(event.actionIndex)
                val idx1 = event.findPointerIndex(ptrID1)
                val idx2 = event.findPointerIndex(ptrID2)
                // If either id is missing from this event, the baseline keeps its previous values.
                if (idx1 < 0 || idx2 < 0) return true
                initialX = event.getX(idx1)
                initialY = event.getY(idx1)
                firstX = initialX
                firstY = initialY
                secondX = event.getX(idx2)
                secondY = event.getY(idx2)
            }
            // Both ids must be valid; after any up or cancel, moves are ignored.
            MotionEvent.ACTION_MOVE -> if (ptrID1 != MotionEvent.INVALID_POINTER_ID && ptrID2 != MotionEvent.INVALID_POINTER_ID) {
                val pIndex = event.findPointerIndex(ptrID1)
                val sIndex = event.findPointerIndex(ptrID2)
                if (pIndex < 0 || sIndex < 0) return true
                val pX = event.getX(pIndex)
                val pY = event.getY(pIndex)
                val sX = event.getX(sIndex)
                val sY = event.getY(sIndex)
                angle = angleBetweenLines(secondX, secondY, firstX, firstY, sX, sY, pX, pY)
                // The listener runs before the baseline moves forward, so it reads this move's
                // delta and the unchanged initial point.
                listener.onRotation(this)
                firstX = pX
                firstY = pY
                secondX = sX
                secondY = sY
            }
            // Each up event clears one id, which is enough to stop move handling.
            MotionEvent.ACTION_UP -> ptrID1 = MotionEvent.INVALID_POINTER_ID
            MotionEvent.ACTION_POINTER_UP -> ptrID2 = MotionEvent.INVALID_POINTER_ID
            MotionEvent.ACTION_CANCEL -> {
                ptrID1 = MotionEvent.INVALID_POINTER_ID
                ptrID2 = MotionEvent.INVALID_POINTER_ID
            }
            else -> { /* do nothing */
            }
        }

        return true
    }

    // Signed angle between the old and the new line through both pointers, normalized to [-PI, PI]
    private fun angleBetweenLines(secondX: Float, secondY: Float, firstX: Float, firstY: Float, newSecondX: Float, newSecondY: Float, newFirstX: Float, newFirstY: Float): Float {
        // Example: with first at (0,0) and second at (1,0), angle1 is 0. If second moves to (0,1),
        // angle2 is PI/2 and the result is -PI/2.
        val angle1: Float = atan2((secondY - firstY).toDouble(), (secondX - firstX).toDouble()).toFloat()
        val angle2: Float = atan2((newSecondY - newFirstY).toDouble(), (newSecondX - newFirstX).toDouble()).toFloat()

        // Both atan2 values lie in [-PI, PI], so their difference can approach plus or minus 2PI,
        // and the remainder alone does not bring it into range. For example, 3.0 minus -3.0 gives
        // 6.0, which the check below folds to about -0.283.
        var angle: Float = (angle1 - angle2) % (2.0 * Math.PI).toFloat()
        if (angle < -Math.PI.toFloat()) angle += 2.0.toFloat() * Math.PI.toFloat()
        if (angle > Math.PI.toFloat()) angle -= 2.0.toFloat() * Math.PI.toFloat()
        return angle
    }

    companion object {
        private const val INVALID_POINTER_ID: Int = -1
    }
}
