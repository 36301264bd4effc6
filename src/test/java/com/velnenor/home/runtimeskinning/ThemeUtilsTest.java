/*
 * Checks ThemeUtils.createSkinnedResources and getCurrentThemePackageName against the skin package
 * named in the CURRENT_SKIN_SETTING secure setting. The test walks through three states: no
 * setting, a setting that names a package that isn't installed, and an installed package whose
 * Resources are registered with Robolectric's package manager as SkinResources. SkinResources
 * resolves one color name of the skin package to SKIN_COLOR_ID and answers MAGENTA for it. This
 * lets the test tell which values come from the skin and which fall back to the app.
 */
package com.velnenor.home.runtimeskinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.provider.Settings;

import com.velnenor.home.R;
import com.velnenor.runtimeskinning.RuntimeSkinningHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The home screen's resources take the current skin's values while the skin is installed. */
@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    private static final String SKIN = "com.example.skin";
    /**
     * The id that getIdentifier hands out for the one skin color; getColor recognises it and
     * returns MAGENTA.
     */
    private static final int SKIN_COLOR_ID = 0x7f990001;

    /** A skin package that defines one color, under the name of one of the app's colors. */
    @SuppressWarnings("deprecation")
    private static final class SkinResources extends Resources {
        /**
         * Shares the app's assets, metrics and configuration, so any id other than SKIN_COLOR_ID
         * resolves exactly as in the app's own resources.
         */
        SkinResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        /**
         * Any other name, type or package gives 0, which Resources uses for not found.
         */
        @Override
        public int getIdentifier(String name, String defType, String defPackage) {
            return SKIN.equals(defPackage) && "color".equals(defType)
                    && "contact_icon_background_color".equals(name) ? SKIN_COLOR_ID : 0;
        }

        @Override
        public int getColor(int id, Theme theme) {
            return id == SKIN_COLOR_ID ? Color.MAGENTA : super.getColor(id, theme);
        }
    }

    @Test
    public void skinValuesReplaceTheAppsOwnWhileTheSkinIsInstalled() {
        Context context = RuntimeEnvironment.getApplication();
        // own is compared by identity: when no skin applies, the very same object must come back,
        // not an equal copy.
        Resources own = context.getResources();
        // No skin chosen: the app's own resources.
        assertSame(own, ThemeUtils.createSkinnedResources(context));
        assertNull(ThemeUtils.getCurrentThemePackageName(context));
        // A chosen skin that is not installed counts as none.
        Settings.Secure.putString(context.getContentResolver(),
                RuntimeSkinningHelper.CURRENT_SKIN_SETTING, SKIN);
        assertSame(own, ThemeUtils.createSkinnedResources(context));
        assertNull(ThemeUtils.getCurrentThemePackageName(context));

        PackageInfo skin = new PackageInfo();
        skin.packageName = SKIN;
        skin.applicationInfo = new ApplicationInfo();
        skin.applicationInfo.packageName = SKIN;
        shadowOf(context.getPackageManager()).installPackage(skin);
        // Registering resources under SKIN makes the package manager return SkinResources when the
        // skin package's resources are asked for.
        ShadowPackageManager.resources.put(SKIN, new SkinResources(own));
        Resources skinned = ThemeUtils.createSkinnedResources(context);
        assertNotSame(own, skinned);
        // contact_icon_background_color is the name SkinResources answers for, so it turns
        // MAGENTA; the letter color and the grid size string have no skin entry and must equal the
        // app's own values.
        assertEquals(Color.MAGENTA, skinned.getColor(R.color.contact_icon_background_color, null));
        assertEquals(own.getColor(R.color.contact_icon_letter_color, null),
                skinned.getColor(R.color.contact_icon_letter_color, null));
        assertEquals(own.getString(R.string.customized_default_grid_size),
                skinned.getString(R.string.customized_default_grid_size));
        assertEquals(SKIN, ThemeUtils.getCurrentThemePackageName(context));
    }
}
