/*
 * Specializes the multi-video renderer to a single stream. It hands the superclass a layout with
 * one slot, and the two-argument link calls forward to slot 0.
 */
package com.yy.videoplayer.render;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.videoview.VideoPosition;
import com.yy.videoplayer.videoview.YMultiVideoViewParams;

/**
 * The one-stream renderer: a single slot sized -2 by -2, which GLVideoRenderMultiVideo stretches
 * over the whole view.
 */
public class GLVideoRender extends GLVideoRenderMultiVideo {

    public GLVideoRender(PlayNotify playNotify, boolean GPUFormatConvert) {
        super(playNotify, GPUFormatConvert, fullViewParams());
    }

    public void linkToStream(long userGroupId, long streamId) {
        // Slot 0 is the only slot, because fullViewParams sets mTotalVideoCnt to 1.
        linkToStream(userGroupId, streamId, 0);
    }

    public void unLinkFromStream(long userGroupId, long streamId) {
        unLinkFromStream(userGroupId, streamId, 0);
    }

    private static YMultiVideoViewParams fullViewParams() {
        YMultiVideoViewParams params = new YMultiVideoViewParams();
        params.mTotalVideoCnt = 1;
        params.mDrawPosition = new VideoPosition[] {new VideoPosition()};
        // -2 is not a pixel size but the marker the superclass reads as covering the whole view.
        params.mDrawPosition[0].mWidth = -2;
        params.mDrawPosition[0].mHeight = -2;
        return params;
    }
}
