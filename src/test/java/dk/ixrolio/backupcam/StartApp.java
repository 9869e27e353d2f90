/*
 * Runs the real MainActivity under Robolectric for a fixed time: it seeds the saved settings from
 * system properties and builds the activity. It then answers the Wi-Fi request with the configured
 * SSID and idles the main looper, printing each new status text. Finally it draws the window into
 * target/screen.png and pauses and stops the activity.
 */
package dk.ixrolio.backupcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here, as the README says, against a running stand-in camera. Robolectric is the
 * phone, and this class does its part: it answers the app's Wi-Fi request. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class StartApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Read once so that the saved settings and the Wi-Fi answer below carry the same name.
        String ssid = System.getProperty("camera.wifi", "StandInCam");
        // The settings as the dialog saves them; no port means the camera type's default.
        SharedPreferences.Editor settings = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(MainActivity.TYPE, System.getProperty("camera.type", "V720"))
                .putString(MainActivity.HOST, System.getProperty("camera.host", "127.0.0.1"))
                .putString(MainActivity.SSID, ssid);
        String port = System.getProperty("camera.port", "");
        // An empty camera.port leaves PORT unset; a value that is not a number throws
        // NumberFormatException here.
        if (!port.isEmpty()) settings.putInt(MainActivity.PORT, Integer.parseInt(port));
        // commit() writes synchronously, so the values are stored before the activity is built.
        settings.commit();

        // setup() takes the activity through create, start and resume before the Wi-Fi request is
        // answered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        MainActivityTest.answerWifiRequest(connectivity, ssid, "02:1a:11:00:00:01");
        View window = controller.get().getWindow().getDecorView();
        ViewGroup content = window.findViewById(android.R.id.content);
        // Takes the second child of the layout's root as the status text; reordering those views
        // breaks this cast or reads the wrong view.
        TextView status = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        String shown = "";
        // camera.seconds defaults to 8, so the loop polls for 8000 ms in 50 ms steps.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("camera.seconds", 8);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Runs the tasks queued on the main looper so far, so that posted updates reach the
            // status text between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (!status.getText().toString().equals(shown)) {
                shown = status.getText().toString();
                System.out.println("status: " + shown);
            }
        }
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        // The final one-second sleep keeps the process alive briefly after the activity stops.
        controller.pause().stop();
        Thread.sleep(1000);
    }
}
