/*
 * Tests GLVideoRenderMultiVideo by calling its GL callbacks by hand with null GL objects, under
 * Robolectric's native graphics. Each test lays out slots, sizes the surface, links stream ids to
 * slot indexes and pushes one-colour I420 frames through StreamSource.deliverFrame. It then calls
 * onDrawFrame and checks the notices the Heard rule recorded, along with the centre pixel of each
 * slot's bitmap. Heard installs one dynamic proxy as the state, video-lib and video-info listener
 * and turns each call into a text line. Tests poll for those lines for up to 5 s instead of
 * checking once. The slots, rect and i420 helpers build layouts and frames, and other test classes
 * import them.
 */
package com.yy.videoplayer.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.engine.StreamSource;
import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.videoplayer.videoview.VideoPosition;
import com.yy.videoplayer.videoview.YMultiVideoViewParams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLVideoRenderMultiVideoTest {
    /**
     * RED and WHITE are 8x4 one-colour I420 frames that i420 builds from a Y, U and V value; other
     * test classes import them as the pictures they deliver.
     */
    public static final byte[] RED = i420(81, 90, 240);
    public static final byte[] WHITE = i420(235, 128, 128);

    /**
     * JUnit runs before() ahead of each test and after() once it ends, so the listeners are this
     * test's proxy only while the test runs.
     */
    @Rule
    public final Heard heard = new Heard();

    @Test
    public void twoSlotsAreLaidOutDrawnAndPicturedUntilUnlinkedOrRebuilt() throws Exception {
        // slots places slot 0 at (0,100) and slot 1 at (360,400), each 360x300, in coordinates
        // counted down from the top.
        YMultiVideoViewParams params = slots(2, 360, 300);
        params.background = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The background is given as (0,200) at 720x600 in top-down coordinates, and it is
        // expected back after the surface change at y 1280-200-600 = 480.
        params.backgroudPosition = rect(0, 200, 720, 600);
        GLVideoRenderMultiVideo render = new GLVideoRenderMultiVideo(null, true, params);
        render.onSurfaceCreated(null, null);
        // Sizing the surface to 720x1280 makes the renderer report slot and background positions
        // in GL coordinates. Slot 0 at y 100 with height 300 becomes 1280-100-300 = 880, and slot
        // 1 at y 400 becomes 580.
        render.onSurfaceChanged(null, 720, 1280);
        // GL counts y up from the bottom: y = 1280 - y - height.
        heard.await(1, "onMultiVideoSurfaceChangePosition 0,880,360,300 360,580,360,300 0,480,720,600");

        // Stream 201 goes to slot 0 and 202 to slot 1, both under the first argument 1, which
        // comes back as the first value of onFirstFrameSeeNotify.
        render.linkToStream(1, 201, 0);
        render.linkToStream(1, 202, 1);
        // deliverFrame takes the stream id, width 8, height 4, the I420 bytes and a pts of 10. The
        // notices report that pts.
        StreamSource.deliverFrame(201, 8, 4, RED, 10);
        StreamSource.deliverFrame(202, 8, 4, WHITE, 20);
        render.onDrawFrame(null);
        // Drawing takes the waiting frame, so the renderer's frame buffer is empty again
        // afterwards.
        assertFalse(render.getRenderFrameBuffer().hasFrame());
        heard.await(1, "onPts 201 10", "onPts 202 20", "onFirstFrameRendered 201",
                "onFirstFrameRendered 202", "onFirstFrameSeeNotify 1 201", "onFirstFrameSeeNotify 1 202");
        // getBitmapExt pictures one slot by index, and the centre pixel shows which stream's frame
        // was drawn there.
        assertEquals(Color.RED, centre(render.getBitmapExt(0)));
        assertEquals(Color.WHITE, centre(render.getBitmapExt(1)));

        // Once slot 1 is unlinked, the renderer reports onClearPts for 202, and the frame with pts
        // 40 delivered afterwards is never reported.
        render.unLinkFromStream(1, 202, 1);
        StreamSource.deliverFrame(201, 8, 4, RED, 30);
        StreamSource.deliverFrame(202, 8, 4, WHITE, 40);
        render.onDrawFrame(null);
        heard.await(1, "onPts 201 30", "onClearPts 202");
        // count matches whole lines or lines that continue after a space, so this counts only
        // notices for stream 202 with pts 40.
        assertEquals(0L, heard.count("onPts 202 40"));

        // Three slots replace the two: none is linked, so each is pictured black at its size, and
        // the old slot's buffer no longer takes its stream's frames.
        YYRenderFrameBuffer old = render.getRenderFrameBuffer();
        // The new layout has three 240x200 slots, at x 0, 240 and 480.
        render.handleUpdateMultiVideoViewParams(slots(3, 240, 200));
        StreamSource.deliverFrame(201, 8, 4, RED, 50);
        // The stream's frame with pts 50 does not reach the buffer that was current before the
        // layout change.
        assertFalse(old.hasFrame());
        Bitmap never = render.getBitmapExt(2);
        // The test compares pixel counts, 240*200 = 48000, not width and height one by one.
        assertEquals(240 * 200, never.getWidth() * never.getHeight());
        assertEquals(Color.BLACK, centre(never));
        assertEquals(Color.BLACK, centre(render.getBitmapExt(0)));
        render.release();
    }

    @Test
    public void aSingleSlotFillsTheViewOnlyWhenSizedMinusTwoByMinusTwo() throws Exception {
        // GLVideoRender is used through a GLVideoRenderMultiVideo variable, so it is a subclass
        // built with no slot layout.
        GLVideoRenderMultiVideo full = new GLVideoRender(null, true);
        GLVideoRenderMultiVideo one = new GLVideoRenderMultiVideo(null, true, slots(1, -2, 300));
        // Both renderers are created, sized and released before any notice is awaited. Heard.await
        // checks each wanted line on its own, so the order between the two renderers does not
        // matter.
        for (GLVideoRenderMultiVideo render : new GLVideoRenderMultiVideo[] {full, one}) {
            render.onSurfaceCreated(null, null);
            render.onSurfaceChanged(null, 640, 480);
            render.release();
        }
        // When no background position is given, the background is reported as 0,480,0,0 for a
        // renderer with a layout, and 0,0,0,0 for the one without.
        heard.await(1, "onMultiVideoSurfaceChangePosition 0,0,640,480 0,0,0,0",
                "onMultiVideoSurfaceChangePosition 0,80,-2,300 0,480,0,0");
    }

    @Test
    public void aGridRendererCutsItsViewportsAtTheSurfacesSizeUntilGivenALayout() throws Exception {
        Bitmap background = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Given 2 and 1 with a background, the renderer splits a 640x360 surface into two 320x360
        // tiles side by side. The background covers the whole surface.
        GLVideoRenderMultiVideo render = new GLVideoRenderMultiVideo(null, true, 2, 1, background);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 640, 360);
        heard.await(1, "onMultiVideoSurfaceChangePosition 0,0,320,360 320,0,320,360 0,0,640,360");
        render.linkToStream(1, 211, 0);
        render.linkToStream(1, 212, 1);
        StreamSource.deliverFrame(211, 8, 4, RED, 10);
        StreamSource.deliverFrame(212, 8, 4, WHITE, 20);
        render.onDrawFrame(null);
        heard.await(1, "onPts 211 10", "onPts 212 20");

        // A layout of the same count is kept from then on, across a surface change.
        render.handleUpdateMultiVideoViewParams(slots(2, 360, 300));
        // Once a layout is given, a new size places the slots by that layout instead of the grid:
        // 1280-100-300 = 880 and 1280-400-300 = 580. The background is then reported with zero
        // size at y 1280.
        render.onSurfaceChanged(null, 720, 1280);
        heard.await(1, "onMultiVideoSurfaceChangePosition 0,880,360,300 360,580,360,300 0,1280,0,0");
        render.release();
    }

    public static int centre(Bitmap b) {
        // The centre pixel is sampled at width/2 and height/2, for example (4,2) in an 8x4 bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static VideoPosition rect(int x, int y, int w, int h) {
        VideoPosition p = new VideoPosition();
        p.mX = x;
        p.mY = y;
        p.mWidth = w;
        p.mHeight = h;
        return p;
    }

    /** Slots of w x h side by side, the first at y 100, each next one 300 lower. */
    public static YMultiVideoViewParams slots(int count, int w, int h) {
        YMultiVideoViewParams p = new YMultiVideoViewParams();
        p.mTotalVideoCnt = count;
        p.mDrawPosition = new VideoPosition[count];
        for (int i = 0; i < count; i++) {
            // For example, slots(3, 240, 200) places the slots at x 0, 240, 480 and y 100, 400,
            // 700.
            p.mDrawPosition[i] = rect(w * i, 100 + 300 * i, w, h);
        }
        return p;
    }

    /** An 8x4 I420 picture of one colour. */
    static byte[] i420(int y, int u, int v) {
        // An 8x4 I420 frame takes 48 bytes: 32 luma bytes, then 8 U bytes and 8 V bytes, each
        // chroma plane being 4x2.
        byte[] p = new byte[48];
        for (int i = 0; i < 48; i++) {
            // Bytes 0-31 take the Y value, 32-39 the U value and 40-47 the V value. The cast wraps
            // values above 127 into negative bytes.
            p[i] = (byte) (i < 32 ? y : i < 40 ? u : v);
        }
        return p;
    }

    /** Waits up to 5 s for the condition. */
    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once. Otherwise it is polled every 10 ms, and the assertion fails with the given label
        // once 5000 ms have passed.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
        }
    }

    /**
     * A rule that sets itself as the host-facing listeners (and unsets them after the test), and
     * hears each notice as a line: the method's name and arguments, a position as x,y,w,h.
     */
    public static class Heard extends ExternalResource implements InvocationHandler {
        /**
         * Every read and write of lines goes through a synchronized method, so notices can be
         * added and counted from different threads.
         */
        private final List<String> lines = new ArrayList<String>();
        /**
         * The same proxy typed as IVideoInfoCallback, set in before(), for tests to pass to views
         * through setVideoInfoCallback.
         */
        public IVideoInfoCallback info;

        @Override
        protected void before() {
            // One proxy implements all three listener interfaces, so every call on any of them
            // goes to invoke on this rule.
            Object all = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                    StateMonitor.StateListener.class, YYVideoLibMgr.VideoLibListener.class,
                    IVideoInfoCallback.class}, this);
            StateMonitor.instance().setStateListener((StateMonitor.StateListener) all);
            YYVideoLibMgr.instance().setVideoLibListener((YYVideoLibMgr.VideoLibListener) all);
            info = (IVideoInfoCallback) all;
        }

        @Override
        protected void after() {
            // Only the two singleton listeners are unset here; info and the recorded lines are
            // left as they are.
            StateMonitor.instance().setStateListener(null);
            YYVideoLibMgr.instance().setVideoLibListener(null);
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            StringBuilder line = new StringBuilder(method.getName());
            // Reflection passes null args for a method with no parameters, and an empty array
            // stands in for it.
            for (Object a : args == null ? new Object[0] : args) {
                for (Object o : a instanceof Object[] ? (Object[]) a : new Object[] {a}) {
                    VideoPosition p = o instanceof VideoPosition ? (VideoPosition) o : null;
                    line.append(' ').append(p == null ? o : p.mX + "," + p.mY + "," + p.mWidth + "," + p.mHeight);
                }
            }
            lines.add(line.toString());
            return null;
        }

        /** How many lines are this one, or begin with it and a space. */
        public synchronized long count(String line) {
            // A space is added to both sides, so "onPts 202" matches "onPts 202 40" and "onPts
            // 202" but not "onPts 2020 40".
            return lines.stream().filter(l -> (l + " ").startsWith(line + " ")).count();
        }

        /** The last line heard that begins with this one and a space, or null. */
        public synchronized String last(String line) {
            // Unlike count, this needs text after the prefix. It scans every line and keeps the
            // latest match.
            String found = null;
            for (String l : lines) {
                found = l.startsWith(line + " ") ? l : found;
            }
            return found;
        }

        /**
         * Tests clear the lines before waiting for repeated notices, so lines heard earlier do not
         * count toward n.
         */
        public synchronized void clear() {
            lines.clear();
        }

        /** Waits up to 5 s until each line has been heard n times. */
        public void await(int n, String... wanted) throws InterruptedException {
            // Each line gets its own 5 s limit, so waiting for several lines can take longer than
            // 5 s in all.
            for (String line : wanted) {
                GLVideoRenderMultiVideoTest.await(() -> count(line) >= n, line);
            }
        }
    }
}
