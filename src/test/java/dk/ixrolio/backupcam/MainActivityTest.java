/*
 * Runs MainActivity under Robolectric against a StandInCamera on the loopback interface, driving
 * it through its dialog, its preferences and simulated Wi-Fi callbacks. A shadow
 * ConnectivityManager keeps the last NetworkRequest, so the tests can inspect the
 * WifiNetworkSpecifier the app asked for. The activity posts its updates with runOnUiThread, so
 * await idles the main looper while it polls. The tests rely on the view layout: the picture is
 * root child 0, the status is child 1, and the dialog form's children follow a fixed order.
 */
package dk.ixrolio.backupcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.os.PatternMatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import camera.StandInCamera;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Installs the recording shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.RecordingConnectivityManager.class)
public final class MainActivityTest {

    /** Keeps the app's last network request, which the stock shadow does not hand back. */
    @Implements(ConnectivityManager.class)
    public static final class RecordingConnectivityManager extends ShadowConnectivityManager {
        /**
         * Static and overwritten by each request, so requested() always sees the newest one.
         */
        static NetworkRequest lastRequest;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
            lastRequest = request;
            // The stock behaviour is kept, because onlyCallback and the empty-callback check read
            // its registered callbacks.
            super.requestNetwork(request, callback, timeoutMs);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private final SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    private StandInCamera camera;
    private ActivityController<MainActivity> controller;
    private Network wifi;

    @Before
    public void startCamera() throws Exception {
        camera = new StandInCamera(0, 0, List.of());
        // The Wi-Fi network that Robolectric's ConnectivityManager already lists; it stands in as
        // the camera network in every test.
        wifi = wifiNetwork(connectivity);
    }

    @After
    public void stopCamera() throws Exception {
        camera.close();
    }

