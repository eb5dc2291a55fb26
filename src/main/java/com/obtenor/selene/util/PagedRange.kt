package com.obtenor.selene.util

class PagedRange(private val maxPosition: Int, private val pageSize: Int) {

    var start = 0
    var end = Math.min(start + pageSize, maxPosition)

    /**
     * Attempts to move the range forward by one page of [pageSize] items.
     * @return true if the end of the range moved
     */
    fun tryAddPage(): Boolean {
        // Start moves by a full page even when end is clamped. Example with max 25 and page 10:
        // [0:10) becomes [10:20), then [20:25), then the call returns false.
        val newEnd = Math.min(maxPosition, end + pageSize)
        if (newEnd == end) {
            return false
        }

        start += pageSize
        end = newEnd

        return true
    }

    fun tryRemovePage(): Boolean {
        // Fails on the first page.
        if (start - pageSize < 0) {
            return false
        }

        start -= pageSize
        // From [20:25), the result is [10:20).
        end = Math.min(start + pageSize, maxPosition)

        return true
    }

    override fun toString(): String {
        return "[$start:$end)"
    }
}
