package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public final class MainActivity extends Activity {
    private static final String DEFAULT_URL = "https://studio.streamhub.example";
    private static final int PICK_AVATAR = 4812;
    private static boolean rtcNativeInitialized;

    private int PAGE = Color.rgb(244, 244, 251);
    private int SURFACE = Color.WHITE;
    private int SOFT = Color.rgb(248, 247, 253);
    private int BLUE = Color.rgb(105, 61, 242);
    private int CYAN = Color.rgb(91, 108, 248);
    private int GREEN = Color.rgb(29, 173, 134);
    private int RED = Color.rgb(219, 69, 101);
    private int TEXT = Color.rgb(24, 29, 53);
    private int MUTED = Color.rgb(116, 123, 153);
    private int BORDER = Color.rgb(231, 232, 245);
    private int BLACK = 0xFF000000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopPreviewReceiverRegistered = false;

    private final BroadcastReceiver stopPreviewReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            stopVideo();
            finishAndRemoveTask();
        }
    };

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Runnable refreshLoop = new Runnable() {
        @Override public void run() {
            if (!resumed || !signedIn || offlineMode) return;
            refreshData(false);
            handler.postDelayed(this, 5000);
        }
    };

    private LinearLayout root;
    private LinearLayout body;
    private EditText loginUrl;
    private EditText loginUser;
    private EditText loginPassword;
    private CheckBox rememberLogin;
    private SecureStore store;
    private SecureStore.Credentials credentials;
    private ApiClient api;
    private boolean signedIn = false;
    private boolean resumed = false;
    private boolean busy = false;
    private boolean refreshing = false;
    private boolean offlineMode = false;
    private long offlineSavedAt = 0L;

    private String screen = "login";
    private String filter = "الكل";
    private int selectedId = -1;

    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject system = new JSONObject();
    private JSONObject me = new JSONObject();
    private JSONObject stats = new JSONObject();
    private JSONArray platformList = new JSONArray();
    private JSONArray integrationList = new JSONArray();
    private JSONArray accountList = new JSONArray();
    private final Map<Integer, Bitmap> avatarCache = new HashMap<>();
    private byte[] chosenAvatar;
    private String chosenAvatarMime = "image/jpeg";
    private ImageView pendingAvatarPreview;
    private TextView pendingAvatarState;
    private String accountFilter = "";
    private String platformFilter = "";
    private boolean showPlatformSearch = false;

    private LinearLayout dashboardChannelStrip;
    private TextView dashboardGreetingState;
    private TextView dashboardLive;
    private TextView dashboardPreviewHint;
    private TextView dashboardPreviewName;
    private TextView dashboardPreviewState;
    private TextView dashboardRelayState;
    private TextView dashboardRelays;
    private Button dashboardStartRelayButton;
    private Button dashboardStopRelayButton;
    private TextView dashboardTotal;
    private LinearLayout dashboardTrafficHost;
    private TextView dashboardTrafficValue;
    private int dashboardPreviewId = -1;
    private String dashboardChannelSignature = "";
    private LinearLayout destinationsSection;
    private TextView detailLiveLabel;
    private TextView detailStatusPill;
    private TextView detailTitle;
    private Button relayButton;
    private LinearLayout sharedStageCard;

    private LinearLayout previewControlDock;
    private FrameLayout previewFrame;
    private MediaPlayer previewMediaPlayer;
    private TextView previewMuteButton;
    private TextView previewOutputButton;
    private boolean previewSourceLive;
    private TextView previewStatusView;
    private SeekBar previewVolumeSlider;
    private TextView previewVolumeValue;
    private SpectrumMeter spectrumMeter;
    private TextView videoMessage;
    private VideoView videoView;
    private String previewWatchUrl = "";
    private String previewQuality = "source";
    private int previewChannelId = -1;
    private boolean previewStarted = false;
    private boolean previewConnecting = false;
    private boolean previewUsingHls = false;
    private boolean previewKeepAliveStarted = false;
    private boolean notificationPermissionPrompted = false;
    private volatile float previewVolume = 0.72F;
    private volatile boolean previewMuted = true;
    private volatile long lastSpectrumUpdate = 0L;

    private ApiClient rtcApi;
    private AudioTrackSink rtcAudioSink;
    private AudioTrack rtcAudioTrack;
    private String rtcAudioTrackId = "";
    private Runnable rtcAutoRetry;
    private Runnable rtcDisconnectTimeout;
    private EglBase rtcEgl;
    private PeerConnectionFactory rtcFactory;
    private Runnable rtcFrameWatchdog;
    private Runnable rtcGatheringTimeout;
    private volatile int rtcGeneration;
    private volatile boolean rtcIceConnected;
    private Runnable rtcKeepalive;
    private String rtcKeepaliveUrl;
    private boolean rtcOfferSent;
    private PeerConnection rtcPeer;
    private SurfaceViewRenderer rtcRenderer;
    private boolean rtcRendererInitialized;
    private Runnable rtcRetry;
    private String rtcSessionUrl;
    private Runnable rtcTimeout;
    private VideoSink rtcVideoSink;
    private VideoTrack rtcVideoTrack;
    private String rtcVideoTrackId;
    private String rtcWhepUrl;
    private int rtcRecoveryAttempts = 0;
    private boolean rtcForceRelay = false;
    private volatile long lastRtcVideoFrameAt = 0L;

    private final ExecutorService snapshotExecutor = Executors.newFixedThreadPool(2);
    private final ConcurrentHashMap<String, Bitmap> snapshotCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> snapshotFetchAt = new ConcurrentHashMap<>();
    private final List<Float> cpuSamples = new ArrayList<>();
    private final List<Float> memorySamples = new ArrayList<>();
    private final List<Float> networkSamples = new ArrayList<>();
    private long lastSampleTime = 0L;
    private long lastReceivedBytes = -1L;

    // يبدّل الوضع الليلي ويحفظه ثم يعيد بناء الواجهة الحالية.
    private void toggleStudioTheme() {
        darkMode = !darkMode;
        getSharedPreferences("streamhub_ui", MODE_PRIVATE).edit().putBoolean("dark", darkMode).apply();
        setTheme(darkMode ? R.style.AppDarkTheme : R.style.AppTheme);
        applyUiPalette();
        if (signedIn) showShell(); else showLogin();
    }

    private boolean darkMode = false;
    private boolean previewSpeakerOn = true;

    private final ExecutorService whepExecutor = Executors.newSingleThreadExecutor();

    private volatile int sessionGeneration = 0;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        previewSpeakerOn = getSharedPreferences("streamhub_ui", MODE_PRIVATE).getBoolean("preview_speaker", true);
        registerPreviewStopReceiver();
        darkMode = getSharedPreferences("streamhub_ui", MODE_PRIVATE).getBoolean("dark", false);
        // شريطا الحالة والتنقل أبيضان وأيقوناتهما داكنة.
        setTheme(darkMode ? R.style.AppDarkTheme : R.style.AppTheme);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        store = new SecureStore(this);
        credentials = store.load();
        applyUiPalette();
        if (credentials != null) autoLoginRemembered();
        else showLogin();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (previewStarted && previewSourceLive) applyPreviewAudioRoute();
        if (signedIn) {
            if (offlineMode) {
                if (credentials != null && hasValidatedInternet() && !busy) autoLoginRemembered();
                return;
            }
            if ("detail".equals(screen) && previewFrame == null) renderBody();
            refreshData(false);
            handler.removeCallbacks(refreshLoop);
            handler.postDelayed(refreshLoop, 5000);
        }
    }

    @Override protected void onPause() {
        resumed = false;
        handler.removeCallbacks(refreshLoop);
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (stopPreviewReceiverRegistered) {
            try { unregisterReceiver(stopPreviewReceiver); } catch (RuntimeException ignored) {}
            stopPreviewReceiverRegistered = false;
        }
        // يُبطل نتائج الشبكة المعلّقة حتى لا تُطبَّق على واجهة أُغلقت.
        sessionGeneration++;
        stopVideo();
        executor.shutdownNow();
        submitWhepTask(() -> { synchronized (this) {
            if (rtcFactory != null) { try { rtcFactory.dispose(); } catch (Exception ignored) {} rtcFactory = null; }
            if (rtcEgl != null) { try { rtcEgl.release(); } catch (Exception ignored) {} rtcEgl = null; }
        }});
        whepExecutor.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if ("detail".equals(screen)) { screen = "channels"; showShell(); return; }
        if (signedIn && !"dashboard".equals(screen)) { screen = "dashboard"; showShell(); return; }
        super.onBackPressed();
    }

    /* ----------------------------- Shell ----------------------------- */

    private LinearLayout createStudioHeader(boolean interactive) {
        LinearLayout header = row();
        header.setPadding(dp(15), dp(8), dp(15), dp(8));
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(21, 23, 72), Color.rgb(48, 36, 125)}));
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.ic_streamhub); header.addView(mark, lp(dp(36), dp(36)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(8), 0, 0, 0);
        titles.addView(text("STREAMHUB", 13, Color.WHITE, true));
        titles.addView(text("BROADCAST STUDIO", 8, Color.rgb(198, 202, 242), false));
        header.addView(titles, new LinearLayout.LayoutParams(0, dp(40), 1));
        boolean operational = interactive && "dashboard".equals(screen);
        if (operational) {
            TextView avatar = avatarView(me, 34);
            avatar.setContentDescription("الملف الشخصي");
            header.addView(avatar, lp(dp(34), dp(34))); avatar.setOnClickListener(v -> accountMenu(avatar));
            addHeaderAction(header, "moon", darkMode ? "الوضع الفاتح" : "الوضع الليلي", v -> toggleStudioTheme());
            addHeaderAction(header, "bell", "التقارير والإشعارات", v -> { screen = "reports"; showShell(); refreshData(false); });
            addHeaderAction(header, "settings", "الإعدادات", v -> { screen = "settings"; showShell(); refreshData(false); });
        } else if (!interactive) {
            FrameLayout secure = new FrameLayout(this);
            secure.addView(new IconView("lock", Color.rgb(221, 216, 255)), new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
            secure.setContentDescription("اتصال HTTPS آمن"); header.addView(secure, lp(dp(38), dp(38)));
        }
        return header;
    }

    private void showLogin() {
        signedIn = false; screen = "login";
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(PAGE); setContentView(root);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER); content.setPadding(dp(22), dp(20), dp(22), dp(20));
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        applySystemInsets(root);
        loginUrl = new EditText(this);
        loginUrl.setText(credentials == null ? DEFAULT_URL : credentials.url);
        LinearLayout panel = card(); panel.setPadding(dp(20), dp(20), dp(20), dp(19)); panel.setElevation(dp(5));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        DisplayMetrics loginMetrics = getResources().getDisplayMetrics(); if ((int) (loginMetrics.widthPixels / loginMetrics.density) > 540) { panelParams.width = dp(440); }
        LinearLayout brand = new LinearLayout(this); brand.setOrientation(LinearLayout.VERTICAL); brand.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_streamhub); brand.addView(logo, lp(dp(54), dp(54)));
        TextView word = text("STREAMHUB", 21, TEXT, true); word.setLetterSpacing(0.045f); word.setGravity(Gravity.CENTER); brand.addView(word, spaced(0,9,0,17));
        panel.addView(brand);
        loginUser = edit("اسم المستخدم", credentials == null ? "admin" : credentials.username, false);
        loginUser.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); loginUser.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_LTR); loginUser.setPadding(dp(14), dp(8), dp(14), dp(8)); panel.addView(loginUser, spaced(0,0,0,11));
        loginPassword = edit("كلمة المرور", "", true);
        if (credentials != null) loginPassword.setText(credentials.password);
        panel.addView(loginPassword, spaced(0,0,0,7));
        rememberLogin = new CheckBox(this);
        rememberLogin.setText("حفظ الدخول على هذا الجهاز");
        rememberLogin.setTextColor(MUTED);
        rememberLogin.setTextSize(11);
        rememberLogin.setButtonTintList(ColorStateList.valueOf(BLUE));
        rememberLogin.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rememberLogin.setGravity(Gravity.CENTER_VERTICAL);
        rememberLogin.setChecked(true);
        panel.addView(rememberLogin, lp(-1, dp(40)));
        panel.addView(text("تُحفظ بيانات الدخول مشفّرة على هذا الجهاز.", 10, MUTED, false), spaced(0,0,0,5));
        rememberLogin.setOnCheckedChangeListener((button, checked) -> { if (!checked) { store.clear(); credentials = null; } });
        Button login = button("دخول", BLUE, Color.WHITE);
        LinearLayout.LayoutParams loginParams = lp(-1, dp(46));
        loginParams.topMargin = dp(8);
        panel.addView(login, loginParams);
        login.setOnClickListener(v -> { v.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK); doLogin(login); });
        content.addView(panel, panelParams);
    }

    private LinearLayout fieldGroup(String label, EditText field) {
        LinearLayout group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL); group.addView(text(label, 10, MUTED, true), spaced(1,0,1,3)); group.addView(field, lp(-1, dp(44))); return group;
    }

    private void doLogin(Button button) {
        if (busy) return;
        String url = loginUrl.getText().toString().trim();
        String user = loginUser.getText().toString().trim();
        String password = loginPassword.getText().toString();
        boolean remember = rememberLogin != null && rememberLogin.isChecked();
        if (!isHttps(url)) { toast("يجب أن يبدأ الرابط بـ https://"); return; }
        if (user.isEmpty() || password.isEmpty()) { toast("أدخل اسم المستخدم وكلمة المرور."); return; }
        busy = true; button.setEnabled(false); button.setText("جارٍ الاتصال…");
        final int generation = sessionGeneration;
        executor.execute(() -> {
            try {
                ApiClient client = new ApiClient(url, user, password);
                JSONObject loginBody = new JSONObject(); loginBody.put("username", user); loginBody.put("password", password);
                JSONObject loginResult = client.request("POST", "/api/auth/login", loginBody);
                String token = loginResult.optString("session_token", "");
                if (token.isEmpty()) throw new Exception("استجابة الخادم لا تتضمن جلسة آمنة.");
                client.setSessionToken(token);
                JSONObject me = client.request("GET", "/api/me", null);
                JSONObject channels = client.request("GET", "/api/channels", null);
                JSONObject stats = client.request("GET", "/api/stats", null);
                JSONObject platforms = client.request("GET", "/api/platforms", null);
                JSONObject integrations = client.request("GET", "/api/integrations", null);
                handler.post(() -> {
                    if (generation != sessionGeneration || isDestroyed()) return;
                    // يُثبَّت الحساب عند نجاح الخادم. فشل تخزين الأسرار لا يسمح بختم جلسة كاملة دون تذكّر.
                    try {
                        if (remember) saveCredentials(url, user, password);
                        else store.clear();
                    } catch (Exception saveError) {
                        store.clear();
                        busy = false;
                        button.setEnabled(true);
                        button.setText("دخول");
                        showError(saveError);
                        return;
                    }
                    clearSessionData();
                    credentials = remember ? new SecureStore.Credentials(url, user, password) : null;
                    api = client; this.me = me.optJSONObject("user") == null ? new JSONObject() : me.optJSONObject("user");
                    this.channels = StreamChannel.fromResponse(channels); this.stats = stats;
                    platformList = platforms.optJSONArray("platforms") == null ? new JSONArray() : platforms.optJSONArray("platforms");
                    integrationList = integrations.optJSONArray("integrations") == null ? new JSONArray() : integrations.optJSONArray("integrations");
                    signedIn = true; offlineMode = false; screen = "dashboard"; busy = false; showShell(); saveOfflineSnapshotQuietly(); refreshData(false);
                    handler.removeCallbacks(refreshLoop); if (resumed) handler.postDelayed(refreshLoop, 5000);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (generation != sessionGeneration || isDestroyed()) return;
                    busy = false;
                    button.setEnabled(true);
                    button.setText("دخول");
                    if (isOfflineFailure(error) && tryEnterOffline(user)) return;
                    showError(error);
                });
            }
        });
    }

}
