package com.velnenor.home.statistics

import android.os.UserHandle

/**
 * Java callers may omit startCount, which then starts at 0. It is part of equals and hashCode.
 */
data class StatisticsItem @JvmOverloads constructor(val packageName: String,
                     val className: String,
                     val user: UserHandle?,
                     var startCount: Int = 0) {
    override fun toString() = "StatisticsItem(packageName=$packageName, className=$className, user=$user, startCount=$startCount)"
}
