/*
 * Runs the studio client from one activity that builds every screen in code: login, a startup
 * screen for remembered sign-in, and a shell of header, pinned preview, a body picked by the
 * screen field and bottom navigation. Server calls run on a one-thread executor and post back to
 * the main handler, where a changed sessionGeneration discards results from an earlier session.
 * While resumed and online, refreshLoop refetches data every five seconds. The preview negotiates
 * a receive-only WebRTC session over WHEP, retries with relay-only ICE or lower quality, then
 * falls back to HLS. A saved snapshot gives a read-only offline view when the network fails.
 */
package com.elvero.streamhub.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Most state here is read and changed on the main thread, and worker tasks hand results back
 * through handler.post. The exceptions are the volatile fields, the two concurrent snapshot maps,
 * and the WebRTC factory and EGL context, which ensureRtcEngine creates on the WHEP worker while
 * holding this object's lock.
 */
public final class MainActivity extends Activity {
    /**
     * Prefilled as the server address on the login and settings forms whenever no credentials are
     * stored.
     */
    private static final String DEFAULT_URL = "https://studio.streamhub.example";
    /**
     * Request code for the image picker started by openAvatarPicker; onActivityResult ignores any
     * result that carries a different code.
     */
    private static final int PICK_AVATAR = 4812;
    /**
     * Static so that the native WebRTC initialization in ensureRtcEngine runs once per process,
     * even when the activity is recreated. It is read and set only while holding the
     * MainActivity.class lock.
     */
    private static boolean rtcNativeInitialized;

    /**
     * Palette values are plain fields rather than constants because applyUiPalette overwrites them
     * for light or dark mode. Each view copies a colour when it is built, so a palette change
     * shows only on views built afterwards; that is why toggleStudioTheme rebuilds the current
     * screen.
     */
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
    private int BLACK = Color.BLACK;
    /**
     * Main-looper handler that carries every result from worker threads back to the UI and
     * schedules all timers: the refresh loop, the WebRTC timeouts, retries, frame watchdog and
     * keepalives.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only once registerReceiver succeeds, so onDestroy unregisters only a receiver that was
     * actually registered.
     */
    private boolean stopPreviewReceiverRegistered = false;

