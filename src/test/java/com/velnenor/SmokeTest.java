package com.velnenor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class SmokeTest {
    @Test
    public void runs() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Home", c.getString(com.velnenor.home.R.string.home_application_name_txt));
    }
}
