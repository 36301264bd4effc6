package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.UserHandle;

import com.velnenor.home.bitmap.BitmapUtils;

/**
 * Shortcut entity.
 * <p>
 * Most of the data is used to be able to show the shortcut in the UI, and to perform the action
 * which it represents.
 * </p>
 */
public class ShortcutItem extends Item {

    public UserHandle mUser;
    public String mLabel;
    public String mPackageName;
    public Intent mIntent;
    private String mIntentUri;
    public String mPackageResourceName;
    public Bitmap mImage;
    public String mIconResourceName;
    public long mImageChecksum;
    public String mId;

    /**
     * Creates a shortcut of the main activity for the specified package.
     * @param packageName Package name for the activity
     * @param label Shortcut label
     * @param intent Shortcuts intent
     */
    public ShortcutItem(String packageName, String label, Intent intent) {
        // A main-activity shortcut always belongs to the calling process's user.
        init(packageName, label, intent, null, android.os.Process.myUserHandle());
    }

    /**
     * Creates a pinned shortcut.
     * @param packageName Package name for the app hosting the shortcut
     * @param id Shortcut's id used when fetching a shortcut
     * @param user The user who pinned the shortcut
     */
    public ShortcutItem(String packageName, String id, UserHandle user) {
        // Pinned shortcuts have no label or intent; they are looked up by id and user.
        init(packageName, null, null, id, user);
    }

    /**
     * @param pkg Package name
     * @param title Shortcut label
     * @param intent Shortcuts intent
     * @param id Id of the pinned shortcut
     * @param user The user who pinned the shortcut
     */
    private void init(String pkg, String title, Intent intent, String id, UserHandle user) {
        // The package comes first from the intent's component, then from the intent's package, and
        // only then from pkg. For example, pkg "a" with component "b/.Main" gives "b".
        String packageName = pkg;
        if (intent != null) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName() != null) {
                packageName = component.getPackageName();
            } else if (intent.getPackage() != null) {
                packageName = intent.getPackage();
            }
        }
        mPackageName = packageName;
        // The label is never null after init, so equals and toString do not see a null label from
        // here.
        mLabel = title == null ? "" : title;
        if (intent != null) {
            // Copied so that later changes to the caller's intent do not alter this item.
            mIntent = new Intent(intent);
            if (mIntent.getAction() == null) {
                // An intent with no action is treated as a view intent.
                mIntent.setAction(Intent.ACTION_VIEW);
            } else if (mIntent.getAction().equals(Intent.ACTION_MAIN)
                    && mIntent.getCategories() != null
                    && mIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                // Launcher intents get new-task flags so that starting them from home behaves like
                // an app launch.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
            // Intent does not override equals, so equals and hashCode compare this URI string
            // instead. It must be refreshed whenever mIntent changes.
            mIntentUri = mIntent.toUri(0);
        }
        mId = id;
        mUser = user;
    }

    private ShortcutItem(ShortcutItem item) {
        super(item);
        // Going through init again reapplies the intent defaults. This has no effect here because
        // the source intent was already normalized.
        init(item.mPackageName, item.mLabel, item.mIntent, item.mId, item.mUser);
        mIconResourceName = item.mIconResourceName;
        mPackageResourceName = item.mPackageResourceName;
        if (item.mImage != null) {
            // The copy gets its own immutable bitmap, so recycling the source image does not
            // affect it.
            mImage = item.mImage.copy(item.mImage.getConfig(), false);
        }
        mImageChecksum = item.mImageChecksum;
        mUser = item.mUser;
    }

    @Override
    public final Item create() {
        return new ShortcutItem(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ShortcutItem that = (ShortcutItem)o;
        // Images are compared by checksum, not by bitmap contents or identity.
        if (mImageChecksum != that.mImageChecksum) {
            return false;
        }
        if (mPackageName != null ? !mPackageName.equals(that.mPackageName)
                : that.mPackageName != null) {
            return false;
        }
        if (mLabel != null ? !mLabel.equals(that.mLabel) : that.mLabel != null) {
            return false;
        }
        if (mIntentUri != null ? !mIntentUri.equals(that.mIntentUri) : that.mIntentUri != null) {
            return false;
        }
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) {
            return false;
        }
        if (mPackageResourceName != null ? !mPackageResourceName.equals(that.mPackageResourceName)
                : that.mPackageResourceName != null) {
            return false;
        }
        if (mIconResourceName != null ? !mIconResourceName.equals(that.mIconResourceName)
                : that.mIconResourceName != null) {
            return false;
        }
        if (mUser != null) {
            return mUser.equals(that.mUser);
        } else {
            return that.mUser == null;
        }
    }

    @Override
    public final String getClassName() {
        if (mIntent != null) {
            ComponentName component = mIntent.getComponent();
            if (component != null) {
                return component.getClassName();
            }
        }
        return null;
    }

    @Override
    public final Intent getIntent() {
        // Returns a copy, so callers cannot change the stored intent or make it differ from
        // mIntentUri.
        return mIntent == null ? null : new Intent(mIntent);
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public int hashCode() {
        // mPackageResourceName is left out of the hash. This stays consistent because equals also
        // compares it, so equal items still hash alike.
        int result = mPackageName != null ? mPackageName.hashCode() : 0;
        result = 31 * result + (mLabel != null ? mLabel.hashCode() : 0);
        result = 31 * result + (mIntentUri != null ? mIntentUri.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (int) (mImageChecksum ^ (mImageChecksum >>> 32));
        result = 31 * result + (mIconResourceName != null ? mIconResourceName.hashCode() : 0);
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    /**
     * Checks if this shortcut is of the main activity for an app.
     * @return true if the shortcut represents the main activity for an app. False otherwise.
     */
    public final boolean isLauncherShortcut() {
        return mIntent != null && mIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(mIntent.getAction());
    }

    /**
     * @return true if this is a regular legacy shourtcut, and not a pinned shortcut.
     */
    public final boolean isValidLegacyShortcut() {
        // Legacy shortcuts carry an intent and no pinned id.
        return mId == null && getIntent() != null && mLabel != null;
    }

    /**
     * @return True if this is a the shortcut is a static or dynamic shortcut.
     */
    public final boolean isValidShortcut() {
        // Pinned shortcuts carry an id and package but never an intent.
        return mId != null && mPackageName != null && getIntent() == null;
    }

    /**
     * Sets shortcut data to be presented.
     * @param image Icon to display
     * @param pckgResName Icon resource package name
     * @param iconResName Icon resource name
     */
    public final void setShortcutData(Bitmap image, String pckgResName,
                                         String iconResName) {
        mImage = image;
        // Keeps the checksum in step with the image; a null image gives 0. Setting mImage directly
        // skips this.
        mImageChecksum = mImage != null ? BitmapUtils.computeBitmapChecksum(mImage) : 0;
        mPackageResourceName = pckgResName;
        mIconResourceName = iconResName;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

    @Override
    public String toString() {
        return super.toString()
                + "\nlabel=" + mLabel
                + ", packageName=" + mPackageName
                + "\nintent=" + mIntent
                + "\npackageResourceName=" + mPackageResourceName
                + ", iconResourceName=" + mIconResourceName;
    }
}
