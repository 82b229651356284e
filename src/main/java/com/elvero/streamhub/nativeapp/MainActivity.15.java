package com.elvero.streamhub.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public final class MainActivity extends Activity {

    private ApiClient api;
    private byte[] chosenAvatar;
    private SecureStore.Credentials credentials;
    private boolean darkMode;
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
    private TextView detailLiveLabel;
    private ImageView pendingAvatarPreview;
    private LinearLayout previewControlDock;
    private FrameLayout previewFrame;
    private MediaPlayer previewMediaPlayer;
    private TextView previewMuteButton;
    private TextView previewOutputButton;
    private boolean previewSourceLive;
    private TextView previewStatusView;
    private SeekBar previewVolumeSlider;
    private TextView previewVolumeValue;
    private SurfaceViewRenderer rtcRenderer;
    private boolean rtcRendererInitialized;
    private LinearLayout sharedStageCard;
    private SpectrumMeter spectrumMeter;
    private SecureStore store;
    private TextView videoMessage;
    private VideoView videoView;
    private int SURFACE = -1;
    private int SOFT = Color.rgb(248, 247, 253);
    private int BLUE = Color.rgb(105, 61, 242);
    private int GREEN = Color.rgb(29, 173, 134);
    private int RED = Color.rgb(219, 69, 101);
    private int MUTED = Color.rgb(116, 123, 153);
    private int BORDER = Color.rgb(231, 232, 245);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Runnable refreshLoop = new Runnable() {
        @Override
        public void run() {
            if (resumed && signedIn && !offlineMode) {
                refreshData(false);
                handler.postDelayed(this, 5000);
            }
        }
    };
    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject system = new JSONObject();
    private JSONObject me = new JSONObject();
    private JSONObject stats = new JSONObject();
    private JSONArray platformList = new JSONArray();
    private JSONArray integrationList = new JSONArray();
    private JSONArray accountList = new JSONArray();
    private final Map<Integer, Bitmap> avatarCache = new HashMap<>();
    private String accountFilter = "";
    private boolean signedIn = false;
    private boolean resumed = false;
    private boolean busy = false;
    private boolean refreshing = false;
    private boolean offlineMode = false;
    private long offlineSavedAt = 0;
    private String screen = "login";
    private String filter = "الكل";
    private int selectedId = -1;
    private volatile int sessionGeneration = 0;
    private String previewWatchUrl = "";
    private int rtcRecoveryAttempts = 0;
    private volatile long lastRtcVideoFrameAt = 0;
    private int previewChannelId = -1;
    private boolean previewStarted = false;
    private boolean previewConnecting = false;
    private boolean previewUsingHls = false;
    private boolean previewKeepAliveStarted = false;
    private boolean notificationPermissionPrompted = false;
    private int dashboardPreviewId = -1;
    private String dashboardChannelSignature = "";
    private final List<Float> cpuSamples = new ArrayList<>();
    private final List<Float> memorySamples = new ArrayList<>();
    private final List<Float> networkSamples = new ArrayList<>();
    private long lastSampleTime = 0;
    private long lastReceivedBytes = -1;

    private interface Work { JSONObject run() throws Exception; }
    private interface Success { void done(JSONObject response); }
    private interface Failure { void failed(Exception error); }

    private void refreshData(boolean showErrors) {
        if (offlineMode) {
            if (showErrors) toast("لا يوجد اتصال بالإنترنت؛ البيانات للقراءة فقط.");
            return;
        }
        if (!signedIn || api == null || refreshing) return;
        final ApiClient client = api;
        final boolean wantsPlatforms = "platforms".equals(screen) || "accounts".equals(screen);
        final boolean wantsUsers = "accounts".equals(screen) && canManageUsers();
        refreshing = true;
        execute(() -> {
            JSONObject channelsResponse = client.request("GET", "/api/channels", null);
            JSONObject systemResponse = client.request("GET", "/api/system", null);
            JSONObject statsResponse = client.request("GET", "/api/stats", null);
            JSONObject meResponse = client.request("GET", "/api/me", null);
            JSONObject result = new JSONObject();
            result.put("channelsResponse", channelsResponse);
            result.put("systemResponse", systemResponse);
            result.put("statsResponse", statsResponse);
            result.put("meResponse", meResponse);
            if (wantsPlatforms) {
                result.put("platformsResponse", client.request("GET", "/api/platforms", null));
                result.put("integrationsResponse", client.request("GET", "/api/integrations", null));
            }
            if (wantsUsers) {
                JSONObject usersResponse = client.request("GET", "/api/users", null);
                result.put("usersResponse", usersResponse);
            }
            return result;
        }, e -> {
            refreshing = false;
            if (isOfflineFailure(e) && credentials != null && tryEnterOffline(credentials.username)) return;
            if (showErrors) showError(e);
        }, result -> {
            refreshing = false;
            channels = StreamChannel.fromResponse(result.optJSONObject("channelsResponse"));
            system = result.optJSONObject("systemResponse") == null ? new JSONObject() : result.optJSONObject("systemResponse");
            stats = result.optJSONObject("statsResponse") == null ? new JSONObject() : result.optJSONObject("statsResponse");
            JSONObject meResponse = result.optJSONObject("meResponse");
            if (meResponse != null && meResponse.optJSONObject("user") != null) me = meResponse.optJSONObject("user");
            if (result.optJSONObject("platformsResponse") != null) platformList = result.optJSONObject("platformsResponse").optJSONArray("platforms") == null ? new JSONArray() : result.optJSONObject("platformsResponse").optJSONArray("platforms");
            if (result.optJSONObject("integrationsResponse") != null) integrationList = result.optJSONObject("integrationsResponse").optJSONArray("integrations") == null ? new JSONArray() : result.optJSONObject("integrationsResponse").optJSONArray("integrations");
            if (result.optJSONObject("usersResponse") != null) accountList = result.optJSONObject("usersResponse").optJSONArray("users") == null ? new JSONArray() : result.optJSONObject("usersResponse").optJSONArray("users");
            recordActualSamples();
            refreshPinnedPreview();
            if ("detail".equals(screen)) {
                StreamChannel channel = findChannel(selectedId);
                if (channel != null) updateDetailControls(channel);
            } else if ("dashboard".equals(screen)) {
                refreshDashboardUi();
            } else if ("channels".equals(screen) || "reports".equals(screen) || "platforms".equals(screen) || "accounts".equals(screen)) {
                renderBody();
            }
            saveOfflineSnapshotQuietly();
        });
    }

    private void recordActualSamples() {
        long now = SystemClock.elapsedRealtime();
        long receivedBytes = 0;
        for (StreamChannel channel : channels) receivedBytes += Math.max(0, channel.bytesReceived);
        if (lastSampleTime > 0 && now > lastSampleTime) {
            double elapsedSeconds = (now - lastSampleTime) / 1000.0;
            if (system.has("cpu_percent") && !system.isNull("cpu_percent")) {
                addSample(cpuSamples, (float) system.optDouble("cpu_percent", 0));
            }
            if (system.has("memory_percent") && !system.isNull("memory_percent")) {
                addSample(memorySamples, (float) system.optDouble("memory_percent", 0));
            }
            double mbps = lastReceivedBytes < 0 ? 0 :
                    Math.max(0, receivedBytes - lastReceivedBytes) * 8.0 / elapsedSeconds / 1_000_000;
            addSample(networkSamples, (float) mbps);
        }
        lastSampleTime = now;
        lastReceivedBytes = receivedBytes;
    }

    private void addSample(List<Float> values, float value) {
        values.add(Math.max(0, value));
        while (values.size() > 12) values.remove(0);
    }

    private void execute(Work work, Failure failure) {
        execute(work, failure, result -> { });
    }

    private void execute(Work work, Failure failure, Success success) {
        // Work started for an older session is dropped.
        final int generation = sessionGeneration;
        executor.execute(() -> {
            if (generation != sessionGeneration) return;
            try {
                JSONObject result = work.run();
                handler.post(() -> {
                    if (generation != sessionGeneration || isDestroyed()) return;
                    success.done(result);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (generation != sessionGeneration || isDestroyed()) return;
                    if (signedIn && error instanceof ApiClient.ApiException
                            && ((ApiClient.ApiException) error).code == 401) {
                        requireFreshSignIn();
                    } else {
                        failure.failed(error);
                    }
                });
            }
        });
    }

    private void requireFreshSignIn() {
        SecureStore.Credentials previous = credentials;
        store.clear();
        credentials = previous == null ? null : new SecureStore.Credentials(previous.url, previous.username, "");
        sessionGeneration++;
        handler.removeCallbacks(refreshLoop);
        busy = false;
        refreshing = false;
        if (api != null) api.setSessionToken("");
        api = null;
        stopVideo();
        clearSessionData();
        signedIn = false;
        screen = "login";
        showLogin();
        toast("انتهت الجلسة أو تم تعطيل الحساب. سجّل الدخول مجددًا.");
    }

    private void clearSessionData() {
        offlineMode = false;
        offlineSavedAt = 0;
        stopVideo();
        channels.clear();
        system = new JSONObject();
        me = new JSONObject();
        stats = new JSONObject();
        platformList = new JSONArray();
        integrationList = new JSONArray();
        accountList = new JSONArray();
        avatarCache.clear();
        selectedId = -1;
        accountFilter = "";
        filter = "الكل";
        chosenAvatar = null;
        pendingAvatarPreview = null;
        cpuSamples.clear();
        memorySamples.clear();
        networkSamples.clear();
        lastSampleTime = 0;
        lastReceivedBytes = -1;
    }

    private StreamChannel findChannel(int id) {
        for (StreamChannel channel : channels) if (channel.id == id) return channel;
        return null;
    }
    private int liveCount() { int count = 0; for (StreamChannel channel : channels) if (channel.live) count++; return count; }
    private int countRelays() { int count = 0; for (StreamChannel channel : channels) count += channel.relayCount; return count; }

    private void startPreviewKeepAlive() {
        if (previewKeepAliveStarted || !resumed) return;
        if (Build.VERSION.SDK_INT >= 33
                && !notificationPermissionPrompted
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionPrompted = true;
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 3101);
        }
        try {
            startForegroundService(new Intent(this, PreviewKeepAliveService.class));
            previewKeepAliveStarted = true;
        } catch (RuntimeException e) {
            toast("تعذر إبقاء معاينة WebRTC نشطة بالخلفية؛ ستعمل أثناء بقاء التطبيق ظاهرًا.");
        }
    }

    private void stopPreviewKeepAlive() {
        if (!previewKeepAliveStarted) return;
        try {
            stopService(new Intent(this, PreviewKeepAliveService.class));
        } catch (RuntimeException ignored) {
        }
        previewKeepAliveStarted = false;
    }

    private void stopVideo() {
        stopPreviewKeepAlive();
        restorePreviewAudioRoute();
        previewStarted = false;
        previewConnecting = false;
        previewUsingHls = false;
        previewChannelId = -1;
        rtcRecoveryAttempts = 0;
        lastRtcVideoFrameAt = 0;
        stopRtcSession();
        if (videoView != null) {
            try { videoView.stopPlayback(); } catch (Exception ignored) { }
            videoView = null;
        }
        previewMediaPlayer = null;
        if (rtcRenderer != null) {
            try { if (rtcRendererInitialized) rtcRenderer.release(); } catch (Exception ignored) { }
            if (rtcRenderer.getParent() instanceof ViewGroup) {
                ((ViewGroup) rtcRenderer.getParent()).removeView(rtcRenderer);
            }
            rtcRenderer = null;
            rtcRendererInitialized = false;
        }
        previewFrame = null;
        previewWatchUrl = "";
        detailLiveLabel = null;
        videoMessage = null;
        dashboardPreviewHint = null;
        dashboardPreviewName = null;
        dashboardPreviewState = null;
        dashboardChannelStrip = null;
        dashboardTrafficHost = null;
        dashboardTotal = null;
        dashboardLive = null;
        dashboardRelays = null;
        dashboardTrafficValue = null;
        dashboardGreetingState = null;
        previewMuteButton = null;
        previewOutputButton = null;
        previewVolumeSlider = null;
        previewVolumeValue = null;
        previewStatusView = null;
        previewControlDock = null;
        spectrumMeter = null;
        previewSourceLive = false;
        sharedStageCard = null;
        dashboardRelayState = null;
        dashboardStartRelayButton = null;
        dashboardStopRelayButton = null;
        dashboardChannelSignature = "";
        dashboardPreviewId = -1;
        sharedStageCard = null;
        dashboardRelayState = null;
        dashboardStartRelayButton = null;
        dashboardStopRelayButton = null;
        dashboardChannelSignature = "";
        dashboardPreviewId = -1;
    }

    private boolean isHttps(String value) {
        try { return "https".equalsIgnoreCase(new URI(value.trim()).getScheme()) && new URI(value.trim()).getHost() != null; }
        catch (Exception error) { return false; }
    }

    private void copy(String value, String label) {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(label, value));
        toast("تم نسخ " + label);
    }

    private void share(String value, String subject) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, value);
        startActivity(Intent.createChooser(shareIntent, "مشاركة الرابط"));
    }

    private void showError(Exception error) {
        String raw = error.getMessage();
        String message = raw == null || raw.isEmpty() ? "تعذر الاتصال بالخادم." : raw;
        new AlertDialog.Builder(this)
                .setTitle("تعذر إتمام العملية")
                .setMessage(message)
                .setPositiveButton("حسنًا", null)
                .show();
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    private void applySystemInsets(View root) {
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int safeTop;
            int safeBottom;
            int leftInset;
            int rightInset;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                safeTop = safe.top;
                safeBottom = safe.bottom;
                leftInset = safe.left;
                rightInset = safe.right;
            } else {
                safeTop = insets.getStableInsetTop();
                safeBottom = insets.getStableInsetBottom();
                leftInset = insets.getStableInsetLeft();
                rightInset = insets.getStableInsetRight();
            }
            view.setPadding(left + leftInset, top + safeTop, right + rightInset, bottom + safeBottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    private LinearLayout card() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(13), dp(12), dp(13), dp(12));
        panel.setBackground(round(SURFACE, 20, BORDER));
        panel.setElevation(dp(2));
        return panel;
    }

    private LinearLayout row() {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        return line;
    }

    private LinearLayout metric(String label, String value, int accent) {
        LinearLayout box = card();
        box.setPadding(dp(10), dp(10), dp(10), dp(10));
        box.addView(text(label, 10, MUTED, true));
        box.addView(text(value, 18, accent, true), spaced(0, 4, 0, 0));
        return box;
    }

    private TextView statusPill(String label, int accent) {
        TextView pill = text("●  " + label, 9, accent, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(7), dp(4), dp(7), dp(4));
        int color = accent == GREEN ? (darkMode ? Color.rgb(24, 55, 54) : Color.rgb(232, 247, 239)) : (accent == BLUE ? platformTint("facebook") : (accent == RED ? platformTint("youtube") : SOFT));
        pill.setBackground(round(color, 16, color));
        return pill;
    }

    private TextView empty(String value) {
        TextView label = text(value, 13, MUTED, false);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(18), dp(22), dp(18), dp(22));
        label.setBackground(round(SURFACE, 12, BORDER));
        return label;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        label.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return label;
    }
}
