package com.velnenor.home.shortcut;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.UserHandle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.R;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.ui.pageview.PageItemView;

import java.util.List;

/**
 * The header row of the app menu. It holds one button for each action that applies to the long
 * pressed item: app info, uninstall, the app's widgets, renaming a folder and resizing a widget.
 */
public class ShortcutMenuActionBarView extends LinearLayout {

    /**
     * Receives the actions picked in the action bar. A menu only implements the actions it
     * offers.
     */
    public interface OnShortcutActionClickListener {

        /** Add an icon of the app to the home screen. */
        default void addAppShortcut() {
        }

        /** Remove the app's icon. */
        void removeAppShortcut();

        /** Uninstall the app. */
        void uninstallApp();

        /** Show the system's app info screen. */
        void showAppInfo();

        /** Show the widgets of an app. */
        default void addWidgets(UserPackage userPackage) {
        }

        /** Rename the folder. */
        default void renameFolder() {
        }

        /** Resize the widget. */
        default void resizeWidget() {
        }
    }

    private OnShortcutActionClickListener mListener;

    public ShortcutMenuActionBarView(Context context) {
        super(context);
    }

    public ShortcutMenuActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutMenuActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setOnShortcutActionClickListener(OnShortcutActionClickListener listener) {
        mListener = listener;
    }

    public final void registerOnShortcutActionClickListener(OnShortcutActionClickListener listener) {
        setOnShortcutActionClickListener(listener);
    }

    public final void unregisterOnShortcutActionClickListener() {
        setOnShortcutActionClickListener(null);
    }

    /**
     * Fills the bar with the actions that apply to an item.
     *
     * @param style          0 when shortcuts follow below the bar, so only its top corners are
     *                       rounded; any other value rounds all corners.
     * @param itemView       The long pressed item.
     * @param packageHandler Tells what the app of the item allows.
     */
    public final void initAndShowShortcutActionBar(int style, PageItemView itemView,
            PackageHandler packageHandler) {
        removeAllViews();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        Resources res = getResources();
        setMinimumHeight(res.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height));

        GradientDrawable background = new GradientDrawable();
        background.setColor(res.getColor(R.color.app_context_menu_header_bg_color));
        float radius = res.getDimension(R.dimen.app_context_menu_corner_radius);
        if (style == 0) {
            background.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
        } else {
            background.setCornerRadius(radius);
        }
        setBackground(background);

        Item item = itemView.mItem;
        if (item == null) {
            return;
        }
        Context context = getContext();
        final String packageName = item.getPackageName();
        final UserHandle user = item.getUser();
        if (item instanceof FolderItem) {
            addAction(R.string.home_app_menu_rename_folder_txt, v -> {
                if (mListener != null) {
                    mListener.renameFolder();
                }
            });
        }
        if (itemView.supportResizing()) {
            addAction(R.string.home_app_menu_resize_widget_txt, v -> {
                if (mListener != null) {
                    mListener.resizeWidget();
                }
            });
        }
        if (packageName != null && user != null && !(item instanceof FolderItem)) {
            List<?> widgets = packageHandler.getWidgets(packageName, user);
            if (widgets != null && !widgets.isEmpty()) {
                addAction(R.string.home_app_menu_widgets_txt, v -> {
                    if (mListener != null) {
                        mListener.addWidgets(new UserPackage(packageName, user));
                    }
                });
            }
        }
        if (ItemViewOptionChecker.hasUninstallOptionEnabled(context, packageHandler, item)) {
            addAction(R.string.home_app_menu_uninstall_txt, v -> {
                if (mListener != null) {
                    mListener.uninstallApp();
                }
            });
        }
        if (packageName != null && !(item instanceof FolderItem)) {
            addAction(R.string.home_app_menu_app_info_txt, v -> {
                if (mListener != null) {
                    mListener.showAppInfo();
                }
            });
        }
    }

    /**
     * @return True if the bar holds at least one action.
     */
    public final boolean hasActions() {
        return getChildCount() > 0;
    }

    private void addAction(int textId, View.OnClickListener clickListener) {
        Resources res = getResources();
        TextView button = new TextView(getContext());
        button.setText(textId);
        button.setTypeface(AppContextMenuView.getMenuItemFont(res));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.app_shortcut_menu_text_size));
        button.setTextColor(res.getColor(R.color.app_context_menu_action_text_color));
        button.setGravity(Gravity.CENTER);
        int padding = res.getDimensionPixelSize(R.dimen.app_shortcut_padding);
        button.setPadding(padding, 0, padding, 0);
        button.setMinHeight(res.getDimensionPixelSize(R.dimen.app_shortcut_action_bar_height));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(clickListener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
