/*
 * Starts the app as its launcher would, against a local ApiServer, so its first screen can be
 * inspected. The server is started in a static @BeforeClass method and its URL is stored in the
 * HttpApi system property before Robolectric creates the application. The single test builds the
 * launcher activity and idles the main looper for about two seconds. It then prints every visible
 * non-empty text in the window, draws the window into target/start.png, and always stops the
 * server in a finally block.
 */
package com.drabedex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.api.HttpApi;
import com.drabedex.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host does here: the API server's replacement on this machine, HttpApi
 * pointed at it, then the application and the manifest's launcher activity under Robolectric. It
 * prints the texts the screen shows and saves a picture of it as target/start.png.
 *
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static ApiServer server;

    /** Runs before Robolectric creates the application, whose start already calls the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Integer.getInteger falls back to 0 when drabedex.port is unset or not a number, so the
        // port can be chosen from the command line without code changes.
        server = new ApiServer(Integer.getInteger("drabedex.port", 0), new File("stubs/server"));
        server.start();
        System.setProperty(HttpApi.API_SERVER_PROPERTY, server.url());
    }

    @Test
    public void start() throws Exception {
        try {
            // Asks the package manager for the manifest's launcher intent, so the test follows
            // whichever activity the manifest names rather than a hard-coded class.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass makes the loaded class usable as an Activity type, throwing
            // ClassCastException if the launcher class is not one; setup runs create, start,
            // resume and visible.
            ActivityController<? extends Activity> controller = Robolectric
                    .buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup();
            // Twenty rounds of 100 ms sleep plus a main-looper idle give background work about two
            // seconds of real time to post results and have them run.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            View root = controller.get().getWindow().getDecorView();
            System.out.println("Screen: " + controller.get().getClass().getName());
            print(root);
            save(root, new File("target/start.png"));
            System.out.println("Picture: target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Any view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button extend TextView, so their texts are printed too; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Forces an exact 480 by 800 measure and layout so the drawing has the bitmap's size
     * regardless of any layout the activity already ran.
     */
    static void save(View root, File file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // ARGB_8888 uses four bytes per pixel, so this bitmap takes 480 × 800 × 4 = 1,536,000
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if it does not exist yet; the returned boolean is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
