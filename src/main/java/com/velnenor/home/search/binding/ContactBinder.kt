/*
 * Shows a ContactEntry in an IconLabelSearchItemView as a circular contact picture next to the
 * contact name, and reports taps to the search event listener. bind stores the contact Uri that
 * onClick reads, so bind must run before the view can be clicked.
 */
package com.velnenor.home.search.binding

import android.net.Uri
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.view.View

import com.velnenor.home.resources.ResourceUtils
import com.velnenor.home.search.IconLabelSearchItemView
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.entry.ContactEntry
import com.velnenor.home.search.entry.SearchEntry

/**
 * A class that binds data to [ContactEntry]'s.
 *
 * @param itemView The view to bind the data to.
 * @param listener A listener to notify.
 */
class ContactBinder(itemView: View,
        private val listener: SearchEntryEventListener,
        private val iconSize: Int,
        private val iconTextSize: Int)
    : SearchEntryBinder(itemView), View.OnClickListener {

    /**
     * Overwritten on every bind, so a recycled view reports the contact it currently shows rather
     * than an earlier one.
     */
    private lateinit var contactUri: Uri

    override fun bind(entry: SearchEntry) {
        checkSearchEntryTypeAndThrow(entry, ContactEntry::class.java)
        val contactEntry = entry as ContactEntry

        val contactBitmap = RoundedBitmapDrawableFactory.create(
                ResourceUtils.getResources(itemView.context), contactEntry.icon)
        // Makes the drawable clip the bitmap to a circle.
        contactBitmap.isCircular = true

        (itemView as IconLabelSearchItemView).setup(contactEntry.name, iconTextSize, iconSize, contactBitmap, null)

        contactUri = contactEntry.contactUri
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // layoutPosition is the holder's position as of the latest layout pass.
        listener.onContactClicked(contactUri, layoutPosition)
    }
}
