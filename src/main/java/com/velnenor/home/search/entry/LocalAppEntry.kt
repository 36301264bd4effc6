/*
 * Wraps a model item as a local app search result, with an icon, a suggestion id and a search
 * priority. The entry holds its model only weakly. Two entries are equal exactly when their model
 * items are equal, and hashCode uses the same item, so sets and maps agree with equals.
 * PriorityComparator sorts entries by ascending searchPriority and breaks ties by their collated
 * labels.
 */
package com.velnenor.home.search.entry

import android.graphics.drawable.Drawable

import com.velnenor.home.data.FolderItem
import com.velnenor.home.data.Item
import com.velnenor.home.model.Model

import java.lang.ref.WeakReference
import java.text.Collator
import java.util.Comparator

class LocalAppEntry(model: Model, @JvmField val modelItem: Item, private val associatedFolderItem: FolderItem?) : SearchEntry(SearchEntry.Type.LOCAL_APP_SEARCH_RESULT, "") {

    /**
     * The WeakReference does not stop the model from being garbage collected, so get() can return
     * null once the model is gone.
     */
    internal val parentModel: WeakReference<Model>
    /**
     * The default of Integer.MAX_VALUE places entries that were never given a priority after any
     * entry that was.
     */
    var searchPriority = Integer.MAX_VALUE
    @JvmField var icon: Drawable? = null
    @JvmField var suggestionId = -1

    init {
        parentModel = WeakReference(model)
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }

        if (javaClass != obj?.javaClass) {
            return false
        }

        val other = obj as LocalAppEntry
        return modelItem == other.modelItem
    }

    override fun hashCode(): Int {
        return modelItem.hashCode()
    }

    internal class PriorityComparator : Comparator<Any> {
        private val collator by lazy { Collator.getInstance().apply { strength = Collator.TERTIARY } }

        override fun compare(lhs: Any, rhs: Any): Int {
            lhs as LocalAppEntry
            rhs as LocalAppEntry

            if (lhs.searchPriority > rhs.searchPriority)
                return 1

            // Entries with different priorities are ordered by priority alone, so 2 against 5
            // gives -1 without looking at the labels. Only equal priorities reach the
            // tertiary-strength collator, which orders the labels by the current locale.
            return if (rhs.searchPriority > lhs.searchPriority) -1 else collator.compare(lhs.label, rhs.label)
        }
    }
}
