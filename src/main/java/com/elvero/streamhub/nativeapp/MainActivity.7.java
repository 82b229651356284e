package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public final class MainActivity extends Activity {
    private static final int WEBRTC_RETRY_MS = 20000;
    private static final int WEBRTC_MAX_RETRIES = 3;
    private static final int WEBRTC_FRAME_WATCHDOG_MS = 5000;
    private static final int WEBRTC_FRAME_STALL_MS = 8000;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int selectedId = -1;
    private int previewChannelId = -1;
    private boolean previewStarted = false;
    private boolean previewConnecting = false;
    private boolean previewUsingHls = false;
    private String rtcWhepUrl;
    private PeerConnectionFactory rtcFactory;
    private PeerConnection rtcPeer;
    private EglBase rtcEgl;
    private SurfaceViewRenderer rtcRenderer;
    private boolean rtcRendererInitialized = false;
    private AudioTrack rtcAudioTrack;
    private AudioTrackSink rtcAudioSink;
    private String rtcAudioTrackId = "";
    private VideoTrack rtcVideoTrack;
    private VideoSink rtcVideoSink;
    private String rtcVideoTrackId;
    private volatile float previewVolume = 0.72f;
    private volatile boolean previewMuted = true;
    private String rtcSessionUrl;
    private ApiClient rtcApi;
    private boolean rtcOfferSent;
    private volatile boolean rtcIceConnected;
    private volatile long lastRtcVideoFrameAt = 0;
    private int rtcRecoveryAttempts = 0;
    private boolean rtcForceRelay = false;
    private String previewQuality = "source";
    private String rtcKeepaliveUrl;
    private Runnable rtcTimeout;
    private Runnable rtcDisconnectTimeout;
    private Runnable rtcGatheringTimeout;
    private Runnable rtcKeepalive;
    private Runnable rtcFrameWatchdog;
    private Runnable rtcRetry;
    private Runnable rtcAutoRetry;
    private volatile int rtcGeneration;
    private FrameLayout previewFrame;

    private void ensureRtcRenderer() {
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
                    if (audioId.equals(rtcAudioTrackId)) {
                        return;
                    }
                    if (rtcAudioTrack != null && rtcAudioSink != null) {
                        try { rtcAudioTrack.removeSink(rtcAudioSink); } catch (RuntimeException ignored) {}
                    }
                    rtcAudioTrack = audioSource;
                    rtcAudioTrackId = audioId;
                    audioSource.setEnabled(true);
                    handler.post(MainActivity.this::applyPreviewAudioRoute);
                    audioSource.setVolume(previewMuted ? 0d : previewVolume);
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
                if (rtcVideoTrack != null && rtcVideoSink != null) {
                    rtcVideoTrack.removeSink(rtcVideoSink);
                }
                final SurfaceViewRenderer renderer = rtcRenderer;
                final AtomicBoolean firstFrame = new AtomicBoolean();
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
        if (!isCurrentRtc(peer, generation)) {
            return;
        }
        for (RtpReceiver receiver : peer.getReceivers()) {
            collectRemoteReceiver(receiver, generation);
        }
    }

    private void clearRtcTimeouts() {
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
        if (channel == null || generation != rtcGeneration || isDestroyed()) {
            return;
        }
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
        if (attempt <= WEBRTC_MAX_RETRIES) {
            setPreviewMessage("إعادة WebRTC · " + previewQualityLabel() + " · " + attempt + "/" + WEBRTC_MAX_RETRIES);
            final int retryGeneration = rtcGeneration;
            long delay = attempt == 1 ? 1000 : attempt == 2 ? 2500 : 5000;
            rtcRetry = () -> {
                rtcRetry = null;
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
        final String offer = localDescription.description;
        final String url = rtcWhepUrl;
        final ApiClient task = rtcApi;
        if (task == null || url == null) {
            fallbackToHls(channel, generation, "جلسة API غير متاحة؛ يجري تشغيل HLS الاحتياطي.");
            return;
        }

        submitWhepTask(() -> {
            ApiClient.WhepResponse response = null;
            String sessionUrl = null;
            String errorMessage = null;
            try {
                response = task.whepRequest("POST", url, offer, "application/sdp");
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
                if (sessionUrl != null) {
                    deleteWhepSession(task, sessionUrl);
                    sessionUrl = null;
                }
            }
            if (generation != rtcGeneration) {
                if (sessionUrl != null) {
                    deleteWhepSession(task, sessionUrl);
                }
                return;
            }
            final String createdSession = sessionUrl;
            final String failure = errorMessage;
            final String sdp = response == null ? "" : response.body;
            handler.post(() -> {
                if (!isCurrentRtc(peer, generation)) {
                    if (createdSession != null) {
                        deleteWhepSession(task, createdSession);
                    }
                    return;
                }
                if (failure != null) {
                    fallbackToHls(channel, generation, failure);
                    return;
                }
                rtcSessionUrl = createdSession;
                rtcApi = task;
                rtcKeepalive = () -> sendRtcKeepalive(peer, generation, task, rtcKeepaliveUrl);
                handler.postDelayed(rtcKeepalive, 15000);
                peer.setRemoteDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription description) {}
                    @Override
                    public void onSetSuccess() {
                        if (isCurrentRtc(peer, generation)) {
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

    private void sendRtcKeepalive(final PeerConnection peer, final int generation, final ApiClient task, final String url) {
        if (!isCurrentRtc(peer, generation) || url == null) {
            return;
        }
        submitWhepTask(() -> {
            try {
                task.whepRequest("POST", url, "{}", "application/json");
            } catch (Exception ignored) {}
        });
        rtcKeepalive = () -> sendRtcKeepalive(peer, generation, task, url);
        handler.postDelayed(rtcKeepalive, 15000);
    }

    private void fallbackToHls(final StreamChannel channel, final int generation, final String reason) {
        if (generation != rtcGeneration) {
            return;
        }
        scheduleRtcReconnect(channel, generation, reason, false, false);
    }

    private void startHlsFallback(final StreamChannel channel, final String reason) {
        startHlsFallback(channel, reason, true);
    }

    private void startHlsFallback(final StreamChannel channel, final String reason, final boolean scheduleRetry) {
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

    private volatile long lastSpectrumUpdate = 0;

    private SpectrumMeter spectrumMeter;

    private TextView previewStatusView;

    private VideoView videoView;

    private TextView videoMessage;

    private LinearLayout body;

    private TextView dashboardPreviewHint;

    private boolean previewSourceLive;
}
