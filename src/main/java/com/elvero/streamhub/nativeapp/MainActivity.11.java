package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private ApiClient api;
    private int BLUE = Color.rgb(105, 61, 242);
    private int MUTED = Color.rgb(116, 123, 153);

    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject me = new JSONObject();
    private JSONArray platformList = new JSONArray();
    private JSONArray integrationList = new JSONArray();
    private boolean busy = false;
    private String screen = "login";
    private int selectedId = -1;

    private void manualPlatformDestination(String provider, String name, JSONObject data) {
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
        for (int i = 0; i < platformList.length(); i++) {
            JSONObject item = platformList.optJSONObject(i);
            if (item != null && provider.equals(item.optString("id"))) return item.optString("manual_server", "");
        }
        return "";
    }

    private JSONObject findIntegration(String provider) {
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
        String[] out = new String[channels.size()];
        for (int i = 0; i < out.length; i++) out[i] = channels.get(i).name;
        return out;
    }

    private void startOAuth(String provider) {
        if (!canManageIntegrations() || busy) return;
        if (channels.isEmpty()) { toast("لا توجد قناة مسندة متاحة للربط."); return; }
        new AlertDialog.Builder(this)
            .setTitle("اختر القناة التي ستُربط")
            .setItems(channelNames(), (dialog, index) -> {
                StreamChannel selected = channels.get(index);
                try {
                    JSONObject payload = new JSONObject(); payload.put("channel_id", selected.id); busy = true;
                    ApiClient apiClient = api;
                    execute(() -> apiClient.request("POST", "/api/integrations/" + provider + "/start", payload), error -> { busy = false; showError(error); }, response -> {
                        busy = false;
                        String url = response.optString("authorization_url", "");
                        try {
                            // Only open authorization pages served over https from the provider's own host.
                            URI uri = new URI(url); String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                            boolean trusted = provider.equals("youtube") ? host.equals("accounts.google.com") || host.endsWith(".google.com") : host.equals("www.facebook.com") || host.endsWith(".facebook.com");
                            if (!"https".equalsIgnoreCase(uri.getScheme()) || !trusted) throw new Exception("رفض التطبيق عنوان تفويض غير رسمي.");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) { showError(e); }
                    });
                } catch (Exception e) { showError(e); }
            }).show();
    }

    private void connectedMenu(String provider, String name, JSONObject data) {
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
        if (busy || api == null) return; ApiClient apiClient = api;
        busy = true;
        execute(() -> provider.equals("youtube")
                ? apiClient.requestLong("POST", "/api/integrations/youtube/prepare", payload)
                : apiClient.request("POST", "/api/integrations/" + provider + "/prepare", payload), error -> { busy = false; showError(error); }, response -> {
            busy = false;
            if (!response.optBoolean("ok", true)) { showError(new Exception(response.optString("error", "رفض الخادم تجهيز البث."))); return; }
            String message;
            if (provider.equals("youtube")) {
                selectedId = channelId;
                screen = "detail";
                showShell();
                message = "تم إنشاء حدث YouTube خاص وتفعيل وجهته؛ سيبدأ تلقائيًا عند وصول المصدر.";
            } else message = "تم تجهيز وجهة " + name + " دون بدء البث.";
            toast(message); refreshData(false);
        });
    }

}
