package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Gives the resources of an application with the current skin applied. The current skin is the
 * installed package that the theme picker has named in the secure setting
 * {@link #CURRENT_SKIN_SETTING}. A skin package may list the packages it skins in an xml
 * resource named {@code runtime_skin}:
 * <pre>
 * &lt;skin&gt;
 *     &lt;target package="com.example.app" /&gt;
 * &lt;/skin&gt;
 * </pre>
 * A skin without that resource skins every package.
 */
public final class RuntimeSkinningHelper {

    /**
     * The secure setting that holds the package name of the current skin.
     */
    public static final String CURRENT_SKIN_SETTING = "runtime_skin_package";

    private static final String SKIN_DEFINITION = "runtime_skin";
    private static final String TAG_SKIN = "skin";
    private static final String TAG_TARGET = "target";
    private static final String ATTRIBUTE_PACKAGE = "package";

    private PackageInfo mSkin;
    private Resources mSkinResources;

    /**
     * Looks up the current skin and loads its resources.
     *
     * @param context The context.
     * @throws RemoteException If the resources of the skin cannot be loaded.
     */
    public final void init(Context context) throws RemoteException {
        mSkin = getCurrentSkin(context);
        mSkinResources = null;
        if (mSkin != null) {
            try {
                mSkinResources = context.getPackageManager()
                        .getResourcesForApplication(mSkin.applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                ExceptionHandler.reThrow(e);
            }
        }
    }

    /**
     * @param context The context.
     * @return The package of the current skin, or null if there is no skin or it is not
     *         installed.
     * @throws RemoteException If the skin cannot be looked up.
     */
    public final PackageInfo getCurrentSkin(Context context) throws RemoteException {
        String skinPackage = Settings.Secure.getString(context.getContentResolver(),
                CURRENT_SKIN_SETTING);
        if (TextUtils.isEmpty(skinPackage)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(skinPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A skin that has been uninstalled counts as no skin.
            return null;
        }
    }

    /**
     * Gives the resources of a package with the current skin applied. Call
     * {@link #init(Context)} first. Without a skin, or with a skin that does not skin the
     * package, the package's own resources are returned.
     *
     * @param packageName The package to skin.
     * @param context The context.
     * @return The resources.
     * @throws RuntimeSkinningException If the skin's definition cannot be read.
     * @throws RemoteException If the resources of the package cannot be loaded.
     * @throws IllegalArgumentException If the package is not installed.
     */
    public final Resources getSkinnedResourcesForCurrentSkin(String packageName, Context context)
            throws RuntimeSkinningException, RemoteException {
        Resources base;
        if (packageName.equals(context.getPackageName())) {
            base = context.getResources();
        } else {
            try {
                base = context.getPackageManager().getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalArgumentException("Package not installed: " + packageName, e);
            }
        }
        if (mSkinResources == null || !skinsPackage(packageName)) {
            return base;
        }
        return new SkinnedResources(base, mSkinResources, mSkin.packageName);
    }

    /**
     * Forgets the skin found by {@link #init(Context)}.
     */
    public final void reset() {
        mSkin = null;
        mSkinResources = null;
    }

    private boolean skinsPackage(String packageName) throws RuntimeSkinningException {
        int definitionId = mSkinResources.getIdentifier(SKIN_DEFINITION, "xml", mSkin.packageName);
        if (definitionId == 0) {
            return true;
        }
        XmlResourceParser parser = mSkinResources.getXml(definitionId);
        try {
            if (!XmlUtil.startAtElement(parser, TAG_SKIN)) {
                throw new RuntimeSkinningException("No <" + TAG_SKIN + "> in the definition of "
                        + mSkin.packageName);
            }
            int targetDepth = parser.getDepth() + 1;
            while (XmlUtil.findTag(parser, TAG_TARGET, targetDepth)) {
                if (packageName.equals(parser.getAttributeValue(null, ATTRIBUTE_PACKAGE))) {
                    return true;
                }
                XmlUtil.skipCurrentTag(parser);
            }
            return false;
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeSkinningException("Bad definition in " + mSkin.packageName, e);
        } finally {
            parser.close();
        }
    }
}
