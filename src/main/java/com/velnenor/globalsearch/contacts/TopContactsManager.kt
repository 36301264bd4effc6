/*
 * Keeps a ranked list of up to 20 contacts the user has recently called or texted, topped up with
 * starred contacts. refresh() registers one shared content observer on the call log, SMS and
 * enterprise phone-lookup URIs, then starts a CreateTopListTask when the data is not ready or its
 * timestamp is missing or stale. The task reads the last 30 days of calls and inbox and sent
 * messages off the main thread. It scores each number that matches a contact, merges entries that
 * share a lookup key, sorts by score and appends starred contacts. onPostExecute then publishes
 * the result into topContacts under the same lock that refresh() uses. ChangeObserver marks the
 * data stale, and a change that arrives during a running task makes the task refresh again once it
 * finishes.
 */
package com.velnenor.globalsearch.contacts

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.provider.ContactsContract
import android.provider.Telephony.Sms
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import android.util.Log
import android.util.LongSparseArray
import com.velnenor.home.statistics.TrackingUtil
import com.velnenor.home.util.SingletonHolder
import kotlin.io.use

/**
 * A singleton that manages an up-to-date list of all the top contacts from the user's address book.
 */
class TopContactsManager private constructor(private val context: Context) {

    /**
     * Wall-clock time of the last publish in which at least one read succeeded; -1 means none, and
     * it forces a new read on the next refresh().
     */
    private var timeStamp: Long = -1
    /**
     * These flags keep each URI from being registered more than once. The call log and SMS
     * observers are registered only when their permission is granted, so refresh() retries them
     * until then.
     */
    private var isCallLogChangeHandlerInitialized = false
    private var isSmsChangeHandlerInitialized = false
    private var isEnterpriseContentChangeHandlerInitialized = false

    /**
     * Callbacks are posted to the main looper, so onChange runs on the same thread as
     * onPostExecute.
     */
    private val changeObserver = ChangeObserver(Handler(Looper.getMainLooper()))

    /**
     * Contains a list of all contacts with so far (this session) called or sent message to.
     */
    private val topContacts = LongSparseArray<LogItem>()

    /**
     * Set in refresh() and cleared in onPostExecute, both under the topContacts lock, so only one
     * task is started at a time.
     */
    private var isTaskRunning = false

    /**
     * A flag to indicate whether there are any data in the topContact or not.
     */
    private var dataReady = false
    /**
     * Set when a change is observed while a task is running, because that task's data may already
     * be outdated; onPostExecute then leaves dataReady false and refreshes again.
     */
    private var isChangePending = false
    private var readStartTime: Long = 0

    /**
     * Get a copy of the communication list.
     */
    val communicationList: LongSparseArray<LogItem>
        get() = synchronized(topContacts) { topContacts.clone() }

