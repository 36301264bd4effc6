package com.velnenor.home.replacements;

import android.content.Context;

import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopReplacementManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * Creates the replacement manager of a page view, which swaps items for the replacements listed
 * in the replacement XML file.
 */
public final class ReplacementManagerFactory {

    private ReplacementManagerFactory() {
    }

    /**
     * The desktop also replaces widgets, which needs the widget managers; every other page view,
     * and the desktop before the widget managers exist, replaces activities only.
     *
     * @param context the context.
     * @param packageHandler the package handler, to check that replacements are installed.
     * @param model the model of the page view, or null for folders.
     * @param pageViewName the name of the page view.
     * @return the replacement manager, or null for a page view without a name.
     */
    public static ReplacementManager createReplacementManager(Context context,
            PackageHandler packageHandler, Model model, String pageViewName) {
        if (pageViewName == null) {
            return null;
        }
        ReplacementsXmlParser parser = new ReplacementsXmlParser(context);
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (model instanceof DesktopModel && appWidgetManager != null
                && advWidgetManager != null) {
            return new DesktopReplacementManager(context, packageHandler, parser,
                    appWidgetManager, advWidgetManager, (DesktopModel) model);
        }
        return new AppsReplacementManager(context, packageHandler, pageViewName, parser);
    }
}
