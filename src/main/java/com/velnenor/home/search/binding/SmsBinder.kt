/*
 * Shows an SmsEntry as a circular contact picture, sender name, date, message text and an optional
 * divider, and forwards taps with the message Uri, row position and group-MMS flag. Child views
 * are looked up once when the holder is built, so bind only assigns values. The Uri and flag saved
 * by bind let onClick report the entry last bound.
 */
package com.velnenor.home.search.binding

import android.net.Uri
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.velnenor.home.R
import com.velnenor.home.resources.ResourceUtils
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.entry.SmsEntry

/**
 * A class that binds data to an [SmsEntry].
 *
 * @param itemView The view to bind the data to.
 * @param listener A listener to notify.
 */
class SmsBinder(itemView: View,
        private val listener: SearchEntryEventListener,
        private val iconSize: Int)
    : SearchEntryBinder(itemView), View.OnClickListener {

    private lateinit var smsUri: Uri
    /**
     * False until the first bind; each bind overwrites it together with smsUri.
     */
    private var isGroupMms = false

    /**
     * These casts throw at construction if the layout lacks the ids or they hold another view
     * type.
     */
    private val imageView: ImageView =
            itemView.findViewById<View>(R.id.sms_item_icon) as ImageView
    private val nameView: TextView =
            itemView.findViewById<View>(R.id.sms_item_name) as TextView
    private val dateView: TextView =
            itemView.findViewById<View>(R.id.sms_item_date) as TextView
    private val bodyView: TextView =
            itemView.findViewById<View>(R.id.sms_item_message) as TextView
    private val dividerView: View =
            itemView.findViewById<View>(R.id.sms_divider)!!


    override fun bind(entry: SearchEntry) {
        checkSearchEntryTypeAndThrow(entry, SmsEntry::class.java)
        val smsEntry = entry as SmsEntry

        val contactBitmap = RoundedBitmapDrawableFactory.create(
                ResourceUtils.getResources(imageView.context), smsEntry.icon)
        contactBitmap.isCircular = true
        // Gives the drawable a square of iconSize by iconSize starting at the origin.
        contactBitmap.setBounds(0, 0, iconSize, iconSize)

        imageView.setImageDrawable(contactBitmap)
        nameView.text = smsEntry.name
        dateView.text = smsEntry.date
        bodyView.text = smsEntry.message
        // GONE rather than INVISIBLE, so a hidden divider takes up no space.
        dividerView.visibility = if (smsEntry.showDivider) View.VISIBLE else View.GONE

        itemView.setOnClickListener(this)
        smsUri = smsEntry.smsUri
        isGroupMms = smsEntry.groupMms
    }

    override fun onClick(v: View?) {
        // smsUri is lateinit, so a click before the first bind would throw.
        listener.onSmsClicked(smsUri, layoutPosition, isGroupMms)
    }
}
