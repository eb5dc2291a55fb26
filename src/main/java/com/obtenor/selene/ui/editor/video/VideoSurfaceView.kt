/*
 * Video editor drawing surface that supplies EditorSurfaceView with fixed per-orientation insets
 * in dp. Per the constant names, portrait reserves top and bottom space, and landscape reserves
 * bottom and right space.
 */
package com.obtenor.selene.ui.editor.video

import android.content.Context
import android.util.AttributeSet

import com.obtenor.selene.ui.editor.EditorSurfaceView

class VideoSurfaceView : EditorSurfaceView
{
    // @JvmOverloads generates the shorter constructors, including (Context, AttributeSet), which
    // Android needs to inflate this view from layout XML.
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
        : super(context, attrs, defStyleAttr, defStyleRes)

    override fun getPortraitInsets(): Insets = Insets(TOP_VIDEO_EDIT_INSET_PORTRAIT_DP, BOTTOM_VIDEO_EDIT_INSET_PORTRAIT_DP, 0f, 0f)

    override fun getLandscapeInsets(): Insets = Insets(0f, BOTTOM_VIDEO_EDIT_INSET_LANDSCAPE_DP, 0f, RIGHT_VIDEO_EDIT_INSET_LANDSCAPE_DP)

    companion object
    {
        private const val TOP_VIDEO_EDIT_INSET_PORTRAIT_DP = 74f
        private const val BOTTOM_VIDEO_EDIT_INSET_PORTRAIT_DP = 174f
        private const val RIGHT_VIDEO_EDIT_INSET_LANDSCAPE_DP = 120f
        private const val BOTTOM_VIDEO_EDIT_INSET_LANDSCAPE_DP = 64f
    }
}
