/*
 * Signs in through AppDriver, opens a screen, acts through the UI, then checks the
 * StreamHubStandIn server's state and the screen. Each test covers one job: platform cards and
 * search, OAuth client settings, connecting or disconnecting a platform, managing accounts,
 * uploading a resized avatar and editing the profile. Each test starts from a fresh server, so
 * state changed by one test never reaches another.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.elvero.streamhub.standin.StreamHubStandIn;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Platforms, OAuth settings, connecting and managing a platform, accounts, profile.
@RunWith(RobolectricTestRunner.class)
public class PlatformAndAccountJobsTest {
    private final AppDriver app = new AppDriver();

    public PlatformAndAccountJobsTest() throws Exception {}

    @After public void close() { app.close(); }

    /**
     * Signs in, opens a screen by its label and waits for its loading to finish.
     */
    private void open(String screen) {
        app.signInAsAdmin();
        app.click(screen);
        app.quiet();
    }

    /**
     * near returns the label's own text, so each check proves that label appears inside the
     * anchor's card.
     */
    private String near(String anchor, String label) { return ((TextView) app.within(anchor, label)).getText().toString(); }

    @Test public void platformCardsShowStateAndAddAManualDestination() {
        open("المنصات");
        // Joining the three texts makes one failure report all of the YouTube card's states at
        // once.
        assertEquals("جاهز للربط عبر OAuth|غير متصل|جاهز للبث", String.join("|", near("YouTube", "جاهز للربط عبر OAuth"), near("YouTube", "غير متصل"), near("YouTube", "جاهز للبث")));
        assertEquals("StreamHub Studio|متصل|جاهز للبث", String.join("|", near("Facebook", "StreamHub Studio"), near("Facebook", "متصل"), near("Facebook", "جاهز للبث")));
        assertEquals("أضف وجهة RTMP يدويًا|غير جاهز", near("Twitch", "أضف وجهة RTMP يدويًا") + "|" + near("Twitch", "غير جاهز"));
        app.click("بحث في المنصات");
        app.type(app.field("ابحث عن منصة"), "twitch");
        app.click("بحث");
        assertTrue(app.texts().contains("Twitch"));
        // After searching, only Twitch's card remains on screen.
        assertFalse(app.texts().contains("YouTube") || app.texts().contains("Facebook"));
        // The options button is found by its content description.
        app.click("خيارات Twitch");
        app.menu("إضافة وجهة يدويًا");
        app.choose("قناة الأخبار");
        // Choosing the channel opens a form whose server URL is prefilled for Twitch.
        assertEquals("rtmp://live.twitch.tv/app", app.field("أدخل عنوان الخادم الرسمي").getText().toString());
        app.type(app.field("اسم الوجهة"), "Twitch الأخبار");
        app.type(app.field("مفتاح البث"), "live_news");
        app.confirm();
        app.quiet();
        // Index 2 is the channel picked above; the new destination is its first.
        StreamHubStandIn.Destination added = app.server.channels.get(2).destinations.get(0);
        assertEquals("Twitch الأخبار|Twitch|live_news", added.name + "|" + added.platform + "|" + added.key);
    }

    @Test public void oauthSettingsLoadAndSaveClientIds() {
        open("المنصات");
        StreamHubStandIn.Integration youtube = app.server.integrations.get("youtube"), facebook = app.server.integrations.get("facebook");
        String facebookSecret = facebook.secret;
        app.click("OAuth");
        // Fields are taken once, in layout order: 0 and 1 are YouTube's client id and secret, 2
        // and 3 are Facebook's.
        List<EditText> fields = app.views(EditText.class);
        // The settings arrive after the dialog opens, so the test waits for the first field to
        // fill.
        app.waitFor(() -> fields.get(0).getText().length() > 0);
        assertEquals(youtube.clientId, fields.get(0).getText().toString());
        assertEquals("880044221100", fields.get(2).getText().toString());
        assertEquals("مخزن بالفعل · فارغ للإبقاء", fields.get(3).getHint().toString());
        app.type(fields.get(0), "new-client.apps.googleusercontent.com");
        app.type(fields.get(1), "new-google-secret");
        app.type(fields.get(2), "990011");
        app.confirm();
        app.quiet();
        assertEquals("new-client.apps.googleusercontent.com|new-google-secret", youtube.clientId + "|" + youtube.secret);
        assertEquals("990011|" + facebookSecret, facebook.clientId + "|" + facebook.secret);
    }

    @Test public void connectingYoutubeOpensGooglesAuthorizationPage() {
        open("المنصات");
        app.click("إدارة ربط YouTube");
        app.choose("الاستوديو الرئيسي");
        app.quiet();
        // Connecting leaves an ACTION_VIEW intent for the browser instead of opening an in-app
        // screen.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://accounts.google.com", page.getData().getScheme() + "://" + page.getData().getHost());
        assertEquals(app.server.integrations.get("youtube").clientId, page.getData().getQueryParameter("client_id"));
    }

    @Test public void connectedFacebookPreparesADestinationAndDisconnects() {
        open("المنصات");
        app.click("إدارة ربط Facebook");
        app.choose("تجهيز وجهة جديدة");
        // The second spinner picks the target; index 1 selects the second entry.
        app.views(Spinner.class).get(1).setSelection(1);
        app.confirm();
        app.quiet();
        List<StreamHubStandIn.Destination> destinations = app.server.channels.get(1).destinations;
        // The prepared destination is appended to the end of the channel's list.
        assertEquals("Facebook - صفحة الأخبار", destinations.get(destinations.size() - 1).name);
        app.click("إدارة ربط Facebook");
        app.choose("فصل الحساب");
        app.confirm();
        app.quiet();
        assertFalse(app.server.integrations.get("facebook").connected);
        assertEquals("غير متصل", near("Facebook", "غير متصل"));
    }

    @Test public void adminManagesAccounts() {
        open("الحسابات");
        app.field("ابحث بالاسم أو الهاتف").requestFocus();
        app.type(app.field("ابحث بالاسم أو الهاتف"), "خالد");
        // Advances the looper clock by five seconds so delayed posts run; the assertions below
        // check that focus and typed text survive them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.quiet();
        assertTrue(app.field("ابحث بالاسم أو الهاتف").isFocused());
        assertEquals("خالد", app.field("ابحث بالاسم أو الهاتف").getText().toString());
        app.click("بحث");
        assertTrue(app.shows("خالد محمد السالم"));
        assertFalse(app.shows("ليلى حسن الحربي"));
        app.type(app.field("ابحث بالاسم أو الهاتف"), "");
        app.click("بحث");
        app.click("إضافة مستخدم");
        // Each row fixes the previous row's error and brings the next: a two-word name, then a
        // short phone, then a short password, then no channel chosen.
        String[][] refused = {
            {"نور علي", "+966511111111", "Password#1", "أدخل الاسم الثلاثي (ثلاث كلمات على الأقل)."},
            {"نور علي الزهراني", "12", "Password#1", "أدخل رقم هاتف دوليًا صالحًا."},
            {"نور علي الزهراني", "+966511111111", "short", "كلمة المرور الجديدة يجب أن تكون 8 أحرف على الأقل."},
            {"نور علي الزهراني", "+966511111111", "Password#1", "اختر قناة واحدة على الأقل للحساب الجديد."}};
        for (String[] form : refused) {
            app.type(app.field("الاسم الثلاثي"), form[0]);
            app.type(app.field("رقم الهاتف الدولي"), form[1]);
            app.type(app.field("كلمة المرور ·"), form[2]);
            // A refused confirm keeps the dialog open, so the next row types into the same fields.
            app.confirm();
            assertEquals(form[3], app.toast());
        }
        ((CheckBox) app.view("قناة الأخبار")).setChecked(true);
        app.confirm();
        app.quiet();
        StreamHubStandIn.User added = app.server.user("user4");
        // channelIds holds the one ticked channel, id 2.
        assertEquals("نور علي الزهراني|viewer|[2]", added.fullName + "|" + added.role + "|" + added.channelIds);
        app.tap(app.within("نور علي الزهراني", "تعديل"));
        app.type(app.field("رقم الهاتف الدولي"), "+966522222222");
        app.confirm();
        app.quiet();
        // The password field was left empty, and the old password was kept.
        assertEquals("+966522222222|Password#1", added.phone + "|" + added.password);
        app.tap(app.within("نور علي الزهراني", "حظر"));
        app.confirm();
        app.quiet();
        assertEquals("banned", added.status);
        app.tap(app.within("نور علي الزهراني", "فك الحظر"));
        app.confirm();
        app.quiet();
        assertEquals("active", added.status);
        app.tap(app.within("نور علي الزهراني", "حذف"));
        app.confirm();
        app.quiet();
        assertNull(app.server.user("user4"));
        // The last active admin's delete control is disabled; tapping it anyway must only show a
        // toast and leave the account in place.
        assertFalse(app.within("سارة أحمد العلي", "المدير الأخير").isEnabled());
        app.tap(app.within("سارة أحمد العلي", "المدير الأخير"));
        assertEquals("أضف مديرًا نشطًا آخر قبل حذف هذا الحساب.", app.toast());
        assertNotNull(app.server.user("admin"));
    }

    // Serves a picked image's type; the bytes come from the resolver's registered stream.
    public static final class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Native graphics mode makes bitmap decoding and scaling real, so the sent size can be
     * checked.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aPickedAvatarIsResizedSentAndShown() throws Exception {
        open("الحسابات");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // For a 1200x800 image, the width 1200 scales to 512, a factor of 0.4267, so the height
        // 800 becomes 341.33, kept as 341.
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://com.elvero.streamhub.test.images/avatar.png");
        Robolectric.setupContentProvider(Images.class, "com.elvero.streamhub.test.images");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        app.tap(app.within("خالد محمد السالم", "تعديل"));
        app.click("تغيير");
        // Captures the document-picker request the app started and then answers it as the picker
        // would.
        Intent request = shadowOf(app.controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(app.controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        app.idle();
        assertTrue(app.shows("تم اختيار الصورة · اضغط حفظ للتطبيق"));
        app.confirm();
        app.quiet();
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(app.server.user("operator").avatar));
        assertEquals("512x341", sent.getWidth() + "x" + sent.getHeight());
        // The avatar counts as shown once some TextView has a bitmap as its background.
        app.waitFor(() -> app.views(TextView.class).stream().anyMatch(v -> v.getBackground() instanceof BitmapDrawable));
    }

    @Test public void profileNameAndPasswordChange() {
        app.signInAsAdmin();
        app.click("الملف الشخصي");
        app.menu("الملف الشخصي");
        app.type(app.field("الاسم الثلاثي"), "سارة أحمد الشمري");
        app.confirm();
        app.quiet();
        assertEquals("سارة أحمد الشمري", app.server.user("admin").fullName);
        assertTrue(app.shows("مرحبًا، سارة أحمد الشمري"));
        app.click("الملف الشخصي");
        app.menu("الملف الشخصي");
        app.type(app.field("كلمة مرور جديدة"), "NewAdmin#2027");
        app.confirm();
        app.waitFor(() -> app.shows("تم تغيير كلمة المرور وحفظها بأمان. انتهت الجلسة؛ سجّل الدخول مجددًا."));
        // After a password change, the saved credentials hold the new password, read back through
        // a separate SecureStore.
        assertEquals("NewAdmin#2027", new SecureStore(RuntimeEnvironment.getApplication()).load().password);
        assertEquals("NewAdmin#2027", app.server.user("admin").password);
        app.dialog().dismiss();
        // The session ended, so closing the dialog leaves the login form.
        assertTrue(app.shows("دخول"));
    }
}