    /**
     * Receives the stop-preview broadcast registered in registerPreviewStopReceiver. It tears down
     * playback first, which also releases the keep-alive service and the audio route, and then
     * closes the activity together with its task.
     */
    private final BroadcastReceiver stopPreviewReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            stopVideo();
            finishAndRemoveTask();
        }
    };

    /**
     * Single worker for server API calls, so login, refresh, posts and avatar downloads run one at
     * a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Self-rescheduling refresh: each run posts the next one five seconds later. Once the activity
     * pauses, signs out or goes offline the run returns without reposting, which ends the chain.
     * onResume and both sign-in paths remove any pending run before posting a new one, so two
     * chains never overlap.
     */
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
    /**
     * Encrypted storage for credentials and the offline snapshot. credentials mirrors what is
     * remembered and is null when the user chose not to be remembered or has logged out.
     */
    private SecureStore store;
    private SecureStore.Credentials credentials;
    /**
     * Authenticated client for the current session; null while signed out or offline, so callers
     * copy it into a local before handing it to a worker.
     */
    private ApiClient api;
    private boolean signedIn = false;
    private boolean resumed = false;
    /**
     * busy allows one user-started operation at a time, such as sign-in, a posted command or an
     * OAuth start; refreshing separately stops refreshData from overlapping itself.
     */
    private boolean busy = false;
    private boolean refreshing = false;
    /**
     * True while showing the cached snapshot. Refreshes, posted commands and previews are all
     * refused until a fresh sign-in succeeds; offlineSavedAt holds when that snapshot was written.
     */
    private boolean offlineMode = false;
    private long offlineSavedAt = 0L;

    /**
     * Screen key read by renderBody and the navigation: login, startup, dashboard, channels,
     * detail, reports, settings, platforms or accounts.
     */
    private String screen = "login";
    /**
     * Channel-list filter. It holds one of the three filter button labels, and renderChannels
     * compares it with those exact strings, so the labels and this default must stay identical.
     */
    private String filter = "الكل";
    /**
     * Channel id shown by the detail screen, or -1 when none is chosen; renderDetails returns to
     * the channel list if that channel no longer exists.
     */
    private int selectedId = -1;

    /**
     * Server data replaced wholesale by sign-in and by each refresh, and emptied by
     * clearSessionData when a session ends or changes.
     */
    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject system = new JSONObject();
    private JSONObject me = new JSONObject();
    private JSONObject stats = new JSONObject();
    private JSONArray platformList = new JSONArray();
    private JSONArray integrationList = new JSONArray();
    private JSONArray accountList = new JSONArray();
    /**
     * Decoded avatars keyed by user id. The cache is cleared after any post under /api/users/ and
     * on every session change, so a replaced picture is fetched again.
     */
    private final Map<Integer, Bitmap> avatarCache = new HashMap<>();
    /**
     * Compressed JPEG bytes from the last picked image. A user or profile dialog resets it when it
     * opens and sends it as base64 when it saves.
     */
    private byte[] chosenAvatar;
    private String chosenAvatarMime = "image/jpeg";
    /**
     * Preview and status views of the avatar picker currently on screen; onActivityResult writes
     * the picked image and a status line into them.
     */
    private ImageView pendingAvatarPreview;
    private TextView pendingAvatarState;
    /**
     * Search text for the accounts and platforms lists. Keeping it in fields lets the filtered
     * list survive the full rebuild that each refresh performs.
     */
    private String accountFilter = "";
    private String platformFilter = "";
    private boolean showPlatformSearch = false;

    /**
     * References into the dashboard and detail screens so that refreshes can patch text in place
     * without a rebuild. stopVideo nulls them, and every use checks for null first.
     */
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
    /**
     * Channel chosen for the pinned preview; -1 lets dashboardChannel fall back to the first live
     * channel or to the first channel.
     */
    private int dashboardPreviewId = -1;
    /**
     * Fingerprint of the channel strip last built. updateDashboardChannels rebuilds the strip only
     * when the fingerprint changes, which keeps the strip's scroll position and views across
     * refreshes.
     */
    private String dashboardChannelSignature = "";
    private LinearLayout destinationsSection;
    private TextView detailLiveLabel;
    private TextView detailStatusPill;
    private TextView detailTitle;
    private Button relayButton;
    /**
     * Preview card kept across showShell calls so navigation moves the running player into the new
     * layout instead of rebuilding it; stopVideo clears it.
     */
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
    /**
     * Requested WebRTC quality: source, 480 or 360. scheduleRtcReconnect lowers it one step at a
     * time, and a channel change or manual reconnect resets it to source.
     */
    private String previewQuality = "source";
    /**
     * Channel currently loaded into the preview, -1 when stopped; compared with the chosen channel
     * to decide whether playback must restart.
     */
    private int previewChannelId = -1;
    /**
     * previewStarted marks an active preview of any kind, previewConnecting the window while the
     * WHEP worker prepares the engine, and previewUsingHls the fallback player.
     */
    private boolean previewStarted = false;
    private boolean previewConnecting = false;
    private boolean previewUsingHls = false;
    private boolean previewKeepAliveStarted = false;
    private boolean notificationPermissionPrompted = false;
    /**
     * lastSpectrumUpdate is read and written by the audio sink off the main thread to throttle the
     * spectrum analysis to at most one pass every 100 ms.
     */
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
    /**
     * Incremented by stopRtcSession and by each new peer connection. Every timer, SDP callback and
     * track callback captures the value and does nothing once it differs, so work from a torn-down
     * connection cannot touch the current one.
     */
    private volatile int rtcGeneration;
    private volatile boolean rtcIceConnected;
    private Runnable rtcKeepalive;
    private String rtcKeepaliveUrl;
    /**
     * Guards sendWhepOffer so the offer is posted at most once per peer; stopRtcSession resets it.
     */
    private boolean rtcOfferSent;
    private PeerConnection rtcPeer;
    private SurfaceViewRenderer rtcRenderer;
    /**
     * Records whether init has run, so ensureRtcRenderer initialises the renderer only once and
     * stopVideo calls release only for an initialised renderer.
     */
    private boolean rtcRendererInitialized;
    private Runnable rtcRetry;
    private String rtcSessionUrl;
    private Runnable rtcTimeout;
    private VideoSink rtcVideoSink;
    private VideoTrack rtcVideoTrack;
    private String rtcVideoTrackId;
    private String rtcWhepUrl;
    /**
     * Consecutive WebRTC recovery attempts. It is reset by the first decoded frame, a channel
     * change, a manual reconnect or an automatic retry from HLS, and compared with
     * WEBRTC_MAX_RETRIES before switching to HLS.
     */
    private int rtcRecoveryAttempts = 0;
    /**
     * When true, the next connection uses relay-only ICE, but only if the server supplied a TURN
     * entry with credentials; otherwise startRtcConnection resets it to false.
     */
    private boolean rtcForceRelay = false;
    /**
     * Elapsed-realtime stamp of the last video frame, written by the video sink off the main
     * thread and read by the frame watchdog; 0 means no frame has arrived yet.
     */
    private volatile long lastRtcVideoFrameAt = 0L;

    /**
     * Two threads for channel thumbnails, so snapshot downloads never wait behind API calls and
     * one slow download does not hold up the other.
     */
    private final ExecutorService snapshotExecutor = Executors.newFixedThreadPool(2);
    /**
     * Thumbnail cache and last-fetch times, keyed by "channel:" plus the channel id. snapshotCache
     * is written from the download threads, which is why concurrent maps are used.
     */
    private final ConcurrentHashMap<String, Bitmap> snapshotCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> snapshotFetchAt = new ConcurrentHashMap<>();
    /**
     * Rolling series for the reports charts, each capped at twelve points by addSample and cleared
     * on any session change.
     */
    private final List<Float> cpuSamples = new ArrayList<>();
    private final List<Float> memorySamples = new ArrayList<>();
    private final List<Float> networkSamples = new ArrayList<>();
    /**
     * Baseline for the network-rate sample: the previous sample time and the summed received
     * bytes; -1 marks that no byte count has been taken yet.
     */
    private long lastSampleTime = 0L;
    private long lastReceivedBytes = -1L;

    // يبدّل الوضع الليلي ويحفظه ثم يعيد بناء الواجهة الحالية.
    private void toggleStudioTheme() {
        darkMode = !darkMode;
        getSharedPreferences("streamhub_ui", MODE_PRIVATE).edit().putBoolean("dark", darkMode).apply();
        // setTheme alone does not recolour views that already exist, because colours come from the
        // palette fields at build time; applyUiPalette must run before the rebuild for the new
        // mode to show.
        setTheme(darkMode ? R.style.AppDarkTheme : R.style.AppTheme);
        applyUiPalette();
        if (signedIn) showShell(); else showLogin();
    }

    /**
     * Loaded from the UI preferences in onCreate before the palette is applied, so the first
     * screen already uses the saved mode.
     */
    private boolean darkMode = false;
    /**
     * Whether preview audio goes to the loudspeaker or the earpiece; persisted by
     * setPreviewSpeaker and restored in onCreate.
     */
    private boolean previewSpeakerOn = true;

    /**
     * Separate worker for WebRTC engine setup, WHEP HTTP calls and peer teardown, keeping these
     * off the main thread and out of the API queue. Being single-threaded, it runs a peer's close
     * before the engine disposal that onDestroy queues later.
     */
    private final ExecutorService whepExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bumped whenever a session ends or changes. execute and the sign-in paths capture it and drop
     * results that arrive after a change; it is volatile because worker threads read it.
     */
    private volatile int sessionGeneration = 0;

    /**
     * Order matters here: the palette must be set before the first screen is built because every
     * view reads it at creation, and the stored credentials then decide between a silent sign-in
     * behind the startup screen and the plain login form.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        previewSpeakerOn = getSharedPreferences("streamhub_ui", MODE_PRIVATE).getBoolean("preview_speaker", true);
        registerPreviewStopReceiver();
        darkMode = getSharedPreferences("streamhub_ui", MODE_PRIVATE).getBoolean("dark", false);
        // شريطا الحالة والتنقل أبيضان وأيقوناتهما داكنة.
        setTheme(darkMode ? R.style.AppDarkTheme : R.style.AppTheme);
        // Light bars are set first; applyUiPalette below replaces them with the page colour and
        // clears the light-icon flags when dark mode is on.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // load returns null when nothing usable is remembered, which leads straight to the login
        // form.
        store = new SecureStore(this);
        credentials = store.load();
        applyUiPalette();
        if (credentials != null) autoLoginRemembered();
        else showLogin();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Re-applies the chosen speaker or earpiece route for a running live preview when the
        // activity comes back.
        if (previewStarted && previewSourceLive) applyPreviewAudioRoute();
        if (signedIn) {
            // Offline, a reconnect is attempted only with a validated connection and no operation
            // in flight. The refresh loop is not restarted because every refresh would be refused
            // while offline.
            if (offlineMode) {
                if (credentials != null && hasValidatedInternet() && !busy) autoLoginRemembered();
                return;
            }
            // Re-renders the detail body when the preview frame reference has been cleared.
            if ("detail".equals(screen) && previewFrame == null) renderBody();
            refreshData(false);
            // Removing before posting means returning to the activity never leaves two refresh
            // chains running side by side.
            handler.removeCallbacks(refreshLoop);
            handler.postDelayed(refreshLoop, 5000);
        }
    }

    @Override protected void onPause() {
        // Clearing resumed stops the refresh chain and makes a pending WebRTC start abandon
        // itself, since both check this flag.
        resumed = false;
        handler.removeCallbacks(refreshLoop);
        super.onPause();
    }

    /**
     * Teardown order: unregister the receiver, invalidate session callbacks, stop playback (which
     * queues the peer close on the WHEP worker), stop both API pools, then queue factory and EGL
     * release behind that close.
     */
    @Override protected void onDestroy() {
        if (stopPreviewReceiverRegistered) {
            try { unregisterReceiver(stopPreviewReceiver); } catch (RuntimeException ignored) {}
            stopPreviewReceiverRegistered = false;
        }
        // يُبطل نتائج الشبكة المعلّقة حتى لا تُطبَّق على واجهة أُغلقت.
        sessionGeneration++;
        stopVideo();
        executor.shutdownNow();
        snapshotExecutor.shutdownNow();
        // Runs on the WHEP worker so it follows the peer close and dispose already queued by
        // stopVideo. The lock matches ensureRtcEngine, which creates these same objects on that
        // worker.
        submitWhepTask(() -> { synchronized (this) {
            if (rtcFactory != null) { try { rtcFactory.dispose(); } catch (Exception ignored) {} rtcFactory = null; }
            if (rtcEgl != null) { try { rtcEgl.release(); } catch (Exception ignored) {} rtcEgl = null; }
        }});
        // shutdown, not shutdownNow, lets the queued cleanup finish; any later submitWhepTask call
        // is rejected by the executor and runs on its own thread instead.
        whepExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Detail goes back to the channel list and any other signed-in screen back to the dashboard;
     * only from the dashboard or while signed out does the default back handling close the
     * activity.
     */
    @Override public void onBackPressed() {
        if ("detail".equals(screen)) { screen = "channels"; showShell(); return; }
        if (signedIn && !"dashboard".equals(screen)) { screen = "dashboard"; showShell(); return; }
        super.onBackPressed();
    }

    /* ----------------------------- Shell ----------------------------- */

    private LinearLayout createStudioHeader(boolean interactive) {
        // Builds the gradient brand bar. Profile, theme, reports and settings actions appear only
        // when the header is interactive and the dashboard is showing; a non-interactive header
        // shows a lock instead, and other interactive screens show the brand alone.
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
        // Rebuilds the whole window as the login form and marks the user signed out. The fields
        // are prefilled from remembered credentials when present, otherwise from defaults.
        signedIn = false; screen = "login";
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(PAGE); setContentView(root);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER); content.setPadding(dp(22), dp(20), dp(22), dp(20));
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        applySystemInsets(root);
        loginUrl = new EditText(this);
        loginUrl.setText(credentials == null ? DEFAULT_URL : credentials.url);
        LinearLayout panel = card(); panel.setPadding(dp(20), dp(20), dp(20), dp(19)); panel.setElevation(dp(5));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // On screens wider than 540dp the panel is fixed at 440dp. For example, a 600dp-wide
        // tablet gets a centred 440dp panel, while a 411dp phone keeps the full-width panel.
        DisplayMetrics loginMetrics = getResources().getDisplayMetrics(); if ((int) (loginMetrics.widthPixels / loginMetrics.density) > 540) { panelParams.width = dp(440); }
        LinearLayout brand = new LinearLayout(this); brand.setOrientation(LinearLayout.VERTICAL); brand.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_streamhub); brand.addView(logo, lp(dp(54), dp(54)));
        TextView word = text("STREAMHUB", 21, TEXT, true); word.setLetterSpacing(0.045f); word.setGravity(Gravity.CENTER); brand.addView(word, spaced(0,9,0,17));
        panel.addView(brand);
        panel.addView(fieldGroup("رابط الخادم (HTTPS)", loginUrl), spaced(0,0,0,11));
        loginUser = edit("اسم المستخدم", credentials == null ? "admin" : credentials.username, false);
        // User names are laid out and typed left to right even inside the right-to-left layout,
        // with padding matched to the other fields.
        loginUser.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); loginUser.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_LTR); loginUser.setPadding(dp(14), dp(8), dp(14), dp(8)); panel.addView(loginUser, spaced(0,0,0,11));
        loginPassword = edit("كلمة المرور", "", true);
        // The password is restored only when one is stored. requireFreshSignIn keeps the address
        // and username but blanks the password, so after an expired session this field stays
        // empty.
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
        panel.addView(rememberLogin, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        panel.addView(text("تُحفظ بيانات الدخول مشفّرة على هذا الجهاز.", 10, MUTED, false), spaced(0,0,0,5));
        // Unchecking forgets stored credentials immediately, before any login is attempted;
        // checking the box again restores nothing.
        rememberLogin.setOnCheckedChangeListener((button, checked) -> { if (!checked) { store.clear(); credentials = null; } });
        Button login = button("دخول", BLUE, Color.WHITE);
        LinearLayout.LayoutParams loginParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        loginParams.topMargin = dp(8);
        panel.addView(login, loginParams);
        login.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); doLogin(login); });
        content.addView(panel, panelParams);
    }

    private LinearLayout fieldGroup(String label, EditText field) {
        // Stacks a small bold label above the field, with the field held at a fixed 44dp height.
        LinearLayout group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL); group.addView(text(label, 10, MUTED, true), spaced(1,0,1,3)); group.addView(field, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(44))); return group;
    }

    private void doLogin(Button button) {
        // Validates input on the main thread, then runs the whole sign-in on the API worker: login
        // for a session token, then profile, channels, stats, platforms and integrations. Nothing
        // is applied unless every request succeeds.
        if (busy) return;
        String url = loginUrl.getText().toString().trim();
        String user = loginUser.getText().toString().trim();
        String password = loginPassword.getText().toString();
        boolean remember = rememberLogin != null && rememberLogin.isChecked();
        // Only https addresses with a host pass isHttps, so plain http or an address without a
        // host is rejected before any network call.
        if (!isHttps(url)) { toast("يجب أن يبدأ الرابط بـ https://"); return; }
        if (user.isEmpty() || password.isEmpty()) { toast("أدخل اسم المستخدم وكلمة المرور."); return; }
        busy = true; button.setEnabled(false); button.setText("جارٍ الاتصال…");
        // Captured so that a result arriving after logout, an account switch or destroy is
        // ignored.
        final int generation = sessionGeneration;
        executor.execute(() -> {
            try {
                ApiClient client = new ApiClient(url, user, password);
                JSONObject loginBody = new JSONObject(); loginBody.put("username", user); loginBody.put("password", password);
                JSONObject loginResult = client.request("POST", "/api/auth/login", loginBody);
                String token = loginResult.optString("session_token", "");
                // A response without session_token is treated as a failure rather than continuing
                // without a session.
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
                    // Wipes the previous session's data and preview before the new data goes in;
                    // this also clears offline mode and the stored snapshot time.
                    clearSessionData();
                    credentials = remember ? new SecureStore.Credentials(url, user, password) : null;
                    api = client; this.me = me.optJSONObject("user") == null ? new JSONObject() : me.optJSONObject("user");
                    this.channels = StreamChannel.fromResponse(channels); this.stats = stats;
                    platformList = platforms.optJSONArray("platforms") == null ? new JSONArray() : platforms.optJSONArray("platforms");
                    integrationList = integrations.optJSONArray("integrations") == null ? new JSONArray() : integrations.optJSONArray("integrations");
                    // showShell runs before the snapshot save because saveOfflineSnapshotQuietly
                    // requires signedIn. With remember unchecked, credentials is null and no
                    // snapshot is written for this session.
                    signedIn = true; offlineMode = false; screen = "dashboard"; busy = false; showShell(); saveOfflineSnapshotQuietly(); refreshData(false);
                    // The refresh chain starts here only when resumed; otherwise onResume starts
                    // it.
                    handler.removeCallbacks(refreshLoop); if (resumed) handler.postDelayed(refreshLoop, 5000);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (generation != sessionGeneration || isDestroyed()) return;
                    busy = false;
                    button.setEnabled(true);
                    button.setText("دخول");
                    // Connection-level failures open the saved snapshot if it belongs to the same
                    // user; any other failure shows the error and leaves the form usable.
                    if (isOfflineFailure(error) && tryEnterOffline(user)) return;
                    showError(error);
                });
            }
        });
    }

    private void showShell() {
        // Rebuilds the signed-in window each time it is called; navigation, sign-in, profile
        // updates and theme changes all come through here.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAGE);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setContentView(root);
        applySystemInsets(root);

        // The header and player stay pinned. The inner content owns its own vertical scrolling,
        // so the bottom navigation always remains visible.
        root.addView(createStudioHeader(true), lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
        // The offline banner sits above the preview, so the read-only state stays visible on every
        // screen.
        if (offlineMode) root.addView(offlineBanner(), spaced(10, 5, 10, 0));

        LinearLayout hero = stageCard();
        // A view can have only one parent, so the reused preview card is detached from the
        // previous root before being added to this one.
        if (hero.getParent() instanceof ViewGroup) ((ViewGroup) hero.getParent()).removeView(hero);
        root.addView(hero, spaced(10, 3, 10, 4));
        // Starts or keeps the preview for the chosen channel before the body is built.
        refreshPinnedPreview();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setBackgroundColor(PAGE);
        scroll.setClipToPadding(false);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(13), dp(14), dp(19));
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Floating bottom navigation bar with padding around it.
        FrameLayout navDock = new FrameLayout(this);
        navDock.setPadding(dp(12), dp(4), dp(12), dp(5));
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER);
        nav.setBackground(round(SURFACE, 27, BORDER));
        nav.setElevation(dp(9));
        nav.setPadding(dp(5), dp(4), dp(5), dp(4));
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        navParams.setMargins(dp(4), 0, dp(4), 0);
        navDock.addView(nav, navParams);
        addNav(nav, "الرئيسية", "dashboard", "home");
        // The accounts tab appears only for users allowed to manage users, so the bar has four or
        // five tabs.
        if (canManageUsers()) addNav(nav, "الحسابات", "accounts", "user");
        addNav(nav, "البث والقنوات", "channels", "radio");
        addNav(nav, "المنصات", "platforms", "globe");
        addNav(nav, "التقارير", "reports", "chart");
        root.addView(navDock, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(76)));
        // Runs last because renderBody writes into body, which is created above.
        renderBody();
    }

    private void applyUiPalette() {
        // Sets every palette colour for the current mode, then matches the system bars:
        // page-coloured bars with light icons in dark mode, white bars with dark icons otherwise.
        // BLACK is set to white in dark mode.
        if (darkMode) {
            PAGE = Color.rgb(15, 17, 39); SURFACE = Color.rgb(25, 28, 57);
            SOFT = Color.rgb(32, 35, 67); BLUE = Color.rgb(151, 102, 255);
            CYAN = Color.rgb(111, 157, 255); GREEN = Color.rgb(69, 211, 166);
            RED = Color.rgb(255, 106, 148); TEXT = Color.rgb(244, 242, 255);
            MUTED = Color.rgb(174, 178, 209); BORDER = Color.rgb(47, 50, 87); BLACK = Color.WHITE;
        } else {
            PAGE = Color.rgb(245, 245, 252); SURFACE = Color.WHITE; SOFT = Color.rgb(248, 247, 253);
            BLUE = Color.rgb(105, 61, 242); CYAN = Color.rgb(91, 108, 248); GREEN = Color.rgb(29, 173, 134);
            RED = Color.rgb(219, 69, 101); TEXT = Color.rgb(24, 29, 53); MUTED = Color.rgb(116, 123, 153);
            BORDER = Color.rgb(231, 232, 245); BLACK = Color.BLACK;
        }
        getWindow().setStatusBarColor(darkMode ? PAGE : Color.WHITE);
        getWindow().setNavigationBarColor(darkMode ? PAGE : Color.WHITE);
        // Passing 0 in dark mode clears the light-bar flags, which turns the status and navigation
        // icons light.
        getWindow().getDecorView().setSystemUiVisibility(
                darkMode ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    private void addHeaderAction(LinearLayout parent, String iconName, String description, View.OnClickListener action) {
        // A 38dp touch target with a translucent white ripple; each click plays haptic feedback
        // before running the action.
        FrameLayout target = new FrameLayout(this);
        target.setBackground(ripple(round(Color.TRANSPARENT, 14, Color.TRANSPARENT),
                Color.argb(45, 255, 255, 255)));
        target.addView(new IconView(iconName, Color.rgb(232, 232, 255)), new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        target.setContentDescription(description);
        parent.addView(target, lp(dp(38), dp(38)));
        target.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); action.onClick(v); });
    }

    private void addNav(LinearLayout nav, String label, String target, String iconName) {
        // Compared with the screen field, so the highlighted tab follows whichever screen the
        // shell is being built for.
        boolean active = target.equals(screen);
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        // The active tab gets a gradient icon pill and a colored, bold label.
        FrameLayout iconSlot = new FrameLayout(this);
        if (active) iconSlot.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] { Color.rgb(133,82,255), Color.rgb(84,66,236)}));
        iconSlot.addView(new IconView(iconName, active ? Color.WHITE : MUTED), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        item.addView(iconSlot, lp(dp(46), dp(36)));
        TextView caption = text(label, 8, active ? BLUE : MUTED, active);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(1); caption.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(caption, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        item.setContentDescription(label);
        // Switching tabs rebuilds the shell, then asks for fresh data for the new screen.
        item.setOnClickListener(v -> { screen = target; showShell(); refreshData(false); });
        nav.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }

    private Drawable ripple(Drawable content, int color) {
        return new RippleDrawable(ColorStateList.valueOf(color), content, null);
    }

    private void accountMenu(View anchor) {
        // Menu items are matched by title text, so the added titles and the comparisons must stay
        // identical; any title other than settings or profile leads to the logout confirmation.
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("الملف الشخصي");
        menu.getMenu().add("الإعدادات");
        menu.getMenu().add("تسجيل الخروج");
        menu.setOnMenuItemClickListener(item -> {
            String label = item.getTitle().toString();
            if (label.equals("الإعدادات")) { screen = "settings"; showShell(); }
            else if (label.equals("الملف الشخصي")) profileDialog(); else confirmLogout();
            return true;
        });
        menu.show();
    }

    private void addNav(LinearLayout nav, String label, String target) {
        // Variant that uses the target key as the icon kind and a tinted pill for the active tab;
        // IconView draws the dashboard, accounts, platforms and channels keys directly.
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(3), dp(3), dp(3), dp(2));
        boolean active = target.equals(screen);
        item.setBackground(round(active ? Color.rgb(241, 240, 255) : Color.TRANSPARENT, 13, Color.TRANSPARENT));
        item.addView(new IconView(target, active ? BLUE : MUTED), lp(dp(22), dp(22)));
        TextView caption = text(label, 10, active ? BLUE : MUTED, active);
        caption.setGravity(Gravity.CENTER);
        item.addView(caption, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
        nav.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        item.setOnClickListener(v -> { screen = target; showShell(); refreshData(false); });
    }

    private View offlineBanner() {
        // Retry repeats the remembered sign-in when credentials exist; otherwise it returns to the
        // login form.
        LinearLayout banner = row();
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(10), dp(6), dp(10), dp(6));
        banner.setBackground(round(Color.rgb(255, 244, 224), 14, Color.rgb(246, 213, 154)));
        TextView label = text("لا يوجد إنترنت · البيانات المحفوظة للقراءة فقط", 10,
                Color.rgb(133, 83, 12), true);
        banner.addView(label, new LinearLayout.LayoutParams(0, dp(34), 1f));
        Button retry = button("إعادة الاتصال", Color.WHITE, BLUE);
        banner.addView(retry, lp(dp(96), dp(34)));
        retry.setOnClickListener(v -> {
            if (credentials != null) autoLoginRemembered(); else showLogin();
        });
        return banner;
    }

    private void showStartup() {
        // Placeholder shown while autoLoginRemembered works. signedIn stays false, so refreshData
        // does nothing in the meantime.
        signedIn = false; screen = "startup";
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER); root.setBackgroundColor(PAGE);
        root.setPadding(dp(26), dp(26), dp(26), dp(26));
        setContentView(root); applySystemInsets(root);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_streamhub);
        root.addView(logo, lp(dp(62), dp(62)));
        root.addView(text("STREAMHUB", 20, TEXT, true), spaced(0, 12, 0, 4));
        root.addView(text("جارٍ استعادة الدخول المحفوظ…", 12, MUTED, false),
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
    }

    private boolean hasValidatedInternet() {
        // Counts as online only when the active network offers internet and has been validated by
        // the system. Any runtime failure, such as a missing permission, counts as offline.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivity == null) return false;
            Network network = connectivity.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException ignored) { return false; }
    }

    // Network-level failures that allow falling back to the saved offline snapshot.
    private boolean isOfflineFailure(Exception error) {
        // Only these four connection-level exception types qualify; other failures, such as the
        // plain exceptions thrown for a missing session token, take the normal error path.
        return error instanceof UnknownHostException
                || error instanceof SocketTimeoutException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException;
    }

    private void autoLoginRemembered() {
        // Ignored while another operation runs or when nothing is remembered. The sign-in uses the
        // same request sequence as doLogin.
        if (credentials == null || busy) return;
        SecureStore.Credentials saved = credentials;
        int session = sessionGeneration;
        // offlineMode is cleared first so a retry from the offline banner starts as a clean online
        // attempt behind the startup screen.
        busy = true; offlineMode = false; showStartup();
        executor.execute(() -> {
            try {
                ApiClient nextApi = new ApiClient(saved.url, saved.username, saved.password);
                JSONObject login = new JSONObject();
                login.put("username", saved.username); login.put("password", saved.password);
                String sessionToken = nextApi.request("POST", "/api/auth/login", login).optString("session_token", "");
                if (sessionToken.isEmpty()) throw new Exception("لم يُرجع الخادم جلسة آمنة.");
                nextApi.setSessionToken(sessionToken);
                JSONObject nextMe = nextApi.request("GET", "/api/me", null);
                JSONObject nextChannels = nextApi.request("GET", "/api/channels", null);
                JSONObject nextStats = nextApi.request("GET", "/api/stats", null);
                JSONObject nextPlatforms = nextApi.request("GET", "/api/platforms", null);
                JSONObject nextIntegrations = nextApi.request("GET", "/api/integrations", null);
                handler.post(() -> {
                    if (session != sessionGeneration || isDestroyed()) return;
                    busy = false;
                    clearSessionData();
                    // credentials stay as saved; clearSessionData above does not touch them.
                    api = nextApi; credentials = saved;
                    JSONObject userPayload = nextMe.optJSONObject("user");
                    me = userPayload == null ? new JSONObject() : userPayload;
                    channels = StreamChannel.fromResponse(nextChannels); stats = nextStats;
                    platformList = nextPlatforms.optJSONArray("platforms") == null ? new JSONArray() : nextPlatforms.optJSONArray("platforms");
                    integrationList = nextIntegrations.optJSONArray("integrations") == null ? new JSONArray() : nextIntegrations.optJSONArray("integrations");
                    offlineMode = false; signedIn = true; screen = "dashboard"; showShell();
                    saveOfflineSnapshotQuietly();
                    refreshData(false); handler.removeCallbacks(refreshLoop);
                    if (resumed) handler.postDelayed(refreshLoop, 5000);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (session != sessionGeneration || isDestroyed()) return;
                    busy = false;
                    // A network failure falls back to the snapshot for this user; otherwise the
                    // login form opens, still prefilled from the remembered credentials.
                    if (isOfflineFailure(error) && tryEnterOffline(saved.username)) return;
                    showLogin();
                    // A 401 shows the server's message; any other failure shows a generic
                    // connectivity hint.
                    if (error instanceof ApiClient.ApiException
                            && ((ApiClient.ApiException) error).code == 401) showError(error);
                    else toast("تعذر الاتصال. سجّل الدخول مرة واحدة مع توفر الإنترنت لحفظ بيانات العمل.");
                });
            }
        });
    }

    private boolean tryEnterOffline(String expectedUser) {
        // Opens the saved snapshot only when its owner matches the expected user, compared
        // case-insensitively. It returns false when there is no snapshot or it cannot be read, and
        // the caller then shows the error.
        if (store == null) return false;
        JSONObject saved = store.loadOfflineSnapshot();
        if (saved == null || !expectedUser.equalsIgnoreCase(saved.optString("owner_username", ""))) return false;
        try {
            JSONObject savedUser = saved.optJSONObject("user");
            me = savedUser == null ? new JSONObject() : new JSONObject(savedUser.toString());
            // Never grant a cached client administrative authority. Offline mode is view-only.
            me.put("role", "viewer");
            JSONArray savedChannels = saved.optJSONArray("channels");
            // Channels are rebuilt through the same parser as live data by wrapping the cached
            // array in a channels object.
            channels = StreamChannel.fromResponse(new JSONObject().put("channels",
                    savedChannels == null ? new JSONArray() : savedChannels));
            stats = saved.optJSONObject("stats") == null ? new JSONObject() : saved.optJSONObject("stats");
            // Platform, integration, account and system data are not cached, so those screens show
            // empty states offline.
            system = new JSONObject(); platformList = new JSONArray(); integrationList = new JSONArray(); accountList = new JSONArray();
            // api is dropped so no request can be made; refreshData and postEndpoint also refuse
            // while offlineMode is set.
            api = null; offlineMode = true; offlineSavedAt = saved.optLong("saved_at", 0L);
            signedIn = true; busy = false; refreshing = false; screen = "dashboard"; selectedId = -1;
            // Any pending refresh is cancelled before the shell is shown.
            handler.removeCallbacks(refreshLoop); showShell();
            toast("لا يوجد اتصال بالإنترنت؛ فُتحت آخر بيانات محفوظة للقراءة فقط.");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void saveOfflineSnapshotQuietly() {
        // Writes only for an online, signed-in session with remembered credentials, so forgetting
        // the login also stops snapshot updates. Any failure is swallowed.
        if (store == null || credentials == null || !signedIn || offlineMode) return;
        try {
            JSONObject snapshot = new JSONObject();
            JSONObject owner = new JSONObject();
            // The stored user keeps only the username, full name and a viewer role;
            // tryEnterOffline forces viewer again when loading.
            owner.put("username", credentials.username);
            owner.put("full_name", me.optString("full_name", credentials.username));
            owner.put("role", "viewer");
            snapshot.put("owner_username", credentials.username);
            snapshot.put("saved_at", System.currentTimeMillis());
            snapshot.put("user", owner);

            JSONArray compactChannels = new JSONArray();
            // Only display fields of each channel and destination are kept; stream links and keys
            // are not copied into the snapshot.
            for (StreamChannel channel : channels) {
                JSONObject compact = new JSONObject();
                compact.put("id", channel.id); compact.put("name", channel.name);
                compact.put("live", channel.live); compact.put("relay_count", channel.relayCount);
                compact.put("relay_requested", channel.relayRequested);
                JSONArray destinations = new JSONArray();
                for (StreamChannel.Destination destination : channel.destinations) {
                    JSONObject cached = new JSONObject();
                    cached.put("id", destination.id); cached.put("name", destination.name);
                    cached.put("platform", destination.platform); cached.put("status", destination.status);
                    cached.put("broadcast_status", destination.broadcastStatus);
                    cached.put("enabled", destination.enabled);
                    destinations.put(cached);
                }
                compact.put("destinations", destinations);
                compactChannels.put(compact);
            }
            snapshot.put("channels", compactChannels);

            JSONObject compactStats = new JSONObject();
            JSONObject compactSummary = new JSONObject();
            JSONObject summary = stats.optJSONObject("summary");
            if (summary != null) {
                // Each count falls back to the local channel list when the server summary omits
                // it; without a summary object at all, the cached summary is empty.
                compactSummary.put("total_channels", summary.optInt("total_channels", channels.size()));
                compactSummary.put("live_channels", summary.optInt("live_channels", liveCount()));
                compactSummary.put("active_relays", summary.optInt("active_relays", countRelays()));
            }
            compactStats.put("summary", compactSummary);
            snapshot.put("stats", compactStats);
            store.saveOfflineSnapshot(snapshot);
            // Records the save time, which offline mode reads back.
            offlineSavedAt = snapshot.optLong("saved_at", 0L);
        } catch (Exception ignored) {
            // The snapshot is optional; a failed write is ignored.
        }
    }

    private void renderBody() {
        // Clears the body and draws the screen named by screen; an unknown key leaves the body
        // empty.
        if (body == null) return;
        body.removeAllViews();
        if ("dashboard".equals(screen)) renderDashboard();
        else if ("channels".equals(screen)) renderChannels();
        else if ("reports".equals(screen)) renderMonitor();
        else if ("settings".equals(screen)) renderSettings();
        else if ("platforms".equals(screen)) renderPlatforms();
        else if ("accounts".equals(screen)) renderAccounts();
        else if ("detail".equals(screen)) renderDetails();
    }

    private EditText fieldWithHint(ViewGroup group, CharSequence hint) {
        // Depth-first search for the first EditText whose hint equals the given one. refreshData
        // uses it to find the rebuilt twin of a field the user was typing in.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText && TextUtils.equals(hint, ((EditText) child).getHint())) return (EditText) child;
            EditText found = child instanceof ViewGroup ? fieldWithHint((ViewGroup) child, hint) : null;
            if (found != null) return found;
        }
        return null;
    }

    private void renderDashboard() {
        // A missing summary becomes an empty object, so each metric uses its local count instead.
        JSONObject summary = stats.optJSONObject("summary");
        if (summary == null) summary = new JSONObject();
        LinearLayout head = row();
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.addView(text("استوديو البث", 20, TEXT, true));
        titleBox.addView(text("مرحبًا، " + me.optString("full_name", me.optString("username", "المذيع")), 12, MUTED, false), spaced(0, 2, 0, 0));
        head.addView(titleBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Shows the live count when any channel is live, otherwise a ready label in the muted
        // colour.
        dashboardGreetingState = statusPill(liveCount() > 0 ? "LIVE · " + liveCount() : "جاهز للبث", liveCount() > 0 ? GREEN : MUTED);
        head.addView(dashboardGreetingState);
        body.addView(head, spaced(0, 0, 0, 11));
        LinearLayout qa = row();
        addQuickAction(qa, "تحديث", "refresh", v -> refreshData(true), SOFT, MUTED);
        addQuickAction(qa, "إيقاف الكل", "stop", v -> confirmStopFromStudio(), Color.rgb(247, 237, 248), RED);
        addQuickAction(qa, "تفاصيل", "radio", v -> {
            StreamChannel selected=dashboardChannel();
            if(selected!=null)openChannel(selected);
        }, Color.rgb(238, 235, 255), BLUE);
        body.addView(qa, spaced(0, 0, 0, 13));
        LinearLayout grid = row();
        LinearLayout totalMetric = compactMetric("القنوات", "" + summary.optInt("total_channels", channels.size()), BLUE);
        // compactMetric adds the label first and the value second, so child 1 is the value that
        // refreshDashboardUi later updates in place.
        dashboardTotal = (TextView) totalMetric.getChildAt(1);
        grid.addView(totalMetric, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout liveMetric = compactMetric("مباشر", "" + summary.optInt("live_channels", liveCount()), GREEN);
        dashboardLive = (TextView) liveMetric.getChildAt(1);
        grid.addView(liveMetric, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout relayMetric = compactMetric("الإعادات", "" + summary.optInt("active_relays", countRelays()), CYAN);
        dashboardRelays = (TextView) relayMetric.getChildAt(1);
        grid.addView(relayMetric, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(grid, spaced(0, 0, 0, 7));
        body.addView(sectionHeader("القنوات المباشرة", "اختر المصدر لعرض معاينته في المشغل الثابت أعلى الشاشة", "channels"), spaced(0, 2, 0, 6));
        HorizontalScrollView stripScroll = new HorizontalScrollView(this);
        stripScroll.setHorizontalScrollBarEnabled(false);
        stripScroll.setFillViewport(false);
        dashboardChannelStrip = new LinearLayout(this);
        dashboardChannelStrip.setOrientation(LinearLayout.HORIZONTAL);
        dashboardChannelStrip.setGravity(Gravity.CENTER_VERTICAL);
        dashboardChannelStrip.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Cleared so updateDashboardChannels builds the new strip instead of treating it as
        // unchanged.
        dashboardChannelSignature = "";
        stripScroll.addView(dashboardChannelStrip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(112)));
        body.addView(stripScroll, spaced(0, 0, 0, 10));
        updateDashboardChannels();
        if (canManageChannels()) {
            // Relay controls appear only for users who can manage channels.
            body.addView(dashboardRelayControls(), spaced(0, 0, 0, 10));
            updateDashboardRelayControls();
        }
        if (platformList.length() > 0) {
            body.addView(sectionHeader("وجهاتك", "اتصال المنصات الاجتماعية", "platforms"), spaced(1, 4, 1, 7));
            LinearLayout pw = row();
            // At most three platform tiles, in the order the server listed them.
            for (int i = 0; i < Math.min(3, platformList.length()); i++) {
                JSONObject p = platformList.optJSONObject(i);
                if (p != null)
                    pw.addView(platformTile(p), new LinearLayout.LayoutParams(0, dp(79), 1));
            }
            body.addView(pw, spaced(0, 0, 0, 10));
        }
        // Traffic gets its own host so refreshDashboardUi can redraw just this card on each
        // refresh.
        dashboardTrafficHost = new LinearLayout(this);
        dashboardTrafficHost.setOrientation(LinearLayout.VERTICAL);
        body.addView(dashboardTrafficHost, spaced(0, 0, 0, 5));
        renderDashboardTraffic(summary);
        refreshPinnedPreview();
    }

    private LinearLayout dashboardRelayControls(){
        // The link button opens the platforms screen; start and stop act on whichever channel
        // dashboardChannel returns at click time, each after a confirmation dialog.
        LinearLayout c=card();
        LinearLayout head=row();head.addView(text("التحكم بالمنصات",14,TEXT,true),new LinearLayout.LayoutParams(0,dp(28),1));
        dashboardRelayState=text("—",9,MUTED,false);head.addView(dashboardRelayState);c.addView(head);
        LinearLayout actions=row();
        Button link=button("ربط الحسابات",Color.rgb(239,235,255),BLUE),start=button("اتصال بالمنصات",GREEN,Color.WHITE),stop=button("تعطيل الإرسال",Color.rgb(255,237,239),RED);
        LinearLayout.LayoutParams linkParams=new LinearLayout.LayoutParams(0,dp(40),1);linkParams.setMargins(0,0,dp(3),0);LinearLayout.LayoutParams startParams=new LinearLayout.LayoutParams(0,dp(40),1);startParams.setMargins(dp(3),0,dp(3),0);LinearLayout.LayoutParams stopParams=new LinearLayout.LayoutParams(0,dp(40),1);stopParams.setMargins(dp(3),0,0,0);
        actions.addView(link,linkParams);actions.addView(start,startParams);actions.addView(stop,stopParams);c.addView(actions,spaced(0,8,0,0));
        link.setOnClickListener(v->{screen="platforms";showShell();refreshData(false);});
        dashboardStartRelayButton=start;dashboardStopRelayButton=stop;
        start.setOnClickListener(v->{StreamChannel target=dashboardChannel();if(target!=null)confirmRelay(target,true);});
        stop.setOnClickListener(v->{StreamChannel target=dashboardChannel();if(target!=null)confirmRelay(target,false);});
        return c;
    }private void updateDashboardRelayControls(){
        // Start is enabled for a manager only when the channel is live, has an enabled destination
        // and is not already relaying to all; stop is enabled while any relay is requested. A live
        // channel with two enabled destinations and nothing requested enables start and disables
        // stop; disabled buttons fade to 48% opacity.
        if(dashboardRelayState==null)return;
        StreamChannel selected=dashboardChannel();
        if(selected==null){dashboardRelayState.setText("اختر قناة");if(dashboardStartRelayButton!=null)dashboardStartRelayButton.setEnabled(false);if(dashboardStopRelayButton!=null)dashboardStopRelayButton.setEnabled(false);return;}
        // Counts enabled destinations for the status line and the start condition.
        int enabled=0;for(StreamChannel.Destination d:selected.destinations)if(d.enabled)enabled++;
        dashboardRelayState.setText(selected.name+" · "+(selected.relayRequested?"إرسال وجهة نشط":"الإرسال متوقف")+" · "+enabled+" مفعلة");
        if(dashboardStartRelayButton!=null){dashboardStartRelayButton.setEnabled(canManageChannels()&&selected.live&&enabled>0&&!selected.relayAllRequested);dashboardStartRelayButton.setAlpha(dashboardStartRelayButton.isEnabled()?1F:.48F);}
        if(dashboardStopRelayButton!=null){dashboardStopRelayButton.setEnabled(canManageChannels()&&(selected.relayRequested||selected.relayAllRequested));dashboardStopRelayButton.setAlpha(dashboardStopRelayButton.isEnabled()?1F:.48F);}
    }

    private void renderDashboardTraffic(JSONObject summary) {
        // Rebuilds the traffic card inside its host. The rate keeps one optional decimal, so
        // 1234.56 becomes 1234.6 kbps; without incoming_kbps a dash is shown.
        if (dashboardTrafficHost == null)
            return;
        dashboardTrafficHost.removeAllViews();
        LinearLayout traffic = card();
        LinearLayout head = row();
        head.addView(text("حركة الإدخال", 13, TEXT, true), new LinearLayout.LayoutParams(0, dp(28), 1));
        dashboardTrafficValue = text(summary != null && summary.has("incoming_kbps") ? new DecimalFormat("0.#").format(summary.optDouble("incoming_kbps", 0)) + " kbps" : "—", 12, BLUE, true);
        head.addView(dashboardTrafficValue);
        traffic.addView(head);
        JSONArray history = stats.optJSONArray("history");
        // History points become the chart; a max of -1 lets ChartView scale to the largest sample.
        if (history != null && history.length() > 0) {
            ArrayList<Float> samples = new ArrayList<>();
            for (int c = 0; c < history.length(); c++) {
                JSONObject point = history.optJSONObject(c);
                if (point != null)
                    samples.add((float) point.optDouble("incoming_kbps", 0));
            }
            traffic.addView(new ChartView(samples, BLUE, -1F, " kbps"), lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(55)));
        } else
            traffic.addView(text("تُعرض هنا عينات فعلية من معدل استقبال البث.", 10, MUTED, false));
        dashboardTrafficHost.addView(traffic);
    }

    private void refreshDashboardUi() {
        // Patches the dashboard in place on each refresh; if the preview frame or the strip is
        // missing, a full body render runs instead.
        if (!"dashboard".equals(screen))
            return;
        if (previewFrame == null || dashboardChannelStrip == null) {
            renderBody();
            return;
        }
        JSONObject summary = stats.optJSONObject("summary");
        if (summary == null)
            summary = new JSONObject();
        if (dashboardTotal != null)
            dashboardTotal.setText("" + summary.optInt("total_channels", channels.size()));
        if (dashboardLive != null)
            dashboardLive.setText("" + summary.optInt("live_channels", liveCount()));
        if (dashboardRelays != null)
            dashboardRelays.setText("" + summary.optInt("active_relays", countRelays()));
        if (dashboardGreetingState != null) {
            dashboardGreetingState.setText(liveCount() > 0 ? "LIVE · " + liveCount() : "جاهز للبث");
            dashboardGreetingState.setTextColor(liveCount() > 0 ? GREEN : MUTED);
        }
        renderDashboardTraffic(summary);
        updateDashboardChannels();
        updateDashboardRelayControls();
        refreshPinnedPreview();
    }

    private void refreshPinnedPreview() {
        // Syncs labels with the chosen channel and restarts the preview only when needed. A
        // preview already started on the same channel in the same live state is left alone, unless
        // the activity is resumed, the channel is live and no WebRTC peer, connection attempt or
        // HLS fallback exists, which covers a start abandoned while paused.
        if (previewFrame == null)
            return;
        StreamChannel channel = dashboardChannel();
        if (channel == null) {
            setPreviewMessage("لا توجد قناة متاحة.");
            return;
        }
        // Remembers the resolved choice so later refreshes keep showing the same channel.
        dashboardPreviewId = channel.id;
        if (dashboardPreviewName != null)
            dashboardPreviewName.setText(channel.name);
        if (dashboardPreviewState != null) {
            dashboardPreviewState.setText(channel.live ? "●  مصدر متصل" : "○  بانتظار المصدر");
            dashboardPreviewState.setTextColor(channel.live ? GREEN : MUTED);
        }
        if (detailLiveLabel != null) {
            detailLiveLabel.setText(channel.live ? "●  المصدر مباشر الآن" : "○  المصدر غير متصل");
            detailLiveLabel.setTextColor(channel.live ? GREEN : MUTED);
        }
        boolean alreadyPlaying = previewStarted
                && previewChannelId == channel.id
                && previewSourceLive == channel.live;
        boolean missedResume = resumed
                && channel.live
                && !previewUsingHls
                && rtcPeer == null
                && !previewConnecting;
        if (!alreadyPlaying || missedResume)
            startPreview(channel);
    }

    private StreamChannel dashboardChannel() {
        // Resolution order: the detail channel on the detail screen, then the remembered preview
        // id, then the first live channel, then the first channel, or null for an empty list.
        if ("detail".equals(screen)) {
            StreamChannel current = findChannel(selectedId);
            if (current != null)
                return current;
        }
        StreamChannel selected = dashboardPreviewId > 0 ? findChannel(dashboardPreviewId) : null;
        if (selected != null)
            return selected;
        for (StreamChannel channel : channels)
            if (channel.live)
                return channel;
        return channels.isEmpty() ? null : channels.get(0);
    }

    private void updateDashboardChannels() {
        // The signature covers the selected id and each channel's id, name and live flag. When it
        // and the child count are unchanged, only live thumbnails are refreshed, which
        // loadSnapshot rate-limits; otherwise the strip is rebuilt.
        if (dashboardChannelStrip == null) return;
        StringBuilder signatureBuilder=new StringBuilder();
        signatureBuilder.append("selected=").append(dashboardPreviewId).append(';');
        for(StreamChannel item:channels)signatureBuilder.append(item.id).append(':').append(item.name).append(':').append(item.live).append('|');
        String signature=signatureBuilder.toString();
        if(signature.equals(dashboardChannelSignature)&&dashboardChannelStrip.getChildCount()==channels.size()){
            for(int i=0;i<channels.size();i++){
                StreamChannel channel=channels.get(i);
                View child=dashboardChannelStrip.getChildAt(i);
                if(!(child instanceof LinearLayout))continue;
                LinearLayout item=(LinearLayout)child;
                if(item.getChildCount()<2)continue;
                // Child 1 is the thumbnail, because each item adds its top row first.
                ImageView snapshot=(ImageView)item.getChildAt(1);
                if(channel.live)loadSnapshot(channel.id,snapshot,channel.links.optString("snapshot_url",""));
            }
            return;
        }
        dashboardChannelSignature=signature;
        dashboardChannelStrip.removeAllViews();
        for (StreamChannel channel : channels) {
            boolean selected = channel.id == dashboardPreviewId;
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(9), dp(6), dp(9), dp(6));
            item.setBackground(ripple(round(selected ? (darkMode ? Color.rgb(43, 38, 86) : Color.rgb(241, 237, 255)) : SURFACE, 14, selected ? BLUE : BORDER), Color.rgb(224, 216, 255)));
            LinearLayout top = row();
            // Zero-padded to two digits, so channel 3 reads CH 03.
            top.addView(text(String.format(Locale.ROOT, "CH %02d", channel.id), 9, selected ? BLUE : MUTED, true), new LinearLayout.LayoutParams(0, dp(17), 1));
            top.addView(text("●", 9, channel.live ? GREEN : MUTED, true));
            item.addView(top);
            ImageView snapshotImage = new ImageView(this);
            snapshotImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            snapshotImage.setBackground(round(Color.rgb(12, 15, 33), 7, BORDER));
            item.addView(snapshotImage, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(43)));
            // Channels without a live source have their thumbnail cleared.
            if (channel.live)
                loadSnapshot(channel.id, snapshotImage, channel.links.optString("snapshot_url", ""));
            else
                snapshotImage.setImageDrawable(null);
            TextView name = text(channel.name, 10, TEXT, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(name, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)));
            item.addView(text(channel.live ? "مباشر الآن" : "بانتظار المصدر", 8, channel.live ? GREEN : MUTED, false), lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(112), dp(106));
            params.setMargins(dp(3), 0, dp(3), 0);
            dashboardChannelStrip.addView(item, params);
            item.setContentDescription(channel.name + (channel.live ? " مصدر متصل" : " بانتظار المصدر"));
            // Tapping selects the channel for the pinned preview without leaving the dashboard.
            item.setOnClickListener(v -> selectDashboardPreview(channel));
        }
    }

    // Keeps a 16:9 aspect ratio based on the measured width.
    private final class AspectFrame extends FrameLayout {
        AspectFrame(Activity activity) { super(activity); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is derived from the width and the parent's height spec is ignored; a
            // 1080-pixel width gives 1080 × 9 / 16 = 607.5, truncated to 607.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (width * 9f / 16f), MeasureSpec.EXACTLY));
        }
    }

    private void selectDashboardPreview(StreamChannel channel) {
        // A different channel resets recovery attempts, relay-only ICE and quality, so its preview
        // starts from default settings.
        if (channel == null) return;
        boolean changed = dashboardPreviewId != channel.id;
        if (changed) {
            rtcRecoveryAttempts = 0;
            rtcForceRelay = false;
            previewQuality = "source";
        }
        dashboardPreviewId = channel.id;
        // Rebuilds the strip to move the highlight, updates relay controls, then lets
        // refreshPinnedPreview restart playback for the new channel.
        updateDashboardChannels();
        updateDashboardRelayControls();
        refreshPinnedPreview();
        if (changed && dashboardPreviewName != null) dashboardPreviewName.setText(channel.name);
    }

    private LinearLayout audioMeterDock() {
        // Builds the spectrum meter and audio controls and stores them in the fields that later
        // audio callbacks and label updates write to.
        LinearLayout dock = new LinearLayout(this);
        dock.setOrientation(LinearLayout.VERTICAL);
        dock.setPadding(dp(2), 0, dp(2), 0);

        spectrumMeter = new SpectrumMeter();
        spectrumMeter.setBackground(round(darkMode ? Color.rgb(31, 32, 52) : Color.rgb(248,248,253), 10, BORDER));
        dock.addView(spectrumMeter, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));

        LinearLayout controls = row();
        controls.setPadding(dp(8), 0, dp(8), 0);
        controls.setBackground(round(darkMode ? Color.rgb(31, 32, 52) : Color.rgb(248,248,253), 14, BORDER));
        previewOutputButton = button(previewSpeakerOn ? "مكبر" : "سماعة", previewSpeakerOn ? Color.rgb(239,235,255) : SOFT, BLUE);
        previewOutputButton.setContentDescription("تبديل إخراج صوت المعاينة بين مكبر الهاتف والسماعة الداخلية");
        previewOutputButton.setOnClickListener(v -> setPreviewSpeaker(!previewSpeakerOn));
        controls.addView(previewOutputButton, lp(dp(72), dp(40)));

        previewMuteButton = text(previewMuted ? "تشغيل" : "كتم", 10, BLUE, true);
        previewMuteButton.setGravity(Gravity.CENTER);
        previewMuteButton.setBackground(ripple(round(darkMode ? Color.rgb(45, 39, 81) : Color.rgb(239,235,255), 11, BORDER), Color.rgb(220,212,255)));
        previewMuteButton.setContentDescription("كتم أو تشغيل صوت معاينة البث");
        previewMuteButton.setOnClickListener(v -> {
            previewMuted = !previewMuted;
            // Unmuting at near-zero volume restores 72% so that unmuting is actually audible.
            if (!previewMuted && previewVolume <= 0.01f) { previewVolume = 0.72f; if (previewVolumeSlider != null) previewVolumeSlider.setProgress(72); }
            applyPreviewAudio(); updateMuteLabel();
        });
        controls.addView(previewMuteButton, lp(dp(70), dp(40)));

        previewVolumeSlider = new SeekBar(this);
        previewVolumeSlider.setMax(100); previewVolumeSlider.setProgress(Math.round(previewVolume * 100));
        previewVolumeSlider.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        previewVolumeSlider.setContentDescription("مستوى صوت معاينة البث");
        previewVolumeSlider.setProgressTintList(ColorStateList.valueOf(BLUE));
        previewVolumeSlider.setProgressBackgroundTintList(ColorStateList.valueOf(BORDER));
        previewVolumeSlider.setThumbTintList(ColorStateList.valueOf(BLUE));
        previewVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags apply, so programmatic setProgress calls do not loop back. Progress
            // maps to volume linearly, 35 giving 0.35, and dragging to 0 mutes.
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { if (!u) return; previewVolume = Math.max(0f, Math.min(1f, p / 100f)); previewMuted = p == 0; applyPreviewAudio(); updateMuteLabel(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        controls.addView(previewVolumeSlider, new LinearLayout.LayoutParams(0, dp(40), 1));
        previewVolumeValue = text("0%", 10, MUTED, true);
        previewVolumeValue.setGravity(Gravity.CENTER);
        controls.addView(previewVolumeValue, lp(dp(42), dp(40)));
        dock.addView(controls, spaced(0,7,0,0));
        // Fills the labels once the controls exist.
        updateMuteLabel();
        return dock;
    }

    /**
     * Shows 0% while muted, otherwise the rounded volume, for example 0.72 as 72%.
     */
    private void updateMuteLabel() { if (previewMuteButton != null) previewMuteButton.setText(previewMuted ? "تشغيل" : "كتم"); if (previewVolumeValue != null) previewVolumeValue.setText(Math.round((previewMuted ? 0 : previewVolume) * 100) + "%"); }
    private void updatePreviewOutputLabel() {
        // Redraws the output button's label and fill for the current route.
        if (previewOutputButton == null) return;
        previewOutputButton.setText(previewSpeakerOn ? "مكبر" : "سماعة");
        previewOutputButton.setTextColor(BLUE);
        previewOutputButton.setBackground(ripple(round(previewSpeakerOn ? Color.rgb(239,235,255) : SOFT, 11, BORDER), Color.rgb(220,212,255)));
    }

    private void setPreviewSpeaker(boolean speaker) {
        // Persists the choice, then re-routes preview audio immediately.
        previewSpeakerOn = speaker;
        getSharedPreferences("streamhub_ui", MODE_PRIVATE).edit().putBoolean("preview_speaker", speaker).apply();
        applyPreviewAudioRoute();
    }

    private void applyPreviewAudioRoute() {
        // Reposts itself to the main thread when called elsewhere. Communication mode is set
        // first; on Android 12 and later the matching built-in speaker or earpiece becomes the
        // communication device, and if that is missing or refused the speakerphone switch is used.
        // Routing errors are ignored, but the label still updates.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(this::applyPreviewAudioRoute); return; }
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE); if (audio == null) return;
        try {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION); boolean routed = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int wanted = previewSpeakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) if (device.getType() == wanted) { routed = audio.setCommunicationDevice(device); break; }
            }
            if (!routed) audio.setSpeakerphoneOn(previewSpeakerOn);
        } catch (RuntimeException ignored) {}
        updatePreviewOutputLabel();
    }

    private void restorePreviewAudioRoute() {
        // Undoes applyPreviewAudioRoute: clears the chosen device where supported, turns the
        // speakerphone off and returns to normal mode.
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE); if (audio == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
            audio.setSpeakerphoneOn(false);
            audio.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException ignored) {}
    }

    private void registerPreviewStopReceiver() {
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it; a failed registration leaves the flag false.
        IntentFilter filter = new IntentFilter("com.elvero.streamhub.nativeapp.action.STOP_PREVIEW");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stopPreviewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(stopPreviewReceiver, filter);
            stopPreviewReceiverRegistered = true;
        } catch (RuntimeException ignored) {}
    }

    private void applyPreviewAudio() {
        // Effective volume is 0 when muted, otherwise previewVolume clamped to 0..1; it is applied
        // to whichever of the WebRTC track and the HLS player exists.
        double volume = (previewMuted ? 0d : Math.max(0d, Math.min(1d, previewVolume)));
        try { if (rtcAudioTrack != null) rtcAudioTrack.setVolume(volume); } catch (RuntimeException ignored) {}
        try { if (previewMediaPlayer != null) previewMediaPlayer.setVolume((float) volume, (float) volume); } catch (RuntimeException ignored) {}
    }

    private void setPreviewMessage(String message) {
        // Safe to call from any thread. A null or empty message hides the status line; the older
        // hint and message views are hidden either way.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> setPreviewMessage(message)); return; }
        if (previewStatusView != null) { previewStatusView.setText(message == null ? "" : message); previewStatusView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE); }
        if (dashboardPreviewHint != null) dashboardPreviewHint.setVisibility(View.GONE);
        if (videoMessage != null) videoMessage.setVisibility(View.GONE);
    }

    // Estimates 18 log-spaced band levels from the newest 16-bit PCM frames (Hann window + Goertzel per band).
    private float[] analyzePcm(ByteBuffer data, int bits, int sampleRate, int channels, int frameCount) {
        // Anything but 16-bit audio with at least one channel, an 8 kHz rate and 8 frames returns
        // all-zero levels.
        float[] out = new float[18]; if (data == null || bits != 16 || channels < 1 || sampleRate < 8000 || frameCount < 8) return out;
        try {
            // duplicate keeps the caller's buffer position untouched, and samples are read as
            // little-endian shorts.
            ShortBuffer samples = data.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // frameCount is trusted only up to what the buffer holds, counted in whole interleaved
            // frames.
            int maxFrames = Math.min(frameCount, samples.remaining() / channels);
            // Analyses at most the newest 256 frames, returning zeros if fewer than 8 remain.
            int n = Math.min(256, maxFrames); if (n < 8) return out;
            float[] frames = new float[n];
            double[] window = new double[n];
            for (int i = 0; i < n; i++) {
                // Channels are averaged and divided by 32768 into the range -1..1, and a Hann
                // window of the same length is built alongside.
                int idx = maxFrames - n + i; float sum = 0f;
                for (int c = 0; c < channels; c++) sum += samples.get(idx * channels + c) / 32768f;
                frames[i] = sum / channels;
                window[i] = 0.5d - 0.5d * Math.cos(2d * Math.PI * i / (n - 1));
            }
            // Bands span 75 Hz up to 10 kHz or 44% of the sample rate, whichever is lower: 48 kHz
            // audio reaches 10 kHz, 16 kHz audio only 7040 Hz.
            double minBand = 75d, maxBand = Math.min(10_000d, sampleRate * 0.44d);
            for (int band = 0; band < out.length; band++) {
                // Centres are spaced geometrically; with a 10 kHz top, band 0 sits near 86 Hz and
                // band 17 near 8.7 kHz.
                double center = minBand * Math.pow(maxBand / minBand, (band + 0.5d) / out.length);
                double omega = 2d * Math.PI * center / sampleRate;
                // Goertzel recurrence: one pass per band over the windowed samples, with the
                // band's power taken from the last two states.
                double coefficient = 2d * Math.cos(omega), q1 = 0, q2 = 0;
                for (int i = 0; i < n; i++) { double q0 = frames[i] * window[i] + coefficient * q1 - q2; q2 = q1; q1 = q0; }
                double power = Math.max(0d, q1 * q1 + q2 * q2 - coefficient * q1 * q2);
                // Magnitude is scaled by 5.2 over the frame count and capped at 1 for the meter.
                out[band] = (float) Math.min(1d, Math.sqrt(power) * 5.2d / n);
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    private void loadSnapshot(int channelId, ImageView imageView, String url) {
        // Tags the view with the channel key, so a download that finishes after the view was
        // reused for another channel is not shown.
        if (url == null || url.isEmpty()) return;
        String key = "channel:" + channelId; imageView.setTag(key);
        // A cached picture is shown at once, and a new fetch starts at most every 15 seconds per
        // channel.
        Bitmap cached = snapshotCache.get(key); if (cached != null) imageView.setImageBitmap(cached);
        long now = SystemClock.elapsedRealtime(); Long last = snapshotFetchAt.get(key);
        if (last != null && now - last < 15_000) return; snapshotFetchAt.put(key, now);
        snapshotExecutor.execute(() -> {
            Bitmap bitmap = null; HttpURLConnection connection = null;
            try {
                String separator = url.contains("?") ? "&" : "?";
                // The v parameter changes every 10 seconds, giving each fetch window a fresh URL;
                // the separator depends on whether the URL already carries a query.
                connection = (HttpURLConnection) new URL(url + separator + "v=" + (System.currentTimeMillis() / 10_000)).openConnection();
                connection.setConnectTimeout(2500); connection.setReadTimeout(2500);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "image/jpeg");
                // Only a 200 reply is decoded; any failure leaves the cached picture in place.
                if (connection.getResponseCode() == 200) try (InputStream stream = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(stream); }
            } catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); }
            // The view is updated only if its tag still names this channel.
            if (bitmap != null) { snapshotCache.put(key, bitmap); Bitmap ready = bitmap; handler.post(() -> { if (key.equals(imageView.getTag())) imageView.setImageBitmap(ready); }); }
        });
    }

    /**
     * Header row whose whole surface opens the target screen when a target is given.
     */
    private View sectionHeader(String title, String sub, String target){LinearLayout h=row();LinearLayout left=new LinearLayout(this);left.setOrientation(LinearLayout.VERTICAL);left.addView(text(title,14,TEXT,true));left.addView(text(sub,10,MUTED,false),spaced(0,2,0,0));h.addView(left,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));h.addView(text("عرض الكل  ›",10,BLUE,true));if(target!=null){h.setOnClickListener(v->{screen=target;showShell();refreshData(false);});h.setFocusable(true);}return h;}

    private LinearLayout stageCard(){
        // Returns the existing card while it lives; otherwise builds it, choosing a channel first
        // so the preview has a target.
        if(sharedStageCard!=null) return sharedStageCard;
        StreamChannel selected=dashboardChannel();
        if(selected!=null)dashboardPreviewId=selected.id;

        LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0,0,0,0);card.setBackground(round(SURFACE,18,BORDER));card.setElevation(dp(1));
        // Children stack in order: background art, then the WebRTC renderer, then the HLS
        // VideoView, the latter two hidden until one of them plays.
        previewFrame=new AspectFrame(this);previewFrame.setBackground(round(Color.rgb(8,10,22),15,Color.rgb(45,47,79)));previewFrame.setClipToOutline(true);
        previewFrame.addView(new StageArt(),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        rtcRenderer=new SurfaceViewRenderer(this); rtcRenderer.setVisibility(View.GONE);
        previewFrame.addView(rtcRenderer,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        videoView=new VideoView(this); videoView.setVisibility(View.GONE); videoView.setMediaController(null);
        // When HLS is prepared, its MediaPlayer is kept so that volume and route changes can reach
        // it, and the status line is hidden.
        videoView.setOnPreparedListener(mp -> { previewMediaPlayer=mp; applyPreviewAudioRoute(); applyPreviewAudio(); if (previewStatusView != null) previewStatusView.setVisibility(View.GONE); });
        previewFrame.addView(videoView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(previewFrame,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        previewControlDock=audioMeterDock();card.addView(previewControlDock,spaced(0,8,0,0));
        videoMessage=null;

        // Single-line status under the controls, hidden while empty.
        previewStatusView=text("",9,MUTED,false);previewStatusView.setGravity(Gravity.CENTER);previewStatusView.setSingleLine(true);previewStatusView.setVisibility(View.GONE);card.addView(previewStatusView,spaced(0,2,0,0));
        sharedStageCard=card;return card;
    }

    /**
     * Opens the detail screen for the preview channel, or explains that none exists.
     */
    private void openLivePreview(){StreamChannel selected=findChannel(dashboardPreviewId);if(selected!=null)openChannel(selected);else toast("لا توجد قناة متاحة.");}
    /**
     * Switching to a new channel resets recovery state so its preview starts fresh, then shows the
     * detail screen.
     */
    private void openChannel(StreamChannel c){selectedId=c.id;if(dashboardPreviewId!=c.id){rtcRecoveryAttempts=0;rtcForceRelay=false;previewQuality="source";}dashboardPreviewId=c.id;screen="detail";showShell();}

    private void confirmStopFromStudio() {
        // Lists only channels with a relay requested; picking one goes to the usual stop
        // confirmation.
        List<StreamChannel> active = new ArrayList<>();
        for (StreamChannel channel : channels) if (channel.relayRequested) active.add(channel);
        if (active.isEmpty()) { toast("لا توجد إعادة إرسال نشطة لإيقافها."); return; }
        String[] names = new String[active.size()];
        for (int i = 0; i < active.size(); i++) names[i] = active.get(i).name;
        new AlertDialog.Builder(this).setTitle("إيقاف إعادة الإرسال")
                .setItems(names, (dialog, which) -> confirmRelay(active.get(which), false))
                .setNegativeButton("إلغاء", null).show();
    }

    private void addQuickAction(LinearLayout row, String label, String icon, View.OnClickListener action, int bg, int fg) {
        // Equal-width tile with an icon over a label and haptic feedback on tap.
        LinearLayout tile = new LinearLayout(this); tile.setGravity(Gravity.CENTER);
        IconView iv = new IconView(icon, fg); tile.addView(iv, lp(dp(20), dp(20)));
        TextView t = text(label, 10, fg, true); t.setGravity(Gravity.CENTER); tile.addView(t, spaced(0, 2, 0, 0)); tile.setOrientation(LinearLayout.VERTICAL);
        tile.setBackground(ripple(round(bg, 17, bg), Color.rgb(220, 212, 255))); tile.setElevation(dp(1));
        tile.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); action.onClick(v); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(51), 1f); p.setMargins(dp(3), 0, dp(3), 0); row.addView(tile, p);
    }

    private View platformTile(JSONObject entry) {
        // The connection state only feeds the accessibility description; every tile opens the
        // platforms screen.
        String id = entry.optString("id"), name = entry.optString("name", id); boolean connected = findIntegration(id).optBoolean("connected", false);
        LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); tile.setGravity(Gravity.CENTER);
        tile.setBackground(ripple(round(platformTint(id), 18, Color.rgb(235, 232, 249)), Color.rgb(222, 214, 253)));
        tile.addView(platformDot(id), lp(dp(29), dp(29)));
        TextView l = text(name, 10, TEXT, true); l.setGravity(Gravity.CENTER); tile.addView(l, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
        tile.setContentDescription(name + (connected ? " مرتبط" : " غير مرتبط"));
        tile.setOnClickListener(v -> { screen = "platforms"; showShell(); refreshData(false); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(78), 1f); p.setMargins(dp(3), 0, dp(3), 0); tile.setLayoutParams(p);
        return tile;
    }

    private int platformTint(String id) {
        // Tint chosen by substring of the platform id, with dark and light variants; statusPill
        // reuses the facebook and youtube tints for blue and red pills.
        if (id.contains("youtube")) return darkMode ? Color.rgb(64, 30, 50) : Color.rgb(255, 239, 244);
        if (id.contains("facebook")) return darkMode ? Color.rgb(31, 43, 82) : Color.rgb(237, 243, 255);
        if (id.contains("twitch")) return darkMode ? Color.rgb(49, 34, 87) : Color.rgb(244, 239, 255);
        return darkMode ? SOFT : Color.rgb(246, 244, 255);
    }

    private LinearLayout compactMetric(String label, String value, int color) {
        // Label at child 0 and value at child 1; renderDashboard relies on that order.
        LinearLayout c = card(); c.setPadding(dp(9), dp(9), dp(9), dp(9)); c.addView(text(label, 9, MUTED, false));
        c.addView(text(value, 15, color, true), spaced(0, 2, 0, 0)); return c;
    }

    private void renderChannels() {
        // Each filter button stores its label in filter and re-renders; the list then keeps live,
        // stopped or all channels accordingly.
        LinearLayout top = row(); top.addView(text("القنوات", 16, TEXT, true), new LinearLayout.LayoutParams(0, dp(40), 1));
        top.addView(text(channels.size() + " قناة", 12, MUTED, false)); body.addView(top);
        body.addView(text(canManageChannels() ? "مصادرك وحالة الإرسال" : "مصادر البث المسندة إليك", 11, MUTED, false), spaced(0, 2, 0, 9));
        LinearLayout buttons = row(); String[] labels = {"الكل", "مباشر", "متوقف"};
        for (String label : labels) { boolean selected = label.equals(filter); Button b = button(label, selected ? BLUE : Color.WHITE, selected ? Color.WHITE : TEXT); buttons.addView(b, new LinearLayout.LayoutParams(0, dp(36), 1)); b.setOnClickListener(v -> { filter = label; renderBody(); }); }
        body.addView(buttons, spaced(0, 0, 0, 13));
        List<StreamChannel> filtered = new ArrayList<>();
        for (StreamChannel channel : channels) {
            if ("مباشر".equals(filter) && !channel.live) continue; if ("متوقف".equals(filter) && channel.live) continue; filtered.add(channel);
        }
        // Distinguishes an account with no channels from a filter that matched nothing.
        if (filtered.isEmpty()) body.addView(empty(channels.isEmpty() ? "لا توجد قنوات متاحة." : "لا توجد قنوات ضمن هذا التصفية."));
        else renderChannelGrid(filtered);
    }

    private void renderChannelGrid(List<StreamChannel> filtered) {
        for (StreamChannel channel : filtered) body.addView(channelCard(channel), spaced(0, 0, 0, 8));
    }

    private LinearLayout channelCard(StreamChannel channel) {
        // The whole card opens the detail screen; the more icon offers open, plus rename for
        // managers, matched by menu title.
        LinearLayout c = card(); c.setOrientation(LinearLayout.HORIZONTAL); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(dp(9), dp(8), dp(9), dp(8));
        c.setClickable(true); c.setFocusable(true);
        FrameLayout thumb = new FrameLayout(this);
        GradientDrawable tg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, channel.live ? new int[]{Color.rgb(25,36,112), Color.rgb(80,34,157)} : new int[]{Color.rgb(36,39,60), Color.rgb(60,58,79)});
        thumb.setBackground(tg); View shine = new View(this); thumb.addView(shine, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        thumb.addView(new PreviewMark(channel.live), new FrameLayout.LayoutParams(dp(27), dp(27), Gravity.CENTER)); thumb.setClipToOutline(true);
        c.addView(thumb, lp(dp(91), dp(64)));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(10), 0, dp(5), 0);
        LinearLayout titleRow = row(); titleRow.addView(text(channel.name, 13, TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(statusPill(channel.live ? "LIVE" : "OFF", channel.live ? GREEN : MUTED)); info.addView(titleRow);
        info.addView(text("CH 0" + channel.id + "  ·  " + (channel.live ? "متصل الآن" : "بانتظار المصدر"), 10, MUTED, false), spaced(0, 4, 0, 0));
        info.addView(text("المشاهدات " + channel.readers + "  ·  وجهات " + channel.relayCount, 9, MUTED, false), spaced(0, 3, 0, 0)); c.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        IconView more = new IconView("more", MUTED); c.addView(more, lp(dp(25), dp(30)));
        c.setOnClickListener(v -> openChannel(channel));
        more.setOnClickListener(v -> { PopupMenu pm = new PopupMenu(this, more); pm.getMenu().add("فتح القناة"); if (canManageChannels()) pm.getMenu().add("إعادة تسمية"); pm.setOnMenuItemClickListener(item -> { if (item.getTitle().toString().equals("فتح القناة")) openChannel(channel); else renameChannel(channel); return true; }); pm.show(); });
        return c;
    }

    private void addChart(String title, List<Float> values, String current, int color, float max, String suffix) {
        // Card with a title, the current value in the accent colour and a 45dp chart, added
        // straight to body.
        LinearLayout c = card(); c.setPadding(dp(11), dp(7), dp(11), dp(7)); LinearLayout head = row();
        head.addView(text(title, 12, TEXT, true), new LinearLayout.LayoutParams(0, dp(25), 1)); head.addView(text(current, 11, color, true)); c.addView(head);
        c.addView(new ChartView(values, color, max, suffix), lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(45))); body.addView(c, spaced(0, 0, 0, 7));
    }

    private void renderDetails() {
        // A channel that vanished after a refresh sends the user back to the list.
        StreamChannel channel = findChannel(selectedId);
        if (channel == null) { screen = "channels"; renderBody(); return; }
        LinearLayout header = row();
        Button back = button("‹  رجوع", Color.rgb(235, 243, 255), BLUE);
        header.addView(back, lp(dp(82), dp(38)));
        back.setOnClickListener(v -> onBackPressed());
        TextView title = text(channel.name, 17, TEXT, true);
        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(43), 1));
        // Kept so updateDetailControls can refresh the title, pill and relay button without
        // rebuilding the screen.
        detailTitle = title;
        detailStatusPill = statusPill(channel.live ? "LIVE" : "OFFLINE", channel.live ? GREEN : MUTED);
        header.addView(detailStatusPill); body.addView(header, spaced(0, 0, 0, 7));
        detailLiveLabel = text(channel.live ? "●  المصدر مباشر الآن" : "○  المصدر غير متصل", 13, channel.live ? GREEN : MUTED, true);
        body.addView(detailLiveLabel, spaced(0, 0, 0, 11));
        LinearLayout recovery = row();
        Button reconnect = button("إعادة اتصال WebRTC", Color.rgb(239, 238, 255), BLUE);
        Button backup = button("مشاهدة HLS الاحتياطية", Color.WHITE, TEXT);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, dp(40), 1); rp.setMargins(0, 0, dp(4), 0); recovery.addView(reconnect, rp);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, dp(40), 1); ap.setMargins(dp(4), 0, 0, 0); recovery.addView(backup, ap);
        // Manual reconnect starts from scratch: attempts, relay-only ICE and quality reset, and a
        // pending HLS-to-WebRTC retry is cancelled.
        reconnect.setOnClickListener(v -> {
            StreamChannel current = findChannel(selectedId); if (current == null) return;
            rtcRecoveryAttempts = 0; rtcForceRelay = false; previewQuality = "source";
            if (rtcAutoRetry != null) { handler.removeCallbacks(rtcAutoRetry); rtcAutoRetry = null; }
            startPreview(current);
        });
        // Manual HLS passes false, so no automatic return to WebRTC is scheduled.
        backup.setOnClickListener(v -> { StreamChannel current = findChannel(selectedId); if (current != null) startHlsFallback(current, "تم اختيار مشغل HLS الاحتياطي.", false); });
        body.addView(recovery, spaced(0, 0, 0, 12));
        if (canManageChannels()) {
            LinearLayout relay = row();
            Button allRelay = button(channel.relayAllRequested ? "إيقاف كل الإرسال" : "تشغيل الوجهات المفعّلة", channel.relayAllRequested ? RED : BLUE, Color.WHITE);
            relay.addView(allRelay, new LinearLayout.LayoutParams(0, dp(44), 1)); relayButton = allRelay;
            // Looks the channel up again at click time so the decision uses refreshed relay state.
            allRelay.setOnClickListener(v -> { StreamChannel current = findChannel(selectedId); if (current != null) confirmRelay(current, !current.relayAllRequested); });
            Button rename = button("خيارات", Color.WHITE, TEXT); relay.addView(rename, lp(dp(64), dp(42))); rename.setOnClickListener(v -> { PopupMenu pm = new PopupMenu(this, rename); pm.getMenu().add("إعادة تسمية القناة"); pm.setOnMenuItemClickListener(item -> { renameChannel(channel); return true; }); pm.show(); });
            body.addView(relay, spaced(0, 0, 0, 12));
        }
        LinearLayout links = card();
        links.addView(text(canManageChannels() ? "روابط القناة" : "روابط المشاهدة", 14, TEXT, true));
        if (canManageChannels()) {
            String rtmpServer = channel.links.optString("rtmp_server", "");
            String rtmpKey = channel.links.optString("rtmp_key", "");
            String rtmpsServer = toRtmpsServer(rtmpServer);
            // A full RTMPS address is offered only when both the converted server and the key
            // exist.
            String rtmpsFullUrl = (!rtmpsServer.isEmpty() && !rtmpKey.isEmpty()) ? rtmpsServer + "/" + rtmpKey : "";
            linkRow(links, "RTMP server", rtmpServer);
            linkRow(links, "RTMP key", rtmpKey);
            linkRow(links, "RTMP full URL", channel.links.optString("rtmp_url", ""));
            linkRow(links, "RTMPS server (if supported)", rtmpsServer);
            linkRow(links, "RTMPS full URL", rtmpsFullUrl);
            linkRow(links, "SRT publish", channel.links.optString("srt_publish", ""));
            linkRow(links, "SRT read", channel.links.optString("srt_read", ""));
            linkRow(links, "RTMP · VLC (قراءة)", channel.links.optString("rtmp_read_url", ""));
        }
        linkRow(links, "رابط المشاهدة", channel.links.optString("watch_url", ""));
        linkRow(links, "HLS متكيف", channel.links.optString("hls_url", ""));
        linkRow(links, "M3U8 Full HD · 1080p", channel.links.optString("hls_fhd_url", ""));
        linkRow(links, "M3U8 HD · 720p", channel.links.optString("hls_hd_url", ""));
        if (canManageChannels()) {
            // For managers the links card, which includes the stream key rows, starts hidden
            // behind a toggle.
            Button toggleLinks = button("عرض روابط ومفاتيح القناة", SOFT, BLUE); body.addView(toggleLinks, spaced(0, 0, 0, 7)); links.setVisibility(View.GONE);
            toggleLinks.setOnClickListener(v -> { boolean show = links.getVisibility() != View.VISIBLE; links.setVisibility(show ? View.VISIBLE : View.GONE); toggleLinks.setText(show ? "إخفاء الروابط" : "عرض روابط ومفاتيح القناة"); });
        }
        body.addView(links, spaced(0, 0, 0, 12));
        if (canManageChannels()) {
            LinearLayout destinationHeader = row();
            destinationHeader.addView(text("وجهات البث", 14, TEXT, true), new LinearLayout.LayoutParams(0, dp(43), 1));
            Button add = button("إضافة وجهة", BLUE, Color.WHITE); destinationHeader.addView(add, lp(dp(112), dp(39))); add.setOnClickListener(v -> destinationDialog(channel, null)); body.addView(destinationHeader);
            // Destinations render into their own section so updateDetailControls can redraw just
            // that part.
            destinationsSection = new LinearLayout(this); destinationsSection.setOrientation(LinearLayout.VERTICAL); body.addView(destinationsSection);
            updateDetailControls(channel);
        } else { body.addView(text("تُعرض روابط المشاهدة فقط وفق صلاحيات حسابك.", 12, MUTED, false), spaced(2, 10, 2, 14)); }
    }

    /**
     * Milliseconds before a connection that has produced no frame is retried.
     */
    private static final int RTC_START_TIMEOUT_MS = 35000;

    private void startPreview(StreamChannel channel) {
        // Offline, everything is stopped and the audio route restored, with a message shown in
        // place of video.
        if (offlineMode) {
            stopRtcSession();
            stopPreviewKeepAlive();
            previewStarted = false;
            previewConnecting = false;
            previewUsingHls = false;
            restorePreviewAudioRoute();
            if (videoView != null) videoView.setVisibility(View.GONE);
            if (rtcRenderer != null) rtcRenderer.setVisibility(View.GONE);
            setPreviewMessage("لا يوجد إنترنت · المعاينة غير متاحة في الوضع المحفوظ.");
            return;
        }
        // Needs the pinned preview views; before the stage card exists there is nothing to play
        // into.
        if (videoView == null || previewFrame == null) return;

        // A different channel or live state starts over with default recovery and quality settings.
        if (previewChannelId != channel.id || previewSourceLive != channel.live) {
            rtcRecoveryAttempts = 0;
            rtcForceRelay = false;
            previewQuality = "source";
        }

        // Marks the preview started before the old session is stopped; stopRtcSession bumps
        // rtcGeneration so callbacks from the old session turn stale.
        previewChannelId = channel.id;
        previewStarted = true;
        previewConnecting = false;
        previewUsingHls = false;

        applyPreviewAudioRoute();

        stopRtcSession();
        previewSourceLive = channel.live;
        previewWatchUrl = channel.links.optString("watch_url", "");
        try { videoView.stopPlayback(); } catch (Exception ignored) {}
        videoView.setVisibility(View.GONE);
        if (rtcRenderer != null) rtcRenderer.setVisibility(View.GONE);

        // A source that is not live gets a message only, with the keep-alive service and audio
        // route released.
        if (!channel.live) {
            stopPreviewKeepAlive();
            restorePreviewAudioRoute();
            showVideoFailure("المصدر غير متصل.");
            return;
        }

        // The foreground keep-alive starts only while the activity is resumed.
        if (resumed) startPreviewKeepAlive();

        previewConnecting = true;
        final String[] whep = buildWhepEndpoints(channel, previewQuality);
        // A watch URL that fails validation skips WebRTC and goes straight to HLS with automatic
        // retries.
        if (whep == null) {
            startHlsFallback(channel, "رابط WebRTC الموقّع غير متاح؛ يجري استخدام HLS الاحتياطي.");
            return;
        }

        // Captured after the stop above; if anything stops or restarts the session before the
        // worker finishes, the posted callbacks see a different value and do nothing.
        final int generation = rtcGeneration;
        setPreviewMessage("جارٍ تهيئة WebRTC · " + previewQualityLabel());

        // On the WHEP worker: load and create the engine, then fetch ICE servers. A failed ICE
        // fetch is ignored and leaves only the built-in STUN server.
        submitWhepTask(() -> {
            try {
                ensureRtcEngine();

                JSONArray iceServers = new JSONArray();
                try {
                    ApiClient.WhepResponse options = api.whepRequest("GET", whep[2], null, null);
                    JSONArray parsed = new JSONObject(options.body).optJSONArray("ice_servers");
                    if (parsed != null) iceServers = parsed;
                } catch (Exception ignored) {
                }

                final JSONArray finalIceServers = iceServers;
                handler.post(() -> {
                    if (generation != rtcGeneration || isDestroyed()) return;
                    // Paused meanwhile: the attempt is dropped, and refreshPinnedPreview restarts
                    // it after resume because no peer exists.
                    if (!resumed || previewFrame == null) { previewConnecting = false; return; }
                    startRtcConnection(channel, whep, finalIceServers);
                });
            } catch (Exception | LinkageError e) {
                handler.post(() -> {
                    if (generation != rtcGeneration || isDestroyed()) return;
                    previewConnecting = false;
                    startHlsFallback(channel, "تعذر تحميل WebRTC على هذا الجهاز؛ HLS احتياطي متاح.");
                });
            }
        });
    }

    private void startRtcConnection(StreamChannel channel, String[] whep, JSONArray remoteIceServers) {
        // Creates the peer and offer on the main thread; any exception or linkage error while
        // building them falls back to HLS.
        previewConnecting = false;
        previewUsingHls = false;
        rtcIceConnected = false;
        try {
            ensureRtcRenderer();
            // A fixed public STUN server always comes first, followed by the server-supplied list.
            PeerConnection.IceServer publicStunServer = PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer();
            ArrayList<PeerConnection.IceServer> iceServers = parseRemoteIceServers(remoteIceServers);
            boolean hasTurnServer = hasTurnIceServer(remoteIceServers);
            // Relay-only mode needs a TURN server with credentials; without one the flag is
            // cleared.
            if (rtcForceRelay && !hasTurnServer) rtcForceRelay = false;
            ArrayList<PeerConnection.IceServer> allIceServers = new ArrayList<>();
            allIceServers.add(publicStunServer);
            allIceServers.addAll(iceServers);
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(allIceServers);

            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

            config.iceTransportsType = rtcForceRelay && hasTurnServer ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;

            // Endpoints and client are stored for sendWhepOffer, the keepalives and the later
            // session delete.
            rtcWhepUrl = whep[0];
            rtcKeepaliveUrl = whep[1];
            rtcApi = api;
            rtcOfferSent = false;
            setPreviewMessage("جارٍ الاتصال عبر WebRTC · " + previewQualityLabel());
            rtcRenderer.setVisibility(View.VISIBLE);

            // New generation for this peer; the value startPreview captured is now stale, and
            // every callback below checks this one instead.
            final int generation = ++rtcGeneration;
            // The observer is built before createPeerConnection returns, so callbacks read the
            // peer through this holder and compare it with rtcPeer.
            final PeerConnection[] pcRef = new PeerConnection[1];
            PeerConnection peer = rtcFactory.createPeerConnection(config, new PeerConnection.Observer() {
                @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    handler.post(() -> {
                        if (!isCurrentRtc(pcRef[0], generation)) return;
                        // CONNECTED or COMPLETED cancels a pending disconnect timer. FAILED
                        // reconnects at once, flipping the ICE mode; DISCONNECTED waits six
                        // seconds and reconnects only if still current, giving a brief drop time
                        // to recover.
                        rtcIceConnected = state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED;
                        if (rtcIceConnected) {
                            if (rtcDisconnectTimeout != null) {
                                handler.removeCallbacks(rtcDisconnectTimeout);
                                rtcDisconnectTimeout = null;
                            }
                        }
                        else if (state == PeerConnection.IceConnectionState.FAILED) scheduleRtcReconnect(channel, generation, "تعثر اتصال WebRTC.", true, false);
                        else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                            if (rtcDisconnectTimeout != null) handler.removeCallbacks(rtcDisconnectTimeout);
                            rtcDisconnectTimeout = () -> {
                                if (isCurrentRtc(pcRef[0], generation)) scheduleRtcReconnect(channel, generation, "انقطع اتصال WebRTC مؤقتًا.", true, false);
                            };
                            handler.postDelayed(rtcDisconnectTimeout, 6000);
                        }
                    });
                }
                @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                    // The offer is sent once gathering is complete, so the SDP carries every local
                    // candidate; no candidates are trickled afterwards.
                    if (state == PeerConnection.IceGatheringState.COMPLETE) handler.post(() -> { if (!isCurrentRtc(pcRef[0], generation)) return; if (rtcGatheringTimeout != null) { handler.removeCallbacks(rtcGatheringTimeout); rtcGatheringTimeout = null; } sendWhepOffer(pcRef[0], channel, generation); });
                }
                @Override public void onIceCandidate(IceCandidate candidate) {}
                @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                // Remote tracks are collected from every callback that may report them;
                // collectRemoteTrack ignores a track id it already holds.
                @Override public void onAddStream(MediaStream stream) { collectRemoteStream(stream, generation); }
                @Override public void onRemoveStream(MediaStream stream) {}
                @Override public void onDataChannel(DataChannel dataChannel) {}
                @Override public void onRenegotiationNeeded() {}

                @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                    collectRemoteStreams(streams, generation);
                    collectRemoteReceiver(receiver, generation);
                }

                @Override public void onTrack(RtpTransceiver transceiver) { collectRemoteReceiver(transceiver.getReceiver(), generation); }
            });
            pcRef[0] = peer;
            rtcPeer = peer;
            // rtcPeer is set before the check so the null case still reaches the HLS fallback in
            // the catch below.
            if (peer == null) throw new IllegalStateException("تعذر إنشاء اتصال WebRTC.");

            // Receive-only audio and video transceivers: the preview only watches and sends
            // nothing.
            peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            // After 35 seconds without a first frame: if ICE is connected, quality is lowered; if
            // not, the ICE mode is flipped.
            rtcTimeout = () -> { if (isCurrentRtc(peer, generation)) { boolean alreadyConnected = rtcIceConnected; scheduleRtcReconnect(channel, generation, "لم يصل إطار WebRTC بعد عدة ثوانٍ.", !alreadyConnected, alreadyConnected); } };
            handler.postDelayed(rtcTimeout, RTC_START_TIMEOUT_MS);

            peer.createOffer(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription description) {
                    if (!isCurrentRtc(peer, generation)) return;
                    peer.setLocalDescription(new SdpObserver() {
                        @Override public void onCreateSuccess(SessionDescription ignored) {}
                        @Override public void onSetSuccess() {
                            // The offer is sent once ICE gathering completes; give up if it takes too long.
                            handler.post(() -> {
                                // Arms a 15-second limit for gathering once the local description
                                // is set, unless the offer already went out.
                                if (!isCurrentRtc(peer, generation) || rtcOfferSent) return;
                                if (rtcGatheringTimeout != null) handler.removeCallbacks(rtcGatheringTimeout);
                                rtcGatheringTimeout = () -> { rtcGatheringTimeout = null; if (isCurrentRtc(peer, generation) && !rtcOfferSent) scheduleRtcReconnect(channel, generation, "انتهت مهلة جمع مرشحات WebRTC.", true, false); };
                                handler.postDelayed(rtcGatheringTimeout, 15000);
                            });
                        }
                        // All SDP failures go through fallbackToHls, which counts as a recovery
                        // attempt and reaches HLS only after the retries run out.
                        @Override public void onCreateFailure(String error) { handler.post(() -> fallbackToHls(channel, generation, "تعذر إعداد وصف WebRTC؛ يجري تشغيل HLS الاحتياطي.")); }
                        @Override public void onSetFailure(String error) { handler.post(() -> fallbackToHls(channel, generation, "تعذر إعداد وصف WebRTC؛ يجري تشغيل HLS الاحتياطي.")); }
                    }, description);
                }
                @Override public void onSetSuccess() {}
                @Override public void onCreateFailure(String error) { handler.post(() -> fallbackToHls(channel, generation, "تعذر إنشاء عرض WebRTC؛ يجري تشغيل HLS الاحتياطي.")); }
                @Override public void onSetFailure(String error) { handler.post(() -> fallbackToHls(channel, generation, "تعذر إنشاء عرض WebRTC؛ يجري تشغيل HLS الاحتياطي.")); }
            }, new MediaConstraints());
        } catch (Exception | LinkageError e) {
            startHlsFallback(channel, "تعذر تهيئة WebRTC؛ يجري تشغيل HLS الاحتياطي.");
        }
    }

    private ArrayList<PeerConnection.IceServer> parseRemoteIceServers(JSONArray array) {
        // Accepts urls as a string or an array and skips entries with no URL; username and
        // credential are attached only when both are present, and a malformed entry is skipped
        // without affecting the rest.
        ArrayList<PeerConnection.IceServer> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                ArrayList<String> urls = new ArrayList<>();
                Object raw = item.opt("urls");
                if (raw instanceof String) urls.add((String) raw);
                else if (raw instanceof JSONArray) {
                    JSONArray rawUrls = (JSONArray) raw;
                    for (int j = 0; j < rawUrls.length(); j++) {
                        String u = rawUrls.optString(j, "");
                        if (!u.isEmpty()) urls.add(u);
                    }
                }
                if (urls.isEmpty()) continue;
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
                String user = item.optString("username", "");
                String credential = item.optString("credential", "");
                if (!user.isEmpty() && !credential.isEmpty()) builder.setUsername(user).setPassword(credential);
                result.add(builder.createIceServer());
            } catch (Exception ignored) {}
        }
        return result;
    }

    private boolean hasTurnIceServer(JSONArray array) {
        // True only for an entry with both username and credential and at least one turn or turns
        // URL.
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;

                String username = item.optString("username", "");
                String credential = item.optString("credential", "");
                if (username.isEmpty() || credential.isEmpty()) continue;

                Object raw = item.opt("urls");
                if (raw instanceof String && isTurnUrl((String) raw)) return true;
                if (raw instanceof JSONArray) {
                    JSONArray urls = (JSONArray) raw;
                    for (int j = 0; j < urls.length(); j++) if (isTurnUrl(urls.optString(j, ""))) return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    private boolean isTurnUrl(String value) {
        // Trimmed and case-insensitive, so an uppercase TURNS scheme with leading spaces counts;
        // null counts as empty.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("turn:") || normalized.startsWith("turns:");
    }

    // Returns the WHEP, keepalive and ICE endpoint URLs, in that order, or null if the watch URL is unusable.
    private String[] buildWhepEndpoints(StreamChannel channel, String quality) {
        // Accepts only an https watch URL with a host, no user info, a channel id from 1 to 10 and
        // a path of /watch/ plus a 30 to 100 character token of letters, digits, dots, dashes or
        // underscores.
        try {
            URI watch = new URI(channel.links.optString("watch_url", "").trim());
            if (!"https".equalsIgnoreCase(watch.getScheme()) || watch.getHost() == null || watch.getUserInfo() != null || channel.id < 1 || channel.id > 10) return null;
            String path = watch.getPath();
            if (path == null || !path.matches("^/watch/[A-Za-z0-9_.-]{30,100}/?$")) return null;
            String token = path.substring("/watch/".length());
            if (token.endsWith("/")) token = token.substring(0, token.length() - 1);

            // For token T and channel 2 the results are /rtc/T/2/whep?quality=source,
            // /rtc/T/2/keepalive and /rtc/T/2/ice, all on the watch URL's host and port.
            String rtcPath = "/rtc/" + token + "/" + channel.id;
            // Any quality other than 480 or 360 is sent as source.
            String safeQuality = "480".equals(quality) || "360".equals(quality) ? quality : "source";
            URI whep = new URI("https", null, watch.getHost(), watch.getPort(), rtcPath + "/whep", "quality=" + safeQuality, null);
            URI keepalive = new URI("https", null, watch.getHost(), watch.getPort(), rtcPath + "/keepalive", null, null);
            URI ice = new URI("https", null, watch.getHost(), watch.getPort(), rtcPath + "/ice", null, null);
            return new String[]{whep.toString(), keepalive.toString(), ice.toString()};
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * source shows as its label; 480 shows as 480p.
     */
    private String previewQualityLabel() { return "source".equals(previewQuality) ? "المصدر" : previewQuality + "p"; }

    private synchronized void ensureRtcEngine() {
        // Runs on the WHEP worker under this object's lock, the same lock onDestroy takes to
        // dispose the factory. Returns early once a factory exists.
        if (rtcFactory != null) return;
        synchronized (MainActivity.class) {
            if (!rtcNativeInitialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
                rtcNativeInitialized = true;
            }
        }
        // The EGL context outlives factory rebuilds; the decoder factory and the renderer share
        // it.
        if (rtcEgl == null) rtcEgl = EglBase.create();
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(rtcEgl.getEglBaseContext());
        rtcFactory = PeerConnectionFactory.builder().setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
    }

    /**
     * Timing rules: 20 seconds on HLS before WebRTC is retried, three WebRTC retries before HLS, a
     * frame check every 5 seconds, and 8 seconds without a frame counted as a stall.
     */
    private static final int WEBRTC_RETRY_MS = 20000;
    private static final int WEBRTC_MAX_RETRIES = 3;
    private static final int WEBRTC_FRAME_WATCHDOG_MS = 5000;
    private static final int WEBRTC_FRAME_STALL_MS = 8000;

    private void ensureRtcRenderer() {
        // Throws when the stage or engine is missing, which startRtcConnection turns into HLS;
        // otherwise initialises the renderer once with aspect-fit scaling and hardware scaling.
        if (rtcRenderer == null || previewFrame == null || rtcFactory == null || rtcEgl == null) {
            throw new IllegalStateException("لا توجد مساحة عرض WebRTC.");
        }
        if (!rtcRendererInitialized) {
            rtcRenderer.init(rtcEgl.getEglBaseContext(), null);
            rtcRenderer.setEnableHardwareScaler(true);
            rtcRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            rtcRendererInitialized = true;
        }
    }

    private boolean isCurrentRtc(PeerConnection peer, int generation) {
        // A callback is current only if its peer is still rtcPeer and its generation still
        // matches.
        return peer != null && generation == rtcGeneration && peer == rtcPeer;
    }

    private void collectRemoteStreams(MediaStream[] streams, int generation) {
        if (streams == null) {
            return;
        }
        for (MediaStream stream : streams) {
            collectRemoteStream(stream, generation);
        }
    }

    private void collectRemoteStream(MediaStream stream, int generation) {
        if (stream == null) {
            return;
        }
        // Iterates over copies of the track lists.
        for (AudioTrack track : new ArrayList<>(stream.audioTracks)) {
            collectRemoteTrack(track, generation);
        }
        for (VideoTrack track : new ArrayList<>(stream.videoTracks)) {
            collectRemoteTrack(track, generation);
        }
    }

    private void collectRemoteReceiver(RtpReceiver receiver, int generation) {
        if (receiver == null) {
            return;
        }
        collectRemoteTrack(receiver.track(), generation);
    }

    private void collectRemoteTrack(final MediaStreamTrack mediaTrack, final int generation) {
        // Only audio and video tracks are handled, on the main thread and only for the current
        // connection with a renderer present.
        if (!(mediaTrack instanceof AudioTrack) && !(mediaTrack instanceof VideoTrack)) {
            return;
        }
        handler.post(() -> {
            if (generation != rtcGeneration || rtcPeer == null || rtcRenderer == null) {
                return;
            }
            try {
                if (mediaTrack instanceof AudioTrack) {
                    AudioTrack audioSource = (AudioTrack) mediaTrack;
                    String audioId = audioSource.id();
                    // The same track can arrive through several callbacks; a repeated id is
                    // ignored.
                    if (audioId.equals(rtcAudioTrackId)) {
                        return;
                    }
                    // A newer audio track replaces the old one, whose sink is detached first.
                    if (rtcAudioTrack != null && rtcAudioSink != null) {
                        try { rtcAudioTrack.removeSink(rtcAudioSink); } catch (RuntimeException ignored) {}
                    }
                    rtcAudioTrack = audioSource;
                    rtcAudioTrackId = audioId;
                    audioSource.setEnabled(true);
                    // Routing and volume follow the current settings as the track becomes active.
                    handler.post(MainActivity.this::applyPreviewAudioRoute);
                    audioSource.setVolume(previewMuted ? 0d : previewVolume);
                    // The sink runs off the main thread; it analyses at most one buffer per 100 ms
                    // and posts the levels to the meter.
                    rtcAudioSink = (buffer, bitsPerSample, sampleRate, channels, frames, captureTime) -> {
                        long nowPcm = SystemClock.uptimeMillis();
                        if (nowPcm - lastSpectrumUpdate < 100) {
                            return;
                        }
                        lastSpectrumUpdate = nowPcm;
                        final float[] levels = analyzePcm(buffer, bitsPerSample, sampleRate, channels, frames);
                        handler.post(() -> {
                            if (spectrumMeter != null) {
                                spectrumMeter.setLevels(levels);
                            }
                        });
                    };
                    audioSource.addSink(rtcAudioSink);
                    return;
                }
                VideoTrack videoSource = (VideoTrack) mediaTrack;
                final String videoId = videoSource.id();
                if (videoId.equals(rtcVideoTrackId)) {
                    return;
                }
                // Detaches the previous video sink before the new track takes over.
                if (rtcVideoTrack != null && rtcVideoSink != null) {
                    rtcVideoTrack.removeSink(rtcVideoSink);
                }
                final SurfaceViewRenderer renderer = rtcRenderer;
                final AtomicBoolean firstFrame = new AtomicBoolean();
                // Each frame goes to the renderer and stamps the time for the watchdog. Only the
                // first frame, via compareAndSet, hides messages, resets recovery, cancels the
                // start timers and starts the frame watchdog on the main thread.
                final VideoSink sink = frame -> {
                    renderer.onFrame(frame);
                    lastRtcVideoFrameAt = SystemClock.elapsedRealtime();
                    if (firstFrame.compareAndSet(false, true)) {
                        handler.post(() -> {
                            if (generation != rtcGeneration || rtcRenderer != renderer) {
                                return;
                            }
                            if (videoMessage != null) {
                                videoMessage.setVisibility(View.GONE);
                            }
                            if (dashboardPreviewHint != null) {
                                dashboardPreviewHint.setVisibility(View.GONE);
                            }
                            if (previewStatusView != null) {
                                previewStatusView.setVisibility(View.GONE);
                            }
                            rtcRecoveryAttempts = 0;
                            clearRtcTimeouts();
                            watchRtcVideoFrames(generation);
                        });
                    }
                };
                rtcVideoTrack = videoSource;
                rtcVideoTrackId = videoId;
                rtcVideoSink = sink;
                videoSource.setEnabled(true);
                videoSource.addSink(sink);
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
                rtcRenderer.setVisibility(View.VISIBLE);
            } catch (RuntimeException | LinkageError rendererError) {
                final StreamChannel selected = findChannel(selectedId);
                if (selected != null) {
                    fallbackToHls(selected, generation, "تعذر عرض WebRTC؛ يتوفر HLS احتياطي.");
                }
            }
        });
    }

    private void attachCurrentReceivers(PeerConnection peer, int generation) {
        // After the answer is applied, every receiver is collected again in case no track callback
        // delivered it; repeats are ignored downstream.
        if (!isCurrentRtc(peer, generation)) {
            return;
        }
        for (RtpReceiver receiver : peer.getReceivers()) {
            collectRemoteReceiver(receiver, generation);
        }
    }

    private void clearRtcTimeouts() {
        // Cancels all six WebRTC timers, including a pending retry and the HLS-to-WebRTC retry.
        if (rtcTimeout != null) {
            handler.removeCallbacks(rtcTimeout);
            rtcTimeout = null;
        }
        if (rtcDisconnectTimeout != null) {
            handler.removeCallbacks(rtcDisconnectTimeout);
            rtcDisconnectTimeout = null;
        }
        if (rtcGatheringTimeout != null) {
            handler.removeCallbacks(rtcGatheringTimeout);
            rtcGatheringTimeout = null;
        }
        if (rtcFrameWatchdog != null) {
            handler.removeCallbacks(rtcFrameWatchdog);
            rtcFrameWatchdog = null;
        }
        if (rtcRetry != null) {
            handler.removeCallbacks(rtcRetry);
            rtcRetry = null;
        }
        if (rtcAutoRetry != null) {
            handler.removeCallbacks(rtcAutoRetry);
            rtcAutoRetry = null;
        }
    }

    private void scheduleRtcReconnect(
        final StreamChannel channel,
        final int generation,
        String reason,
        boolean switchIce,
        boolean reduceQuality
    ) {
        // Stale or invalid requests are ignored.
        if (channel == null || generation != rtcGeneration || isDestroyed()) {
            return;
        }
        // switchIce flips between all candidates and relay-only; reduceQuality drops relay-only
        // and steps source to 480 to 360, staying at 360.
        if (switchIce) {
            rtcForceRelay = !rtcForceRelay;
        }
        if (reduceQuality) {
            rtcForceRelay = false;
            if ("source".equals(previewQuality)) {
                previewQuality = "480";
            } else if ("480".equals(previewQuality)) {
                previewQuality = "360";
            }
        }
        // Counts the attempt, stops the session and hides both players before deciding what comes
        // next.
        final int attempt = ++rtcRecoveryAttempts;
        stopRtcSession();
        previewConnecting = false;
        previewUsingHls = false;
        if (videoView != null) {
            try { videoView.stopPlayback(); } catch (Exception ignored) {}
            videoView.setVisibility(View.GONE);
        }
        if (rtcRenderer != null) {
            rtcRenderer.setVisibility(View.GONE);
        }
        // Within the limit, retries after 1, 2.5 or 5 seconds for attempts 1, 2 and 3; a fourth
        // failure goes to HLS, which retries WebRTC later.
        if (attempt <= WEBRTC_MAX_RETRIES) {
            setPreviewMessage("إعادة WebRTC · " + previewQualityLabel() + " · " + attempt + "/" + WEBRTC_MAX_RETRIES);
            // Captured after stopRtcSession, so any newer stop or start cancels this retry.
            final int retryGeneration = rtcGeneration;
            long delay = attempt == 1 ? 1000 : attempt == 2 ? 2500 : 5000;
            rtcRetry = () -> {
                rtcRetry = null;
                // The retry fires only if the same live channel is still previewing.
                if (retryGeneration != rtcGeneration || !previewStarted
                    || !previewSourceLive
                    || previewChannelId != channel.id
                    || isDestroyed()) {
                    return;
                }
                startPreview(channel);
            };
            handler.postDelayed(rtcRetry, delay);
            return;
        }
        // Start HLS fallback immediately after WebRTC exhausts retries.
        startHlsFallback(channel, "تعذر استقرار WebRTC بعد محاولات إعادة الاتصال؛ يعمل HLS مؤقتًا مع إعادة تجربة WebRTC تلقائيًا.", true);
    }

    private void watchRtcVideoFrames(final int generation) {
        // Checks every 5 seconds while this connection is current. With the last frame at 100 s
        // and a check at 109 s, 9 seconds exceed the 8-second limit: with ICE connected, quality
        // is lowered, otherwise the ICE mode flips.
        if (generation != rtcGeneration || rtcPeer == null || isDestroyed()) {
            return;
        }
        long idle = SystemClock.elapsedRealtime() - lastRtcVideoFrameAt;
        if (lastRtcVideoFrameAt > 0 && idle > WEBRTC_FRAME_STALL_MS) {
            StreamChannel selected = findChannel(previewChannelId);
            boolean iceHealthy = rtcIceConnected;
            if (selected != null) {
                scheduleRtcReconnect(
                    selected,
                    generation,
                    "توقف وصول إطارات WebRTC.",
                    !iceHealthy,
                    iceHealthy
                );
            }
            return;
        }
        rtcFrameWatchdog = () -> watchRtcVideoFrames(generation);
        handler.postDelayed(rtcFrameWatchdog, WEBRTC_FRAME_WATCHDOG_MS);
    }

    private void scheduleAutoRtcRetry(final StreamChannel channel) {
        // Replaces any pending retry. After 20 seconds, WebRTC is tried again with fresh attempts
        // if HLS is still playing the same live channel.
        if (rtcAutoRetry != null) {
            handler.removeCallbacks(rtcAutoRetry);
        }
        rtcAutoRetry = () -> {
            rtcAutoRetry = null;
            if (previewStarted
                && previewUsingHls
                && previewSourceLive
                && previewChannelId == channel.id
                && !isDestroyed()) {
                rtcRecoveryAttempts = 0;
                startPreview(channel);
            }
        };
        handler.postDelayed(rtcAutoRetry, WEBRTC_RETRY_MS);
    }

    private void sendWhepOffer(
        final PeerConnection peer,
        final StreamChannel channel,
        final int generation
    ) {
        // Sends once per current peer and cancels the gathering timer first.
        if (!isCurrentRtc(peer, generation) || rtcOfferSent) {
            return;
        }
        if (rtcGatheringTimeout != null) {
            handler.removeCallbacks(rtcGatheringTimeout);
            rtcGatheringTimeout = null;
        }
        rtcOfferSent = true;
        final SessionDescription localDescription = peer.getLocalDescription();
        if (localDescription == null) {
            fallbackToHls(channel, generation, "تعذر جمع ICE؛ يجري تشغيل HLS الاحتياطي.");
            return;
        }
        // The offer URL and client are read now, on the main thread, before the worker uses them.
        final String offer = localDescription.description;
        final String url = rtcWhepUrl;
        final ApiClient client = rtcApi;
        if (client == null || url == null) {
            fallbackToHls(channel, generation, "جلسة API غير متاحة؛ يجري تشغيل HLS الاحتياطي.");
            return;
        }

        submitWhepTask(() -> {
            ApiClient.WhepResponse response = null;
            String sessionUrl = null;
            String errorMessage = null;
            try {
                // POSTs the SDP offer; success needs status 201, a session URL on the offer's host
                // and port, and a non-empty answer of type application/sdp.
                response = client.whepRequest("POST", url, offer, "application/sdp");
                if (response.code != 201) {
                    throw new Exception("WHEP did not create a session");
                }
                if (response.sessionUrl == null || !validWhepSession(url, response.sessionUrl)) {
                    throw new Exception("Invalid WHEP session");
                }
                sessionUrl = response.sessionUrl;
                if (!response.contentType.toLowerCase().startsWith("application/sdp")
                    || response.body.trim().isEmpty()) {
                    throw new Exception("Invalid WHEP answer");
                }
            } catch (Exception exception) {
                if (exception instanceof ApiClient.WhepException) {
                    errorMessage = "تعذر طلب جلسة WebRTC (HTTP " + ((ApiClient.WhepException) exception).code + ").";
                } else {
                    errorMessage = "تعذر التفاوض مع خدمة WebRTC.";
                }
                // A created session with a bad answer is deleted.
                if (sessionUrl != null) {
                    deleteWhepSession(client, sessionUrl);
                    sessionUrl = null;
                }
            }
            // If the session was replaced while waiting, the new server session is deleted without
            // touching the UI.
            if (generation != rtcGeneration) {
                if (sessionUrl != null) {
                    deleteWhepSession(client, sessionUrl);
                }
                return;
            }
            final String createdSession = sessionUrl;
            final String failure = errorMessage;
            final String sdp = response == null ? "" : response.body;
            handler.post(() -> {
                // Checked again on the main thread; a session that is no longer needed is deleted.
                if (!isCurrentRtc(peer, generation)) {
                    if (createdSession != null) {
                        deleteWhepSession(client, createdSession);
                    }
                    return;
                }
                if (failure != null) {
                    fallbackToHls(channel, generation, failure);
                    return;
                }
                // Recorded so stopRtcSession can delete the session; keepalives start 15 seconds
                // later.
                rtcSessionUrl = createdSession;
                rtcApi = client;
                rtcKeepalive = () -> sendRtcKeepalive(peer, generation, client, rtcKeepaliveUrl);
                handler.postDelayed(rtcKeepalive, 15000);
                peer.setRemoteDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription description) {}
                    @Override
                    public void onSetSuccess() {
                        if (isCurrentRtc(peer, generation)) {
                            // Once the answer is applied, receivers are collected and the status
                            // waits for the first frame.
                            attachCurrentReceivers(peer, generation);
                            setPreviewMessage("تم الاتصال؛ بانتظار أول إطار…");
                        }
                    }
                    @Override
                    public void onCreateFailure(String error) {}
                    @Override
                    public void onSetFailure(String error) {
                        handler.post(() -> fallbackToHls(channel, generation, "رفض WebRTC استجابة الخادم؛ يجري تشغيل HLS الاحتياطي."));
                    }
                }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            });
        });
    }

    private boolean validWhepSession(String offerUrl, String sessionUrl) {
        // Missing ports count as 443 on both sides, so an offer URL without a port and a session
        // URL with an explicit 443 match. The session must be https, without user info, on the
        // same host, with /session/ in its path.
        try {
            URI base = new URI(offerUrl);
            URI session = new URI(sessionUrl);
            int basePort = base.getPort() < 0 ? 443 : base.getPort();
            int sessionPort = session.getPort() < 0 ? 443 : session.getPort();
            return "https".equalsIgnoreCase(session.getScheme())
                && session.getUserInfo() == null
                && base.getHost().equalsIgnoreCase(session.getHost())
                && basePort == sessionPort
                && session.getPath() != null
                && session.getPath().contains("/session/");
        } catch (Exception exception) {
            return false;
        }
    }

    private void sendRtcKeepalive(final PeerConnection peer, final int generation, final ApiClient client, final String url) {
        // Posts an empty JSON body every 15 seconds while the connection is current; request
        // failures are ignored and the schedule continues.
        if (!isCurrentRtc(peer, generation) || url == null) {
            return;
        }
        submitWhepTask(() -> {
            try {
                client.whepRequest("POST", url, "{}", "application/json");
            } catch (Exception ignored) {}
        });
        rtcKeepalive = () -> sendRtcKeepalive(peer, generation, client, url);
        handler.postDelayed(rtcKeepalive, 15000);
    }

    private void fallbackToHls(final StreamChannel channel, final int generation, final String reason) {
        // Routes a failure into scheduleRtcReconnect without changing ICE mode or quality; HLS
        // starts there once attempts run out.
        if (generation != rtcGeneration) {
            return;
        }
        scheduleRtcReconnect(channel, generation, reason, false, false);
    }

    private void startHlsFallback(final StreamChannel channel, final String reason) {
        // The one-argument form schedules the automatic return to WebRTC.
        startHlsFallback(channel, reason, true);
    }

    private void startHlsFallback(final StreamChannel channel, final String reason, final boolean scheduleRetry) {
        // Stops WebRTC, swaps the renderer for the VideoView and plays hls_url; a missing or
        // non-https link only shows the reason. With scheduleRetry, WebRTC is tried again later
        // either way.
        stopRtcSession();
        previewConnecting = false;
        previewUsingHls = true;
        previewStarted = true;
        if (videoView == null) {
            return;
        }
        try {
            videoView.stopPlayback();
        } catch (Exception ignored) {}
        if (rtcRenderer != null) {
            rtcRenderer.setVisibility(View.GONE);
        }
        videoView.setVisibility(View.VISIBLE);
        String backup = channel.links.optString("hls_url", "");
        if (backup.isEmpty() || !isHttps(backup)) {
            showVideoFailure(reason + " رابط HLS الآمن غير متاح.");
            if (scheduleRetry) {
                scheduleAutoRtcRetry(channel);
            }
            return;
        }
        setPreviewMessage(reason == null || reason.isEmpty() ? "تشغيل HLS الاحتياطي مؤقتًا…" : reason);
        try {
            videoView.setVideoURI(Uri.parse(backup));
            // Returning true marks the error handled, so VideoView does not show its own error
            // dialog.
            videoView.setOnErrorListener((player, what, extra) -> {
                showVideoFailure("تعذر تشغيل HLS الاحتياطي.");
                return true;
            });
            videoView.start();
        } catch (Exception error) {
            showVideoFailure("تعذر فتح رابط HLS الاحتياطي.");
        }
        if (scheduleRetry) {
            scheduleAutoRtcRetry(channel);
        }
    }

    private void submitWhepTask(Runnable task) {
        // After shutdown the executor rejects tasks; the task then runs on its own thread so
        // cleanup such as session deletes still happens.
        try {
            whepExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
            new Thread(task, "streamhub-whep-cleanup").start();
        }
    }

    private void deleteWhepSession(ApiClient client, String sessionUrl) {
        // Fire-and-forget DELETE of a server session; failures are ignored.
        submitWhepTask(() -> {
            try {
                client.whepRequest("DELETE", sessionUrl, null, null);
            } catch (Exception ignored) {
            }
        });
    }

    private void stopRtcSession() {
        // The generation bump comes first so every in-flight callback is already stale; then
        // timers, the keepalive and both sinks are cleared on the main thread.
        rtcGeneration++;
        rtcIceConnected = false;
        clearRtcTimeouts();
        if (rtcKeepalive != null) {
            handler.removeCallbacks(rtcKeepalive);
            rtcKeepalive = null;
        }

        PeerConnection peer = rtcPeer;
        rtcPeer = null;
        AudioTrack oldAudioTrack = rtcAudioTrack;
        AudioTrackSink oldAudioSink = rtcAudioSink;
        rtcAudioTrack = null;
        rtcAudioSink = null;
        rtcAudioTrackId = "";
        if (oldAudioTrack != null && oldAudioSink != null) {
            try {
                oldAudioTrack.removeSink(oldAudioSink);
            } catch (RuntimeException ignored) {
            }
        }
        VideoTrack oldVideoTrack = rtcVideoTrack;
        VideoSink oldVideoSink = rtcVideoSink;
        rtcVideoTrack = null;
        rtcVideoSink = null;
        rtcVideoTrackId = null;
        if (oldVideoTrack != null && oldVideoSink != null) {
            try {
                oldVideoTrack.removeSink(oldVideoSink);
            } catch (Exception ignored) {
            }
        }

        if (peer != null) {
            // Close and dispose the peer off the main thread.
            submitWhepTask(() -> {
                // close and dispose run on the WHEP worker; each is attempted even if the other
                // throws.
                try {
                    peer.close();
                } catch (Exception ignored) {
                }
                try {
                    peer.dispose();
                } catch (Exception ignored) {
                }
            });
        }
        // Fields are cleared before the server session is deleted, so nothing can send with them
        // again.
        String releaseSession = rtcSessionUrl;
        ApiClient releaseApi = rtcApi;
        rtcSessionUrl = null;
        rtcWhepUrl = null;
        rtcKeepaliveUrl = null;
        rtcApi = null;

        rtcOfferSent = false;
        if (releaseSession != null && releaseApi != null) {
            deleteWhepSession(releaseApi, releaseSession);
        }
    }

    private void showVideoFailure(String message) {
        setPreviewMessage(message);
    }

    private void destinationDialog(
            StreamChannel channel,
            StreamChannel.Destination destination
    ) {
        // Edit or add without a preset platform or server.
        destinationDialog(channel, destination, null, null);
    }

    /**
     * Dialog for adding or editing a destination. When adding, the server URL is
     * filled from the platform default as the platform is selected.
     */
    private void destinationDialog(
            StreamChannel channel,
            StreamChannel.Destination destination,
            String defaultPlatform,
            String defaultUrl
    ) {
        // editing decides the field defaults, the dialog title and the endpoint.
        boolean editing = destination != null;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), dp(8), dp(18), dp(2));

        EditText name = edit(
                "اسم الوجهة",
                editing ? destination.name : "",
                false
        );
        form.addView(name, spaced(0, 0, 0, 9));

        // Stored platform names and displayed labels share indexes; the spinner position picks
        // from both, and platformColor uses the same order.
        String[] serverPlaceholders = new String[]{
                "YouTube", "Facebook", "Twitch",
                "TikTok", "Instagram",
                "Custom SRT", "Custom RTMP"
        };
        String[] serverLabels = new String[]{
                "YouTube Live", "Facebook Live", "Twitch",
                "TikTok", "Instagram", "SRT", "Custom RTMP"
        };

        // Platform spinner
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                serverLabels
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(platformColor(position));
                tv.setTextSize(14);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                tv.setTextColor(platformColor(position));
                tv.setPadding(dp(14), dp(11), dp(14), dp(11));
                return tv;
            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // Preselects by case-insensitive platform name; a new destination can start from a given
        // platform id such as youtube, which matches YouTube.
        if (editing) {
            for (int i = 0; i < serverPlaceholders.length; i++) {
                if (serverPlaceholders[i].equalsIgnoreCase(destination.platform)) { spinner.setSelection(i); break; }
            }
        } else if (defaultPlatform != null) {
            for (int i = 0; i < serverPlaceholders.length; i++) {
                if (serverPlaceholders[i].equalsIgnoreCase(defaultPlatform)
                        || serverPlaceholders[i].equalsIgnoreCase(defaultPlatform.replace("youtube", "YouTube").replace("facebook", "Facebook").replace("twitch", "Twitch").replace("tiktok", "TikTok").replace("instagram", "Instagram")))
                {
                    spinner.setSelection(i); break;
                }
            }
        }
        form.addView(spinner, spaced(0, 0, 0, 8));

        TextView urlLabel = text("عنوان RTMP/SRT الرسمي من إعدادات المنصة", 12, TEXT, true);
        form.addView(urlLabel, spaced(1, 0, 1, 4));
        EditText url = edit(
                "أدخل عنوان الخادم الرسمي",
                editing ? destination.url : (defaultUrl != null ? defaultUrl : ""),
                false
        );
        url.setTypeface(Typeface.MONOSPACE);
        url.setSingleLine(false);
        form.addView(url, spaced(0, 0, 0, 8));
        EditText key = edit(
                editing
                        ? "مفتاح بث جديد (اتركه فارغًا للإبقاء على الحالي)"
                        : "مفتاح البث",
                "",
                true
        );
        form.addView(key);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(editing ? "تعديل الوجهة" : "إضافة وجهة")
                .setView(form)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("حفظ", null)
                .create();

        // Remembers the last URL the dialog filled in, so switching platforms replaces only
        // untouched text: after one platform's server is filled, a URL the user typed survives
        // later platform changes.
        final String[] lastAutoFilledUrl = new String[]{ defaultUrl != null ? defaultUrl : "" };

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Update dialog title
                dialog.setTitle(editing ? "تعديل الوجهة" : "إضافة وجهة · " + serverPlaceholders[position]);
                // Position 5 is the SRT entry and gets the SRT label.
                urlLabel.setText(position == 5 ? "عنوان SRT الرسمي من إعدادات المنصة" : "عنوان RTMP الرسمي من إعدادات المنصة");

                if (!editing) {
                    // Turns the stored name into a platform id, Custom SRT becoming custom_srt;
                    // both custom entries get no recommended server.
                    String platformKey = serverPlaceholders[position].toLowerCase().replace("custom rtmp", "custom_rtmp").replace("custom srt", "custom_srt");
                    String recommended = position == 5 || position == 6 ? "" : manualServer(platformKey);
                    if (!recommended.isEmpty()
                            && (url.getText().toString().trim().isEmpty()
                            || url.getText().toString().trim().equals(lastAutoFilledUrl[0]))) {
                        url.setText(recommended);
                        lastAutoFilledUrl[0] = recommended;
                    } else if (recommended.isEmpty()
                            && !lastAutoFilledUrl[0].isEmpty()
                            && url.getText().toString().trim().equals(lastAutoFilledUrl[0])) {
                        // Switching to a custom type clears a URL the dialog had filled in, but
                        // never one the user typed.
                        url.setText("");
                        lastAutoFilledUrl[0] = "";
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The save handler is attached when the dialog shows so a validation failure can keep it
        // open; the builder's own positive action would close it.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (name.getText().toString().trim().isEmpty()
                    || url.getText().toString().trim().isEmpty()) {
                toast("أدخل اسم الوجهة والرابط الرسمي.");
                return;
            }
            try {
                JSONObject payload = new JSONObject();
                payload.put("name", name.getText().toString().trim());
                payload.put("platform", serverPlaceholders[spinner.getSelectedItemPosition()]);
                payload.put("url", url.getText().toString().trim());
                // The key is sent as typed, even when empty.
                payload.put("key", key.getText().toString());
                String endpoint = editing
                        ? "/api/channels/" + channel.id + "/destinations/" + destination.id + "/update"
                        : "/api/channels/" + channel.id + "/destinations";
                dialog.dismiss();
                postEndpoint(
                        endpoint,
                        payload,
                        editing ? "تم تحديث الوجهة." : "تمت إضافة الوجهة."
                );
            } catch (Exception exception) {
                toast("تعذر تجهيز بيانات الوجهة.");
            }
        }));
        dialog.show();
    }

    private void renderDestination(
            StreamChannel channel,
            StreamChannel.Destination destination
    ) {
        // Adds to body, which updateDetailControls temporarily points at the destinations section.
        LinearLayout card = card();
        LinearLayout top = row();
        top.addView(text(destination.name, 15, TEXT, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Status running is blue, error red, anything else muted.
        int statusColor = "running".equals(destination.status) ? BLUE : "error".equals(destination.status) ? RED : MUTED;
        top.addView(statusPill(destination.status.toUpperCase(), statusColor));
        card.addView(top);

        String keyStatus = destination.hasKey ? "  ·  المفتاح محفوظ" : "  ·  لا يوجد مفتاح";
        card.addView(text(destination.platform + "  ·  " + (destination.enabled ? "مفعّلة" : "معطّلة") + keyStatus, 12, MUTED, false), spaced(0, 7, 0, 7));
        if (!destination.url.isEmpty()) {
            TextView urlText = text(destination.url, 11, BLUE, false);
            urlText.setTypeface(Typeface.MONOSPACE);
            urlText.setTextIsSelectable(true);
            card.addView(urlText);
        }
        if (!destination.error.isEmpty()) card.addView(text("الخطأ: " + destination.error, 12, RED, false), spaced(0, 6, 0, 0));

        Button relayToggle = button(
                destination.streamRequested ? "إيقاف الإرسال لهذه الوجهة" : "تشغيل هذه الوجهة فقط",
                destination.streamRequested ? Color.rgb(255, 237, 239) : Color.rgb(233, 248, 239),
                destination.streamRequested ? RED : GREEN
        );
        // Starting needs a live channel; stopping is always allowed.
        relayToggle.setEnabled(destination.streamRequested || channel.live);
        relayToggle.setAlpha(relayToggle.isEnabled() ? 1f : .5f);
        relayToggle.setOnClickListener(v -> confirmDestinationRelay(channel, destination, !destination.streamRequested));
        card.addView(relayToggle, spaced(0, 9, 0, 2));

        // New private YouTube event, offered when the broadcast is not active; needs confirmation.
        if ("youtube".equalsIgnoreCase(destination.platform) && !destination.broadcastStatus.isEmpty()
                && !"live".equals(destination.broadcastStatus)
                && !"starting".equals(destination.broadcastStatus)
                && !"testing".equals(destination.broadcastStatus)) {
            // Offered when the YouTube broadcast status is known and is not live, starting or
            // testing.
            Button renewYt = button("إنشاء حدث YouTube خاص جديد", BLUE, Color.WHITE);
            renewYt.setOnClickListener(view -> {
                // Strips a leading YouTube label and dash in any case, so "YouTube – Evening show"
                // becomes "Evening show"; an empty result uses the channel name.
                String rawName = destination.name.replaceFirst("(?i)^YouTube\\s*[-–—]\\s*", "").trim();
                String title = rawName.isEmpty() ? channel.name : rawName;

                new AlertDialog.Builder(this)
                        .setTitle("تجديد حدث YouTube؟")
                        .setMessage("سيُنشأ حدث YouTube خاص جديد، وتُحدّث بيانات هذه الوجهة ثم يبدأ إرسالها وحدها عند وجود مصدر حي. لن تتغير الخصوصية أو الوجهات الأخرى. متابعة؟")
                        .setNegativeButton("إلغاء", null)
                        .setPositiveButton("تجديد وبدء", (d, w) -> {
                            try {
                                JSONObject payload = new JSONObject();
                                payload.put("channel_id", channel.id);
                                payload.put("destination_id", destination.id);
                                payload.put("title", title);
                                postEndpoint(
                                        "/api/integrations/youtube/renew",
                                        payload,
                                        "جُهز حدث YouTube الخاص الجديد وبدأ إرسال هذه الوجهة."
                                );
                            } catch (Exception e) {
                                showError(e);
                            }
                        })
                        .show();
            });
            card.addView(renewYt, spaced(0, 8, 0, 0));
        }

        LinearLayout actions = row();
        Button toggle = button(destination.enabled ? "تعطيل" : "تفعيل", SOFT, TEXT);
        Button edit = button("تعديل", SOFT, TEXT);
        Button delete = button("حذف", SOFT, RED);
        actions.addView(toggle, new LinearLayout.LayoutParams(0, dp(38), 1));
        actions.addView(edit, new LinearLayout.LayoutParams(0, dp(38), 1));
        actions.addView(delete, new LinearLayout.LayoutParams(0, dp(38), 1));
        card.addView(actions, spaced(0, 10, 0, 0));
        // Toggle, edit and delete act on this destination; delete asks first.
        toggle.setOnClickListener(view -> postEndpoint(
                "/api/channels/" + channel.id + "/destinations/" + destination.id + "/toggle",
                new JSONObject(),
                "تم تحديث حالة الوجهة."
        ));
        edit.setOnClickListener(view -> destinationDialog(channel, destination));
        delete.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("حذف الوجهة؟")
                .setMessage("سيتم حذف هذه الوجهة من إعدادات الخادم.")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("حذف", (d, w) -> postEndpoint(
                        "/api/channels/" + channel.id + "/destinations/" + destination.id + "/delete",
                        new JSONObject(),
                        "تم حذف الوجهة."
                ))
                .show());
        body.addView(card, spaced(0, 0, 0, 9));
    }

    private void updateDetailControls(StreamChannel selected) {
        // Refreshes title, live pill and relay button, then redraws the destination list.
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
        // renderDestination writes into body, so it is pointed at the section and restored
        // afterwards.
        body = destinationsSection;
        if (selected.destinations.isEmpty()) body.addView(empty("لا توجد وجهات مضافة لهذه القناة."));
        for (StreamChannel.Destination destination : selected.destinations) renderDestination(selected, destination);
        body = previous;
    }

    private void linkRow(LinearLayout parent, String label, String value) {
        // Empty values add no row; copy and share use the label as the clip label and subject.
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
        // Metrics read system values that refreshData fills; a missing or null value reads as
        // unavailable.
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
        addChart("استخدام المعالج", cpuSamples, percentActual("cpu_percent"), BLUE, 100F, "%");
        addChart("استخدام الذاكرة", memorySamples, percentActual("memory_percent"), GREEN, 100F, "%");
        // The network label shows the newest sample with up to two decimals.
        addChart("حركة الشبكة", networkSamples, networkSamples.isEmpty() ? "—" : new DecimalFormat("0.##").format(networkSamples.get(networkSamples.size() - 1)) + " Mbps", CYAN, -1F, " Mbps");
        LinearLayout mediaCard = card();
        mediaCard.addView(text("حالة MediaMTX", 15, TEXT, true));
        boolean online = system.optBoolean("media_online", false);
        mediaCard.addView(statusPill(online ? "CONNECTED" : "OFFLINE", online ? BLUE : MUTED), spaced(0,9,0,0));
        mediaCard.addView(text("مدة التشغيل  " + duration(system.optLong("uptime_seconds", 0)), 13, MUTED, false), spaced(0,8,0,0));
        mediaCard.addView(text("إجمالي القنوات  " + system.optInt("total_channels", channels.size()), 13, MUTED, false), spaced(0,5,0,0));
        body.addView(mediaCard, spaced(0,0,0,14));
        body.addView(text("حالة القنوات", 17, TEXT, true), spaced(0,0,0,8));
        // Tapping a channel card opens its detail screen.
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
        // A new address, user or password is tested by a full sign-in before anything changes.
        body.addView(text("تفضيلات الاستوديو", 16, TEXT, true));
        body.addView(text("اتصال آمن وإدارة جلستك", 14, MUTED, false), spaced(0,3,0,14));
        LinearLayout panel = card();
        body.addView(panel);
        EditText url = edit("رابط API الأساسي (HTTPS)", credentials == null ? DEFAULT_URL : credentials.url, false);
        panel.addView(url, spaced(0,0,0,10));
        EditText username = edit("اسم المستخدم أو الهاتف", credentials == null ? "admin" : credentials.username, false);
        panel.addView(username, spaced(0,0,0,10));
        EditText password = edit("كلمة المرور (فارغ = الحالية)", "", true);
        panel.addView(password, spaced(0,0,0,13));
        Button validate = button("اختبار الاتصال وحفظ", BLUE, Color.WHITE);
        panel.addView(validate, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        validate.setOnClickListener(v -> {
            String nextUrl = url.getText().toString().trim(); String nextUser = username.getText().toString().trim(); String nextPassword = password.getText().toString();
            if (!isHttps(nextUrl)) { toast("يجب استخدام HTTPS."); return; }
            // An empty password keeps the current one.
            String effectivePassword = nextPassword.isEmpty() && credentials != null ? credentials.password : nextPassword;
            if (nextUser.isEmpty() || effectivePassword.isEmpty()) { toast("أدخل بيانات الدخول."); return; }
            validate.setEnabled(false);
            // Runs on the API worker; its result carries the token and the profile.
            execute(() -> { try {
                ApiClient probe = new ApiClient(nextUrl, nextUser, effectivePassword);
                JSONObject loginProbe = new JSONObject(); loginProbe.put("username", nextUser); loginProbe.put("password", effectivePassword);
                JSONObject pr = probe.request("POST", "/api/auth/login", loginProbe); String token = pr.optString("session_token", "");
                if (token.isEmpty()) throw new Exception("لم يُرجع الخادم رمز جلسة."); probe.setSessionToken(token);
                JSONObject meProbe = probe.request("GET", "/api/me", null); JSONObject bundle = new JSONObject(); bundle.put("token", token); bundle.put("profile", meProbe.optJSONObject("user")); return bundle;
                // A refused probe is an answer about the new details, not the end of the current session.
                } catch (ApiClient.ApiException probeError) { throw new Exception(probeError.getMessage()); }
            }, error -> { validate.setEnabled(true); showError(error); }, pr -> {
                // Persist credentials only AFTER the verified session succeeds —
                // a failed login must never leave bad credentials in storage,
                // and a store failure clears the store and keeps the previous session.
                try { saveCredentials(nextUrl, nextUser, effectivePassword); } catch (Exception storeError) { store.clear(); validate.setEnabled(true); showError(storeError); return; }
                // Account switch: invalidate every in-flight refresh/callback
                // from the previous session so it can never render into this one.
                sessionGeneration++;
                handler.removeCallbacks(refreshLoop);
                // The old client's token is blanked before it is replaced.
                if (api != null) api.setSessionToken("");
                // Wipe everything tied to the previous account.
                clearSessionData();
                busy = false; refreshing = false;
                // A new client carrying the probe's token becomes the session client.
                api = new ApiClient(nextUrl, nextUser, effectivePassword); api.setSessionToken(pr.optString("token", ""));
                credentials = new SecureStore.Credentials(nextUrl, nextUser, effectivePassword); JSONObject p = pr.optJSONObject("profile"); if (p != null) me = p; password.setText(""); validate.setEnabled(true);
                signedIn = true; screen = "dashboard"; showShell(); toast("تم التحقق من الاتصال وحفظ بيانات الدخول."); refreshData(false);
            });
        });
        body.addView(text("الخادم الافتراضي: https://studio.streamhub.example\nHTTPS فقط مع تحقق TLS القياسي. رمز الجلسة يبقى في الذاكرة ولا يُحفظ في التفضيلات.", 12, MUTED, false), spaced(2,12,2,12));
        LinearLayout about = card(); about.addView(text("StreamHub · Android 4.4 · WebRTC", 15, TEXT, true)); about.addView(text("المعاينة WebRTC أصلية داخل التطبيق، مع HLS احتياطي فقط عند تعذر الاتصال. لا يبدأ ربط OAuth بثًا عامًا تلقائيًا.", 13, MUTED, false), spaced(0,7,0,0)); body.addView(about);
    }

    /**
     * True for a manage_users flag in either place or the admin role; offline users, cached as
     * viewer without permissions, fail all three checks.
     */
    private boolean canManageUsers() { return me.optBoolean("permissions_manage_users", false) || me.optJSONObject("permissions") != null && me.optJSONObject("permissions").optBoolean("manage_users", false) || "admin".equals(me.optString("role")); }
    /**
     * canManageChannels and canManageIntegrations accept admin, operator or the matching
     * permission flag.
     */
    private boolean canManageChannels() { JSONObject p = me.optJSONObject("permissions"); return "admin".equals(me.optString("role")) || "operator".equals(me.optString("role")) || (p != null && p.optBoolean("manage_channels", false)); }
    private boolean canManageIntegrations() { JSONObject p = me.optJSONObject("permissions"); return "admin".equals(me.optString("role")) || "operator".equals(me.optString("role")) || (p != null && p.optBoolean("manage_integrations", false)); }

    private TextView avatarView(final JSONObject u, int size) {
        // Starts with initials on a blue circle; a cached picture replaces them.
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
    /**
     * First letter of the first and last words: Alpha Beta Gamma gives AG, a single word gives one
     * letter, and an empty name gives S.
     */
    private String initials(String name) { String[] p = name.trim().split("\\s+"); if (p.length == 0 || p[0].isEmpty()) return "S"; String out = p[0].substring(0, 1); if (p.length > 1) out += p[p.length - 1].substring(0, 1); return out; }
    private LinearLayout.LayoutParams wrapSpaced(int l, int t, int r, int b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(l), dp(t), dp(r), dp(b)); return p; }

    private void renderPlatforms() {
        // The OAuth chip is ready when any platform is configured or any integration connected;
        // only admins open its dialog.
        boolean anyIntegration = false;
        for (int i = 0; i < platformList.length(); i += 1) {
            JSONObject item = platformList.optJSONObject(i);
            if (item != null && item.optBoolean("configured")) anyIntegration = true;
        }
        for (int i = 0; i < integrationList.length(); i += 1) {
            JSONObject item = integrationList.optJSONObject(i);
            if (item != null && item.optBoolean("connected")) anyIntegration = true;
        }
        final boolean oauthReady = anyIntegration;
        LinearLayout oauth = card();
        oauth.setGravity(Gravity.CENTER_VERTICAL);
        oauth.setOrientation(LinearLayout.HORIZONTAL);
        oauth.setPadding(dp(11), dp(6), dp(11), dp(6));
        oauth.setBackground(ripple(round(SURFACE, 24, BORDER), Color.rgb(229, 222, 255)));
        oauth.addView(statusDot(oauthReady ? GREEN : MUTED), lp(dp(9), dp(9)));
        oauth.addView(text("OAuth", 12, BLUE, true), wrapSpaced(5, 0, 5, 0));
        oauth.addView(new IconView("link", BLUE), lp(dp(18), dp(18)));
        oauth.setContentDescription(oauthReady ? "إعداد OAuth موجود" : "إعداد OAuth مطلوب");
        oauth.setOnClickListener(v -> {
            if ("admin".equals(me.optString("role"))) oauthConfigDialog();
            else toast(oauthReady ? "الاتصال الرسمي متاح للمدير." : "اتصل بالمدير لإعداد OAuth.");
        });
        FrameLayout search = new FrameLayout(this);
        search.setBackground(ripple(round(SURFACE, 50, BORDER), Color.rgb(227, 221, 251)));
        search.addView(new IconView("search", MUTED), new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        search.setContentDescription("بحث في المنصات");
        search.setOnClickListener(v -> {
            showPlatformSearch = !showPlatformSearch;
            if (!showPlatformSearch) platformFilter = "";
            renderBody();
            // After the rebuild, focus goes to the search field, the first child of the body's
            // second row.
            if (showPlatformSearch && body != null) body.post(() -> {
                if (body.getChildCount() > 1 && body.getChildAt(1) instanceof LinearLayout) {
                    LinearLayout searchBarRow = (LinearLayout) body.getChildAt(1);
                    if (searchBarRow.getChildCount() > 0) searchBarRow.getChildAt(0).requestFocus();
                }
            });
        });
        TextView add = text("+", 29, Color.WHITE, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(ripple(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(132, 65, 250), Color.rgb(79, 61, 231)}), Color.rgb(185, 154, 255)));
        add.setContentDescription("إضافة منصة أو وجهة");
        add.setOnClickListener(v -> choosePlatformToAdd());
        LinearLayout platformActions = row();
        View platformActionsSpacer = new View(this);
        platformActions.addView(add, lp(dp(44), dp(44)));
        LinearLayout.LayoutParams actionParams = lp(dp(44), dp(44));
        actionParams.setMargins(dp(7), 0, dp(7), 0);
        platformActions.addView(search, actionParams);
        platformActions.addView(platformActionsSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        platformActions.addView(oauth, lp(dp(112), dp(41)));
        body.addView(platformActions, spaced(0, 1, 0, 12));
        if (showPlatformSearch) {
            LinearLayout filterRow = row();
            EditText filter = edit("ابحث عن منصة أو حساب…", platformFilter, false);
            filter.setSingleLine(true);
            filter.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            filterRow.addView(filter, new LinearLayout.LayoutParams(0, dp(47), 1));
            Button searchButton = button("بحث", BLUE, Color.WHITE);
            LinearLayout.LayoutParams searchButtonLp = lp(dp(69), dp(38));
            searchButtonLp.setMargins(dp(6), 0, dp(3), 0);
            filterRow.addView(searchButton, searchButtonLp);
            Runnable applyFilter = () -> {
                platformFilter = filter.getText().toString().trim();
                renderBody();
            };
            searchButton.setOnClickListener(v -> applyFilter.run());
            filter.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    applyFilter.run();
                    return true;
                }
                return false;
            });
            body.addView(filterRow, spaced(0, 0, 0, 11));
        }
        if (platformList.length() == 0) {
            body.addView(empty("تعذر تحميل المنصات؛ اسحب للتحديث أو تحقق من اتصال الخادم."));
            return;
        }
        int rendered = 0;
        String filter = platformFilter.trim().toLowerCase();
        for (int i = 0; i < platformList.length(); i += 1) {
            JSONObject platform = platformList.optJSONObject(i);
            if (platform == null) continue;
            String id = platform.optString("id");
            // Only YouTube-prefixed ids, facebook and twitch get cards.
            boolean youtubeGroup = id.equalsIgnoreCase("youtube") || id.toLowerCase().startsWith("youtube");
            boolean visible = youtubeGroup || id.equalsIgnoreCase("facebook") || id.equalsIgnoreCase("twitch");
            if (!visible) continue;
            String name = platformDisplayName(id, platform.optString("name", id));
            JSONObject integration = findIntegration(id);
            boolean connected = integration.optBoolean("connected", false);
            boolean configured = platform.optBoolean("configured", false);
            boolean supported = platform.optBoolean("oauth_supported", false);
            String account = connected ? integration.optString("account_name", "") : "";
            String detail = connected
                ? (account.isEmpty() ? "مرتبط بحسابك" : account)
                : platform.optString("reason", "إعداد مطلوب من مالك التطبيق");
            if (detail.trim().isEmpty()) detail = "إعداد مطلوب من مالك التطبيق";
            // Search matches name, id, account and detail text, case-insensitively.
            String searchable = (name + " " + id + " " + account + " " + detail).toLowerCase();
            if (!filter.isEmpty() && !searchable.contains(filter)) continue;
            rendered += 1;
            LinearLayout platformCard = card();
            platformCard.setOrientation(LinearLayout.VERTICAL);
            platformCard.setPadding(dp(12), dp(12), dp(12), dp(12));
            platformCard.setBackground(round(SURFACE, 22, BORDER));
            platformCard.setElevation(dp(2));
            LinearLayout header = row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout logoFrame = new FrameLayout(this);
            logoFrame.setBackground(round(platformTint(id), 16, BORDER));
            logoFrame.setClipToOutline(true);
            logoFrame.addView(new PlatformLogo(id), new FrameLayout.LayoutParams(dp(41), dp(41), Gravity.CENTER));
            header.addView(logoFrame, lp(dp(54), dp(54)));
            LinearLayout identity = new LinearLayout(this);
            identity.setOrientation(LinearLayout.VERTICAL);
            identity.setPadding(dp(11), 0, dp(5), 0);
            TextView platformName = text(name, 16, TEXT, true);
            platformName.setTextDirection(View.TEXT_DIRECTION_LTR);
            identity.addView(platformName);
            TextView detailView = text(detail, 11, MUTED, false);
            detailView.setMaxLines(1);
            detailView.setEllipsize(TextUtils.TruncateAt.END);
            identity.addView(detailView, spaced(0, 4, 0, 0));
            header.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(compactConnectionState(connected), wrapSpaced(3, 0, 4, 0));
            TextView menu = text("⋮", 22, TEXT, true);
            menu.setGravity(Gravity.CENTER);
            menu.setBackground(ripple(round(SOFT, 50, SOFT), Color.rgb(226, 219, 251)));
            menu.setContentDescription("خيارات " + name);
            header.addView(menu, lp(dp(32), dp(32)));
            menu.setOnClickListener(v -> showPlatformMenu(id, name, platform, integration, menu));
            platformCard.addView(header);
            LinearLayout actions = row();
            actions.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout activityBox = row();
            activityBox.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            activityBox.setGravity(Gravity.CENTER_VERTICAL);
            activityBox.setPadding(dp(9), dp(7), dp(9), dp(7));
            activityBox.setBackground(round(SOFT, 15, BORDER));
            String status = platformReadyLabel(id, connected);
            IconView stateIcon = new IconView("radio", MUTED);
            activityBox.addView(stateIcon, lp(dp(23), dp(23)));
            TextView protocol = text("RTMP", 11, MUTED, true);
            protocol.setTextDirection(View.TEXT_DIRECTION_LTR);
            activityBox.addView(protocol, wrapSpaced(5, 0, 6, 0));
            View boxDivider = new View(this);
            boxDivider.setBackgroundColor(BORDER);
            activityBox.addView(boxDivider, lp(dp(1), dp(20)));
            boolean readinessState = status.equals("جاهز للبث") || status.equals("يبث الآن");
            TextView activity = text(status, 10, readinessState ? GREEN : MUTED, readinessState);
            activity.setSingleLine(true);
            activity.setEllipsize(TextUtils.TruncateAt.END);
            activity.setPadding(dp(3), 0, dp(3), 0);
            activityBox.addView(activity, new LinearLayout.LayoutParams(0, dp(23), 1));
            LinearLayout adminAction = row();
            adminAction.setGravity(Gravity.CENTER);
            int adminBg = connected ? BLUE : (darkMode ? Color.rgb(49, 40, 88) : Color.rgb(243, 240, 255));
            int adminFg = connected ? Color.WHITE : BLUE;
            adminAction.setBackground(ripple(round(adminBg, 15, adminBg), Color.rgb(183, 158, 255)));
            adminAction.addView(new IconView("link", adminFg), lp(dp(21), dp(21)));
            adminAction.addView(text("إدارة الربط", 12, adminFg, true), wrapSpaced(6, 0, 5, 0));
            adminAction.addView(text("›", 22, adminFg, false), lp(dp(19), dp(28)));
            adminAction.setContentDescription("إدارة ربط " + name);
            adminAction.setOnClickListener(v -> openPlatformLink(id, name, platform, integration));
            LinearLayout.LayoutParams adminActionParams = lp(dp(124), dp(44));
            adminActionParams.setMargins(dp(3), 0, dp(3), 0);
            actions.addView(adminAction, adminActionParams);
            LinearLayout.LayoutParams activityParams = new LinearLayout.LayoutParams(0, dp(46), 1);
            activityParams.setMargins(dp(3), 0, dp(7), 0);
            actions.addView(activityBox, activityParams);
            platformCard.addView(actions, spaced(0, 11, 0, 0));
            body.addView(platformCard, spaced(0, 0, 0, 11));
        }
        if (rendered == 0) body.addView(empty("لا توجد منصات مطابقة لبحثك."));
    }

    private View statusDot(int color) {
        View dot = new View(this);
        dot.setBackground(round(color, 50, color));
        return dot;
    }

    private View compactConnectionState(boolean connected) {
        LinearLayout pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(7), dp(4), dp(7), dp(4));
        int tone = connected ? GREEN : MUTED;
        int fill = connected ? (darkMode ? Color.rgb(34, 70, 62) : Color.rgb(230, 247, 241)) : (darkMode ? SOFT : Color.rgb(243, 244, 249));
        pill.setBackground(round(fill, 50, fill));
        pill.addView(statusDot(tone), lp(dp(5), dp(5)));
        pill.addView(text(connected ? "متصل" : "غير متصل", 9, tone, true), wrapSpaced(4, 0, 0, 0));
        pill.setContentDescription(connected ? "حساب المنصة متصل" : "حساب المنصة غير متصل");
        return pill;
    }

    private String platformDisplayName(String platformId, String fallback) {
        // Fixed display names for the three shown platforms; other ids keep the server name.
        if (platformId.equalsIgnoreCase("youtube") || platformId.toLowerCase().startsWith("youtube")) return "YouTube";
        if (platformId.equalsIgnoreCase("facebook")) return "Facebook";
        if (platformId.equalsIgnoreCase("twitch")) return "Twitch";
        return fallback;
    }

    private String platformReadyLabel(String platformId, boolean connected) {
        // Matches destinations whose platform and name contain the id, and any youtube-prefixed id
        // matches youtube. Priority: an enabled running destination, then any enabled one, then a
        // connected account, then not ready. An enabled YouTube destination with status running
        // gives the streaming label.
        boolean hasEnabledDestination = false;
        boolean hasRunningDestination = false;
        for (StreamChannel channel : channels) {
            for (StreamChannel.Destination destination : channel.destinations) {
                String target = (destination.platform + " " + destination.name).toLowerCase();
                boolean matches = target.contains(platformId.toLowerCase()) || (platformId.toLowerCase().startsWith("youtube") && target.contains("youtube"));
                if (!matches) continue;
                hasEnabledDestination = hasEnabledDestination || destination.enabled;
                hasRunningDestination = hasRunningDestination || (destination.enabled && "running".equalsIgnoreCase(destination.status));
            }
        }
        if (hasRunningDestination) return "يبث الآن";
        if (hasEnabledDestination) return "جاهز للبث";
        if (connected) return "أضف وجهة البث";
        return "غير جاهز";
    }

    private void choosePlatformToAdd() {
        // Needs channel or integration rights; lists every platform and opens the same link flow
        // as the card action.
        if (!canManageChannels() && !canManageIntegrations()) {
            toast("لا تملك صلاحية إضافة منصات.");
            return;
        }
        final ArrayList<JSONObject> choices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < platformList.length(); i += 1) {
            JSONObject item = platformList.optJSONObject(i);
            if (item == null) continue;
            choices.add(item);
            String id = item.optString("id");
            labels.add(platformDisplayName(id, item.optString("name", id)));
        }
        if (choices.isEmpty()) {
            toast("لا توجد منصات متاحة.");
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("اختر المنصة")
            .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                JSONObject item = choices.get(which);
                String id = item.optString("id");
                openPlatformLink(id, platformDisplayName(id, item.optString("name", id)), item, findIntegration(id));
            })
            .setNegativeButton("إلغاء", null)
            .show();
    }

    private void openPlatformLink(String id, String name, JSONObject platform, JSONObject integration) {
        // Connected accounts get the connected menu; configured OAuth starts authorisation; an
        // admin with unconfigured OAuth chooses setup or a manual destination; everyone else takes
        // the manual path.
        boolean connected = integration.optBoolean("connected", false);
        boolean configured = platform.optBoolean("configured", false);
        if (connected) {
            connectedMenu(id, name, integration);
            return;
        }
        if (canManageIntegrations() && platform.optBoolean("oauth_supported", false) && configured) {
            startOAuth(id);
            return;
        }
        if (canManageIntegrations() && platform.optBoolean("oauth_supported", false) && "admin".equals(me.optString("role"))) {
            new AlertDialog.Builder(this)
                .setTitle("إعداد " + name)
                .setItems(new String[]{"إعداد OAuth الرسمي", "إضافة وجهة RTMP يدويًا"}, (dialog, which) -> {
                    if (which == 0) oauthConfigDialog();
                    else manualPlatformDestination(id, name, platform);
                })
                .setNegativeButton("إلغاء", null)
                .show();
            return;
        }
        manualPlatformDestination(id, name, platform);
    }

    private void manualPlatformDestination(String provider, String name, JSONObject data) {
        // Without channel rights, an admin with integration rights is sent to OAuth setup.
        // Otherwise a channel is picked and the destination dialog opens with the platform's
        // manual server prefilled.
        if (!canManageChannels()) {
            if (canManageIntegrations() && "admin".equals(me.optString("role"))) oauthConfigDialog();
            else toast("إعداد المنصة مطلوب من مالك التطبيق.");
            return;
        }
        String manual = data.optString("manual_server", "");
        if (channels.isEmpty()) { toast("لا توجد قناة مسندة متاحة."); return; }
        new AlertDialog.Builder(this)
            .setTitle("اختر القناة لإضافة " + name)
            .setItems(channelNames(), (dialog, index) -> destinationDialog(channels.get(index), null, provider, manual))
            .setNegativeButton("إلغاء", null)
            .show();
    }

    private void showPlatformMenu(String provider, String name, JSONObject data, JSONObject integration, View anchor) {
        // Items depend on rights; dispatch is by title, and the last branch catches the manual
        // item.
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("إدارة الربط");
        if (canManageIntegrations() && data.optBoolean("oauth_supported", false) && "admin".equals(me.optString("role"))) menu.getMenu().add("إعداد OAuth");
        if (canManageChannels()) menu.getMenu().add("إضافة وجهة يدويًا");
        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if (title.equals("إدارة الربط")) openPlatformLink(provider, name, data, integration);
            else if (title.equals("إعداد OAuth")) oauthConfigDialog();
            else manualPlatformDestination(provider, name, data);
            return true;
        });
        menu.show();
    }

    private String manualServer(String provider) {
        // Exact id match; empty when unknown.
        for (int i = 0; i < platformList.length(); i++) {
            JSONObject item = platformList.optJSONObject(i);
            if (item != null && provider.equals(item.optString("id"))) return item.optString("manual_server", "");
        }
        return "";
    }

    private JSONObject findIntegration(String provider) {
        // Returns an empty object when none matches, so optBoolean lookups read false.
        for (int i = 0; i < integrationList.length(); i++) {
            JSONObject item = integrationList.optJSONObject(i);
            if (item != null && provider.equals(item.optString("provider"))) return item;
        }
        return new JSONObject();
    }

    private View platformDot(String name) {
        TextView letter = text(name.substring(0, 1).toUpperCase(), 16, BLUE, true);
        letter.setGravity(Gravity.CENTER);
        letter.setBackground(round(Color.rgb(241, 240, 255), 12, Color.rgb(241, 240, 255)));
        return letter;
    }

    private String[] channelNames() {
        // Indexes match channels, so dialog picks map back directly.
        String[] out = new String[channels.size()];
        for (int i = 0; i < out.length; i++) out[i] = channels.get(i).name;
        return out;
    }

    private void startOAuth(String provider) {
        // Runs only for integration managers when nothing else is busy.
        if (!canManageIntegrations() || busy) return;
        if (channels.isEmpty()) { toast("لا توجد قناة مسندة متاحة للربط."); return; }
        new AlertDialog.Builder(this)
            .setTitle("اختر القناة التي ستُربط")
            .setItems(channelNames(), (dialog, index) -> {
                StreamChannel selected = channels.get(index);
                try {
                    JSONObject payload = new JSONObject(); payload.put("channel_id", selected.id); busy = true;
                    ApiClient apiClient = api;
                    // Asks the server for an authorization URL for the chosen channel.
                    execute(() -> apiClient.request("POST", "/api/integrations/" + provider + "/start", payload), error -> { busy = false; showError(error); }, response -> {
                        busy = false;
                        String url = response.optString("authorization_url", "");
                        try {
                            // Only open authorization pages served over https from the provider's own host.
                            URI uri = new URI(url); String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                            // YouTube URLs must be on a Google host; every other provider is
                            // checked against the Facebook hosts.
                            boolean trusted = provider.equals("youtube") ? host.equals("accounts.google.com") || host.endsWith(".google.com") : host.equals("www.facebook.com") || host.endsWith(".facebook.com");
                            if (!"https".equalsIgnoreCase(uri.getScheme()) || !trusted) throw new Exception("رفض التطبيق عنوان تفويض غير رسمي.");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) { showError(e); }
                    });
                } catch (Exception e) { showError(e); }
            }).show();
    }

    private void connectedMenu(String provider, String name, JSONObject data) {
        // YouTube gets switch account, create private event or disconnect; other providers get
        // prepare or disconnect. Switching and disconnecting ask for confirmation.
        if (!canManageIntegrations()) {
            toast("لا تملك صلاحية إدارة ربط المنصات.");
            return;
        }
        String prepareLabel = provider.equals("youtube") ? "تجهيز بث YouTube جديد" : "تجهيز وجهة جديدة";
        if (provider.equals("youtube")) {
            new AlertDialog.Builder(this)
                    .setTitle(name)
                    .setItems(new String[]{"ربط/تبديل حساب Google", "إنشاء حدث YouTube خاص وبدء الوجهة", "فصل الحساب"}, (dialog, index) -> {
                        if (index == 0) {
                            new AlertDialog.Builder(this)
                                    .setTitle("تبديل حساب Google")
                                    .setMessage("سيحل الحساب الجديد محل ربط YouTube الحالي لهذا المستخدم. اختر حساب Google في صفحة الموافقة الرسمية. إذا كان OAuth بوضع Testing فأضف الحساب إلى Test users أولًا.")
                                    .setNegativeButton("إلغاء", null)
                                    .setPositiveButton("متابعة", (d, w) -> startOAuth(provider))
                                    .show();
                        } else if (index == 1) {
                            prepareDialog(provider, name, data);
                        } else {
                            new AlertDialog.Builder(this)
                                    .setTitle("فصل الحساب؟")
                                    .setMessage("لن يؤدي ذلك إلى حذف بثوث أو فيديوهات على المنصة.")
                                    .setNegativeButton("إلغاء", null)
                                    .setPositiveButton("فصل", (d, w) -> postEndpoint("/api/integrations/" + provider + "/disconnect", new JSONObject(), "تم فصل بيانات الربط المحلية."))
                                    .show();
                        }
                    })
                    .show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(new String[]{prepareLabel, "فصل الحساب"}, (dialog, index) -> {
                    if (index == 0) prepareDialog(provider, name, data);
                    else new AlertDialog.Builder(this)
                            .setTitle("فصل الحساب؟")
                            .setMessage("لن يؤدي ذلك إلى حذف بثوث أو فيديوهات على المنصة.")
                            .setNegativeButton("إلغاء", null)
                            .setPositiveButton("فصل", (d, w) -> postEndpoint("/api/integrations/" + provider + "/disconnect", new JSONObject(), "تم فصل بيانات الربط المحلية."))
                            .show();
                })
                .show();
    }

    private void prepareDialog(String provider, String name, JSONObject data) {
        // Needs both channel and integration rights and at least one channel.
        if (!canManageIntegrations() || !canManageChannels()) {
            toast("لا تملك صلاحية تجهيز وجهة لهذه القناة.");
            return;
        }
        if (channels.isEmpty()) {
            toast("لا توجد قناة متاحة؛ أضف قناة أو اطلب إسناد قناة لحسابك.");
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(8), dp(16), 0);
        EditText title = edit("عنوان البث", provider.equals("youtube") ? "بث YouTube جديد" : "بث تجريبي خاص", false);
        form.addView(title);
        Spinner channelPicker = new Spinner(this);
        channelPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, channelNames()));
        form.addView(channelPicker, spaced(0, 8, 0, 4));
        JSONArray pages = data.optJSONArray("pages");
        Spinner pagePicker = new Spinner(this);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // Pages are offered only when the platform data lists them; page_id is then required.
        if (pages != null) for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page != null) { labels.add(page.optString("name", page.optString("id"))); ids.add(page.optString("id")); }
        }
        if (!labels.isEmpty()) {
            pagePicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            form.addView(text("صفحة Facebook المصرح بها", 12, MUTED, true)); form.addView(pagePicker);
        }
        TextView description = text(provider.equals("youtube") ? "سيُنشأ حدث YouTube خاص وتُفعّل وجهته تلقائيًا؛ يبدأ الإرسال عند وصول مصدر حي إلى القناة المحددة. لا تُشغّل هذه الخطوة بقية المنصات." : "سيُجهّز البث في وضع غير منشور عند دعم المنصة، ولن يبدأ تلقائيًا.", 12, MUTED, false);
        form.addView(description, spaced(0, 9, 0, 0));
        String dialogTitle = provider.equals("youtube") ? "تجهيز بث YouTube مباشر" : "تجهيز " + name;
        String action = provider.equals("youtube") ? "إنشاء وبدء YouTube" : "تجهيز وجهة";
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(dialogTitle).setView(form).setNegativeButton("إلغاء", null).setPositiveButton(action, null).create();
        // Save is wired when the dialog shows so missing input keeps it open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            int selectedChannel = channelPicker.getSelectedItemPosition();
            if (selectedChannel < 0 || selectedChannel >= channels.size()) { toast("اختر قناة متاحة أولًا."); return; }
            String streamTitle = title.getText().toString().trim(); if (streamTitle.isEmpty()) { title.setError("عنوان البث مطلوب"); return; }
            try {
                JSONObject payload = new JSONObject();
                payload.put("channel_id", channels.get(selectedChannel).id);
                payload.put("title", streamTitle);
                if (!ids.isEmpty()) {
                    int selected = pagePicker.getSelectedItemPosition();
                    if (selected < 0 || selected >= ids.size()) { toast("اختر صفحة Facebook."); return; }
                    payload.put("page_id", ids.get(selected));
                }
                dialog.dismiss(); postPreparedDestination(provider, payload, channels.get(selectedChannel).id, name);
            } catch (Exception error) { showError(error); }
        }));
        dialog.show();
    }

    private void postPreparedDestination(String provider, JSONObject payload, int channelId, String name) {
        // Guarded like postEndpoint; YouTube uses requestLong.
        if (busy || api == null) return; ApiClient apiClient = api;
        busy = true;
        execute(() -> provider.equals("youtube")
                ? apiClient.requestLong("POST", "/api/integrations/youtube/prepare", payload)
                : apiClient.request("POST", "/api/integrations/" + provider + "/prepare", payload), error -> { busy = false; showError(error); }, response -> {
            busy = false;
            // ok false counts as a failure carrying the server's message.
            if (!response.optBoolean("ok", true)) { showError(new Exception(response.optString("error", "رفض الخادم تجهيز البث."))); return; }
            String message;
            // A YouTube success opens the detail screen of the chosen channel.
            if (provider.equals("youtube")) {
                selectedId = channelId;
                screen = "detail";
                showShell();
                message = "تم إنشاء حدث YouTube خاص وتفعيل وجهته؛ سيبدأ تلقائيًا عند وصول المصدر.";
            } else message = "تم تجهيز وجهة " + name + " دون بدء البث.";
            toast(message); refreshData(false);
        });
    }

    private void oauthConfigDialog() {
        // Four fields: Google id and secret, then Facebook id and secret; odd indexes are password
        // inputs, and keys repeats the two names per provider.
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(dp(17), dp(6), dp(17), 0);
        EditText[] f = new EditText[4]; String[] keys = {"client_id","client_secret","client_id","client_secret"};
        String[] labels = {"Google client ID","Google client secret","Facebook app ID","Facebook app secret"};
        for (int i = 0; i < labels.length; i++) { f[i] = edit(labels[i], "", i % 2 == 1); v.addView(f[i], spaced(0,0,0,8)); }
        v.addView(text("الأسرار تُرسل عبر HTTPS لتخزينها على الخادم فقط. الحقول السرية الفارغة تُبقي القيمة المحفوظة.", 12, MUTED, false));
        ApiClient client = api;
        // Fills existing ids and secret hints when the current config arrives; errors leave the
        // fields empty.
        execute(() -> client.request("GET", "/api/integrations/config", null), e -> {}, config -> {
            JSONObject yt = config.optJSONObject("youtube"), fb = config.optJSONObject("facebook");
            if (yt != null) { f[0].setText(yt.optString("client_id","")); f[1].setHint(yt.optBoolean("has_secret", false) ? "مخزن بالفعل · فارغ للإبقاء" : "Google client secret"); }
            if (fb != null) { f[2].setText(fb.optString("client_id","")); f[3].setHint(fb.optBoolean("has_secret", false) ? "مخزن بالفعل · فارغ للإبقاء" : "Facebook app secret"); }
        });
        new AlertDialog.Builder(this).setTitle("إعداد OAuth الرسمي").setView(v).setNegativeButton("إلغاء", null).setPositiveButton("حفظ الإعدادات", (d,w) -> {
            // Sends both providers with trimmed values; empty secrets are sent as empty strings.
            try { JSONObject root=new JSONObject(), yt=new JSONObject(), fb=new JSONObject();
                for(int i=0;i<2;i++) yt.put(keys[i], f[i].getText().toString().trim());
                for(int i=2;i<4;i++) fb.put(keys[i], f[i].getText().toString().trim());
                fb.put("graph_version","v26.0"); root.put("youtube",yt); root.put("facebook",fb);
                postEndpoint("/api/integrations/config", root, "تم إرسال إعدادات OAuth الآمنة إلى الخادم."); } catch (Exception e){showError(e);}
        }).show();
    }

    private void renderAccounts() {
        // Admin-only list with search over name, phone and username; deleting the last active
        // admin is disabled.
        if (!canManageUsers()) { body.addView(empty("هذه الشاشة متاحة للمدير فقط.")); return; }
        LinearLayout h=row(); h.addView(text("فريق الاستوديو",16,TEXT,true),new LinearLayout.LayoutParams(0,dp(42),1));
        Button add=button("إضافة مستخدم",BLUE,Color.WHITE); h.addView(add,lp(dp(124),dp(38))); add.setOnClickListener(x->userDialog(null)); body.addView(h);
        body.addView(text("الصورة والاسم والهاتف وكلمة المرور والدور والقنوات والحظر", 12, MUTED, false), spaced(0,2,0,6));
        if (activeAdminCount() <= 1) {
            body.addView(text("أضف مديرًا نشطًا آخر قبل حذف أو خفض صلاحية المدير الأخير.", 11, MUTED, false), spaced(0,0,0,9));
        }
        LinearLayout searchRow=row(); EditText search=edit("ابحث بالاسم أو الهاتف",accountFilter,false); searchRow.addView(search,new LinearLayout.LayoutParams(0,dp(48),1));
        Button go=button("بحث",Color.rgb(239,238,255),BLUE); searchRow.addView(go,lp(dp(65),dp(38))); go.setOnClickListener(x->{accountFilter=search.getText().toString().trim();renderBody();});
        search.setOnEditorActionListener((v,a,k)->{accountFilter=search.getText().toString().trim();renderBody();return true;}); body.addView(searchRow,spaced(0,0,0,11));
        if (accountList.length()==0) { body.addView(empty("لا توجد حسابات متاحة.")); return; }
        String f=accountFilter.toLowerCase(); int shown=0;
        for(int i=0;i<accountList.length();i++){JSONObject a=accountList.optJSONObject(i); if(a==null)continue; String searchable=(a.optString("full_name","")+" "+a.optString("phone","")+" "+a.optString("username","")).toLowerCase(); if(!f.isEmpty()&&!searchable.contains(f))continue; shown++;
            LinearLayout c=card(); LinearLayout hr=row(); hr.addView(avatarView(a,42),lp(dp(42),dp(42))); LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(10),0,0,0);
            info.addView(text(a.optString("full_name",a.optString("username")),15,TEXT,true)); TextView meta=text("دخول: "+a.optString("username","—")+" · هاتف: "+a.optString("phone","—")+" · "+roleLabel(a.optString("role")),10,MUTED,false); meta.setMaxLines(2); meta.setEllipsize(TextUtils.TruncateAt.END); info.addView(meta,spaced(0,3,0,0)); hr.addView(info,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            hr.addView(statusPill("banned".equals(a.optString("status"))?"محظور":"نشط","banned".equals(a.optString("status"))?RED:GREEN)); c.addView(hr);
            // Shows the assigned count, or a not-set label when channel_ids is absent.
            JSONArray ch=a.optJSONArray("channel_ids"); c.addView(text(ch==null?"القنوات غير محددة":ch.length()+" قنوات مسندة",12,MUTED,false),spaced(0,9,0,0));
            LinearLayout actions=row(); Button edit=button("تعديل",Color.rgb(239,238,255),BLUE); actions.addView(edit,spacedActionButton()); edit.setOnClickListener(x->userDialog(a));
            Button ban=button("banned".equals(a.optString("status"))?"فك الحظر":"حظر",SOFT,TEXT); actions.addView(ban,spacedActionButton()); ban.setOnClickListener(x->toggleBan(a));
            // lastActiveAdmin disables delete; the click handler checks again.
            boolean lastAdmin=lastActiveAdmin(a);
            Button del=button(lastAdmin?"المدير الأخير":"حذف",SOFT,lastAdmin?MUTED:RED); del.setEnabled(!lastAdmin); del.setAlpha(lastAdmin?.62f:1f);
            del.setContentDescription(lastAdmin?"أنشئ مديرًا نشطًا آخر قبل حذف هذا الحساب":"حذف الحساب");
            actions.addView(del,spacedActionButton()); del.setOnClickListener(x->{if(lastActiveAdmin(a))toast("أضف مديرًا نشطًا آخر قبل حذف هذا الحساب.");else deleteUser(a);}); c.addView(actions,spaced(0,11,0,0)); body.addView(c,spaced(0,0,0,10));}
        if(shown==0)body.addView(empty("لا توجد حسابات تطابق البحث."));
    }

    private String roleLabel(String role) {
        // Anything other than admin or operator reads as viewer.
        return "admin".equals(role) ? "مدير" : "operator".equals(role) ? "مشغّل" : "مشاهد";
    }
    private int activeAdminCount() {
        // Counts admins whose status is active.
        int count = 0;
        for (int i = 0; i < accountList.length(); i++) {
            JSONObject item = accountList.optJSONObject(i);
            if (item != null && "admin".equals(item.optString("role")) && "active".equals(item.optString("status"))) count++;
        }
        return count;
    }
    private boolean lastActiveAdmin(JSONObject item) {
        // With two active admins this is false for both; with one, true for that account.
        return item != null && "admin".equals(item.optString("role")) && "active".equals(item.optString("status")) && activeAdminCount() <= 1;
    }
    private LinearLayout.LayoutParams spacedActionButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        return params;
    }

    private LinearLayout avatarPicker(JSONObject existing) {
        // Registers its preview and status views in the pending fields for onActivityResult, and
        // loads the existing picture from cache or the server.
        LinearLayout p = card(); p.setGravity(Gravity.CENTER_VERTICAL); p.setPadding(dp(10), dp(9), dp(10), dp(9));
        ImageView preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.CENTER_CROP); preview.setImageResource(android.R.drawable.ic_menu_camera); preview.setImageTintList(ColorStateList.valueOf(BLUE));
        preview.setBackground(round(SOFT, 50, BORDER)); preview.setClipToOutline(true); pendingAvatarPreview = preview; p.addView(preview, lp(dp(56), dp(56)));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(10),0,dp(7),0);
        info.addView(text("الصورة الشخصية",11,TEXT,true));
        pendingAvatarState = text(existing != null && !existing.optString("avatar_url", "").isEmpty() ? "يمكن استبدال الصورة" : "JPEG أو PNG · اختياري", 9, MUTED, false);
        info.addView(pendingAvatarState, spaced(0,3,0,0)); p.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button choose = button(existing == null ? "إضافة صورة" : "تغيير", Color.rgb(239,238,255), BLUE); p.addView(choose, lp(dp(87), dp(36)));
        choose.setOnClickListener(x->openAvatarPicker());
        if (existing != null && !existing.optString("avatar_url", "").isEmpty()) {
            int id = existing.optInt("id", -1); Bitmap cached = avatarCache.get(id);
            if (cached != null) { preview.clearColorFilter(); preview.setImageBitmap(cached); }
            else if (id > 0 && api != null) {
                int generation = sessionGeneration; ApiClient client = api;
                execute(() -> { byte[] bytes = client.downloadBytes("/api/users/"+id+"/avatar"); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); JSONObject holder = new JSONObject(); if (bitmap != null) holder.put("bitmap", bitmap); return holder; }, e -> {}, holder -> {
                    Object bitmap = holder.opt("bitmap");
                    // Ignore results from an older session or for a preview no longer on screen.
                    if (bitmap instanceof Bitmap && generation == sessionGeneration && preview.getParent() != null) { Bitmap value = (Bitmap) bitmap; avatarCache.put(id, value); preview.clearColorFilter(); preview.setImageBitmap(value); }
                });
            }
        }
        return p;
    }

    private void openAvatarPicker() {
        // Opens the document picker limited to JPEG and PNG.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"}); startActivityForResult(i, PICK_AVATAR);
    }

    private void userDialog(JSONObject existing) {
        // Resets the chosen avatar before building the form.
        boolean editing = existing != null;
        chosenAvatar = null;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(8), dp(16), dp(8));

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.addView(form);

        form.addView(avatarPicker(existing), spaced(0, 0, 0, 11));

        String originalFullName = editing ? existing.optString("full_name", "") : "";
        String originalPhone = editing ? existing.optString("phone", "") : "";
        EditText fullNameField = edit("الاسم الثلاثي", originalFullName, false);
        EditText phoneField = edit("رقم الهاتف الدولي", originalPhone, false);
        EditText passwordField = edit(editing ? "كلمة مرور جديدة · اختيارية" : "كلمة المرور · 8 أحرف على الأقل", "", true);
        form.addView(text("بيانات الحساب", 11, MUTED, true), spaced(0, 0, 0, 5));
        form.addView(fullNameField, spaced(0, 0, 0, 8));
        form.addView(phoneField, spaced(0, 0, 0, 8));
        form.addView(passwordField, spaced(0, 0, 0, 11));

        form.addView(text("الصلاحيات والقنوات", 11, MUTED, true), spaced(0, 0, 0, 3));
        Spinner role = new Spinner(this);
        // Spinner order is operator, viewer, admin; the same order maps back to role names on
        // save. New accounts default to viewer.
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"مشغّل", "مشاهد", "مدير"});
        role.setAdapter(roleAdapter);
        if (editing) role.setSelection("admin".equals(existing.optString("role")) ? 2 : "viewer".equals(existing.optString("role")) ? 1 : 0);
        else role.setSelection(1);
        form.addView(role, spaced(0, 0, 0, 4));
        form.addView(text("المدير يملك جميع القنوات. المشغّل والمشاهد يعملان على القنوات المسندة فقط.", 10, MUTED, false), spaced(0, 0, 0, 5));

        LinearLayout selector = new LinearLayout(this);
        selector.setOrientation(LinearLayout.VERTICAL);
        ArrayList<CheckBox> checks = new ArrayList<>();
        JSONArray assigned = editing ? existing.optJSONArray("channel_ids") : null;
        for (StreamChannel channel : channels) {
            CheckBox check = new CheckBox(this);
            check.setText(channel.name);
            check.setTextSize(12);
            check.setButtonTintList(ColorStateList.valueOf(BLUE));
            check.setChecked(editing && contains(assigned, channel.id));
            check.setTag(channel.id);
            checks.add(check);
            selector.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
        }
        form.addView(selector);
        // Admins own every channel, so the channel boxes are locked and checked for that role.
        role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                boolean admin = pos == 2;
                for (CheckBox check : checks) {
                    check.setEnabled(!admin);
                    if (admin) check.setChecked(true);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Applies the admin lock at once for an account that is already admin.
        if (role.getSelectedItemPosition() == 2) for (CheckBox check : checks) { check.setEnabled(false); check.setChecked(true); }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(editing ? "تعديل الحساب" : "إضافة مستخدم")
                .setView(scroller)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(editing ? "حفظ التغييرات" : "إنشاء الحساب", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String fullName = fullNameField.getText().toString().trim();
            String phone = phoneField.getText().toString().trim();
            String password = passwordField.getText().toString();
            String digits = phone.replaceAll("\\D", "");
            // Needs at least seven digits and a leading plus or digit followed by 6 to 24 phone
            // characters; a plus sign and twelve digits in spaced groups passes, 12-34 fails.
            boolean phoneOk = digits.length() >= 7 && phone.matches("[+0-9][0-9+() .-]{6,24}");
            String validationError = null;
            // Full name needs at least three words. A phone is checked unless an edit leaves an
            // empty phone empty. Passwords need eight characters when new, or when changed during
            // an edit.
            if (fullName.split("\\s+").length < 3) validationError = "أدخل الاسم الثلاثي (ثلاث كلمات على الأقل).";
            else if (!(editing && phone.isEmpty() && originalPhone.isEmpty()) && !phoneOk) validationError = "أدخل رقم هاتف دوليًا صالحًا.";
            else if (!(editing || password.length() >= 8) || (editing && !password.isEmpty() && password.length() < 8)) validationError = "كلمة المرور الجديدة يجب أن تكون 8 أحرف على الأقل.";
            if (validationError != null) { toast(validationError); return; }

            try {
                JSONObject body = new JSONObject();
                body.put("full_name", fullName);
                body.put("phone", phone);
                body.put("password", password);
                body.put("role", (new String[]{"operator", "viewer", "admin"})[role.getSelectedItemPosition()]);
                JSONArray ids = new JSONArray();
                // Tags hold channel ids.
                for (CheckBox check : checks) if (check.isChecked()) ids.put(check.getTag());
                // New non-admin accounts need at least one channel.
                if (ids.length() == 0 && !editing && role.getSelectedItemPosition() != 2) { toast("اختر قناة واحدة على الأقل للحساب الجديد."); return; }
                body.put("channel_ids", ids);
                if (chosenAvatar != null) body.put("avatar_base64", Base64.encodeToString(chosenAvatar, Base64.NO_WRAP));
                // Edits post to the user's update path, new accounts to /api/users.
                String endpoint = editing ? "/api/users/" + existing.optInt("id") + "/update" : "/api/users";
                dialog.dismiss();
                postEndpoint(endpoint, body, editing ? "تم تحديث بيانات الحساب والصورة." : "تم إنشاء الحساب.");
            } catch (Exception e) { showError(e); }
        }));
        dialog.show();
    }

    private boolean contains(JSONArray values, int id) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) == id) return true;
        return false;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Handles only successful picker results with data.
        super.onActivityResult(request, result, data);
        if (request != PICK_AVATAR || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            String mime = getContentResolver().getType(uri);
            // The type comes from the content resolver, not the file name.
            if (!"image/jpeg".equalsIgnoreCase(mime) && !"image/png".equalsIgnoreCase(mime)) throw new Exception("اختر صورة JPEG أو PNG فقط.");
            // Read only the dimensions first so oversized images are rejected before a full decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // Rejects images over 12000 pixels per side or 50 million pixels: 8000 × 6000 passes
            // at 48 million, 9000 × 6000 fails at 54 million.
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || bounds.outWidth > 12000
                    || bounds.outHeight > 12000
                    || (long) bounds.outWidth * bounds.outHeight > 50_000_000L) {
                throw new Exception("أبعاد الصورة تتجاوز الحد الآمن.");
            }
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            int sourceLongEdge = Math.max(bounds.outWidth, bounds.outHeight);
            // Power-of-two sampling until the long edge is at most 2048: an 8000-pixel edge gives
            // 4 and decodes at 2000.
            sampleOptions.inSampleSize = 1;
            while (sourceLongEdge / sampleOptions.inSampleSize > 2048) sampleOptions.inSampleSize *= 2;
            Bitmap source;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(input, null, sampleOptions);
            }
            if (source == null) throw new Exception("تعذر قراءة الصورة.");
            // Scaled so the long edge is at most 512: 2000 × 1500 becomes 512 × 384; smaller
            // images stay.
            float scale = Math.min(1f, 512f / Math.max(source.getWidth(), source.getHeight()));
            Bitmap resized = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)), Math.max(1, (int) (source.getHeight() * scale)), true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 82 whatever the source format.
            resized.compress(Bitmap.CompressFormat.JPEG, 82, output);
            // Base64 adds a third, so the 389,120-byte cap is about 518,827 characters once
            // encoded.
            if (output.size() > 389120) throw new Exception("اختر صورة أصغر؛ حد صورة الحساب 512 كيلوبايت مشفّرة.");
            chosenAvatar = output.toByteArray();
            chosenAvatarMime = "image/jpeg";
            // Shows the result in the open dialog.
            if (pendingAvatarPreview != null) {
                pendingAvatarPreview.clearColorFilter();
                pendingAvatarPreview.setImageBitmap(resized);
            }
            if (pendingAvatarState != null) pendingAvatarState.setText("تم اختيار الصورة · اضغط حفظ للتطبيق");
            toast("تم تجهيز الصورة وعرض معاينتها.");
        } catch (Exception e) { showError(e); }
    }

    private void toggleBan(JSONObject user) {
        boolean banned = "banned".equals(user.optString("status"));
        new AlertDialog.Builder(this)
                .setTitle(banned ? "فك حظر الحساب" : "حظر الحساب؟")
                .setMessage("الحساب: " + user.optString("full_name", user.optString("username")) + ". سيطبّق الخادم صلاحياته وإبطال الجلسات.")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(banned ? "فك الحظر" : "حظر", (dialog, which) -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("banned", !banned);
                        postEndpoint("/api/users/" + user.optInt("id") + "/ban", body, banned ? "تم فك الحظر." : "تم حظر الحساب.");
                    } catch (Exception e) { showError(e); }
                }).show();
    }

    private void deleteUser(JSONObject user) {
        // Refuses the last active admin; the warning differs when deleting your own account.
        if (lastActiveAdmin(user)) { toast("لا يمكن حذف آخر مدير نشط. أنشئ مديرًا آخر أولًا."); return; }
        String message = "سيُحذف الحساب " + user.optString("full_name", user.optString("username")) + " وتُبطَل جلساته."
                + (user.optInt("id") == me.optInt("id") ? " ستنتهي جلستك الحالية ويجب تسجيل الدخول بحساب مدير آخر." : " سيبقى مدير نشط آخر قادرًا على الدخول.");
        new AlertDialog.Builder(this).setTitle("حذف الحساب نهائيًا؟").setMessage(message)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("حذف الحساب", (dialog, which) -> postEndpoint("/api/users/" + user.optInt("id") + "/delete", new JSONObject(), "تم حذف الحساب."))
                .show();
    }

    private void profileDialog() {
        // Always sends the password field; postEndpoint treats a non-empty one as a password
        // change that ends the session.
        chosenAvatar = null;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(8));

        LinearLayout pic = avatarPicker(me);
        box.addView(pic, spaced(0, 0, 0, 11));

        EditText name = edit("الاسم الثلاثي", me.optString("full_name", ""), false);
        EditText phone = edit("رقم الهاتف الدولي", me.optString("phone", ""), false);
        EditText password = edit("كلمة مرور جديدة · اختيارية", "", true);
        box.addView(text("البيانات الشخصية", 11, MUTED, true), spaced(0, 0, 0, 5));
        box.addView(name, spaced(0, 0, 0, 8));
        box.addView(phone, spaced(0, 0, 0, 8));
        box.addView(password);

        new AlertDialog.Builder(this)
                .setTitle("الملف الشخصي")
                .setView(box)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("حفظ التغييرات", (d, w) -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("full_name", name.getText().toString().trim());
                        body.put("phone", phone.getText().toString().trim());
                        body.put("password", password.getText().toString());
                        if (chosenAvatar != null) {
                            body.put("avatar_base64", Base64.encodeToString(chosenAvatar, Base64.NO_WRAP));
                        }
                        postEndpoint("/api/users/" + me.optInt("id") + "/update", body, "تم تحديث الصورة والبيانات الشخصية.");
                    } catch (Exception error) {
                        showError(error);
                    }
                })
                .show();
    }

    private void renameChannel(StreamChannel channel) {
        // An empty name shows a toast and sends nothing.
        EditText name = edit("اسم القناة", channel.name, false);
        new AlertDialog.Builder(this)
                .setTitle("إعادة تسمية القناة")
                .setView(name)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("حفظ", (d, w) -> {
                    String value = name.getText().toString().trim();
                    if (value.isEmpty()) {
                        toast("الاسم مطلوب.");
                        return;
                    }
                    try {
                        JSONObject body = new JSONObject();
                        body.put("name", value);
                        postEndpoint("/api/channels/" + channel.id + "/name", body, "تم تحديث اسم القناة.");
                    } catch (Exception error) {
                        showError(error);
                    }
                })
                .show();
    }

    private void confirmRelay(StreamChannel channel, boolean start) {
        // Lists enabled destinations by name and platform for start.
        StringBuilder platforms = new StringBuilder();
        for (StreamChannel.Destination item : channel.destinations) {
            if (item.enabled) {
                if (platforms.length() > 0) platforms.append("، ");
                platforms.append(item.name).append(" (").append(item.platform).append(")");
            }
        }
        String message = start
                ? "سيعيد الخادم إرسال مصدر القناة إلى: " + (platforms.length() == 0 ? "لا توجد وجهات مفعلة" : platforms.toString()) + ". قد يصبح البث عامًا بحسب إعدادات المنصات. هل تريد المتابعة؟"
                : "سيطلب التطبيق من الخادم إيقاف إعادة الإرسال لهذه القناة.";
        new AlertDialog.Builder(this)
                .setTitle(start ? "بدء إعادة الإرسال؟" : "إيقاف إعادة الإرسال؟")
                .setMessage(message)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(start ? "بدء" : "إيقاف", (d, w) -> postEndpoint(
                        "/api/channels/" + channel.id + (start ? "/start" : "/stop"),
                        new JSONObject(), start ? "تم إرسال طلب البدء." : "تم إرسال طلب الإيقاف."))
                .show();
    }

    private void confirmDestinationRelay(StreamChannel channel, StreamChannel.Destination destination, boolean start) {
        String target = destination.name + " (" + destination.platform + ")";
        String message = start
                ? "سيبدأ الإرسال إلى «" + target + "» فقط" + (destination.enabled ? "" : " مع تفعيل الوجهة") + ". قد يصبح البث عامًا حسب إعدادات المنصة. بقية الوجهات لن تتغير. متابعة؟"
                : "سيوقف الإرسال إلى «" + target + "» فقط؛ ستبقى بقية وجهات القناة كما هي. متابعة؟";
        String endpoint = "/api/channels/" + channel.id + "/destinations/" + destination.id + (start ? "/start" : "/stop");
        new AlertDialog.Builder(this)
                .setTitle(start ? "تشغيل وجهة واحدة؟" : "إيقاف هذه الوجهة؟")
                .setMessage(message)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(start ? "تشغيل" : "إيقاف", (d, w) -> postEndpoint(
                        endpoint, new JSONObject(),
                        start ? "تم طلب تشغيل هذه الوجهة فقط." : "تم إيقاف هذه الوجهة فقط."))
                .show();
    }

    private void confirmLogout() {
        // The logout request is sent with the old client and not tracked; local state is cleared
        // whether it succeeds or not.
        new AlertDialog.Builder(this)
                .setTitle("تسجيل الخروج؟")
                .setMessage("سيتم إنهاء الجلسة وإزالة بيانات الدخول المحفوظة من هذا الجهاز.")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("خروج", (d, w) -> {
                    ApiClient activeApi = api;
                    if (activeApi != null) {
                        executor.execute(() -> {
                            try { activeApi.request("POST", "/api/auth/logout", new JSONObject()); }
                            catch (Exception ignored) { }
                        });
                    }

                    // Bumping the generation drops all pending callbacks of the ended session.
                    sessionGeneration++;
                    handler.removeCallbacks(refreshLoop);

                    busy = false;
                    refreshing = false;

                    store.clear();
                    credentials = null;
                    api = null;
                    offlineMode = false;
                    offlineSavedAt = 0;

                    clearSessionData();
                    signedIn = false;
                    screen = "login";

                    showLogin();
                })
                .show();
    }

    // POST to an endpoint, then show its message or the server error and refresh the
    // visible data. Does nothing offline or while another request is running.
    private void postEndpoint(String path, JSONObject body, String successMessage) {
        if (offlineMode) {
            toast("لا يوجد اتصال؛ الأوامر متوقفة في الوضع المحفوظ.");
            return;
        }

        if (busy) {
            return;
        }

        // A post to the user's own update path is a profile update; its password is read before
        // sending to decide what follows.
        boolean profileUpdate = path.equals("/api/users/" + me.optInt("id") + "/update");
        String newPassword = profileUpdate ? body.optString("password", "") : "";
        boolean hadCredentials = credentials != null;
        ApiClient activeApi = api;

        busy = true;
        // YouTube renew uses requestLong.
        boolean youtubeRenew = path.equals("/api/integrations/youtube/renew");
        execute(() -> youtubeRenew ? activeApi.requestLong("POST", path, body)
                       : activeApi.request("POST", path, body), error -> {
            busy = false;
            showError(error);
        }, response -> {
            busy = false;
            // ok false is a failure carrying the server's message.
            if (!response.optBoolean("ok", true)) {
                showError(new Exception(response.optString("error", "رفض الخادم الطلب.")));
                return;
            }

            // Any user change may replace a picture, so all cached avatars are dropped.
            if (path.startsWith("/api/users/")) {
                avatarCache.clear();
            }

            if (profileUpdate) {
                // A new password goes to completePasswordRotation, which ends the session.
                if (!newPassword.isEmpty()) {
                    completePasswordRotation(response, newPassword, hadCredentials);
                    return;
                }

                // Uses the returned user if present; otherwise re-reads /api/me.
                JSONObject updatedUser = response.optJSONObject("user");

                if (updatedUser != null) {
                    me = updatedUser;
                    refreshProfileShell();
                    refreshData(false);
                } else {
                    execute(() -> activeApi.request("GET", "/api/me", null), this::showError, meResponse -> {
                        JSONObject user = meResponse.optJSONObject("user");

                        if (user != null) {
                            me = user;
                        }

                        refreshProfileShell();
                        refreshData(false);
                    });
                }

                toast(successMessage);
                return;
            }

            toast(successMessage);
            refreshData(false);
        });
    }

    private void completePasswordRotation(
            JSONObject response,
            String newPassword,
            boolean hadCredentials
    ) {
        // Picks the base URL from credentials, then from the client; the username from the reply,
        // then the profile, then credentials.
        JSONObject updatedUser = response.optJSONObject("user");
        String baseUrl = credentials != null
                ? credentials.url
                : api != null ? api.baseUrl() : "https://studio.example";
        String username = updatedUser == null
                ? ""
                : updatedUser.optString("username", "");

        if (username.isEmpty()) {
            username = me.optString(
                    "username",
                    credentials == null ? "" : credentials.username
            );
        }

        boolean persisted;

        // Remembered logins are re-saved with the new password; any failure clears the store.
        try {
            if (username.isEmpty()) {
                throw new Exception("تعذر تحديد اسم المستخدم الحالي.");
            }

            if (hadCredentials) {
                saveCredentials(baseUrl, username, newPassword);
                credentials = new SecureStore.Credentials(baseUrl, username, newPassword);
            } else {
                store.clear();
                credentials = null;
            }
            persisted = true;
        } catch (Exception error) {
            store.clear();
            credentials = null;
            persisted = false;
        }

        // The session then ends as in requireFreshSignIn, and the login form opens.
        sessionGeneration++;
        handler.removeCallbacks(refreshLoop);
        busy = false;
        refreshing = false;

        if (api != null) {
            api.setSessionToken("");
        }

        api = null;
        stopVideo();
        clearSessionData();
        signedIn = false;
        screen = "login";
        showLogin();

        // A failed save also blanks the user field.
        if (!persisted && loginUser != null) {
            loginUser.setText("");
        }

        // The message depends on whether the login was remembered and saved.
        String message = hadCredentials
                ? persisted
                ? "تم تغيير كلمة المرور وحفظها بأمان. انتهت الجلسة؛ سجّل الدخول مجددًا."
                : "تم تغيير كلمة المرور؛ تعذر حفظ الدخول. أعد إدخال كلمة المرور."
                : "تم تغيير كلمة المرور. لم يُحفظ الدخول؛ أدخل بياناتك مجددًا.";
        new AlertDialog.Builder(this)
                .setTitle("تسجيل الدخول مطلوب")
                .setMessage(message)
                .setPositiveButton("حسنًا", null)
                .show();
    }

    private void refreshProfileShell() {
        if (signedIn) {
            showShell();
        }
    }

    private void saveCredentials(
            String baseUrl,
            String username,
            String password
    ) throws Exception {
        // Writes, reads back and compares all three values, so a store that silently fails throws
        // here and callers clear it.
        store.save(baseUrl, username, password);
        SecureStore.Credentials saved = store.load();

        if (saved == null
                || !baseUrl.equals(saved.url)
                || !username.equals(saved.username)
                || !password.equals(saved.password)) {
            throw new Exception("تعذر التحقق من حفظ بيانات الدخول المشفّرة.");
        }
    }

    /**
     * Worker task plus main-thread success and failure callbacks used by execute.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Success { void done(JSONObject response); }
    private interface Failure { void failed(Exception error); }

    private void refreshData(boolean showErrors) {
        // Offline refreshes are refused, with a toast only when asked.
        if (offlineMode) {
            if (showErrors) toast("لا يوجد اتصال بالإنترنت؛ البيانات للقراءة فقط.");
            return;
        }
        // Skipped while signed out, without a client or while a refresh runs.
        if (!signedIn || api == null || refreshing) return;
        final ApiClient client = api;
        // Platforms and integrations are fetched only on the platforms and accounts screens; users
        // only on accounts for managers.
        final boolean wantsPlatforms = "platforms".equals(screen) || "accounts".equals(screen);
        final boolean wantsUsers = "accounts".equals(screen) && canManageUsers();
        refreshing = true;
        execute(() -> {
            // Requests run in order on the API worker; any failure aborts the whole refresh.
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
            // A connection failure with remembered credentials may switch to offline mode.
            if (isOfflineFailure(e) && credentials != null && tryEnterOffline(credentials.username)) return;
            if (showErrors) showError(e);
        }, result -> {
            refreshing = false;
            // Results replace state in full.
            channels = StreamChannel.fromResponse(result.optJSONObject("channelsResponse"));
            system = result.optJSONObject("systemResponse") == null ? new JSONObject() : result.optJSONObject("systemResponse");
            stats = result.optJSONObject("statsResponse") == null ? new JSONObject() : result.optJSONObject("statsResponse");
            JSONObject meResponse = result.optJSONObject("meResponse");
            if (meResponse != null && meResponse.optJSONObject("user") != null) me = meResponse.optJSONObject("user");
            if (result.optJSONObject("platformsResponse") != null) platformList = result.optJSONObject("platformsResponse").optJSONArray("platforms") == null ? new JSONArray() : result.optJSONObject("platformsResponse").optJSONArray("platforms");
            if (result.optJSONObject("integrationsResponse") != null) integrationList = result.optJSONObject("integrationsResponse").optJSONArray("integrations") == null ? new JSONArray() : result.optJSONObject("integrationsResponse").optJSONArray("integrations");
            if (result.optJSONObject("usersResponse") != null) accountList = result.optJSONObject("usersResponse").optJSONArray("users") == null ? new JSONArray() : result.optJSONObject("usersResponse").optJSONArray("users");
            // Adds chart samples, then updates the preview and the visible screen.
            recordActualSamples();
            refreshPinnedPreview();
            if ("detail".equals(screen)) {
                StreamChannel channel = findChannel(selectedId);
                if (channel != null) updateDetailControls(channel);
            } else if ("dashboard".equals(screen)) {
                refreshDashboardUi();
            } else if ("channels".equals(screen) || "reports".equals(screen) || "platforms".equals(screen) || "accounts".equals(screen)) {
                // The rebuild keeps the search being typed and its focus, without scrolling the list to it.
                View typing = body.findFocus();
                renderBody();
                EditText field = typing instanceof EditText ? fieldWithHint(body, ((EditText) typing).getHint()) : null;
                // Copies the typed text into the rebuilt field and puts the cursor at the end.
                if (field != null) { field.setText(((EditText) typing).getText()); field.setSelection(field.length()); field.setRevealOnFocusHint(false); field.requestFocus(); field.setRevealOnFocusHint(true); }
            }
            // The snapshot is refreshed after each successful refresh.
            saveOfflineSnapshotQuietly();
        });
    }

    private void recordActualSamples() {
        // The first call only sets a baseline; later calls add CPU and memory when present and a
        // network rate from the change in received bytes. 30,000,000 bytes in 5 seconds give
        // 30,000,000 × 8 / 5 / 1,000,000 = 48 Mbps; a drop in the total counts as 0.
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
        // Negative values become 0 and only the newest twelve are kept.
        values.add(Math.max(0, value));
        while (values.size() > 12) values.remove(0);
    }

    private void execute(Work work, Failure failure) {
        // Form with no success callback.
        execute(work, failure, result -> { });
    }

    private void execute(Work work, Failure failure, Success success) {
        // Work started for an older session is dropped.
        final int generation = sessionGeneration;
        // Skipped if the session changed while queued.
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
                    // A 401 while signed in ends the session instead of calling the failure
                    // callback.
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
        // Keeps the address and username with an empty password for the login form, clears the
        // store and ends the session.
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
        // Also stops video, which drops all preview and dashboard view references.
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
        // Starts once, only when resumed. On Android 13 and later notification permission is
        // requested once per activity instance; the service starts either way, and a failure only
        // shows a toast.
        if (previewKeepAliveStarted || !resumed) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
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
        // Full teardown: keep-alive, audio route, WebRTC, VideoView and renderer, then every
        // preview and dashboard view reference, including the shared stage card, so the next shell
        // builds a new one.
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
            // release is called only if the renderer was initialised.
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
    }

    private boolean isHttps(String value) {
        // Both an https scheme and a host are required; a parse error gives false.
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
        // An empty message becomes a generic connection message.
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
        // Keeps the original padding so repeated insets replace the extra padding instead of
        // adding to it.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int safeTop;
            int safeBottom;
            int leftInset;
            int rightInset;
            // Android 11 and later use system bars plus the display cutout; older versions use
            // stable insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
        // Background by accent: green gets its own tint, blue and red reuse platform tints, others
        // SOFT.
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

    private final class IconView extends View {
        private final String kind; private final int color; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Draws stroked icons by kind inside a centred square; unknown kinds get a circle. The
         * kind is also the accessibility description.
         */
        IconView(String kind, int color) { super(MainActivity.this); this.kind = kind; this.color = color; setContentDescription(kind); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float w = getWidth(), h = getHeight(), s = Math.min(w, h), ox = (w - s) / 2f, oy = (h - s) / 2f;
            // Stroke is the larger of 1.55dp and 7.5% of the square: a 66-pixel icon at density 3
            // gets 5 pixels.
            paint.setColor(color); paint.setStrokeWidth(Math.max(dp(1.55f), s * .075f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            if (kind.equals("radio")) { float cx=w/2f, cy=h/2f; canvas.drawCircle(cx, cy, s*.12f, paint); canvas.drawCircle(cx, cy, s*.28f, paint); float r=s*.43f; canvas.drawArc(cx-r, cy-r, cx+r, cy+r, 222, 116, false, paint); canvas.drawArc(cx-r, cy-r, cx+r, cy+r, 42, 116, false, paint); }
            else if (kind.equals("home") || kind.equals("dashboard")) { Path p=new Path(); p.moveTo(ox+s*.13f, oy+s*.43f); p.lineTo(ox+s*.50f, oy+s*.13f); p.lineTo(ox+s*.87f, oy+s*.43f); p.lineTo(ox+s*.81f, oy+s*.43f); p.lineTo(ox+s*.81f, oy+s*.88f); p.lineTo(ox+s*.57f, oy+s*.88f); p.lineTo(ox+s*.57f, oy+s*.61f); p.lineTo(ox+s*.39f, oy+s*.61f); p.lineTo(ox+s*.39f, oy+s*.88f); p.lineTo(ox+s*.18f, oy+s*.88f); p.lineTo(ox+s*.18f, oy+s*.43f); canvas.drawPath(p, paint); }
            else if (kind.equals("user") || kind.equals("accounts")) { canvas.drawCircle(w/2f, oy+s*.35f, s*.17f, paint); canvas.drawArc(w/2f-s*.33f, oy+s*.49f, w/2f+s*.33f, oy+s*.99f, 180, 180, false, paint); }
            else if (kind.equals("globe") || kind.equals("platforms")) { float cx=w/2f, cy=h/2f, r=s*.39f; canvas.drawCircle(cx, cy, r, paint); canvas.drawArc(cx-s*.19f, cy-r, cx+s*.19f, cy+r, 90, 180, false, paint); canvas.drawArc(cx-s*.19f, cy-r, cx+s*.19f, cy+r, 270, 180, false, paint); canvas.drawLine(cx-s*.36f, cy, cx+s*.36f, cy, paint); }
            else if (kind.equals("chart")) { paint.setStrokeWidth(s*.12f); canvas.drawLine(ox+s*.20f, oy+s*.78f, ox+s*.20f, oy+s*.57f, paint); canvas.drawLine(ox+s*.49f, oy+s*.78f, ox+s*.49f, oy+s*.35f, paint); canvas.drawLine(ox+s*.78f, oy+s*.78f, ox+s*.78f, oy+s*.19f, paint); }
            else if (kind.equals("grid")) { for(int i=0;i<4;i++){float x=ox+(i%2)*s*.36f+s*.18f, y=oy+(i/2)*s*.36f+s*.18f;canvas.drawRoundRect(x,y,x+s*.25f,y+s*.25f,s*.05f,s*.05f,paint);} }
            else if (kind.equals("search")) { canvas.drawCircle(ox+s*.41f, oy+s*.41f, s*.24f, paint); canvas.drawLine(ox+s*.58f, oy+s*.59f, ox+s*.83f, oy+s*.84f, paint); }
            else if (kind.equals("link")) { canvas.save(); canvas.rotate(-42, w/2f, h/2f); canvas.drawRoundRect(w/2f-s*.40f, h/2f-s*.19f, w/2f+s*.02f, h/2f+s*.19f, s*.19f, s*.19f, paint); canvas.drawRoundRect(w/2f-s*.02f, h/2f-s*.19f, w/2f+s*.40f, h/2f+s*.19f, s*.19f, s*.19f, paint); canvas.drawLine(w/2f-s*.15f, h/2f, w/2f+s*.15f, h/2f, paint); canvas.restore(); }
            else if (kind.equals("bell")) { float cx=w/2f; canvas.drawArc(cx-s*.25f, oy+s*.13f, cx+s*.25f, oy+s*.74f, 180, 180, false, paint); canvas.drawLine(cx-s*.29f, oy+s*.74f, cx+s*.29f, oy+s*.74f, paint); canvas.drawCircle(cx, oy+s*.85f, s*.055f, paint); canvas.drawLine(cx-s*.38f, oy+s*.65f, cx-s*.26f, oy+s*.62f, paint); canvas.drawLine(cx+s*.38f, oy+s*.65f, cx+s*.26f, oy+s*.62f, paint); }
            else if (kind.equals("moon")) { Path moon = new Path(); float cx=w/2f, cy=h/2f; moon.moveTo(cx + s*.23f, cy - s*.36f); moon.cubicTo(cx - s*.12f, cy - s*.35f, cx - s*.20f, cy + s*.19f, cx + s*.28f, cy + s*.27f); moon.cubicTo(cx - s*.01f, cy + s*.51f, cx - s*.43f, cy + s*.31f, cx - s*.40f, cy - s*.10f); moon.cubicTo(cx - s*.37f, cy - s*.40f, cx + s*.04f, cy - s*.50f, cx + s*.23f, cy - s*.36f); canvas.drawPath(moon, paint); }
            else if (kind.equals("lock")) { float cx=w/2f; canvas.drawRoundRect(cx-s*.30f, oy+s*.43f, cx+s*.30f, oy+s*.86f, s*.08f, s*.08f, paint); canvas.drawArc(cx-s*.19f, oy+s*.09f, cx+s*.19f, oy+s*.61f, 180, 180, false, paint); }
            else if (kind.equals("settings")) { float cx=w/2f, cy=h/2f; canvas.drawCircle(cx, cy, s*.20f, paint); canvas.drawCircle(cx, cy, s*.40f, paint); for (int i=0;i<8;i++){double a=Math.PI*i/4d; canvas.drawLine(cx+(float)Math.cos(a)*s*.34f, cy+(float)Math.sin(a)*s*.34f, cx+(float)Math.cos(a)*s*.46f, cy+(float)Math.sin(a)*s*.46f, paint);} }
            else if (kind.equals("refresh")) { canvas.drawArc(ox+s*.18f, oy+s*.18f, ox+s*.82f, oy+s*.82f, 45, 292, false, paint); canvas.drawLine(ox+s*.75f, oy+s*.13f, ox+s*.78f, oy+s*.33f, paint); canvas.drawLine(ox+s*.75f, oy+s*.13f, ox+s*.56f, oy+s*.17f, paint); }
            else if (kind.equals("stop")) { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(ox+s*.25f, oy+s*.25f, ox+s*.75f, oy+s*.75f, s*.08f, s*.08f, paint); }
            else if (kind.equals("more")) { paint.setStyle(Paint.Style.FILL); for (int i=0;i<3;i++) canvas.drawCircle(w/2f, oy+s*(.27f+i*.23f), s*.065f, paint); }
            else if (kind.equals("channels")) { canvas.drawRoundRect(ox+s*.15f, oy+s*.20f, ox+s*.85f, oy+s*.80f, s*.10f, s*.10f, paint); canvas.drawCircle(w/2f, h/2f, s*.11f, paint); }
            else canvas.drawCircle(w/2f, h/2f, s*.27f, paint);
        }
    }

    private final class ChartView extends View {
        private final List<Float> values; private final int color; private final float max; private final String suffix; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Copies values at construction, so later samples need a new view.
         */
        ChartView(List<Float> values,int color,float max,String suffix){super(MainActivity.this);this.values=new ArrayList<>(values);this.color=color;this.max=max;this.suffix=suffix;setLayerType(View.LAYER_TYPE_SOFTWARE,null);}
        /**
         * Fewer than two points show a waiting message. The ceiling is max, or 1.15 times the
         * largest value with a floor of 0.05: samples 2 and 4 give 4.6, so 4 sits at 87% of the
         * height. Values are clamped into the range.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); float w=getWidth(),h=getHeight(),left=dp(3),right=w-dp(3),top=dp(7),bottom=h-dp(5); paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(Color.rgb(239,242,246)); for(int i=0;i<3;i++){float y=top+(bottom-top)*i/2f;canvas.drawLine(left,y,right,y,paint);} if(values.size()<2){paint.setStyle(Paint.Style.FILL);paint.setTextSize(dp(10));paint.setColor(MUTED);canvas.drawText("بانتظار قراءتين فعليتين للرسم",left+dp(4),(top+bottom)/2f+dp(4),paint);return;} float ceil=max>0?max:Math.max(0.05f,maximum(values)*1.15f); Path line=new Path(),area=new Path(); for(int i=0;i<values.size();i++){float x=left+(right-left)*i/(values.size()-1f),y=bottom-(bottom-top)*Math.max(0,Math.min(ceil,values.get(i)))/ceil;if(i==0){line.moveTo(x,y);area.moveTo(x,bottom);}else line.lineTo(x,y);area.lineTo(x,y);} area.lineTo(right,bottom);area.close(); paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setAlpha(32);canvas.drawPath(area,paint);paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);canvas.drawPath(line,paint); float y=bottom-(bottom-top)*Math.max(0,Math.min(ceil,values.get(values.size()-1)))/ceil;paint.setStyle(Paint.Style.FILL);canvas.drawCircle(right,y,dp(3),paint); }
        private float maximum(List<Float> v){float m=0;for(float x:v)m=Math.max(m,x);return m;}
    }

    /**
     * Hints mentioning a link, URL, address, RTMP or SRT make a multi-line, left-to-right URI
     * field; password fields are left-to-right too. The outline turns BLUE while focused.
     */
    private EditText edit(String hint,String value,boolean password){EditText e=new EditText(this); boolean multi=hint.contains("رابط")||hint.contains("URL")||hint.contains("عنوان")||hint.contains("RTMP")||hint.contains("SRT");e.setSingleLine(!multi);e.setTextSize(14);e.setTextColor(TEXT);e.setHintTextColor(Color.rgb(145,153,164));e.setHint(hint);e.setText(value);e.setPadding(dp(12),dp(9),dp(12),dp(9));e.setBackground(round(SOFT,12,BORDER));e.setOnFocusChangeListener((v,f)->{e.setBackground(round(f?(darkMode?Color.rgb(36,33,76):Color.rgb(251,249,255)):SOFT,12,f?BLUE:BORDER));});/* keep URL/stream and password inputs left-to-right even inside Arabic layout */ e.setLayoutDirection(multi||password?View.LAYOUT_DIRECTION_LTR:View.LAYOUT_DIRECTION_RTL); e.setTextDirection(multi||password?View.TEXT_DIRECTION_LTR:View.TEXT_DIRECTION_RTL); if(password)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);else if(multi)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);else e.setInputType(InputType.TYPE_CLASS_TEXT); return e;}
    /**
     * Accent backgrounds keep a matching outline; others get BORDER.
     */
    private Button button(String text,int bg,int fg){Button b=new Button(this);b.setText(text);b.setTextSize(11);b.setTextColor(fg);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setAllCaps(false);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(6),0,dp(6),0);b.setStateListAnimator(null);b.setBackground(ripple(round(bg,11,bg==BLUE?BLUE:bg==GREEN?GREEN:bg==RED?RED:BORDER),Color.rgb(219,210,255)));return b;}
    /**
     * The stroke is drawn only when it differs from the fill.
     */
    private GradientDrawable round(int bg,int radius,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(bg);d.setCornerRadius(dp(radius));if(stroke!=bg)d.setStroke(dp(1),stroke);return d;}
    private LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w,h);} private LinearLayout.LayoutParams spaced(int l,int t,int r,int b){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(dp(l),dp(t),dp(r),dp(b));return p;}
    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 is 27.5 plus 0.5, giving 28.
     */
    private int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);} private String percent(double v){return new DecimalFormat("0.#").format(v)+"%";}
    private String percentActual(String key){return system.has(key)&&!system.isNull(key)?percent(system.optDouble(key,0)):"غير متاح";}
    /**
     * Indexed like the destination dialog labels; index 5 is green, 6 and above TEXT.
     */
    private int platformColor(int index){switch(index){case 0:return Color.rgb(213,55,61);case 1:return Color.rgb(29,104,212);case 2:return Color.rgb(117,74,190);case 3:return Color.rgb(25,28,34);case 4:return Color.rgb(190,65,132);case 5:return GREEN;default:return TEXT;}}
    private String loadAverage(){JSONArray a=system.optJSONArray("load_average");if(a==null)return "—";StringBuilder sb=new StringBuilder();for(int i=0;i<a.length();i++){if(i>0)sb.append(" / ");sb.append(a.opt(i));}return sb.toString();}
    /**
     * 93,784 seconds gives 1 day, 2 hours and 3 minutes; days appear only when non-zero.
     */
    private String duration(long seconds){long days=seconds/86400L,hours=seconds%86400L/3600L,minutes=seconds%3600L/60L;return (days>0L?days+"ي ":"")+hours+"س "+minutes+"د";}
    /**
     * Under 1024 shows bytes; otherwise divides by 1024 up to TB: 1536 is 1.5 KB, 5,000,000 is 4.8
     * MB.
     */
    private String formatBytes(long b){if(b<1024)return b+" B";double v=b;String[] u={"KB","MB","GB","TB"};int i=-1;do{v/=1024;i++;}while(v>=1024&&i<3);return new DecimalFormat("0.#").format(v)+" "+u[Math.max(0,i)];}
    /* throws any throwable without declaring it */
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {throw (T) thrown;}

