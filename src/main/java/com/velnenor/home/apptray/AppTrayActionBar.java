package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.grid.Grid;
import com.velnenor.home.KeyboardViewDefocusedListener;
import com.velnenor.home.R;
import com.velnenor.home.presenter.HomeActionBar;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.LayoutUtils;

/**
 * The action bar of the app tray page.
 * Adds the search bar view wrapper to the content container.
 */
public final class AppTrayActionBar extends HomeActionBar {
    /**
     * Interface used to notify when user clicks or type something on the edit text to trigger the
     * search.
     *
     * @see AppTrayActionBar#mSearchEditText
     */
    public interface SearchEditTextListener {
        void onSearchEditTextTyped(int currentInputStringLength);
        boolean onSearchEditTextClicked();
    }

    public EditText mSearchEditText;
    SearchEditTextListener mSearchEditTextListener;

    /**
     * Timestamp when the search edit text was given focus. Used to decide if the edit text lost
     * focus automatically or requested by the user.
     *
     * @see #mSearchEditText
     */
    long mSearchFocusTextTimestamp;
    boolean mAllowSearchBarFocusChange = true;

    private final KeyboardFocusManager mKeyboardFocusManager;
    public final ViewWrapper mSearchBarViewWrapper;
    private final UserSettings mUserSettings;

    /**
     * Starts true because no focus has been gained and no keyboard shown yet.
     */
    boolean mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus = true;

    /**
     * Instantiate an app tray action bar with a scene.
     *
     * @param scene Scene instance.
     * @param keyboardFocusManager for handling component focus.
     * @param userSettings settings for determine grid size
     */
    public AppTrayActionBar(Scene scene, KeyboardFocusManager keyboardFocusManager,
            UserSettings userSettings) {
        super(scene);
        mUserSettings = userSettings;
        mKeyboardFocusManager = keyboardFocusManager;
        mShowAnimationDelay = 250;

        mSearchBarViewWrapper = new SearchBarViewWrapper(scene);
        mSearchBarViewWrapper.setName("ViewWrapper_" + getClass().getSimpleName());

        View searchBarView = mSearchBarViewWrapper.getView();
        mSearchEditText = (EditText) searchBarView.findViewById(R.id.home_search_apps_search_edit_text);
        // These two-argument getDrawable and getColor overloads need newer API levels. This branch
        // only runs on Oreo or higher.
        if (CompatUtils.hasOreoOrHigher()) {
            Resources rs = getScene().getContext().getResources();
            ((ImageView)searchBarView.findViewById(R.id.search_box_bg_v2)).setImageDrawable(rs.getDrawable(R.drawable.search_box_bg_v2, null));
            ((ImageView)searchBarView.findViewById(R.id.search_icon)).setImageDrawable(rs.getDrawable(R.drawable.search_icon, null));
            ((ImageView)searchBarView.findViewById(R.id.home_search_options_menu_icon)).setImageDrawable(rs.getDrawable(R.drawable.actionbar_more, null));
            ((ImageView)searchBarView.findViewById(R.id.home_search_suggestion_close_icon)).setImageDrawable(rs.getDrawable(R.drawable.search_close, null));
            EditText autoCompleteEditText = (EditText) searchBarView.findViewById(R.id.home_search_apps_auto_complete_edit_text);
            autoCompleteEditText.setTextColor(rs.getColor(R.color.search_activity_hint_text_color, null));
            autoCompleteEditText.setHintTextColor(rs.getColor(R.color.search_activity_hint_text_color, null));
            autoCompleteEditText.setLinkTextColor(rs.getColor(R.color.search_activity_input_text_color_link, null));
            autoCompleteEditText.setHighlightColor(rs.getColor(R.color.search_activity_input_text_color_highlight, null));
            mSearchEditText.setTextColor(rs.getColor(R.color.search_activity_text_color, null));
            mSearchEditText.setHintTextColor(rs.getColor(R.color.search_activity_hint_text_color, null));
            mSearchEditText.setLinkTextColor(rs.getColor(R.color.search_activity_input_text_color_link, null));
            mSearchEditText.setHighlightColor(rs.getColor(R.color.search_activity_input_text_color_highlight, null));
        }
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchEditTextListener != null) {
                    mSearchEditTextListener.onSearchEditTextClicked();
                }

