/*
 * Deletes one statistics item from the given manager's storage when invoked as a function that
 * takes an Anko async context.
 */
package com.velnenor.home.statistics

import org.jetbrains.anko.AnkoAsyncContext

class RemoveStatisticsItemAction(private val manager: StatisticsManager,
                                 private val item: StatisticsItem) : (AnkoAsyncContext<StatisticsManager>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<StatisticsManager>) {
        manager.storage.deleteStatisticsItem(item)
    }
}
