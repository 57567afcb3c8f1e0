/*
 * Runs the same hardware-decoded red stream through the TextureView-based view, reusing the
 * SurfaceView test's helpers. The view is handed a counting SurfaceTexture before it links. The
 * test then checks notifications, posted pictures, the screenshot and the placed region as size,
 * scale mode and rotation change. It also checks that destroying the texture stops drawing before
 * unlink ends playback.
 */
package com.yy.videoplayer.videoview;

import static com.yy.videoplayer.videoview.YSurfaceVideoViewExtTest.assertRed;
import static com.yy.videoplayer.videoview.YSurfaceVideoViewExtTest.assertRegion;
import static com.yy.videoplayer.videoview.YSurfaceVideoViewExtTest.countingTexture;
import static com.yy.videoplayer.videoview.YSurfaceVideoViewExtTest.listen;
import static com.yy.videoplayer.videoview.YSurfaceVideoViewExtTest.postedAfterIdle;
import static com.yy.videoplayer.videoview.YSurfaceVideoViewExtTest.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.engine.StreamSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** LEGACY graphics: only there is a Surface made from a SurfaceTexture valid and drawable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class YTextureVideoViewExtTest {
    private static final long STREAM = 6201;
    private final YTextureVideoViewExt view = new YTextureVideoViewExt(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        StreamSource.setHardwareDecoded(STREAM, false);
        view.release();
    }

    @Test
    public void viewPlaysTheHardwareDecodedStreamIntoItsSurfaceTexture() {
        List<String> heard = new ArrayList<String>();
        AtomicInteger posted = new AtomicInteger();
        listen(view, heard);
        StreamSource.setHardwareDecoded(STREAM, true);
        SurfaceTexture texture = countingTexture(posted);
        // The texture arrives before linkToStream, so linking has to pick up a surface that
        // already exists.
        view.onSurfaceTextureAvailable(texture, 720, 1280);
        view.linkToStream(7, STREAM);

        StreamSource.deliverFrame(STREAM, 640, 360, red(640, 360), 42);
        assertEquals("[start 7 6201, size 6201 640x360, pts 6201 42]", heard.toString());
        assertEquals(1, postedAfterIdle(posted));
        assertRed(view.getVideoScreenshot().getPixel(320, 180));
        // A 720x1280 surface fits 640x360 to the width at 720x405, so y = (1280 - 405) / 2 = 437.
        assertRegion(view, 0, 437);

        view.onSurfaceTextureSizeChanged(texture, 1000, 1000);
        assertRegion(view, 0, 219);
        view.setScaleMode(ScaleMode.ClipToBounds);
        view.setOrientation(YSpVideoView.OrientationType.Normal, 270, true);
        // At 270 degrees the 360 side lies across; ClipToBounds stretches it to the 1000 width and
        // the 640 side to about 1777, centred at y = -388.
        assertRegion(view, 0, -388);
        int drawn = postedAfterIdle(posted);
        view.onParentSizeChanged(500, 500);
        assertEquals(drawn + 1, postedAfterIdle(posted));

        // The destroyed surface is handed back with the listeners.
        assertEquals(true, view.onSurfaceTextureDestroyed(texture));
        StreamSource.deliverFrame(STREAM, 640, 360, red(640, 360), 43);
        // The frame delivered after destruction posts nothing, even though the stream is still
        // linked.
        assertEquals(drawn + 1, postedAfterIdle(posted));
        view.unLinkFromStream(7, STREAM);
        assertEquals("[start 7 6201, size 6201 640x360, pts 6201 42, end 7 6201]", heard.toString());
        assertNull(view.getVideoScreenshot());
    }
}
