package com.velnenor.globalsearch

/**
 * Told on the main thread how a [GlobalSearch.SearchTask] is getting on.
 *
 * @param T The type of the results.
 */
interface OnGlobalSearchCompletedCallback<T> {

    /**
     * Called when a module starts searching.
     */
    fun onSingleSearchModuleQueryStarted()

    /**
     * Called with the results of one module.
     *
     * @param moduleId The id of the module, see [GlobalSearchModule.getModuleId].
     * @param searchResults The module's results.
     */
    fun onSingleSearchModuleQueryCompleted(moduleId: Int, searchResults: List<T>)

    /**
     * Called when every module has searched.
     */
    fun onSearchQueryCompleted()
}
