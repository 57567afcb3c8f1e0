/*
 * Tests ImageUtil: mapping numeric format codes to names, and repacking NV12 or row-padded frames
 * into packed I420 byte arrays. The conversion test first asserts that the video library reports
 * itself loaded.
 */
package com.yy.videoplayer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.videoplayer.decoder.YYVideoLibMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void formatCodesHaveTheirNames() {
        // Codes 0 to 3 and 36 have names; 4, -1 and other codes give an empty string.
        assertEquals("NV12", ImageUtil.getImageFormatName(1));
        assertEquals("NV21", ImageUtil.getImageFormatName(0));
        assertEquals("I420", ImageUtil.getImageFormatName(2));
        assertEquals("YV12", ImageUtil.getImageFormatName(3));
        assertEquals("RGBA", ImageUtil.getImageFormatName(36));
        assertEquals("", ImageUtil.getImageFormatName(4));
        assertEquals("", ImageUtil.getImageFormatName(-1));
    }

    @Test
    public void nv12AndStridedI420BecomePackedI420() {
        assertTrue(YYVideoLibMgr.instance().isLibraryLoaded());
        // 4x2 NV12: the chroma row U0 V0 U1 V1 becomes U0 U1, then V0 V1.
        byte[] y = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] uv = {10, 20, 11, 21};
        // Converts in place: the luma array is left as it was, and the interleaved chroma becomes
        // all U bytes followed by all V bytes.
        ImageUtil.NV12ToYUV420(y, uv, 4, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, y);
        assertArrayEquals(new byte[] {10, 11, 20, 21}, uv);

        // 2x2 NV12 with rows of 4 bytes: the padding (99) goes.
        y = new byte[] {1, 2, 99, 99, 3, 4, 99, 99};
        uv = new byte[] {10, 20, 99, 99};
        ImageUtil.NV12ToYUV420WithStride(y, uv, 2, 2, 4);
        // Only the packed prefix of each array is checked; the bytes after it are not.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(y, 4));
        assertArrayEquals(new byte[] {10, 20}, Arrays.copyOf(uv, 2));

        // 2x2 I420 with Y rows of 4 bytes and chroma rows of 2.
        byte[] strided = {1, 2, 99, 99, 3, 4, 99, 99, 10, 99, 20, 99};
        byte[] packed = new byte[6];
        // The packed output takes 2*2 luma bytes plus one U and one V byte, 6 in all.
        ImageUtil.YUV420ToYUV420WithStride(strided, packed, 2, 2, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 10, 20}, packed);
    }
}
