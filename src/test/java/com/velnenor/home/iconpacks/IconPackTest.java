package com.velnenor.home.iconpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velnenor.home.data.ActivityItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An icon pack's appfilter read into the icons and layers the home screen draws with. */
@RunWith(RobolectricTestRunner.class)
public class IconPackTest {

    /**
     * Package name every test installs its pack under, so each new install replaces the previous
     * resources.
     */
    private static final String PACK = "com.example.iconpack";
    /**
     * Component strings as the appfilter writes them, the form "ComponentInfo{package/class}" that
     * ComponentName.toString gives.
     */
    private static final String CALCULATOR =
            "ComponentInfo{com.android.calculator2/com.android.calculator2.Calculator}";
    private static final String CLOCK = "ComponentInfo{com.android.deskclock/com.android.deskclock.DeskClock}";
    private static final String CAMERA = "ComponentInfo{com.android.camera2/com.android.camera.CameraLauncher}";

    /**
     * Installs the pack with the given appfilter and drawables, then loads it with the same 144
     * argument every test uses; the result is null when the package is no icon pack.
     */
    private static IconPack load(String appfilter, String... drawables) {
        IconPackApp.install(PACK, "Pack", appfilter, drawables);
        return IconPack.load(context(), PACK, 144);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The resource name the pack maps the activity to, such as
     * "com.example.iconpack:drawable/calc", or null when the pack names nothing for it.
     */
    private static String iconOf(IconPack pack, String packageName, String className) {
        return pack.getIconResourceName(new ActivityItem(packageName, className));
    }

    @Test
    public void appfilterMapsComponentToItsDrawable() {
        IconPack pack = load("<resources>"
                + "<item component=\"" + CALCULATOR + "\" drawable=\"calc\"/>"
                + "<item component=\"" + CLOCK + "\" drawable=\"clock\"/>"
                + "</resources>", "calc", "clock");
        assertNotNull(pack);
        String calculator = iconOf(pack, "com.android.calculator2",
                "com.android.calculator2.Calculator");
        assertEquals(PACK + ":drawable/calc", calculator);
        assertEquals(PACK + ":drawable/clock",
                iconOf(pack, "com.android.deskclock", "com.android.deskclock.DeskClock"));
        // An app the pack does not name keeps its own icon.
        assertNull(iconOf(pack, "com.android.chrome", "com.google.android.apps.chrome.Main"));

        // Loads by resource name; the pixel colour equals colorOf("calc"), so the calc bitmap was
        // served, and a drawable the pack lacks gives null rather than an exception.
        Drawable drawable = pack.loadDrawable(calculator, 480);
        assertTrue(drawable instanceof BitmapDrawable);
        assertEquals(IconPackApp.colorOf("calc"),
                ((BitmapDrawable) drawable).getBitmap().getPixel(10, 10));
        assertNull(pack.loadDrawable(PACK + ":drawable/missing", 480));
    }

    @Test
    public void brokenAndRepeatedItems() {
        IconPack pack = load("<resources>"
                // Without braces or without a class the item is skipped, the rest still loads.
                + "<item component=\"com.android.chrome/Main\" drawable=\"calc\"/>"
                + "<item component=\"ComponentInfo{com.android.dialer/}\" drawable=\"calc\"/>"
                + "<item drawable=\"calc\"/>"
                // The first entry with a drawable the pack holds wins.
                + "<item component=\"" + CALCULATOR + "\" drawable=\"calc\"/>"
                + "<item component=\"" + CALCULATOR + "\" drawable=\"clock\"/>"
                // An entry whose drawable the pack lacks gives way to a later one.
                + "<item component=\"" + CLOCK + "\" drawable=\"gone\"/>"
                + "<item component=\"" + CLOCK + "\" drawable=\"clock\"/>"
                + "</resources>", "calc", "clock");
        // Of the seven items only the calculator and the clock end up mapped.
        assertEquals(2, pack.mIconMap.size());
        assertEquals(PACK + ":drawable/calc", pack.mIconMap.get(
                new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator")));
        assertEquals(PACK + ":drawable/clock", pack.mIconMap.get(
                new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock")));
    }

    @Test
    public void layersScaleAndFolder() {
        // Two backs, one mask, and an upon whose empty img2 is dropped; the first scale of 0.8 is
        // kept and the later negative one is not applied; the folder entry gives the stack layout,
        // a scale of 0.5, a back and no mask.
        IconPack pack = load("<resources>"
                + "<iconback img1=\"back1\" img2=\"back2\"/>"
                + "<iconmask img1=\"mask\"/>"
                + "<iconupon img1=\"upon\" img2=\"\"/>"
                + "<scale factor=\"0.8\"/>"
                + "<scale factor=\"-1\"/>"
                + "<folder back=\"fback\" upon=\"fupon\" scale=\"0.5\" layout=\"stack\"/>"
                + "</resources>", "back1", "back2", "mask", "upon", "fback", "fupon");
        assertNotNull(pack);
        assertEquals(2, pack.mIconBacks.size());
        assertEquals(1, pack.mIconUpons.size());
        assertEquals(0.8f, pack.mIconScale, 0f);
        assertTrue(pack.mSupportsCustomIcons);
        // The stack layout is stored as 1.
        assertEquals(1, pack.mFolderLayout);
        assertEquals(0.5f, pack.mFolderScale, 0f);
        assertNull(pack.mFolderMaskBitmap);
        assertNotNull(pack.mFolderBackBitmap);
        assertTrue(pack.mSupportsCustomFolderIcon);
        // Building an icon from a 96 by 96 source with size 96 keeps the width at 96.
        Bitmap source = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Bitmap icon = pack.generateIcon(source, 96, 0);
        assertEquals(96, icon.getWidth());

        // Layers whose drawables the pack lacks give no custom icons.
        IconPack namesOnly = load("<resources><iconback img1=\"nothing\"/></resources>");
        assertNotNull(namesOnly);
        assertFalse(namesOnly.mSupportsCustomIcons);
        assertFalse(namesOnly.mSupportsCustomFolderIcon);
    }

    @Test
    public void notAnIconPack() {
        // A package without an appfilter, one that gives nothing but a scale, and one not
        // installed are no icon packs.
        assertNull(load(null, "calc"));
        // A package whose appfilter names neither items nor layers is no icon pack.
        assertNull(load("<resources><scale factor=\"0.9\"/></resources>"));
        // A package that was never installed gives null.
        assertNull(IconPack.load(context(), "com.example.absent", 144));
        // In safe mode no pack is loaded.
        String appfilter = "<resources><item component=\"" + CAMERA + "\" drawable=\"cam\"/></resources>";
        // The same appfilter loads as a pack outside safe mode, so the null below comes from safe
        // mode alone.
        assertNotNull(load(appfilter, "cam"));
        // Safe mode stays on in this package manager for the rest of the test.
        shadowOf(context().getPackageManager()).setSafeMode(true);
        assertNull(load(appfilter, "cam"));
    }
}
