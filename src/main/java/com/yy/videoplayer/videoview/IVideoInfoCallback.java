package com.yy.videoplayer.videoview;

/**
 * Implemented by the host to hear the video's size and the pts of what is drawn.
 */
public interface IVideoInfoCallback {
    void onUpdateVideoSizeChanged(long streamId, int width, int height);

    void onUpdatePts(long streamId, int pts);
}
