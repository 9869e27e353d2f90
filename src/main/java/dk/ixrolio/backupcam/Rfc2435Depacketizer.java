package dk.ixrolio.backupcam;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Reassembles RTP/JPEG packets (RFC 2435 over RFC 3550 RTP) into complete baseline JPEG files.
 * The packets carry only the scan data and a few parameters, so the JPEG headers are rebuilt here.
 */
public final class Rfc2435Depacketizer {

    public static final class Frame {
        public final byte[] data;
        public final int length;

        Frame(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }

    /** JPEG Annex K.1 and K.2 quantization tables in natural order, the base of Q 1 to 99. */
    private static final int[] LUMA_Q = {
            16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
    private static final int[] CHROMA_Q = new int[64];

    /** Natural index of each zigzag position, the order in which DQT lists a table. */
    private static final int[] ZIGZAG = new int[64];

    /** The four Huffman tables of JPEG Annex K.3, as one DHT marker. */
    private static final byte[] DHT;

    static {
        Arrays.fill(CHROMA_Q, 99);
        int[] chromaTop = {17, 18, 24, 47, 18, 21, 26, 66, 24, 26, 56, 99, 47, 66, 99, 99};
        for (int i = 0; i < 16; i++) CHROMA_Q[(i / 4) * 8 + i % 4] = chromaTop[i];

        // Walks the anti-diagonals, downwards on odd ones and upwards on even ones.
        for (int s = 0, i = 0; s < 15; s++) {
            for (int k = 0; k <= s; k++) {
                int r = s % 2 == 1 ? k : s - k;
                int c = s - r;
                if (r < 8 && c < 8) ZIGZAG[i++] = r * 8 + c;
            }
        }

        ByteArrayOutputStream dht = new ByteArrayOutputStream();
        int[] dcCounts = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        int[] dcChromaCounts = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
        int[] dcValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        huffman(dht, 0x00, dcCounts, dcValues);
        huffman(dht, 0x10, new int[]{0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d}, acValues(
                0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51,
                0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1,
                0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82));
        huffman(dht, 0x01, dcChromaCounts, dcValues);
        huffman(dht, 0x11, new int[]{0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77}, acValues(
                0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07,
                0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09,
                0x23, 0x33, 0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25,
                0xf1));
        byte[] tables = dht.toByteArray();
        DHT = new byte[4 + tables.length];
        DHT[0] = (byte) 0xFF;
        DHT[1] = (byte) 0xC4;
        DHT[2] = (byte) ((tables.length + 2) >> 8);
        DHT[3] = (byte) (tables.length + 2);
        System.arraycopy(tables, 0, DHT, 4, tables.length);
    }

    /**
     * The 162 AC symbols of an Annex K.3 table: its listed head, then every other symbol (run 0 to
     * 15, size 1 to 10) in ascending order, which is how the standard's tables continue.
     */
    private static int[] acValues(int... head) {
        int[] values = Arrays.copyOf(head, 162);
        int n = head.length;
        for (int v = 1; v < 256; v++) {
            if ((v & 15) == 0 || (v & 15) > 10) continue;
            boolean listed = false;
            for (int h : head) listed |= h == v;
            if (!listed) values[n++] = v;
        }
        return values;
    }

    private static void huffman(ByteArrayOutputStream out, int classAndId, int[] counts, int[] values) {
        out.write(classAndId);
        for (int c : counts) out.write(c);
        for (int v : values) out.write(v);
    }

    private final ByteArrayOutputStream scan = new ByteArrayOutputStream(64 * 1024);
    private final ByteArrayOutputStream jpeg = new ByteArrayOutputStream(64 * 1024);
    /** False until an offset-0 fragment starts a frame, and again once a fragment is missing. */
    private boolean collecting;
    private int timestamp;
    private int type;
    private int width;
    private int height;
    private int restartInterval;
    /**
     * DQT content: each table's precision and id byte, then its entries. Kept across frames, as Q
     * 128 to 254 may leave out tables that were already sent.
     */
    private byte[] dqt = new byte[0];

    private static int u16(byte[] p, int i) {
        return (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF);
    }

    /** Takes one RTP packet; returns the completed frame when it carries the marker bit. */
    public Frame push(byte[] p, int length) {
        if (length < 12 || (p[0] & 0xC0) != 0x80) return null;
        // The last padding byte counts the padding bytes.
        if ((p[0] & 0x20) != 0) length -= p[length - 1] & 0xFF;
        int pos = 12 + 4 * (p[0] & 0x0F);
        if ((p[0] & 0x10) != 0 && pos + 4 <= length) pos += 4 + 4 * u16(p, pos + 2);
        boolean marker = (p[1] & 0x80) != 0;
        int ts = (p[4] & 0xFF) << 24 | (p[5] & 0xFF) << 16 | u16(p, 6);
        if (pos + 8 > length) return null;

        int offset = (p[pos + 1] & 0xFF) << 16 | u16(p, pos + 2);
        int t = p[pos + 4] & 0xFF;
        int q = p[pos + 5] & 0xFF;
        int w = (p[pos + 6] & 0xFF) * 8;
        int h = (p[pos + 7] & 0xFF) * 8;
        pos += 8;
        int dri = 0;
        // Types 64 to 127 add a restart marker header: interval, then F, L and count.
        if (t >= 64 && t < 128) {
            dri = u16(p, pos);
            pos += 4;
        }
        if (offset == 0) {
            if (q >= 128) {
                int precision = p[pos + 1] & 0xFF;
                int qLength = u16(p, pos + 2);
                pos += 4;
                if (pos + qLength > length) return null;
                if (qLength > 0) dqt = packetTables(p, pos, qLength, precision);
                pos += qLength;
            } else {
                dqt = scaledTables(q);
            }
            scan.reset();
            collecting = true;
            timestamp = ts;
            type = t;
            width = w;
            height = h;
            restartInterval = dri;
        } else if (!collecting || ts != timestamp || offset != scan.size()) {
            // A lost or reordered fragment spoils the frame. The next offset 0 starts afresh.
            collecting = false;
            return null;
        }
        if (pos > length) return null;
        scan.write(p, pos, length - pos);
        if (!marker) return null;
        collecting = false;
        return frame();
    }

    /** Tables as the packet sends them, already in zigzag order; bit i of precision marks table i as 16-bit. */
    private static byte[] packetTables(byte[] p, int pos, int length, int precision) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0, at = 0; at < length; i++) {
            int size = (precision >> i & 1) != 0 ? 128 : 64;
            out.write((size == 128 ? 0x10 : 0) | i);
            out.write(p, pos + at, Math.min(size, length - at));
            at += size;
        }
        return out.toByteArray();
    }

