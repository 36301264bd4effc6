/*
 * Inflates the row layout for each search entry type and wraps it in the matching binder, resizing
 * text and icons from the icon and text sizes passed in. createViewHolder picks the builder by
 * type. The heading and out-of-box builders scale their header text through
 * calculateHeaderTextSize. The out-of-box builders also cap icon and button sizes by the screen
 * width read from the window manager. Every layout is inflated against the parent without
 * attaching to it.
 */
package com.velnenor.home.search.binding;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.home.R;
import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder;

/**
 * Creates new data binders, each one having their own layout.
 */
public class ViewDataBinderFactory {

    /**
     *  Creates a view holder out of the provided layout.
     *
     * @param parent The parent in which the holder will belong to
     * @param type The type of holder to create
     * @param listener The event listener that will be set for the view holder
     * @param iconSize The size of the icon, if available
     * @param iconTextSize The size of the text, if available
     * @return A new view holder of the provided type
     */
    public SearchEntryBinder createViewHolder(ViewGroup parent, SearchEntry.Type type,
                                                 SearchAdapter.SearchSuggestionEventListener listener, int iconSize,
                                                 int iconTextSize) {
        // The two online result types share one layout and binder, as do the two heading types; a
        // type with no case here throws IllegalArgumentException.
        switch (type) {
            case LOCAL_SEARCH_RESULT:
                return createSuggestionViewHolder(parent, listener, iconSize, iconTextSize);
            case LOCAL_OUT_OF_BOX:
                return createLocalOutOfBoxViewHolder(parent, iconSize, iconTextSize);
            case ONLINE_OUT_OF_BOX:
                return createOnlineOutOfBoxViewHolder(parent, listener, iconSize, iconTextSize);
            case ONLINE_SEARCH_RESULT:
            case FACEBOOK_PROMOTED_RESULT:
                return createOnlineSearchViewHolder(parent, listener);
            case ONLINE_HEADING:
            case LOCAL_HEADING:
                return createHeadingViewHolder(parent, iconTextSize);
            case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                return createGooglePlayButtonHolder(parent, listener);
            case LOADING_INDICATOR:
                return createLoadingHolder(parent);
            default:
                throw new IllegalArgumentException("Unknown type: " + type.toString());
        }
    }

