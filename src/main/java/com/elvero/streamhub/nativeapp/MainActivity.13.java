package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private byte[] chosenAvatar;
    private ImageView pendingAvatarPreview;
    private TextView pendingAvatarState;
    private int BLUE = Color.rgb(105, 61, 242);
    private int MUTED = Color.rgb(116, 123, 153);
    private List<StreamChannel> channels = new ArrayList<>();
    private JSONObject me = new JSONObject();
    private String chosenAvatarMime = "image/jpeg";

    private void userDialog(JSONObject existing) {
        boolean editing = existing != null;
        chosenAvatar = null;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(8), dp(16), dp(8));

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.addView(form);

        form.addView(avatarPicker(existing), spaced(0, 0, 0, 11));

        String originalFullName = editing ? existing.optString("full_name", "") : "";
        String originalPhone = editing ? existing.optString("phone", "") : "";
        EditText fullNameField = edit("الاسم الثلاثي", originalFullName, false);
        EditText phoneField = edit("رقم الهاتف الدولي", originalPhone, false);
        EditText passwordField = edit(editing ? "كلمة مرور جديدة · اختيارية" : "كلمة المرور · 8 أحرف على الأقل", "", true);
        form.addView(text("بيانات الحساب", 11, MUTED, true), spaced(0, 0, 0, 5));
        form.addView(fullNameField, spaced(0, 0, 0, 8));
        form.addView(phoneField, spaced(0, 0, 0, 8));
        form.addView(passwordField, spaced(0, 0, 0, 11));

        form.addView(text("الصلاحيات والقنوات", 11, MUTED, true), spaced(0, 0, 0, 3));
        Spinner role = new Spinner(this);
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"مشغّل", "مشاهد", "مدير"});
        role.setAdapter(roleAdapter);
        if (editing) role.setSelection("admin".equals(existing.optString("role")) ? 2 : "viewer".equals(existing.optString("role")) ? 1 : 0);
        else role.setSelection(1);
        form.addView(role, spaced(0, 0, 0, 4));
        form.addView(text("المدير يملك جميع القنوات. المشغّل والمشاهد يعملان على القنوات المسندة فقط.", 10, MUTED, false), spaced(0, 0, 0, 5));

        LinearLayout selector = new LinearLayout(this);
        selector.setOrientation(LinearLayout.VERTICAL);
        EditText effectivePassword = passwordField;
        ArrayList<CheckBox> checks = new ArrayList<>();
        JSONArray assigned = editing ? existing.optJSONArray("channel_ids") : null;
        for (StreamChannel channel : channels) {
            CheckBox check = new CheckBox(this);
            check.setText(channel.name);
            check.setTextSize(12);
            check.setButtonTintList(ColorStateList.valueOf(BLUE));
            check.setChecked(editing && contains(assigned, channel.id));
            check.setTag(channel.id);
            checks.add(check);
            selector.addView(check, new LinearLayout.LayoutParams(-1, dp(38)));
        }
        boolean editingUser = editing;
        form.addView(selector);
        // Admins own every channel, so the channel boxes are locked and checked for that role.
        role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                boolean admin = pos == 2;
                for (CheckBox check : checks) {
                    check.setEnabled(!admin);
                    if (admin) check.setChecked(true);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        if (role.getSelectedItemPosition() == 2) for (CheckBox check : checks) { check.setEnabled(false); check.setChecked(true); }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(editingUser ? "تعديل الحساب" : "إضافة مستخدم")
                .setView(scroller)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(editingUser ? "حفظ التغييرات" : "إنشاء الحساب", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String fullName = fullNameField.getText().toString().trim();
            String phone = phoneField.getText().toString().trim();
            String password = effectivePassword.getText().toString();
            String digits = phone.replaceAll("\\D", "");
            boolean phoneOk = digits.length() >= 7 && phone.matches("[+0-9][0-9+() .-]{6,24}");
            String validationError = null;
            if (fullName.split("\\s+").length < 3) validationError = "أدخل الاسم الثلاثي (ثلاث كلمات على الأقل).";
            else if (!(editingUser && phone.isEmpty() && originalPhone.isEmpty()) && !phoneOk) validationError = "أدخل رقم هاتف دوليًا صالحًا.";
            else if (!(editingUser || password.length() >= 8) || (editingUser && !password.isEmpty() && password.length() < 8)) validationError = "كلمة المرور الجديدة يجب أن تكون 8 أحرف على الأقل.";
            if (validationError != null) { toast(validationError); return; }

            try {
                JSONObject body = new JSONObject();
                body.put("full_name", fullName);
                body.put("phone", phone);
                body.put("password", password);
                body.put("role", (new String[]{"operator", "viewer", "admin"})[role.getSelectedItemPosition()]);
                JSONArray ids = new JSONArray();
                for (CheckBox check : checks) if (check.isChecked()) ids.put((Integer) check.getTag());
                if (ids.length() == 0 && !editingUser && role.getSelectedItemPosition() != 2) { toast("اختر قناة واحدة على الأقل للحساب الجديد."); return; }
                body.put("channel_ids", ids);
                if (chosenAvatar != null) body.put("avatar_base64", Base64.encodeToString(chosenAvatar, Base64.NO_WRAP));
                String endpoint = editingUser ? "/api/users/" + existing.optInt("id") + "/update" : "/api/users";
                dialog.dismiss();
                postEndpoint(endpoint, body, editingUser ? "تم تحديث بيانات الحساب والصورة." : "تم إنشاء الحساب.");
            } catch (Exception e) { showError(e); }
        }));
        dialog.show();
    }

    private boolean contains(JSONArray values, int id) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) == id) return true;
        return false;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 4812 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            String mime = getContentResolver().getType(uri);
            if (!"image/jpeg".equalsIgnoreCase(mime) && !"image/png".equalsIgnoreCase(mime)) throw new Exception("اختر صورة JPEG أو PNG فقط.");
            // Read only the dimensions first so oversized images are rejected before a full decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || bounds.outWidth > 12000
                    || bounds.outHeight > 12000
                    || (long) bounds.outWidth * bounds.outHeight > 50_000_000L) {
                throw new Exception("أبعاد الصورة تتجاوز الحد الآمن.");
            }
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            int sourceLongEdge = Math.max(bounds.outWidth, bounds.outHeight);
            sampleOptions.inSampleSize = 1;
            while (sourceLongEdge / sampleOptions.inSampleSize > 2048) sampleOptions.inSampleSize *= 2;
            Bitmap source;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(input, null, sampleOptions);
            }
            if (source == null) throw new Exception("تعذر قراءة الصورة.");
            float scale = Math.min(1f, 512f / Math.max(source.getWidth(), source.getHeight()));
            Bitmap resized = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)), Math.max(1, (int) (source.getHeight() * scale)), true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            resized.compress(Bitmap.CompressFormat.JPEG, 82, output);
            if (output.size() > 389120) throw new Exception("اختر صورة أصغر؛ حد صورة الحساب 512 كيلوبايت مشفّرة.");
            chosenAvatar = output.toByteArray();
            chosenAvatarMime = "image/jpeg";
            if (pendingAvatarPreview != null) {
                pendingAvatarPreview.clearColorFilter();
                pendingAvatarPreview.setImageBitmap(resized);
            }
            if (pendingAvatarState != null) pendingAvatarState.setText("تم اختيار الصورة · اضغط حفظ للتطبيق");
            toast("تم تجهيز الصورة وعرض معاينتها.");
        } catch (Exception e) { showError(e); }
    }

    private void toggleBan(JSONObject user) {
        boolean banned = "banned".equals(user.optString("status"));
        new AlertDialog.Builder(this)
                .setTitle(banned ? "فك حظر الحساب" : "حظر الحساب؟")
                .setMessage("الحساب: " + user.optString("full_name", user.optString("username")) + ". سيطبّق الخادم صلاحياته وإبطال الجلسات.")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(banned ? "فك الحظر" : "حظر", (dialog, which) -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("banned", !banned);
                        postEndpoint("/api/users/" + user.optInt("id") + "/ban", body, banned ? "تم فك الحظر." : "تم حظر الحساب.");
                    } catch (Exception e) { showError(e); }
                }).show();
    }

    private void deleteUser(JSONObject user) {
        if (lastActiveAdmin(user)) { toast("لا يمكن حذف آخر مدير نشط. أنشئ مديرًا آخر أولًا."); return; }
        String message = "سيُحذف الحساب " + user.optString("full_name", user.optString("username")) + " وتُبطَل جلساته."
                + (user.optInt("id") == me.optInt("id") ? " ستنتهي جلستك الحالية ويجب تسجيل الدخول بحساب مدير آخر." : " سيبقى مدير نشط آخر قادرًا على الدخول.");
        new AlertDialog.Builder(this).setTitle("حذف الحساب نهائيًا؟").setMessage(message)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("حذف الحساب", (dialog, which) -> postEndpoint("/api/users/" + user.optInt("id") + "/delete", new JSONObject(), "تم حذف الحساب."))
                .show();
    }
}
