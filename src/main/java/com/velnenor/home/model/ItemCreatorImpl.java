/*
 * Builds new home-screen items from template items and reports each result to a ResultListener on
 * a Handler the caller supplies. createItem is the synchronous core: simple items copy themselves,
 * folders are stored through FolderManager, and widgets get a fresh or re-checked widget id.
 * createItemsSync, createFolder and both background paths reuse createItem. The asynchronous
 * methods (create, copy, addItemToFolder) either post at once or wait for a shortcut,
 * widget-registration or storage-executor callback, and then post through notifyListener or
 * notifyFailure. destroyItem releases what creation set up, such as a registered widget id or a
 * cached folder.
 */
package com.velnenor.home.model;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implementation of {@link ItemCreator}
 */
public final class ItemCreatorImpl implements ItemCreator {
    private final ShortcutManager mShortcutManager;
    /**
     * Label given to folders built by createFolder: the first entry of the default folder name
     * array, or an empty string if the array is empty.
     */
    final String mDefaultFolderLabel;
    /**
     * Handed to the shortcut and widget managers as the thread for their own callbacks; each
     * call's results still reach the listener through the separate handler passed to that call.
     */
    private final Handler mMainThreadHandler;
    private final Context mContext;

    final FolderManager mFolderManager;

    /**
     * Constructs a new ItemCreator instance.
     *
     * @param context {@link Context}
     * @param mainThreadHandler {@link Handler} running on main thread
     * @param shortcutManager {@link ShortcutManager}
     * @param folderManager {@link FolderManager}
     */
    public ItemCreatorImpl(Context context, Handler mainThreadHandler,
            ShortcutManager shortcutManager, FolderManager folderManager) {
        mContext = context;
        mMainThreadHandler = mainThreadHandler;
        mShortcutManager = shortcutManager;
        mFolderManager = folderManager;

        String[] folderLabelNames =
                context.getResources().getStringArray(R.array.home_folder_name_default_txt);
        // Guards against an empty resource array, which would otherwise throw
        // ArrayIndexOutOfBoundsException on index 0.
        if (folderLabelNames.length > 0) {
            mDefaultFolderLabel = folderLabelNames[0];
        } else {
            mDefaultFolderLabel = "";
        }
    }

