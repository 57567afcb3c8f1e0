/*
 * Drives a GL-backed video view without a real GLSurfaceView. The test fetches the view's renderer
 * by reflection and calls its surface and draw callbacks itself. It delivers frames through
 * StreamSource, then checks the frame buffer, the notifications the Heard rule collects and a
 * screenshot. Settings made on the view before the surface exists are checked on the monitor the
 * renderer holds after onSurfaceCreated. The second test shows that release followed by init
 * leaves a view that links and draws again.
 */
package com.yy.videoplayer.videoview;

import static com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Color;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.engine.StreamSource;
import com.yy.videoplayer.render.GLVideoRender;
import com.yy.videoplayer.render.GLVideoRenderMultiVideoTest;
import com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.Heard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YGLVideoViewExtTest {

    @Rule
    public final Heard heard = new Heard();

    @Test
    public void linkedStreamIsDrawnReportedAndPicturedUntilUnlinked() throws Exception {
        YGLVideoViewExt view = new YGLVideoViewExt(RuntimeEnvironment.getApplication());
        // Set before onSurfaceCreated, so the later monitor checks show that these values outlive
        // the surface's arrival.
        view.setScaleMode(ScaleMode.ClipToBounds);
        view.setOrientation(YSpVideoView.OrientationType.Force, 90, true);
        // The test plays GLSurfaceView's GL thread.
        GLVideoRender render = getField(view, "mVideoRender");
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 640, 480);

        view.linkToStream(7, 101);
        // An 8x4 red frame for stream 101 with pts 40; it waits in the frame buffer until the next
        // draw takes it.
        StreamSource.deliverFrame(101, 8, 4, RED, 40);
        assertTrue(view.getRenderFrameBuffer().hasFrame());
        render.onDrawFrame(null);
        assertFalse(view.getRenderFrameBuffer().hasFrame());
        // These notifications follow the draw, with group 7 and stream 101 being the pair given to
        // linkToStream.
        heard.await(1, "onPts 101 40", "onFirstFrameRendered 101", "onFirstFrameSeeNotify 7 101");
        assertEquals(Color.RED, GLVideoRenderMultiVideoTest.centre(view.getVideoScreenshot()));
        // What was set before the surface reaches the monitor the surface brought.
        Object monitor = getField(render, "mMonitor");
        assertEquals(ScaleMode.ClipToBounds, view.getScaleMode());
        assertEquals(ScaleMode.ClipToBounds, getField(monitor, "mScaleMode"));
        assertEquals(YSpVideoView.OrientationType.Force, getField(monitor, "mOrientationType"));
        assertEquals(90, (int) getField(monitor, "mRotateAngle"));

        view.unLinkFromStream(7, 101);
        // This frame is delivered after unlink, so the draw below reports a cleared pts for 101
        // and not this frame's pts 80.
        StreamSource.deliverFrame(101, 8, 4, RED, 80);
        render.onDrawFrame(null);
        heard.await(1, "onClearPts 101");
        assertEquals(0L, heard.count("onPts 101 80"));
        view.release();
    }

    @Test
    public void aReleasedViewDrawsAgainOnceInitialised() throws Exception {
        YGLVideoViewExt view = new YGLVideoViewExt(RuntimeEnvironment.getApplication());
        view.release();
        view.init();
        assertFalse(view.isReleased());
        // Read after init, so the renderer driven below is the one the view holds now.
        GLVideoRender render = getField(view, "mVideoRender");
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 640, 480);
        view.linkToStream(7, 102);
        StreamSource.deliverFrame(102, 8, 4, RED, 40);
        render.onDrawFrame(null);
        heard.await(1, "onPts 102 40");
        assertEquals(Color.RED, GLVideoRenderMultiVideoTest.centre(view.getVideoScreenshot()));
        view.release();
    }
}
