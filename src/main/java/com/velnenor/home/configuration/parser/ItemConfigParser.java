package com.velnenor.home.configuration.parser;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONObject;

/**
 * Base class for the sub-config parsers who parses all the different Item types.
 */
public abstract class ItemConfigParser {

    protected final UserHandle mMainUser;
    protected final Context mContext;

    protected ItemConfigParser(Context context) {
        mContext = context;
        // Profile used when a config entry gives no profile serial number.
        mMainUser = android.os.Process.myUserHandle();
    }

    /**
     * Validates the data in the properly subclassed ItemConfigData object
     * @param itemConfigData The subclass of ItemConfigData specific for the sub config parser type
     * @throws ConfigException If Validation of data failed.
     */
    protected abstract void validateParsedData(ItemConfigData itemConfigData) throws ConfigException;

    /**
     * Creates an {@link Item} from the given {@link ItemConfigData}.
     * @param itemConfigData The {@link ItemConfigData} to create the item from.
     * @return The Item created from the config data.
     * @throws ConfigException If the item could not be created.
     */
    protected abstract Item createItem(ItemConfigData itemConfigData) throws ConfigException;


    /**
     * Creates Item from subclass of ItemConfigData, then validates it.
     * @param itemConfigData Subclass of {@link ItemConfigData}, instance of the derived sub class
     *                       associated with each subconfig parser.
     * @return The constructed Item, or null if validation failed.
     * @throws ConfigException If subclass of itemConfigData parameter is invalid.
     */
    protected final Item buildItem(ItemConfigData itemConfigData) throws ConfigException {
        // Parsed data is validated before the item exists, so createItem only sees data that
        // passed.
        validateParsedData(itemConfigData);
        Item item = createItem(itemConfigData);
        ItemLocation itemLocation = itemConfigData.mItemLocation;
        String layerName = itemConfigData.mLayer;
        // Layer and location must be set before isItemInfoValid, since location checks read both.
        item.setPageViewName(layerName);
        item.setLocation(itemLocation);

        // Validate Item after all subclass specific info is set.
        if (isItemInfoValid(item)) {
            return item;
        } else {
            // Item-level validation failure yields null rather than an exception; callers must
            // check.
            return null;
        }
    }

    /**
     * Validates each subclass Items specific information. This is called after Items generic
     * information has been validated.
     * @param item The Item which subclass specific info needs to be validated.
     * @return <code>true</code> if Item is valid.
     */
    protected abstract boolean isItemInfoValid(Item item);

    protected static boolean isLocationValid(Item item) {
        String pageType = item.getPageViewName();
        ItemLocation itemLocation = item.mLocation;
        boolean isLocationValid;

        // The layer name must be non-null, because a String switch on null throws
        // NullPointerException. Desktop needs page, column and row set and positive spans; stage
        // needs a position; temp_folder accepts any location; other layers are rejected.
        switch (pageType) {
            case "desktop":
                isLocationValid = itemLocation.page != -1 && itemLocation.grid.col != -1
                        && itemLocation.grid.row != -1 && itemLocation.grid.rowSpan > 0
                        && itemLocation.grid.colSpan > 0;
                break;
            case "stage":
                isLocationValid = itemLocation.position != -1;
                break;
            case "temp_folder":
                isLocationValid = true;
                break;
            default:
                isLocationValid = false;
                break;
        }

        return isLocationValid;
    }

    protected final UserHandle parseProfile(JSONObject obj) {
        // A missing key yields -1, which maps to the main user. Any other serial is looked up
        // through UserManager, which returns null for an unknown serial.
        long serialNumber = obj.optLong("profile", -1);
        if (serialNumber == -1) {
            return mMainUser;
        } else {
            return ((UserManager) mContext.getSystemService(Context.USER_SERVICE))
                    .getUserForSerialNumber(serialNumber);
        }
    }
}