/**
 * Eighteen rounded bars; setLevels replaces the array rather than editing it.
 */
private final class SpectrumMeter extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private volatile float[] values = new float[18];

SpectrumMeter() {
            super(MainActivity.this);
            setContentDescription("محلل ترددات الصوت الوارد");
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        void setLevels(float[] nextValues) {
            // Null resets to silence; a copy is kept.
            values = nextValues == null ? new float[18] : nextValues.clone();
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float spacing = dp(3);
            float edge = dp(5);
            // Bars share the width left after two 5dp edges and 3dp gaps.
            float bar = (width - edge * 2 - spacing * (this.values.length - 1)) / this.values.length;
            // Snapshot the levels so a concurrent setLevels call cannot swap the array mid-draw.
            float[] values = this.values;
            for (int i = 0; i < values.length; i++) {
                // Reversed index: the highest band is drawn at the left, the lowest at the right.
                float amount = Math.max(0f, Math.min(1f, values[values.length - 1 - i]));
                // At least 3dp tall, 4dp plus the level's share of the remaining height.
                float barHeight = Math.max(dp(3), dp(4) + (height - dp(8)) * amount);
                float left = edge + i * (bar + spacing);
                float top = (height - barHeight) / 2f;
                paint.setStyle(Paint.Style.FILL);
                // Green above 0.60, BLUE above 0.23, CYAN below; near-silent bars fade.
                paint.setColor(amount > 0.60f ? GREEN : amount > 0.23f ? BLUE : CYAN);
                paint.setAlpha(amount > 0.025f ? 235 : 65);
                canvas.drawRoundRect(left, top, left + bar, top + barHeight, bar / 2f, bar / 2f, paint);
            }
            paint.setAlpha(255);
        }
    }

