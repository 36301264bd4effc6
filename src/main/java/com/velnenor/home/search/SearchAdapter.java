/*
 * Feeds the entries of a SearchEntryContainer to a RecyclerView grid. Each entry's type ordinal is
 * its view type. onCreateViewHolder maps that ordinal back to a type, inflates a layout and wraps
 * it in a type-specific binder, and onBindViewHolder hands the entry at that position to that
 * binder. The nested SpanSizeLookup reads the same container, so headings, online results,
 * buttons, cards and SMS rows fill a whole row while local app and contact results take one
 * column. The icon and text pixel sizes and the event listener are passed into binders as each one
 * is created.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.home.R;
import com.velnenor.home.search.binding.BinderFactory;
import com.velnenor.home.search.binding.ContactBinder;
import com.velnenor.home.search.binding.GenericSearchButtonBinder;
import com.velnenor.home.search.binding.LoadingBinder;
import com.velnenor.home.search.binding.LocalAppBinder;
import com.velnenor.home.search.binding.LocalOutOfBoxBinder;
import com.velnenor.home.search.binding.PersonalizeCardViewBinder;
import com.velnenor.home.search.binding.SearchEntryBinder;
import com.velnenor.home.search.binding.SmsBinder;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder;
import com.velnenor.home.settings.UserSettings;

import java.security.InvalidParameterException;

/**
 * Bridging the data set ({@link SearchEntryContainer}) and the views through the
 * {@link RecyclerView}.
 */
public class SearchAdapter extends RecyclerView.Adapter {

    private static final String TAG = SearchAdapter.class.getSimpleName();
    /**
     * The adapter keeps no copy of this list, so counts, ids, view types and span sizes all
     * reflect whatever the container holds when RecyclerView asks.
     */
    public final SearchEntryContainer mSearchEntries = new SearchEntryContainer();
    /**
     * Read only when a view holder is created, so each binder gets the value current at that
     * moment, which can be null.
     */
    SearchEntryEventListener mSearchEntryEventListener;
    final SearchableModelsWrapper mSearchableModelsWrapper;
    protected final UserSettings mUserSettings;
    private final BinderFactory mViewBinderFactory;
    private final RecyclerView mRecyclerView;
    /**
     * Takes effect only once a GridLayoutManager is given it; until then every item is laid out as
     * one span.
     */
    final SpanSizeLookup mSpanSizeLookup;
    private final int mNbrOfSearchColumns;
    private final int mNbrOfSearchRows;
    /**
     * Pixel size handed to the app, contact and SMS binders.
     */
    private final int mIconSize;
    /**
     * Pixel size handed to binders and used as the base for header text sizes; views apply it with
     * COMPLEX_UNIT_PX.
     */
    private final int mTextSize;

    /**
     * @param nbrOfSearchColumns The number of columns in the search view.
     * @param nbrOfSearchRows The number of rows in the search view.
     * @param userSettings {@link com.velnenor.home.settings.UserSettings}
     * @param searchableModelsWrapper {@link com.velnenor.home.search.SearchableModelsWrapper}
     * @param recyclerView The view showing the entries; its item animator is turned off.
     */
    SearchAdapter(int nbrOfSearchColumns,
            int nbrOfSearchRows,
            UserSettings userSettings,
            SearchableModelsWrapper searchableModelsWrapper,
            RecyclerView recyclerView,
            int iconSizePx,
            int textSizePx) {
        // Ids come from each entry's mUniqueId, so RecyclerView can match views to entries across
        // data changes. RecyclerView rejects this call once observers are registered, and the
        // constructor runs before the adapter is attached.
        super.setHasStableIds(true);
        mSpanSizeLookup = new SpanSizeLookup();
        mNbrOfSearchColumns = nbrOfSearchColumns;
        mNbrOfSearchRows = nbrOfSearchRows;
        mViewBinderFactory = new BinderFactory();
        mUserSettings = userSettings;
        mSearchableModelsWrapper = searchableModelsWrapper;
        mRecyclerView = recyclerView;
        // With no item animator, changes to the entries show at once instead of fading or moving
        // rows.
        mRecyclerView.setItemAnimator(null);
        mIconSize = iconSizePx;
        mTextSize = textSizePx;
    }

    /**
     * Returns the suggestionId of the first LOCAL_APP_SEARCH_RESULT entry; Integer.MIN_VALUE marks
     * that no such entry is present.
     */
    final int getFirstSearchSuggestionId() {
        LocalAppEntry firstEntry = mSearchEntries.getFirstLocalSearchEntry();
        return firstEntry != null ? firstEntry.suggestionId : Integer.MIN_VALUE;
    }

    @Override
    public final int getItemCount() {
        return mSearchEntries.getCount();
    }

