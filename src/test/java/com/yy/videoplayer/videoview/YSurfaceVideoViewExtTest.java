/*
 * Checks the SurfaceView-based view playing a hardware-decoded stream. StreamSource marks the
 * stream hardware decoded and delivers red I420 frames. The view reports start, size and pts to
 * its listeners, draws into its surface and exposes the placed region through getVideoViewInfo.
 * The static helpers are shared with the TextureView test. One test lets Robolectric's fake holder
 * drive the surface; the other uses a proxy holder around a real Surface whose posts are counted,
 * and tearDown clears the hardware flag and releases the view and surface.
 */
package com.yy.videoplayer.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.engine.StreamSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** LEGACY graphics: only there is a Surface made from a SurfaceTexture valid and drawable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class YSurfaceVideoViewExtTest {
    private static final long STREAM = 6101;
    private final List<String> heard = new ArrayList<String>();
    private final AtomicInteger posted = new AtomicInteger();
    private final YSurfaceVideoViewExt view = new YSurfaceVideoViewExt(RuntimeEnvironment.getApplication());
    private Surface surface;

    /** A red I420 picture. */
    static byte[] red(int w, int h) {
        // Each chroma plane is a quarter of the luma size, with odd sides rounded up; for 640x360
        // that is 320 * 180 = 57600 bytes, so the frame is 230400 + 2 * 57600 = 345600 bytes,
        // filled plane by plane as Y, U, V.
        int chroma = ((w + 1) / 2) * ((h + 1) / 2);
        byte[] f = new byte[w * h + 2 * chroma];
        Arrays.fill(f, 0, w * h, (byte) 81);
        Arrays.fill(f, w * h, w * h + chroma, (byte) 90);
        Arrays.fill(f, w * h + chroma, f.length, (byte) 240);
        return f;
    }

    /** A SurfaceTexture that counts the pictures posted to a Surface made from it. */
    static SurfaceTexture countingTexture(final AtomicInteger posted) {
        SurfaceTexture texture = new SurfaceTexture(0);
        // Each picture posted to a Surface built on this texture fires the listener once, so the
        // counter tracks how often the view drew.
        texture.setOnFrameAvailableListener(t -> posted.incrementAndGet());
        return texture;
    }

    static int postedAfterIdle(AtomicInteger posted) {
        // The main looper is idled first so that pending frame-available callbacks have run before
        // the count is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return posted.get();
    }

    static void listen(YSpVideoView view, final List<String> heard) {
        view.setPlayListner(new PlayNotify.PlayListner() {
            public void onPlayStart(long group, long stream) { heard.add("start " + group + " " + stream); }
            public void onPlayEnd(long group, long stream) { heard.add("end " + group + " " + stream); }
        });
        view.setVideoInfoCallback(new IVideoInfoCallback() {
            public void onUpdateVideoSizeChanged(long stream, int w, int h) { heard.add("size " + stream + " " + w + "x" + h); }
            public void onUpdatePts(long stream, int pts) { heard.add("pts " + stream + " " + pts); }
        });
    }

    static void assertRed(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    static void assertRegion(YSpVideoView view, int x, int y) {
        YspVideoViewInfo info = view.getVideoViewInfo(0);
        assertEquals(x + "," + y, info.viewX + "," + info.viewY);
    }

    /** Plays the window system's part with a holder whose Surface is a real one. */
    private SurfaceHolder realSurfaceHolder() {
        surface = new Surface(countingTexture(posted));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        view.surfaceCreated(holder);
        // A 1000x1000 surface, which is the size the region checks in the second test start from.
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 1000, 1000);
        return holder;
    }

    @After
    public void tearDown() {
        StreamSource.setHardwareDecoded(STREAM, false);
        view.release();
        if (surface != null) {
            surface.release();
        }
    }

    @Test
    public void linkedViewPlaysTheHardwareDecodedStream() {
        listen(view, heard);
        view.linkToStream(7, STREAM);
        StreamSource.setHardwareDecoded(STREAM, true);
        // Robolectric's holder, which has no Surface, as the window system would drive it.
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
        view.surfaceCreated(holder);
        // On a 720x1280 surface, a 640x360 picture fitted to the width scales by 1.125 to 720x405,
        // centred at y = (1280 - 405) / 2 = 437.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);

        StreamSource.deliverFrame(STREAM, 640, 360, red(640, 360), 42);
        assertEquals("[start 7 6101, size 6101 640x360, pts 6101 42]", heard.toString());
        // Pixel (320, 180) is the centre of the 640x360 picture.
        assertRed(view.getVideoScreenshot().getPixel(320, 180));
        assertRegion(view, 0, 437);

        view.unLinkFromStream(7, STREAM);
        // After unlink, frame 43 yields no pts notification and no screenshot; only the end event
        // is added.
        StreamSource.deliverFrame(STREAM, 640, 360, red(640, 360), 43);
        assertEquals("[start 7 6101, size 6101 640x360, pts 6101 42, end 7 6101]", heard.toString());
        assertNull(view.getVideoScreenshot());
    }

    @Test
    public void regionFollowsScaleModeRotationAndSurfaceAndUnlinkHandsTheSurfaceBack() {
        StreamSource.setHardwareDecoded(STREAM, true);
        view.linkToStream(7, STREAM);
        SurfaceHolder holder = realSurfaceHolder();
        StreamSource.deliverFrame(STREAM, 640, 360, red(640, 360), 1);
        assertEquals(1, postedAfterIdle(posted));
        // On 1000x1000, fitting 640x360 to the width gives 1000x562, so y = (1000 - 562) / 2 =
        // 219.
        assertRegion(view, 0, 219);
        view.setScaleMode(ScaleMode.ClipToBounds);
        // ClipToBounds fills the height instead: 360 scales to 1000 and 640 to about 1777, centred
        // at x = (1000 - 1777) / 2 = -388.
        assertRegion(view, -388, 0);
        // A quarter turn fits the picture's height across.
        view.setOrientation(YSpVideoView.OrientationType.Normal, 90, true);
        assertRegion(view, 0, -388);
        view.setScaleMode(ScaleMode.AspectFit);
        // Rotated, the 360 side lies across, so fitting gives the same 219 as an x offset.
        assertRegion(view, 219, 0);
        view.setOrientation(YSpVideoView.OrientationType.Normal, 180, true);
        assertRegion(view, 0, 219);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        // Back on 720x1280 at 180 degrees, the unrotated fit at y 437 returns.
        assertRegion(view, 0, 437);
        view.setScaleMode(ScaleMode.FillParent);
        assertRegion(view, 0, 0);
        int drawn = postedAfterIdle(posted);
        view.onParentSizeChanged(500, 500);
        // A parent size change alone makes the view draw once more.
        assertEquals(drawn + 1, postedAfterIdle(posted));

        // Unlinked, the surface is handed back: the staff, still fed, draws no more; and a staff
        // added after unlink is not taken.
        view.unLinkFromStream(7, STREAM);
        StreamSource.deliverFrame(STREAM, 640, 360, red(640, 360), 2);
        assertEquals(drawn + 1, postedAfterIdle(posted));
        StreamSource.setHardwareDecoded(STREAM, false);
        StreamSource.setHardwareDecoded(STREAM, true);
        // With no link, the view reports no region for index 0.
        assertNull(view.getVideoViewInfo(0));
    }
}
