/*
 * Shows a camera's picture full screen. onStart calls connect, which applies the saved flip
 * settings and then takes one of three paths: use a network already joined next to the camera
 * address, open the settings when no Wi-Fi name is saved, or ask WifiConnector for the camera's
 * Wi-Fi. Once a network is available, startClient builds an RtspJpegClient or a V720Client bound
 * to it, and each frame it delivers is decoded and posted to CameraView. onStop ends the client
 * and drops the request. The settings dialog rewrites the preferences and runs disconnect then
 * connect, and onWifiIdentified writes the joined network's real SSID and BSSID back into the same
 * preferences.
 */
package dk.ixrolio.backupcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Network;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The one screen: joins the camera's Wi-Fi, runs the chosen camera client on it and shows its
 * frames full screen, with a status line over the picture. A tap on the picture opens the settings.
 */
public final class MainActivity extends Activity implements WifiConnector.Listener, V720Client.Listener {

    /**
     * Preference file name and keys, package-private so MainActivityTest seeds and reads the very
     * same entries.
     */
    static final String PREFS = "settings";
    static final String TYPE = "type";
    static final String HOST = "host";
    /** Absent while the user gives none, so that the default follows the camera type. */
    static final String PORT = "port";
    static final String SSID = "ssid";
    static final String PASSWORD = "password";
    static final String MIRROR = "mirror";
    static final String ROTATE = "rotate180";
    /** Learnt from the phone once it joins; from then on requests match SSID and BSSID exactly. */
    static final String BSSID = "bssid";
    /**
     * The order matches the spinner positions: index 0 is V720, the default, and index 1 is RTSP.
     * The stored value is the name, not the index.
     */
    private static final String[] TYPES = {"V720", "RTSP"};

    private static final String TAG = "backupcam";
    /**
     * Used whenever no address is saved, both to look for an already joined network and as the
     * client's host.
     */
    private static final String DEFAULT_HOST = "192.168.169.1";
    /**
     * Used only while PORT is absent and the type is not RTSP; RTSP falls back to
     * RtspJpegClient.DEFAULT_PORT instead.
     */
    private static final int DEFAULT_V720_PORT = 6123;
    private static final int WIFI_TIMEOUT_MS = 30_000;

