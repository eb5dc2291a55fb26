/*
 * Debug view that draws a circular buffer's state as a pie. An observer registered at construction
 * stores each BufferOffsets payload sent with "CircularBufferChangedNotificationName" and posts
 * invalidate to the main thread. onDraw then turns offsets into angles: a background disc, a wedge
 * from the read offset to the write offset, a line at the last read position, and a cleared
 * center.
 */
package com.obtenor.selene.ui.debug

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.core.MappedCircularBuffer
import kotlin.math.cos
import kotlin.math.sin

class RingBufferVisualizer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(
    context,
    attrs,
    defStyleAttr,
    defStyleRes
)
{
    /**
     * CLEAR mode erases the pixels it covers, which cuts a hole instead of painting a colour.
     */
    private val transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#80FF0000")
    }

    private val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = Metrics.dpToPx(3f)
    }

    private val colorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8000FF00")
    }

    private val padding = Metrics.dpToPx(15f)
    val rect = RectF()
    /**
     * Null until the first notification arrives, and onDraw draws nothing while it is null.
     */
    var offsets: MappedCircularBuffer.BufferOffsets? = null

    init
    {
        NotificationCenter.defaultCenter.addObserver("CircularBufferChangedNotificationName", object : NotificationCenter.Observer
        {
            override fun onNotification(notification: NotificationCenter.Notification)
            {
                // The cast throws ClassCastException if this notification carries any other kind
                // of extra data.
                offsets = notification.extraData as MappedCircularBuffer.BufferOffsets
                // The redraw request goes through DispatchQueue.onMain so that invalidate runs on
                // the main thread.
                DispatchQueue.onMain(Runnable { invalidate() })
            }
        })
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)

        offsets?.apply {
            rect.set(padding, padding, width - padding, height - padding)

            // Background
            canvas.drawArc(rect, 0f, 360f, true, circlePaint)

            // Writable
            val transformedWriteOffset = when
            {
                // If the read head is ahead of the write head we need to kinda trick things a little and
                // manually increase the write offset.
                readOffset > writeOffset -> writeOffset + size
                else -> writeOffset
            }

            // Example: size 100, read 80, write 20 adjusts write to 120, so the wedge starts at
            // 288° and sweeps 144°, wrapping past 0°.
            val beginDegrees = getPercentageDegrees(readOffset, size)
            val endDegrees = getPercentageDegrees(transformedWriteOffset, size)
            canvas.drawArc(rect, beginDegrees, endDegrees - beginDegrees, true, colorPaint)

            // Mapped the same way as the wedge ends, but without the wrap adjustment.
            val currentDegrees = getPercentageDegrees(lastReadOffset, size)

            // Read head
            val radians = Math.toRadians(currentDegrees.toDouble())
            // The line runs from the centre to the rim, and angles follow Android's convention of
            // clockwise from three o'clock.
            val radius = width / 2f - padding
            canvas.drawLine(
                width / 2f,
                height / 2f,
                radius * cos(radians).toFloat() + width / 2f,
                radius * sin(radians).toFloat() + height / 2f,
                currentPaint
            )

            // Center. Drawn transparent so that everything shows through the circle.
            canvas.drawCircle(
                width / 2f,
                height / 2f,
                (width - padding - padding) / 4f,
                transparentPaint
            )
        }
    }

    /**
     * An offset of 25 in a buffer of 100 gives 90°. Offsets past size give more than 360°, and a
     * size of zero gives an infinite or NaN angle.
     */
    private fun getPercentageDegrees(current: Long, size: Long): Float = (current.toDouble() / size * 360f).toFloat()
}
