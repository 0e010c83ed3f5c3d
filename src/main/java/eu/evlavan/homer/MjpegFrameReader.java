/*
 * Reads an MJPEG stream one frame at a time and decodes each frame into a Bitmap. readFrame marks
 * the stream, then scans for the frame start sequence to measure the header. It rewinds and parses
 * the header as properties to get Content-Length. If that value is missing or not a number, it
 * instead scans on for the frame end sequence. It then rewinds again, skips the header and reads
 * exactly frameLength bytes.
 */
package eu.evlavan.homer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class MjpegFrameReader extends DataInputStream {
    private byte[] frameEnd = {(byte) 0xFF, (byte) 0xD9};
    private int frameLength = 0;
    private byte[] frameStart = {(byte) 0xFF, (byte) 0xD8};

    protected MjpegFrameReader(InputStream in) {
        // The 40100-byte buffer matches the mark limit and the scan limit, so bytes scanned after
        // mark can still be rewound.
        super(new BufferedInputStream(in, 40100));
    }

    // returns the number of bytes read up to and including the sequence, or -1
    private static int findSequence(DataInputStream stream, byte[] sequence) throws IOException {
        int c = 0;
        int match = 0;
        for (int i=0; i<40100; ++i) {
            // The cast makes the unsigned read comparable with the signed sequence bytes: 255
            // becomes -1, which equals (byte) 0xFF. End of stream throws EOFException.
            c = (byte) stream.readUnsignedByte();
            if (c == sequence[match]) {
                ++match;
                if (match == sequence.length) return i+1;
            } else {
                match = 0;
            }
        }
        return -1;
    }

    public Bitmap readFrame() throws IOException {
        mark(40100);
        int headerLen = findSequence(this, this.frameStart);
        if (headerLen < 0) {
            // no frame start within the mark limit: the scanned bytes are skipped
            throw new IOException("No frame start");
        } else {
            // Subtracting the sequence length leaves only the bytes before the frame start, so the
            // start sequence stays part of the frame data.
            headerLen -= this.frameStart.length;
        }
        reset();
        byte[] header = new byte[headerLen];
        readFully(header);
        try {
            ByteArrayInputStream headerIn = new ByteArrayInputStream(header);
            Properties props = new Properties();
            props.load(headerIn);
            // Properties treats the colon as a separator, so a "Content-Length: 1234" line gives
            // 1234. A missing key hands null to parseInt, which throws NumberFormatException and
            // takes the fallback.
            this.frameLength = Integer.parseInt(props.getProperty("Content-Length"));
        } catch (NumberFormatException nfe) {
            // After readFully(header) the stream sits on the frame start sequence, so this count
            // runs from the start sequence through the end sequence inclusive.
            this.frameLength = findSequence(this, this.frameEnd);
            if (this.frameLength < 0) {
                throw new IOException("No frame end");
            }
        }

        reset();
        byte[] frameData = new byte[this.frameLength];
        // Rewinding to the mark and skipping the header leaves the stream on the first byte of the
        // frame.
        skipBytes(headerLen);
        readFully(frameData);
        // decodeStream returns null for bytes it can't decode; the render thread skips such
        // frames.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
    }
}
