/*
 * Streams camera video over RTSP: a worker thread opens a TCP control connection, runs OPTIONS,
 * DESCRIBE, SETUP and PLAY in that order, then receives RTP datagrams on a UDP socket and hands
 * each JPEG completed by Rfc2435Depacketizer to the listener. The handshake is strictly sequential
 * over the shared in/out streams, with request numbering each message through cseq and adding the
 * session id once SETUP has supplied it. While streaming, the loop sends an OPTIONS keep-alive
 * every 15 s and fails after 5 s without packets. However the session ends, run closes both
 * sockets and then calls onStopped, with null after a requested stop.
 */
package dk.ixrolio.backupcam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * A minimal RTSP client: performs an OPTIONS/DESCRIBE/SETUP/PLAY handshake
 * over TCP and then receives RFC 2435 ("JPEG over RTP") frames over UDP.
 */
public final class RtspJpegClient implements CameraClient {

    public static final int DEFAULT_PORT = 7070;

    public static final String DEFAULT_PATH = "/webcam/jpeg_dvp";

    /**
     * Interval between OPTIONS keep-alives sent on the control connection while receiving video.
     */
    private static final long KEEPALIVE_MS = 15_000;

    /**
     * Checked on each 1 s receive timeout, so a silent stream is detected up to about a second
     * after this limit.
     */
    private static final int NO_DATA_TIMEOUT_MS = 5_000;

    /**
     * Prepares the RTP datagram socket before it is bound to a local port.
     */
    public interface UdpBinder {
        /**
         * Called with the still-unbound socket; session binds it to an ephemeral port only after
         * this returns, so settings that must precede binding take effect.
         */
        void bind(DatagramSocket socket) throws IOException;
    }

    private final SocketFactory socketFactory;
    private final UdpBinder udpBinder;
    private final String host;
    private final int port;
    private final String path;
    private final V720Client.Listener listener;

    /**
     * RTSP CSeq counter, pre-incremented per request, so the first request carries 1.
     */
    private int cseq;
    /**
     * Empty until SETUP answers; request adds a Session header only when it is non-empty.
     */
    private String session = "";
    private Thread thread;
    /**
     * Cleared by stop and by run's finally block; the receive loop polls it on every pass.
     */
    private volatile boolean running;
    private volatile Socket socket;
    private volatile DatagramSocket udp;
    /**
     * Assigned in session before the first request and used only by the worker thread.
     */
    private InputStream in;
    private OutputStream out;

    public RtspJpegClient(SocketFactory socketFactory, UdpBinder udpBinder, String host, int port, String path,
                          V720Client.Listener listener) {
        this.socketFactory = socketFactory;
        this.udpBinder = udpBinder;
        this.host = host;
        this.port = port;
        this.path = path;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // thread is never reset, so a client runs at most one session; start after it ends does
        // nothing.
        if (thread != null) return;
        running = true;
        thread = new Thread(this::run, "RtspJpegClient");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        // Only clears the flag; the receive loop sees it on its next pass, normally within the 1 s
        // UDP timeout, then sends TEARDOWN and returns.
        if (!running) return;
        running = false;
    }

    private void run() {
        String error = null;
        try {
            session();
        } catch (Exception ex) {
            // An exception after stop cleared running is treated as a normal stop and reported as
            // null.
            if (running) error = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        } finally {
            // Runs on success, failure and stop alike, so sockets are closed before onStopped is
            // called.
            closeQuietly();
            running = false;
            listener.onStopped(error);
        }
    }

    /**
     * Closes UDP first, then TCP, ignoring close errors; either may still be null if session
     * failed early.
     */
    private void closeQuietly() {
        DatagramSocket u = udp;
        if (u != null) u.close();
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Parsed reply: numeric status, raw status line, headers keyed by lower-cased name, and the
     * body decoded byte-for-byte as ISO-8859-1.
     */
    private static final class Response {
        int status;
        String statusLine;
        final Map<String, String> headers = new HashMap<>();
        String body = "";
    }

    /**
     * Writes one request with CRLF line endings and a blank terminating line, then blocks for its
     * reply, so requests are strictly one at a time; extra headers are complete "Name: value"
     * strings.
     */
    private Response request(String method, String url, String... extraHeaders) throws IOException {
        cseq++;
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(url).append(" RTSP/1.0\r\n");
        sb.append("CSeq: ").append(cseq).append("\r\n");
        sb.append("User-Agent: TrailerCam/0.4.0\r\n");
        if (!session.isEmpty()) sb.append("Session: ").append(session).append("\r\n");
        for (String h : extraHeaders) sb.append(h).append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return readResponse();
    }

    /**
     * Reads up to LF and drops every CR, so both CRLF and bare LF lines work; each byte maps to
     * one char.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        // EOF before any byte is an error; EOF after a partial line returns that partial line.
        if (c == -1 && line.size() == 0) throw new IOException("RTSP connection closed by camera");
        return line.toString("ISO-8859-1");
    }

    private Response readResponse() throws IOException {
        Response r = new Response();
        r.statusLine = readLine();
        // "RTSP/1.0 200 OK" yields status 200; a non-numeric code throws NumberFormatException,
        // which run reports like any other failure.
        String[] parts = r.statusLine.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
            throw new IOException("not an RTSP answer: " + r.statusLine);
        }
        r.status = Integer.parseInt(parts[1]);
        String line;
        // Headers end at the first empty line; lines with no colon or a leading colon are ignored,
        // and a repeated header keeps its last value.
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                        line.substring(colon + 1).trim());
            }
        }
        // A missing or non-numeric Content-Length means no body.
        int len = 0;
        try {
            len = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
        } catch (NumberFormatException ignored) {
        }
        if (len < 0) throw new IOException("unexpected RTSP Content-Length " + len);
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(len, chunk.length));
        int got = 0;
        // Reads exactly len bytes in chunks of at most 8192; if the stream ends early the partial
        // body is kept without error.
        while (got < len) {
            int n = in.read(chunk, 0, Math.min(chunk.length, len - got));
            if (n < 0) break;
            body.write(chunk, 0, n);
            got += n;
        }
        r.body = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        return r;
    }

    /**
     * Logs every reply's status line, then fails the handshake on any status other than 200.
     */
    private Response expectOk(Response r, String what) throws IOException {
        listener.onLog("RTSP " + what + " -> " + r.statusLine);
        if (r.status != 200) throw new IOException("RTSP " + what + " failed: " + r.statusLine);
        return r;
    }

    /**
     * Order matters: DESCRIBE supplies the track and Content-Base used by SETUP and PLAY, and
     * SETUP yields the session id that PLAY must carry.
     */
    private void session() throws IOException {
        String url = "rtsp://" + host + ":" + port + path;
        listener.onLog("connecting to " + url);
        Socket s = socketFactory.createSocket();
        socket = s;
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, port), 5000);
        // The 8 s read timeout bounds every handshake reply and later keep-alive reply.
        s.setSoTimeout(8000);
        in = s.getInputStream();
        out = s.getOutputStream();

