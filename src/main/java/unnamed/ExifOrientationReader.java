/*
 * Reads a JPEG file's Exif orientation and turns it into a rotation angle using a fixed table,
 * returning 0 whenever the data is absent or not shaped as expected. The scan checks the
 * start-of-image marker and steps over segments by their length fields until it reaches APP1. It
 * then verifies the Exif header and reads the TIFF header in either byte order. Finally it walks
 * the first directory's entries looking for the orientation tag, and returns as soon as it finds
 * it.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class ExifOrientationReader {

    private static final int  SOI_MARKER = 0xFFD8;
    private static final int APP1_MARKER = 0xFFE1;

    private static final int ORIENTATION_TAG = 0x0112;

    /**
     * Indexed by orientation minus 1: values 1–2 give 0, 3–4 give 180, 5–6 give 90 and 7–8 give
     * -90. For example, orientation 6 reads index 5, which is 90.
     */
    private static final int[] ORIENTATION_ROTATIONS = {
        0,0, 180,180, 90,90, -90,-90
    };

    // markers that end the search for the APP1 segment without a result
    private static final int[] SKIP_MARKERS = {
        0xFFDB, 0xFFC4, 0xFFDD, 0xFFC0, 0xFFC1, 0xFFC2, 0xFFC3, 0xFFDA
    };


    public static int getExifOrientation(File file) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        int orientation = 0;
        // Marker bytes are combined big-endian. Any first marker other than start-of-image means
        // the file is not read as JPEG.
        int marker = (in.read() << 8) | in.read();

        if (marker != SOI_MARKER) {
            in.close();
            return 0;
        }

        // Each pass reads one marker. APP1 ends the loop, a listed marker ends the search with 0,
        // and any other segment is skipped using its length field.
        while (true) {
            int high = in.read();
            int low = in.read();

            if (high == -1 || low == -1) {
                in.close();
                return 0;
            }

            marker = (high << 8) | low;

            if (marker == APP1_MARKER)
                break;

            for (int i=0; i < SKIP_MARKERS.length; i++) {
                if (marker == SKIP_MARKERS[i]) {
                    in.close();
                    return 0;
                }
            }

            high = in.read();
            low = in.read();

            if (high == -1 || low == -1) {
                in.close();
                return 0;
            }

            // The length field counts its own two bytes, so 0x0010 leaves 14 bytes of payload to
            // skip.
            int len = ((high << 8) | low) - 2;

            // skip can pass fewer bytes than requested, so the loop repeats until the remaining
            // count reaches zero.
            while (len > 0) {
                long skipped = in.skip(len);

                if (skipped == -1) {
                    in.close();
                    return 0;
                }

                len -= skipped;
            }
        }

        // skip APP1 length
        int lengthHigh = in.read();
        int lengthLow = in.read();

        if (lengthHigh == -1 || lengthLow == -1) {
            in.close();
            return 0;
        }

        // check for Exif\0\0 char sequence
        if ((char) in.read() != 'E' ||
            (char) in.read() != 'x' ||
            (char) in.read() != 'i' ||
            (char) in.read() != 'f' ||
            in.read() != 0 ||
            in.read() != 0) {
            in.close();
            return 0;
        }

        // 'II' marks little-endian TIFF data and 'MM' marks big-endian. The two branches differ
        // only in the order in which bytes are assembled.
        int byteOrder1 = in.read(), byteOrder2 = in.read();
        int offset;

        if (byteOrder1 == 'I' && byteOrder2 == 'I') {
            // next byte must be 42, unsigned short, LSB ordering
            if (in.read() != 42 || in.read() != 0) {
                in.close();
                return 0;
            }

            // skip offset
            offset = in.read() |
                    (in.read() << 8) |
                    (in.read() << 16) |
                    (in.read() << 24);
            // The offset counts from the start of the TIFF header, and 8 of its bytes (byte order,
            // 42, offset) are already read. An offset of 8 therefore skips nothing, and 20 skips
            // 12.
            offset -= 8;

            while (offset > 0) {
                offset -= in.skip(offset);
            }

            // read directory count, low order byte then high order byte
            int directories = in.read() | (in.read() << 8);

            // iterate over each directory
            for (int i = 0; i < directories; i++) {

                // check the type
                int tag = in.read() | (in.read() << 8);

                if (tag != ORIENTATION_TAG) {
                    // ignore directory
                    int len = 10;

                    while (len > 0)
                        len -= in.skip(len);

                    continue;
                }

                int format = in.read() | (in.read() << 8);

                // Format 3 is an unsigned 16-bit value. Any other format for the orientation tag
                // gives 0.
                if (format != 3) {
                    in.close();
                    return 0;
                }

                // length must be 1
                int len = in.read() | (in.read() << 8) |
                        (in.read() << 16) | (in.read() << 24);

                if (len != 1) {
                    in.close();
                    return 0;
                }

                int valueByte1, valueByte2;
                // With a count of 1, the value is in the first two bytes of the entry's value
                // field. Bytes 0x06 0x00 give orientation 6.
                valueByte1 = in.read();
                valueByte2 = in.read();

                orientation = valueByte1 | (valueByte2 << 8);

                break;
            }

        } else if (byteOrder1 == 'M' && byteOrder2 == 'M') {
            // next byte must be 42, unsigned short, MSB ordering
            if (in.read() != 0 || in.read() != 42) {
                in.close();
                return 0;
            }

            // skip offset
            offset = (in.read() << 24) |
                    (in.read() << 16) |
                    (in.read() << 8) |
                    in.read();
            // Same header arithmetic as the little-endian branch, with the offset assembled most
            // significant byte first.
            offset -= 8;

            while (offset > 0) {
                offset -= in.skip(offset);
            }

            // read directory count, high order byte then low order byte
            int directories = (in.read() << 8) | in.read();

            // iterate over each directory
            for (int i = 0; i < directories; i++) {

                // check the type
                int tag = (in.read() << 8) | in.read();

                if (tag != ORIENTATION_TAG) {
                    // ignore directory
                    int len = 10;

                    while (len > 0)
                        len -= in.skip(len);

                    continue;
                }

                int format = (in.read() << 8) | in.read();

                if (format != 3) {
                    in.close();
                    return 0;
                }

                // length must be 1
                int len = (in.read() << 24) | (in.read() << 16) |
                        (in.read() << 8) | in.read();

                if (len != 1) {
                    in.close();
                    return 0;
                }

                int valueByte1, valueByte2;
                valueByte1 = in.read();
                valueByte2 = in.read();

                // Big-endian assembly: bytes 0x00 0x06 give orientation 6.
                orientation = (valueByte1 << 8) | valueByte2;

                break;
            }

        } else {
            in.close();
            return 0;
        }

        in.close();

        // Orientation stays 0 when the tag is never found, and values outside 1–8 also return 0.
        // So 0 means both "no rotation" and "no usable data".
        if (orientation < 1 || 8 < orientation)
            return 0;

        return ORIENTATION_ROTATIONS[orientation-1];
    }
}
