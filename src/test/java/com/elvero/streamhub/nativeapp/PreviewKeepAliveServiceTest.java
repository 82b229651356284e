/*
 * Signs in as admin, which starts PreviewKeepAliveService. The test then runs the service by hand,
 * because Robolectric only records started services. It checks that the foreground notification is
 * ongoing with a stop action. Sending that action's broadcast must make the activity finish.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewKeepAliveServiceTest {
    private final AppDriver app = new AppDriver();

    public PreviewKeepAliveServiceTest() throws Exception {}

    @After public void close() { app.close(); }

    @Test public void notificationActionStopsThePreviewAndClosesTheApp() throws Exception {
        MainActivity activity = app.signInAsAdmin();
        // The service start is only recorded; getNextStartedService returns the intent the
        // activity used.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PreviewKeepAliveService.class.getName(), started.getComponent().getClassName());
        // create and startCommand run onStartCommand, which posts the foreground notification
        // checked below.
        PreviewKeepAliveService service = Robolectric.buildService(PreviewKeepAliveService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("إيقاف المعاينة", notification.actions[0].title.toString());
        // Fires the action's broadcast; after the looper drains, the activity's receiver has
        // finished the activity.
        notification.actions[0].actionIntent.send();
        app.idle();
        assertTrue(activity.isFinishing());
    }
}
