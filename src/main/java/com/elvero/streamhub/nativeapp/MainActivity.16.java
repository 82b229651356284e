package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private boolean darkMode;

    private int SOFT = Color.rgb(248, 247, 253),
                BLUE = Color.rgb(105, 61, 242),
                GREEN = Color.rgb(29, 173, 134),
                RED = Color.rgb(219, 69, 101),
                TEXT = Color.rgb(24, 29, 53),
                MUTED = Color.rgb(116, 123, 153),
    BORDER = Color.rgb(231,
                 232,
                 245);

    private JSONObject system = new JSONObject();

    private final class IconView extends View {
        private final String kind; private final int color; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        IconView(String kind, int color) { super(MainActivity.this); this.kind = kind; this.color = color; setContentDescription(kind); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float w = getWidth(), h = getHeight(), s = Math.min(w, h), ox = (w - s) / 2f, oy = (h - s) / 2f;
            paint.setColor(color); paint.setStrokeWidth(Math.max(dp(1.55f), s * .075f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            if (kind.equals("radio")) { float cx=w/2f, cy=h/2f; canvas.drawCircle(cx, cy, s*.12f, paint); canvas.drawCircle(cx, cy, s*.28f, paint); float r=s*.43f; canvas.drawArc(cx-r, cy-r, cx+r, cy+r, 222, 116, false, paint); canvas.drawArc(cx-r, cy-r, cx+r, cy+r, 42, 116, false, paint); }
            else if (kind.equals("home") || kind.equals("dashboard")) { Path p=new Path(); p.moveTo(ox+s*.13f, oy+s*.43f); p.lineTo(ox+s*.50f, oy+s*.13f); p.lineTo(ox+s*.87f, oy+s*.43f); p.lineTo(ox+s*.81f, oy+s*.43f); p.lineTo(ox+s*.81f, oy+s*.88f); p.lineTo(ox+s*.57f, oy+s*.88f); p.lineTo(ox+s*.57f, oy+s*.61f); p.lineTo(ox+s*.39f, oy+s*.61f); p.lineTo(ox+s*.39f, oy+s*.88f); p.lineTo(ox+s*.18f, oy+s*.88f); p.lineTo(ox+s*.18f, oy+s*.43f); canvas.drawPath(p, paint); }
            else if (kind.equals("user") || kind.equals("accounts")) { canvas.drawCircle(w/2f, oy+s*.35f, s*.17f, paint); canvas.drawArc(w/2f-s*.33f, oy+s*.49f, w/2f+s*.33f, oy+s*.99f, 180, 180, false, paint); }
            else if (kind.equals("globe") || kind.equals("platforms")) { float cx=w/2f, cy=h/2f, r=s*.39f; canvas.drawCircle(cx, cy, r, paint); canvas.drawArc(cx-s*.19f, cy-r, cx+s*.19f, cy+r, 90, 180, false, paint); canvas.drawArc(cx-s*.19f, cy-r, cx+s*.19f, cy+r, 270, 180, false, paint); canvas.drawLine(cx-s*.36f, cy, cx+s*.36f, cy, paint); }
            else if (kind.equals("chart")) { paint.setStrokeWidth(s*.12f); canvas.drawLine(ox+s*.20f, oy+s*.78f, ox+s*.20f, oy+s*.57f, paint); canvas.drawLine(ox+s*.49f, oy+s*.78f, ox+s*.49f, oy+s*.35f, paint); canvas.drawLine(ox+s*.78f, oy+s*.78f, ox+s*.78f, oy+s*.19f, paint); }
            else if (kind.equals("grid")) { for(int i=0;i<4;i++){float x=ox+(i%2)*s*.36f+s*.18f, y=oy+(i/2)*s*.36f+s*.18f;canvas.drawRoundRect(x,y,x+s*.25f,y+s*.25f,s*.05f,s*.05f,paint);} }
            else if (kind.equals("search")) { canvas.drawCircle(ox+s*.41f, oy+s*.41f, s*.24f, paint); canvas.drawLine(ox+s*.58f, oy+s*.59f, ox+s*.83f, oy+s*.84f, paint); }
            else if (kind.equals("link")) { canvas.save(); canvas.rotate(-42, w/2f, h/2f); canvas.drawRoundRect(w/2f-s*.40f, h/2f-s*.19f, w/2f+s*.02f, h/2f+s*.19f, s*.19f, s*.19f, paint); canvas.drawRoundRect(w/2f-s*.02f, h/2f-s*.19f, w/2f+s*.40f, h/2f+s*.19f, s*.19f, s*.19f, paint); canvas.drawLine(w/2f-s*.15f, h/2f, w/2f+s*.15f, h/2f, paint); canvas.restore(); }
            else if (kind.equals("bell")) { float cx=w/2f; canvas.drawArc(cx-s*.25f, oy+s*.13f, cx+s*.25f, oy+s*.74f, 180, 180, false, paint); canvas.drawLine(cx-s*.29f, oy+s*.74f, cx+s*.29f, oy+s*.74f, paint); canvas.drawCircle(cx, oy+s*.85f, s*.055f, paint); canvas.drawLine(cx-s*.38f, oy+s*.65f, cx-s*.26f, oy+s*.62f, paint); canvas.drawLine(cx+s*.38f, oy+s*.65f, cx+s*.26f, oy+s*.62f, paint); }
            else if (kind.equals("moon")) { Path moon = new Path(); float cx=w/2f, cy=h/2f; moon.moveTo(cx + s*.23f, cy - s*.36f); moon.cubicTo(cx - s*.12f, cy - s*.35f, cx - s*.20f, cy + s*.19f, cx + s*.28f, cy + s*.27f); moon.cubicTo(cx - s*.01f, cy + s*.51f, cx - s*.43f, cy + s*.31f, cx - s*.40f, cy - s*.10f); moon.cubicTo(cx - s*.37f, cy - s*.40f, cx + s*.04f, cy - s*.50f, cx + s*.23f, cy - s*.36f); canvas.drawPath(moon, paint); }
            else if (kind.equals("lock")) { float cx=w/2f; canvas.drawRoundRect(cx-s*.30f, oy+s*.43f, cx+s*.30f, oy+s*.86f, s*.08f, s*.08f, paint); canvas.drawArc(cx-s*.19f, oy+s*.09f, cx+s*.19f, oy+s*.61f, 180, 180, false, paint); }
            else if (kind.equals("settings")) { float cx=w/2f, cy=h/2f; canvas.drawCircle(cx, cy, s*.20f, paint); canvas.drawCircle(cx, cy, s*.40f, paint); for (int i=0;i<8;i++){double a=Math.PI*i/4d; canvas.drawLine(cx+(float)Math.cos(a)*s*.34f, cy+(float)Math.sin(a)*s*.34f, cx+(float)Math.cos(a)*s*.46f, cy+(float)Math.sin(a)*s*.46f, paint);} }
            else if (kind.equals("refresh")) { canvas.drawArc(ox+s*.18f, oy+s*.18f, ox+s*.82f, oy+s*.82f, 45, 292, false, paint); canvas.drawLine(ox+s*.75f, oy+s*.13f, ox+s*.78f, oy+s*.33f, paint); canvas.drawLine(ox+s*.75f, oy+s*.13f, ox+s*.56f, oy+s*.17f, paint); }
            else if (kind.equals("stop")) { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(ox+s*.25f, oy+s*.25f, ox+s*.75f, oy+s*.75f, s*.08f, s*.08f, paint); }
            else if (kind.equals("more")) { paint.setStyle(Paint.Style.FILL); for (int i=0;i<3;i++) canvas.drawCircle(w/2f, oy+s*(.27f+i*.23f), s*.065f, paint); }
            else if (kind.equals("channels")) { canvas.drawRoundRect(ox+s*.15f, oy+s*.20f, ox+s*.85f, oy+s*.80f, s*.10f, s*.10f, paint); canvas.drawCircle(w/2f, h/2f, s*.11f, paint); }
            else canvas.drawCircle(w/2f, h/2f, s*.27f, paint);
        }
    }

    private final class ChartView extends View {
        private final List<Float> values; private final int color; private final float max; private final String suffix; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ChartView(List<Float> values,int color,float max,String suffix){super(MainActivity.this);this.values=new ArrayList<>(values);this.color=color;this.max=max;this.suffix=suffix;setLayerType(View.LAYER_TYPE_SOFTWARE,null);}
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); float w=getWidth(),h=getHeight(),left=dp(3),right=w-dp(3),top=dp(7),bottom=h-dp(5); paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(Color.rgb(239,242,246)); for(int i=0;i<3;i++){float y=top+(bottom-top)*i/2f;canvas.drawLine(left,y,right,y,paint);} if(values.size()<2){paint.setStyle(Paint.Style.FILL);paint.setTextSize(dp(10));paint.setColor(MUTED);canvas.drawText("بانتظار قراءتين فعليتين للرسم",left+dp(4),(top+bottom)/2f+dp(4),paint);return;} float ceil=max>0?max:Math.max(0.05f,maximum(values)*1.15f); Path line=new Path(),area=new Path(); for(int i=0;i<values.size();i++){float x=left+(right-left)*i/(values.size()-1f),y=bottom-(bottom-top)*Math.max(0,Math.min(ceil,values.get(i)))/ceil;if(i==0){line.moveTo(x,y);area.moveTo(x,bottom);}else line.lineTo(x,y);area.lineTo(x,y);} area.lineTo(right,bottom);area.close(); paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setAlpha(32);canvas.drawPath(area,paint);paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);canvas.drawPath(line,paint); float y=bottom-(bottom-top)*Math.max(0,Math.min(ceil,values.get(values.size()-1)))/ceil;paint.setStyle(Paint.Style.FILL);canvas.drawCircle(right,y,dp(3),paint); }
        private float maximum(List<Float> v){float m=0;for(float x:v)m=Math.max(m,x);return m;}
    }

    private EditText edit(String hint,String value,boolean password){EditText e=new EditText(this); boolean multi=hint.contains("رابط")||hint.contains("URL")||hint.contains("عنوان")||hint.contains("RTMP")||hint.contains("SRT");e.setSingleLine(!multi);e.setTextSize(14);e.setTextColor(TEXT);e.setHintTextColor(Color.rgb(145,153,164));e.setHint(hint);e.setText(value);e.setPadding(dp(12),dp(9),dp(12),dp(9));e.setBackground(round(SOFT,12,BORDER));e.setOnFocusChangeListener((v,f)->{e.setBackground(round(f?(darkMode?Color.rgb(36,33,76):Color.rgb(251,249,255)):SOFT,12,f?BLUE:BORDER));});/* keep URL/stream and password inputs left-to-right even inside Arabic layout */ e.setLayoutDirection(multi||password?View.LAYOUT_DIRECTION_LTR:View.LAYOUT_DIRECTION_RTL); e.setTextDirection(multi||password?View.TEXT_DIRECTION_LTR:View.TEXT_DIRECTION_RTL); if(password)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);else if(multi)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);else e.setInputType(InputType.TYPE_CLASS_TEXT); return e;}
    private Button button(String text,int bg,int fg){Button b=new Button(this);b.setText(text);b.setTextSize(11);b.setTextColor(fg);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setAllCaps(false);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(6),0,dp(6),0);b.setStateListAnimator(null);b.setBackground(ripple(round(bg,11,bg==BLUE?BLUE:bg==GREEN?GREEN:bg==RED?RED:BORDER),Color.rgb(219,210,255)));return b;}
    private GradientDrawable round(int bg,int radius,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(bg);d.setCornerRadius(dp(radius));if(stroke!=bg)d.setStroke(dp(1),stroke);return d;}
    private LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w,h);} private LinearLayout.LayoutParams spaced(int l,int t,int r,int b){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(dp(l),dp(t),dp(r),dp(b));return p;}
    private int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);} private String percent(double v){return new DecimalFormat("0.#").format(v)+"%";}
    private String percentActual(String key){return system.has(key)&&!system.isNull(key)?percent(system.optDouble(key,0)):"غير متاح";}
    private int platformColor(int index){switch(index){case 0:return Color.rgb(213,55,61);case 1:return Color.rgb(29,104,212);case 2:return Color.rgb(117,74,190);case 3:return Color.rgb(25,28,34);case 4:return Color.rgb(190,65,132);case 5:return GREEN;default:return TEXT;}}
    private String loadAverage(){JSONArray a=system.optJSONArray("load_average");if(a==null)return "—";StringBuilder sb=new StringBuilder();for(int i=0;i<a.length();i++){if(i>0)sb.append(" / ");sb.append(a.opt(i));}return sb.toString();}
    private String duration(long seconds){long days=seconds/86400L,hours=seconds%86400L/3600L,minutes=seconds%3600L/60L;return (days>0L?days+"ي ":"")+hours+"س "+minutes+"د";}
    private String formatBytes(long b){if(b<1024)return b+" B";double v=b;String[] u={"KB","MB","GB","TB"};int i=-1;do{v/=1024;i++;}while(v>=1024&&i<3);return new DecimalFormat("0.#").format(v)+" "+u[Math.max(0,i)];}
    /* throws any throwable without declaring it */
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {throw (T) thrown;}
}
