package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private ApiClient api;
    private SecureStore store;
    private SecureStore.Credentials credentials;

    private boolean darkMode;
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

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Runnable refreshLoop = new Runnable() {
        @Override public void run() {
            if (resumed && signedIn && !offlineMode) {
                refreshData(false);
                handler.postDelayed(this, 5000);
            }
        }
    };

    private List<StreamChannel> channels = new ArrayList<StreamChannel>();
    private JSONObject system = new JSONObject();
    private JSONObject me = new JSONObject();
    private JSONObject stats = new JSONObject();
    private JSONArray platformList = new JSONArray();
    private JSONArray integrationList = new JSONArray();
    private JSONArray accountList = new JSONArray();

    private LinearLayout root;
    private LinearLayout body;
    private boolean signedIn = false;
    private boolean resumed = false;
    private boolean busy = false;
    private boolean refreshing = false;
    private boolean offlineMode = false;
    private long offlineSavedAt = 0L;
    private String screen = "login";
    private int selectedId = -1;
    private volatile int sessionGeneration = 0;

    private void showShell() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAGE);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setContentView(root);
        applySystemInsets(root);

        // The header and player stay pinned. The inner content owns its own vertical scrolling,
        // so the bottom navigation always remains visible.
        root.addView(createStudioHeader(true), lp(-1, dp(58)));
        if (offlineMode) root.addView(offlineBanner(), spaced(10, 5, 10, 0));

        LinearLayout hero = stageCard();
        if (hero.getParent() instanceof ViewGroup) ((ViewGroup) hero.getParent()).removeView(hero);
        root.addView(hero, spaced(10, 3, 10, 4));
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
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Floating bottom navigation bar with padding around it.
        FrameLayout navDock = new FrameLayout(this);
        navDock.setPadding(dp(12), dp(4), dp(12), dp(5));
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER);
        nav.setBackground(round(SURFACE, 27, BORDER));
        nav.setElevation(dp(9));
        nav.setPadding(dp(5), dp(4), dp(5), dp(4));
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(-1, -1);
        navParams.setMargins(dp(4), 0, dp(4), 0);
        navDock.addView(nav, navParams);
        addNav(nav, "الرئيسية", "dashboard", "home");
        if (canManageUsers()) addNav(nav, "الحسابات", "accounts", "user");
        addNav(nav, "البث والقنوات", "channels", "radio");
        addNav(nav, "المنصات", "platforms", "globe");
        addNav(nav, "التقارير", "reports", "chart");
        root.addView(navDock, lp(-1, dp(76)));
        renderBody();
    }

    private void applyUiPalette() {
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
        getWindow().getDecorView().setSystemUiVisibility(
                darkMode ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    private void addHeaderAction(LinearLayout parent, String iconName, String description, View.OnClickListener action) {
        FrameLayout target = new FrameLayout(this);
        target.setBackground(ripple(round(Color.TRANSPARENT, 14, Color.TRANSPARENT),
                Color.argb(45, 255, 255, 255)));
        target.addView(new IconView(iconName, Color.rgb(232, 232, 255)), new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        target.setContentDescription(description);
        parent.addView(target, lp(dp(38), dp(38)));
        target.setOnClickListener(v -> { v.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK); action.onClick(v); });
    }

    private void addNav(LinearLayout nav, String label, String target, String iconName) {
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
        item.addView(caption, lp(-1, dp(16)));
        item.setContentDescription(label);
        item.setOnClickListener(v -> { screen = target; showShell(); refreshData(false); });
        nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1f));
    }

    private Drawable ripple(Drawable content, int color) {
        return new RippleDrawable(ColorStateList.valueOf(color), content, null);
    }

    private void accountMenu(View anchor) {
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
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(3), dp(3), dp(3), dp(2));
        boolean active = target.equals(screen);
        item.setBackground(round(active ? Color.rgb(241, 240, 255) : Color.TRANSPARENT, 13, Color.TRANSPARENT));
        item.addView(new IconView(target, active ? BLUE : MUTED), lp(dp(22), dp(22)));
        TextView caption = text(label, 10, active ? BLUE : MUTED, active);
        caption.setGravity(Gravity.CENTER);
        item.addView(caption, lp(-1, dp(20)));
        nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1f));
        item.setOnClickListener(v -> { screen = target; showShell(); refreshData(false); });
    }

    private View offlineBanner() {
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
                lp(-2, dp(32)));
    }

    private boolean hasValidatedInternet() {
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
        return error instanceof UnknownHostException
                || error instanceof SocketTimeoutException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException;
    }

    private void autoLoginRemembered() {
        if (credentials == null || busy) return;
        SecureStore.Credentials saved = credentials;
        int session = sessionGeneration;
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
                    if (isOfflineFailure(error) && tryEnterOffline(saved.username)) return;
                    showLogin();
                    if (error instanceof ApiClient.ApiException
                            && ((ApiClient.ApiException) error).code == 401) showError(error);
                    else toast("تعذر الاتصال. سجّل الدخول مرة واحدة مع توفر الإنترنت لحفظ بيانات العمل.");
                });
            }
        });
    }

    private boolean tryEnterOffline(String expectedUser) {
        if (store == null) return false;
        JSONObject saved = store.loadOfflineSnapshot();
        if (saved == null || !expectedUser.equalsIgnoreCase(saved.optString("owner_username", ""))) return false;
        try {
            JSONObject savedUser = saved.optJSONObject("user");
            me = savedUser == null ? new JSONObject() : new JSONObject(savedUser.toString());
            // Never grant a cached client administrative authority. Offline mode is view-only.
            me.put("role", "viewer");
            JSONArray savedChannels = saved.optJSONArray("channels");
            channels = StreamChannel.fromResponse(new JSONObject().put("channels",
                    savedChannels == null ? new JSONArray() : savedChannels));
            stats = saved.optJSONObject("stats") == null ? new JSONObject() : saved.optJSONObject("stats");
            system = new JSONObject(); platformList = new JSONArray(); integrationList = new JSONArray(); accountList = new JSONArray();
            api = null; offlineMode = true; offlineSavedAt = saved.optLong("saved_at", 0L);
            signedIn = true; busy = false; refreshing = false; screen = "dashboard"; selectedId = -1;
            handler.removeCallbacks(refreshLoop); showShell();
            toast("لا يوجد اتصال بالإنترنت؛ فُتحت آخر بيانات محفوظة للقراءة فقط.");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void saveOfflineSnapshotQuietly() {
        if (store == null || credentials == null || !signedIn || offlineMode) return;
        try {
            JSONObject snapshot = new JSONObject();
            JSONObject owner = new JSONObject();
            owner.put("username", credentials.username);
            owner.put("full_name", me.optString("full_name", credentials.username));
            owner.put("role", "viewer");
            snapshot.put("owner_username", credentials.username);
            snapshot.put("saved_at", System.currentTimeMillis());
            snapshot.put("user", owner);

            JSONArray compactChannels = new JSONArray();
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
                compactSummary.put("total_channels", summary.optInt("total_channels", channels.size()));
                compactSummary.put("live_channels", summary.optInt("live_channels", liveCount()));
                compactSummary.put("active_relays", summary.optInt("active_relays", countRelays()));
            }
            compactStats.put("summary", compactSummary);
            snapshot.put("stats", compactStats);
            store.saveOfflineSnapshot(snapshot);
            offlineSavedAt = snapshot.optLong("saved_at", 0L);
        } catch (Exception ignored) {
            // The snapshot is optional; a failed write is ignored.
        }
    }

    private void renderBody() {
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
}
