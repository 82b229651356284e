/*
 * Signs in as admin and drives the studio screens: dashboard figures, live preview, relay start
 * and stop, the channel filter and rename, channel links, destination editing, YouTube renewal and
 * reports. After each action it checks the UI and also the objects in app.server, whose fields
 * change when the app's requests arrive. metric reads the value shown beside a label, and
 * confirmAndWait accepts a dialog and lets the app go quiet before the next assertion.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;
import com.elvero.streamhub.standin.StreamHubStandIn;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The dashboard, live preview, relay control, channels, links, destinations, YouTube renew, reports.
@RunWith(RobolectricTestRunner.class)
public class StudioJobsTest {
    private final AppDriver app = new AppDriver();
    private final StreamHubStandIn.Channel main;

    public StudioJobsTest() throws Exception {
        // main holds the server's channel at key 1. The relay, destination and YouTube tests read
        // its destinations directly to see what the app asked for.
        main = app.server.channels.get(1);
    }

    @After public void close() { app.close(); }

    private String metric(String label) {
        // Assumes the label and its value share a parent, with the value TextView as the second
        // child; any other layout gives a cast error or the wrong text.
        return ((TextView) ((ViewGroup) app.view(label).getParent()).getChildAt(1)).getText().toString();
    }

    private void confirmAndWait() {
        // Confirming only sends the request; quiet() lets the request and the following refresh
        // finish before the caller asserts.
        app.confirm();
        app.quiet();
    }

    @Test public void dashboardShowsTheServersFiguresAndRefreshes() {
        app.signInAsAdmin();
        // Three channels, one live, no relays: the server's starting state as shown on the
        // dashboard.
        assertEquals("3|1|0", metric("القنوات") + "|" + metric("مباشر") + "|" + metric("الإعادات"));
        // The card is found by a description made of the channel name and its source status. Its
        // second child is the snapshot image, which loads asynchronously, hence the wait.
        ImageView snapshot = (ImageView) ((ViewGroup) app.view("الاستوديو الرئيسي مصدر متصل")).getChildAt(1);
        app.waitFor(() -> snapshot.getDrawable() != null);
        // Going live only on the server changes nothing on screen until the refresh button is
        // pressed, after which the live count becomes two.
        app.server.channels.get(2).live = true;
        app.click("تحديث");
        app.quiet();
        assertEquals("2", metric("مباشر"));
        assertTrue(app.shows("7500 kbps"));
    }

    @Test public void previewFallsBackToHlsAndControlsItsAudio() {
        app.signInAsAdmin();
        VideoView video = app.views(VideoView.class).get(0);
        app.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        String hls = shadowOf(video).getVideoURIString();
        // WebRTC is not available here, so the preview must fall back to the server's HLS playlist
        // for the channel, and it also starts the keep-alive service.
        assertTrue(hls, hls.startsWith(app.server.url() + "/hls/") && hls.endsWith("/index.m3u8"));
        assertTrue(app.shows("تعذر تحميل WebRTC على هذا الجهاز؛ HLS احتياطي متاح."));
        assertEquals(PreviewKeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        app.click("تشغيل");
        assertTrue(app.texts().contains("كتم") && app.texts().contains("72%"));
        SeekBar volume = (SeekBar) app.view("مستوى صوت معاينة البث");
        // The SeekBar listener is called directly as a user change. At 30 the label follows, and
        // at 0 the button switches back to the play label.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        assertTrue(app.texts().contains("30%"));
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 0, true);
        assertTrue(app.texts().contains("تشغيل") && app.texts().contains("0%"));
        app.click("قناة الأخبار بانتظار المصدر");
        assertTrue(app.shows("المصدر غير متصل."));
    }

    @Test public void relaysStartAndStopAfterConfirmation() {
        app.signInAsAdmin();
        // With nothing running, stop-all shows a toast and no confirmation dialog.
        app.click("إيقاف الكل");
        assertEquals("لا توجد إعادة إرسال نشطة لإيقافها.", app.toast());
        app.click("اتصال بالمنصات");
        confirmAndWait();
        // Connecting starts the channel-wide relay and the first two destinations, but not the
        // third; the relay count then reads 2.
        assertTrue(main.relayAllRequested && main.destinations.get(0).streamRequested && main.destinations.get(1).streamRequested);
        assertFalse(main.destinations.get(2).streamRequested);
        assertTrue(app.shows("إرسال وجهة نشط"));
        assertEquals("2", metric("الإعادات"));
        app.click("إيقاف الكل");
        // Stop-all asks which channel to stop before the confirmation.
        app.choose("الاستوديو الرئيسي");
        confirmAndWait();
        assertFalse(main.relayAllRequested || main.destinations.get(0).streamRequested);
        assertTrue(app.shows("الإرسال متوقف"));
        app.click("تفاصيل");
        // within finds the named button inside the card of the given destination. Starting only
        // Facebook leaves YouTube stopped.
        app.tap(app.within("Facebook - صفحة الاستوديو", "تشغيل هذه الوجهة فقط"));
        confirmAndWait();
        assertTrue(main.destinations.get(1).streamRequested);
        assertFalse(main.destinations.get(0).streamRequested);
        assertEquals("●  RUNNING", ((TextView) app.within("Facebook - صفحة الاستوديو", "●  RUNNING")).getText().toString());
    }

    @Test public void channelsAreFilteredAndRenamed() {
        app.signInAsAdmin();
        app.click("البث والقنوات");
        app.click("مباشر");
        assertTrue(app.shows("الاستوديو الرئيسي"));
        assertFalse(app.shows("قناة الأخبار"));
        app.click("متوقف");
        assertTrue(app.shows("قناة الأخبار") && app.shows("قناة الرياضة"));
        assertFalse(app.shows("الاستوديو الرئيسي"));
        app.tap(app.within("قناة الأخبار", "more"));
        app.menu("إعادة تسمية");
        // A name of only spaces is refused with a toast, so input is trimmed before the empty
        // check and no rename is sent.
        app.type(app.field("اسم القناة"), "  ");
        app.confirm();
        assertEquals("الاسم مطلوب.", app.toast());
        app.tap(app.within("قناة الأخبار", "more"));
        app.menu("إعادة تسمية");
        app.type(app.field("اسم القناة"), "الأخبار العاجلة");
        confirmAndWait();
        assertEquals("الأخبار العاجلة", app.server.channels.get(2).name);
        assertTrue(app.shows("الأخبار العاجلة"));
    }

    @Test public void detailShowsTheChannelLinksAndCopiesThem() {
        app.signInAsAdmin();
        app.click("تفاصيل");
        app.click("عرض روابط ومفاتيح القناة");
        assertTrue(app.texts().contains("rtmp://localhost:1935/live"));
        assertTrue(app.texts().contains("rtmps://localhost:1936/live"));
        assertTrue(app.shows("srt://localhost:8890?streamid=publish:live/"));
        assertTrue(app.shows(app.server.url() + "/hls/"));
        app.tap(app.within("RTMPS server (if supported)", "نسخ"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("rtmps://localhost:1936/live", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم نسخ RTMPS server (if supported)", app.toast());
    }

    @Test public void destinationsAreAddedEditedDisabledAndDeleted() {
        app.signInAsAdmin();
        app.click("تفاصيل");
        app.click("إضافة وجهة");
        Spinner platform = app.views(Spinner.class).get(0);
        // Selecting the third platform fills in its official server URL. idle() lets the selection
        // listener run before the field is read.
        platform.setSelection(2);
        app.idle();
        assertEquals("rtmp://live.twitch.tv/app", app.field("أدخل عنوان الخادم الرسمي").getText().toString());
        // Confirming with no name shows the toast and keeps the dialog, so the same form is filled
        // in afterwards.
        app.confirm();
        assertEquals("أدخل اسم الوجهة والرابط الرسمي.", app.toast());
        app.type(app.field("اسم الوجهة"), "Twitch الرئيسية");
        app.type(app.field("مفتاح البث"), "live_123");
        confirmAndWait();
        // The new destination is added after the three existing ones, at index 3.
        StreamHubStandIn.Destination twitch = main.destinations.get(3);
        assertEquals("Twitch الرئيسية|Twitch|rtmp://live.twitch.tv/app|live_123", twitch.name + "|" + twitch.platform + "|" + twitch.url + "|" + twitch.key);
        app.tap(app.within("Twitch الرئيسية", "تعديل"));
        app.type(app.field("اسم الوجهة"), "Twitch البديلة");
        confirmAndWait();
        // Editing only the name keeps the stored stream key.
        assertEquals("Twitch البديلة|live_123", twitch.name + "|" + twitch.key);
        app.tap(app.within("Twitch البديلة", "تعطيل"));
        // Disabling needs no confirmation; only the request has to finish.
        app.quiet();
        assertFalse(twitch.enabled);
        app.tap(app.within("Twitch البديلة", "حذف"));
        confirmAndWait();
        assertNull(main.destination(twitch.id));
        assertFalse(app.shows("Twitch البديلة"));
    }

    @Test public void youtubeEventIsRenewedAndItsDestinationRuns() {
        app.signInAsAdmin();
        app.click("تفاصيل");
        StreamHubStandIn.Destination youtube = main.destinations.get(0);
        app.tap(app.within("YouTube - البث الرئيسي", "إنشاء حدث YouTube خاص جديد"));
        confirmAndWait();
        // Renewing creates a second broadcast on the server and starts that destination, after
        // which the renew button disappears.
        assertEquals(2, youtube.broadcasts);
        assertTrue(youtube.streamRequested);
        assertEquals("●  RUNNING", ((TextView) app.within("YouTube - البث الرئيسي", "●  RUNNING")).getText().toString());
        assertFalse(app.shows("إنشاء حدث YouTube خاص جديد"));
    }

    @Test public void reportsShowTheServersFiguresAndChartTheSamples() {
        app.signInAsAdmin();
        app.click("التقارير");
        app.quiet();
        // CPU, memory and disk must each show a whole number or one decimal followed by %, and
        // load shows three values split by " / ".
        assertTrue(metric("المعالج").matches("\\d+(\\.\\d)?%") && metric("الذاكرة").matches("\\d+(\\.\\d)?%") && metric("القرص").matches("\\d+(\\.\\d)?%"));
        assertTrue(metric("الحمل"), metric("الحمل").matches("[\\d.]+ / [\\d.]+ / [\\d.]+"));
        assertTrue(app.shows("CONNECTED"));
        assertTrue(app.shows("إجمالي القنوات  3"));
        assertTrue(app.shows("اتصالات القراءة  0     الوجهات  0     بيانات "));
        // Two five-second advances run two refresh cycles. Between two samples there is a rate to
        // show, so " Mbps" appears.
        for (int refresh = 0; refresh < 2; refresh++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            app.quiet();
        }
        assertTrue(app.shows(" Mbps"));
        int charts = 0;
        for (View chart : app.views(View.class)) {
            // Charts are picked by a nested class name ending in $ChartView, since that type is
            // not visible from this test.
            if (!chart.getClass().getName().endsWith("$ChartView")) continue;
            charts++;
            // Each chart is laid out and drawn on a 400x90 bitmap; it must draw paths and no text.
            // Exactly three charts are expected.
            Canvas canvas = new Canvas(Bitmap.createBitmap(400, 90, Bitmap.Config.ARGB_8888));
            chart.layout(0, 0, 400, 90);
            chart.draw(canvas);
            assertEquals(0, shadowOf(canvas).getTextHistoryCount());
            assertTrue(shadowOf(canvas).getPathPaintHistoryCount() > 0);
        }
        assertEquals(3, charts);
    }
}
