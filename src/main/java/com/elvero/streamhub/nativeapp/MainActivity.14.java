package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private int MUTED = 0xFF747B99;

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

    private SecureStore store;
    private SecureStore.Credentials credentials;
    private ApiClient api;
    private byte[] chosenAvatar;
    private EditText loginUser;

    private JSONObject me = new JSONObject();
    private final java.util.Map<Integer, Bitmap> avatarCache = new java.util.HashMap<>();

    private String screen = "login";
    private boolean signedIn = false;
    private boolean busy = false;
    private boolean refreshing = false;

    // restored offline/cache state
    private boolean offlineMode = false;
    private long offlineSavedAt = 0;

    // incremented whenever the current session ends
    private volatile int sessionGeneration = 0;

    private void profileDialog() {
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

        new android.app.AlertDialog.Builder(this)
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
                            body.put("avatar_base64", android.util.Base64.encodeToString(chosenAvatar, android.util.Base64.NO_WRAP));
                        }
                        postEndpoint("/api/users/" + me.optInt("id") + "/update", body, "تم تحديث الصورة والبيانات الشخصية.");
                    } catch (Exception error) {
                        showError(error);
                    }
                })
                .show();
    }

    private void renameChannel(StreamChannel channel) {
        EditText name = edit("اسم القناة", channel.name, false);
        new android.app.AlertDialog.Builder(this)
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
        new android.app.AlertDialog.Builder(this)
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
        new android.app.AlertDialog.Builder(this)
                .setTitle(start ? "تشغيل وجهة واحدة؟" : "إيقاف هذه الوجهة؟")
                .setMessage(message)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(start ? "تشغيل" : "إيقاف", (d, w) -> postEndpoint(
                        endpoint, new JSONObject(),
                        start ? "تم طلب تشغيل هذه الوجهة فقط." : "تم إيقاف هذه الوجهة فقط."))
                .show();
    }

    private void confirmLogout() {
        new android.app.AlertDialog.Builder(this)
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

        boolean profileUpdate = path.equals("/api/users/" + me.optInt("id") + "/update");
        String newPassword = profileUpdate ? body.optString("password", "") : "";
        boolean hadCredentials = credentials != null;
        ApiClient activeApi = api;

        busy = true;
        boolean youtubeRenew = path.equals("/api/integrations/youtube/renew");
        execute(() -> youtubeRenew ? activeApi.requestLong("POST", path, body)
                       : activeApi.request("POST", path, body), error -> {
            busy = false;
            showError(error);
        }, response -> {
            busy = false;
            if (!response.optBoolean("ok", true)) {
                showError(new Exception(response.optString("error", "رفض الخادم الطلب.")));
                return;
            }

            if (path.startsWith("/api/users/")) {
                avatarCache.clear();
            }

            if (profileUpdate) {
                if (!newPassword.isEmpty()) {
                    completePasswordRotation(response, newPassword, hadCredentials);
                    return;
                }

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

        if (!persisted && loginUser != null) {
            loginUser.setText("");
        }

        String message = hadCredentials
                ? persisted
                ? "تم تغيير كلمة المرور وحفظها بأمان. انتهت الجلسة؛ سجّل الدخول مجددًا."
                : "تم تغيير كلمة المرور؛ تعذر حفظ الدخول. أعد إدخال كلمة المرور."
                : "تم تغيير كلمة المرور. لم يُحفظ الدخول؛ أدخل بياناتك مجددًا.";
        new android.app.AlertDialog.Builder(this)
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
        store.save(baseUrl, username, password);
        SecureStore.Credentials saved = store.load();

        if (saved == null
                || !baseUrl.equals(saved.url)
                || !username.equals(saved.username)
                || !password.equals(saved.password)) {
            throw new Exception("تعذر التحقق من حفظ بيانات الدخول المشفّرة.");
        }
    }

}
