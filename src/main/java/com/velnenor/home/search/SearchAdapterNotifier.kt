package com.velnenor.home.search

/**
 * Notifies the current search adapter of a data set change.
 *
 * If the adapter has been removed, this will do nothing.
 */
class SearchAdapterNotifier(private val view: AppTraySearchView) : Runnable {
    /**
     * Reads the adapter when run, so whichever adapter is current at that moment is notified.
     */
    override fun run() {
        val adapter = view.currentSearchAdapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
    }
}