    /**
     * Refreshes the state of the manager, if not up-to-date.
     */
    fun refresh() {
        // From Android M on, nothing is registered or read without READ_CONTACTS; on earlier
        // versions the permission is granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasContactPermission(context)) {
            return
        }
        if (!isCallLogChangeHandlerInitialized && hasCallLogPermission(context)) {
            context.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, changeObserver)
            isCallLogChangeHandlerInitialized = true
        }
        if (!isSmsChangeHandlerInitialized && hasSmsPermission(context)) {
            context.contentResolver.registerContentObserver(MESSAGING_URI, true, changeObserver)
            isSmsChangeHandlerInitialized = true
        }
        // This observer needs only the contacts permission, which was checked above.
        if (!isEnterpriseContentChangeHandlerInitialized) {
            context.contentResolver.registerContentObserver(
                    ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, true, changeObserver)
            isEnterpriseContentChangeHandlerInitialized = true
        }

        // Wall-clock time, so it can be compared with timeStamp. The currentTime < timeStamp case
        // below catches a clock that was set backwards.
        val currentTime = System.currentTimeMillis()

        synchronized(topContacts) {
            // Ensure that the time stamp is not way too old, before trusting the information.
            val horizon = (timeStamp == -1L
                    || currentTime < timeStamp
                    || currentTime > timeStamp + MAX_DATA_AGE)
            // Example: with data published at 10:00, a call at 10:20 does nothing, while a call at
            // 10:31 is past the 30-minute MAX_DATA_AGE and starts a task, unless one is already
            // running.
            if (!isTaskRunning && (!dataReady || horizon)) {
                isTaskRunning = true
                readStartTime = SystemClock.uptimeMillis()
                // Stays false until onPostExecute, so refreshes made in the meantime see the data
                // as not ready but cannot start a second task.
                dataReady = false
                CreateTopListTask().execute()
            }
        }
    }

    /**
     * The inner task holds references to the manager and its context while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class CreateTopListTask : AsyncTask<Unit, Unit, Unit>() {

        /**
         * Filled on the background thread and read in onPostExecute on the main thread; it is
         * cleared if a read throws, so partial results are never published.
         */
        private var logItems = ArrayList<LogItem>()
        /**
         * True if any of the three reads had its permission and finished without a
         * SecurityException. It decides whether timeStamp is set or left at -1.
         */
        private var isAnySuccess = false

        override fun doInBackground(vararg inputs: Unit) {
            if (isCancelled) {
                return
            }

            // Keyed by the raw number string from each provider, so one number written two ways
            // gets two entries; these are merged by lookup key in combineDuplicates.
            val logItemsMap = HashMap<String, LogItem>()
            val resolver = context.contentResolver
            try {
                // Calls, then received messages, then sent messages all add into the same map, so
                // one contact's scores add up across sources. Cancellation is checked between the
                // steps.
                if (readCallLogItems(context, logItemsMap, resolver)) {
                    isAnySuccess = true
                }
                if (checkForCancel()) {
                    return
                }
                if (readMessageLogItems(context, logItemsMap, resolver, MESSAGING_INBOX_URI)) {
                    isAnySuccess = true
                }
                if (checkForCancel()) {
                    return
                }
                if (readMessageLogItems(context, logItemsMap, resolver, MESSAGING_SENT_URI)) {
                    isAnySuccess = true
                }
                if (checkForCancel()) {
                    return
                }
                logItems = combineDuplicates(logItemsMap)
                // Highest score first, so that onPostExecute can take the first TOP_LIST_SIZE
                // items.
                if (logItems.size > 1) {
                    logItems.sortWith(compareByDescending { it.score })
                }

                if (checkForCancel()) {
                    return
                }
                // Runs after sorting, so starred contacts with no recent activity come after all
                // scored items and only fill the slots left below TOP_LIST_SIZE.
                addStarredContacts(resolver, logItems)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "HOME Could not read from database: ", e)
                logItems.clear()
                isAnySuccess = false
            } catch (e: RuntimeException) {
                TrackingUtil.trackOrThrowDebugException(e)
                logItems.clear()
                isAnySuccess = false
            }
        }

        private fun checkForCancel(): Boolean {
            if (isCancelled) {
                return true
            }
            return false
        }

        /**
         * Runs on the main thread. A cancelled task returns without touching any shared state.
         */
        override fun onPostExecute(unused: Unit) {
            if (isCancelled) {
                return
            }
            val topListSize = Math.min(TOP_LIST_SIZE, logItems.size)

            synchronized(topContacts) {
                // Replaced wholesale and keyed by contact ID. If two items share a contact ID, the
                // later one overwrites the earlier.
                topContacts.clear()
                for (i in 0 until topListSize) {
                    val logItem = logItems[i]
                    topContacts.append(logItem.contactId, logItem)
                }
                timeStamp = if (isAnySuccess) System.currentTimeMillis() else -1

                // A change during the task makes this false, and the refresh() below then sees the
                // data as not ready and starts a new task at once.
                dataReady = !isChangePending
                isChangePending = false
                isTaskRunning = false
            }
            if (!dataReady) {
                refresh()
            }
        }
    }

    /**
     * Help class representing a contact in call log and message log, the contact ID and how much
     * it has been messaged/called.
     */
    class LogItem constructor(internal val contactId: Long = 0,
                              private val displayName: String? = null,
                              private val thumbUri: String? = null,
                              private val photoUri: String? = null,
                              private val lookupUri: String? = null,
                              lookupKey: String? = "",
                              private val isStarred: Boolean = false,
                              private val isEnterpriseContact: Boolean = false,
                              internal val number: String? = null) {

        /**
         * Accumulated across call and message rows by addToScore, and summed again across numbers
         * in combineDuplicates.
         */
        internal var score: Int = 0
        /**
         * A null key falls back to the number, so contacts with no key stay separate per number.
         * The default "" is not null, so it is kept as the key.
         */
        internal val lookupKey: String = lookupKey ?: "NO_ID$number"

        /**
         * Starred contacts get each increase scaled and rounded; for example, 85 becomes 102.
         */
        fun addToScore(scoreIncrease: Int) {
            if (isStarred) {
                // Always give the starred contacts more score
                score += Math.round(scoreIncrease * 1.2f)
            } else {
                score += scoreIncrease
            }
        }
    }
    /**
     * Any change to a watched URI invalidates the list. refresh() then starts a task, or, if one
     * is running, the pending flag makes the task start another when it finishes.
     */
    private inner class ChangeObserver (handler: Handler) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            dataReady = false
            if (isTaskRunning) {
                isChangePending = true
            }
            refresh()
        }
    }

    /**
     * Holds the constants and stateless helpers that CreateTopListTask calls on its background
     * thread; the singleton is built through SingletonHolder from the private constructor.
     */
    companion object : SingletonHolder<TopContactsManager, Context>(::TopContactsManager) {

        private val TAG = "TopContactsManager"
        private val MESSAGING_URI = Uri.parse("content://sms")
        private val MESSAGING_INBOX_URI = Uri.parse("content://sms/inbox")
        private val MESSAGING_SENT_URI = Uri.parse("content://sms/sent")

        /**
         * Only the date and the address or number are needed for scoring; the call type is also
         * read to pick the missed-call curve.
         */
        private val MESSAGE_PROJECTION = arrayOf(Sms.DATE, Sms.ADDRESS)
        private val CALL_LOG_PROJECTION = arrayOf(Calls.DATE, Calls.NUMBER, Calls.TYPE)

        private val TOP_CONTACT_QUERY_PROJECTION = arrayOf(ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID)

        /**
         * Keeps the first item met for each lookup key and adds the scores of later items to it.
         * The survivor's fields therefore depend on HashMap iteration order. For example, a
         * contact with a mobile scoring 50 and a work line scoring 30 becomes one item scoring 80.
         */
        private fun combineDuplicates(originalMap: HashMap<String, LogItem>): ArrayList<LogItem> {
            val cleanMap = HashMap<String, LogItem>()

            // Iterates over a copy of the values, so the input map is only read.
            for (logDetailItem in ArrayList(originalMap.values)) {
                val number = logDetailItem.number
                if (number == null || number.isEmpty() || number[0] == '-') {
                    // This is a faulty number, skip it
                    continue
                }

                val lookupKey = logDetailItem.lookupKey
                if (cleanMap.containsKey(lookupKey)) {
                    val mapItem = cleanMap[lookupKey]
                    // Items for different numbers of one contact share a lookup key and are summed
                    // here. The added score already carries any starred boost, so it is added
                    // as is.
                    if (mapItem != null) {
                        mapItem.score += logDetailItem.score
                    }
                } else {
                    cleanMap[lookupKey] = logDetailItem
                }
            }
            return ArrayList(cleanMap.values)
        }

        /**
         * Looks up the contact matching the given number and creates a LogItem for it, or returns
         * null if no contact is found.
         */
        private fun createLogItem(number: String, resolver: ContentResolver): LogItem? {
            var retItem: LogItem? = null

            // The number is URI-encoded so that characters such as '+' and spaces survive as one
            // path segment of the filter URI.
            val query = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, Uri.encode(number))
            val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI,
                    ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts._ID)
            // use closes the cursor even on early exit or exception, and also accepts a null
            // cursor.
            resolver.query(query, projection, null, null, null).use { details ->
                if (details != null && details.moveToFirst() && details.count > 0) {
                    val contactID = details.getLong(
                            details.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    val name = if (details.isNull(details.getColumnIndexOrThrow(
                                    ContactsContract.Contacts.DISPLAY_NAME)))
                        null
                    else
                        details.getString(details.getColumnIndexOrThrow(
                                ContactsContract.Contacts.DISPLAY_NAME))
                    val thumbUri = if (details.isNull(details.getColumnIndexOrThrow(
                                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)))
                        null
                    else
                        details.getString(details.getColumnIndexOrThrow(
                                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                    val photoUri = if (details.isNull(details.getColumnIndexOrThrow(
                                    ContactsContract.Contacts.PHOTO_URI)))
                        null
                    else
                        details.getString(details.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI))
                    val lookupKey = if (details.isNull(details.getColumnIndexOrThrow(
                                    ContactsContract.Contacts.LOOKUP_KEY)))
                        null
                    else
                        details.getString(details.getColumnIndexOrThrow(
                                ContactsContract.Contacts.LOOKUP_KEY))
                    val isEnterprise = ContactsContract.Contacts.isEnterpriseContactId(contactID)
                    val lookupUri = ContactsContract.Contacts.getLookupUri(contactID, lookupKey).toString()
                    // STARRED is stored as 0 or 1, so any other value counts as not starred.
                    val isStarred = details.getInt(
                            details.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED)) == 1

                    retItem = LogItem(contactID, name, thumbUri, photoUri, lookupUri, lookupKey, isStarred,
                            isEnterprise, number)
                }
            }
            return retItem
        }

        /**
         * A number with no matching contact is not stored, so each later log row for that number
         * repeats the lookup.
         */
        private fun addLogItem(logItemsMap: HashMap<String, LogItem>, number: String,
                               resolver: ContentResolver) {
            val newItem = createLogItem(number, resolver)
            if (newItem != null) {
                logItemsMap[number] = newItem
            }
        }

        /**
         * Adds the user's starred contacts to the given LogItem list.
         */
        private fun addStarredContacts(resolver: ContentResolver, logItems: ArrayList<LogItem>): Boolean {
            val whereClause = ContactsContract.Contacts.STARRED + " = ?"
            val selectionArgs = arrayOf("1")
            // The selection argument "1" selects only starred contacts.
            resolver.query(ContactsContract.Contacts.CONTENT_URI, TOP_CONTACT_QUERY_PROJECTION, whereClause,
                    selectionArgs, null).use { starredContacts ->
                if (starredContacts != null) {
                    if (!starredContacts.moveToFirst()) {
                        return false
                    }
                    // Stops once the list holds TOP_LIST_SIZE items in total, counting the scored
                    // items already in it.
                    while (!starredContacts.isAfterLast && logItems.size < TOP_LIST_SIZE) {
                        val lookupKey = starredContacts.getString(starredContacts.getColumnIndexOrThrow(
                                ContactsContract.Contacts.LOOKUP_KEY))
                        // A linear scan by lookup key, so a starred contact that already has a
                        // score is not added twice.
                        if (logItems.none { it.lookupKey == lookupKey }) {
                            val name: String? = starredContacts.getString(starredContacts.getColumnIndexOrThrow(
                                    ContactsContract.Contacts.DISPLAY_NAME))
                            val thumbUri: String? = if (starredContacts.isNull(starredContacts
                                            .getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)))
                                null
                            else
                                starredContacts.getString(starredContacts.getColumnIndexOrThrow(
                                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                            val photoUri: String? = if (starredContacts.isNull(starredContacts
                                            .getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI)))
                                null
                            else
                                starredContacts.getString(starredContacts.getColumnIndexOrThrow(
                                        ContactsContract.Contacts.PHOTO_URI))
                            val contactId = starredContacts.getLong(starredContacts.getColumnIndexOrThrow(
                                    ContactsContract.Contacts._ID))
                            val isEnterprise = ContactsContract.Contacts.isEnterpriseContactId(contactId)
                            val lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey).toString()
                            // Added as starred with score 0 and no number, so the item keeps the
                            // provider's lookup key.
                            logItems.add(LogItem(contactId, name, thumbUri, photoUri, lookupUri,
                                    lookupKey, true, isEnterprise))
                        }
                        starredContacts.moveToNext()
                    }
                }
            }

            return true
        }

        /**
         * Public so that callers can check the same gate that refresh() uses before expecting any
         * data.
         */
        fun hasContactPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        }

        private fun hasCallLogPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
        }

        private fun hasSmsPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * The first character must be a digit or '+', and every later character a digit, space or
         * '-'. For example, "+12 34-56" passes, while "1+2", "(555)" and alphabetic SMS sender
         * names fail.
         */
        private fun isValidNumber(number: String?): Boolean {
            if (number == null || number == "" || number == "+") {
                return false
            }

            // Make sure only numbers (0-9), dash (-), spaces ( ) and the special char '+' is used.
            for (i in number.indices) {
                val c = number[i]
                val validFirstChar = Character.isDigit(c) || c == '+'
                val validCharacters = Character.isDigit(c) || c == ' ' || c == '-'
                if (i == 0 && !validFirstChar || i != 0 && !validCharacters) {
                    return false
                }
            }
            return true
        }

        /**
         * Reads the device's call log items later than the set time constraint and puts them into
         * the given map.
         */
        private fun readCallLogItems(context: Context, logItemsMap: HashMap<String, LogItem>,
                                     resolver: ContentResolver): Boolean {
            // Returns true whenever the query runs, even if no rows come back; only a missing
            // permission or a SecurityException returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasCallLogPermission(context)) {
                    return false
                }
            }
            try {
                // Process call log
                val time = System.currentTimeMillis()
                // Only rows from the last 30 days are read, newest first. The cutoff is numeric
                // and built into the selection string.
                resolver.query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, Calls.DATE + " >= " +
                        (time - DATA_AGE_CUTOFF_TIME), null, android.provider.CallLog.Calls.DATE + " DESC").use { callLog ->
                    if (callLog != null && callLog.moveToFirst()) {
                        processCallLogCursor(callLog, logItemsMap, resolver)
                    }
                }
                return true
            } catch (se: SecurityException) {
                return false
            }

        }

        /**
         * Processes the given call log cursor and adds the scores to the relevant contacts in the map.
         */
        private fun processCallLogCursor(callLog: Cursor, logItemsMap: HashMap<String, LogItem>,
                                         resolver: ContentResolver) {
            var number: String?
            var score: Int
            // The cursor must already be on its first row, which readCallLogItems ensures with
            // moveToFirst().
            while (!callLog.isAfterLast) {
                val numberColumnIndex = callLog.getColumnIndexOrThrow(Calls.NUMBER)
                number = if (callLog.isNull(numberColumnIndex))
                    null
                else
                    callLog.getString(numberColumnIndex)

                // Invalid or unmatched numbers still advance the cursor before continue; without
                // this the loop would never end.
                if (number == null || !isValidNumber(number)) {
                    callLog.moveToNext()
                    continue
                }
                if (!logItemsMap.containsKey(number)) {
                    addLogItem(logItemsMap, number, resolver)
                }

                val logItem = logItemsMap[number]
                if (logItem == null) {
                    callLog.moveToNext()
                    continue
                }

                val time = callLog.getLong(callLog.getColumnIndexOrThrow(Calls.DATE))
                val type = callLog.getInt(callLog.getColumnIndexOrThrow(Calls.TYPE))
                // Only Calls.MISSED_TYPE takes the missed-call curve; every other call type is
                // scored as an ordinary call.
                val isMissedOrRejectedCall = type == Calls.MISSED_TYPE
                val timeDiff = System.currentTimeMillis() - time

                if (isMissedOrRejectedCall) {
                    if (timeDiff <= 2 * DateUtils.DAY_IN_MILLIS) { // 0 - 48 hours
                        // This is a linear drop over 48 hours: 0 h gives 120, 24 h gives 65 and 48
                        // h gives 10.
                        score = 120 - (timeDiff * (1 / (2 * DateUtils.DAY_IN_MILLIS).toFloat()) * 110f).toInt()
                    } else { // 48+ hours
                        // Whole days past two are counted: at 16 days, 10 - int(0.357 * 14) = 10 -
                        // 5 = 5, and at 30 days the score reaches 0.
                        score = 10 - (0.35714287f * (timeDiff / DateUtils.DAY_IN_MILLIS - 2)).toInt()
                    }
                } else { // NOT missed call
                    if (timeDiff <= 10 * DateUtils.DAY_IN_MILLIS) { // 0 - 10 days
                        // Uses whole days: 3.5 days ago gives 100 - 5 * 3 = 85, and 10 days gives
                        // 50.
                        score = 100 - (5 * (timeDiff / DateUtils.DAY_IN_MILLIS)).toInt()
                    } else { // 10+ days
                        // At 20 days, 50 - 25 = 25; at 30 days, 0.
                        score = 50 - ((timeDiff / DateUtils.DAY_IN_MILLIS - 10) * 2.5f).toInt()
                    }
                }
                // Out-of-range results become 0. For example, a call dated two days in the future
                // gives 100 + 10 = 110 on the ordinary curve, which is dropped.
                if (!(isMissedOrRejectedCall || score in 0..100) || isMissedOrRejectedCall && score !in 0..120) {
                    score = 0
                }
                logItem.addToScore(score)
                callLog.moveToNext()
            }
        }

        /**
         * Reads the device's text message items later than the set time constraint and puts them
         * into the given map.
         */
        private fun readMessageLogItems(context: Context, logItemsMap: HashMap<String, LogItem>,
                                        resolver: ContentResolver, uri: Uri): Boolean {
            // Same contract as readCallLogItems. Inbox and sent are read separately, with the same
            // map passed to both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasSmsPermission(context)) {
                    return false
                }
            }
            try {
                // Process messages
                val time = System.currentTimeMillis()
                resolver.query(uri, MESSAGE_PROJECTION,
                        Sms.DATE + " >= " + (time - DATA_AGE_CUTOFF_TIME), null, null).use { messages ->
                    if (messages != null && messages.moveToFirst()) {
                        processMessageLogItems(messages, logItemsMap, resolver)
                    }
                }
                return true
            } catch (se: SecurityException) {
                Log.w(TAG, se)
                return false
            }
        }

        /**
         * Processes the given message cursor and adds the scores to the relevant contacts in the map.
         */
        private fun processMessageLogItems(messages: Cursor, logItemsMap: HashMap<String, LogItem>,
                                           resolver: ContentResolver) {
            while (!messages.isAfterLast) {
                // The address may be null; isValidNumber rejects null before it is used as a key.
                val number = messages.getString(messages.getColumnIndexOrThrow(Sms.ADDRESS))
                if (!isValidNumber(number)) {
                    messages.moveToNext()
                    continue
                }
                if (!logItemsMap.containsKey(number)) {
                    addLogItem(logItemsMap, number, resolver)
                }
                val logItem = logItemsMap[number]
                if (logItem != null) {
                    val time = messages.getLong(messages.getColumnIndexOrThrow(Sms.DATE))
                    val timeDiff = System.currentTimeMillis() - time
                    // Messages score below calls: today gives 80, 4 days gives 60 and 10 days
                    // gives 30. Past that, 20 days gives 30 - 15 = 15 and 30 days gives 0.
                    var score = if (timeDiff <= 10 * DateUtils.DAY_IN_MILLIS) { // Under 10 days
                        (80 - (5 * (timeDiff / DateUtils.DAY_IN_MILLIS))).toInt()
                    } else { // Over 10 days
                        (30 - (1.5f * (timeDiff / DateUtils.DAY_IN_MILLIS - 10))).toInt()
                    }
                    // Out-of-range results become 0; for example, a message dated two days ahead
                    // would give 90.
                    if (score < 0 || score > 80) {
                        score = 0
                    }
                    logItem.addToScore(score)
                }
                messages.moveToNext()
            }
        }

        /**
         * The freshness window that refresh() checks against timeStamp.
         */
        private const val MAX_DATA_AGE = 30 * 60 * 1000L // 30 min
        /**
         * The maximum size of the published list, and the cap up to which starred contacts are
         * added.
         */
        private const val TOP_LIST_SIZE = 20
        /**
         * The look-back window for both queries; the scoring curves reach 0 at about the same age.
         */
        private const val DATA_AGE_CUTOFF_TIME = 30 * DateUtils.DAY_IN_MILLIS // Cut off after one month.
    }
}