/**
 * Gradient backdrop with three coloured glows and stars.
 */
private class StageArt extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

StageArt() {
            super(MainActivity.this);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth();
            float h = getHeight();
            paint.setShader(new LinearGradient(0, 0, w, h, new int[]{Color.rgb(17, 24, 77), Color.rgb(49, 37, 129), Color.rgb(93, 35, 156)}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            float[][] stars = {{.09f, .47f, .43f, .72f}, {.82f, .45f, .42f, .69f}, {.48f, .06f, .44f, .48f}};
            for (int i = 0; i < stars.length; i++) {
                int[] colors = new int[]{Color.rgb(40, 113, 252), Color.rgb(187, 61, 248), Color.rgb(91, 83, 254)};
                paint.setShader(new RadialGradient(w * stars[i][0], h * stars[i][1], w * stars[i][2], new int[]{Color.argb(110, Color.red(colors[i]), Color.green(colors[i]), Color.blue(colors[i])), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, paint);
            }
            paint.setShader(null);
            // Fixed seed: the star field is identical on every redraw.
            Random random = new Random(29);
            for (int i = 0; i < 46; i++) {
                float x = random.nextFloat() * w;
                // Stars stay in the top 77%.
                float y = random.nextFloat() * h * .77f;
                paint.setColor(Color.argb(45 + random.nextInt(78), 224, 221, 255));
                c.drawCircle(x, y, dp(1) + random.nextFloat() * dp(2.4f), paint);
            }
        }
    }

/**
 * Cyan ring with a play triangle when live, grey ring with a slash otherwise.
 */
private final class PreviewMark extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean live;

PreviewMark(boolean live) { super(MainActivity.this); this.live = live; }

        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float r = dp(14);
            p.setColor(live ? CYAN : Color.rgb(176, 185, 208));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2));
            c.drawCircle(cx, cy, r, p);
            if (live) {
                p.setStyle(Paint.Style.FILL);
                Path play = new Path();
                play.moveTo(cx - dp(3), cy - dp(6));
                play.lineTo(cx + dp(6), cy);
                play.lineTo(cx - dp(3), cy + dp(6));
                play.close();
                c.drawPath(play, p);
            } else {
                p.setStrokeWidth(dp(2));
                c.drawLine(cx - r * .45f, cy + r * .45f, cx + r * .45f, cy - r * .45f, p);
            }
        }
    }

