/*
 * Photo-editor surface that reserves dp insets for the editing menus, in both portrait and
 * landscape. It feeds every touch event both to a rotation detector and to the base class. Each
 * rotation step goes to the presenter, which this code assumes is a PhotoEditorPresenter; the cast
 * throws otherwise.
 */
package com.obtenor.selene.ui.editor.photo

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.ui.editor.EditorSurfaceView

class PhotoSurfaceView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
): EditorSurfaceView(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        private val logger = Logger(PhotoSurfaceView::class.java)

        private const val RIGHT_PHOTO_EDIT_INSET_LANDSCAPE_DP = 120f
        private const val BOTTOM_PHOTO_EDIT_INSET_LANDSCAPE_DP = 0f
        private const val TOP_PHOTO_EDIT_INSET_PORTRAIT_DP = 74f
        private const val BOTTOM_PHOTO_EDIT_INSET_PORTRAIT_DP = 110f
    }

    override fun getPortraitInsets() = Insets(
            TOP_PHOTO_EDIT_INSET_PORTRAIT_DP,
            BOTTOM_PHOTO_EDIT_INSET_PORTRAIT_DP,
            0f,
            0f
    )
    /**
     * Only the last slot is non-zero, and it takes the right-inset constant; the other three are
     * zero.
     */
    override fun getLandscapeInsets() = Insets(0f, 0f, 0f, RIGHT_PHOTO_EDIT_INSET_LANDSCAPE_DP)

    private val rotateDetector = RotationGestureDetector(RotationListener())

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector runs before the base class and regardless of its result, so it sees every
        // event. Because the detector always returns true, this method always reports the event as
        // handled.
        val rotateHandled = rotateDetector.onTouchEvent(event)
        return super.onTouchEvent(event) || rotateHandled
    }

    private inner class RotationListener : RotationGestureDetector.RotationGestureListener {
        /**
         * Passes the gesture start point, used to pick the camera, and the per-move angle delta,
         * read while the detector still holds that move's value.
         */
        override fun onRotation(rotationDetector: RotationGestureDetector) {
            (presenter as PhotoEditorPresenter).onRotationGesture(rotationDetector.initialX, rotationDetector.initialY, rotationDetector.angle.toDouble())
        }
    }
}
