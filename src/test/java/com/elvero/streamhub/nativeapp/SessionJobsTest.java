/*
 * Drives the app through AppDriver against the local test server in app.server and checks sign-in,
 * the remembered login, offline start, account switching in settings, the theme, sign-out and
 * server-side session expiry. JUnit builds a new instance for each test, so every test gets its
 * own driver and server, and close() ends both after each test. Assertions look at two places:
 * what the screen shows, and what the server or SecureStore holds. saved() reads the credentials
 * that were written to storage, not the app's in-memory state.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import com.elvero.streamhub.standin.StreamHubStandIn;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Sign-in, the remembered session, offline mode, settings, theme, sign-out, expiry.
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * The first ACCOUNTS row is the admin account; the settings test expects its username and this
     * password in storage after signInAsAdmin.
     */
    private static final String ADMIN_PASSWORD = StreamHubStandIn.ACCOUNTS[0][1];
    private final AppDriver app = new AppDriver();

    /**
     * The constructor has to declare Exception because the field initializer that builds AppDriver
     * can throw a checked exception.
     */
    public SessionJobsTest() throws Exception {}

    /**
     * Runs after every test, including failing ones, so no server or activity is carried into the
     * next test.
     */
    @After public void close() { app.close(); }

    /**
     * Opens a new SecureStore on the application context on each call, so each read comes from
     * storage. It returns null once the login has been forgotten, as the unticking and sign-out
     * tests expect.
     */
    private SecureStore.Credentials saved() { return new SecureStore(RuntimeEnvironment.getApplication()).load(); }

    @Test public void signsInAndShowsTheServersChannels() {
        app.signInAsAdmin();
        assertTrue(app.shows("مرحبًا، سارة أحمد العلي"));
        assertTrue(app.shows("الاستوديو الرئيسي") && app.shows("قناة الأخبار") && app.shows("قناة الرياضة"));
    }

    @Test public void loginFormRefusesBadInput() {
        app.launch();
        // Only the scheme changes, so the URL stays otherwise valid. The toast proves the https
        // check runs locally before any request is sent.
        app.type(app.field("رابط الخادم"), app.server.url().replace("https:", "http:"));
        app.type(app.field("كلمة المرور"), ADMIN_PASSWORD);
        app.click("دخول");
        assertEquals("يجب أن يبدأ الرابط بـ https://", app.toast());
        app.type(app.field("رابط الخادم"), app.server.url());
        app.type(app.field("كلمة المرور"), "");
        app.click("دخول");
        assertEquals("أدخل اسم المستخدم وكلمة المرور.", app.toast());
        // A wrong password does reach the server; the error comes back in a dialog, and the server
        // must still hold no sessions.
        app.type(app.field("كلمة المرور"), "wrong-password");
        app.click("دخول");
        app.waitFor(() -> app.shows("اسم المستخدم أو كلمة المرور غير صحيحة."));
        assertTrue(app.server.sessions.isEmpty());
    }

    @Test public void rememberedSignInRestoresTheSessionAndUntickingForgetsIt() {
        app.signInAsAdmin();
        assertEquals("admin", saved().username);
        // The restoring message has to be visible right after relaunch, before the saved
        // credentials have been verified in the background.
        app.relaunch();
        assertTrue(app.shows("جارٍ استعادة الدخول المحفوظ…"));
        app.waitFor(() -> app.shows("استوديو البث"));
        // Changing the password on the server makes the stored credentials fail on the next
        // launch, and the failure appears as the same error dialog.
        app.server.user("admin").password = "Changed#2026";
        app.relaunch();
        app.waitFor(() -> app.shows("اسم المستخدم أو كلمة المرور غير صحيحة."));
        app.dialog().dismiss();
        // Unticking the remember box clears the stored credentials at once, with no sign-in step,
        // which is why saved() is null on the next line.
        app.view("حفظ الدخول على هذا الجهاز").performClick();
        assertFalse(((CheckBox) app.view("حفظ الدخول على هذا الجهاز")).isChecked());
        assertNull(saved());
        app.relaunch();
        assertTrue(app.shows("دخول"));
    }

    @Test public void withoutTheServerTheSavedSnapshotOpensReadOnly() {
        app.signInAsAdmin();
        // Stopping the server before relaunch forces the app to fall back to the snapshot saved at
        // sign-in. That snapshot still lists channel names, but commands must be refused with a
        // toast.
        app.server.stop();
        app.relaunch();
        app.waitFor(() -> app.shows("لا يوجد إنترنت · البيانات المحفوظة للقراءة فقط"));
        assertTrue(app.shows("الاستوديو الرئيسي") && app.shows("قناة الأخبار"));
        app.click("الملف الشخصي");
        app.menu("الملف الشخصي");
        app.confirm();
        assertEquals("لا يوجد اتصال؛ الأوامر متوقفة في الوضع المحفوظ.", app.toast());
    }

    @Test public void settingsSwitchToAnotherVerifiedAccount() {
        app.signInAsAdmin();
        app.click("الإعدادات");
        app.type(app.field("اسم المستخدم أو الهاتف"), "operator");
        app.type(app.field("كلمة المرور (فارغ"), "wrong-password");
        app.click("اختبار الاتصال وحفظ");
        // The failed test here must leave the admin login in storage and re-enable the button;
        // only a verified account replaces the saved one.
        app.waitFor(() -> app.shows("اسم المستخدم أو كلمة المرور غير صحيحة."));
        app.dialog().dismiss();
        assertEquals("admin|" + ADMIN_PASSWORD, saved().username + "|" + saved().password);
        assertTrue(app.view("اختبار الاتصال وحفظ").isEnabled());
        app.type(app.field("كلمة المرور (فارغ"), StreamHubStandIn.ACCOUNTS[1][1]);
        // The http URL is refused locally with a toast before anything is sent, even though the
        // password is now correct.
        app.type(app.field("رابط API"), "http://localhost");
        app.click("اختبار الاتصال وحفظ");
        assertEquals("يجب استخدام HTTPS.", app.toast());
        app.type(app.field("رابط API"), app.server.url());
        app.click("اختبار الاتصال وحفظ");
        app.waitFor(() -> app.shows("مرحبًا، خالد محمد السالم"));
        assertEquals("operator", saved().username);
        assertEquals(StreamHubStandIn.ACCOUNTS[1][1], saved().password);
        // After switching to the second account, the accounts entry is no longer on screen.
        assertFalse(app.texts().contains("الحسابات"));
    }

    @Test public void darkModeIsKeptAcrossLaunches() {
        app.signInAsAdmin();
        // page() reads the root background colour: light before the toggle, dark after it, and
        // still dark after a relaunch.
        assertEquals(Color.rgb(245, 245, 252), page());
        app.click("الوضع الليلي");
        assertEquals(Color.rgb(15, 17, 39), page());
        app.relaunch();
        app.waitFor(() -> app.shows("استوديو البث"));
        assertEquals(Color.rgb(15, 17, 39), page());
        // The toggle's content description flips to the label of the opposite mode, so finding it
        // by that label shows the stored mode was applied.
        assertEquals("الوضع الفاتح", app.view("الوضع الفاتح").getContentDescription());
    }

    /**
     * Takes the first child of the window content and reads its background. This throws if that
     * background is not a plain ColorDrawable.
     */
    private int page() {
        View content = ((android.view.ViewGroup) app.controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) content.getBackground()).getColor();
    }

    @Test public void signOutEndsTheSessionAndForgetsTheLogin() {
        app.signInAsAdmin();
        assertEquals(1, app.server.sessions.size());
        app.click("الملف الشخصي");
        app.menu("تسجيل الخروج");
        app.confirm();
        // Sign-out is asynchronous, so the test waits for the server to drop the session before
        // checking that storage was cleared.
        app.waitFor(() -> app.server.sessions.isEmpty());
        assertNull(saved());
        assertTrue(app.shows("دخول"));
    }

    @Test public void anEndedSessionReturnsToTheLoginScreen() {
        app.signInAsAdmin();
        app.server.endSessions();
        app.waitFor(() -> {
            // Each wait cycle moves the main looper ahead five seconds, so the app's timed session
            // checks run and notice that the server ended the session.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return app.shows("دخول");
        });
        // Back on the login screen the username is kept and the password is cleared.
        assertEquals("admin", app.field("اسم المستخدم").getText().toString());
        assertEquals("", app.field("كلمة المرور").getText().toString());
        assertEquals("انتهت الجلسة أو تم تعطيل الحساب. سجّل الدخول مجددًا.", app.toast());
    }
}
