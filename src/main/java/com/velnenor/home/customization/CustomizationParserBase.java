package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the classes that read customization XML files with {@link CustomizationParser}.
 */
public abstract class CustomizationParserBase {

    protected final Context mContext;

    protected CustomizationParserBase(Context context) {
        mContext = context;
    }

    /**
     * Reads a customization file to its end. The caller closes the parser.
     *
     * @return true if the whole file was read, false if it is malformed or could not be read. The
     * listener may have received part of the file then.
     */
    protected final boolean parseCustomizationXml(XmlResourceParser parser,
            CustomizationParser.ParseListener listener) {
        try {
            CustomizationParser.parse(parser, listener);
            return true;
        } catch (XmlPullParserException | IOException e) {
            Log.e(getClass().getSimpleName(), "Failed to parse customization xml", e);
            return false;
        }
    }
}
