// The start: stands in for the device that launches the app. It starts the stand-in StreamHub server,
// installs the keystore stand-in, opens MainActivity through the manifest's launcher intent in Robolectric
// (SDK 35), prints what the first screen shows and saves a picture of it to target/start-screen.png.
// Run it with the README's start command; it is not part of the test run.
package com.elvero.streamhub.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w400dp-h780dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        StreamHubStandIn server = StreamHubStandIn.start();
        AndroidKeyStoreStandIn.install();
        System.out.println("StreamHub stand-in server: " + server.url());
        for (String[] account : StreamHubStandIn.ACCOUNTS) System.out.println("  account " + account[0] + " / " + account[1] + " (" + account[2] + ")");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen of " + launcher.getSimpleName() + ":");
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved target/start-screen.png");
        server.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
