package com.velnenor.home.resourceprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;

import java.util.Map;

/**
 * The Home Resource Provider is used to keep track of the badge counter for activities. The data is
 * placed in a table with the columns "package_name", "activity_name", "badge_count" and
 * "badge_image_resource_name".
 *
 * <p>Inserting a badge requires either the insert badge or the insert badge proxy permission.
 * Unless the caller holds the proxy permission, the package must belong to the calling uid.
 * A badge image is only accepted from callers that pass
 * {@link PermissionValidator#hasInsertBadgeImagePermission(Context, String)}.
 *
 * <p>Update and delete are not supported.
 */
public class HomeResourceProvider extends ContentProvider {

    /**
     * Maps the single "badge" path under the provider authority to code 0. Every other URI returns
     * -1, so each switch below rejects it as unknown.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(-1);
        sUriMatcher.addURI("com.velnenor.home.resourceprovider", "badge", 0);
    }

    /**
     * Unused inside this class; every check here goes through the static PermissionValidator
     * methods.
     */
    protected PermissionValidator mPermissionValidator = new PermissionValidator();

    /**
     * This method copies the value for key into the destination from the source.
     *
     * @param source
     *            the content values to copy the value from if the key is present.
     * @param destination
     *            the content values to copy the value to if the key is present.
     * @param key
     *            the key to copy.
     *
     * @see HomeResourceProvider#insert(Uri, ContentValues)
     */
    private static void copyStringKey(ContentValues source, ContentValues destination, String key) {
        if (source.containsKey(key)) {
            destination.put(key, source.getAsString(key));
        }
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case 0:
                return "vnd.android.cursor.dir/vnd.com.sonymobile.home.resourceprovider.badge";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the listed keys are copied, so any other key the caller sent is dropped before
        // storage.
        ContentValues validatedValues = new ContentValues(values.size());
        copyStringKey(values, validatedValues, "package_name");
        copyStringKey(values, validatedValues, "activity_name");
        copyStringKey(values, validatedValues, "badge_count");

        // Reads from the caller's original values, because the validated copy does not hold the
        // image key yet.
        String insertedPackage = values.getAsString("package_name");
        Context context = getContext();
        // Callers that fail this check can still insert a count; their image name is silently
        // dropped rather than rejected.
        if (PermissionValidator.hasInsertBadgeImagePermission(context, insertedPackage)) {
            copyStringKey(values, validatedValues,
                    "badge_image_resource_name");
        }
        // From here on, only validated keys are visible.
        values = validatedValues;

        final int dataType = sUriMatcher.match(uri);
        switch (dataType) {
            case 0: {
                String packageName = values.getAsString("package_name");
                String activityName = values.getAsString("activity_name");
                UserHandle user = Binder.getCallingUserHandle();

                // Skip packages that aren't enabled
                if (!LauncherAppsCompat.getInstance(context).isPackageEnabled(packageName, user)) {
                    // A package that is not enabled for the calling user yields null and nothing
                    // is stored.
                    return null;
                }

                // Either the plain insert permission or the proxy permission is enough to get past
                // this point.
                boolean permitted = PermissionValidator.hasPermission(context,
                        "com.velnenor.home.permission.PROVIDER_INSERT_BADGE")
                        || PermissionValidator.hasInsertBadgeProxyPermission(context);
                if (!permitted) {
                    throw new SecurityException("Missing permission to insert badges");
                }

                if (packageName == null) {
                    throw new IllegalArgumentException("Package name is null");
                } else if (activityName == null) {
                    throw new IllegalArgumentException("Activity name is null");
                } else if (user == null) {
                    throw new IllegalArgumentException("User is null");
                }

                //activity must be a launcher activity
                if (!PermissionValidator.isLauncherActivity(getContext(), packageName, activityName, user)) {
                    throw new SecurityException(packageName + "/" + activityName
                            + " " + user + " is not a launcher activity");
                }

                //calling package must have same uid as defined package
                if (!PermissionValidator.verifyPackageBelongsToCallingUid(getContext(), packageName) &&
                        !PermissionValidator.hasInsertBadgeProxyPermission(getContext())) {
                    throw new SecurityException(packageName + " does not belong to calling uid");
                }

                // The count was copied as a string. getAsInteger parses it back, so "5" gives 5,
                // and a value it cannot parse gives null and fails below.
                Integer badgeCount = values.getAsInteger("badge_count");
                String badgeResourceName = null;
                if (values.containsKey("badge_image_resource_name")) {
                    badgeResourceName = values.getAsString("badge_image_resource_name");
                }
                if (badgeCount == null) {
                    throw new IllegalArgumentException("Badge count is null");
                }
                // Zero is accepted and stored like any other count.
                if (badgeCount < 0) {
                    throw new IllegalArgumentException("Badge count is negative");
                }
                StorageManager.getBadgeManager(context).addSonyBadge(BadgeData.createSonyBadge(badgeCount, badgeResourceName, packageName, activityName, user));

                // The content URI of the contract is returned, not a per-row URI.
                return BadgeProviderContract.CONTENT_URI;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] s, String s1, String[] as, String s2) {
        final int dataType = sUriMatcher.match(uri);
        switch (dataType) {
            case 0: {
                Context context = getContext();
                boolean permitted = PermissionValidator.hasPermission(context,
                        "com.velnenor.home.permission.PROVIDER_READ_BADGE");
                if (!permitted) {
                    throw new SecurityException("Missing permission to read badges");
                }

                // Column order must match the order of the add calls in each row below.
                String[] cursorColumns = { "package_name",
                        "activity_name",
                        "badge_count",
                        "badge_image_resource_name" };
                MatrixCursor matrixCursor = new MatrixCursor(cursorColumns);
                // Reads badges from the storage of the application context, not from the badge
                // manager used by insert.
                for (Map.Entry<Item, BadgeData> entry : StorageManager.getStorage(context.getApplicationContext())
                        .getBadges().entrySet()) {
                    Item item = entry.getKey();
                    // Badges keyed by anything other than an ActivityItem have no package/activity
                    // pair and are left out of the cursor.
                    if (item instanceof ActivityItem) {
                        ActivityItem activityInfo = (ActivityItem) item;
                        String packageName = activityInfo.mPackageName;
                        String activityName = activityInfo.mClassName;
                        int badgeCount = entry.getValue().mBadgeCount;
                        String badgeDrawableResName = entry.getValue().mBadgeDrawableResName;
                        matrixCursor.newRow().add(packageName).add(activityName).add(badgeCount).add(badgeDrawableResName);
                    }
                }
                return matrixCursor;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] as) {
        throw new UnsupportedOperationException();
    }
}
