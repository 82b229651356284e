package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class MainActivity extends Activity {
    private int SURFACE = Color.WHITE;
    private int SOFT = Color.rgb(248, 247, 253);
    private int BLUE = Color.rgb(105, 61, 242);
    private int CYAN = Color.rgb(91, 108, 248);
    private int GREEN = Color.rgb(29, 173, 134);
    private int RED = Color.rgb(219, 69, 101);
    private int TEXT = Color.rgb(24, 29, 53);
    private int MUTED = Color.rgb(116, 123, 153);
    private int BORDER = Color.rgb(231, 232, 245);
    private boolean darkMode;

    private LinearLayout body;
    private FrameLayout previewFrame;
    private TextView dashboardLive;
    private TextView dashboardTotal;
    private TextView dashboardRelays;
    private TextView dashboardPreviewName;
    private TextView dashboardPreviewState;
    private TextView dashboardGreetingState;
    private LinearLayout dashboardChannelStrip;
    private LinearLayout dashboardTrafficHost;
    private TextView dashboardTrafficValue;
    private TextView detailLiveLabel;
    private TextView dashboardRelayState;
    private Button dashboardStartRelayButton;
    private Button dashboardStopRelayButton;
    private PeerConnection rtcPeer;

    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject me = new JSONObject();
    private JSONObject stats = new JSONObject();
    private JSONArray platformList = new JSONArray();
    private boolean resumed = false;
    private String screen = "login";
    private int selectedId = -1;

    private int previewChannelId = -1;
    private boolean previewStarted = false;
    private boolean previewConnecting = false;
    private boolean previewUsingHls = false;
    private boolean previewSourceLive;
    private int dashboardPreviewId = -1;
    private String dashboardChannelSignature = "";

    private void renderDashboard() {
        JSONObject summary = stats.optJSONObject("summary");
        if (summary == null) summary = new JSONObject();
        LinearLayout head = row();
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.addView(text("استوديو البث", 20, TEXT, true));
        titleBox.addView(text("مرحبًا، " + me.optString("full_name", me.optString("username", "المذيع")), 12, MUTED, false), spaced(0, 2, 0, 0));
        head.addView(titleBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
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
        LinearLayout l1 = compactMetric("القنوات", "" + summary.optInt("total_channels", channels.size()), BLUE);
        dashboardTotal = (TextView) l1.getChildAt(1);
        grid.addView(l1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout l2 = compactMetric("مباشر", "" + summary.optInt("live_channels", liveCount()), GREEN);
        dashboardLive = (TextView) l2.getChildAt(1);
        grid.addView(l2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout l3 = compactMetric("الإعادات", "" + summary.optInt("active_relays", countRelays()), CYAN);
        dashboardRelays = (TextView) l3.getChildAt(1);
        grid.addView(l3, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(grid, spaced(0, 0, 0, 7));
        body.addView(sectionHeader("القنوات المباشرة", "اختر المصدر لعرض معاينته في المشغل الثابت أعلى الشاشة", "channels"), spaced(0, 2, 0, 6));
        HorizontalScrollView stripScroll = new HorizontalScrollView(this);
        stripScroll.setHorizontalScrollBarEnabled(false);
        stripScroll.setFillViewport(false);
        dashboardChannelStrip = new LinearLayout(this);
        dashboardChannelStrip.setOrientation(LinearLayout.HORIZONTAL);
        dashboardChannelStrip.setGravity(Gravity.CENTER_VERTICAL);
        dashboardChannelStrip.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        dashboardChannelSignature = "";
        stripScroll.addView(dashboardChannelStrip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(112)));
        body.addView(stripScroll, spaced(0, 0, 0, 10));
        updateDashboardChannels();
        if (canManageChannels()) {
            body.addView(dashboardRelayControls(), spaced(0, 0, 0, 10));
            updateDashboardRelayControls();
        }
        if (platformList.length() > 0) {
            body.addView(sectionHeader("وجهاتك", "اتصال المنصات الاجتماعية", "platforms"), spaced(1, 4, 1, 7));
            LinearLayout pw = row();
            for (int i = 0; i < Math.min(3, platformList.length()); i++) {
                JSONObject p = platformList.optJSONObject(i);
                if (p != null)
                    pw.addView(platformTile(p), new LinearLayout.LayoutParams(0, dp(79), 1));
            }
            body.addView(pw, spaced(0, 0, 0, 10));
        }
        dashboardTrafficHost = new LinearLayout(this);
        dashboardTrafficHost.setOrientation(LinearLayout.VERTICAL);
        body.addView(dashboardTrafficHost, spaced(0, 0, 0, 5));
        renderDashboardTraffic(summary);
        refreshPinnedPreview();
    }

    private LinearLayout dashboardRelayControls(){
        LinearLayout c=card();
        LinearLayout head=row();head.addView(text("التحكم بالمنصات",14,TEXT,true),new LinearLayout.LayoutParams(0,dp(28),1));
        dashboardRelayState=text("—",9,MUTED,false);head.addView(dashboardRelayState);c.addView(head);
        LinearLayout actions=row();
        Button link=button("ربط الحسابات",Color.rgb(239,235,255),BLUE),start=button("اتصال بالمنصات",GREEN,Color.WHITE),stop=button("تعطيل الإرسال",Color.rgb(255,237,239),RED);
        LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0,dp(40),1);lp1.setMargins(0,0,dp(3),0);LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(0,dp(40),1);lp2.setMargins(dp(3),0,dp(3),0);LinearLayout.LayoutParams lp3=new LinearLayout.LayoutParams(0,dp(40),1);lp3.setMargins(dp(3),0,0,0);
        actions.addView(link,lp1);actions.addView(start,lp2);actions.addView(stop,lp3);c.addView(actions,spaced(0,8,0,0));
        link.setOnClickListener(v->{screen="platforms";showShell();refreshData(false);});
        dashboardStartRelayButton=start;dashboardStopRelayButton=stop;
        start.setOnClickListener(v->{StreamChannel target=dashboardChannel();if(target!=null)confirmRelay(target,true);});
        stop.setOnClickListener(v->{StreamChannel target=dashboardChannel();if(target!=null)confirmRelay(target,false);});
        return c;
    }private void updateDashboardRelayControls(){
        if(dashboardRelayState==null)return;
        StreamChannel selected=dashboardChannel();
        if(selected==null){dashboardRelayState.setText("اختر قناة");if(dashboardStartRelayButton!=null)dashboardStartRelayButton.setEnabled(false);if(dashboardStopRelayButton!=null)dashboardStopRelayButton.setEnabled(false);return;}
        int enabled=0;for(StreamChannel.Destination d:selected.destinations)if(d.enabled)enabled++;
        dashboardRelayState.setText(selected.name+" · "+(selected.relayRequested?"إرسال وجهة نشط":"الإرسال متوقف")+" · "+enabled+" مفعلة");
        if(dashboardStartRelayButton!=null){dashboardStartRelayButton.setEnabled(canManageChannels()&&selected.live&&enabled>0&&!selected.relayAllRequested);dashboardStartRelayButton.setAlpha(dashboardStartRelayButton.isEnabled()?1F:.48F);}
        if(dashboardStopRelayButton!=null){dashboardStopRelayButton.setEnabled(canManageChannels()&&(selected.relayRequested||selected.relayAllRequested));dashboardStopRelayButton.setAlpha(dashboardStopRelayButton.isEnabled()?1F:.48F);}
    }

    private void renderDashboardTraffic(JSONObject summary) {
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
        if (history != null && history.length() > 0) {
            ArrayList<Float> samples = new ArrayList<>();
            for (int c = 0; c < history.length(); c++) {
                JSONObject point = history.optJSONObject(c);
                if (point != null)
                    samples.add((float) point.optDouble("incoming_kbps", 0));
            }
            traffic.addView(new ChartView(samples, BLUE, -1F, " kbps"), lp(-1, dp(55)));
        } else
            traffic.addView(text("تُعرض هنا عينات فعلية من معدل استقبال البث.", 10, MUTED, false));
        dashboardTrafficHost.addView(traffic);
    }

    private void refreshDashboardUi() {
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
        if (previewFrame == null)
            return;
        StreamChannel channel = dashboardChannel();
        if (channel == null) {
            setPreviewMessage("لا توجد قناة متاحة.");
            return;
        }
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
            top.addView(text(String.format(Locale.ROOT, "CH %02d", channel.id), 9, selected ? BLUE : MUTED, true), new LinearLayout.LayoutParams(0, dp(17), 1));
            top.addView(text("●", 9, channel.live ? GREEN : MUTED, true));
            item.addView(top);
            ImageView snapshotImage = new ImageView(this);
            snapshotImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            snapshotImage.setBackground(round(Color.rgb(12, 15, 33), 7, BORDER));
            item.addView(snapshotImage, lp(-1, dp(43)));
            if (channel.live)
                loadSnapshot(channel.id, snapshotImage, channel.links.optString("snapshot_url", ""));
            else
                snapshotImage.setImageDrawable(null);
            TextView name = text(channel.name, 10, TEXT, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(name, lp(-1, dp(18)));
            item.addView(text(channel.live ? "مباشر الآن" : "بانتظار المصدر", 8, channel.live ? GREEN : MUTED, false), lp(-1, dp(16)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(112), dp(106));
            params.setMargins(dp(3), 0, dp(3), 0);
            dashboardChannelStrip.addView(item, params);
            item.setContentDescription(channel.name + (channel.live ? " مصدر متصل" : " بانتظار المصدر"));
            item.setOnClickListener(v -> selectDashboardPreview(channel));
        }
    }
}