/**
 * The lowercased id picks the drawing; unknown ids get a ring with the first letter.
 */
private class PlatformLogo extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String id;

PlatformLogo(String id) { super(MainActivity.this); this.id = id.toLowerCase(); }

        private void box(Canvas c, float l, float t, float r, float b, float radius, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(l, t, r, b, radius, radius, paint);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth();
            float h = getHeight();
            float x = w / 2f;
            float y = h / 2f;
            float s = Math.min(w, h);
            paint.setShader(null);

            if (id.startsWith("youtube")) {
                box(c, s * .07f, s * .24f, s * .93f, s * .76f, s * .16f, Color.rgb(239, 25, 45));
                Path play = new Path();
                play.moveTo(s * .43f, s * .35f);
                play.lineTo(s * .43f, s * .65f);
                play.lineTo(s * .68f, s * .50f);
                play.close();
                paint.setColor(Color.WHITE);
                c.drawPath(play, paint);
            } else if (id.equals("facebook")) {
                box(c, s * .10f, s * .08f, s * .90f, s * .91f, s * .15f, Color.rgb(24, 119, 242));
                paint.setColor(Color.WHITE);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                paint.setTextSize(s * .82f);
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText("f", x + s * .07f, y + s * .31f, paint);
            } else if (id.equals("twitch")) {
                Path chat = new Path();
                chat.moveTo(s * .14f,s*.12f); chat.lineTo(s*.90f,s*.12f);
                chat.lineTo(s*.90f,s*.69f); chat.lineTo(s*.68f,s*.87f);
                chat.lineTo(s*.52f,s*.87f); chat.lineTo(s*.39f,s*.98f);
                chat.lineTo(s*.39f,s*.87f); chat.lineTo(s*.23f,s*.87f);
                chat.lineTo(s*.14f,s*.75f); chat.close();
                paint.setColor(Color.rgb(120, 66, 220));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s*.085f);
                c.drawPath(chat, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(120, 66, 220));
                c.drawRect(s*.41f,s*.31f,s*.49f,s*.55f,paint);
                c.drawRect(s*.63f,s*.31f,s*.71f,s*.55f,paint);
            } else {
                paint.setColor(BLUE);
                paint.setStrokeWidth(s * .10f);
                paint.setStyle(Paint.Style.STROKE);
                c.drawCircle(x, y, s * .32f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(s*.38f);
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText(id.substring(0,1).toUpperCase(), x, y+s*.13f, paint);
            }
        }
    }

