/*
 * Tests the multi-slot view, which draws its slots on its own render thread, named
 * YVideoViewMultiVideo, as vsync ticks from VsyncRelay reach it. A before and after pair restarts
 * the relay for each test and waits until it ticks. MultiView reuses the counting Holder and
 * records each slot's destination. Drawing is asynchronous, so checks poll through await, and show
 * waits for the render thread to use the holder before it plays the surface callbacks and links
 * slots. The tests cover per-slot screenshots, scale modes and moves, unlinked and never-linked
 * slots, slot count changes, the grid constructor and a view laid out after its surface.
 */
package com.yy.videoplayer.videoview;

import static com.yy.videoplayer.videoview.YVideoViewExtTest.GREEN;
import static com.yy.videoplayer.videoview.YVideoViewExtTest.MAGENTA;
import static com.yy.videoplayer.videoview.YVideoViewExtTest.frame;
import static com.yy.videoplayer.videoview.YVideoViewExtTest.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.engine.StreamSource;
import com.yy.videoplayer.videoview.YVideoViewExtTest.Holder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YVideoViewMultiVideoTest {

    @Before
    public void readyVsyncRelay() throws InterruptedException {
        // Exit first, so the relay probed below is not one left over from an earlier test.
        exitVsyncRelay();
        // The relay drops registrations made before its thread is ready: wait until it ticks.
        final CountDownLatch tick = new CountDownLatch(1);
        VsyncRelay.VsyncNotifier probe = time -> tick.countDown();
        // Each 100 ms wait without a tick registers the probe again, for up to 50 rounds, about 5
        // seconds.
        for (int i = 0; i < 50 && !tick.await(100, TimeUnit.MILLISECONDS); i++)
            VsyncRelay.getInstance().RegisterVsyncNotifier(probe);
        VsyncRelay.getInstance().UnRegisterVsyncNotifier(probe);
    }

    @After
    public void exitVsyncRelay() {
        // Robolectric resets loopers between tests: a relay left from one would tick no more.
        VsyncRelay.Exit();
    }

    static class MultiView extends YVideoViewMultiVideo {
        private Holder holder; // set from the render thread during construction
        /**
         * Maps slot index to destination as left, top, right, bottom; it is a concurrent map
         * because the render thread writes it while the test thread reads it.
         */
        final Map<Integer, Rect> drawn = new ConcurrentHashMap<Integer, Rect>();

        MultiView(YMultiVideoViewParams params) { super(RuntimeEnvironment.getApplication(), params); }

        MultiView(int rows, int cols, Bitmap background) {
            super(RuntimeEnvironment.getApplication(), rows, cols, background);
        }

        MultiView() { super(RuntimeEnvironment.getApplication(), true); }

        @Override
        public synchronized Holder getHolder() { return holder != null ? holder : (holder = new Holder()); }

        @Override
        public void drawCanvas(int index, int x, int y, int width, int height, int realWidth) {
            // This drawCanvas receives x, y, width and height, so the rectangle adds the size to
            // the origin.
            drawn.put(index, new Rect(x, y, x + width, y + height));
            super.drawCanvas(index, x, y, width, height, realWidth);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then fails if the 5 s deadline has passed, otherwise sleeps 10 ms
        // and checks again.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    static YMultiVideoViewParams params(int x0, int y0) {
        YMultiVideoViewParams p = new YMultiVideoViewParams();
        p.mTotalVideoCnt = 2;
        p.mDrawPosition = new VideoPosition[2];
        for (int i = 0; i < 2; i++) {
            VideoPosition v = p.mDrawPosition[i] = new VideoPosition();
            v.mIndex = i;
            // Two 40x20 slots: slot 0 at (x0, y0) and slot 1 at (40, 0). With (0, 0) they sit side
            // by side across an 80x20 surface.
            v.mX = i == 0 ? x0 : 40;
            v.mY = i == 0 ? y0 : 0;
            v.mWidth = 40;
            v.mHeight = 20;
        }
        return p;
    }

    /** A view whose render thread ticks, with an 80x20 surface and its slots linked to streams. */
    static MultiView linkedView(final long... streams) throws InterruptedException {
        final MultiView view = new MultiView(params(0, 0));
        show(view, 80, 20, streams);
        return view;
    }

    /** Two more posts: a whole draw tick has run since the call. */
    static void awaitTicks(final MultiView view) throws InterruptedException {
        final int posts = view.getHolder().posts.get();
        // Used after erasing the screen, so the pixels checked next have been repainted rather
        // than left over.
        await(() -> view.getHolder().posts.get() >= posts + 2);
    }

    /** Shows the view on a surface of the given size once vsyncs reach it, and links its slots. */
    static void show(final MultiView view, int width, int height, final long... streams) throws InterruptedException {
        // The render thread sets drawer when it first locks the canvas, which shows that ticks
        // reach the view.
        await(() -> view.getHolder().drawer != null);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, width, height);
        for (int i = 0; i < streams.length; i++) view.linkToStreamExt(9, streams[i], i);
        // Waits until the last slot reports its link; with no streams there is nothing to wait
        // for.
        await(() -> streams.length == 0 || view.isLinkToVideo(9, streams[streams.length - 1], streams.length - 1));
    }

    /**
     * Reads the holder's 80x40 bitmap, where only the part of the surface inside it can be seen.
     */
    static int pixel(MultiView view, int x, int y) { return view.getHolder().screen.getPixel(x, y); }

    @Test
    public void slotsShowTheirStreamsOnVsyncAndScreenshotsGiveEachSlotsFrame() throws Exception {
        final MultiView view = linkedView(201, 202);
        StreamSource.deliverFrame(201, 16, 8, frame(16, 8, GREEN, MAGENTA), 0);
        StreamSource.deliverFrame(202, 16, 8, frame(16, 8, MAGENTA, MAGENTA), 0);
        // Slot 0 spans x 0 to 39 and slot 1 x 40 to 79. A 16x8 picture has the same 2:1 shape as a
        // 40x20 slot and fills it, so x 4 is slot 0's green half, x 36 its magenta half and x 44
        // lies in slot 1.
        await(() -> is(pixel(view, 4, 10), Color.GREEN) && is(pixel(view, 36, 10), Color.MAGENTA)
                && is(pixel(view, 44, 10), Color.MAGENTA));
        assertEquals("YVideoViewMultiVideo", view.getHolder().drawer.getName());

        // Each slot's screenshot has the size of its own picture, 16x8.
        Bitmap first = view.getVideoScreenshotExt(0), second = view.getVideoScreenshotExt(1);
        assertEquals("16x8", first.getWidth() + "x" + first.getHeight());
        YVideoViewExtTest.assertGreenMagenta(first);
        assertTrue(is(second.getPixel(2, 4), Color.MAGENTA));

        // A taller picture in slot 1 leaves slot 0 drawn whole, at its own height.
        StreamSource.deliverFrame(202, 16, 16, frame(16, 16, MAGENTA, MAGENTA), 0);
        view.getHolder().screen.eraseColor(0);
        awaitTicks(view);
        // y 16 lies inside slot 0's 20 rows, which shows that slot 0 kept its full height.
        assertTrue(is(pixel(view, 4, 16), Color.GREEN));

        Thread renderer = view.getHolder().drawer;
        view.release();
        renderer.join(5000);
        assertFalse(renderer.isAlive());
        assertTrue(view.isReleased());
    }

    @Test
    public void slotsScaleAndMoveOnTheirOwnAndUnlinkedOrNeverLinkedSlotsAreNotDrawn() throws Exception {
        final MultiView view = linkedView(211);
        Bitmap never = view.getVideoScreenshotExt(1);
        // A slot never linked gives a screenshot at the slot's 40x20 size, filled black.
        assertEquals("40x20", never.getWidth() + "x" + never.getHeight());
        assertEquals(Color.BLACK, never.getPixel(20, 10));

        // A square picture: fit in slot 0, then fill in slot 1 once its mode is changed.
        view.linkToStreamExt(9, 212, 1);
        view.setScaleModeEx(1, ScaleMode.FillParent);
        final byte[] square = frame(16, 16, GREEN, GREEN);
        // Frames are redelivered on each poll until slot 1 is drawn with its new link and mode.
        await(() -> {
            StreamSource.deliverFrame(211, 16, 16, square, 0);
            StreamSource.deliverFrame(212, 16, 16, square, 0);
            return new Rect(40, 0, 80, 20).equals(view.drawn.get(1));
        });
        // A 16x16 picture in slot 0's starting mode fits the 20-pixel height at 20x20, centred at
        // x (40 - 20) / 2 = 10.
        assertEquals(new Rect(10, 0, 30, 20), view.drawn.get(0));

        view.unLinkFromStreamExt(9, 212, 1);
        await(() -> !view.isLinkToVideo(9, 212, 1));
        view.getHolder().screen.eraseColor(0);
        awaitTicks(view);
        assertTrue(is(pixel(view, 20, 10), Color.GREEN));
        // The unlinked slot 1 is no longer painted, so its erased pixels stay 0.
        assertEquals(0, pixel(view, 60, 10));

        // The same slot count, with a background placed below slot 0's old place.
        YMultiVideoViewParams moved = params(40, 20);
        moved.background = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        moved.background.eraseColor(Color.GRAY);
        moved.backgroudPosition.mY = 20;
        moved.backgroudPosition.mWidth = 40;
        moved.backgroudPosition.mHeight = 20;
        view.updateMultiVideoViewParams(moved);
        // Slot 0 now covers x 40 to 79 and y 20 to 39, and the square fits there at (50, 20, 70,
        // 40).
        await(() -> is(pixel(view, 60, 30), Color.GREEN));
        StreamSource.deliverFrame(211, 16, 16, square, 0); // the engine draws it at the new place
        assertEquals(new Rect(50, 20, 70, 40), view.drawn.get(0));
        view.getHolder().screen.eraseColor(0);
        awaitTicks(view);
        assertTrue(is(pixel(view, 60, 30), Color.GREEN));
        // Slot 0's old place is left unpainted, and the background shows in the area set for it at
        // y 20.
        assertEquals(0, pixel(view, 20, 10));
        assertTrue(is(pixel(view, 20, 30), Color.GRAY));
        view.release();
    }

    @Test
    public void aViewWithNoBackgroundChangesItsSlotCountAndItsNewSlotsShowTheirStreams() throws Exception {
        final MultiView view = linkedView(221, 222);
        YMultiVideoViewParams one = new YMultiVideoViewParams();
        one.mTotalVideoCnt = 1;
        one.mDrawPosition = new VideoPosition[] {params(20, 10).mDrawPosition[0]};
        // Cuts the view to one 40x20 slot at (20, 10); slot 1 goes away and 231 is then linked to
        // slot 0.
        view.updateMultiVideoViewParams(one);
        view.linkToStreamExt(9, 231, 0);
        await(() -> view.isLinkToVideo(9, 231, 0));
        StreamSource.deliverFrame(222, 16, 8, frame(16, 8, MAGENTA, MAGENTA), 0); // its view is gone
        StreamSource.deliverFrame(231, 16, 8, frame(16, 8, GREEN, GREEN), 0);
        // (40, 20) is the centre of slot 0, which spans x 20 to 59 and y 10 to 29.
        await(() -> is(pixel(view, 40, 20), Color.GREEN));
        assertTrue(is(view.getVideoScreenshotExt(0).getPixel(8, 4), Color.GREEN));
        assertFalse(view.isReleased());
        view.release();
    }

    @Test
    public void aGridViewCutsItsCellsAtTheSurfacesSizeUnderItsBackground() throws Exception {
        Bitmap background = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.GRAY);
        final MultiView view = new MultiView(2, 1, background);
        // A 64x32 picture in each 80x80 cell scales by 1.25 to 80x40, centred at y (80 - 40) / 2 =
        // 20, which gives the side-by-side rectangles checked below.
        show(view, 160, 80, 241, 242); // the holder's screen shows x 0-79, y 0-39 of it
        await(() -> {
            StreamSource.deliverFrame(241, 64, 32, frame(64, 32, GREEN, GREEN), 0);
            StreamSource.deliverFrame(242, 64, 32, frame(64, 32, MAGENTA, MAGENTA), 0);
            return is(pixel(view, 40, 30), Color.GREEN);
        });
        assertEquals(new Rect(0, 20, 80, 60), view.drawn.get(0));
        assertEquals(new Rect(80, 20, 160, 60), view.drawn.get(1));
        // Above the picture, (40, 10) shows the gray background.
        assertTrue(is(pixel(view, 40, 10), Color.GRAY));
        assertTrue(is(view.getVideoScreenshotExt(0).getPixel(32, 16), Color.GREEN));
        assertTrue(is(view.getVideoScreenshotExt(1).getPixel(32, 16), Color.MAGENTA));
        view.release();
    }

    @Test
    public void aViewSizedBeforeItsLayoutDrawsOnceTheLayoutIsGiven() throws Exception {
        final MultiView view = new MultiView();
        show(view, 80, 20);
        view.updateMultiVideoViewParams(params(0, 0));
        // The layout takes effect asynchronously, so the test waits until the view's own slot
        // count reads 2.
        await(() -> (int) getField(view, "mTotalVideoCnt") == 2);
        view.linkToStreamExt(9, 251, 1);
        await(() -> view.isLinkToVideo(9, 251, 1));
        await(() -> {
            StreamSource.deliverFrame(251, 16, 8, frame(16, 8, GREEN, GREEN), 0);
            // Slot 1 spans x 40 to 79, so (60, 10) lies in its picture.
            return is(pixel(view, 60, 10), Color.GREEN);
        });
        view.release();
    }
}
