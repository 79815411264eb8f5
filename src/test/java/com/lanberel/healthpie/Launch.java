/*
 * Walks the app from its launcher activity through at most four screens under Robolectric,
 * printing each screen's visible texts and saving a PNG of its window to target/launch/. The class
 * hooks start the test server and pass its URL to the app through a system property before the
 * test runs, then stop the server afterwards. For each screen, Host.start builds the activity,
 * grants any permissions it requests, and turns the looper and enqueued jobs until the app asks
 * for another activity. The next intent that names a component becomes the next screen. The walk
 * ends by printing the short names of all background work that ran.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanberel.healthpie.model.MTApplicationClass;
import com.lanberel.healthpie.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric as its host: starts the stand-in server and points the app at it,
 * builds the application from the manifest, starts the launcher activity, grants what it asks for, runs
 * its looper and the background work it enqueues, then starts each activity that the app asks for,
 * printing each screen's texts and saving a PNG of its window to target/launch/.
 * Run alone: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MTApplicationClass.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    /**
     * Bounds the walk, so an app that keeps asking for new screens still finishes.
     */
    static final int MAX_SCREENS = 4;
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty("healthpie.base_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the manifest's MAIN and LAUNCHER activity, the one a home screen would start.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(app, launcher.activityInfo.name));
        File dir = new File("target/launch");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Activity activity = Host.start(intent, true);
            String name = activity.getClass().getSimpleName();
            View root = activity.getWindow().getDecorView();
            System.out.println("== Screen " + screen + ": " + name);
            printTexts(root);
            // A dialog has its own window, so its texts are printed apart from the activity's
            // tree.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("   dialog:");
                printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
            File png = new File(dir, screen + "-" + name + ".png");
            save(root, png);
            System.out.println("   saved " + png);
            intent = shadowOf(app).getNextStartedActivity();
            // Intents with no component, such as ones meant for other apps or system screens, are
            // printed and skipped.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("   (asked for " + intent + ")");
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        System.out.println("== Background work run: " + Host.RAN);
    }

    static void printTexts(View v) {
        // A hidden view hides its whole subtree, so returning early skips all of it; blank texts
        // are also left out.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) System.out.println("   " + t);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }

    static void save(View root, File file) throws Exception {
        // 720 by 1280 pixels is 360 by 640 dp at xhdpi's factor of 2, matching the qualifiers in
        // the Config.
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Draws the measured and laid-out tree into the bitmap; the native graphics mode set on
        // the class is what produces real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
