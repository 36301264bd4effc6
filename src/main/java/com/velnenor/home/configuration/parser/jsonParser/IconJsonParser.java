/*
 * Parses a single icon entry from JSON into one of three item kinds: an internal function, a
 * shortcut or an activity. parseIcon optionally reads a layer-specific location, decodes the
 * intent URI, classifies the entry and collects its fields into the matching ItemConfigData
 * subtype before calling the inherited buildItem. createItem mirrors that classification by data
 * type, and isItemInfoValid applies per-kind rules to the finished item. Shortcut icons given as
 * an image URI are loaded through the content resolver.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.UserHandle;
import android.text.TextUtils;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.parser.InternalFunctionItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.configuration.parser.ShortcutItemConfigData;
import com.velnenor.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * IconJsonParser deserializes icons: activities, shortcuts and internal functions.
 */
public final class IconJsonParser extends ItemConfigParser {

    /**
     * A projection used when running queries on the contentprovider to get the icon blob of the shortcut item.
     */
    private static final String[] SHORTCUT_ICON_PROJECTION = { "icon" };

    /**
     * Creates an IconJsonParser instance with the context specified.
     *
     * @param context the Android context for working with resources and other application environment
     *            specific stuff.
     */
    public IconJsonParser(Context context) {
        super(context);
    }

    /**
     * Reads the "icon" column of the first row returned for the URI and decodes it as a bitmap; a
     * null cursor yields null, and any exception inside the try, such as from an empty cursor or a
     * missing column, is rethrown as ConfigException. The cursor is closed by try-with-resources.
     */
    private Bitmap getIconFromUriBlob(String imageUri) throws ConfigException {
        Uri u = Uri.parse(imageUri);

        try (Cursor c = mContext.getContentResolver().query(u,
                SHORTCUT_ICON_PROJECTION, null, null, null)) {
            if (c != null) {
                c.moveToFirst();
                final byte[] blob = c.getBlob(c.getColumnIndexOrThrow("icon"));
                // decodeByteArray returns null when the bytes are not a decodable image, so the
                // caller can get null without an exception.
                return BitmapFactory.decodeByteArray(blob, 0, blob.length);
            }
        } catch (Exception e) {
            throw new ConfigException(e);
        }

        return null;
    }

    @Override
    protected Item createItem(ItemConfigData data) throws ConfigException {
        Item item;
        if (data instanceof ShortcutItemConfigData) {
            ShortcutItemConfigData shortcutData = (ShortcutItemConfigData) data;
            // The legacy form is tried first and builds the item from name and intent; the other
            // form, built from package name and id, needs Oreo or higher.
            if (shortcutData.isValidLegacyShortcut()) {
                item = new ShortcutItem(null, shortcutData.mName, shortcutData.mIntent);
                String iconResourceName = shortcutData.mIconResourceName;
                if (!TextUtils.isEmpty(iconResourceName)) {
                    ((ShortcutItem) item).setShortcutData(null, shortcutData.mIconResourcePackageName,
                            iconResourceName);
                }
                String imageUri = shortcutData.mIconImageUri;
                // When both an icon resource and an image URI are given, the image call comes
                // second and passes null for the resource fields.
                if (!TextUtils.isEmpty(imageUri)) {
                    ((ShortcutItem) item).setShortcutData(getIconFromUriBlob(imageUri), null, null);
                }
            } else if (CompatUtils.hasOreoOrHigher() && shortcutData.isValidShortcut()) {
                item = new ShortcutItem(shortcutData.mPackageName, shortcutData.mId, mMainUser);
            } else {
                // Assigned so that item is definitely assigned for the compiler, which cannot tell
                // what the handler call does.
                item = null;
                ConfigExceptionHandler.logAndThrowException("Shortcut item is not valid", "IconJsonParser",
                        shortcutData);
            }
        } else if (data instanceof InternalFunctionItemConfigData) {
            InternalFunctionItemConfigData internalFunctionItemData = (InternalFunctionItemConfigData) data;
            // Built with the application context rather than the parser's own context.
            item = new InternalFunctionItem(internalFunctionItemData.mType, mContext.getApplicationContext());
        } else {
            UserHandle userHandle = data.mUserHandle;
            ComponentName component = data.mIntent.getComponent();
            // A user handle from the profile field selects the per-user ActivityItem constructor;
            // otherwise the single-argument one is used.
            if (userHandle != null) {
                item = new ActivityItem(component, userHandle);
            } else {
                item = new ActivityItem(component);
            }
        }

        return item;
    }

