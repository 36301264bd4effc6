package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.StageConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes list of different configurations and creates a JSONObject.
 *
 */
public final class HomeConfigJsonSerializer {
    private final Context mContext;
    private final Uri mContentProviderUri;
    /**
     * One object for the serializer's whole lifetime; every createHomeConfigJson call writes into
     * this same object.
     */
    private final JSONObject mHomeConfigJson = new JSONObject();

    /**
     * @param context Application context
     * @param contentProviderUri Application ItemProvider
     */
    public HomeConfigJsonSerializer(Context context, Uri contentProviderUri) {
        mContext = context;
        mContentProviderUri = contentProviderUri;
    }

    private void addJsonObject(String objectName, JSONObject jsonObject) throws JSONException {
        mHomeConfigJson.put(objectName, jsonObject);
    }

    /**
     * Create a JSONObject from given Config objects
     *
     * @param configs list of layer configs to be serialized
     * @return JSONObject based on the given configs
     * @throws ConfigException if serialization fails
     */
    public JSONObject createHomeConfigJson(Config... configs) throws ConfigException {
        try {
            // Header keys written before any layer.
            mHomeConfigJson.put("type", "XperiaHomeConfiguration");
            mHomeConfigJson.put("version", 1);

            // Configs that are neither DesktopConfig nor StageConfig are skipped. Each layer is
            // keyed by its mPageViewName, so a later config with the same name replaces the
            // earlier one.
            for (Config config : configs) {
                JSONObject layerJSon;

                // The instanceof checks match what each createLayer accepts, so the layers stored
                // here are never null.
                if (config instanceof DesktopConfig) {
                    layerJSon = new DesktopJsonSerializer(mContext, mContentProviderUri).createLayer(config);
                    addJsonObject(((DesktopConfig) config).mPageViewName, layerJSon);
                } else if (config instanceof StageConfig) {
                    layerJSon = new StageJsonSerializer(mContext, mContentProviderUri).createLayer(config);
                    addJsonObject(((StageConfig) config).mPageViewName, layerJSon);
                }
            }
        } catch (JSONException | SecurityException e) {
            ConfigExceptionHandler.logAndThrowException(
                    e, "HomeConfigJsonSerializ", "JSON serialization failed: ");
        }
        return mHomeConfigJson;
    }
}
