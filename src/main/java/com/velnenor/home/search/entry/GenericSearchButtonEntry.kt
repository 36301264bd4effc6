/*
 * Holds a search button's label, icon and entry type, and keeps the typed query lowercased using
 * the device's default locale.
 */
package com.velnenor.home.search.entry

import android.graphics.drawable.Drawable

import java.util.Locale

class GenericSearchButtonEntry(val buttonText: String, val icon: Drawable, val entryType: SearchEntry.Type) : SearchEntry(entryType, "") {
    var searchText = ""
        private set

    fun setSearchText(newText: String) {
        searchText = newText.lowercase(Locale.getDefault())
    }
}
