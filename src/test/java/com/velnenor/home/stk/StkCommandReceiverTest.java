package com.velnenor.home.stk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velnenor.home.HomeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SIM toolkit's menu title, sent by the SIM card, becomes the label of the STK app and is
 * kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class StkCommandReceiverTest {

    @Test
    public void simMenuTitleIsKeptForItsSlot() throws Exception {
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        // Only the telephony stack, which holds this permission, may send the title.
        shadowOf(application).grantPermissions("android.permission.READ_PRIVILEGED_PHONE_STATE");
        application.sendBroadcast(new Intent("com.velnenor.stk.SET_UP_MENU")
                .putExtra("alpha_identifier", "SIM Tools"));
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch latch = new CountDownLatch(1);
        HomeApplication.getSingleThreadExecutor().execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));

        StkManager stkManager = application.getStkManager();
        assertEquals("SIM Tools", stkManager.getSetUpMenuTitle(0));
        assertNull(stkManager.getSetUpMenuTitle(1));
        assertNull(stkManager.getSetUpMenuTitle(2));

        // A new start of the home screen reads the title back.
        StkManager restarted = new StkManager(application, application.mPackageHandler, null);
        assertEquals("SIM Tools", restarted.getSetUpMenuTitle(0));
    }
}
