package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private int SOFT = Color.rgb(248, 247, 253), BLUE = Color.rgb(105, 61, 242), GREEN = Color.rgb(29, 173, 134),
            RED = Color.rgb(219, 69, 101), TEXT = Color.rgb(24, 29, 53), MUTED = Color.rgb(116, 123, 153);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private List<StreamChannel> channels = new ArrayList<>();
    private String screen = "login", filter = "الكل";
    private int selectedId = -1, rtcRecoveryAttempts = 0;
    private boolean darkMode, rtcForceRelay = false;
    private String previewQuality = "source";
    private Runnable rtcAutoRetry;

    private void confirmStopFromStudio() {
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
        LinearLayout tile = new LinearLayout(this); tile.setGravity(17);
        IconView iv = new IconView(icon, fg); tile.addView(iv, lp(dp(20), dp(20)));
        TextView t = text(label, 10, fg, true); t.setGravity(17); tile.addView(t, spaced(0, 2, 0, 0)); tile.setOrientation(LinearLayout.VERTICAL);
        tile.setBackground(ripple(round(bg, 17, bg), Color.rgb(220, 212, 255))); tile.setElevation(dp(1));
        tile.setOnClickListener(v -> { v.performHapticFeedback(6); action.onClick(v); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(51), 1f); p.setMargins(dp(3), 0, dp(3), 0); row.addView(tile, p);
    }

    private View platformTile(JSONObject entry) {
        String id = entry.optString("id"), name = entry.optString("name", id); boolean connected = findIntegration(id).optBoolean("connected", false);
        LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); tile.setGravity(17);
        tile.setBackground(ripple(round(platformTint(id), 18, Color.rgb(235, 232, 249)), Color.rgb(222, 214, 253)));
        tile.addView(platformDot(id), lp(dp(29), dp(29)));
        TextView l = text(name, 10, TEXT, true); l.setGravity(17); tile.addView(l, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
        tile.setContentDescription(name + (connected ? " مرتبط" : " غير مرتبط"));
        tile.setOnClickListener(v -> { screen = "platforms"; showShell(); refreshData(false); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(78), 1f); p.setMargins(dp(3), 0, dp(3), 0); tile.setLayoutParams(p);
        return tile;
    }

    private int platformTint(String id) {
        if (id.contains("youtube")) return darkMode ? Color.rgb(64, 30, 50) : Color.rgb(255, 239, 244);
        if (id.contains("facebook")) return darkMode ? Color.rgb(31, 43, 82) : Color.rgb(237, 243, 255);
        if (id.contains("twitch")) return darkMode ? Color.rgb(49, 34, 87) : Color.rgb(244, 239, 255);
        return darkMode ? SOFT : Color.rgb(246, 244, 255);
    }

    private LinearLayout compactMetric(String label, String value, int color) {
        LinearLayout c = card(); c.setPadding(dp(9), dp(9), dp(9), dp(9)); c.addView(text(label, 9, MUTED, false));
        c.addView(text(value, 15, color, true), spaced(0, 2, 0, 0)); return c;
    }

    private void renderChannels() {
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
        if (filtered.isEmpty()) body.addView(empty(channels.isEmpty() ? "لا توجد قنوات متاحة." : "لا توجد قنوات ضمن هذا التصفية."));
        else renderChannelGrid(filtered);
    }

    private void renderChannelGrid(List<StreamChannel> filtered) {
        for (StreamChannel channel : filtered) body.addView(channelCard(channel), spaced(0, 0, 0, 8));
    }

    private LinearLayout channelCard(StreamChannel channel) {
        LinearLayout c = card(); c.setOrientation(LinearLayout.HORIZONTAL); c.setGravity(16); c.setPadding(dp(9), dp(8), dp(9), dp(8));
        c.setClickable(true); c.setFocusable(true);
        FrameLayout thumb = new FrameLayout(this);
        GradientDrawable tg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, channel.live ? new int[]{Color.rgb(25,36,112), Color.rgb(80,34,157)} : new int[]{Color.rgb(36,39,60), Color.rgb(60,58,79)});
        thumb.setBackground(tg); View shine = new View(this); thumb.addView(shine, new FrameLayout.LayoutParams(-1, -1));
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
        LinearLayout c = card(); c.setPadding(dp(11), dp(7), dp(11), dp(7)); LinearLayout head = row();
        head.addView(text(title, 12, TEXT, true), new LinearLayout.LayoutParams(0, dp(25), 1)); head.addView(text(current, 11, color, true)); c.addView(head);
        c.addView(new ChartView(values, color, max, suffix), lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(45))); body.addView(c, spaced(0, 0, 0, 7));
    }

    private TextView detailTitle, detailStatusPill, detailLiveLabel;
    private LinearLayout destinationsSection;
    private Button relayButton;

    private void renderDetails() {
        StreamChannel channel = findChannel(selectedId);
        if (channel == null) { screen = "channels"; renderBody(); return; }
        LinearLayout header = row();
        Button back = button("‹  رجوع", Color.rgb(235, 243, 255), BLUE);
        header.addView(back, lp(dp(82), dp(38)));
        back.setOnClickListener(v -> onBackPressed());
        TextView title = text(channel.name, 17, TEXT, true);
        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(43), 1));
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
        reconnect.setOnClickListener(v -> {
            StreamChannel current = findChannel(selectedId); if (current == null) return;
            rtcRecoveryAttempts = 0; rtcForceRelay = false; previewQuality = "source";
            if (rtcAutoRetry != null) { handler.removeCallbacks(rtcAutoRetry); rtcAutoRetry = null; }
            startPreview(current);
        });
        backup.setOnClickListener(v -> { StreamChannel current = findChannel(selectedId); if (current != null) startHlsFallback(current, "تم اختيار مشغل HLS الاحتياطي.", false); });
        body.addView(recovery, spaced(0, 0, 0, 12));
        if (canManageChannels()) {
            LinearLayout relay = row();
            Button allRelay = button(channel.relayAllRequested ? "إيقاف كل الإرسال" : "تشغيل الوجهات المفعّلة", channel.relayAllRequested ? RED : BLUE, Color.WHITE);
            relay.addView(allRelay, new LinearLayout.LayoutParams(0, dp(44), 1)); relayButton = allRelay;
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
            Button toggleLinks = button("عرض روابط ومفاتيح القناة", SOFT, BLUE); body.addView(toggleLinks, spaced(0, 0, 0, 7)); links.setVisibility(View.GONE);
            toggleLinks.setOnClickListener(v -> { boolean show = links.getVisibility() != View.VISIBLE; links.setVisibility(show ? View.VISIBLE : View.GONE); toggleLinks.setText(show ? "إخفاء الروابط" : "عرض روابط ومفاتيح القناة"); });
        }
        body.addView(links, spaced(0, 0, 0, 12));
        if (canManageChannels()) {
            LinearLayout destinationHeader = row();
            destinationHeader.addView(text("وجهات البث", 14, TEXT, true), new LinearLayout.LayoutParams(0, dp(43), 1));
            Button add = button("إضافة وجهة", BLUE, Color.WHITE); destinationHeader.addView(add, lp(dp(112), dp(39))); add.setOnClickListener(v -> destinationDialog(channel, null)); body.addView(destinationHeader);
            destinationsSection = new LinearLayout(this); destinationsSection.setOrientation(LinearLayout.VERTICAL); body.addView(destinationsSection);
            updateDetailControls(channel);
        } else { body.addView(text("تُعرض روابط المشاهدة فقط وفق صلاحيات حسابك.", 12, MUTED, false), spaced(2, 10, 2, 14)); }
    }
}
