package com.obtenor.selene.util

// Keeps its items sorted by re-sorting the whole list after every change.
class NaiveSortedList<T: Comparable<T>> {
    private val internalList = ArrayList<T>()

    fun add(item: T) {
        // Each change costs a full sort. Duplicates are kept.
        internalList.add(item)
        internalList.sort()
    }

    fun remove(item: T) {
        // Removes only the first equal item. If the item is absent, nothing is removed.
        internalList.remove(item)
        internalList.sort()
    }

    fun clear() {
        internalList.clear()
    }

    fun filter(predicate: (T) -> Boolean): List<T> {
        // Returns a new list, in sorted order.
        return internalList.filterTo(ArrayList<T>(), predicate)
    }

    fun list(): List<T> {
        // Returns the live backing list, so later changes show through it.
        return internalList
    }
}
