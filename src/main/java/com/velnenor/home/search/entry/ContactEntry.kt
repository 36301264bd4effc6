package com.velnenor.home.search.entry

import android.graphics.Bitmap
import android.net.Uri

/**
 * A contact found by the contacts search module.
 *
 * @param contactUri The contact's uri, opened when the row is clicked.
 * @param name The display name.
 * @param icon The contact's picture, or null for none.
 * @param score How much the user has been in touch with the contact lately; higher ranks first.
 */
class ContactEntry(val contactUri: Uri, val name: String, val icon: Bitmap?, val score: Int) :
        SearchEntry(SearchEntry.Type.CONTACTS, name)
