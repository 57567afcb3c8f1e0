/*
 * Tests YCustomGLVideoViewHighEGLMultiVideo, a view whose render thread (mThread) and readiness
 * flag (mReady) are read through reflection. Each test builds a view, waits for mReady, sets the
 * Heard proxy as its video-info callback and links streams to slots. Link changes take effect
 * later, so tests poll getRenderFrameBufferExt(index).getStreamId(). Surface calls are made by
 * hand through showSurface. Frames then come from StreamSource, and tests check notices and
 * per-slot screenshots. The tests cover drawing as frames arrive versus on vsync, release and init
 * again, settings applied on the render thread, and the layout-file and grid constructors.
 */
package com.yy.videoplayer.videoview;

import static com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.RED;
import static com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.WHITE;
import static com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.await;
import static com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.centre;
import static com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.slots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.decoder.gles_decoder.FullFrameRect;
import com.yy.videoplayer.engine.StreamSource;
import com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.Heard;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.vr.VRLibrary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YCustomGLVideoViewHighEGLMultiVideoTest {

    @Rule
    public final Heard heard = new Heard();

    @Test
    public void linkedStreamsAreDrawnAsTheyArriveAndOnVsyncUntilReleased() throws Exception {
        // start links 301 to slot 0 and 302 to slot 1.
        YCustomGLVideoViewHighEGLMultiVideo view = start(301, 302);
        // No surface yet, so no vsync: only the new-frame callback can draw the frame.
        StreamSource.deliverFrame(301, 8, 4, RED, 10);
        heard.await(1, "onPts 301 10", "onUpdateVideoSizeChanged 301 8 4", "onFirstFrameRendered 301");
        // The frame was drawn and taken, so slot 0's buffer is empty again.
        assertFalse(view.getRenderFrameBufferExt(0).hasFrame());

        showSurface(view);
        // No background was given, so it is reported with zero size at y 1280, while the slots
        // land at 1280-100-300 = 880 and 1280-400-300 = 580.
        heard.await(1, "onMultiVideoSurfaceChangePosition 0,880,360,300 360,580,360,300 0,1280,0,0");
        StreamSource.deliverFrame(302, 8, 4, WHITE, 20);
        heard.await(1, "onPts 302 20", "onUpdateVideoSizeChanged 302 8 4", "onFirstFrameRendered 302",
                "onFirstFrameSeeNotify 1 301");
        // With no new frame, vsync goes on drawing both slots.
        heard.clear();
        // Each stream is expected to be reported three times since the clear, with the same pts,
        // meaning the same frame is drawn again.
        heard.await(3, "onUpdatePts 301 10", "onUpdatePts 302 20");
        // shot retries, since a single screenshot call may return null.
        assertEquals(Color.RED, centre(shot(view, 0)));
        assertEquals(Color.WHITE, centre(shot(view, 1)));

        view.unLinkFromStreamExt(1, 302, 1);
        // The unlink is applied later, so the test polls until slot 1's buffer reports stream id
        // -1.
        await(() -> view.getRenderFrameBufferExt(1).getStreamId() == -1, "unlinked");
        heard.clear();
        heard.await(3, "onUpdatePts 301 10");
        // After the next clear only stream 301 keeps being redrawn.
        assertEquals(0L, heard.count("onUpdatePts 302 20"));

        // The render thread is taken before release, so the test can check that it ends within 5
        // s.
        Thread thread = getField(view, "mThread");
        YYRenderFrameBuffer first = view.getRenderFrameBufferExt(0);
        view.release();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(view.isReleased());
        // After release, slot 0's buffer reports a context of 0.
        assertEquals(0, first.getContext());

        // Started again, it draws a stream linked anew in its old layout.
        view.init();
        // init restarts the view, and the test waits on mReady again before using it.
        AtomicBoolean ready = getField(view, "mReady");
        await(ready::get, "ready again");
        // The callback is set again here before the new link is made.
        view.setVideoInfoCallback(heard.info);
        // Stream 303 goes to slot 1, which still uses the two-slot layout from before release.
        view.linkToStreamExt(1, 303, 1);
        await(() -> view.getRenderFrameBufferExt(1).getStreamId() == 303, "linked again");
        StreamSource.deliverFrame(303, 8, 4, WHITE, 50);
        heard.await(1, "onPts 303 50", "onUpdateVideoSizeChanged 303 8 4");
        view.release();
    }

    @Test
    public void settingsAreAppliedOnTheRenderThread() throws Exception {
        // Stream 311 is linked to slot 0 and 313 to slot 1.
        YCustomGLVideoViewHighEGLMultiVideo view = start(311, 313);
        AtomicInteger flat = new AtomicInteger();
        AtomicInteger vr = new AtomicInteger();
        Set<Float> xScales = ConcurrentHashMap.newKeySet();
        // mVideoScreen is swapped for a FullFrameRect that counts flat draws and records each
        // matrix's x scale instead of drawing.
        setField(view, "mVideoScreen", new FullFrameRect(null) {
            @Override
            public void drawFrame(int y, int u, int v, float[] matrix) {
                flat.incrementAndGet();
                xScales.add(matrix[0]);
            }
        });
        // mVRLibrary is swapped for one that only counts VR draws.
        setField(view, "mVRLibrary", new VRLibrary(RuntimeEnvironment.getApplication()) {
            @Override
            public void drawFrame(int texture, float[] matrix, int y, int u, int v) {
                vr.incrementAndGet();
            }
        });
        showSurface(view);
        StreamSource.deliverFrame(311, 8, 4, RED, 10);
        // Stream 313 gets a 12x4 green frame, so the two slots differ in width.
        StreamSource.deliverFrame(313, 12, 4, YVideoViewExtTest.frame(12, 4, YVideoViewExtTest.GREEN, YVideoViewExtTest.GREEN), 10);
        heard.await(1, "onUpdateVideoSizeChanged 311 8 4", "onUpdateVideoSizeChanged 313 12 4");

        view.setScaleModeEx(1, ScaleMode.ClipToBounds);
        await(() -> view.getScaleModeEx(1) == ScaleMode.ClipToBounds, "scale mode");
        // The scale mode is kept per slot, so slot 0 stays AspectFit.
        assertEquals(ScaleMode.AspectFit, view.getScaleModeEx(0));
        // The 8x4 picture turned a quarter fits the 720x1280 surface as 640x1280 at x 40.
        view.setOrientation(YSpVideoView.OrientationType.Force, 90, false);
        // With the 8x4 frame turned to 4x8, 720/4 = 180 and 1280/8 = 160. The smaller scale, 160,
        // gives 640x1280, centred at (720-640)/2 = 40.
        view.surfaceChanged(view.getHolder(), 0, 720, 1280);
        await(() -> view.getVideoViewInfo(311).viewX == 40 && view.getVideoViewInfo(311).viewY == 0, "turned");
        // Turned back, each slot is drawn with its own crop: widths 8 and 12 scale x by 7/8, 11/12.
        view.setOrientation(YSpVideoView.OrientationType.Normal, 0, false);
        // Each try clears the recorded scales and collects those drawn over 100 ms. It passes only
        // when exactly 7/8 and 11/12 were seen, one per slot.
        await(() -> {
            xScales.clear();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return xScales.equals(new HashSet<Float>(Arrays.asList(7f / 8, 11f / 12)));
        }, "own crops, unturned");

        assertTrue(flat.get() > 0);
        assertEquals(0, vr.get());
        view.setVrStream(true);
        // VR drawing has to rise by three draws after setVrStream(true).
        int vrDraws = vr.get() + 3;
        await(() -> vr.get() >= vrDraws, "vr");
        int flatDraws = flat.get();
        await(() -> vr.get() >= vrDraws + 3, "vr");
        // Over three more VR draws the flat draw count does not move, so only the VR path draws.
        assertEquals(flatDraws, flat.get());

        // One slot sized -2 by -2 replaces the two: unlinked, it is pictured black over the surface.
        view.updateMultiVideoViewParams(slots(1, -2, -2));
        // The origin notice gives the slot as passed in, 0,100,-2,-2, before any conversion to GL
        // coordinates.
        heard.await(1, "onMultiVideoOriginPosition 0,100,-2,-2");
        Bitmap black = shot(view, 0);
        // A -2 by -2 slot is pictured at the full 720x1280 surface.
        assertEquals(720 * 1280, black.getWidth() * black.getHeight());
        assertEquals(Color.BLACK, centre(black));
        // Only one slot remains, so asking for slot 1 returns null.
        assertNull(view.getVideoScreenshotExt(1));

        // With the surface gone there is no vsync: the rebuilt slot draws as each frame arrives.
        view.surfaceDestroyed(view.getHolder());
        // There is nothing to poll for the surface being gone, so the test waits 200 ms before
        // linking.
        Thread.sleep(200);
        view.linkToStreamExt(1, 312, 0);
        await(() -> view.getRenderFrameBufferExt(0).getStreamId() == 312, "linked");
        StreamSource.deliverFrame(312, 8, 4, RED, 30);
        heard.await(1, "onPts 312 30");
        view.release();
    }

    @Test
    public void aViewMadeFromALayoutFileDrawsItsStreamsOnceGivenItsSlots() throws Exception {
        YCustomGLVideoViewHighEGLMultiVideo view =
                new YCustomGLVideoViewHighEGLMultiVideo(RuntimeEnvironment.getApplication(), (AttributeSet) null);
        AtomicBoolean ready = getField(view, "mReady");
        await(ready::get, "ready");
        view.setVideoInfoCallback(heard.info);
        showSurface(view);
        view.updateMultiVideoViewParams(slots(2, 360, 300));
        // The origin notice gives the slots as passed in, at top-down y 100 and 400.
        heard.await(1, "onMultiVideoOriginPosition 0,100,360,300 360,400,360,300");
        view.linkToStreamExt(1, 321, 1);
        await(() -> view.getRenderFrameBufferExt(1).getStreamId() == 321, "linked");
        StreamSource.deliverFrame(321, 8, 4, WHITE, 10);
        heard.await(1, "onPts 321 10", "onUpdatePts 321 10");
        assertEquals(Color.WHITE, centre(shot(view, 1)));
        view.surfaceChanged(view.getHolder(), 0, 720, 1280);
        // A second size change reports the same slots in GL coordinates, 880 and 580.
        heard.await(1, "onMultiVideoSurfaceChangePosition 0,880,360,300 360,580,360,300");
        view.release();
    }

    @Test
    public void aGridViewCutsItsTilesAtTheSurfacesSize() throws Exception {
        YCustomGLVideoViewHighEGLMultiVideo view = new YCustomGLVideoViewHighEGLMultiVideo(
                RuntimeEnvironment.getApplication(), 2, 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        AtomicBoolean ready = getField(view, "mReady");
        await(ready::get, "ready");
        view.setVideoInfoCallback(heard.info);
        showSurface(view);
        // Given 2 and 1, the view splits the 720x1280 surface into two 360x1280 tiles. The
        // background covers the whole surface.
        heard.await(1, "onMultiVideoSurfaceChangePosition 0,0,360,1280 360,0,360,1280 0,0,720,1280");
        view.linkToStreamExt(1, 331, 1);
        await(() -> view.getRenderFrameBufferExt(1).getStreamId() == 331, "linked");
        StreamSource.deliverFrame(331, 8, 4, WHITE, 10);
        heard.await(1, "onPts 331 10", "onUpdatePts 331 10");
        view.release();
    }

    /** A two-slot view, its render thread ready, the info callback set and the streams linked. */
    private YCustomGLVideoViewHighEGLMultiVideo start(long... streams) throws Exception {
        YCustomGLVideoViewHighEGLMultiVideo view =
                new YCustomGLVideoViewHighEGLMultiVideo(RuntimeEnvironment.getApplication(), slots(2, 360, 300));
        AtomicBoolean ready = getField(view, "mReady");
        await(ready::get, "ready");
        view.setVideoInfoCallback(heard.info);
        // Stream i goes to slot i under the first argument 1.
        for (int i = 0; i < streams.length; i++) {
            view.linkToStreamExt(1, streams[i], i);
        }
        int last = streams.length - 1;
        // Only the last link is waited for; last is copied into a local so the lambda can read it.
        await(() -> view.getRenderFrameBufferExt(last).getStreamId() == streams[last], "linked");
        return view;
    }

    /** Plays the window system: the holder's surface is created, then sized 720x1280. */
    private static void showSurface(YCustomGLVideoViewHighEGLMultiVideo view) {
        view.surfaceCreated(view.getHolder());
        // The size is always 720x1280, which the expected positions in every test rely on.
        view.surfaceChanged(view.getHolder(), 0, 720, 1280);
    }

    /** The slot's screenshot; the view waits only 500 ms for its render thread, so ask again. */
    private static Bitmap shot(YCustomGLVideoViewHighEGLMultiVideo view, int index) {
        Bitmap b = null;
        // Up to ten calls are made, and the result is null if every one returns null. With 500 ms
        // per call, this takes at most about 5 s.
        for (int i = 0; i < 10 && b == null; i++) {
            b = view.getVideoScreenshotExt(index);
        }
        return b;
    }
}