    @Override
    public final long getItemId(int position) {
        // No bounds check: an out-of-range position throws from the list.
        return mSearchEntries.get(position).mUniqueId;
    }

    @Override
    public final int getItemViewType(int position) {
        // Out-of-range positions give -1, which onCreateViewHolder rejects. Otherwise an entry
        // whose type has ordinal 3 yields view type 3, and Type.values()[3] turns it back into
        // that type.
        return isPositionLegal(position) ? mSearchEntries.get(position).mType.ordinal() : -1;
    }

    public final int getNumberOfColumns() {
        return mNbrOfSearchColumns;
    }

    /**
     * True only for an in-range ONLINE_SEARCH_RESULT entry; FACEBOOK_PROMOTED_RESULT gives false
     * even though it uses the same layout and binder.
     */
    public final boolean isOnlineSearchEntry(int position) {
        boolean isEntry = false;
        SearchEntry entry = isPositionLegal(position) ? mSearchEntries.get(position) : null;

        if (entry != null && entry.mType == SearchEntry.Type.ONLINE_SEARCH_RESULT) {
            isEntry = true;
        }
        return isEntry;
    }

    public final boolean isPositionLegal(int position) {
        return position >= 0 && position < getItemCount();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast requires every holder made by onCreateViewHolder to be a SearchEntryBinder.
        SearchEntryBinder binder = (SearchEntryBinder) holder;
        SearchEntry entry = mSearchEntries.get(position);
        // An InvalidParameterException from one entry is logged and swallowed so the list keeps
        // drawing; that row may keep whatever content its view already had.
        try {
            binder.bind(entry);
        } catch (InvalidParameterException exception) {
            Log.e(TAG, "Binding error.", exception);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only when viewType is out of range, in which case the error is logged and
        // null is returned.
        RecyclerView.ViewHolder holder = null;

        // Rejects -1 from getItemViewType and any value past the last enum constant.
        if (viewType >= 0 && viewType < SearchEntry.Type.values().length) {
            SearchEntry.Type type = SearchEntry.Type.values()[viewType];
            SearchEntryEventListener listener = mSearchEntryEventListener;
            int iconSize = mIconSize;
            int textSize = mTextSize;
            switch (type) {
                // Uses the same icon-label layout as CONTACTS, with a different binder.
                case LOCAL_APP_SEARCH_RESULT: {
                    View root = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.search_icon_label_item, parent, false);
                    holder = new LocalAppBinder(root, listener, iconSize, textSize);
                } break;

                case LOCAL_OUT_OF_BOX: {
                    Context context = parent.getContext();
                    Resources resources = context.getResources();
                    View root = LayoutInflater.from(context)
                            .inflate(R.layout.search_local_out_of_box, parent, false);
                    // The header size is derived from the base text size by BinderFactory and set
                    // in pixels, matching how the size was supplied.
                    int finalTextSize = BinderFactory.calculateHeaderTextSize(resources, textSize);
                    TextView textView = (TextView) root.findViewById(
                            R.id.home_search_local_out_of_box_text);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
                    holder = new LocalOutOfBoxBinder(root);
                } break;

                // Both result kinds share one layout and binder.
                case ONLINE_SEARCH_RESULT:
                case FACEBOOK_PROMOTED_RESULT: {
                    View root =
                            LayoutInflater.from(parent.getContext()).inflate(
                                    R.layout.online_search_suggestion_item, parent, false);
                    holder = new SuggestionEntryViewDataBinder(root, listener);
                } break;

                // Heading kinds differ only in the two flags passed to the shared heading factory.
                case CONTACTS_HEADING:
                case ONLINE_HEADING:
                    holder = BinderFactory.createHeadingViewHolder(parent, textSize,
                            true, true);
                    break;
                case SMS_HEADING:
                    holder = BinderFactory.createHeadingViewHolder(parent, textSize,
                            true, false);
                    break;
                case LOCAL_HEADING:
                    holder = BinderFactory.createHeadingViewHolder(parent, textSize,
                            false, true);
                    break;

                case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                case SEARCH_ON_WEB_BUTTON: {
                    View root =
                            LayoutInflater.from(parent.getContext()).inflate(
                                    R.layout.generic_search_button, parent, false);
                    holder = new GenericSearchButtonBinder(root, listener);
                } break;

                case LOADING_INDICATOR: {
                    View root = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.loading_suggestion_item, parent, false);
                    holder = new LoadingBinder(root);
                } break;

                // All three card kinds share one binder. Only PERSONALIZE_CARD_LARGE gets the
                // large layout, and RECOMMENDATIONS_CARD keeps the normal one but swaps its icon
                // and text.
                case RECOMMENDATIONS_CARD:
                case PERSONALIZE_CARD_SMALL:
                case PERSONALIZE_CARD_LARGE: {
                    Context context = parent.getContext();
                    Resources resources = context.getResources();
                    @LayoutRes int layout = type == SearchEntry.Type.PERSONALIZE_CARD_LARGE
                            ? R.layout.search_personalize_card_large
                            : R.layout.search_personalize_card;
                    View root = LayoutInflater.from(context).inflate(layout, parent, false);
                    int finalTextSize = BinderFactory.calculateHeaderTextSize(resources, textSize);
                    TextView message = (TextView) root.findViewById(
                            R.id.search_personalize_card_description);
                    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
                    // Runs after the text size is set, so the replacement description keeps the
                    // header size.
                    if (type == SearchEntry.Type.RECOMMENDATIONS_CARD) {
                        ImageView icon = (ImageView) root.findViewById(R.id.search_personalize_card_icon);
                        icon.setImageResource(R.drawable.search_oob_recommendations);
                        message.setText(R.string.search_personalize_card_recommendations_description);
                    }
                    // The flag tells the binder which card variant it serves.
                    holder = new PersonalizeCardViewBinder(root, listener,
                            type == SearchEntry.Type.RECOMMENDATIONS_CARD);
                } break;

                case CONTACTS: {
                    View root = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.search_icon_label_item, parent, false);
                    holder = new ContactBinder(root, listener, iconSize, textSize);
                } break;

                case SMS: {
                    View root = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.search_sms_item, parent, false);
                    holder = new SmsBinder(root, listener, iconSize);
                } break;

