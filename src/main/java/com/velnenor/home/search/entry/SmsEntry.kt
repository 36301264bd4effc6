package com.velnenor.home.search.entry

import android.graphics.Bitmap
import android.net.Uri

/**
 * A text message found by the SMS search module.
 *
 * @param smsUri The uri of the conversation, opened when the row is clicked.
 * @param name The name (or number) of the other party.
 * @param date The date of the message, formatted for display.
 * @param message The message text.
 * @param icon The other party's picture, or null for none.
 * @param groupMms True if the message belongs to a group conversation.
 */
class SmsEntry(val smsUri: Uri, val name: String, val date: String, val message: String,
               val icon: Bitmap?, val groupMms: Boolean) : SearchEntry(SearchEntry.Type.SMS, name) {
    /**
     * False for the last message of the list, which gets no divider below it.
     */
    var showDivider = true
}
