package com.velnenor.globalsearch.sms

/**
 * Class for holding data for either SMS or MMS messages.
 *
 * @param addresses One or multiple addresses for the sender or receivers of this message.
 * @param id Unique identifier for this message data.
 * @param threadId Unique identifier for the conversation.
 * @param sent If this message has been sent, else received.
 * @param date The date when messaged was sent / received.
 * @param body Text data for this message.
 * @param mmsOnlyMissingBody If MMS data contains attachments, but no body data.
 */
class MessageData(
        var addresses: ArrayList<String>,
        val id: Long,
        val threadId: Int,
        val sent: Boolean,
        var date: Long,
        var body: String,
        val mmsOnlyMissingBody: Boolean
) : Comparable<MessageData> {

    /**
     * Indicates if this message is a MMS message. Since date will differ between SMS and MMS
     * messages, the same id or threadId can't be used reliably.
     */
    val isMms: Boolean

    /**
     * Values below the limit are seconds, so they mark MMS. Example: 1500000000 is below
     * 315532800000, so isMms is true.
     */
    init {
        isMms = date < MESSAGE_ALWAYS_SMS_LIMIT_DATE

        // Convert MMS date to SMS date format.
        if (isMms) {
            // Scales seconds to milliseconds so SMS and MMS dates compare directly; 1500000000
            // becomes 1500000000000.
            date *= 1000
        }
    }

    constructor(addresses: ArrayList<String>, id: Long, threadId: Int, sent: Boolean, date: Long, body: String): this(addresses, id, threadId, sent, date, body, false)

    /**
     * Same id and same kind compare as 0. Otherwise the sign is flipped so later dates sort first;
     * date 2000 against 1000 gives -1.
     */
    override fun compareTo(other: MessageData): Int {
        return if (id == other.id && isMms == other.isMms)
            0
        else if (date != other.date)
            -1 * (if (date < other.date) -1 else 1)
        else if (id != other.id)
            id.compareTo(other.id)
        else
            isMms.compareTo(other.isMms)
    }

    override fun equals(other: Any?): Boolean {
        if (other is MessageData) {
            return id == other.id && isMms == other.isMms
        }
        return false
    }

    /**
     * Truncating id to Int stays consistent with equals, since equal ids give equal hashes.
     */
    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + id.toInt()
        return 31 * result + if (isMms) 1 else 0;
    }

    override fun toString(): String {
        return "MessageData(addresses=$addresses, id=$id, threadId=$threadId, sent=$sent, date=$date, body=$body, mmsOnlyMissingBody=$mmsOnlyMissingBody)"
    }

    companion object {

        /**
         * Dates below this value (1980-01-01 in milliseconds) are taken to be in seconds, as MMS dates are.
         */
        private const val MESSAGE_ALWAYS_SMS_LIMIT_DATE = 315532800000L
    }
}
