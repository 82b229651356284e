package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.AudioTrack;
import org.webrtc.SurfaceViewRenderer;

public final class MainActivity extends Activity {
    private boolean darkMode;
    private TextView dashboardPreviewHint;
    private TextView dashboardPreviewName;
    private TextView previewMuteButton;
    private TextView previewOutputButton;
    private SeekBar previewVolumeSlider;
    private AudioTrack rtcAudioTrack;
    private SurfaceViewRenderer rtcRenderer;
    private LinearLayout sharedStageCard;
    private TextView videoMessage;
    private VideoView videoView;

    private int SURFACE = Color.WHITE;
    private int SOFT = Color.rgb(248,247,253);
    private int BLUE = Color.rgb(105,61,242);
    private int TEXT = Color.rgb(24,29,53);
    private int MUTED = Color.rgb(116,123,153);
    private int BORDER = Color.rgb(231,232,245);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopPreviewReceiverRegistered = false;
    private boolean previewSpeakerOn = true;
    private final BroadcastReceiver stopPreviewReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            stopVideo();
            finishAndRemoveTask();
        }
    };
    private String screen = "login";
    private int selectedId = -1;
    private int rtcRecoveryAttempts = 0;
    private boolean rtcForceRelay = false;
    private String previewQuality = "source";
    private int dashboardPreviewId = -1;
    private volatile float previewVolume = 0.72f;
    private volatile boolean previewMuted = true;
    private TextView previewVolumeValue;
    private MediaPlayer previewMediaPlayer;
    private FrameLayout previewFrame;
    private TextView previewStatusView;
    private SpectrumMeter spectrumMeter;
    private LinearLayout previewControlDock;
    private final ExecutorService snapshotExecutor = Executors.newFixedThreadPool(2);
    private final ConcurrentHashMap<String, Bitmap> snapshotCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> snapshotFetchAt = new ConcurrentHashMap<>();

    // Keeps a 16:9 aspect ratio based on the measured width.
    private final class AspectFrame extends FrameLayout {
        AspectFrame(Activity activity) { super(activity); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (width * 9f / 16f), MeasureSpec.EXACTLY));
        }
    }

    private void selectDashboardPreview(StreamChannel channel) {
        if (channel == null) return;
        boolean changed = dashboardPreviewId != channel.id;
        if (changed) {
            rtcRecoveryAttempts = 0;
            rtcForceRelay = false;
            previewQuality = "source";
        }
        dashboardPreviewId = channel.id;
        updateDashboardChannels();
        updateDashboardRelayControls();
        refreshPinnedPreview();
        if (changed && dashboardPreviewName != null) dashboardPreviewName.setText(channel.name);
    }

    private LinearLayout audioMeterDock() {
        LinearLayout dock = new LinearLayout(this);
        dock.setOrientation(LinearLayout.VERTICAL);
        dock.setPadding(dp(2), 0, dp(2), 0);

        spectrumMeter = new SpectrumMeter();
        spectrumMeter.setBackground(round(darkMode ? Color.rgb(31, 32, 52) : Color.rgb(248,248,253), 10, BORDER));
        dock.addView(spectrumMeter, lp(-1, dp(36)));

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
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { if (!u) return; previewVolume = Math.max(0f, Math.min(1f, p / 100f)); previewMuted = p == 0; applyPreviewAudio(); updateMuteLabel(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        controls.addView(previewVolumeSlider, new LinearLayout.LayoutParams(0, dp(40), 1));
        previewVolumeValue = text("0%", 10, MUTED, true);
        previewVolumeValue.setGravity(Gravity.CENTER);
        controls.addView(previewVolumeValue, lp(dp(42), dp(40)));
        dock.addView(controls, spaced(0,7,0,0));
        updateMuteLabel();
        return dock;
    }

    private void updateMuteLabel() { if (previewMuteButton != null) previewMuteButton.setText(previewMuted ? "تشغيل" : "كتم"); if (previewVolumeValue != null) previewVolumeValue.setText(Math.round((previewMuted ? 0 : previewVolume) * 100) + "%"); }
    private void updatePreviewOutputLabel() {
        if (previewOutputButton == null) return;
        previewOutputButton.setText(previewSpeakerOn ? "مكبر" : "سماعة");
        previewOutputButton.setTextColor(BLUE);
        previewOutputButton.setBackground(ripple(round(previewSpeakerOn ? Color.rgb(239,235,255) : SOFT, 11, BORDER), Color.rgb(220,212,255)));
    }

    private void setPreviewSpeaker(boolean speaker) {
        previewSpeakerOn = speaker;
        getSharedPreferences("streamhub_ui", MODE_PRIVATE).edit().putBoolean("preview_speaker", speaker).apply();
        applyPreviewAudioRoute();
    }

    private void applyPreviewAudioRoute() {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(this::applyPreviewAudioRoute); return; }
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE); if (audio == null) return;
        try {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION); boolean routed = false;
            if (Build.VERSION.SDK_INT >= 31) {
                int wanted = previewSpeakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) if (device.getType() == wanted) { routed = audio.setCommunicationDevice(device); break; }
            }
            if (!routed) audio.setSpeakerphoneOn(previewSpeakerOn);
        } catch (RuntimeException ignored) {}
        updatePreviewOutputLabel();
    }

    private void restorePreviewAudioRoute() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE); if (audio == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            audio.setSpeakerphoneOn(false);
            audio.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException ignored) {}
    }

    private void registerPreviewStopReceiver() {
        IntentFilter filter = new IntentFilter("com.elvero.streamhub.nativeapp.action.STOP_PREVIEW");
        try {
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(stopPreviewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(stopPreviewReceiver, filter);
            stopPreviewReceiverRegistered = true;
        } catch (RuntimeException ignored) {}
    }

    private void applyPreviewAudio() {
        double volume = (previewMuted ? 0d : Math.max(0d, Math.min(1d, previewVolume)));
        try { if (rtcAudioTrack != null) rtcAudioTrack.setVolume(volume); } catch (RuntimeException ignored) {}
        try { if (previewMediaPlayer != null) previewMediaPlayer.setVolume((float) volume, (float) volume); } catch (RuntimeException ignored) {}
    }

    private void setPreviewMessage(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> setPreviewMessage(message)); return; }
        if (previewStatusView != null) { previewStatusView.setText(message == null ? "" : message); previewStatusView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE); }
        if (dashboardPreviewHint != null) dashboardPreviewHint.setVisibility(View.GONE);
        if (videoMessage != null) videoMessage.setVisibility(View.GONE);
    }

    // Estimates 18 log-spaced band levels from the newest 16-bit PCM frames (Hann window + Goertzel per band).
    private float[] analyzePcm(ByteBuffer data, int bits, int sampleRate, int channels, int frameCount) {
        float[] out = new float[18]; if (data == null || bits != 16 || channels < 1 || sampleRate < 8000 || frameCount < 8) return out;
        try {
            ShortBuffer samples = data.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int maxFrames = Math.min(frameCount, samples.remaining() / channels);
            int n = Math.min(256, maxFrames); if (n < 8) return out;
            float[] frames = new float[n];
            double[] window = new double[n];
            for (int i = 0; i < n; i++) {
                int idx = maxFrames - n + i; float sum = 0f;
                for (int c = 0; c < channels; c++) sum += samples.get(idx * channels + c) / 32768f;
                frames[i] = sum / channels;
                window[i] = 0.5d - 0.5d * Math.cos(2d * Math.PI * i / (n - 1));
            }
            double minBand = 75d, maxBand = Math.min(10_000d, sampleRate * 0.44d);
            for (int band = 0; band < out.length; band++) {
                double center = minBand * Math.pow(maxBand / minBand, (band + 0.5d) / out.length);
                double omega = 2d * Math.PI * center / sampleRate;
                double coefficient = 2d * Math.cos(omega), q1 = 0, q2 = 0;
                for (int i = 0; i < n; i++) { double q0 = frames[i] * window[i] + coefficient * q1 - q2; q2 = q1; q1 = q0; }
                double power = Math.max(0d, q1 * q1 + q2 * q2 - coefficient * q1 * q2);
                out[band] = (float) Math.min(1d, Math.sqrt(power) * 5.2d / n);
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    private void loadSnapshot(int channelId, ImageView imageView, String url) {
        if (url == null || url.isEmpty()) return;
        String key = "channel:" + channelId; imageView.setTag(key);
        Bitmap cached = snapshotCache.get(key); if (cached != null) imageView.setImageBitmap(cached);
        long now = SystemClock.elapsedRealtime(); Long last = snapshotFetchAt.get(key);
        if (last != null && now - last < 15_000) return; snapshotFetchAt.put(key, now);
        snapshotExecutor.execute(() -> {
            Bitmap bitmap = null; HttpURLConnection connection = null;
            try {
                String separator = url.contains("?") ? "&" : "?";
                connection = (HttpURLConnection) new URL(url + separator + "v=" + (System.currentTimeMillis() / 10_000)).openConnection();
                connection.setConnectTimeout(2500); connection.setReadTimeout(2500);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "image/jpeg");
                if (connection.getResponseCode() == 200) try (InputStream stream = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(stream); }
            } catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); }
            if (bitmap != null) { snapshotCache.put(key, bitmap); Bitmap ready = bitmap; handler.post(() -> { if (key.equals(imageView.getTag())) imageView.setImageBitmap(ready); }); }
        });
    }

    private View sectionHeader(String title, String sub, String target){LinearLayout h=row();LinearLayout left=new LinearLayout(this);left.setOrientation(LinearLayout.VERTICAL);left.addView(text(title,14,TEXT,true));left.addView(text(sub,10,MUTED,false),spaced(0,2,0,0));h.addView(left,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));h.addView(text("عرض الكل  ›",10,BLUE,true));if(target!=null){h.setOnClickListener(v->{screen=target;showShell();refreshData(false);});h.setFocusable(true);}return h;}

    private LinearLayout stageCard(){
        if(sharedStageCard!=null) return sharedStageCard;
        StreamChannel selected=dashboardChannel();
        if(selected!=null)dashboardPreviewId=selected.id;

        LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0,0,0,0);card.setBackground(round(SURFACE,18,BORDER));card.setElevation(dp(1));
        previewFrame=new AspectFrame(this);previewFrame.setBackground(round(Color.rgb(8,10,22),15,Color.rgb(45,47,79)));previewFrame.setClipToOutline(true);
        previewFrame.addView(new StageArt(),new FrameLayout.LayoutParams(-1,-1));
        rtcRenderer=new SurfaceViewRenderer(this); rtcRenderer.setVisibility(View.GONE);
        previewFrame.addView(rtcRenderer,new FrameLayout.LayoutParams(-1,-1));
        videoView=new VideoView(this); videoView.setVisibility(View.GONE); videoView.setMediaController(null);
        videoView.setOnPreparedListener(mp -> { previewMediaPlayer=mp; applyPreviewAudioRoute(); applyPreviewAudio(); if (previewStatusView != null) previewStatusView.setVisibility(View.GONE); });
        previewFrame.addView(videoView,new FrameLayout.LayoutParams(-1,-1));
        card.addView(previewFrame,lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT));

        previewControlDock=audioMeterDock();card.addView(previewControlDock,spaced(0,8,0,0));
        videoMessage=null;

        previewStatusView=text("",9,MUTED,false);previewStatusView.setGravity(Gravity.CENTER);previewStatusView.setSingleLine(true);previewStatusView.setVisibility(View.GONE);card.addView(previewStatusView,spaced(0,2,0,0));
        sharedStageCard=card;return card;
    }

    private void openLivePreview(){StreamChannel selected=findChannel(dashboardPreviewId);if(selected!=null)openChannel(selected);else toast("لا توجد قناة متاحة.");}
    private void openChannel(StreamChannel c){selectedId=c.id;if(dashboardPreviewId!=c.id){rtcRecoveryAttempts=0;rtcForceRelay=false;previewQuality="source";}dashboardPreviewId=c.id;screen="detail";showShell();}

}
