/*
 * Turns a JSON folder entry plus its already parsed child icons into a FolderItem. parseFolder
 * picks a location parser by config type, reads the name and optional category, and passes the
 * resulting FolderConfigData to the inherited buildItem. createItem, isItemInfoValid and
 * validateParsedData override ItemConfigParser hooks. createItem resolves the display name,
 * renumbers the children in list order and attaches them to the folder.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velnenor.home.R;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.configuration.parser.FolderConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FolderConfigJsonParser class deserialize folders.
 */
public final class FolderConfigJsonParser extends ItemConfigParser {

    /**
     * Read together with mFolderLocalizedNames by CustomizationUtils.getFolderName to turn a
     * category into a folder name.
     */
    private final String[] mCategories;
    private final String[] mFolderLocalizedNames;

    /**
     * Creates a FolderConfigJsonParser instance with the context specified.
     * @param context the Android context for working with resources and other application environment
     * specific stuff.
     */
    protected FolderConfigJsonParser(Context context) {
        super(context);
        Resources res = context.getResources();
        mCategories = res.getStringArray(R.array.home_folder_customization_categories);
        mFolderLocalizedNames = res.getStringArray(R.array.home_folder_name_default_txt);
    }

    @Override
    protected Item createItem(ItemConfigData itemConfigData) throws ConfigException {
        FolderConfigData data = (FolderConfigData) itemConfigData;
        String name = "";
        // A non-empty category takes precedence; the name from JSON is used only when no category
        // was given.
        if (data.mIsCategorySet) {
            name = CustomizationUtils.getFolderName(mCategories, mFolderLocalizedNames, data.mCategory);
        } else {
            name = data.mName;
        }
        // Children are numbered by their order in the list, replacing any location they had, e.g.
        // the third icon gets ItemLocation(0, 2), and each is tagged with the "folder" page view
        // name.
        FolderItem folderItem = new FolderItem(name, null);
        List<Item> folderItems = data.mFolderItems;
        int index = 0;
        for (Item item : folderItems) {
            item.setLocation(new ItemLocation(0, index));
            item.setPageViewName("folder");
            index++;
        }
        folderItem.addTemporaryItems(folderItems);

        return folderItem;
    }

    @Override
    protected boolean isItemInfoValid(Item item) {
        boolean isValid = false;
        FolderItem folderItem = (FolderItem) item;
        // A folder needs a valid location and a non-null name; its children are not checked here.
        isValid = isLocationValid(item) && folderItem.mName != null;
        return isValid;
    }

    /**
     * @param obj containing a serialized description of a Folder.
     * @param layer where the folder belongs
     * @param folderItems icons in the folder
     * @param config layer maximum values for cols, rows etc.
     * @return parsed folder or null in case of parse error.
     * @throws ConfigException in case of any configurator errors.
     */
    public FolderItem parseFolder(JSONObject obj, String layer, List<Item> folderItems, Config config)
            throws ConfigException {

        FolderItem folderItem = null;
        ItemLocation location = null;
        String name = null;
        try {
            // Care must be taken to get correct location parser for each item type
            ItemLocationJsonParser locationParser = null;
            // Only DesktopConfig and StageConfig are supported; any other config raises
            // ConfigException directly, outside the JSONException handler.
            if (config instanceof DesktopConfig) {
                locationParser = new DesktopItemLocationJsonParser();
            } else if (config instanceof StageConfig) {
                locationParser = new StageItemLocationJsonParser();
            } else {
                throw new ConfigException("Config " + config.toString() + "is not supported");
            }
            location = locationParser.parseItemLocation(obj, layer);
            // name is required: a missing key throws JSONException, which is reported with
            // whatever location was parsed before it.
            name = obj.getString("name");
        } catch (JSONException e) {
            ConfigExceptionHandler.logAndThrowException(e, "FolderConfigJsonParser", location);
        }
        // category is optional and read after the try block; an empty or absent value means no
        // category, so the name above is used.
        String category = obj.optString("category", "");
        boolean isSet = !TextUtils.isEmpty(category);
        FolderConfigData data = new FolderConfigData(location, layer, name, category, isSet, folderItems);
        Item item = buildItem(data);
        // Anything other than a FolderItem from buildItem, including null, is reported as a parse
        // failure.
        if (item instanceof FolderItem) {
            folderItem = (FolderItem) item;
        } else {
            ConfigExceptionHandler.logAndThrowException("Parsing of folder failed", "FolderConfigJsonParser", obj, item);
        }

        return folderItem;
    }

    @Override
    protected void validateParsedData(ItemConfigData data) throws ConfigException {
        // Expects FolderConfigData; the check itself is left to isItemConfigDataValid.
        FolderConfigData folderData = (FolderConfigData) data;
        if (!folderData.isItemConfigDataValid()) {
            ConfigExceptionHandler.logAndThrowException("Parsed data for Folder is not valid ", "FolderConfigJsonParser", data);
        }
    }
}
