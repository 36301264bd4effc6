package com.velnenor.home.configuration;

/**
 * The layers of a home configuration. Each is keyed in the configuration JSON, and names the
 * model it configures, by its page view name.
 */
public enum Layers {
    DESKTOP("desktop"),
    STAGE("stage");

    public final String mLayer;

    Layers(String layer) {
        mLayer = layer;
    }
}
