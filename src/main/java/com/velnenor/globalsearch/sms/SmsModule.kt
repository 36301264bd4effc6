/*
 * Searches the body text of SMS and MMS messages through the platform content providers and turns
 * the best matches into at most five SmsEntry items. performSearch builds one LIKE pattern,
 * collects up to five SMS and up to five MMS candidates, merges them, drops duplicates as
 * MessageData equality defines them, sorts them, and keeps five. Each kept message's addresses are
 * then resolved to contact names and a photo, with lookups cached for the length of one search. An
 * MMS is found through its text part, then its message row, then its conversation's recipient ids,
 * then the canonical address table. Contacts permission is optional: without it the numbers
 * themselves serve as names.
 */
package com.velnenor.globalsearch.sms

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import com.velnenor.globalsearch.GlobalSearchModule
import com.velnenor.home.R
import com.velnenor.home.search.entry.SmsEntry
import com.velnenor.home.util.getContactIcon

/**
 * Searches the text of the text messages, SMS and MMS, as [com.velnenor.globalsearch.contacts.ContactsModule]
 * searches the contacts. The newest messages come first.
 */
class SmsModule(private val context: Context) : GlobalSearchModule() {
    /**
     * Read once at construction, so every contact icon of every search uses this pixel size.
     */
    private val iconSize: Int =
        context.resources.getDimensionPixelSize(R.dimen.icon_image_size)

    override fun getAllPermissions(): Array<String> {
        return ALL_PERMISSIONS
    }

    override fun getModuleId(): Int {
        return 1
    }

    override fun getRequiredPermissions(): Array<String> {
        return REQUIRED_PERMISSIONS
    }

