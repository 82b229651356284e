package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private int SURFACE = Color.WHITE;
    private int SOFT = Color.rgb(248, 247, 253);
    private int BLUE = Color.rgb(105, 61, 242);
    private int GREEN = Color.rgb(29, 173, 134);
    private int TEXT = Color.rgb(24, 29, 53);
    private int MUTED = Color.rgb(116, 123, 153);
    private int BORDER = Color.rgb(231, 232, 245);
    private LinearLayout body;
    private boolean darkMode;
    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject me = new JSONObject();
    private JSONArray platformList = new JSONArray();
    private JSONArray integrationList = new JSONArray();
    private String platformFilter = "";
    private boolean showPlatformSearch = false;

    private void renderPlatforms() {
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
            if (showPlatformSearch && body != null) body.post(() -> {
                if (body.getChildCount() > 1 && body.getChildAt(1) instanceof LinearLayout) {
                    LinearLayout search_bar_row = (LinearLayout) body.getChildAt(1);
                    if (search_bar_row.getChildCount() > 0) search_bar_row.getChildAt(0).requestFocus();
                }
            });
        });
        TextView add = text("+", 29, Color.WHITE, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(ripple(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(132, 65, 250), Color.rgb(79, 61, 231)}), Color.rgb(185, 154, 255)));
        add.setContentDescription("إضافة منصة أو وجهة");
        add.setOnClickListener(v -> choosePlatformToAdd());
        LinearLayout platform_actions = row();
        View platform_actions_spacer = new View(this);
        platform_actions.addView(add, lp(dp(44), dp(44)));
        LinearLayout.LayoutParams action_params = lp(dp(44), dp(44));
        action_params.setMargins(dp(7), 0, dp(7), 0);
        platform_actions.addView(search, action_params);
        platform_actions.addView(platform_actions_spacer, new LinearLayout.LayoutParams(0, 1, 1));
        platform_actions.addView(oauth, lp(dp(112), dp(41)));
        body.addView(platform_actions, spaced(0, 1, 0, 12));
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
            LinearLayout activity_box = row();
            activity_box.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            activity_box.setGravity(Gravity.CENTER_VERTICAL);
            activity_box.setPadding(dp(9), dp(7), dp(9), dp(7));
            activity_box.setBackground(round(SOFT, 15, BORDER));
            String status = platformReadyLabel(id, connected);
            IconView state_icon = new IconView("radio", MUTED);
            activity_box.addView(state_icon, lp(dp(23), dp(23)));
            TextView protocol = text("RTMP", 11, MUTED, true);
            protocol.setTextDirection(View.TEXT_DIRECTION_LTR);
            activity_box.addView(protocol, wrapSpaced(5, 0, 6, 0));
            View box_divider = new View(this);
            box_divider.setBackgroundColor(BORDER);
            activity_box.addView(box_divider, lp(dp(1), dp(20)));
            boolean readinessState = status.equals("جاهز للبث") || status.equals("يبث الآن");
            TextView activity = text(status, 10, readinessState ? GREEN : MUTED, readinessState);
            activity.setSingleLine(true);
            activity.setEllipsize(TextUtils.TruncateAt.END);
            activity.setPadding(dp(3), 0, dp(3), 0);
            activity_box.addView(activity, new LinearLayout.LayoutParams(0, dp(23), 1));
            LinearLayout admin_action = row();
            admin_action.setGravity(Gravity.CENTER);
            int adminBg = connected ? BLUE : (darkMode ? Color.rgb(49, 40, 88) : Color.rgb(243, 240, 255));
            int adminFg = connected ? Color.WHITE : BLUE;
            admin_action.setBackground(ripple(round(adminBg, 15, adminBg), Color.rgb(183, 158, 255)));
            admin_action.addView(new IconView("link", adminFg), lp(dp(21), dp(21)));
            admin_action.addView(text("إدارة الربط", 12, adminFg, true), wrapSpaced(6, 0, 5, 0));
            admin_action.addView(text("›", 22, adminFg, false), lp(dp(19), dp(28)));
            admin_action.setContentDescription("إدارة ربط " + name);
            admin_action.setOnClickListener(v -> openPlatformLink(id, name, platform, integration));
            LinearLayout.LayoutParams admin_action_params = lp(dp(124), dp(44));
            admin_action_params.setMargins(dp(3), 0, dp(3), 0);
            actions.addView(admin_action, admin_action_params);
            LinearLayout.LayoutParams activity_params = new LinearLayout.LayoutParams(0, dp(46), 1);
            activity_params.setMargins(dp(3), 0, dp(7), 0);
            actions.addView(activity_box, activity_params);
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
        if (platformId.equalsIgnoreCase("youtube") || platformId.toLowerCase().startsWith("youtube")) return "YouTube";
        if (platformId.equalsIgnoreCase("facebook")) return "Facebook";
        if (platformId.equalsIgnoreCase("twitch")) return "Twitch";
        return fallback;
    }

    private String platformReadyLabel(String platformId, boolean connected) {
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

}
