package com.velnenor.home.permissions;

import com.velnenor.home.R;

import java.util.ArrayList;

/**
 * Search modules that the user can enable or disable on the personalize search screen.
 *
 * @see PersonalizeSearchFragment
 * @see PersonalizeSearchModuleAdapter
 */
public enum PersonalizeSearchModule {

    /**
     * Ids 0 and 1 must match the cases in getFromId. These constants hold mutable state that every
     * screen instance shares.
     */
    CONTACTS(
            0,
            R.drawable.ic_contacts,
            R.string.search_personalize_screen_contacts_title,
            R.string.search_personalize_screen_contacts_description
    ),

    SMS(
            1,
            R.drawable.ic_messages,
            R.string.search_personalize_screen_messages_title,
            R.string.search_personalize_screen_messages_description
    );

    /** Will store the value for enabling or disabling a certain module. */
    boolean mEnabled;

    /** All permissions used by this module. */
    final ArrayList<String> mPermissions = new ArrayList<>();

    /**
     * Starts empty so copying it before any load never meets null.
     */
    String[] mRequiredPermissions = new String[0];

    /**
     * Used as the key when module state is stored with setSearchModuleState.
     */
    final int mId;

    final int mIcon;

    final int mTitle;

    final int mDescription;

    PersonalizeSearchModule(int id, int icon, int title, int description) {
        mId = id;
        mIcon = icon;
        mTitle = title;
        mDescription = description;
    }

    /** Retrieve the corresponding enum value mapped from the moduleId. */
    public static PersonalizeSearchModule getFromId(int moduleId) {
        // Any other id throws, so a new module needs both an enum constant and a case here.
        switch (moduleId) {
            case 0:
                return CONTACTS;
            case 1:
                return SMS;
            default:
                throw new IllegalArgumentException(
                        "Could not map id: "
                        + moduleId
                        + " to a valid search module");
        }
    }
}
