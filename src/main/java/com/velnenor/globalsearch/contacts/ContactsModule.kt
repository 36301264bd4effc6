/*
 * Searches the device contacts for names matching a query and returns them as ContactEntry items.
 * performSearch escapes the query into four LIKE patterns, then fills one shared list in two
 * passes over Data rows. The first pass takes frequently contacted people, ranked by
 * TopContactsManager score, and the second takes all contacts alphabetically. addContactIfNew
 * keeps one entry per contact across both passes.
 */
package com.velnenor.globalsearch.contacts

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import com.velnenor.globalsearch.GlobalSearchModule
import com.velnenor.home.R
import com.velnenor.home.search.entry.ContactEntry
import com.velnenor.home.util.getContactIcon

class ContactsModule(private val context: Context) : GlobalSearchModule() {
    /**
     * Pixel size passed to getContactIcon, so every contact icon is built at the same dimension.
     */
    private val iconSize: Int =
        context.resources.getDimensionPixelSize(R.dimen.icon_image_size)

    private fun addContactIfNew(
        cursor: Cursor,
        l: Long,
        list: MutableList<ContactEntry>,
        i: Int
    ) {
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, l)
        // Data holds one row per data item, so a contact can appear on several rows; matching on
        // the contact URI keeps only the first entry and its score.
        if (list.none { it.contactUri == uri }) {
            val str: String = cursor.getString(cursor.getColumnIndexOrThrow("display_name"))
            // A null photo_uri is passed on as null rather than read as a string.
            val columnIndexOrThrow = cursor.getColumnIndexOrThrow("photo_uri")
            list.add(
                ContactEntry(
                    uri, str,
                    getContactIcon(
                        context,
                        if (cursor.isNull(columnIndexOrThrow)) null else cursor.getString(
                            columnIndexOrThrow
                        ),
                        str,
                        iconSize
                    ), i
                )
            )
        }
    }

    private fun performSearchAllContacts(
        uri: Uri,
        ss: Array<String>,
        list: MutableList<ContactEntry>
    ) {
        context.contentResolver.query(
            uri, PROJECTION,
            SELECTION,
            ss,
            "display_name COLLATE LOCALIZED ASC"
        ).use { cursor1 ->
            if (cursor1 != null) {
                // The cap counts entries already in the shared list: with 3 top contacts and 10
                // matching rows, min is 6, so at most 3 more are added. With no rows, min is 0 and
                // the loop never runs.
                val min = Math.min(cursor1.count, 6)
                cursor1.moveToFirst()
                while (!cursor1.isAfterLast && list.size < min) {
                    val l = cursor1.getLong(cursor1.getColumnIndexOrThrow("contact_id"))
                    // Entries from this pass get score 0.
                    addContactIfNew(cursor1, l, list, 0)
                    cursor1.moveToNext()
                }
            }
        }
    }

    private fun performSearchTopContacts(
        uri: Uri,
        ss: Array<String>,
        list: MutableList<ContactEntry>
    ) {
        val communicationList =
            TopContactsManager.getInstance(context).communicationList
        // Without communication history the IN list would be empty, so the query is skipped.
        if (communicationList.size() > 0) {
            var s = SELECTION_TOP_CONTACTS_START
            val size = communicationList.size()
            var i = 0
            // Builds the comma-separated id list; keys 4 and 9 give "... contact_id IN (4,9", and
            // the query call appends the closing parenthesis.
            while (i < size) {
                if (i != 0) {
                    s = "$s,"
                }
                s = "$s${communicationList.keyAt(i)}"
                i++
            }
            context.contentResolver.query(
                uri, PROJECTION,
                "$s)",
                ss,
                null
            ).use { cursor2 ->
                if (cursor2 != null) {
                    val min = Math.min(cursor2.count, 20)
                    cursor2.moveToFirst()
                    while (!cursor2.isAfterLast && list.size < min) {
                        val l = cursor2.getLong(cursor2.getColumnIndexOrThrow("contact_id"))
                        val logItem = communicationList.get(l)
                        // Rows whose contact has no log item are skipped.
                        if (logItem != null) {
                            addContactIfNew(cursor2, l, list, logItem.score)
                        }
                        cursor2.moveToNext()
                    }
                    if (list.size > 1) {
                        // Sorting by descending score happens before performSearchAllContacts
                        // appends, so the most contacted people lead the result.
                        list.sortWith(compareByDescending { it.score })
                    }
                }
            }
        }
    }

    override fun getAllPermissions(): Array<String> {
        return ALL_PERMISSIONS
    }

    /**
     * This id is carried back with the results through SearchTask to
     * onSingleSearchModuleQueryCompleted.
     */
    override fun getModuleId(): Int {
        return 0
    }

    override fun getRequiredPermissions(): Array<String> {
        return REQUIRED_PERMISSIONS
    }

    override fun performSearch(query: String): List<Any> {
        // The backslash is escaped first so the escapes added for % and _ are not doubled; "a_b"
        // becomes "a\_b", which matches a literal underscore under ESCAPE '\'.
        val replace = query.replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
        // Both queries use this URI with a limit=20 parameter.
        val uri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter("limit", "20")
            .build()
        // One pattern per SELECTION placeholder: the name starts with the query, a later word
        // starts with it, or either case with the query preceded by a double quote.
        val ss = arrayOf(
            "$replace%",
            "% $replace%",
            "\"${replace}%",
            "% \"$replace%"
        )
        val list: MutableList<ContactEntry> = ArrayList()
        // Top contacts run first, so they fill the start of the list and count against the
        // all-contacts cap of six.
        performSearchTopContacts(uri, ss, list)
        performSearchAllContacts(uri, ss, list)
        return list
    }

    private companion object {
        private val REQUIRED_PERMISSIONS = arrayOf("android.permission.READ_CONTACTS")
        private val ALL_PERMISSIONS = arrayOf(
            "android.permission.READ_CALL_LOG",
            "android.permission.READ_SMS",
            *REQUIRED_PERMISSIONS
        )
        private val PROJECTION = arrayOf("display_name", "contact_id", "photo_uri")
        // One LIKE clause for each of the four patterns built in performSearch.
        private val SELECTION =
            "display_name LIKE ? ESCAPE '\\' " + "OR display_name LIKE ? ESCAPE '\\' ".repeat(3)
        /**
         * Prefix for the top-contacts selection; performSearchTopContacts appends the ids and the
         * closing parenthesis.
         */
        private val SELECTION_TOP_CONTACTS_START = "($SELECTION) AND contact_id IN ("
    }

    init {
        // Refresh runs only when contact permission is held, ahead of any search.
        if (TopContactsManager.hasContactPermission(context)) {
            TopContactsManager.getInstance(context).refresh()
        }
    }
}
