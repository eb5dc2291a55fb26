package com.obtenor.selene.util

/**
 * Base for a companion object that builds one instance from an argument on first use. Later calls
 * return that instance and ignore their argument.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }

        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // The creator is not needed once the instance exists.
                creator = null
            }
        }
    }
}