    /**
     * Helper method that notifies a {@link ResultListener}.
     * @param handler the main thread {@link Handler}
     * @param listener the {@link ResultListener} to notify
     * @param item the instance of the created {@link Item}
     */
    static void notifyListener(Handler handler, final ResultListener listener,
            final Item item) {
        // Posting makes listener.onResult run on the handler's thread even when the item was built
        // on the storage executor or in a manager callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(item);
            }
        });
    }

    /**
     * Notify failure of an item creation operation
     *
     * @param handler The main thread handler
     * @param listener The listener to notify
     * @param errorMsgResId resource id of error message string, or 0 for no error message
     */
    static void notifyFailure(Handler handler, final ResultListener listener,
            final int errorMsgResId) {
        // The listener receives errorMsgResId unchanged, so 0 reaches onFailure as the value that
        // means no message should be shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(errorMsgResId);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.velnenor.home.data.ItemCreator#createItem(com.velnenor
     * .home.data.Item)
     */
    @Override
    public Item createItem(Item item) {
        // Checked before any instanceof test, so any item that supports simple create takes this
        // path whatever its type. Only folders and the two widget kinds reach the branches below.
        if (item.supportsSimpleCreate()) {
            Item newItem = item.create();
            return newItem;
        } else if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            FolderItem newFolder = new FolderItem(folderItem);
            // The folder's temporary items are stored together with the new folder, which is built
            // from the original but is a distinct instance.
            mFolderManager.insertFolder(newFolder, folderItem.mTemporaryItems);
            return newFolder;
        } else if (item instanceof WidgetItem) {
            WidgetItem widgetItem = (WidgetItem) item;
            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.sHomeAppWidgetManager;
            // Without a widget manager no widget can be registered, so null is returned;
            // createItemsSync and createFolder skip null results.
            if (appWidgetManager == null) {
                return null;
            }

            String packageName = widgetItem.mPackageName;
            String className = widgetItem.mClassName;
            UserHandle userHandle = widgetItem.mUser;
            int appWidgetId = widgetItem.mAppWidgetId;
            // A valid existing widget keeps its id. Otherwise a new id is registered for the same
            // provider, user and grid span, so the copy does not keep a stale id.
            if (!HomeAppWidgetManager.isValidAppWidget(mContext, widgetItem)) {
                appWidgetId =
                        appWidgetManager.registerAppWidgetIdSync(packageName, className,
                                userHandle, widgetItem.mLocation.grid.colSpan,
                                widgetItem.mLocation.grid.rowSpan);
            }

            Item newItem = null;
            // An id of 0 means no usable widget id. The item then becomes a PromiseWidgetItem if
            // an install session exists for the package, and null if it does not.
            if (appWidgetId != 0) {
                newItem =
                        new WidgetItem(appWidgetId, packageName,
                                className, userHandle);
            } else {
                PackageHandler packageHandler =
                        ((HomeApplication) mContext.getApplicationContext()).mPackageHandler;
                PackageInstallerHandler packageInstallerHandler =
                        packageHandler.mPackageInstallerHandler;
                PackageInstallerHandler.InstallSession session =
                        packageInstallerHandler.getInstallSession(packageName);
                if (session != null) {
                    newItem =
                            new PromiseWidgetItem(packageName, className,
                                    session.mSessionInfo.getSessionId());
                }
            }

            // Both the real and the promise widget take the template's location and page view, so
            // the result lands where the template was placed.
            if (newItem != null) {
                newItem.setLocation(widgetItem.mLocation);
                newItem.setPageViewName(widgetItem.getPageViewName());
            }
            return newItem;
        } else if (item instanceof AdvWidgetItem) {
            AdvWidgetItem widgetItem = (AdvWidgetItem) item;
            HomeAdvWidgetManager advHomeAdvWidgetManager =
                    HomeWidgetManagerFactory.sHomeAdvWidgetManager;
            // If the advanced widget manager is missing, this branch falls through to the final
            // return null instead of throwing.
            if (advHomeAdvWidgetManager != null) {
                UUID id = widgetItem.mAdvWidgetId;
                // An existing advanced widget id is reused; a random UUID is assigned only when
                // the template has none.
                if (id == null) {
                    id = UUID.randomUUID();
                }
                final AdvWidgetItem newItem =
                        new AdvWidgetItem(widgetItem.mPackageName,
                                widgetItem.mClassName, id, widgetItem.mCustomizationMap);
                newItem.setLocation(widgetItem.mLocation);
                newItem.setPageViewName(widgetItem.getPageViewName());
                return newItem;
            }
        } else {
            // Only types matching none of the branches throw. A widget type whose manager is
            // missing returns null instead.
            throw new IllegalArgumentException("Unsupported item type : "
                    + item.getClass().getSimpleName());
        }
        return null;
    }

    @Override
    public boolean create(final Item item, final ResultListener listener, final Handler handler) {
        // Only item and handler are checked here; a null listener would fail later, inside the
        // posted Runnable.
        if (item == null || handler == null) {
            throw new NullPointerException("Can't create item");
        }

        if (item instanceof ActivityItem) {
            notifyListener(handler, listener, new ActivityItem((ActivityItem) item));
            return true;
        } else if (item instanceof CuiShortcutItem) {
            CuiShortcutItem shortcutItem = (CuiShortcutItem) item;
            // The result arrives through the shortcut manager callback. A null shortcut counts as
            // a failure with no message, and this branch still returns true at the end of the
            // method.
            mShortcutManager.launchCreateShortcutIntent(shortcutItem,
                    new ShortcutManager.OnShortcutCreatedListener() {
                        @Override
                        public void onShortcutCreated(ShortcutItem shortcutItem) {
                            if (shortcutItem != null) {
                                notifyListener(handler, listener, shortcutItem);
                            } else {
                                notifyFailure(handler, listener, 0);
                            }
                        }

                        @Override
                        public void onShortcutFailed() {
                            notifyFailure(handler, listener, 0);
                        }

                    }, mMainThreadHandler);

        } else if (item instanceof InternalFunctionItem) {
            notifyListener(handler, listener, new InternalFunctionItem(
                    (InternalFunctionItem) item));
            return true;
        } else if (item instanceof WidgetItem) {
            final WidgetItem widgetItem = (WidgetItem) item;

            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (appWidgetManager == null) {
                return false;
            }

            final String packageName = widgetItem.mPackageName;
            final String className = widgetItem.mClassName;
            final UserHandle user = widgetItem.mUser;
            // Registration is attempted only with a user handle. A null user returns false, and
            // the listener is never called.
            if (user != null) {
                appWidgetManager.registerAppWidgetAsync(packageName, className, user,
                        new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                            @Override
                            public void onAppWidgetRegistered(ComponentName provider,
                                    int appWidgetId) {
                                WidgetItem newItem =
                                        new WidgetItem(appWidgetId, packageName, className,
                                                user);
                                newItem.setLocation(item.mLocation);
                                newItem.setPageViewName(item.getPageViewName());
                                notifyListener(handler, listener, newItem);
                            }

                            @Override
                            public void onAppWidgetRegistrationFailed(boolean wasRequested) {
                                // If the registration was requested, failure is reported with 0 so
                                // no message is shown. Otherwise the widget loading error string
                                // is passed.
                                notifyFailure(handler, listener, wasRequested ?
                                        0
                                        : R.string.home_error_loading_widget);
                            }
                        }, mMainThreadHandler, widgetItem.mLocation.grid.colSpan,
                                widgetItem.mLocation.grid.rowSpan);
                return true;
            } else {
                return false;
            }
        } else if (item instanceof AdvWidgetItem) {
            final AdvWidgetItem widgetItem = (AdvWidgetItem) item;
            final String packageName = widgetItem.mPackageName;
            final String className = widgetItem.mClassName;
            HomeAdvWidgetManager homeAdvWidgetManager =
                    HomeWidgetManagerFactory.sHomeAdvWidgetManager;
            if (homeAdvWidgetManager == null) {
                return false;
            }
            try {
                // Each call asks for a new random UUID, unlike createItem, which keeps the
                // template's id when it has one.
                homeAdvWidgetManager.loadWidgetAsync(packageName, className,
                        UUID.randomUUID(),
                        new HomeAdvWidgetManager.OnLoadListener() {
                            @Override
                            public void onAdvWidgetLoadingFailed() {
                                notifyFailure(handler, listener,
                                        R.string.home_error_adding_widget);
                            }

                            @Override
                            public void onAdvWidgetLoadingFailedSilent() {
                                notifyFailure(handler, listener, 0);
                            }

                            @Override
                            public void onAdvWidgetLoaded(HomeAdvWidget homeAdvWidget) {
                                AdvWidgetItem newItem = new AdvWidgetItem(
                                        homeAdvWidget.getPackageName(),
                                        homeAdvWidget.getClassName(), homeAdvWidget.mId,
                                        widgetItem.mCustomizationMap);
                                newItem.setLocation(item.mLocation);
                                newItem.setPageViewName(item.getPageViewName());
                                notifyListener(handler, listener, newItem);
                            }
                        }, mMainThreadHandler);
            } catch (IllegalArgumentException ex) {
                notifyFailure(handler, listener, R.string.home_error_adding_widget);
                AdvWidgetExceptionHandler.logAndTrackException(mContext, packageName, className,
                        "Loading advanced widget failed", ex);
            }
        } else {
            // Unsupported types return false without calling the listener, so callers must handle
            // that case themselves.
            return false;
        }
        return true;
    }

    @Override
    public boolean copy(final Item item, final ResultListener listener, final Handler handler) {
        // These types are copied at once through createItem. The result can be null if createItem
        // returns null, and it is posted to the listener even then.
        if (item instanceof ActivityItem || item instanceof ShortcutItem
                || item instanceof InternalFunctionItem || item instanceof PromiseItem) {
            notifyListener(handler, listener, createItem(item));
            return true;
        } else if (item instanceof FolderItem) {
            final FolderItem folder = (FolderItem) item;
            // A folder copy runs on the storage executor because it reads the folder's children
            // and inserts the new folder. Children that createItem cannot recreate are dropped.
            StorageManager.getStorageExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    List<Item> items = new ArrayList<Item>();
                    for (Item i : mFolderManager.getFolderItems(folder)) {
                        final Item newItem = createItem(i);
                        if (newItem != null) {
                            items.add(newItem);
                        }
                    }
                    FolderItem newFolder = new FolderItem(folder);
                    mFolderManager.insertFolder(newFolder, items);
                    notifyListener(handler, listener, newFolder);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public List<Item> createItemsSync(List<Item> items) {
        // Sized to the input, but null results are skipped, so the returned list can be shorter
        // than items.
        List<Item> res = new ArrayList<Item>(items.size());
        for (Item item : items) {
            Item i = createItem(item);
            if (i != null) {
                res.add(i);
            }
        }
        return res;
    }

    @Override
    public FolderItem createFolder(List<Item> items) {
        // Each new folder gets a random UUID string as its second argument and a placeholder
        // location and page view name before it is stored.
        FolderItem folder = new FolderItem(mDefaultFolderLabel, UUID.randomUUID().toString());
        folder.setLocation(new ItemLocation(0, 0));
        folder.setPageViewName("temp_folder");
        List<Item> folderItems = new ArrayList<Item>();
        int pos = 0;
        for (Item i : items) {
            Item newItem = createItem(i);
            if (newItem != null) {
                newItem.setPageViewName("folder");
                // pos only advances for items that were created, so positions stay contiguous.
                // With three inputs where the second yields null, the other two get positions 0
                // and 1.
                newItem.setLocation(new ItemLocation(0, pos++));
                folderItems.add(newItem);
            }
        }
        mFolderManager.insertFolder(folder, folderItems);
        return folder;
    }

    @Override
    public Item copyItem(Item item) {
        return item.copy();
    }

    @Override
    public void destroyItem(Item item) {
        if (item instanceof WidgetItem) {
            WidgetItem widgetItem = (WidgetItem) item;

            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.sHomeAppWidgetManager;
            // An id of 0 means the widget never got a registered id, so there is nothing to delete
            // from the widget host.
            if (appWidgetManager != null && widgetItem.mAppWidgetId != 0) {
                appWidgetManager.mHomeAppWidgetHost.deleteAppWidgetId(widgetItem.mAppWidgetId);
            }

        } else if (item instanceof FolderItem) {
            FolderItem folder = (FolderItem) item;
            // Only the folder's cached entry is removed here.
            mFolderManager.removeCachedFolder(folder);
        } else if (item instanceof ActivityItem
                || item instanceof TipItem
                || item instanceof InternalFunctionItem
                || item instanceof ShortcutItem
                || item instanceof AdvWidgetItem
                || item instanceof PromiseItem) {
            // Ignore
        } else {
            throw new IllegalArgumentException("Unsupported item type : "
                    + item.getClass().getSimpleName());
        }
    }

    @Override
    public boolean addItemToFolder(final Item folderItem, final Item item,
            final ResultListener listener, final Handler handler) {
        // Both checks fail at once, return false and never call the listener.
        if (!(folderItem instanceof FolderItem)) {
            return false;
        }
        if (!FolderManager.canBePutInFolder(item)) {
            return false;
        }
        // Creation and the folder insert run on the storage executor, and the listener is posted
        // from there.
        StorageManager.getStorageExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FolderItem folder = (FolderItem) folderItem;
                Item toAdd = createItem(item);
                if (toAdd != null) {
                    mFolderManager.addItem(folder, toAdd);
                }
                // The listener gets the folder even when createItem returned null and nothing was
                // added.
                notifyListener(handler, listener, folderItem);
            }
        });

        return true;
    }
}
