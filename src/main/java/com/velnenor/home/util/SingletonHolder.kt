package com.velnenor.home.util

/**
 * Base for a companion object that holds the one instance of its class, created on first use
 * from an argument, for example a context.
 *
 * @param creator Creates the instance from the argument.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    /**
     * Gives the instance, creating it from the argument on the first call. Later arguments are
     * not used.
     */
    fun getInstance(arg: A): T {
        val existing = instance
        if (existing != null) {
            return existing
        }
        return synchronized(this) {
            val current = instance
            if (current != null) {
                current
            } else {
                val created = creator!!(arg)
                instance = created
                // The creator is no longer needed, so what it refers to can be collected.
                creator = null
                created
            }
        }
    }
}
