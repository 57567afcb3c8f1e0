/*
 * Declares what a host can do with any video view. Scale mode, screenshots and stream linking each
 * come in a whole-view form and an Ext form that takes a video slot index. Lifecycle, orientation,
 * frame-buffer and info-callback calls complete it, and the two nested enums supply the view type
 * and orientation choices.
 */
package com.yy.videoplayer.videoview;

import android.graphics.Bitmap;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.render.YYRenderFrameBuffer;

/**
 * What every video view offers the host.
 */
public interface YSpVideoView {

    enum OrientationType {
        Normal, Auto, Force
    }

    enum ViewType {
        SFView, SFHardView, TXHardView, GLView, CustomGLView
    }

    ViewType getViewType();

    boolean setScaleMode(VideoConstant.ScaleMode scaleMode);

    VideoConstant.ScaleMode getScaleMode();

    boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode);

    VideoConstant.ScaleMode getScaleModeEx(int videoIndex);

    Bitmap getVideoScreenshot();

    Bitmap getVideoScreenshotExt(int videoIndex);

    void setPlayListner(PlayNotify.PlayListner pl);

    void linkToStream(long userGroupId, long streamId);

    /**
     * videoIndex selects one slot of a multi-video layout; the plain form takes no index.
     */
    void linkToStreamExt(long userGroupId, long streamId, int videoIndex);

    void unLinkFromStream(long userGroupId, long streamId);

    /**
     * Takes no ids, unlike the two-argument overload above it.
     */
    void unLinkFromStream();

    void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex);

    void init();

    void release();

    void onPause();

    void onResume();

    void setOrientation(OrientationType orientationType, int rotateAngle, boolean adjustImmediately);

    void onParentSizeChanged(int parentWidth, int parentHeight);

    boolean isReleased();

    YYRenderFrameBuffer getRenderFrameBuffer();

    void setVrStream(boolean vrStream);

    void stopRender();

    void setVideoInfoCallback(IVideoInfoCallback callback);

    YspVideoViewInfo getVideoViewInfo(long streamId);
}
