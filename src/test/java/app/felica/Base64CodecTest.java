/*
 * Checks Base64Codec against the JDK's MIME encoder on a 640-byte image, and checks that decode
 * skips CR and LF.
 */
package app.felica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ic_info image goes out through encode; expect_ic_info comes back through decode. */
@RunWith(RobolectricTestRunner.class)
public class Base64CodecTest {

    @Test
    public void icInfoImageRoundTripsAndLineBreaksAreSkipped() {
        byte[] image = new byte[640];
        // 640 bytes give more than 76 characters, so the encoder's line breaks are compared as
        // well.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        String text = Base64Codec.encode(image);
        assertEquals(java.util.Base64.getMimeEncoder().encodeToString(image), text);
        assertArrayEquals(image, Base64Codec.decode(text));
        // Once the breaks are dropped, decode gives the four bytes 1, 2, 3, 4.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Base64Codec.decode("AQ\r\nID\nBA=="));
    }
}
