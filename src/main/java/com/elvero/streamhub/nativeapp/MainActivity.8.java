package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.PeerConnection;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public final class MainActivity extends Activity {
    private LinearLayout body;
    private ApiClient rtcApi;
    private AudioTrackSink rtcAudioSink;
    private AudioTrack rtcAudioTrack;
    private volatile int rtcGeneration;
    private volatile boolean rtcIceConnected;
    private Runnable rtcKeepalive;
    private String rtcKeepaliveUrl;
    private boolean rtcOfferSent;
    private PeerConnection rtcPeer;
    private String rtcSessionUrl;
    private VideoSink rtcVideoSink;
    private VideoTrack rtcVideoTrack;
    private String rtcVideoTrackId;
    private String rtcWhepUrl;

    private int SOFT = Color.rgb(248, 247, 253);
    private int BLUE = Color.rgb(105, 61, 242);
    private int GREEN = Color.rgb(29, 173, 134);
    private int RED = Color.rgb(219, 69, 101);
    private int TEXT = Color.rgb(24, 29, 53);
    private int MUTED = Color.rgb(116, 123, 153);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService whepExecutor =
            Executors.newSingleThreadExecutor();
    private String rtcAudioTrackId = "";

    private void submitWhepTask(Runnable task) {
        try {
            whepExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
            new Thread(task, "streamhub-whep-cleanup").start();
        }
    }

    private void deleteWhepSession(ApiClient client, String sessionUrl) {
        submitWhepTask(() -> {
            try {
                client.whepRequest("DELETE", sessionUrl, null, null);
            } catch (Exception ignored) {
            }
        });
    }

    private void stopRtcSession() {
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

        if (editing) {
            for (int i = 0; i < 7; i++) {
                if (serverPlaceholders[i].equalsIgnoreCase(destination.platform)) { spinner.setSelection(i); break; }
            }
        } else if (defaultPlatform != null) {
            for (int i = 0; i < 7; i++) {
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

        final String[] lastAutoFilledUrl = new String[]{ defaultUrl != null ? defaultUrl : "" };

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Update dialog title
                dialog.setTitle(editing ? "تعديل الوجهة" : "إضافة وجهة · " + serverPlaceholders[position]);
                urlLabel.setText(position == 5 ? "عنوان SRT الرسمي من إعدادات المنصة" : "عنوان RTMP الرسمي من إعدادات المنصة");

                if (!editing) {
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
                        url.setText("");
                        lastAutoFilledUrl[0] = "";
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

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
        LinearLayout card = card();
        LinearLayout top = row();
        top.addView(text(destination.name, 15, TEXT, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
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
        relayToggle.setEnabled(destination.streamRequested || channel.live);
        relayToggle.setAlpha(relayToggle.isEnabled() ? 1f : .5f);
        relayToggle.setOnClickListener(v -> confirmDestinationRelay(channel, destination, !destination.streamRequested));
        card.addView(relayToggle, spaced(0, 9, 0, 2));

        // New private YouTube event, offered when the broadcast is not active; needs confirmation.
        if ("youtube".equalsIgnoreCase(destination.platform) && !destination.broadcastStatus.isEmpty()
                && !"live".equals(destination.broadcastStatus)
                && !"starting".equals(destination.broadcastStatus)
                && !"testing".equals(destination.broadcastStatus)) {
            Button renewYt = button("إنشاء حدث YouTube خاص جديد", BLUE, Color.WHITE);
            renewYt.setOnClickListener(view -> {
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

}
