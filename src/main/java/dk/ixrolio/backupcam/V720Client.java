/*
 * Streams JPEG frames from a camera over one TCP connection using 20-byte little-endian framed
 * packets. The worker thread runs session: a probe packet, a JSON login checked for status 200, a
 * code 4 request whose JSON answer goes to onCameraInfo, and a code 3 command, after which the
 * loop answers heartbeats, sends its own every 5 s and reassembles JPEG packets into frames for
 * onFrame. readPacket and its callers share lastCmd, so each packet's command must be read before
 * the next readPacket. stop clears running and closes the socket after 500 ms to unblock a pending
 * read.
 */
package dk.ixrolio.backupcam;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

public final class V720Client implements CameraClient {

    public static final String VERSION = "0.1.0";

    /**
     * Callbacks are made from the worker thread; RtspJpegClient reports through this same
     * interface.
     */
    public interface Listener {

        /**
         * Only the first length bytes are the frame; V720Client refills the same array for later
         * frames, so its contents are stable only during the call.
         */
        void onFrame(byte[] jpeg, int length);

        void onCameraInfo(String rawJson);

        /**
         * Called once when the worker ends: null after a requested stop, otherwise the exception's
         * class name and message.
         */
        void onStopped(String errorOrNull);

        void onLog(String message);
    }

    private static final String TARGET = "deadbeef";

    private static final String TOKEN = "This is TEST token";

    private static final int CMD_JSON = 0;

    private static final int CMD_JPEG = 1;

    private static final int CMD_LIVE_MOTION = 115;

    private static final int CMD_HEARTBEAT = 100;