    /**
     * Backslash is escaped first so the backslashes added for % and _ are not doubled again; for
     * example the query 50%_ becomes the pattern %50\%\_% and matches that literal text anywhere
     * in a body.
     */
    override fun performSearch(query: String): List<Any> {
        // Escaped as in the contacts module, for LIKE ... ESCAPE '\'.
        val pattern = "%" + query.replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_") + "%"
        // Each search adds at most MAX_RESULTS on its own, so up to ten candidates reach the merge
        // and neither kind can crowd out the other before sorting.
        val messages = ArrayList<MessageData>()
        searchSms(pattern, messages)
        searchMms(pattern, messages)
        // MessageData sorts newest first.
        val found = messages.distinct().sorted().take(MAX_RESULTS)

        // Keyed by address for this one search, so a number that appears in several messages is
        // looked up only once.
        val names = HashMap<String, Contact>()
        val entries = ArrayList<SmsEntry>(found.size)
        for (message in found) {
            val contacts = message.addresses.map { names.getOrPut(it) { lookUpContact(it) } }
            // Names follow the order of the addresses, joined with commas.
            val name = contacts.joinToString(", ") { it.name }
            // Only the first contact's photo URI is passed; it is null when there is no address or
            // no photo.
            val icon = getContactIcon(context, contacts.firstOrNull()?.photoUri, name, iconSize)
            val conversationUri =
                ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, message.threadId.toLong())
            // The last argument is true when the message has more than one address, which
            // readRecipients gives for group conversations.
            entries.add(SmsEntry(conversationUri, name, formatDate(message.date), message.body,
                icon, message.addresses.size > 1))
        }
        // The last message has no divider below it.
        entries.lastOrNull()?.showDivider = false
        return entries
    }

    /**
     * Rows arrive newest first, so the loop keeps the MAX_RESULTS newest matches; a row with a
     * null address is skipped without counting toward that limit. The flag argument is true for
     * any type other than inbox.
     */
    private fun searchSms(pattern: String, messages: MutableList<MessageData>) {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, SMS_PROJECTION,
            "${Telephony.Sms.BODY} LIKE ? ESCAPE '\\'",
            arrayOf(pattern),
            "${Telephony.Sms.DATE} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext() && messages.size < MAX_RESULTS) {
                val address = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS))
                    ?: continue
                messages.add(MessageData(
                    arrayListOf(address),
                    cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE)) !=
                            Telephony.Sms.MESSAGE_TYPE_INBOX,
                    cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)) ?: ""))
            }
        }
    }

    /**
     * The text of an MMS is in its text/plain parts. Its addresses are the recipients of its
     * conversation, so a group conversation gives several.
     */
    private fun searchMms(pattern: String, messages: MutableList<MessageData>) {
        // Collected locally so that the limit counts MMS only, regardless of how many SMS are
        // already in messages.
        val found = ArrayList<MessageData>()
        context.contentResolver.query(
            MMS_PART_URI, MMS_PART_PROJECTION,
            "${Telephony.Mms.Part.CONTENT_TYPE} = ? AND ${Telephony.Mms.Part.TEXT} LIKE ? ESCAPE '\\'",
            arrayOf("text/plain", pattern),
            "${Telephony.Mms.Part.MSG_ID} DESC"
        )?.use { parts ->
            while (parts.moveToNext() && found.size < MAX_RESULTS) {
                val messageId = parts.getLong(parts.getColumnIndexOrThrow(Telephony.Mms.Part.MSG_ID))
                val body = parts.getString(parts.getColumnIndexOrThrow(Telephony.Mms.Part.TEXT)) ?: ""
                // A message with several matching text parts gives one candidate, using the body
                // of the first of its parts read.
                if (found.none { it.id == messageId }) {
                    // A message that readMms can't resolve is dropped and does not count toward
                    // the limit.
                    readMms(messageId, body)?.let { found.add(it) }
                }
            }
        }
        messages.addAll(found)
    }

    private fun readMms(messageId: Long, body: String): MessageData? {
        // Null when the query gives no cursor or no row, or the conversation has no recipient
        // addresses.
        context.contentResolver.query(
            ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId), MMS_PROJECTION,
            null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val threadId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.THREAD_ID))
                val addresses = readRecipients(threadId)
                if (addresses.isNotEmpty()) {
                    // The MMS date is in seconds; MessageData converts it.
                    return MessageData(addresses, messageId, threadId.toInt(),
                        cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Mms.MESSAGE_BOX)) !=
                                Telephony.Mms.MESSAGE_BOX_INBOX,
                        cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.DATE)), body)
                }
            }
        }
        return null
    }

    /**
     * @return The addresses of the other parties of the conversation.
     */
    private fun readRecipients(threadId: Long): ArrayList<String> {
        val addresses = ArrayList<String>()
        val threadsUri = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build()
        // An empty list results when the thread row is missing, its recipient id column is null,
        // or the query gives no cursor.
        val recipientIds = context.contentResolver.query(
            threadsUri, arrayOf(Telephony.Threads._ID, Telephony.Threads.RECIPIENT_IDS),
            "${Telephony.Threads._ID} = ?", arrayOf(threadId.toString()), null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Threads.RECIPIENT_IDS))
            } else {
                null
            }
        } ?: return addresses

        // The ids are separated by spaces; for example "3 7" gives two lookups, and blank pieces
        // from repeated spaces are dropped. An id with no canonical row adds nothing.
        for (recipientId in recipientIds.split(' ').filter { it.isNotBlank() }) {
            context.contentResolver.query(
                CANONICAL_ADDRESSES_URI, arrayOf("_id", "address"),
                "_id = ?", arrayOf(recipientId), null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndexOrThrow("address"))?.let { addresses.add(it) }
                }
            }
        }
        return addresses
    }

    /**
     * Finds the contact with the number; without contacts permission, or without a match, the
     * number itself is the name.
     */
    private fun lookUpContact(number: String): Contact {
        // Checked on each lookup, because READ_CONTACTS is among all permissions but not among the
        // required ones.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // The number is URI-encoded so characters such as + or # stay inside the one path
            // segment.
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, Uri.encode(number))
            context.contentResolver.query(uri, CONTACT_PROJECTION, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    val photoIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI)
                    // A null display name falls back to the number, and a null photo stays null.
                    return Contact(
                        if (cursor.isNull(nameIndex)) number else cursor.getString(nameIndex),
                        if (cursor.isNull(photoIndex)) null else cursor.getString(photoIndex))
                }
            }
        }
        return Contact(number, null)
    }

    /**
     * The time for a message of today, the date for an older one.
     */
    private fun formatDate(date: Long): String {
        // The date must be in milliseconds, as DateUtils expects.
        val flags = if (DateUtils.isToday(date)) {
            DateUtils.FORMAT_SHOW_TIME
        } else {
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
        }
        return DateUtils.formatDateTime(context, date, flags)
    }

    private class Contact(val name: String, val photoUri: String?)

    private companion object {
        private const val MAX_RESULTS = 5
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.READ_SMS)
        /**
         * READ_CONTACTS followed by every required permission, so this stays a superset of
         * REQUIRED_PERMISSIONS.
         */
        private val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            *REQUIRED_PERMISSIONS
        )
        private val MMS_PART_URI = Uri.parse("content://mms/part")
        private val CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses")
        private val SMS_PROJECTION = arrayOf(Telephony.Sms._ID, Telephony.Sms.THREAD_ID,
            Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.DATE, Telephony.Sms.BODY)
        private val MMS_PART_PROJECTION = arrayOf(Telephony.Mms.Part.MSG_ID, Telephony.Mms.Part.TEXT)
        private val MMS_PROJECTION = arrayOf(Telephony.Mms.THREAD_ID, Telephony.Mms.DATE,
            Telephony.Mms.MESSAGE_BOX)
        private val CONTACT_PROJECTION = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_URI)
    }
}
