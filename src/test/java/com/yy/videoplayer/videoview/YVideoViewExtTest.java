/*
 * Tests the software-drawn view that paints delivered I420 frames onto its holder's canvas. Holder
 * stands in for the window system with an 80x40 bitmap and a post counter. ExtView swaps that
 * holder in through getHolder and records each destination rectangle drawCanvas receives. Frames
 * built by frame() have distinct left and right halves, so the checks can see orientation and
 * placement in both the screenshot and the bitmap. The tests cover linking, setter validation,
 * unlink and release, then destination rectangles per scale mode and skipped draws while the
 * surface is destroyed.
 */
package com.yy.videoplayer.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.engine.StreamSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YVideoViewExtTest {
    // Colours that a red/blue swap keeps: Robolectric's native ARGB_8888 may hold B,G,R,A bytes
    // where Android holds the R,G,B,A the engine writes.
    static final int[] GREEN = {145, 54, 34}, MAGENTA = {107, 202, 222};

    /** Plays the window system: a canvas over an 80x40 bitmap, counting the posts. */
    static class Holder implements SurfaceHolder {
        final Bitmap screen = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        final AtomicInteger posts = new AtomicInteger();
        /**
         * Volatile because a render thread may write it while a test thread reads it.
         */
        volatile Thread drawer;

        public Canvas lockCanvas() {
            drawer = Thread.currentThread();
            return new Canvas(screen);
        }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { posts.incrementAndGet(); }
        public void addCallback(Callback c) {}
        public void removeCallback(Callback c) {}
        public boolean isCreating() { return false; }
        public void setType(int t) {}
        public void setFixedSize(int w, int h) {}
        public void setSizeFromLayout() {}
        public void setFormat(int f) {}
        public void setKeepScreenOn(boolean on) {}
        public Rect getSurfaceFrame() { return new Rect(0, 0, 80, 40); }
        public Surface getSurface() { return null; }
    }

    static class ExtView extends YVideoViewExt {
        /**
         * A field initialiser would run after the super constructor and discard the holder made
         * there.
         */
        private Holder holder; // no initialiser: the super constructor already sets it
        /**
         * The destination rectangle of the latest drawCanvas call.
         */
        volatile Rect last;

        ExtView() { super(RuntimeEnvironment.getApplication()); }

        @Override
        public synchronized Holder getHolder() { return holder != null ? holder : (holder = new Holder()); }

        void show(int width, int height) {
            // Plays the surface callbacks in the order the window system sends them: created, then
            // changed.
            surfaceCreated(holder);
            surfaceChanged(holder, 0, width, height);
        }

        @Override
        public void drawCanvas(int index, int left, int top, int right, int bottom, int realWidth) {
            last = new Rect(left, top, right, bottom);
            super.drawCanvas(index, left, top, right, bottom, realWidth);
        }
    }

    /** An I420 picture, left half one {Y, U, V} colour, right half another (width a multiple of 4). */
    static byte[] frame(int w, int h, int[] left, int[] right) {
        int n = w * h, cw = w / 2, cn = cw * ((h + 1) / 2);
        byte[] f = new byte[n + 2 * cn];
        for (int i = 0; i < f.length; i++) {
            // The byte's plane comes from its offset. Luma bytes take x from their column; chroma
            // bytes take their column within the plane times 2. For w = 16, chroma column 3 maps
            // to x = 6 in the left half and column 4 to x = 8 in the right half.
            int plane = i < n ? 0 : i < n + cn ? 1 : 2, x = i < n ? i % w : (i - n) % cn % cw * 2;
            f[i] = (byte) (x < w / 2 ? left : right)[plane];
        }
        return f;
    }

    static boolean is(int pixel, int colour) {
        for (int shift = 0; shift < 32; shift += 8)
            if (Math.abs((pixel >>> shift & 255) - (colour >>> shift & 255)) > 40) return false;
        return true;
    }

    static void assertGreenMagenta(Bitmap bmp) {
        // x = 2 lies in the left, green half and width - 3 in the right, magenta half, both at
        // mid-height.
        assertTrue(is(bmp.getPixel(2, bmp.getHeight() / 2), Color.GREEN));
        assertTrue(is(bmp.getPixel(bmp.getWidth() - 3, bmp.getHeight() / 2), Color.MAGENTA));
    }

    @Test
    public void linkedViewDrawsDeliveredFramesAndStopsAtUnlink() {
        final List<String> heard = new ArrayList<String>();
        ExtView view = new ExtView();
        view.setPlayListner(new PlayNotify.PlayListner() {
            public void onPlayStart(long group, long stream) { heard.add("start " + group + "/" + stream); }
            public void onPlayEnd(long group, long stream) { heard.add("end " + group + "/" + stream); }
        });
        view.linkToStream(7, 101);
        view.show(32, 16);
        for (int pts = 0; pts < 3; pts++) StreamSource.deliverFrame(101, 16, 8, frame(16, 8, GREEN, MAGENTA), pts);

        // One post per delivered frame: three frames give three posts.
        assertEquals(3, view.getHolder().posts.get());
        assertEquals(Arrays.asList("start 7/101"), heard);
        Bitmap shot = view.getVideoScreenshot();
        assertEquals("16x8", shot.getWidth() + "x" + shot.getHeight());
        assertGreenMagenta(shot);
        // The 32x16 surface covers the top-left of the 80x40 bitmap, and the 16x8 picture, of the
        // same shape, fills it with its halves in place.
        assertGreenMagenta(Bitmap.createBitmap(view.getHolder().screen, 0, 0, 32, 16));

        assertTrue(view.isLinkToVideo(7, 101));
        assertFalse(view.isLinkToVideo(7, 102));
        assertFalse(view.isLinkToVideo(8, 101));
        assertTrue(view.setScaleMode(ScaleMode.ClipToBounds));
        // The setters return false for a value they refuse, here 3 as a scale mode and 4 as an
        // angle.
        assertFalse(view.setScaleMode(3));
        assertTrue(view.setRotateAngle(YVideoViewExt.kRotateAngle270));
        assertFalse(view.setRotateAngle(4));
        assertTrue(view.setClearColor(Color.GREEN));

        view.unLinkFromStream();
        assertEquals(Arrays.asList("start 7/101", "end 7/101"), heard);
        assertFalse(view.isLinkToVideo(7, 101));
        StreamSource.deliverFrame(101, 16, 8, frame(16, 8, GREEN, MAGENTA), 3);
        assertEquals(3, view.getHolder().posts.get());

        view.release();
        assertTrue(view.isReleased());
        assertEquals(0, view.getViewContext());
        assertFalse(view.setScaleMode(1)); // the engine no longer knows the view
    }

    @Test
    public void destinationFollowsTheScaleModeAndNothingIsDrawnWhileTheSurfaceIsDestroyed() {
        ExtView view = new ExtView();
        view.linkToStream(7, 111);
        view.show(40, 40);
        byte[] wide = frame(16, 8, GREEN, GREEN);
        // A 16x8 picture on a 40x40 surface: FillParent stretches it to the whole surface.
        // AspectFit scales by 40 / 16 = 2.5 to 40x20, centred at y 10. ClipToBounds scales by 40 /
        // 8 = 5 to 80x40, centred at x -20.
        Object[][] cases = {{ScaleMode.FillParent, new Rect(0, 0, 40, 40)},
                {ScaleMode.AspectFit, new Rect(0, 10, 40, 30)}, {ScaleMode.ClipToBounds, new Rect(-20, 0, 60, 40)}};
        for (Object[] c : cases) {
            assertTrue(view.setScaleMode((ScaleMode) c[0]));
            StreamSource.deliverFrame(111, 16, 8, wide, 0);
            assertEquals(c[0].toString(), c[1], view.last);
        }

        int posts = view.getHolder().posts.get();
        // While the surface is destroyed a frame gives no post; once it is created again, the next
        // frame posts once without a new surfaceChanged.
        view.surfaceDestroyed(view.getHolder());
        StreamSource.deliverFrame(111, 16, 8, wide, 1);
        assertEquals(posts, view.getHolder().posts.get());
        view.surfaceCreated(view.getHolder());
        StreamSource.deliverFrame(111, 16, 8, wide, 2);
        assertEquals(posts + 1, view.getHolder().posts.get());
        view.release();
    }
}
