/*
 * Names the four item groups in a layer, and the JSON key each group is read from and written
 * under.
 */
package com.velnenor.home.configuration.parser.jsonParser;

/**
 * Local Config Layer Groups.
 *
 */
public enum LayerGroups {
    ICONS("icons"),
    WIDGETS("widgets"),
    ADVANCED_WIDGETS("advanced-widgets"),
    FOLDERS("folders");

    public final String mGroup;

    LayerGroups(String group) {
        mGroup = group;
    }
}
