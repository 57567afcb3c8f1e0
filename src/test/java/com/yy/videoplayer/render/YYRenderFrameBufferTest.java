/*
 * Tests YYRenderFrameBuffer on its own, without a renderer. A buffer is linked to a stream id,
 * takes frames delivered through StreamSource, exposes their plane layout and data, and empties
 * once the frame is pushed out or the stream unlinked. A second test checks that frames left
 * untaken add up to an onRenderLostRate notice once a statistics window closes. Notices are
 * recorded by the Heard rule from GLVideoRenderMultiVideoTest.
 */
package com.yy.videoplayer.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.videoplayer.engine.StreamSource;
import com.yy.videoplayer.stat.VideoDataStatHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YYRenderFrameBufferTest {
    private static final long GROUP = 9;
    /**
     * The stream id carries 5 in its upper 32 bits and 77 in its lower ones, (5 << 32) | 77 =
     * 21474836557. The onDecodedFrameData notice reports 5 as its first value.
     */
    private static final long STREAM = (5L << 32) | 77;

    /** A 4x2 I420 frame: Y 0..7, U 100, 101, V 200, 201. */
    private static byte[] frame() {
        // A 4x2 I420 frame takes 8 + 2 + 2 = 12 bytes. (byte) 200 and (byte) 201 wrap to -56 and
        // -55.
        return new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 100, 101, (byte) 200, (byte) 201};
    }

    @Rule
    public final GLVideoRenderMultiVideoTest.Heard heard = new GLVideoRenderMultiVideoTest.Heard();

    @Test
    public void linkedBufferTakesTheStreamsFramesAndHandsThemOn() {
        // Built with true, the buffer keeps frames as FORMAT_I420. The next test builds one with
        // false and gets FORMAT_RGB565.
        YYRenderFrameBuffer buffer = new YYRenderFrameBuffer(true);
        // Linking returns true the first time; once unlinked, a second unlink returns false.
        assertTrue(buffer.linkToStream(GROUP, STREAM));
        assertFalse(buffer.hasFrame());

        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 40);
        assertTrue(buffer.hasFrame());
        assertTrue(buffer.checkDataComplete());
        assertEquals(40, buffer.getCurFramePts());
        assertEquals(YYRenderFrameBuffer.FORMAT_I420, buffer.getFrameFormat());
        // U starts after 4*2 = 8 luma bytes, and V after 2*1 = 2 U bytes at offset 10. Each chroma
        // plane is 2x1, half of 4x2 both ways.
        assertEquals(Arrays.asList(0, 8, 10, 2, 1), Arrays.asList(buffer.getOffsetY(), buffer.getOffsetU(),
                buffer.getOffsetV(), buffer.getWidthUV(), buffer.getHeightUV()));
        ByteBuffer data = buffer.getFrame();
        // Index 9 is the second U byte and index 11 the second V byte, so the frame is held in
        // delivery order.
        assertEquals(101, data.get(9));
        assertEquals((byte) 201, data.get(11));

        // Pushing the frame out empties the buffer, so the frame with pts 80 is the next one it
        // takes.
        buffer.pushVideoFrameOut();
        assertFalse(buffer.hasFrame());
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 80);
        // The first decoded frame is reported once, for pts 40, and never again for later frames.
        assertEquals(1, heard.count("onFirstDecodedFrame " + STREAM + " 40"));
        assertEquals(1, heard.count("onDecodedFrameData 5 4 2"));
        assertEquals(0, heard.count("onFirstDecodedFrame " + STREAM + " 80"));

        YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
        // The RGB565 copy is 4x2 pixels at 2 bytes each, 16 bytes with no row padding.
        assertTrue(buffer.GetCurrentPictureDataRGB565(img));
        assertEquals(Arrays.asList(4, 2, 16), Arrays.asList(img.mWidth, img.mHeight, img.mData.length));

        // The host's frame-time samples of the stream go with the link: a new link starts afresh.
        for (int i = 0; i < 4; i++) VideoDataStatHelper.addPtsToList(STREAM, i);
        // Four pts samples are enough for getFluency to give a value of zero or more. Unlinking
        // drops them, and the result goes back to -1.
        assertTrue(VideoDataStatHelper.getFluency(STREAM) >= 0);
        assertTrue(buffer.unLinkFromStream(GROUP, STREAM));
        assertEquals(-1, VideoDataStatHelper.getFluency(STREAM));
        assertFalse(buffer.hasFrame());
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 120);
        // After unlinking, the buffer no longer takes the stream's frames.
        assertFalse(buffer.hasFrame());
        assertFalse(buffer.unLinkFromStream(GROUP, STREAM));
        buffer.release();
    }

    @Test
    public void framesNotTakenAreReportedAsALostRatePerSecond() throws Exception {
        YYRenderFrameBuffer buffer = new YYRenderFrameBuffer(false);
        buffer.linkToStream(GROUP, STREAM);
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 40);
        assertEquals(YYRenderFrameBuffer.FORMAT_RGB565, buffer.getFrameFormat());
        buffer.getFrame();
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 80);
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 120);
        // Frames 80 and 120 arrive without being taken, which sets the miss flag. No rate is
        // reported until the window closes.
        assertTrue(buffer.getMissRenderFlag());
        assertEquals(0, heard.count("onRenderLostRate"));

        // Open the window 6 s ago: the first frame and the untaken 80 and 120 make 3 misses.
        Field start = YYRenderFrameBuffer.class.getDeclaredField("mLastStatisticsTime");
        start.setAccessible(true);
        start.setLong(buffer, System.currentTimeMillis() - 6000);
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 160);
        assertEquals(1, heard.count("onRenderLostRate " + STREAM));
        String rate = heard.last("onRenderLostRate " + STREAM);
        // The rate is the last token of the line: 3 misses over 6 s gives 0.5 per second, within
        // 0.01.
        assertEquals(0.5f, Float.parseFloat(rate.substring(rate.lastIndexOf(' ') + 1)), 0.01f);
        buffer.release();
    }
}
