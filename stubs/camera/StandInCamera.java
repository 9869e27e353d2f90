// Stand-in for the camera device, which this machine lacks: serves the V720 framed protocol and
// RTSP with RTP/JPEG (RFC 2435) on loopback, written from what the app's clients send and expect.
// Run: java stubs/camera/StandInCamera.java [v720Port rtspPort [picture.jpg ...]]
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StandInCamera implements Closeable {

    /** RtspJpegClient's default path; others get 404. */
    private static final String PATH = "/webcam/jpeg_dvp";
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** What the clients asked for, in order; printed as it happens. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocket v720;
    private final ServerSocket rtsp;
    private final List<byte[]> pictures = new ArrayList<>();
    private volatile boolean closed;
    private int frameNumber;

    /** Port 0 takes a free one. Pictures are re-encoded baseline JPEGs; with none it draws its own. */
    public StandInCamera(int v720Port, int rtspPort, List<File> pictureFiles) throws IOException {
        for (File f : pictureFiles) {
            BufferedImage img = ImageIO.read(f);
            // Plain RGB, which the JPEG writer takes, cut to whole 8-pixel units as RTP/JPEG sends
            // the size.
            BufferedImage rgb = new BufferedImage(img.getWidth() / 8 * 8, img.getHeight() / 8 * 8,
                    BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(img, 0, 0, null);
            pictures.add(jpeg(rgb));
        }
        v720 = new ServerSocket(v720Port, 8, InetAddress.getLoopbackAddress());
        rtsp = new ServerSocket(rtspPort, 8, InetAddress.getLoopbackAddress());
        accept(v720, this::v720Session);
        accept(rtsp, this::rtspSession);
    }

    public static void main(String[] args) throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 2; i < args.length; i++) files.add(new File(args[i]));
        // 7070 is RtspJpegClient.DEFAULT_PORT.
        StandInCamera camera = new StandInCamera(args.length > 1 ? Integer.parseInt(args[0]) : 6123,
                args.length > 1 ? Integer.parseInt(args[1]) : 7070, files);
        System.out.println("stand-in camera: V720 on 127.0.0.1:" + camera.v720Port()
                + ", RTSP on rtsp://127.0.0.1:" + camera.rtspPort() + PATH);
        Thread.currentThread().join();
    }

    public int v720Port() {
        return v720.getLocalPort();
    }

    public int rtspPort() {
        return rtsp.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        v720.close();
        rtsp.close();
    }

    private void event(String what) {
        events.add(what);
        System.out.println("stand-in camera: " + what);
    }

    private interface Session {
        void run(Socket s) throws IOException;
    }

    private void accept(ServerSocket server, Session session) {
        daemon(() -> {
            while (!closed) {
                try {
                    Socket s = server.accept();
                    daemon(() -> {
                        try (s) {
                            session.run(s);
                        } catch (IOException e) {
                            event("connection ended: " + e);
                        }
                    });
                } catch (IOException e) {
                    if (!closed) event("accept failed: " + e);
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in camera");
        t.setDaemon(true);
        t.start();
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The next picture in turn, or a drawn, numbered one with a red mark in its top-left corner. */
    private synchronized byte[] nextFrame() throws IOException {
        int n = frameNumber++;
        if (!pictures.isEmpty()) return pictures.get(n % pictures.size());
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 60, 120));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.RED);
        g.fillRect(0, 0, WIDTH / 4, HEIGHT / 4);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString("frame " + n, WIDTH / 4, HEIGHT * 2 / 3);
        g.dispose();
        return jpeg(img);
    }

    // ---- V720: 20-byte little-endian header (length, command, zeros, forward id), then payload.

    private static byte[] pack(int cmd, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(payload.length).putShort((short) cmd).putShort((short) 0);
        b.put("00000000".getBytes(StandardCharsets.US_ASCII)).putInt(0).put(payload);
        return b.array();
    }

    private static void send(OutputStream out, byte[] packet) throws IOException {
        synchronized (out) {
            out.write(packet);
            out.flush();
        }
    }

    private static void sendJson(OutputStream out, String json) throws IOException {
        send(out, pack(0, json.getBytes(StandardCharsets.US_ASCII)));
    }

    private void v720Session(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        AtomicBoolean streaming = new AtomicBoolean();
        byte[] hdr = new byte[20];
        while (!closed) {
            in.readFully(hdr);
            ByteBuffer b = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
            byte[] payload = new byte[b.getInt()];
            int cmd = b.getShort() & 0xFFFF;
            in.readFully(payload);
            if (cmd == 115 || cmd == 100) {
                send(out, pack(cmd, new byte[0]));
                continue;
            }
            if (cmd != 0) continue;
            // The last "code" is the inner one of a code-502 command, or 501 itself.
            Matcher m = Pattern.compile("\"code\":(\\d+)").matcher(new String(payload, StandardCharsets.US_ASCII));
            int code = -1;
            while (m.find()) code = Integer.parseInt(m.group(1));
            event("V720 code " + code);
            if (code == 501) {
                sendJson(out, "{\"code\":501,\"status\":200}");
            } else if (code == 4) {
                sendJson(out, "{\"code\":4,\"model\":\"stand-in\",\"width\":" + WIDTH + ",\"height\":" + HEIGHT + "}");
            } else if (code == 3 && streaming.compareAndSet(false, true)) {
                daemon(() -> {
                    try {
                        while (streaming.get() && !closed && !s.isClosed()) {
                            sendV720Frame(out, nextFrame());
                            Thread.sleep(100);
                        }
                    } catch (IOException | InterruptedException e) {
                        streaming.set(false);
                    }
                });
            } else if (code == 0) {
                streaming.set(false);
            }
        }
    }

    /** The JPEG and five trailing bytes, in command-1 pieces; the last piece ends FF D9 and the five. */
    private static void sendV720Frame(OutputStream out, byte[] jpeg) throws IOException {
        byte[] data = new byte[jpeg.length + 5];
        System.arraycopy(jpeg, 0, data, 0, jpeg.length);
        int piece = 4096;
        for (int at = 0; at < data.length; ) {
            int n = data.length - at - piece >= 7 ? piece : data.length - at;
            byte[] p = new byte[n];
            System.arraycopy(data, at, p, 0, n);
            send(out, pack(1, p));
            at += n;
        }
    }

    // ---- RTSP on TCP, then RTP/JPEG over UDP to the client's port.

    private void rtspSession(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = s.getOutputStream();
        AtomicBoolean playing = new AtomicBoolean();
        int clientPort = 0;
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) continue;
            String[] request = line.split(" ");
            String cseq = "0";
            String transport = "";
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                String lower = line.toLowerCase();
                if (lower.startsWith("cseq:")) cseq = line.substring(5).trim();
                if (lower.startsWith("transport:")) transport = line;
            }
            String method = request[0];
            String url = request.length > 1 ? request[1] : "";
            event("RTSP " + method + " " + url);
            String path = url.replaceFirst("^rtsp://[^/]*", "");
            String headers = "";
            String body = "";
            String status = "200 OK";
            if (!path.equals(PATH) && !path.startsWith(PATH + "/")) {
                status = "404 Not Found";
            } else if (method.equals("DESCRIBE")) {
                body = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=stand-in camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                        + "m=video 0 RTP/AVP 26\r\na=control:track1\r\n";
                headers = "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n";
            } else if (method.equals("SETUP")) {
                Matcher m = Pattern.compile("client_port=(\\d+)").matcher(transport);
                clientPort = m.find() ? Integer.parseInt(m.group(1)) : 0;
                headers = "Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1)
                        + "\r\nSession: 20261216;timeout=60\r\n";
            } else if (method.equals("PLAY") && playing.compareAndSet(false, true)) {
                InetAddress to = s.getInetAddress();
                int port = clientPort;
                daemon(() -> streamRtp(playing, to, port));
            } else if (method.equals("TEARDOWN")) {
                playing.set(false);
            }
            String answer = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body;
            out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        playing.set(false);
    }

    private void streamRtp(AtomicBoolean playing, InetAddress to, int port) {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int seq = 0;
            for (int ts = 0; playing.get() && !closed; ts += 9000) {
                for (byte[] p : packetize(nextFrame(), 255, seq, ts)) {
                    udp.send(new DatagramPacket(p, p.length, to, port));
                    seq++;
                }
                // 10 frames a second on the 90 kHz RTP clock.
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            event("RTP stopped: " + e);
        }
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    /**
     * Cuts a baseline JPEG into RTP/JPEG packets: type 0 or 1 by the luminance sampling (64 more
     * with a restart interval), the tables in the first packet when q is 128 or more, the marker
     * bit on the last.
     */
    public static List<byte[]> packetize(byte[] jpeg, int q, int seq, int timestamp) {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        int width = 0;
        int height = 0;
        int type = 0;
        int dri = 0;
        int pos = 2;
        while (true) {
            int marker = jpeg[pos + 1] & 0xFF;
            int len = u16(jpeg, pos + 2);
            if (marker == 0xDB) {
                // 8-bit tables, each an id byte and 64 entries.
                for (int t = pos + 4; t < pos + 2 + len; t += 65) tables.write(jpeg, t + 1, 64);
            } else if (marker == 0xC0) {
                height = u16(jpeg, pos + 5);
                width = u16(jpeg, pos + 7);
                type = jpeg[pos + 11] == 0x22 ? 1 : 0;
            } else if (marker == 0xDD) {
                dri = u16(jpeg, pos + 4);
            }
            pos += 2 + len;
            if (marker == 0xDA) break;
        }
        // The scan runs up to the closing FF D9, which RTP/JPEG leaves out.
        int scanEnd = jpeg.length - 2;
        List<byte[]> packets = new ArrayList<>();
        for (int offset = 0; pos + offset < scanEnd; ) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            int n = Math.min(1000, scanEnd - pos - offset);
            boolean last = pos + offset + n == scanEnd;
            p.write(0x80);
            p.write((last ? 0x80 : 0) | 26);
            write(p, seq + packets.size(), 2);
            write(p, timestamp, 4);
            write(p, 0x5354414E, 4);
            // The type-specific byte (0), then the 24-bit fragment offset.
            write(p, offset, 4);
            p.write(type + (dri > 0 ? 64 : 0));
            p.write(q);
            p.write(width / 8);
            p.write(height / 8);
            if (dri > 0) write(p, dri << 16 | 0xFFFF, 4);
            if (offset == 0 && q >= 128) {
                // Zero and 8-bit precision, then the tables' length.
                write(p, tables.size(), 4);
                p.write(tables.toByteArray(), 0, tables.size());
            }
            p.write(jpeg, pos + offset, n);
            packets.add(p.toByteArray());
            offset += n;
        }
        return packets;
    }

    private static void write(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) out.write(value >> (8 * i));
    }
}