        expectOk(request("OPTIONS", url), "OPTIONS");
        Response d = expectOk(request("DESCRIBE", url, "Accept: application/sdp"), "DESCRIBE");
        String track = videoTrackUrl(d, url);
        listener.onLog("video track " + track);

        // Created with a null address so it stays unbound until udpBinder has run; binding to port
        // 0 then picks a free local port.
        DatagramSocket u = new DatagramSocket(null);
        udp = u;
        udpBinder.bind(u);  // must happen before the socket is bound to a local port
        u.bind(new InetSocketAddress(0));
        u.setReceiveBufferSize(1 << 20);
        int clientPort = u.getLocalPort();
        // Advertises the bound port and the next one as the client port pair, e.g. 50000-50001;
        // only the first is opened and read.
        Response st = expectOk(request("SETUP", track,
                "Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1)), "SETUP");
        // Keeps the id before any parameters: "Session: 1A2B;timeout=60" gives "1A2B"; a missing
        // header leaves it empty.
        session = st.headers.getOrDefault("session", "").split(";")[0].trim();

        // PLAY, keep-alives and TEARDOWN use Content-Base when DESCRIBE returned it, otherwise the
        // original URL.
        String base = d.headers.getOrDefault("content-base", url);
        expectOk(request("PLAY", base, "Range: npt=0.000-"), "PLAY");
        // This camera info is a fixed JSON string built locally with the stream URL, not data read
        // from the camera.
        listener.onCameraInfo("{\"model\":\"ZIOTA\",\"stream\":\"" + url + "\"}");
        receive(u, base);
    }

    /**
     * The {@code a=control} of the SDP's first video track, resolved against the
     * Content-Base header (or the DESCRIBE URL when there is none).
     */
    static String videoTrackUrl(Response d, String url) {
        // Each m= line opens a media section, and the first a=control inside an m=video section
        // wins.
        String control = null;
        boolean inVideo = false;
        for (String line : d.body.split("\r?\n")) {
            if (line.startsWith("m=")) {
                inVideo = line.startsWith("m=video");
            } else if (inVideo && line.startsWith("a=control:")) {
                control = line.substring("a=control:".length()).trim();
                break;
            }
        }
        // A missing, empty or "*" control means the aggregate URL itself.
        if (control == null || control.isEmpty() || control.equals("*")) return url;
        if (control.startsWith("rtsp://")) return control;
        String base = d.headers.getOrDefault("content-base", url);
        return (base.endsWith("/") ? base : base + "/") + control;
    }

    private void receive(DatagramSocket u, String base) throws IOException {
        // Each receive blocks at most 1 s, so the running flag, keep-alive timer and no-data limit
        // are rechecked regularly.
        u.setSoTimeout(1000);
        byte[] buf = new byte[65536];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        Rfc2435Depacketizer depack = new Rfc2435Depacketizer();
        long lastData = System.currentTimeMillis();
        long lastKeepalive = lastData;
        while (running) {
            long now = System.currentTimeMillis();
            if (now - lastKeepalive > KEEPALIVE_MS) {
                // The keep-alive reply is read synchronously; a non-200 status is only logged, but
                // an I/O error or the 8 s timeout ends the session.
                Response k = request("OPTIONS", base);
                if (k.status != 200) listener.onLog("RTSP keep-alive -> " + k.statusLine);
                lastKeepalive = now;
            }
            try {
                // Restores the full 64 KiB length, since each receive shrinks it to the last
                // datagram's size.
                dp.setLength(buf.length);
                u.receive(dp);
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() - lastData > NO_DATA_TIMEOUT_MS) {
                    throw new IOException("no video packets for " + (NO_DATA_TIMEOUT_MS / 1000) + " s");
                }
                continue;
            }
            lastData = System.currentTimeMillis();
            // The depacketizer is fed every datagram in arrival order and returns a frame only
            // when one is complete, null otherwise.
            Rfc2435Depacketizer.Frame f = depack.push(buf, dp.getLength());
            if (f != null) listener.onFrame(f.data, f.length);
        }
        // TEARDOWN after a requested stop is best effort; failures are ignored because run closes
        // the sockets anyway.
        try {
            request("TEARDOWN", base);
        } catch (IOException ignored) {
        }
    }
}