/**
 * White base with lighter 22dp squares on alternate tiles, counted from the bounds' corner;
 * reports itself opaque.
 */
private final class CheckerDrawable extends Drawable {
        private final Paint p = new Paint();

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            int s = dp(22);
            p.setColor(PAGE);
            c.drawColor(Color.WHITE);
            for (int y = b.top; y < b.bottom; y += s)
                for (int x = b.left; x < b.right; x += s)
                    if ((((x - b.left) / s) + ((y - b.top) / s)) % 2 == 0) {
                        p.setColor(Color.rgb(249,250,252));
                        c.drawRect(x,y,Math.min(x+s,b.right),Math.min(y+s,b.bottom),p);
                    }
        }

        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

/**
 * White play triangle with rounded corners, scaled to the view.
 */
private class PlayGlyph extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        PlayGlyph() { super(MainActivity.this); }
        @Override protected void onDraw(Canvas c) {
            float w=getWidth(), h=getHeight();
            p.setColor(Color.WHITE); p.setStyle(Paint.Style.FILL);
            Path path=new Path(); path.moveTo(w*.30f,h*.17f);
            path.quadTo(w*.25f,h*.10f,w*.25f,h*.23f); path.lineTo(w*.25f,h*.76f);
            path.quadTo(w*.25f,h*.90f,w*.37f,h*.82f); path.lineTo(w*.79f,h*.56f);
            path.quadTo(w*.90f,h*.50f,w*.79f,h*.43f); path.close();
            c.drawPath(path,p);
        }
    }
}
