package com.elvero.streamhub.nativeapp;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import java.util.Random;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private int PAGE = Color.rgb(244, 244, 251);
    private int BLUE = Color.rgb(105, 61, 242);
    private int CYAN = Color.rgb(91, 108, 248);
    private int GREEN = Color.rgb(29, 173, 134);
    private String filter = "الكل";

private interface Work { JSONObject run() throws Exception; }
    private interface Success { void done(JSONObject data); }
    private interface Failure { void failed(Exception error); }

private final class SpectrumMeter extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private volatile float[] values = new float[18];

SpectrumMeter() {
            super(MainActivity.this);
            setContentDescription("محلل ترددات الصوت الوارد");
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        void setLevels(float[] nextValues) {
            values = nextValues == null ? new float[18] : (float[]) nextValues.clone();
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float spacing = dp(3);
            float edge = dp(5);
            float bar = (width - edge * 2 - spacing * (this.values.length - 1)) / this.values.length;
            // Snapshot the levels so a concurrent setLevels call cannot swap the array mid-draw.
            float[] values = this.values;
            for (int i = 0; i < values.length; i++) {
                float amount = Math.max(0f, Math.min(1f, values[values.length - 1 - i]));
                float barHeight = Math.max(dp(3), dp(4) + (height - dp(8)) * amount);
                float left = edge + i * (bar + spacing);
                float top = (height - barHeight) / 2f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(amount > 0.60f ? GREEN : amount > 0.23f ? BLUE : CYAN);
                paint.setAlpha(amount > 0.025f ? 235 : 65);
                canvas.drawRoundRect(left, top, left + bar, top + barHeight, bar / 2f, bar / 2f, paint);
            }
            paint.setAlpha(255);
        }
    }

private final class AspectFrame extends FrameLayout {
        AspectFrame(Activity activity) { super(activity); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = View.MeasureSpec.getSize(widthSpec);
            int height = (int) (width * 9f / 16f);
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

private class StageArt extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

StageArt() {
            super(MainActivity.this);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth();
            float h = getHeight();
            paint.setShader(new LinearGradient(0, 0, w, h, new int[]{Color.rgb(17, 24, 77), Color.rgb(49, 37, 129), Color.rgb(93, 35, 156)}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            float[][] stars = {{.09f, .47f, .43f, .72f}, {.82f, .45f, .42f, .69f}, {.48f, .06f, .44f, .48f}};
            for (int i = 0; i < stars.length; i++) {
                int[] colors = new int[]{Color.rgb(40, 113, 252), Color.rgb(187, 61, 248), Color.rgb(91, 83, 254)};
                paint.setShader(new RadialGradient(w * stars[i][0], h * stars[i][1], w * stars[i][2], new int[]{Color.argb(110, Color.red(colors[i]), Color.green(colors[i]), Color.blue(colors[i])), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, paint);
            }
            paint.setShader(null);
            Random random = new Random(29);
            for (int i = 0; i < 46; i++) {
                float x = random.nextFloat() * w;
                float y = random.nextFloat() * h * .77f;
                paint.setColor(Color.argb(45 + random.nextInt(78), 224, 221, 255));
                c.drawCircle(x, y, dp(1) + random.nextFloat() * dp(2.4f), paint);
            }
        }
    }

private final class PreviewMark extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean live;

PreviewMark(boolean live) { super(MainActivity.this); this.live = live; }

        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float r = dp(14);
            p.setColor(live ? CYAN : Color.rgb(176, 185, 208));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2));
            c.drawCircle(cx, cy, r, p);
            if (live) {
                p.setStyle(Paint.Style.FILL);
                Path play = new Path();
                play.moveTo(cx - dp(3), cy - dp(6));
                play.lineTo(cx + dp(6), cy);
                play.lineTo(cx - dp(3), cy + dp(6));
                play.close();
                c.drawPath(play, p);
            } else {
                p.setStrokeWidth(dp(2));
                c.drawLine(cx - r * .45f, cy + r * .45f, cx + r * .45f, cy - r * .45f, p);
            }
        }
    }

private class PlatformLogo extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String id;

PlatformLogo(String id) { super(MainActivity.this); this.id = id.toLowerCase(); }

