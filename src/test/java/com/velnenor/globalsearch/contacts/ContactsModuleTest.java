/*
 * Checks how ContactsModule.performSearch matches, merges, caps and ranks contacts, using contacts
 * and calls that each test adds through PhoneData before it searches. setUp replaces the
 * TopContactsManager singleton by reflection, so ranking data from one test does not reach the
 * next. Tests that also grant READ_CALL_LOG wait for that manager's dataReady flag before
 * searching, because their expected order depends on call history. The other tests grant
 * READ_CONTACTS only and expect plain name order.
 */
package com.velnenor.globalsearch.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.velnenor.globalsearch.PhoneData;
import com.velnenor.home.HomeStart;
import com.velnenor.home.search.entry.ContactEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contacts search module finds contacts in the contacts provider by the start of a name. */
@RunWith(RobolectricTestRunner.class)
public class ContactsModuleTest {

    private Application mContext;
    private PhoneData mPhone;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPhone = new PhoneData();
        // The manager is a process singleton: each test starts with one for its own application.
        ReflectionHelpers.setField(TopContactsManager.Companion, "instance",
                ReflectionHelpers.callConstructor(TopContactsManager.class,
                        ClassParameter.from(Context.class, mContext)));
    }

    @Test
    public void findsContactsByStartOfAnyWordOnce() {
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The id is kept so the entry's contact URI can be checked below.
        long anna = mPhone.addContact("Anna Berg", false, "+4670111", "+4670112");
        mPhone.addContact("Bo Anders", false, "+4670222");
        // The quote before Andy still counts as a word start, so this contact matches "an".
        mPhone.addContact("Carl \"Andy\" Smith", false);
        mPhone.addContact("Hannah Lind", false, "+4670333");
        // Together with 500 Club, this checks that % in a query matches only a literal %: as a
        // wildcard, "50%" would also match "500 Club".
        mPhone.addContact("50% Off Shop", false);
        mPhone.addContact("500 Club", false);
        // Together with AnnaB, this checks _ the same way: as a one-character wildcard, "ann_"
        // would match AnnaB too.
        mPhone.addContact("Ann_B", false);
        mPhone.addContact("AnnaB", false);

        // The lower-case query still matches capitalized names, so matching ignores case.
        List<Object> found = new ContactsModule(mContext).performSearch("an");

        // Anna's three data rows give one entry; Hannah has "an" only inside a word.
        assertEquals(Arrays.asList("Ann_B", "Anna Berg", "AnnaB", "Bo Anders",
                "Carl \"Andy\" Smith"), names(found));
        // Index 1 is Anna Berg in the name order asserted above.
        ContactEntry first = (ContactEntry) found.get(1);
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                String.valueOf(anna)), first.getContactUri());
        assertTrue(first.getIcon() != null);
        // % and _ are taken as they are, not as patterns.
        assertEquals(Arrays.asList("50% Off Shop"),
                names(new ContactsModule(mContext).performSearch("50%")));
        assertEquals(Arrays.asList("Ann_B"),
                names(new ContactsModule(mContext).performSearch("ann_")));
    }

    @Test
    public void atMostSixContacts() {
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Eight contacts match, but only the first six in name order come back.
        for (int i = 1; i <= 8; i++) {
            mPhone.addContact("Ola " + i, false);
        }
        assertEquals(Arrays.asList("Ola 1", "Ola 2", "Ola 3", "Ola 4", "Ola 5", "Ola 6"),
                names(new ContactsModule(mContext).performSearch("ola")));
    }

    @Test
    public void contactsInTouchLatelyComeFirst() {
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        long now = System.currentTimeMillis();
        mPhone.addContact("Anna Berg", false, "+4670111");
        mPhone.addContact("Ann Other", false, "+4670222");
        // Starred and without a number, so this contact has no calls and ranks on the star alone.
        mPhone.addContact("Andrew Star", true);
        // Has a number but no calls, so it falls back to name order after the ranked contacts.
        mPhone.addContact("Anders Quiet", false, "+4670444");
        // Has calls but does not match "an", so ranking does not pull in a contact that fails the
        // name match.
        mPhone.addContact("Bo Called", false, "+4670555");
        // Anna Berg has one incoming call a day ago and Ann Other has three outgoing calls an hour
        // ago, and this puts Ann Other first.
        mPhone.addCall("+4670111", now - DateUtils.DAY_IN_MILLIS, CallLog.Calls.INCOMING_TYPE);
        for (int i = 0; i < 3; i++) {
            mPhone.addCall("+4670222", now - DateUtils.HOUR_IN_MILLIS, CallLog.Calls.OUTGOING_TYPE);
        }
        mPhone.addCall("+4670555", now - DateUtils.HOUR_IN_MILLIS, CallLog.Calls.OUTGOING_TYPE);

        ContactsModule module = new ContactsModule(mContext);
        // The search runs only after the manager reports its data ready, so the call-based ranking
        // is in place.
        waitForTopContacts();
        List<Object> found = module.performSearch("an");

        // Most called first, then the starred contact, then the others by name.
        assertEquals(Arrays.asList("Ann Other", "Anna Berg", "Andrew Star", "Anders Quiet"),
                names(found));
        assertTrue(((ContactEntry) found.get(0)).getScore()
                > ((ContactEntry) found.get(1)).getScore());
    }

    @Test
    public void contactInTouchIsFoundAmongManyOfTheSameName() {
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        // The twenty numbered Olas sort before Ola Zed by name, since digits come before letters,
        // so a six-contact cap in name order alone would leave Ola Zed out.
        for (int i = 1; i <= 20; i++) {
            mPhone.addContact("Ola " + i, false);
        }
        mPhone.addContact("Ola Zed", false, "+4670111");
        mPhone.addCall("+4670111", System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS,
                CallLog.Calls.OUTGOING_TYPE);

        ContactsModule module = new ContactsModule(mContext);
        waitForTopContacts();
        // Ola Zed comes first, so a contact with call history is found even beyond the
        // name-ordered limit.
        assertEquals("Ola Zed", names(module.performSearch("ola")).get(0));
    }

    private void waitForTopContacts() {
        TopContactsManager manager = TopContactsManager.Companion.getInstance(mContext);
        // HomeStart.waitFor runs the main looper until dataReady is true or its bound runs out.
        // The assert then fails the test instead of letting it search with incomplete data.
        HomeStart.waitFor(() -> (Boolean) ReflectionHelpers.getField(manager, "dataReady"));
        assertTrue((Boolean) ReflectionHelpers.getField(manager, "dataReady"));
    }

    /**
     * Casts every entry to ContactEntry, so any other result type fails with a ClassCastException.
     */
    static List<String> names(List<Object> entries) {
        List<String> names = new ArrayList<>();
        for (Object entry : entries) {
            names.add(((ContactEntry) entry).getName());
        }
        return names;
    }
}
