/*
 * Robolectric tests that pin three decoder rules to worked numbers. They cover where
 * VideoSizeUtils.CalcFitSize places a video per scale mode, how SmoothnessCounter measures the
 * variation of render gaps per window and stream, and when PlayNotify reports that play starts and
 * ends.
 */
package com.yy.videoplayer.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecoderRulesTest {

    /**
     * Each field is checked separately, so a failure names which of x, y, width or height differs.
     */
    private static void assertRegion(VideoSizeUtils.Size size, int x, int y, int width, int height) {
        assertEquals(x, size.x);
        assertEquals(y, size.y);
        assertEquals(width, size.width);
        assertEquals(height, size.height);
    }

    @Test
    public void fitSizeFollowsTheScaleMode() {
        // FillParent ignores the aspect ratio and stretches the video to the whole surface.
        assertRegion(VideoSizeUtils.CalcFitSize(640, 360, 720, 1280, VideoConstant.ScaleMode.FillParent), 0, 0, 720, 1280);
        // The scale is min(720/640, 1280/360) = 1.125, giving 720 x 405, centred at (1280 - 405)/2
        // = 437.5, truncated to 437.
        assertRegion(VideoSizeUtils.CalcFitSize(640, 360, 720, 1280, VideoConstant.ScaleMode.AspectFit), 0, 437, 720, 405);
        // The scale is the larger one, 1280/360 ≈ 3.556, so the width is ≈ 2275 and x is (720 -
        // 2275)/2 ≈ -777; the sides fall outside the surface.
        assertRegion(VideoSizeUtils.CalcFitSize(640, 360, 720, 1280, VideoConstant.ScaleMode.ClipToBounds), -777, 0, 2275, 1280);
        // A tall video in a wide surface: fit narrows it, clip cuts top and bottom.
        assertRegion(VideoSizeUtils.CalcFitSize(360, 640, 1280, 720, VideoConstant.ScaleMode.AspectFit), 437, 0, 405, 720);
        assertRegion(VideoSizeUtils.CalcFitSize(360, 640, 1280, 720, VideoConstant.ScaleMode.ClipToBounds), 0, -777, 1280, 2275);
    }

    @Test
    public void smoothnessIsTheVariationOfRenderGapsPerWindow() {
        SmoothnessCounter counter = new SmoothnessCounter(1000);
        assertFalse(counter.RenderOneFrame(7, 0));
        assertFalse(counter.RenderOneFrame(7, 100));
        assertFalse(counter.RenderOneFrame(7, 400));
        assertFalse(counter.RenderOneFrame(7, 500));
        // This frame comes 1000 ms after the window began at 0, so the window is full. The
        // variance divides by the four gaps, not three: sqrt(110000/4) ≈ 165.8, and 165.8/250 ≈
        // 0.6633.
        assertTrue(counter.RenderOneFrame(7, 1000));
        // Gaps 100, 300, 100, 500: mean 250, deviation 165.8.
        assertEquals(0.6633, counter.ComputeCoefficientOfVariationAndReset(), 1e-4);

        // The next window starts at the last time: even gaps vary by nothing.
        assertFalse(counter.RenderOneFrame(7, 1500));
        // 2000 - 1000 fills the window again, and gaps of 500 and 500 give zero deviation.
        assertTrue(counter.RenderOneFrame(7, 2000));
        assertEquals(0.0, counter.ComputeCoefficientOfVariationAndReset(), 1e-9);

        // Another stream starts its own window.
        assertFalse(counter.RenderOneFrame(8, 2100));
        // Had stream 7's window lasted from 2000, this frame at 3000 would complete it; false
        // shows that switching to stream 8 and back restarted it.
        assertFalse(counter.RenderOneFrame(7, 3000));
    }

    @Test
    public void playStartsAtTheFirstDrawAfterTheIdsAndEndsAtEndPlay() {
        final List<String> heard = new ArrayList<String>();
        PlayNotify notify = new PlayNotify();
        notify.Init();
        notify.setPlayListner(new PlayNotify.PlayListner() {
            @Override
            public void onPlayStart(long userGroupId, long streamId) {
                heard.add("start " + userGroupId + "/" + streamId);
            }

            @Override
            public void onPlayEnd(long userGroupId, long streamId) {
                heard.add("end " + userGroupId + "/" + streamId);
            }
        });
        // Before any ids are set, a draw starts nothing and EndPlay has nothing to end.
        notify.DrawNotify();
        notify.EndPlay(false);
        notify.setVideoIds(1, 2);
        // The first draw after setVideoIds fires start 1/2; the draw after it adds nothing.
        notify.DrawNotify();
        notify.DrawNotify();
        notify.EndPlay(true);
        // After the play ended, a draw with the same ids starts nothing.
        notify.DrawNotify();
        notify.setVideoIds(1, 3);
        // New ids plus a draw start 1/3. Release then reports end 1/3, and the draw after Release
        // is ignored.
        notify.DrawNotify();
        notify.Release();
        notify.DrawNotify();
        assertEquals("[start 1/2, end 1/2, start 1/3, end 1/3]", heard.toString());
    }
}