    private ViewGroup root() {
        // The first child of the content frame is the FrameLayout that onCreate sets as the
        // content view.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private ViewGroup form(AlertDialog dialog) {
        // The dialog's view is the ScrollView, and its single child is the form.
        return (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static WifiNetworkSpecifier requested() {
        return (WifiNetworkSpecifier) RecordingConnectivityManager.lastRequest.getNetworkSpecifier();
    }

    private String status() {
        return ((TextView) root().getChildAt(1)).getText().toString();
    }

    /**
     * Polls for up to 15 seconds, every 20 ms. Idling the main looper each round runs the
     * activity's posted work, and a timeout fails with the current status line to show where it
     * stopped.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; status: " + status(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Where the stand-in's red corner mark is drawn, by the centre of its red pixels: "top-left",
     * "top-right" and so on, or "none".
     */
    static String redCorner(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        long sx = 0;
        long sy = 0;
        long n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // A colour range rather than exact Color.RED, so red pixels whose colour shifted a
                // little still count.
                if (Color.red(c) > 160 && Color.green(c) < 90 && Color.blue(c) < 90) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        if (n == 0) return "none";
        // Compares the centroid with the view's middle; for example, a centroid at (150, 100) in a
        // 200x300 view gives "top-right".
        return (sy / n < b.getHeight() / 2 ? "top-" : "bottom-") + (sx / n < b.getWidth() / 2 ? "left" : "right");
    }

    static Network wifiNetwork(ConnectivityManager connectivity) {
        for (Network n : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkCapabilities(n).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return n;
        }
        throw new AssertionError("no Wi-Fi network");
    }

    static ConnectivityManager.NetworkCallback onlyCallback(ConnectivityManager connectivity) {
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        // Exactly one callback must be registered, so a leftover or repeated request fails the
        // test.
        assertEquals(1, shadow.getNetworkCallbacks().size());
        return shadow.getNetworkCallbacks().iterator().next();
    }

    /** The phone's part: it reports the joined network's SSID and BSSID, then hands it over. */
    static void answerWifiRequest(ConnectivityManager connectivity, String ssid, String bssid) {
        ConnectivityManager.NetworkCallback callback = onlyCallback(connectivity);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setTransportInfo(new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setBssid(bssid).build());
        // Capabilities come before onAvailable, the order the helper's contract describes.
        callback.onCapabilitiesChanged(wifiNetwork(connectivity), caps);
        callback.onAvailable(wifiNetwork(connectivity));
    }

    @Test
    public void v720CameraSetInTheDialogShowsMirroredFramesOverTheJoinedWifi() throws Exception {
        LinkProperties props = new LinkProperties();
        props.addLinkAddress(new LinkAddress("127.0.0.2/8"));
        shadowOf(connectivity).setLinkProperties(wifi, props);
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        // No Wi-Fi name and no network next to the default address: the settings open by themselves.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Form children: 2 is the address, 4 the port and 9 the Mirror box.
        ViewGroup form = form(dialog);
        ((EditText) form.getChildAt(2)).setText("127.0.0.1");
        ((EditText) form.getChildAt(4)).setText(String.valueOf(camera.v720Port()));
        ((CheckBox) form.getChildAt(9)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        View picture = root().getChildAt(0);
        // With Mirror checked, the top-left mark of the sent frame must appear top-right.
        await("a mirrored frame", () -> redCorner(picture).equals("top-right"));
        await("camera info", () -> status().contains("stand-in"));
        // Saving stored the spinner's default type and the typed port.
        assertEquals("V720", prefs.getString(MainActivity.TYPE, ""));
        assertEquals(camera.v720Port(), prefs.getInt(MainActivity.PORT, 0));

        // Stopping the activity runs disconnect, which for V720 must make the camera log code 0.
        controller.pause().stop();
        await("code 0", () -> camera.events.contains("V720 code 0"));
    }

    @Test
    public void rtspCameraStreamsOnTheRequestedWifiWhichIsThenMatchedExactly() throws Exception {
        // Seeds an RTSP camera with a wildcard Wi-Fi name and a password, so onStart goes straight
        // to a Wi-Fi request.
        prefs.edit().putString(MainActivity.TYPE, "RTSP").putString(MainActivity.HOST, "127.0.0.1")
                .putInt(MainActivity.PORT, camera.rtspPort()).putString(MainActivity.SSID, "CAM-*")
                .putString(MainActivity.PASSWORD, "secret123").apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        WifiNetworkSpecifier spec = requested();
        // A name containing * is requested as a glob, and the passphrase appears quoted in the
        // specifier's configuration.
        assertEquals(PatternMatcher.PATTERN_ADVANCED_GLOB, spec.ssidPatternMatcher.getType());
        assertEquals("\"secret123\"", spec.wifiConfiguration.preSharedKey);

        // The phone reports the concrete name and BSSID, which the activity must save in place of
        // the pattern.
        answerWifiRequest(connectivity, "CAM-7", "12:34:56:78:9a:bc");
        View picture = root().getChildAt(0);
        await("a frame", () -> redCorner(picture).equals("top-left"));
        assertEquals("CAM-7", prefs.getString(MainActivity.SSID, ""));
        assertEquals("12:34:56:78:9a:bc", prefs.getString(MainActivity.BSSID, ""));

        controller.pause().stop();
        // Stopping must release the Wi-Fi request as well as tear down the RTSP session.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        String url = "rtsp://127.0.0.1:" + camera.rtspPort() + RtspJpegClient.DEFAULT_PATH + "/";
        await("TEARDOWN", () -> camera.events.contains("RTSP TEARDOWN " + url));

        // Starting again after the BSSID was learnt must request the saved name literally,
        // together with that BSSID.
        controller.start();
        spec = requested();
        assertEquals(PatternMatcher.PATTERN_LITERAL, spec.ssidPatternMatcher.getType());
        assertEquals("CAM-7", spec.ssidPatternMatcher.getPath());
        assertEquals("12:34:56:78:9a:bc", spec.bssidPatternMatcher.first.toString());

        // Another Wi-Fi name, saved in the settings, forgets the BSSID and is a pattern again.
        root().getChildAt(0).performClick();
        // Child 6 of the form is the Wi-Fi name field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) form(dialog).getChildAt(6)).setText("TRAILER-*");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the reconnect before the new request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains(MainActivity.BSSID));
        assertEquals(PatternMatcher.PATTERN_ADVANCED_GLOB, requested().ssidPatternMatcher.getType());
        assertEquals("TRAILER-*", requested().ssidPatternMatcher.getPath());
    }

    @Test
    public void missingWifiLostWifiAndCameraErrorShowOnTheStatusLine() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        prefs.edit().putString(MainActivity.HOST, "127.0.0.1").putInt(MainActivity.PORT, closedPort)
                .putString(MainActivity.SSID, "CAM-*").apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ConnectivityManager.NetworkCallback callback = onlyCallback(connectivity);

        // Each callback in turn must reach the status line: unavailable, then available with a
        // refused camera connection, then lost.
        callback.onUnavailable();
        await("not found", () -> status().equals("camera Wi-Fi CAM-* not found"));
        callback.onAvailable(wifi);
        await("the refused connection", () -> status().startsWith("camera error: ConnectException"));
        callback.onLost(wifi);
        await("lost", () -> status().equals("camera Wi-Fi lost"));
    }
}
