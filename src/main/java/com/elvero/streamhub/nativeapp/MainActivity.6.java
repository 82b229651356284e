package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public final class MainActivity extends Activity {
    private static final int RTC_START_TIMEOUT_MS = 35000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private boolean resumed = false;
    private boolean offlineMode = false;
    private FrameLayout previewFrame;
    private VideoView videoView;
    private String previewWatchUrl = "";
    private int previewChannelId = -1;
    private boolean previewSourceLive = false;
    private boolean previewStarted = false;
    private boolean previewConnecting = false;
    private boolean previewUsingHls = false;
    private String previewQuality = "source";
    private PeerConnectionFactory rtcFactory;
    private EglBase rtcEgl;
    private SurfaceViewRenderer rtcRenderer;
    private PeerConnection rtcPeer;
    private ApiClient rtcApi;
    private String rtcWhepUrl;
    private String rtcKeepaliveUrl;
    private Runnable rtcTimeout;
    private Runnable rtcGatheringTimeout;
    private Runnable rtcDisconnectTimeout;

    private boolean rtcOfferSent = false;
    private volatile boolean rtcIceConnected = false;
    private volatile int rtcGeneration = 0;
    private int rtcRecoveryAttempts = 0;
    private boolean rtcForceRelay = false;

    private static boolean rtcNativeInitialized = false;

    private void startPreview(StreamChannel channel) {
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
        if (videoView == null || previewFrame == null) return;

        // A different channel or live state starts over with default recovery and quality settings.
        if (previewChannelId != channel.id || previewSourceLive != channel.live) {
            rtcRecoveryAttempts = 0;
            rtcForceRelay = false;
            previewQuality = "source";
        }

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

        if (!channel.live) {
            stopPreviewKeepAlive();
            restorePreviewAudioRoute();
            showVideoFailure("المصدر غير متصل.");
            return;
        }

        if (resumed) startPreviewKeepAlive();

        previewConnecting = true;
        final String[] whep = buildWhepEndpoints(channel, previewQuality);
        if (whep == null) {
            startHlsFallback(channel, "رابط WebRTC الموقّع غير متاح؛ يجري استخدام HLS الاحتياطي.");
            return;
        }

        final int generation = rtcGeneration;
        setPreviewMessage("جارٍ تهيئة WebRTC · " + previewQualityLabel());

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
        previewConnecting = false;
        previewUsingHls = false;
        rtcIceConnected = false;
        try {
            ensureRtcRenderer();
            PeerConnection.IceServer publicStunServer = PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer();
            ArrayList<PeerConnection.IceServer> iceServers = parseRemoteIceServers(remoteIceServers);
            boolean hasTurnServer = hasTurnIceServer(remoteIceServers);
            if (rtcForceRelay && !hasTurnServer) rtcForceRelay = false;
            ArrayList<PeerConnection.IceServer> allIceServers = new ArrayList<>();
            allIceServers.add(publicStunServer);
            allIceServers.addAll(iceServers);
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(allIceServers);

            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

            config.iceTransportsType = rtcForceRelay && hasTurnServer ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;

            rtcWhepUrl = whep[0];
            rtcKeepaliveUrl = whep[1];
            rtcApi = api;
            rtcOfferSent = false;
            setPreviewMessage("جارٍ الاتصال عبر WebRTC · " + previewQualityLabel());
            rtcRenderer.setVisibility(View.VISIBLE);

            final int generation = ++rtcGeneration;
            final PeerConnection[] pcRef = new PeerConnection[1];
            PeerConnection peer = rtcFactory.createPeerConnection(config, new PeerConnection.Observer() {
                @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    handler.post(() -> {
                        if (!isCurrentRtc(pcRef[0], generation)) return;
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
                    if (state == PeerConnection.IceGatheringState.COMPLETE) handler.post(() -> { if (!isCurrentRtc(pcRef[0], generation)) return; if (rtcGatheringTimeout != null) { handler.removeCallbacks(rtcGatheringTimeout); rtcGatheringTimeout = null; } sendWhepOffer(pcRef[0], channel, generation); });
                }
                @Override public void onIceCandidate(IceCandidate candidate) {}
                @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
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
            if (peer == null) throw new IllegalStateException("تعذر إنشاء اتصال WebRTC.");

            peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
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
                                if (!isCurrentRtc(peer, generation) || rtcOfferSent) return;
                                if (rtcGatheringTimeout != null) handler.removeCallbacks(rtcGatheringTimeout);
                                rtcGatheringTimeout = () -> { rtcGatheringTimeout = null; if (isCurrentRtc(peer, generation) && !rtcOfferSent) scheduleRtcReconnect(channel, generation, "انتهت مهلة جمع مرشحات WebRTC.", true, false); };
                                handler.postDelayed(rtcGatheringTimeout, 15000);
                            });
                        }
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
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("turn:") || normalized.startsWith("turns:");
    }

    // Returns the WHEP, keepalive and ICE endpoint URLs, in that order, or null if the watch URL is unusable.
    private String[] buildWhepEndpoints(StreamChannel channel, String quality) {
        try {
            URI watch = new URI(channel.links.optString("watch_url", "").trim());
            if (!"https".equalsIgnoreCase(watch.getScheme()) || watch.getHost() == null || watch.getUserInfo() != null || channel.id < 1 || channel.id > 10) return null;
            String path = watch.getPath();
            if (path == null || !path.matches("^/watch/[A-Za-z0-9_.-]{30,100}/?$")) return null;
            String token = path.substring("/watch/".length());
            if (token.endsWith("/")) token = token.substring(0, token.length() - 1);

            String rtcPath = "/rtc/" + token + "/" + channel.id;
            String safeQuality = "480".equals(quality) || "360".equals(quality) ? quality : "source";
            URI whep = new URI("https", null, watch.getHost(), watch.getPort(), rtcPath + "/whep", "quality=" + safeQuality, null);
            URI keepalive = new URI("https", null, watch.getHost(), watch.getPort(), rtcPath + "/keepalive", null, null);
            URI ice = new URI("https", null, watch.getHost(), watch.getPort(), rtcPath + "/ice", null, null);
            return new String[]{whep.toString(), keepalive.toString(), ice.toString()};
        } catch (Exception error) {
            return null;
        }
    }

    private String previewQualityLabel() { return "source".equals(previewQuality) ? "المصدر" : previewQuality + "p"; }

    private synchronized void ensureRtcEngine() {
        if (rtcFactory != null) return;
        synchronized (MainActivity.class) {
            if (!rtcNativeInitialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
                rtcNativeInitialized = true;
            }
        }
        if (rtcEgl == null) rtcEgl = EglBase.create();
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(rtcEgl.getEglBaseContext());
        rtcFactory = PeerConnectionFactory.builder().setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
    }
}
