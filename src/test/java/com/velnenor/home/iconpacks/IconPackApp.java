/*
 * Fakes an installed icon pack inside Robolectric: the pack is installed as an app, its activity
 * is given the icon pack intent filter, and a Resources subclass is registered for its package in
 * ShadowPackageManager.resources. That subclass serves the appfilter from a string and each named
 * drawable as a 48 by 48 bitmap filled with a colour derived from its name. Resource ids are made
 * up in memory: one fixed id for the appfilter and 0x7f990000 plus the index for each drawable.
 * Installing again under the same package name replaces the registered resources, since they are
 * keyed by package.
 */
package com.velnenor.home.iconpacks;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.util.Xml;

import com.velnenor.home.model.DeviceApps;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * An icon pack app as the device has one: a package with an appfilter XML resource and the
 * drawables it names, and an activity answering the icon pack intent.
 */
final class IconPackApp {

    /**
     * Holds only static helpers.
     */
    private IconPackApp() {
    }

    /** The colour of each drawable of a pack, so a test can tell which one it got. */
    static int colorOf(String drawableName) {
        // Sets the alpha byte to full and keeps the low 24 bits of the name's hashCode, so a pixel
        // read back tells a test which drawable it got; a hashCode of 0x12345678 gives 0xff345678.
        // Two names whose hashes share those bits would look the same.
        return 0xff000000 | (drawableName.hashCode() & 0xffffff);
    }

    /**
     * Installs a pack.
     *
     * @param appfilter The appfilter XML, or null for a package without one.
     * @param drawables The names of the drawables the pack holds.
     */
    static void install(String packageName, String label, String appfilter, String... drawables) {
        Context context = RuntimeEnvironment.getApplication();
        // The pack's activity is the package name plus ".IconPackActivity".
        String activity = packageName + ".IconPackActivity";
        DeviceApps.install(packageName, activity, label, Process.myUserHandle());
        // Action com.velnenor.home.ICON_PACK with the default category, registered for that
        // activity only.
        IntentFilter filter = new IntentFilter("com.velnenor.home.ICON_PACK");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(packageName, activity), filter);
        // Keyed by package name, so a later install of the same package replaces these resources.
        ShadowPackageManager.resources.put(packageName,
                new PackResources(context.getResources(), packageName, appfilter, drawables));
    }

    /** The resources of a pack: its appfilter XML and one plain bitmap per drawable name. */
    private static final class PackResources extends Resources {
        /**
         * The single id for the appfilter XML; getXml answers only this id.
         */
        private static final int XML_ID = 0x7f980001;
        /**
         * Maps "package:type/name" to an id; mDrawables maps those ids back to drawable names.
         */
        private final Map<String, Integer> mIds = new HashMap<>();
        private final Map<Integer, String> mDrawables = new HashMap<>();
        private final String mAppfilter;

        PackResources(Resources base, String packageName, String appfilter, String[] drawables) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            mAppfilter = appfilter;
            // Without an appfilter no xml id is registered, so looking up xml/appfilter gives 0.
            if (appfilter != null) {
                mIds.put(packageName + ":xml/appfilter", XML_ID);
            }
            for (int i = 0; i < drawables.length; i++) {
                // Drawable i gets 0x7f990000 + i, so the third name listed gets 0x7f990002.
                mIds.put(packageName + ":drawable/" + drawables[i], 0x7f990000 + i);
                mDrawables.put(0x7f990000 + i, drawables[i]);
            }
        }

        @Override
        public int getIdentifier(String name, String defType, String defPackage) {
            // With a null type the name must already be in full form; otherwise the form is built,
            // so ("calc", "drawable", "com.example.iconpack") looks up
            // "com.example.iconpack:drawable/calc". An unknown name gives 0, the value
            // Resources.getIdentifier uses for not found.
            String fullName = defType == null ? name : defPackage + ":" + defType + "/" + name;
            Integer id = mIds.get(fullName);
            return id == null ? 0 : id;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            // Every id but the appfilter's is unknown here.
            if (id != XML_ID) {
                throw new NotFoundException("xml " + id);
            }
            try {
                // A new parser over the appfilter string on each call, so every read starts at its
                // beginning.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(mAppfilter));
                // The proxy implements XmlResourceParser by calling the XmlPullParser method with
                // the same name and parameter types on the parser; close does nothing, since the
                // parser reads a string.
                return (XmlResourceParser) Proxy.newProxyInstance(
                        XmlResourceParser.class.getClassLoader(),
                        new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> {
                            if (method.getName().equals("close")) {
                                return null;
                            }
                            Method target = XmlPullParser.class.getMethod(method.getName(),
                                    method.getParameterTypes());
                            return target.invoke(parser, args);
                        });
            } catch (Exception e) {
                // Any failure while setting up the parser is reported as a missing resource.
                throw new NotFoundException(e.toString());
            }
        }

        @Override
        public Drawable getDrawableForDensity(int id, int density, Theme theme) {
            String name = mDrawables.get(id);
            // Ids that name no drawable of the pack are not found.
            if (name == null) {
                throw new NotFoundException("drawable " + id);
            }
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colorOf(name));
            return new BitmapDrawable(this, bitmap);
        }
    }
}