    /**
     * Used as forward id for JSON and heartbeat packets; ZERO_ID goes only into the opening probe.
     */
    private static final byte[] FORWARD_ID = "00000000".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] ZERO_ID = new byte[8];

    private static final long HEARTBEAT_INTERVAL_MS = 5_000;

    private static final int HDR_LEN = 20;

    /**
     * Declared payload lengths above this, or negative after signed decoding, abort the session.
     */
    private static final int MAX_PAYLOAD = 1 << 20;

    /**
     * A frame that would grow past this is dropped rather than buffered.
     */
    private static final int MAX_JPEG = 4 << 20;

    private final SocketFactory socketFactory;
    private final String host;
    private final int port;
    private final Listener listener;

    /**
     * Serialises writes so two packets never interleave on the stream.
     */
    private final Object sendLock = new Object();

    private Thread thread;
    private volatile boolean running;
    private volatile Socket socket;
    /**
     * Command of the packet most recently read; written and read only on the worker thread.
     */
    private int lastCmd;

    public V720Client(SocketFactory socketFactory, String host, int port, Listener listener) {
        this.socketFactory = socketFactory;
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // thread is never cleared, so each client runs one session at most.
        if (thread != null) return;
        running = true;
        thread = new Thread(this::run, "V720Client");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        // Close the socket after a short grace period on a separate thread, so a
        // read blocked in the session loop returns without stalling the caller.
        Thread closer = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }, "V720Client-closer");
        closer.setDaemon(true);
        closer.start();
    }

    /**
     * Layout: payload length (4 bytes), command (2), two zero bytes, 8-byte forward id, 4 zero
     * bytes, then the payload; an empty heartbeat packs to exactly 20 bytes. forwardId must be 8
     * bytes, since a longer one overflows the buffer.
     */
    private static byte[] pack(int cmd, byte[] payload, byte[] forwardId) {
        ByteBuffer b = ByteBuffer.allocate(HDR_LEN + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(payload.length);
        b.putShort((short) cmd);
        b.put((byte) 0);
        b.put((byte) 0);
        b.put(forwardId);
        b.putInt(0);
        b.put(payload);
        return b.array();
    }

    private static byte[] packJson(String json) {
        return pack(CMD_JSON, json.getBytes(StandardCharsets.US_ASCII), FORWARD_ID);
    }

    private void send(OutputStream out, byte[] data) throws IOException {
        synchronized (sendLock) {
            out.write(data);
            out.flush();
        }
    }

    /**
     * content must be JSON members without braces: "\"code\":3" becomes
     * {"code":502,"content":{"code":3,"devTarget":...}}.
     */
    private static String apCommand(String content) {
        return "{\"code\":502,\"content\":{" + content + ",\"devTarget\":\"" + TARGET + "\"}}";
    }

    /**
     * Blocks until the whole header and payload arrive; EOF throws EOFException and the 8 s socket
     * timeout throws SocketTimeoutException. Only the length and command fields are decoded.
     */
    private byte[] readPacket(DataInputStream in) throws IOException {
        byte[] hdr = new byte[HDR_LEN];
        in.readFully(hdr);
        ByteBuffer b = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
        int len = b.getInt();
        // Masked so the command reads as an unsigned 0 to 65535 value.
        lastCmd = b.getShort() & 0xFFFF;
        if (len < 0 || len > MAX_PAYLOAD) {
            throw new IOException("unexpected packet length " + len);
        }
        byte[] payload = new byte[len];
        in.readFully(payload);
        return payload;
    }

    /**
     * Returns the first non-empty JSON packet, echoing heartbeats and dropping other packets
     * meanwhile; the 10 s deadline is checked only between packets, so a silent link fails on the
     * socket timeout instead.
     */
    private String waitJson(DataInputStream in, OutputStream out) throws IOException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            byte[] p = readPacket(in);
            if (lastCmd == CMD_HEARTBEAT) {
                send(out, pack(CMD_HEARTBEAT, new byte[0], FORWARD_ID));
            } else if (lastCmd == CMD_JSON && p.length > 0) {
                return new String(p, StandardCharsets.US_ASCII);
            }
        }
        throw new IOException("no JSON answer from camera");
    }

    /**
     * First index of the byte pair b0 b1, or -1; arrays shorter than two bytes give -1.
     */
    private static int indexOf(byte[] data, int b0, int b1) {
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) == b0 && (data[i + 1] & 0xFF) == b1) return i;
        }
        return -1;
    }

    /**
     * True when the end marker FF D9 sits at length-7 and length-6, that is, followed by exactly
     * five trailing bytes.
     */
    private static boolean endsWithJpegTail(byte[] p) {
        return p.length >= 7
                && (p[p.length - 7] & 0xFF) == 0xFF
                && (p[p.length - 6] & 0xFF) == 0xD9;
    }

    private void run() {
        String error = null;
        try {
            session();
        } catch (Exception ex) {
            if (running) error = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        } finally {
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            running = false;
            listener.onStopped(error);
        }
    }

    private void session() throws IOException {
        listener.onLog("connecting to " + host + ":" + port);
        Socket s = socketFactory.createSocket();
        socket = s;
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, port), 5000);
        s.setSoTimeout(8000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();

        send(out, pack(CMD_LIVE_MOTION, new byte[0], ZERO_ID));
        // The reply to the probe is read and discarded; its command is not checked.
        readPacket(in);

        // The same Unix time in seconds goes into both the login and the code 4 command.
        long unix = System.currentTimeMillis() / 1000;
        send(out, packJson("{\"code\":501,\"target\":\"" + TARGET + "\",\"token\":\"" + TOKEN +
                "\",\"unixTimer\":" + unix + "}"));
        String answer = waitJson(in, out);
        listener.onLog("connect answer: " + answer);
        // Spaces are stripped first, so "\"status\": 200" also passes; anything else fails the
        // session.
        if (!answer.replace(" ", "").contains("\"status\":200")) {
            throw new IOException("camera refused connect: " + answer);
        }

        send(out, packJson(apCommand("\"code\":4,\"unixTimer\":" + unix)));
        listener.onCameraInfo(waitJson(in, out));

        send(out, packJson(apCommand("\"code\":3")));

        // Starts at 256 KiB, grows as needed and is reused across frames.
        byte[] jpeg = new byte[256 * 1024];
        int jpegLen = 0;
        boolean inFrame = false;
        long lastHeartbeat = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // The timer is checked only between packets, so silence longer than the 8 s read
            // timeout ends the session before any heartbeat helps.
            if (now - lastHeartbeat > HEARTBEAT_INTERVAL_MS) {
                send(out, pack(CMD_HEARTBEAT, new byte[0], FORWARD_ID));
                lastHeartbeat = now;
            }
            byte[] p = readPacket(in);
            if (lastCmd == CMD_HEARTBEAT) {
                send(out, pack(CMD_HEARTBEAT, new byte[0], FORWARD_ID));
            } else if (lastCmd == CMD_JPEG) {
                int from = 0;
                int to = p.length;
                boolean complete = false;
                // Outside a frame, bytes before the first FF D8 start marker are skipped, and
                // packets without one are dropped entirely.
                if (!inFrame) {
                    from = indexOf(p, 0xFF, 0xD8);
                    if (from < 0) continue;
                    jpegLen = 0;
                    inFrame = true;
                } else if (p.length >= 2 && (p[0] & 0xFF) == 0xFF && (p[1] & 0xFF) == 0xD8) {
                    // fresh start in a non-first packet: the previous frame was never closed
                    jpegLen = 0;
                }
                // A 100-byte packet with FF D9 at offsets 93 and 94 gives to = 95, keeping the
                // marker and dropping the last five bytes.
                if (endsWithJpegTail(p)) {
                    to = p.length - 5;
                    complete = true;
                }
                int n = to - from;
                // The oversized frame is abandoned, and later packets are skipped until the next
                // start marker.
                if (jpegLen + n > MAX_JPEG) {
                    inFrame = false;
                    continue;
                }
                if (jpegLen + n > jpeg.length) {
                    // Grows to at least double: 256 KiB holding 250 KiB plus a 10 KiB packet
                    // becomes 512 KiB, with the filled part copied over.
                    byte[] bigger = new byte[Math.max(jpeg.length * 2, jpegLen + n)];
                    System.arraycopy(jpeg, 0, bigger, 0, jpegLen);
                    jpeg = bigger;
                }
                System.arraycopy(p, from, jpeg, jpegLen, n);
                jpegLen += n;
                if (complete) {
                    // Passes the shared buffer, whose bytes change once the next frame starts
                    // filling it.
                    listener.onFrame(jpeg, jpegLen);
                    inFrame = false;
                }
            }
        }
        try {
            // Best-effort code 0 command on exit; it fails silently if the closer thread has
            // already closed the socket.
            send(out, packJson(apCommand("\"code\":0")));
        } catch (IOException ignored) {
        }
    }
}