        private void box(Canvas c, float l, float t, float r, float b, float radius, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(l, t, r, b, radius, radius, paint);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth();
            float h = getHeight();
            float x = w / 2f;
            float y = h / 2f;
            float s = Math.min(w, h);
            paint.setShader(null);

            if (id.startsWith("youtube")) {
                box(c, s * .07f, s * .24f, s * .93f, s * .76f, s * .16f, Color.rgb(239, 25, 45));
                Path play = new Path();
                play.moveTo(s * .43f, s * .35f);
                play.lineTo(s * .43f, s * .65f);
                play.lineTo(s * .68f, s * .50f);
                play.close();
                paint.setColor(Color.WHITE);
                c.drawPath(play, paint);
            } else if (id.equals("facebook")) {
                box(c, s * .10f, s * .08f, s * .90f, s * .91f, s * .15f, Color.rgb(24, 119, 242));
                paint.setColor(Color.WHITE);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                paint.setTextSize(s * .82f);
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText("f", x + s * .07f, y + s * .31f, paint);
            } else if (id.equals("twitch")) {
                Path chat = new Path();
                chat.moveTo(s * .14f,s*.12f); chat.lineTo(s*.90f,s*.12f);
                chat.lineTo(s*.90f,s*.69f); chat.lineTo(s*.68f,s*.87f);
                chat.lineTo(s*.52f,s*.87f); chat.lineTo(s*.39f,s*.98f);
                chat.lineTo(s*.39f,s*.87f); chat.lineTo(s*.23f,s*.87f);
                chat.lineTo(s*.14f,s*.75f); chat.close();
                paint.setColor(Color.rgb(120, 66, 220));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s*.085f);
                c.drawPath(chat, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(120, 66, 220));
                c.drawRect(s*.41f,s*.31f,s*.49f,s*.55f,paint);
                c.drawRect(s*.63f,s*.31f,s*.71f,s*.55f,paint);
            } else {
                paint.setColor(BLUE);
                paint.setStrokeWidth(s * .10f);
                paint.setStyle(Paint.Style.STROKE);
                c.drawCircle(x, y, s * .32f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(s*.38f);
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText(id.substring(0,1).toUpperCase(), x, y+s*.13f, paint);
            }
        }
    }

private final class CheckerDrawable extends Drawable {
        private final Paint p = new Paint();

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            int s = dp(22);
            p.setColor(PAGE);
            c.drawColor(Color.WHITE);
            for (int y = b.top; y < b.bottom; y += s)
                for (int x = b.left; x < b.right; x += s)
                    if ((((x - b.left) / s) + ((y - b.top) / s)) % 2 == 0) {
                        p.setColor(Color.rgb(249,250,252));
                        c.drawRect(x,y,Math.min(x+s,b.right),Math.min(y+s,b.bottom),p);
                    }
        }

        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

private class PlayGlyph extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        PlayGlyph() { super(MainActivity.this); }
        @Override protected void onDraw(Canvas c) {
            float w=getWidth(), h=getHeight();
            p.setColor(Color.WHITE); p.setStyle(Paint.Style.FILL);
            Path path=new Path(); path.moveTo(w*.30f,h*.17f);
            path.quadTo(w*.25f,h*.10f,w*.25f,h*.23f); path.lineTo(w*.25f,h*.76f);
            path.quadTo(w*.25f,h*.90f,w*.37f,h*.82f); path.lineTo(w*.79f,h*.56f);
            path.quadTo(w*.90f,h*.50f,w*.79f,h*.43f); path.close();
            c.drawPath(path,p);
        }
    }

}
