/*
 * Builds and runs an app context menu view, filling it with shortcut rows from the model, filling
 * and fading in its notification item, and working out the pointer and notification heights used
 * to place the menu. A model must be set through setAppContextMenuModel before
 * createShortcutItems, refreshNotificationMenu, getShortcutActionBarStyle or
 * calculateNotificationContainerHeight run, because each of them reads mModel directly. The
 * notification paddings are shared state: init loads them from dimensions, refreshNotificationMenu
 * may rewrite them, and calculateNotificationContainerHeight adds them to its result. Action-bar
 * clicks are passed on to mListener, and tearDownView cancels the removal animation, detaches the
 * action bar and reports the close. The nested listeners drive the removal animation, sliding the
 * shortcut menu, shrinking the notification outline and fading it out.
 */
package com.velnenor.home.shortcut;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.badge.NotificationTextData;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.resource.IconNormalizer;
import com.velnenor.home.presenter.resource.IconResourceLoader;
import com.velnenor.home.util.HapticUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Container view for an app context menu, rendering background and pointer to the icon that the
 * menu is associated with. Also renders shortcut content and the app uninstall button.
 */
public class AppContextMenuView extends LinearLayout
        implements ShortcutMenuActionBarView.OnShortcutActionClickListener {

    /**
     * Created lazily by getMenuItemFont and then kept in this static field, so every instance in
     * the process shares one Typeface.
     */
    private static Typeface sMenuItemFont;

    /**
     * Holds the shortcut and notification data. Several methods dereference it without a null
     * check, so it has to be set before they run.
     */
    AppContextMenuModel mModel;

    ShortcutMenuActionBarView mShortcutMenuActionBarView;

    /**
     * Starts as the default dimension from init. refreshNotificationMenu may replace it, and
     * calculateNotificationContainerHeight reads whatever value is current.
     */
    private int mNotificationMenuTopPadding;
    private int mNotificationMenuBottomPadding;

    MenuViewListener mListener;

    ImageView mPointerArrow;

    /**
     * Only written by setPointerWorldPositionY. Nothing in this class reads it.
     */
    float mPointerWorldPositionY;

    /**
     * Chooses the pointer tint in updatePointerColor: true gives the header background color,
     * false gives the menu background color.
     */
    boolean mPointerAttachedToActionBar = false;

    /**
     * Chosen by case in getPointerContributionToMenuHeightOnScreen. Values 0, 1 and 4 count the
     * pointer height, and every other value counts nothing.
     */
    int mContextMenuPlacement = 0;

    int mNotificationMenuAlignment = 3;

    /**
     * Kept so that tearDownView can cancel a removal animation that is still running and then drop
     * the reference.
     */
    AnimatorSet mRemoveNotificationMenuAnimation;

    /**
     * Receives the menu actions that this view forwards from the action bar, and the close notice
     * sent by tearDownView.
     */
    public interface MenuViewListener extends AppContextMenuManager.AppContextMenuModelListener {
        void onMenuClosed();

        void renameFolder();

        void resizeWidget();

        void addWidgets(UserPackage userPackage);

        void removeAppShortcut();

        void showAppInfo();

        void uninstallApp();

        void closeMenu();
    }

    /**
     * Every constructor runs init so that the notification paddings are loaded whichever inflation
     * path creates the view.
     */
    public AppContextMenuView(Context context) {
        super(context);
        init(context);
    }

    public AppContextMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppContextMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Get the height of the text of the menu item, including padding.
     *
     * @param menuItem the menu item
     * @param lines    the number of text lines
     * @return the height of the menu item
     */
    private static int calculateMenuItemTextHeight(TextView menuItem, int lines) {
        // The extra space beyond the plain line height comes from the font metrics. top is at or
        // above ascent, so -(top - ascent) is the room above, and bottom - descent is the room
        // below. Example: top -30, ascent -28, bottom 8, descent 7 gives 2 + 1 = 3 px. With a line
        // height of 33 and 2 lines the result is ceil(3 + 66) = 69.
        Paint.FontMetrics fontMetrics = menuItem.getPaint().getFontMetrics();
        float paddingTopAndBottom = -(fontMetrics.top - fontMetrics.ascent)
                + (fontMetrics.bottom - fontMetrics.descent);
        return (int) Math.ceil(paddingTopAndBottom + menuItem.getLineHeight() * lines);
    }

    public static Typeface getMenuItemFont(Resources resources) {
        // Lazy creation reads the font name from resources the first time only. Style 0 is the
        // normal style.
        if (sMenuItemFont == null) {
            sMenuItemFont = Typeface.create(resources.getString(R.string.app_shortcut_menu_text_font_name), 0);
        }
        return sMenuItemFont;
    }

    public static int getShortcutIconDensity() {
        ResourceLoader loader =
                ResourceLoaderFactory.getFactory().getResourceLoader(ShortcutItem.class);
        // Uses the icon dpi from the resource loader that handles ShortcutItem when that loader is
        // an IconResourceLoader. Otherwise it falls back to the platform's extra-extra-high
        // density constant.
        if (loader instanceof IconResourceLoader) {
            return ((IconResourceLoader) loader).getIconInfo().dpi;
        }
        return DisplayMetrics.DENSITY_XXHIGH;
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mNotificationMenuTopPadding = res.getDimensionPixelSize(R.dimen.app_notification_default_padding_top);
        mNotificationMenuBottomPadding = res.getDimensionPixelSize(R.dimen.app_notification_default_padding_bottom);
    }

    @TargetApi(25)
    final void createShortcutItems(final PackageHandler packageHandler, final AddItemListener addItemListener,
            boolean adaptiveTheme, IconNormalizer iconNormalizer) {
        // Inflated rows are appended to this container, after any children it already holds.
        LinearLayout appShortcutContainer = (LinearLayout) findViewById(R.id.app_shortcut_container);
        final Context context = getContext();

        final int shortcutIconDensity = getShortcutIconDensity();

        int iconWidth = getContext().getResources().getDimensionPixelSize(R.dimen.icon_image_size);

        final LauncherAppsCompat launcherAppsCompat = LauncherAppsCompat.getInstance(context);

        // The model's list is copied so that the loop works on a snapshot of the entries taken at
        // the start.
        List<ShortcutInfo> shortcutInfoList;
        if (mModel.mShortcutInfoList.isEmpty()) {
            shortcutInfoList = Collections.emptyList();
        } else {
            shortcutInfoList = new ArrayList<>(mModel.mShortcutInfoList);
        }

        // Reads index i from the copied list for each i below this maximum, so the model's list
        // must hold at least that many entries or get(i) will throw.
        int maximumNumberOfShortcuts = mModel.getMaximumNumberOfShortcuts();
        for (int i = 0; i < maximumNumberOfShortcuts; i++) {
            final ShortcutInfo shortcutInfo = shortcutInfoList.get(i);
            final Drawable icon = launcherAppsCompat.getShortcutIconDrawable(shortcutInfo, shortcutIconDensity);
            final View appShortcut = LayoutInflater.from(context)
                    .inflate(R.layout.app_shortcut, appShortcutContainer, false);
            TextView label = (TextView) appShortcut.findViewById(R.id.app_shortcut_label);
            Resources resources = context.getResources();
            // Space available for the label is the menu text width minus its start and end
            // padding. Example: 200 - 16 - 8 = 176 px.
            int shortcutTextWidth = (int) (resources.getDimension(R.dimen.app_shortcut_menu_text_width)
                    - resources.getDimension(R.dimen.app_shortcut_menu_text_start_padding)
                    - resources.getDimension(R.dimen.app_shortcut_menu_text_end_padding));
            CharSequence shortcutName = shortcutInfo.getLongLabel();
            // Keeps the long label only when it is non-empty and its measured width fits the
            // available space. With 176 px available, a long label measuring 190 px falls back to
            // the short label.
            boolean fits = !TextUtils.isEmpty(shortcutName)
                    && label.getPaint().measureText(shortcutName.toString()) <= shortcutTextWidth;
            if (!fits) {
                shortcutName = shortcutInfo.getShortLabel();
            }
            label.setText(shortcutName);
            final View iconAndLabel = appShortcut.findViewById(R.id.app_shortcut_icon_and_label);
            iconAndLabel.setContentDescription(String.format(
                    context.getString(R.string.home_accessibility_launch_app_shortcut),
                    shortcutName));
            View.OnClickListener launchListener =
                    v -> launchShortcut(context, packageHandler, shortcutInfo);
            // With the adaptive theme the whole row is clickable. Otherwise only the
            // icon-and-label area launches, so the pin container can take its own clicks.
            if (adaptiveTheme) {
                // The whole shortcut item launches the shortcut when the pin container is hidden.
                appShortcut.setOnClickListener(launchListener);
            } else {
                iconAndLabel.setOnClickListener(launchListener);
            }
            ImageView iconView = (ImageView) appShortcut.findViewById(R.id.app_shortcut_icon);
            if (icon != null) {
                // The icon is redrawn as an adaptive-style bitmap at the icon_image_size width,
                // using the scale that the normalizer computes for this drawable.
                Bitmap bitmap = IconUtilities.createAdaptiveStyleIconBitmap(context, icon,
                        iconNormalizer.getScale(icon, null, null), iconWidth);
                iconView.setImageBitmap(bitmap);
            } else {
                // Clears the icon when the platform returns none, so the inflated row is left
                // without an image.
                iconView.setImageDrawable(null);
            }
            View addShortcutContainer = appShortcut.findViewById(R.id.app_shortcut_pin_container);
            if (adaptiveTheme) {
                // Hide pin container if we are using adaptiveTheme.
                addShortcutContainer.setVisibility(View.GONE);
            } else {
                // The pin handler vibrates on every tap, even when the package turns out not to be
                // installed and nothing else happens.
                addShortcutContainer.setOnClickListener(v -> {
                    HapticUtil.vibrate();
                    String packageName = shortcutInfo.getPackage();
                    // Do nothing if the package is not installed.
                    if (packageHandler.isPackageInstalled(packageName)) {
                        String shortcutId = shortcutInfo.getId();
                        UserHandle userHandle = shortcutInfo.getUserHandle();
                        // The request lists the selected id first and then every id that is
                        // already pinned, so it names the whole pinned set and not only the new
                        // shortcut.
                        List<String> shortcutIds = new ArrayList<>();
                        // Add the selected shortcut as the first shortcut.
                        shortcutIds.add(shortcutId);
                        Map<ShortcutKey, ShortcutInfo> pinnedShortcuts = packageHandler
                                .getPinnedShortcuts(packageName, userHandle);
                        if (pinnedShortcuts != null) {
                            // Add the previously pinned shortcuts.
                            for (ShortcutInfo previousShortcutInfo : pinnedShortcuts.values()) {
                                // Skips null entries and any entry whose id equals the selected
                                // one, so the selected id appears only once in the list.
                                if (previousShortcutInfo != null
                                        && !previousShortcutInfo.getId().equals(shortcutId)) {
                                    shortcutIds.add(previousShortcutInfo.getId());
                                }
                            }
                        }
                        launcherAppsCompat.pinShortcuts(packageName, shortcutIds, userHandle);
                        // The desktop item is added and the menu closed only when the handler
                        // reports success. On failure the menu stays open and nothing is added.
                        boolean success = packageHandler
                                .addPinnedShortcut(shortcutId, packageName, userHandle);
                        if (success) {
                            addItemListener.onAddItem(new ShortcutItem(packageName, shortcutId, userHandle));
                            if (AppContextMenuView.this.mListener != null) {
                                AppContextMenuView.this.mListener.closeMenu();
                            }
                        }
                    }
                });
            }
            appShortcutContainer.addView(appShortcut);
        }
    }

    /**
     * Returns how much the pointer adds to the height of the context menu on screen, based on
     * the placement of the menu relative to the associated icon.
     * The outer edge is the apex (tip) of the pointer.
     *
     * @param scale the scale of the menu
     * @return the height of the pointer in pixels measured from the edge of the menu to the pointer
     * tip
     */
    final float getPointerContributionToMenuHeightOnScreen(float scale) {
        // The pointer height is multiplied by the menu scale. Example: a 24 px pointer at scale
        // 0.5 adds 12 px for placements 0, 1 and 4.
        switch (mContextMenuPlacement) {
            case 0:
            case 1:
            case 4:
                return scale * calculatePointerBaseToApexLength();
            case 2:
            case 3:
            default:
                return 0;
        }
    }

    public final void refreshNotificationMenu(int notificationMenuStart, int notificationMenuEnd,
            NotificationItemContainerView.NotificationItemViewListener notificationItemViewListener,
            boolean showFirstNotification) {
        // Does nothing without notifications, so callers can call it on any menu.
        if (!mModel.hasNotifications()) {
            return;
        }
        if (notificationMenuStart != notificationMenuEnd) {
            // The notification menu height differs between the top and the bottom state. Calculate
            // the needed padding between these two states.
            int paddingDiff = (notificationMenuEnd - notificationMenuStart) / 2;
            View rootNotificationView = findViewById(R.id.app_notification_item);
            // The new paddings are stored in the fields as well, so later calls to
            // calculateNotificationContainerHeight use them.
            mNotificationMenuTopPadding = Math.abs(rootNotificationView.getPaddingTop() - paddingDiff);
            mNotificationMenuBottomPadding = Math.abs(rootNotificationView.getPaddingBottom() - paddingDiff);
            rootNotificationView.setPadding(rootNotificationView.getPaddingLeft(),
                    mNotificationMenuTopPadding,
                    rootNotificationView.getPaddingRight(),
                    mNotificationMenuBottomPadding);
        }
        int totalNumberOfNotificationEvents = mModel.getTotalNumberOfNotificationEvents();

        // Apply total number of notifications to the header view.
        TextView headerNumberTextView = (TextView) findViewById(R.id.app_notification_header_count);
        if (headerNumberTextView != null) {
            // The header count is shown only for more than one event. With one event it is hidden,
            // because the single item already stands for it.
            if (totalNumberOfNotificationEvents > 1) {
                headerNumberTextView.setVisibility(View.VISIBLE);
                headerNumberTextView.setText(String.format(Locale.getDefault(), "%d", totalNumberOfNotificationEvents));
                headerNumberTextView.setTextColor(mModel.getNotificationColor());
            } else {
                headerNumberTextView.setVisibility(View.GONE);
            }
        }

        // Apply the current notification data to the notification item container.
        View notificationItemContainer = findViewById(R.id.app_notification_item_container);
        // The instanceof check leaves the container untouched when the found view is missing or of
        // another type.
        if (notificationItemContainer instanceof NotificationItemContainerView) {
            NotificationItemContainerView notificationItemContainerView = (NotificationItemContainerView) notificationItemContainer;
            updateNotificationItemView(notificationItemContainerView, mModel.getNotificationData(),
                    notificationItemViewListener);
            if (showFirstNotification) {
                // The fade is skipped while the container reports an ongoing animation, so it does
                // not start a second animator over one that is running.
                if (!notificationItemContainerView.isAnimationOngoing()) {
                    View notificationItemView = notificationItemContainerView.getNotificationItemView();
                    // Alpha and horizontal offset are reset first, so the fade always starts from
                    // an invisible item in its resting position.
                    notificationItemView.setAlpha(0.0f);
                    notificationItemView.setTranslationX(0.0f);
                    // Fade in the first notification.
                    notificationItemContainerView.mAnimator =
                            ObjectAnimator.ofFloat(notificationItemView, View.ALPHA, 1.0f);
                    notificationItemContainerView.mAnimator.setDuration(250);
                    notificationItemContainerView.mAnimator.addListener(
                            new AnimatorCompleteListener(notificationItemContainerView));
                    notificationItemContainerView.mAnimator.start();
                }
            }
        }
    }

    /**
     * Each of the forwarding action methods passes the call to mListener when one is set, and
     * silently drops it otherwise.
     */
    @Override
    public final void addWidgets(UserPackage userPackage) {
        if (mListener != null) {
            mListener.addWidgets(userPackage);
        }
    }

    @Override
    public final void removeAppShortcut() {
        if (mListener != null) {
            mListener.removeAppShortcut();
        }
    }

    @Override
    public final void showAppInfo() {
        if (mListener != null) {
            mListener.showAppInfo();
        }
    }

    @Override
    public final void uninstallApp() {
        if (mListener != null) {
            mListener.uninstallApp();
        }
    }

    @Override
    public final void renameFolder() {
        if (mListener != null) {
            mListener.renameFolder();
        }
    }

    @Override
    public final void resizeWidget() {
        if (mListener != null) {
            mListener.resizeWidget();
        }
    }

    static final void launchShortcut(Context context, PackageHandler packageHandler, ShortcutInfo shortcutInfo) {
        String packageName = shortcutInfo.getPackage();
        // The package name is taken from the ShortcutInfo itself, and the last two arguments are
        // passed as null.
        ShortcutUtils.launchShortcutInfo(context, packageHandler, shortcutInfo, packageName, null, null);
    }

    public int getMenuPlacement() {
        return mContextMenuPlacement;
    }

    public void setPointerWorldPositionY(float pointerY) {
        mPointerWorldPositionY = pointerY;
    }

    public void setAppContextMenuModel(AppContextMenuModel model) {
        mModel = model;
    }

    public AppContextMenuModel getAppContextMenuModel() {
        return mModel;
    }

    /**
     * Returns style of shortcut action bar view
     *
     * @return 0 if the app has shortcuts, otherwise 1.
     */
    public int getShortcutActionBarStyle() {
        return mModel.hasShortcuts()
                ? 0
                : 1;
    }

    @SuppressWarnings("UnusedParameters")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touches on the menu so that nothing reaches the background.
        return true;
    }

    /**
     * Steps run in this order: cancel the removal animation, detach this view from the action bar
     * so no click arrives afterwards, then report the close. Calling it again reports the close
     * again if a listener is set.
     */
    public final void tearDownView() {
        if (mRemoveNotificationMenuAnimation != null) {
            mRemoveNotificationMenuAnimation.cancel();
            mRemoveNotificationMenuAnimation = null;
        }
        if (mShortcutMenuActionBarView != null) {
            mShortcutMenuActionBarView.setOnShortcutActionClickListener(null);
        }
        if (mListener != null) {
            mListener.onMenuClosed();
        }
    }

    public final int calculatePointerBaseLength() {
        // The base of the shortcut menu's pointer.
        BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap. The
        // image is decoded again on each call because nothing is cached.
        bitmapOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.shortcutmenu_pointer, bitmapOpts);
        return bitmapOpts.outWidth;
    }

    public final int calculatePointerBaseToApexLength() {
        // The length of the pointer from base to apex.
        BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
        bitmapOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.shortcutmenu_pointer, bitmapOpts);
        // Base length is the image width and base-to-apex length is its height, so the pointer
        // image is expected to point vertically.
        return bitmapOpts.outHeight;
    }

    /**
     * Update notification item view with new data.
     *
     * @param notificationItemContainer the notification item view container
     * @param notificationData          data for new notifications
     */
    final void updateNotificationItemView(NotificationItemContainerView notificationItemContainer,
            NotificationData notificationData,
            NotificationItemContainerView.NotificationItemViewListener notificationItemViewListener) {
        // A text part counts as present when its line count is above zero. The remaining-count
        // part counts as present when its text is non-empty.
        boolean remainingEventsCountExists = !TextUtils.isEmpty(notificationData.textData.remainingEventsCountText);
        boolean titleExists = notificationData.textData.titleLineCount > 0;
        boolean label1Exists = notificationData.textData.label1LineCount > 0;
        boolean label2Exists = notificationData.textData.label2LineCount > 0;

        // Setup event count text view
        TextView remainingEventsCountTextView = (TextView) notificationItemContainer.findViewById(R.id.app_notification_count);

        if (remainingEventsCountExists) {
            remainingEventsCountTextView.setVisibility(View.VISIBLE);
            remainingEventsCountTextView.setText(notificationData.textData.remainingEventsCountText);
        } else {
            remainingEventsCountTextView.setVisibility(View.GONE);
        }

        // Setup title text view
        TextView notificationTitle = (TextView) notificationItemContainer.findViewById(R.id.app_notification_title);

        if (titleExists) {
            notificationTitle.setVisibility(View.VISIBLE);
            notificationTitle.setLines(notificationData.textData.titleLineCount);
            notificationTitle.setText(notificationData.textData.title);
            // The title is placed before the count view only when it is the last visible text
            // line, that is when the count exists and neither label does.
            if (remainingEventsCountExists && !label1Exists && !label2Exists) {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) notificationTitle.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, R.id.app_notification_count);
            }
        } else {
            notificationTitle.setVisibility(View.GONE);
        }

        // Setup label 1 text view
        TextView notificationMessage1 = (TextView) notificationItemContainer.findViewById(R.id.app_notification_label_1);

        if (label1Exists) {
            notificationMessage1.setVisibility(View.VISIBLE);
            notificationMessage1.setLines(notificationData.textData.label1LineCount);
            notificationMessage1.setText(notificationData.textData.label1);
            // Label 1 is placed before the count view when the count exists and label 2 does not,
            // making label 1 the last text line.
            if (remainingEventsCountExists && !label2Exists) {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) notificationMessage1.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, R.id.app_notification_count);
            }
        } else {
            notificationMessage1.setVisibility(View.GONE);
        }

        // Setup label 2 text view
        TextView notificationMessage2 = (TextView) notificationItemContainer.findViewById(R.id.app_notification_label_2);

        if (label2Exists) {
            notificationMessage2.setVisibility(View.VISIBLE);
            notificationMessage2.setLines(notificationData.textData.label2LineCount);
            notificationMessage2.setText(notificationData.textData.label2);
        } else {
            notificationMessage2.setVisibility(View.GONE);
        }

        // Apply icon to the notification item view
        ImageView backgroundIconImageView = (ImageView) notificationItemContainer.findViewById(
                R.id.app_notification_icon);
        // Sets the drawable even when it is null, which clears any icon left from earlier data.
        backgroundIconImageView.setImageDrawable(notificationData.iconDrawable);

        // The accessibility description is set only when there is a title. Without a title, any
        // earlier description stays in place.
        if (titleExists) {
            notificationItemContainer.setContentDescription(String.format(
                    getContext().getString(R.string.home_accessibility_launch_app_shortcut),
                    notificationData.textData.title));
        }
        // Data and listener are handed to the container last, after every child view reflects the
        // same data.
        notificationItemContainer.setNotificationData(notificationData);
        notificationItemContainer.setNotificationItemListener(notificationItemViewListener);
    }

    @SuppressWarnings("deprecation")
    public final void updatePointerColor() {
        int pointerColor = mPointerAttachedToActionBar
                ? getResources().getColor(R.color.app_context_menu_header_bg_color)
                : getResources().getColor(R.color.app_context_menu_bg_color);
        // SRC_ATOP tints only the pointer's opaque pixels, so its arrow shape and transparency are
        // kept.
        mPointerArrow.setColorFilter(pointerColor, PorterDuff.Mode.SRC_ATOP);
    }

    public final int calculateNotificationContainerHeight() {
        // Returns 0 when there are no notifications, so the caller reserves no space for the
        // notification area.
        if (!mModel.hasNotifications()) {
            return 0;
        }
        Resources res = getResources();
        int minHeight = res.getDimensionPixelSize(R.dimen.app_shortcut_icon_size);
        // Uses the current padding fields, which refreshNotificationMenu may have changed since
        // init.
        int paddingTopAndBottom = mNotificationMenuTopPadding + mNotificationMenuBottomPadding;
        // TODO: add support for multiple notifications and padding
        int height = 0;
        // Only one notification is measured, so the loop runs exactly once, for index 0.
        int notificationSize = 1;
        // A detached TextView with the menu font is used as a measuring tool. It is resized for
        // each text part and never shown.
        TextView textView = new TextView(getContext());
        textView.setTypeface(getMenuItemFont(res));
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        int titleFontSize = res.getDimensionPixelSize(R.dimen.app_shortcut_menu_text_size);
        int label1FontSize = res.getDimensionPixelSize(R.dimen.app_notification_text_size);
        for (int i = 0; i < notificationSize; i++) {
            int notificationHeight = 0;
            mModel.checkNotificationIndex(i);
            NotificationTextData textModel = mModel.mNotificationDataList.get(i).textData;
            if (textModel.titleLineCount > 0) {
                textView.setLines(textModel.titleLineCount);
                // The title uses the menu text size, while both labels use the notification text
                // size.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
                notificationHeight += calculateMenuItemTextHeight(textView, textModel.titleLineCount);
            }
            if (textModel.label1LineCount > 0) {
                textView.setLines(textModel.label1LineCount);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, label1FontSize);
                notificationHeight += calculateMenuItemTextHeight(textView, textModel.label1LineCount);
            }
            if (textModel.label2LineCount > 0) {
                textView.setLines(textModel.label2LineCount);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, label1FontSize);
                notificationHeight += calculateMenuItemTextHeight(textView, textModel.label2LineCount);
            }
            // The text height is raised to at least the shortcut icon size, and then the paddings
            // are added. Example: 45 + 70 = 115 px of text against a 96 px minimum stays 115, and
            // adding 16 + 12 padding gives 143.
            notificationHeight = Math.max(notificationHeight, minHeight);
            notificationHeight += paddingTopAndBottom;
            height += notificationHeight;
        }
        return height;
    }

    /**
     * Removal listener for a notification menu aligned to the top. Its outline keeps the top edge
     * fixed and loses height as progress rises.
     */
    static final class RemoveTopAlignedNotificationMenuListener
            extends RemoveNotificationMenuListener {
        RemoveTopAlignedNotificationMenuListener(View notificationMenuView,
                View shortcutMenuView, float shortcutMenuStartTranslationY,
                float shortcutMenuEndTranslationY, AppContextMenuOutlineProvider outlineProvider) {
            super(notificationMenuView, shortcutMenuView, shortcutMenuStartTranslationY,
                    shortcutMenuEndTranslationY, outlineProvider);
        }

        @Override
        protected final void calculateNotificationOutlineRect(float progress, Rect outlineRect) {
            // Height runs from the full measured height toward 0 by progress, with the outline
            // anchored at the top-left corner.
            float currentNotificationMenuHeight = Utils.linear(super.notificationMenuHeight, 0,
                    progress);
            outlineRect.set(0, 0, super.notificationMenuWidth,
                    Math.round(currentNotificationMenuHeight));
        }
    }

    /**
     * Removal listener for a notification menu aligned to the bottom. Its outline keeps the bottom
     * edge fixed while the top edge moves down.
     */
    static final class RemoveBottomAlignedNotificationMenuListener
            extends RemoveNotificationMenuListener {

        RemoveBottomAlignedNotificationMenuListener(View notificationMenuView,
                View shortcutMenuView, float shortcutMenuStartTranslationY,
                float shortcutMenuEndTranslationY, AppContextMenuOutlineProvider outlineProvider) {
            super(notificationMenuView, shortcutMenuView, shortcutMenuStartTranslationY,
                    shortcutMenuEndTranslationY, outlineProvider);
        }

        @Override
        protected final void calculateNotificationOutlineRect(float progress, Rect outlineRect) {
            // The top edge runs from 0 toward the full measured height by progress, so the outline
            // collapses onto its bottom edge.
            float currentNotificationMenuTop = Utils.linear(0, super.notificationMenuHeight,
                    progress);
            outlineRect.set(0, Math.round(currentNotificationMenuTop),
                    super.notificationMenuWidth, super.notificationMenuHeight);
        }
    }

    /**
     * Shared per-frame logic for the notification removal animation. Subclasses only decide how
     * the outline rectangle shrinks.
     */
    abstract static class RemoveNotificationMenuListener
            implements ValueAnimator.AnimatorUpdateListener {
        final View notificationMenuView;
        final View shortcutMenuView;
        final AppContextMenuOutlineProvider outlineProvider;
        /**
         * Reused on every frame, not allocated again, and passed to the subclass to fill.
         */
        final Rect outlineRect = new Rect();
        final float shortcutMenuStartTranslationY;
        final float shortcutMenuEndTranslationY;
        final int notificationMenuWidth;
        final int notificationMenuHeight;

        private RemoveNotificationMenuListener(View notificationMenuView, View shortcutMenuView,
                float shortcutMenuStartTranslationY, float shortcutMenuEndTranslationY,
                AppContextMenuOutlineProvider outlineProvider) {
            this.notificationMenuView = notificationMenuView;
            this.shortcutMenuView = shortcutMenuView;
            this.outlineProvider = outlineProvider;
            this.shortcutMenuStartTranslationY = shortcutMenuStartTranslationY;
            this.shortcutMenuEndTranslationY = shortcutMenuEndTranslationY;
            // Width and height are read from the measured size when the listener is built. The
            // view must already be measured, and these sizes stay fixed for the whole animation.
            this.notificationMenuWidth = notificationMenuView.getMeasuredWidth();
            this.notificationMenuHeight = notificationMenuView.getMeasuredHeight();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Object animatedValueObject = animation.getAnimatedValue();
            final float v;
            // Needs an animator that produces Float values. Any other value type throws
            // IllegalArgumentException.
            if (animatedValueObject instanceof Float) {
                v = (float) animatedValueObject;
            } else {
                throw new IllegalArgumentException();
            }

            // Moves the shortcut menu from its start offset toward its end offset as the progress
            // value advances.
            float currentShortcutMenuTranslationY =
                    Utils.linear(shortcutMenuStartTranslationY, shortcutMenuEndTranslationY, v);
            shortcutMenuView.setTranslationY(currentShortcutMenuTranslationY);

            calculateNotificationOutlineRect(v, outlineRect);

            // The outline provider gets the new rectangle before invalidateOutline, so the outline
            // is rebuilt from the current frame's bounds.
            outlineProvider.updateOutlineRect(outlineRect);

            // Fades out in step with progress. Example: progress 0.4 gives alpha 0.6, and progress
            // 1 makes the menu fully transparent.
            notificationMenuView.setAlpha(1 - v);
            notificationMenuView.invalidateOutline();
        }

        /**
         * Fills outlineRect with the notification bounds for the given progress. Progress 0 is the
         * start of the removal and 1 is its end.
         */
        protected abstract void calculateNotificationOutlineRect(float progress, Rect outlineRect);
    }
}