    /** The Annex K tables scaled by Q as RFC 2435 section 4.2 says: table 0 luma, table 1 chroma. */
    private static byte[] scaledTables(int q) {
        int f = Math.max(1, Math.min(99, q));
        int scale = f < 50 ? 5000 / f : 200 - 2 * f;
        byte[] t = new byte[130];
        t[65] = 1;
        for (int i = 0; i < 64; i++) {
            t[1 + i] = (byte) Math.max(1, Math.min(255, (LUMA_Q[ZIGZAG[i]] * scale + 50) / 100));
            t[66 + i] = (byte) Math.max(1, Math.min(255, (CHROMA_Q[ZIGZAG[i]] * scale + 50) / 100));
        }
        return t;
    }

    private void marker(int code, int length) {
        jpeg.write(0xFF);
        jpeg.write(code);
        jpeg.write(length >> 8);
        jpeg.write(length);
    }

    private Frame frame() {
        jpeg.reset();
        jpeg.write(0xFF);
        jpeg.write(0xD8);
        marker(0xDB, 2 + dqt.length);
        jpeg.write(dqt, 0, dqt.length);
        // SOF0: 8-bit samples, three components; luminance is 2x1 for type 0 (4:2:2) and 2x2 for
        // type 1 (4:2:0), chrominance 1x1 on table 1.
        marker(0xC0, 17);
        jpeg.write(8);
        jpeg.write(height >> 8);
        jpeg.write(height);
        jpeg.write(width >> 8);
        jpeg.write(width);
        jpeg.write(3);
        jpeg.write(new byte[]{1, (byte) ((type & 63) == 0 ? 0x21 : 0x22), 0, 2, 0x11, 1, 3, 0x11, 1}, 0, 9);
        jpeg.write(DHT, 0, DHT.length);
        if (restartInterval > 0) {
            marker(0xDD, 4);
            jpeg.write(restartInterval >> 8);
            jpeg.write(restartInterval);
        }
        marker(0xDA, 12);
        jpeg.write(new byte[]{3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0}, 0, 10);
        jpeg.write(scan.toByteArray(), 0, scan.size());
        jpeg.write(0xFF);
        jpeg.write(0xD9);
        return new Frame(jpeg.toByteArray(), jpeg.size());
    }
}
