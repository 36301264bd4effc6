/*
 * Checks that SmsModule.performSearch finds SMS and MMS whose text contains the query, ignoring
 * case, newest first, with at most five results. Each test adds threads and messages through
 * PhoneData. setUp grants READ_SMS to every test and fixes one current time for their dates.
 * Sender names come from contacts only where READ_CONTACTS is also granted; otherwise the number
 * is shown.
 */
package com.velnenor.globalsearch.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.provider.Telephony;
import android.text.format.DateUtils;

import com.velnenor.globalsearch.PhoneData;
import com.velnenor.home.search.entry.SmsEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SMS search module finds text messages, SMS and MMS, by their text, newest first. */
@RunWith(RobolectricTestRunner.class)
public class SmsModuleTest {

    private Application mContext;
    private PhoneData mPhone;
    private long mNow;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPhone = new PhoneData();
        mNow = System.currentTimeMillis();
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_SMS);
    }

    @Test
    public void findsSmsAndMmsNewestFirstWithContactNames() {
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
        mPhone.addContact("Anna Berg", false, "+4670111");
        long annaThread = mPhone.addThread("+4670111");
        long strangerThread = mPhone.addThread("+4670222");
        // Two addresses, one a contact and one not, make this a group thread named "Anna Berg,
        // +4670333".
        long groupThread = mPhone.addThread("+4670111", "+4670333");
        mPhone.addSms(annaThread, "+4670111", Telephony.Sms.MESSAGE_TYPE_INBOX,
                mNow - 2 * DateUtils.HOUR_IN_MILLIS, "Lunch at noon?");
        mPhone.addSms(annaThread, "+4670111", Telephony.Sms.MESSAGE_TYPE_SENT,
                mNow - DateUtils.DAY_IN_MILLIS, "No lunch today");
        mPhone.addSms(strangerThread, "+4670222", Telephony.Sms.MESSAGE_TYPE_INBOX,
                mNow - 3 * DateUtils.DAY_IN_MILLIS, "LUNCH offer");
        // This is tied for newest, but its text lacks "lunch", so it is left out.
        mPhone.addSms(strangerThread, "+4670222", Telephony.Sms.MESSAGE_TYPE_INBOX,
                mNow - DateUtils.HOUR_IN_MILLIS, "Dinner?");
        // The MMS date is in seconds while the SMS dates are in milliseconds. The MMS still comes
        // first as one hour old, so both are compared on one scale.
        mPhone.addMms(groupThread, (mNow - DateUtils.HOUR_IN_MILLIS) / 1000,
                Telephony.Mms.MESSAGE_BOX_INBOX, "Lunch for all");

        List<Object> found = new SmsModule(mContext).performSearch("lunch");

        assertEquals(Arrays.asList("Lunch for all", "Lunch at noon?", "No lunch today",
                "LUNCH offer"), messages(found));
        SmsEntry group = (SmsEntry) found.get(0);
        assertEquals("Anna Berg, +4670333", group.getName());
        assertTrue(group.getGroupMms());
        SmsEntry anna = (SmsEntry) found.get(1);
        assertEquals("Anna Berg", anna.getName());
        assertFalse(anna.getGroupMms());
        // The URI points at the conversation thread, not at the single message.
        assertEquals(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, annaThread),
                anna.getSmsUri());
        // No contact has this number, so the number is the name.
        assertEquals("+4670222", ((SmsEntry) found.get(3)).getName());
        // Only the last row goes without a divider.
        assertTrue(anna.getShowDivider());
        assertFalse(((SmsEntry) found.get(3)).getShowDivider());
    }

    @Test
    public void withoutContactsPermissionTheNumberIsTheName() {
        // The contact exists, but READ_CONTACTS is not granted, so the contact is not used for the
        // name.
        mPhone.addContact("Anna Berg", false, "+4670111");
        mPhone.addSms(mPhone.addThread("+4670111"), "+4670111", Telephony.Sms.MESSAGE_TYPE_INBOX,
                mNow, "See you");

        List<Object> found = new SmsModule(mContext).performSearch("see");

        assertEquals("+4670111", ((SmsEntry) found.get(0)).getName());
    }

    @Test
    public void atMostFiveAndPatternCharactersTakenAsText() {
        long thread = mPhone.addThread("+4670111");
        for (int i = 1; i <= 7; i++) {
            mPhone.addSms(thread, "+4670111", Telephony.Sms.MESSAGE_TYPE_INBOX,
                    mNow - i * DateUtils.MINUTE_IN_MILLIS, "Sale " + i + " at 100%");
        }
        // This is the newest message. If % were a wildcard, "100%" would match "1000" here and
        // this message would come first.
        mPhone.addSms(thread, "+4670111", Telephony.Sms.MESSAGE_TYPE_INBOX, mNow,
                "Sale at 1000 shops");

        // Of the seven messages that match, the five newest are Sale 1 to Sale 5, sent one to five
        // minutes ago.
        assertEquals(Arrays.asList("Sale 1 at 100%", "Sale 2 at 100%", "Sale 3 at 100%",
                "Sale 4 at 100%", "Sale 5 at 100%"),
                messages(new SmsModule(mContext).performSearch("100%")));
    }

    private static List<String> messages(List<Object> entries) {
        List<String> messages = new ArrayList<>();
        for (Object entry : entries) {
            messages.add(((SmsEntry) entry).getMessage());
        }
        return messages;
    }
}