    private static SearchViewDataBinder createLoadingHolder(ViewGroup parent) {
        // The loading row needs no sizing, and its binder binds nothing.
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_suggestion_item, parent, false);
        return new LoadingEntryViewBinder(layout);
    }

    private static SearchViewDataBinder createHeadingViewHolder(ViewGroup parent, int iconTextSize) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_header_view, parent, false);
        Resources res = parent.getContext().getResources();

        // Example: an icon text size of 40 px gives a 42 px title, unless the default search input
        // size is larger.
        final int headerTextSize = calculateHeaderTextSize(res, iconTextSize);

        TextView title = (TextView) layout.findViewById(R.id.home_search_header_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

        TextView subtitle = (TextView) layout.findViewById(R.id.home_search_header_subtitle);
        // Make the subtitle a little smaller than the title.
        final float modifier = 0.85f;
        // With a 42 px title, the subtitle is round(35.7) = 36 px.
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(headerTextSize * modifier));

        return new HeadingViewDataBinder(layout);
    }

    private static SearchEntryBinder createOnlineSearchViewHolder(ViewGroup parent,
                                                                     SearchAdapter.SearchSuggestionEventListener listener) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.online_search_suggestion_item, parent, false);
        // This binder receives the listener but none of the size arguments.
        return new SuggestionEntryViewDataBinder(layout, listener);
    }

    private static SearchViewDataBinder createSuggestionViewHolder(
            ViewGroup parent, SearchAdapter.SearchSuggestionEventListener listener, int iconSize, int textSize) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.local_search_suggestion_item, parent, false);
        // Sizes are passed into the binder rather than applied here, because the binder applies
        // them through setup on each bind.
        return new LocalSearchEntryViewDataBinder(layout, listener, iconSize, textSize);
    }

    private static SearchViewDataBinder createGooglePlayButtonHolder(
            ViewGroup parent, SearchAdapter.SearchSuggestionEventListener listener) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.google_play_button, parent, false);
        return new GooglePlayDataBinder(layout, listener);
    }

    private static LocalOutOfBoxViewBinder createLocalOutOfBoxViewHolder(ViewGroup parent, int iconSize, int iconTextSize) {
        final Context context = parent.getContext();
        final Resources res = context.getResources();

        final View layout = LayoutInflater.from(context).inflate(R.layout.search_local_out_of_box, parent, false);
        final int headerTextSize = calculateHeaderTextSize(res, iconTextSize);

        final TextView text = (TextView) layout.findViewById(R.id.home_search_local_out_of_box_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

        // The size is written into the existing layout params before the view is attached, so the
        // first layout pass picks it up.
        final int imageViewSize = calculateOutOfBoxIconSize(context, iconSize);
        final ImageView icon = (ImageView) layout.findViewById(R.id.home_search_local_out_of_box_icon);
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = imageViewSize;
        params.height = imageViewSize;

        // Text and icon sizes are applied only here, since this binder's bind does nothing.
        return new LocalOutOfBoxViewBinder(layout);
    }

    private static OnlineOutOfBoxViewBinder createOnlineOutOfBoxViewHolder(ViewGroup parent,
            SearchAdapter.SearchSuggestionEventListener listener, int iconSize, int iconTextSize) {
        final Context context = parent.getContext();
        final Resources res = context.getResources();
        final View layout = LayoutInflater.from(context).inflate(R.layout.search_online_out_of_box, parent, false);
        // The header uses the same size rule as the heading rows, so these headers match for a
        // given icon text size.
        final TextView text = (TextView) layout.findViewById(R.id.home_search_online_out_of_box_header);

        final int headerTextSize = calculateHeaderTextSize(res, iconTextSize);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

        final Button noThanksButton = (Button) layout.findViewById(R.id.home_search_online_out_of_box_no_thanks_button);
        final Button enableButton = (Button) layout.findViewById(R.id.home_search_online_out_of_box_enable_button);
        // Make the buttons a little smaller than the header.
        final float buttonModifier = 0.82f;
        // Example: a 42 px header gives buttons of round(34.44) = 34 px.
        final int buttonTextSize = Math.round(headerTextSize * buttonModifier);
        noThanksButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        enableButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

        // Limit the max width of each button to 30% of the screen width.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        final float buttonPercentage = 0.3f;
        // Example: on a 1080 px wide screen each button is capped at 324 px.
        final float screenBasedMaxWidth = metrics.widthPixels * buttonPercentage;
        noThanksButton.setMaxWidth(Math.round(screenBasedMaxWidth));
        enableButton.setMaxWidth(Math.round(screenBasedMaxWidth));

        // Same icon sizing as the local out-of-box row.
        final int imageViewSize = calculateOutOfBoxIconSize(context, iconSize);
        final ImageView icon = (ImageView) layout.findViewById(R.id.home_search_online_out_of_box_icon);
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = imageViewSize;
        params.height = imageViewSize;

        // The buttons are passed along so the binder can attach click handlers that call the
        // listener.
        return new OnlineOutOfBoxViewBinder(layout, noThanksButton, enableButton, listener);
    }

    /**
     * Takes the larger of 105 percent of the icon text size and the default search input text size
     * in pixels, so headers are never smaller than the input text.
     */
    private static int calculateHeaderTextSize(Resources res, int iconTextSize) {
        int scaledSize = Math.round(iconTextSize * 1.05f);
        return Math.max(scaledSize, res.getDimensionPixelSize(R.dimen.search_input_default_text_size));
    }

    /**
     * Returns twice the icon size, capped at 28 percent of the screen width. On a 1080 px screen
     * the cap is 302.4, so an icon size of 120 gives 240, and 160 gives 302 after rounding.
     */
    private static int calculateOutOfBoxIconSize(Context context, int iconSize) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        final float screenBasedMaxSize = metrics.widthPixels * 0.28f;
        final int scaledSize = Math.round(Math.min(screenBasedMaxSize, iconSize * 2.0f));
        return scaledSize;
    }
}
