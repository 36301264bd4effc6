/*
 * Shows a GenericSearchButtonEntry's label and icon, and turns a tap into a Google Play search or
 * a web search for the entry's text. The click listener is attached once at construction, while
 * onClick reads the entry saved by the latest bind, so bind must run before a tap arrives.
 */
package com.velnenor.home.search.binding

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.velnenor.home.R
import com.velnenor.home.search.formatGooglePlaySearchQuery
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.entry.GenericSearchButtonEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.suggest.OnlineSuggestionsModel

/**
 * A class that binds data to a [GenericSearchButtonEntry].
 *
 * @param itemView Item view.
 * @param listener Search event listener.
 */
class GenericSearchButtonBinder(itemView: View,
        private val listener: SearchEntryEventListener?)
    : SearchEntryBinder(itemView), View.OnClickListener {

    /**
     * Copy of the entry's search text made at bind time; this is the value handed to the listener,
     * while the blank check reads buttonEntry directly.
     */
    private var searchText: String = ""
    private lateinit var buttonEntry : GenericSearchButtonEntry

    init {
        itemView.setOnClickListener(this)
    }

    override fun bind(searchEntry: SearchEntry) {
        checkSearchEntryTypeAndThrow(searchEntry, GenericSearchButtonEntry::class.java)
        buttonEntry = searchEntry as GenericSearchButtonEntry

        // The !! throws if the layout lacks this id, so this binder only fits views that contain
        // both the label and the image.
        val textView = itemView.findViewById<TextView>(R.id.generic_search_button_label)!!
        textView.text = buttonEntry.buttonText

        val imageView = itemView.findViewById<ImageView>(R.id.generic_search_button_image)!!
        imageView.setImageDrawable(buttonEntry.icon)

        searchText = buttonEntry.searchText
    }

    override fun onClick(view: View) {
        // A null listener makes taps do nothing, and blank or whitespace-only search text
        // suppresses the tap as well.
        listener?.let {
            if (buttonEntry.searchText.isNotBlank()) {
                // The Play button formats the text as a Play Store query and passes null with
                // position 0; every other type goes to web search with the row position.
                if (buttonEntry.entryType == SearchEntry.Type.SEARCH_ON_GOOGLE_PLAY_BUTTON) {
                    OnlineSuggestionsModel.trackOnlineSearchAction("SearchGooglePlayClicked")
                    listener.onOnlineEntryClick(formatGooglePlaySearchQuery(searchText), null, 0)
                } else {
                    OnlineSuggestionsModel.trackOnlineSearchAction("SearchOnWebClicked")
                    listener.onWebSearchClicked(searchText, layoutPosition)
                }
            }
        }
    }
}
