package dk.ixrolio.backupcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import camera.StandInCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/**
 * Plain JUnit tests, with no Robolectric, that cut an ImageIO JPEG into packets with
 * StandInCamera.packetize, feed them to Rfc2435Depacketizer, and require the rebuilt file to
 * decode to exactly the pixels of the sent one. They cover tables sent in packets, tables derived
 * from Q 50, restart intervals, extra RTP header fields with padding, and recovery after lost or
 * reordered fragments.
 */
public final class Rfc2435DepacketizerTest {

    /** Noise, so that the scan fills many packets and any wrong byte or table shows. */
    private static final BufferedImage PICTURE = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);

    static {
        // A fixed seed gives the same picture, and so the same packets, on every run.
        Random random = new Random(7);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) PICTURE.setRGB(x, y, random.nextInt());
        }
    }

    /** ImageIO's baseline 4:2:0 JPEG; quality 0.5 keeps the Annex K tables unscaled. */
    private static byte[] jpeg(float quality, int restartInterval) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(PICTURE), param);
        // ImageIO emits a DRI marker only when one is in the native metadata, so a dri node is put
        // at the head of the marker sequence.
        if (restartInterval > 0) {
            String format = "javax_imageio_jpeg_image_1.0";
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", String.valueOf(restartInterval));
            IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
            markers.insertBefore(dri, markers.getFirstChild());
            meta.setFromTree(format, root);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(PICTURE, null, meta), param);
        }
        return out.toByteArray();
    }

    /** Pushes the packets in order; only the last may complete a frame. */
    private static Rfc2435Depacketizer.Frame pushAll(Rfc2435Depacketizer depack, List<byte[]> packets) {
        Rfc2435Depacketizer.Frame frame = null;
        for (byte[] p : packets) {
            // The check runs before each push, so a frame returned by any packet but the last
            // fails on the next round.
            assertNull("frame before the marker bit", frame);
            frame = depack.push(p, p.length);
        }
        return frame;
    }

    /** The frame decodes to exactly the pixels of the JPEG that was sent. */
    private static void assertSentPicture(byte[] sent, Rfc2435Depacketizer.Frame frame) throws IOException {
        assertNotNull("no frame", frame);
        // Compared with ImageIO's own decode of the sent file, not with PICTURE, since JPEG is
        // lossy; an exact match needs the same tables and the same scan bytes.
        BufferedImage want = ImageIO.read(new ByteArrayInputStream(sent));
        BufferedImage got = ImageIO.read(new ByteArrayInputStream(frame.data, 0, frame.length));
        assertEquals(320, got.getWidth());
        assertEquals(240, got.getHeight());
        assertArrayEquals(want.getRGB(0, 0, 320, 240, null, 0, 320), got.getRGB(0, 0, 320, 240, null, 0, 320));
    }

    @Test
    public void cameraPacketsComeBackAsTheSentPicture() throws IOException {
        byte[] jpeg = jpeg(0.75f, 0);
        // Q 255 makes the first packet carry the quantization tables themselves.
        List<byte[]> packets = StandInCamera.packetize(jpeg, 255, 0, 0);
        // More than two packets, so middle fragments with nonzero offsets are exercised.
        assertTrue(packets.size() > 2);
        assertSentPicture(jpeg, pushAll(new Rfc2435Depacketizer(), packets));
    }

    @Test
    public void rtpCsrcExtensionAndPaddingAreSkipped() throws IOException {
        byte[] jpeg = jpeg(0.75f, 0);
        List<byte[]> padded = new ArrayList<>();
        for (byte[] p : StandInCamera.packetize(jpeg, 255, 0, 0)) {
            // One CSRC, a one-word header extension and three padding bytes around the payload.
            byte[] q = new byte[p.length + 12 + 3];
            System.arraycopy(p, 0, q, 0, 12);
            // Version 2 with the padding and extension bits set and a CSRC count of 1.
            q[0] = (byte) (0x80 | 0x20 | 0x10 | 1);
            // Low byte of the extension's length in words, at 12 + 4 + 3, right after the CSRC.
            q[19] = 1;
            // The payload starts at 24 = 12 + 4 + 8.
            System.arraycopy(p, 12, q, 24, p.length - 12);
            // The last padding byte counts all 3 padding bytes, itself included.
            q[q.length - 1] = 3;
            padded.add(q);
        }
        assertSentPicture(jpeg, pushAll(new Rfc2435Depacketizer(), padded));
    }

    @Test
    public void lostOrReorderedFragmentDropsTheFrameUntilTheNextStart() throws IOException {
        byte[] jpeg = jpeg(0.75f, 0);
        Rfc2435Depacketizer depack = new Rfc2435Depacketizer();
        List<byte[]> lost = StandInCamera.packetize(jpeg, 255, 0, 0);
        // Without the second packet, the third packet's offset no longer matches the bytes
        // collected, so the frame is dropped.
        lost.remove(1);
        assertNull(pushAll(depack, lost));
        List<byte[]> reordered = StandInCamera.packetize(jpeg, 255, 100, 9000);
        // Swapping packets 1 and 2 causes the same mismatch.
        reordered.add(1, reordered.remove(2));
        assertNull(pushAll(depack, reordered));
        // A complete frame after two spoiled ones must still come out whole, since each offset-0
        // packet starts afresh.
        assertSentPicture(jpeg, pushAll(depack, StandInCamera.packetize(jpeg, 255, 200, 18000)));
    }

    @Test
    public void standardTablesByQAndRestartMarkersGiveTheSentPicture() throws IOException {
        // Q 50 asks for the Annex K tables as they stand, which the quality-0.5 JPEG used.
        byte[] standard = jpeg(0.5f, 0);
        // At Q 50 the scale is 200 − 2 × 50 = 100, so each entry (x × 100 + 50) / 100 stays x, the
        // same tables the quality-0.5 file holds.
        assertSentPicture(standard, pushAll(new Rfc2435Depacketizer(), StandInCamera.packetize(standard, 50, 0, 0)));
        byte[] restart = jpeg(0.75f, 4);
        List<byte[]> packets = StandInCamera.packetize(restart, 255, 0, 0);
        // Byte 16 is the payload's type field. 65 is 4:2:0 type 1 plus 64, the variant that adds
        // the restart header.
        assertEquals(65, packets.get(0)[12 + 4]);
        assertSentPicture(restart, pushAll(new Rfc2435Depacketizer(), packets));
    }
}