    @Override
    public boolean isItemInfoValid(Item item) {
        ItemLocation location = item.mLocation;
        boolean hasProperLocation;
        // An internal function must have a valid location. Other items may have none, as happens
        // for icons parsed with checkBounds false, such as folder children, but a location they do
        // have must be valid.
        if (item instanceof InternalFunctionItem) {
            hasProperLocation = location != null && isLocationValid(item);
        } else {
            hasProperLocation = location == null || isLocationValid(item);
        }

        boolean isValid = false;
        if (hasProperLocation) {
            if (item instanceof ShortcutItem) {
                ShortcutItem shortcutItem = (ShortcutItem) item;
                // Exclusive or: a shortcut passes only when exactly one of the two forms is valid,
                // so one that satisfies both fails.
                isValid = shortcutItem.isValidLegacyShortcut() ^ shortcutItem.isValidShortcut();
            } else {
                // Every other item needs an intent, but an internal function has none.
                isValid = item instanceof InternalFunctionItem || item.getIntent() != null;
            }
        }
        return isValid;
    }

    /**
     * @param obj containing a serialized description of a simple application icon.
     * @param layer where the icon belongs.
     * @param checkBounds whether the location of the icon is parsed.
     * @return parsed icon
     * @throws ConfigException in case of any configurator errors.
     */
    public Item parseIcon(JSONObject obj, String layer, boolean checkBounds) throws ConfigException {
        Item item = null;
        String intentUri = null;
        try {
            ItemLocation location = null;
            // With checkBounds false, or for a layer other than "desktop" and "stage", the
            // location stays null.
            if (checkBounds) {
                // Care must be taken to get correct location parser for each item type
                switch (layer) {
                    case "desktop":
                        location = new DesktopItemLocationJsonParser().parseItemLocation(obj, layer);
                        break;
                    case "stage":
                        location = new StageItemLocationJsonParser().parseItemLocation(obj, layer);
                        break;
                    default:
                        location = null;
                        break;
                }
            }

            intentUri = obj.optString("intent", null);
            // The intent key is optional; when it is absent, intent is null and is passed on to
            // the classification calls as is.
            Intent intent = intentUri != null ? Intent.parseUri(intentUri, 0) : null;

            boolean isInternalFunction = InternalFunctionItem.isTypeSupported(
                    InternalFunctionJsonSerializer.getInternalFunctionTypeFromIntent(intent));

            // A shortcut is an intent that is not an activity intent
            boolean isShortcut = !isInternalFunction && !HomeUtils.isActivityIntent(intent);

            ItemConfigData data;
            if (isInternalFunction) {
                data = new InternalFunctionItemConfigData(location, layer, intent);
            } else if (isShortcut) {
                String id = obj.optString("id", null);
                String packageName = obj.optString("packageName", null);
                String name = obj.optString("name", null);
                String iconResource = obj.optString("icon_resource",
                        null);
                String imageUri = obj.optString("image", null);
                data = new ShortcutItemConfigData(location, layer, intent, name,
                        iconResource, imageUri, id, packageName);
            } else {
                // Only plain activity icons read a profile.
                UserHandle user = parseProfile(obj);
                data = new ItemConfigData(location, layer, user, intent);
            }
            item = buildItem(data);
        } catch (URISyntaxException e) {
            // A malformed intent URI is reported together with the raw string.
            ConfigExceptionHandler.logAndThrowException(e, "IconJsonParser", intentUri);
        }

        // A null item from buildItem is reported here as an icon parsing failure.
        if (item == null) {
            ConfigExceptionHandler.logAndThrowException("Icon parsing failed", "IconJsonParser",
                    obj);
        }
        return item;
    }

    @Override
    public void validateParsedData(ItemConfigData data) throws ConfigException {
        if (!data.isItemConfigDataValid()) {
            ConfigExceptionHandler.logAndThrowException("Invalid parsed icon data", "IconJsonParser",
                    data);
        }
    }
}
