/*
 * Links the app to the camera's Wi-Fi through ConnectivityManager. findConnectedCameraNetwork
 * looks for an already-joined Wi-Fi network with an address in the camera host's dotted prefix,
 * while request asks the system for a matching network that need not offer internet access. The
 * IdentifyingCallback registered by request forwards availability, unavailability, loss and the
 * resolved SSID and BSSID to the caller's listener. At most one callback is held in the callback
 * field; request replaces it and release unregisters it.
 */
package dk.ixrolio.backupcam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;

import java.net.InetAddress;

/**
 * Finds and requests the camera's own Wi-Fi network via WifiNetworkSpecifier.
 */
public final class WifiConnector {

    public interface Listener {
        void onWifiAvailable(Network network);

        void onWifiIdentified(String ssid, String bssid);

        void onWifiUnavailable();

        void onWifiLost();
    }

    private final ConnectivityManager connectivityManager;
    /**
     * Callback of the outstanding request, or null; set by request and cleared by release.
     */
    private ConnectivityManager.NetworkCallback callback;

    public WifiConnector(Context context) {
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A Wi-Fi network that has an address sharing the camera host's prefix up to
     * its last dot, or null if there is none.
     */
    public Network findConnectedCameraNetwork(String cameraHost) {
        int lastDot = cameraHost.lastIndexOf('.');
        // No dot, or a dot in first position, yields no prefix.
        if (lastDot <= 0) return null;
        String prefix = cameraHost.substring(0, lastDot + 1);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            LinkProperties props = connectivityManager.getLinkProperties(network);
            // Networks with no capabilities or link properties are skipped along with non-Wi-Fi
            // ones.
            if (caps == null || props == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            for (LinkAddress la : props.getLinkAddresses()) {
                InetAddress addr = la.getAddress();
                if (addr != null && addr.getHostAddress() != null
                        && addr.getHostAddress().startsWith(prefix)) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * Requests the camera network, either by exact SSID (and optional BSSID) or
     * by SSID pattern. Any earlier request is released first.
     */
    public void request(String ssid, boolean exactMatch, String bssid, String passphrase,
                        int timeoutMs, Listener listener) {
        // Releasing first keeps at most one callback registered by this object.
        release();
        WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder();
        if (exactMatch) {
            spec.setSsid(ssid);
            // BSSID pinning applies only with exact SSID matching; malformed BSSID text makes
            // MacAddress.fromString throw IllegalArgumentException.
            if (bssid != null && !bssid.isEmpty()) spec.setBssid(MacAddress.fromString(bssid));
        } else {
            // In this branch ssid is an advanced glob pattern, not a literal name.
            spec.setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_ADVANCED_GLOB));
        }
        // With no passphrase the specifier sets no security, so only an open network matches.
        if (passphrase != null && !passphrase.isEmpty()) spec.setWpa2Passphrase(passphrase);

        // INTERNET is removed so a camera network with no internet access can satisfy the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec.build())
                .build();

        // From Android 12 this flag is needed for the WifiInfo seen in onCapabilitiesChanged to
        // carry the SSID and BSSID.
        callback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new IdentifyingCallback(listener, ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
                : new IdentifyingCallback(listener);

        // With a positive timeout the system calls onUnavailable if nothing matches in time;
        // otherwise the request stays pending until release.
        if (timeoutMs > 0) {
            connectivityManager.requestNetwork(request, callback, timeoutMs);
        } else {
            connectivityManager.requestNetwork(request, callback);
        }
    }

    /**
     * After the first call callback is null, so repeated calls do nothing; an
     * IllegalArgumentException for an already-unregistered callback is ignored.
     */
    public void release() {
        if (callback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
            }
            callback = null;
        }
    }

    /**
     * Reports the network's SSID and BSSID once, as soon as the capabilities
     * carry usable Wi-Fi info.
     */
    private static final class IdentifyingCallback extends ConnectivityManager.NetworkCallback {
        private final Listener listener;
        /**
         * Per-callback flag; request creates a new callback each time, so identification is
         * reported at most once per request.
         */
        private boolean identified;

        IdentifyingCallback(Listener listener) {
            this.listener = listener;
        }

        IdentifyingCallback(Listener listener, int flags) {
            super(flags);
            this.listener = listener;
        }

        @Override
        public void onAvailable(Network network) {
            listener.onWifiAvailable(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            if (identified) return;
            TransportInfo info = capabilities.getTransportInfo();
            if (!(info instanceof WifiInfo)) return;
            WifiInfo wi = (WifiInfo) info;
            String ssid = wi.getSSID();
            String bssid = wi.getBSSID();
            if (ssid == null || bssid == null) return;
            // Quoted SSIDs are unwrapped: "\"CAM\"" becomes CAM, while unquoted values pass
            // through unchanged.
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // Placeholder values are not reported; a later capabilities update with real values
            // triggers the report instead.
            if (ssid.isEmpty() || ssid.equals("<unknown ssid>")
                    || bssid.equals("02:00:00:00:00:00")) {
                return;
            }
            identified = true;
            listener.onWifiIdentified(ssid, bssid);
        }

        @Override
        public void onUnavailable() {
            listener.onWifiUnavailable();
        }

        @Override
        public void onLost(Network network) {
            // Forwarded without the Network argument, so the listener cannot tell which network
            // was lost.
            listener.onWifiLost();
        }
    }
}
