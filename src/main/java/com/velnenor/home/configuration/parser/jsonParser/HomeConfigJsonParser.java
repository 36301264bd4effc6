package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.Layers;

import java.util.EnumMap;
import java.util.Map;

/**
 * Parses a home configuration in JSON, layer by layer, and keeps the configs of the layers found.
 * The counterpart of {@link com.velnenor.home.configuration.serializer.HomeConfigJsonSerializer}.
 */
public final class HomeConfigJsonParser {

    private final Context mContext;

    /**
     * The config of each layer that the configuration holds, filled by the caller from
     * {@link #createConfig(String, Layers)}.
     */
    public final Map<Layers, Config> mLayerConfigs = new EnumMap<>(Layers.class);

    /**
     * Whether the configuration asked to keep the current state where it is silent.
     */
    public boolean mIsRetainState;

    public HomeConfigJsonParser(Context context) {
        mContext = context;
    }

    /**
     * Parses one layer of the configuration.
     *
     * @param json the whole configuration.
     * @param layer the layer to parse.
     * @return the layer's config, or null if the configuration has no such layer.
     * @throws ConfigException if the layer is malformed or its items overlap or lie out of bounds.
     */
    public Config createConfig(String json, Layers layer) throws ConfigException {
        switch (layer) {
            case DESKTOP:
                return new DesktopLayerJsonParser(mContext).createConfig(json, layer);
            case STAGE:
                return new StageLayerJsonParser(mContext).createConfig(json, layer);
            default:
                throw new ConfigException("Layer " + layer + " is not supported");
        }
    }
}