    private SharedPreferences prefs;
    private CameraView cameraView;
    private TextView status;
    private WifiConnector wifi;
    /**
     * Null while no session runs; startClient replaces it and stopClient clears it.
     */
    private CameraClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        wifi = new WifiConnector(this);
        cameraView = new CameraView(this);
        cameraView.setOnClickListener(v -> showSettings());
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        // Semi-transparent black (alpha 0x99), so the picture shows through behind the text.
        status.setBackgroundColor(0x99000000);
        status.setPadding(16, 8, 16, 8);
        FrameLayout root = new FrameLayout(this);
        root.addView(cameraView);
        // Added after the picture so it is drawn over it; the tests read the picture as child 0
        // and the status as child 1.
        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // Without it the phone never reports the camera network's real SSID and BSSID.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so coming back to the screen always starts a fresh
        // Wi-Fi request and session.
        connect();
    }

    @Override
    protected void onStop() {
        disconnect();
        super.onStop();
    }

    /** Ends the session (V720 sends code 0, RTSP TEARDOWN) and drops the Wi-Fi request. */
    private void disconnect() {
        stopClient();
        wifi.release();
    }

    private void connect() {
        // Read again on every connect, so flips changed in the dialog take effect on the reconnect
        // that follows saving.
        cameraView.setMirror(prefs.getBoolean(MIRROR, false));
        cameraView.setRotate180(prefs.getBoolean(ROTATE, false));
        Network joined = wifi.findConnectedCameraNetwork(prefs.getString(HOST, DEFAULT_HOST));
        String ssid = prefs.getString(SSID, "");
        String bssid = prefs.getString(BSSID, "");
        // An existing network wins even when no Wi-Fi name is saved; only with neither does the
        // dialog open by itself.
        if (joined != null) {
            startClient(joined);
        } else if (ssid.isEmpty()) {
            showSettings();
        } else {
            show("looking for Wi-Fi " + ssid);
            // Exact BSSID matching is asked for only once a BSSID has been learnt. For example, a
            // saved "CAM-*" without a BSSID is requested as a pattern, while "CAM-7" with its
            // BSSID is requested literally.
            wifi.request(ssid, !bssid.isEmpty(), bssid, prefs.getString(PASSWORD, ""), WIFI_TIMEOUT_MS, this);
        }
    }

    private void startClient(Network network) {
        // Ends any running session first, so at most one client runs at a time.
        stopClient();
        String host = prefs.getString(HOST, DEFAULT_HOST);
        // Any stored type other than "RTSP", including none at all, selects V720.
        if ("RTSP".equals(prefs.getString(TYPE, TYPES[0]))) {
            // Sockets come from the joined Network's factory, and bindSocket is passed as well, so
            // traffic goes over the camera Wi-Fi rather than the phone's default route.
            client = new RtspJpegClient(network.getSocketFactory(), network::bindSocket, host,
                    prefs.getInt(PORT, RtspJpegClient.DEFAULT_PORT), RtspJpegClient.DEFAULT_PATH, this);
        } else {
            client = new V720Client(network.getSocketFactory(), host, prefs.getInt(PORT, DEFAULT_V720_PORT), this);
        }
        client.start();
    }

    private void stopClient() {
        // Clearing the field makes repeated calls, such as onWifiLost followed by onStop,
        // harmless.
        if (client != null) client.stop();
        client = null;
    }

    private void show(String message) {
        Log.i(TAG, message);
        // Callers include Wi-Fi and camera callbacks, so the text is set through runOnUiThread
        // while the log line is written at once.
        runOnUiThread(() -> status.setText(message));
    }

    /**
     * Each field adds two children, label then edit. With the spinner at 0, the form runs host
     * 1–2, port 3–4, Wi-Fi name 5–6, password 7–8, mirror 9 and rotate 10, the indices the tests
     * use.
     */
    private EditText field(LinearLayout form, String label, String value, int inputType) {
        TextView text = new TextView(this);
        text.setText(label);
        form.addView(text);
        EditText edit = new EditText(this);
        edit.setInputType(inputType);
        edit.setText(value);
        form.addView(edit);
        return edit;
    }

    private CheckBox check(LinearLayout form, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        form.addView(box);
        return box;
    }

    private void showSettings() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 16, 32, 0);
        Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, TYPES));
        // Maps the stored name back to a spinner position by the TYPES order.
        type.setSelection("RTSP".equals(prefs.getString(TYPE, TYPES[0])) ? 1 : 0);
        form.addView(type);
        EditText host = field(form, "Camera address", prefs.getString(HOST, DEFAULT_HOST),
                InputType.TYPE_CLASS_TEXT);
        EditText port = field(form, "Port (empty: the type's default)",
                prefs.contains(PORT) ? String.valueOf(prefs.getInt(PORT, 0)) : "", InputType.TYPE_CLASS_NUMBER);
        EditText ssid = field(form, "Camera Wi-Fi name (* and ? match any)", prefs.getString(SSID, ""),
                InputType.TYPE_CLASS_TEXT);
        EditText password = field(form, "Wi-Fi password", prefs.getString(PASSWORD, ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox mirror = check(form, "Mirror", prefs.getBoolean(MIRROR, false));
        CheckBox rotate = check(form, "Turn 180 degrees", prefs.getBoolean(ROTATE, false));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this)
                .setTitle("Camera settings")
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Connect", (dialog, which) -> {
                    // The name and address are trimmed, but the password is stored exactly as
                    // typed.
                    String name = ssid.getText().toString().trim();
                    String portText = port.getText().toString().trim();
                    SharedPreferences.Editor edit = prefs.edit()
                            .putString(TYPE, TYPES[type.getSelectedItemPosition()])
                            .putString(HOST, host.getText().toString().trim())
                            .putString(SSID, name)
                            .putString(PASSWORD, password.getText().toString())
                            .putBoolean(MIRROR, mirror.isChecked())
                            .putBoolean(ROTATE, rotate.isChecked());
                    // A learnt BSSID belongs to the old name's network.
                    if (!name.equals(prefs.getString(SSID, ""))) edit.remove(BSSID);
                    if (portText.isEmpty()) {
                        // Removing the key, rather than storing 0, lets startClient pick the
                        // default for the selected type.
                        edit.remove(PORT);
                    } else {
                        edit.putInt(PORT, Integer.parseInt(portText));
                    }
                    // apply updates the in-memory preferences at once, so the connect below
                    // already reads the new values.
                    edit.apply();
                    // Restarts the session, and any Wi-Fi request, with the saved settings.
                    disconnect();
                    connect();
                })
                .show();
    }

    @Override
    public void onWifiAvailable(Network network) {
        show("camera Wi-Fi joined");
        // The callback may come off the UI thread; starting the client there keeps client and
        // stopClient on one thread.
        runOnUiThread(() -> startClient(network));
    }

    @Override
    public void onWifiIdentified(String ssid, String bssid) {
        // Overwrites a pattern with the real name; for example "CAM-*" becomes "CAM-7", so the
        // next connect asks for that network exactly.
        prefs.edit().putString(SSID, ssid).putString(BSSID, bssid).apply();
        show("camera Wi-Fi " + ssid + " (" + bssid + ")");
    }

    @Override
    public void onWifiUnavailable() {
        // Shows the saved name, which may still be a pattern such as "CAM-*".
        show("camera Wi-Fi " + prefs.getString(SSID, "") + " not found");
    }

    @Override
    public void onWifiLost() {
        runOnUiThread(this::stopClient);
        show("camera Wi-Fi lost");
    }

    @Override
    public void onFrame(byte[] jpeg, int length) {
        // Decoded now: the array is reused once this call returns.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length);
        // A frame that fails to decode is dropped and the previous picture stays.
        if (bitmap != null) runOnUiThread(() -> cameraView.setBitmap(bitmap));
    }

    @Override
    public void onCameraInfo(String rawJson) {
        show("camera: " + rawJson);
    }

    @Override
    public void onStopped(String errorOrNull) {
        // Null means the client ended without an error.
        show(errorOrNull != null ? "camera error: " + errorOrNull : "stream stopped");
    }

    @Override
    public void onLog(String message) {
        show(message);
    }
}
