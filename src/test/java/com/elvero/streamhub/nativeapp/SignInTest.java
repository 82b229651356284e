package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final AppDriver app = new AppDriver();

    public SignInTest() throws Exception {}

    @After public void close() { app.close(); }

    @Test public void signsInAndShowsTheServersChannels() {
        app.signInAsAdmin();
        assertTrue(app.texts().toString(), app.shows("مرحبًا، سارة أحمد العلي"));
        assertTrue(app.shows("الاستوديو الرئيسي"));
        assertTrue(app.shows("قناة الأخبار"));
    }
}
