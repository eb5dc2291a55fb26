/*
 * Keeps a fixed pool of row views for a horizontally scrolled list of maxPosition items and
 * rebinds them as the scroll offset changes, rather than creating a view per item. The pool is a
 * linked list sorted by position. Scrolling takes the view at one end and moves it to the position
 * just past the other end, asking RowCallback whether each boundary row should go. Call initialize
 * before scrolling and release when done; a layout size change rebuilds the pool and replays the
 * scroll.
 */
package com.obtenor.selene.ui.editor.view

import android.view.View
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import java.util.LinkedList
import kotlin.math.min

/**
 * radius adds twice its value to the pool size; maxPosition is the exclusive upper bound for row
 * positions.
 */
class HorizontalScrollViewRecycler<T : View>(
    private val radius: Int,
    private var numRowsThatFitOnScreen: Int,
    private val maxPosition: Int,
    private val rowCallback: RowCallback<T>
) {

    val logger = Logger(HorizontalScrollViewRecycler::class.java)

    /**
     * Used as the step size when a scroll jump is split up; it is re-read only when the layout
     * size changes.
     */
    private var displayWidthPixels = Metrics.getDisplayWidth()

    /**
     * Positions here ascend and are consecutive; every recycle keeps that order, and
     * getViewAtPosition relies on it.
     */
    private val items = LinkedList<Row>()

    /**
     * Starts at -1 before any scroll, so a first call with 0 or more counts as a LEFT scroll.
     */
    private var lastScrollPosition = -1

    /**
     * The pool size is capped by the item count: 5 visible rows with radius 2 gives 9, but with
     * maxPosition 6 only 6 rows are created.
     */
    private val pageSize: Int
        get() {
            return min(
                numRowsThatFitOnScreen + (radius * 2),
                maxPosition
            )
        }

    /**
     * Creates rows for positions 0 until pageSize and binds them through refresh; it expects an
     * empty list, which onLayoutSizeChanged ensures by emptying it first.
     */
    fun initialize() {
        for (i in 0 until pageSize) {
            val view = rowCallback.onCreateViewHolder()
            items.add(Row(view, i))
        }

        refresh()
    }

    /**
     * Recycles each row before binding it, so the callback can undo the previous bind on the same
     * view.
     */
    fun refresh() {
        for (row in items) {
            rowCallback.onViewHolderRecycled(row.view, row.position)
            rowCallback.onBindViewHolder(row.view, row.position)
        }
    }

    fun onLayoutSizeChanged(newNumRowsThatFitOnScreen: Int) {
        logger.w("onLayoutSizeChanged to $newNumRowsThatFitOnScreen")
        if (newNumRowsThatFitOnScreen == numRowsThatFitOnScreen) return

        displayWidthPixels = Metrics.getDisplayWidth()
        numRowsThatFitOnScreen = newNumRowsThatFitOnScreen

        // Every row is recycled and then deleted before new rows are made for the new page size.
        while (items.size > 0) {
            val row = items.removeFirst()
            rowCallback.onViewHolderRecycled(row.view, row.position)
            rowCallback.onViewHolderDeleted(row.view)
        }

        initialize()

        // Resetting to 0 matches the fresh rows at positions 0 onward; the old offset is then
        // replayed step by step so the pool catches up.
        val oldLastScroll = lastScrollPosition
        lastScrollPosition = 0

        onNewScrollPosition(oldLastScroll)
    }

    private fun moveRowTo(item: Row, newPosition: Int) {
        logger.d("Recycling view at ${item.position}")
        rowCallback.onViewHolderRecycled(item.view, item.position)
        item.position = newPosition
        rowCallback.onBindViewHolder(item.view, newPosition)
    }

    /**
     * For RIGHT scrolls, the last row moves in front of the first and takes the first row's
     * position minus one; at position 0 this fails and leaves the list unchanged.
     */
    private fun tryRecycleLastView(): Boolean {
        val newPosition = items.first.position - 1

        if (newPosition < 0) {
            return false
        }

        val lastView = items.removeLast()

        moveRowTo(lastView, newPosition)

        items.add(0, lastView)

        return true
    }

    /**
     * For LEFT scrolls, the first row moves past the last and takes the last row's position plus
     * one; this fails when the new position would reach maxPosition.
     */
    private fun tryRecycleFirstView(): Boolean {
        val newPosition = (items.last.position) + 1

        if (newPosition >= maxPosition) {
            return false
        }

        val firstView = items.removeFirst()

        moveRowTo(firstView, newPosition)

        items.add(firstView)

        return true
    }

    private fun tryRecycleBoundaryView(scrollDirection: ScrollDirection): Boolean {
        return when (scrollDirection) {
            ScrollDirection.LEFT -> tryRecycleFirstView()
            ScrollDirection.RIGHT -> tryRecycleLastView()
        }
    }

    private fun getBoundaryItemForScrollDirection(scrollDirection: ScrollDirection): Row? {
        if (items.size == 0) {
            return null
        }

        return when (scrollDirection) {
            ScrollDirection.LEFT -> items.first
            ScrollDirection.RIGHT -> items.last
        }
    }

    /**
     * Keeps recycling at one end until the callback says the boundary row stays or that side has
     * no positions left; a null row means the pool is empty.
     */
    private fun handleRowRecycling(scrollPosition: Int, scrollDirection: ScrollDirection) {
        var row = getBoundaryItemForScrollDirection(scrollDirection)

        while (row != null &&
            rowCallback.shouldRowBeRecycled(row.view, row.position, scrollPosition, scrollDirection) &&
            tryRecycleBoundaryView(scrollDirection)
        ) {
            row = getBoundaryItemForScrollDirection(scrollDirection)
        }
    }

    private fun scrollLessThanOnePage(newScrollPosition: Int) {
        logger.i("Setting new scroll position to $newScrollPosition from $lastScrollPosition")

        // A growing offset means the content moves left; an equal offset returns before
        // lastScrollPosition is touched.
        val scrollDirection = when {
            newScrollPosition > lastScrollPosition -> ScrollDirection.LEFT
            newScrollPosition < lastScrollPosition -> ScrollDirection.RIGHT
            else -> return
        }

        lastScrollPosition = newScrollPosition

        handleRowRecycling(lastScrollPosition, scrollDirection)
    }

    /**
     * Splits a jump into steps of one display width so the boundary checks run at each
     * intermediate offset, then lands on the exact offset. For example, going from 0 to 2500 with
     * width 1000 runs steps at 1000, 2000, then 2500.
     */
    fun onNewScrollPosition(newScrollPosition: Int) {
        if (newScrollPosition > lastScrollPosition) {
            for (i in (lastScrollPosition + displayWidthPixels)..newScrollPosition step displayWidthPixels) {
                scrollLessThanOnePage(i)
            }
        } else {
            for (i in (lastScrollPosition - displayWidthPixels).downTo(newScrollPosition) step displayWidthPixels) {
                scrollLessThanOnePage(i)
            }
        }

        scrollLessThanOnePage(newScrollPosition)
    }

    /**
     * Linear search that stops early once it passes the position, because the list is sorted.
     */
    fun getViewAtPosition(position: Int): T? {
        for (row in items) {
            if (row.position > position) {
                // Since we're sorted by position, once we pass our index, we know we won't find it later in the list
                return null
            }

            if (row.position == position) {
                return row.view
            }
        }

        return null
    }

    /**
     * Each row is recycled and deleted, leaving the pool empty.
     */
    fun release() {
        while (items.size > 0) {
            val row = items.removeLast()
            rowCallback.onViewHolderRecycled(row.view, row.position)
            rowCallback.onViewHolderDeleted(row.view)
        }
    }

    /**
     * Returns a copy, so a caller's list is not changed by later recycling.
     */
    fun getAllItems(): List<Row> {
        return ArrayList<Row>().apply { addAll(items) }
    }

    /**
     * Declared inner so it can use the outer type T; position changes in place whenever the row is
     * recycled.
     */
    inner class Row(val view: T, var position: Int)

    enum class ScrollDirection {
        LEFT,
        RIGHT
    }

    interface RowCallback<T> {
        fun onCreateViewHolder(): T

        fun onBindViewHolder(view: T, position: Int)

        fun onViewHolderRecycled(view: T, position: Int)

        fun onViewHolderDeleted(view: T)

        fun shouldRowBeRecycled(view: T, itemPosition: Int, scrollPosition: Int, scrollDirection: ScrollDirection): Boolean
    }
}