                // Reached by an in-range type that no case handles, which throws. An out-of-range
                // number only logs.
                default:
                    throw new IllegalArgumentException("Unknown type: " + type.toString());
            }
        } else {
            Log.e(TAG, "Tried to instantiate illegal type: " + viewType);
        }
        return holder;
    }

    /**
     * Doing necessary clean up calls.
     */
    public void onDestroy() {
        // Holders created after this get a null listener. Binders already created received the
        // listener in their constructors and are not changed here.
        mSearchEntryEventListener = null;
    }

    /**
     * Instructing the {@link RecyclerView} to use a custom span lookup.
     * The RecyclerView should span the different item according to the implementation of this
     * class.
     */
    private final class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        SpanSizeLookup() {
        }

        /**
         * For example, with 4 columns a heading takes all 4 spans and each app result takes 1, so
         * up to four apps share a row beneath a heading. Illegal positions and types not listed
         * fall back to 1.
         */
        @Override
        public final int getSpanSize(int position) {
            boolean isFullSpanLayout = false;
            if (isPositionLegal(position)) {
                SearchEntry.Type type = mSearchEntries.get(position).mType;
                switch (type) {
                    case LOCAL_HEADING:
                    case ONLINE_HEADING:
                    case CONTACTS_HEADING:
                    case SMS_HEADING:
                    case ONLINE_SEARCH_RESULT:
                    case FACEBOOK_PROMOTED_RESULT:
                    case SEARCH_ON_WEB_BUTTON:
                    case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                    case LOADING_INDICATOR:
                    case LOCAL_OUT_OF_BOX:
                    case SMS:
                    case RECOMMENDATIONS_CARD:
                    case PERSONALIZE_CARD_SMALL:
                    case PERSONALIZE_CARD_LARGE:
                        isFullSpanLayout = true;
                        break;

                    case LOCAL_APP_SEARCH_RESULT:
                    case CONTACTS:
                    default: {
                        //Nothing to override, local app need just one column
                    }
                }
            }
            return isFullSpanLayout ? mNbrOfSearchColumns : 1;
        }
    }

    /**
     * Listener of the clicks on the rows made by
     * {@link com.velnenor.home.search.binding.ViewDataBinderFactory}.
     */
    public interface SearchSuggestionEventListener extends SearchEntryEventListener {

        /**
         * @param suggestionId The id of the local search entry.
         * @param view The row's view.
         * @param position The adapter position of the row.
         */
        void onSuggestionActivate(int suggestionId, View view, int position);

        /**
         * @param path The store path to show.
         * @param entry The recommendation that was clicked, or null for a plain store search.
         * @param position The adapter position of the row.
         */
        void onSuggestionActivate(String path, SuggestionEntry entry, int position);

        /**
         * @param suggestionId The id of the local search entry.
         * @param view The row's view.
         * @param x The x of the touch that started the long press, in the view.
         * @param y The y of the touch that started the long press, in the view.
         */
        void onSuggestionLongClick(int suggestionId, View view, float x, float y);

        /**
         * Called when the decline button on the online suggestions opt-in is clicked.
         */
        void onOnlineSuggestionsNoThanksButtonClick();

        /**
         * Called when the enable button on the online suggestions opt-in is clicked.
         */
        void onOnlineSuggestionsEnableButtonClick();
    }
}
