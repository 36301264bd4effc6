/*
 * Records how often an app component has been started, keyed by package, class name and an
 * optional user. startCount can be changed and defaults to zero, and @JvmOverloads lets Java
 * callers omit it.
 */
package com.velnenor.home.statistics

import android.os.UserHandle

data class StatisticsItem @JvmOverloads constructor(@JvmField val packageName: String,
                     @JvmField val className: String,
                     @JvmField val user: UserHandle?,
                     @JvmField var startCount: Int = 0) {
    override fun toString() = "StatisticsItem(packageName=$packageName, className=$className, user=$user, startCount=$startCount)"
}