                // Focus is requested even when no listener is set, and whatever the listener
                // returns.
                requestSearchBarFocus(true);
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSearchEditTextListener != null) {
                    // Passes the length of the whole current text, not the number of characters
                    // changed by this edit.
                    mSearchEditTextListener.onSearchEditTextTyped(mSearchEditText.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // This timestamp opens the 200 ms window checked in onDefocused. Clearing the
                    // flag records that the keyboard may now be showing and must be hidden later.
                    mSearchFocusTextTimestamp = System.currentTimeMillis();
                    mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus = false;
                } else {
                    // Losing focus cancels any queued keyboard request, so the keyboard cannot pop
                    // up after the user has moved elsewhere.
                    mHandler.removeCallbacks(mShowSoftInputRunnable);
                }
            }
        });
        ImageButton button = (ImageButton) searchBarView.findViewById(R.id.home_search_options_menu_icon);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // optionsButtonClicked dereferences the listener without a check, so it is only
                // called once a listener is set.
                if (mOptionsButtonListener != null) {
                    optionsButtonClicked();
                }
            }
        });
        // Menu resource and anchor used by the base class when it builds and shows the options
        // menu.
        mOptionsMenuId = R.menu.apptray_options_menu;
        mOptionsMenuAnchorView = button;

        // Keeps the wrapper's bounds updated from the view as it changes.
        mSearchBarViewWrapper.setAutoUpdateViewBounds(true);
        mContainer.addChild(mSearchBarViewWrapper);
    }

    /**
     * Clear the focus from the search bar view wrapper, causing the keyboard to hide.
     */
    public final void clearSearchBarFocus() {
        // When focus changes are locked, neither focus nor keyboard is touched.
        if (!mAllowSearchBarFocusChange) {
            return;
        }
        // Computed before focus is cleared, since clearing focus changes hasFocus(). The keyboard
        // is also hidden when focus is already gone but no hide has happened since focus was last
        // gained.
        boolean hideKeyboard =
                mSearchEditText.hasFocus() || !mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus;
        if (mSearchEditText.hasFocus()) {
            mKeyboardFocusManager.clearFocus();
            getScene().getViewWrappersRoot().clearFocus();
        }
        if (hideKeyboard) {
            getInputMethodManager().hideSoftInputFromWindow(mScene.getView().getWindowToken(), 0);
            mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus = true;
        }
    }

    final InputMethodManager getInputMethodManager() {
        return (InputMethodManager) mScene.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public final void hide(boolean instantly) {
        super.hide(instantly);
        // The bar is hidden first, then focus is dropped and the keyboard hidden with it.
        clearSearchBarFocus();
    }

    final void optionsButtonClicked() {
        mOptionsButtonListener.onClick();
    }

    @Override
    public final void layout() {
        mContainer.setInnerMargin(mSideMargin, 0, mSideMargin, 0);
        // Anchors the wrapper's (0.5, 1) point to the same point of this bar, after the container
        // margins are set.
        Layouter.place(mSearchBarViewWrapper, 0.5f, 1, this, 0.5f, 1);

        super.layout();
    }

    @Override
    protected final void layoutHorizontalActionBar(float panelOffset) {
        float width = mScene.getWidth() - panelOffset;
        setSize(width, mActionBarHeight);
        mContainer.setSizeToParent();
        mSearchBarViewWrapper
                .setSize(width - mSideMargin * 2, mSearchBarViewWrapper.getHeight());
    }

    @Override
    protected final void layoutVerticalActionBar(float panelOffset) {
        setSize(mScene.getWidth() - panelOffset, mActionBarHeight);
        mContainer.setSizeToParent();
        mSearchBarViewWrapper.setSize(mScene.getWidth() - panelOffset - mSideMargin * 2,
                mSearchBarViewWrapper.getHeight());
    }

    /**
     * Request focus to the search bar view wrapper and, if asked for, show the keyboard.
     *
     * @param showKeyboard If the keyboard should be shown immediately.
     */
    public final void requestSearchBarFocus(boolean showKeyboard) {
        if (!mAllowSearchBarFocusChange) {
            return;
        }
        // The wrapper is handed focus through the focus manager first, then recorded as the last
        // focused component.
        mKeyboardFocusManager.handleEvent(2, mSearchBarViewWrapper, 33);
        mKeyboardFocusManager.setLastFocused(mSearchBarViewWrapper);
        if (showKeyboard) {
            showSoftKeyboard();
        }
    }

    public final void showOptionsMenu(Context context,
            PopupMenu.OnMenuItemClickListener menuItemClickListener, boolean removeSortMode) {
        PopupMenu menu = super.showOptionsMenu(context, menuItemClickListener);

        if (removeSortMode) {
            // The sort-mode entry is removed after the base class has inflated the menu.
            menu.getMenu().removeItem(R.id.app_tray_menu_option_sort_mode);
        }
    }

    /**
     * Only one show request is ever queued, because a pending one is removed first. If the input
     * method manager is not yet active, the runnable is retried after 100 ms. The runnable calls
     * back here while the manager stays inactive, so this polls every 100 ms until the keyboard
     * can be shown or the edit text loses focus.
     */
    final void showSoftKeyboard() {
        mHandler.removeCallbacks(mShowSoftInputRunnable);
        InputMethodManager imm = getInputMethodManager();
        if (imm.isActive()) {
            mHandler.post(mShowSoftInputRunnable);
        } else {
            mHandler.postDelayed(mShowSoftInputRunnable, 100);
        }
    }

    @Override
    public final void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        Resources resources = getScene().getContext().getResources();
        int textSize = AppTrayIconLabelViewValueCalculator.getTextSize(
                grid, mUserSettings.getGridSize(), resources
                        .getDimensionPixelSize(R.dimen.apptray_icon_label_text_size), resources,
                LayoutUtils.isLandscapeScene(getScene()));
        // The size never drops below the default search input size. Example: a computed 30 px
        // against a 36 px default gives 36 px.
        textSize =  Math.max(textSize, resources
                .getDimensionPixelSize(R.dimen.search_input_default_text_size));

        EditText autoCompleteEditText = (EditText)mSearchBarViewWrapper.getView().findViewById(
                R.id.home_search_apps_auto_complete_edit_text);
        // Pixel units are given because the value comes from getDimensionPixelSize. The
        // one-argument setTextSize would read it as sp and scale it a second time.
        autoCompleteEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected final void updateResourceValues() {
        super.updateResourceValues();
        Resources resources = mScene.getContext().getResources();
        mActionBarHeight = resources.getDimensionPixelSize(R.dimen.apptray_actionbar_height);
        mSideMargin = resources.getDimensionPixelSize(R.dimen.apptray_actionbar_side_margin);
    }

    /**
     * A helper class for the view wrapper of the search bar. Defining what view to use for the
     * view wrapper and implementation of the Focusable interface so that focus can be given to the
     * view wrapper.
     */
    public final class SearchBarViewWrapper extends ViewWrapper implements
            KeyboardFocusManager.Focusable, KeyboardViewDefocusedListener, HasViewWrapper {

        /**
         * Instantiate the search bar view wrapper.
         *
         * @param scene The scene where the view wrapper is located.
         */
        public SearchBarViewWrapper(Scene scene) {
            super(scene);
        }

        @Override
        public final ViewWrapper getViewWrapper() {
            return this;
        }

        @Override
        public final boolean onDefocused(View defocusedView) {
            // Auto hide keyboard if the user tries to focus another view than the search edit text,
            // but keep the keyboard if the search edit text got focus less than 200 ms before
            // the focus change was asked for.
            return defocusedView != mSearchEditText
                    || mSearchFocusTextTimestamp + 200 <= System.currentTimeMillis();
        }

        @Override
        public final boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager,
                int eventType, Component previousFocusedView, int focusType) {
            return false;
        }
    }

    /**
     * Handler on the main looper used to post the show soft input runnable.
     *
     * @see #mShowSoftInputRunnable
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Runnable to show the soft input keyboard if the edit text still has focus.
     *
     * @see #mHandler
     * @see #mSearchEditText
     */
    final Runnable mShowSoftInputRunnable = new Runnable() {

        @Override
        public void run() {
            // The runnable runs later than it was posted, so focus is checked again before showing
            // the keyboard.
            if (mSearchEditText.hasFocus()) {
                InputMethodManager imm = getInputMethodManager();
                if (imm.isActive()) {
                    imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    showSoftKeyboard();
                }
            }
        }
    };
}
