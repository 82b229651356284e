package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private int SOFT = Color.rgb(248, 247, 253);
    private int BLUE = Color.rgb(105, 61, 242), GREEN = Color.rgb(29, 173, 134);
    private int RED = Color.rgb(219, 69, 101);
    private int TEXT = Color.rgb(24, 29, 53), MUTED = Color.rgb(116, 123, 153);
    private int BORDER = Color.rgb(231, 232, 245);

    private ApiClient api;
    private JSONArray accountList = new JSONArray();
    private String accountFilter = "";
    private LinearLayout body;
    private ImageView pendingAvatarPreview;
    private TextView pendingAvatarState;
    private final Map<Integer, Bitmap> avatarCache = new HashMap<>();
    private volatile int sessionGeneration = 0;

    private void oauthConfigDialog() {
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(dp(17), dp(6), dp(17), 0);
        EditText[] f = new EditText[4]; String[] keys = {"client_id","client_secret","client_id","client_secret"};
        String[] labels = {"Google client ID","Google client secret","Facebook app ID","Facebook app secret"};
        for (int i = 0; i < 4; i++) { f[i] = edit(labels[i], "", i % 2 == 1); v.addView(f[i], spaced(0,0,0,8)); }
        v.addView(text("الأسرار تُرسل عبر HTTPS لتخزينها على الخادم فقط. الحقول السرية الفارغة تُبقي القيمة المحفوظة.", 12, MUTED, false));
        ApiClient client = api;
        execute(() -> client.request("GET", "/api/integrations/config", null), e -> {}, config -> {
            JSONObject yt = config.optJSONObject("youtube"), fb = config.optJSONObject("facebook");
            if (yt != null) { f[0].setText(yt.optString("client_id","")); f[1].setHint(yt.optBoolean("has_secret", false) ? "مخزن بالفعل · فارغ للإبقاء" : "Google client secret"); }
            if (fb != null) { f[2].setText(fb.optString("client_id","")); f[3].setHint(fb.optBoolean("has_secret", false) ? "مخزن بالفعل · فارغ للإبقاء" : "Facebook app secret"); }
        });
        new AlertDialog.Builder(this).setTitle("إعداد OAuth الرسمي").setView(v).setNegativeButton("إلغاء", null).setPositiveButton("حفظ الإعدادات", (d,w) -> {
            try { JSONObject root=new JSONObject(), yt=new JSONObject(), fb=new JSONObject();
                for(int i=0;i<2;i++) yt.put(keys[i], f[i].getText().toString().trim());
                for(int i=2;i<4;i++) fb.put(keys[i], f[i].getText().toString().trim());
                fb.put("graph_version","v26.0"); root.put("youtube",yt); root.put("facebook",fb);
                postEndpoint("/api/integrations/config", root, "تم إرسال إعدادات OAuth الآمنة إلى الخادم."); } catch (Exception e){showError(e);}
        }).show();
    }

    private void renderAccounts() {
        if (!canManageUsers()) { body.addView(empty("هذه الشاشة متاحة للمدير فقط.")); return; }
        LinearLayout h=row(); h.addView(text("فريق الاستوديو",16,TEXT,true),new LinearLayout.LayoutParams(0,dp(42),1));
        Button add=button("إضافة مستخدم",BLUE,Color.WHITE); h.addView(add,lp(dp(124),dp(38))); add.setOnClickListener(x->userDialog(null)); body.addView(h);
        body.addView(text("الصورة والاسم والهاتف وكلمة المرور والدور والقنوات والحظر", 12, MUTED, false), spaced(0,2,0,6));
        if (activeAdminCount() <= 1) {
            body.addView(text("أضف مديرًا نشطًا آخر قبل حذف أو خفض صلاحية المدير الأخير.", 11, MUTED, false), spaced(0,0,0,9));
        }
        LinearLayout searchRow=row(); EditText search=edit("ابحث بالاسم أو الهاتف",accountFilter,false); searchRow.addView(search,new LinearLayout.LayoutParams(0,dp(48),1));
        Button go=button("بحث",Color.rgb(239,238,255),BLUE); searchRow.addView(go,lp(dp(65),dp(38))); go.setOnClickListener(x->{accountFilter=search.getText().toString().trim();renderBody();});
        search.setOnEditorActionListener((v,a,k)->{accountFilter=search.getText().toString().trim();renderBody();return true;}); body.addView(searchRow,spaced(0,0,0,11));
        if (accountList.length()==0) { body.addView(empty("لا توجد حسابات متاحة.")); return; }
        String f=accountFilter.toLowerCase(); int shown=0;
        for(int i=0;i<accountList.length();i++){JSONObject a=accountList.optJSONObject(i); if(a==null)continue; String searchable=(a.optString("full_name","")+" "+a.optString("phone","")+" "+a.optString("username","")).toLowerCase(); if(!f.isEmpty()&&!searchable.contains(f))continue; shown++;
            LinearLayout c=card(); LinearLayout hr=row(); hr.addView(avatarView(a,42),lp(dp(42),dp(42))); LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(10),0,0,0);
            info.addView(text(a.optString("full_name",a.optString("username")),15,TEXT,true)); TextView meta=text("دخول: "+a.optString("username","—")+" · هاتف: "+a.optString("phone","—")+" · "+roleLabel(a.optString("role")),10,MUTED,false); meta.setMaxLines(2); meta.setEllipsize(TextUtils.TruncateAt.END); info.addView(meta,spaced(0,3,0,0)); hr.addView(info,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            hr.addView(statusPill("banned".equals(a.optString("status"))?"محظور":"نشط","banned".equals(a.optString("status"))?RED:GREEN)); c.addView(hr);
            JSONArray ch=a.optJSONArray("channel_ids"); c.addView(text(ch==null?"القنوات غير محددة":ch.length()+" قنوات مسندة",12,MUTED,false),spaced(0,9,0,0));
            LinearLayout actions=row(); Button edit=button("تعديل",Color.rgb(239,238,255),BLUE); actions.addView(edit,spacedActionButton()); edit.setOnClickListener(x->userDialog(a));
            Button ban=button("banned".equals(a.optString("status"))?"فك الحظر":"حظر",SOFT,TEXT); actions.addView(ban,spacedActionButton()); ban.setOnClickListener(x->toggleBan(a));
            boolean lastAdmin=lastActiveAdmin(a);
            Button del=button(lastAdmin?"المدير الأخير":"حذف",SOFT,lastAdmin?MUTED:RED); del.setEnabled(!lastAdmin); del.setAlpha(lastAdmin?.62f:1f);
            del.setContentDescription(lastAdmin?"أنشئ مديرًا نشطًا آخر قبل حذف هذا الحساب":"حذف الحساب");
            actions.addView(del,spacedActionButton()); del.setOnClickListener(x->{if(lastActiveAdmin(a))toast("أضف مديرًا نشطًا آخر قبل حذف هذا الحساب.");else deleteUser(a);}); c.addView(actions,spaced(0,11,0,0)); body.addView(c,spaced(0,0,0,10));}
        if(shown==0)body.addView(empty("لا توجد حسابات تطابق البحث."));
    }

    private String roleLabel(String role) {
        return "admin".equals(role) ? "مدير" : "operator".equals(role) ? "مشغّل" : "مشاهد";
    }
    private int activeAdminCount() {
        int count = 0;
        for (int i = 0; i < accountList.length(); i++) {
            JSONObject item = accountList.optJSONObject(i);
            if (item != null && "admin".equals(item.optString("role")) && "active".equals(item.optString("status"))) count++;
        }
        return count;
    }
    private boolean lastActiveAdmin(JSONObject item) {
        return item != null && "admin".equals(item.optString("role")) && "active".equals(item.optString("status")) && activeAdminCount() <= 1;
    }
    private LinearLayout.LayoutParams spacedActionButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        return params;
    }

    private LinearLayout avatarPicker(JSONObject existing) {
        LinearLayout p = card(); p.setGravity(Gravity.CENTER_VERTICAL); p.setPadding(dp(10), dp(9), dp(10), dp(9));
        ImageView preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.CENTER_CROP); preview.setImageResource(android.R.drawable.ic_menu_camera); preview.setImageTintList(ColorStateList.valueOf(BLUE));
        preview.setBackground(round(SOFT, 50, BORDER)); preview.setClipToOutline(true); pendingAvatarPreview = preview; p.addView(preview, lp(dp(56), dp(56)));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(10),0,dp(7),0);
        info.addView(text("الصورة الشخصية",11,TEXT,true));
        pendingAvatarState = text(existing != null && !existing.optString("avatar_url", "").isEmpty() ? "يمكن استبدال الصورة" : "JPEG أو PNG · اختياري", 9, MUTED, false);
        info.addView(pendingAvatarState, spaced(0,3,0,0)); p.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button choose = button(existing == null ? "إضافة صورة" : "تغيير", Color.rgb(239,238,255), BLUE); p.addView(choose, lp(dp(87), dp(36)));
        choose.setOnClickListener(x->openAvatarPicker());
        if (existing != null && !existing.optString("avatar_url", "").isEmpty()) {
            int id = existing.optInt("id", -1); Bitmap cached = avatarCache.get(id);
            if (cached != null) { preview.clearColorFilter(); preview.setImageBitmap(cached); }
            else if (id > 0 && api != null) {
                int generation = sessionGeneration; ApiClient client = api;
                execute(() -> { byte[] bytes = client.downloadBytes("/api/users/"+id+"/avatar"); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); JSONObject holder = new JSONObject(); if (bitmap != null) holder.put("bitmap", bitmap); return holder; }, e -> {}, holder -> {
                    Object bitmap = holder.opt("bitmap");
                    // Ignore results from an older session or for a preview no longer on screen.
                    if (bitmap instanceof Bitmap && generation == sessionGeneration && preview.getParent() != null) { Bitmap value = (Bitmap) bitmap; avatarCache.put(id, value); preview.clearColorFilter(); preview.setImageBitmap(value); }
                });
            }
        }
        return p;
    }

    private void openAvatarPicker() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"}); startActivityForResult(i, 4812);
    }
}
