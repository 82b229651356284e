package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private ApiClient api;
    private LinearLayout body;
    private SecureStore.Credentials credentials;
    private LinearLayout destinationsSection;
    private TextView detailStatusPill;
    private TextView detailTitle;
    private Button relayButton;
    private SecureStore store;
    private int SOFT = Color.rgb(248, 247, 253);
    private int BLUE = Color.rgb(105, 61, 242);
    private int GREEN = Color.rgb(29, 173, 134);
    private int RED = Color.rgb(219, 69, 101);
    private int TEXT = Color.rgb(24, 29, 53);
    private int MUTED = Color.rgb(116, 123, 153);
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Refreshes every 5 seconds while the screen is resumed, signed in and online.
    private final Runnable refreshLoop = new Runnable() {
        @Override
        public void run() {
            if (resumed && signedIn && !offlineMode) {
                refreshData(false);
                handler.postDelayed(this, 5000L);
            }
        }
    };
    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject system = new JSONObject();
    private JSONObject me = new JSONObject();
    private final Map<Integer, Bitmap> avatarCache = new HashMap<>();
    private boolean signedIn = false;
    private boolean busy = false;
    private boolean refreshing = false;
    private String screen = "login";
    private int selectedId = -1;
    // Generation counter: incremented when the session changes. Asynchronous
    // callbacks captured from an earlier session must never touch the new
    // account's UI.
    private volatile int sessionGeneration = 0;

    private void updateDetailControls(StreamChannel selected) {
        if (detailTitle != null) detailTitle.setText(selected.name);
        if (detailStatusPill != null) {
            detailStatusPill.setText("●  " + (selected.live ? "LIVE" : "OFFLINE"));
            detailStatusPill.setTextColor(selected.live ? GREEN : MUTED);
            detailStatusPill.setBackground(round(selected.live ? Color.rgb(232,247,239) : SOFT, 16, selected.live ? Color.rgb(232,247,239) : SOFT));
        }
        if (relayButton != null) {
            relayButton.setText(selected.relayAllRequested ? "إيقاف كل الإرسال" : "تشغيل الوجهات المفعّلة");
            relayButton.setTextColor(Color.WHITE);
            relayButton.setBackground(round(selected.relayAllRequested ? RED : BLUE, 10, selected.relayAllRequested ? RED : BLUE));
        }
        if (destinationsSection == null) return;
        destinationsSection.removeAllViews();
        // Temporarily render destinations into their section, then restore the main body.
        LinearLayout previous = body;
        body = destinationsSection;
        if (selected.destinations.isEmpty()) body.addView(empty("لا توجد وجهات مضافة لهذه القناة."));
        for (StreamChannel.Destination destination : selected.destinations) renderDestination(selected, destination);
        body = previous;
    }

    private void linkRow(LinearLayout parent, String label, String value) {
        if (value == null || value.isEmpty()) return;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(10), 0, dp(7));
        row.addView(text(label, 12, MUTED, true));
        LinearLayout line = row();
        TextView link = text(value, 11, TEXT, false);
        link.setTypeface(Typeface.MONOSPACE);
        link.setTextIsSelectable(true);
        line.addView(link, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button copy = button("نسخ", SOFT, BLUE); line.addView(copy, lp(dp(56), dp(34))); copy.setOnClickListener(v -> copy(value, label));
        Button share = button("مشاركة", SOFT, TEXT); line.addView(share, lp(dp(76), dp(34))); share.setOnClickListener(v -> share(value, label)); row.addView(line); parent.addView(row);
    }

    private String toRtmpsServer(String site) {
        if (site == null || site.trim().isEmpty()) return "";
        String value = site.trim();
        if (value.startsWith("rtmp://")) value = "rtmps://" + value.substring("rtmp://".length());
        if (!value.startsWith("rtmps://")) return "";
        value = value.replaceFirst(":1935(?=/|$)", ":1936");
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value.endsWith("/live") ? value : value + "/live";
    }

    private void renderMonitor() {
        body.addView(text("المراقبة الحية", 16, TEXT, true));
        body.addView(text("مؤشرات فعلية من API الخادم", 13, MUTED, false), spaced(0, 3, 0, 12));
        LinearLayout row = row();
        row.addView(metric("المعالج", percentActual("cpu_percent"), BLUE), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(metric("الذاكرة", percentActual("memory_percent"), GREEN), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row, spaced(0,0,0,9));
        LinearLayout row2 = row();
        row2.addView(metric("القرص", percentActual("disk_percent"), BLUE), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row2.addView(metric("الحمل", loadAverage(), TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row2, spaced(0,0,0,9));
        LinearLayout mediaCard = card();
        mediaCard.addView(text("حالة MediaMTX", 15, TEXT, true));
        boolean online = system.optBoolean("media_online", false);
        mediaCard.addView(statusPill(online ? "CONNECTED" : "OFFLINE", online ? BLUE : MUTED), spaced(0,9,0,0));
        mediaCard.addView(text("مدة التشغيل  " + duration(system.optLong("uptime_seconds", 0)), 13, MUTED, false), spaced(0,8,0,0));
        mediaCard.addView(text("إجمالي القنوات  " + system.optInt("total_channels", channels.size()), 13, MUTED, false), spaced(0,5,0,0));
        body.addView(mediaCard, spaced(0,0,0,14));
        body.addView(text("حالة القنوات", 17, TEXT, true), spaced(0,0,0,8));
        for (StreamChannel monitorChannel : channels) {
            LinearLayout item = card();
            LinearLayout header = row();
            header.addView(text(monitorChannel.name, 14, TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(statusPill(monitorChannel.live ? "LIVE" : "OFFLINE", monitorChannel.live ? GREEN : MUTED));
            item.addView(header);
            item.addView(text("اتصالات القراءة  " + monitorChannel.readers + "     الوجهات  " + monitorChannel.relayCount + "     بيانات  " + formatBytes(monitorChannel.bytesReceived), 11, MUTED, false), spaced(0,7,0,0));
            item.setOnClickListener(v -> { selectedId = monitorChannel.id; screen = "detail"; showShell(); });
            body.addView(item, spaced(0,0,0,8));
        }
    }

    private void renderSettings() {
        body.addView(text("تفضيلات الاستوديو", 16, TEXT, true));
        body.addView(text("اتصال آمن وإدارة جلستك", 14, MUTED, false), spaced(0,3,0,14));
        LinearLayout panel = card();
        body.addView(panel);
        EditText url = edit("رابط API الأساسي (HTTPS)", credentials == null ? "https://studio.streamhub.example" : credentials.url, false);
        panel.addView(url, spaced(0,0,0,10));
        EditText username = edit("اسم المستخدم أو الهاتف", credentials == null ? "admin" : credentials.username, false);
        panel.addView(username, spaced(0,0,0,10));
        EditText password = edit("كلمة المرور (فارغ = الحالية)", "", true);
        panel.addView(password, spaced(0,0,0,13));
        Button validate = button("اختبار الاتصال وحفظ", BLUE, Color.WHITE);
        panel.addView(validate, lp(-1, dp(44)));
        validate.setOnClickListener(v -> {
            String nextUrl = url.getText().toString().trim(); String nextUser = username.getText().toString().trim(); String nextPassword = password.getText().toString();
            if (!isHttps(nextUrl)) { toast("يجب استخدام HTTPS."); return; }
            String effectivePassword = nextPassword.isEmpty() && credentials != null ? credentials.password : nextPassword;
            if (nextUser.isEmpty() || effectivePassword.isEmpty()) { toast("أدخل بيانات الدخول."); return; }
            validate.setEnabled(false);
            execute(() -> {
                ApiClient probe = new ApiClient(nextUrl, nextUser, effectivePassword);
                JSONObject loginProbe = new JSONObject(); loginProbe.put("username", nextUser); loginProbe.put("password", effectivePassword);
                JSONObject pr = probe.request("POST", "/api/auth/login", loginProbe); String token = pr.optString("session_token", "");
                if (token.isEmpty()) throw new Exception("لم يُرجع الخادم رمز جلسة."); probe.setSessionToken(token);
                JSONObject meProbe = probe.request("GET", "/api/me", null); JSONObject bundle = new JSONObject(); bundle.put("token", token); bundle.put("profile", meProbe.optJSONObject("user")); return bundle;
            }, error -> { validate.setEnabled(true); showError(error); }, pr -> {
                // Persist credentials only AFTER the verified session succeeds —
                // a failed login must never leave bad credentials in storage,
                // and a store failure clears the store and keeps the previous session.
                try { saveCredentials(nextUrl, nextUser, effectivePassword); } catch (Exception storeError) { store.clear(); validate.setEnabled(true); showError(storeError); return; }
                // Account switch: invalidate every in-flight refresh/callback
                // from the previous session so it can never render into this one.
                sessionGeneration++;
                handler.removeCallbacks(refreshLoop);
                if (api != null) api.setSessionToken("");
                // Wipe everything tied to the previous account.
                clearSessionData();
                busy = false; refreshing = false;
                api = new ApiClient(nextUrl, nextUser, effectivePassword); api.setSessionToken(pr.optString("token", ""));
                credentials = new SecureStore.Credentials(nextUrl, nextUser, effectivePassword); JSONObject p = pr.optJSONObject("profile"); if (p != null) me = p; password.setText(""); validate.setEnabled(true);
                signedIn = true; screen = "dashboard"; showShell(); toast("تم التحقق من الاتصال وحفظ بيانات الدخول."); refreshData(false);
            });
        });
        body.addView(text("الخادم الافتراضي: https://studio.streamhub.example\nHTTPS فقط مع تحقق TLS القياسي. رمز الجلسة يبقى في الذاكرة ولا يُحفظ في التفضيلات.", 12, MUTED, false), spaced(2,12,2,12));
        LinearLayout about = card(); about.addView(text("StreamHub · Android 4.4 · WebRTC", 15, TEXT, true)); about.addView(text("المعاينة WebRTC أصلية داخل التطبيق، مع HLS احتياطي فقط عند تعذر الاتصال. لا يبدأ ربط OAuth بثًا عامًا تلقائيًا.", 13, MUTED, false), spaced(0,7,0,0)); body.addView(about);
    }

    private boolean canManageUsers() { return me.optBoolean("permissions_manage_users", false) || me.optJSONObject("permissions") != null && me.optJSONObject("permissions").optBoolean("manage_users", false) || "admin".equals(me.optString("role")); }
    private boolean canManageChannels() { JSONObject p = me.optJSONObject("permissions"); return "admin".equals(me.optString("role")) || "operator".equals(me.optString("role")) || (p != null && p.optBoolean("manage_channels", false)); }
    private boolean canManageIntegrations() { JSONObject p = me.optJSONObject("permissions"); return "admin".equals(me.optString("role")) || "operator".equals(me.optString("role")) || (p != null && p.optBoolean("manage_integrations", false)); }

    private TextView avatarView(final JSONObject u, int size) {
        TextView t = text(initials(u.optString("full_name", u.optString("username", "S"))), 15, Color.WHITE, true);
        t.setGravity(Gravity.CENTER); t.setBackground(round(BLUE, 50, BLUE));
        final int userId = u.optInt("id", -1);
        Bitmap cached = avatarCache.get(userId);
        if (cached != null) { t.setText(""); t.setBackground(new BitmapDrawable(getResources(), cached)); t.setClipToOutline(true); }
        else if (userId > 0 && !u.optString("avatar_url", "").isEmpty() && api != null) {
            final int generation = sessionGeneration; final ApiClient api = this.api;
            execute(() -> { byte[] avatar = api.downloadBytes("/api/users/" + userId + "/avatar"); Bitmap b = BitmapFactory.decodeByteArray(avatar, 0, avatar.length); JSONObject result = new JSONObject(); result.put("id", userId); if (b != null) result.put("bitmap", b); return result; }, error -> {}, object -> {
                if (!signedIn || generation != sessionGeneration || t.getParent() == null) return;
                Object decoded = object.opt("bitmap");
                if (decoded instanceof Bitmap) { Bitmap b = (Bitmap) decoded; avatarCache.put(userId, b); t.setText(""); t.setBackground(new BitmapDrawable(getResources(), b)); t.setClipToOutline(true); }
            });
        }
        return t;
    }
    private String initials(String name) { String[] p = name.trim().split("\\s+"); if (p.length == 0 || p[0].isEmpty()) return "S"; String out = p[0].substring(0, 1); if (p.length > 1) out += p[p.length - 1].substring(0, 1); return out; }
    private LinearLayout.LayoutParams wrapSpaced(int l, int t, int r, int b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(l), dp(t), dp(r), dp(b)); return p; }
}
