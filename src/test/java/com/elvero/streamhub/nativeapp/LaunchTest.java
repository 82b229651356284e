/*
 * Checks that the launcher intent resolves to MainActivity. It also checks that a first launch,
 * with nothing saved, shows the login form with the default server URL and username, an empty
 * password, the remember box ticked and the sign-in button enabled.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Each test gets its own driver and server; close tears both down afterwards.
     */
    private final AppDriver app = new AppDriver();

    public LaunchTest() throws Exception {}

    @After public void close() { app.close(); }

    @Test public void freshInstallOpensTheLoginScreen() {
        // Guards the manifest: the home-screen entry must be MainActivity.
        assertEquals(MainActivity.class.getName(), AppDriver.launcherIntent().getComponent().getClassName());
        app.launch();
        assertTrue(app.shows("STREAMHUB"));
        assertEquals("https://studio.streamhub.example", app.field("رابط الخادم").getText().toString());
        assertEquals("admin", app.field("اسم المستخدم").getText().toString());
        assertEquals("", app.field("كلمة المرور").getText().toString());
        assertTrue(((CheckBox) app.view("حفظ الدخول على هذا الجهاز")).isChecked());
        assertTrue(app.view("دخول").isEnabled());
    }
}
