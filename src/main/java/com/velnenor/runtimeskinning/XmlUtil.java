package com.velnenor.runtimeskinning;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility methods for dealing with xml parsers.
 */
final class XmlUtil {

    /**
     * Start at the current event and iterate until finding the first occurrence of a
     * start tag with the given name.
     *
     * @param parser The xml parser.
     * @param name The name of the tag.
     * @return True if such a tag was found, otherwise false.
     */
    static boolean startAtElement(XmlResourceParser parser, String name)
            throws XmlPullParserException, IOException {
        // Starts from the current event instead of advancing first, so a parser already on the
        // wanted start tag matches without moving.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals(name)) {
                break;
            }
            event = parser.next();
        }
        // The loop exits only on END_DOCUMENT or a match, so any other event means the parser is
        // on the matching start tag.
        return event != XmlPullParser.END_DOCUMENT;
    }

    /**
     * Find a child element with a given name, skipping any unknown tags.
     *
     * @param parser The xml parser to use.
     * @param name The name of the tag.
     * @param minDepth The lowest allowed nesting depth.
     * @return true if such a tag was found, otherwise false. A tag is considered found if an
     *         element with the given name and a depth equal to the minDepth parameter was
     *         found. Iteration stops when an end tag below minDepth is reached.
     */
    static boolean findTag(XmlResourceParser parser, String name, int minDepth)
            throws XmlPullParserException, IOException {
        while (true) {
            int event = parser.next();
            // The parent's END_TAG reports depth minDepth - 1, so reaching it ends the search
            // within that parent.
            if (event == XmlPullParser.END_DOCUMENT) {
                return false;
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() < minDepth) {
                return false;
            }

            // next() reports only START_TAG, END_TAG, TEXT and END_DOCUMENT, so this branch sees
            // start tags, where getName() is set.
            if (event != XmlPullParser.END_TAG && event != XmlPullParser.TEXT) {
                // A same-named tag at another depth is skipped with its whole subtree, so deeper
                // matches are never reached.
                if (parser.getName().equals(name) && parser.getDepth() == minDepth) {
                    return true;
                }
                // Skip tags we don't want to handle.
                skipCurrentTag(parser);
            }
        }
    }

    /**
     * Skip the current tag.
     *
     * @param parser The xml parser to use.
     */
    static void skipCurrentTag(XmlPullParser parser)
                               throws XmlPullParserException, IOException {
        if (parser == null) {
            throw new IllegalArgumentException();
        }
        // Call on a START_TAG: its END_TAG reports the same depth, so the loop stops at that tag's
        // own end, past any nested children.
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT ||
                    (event == XmlPullParser.END_TAG && depth == parser.getDepth())) {
                break;
            }
        }
    }

    /**
     * Parse an integer attribute, returning null if the attribute is missing.
     */
    static Integer parseInteger(XmlPullParser parser, String attributeName)
            throws NumberFormatException {
        final String str = parser.getAttributeValue(null, attributeName);
        Integer result = null;
        // An attribute that is present but empty or non-numeric throws NumberFormatException
        // instead of returning null.
        if (str != null) result = Integer.parseInt(str);
        return result;
    }
}
