/*
 * Registers an exported service that answers the wallpaper service intent but carries no
 * meta-data, and checks that LiveWallpaperProvider lists no item for it.
 */
package com.velnenor.home.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live wallpapers the wallpaper menu lists. */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperProviderTest {

    @Test
    public void serviceWithoutWallpaperDescriptionIsLeftOut() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceInfo service = new ServiceInfo();
        service.packageName = "com.example.waves";
        service.name = "com.example.waves.WavesService";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        service.exported = true;
        // The service and its intent filter are both registered, so an intent query can match it.
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(
                new ComponentName(service.packageName, service.name),
                new IntentFilter(WallpaperService.SERVICE_INTERFACE));
        // The package manager does return the service, so the empty list below comes from the
        // provider leaving it out and not from the query.
        assertEquals(1, context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).size());
        assertTrue(new LiveWallpaperProvider(context).getAllLiveWallpaperItems().isEmpty());
    }
}
