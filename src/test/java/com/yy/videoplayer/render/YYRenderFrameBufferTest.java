package com.yy.videoplayer.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.engine.StreamSource;
import com.yy.videoplayer.videoview.VideoPosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YYRenderFrameBufferTest {
    private static final long GROUP = 9;
    private static final long STREAM = (5L << 32) | 77;

    /** A 4x2 I420 frame: Y 0..7, U 100, 101, V 200, 201. */
    private static byte[] frame() {
        return new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 100, 101, (byte) 200, (byte) 201};
    }

    @After
    public void tearDown() {
        YYVideoLibMgr.instance().setVideoLibListener(null);
        StateMonitor.instance().setStateListener(null);
    }

    @Test
    public void linkedBufferTakesTheStreamsFramesAndHandsThemOn() {
        final List<String> heard = new ArrayList<String>();
        YYVideoLibMgr.instance().setVideoLibListener(new LibListener() {
            @Override
            public void onFirstDecodedFrame(long streamId, long pts, long tick) {
                heard.add("first " + pts);
            }

            @Override
            public void onDecodedFrameData(long streamId, int width, int height, byte[] data, int length, int pts) {
                heard.add("data " + streamId + " " + width + "x" + height + " " + pts + " "
                        + Arrays.toString(Arrays.copyOf(data, length)));
            }
        });
        YYRenderFrameBuffer buffer = new YYRenderFrameBuffer(true);
        assertTrue(buffer.linkToStream(GROUP, STREAM));
        assertFalse(buffer.hasFrame());

        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 40);
        assertTrue(buffer.hasFrame());
        assertTrue(buffer.checkDataComplete());
        assertEquals(40, buffer.getCurFramePts());
        assertEquals(YYRenderFrameBuffer.FORMAT_I420, buffer.getFrameFormat());
        assertEquals(Arrays.asList(0, 8, 10, 2, 1), Arrays.asList(buffer.getOffsetY(), buffer.getOffsetU(),
                buffer.getOffsetV(), buffer.getWidthUV(), buffer.getHeightUV()));
        ByteBuffer data = buffer.getFrame();
        assertEquals(101, data.get(9));
        assertEquals((byte) 201, data.get(11));

        buffer.pushVideoFrameOut();
        assertFalse(buffer.hasFrame());
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 80);
        assertEquals(Arrays.asList("first 40", "data 5 4x2 40 [0, 1, 2, 3, 4, 5, 6, 7, 100, 101, -56, -55]"), heard);

        YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
        assertTrue(buffer.GetCurrentPictureDataRGB565(img));
        assertEquals(Arrays.asList(4, 2, 16), Arrays.asList(img.mWidth, img.mHeight, img.mData.length));

        assertTrue(buffer.unLinkFromStream(GROUP, STREAM));
        assertFalse(buffer.hasFrame());
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 120);
        assertFalse(buffer.hasFrame());
        assertFalse(buffer.unLinkFromStream(GROUP, STREAM));
        buffer.release();
    }

    @Test
    public void framesNotTakenAreReportedAsALostRatePerSecond() throws Exception {
        final List<Float> rates = new ArrayList<Float>();
        StateMonitor.instance().setStateListener(new StateListener() {
            @Override
            public void onRenderLostRate(long streamId, float lostPerSecond) {
                rates.add(lostPerSecond);
            }
        });
        YYRenderFrameBuffer buffer = new YYRenderFrameBuffer(false);
        buffer.linkToStream(GROUP, STREAM);
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 40);
        assertEquals(YYRenderFrameBuffer.FORMAT_RGB565, buffer.getFrameFormat());
        buffer.getFrame();
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 80);
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 120);
        assertTrue(buffer.getMissRenderFlag());
        assertTrue(rates.isEmpty());

        // Open the window 6 s ago: the first frame and the untaken 80 and 120 make 3 misses.
        Field start = YYRenderFrameBuffer.class.getDeclaredField("mLastStatisticsTime");
        start.setAccessible(true);
        start.setLong(buffer, System.currentTimeMillis() - 6000);
        StreamSource.deliverFrame(STREAM, 4, 2, frame(), 160);
        assertEquals(1, rates.size());
        assertEquals(0.5f, rates.get(0), 0.01f);
        buffer.release();
    }

    /** The host's side of YYVideoLibMgr, hearing nothing unless a test overrides it. */
    private static class LibListener implements YYVideoLibMgr.VideoLibListener {
        public void onFirstFrameSeeNotify(long userGroupId, long streamId, long costMs) {
        }

        public void onCoefficientOfVariationOfRenderInterval(long userGroupId, long streamId, long intervalMs, double coefficient) {
        }

        public void onVideoRenderNotify(List<VideoRenderNotify> notifies) {
        }

        public void onFirstDecodedFrame(long streamId, long pts, long tick) {
        }

        public void onDecodedFrameData(long streamId, int width, int height, byte[] data, int length, int pts) {
        }

        public void onFirstFrameRenderNotify(long userGroupId, long streamId, long ts, long costMs, int frames) {
        }
    }

    private static class StateListener implements StateMonitor.StateListener {
        public void onRenderLostRate(long streamId, float lostPerSecond) {
        }

        public void onMultiVideoOriginPosition(VideoPosition[] positions, VideoPosition background) {
        }

        public void onMultiVideoSurfaceChangePosition(VideoPosition[] positions, VideoPosition background) {
        }

        public void onPts(long streamId, int pts) {
        }

        public void onFirstFrameRendered(long streamId, long tick) {
        }

        public void onClearPts(long streamId) {
        }

        public void onRenderFrameRate(long streamId, int frames) {
        }

        public void onAddView(long streamId, int index, VideoConstant.ViewType viewType, String name) {
        }

        public void onRemoveView(long streamId) {
        }
    }
}
