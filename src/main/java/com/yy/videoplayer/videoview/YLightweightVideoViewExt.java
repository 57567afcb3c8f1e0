package com.yy.videoplayer.videoview;

/**
 * A view drawn by a hardware decoder staff: it takes the staff of its stream when one exists.
 */
public interface YLightweightVideoViewExt {
    void HoldDecoderStaff();
}
