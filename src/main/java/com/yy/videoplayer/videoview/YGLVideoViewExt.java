/*
 * Shows a video stream in a GLSurfaceView through a GLVideoRender and reports linking and
 * unlinking to PlayNotify, StateMonitor and ViewLiveStatManager. Each init builds a fresh
 * PlayNotify and either creates and installs the renderer on the first call or reuses the
 * installed one. Release stops rendering and clears mVideoRender and playNotify, while mViewRender
 * keeps the installed renderer for a later init. Several calls delegate to mVideoRender and are
 * skipped, return false or return null while it is null. The Ext variants ignore videoIndex.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.render.GLVideoRender;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.YMFLog;

/**
 * OpenGL ES 2.0版本的Video显示区域
 */
public class YGLVideoViewExt extends GLSurfaceView implements YSpVideoView
{
    private static final String TAG = "YGLVideoViewExt";

    public YGLVideoViewExt(Context context)
    {
        // The superclass, and therefore getContext, receives the application context rather than
        // the caller's context.
        super(context.getApplicationContext());
        init(true);
    }

    public YGLVideoViewExt(Context context, AttributeSet aAttributeSet)
    {
        super(context.getApplicationContext(), aAttributeSet);
        init(true);
    }

    public YGLVideoViewExt(Context context, boolean aGPUFormatConvert) {
        super(context.getApplicationContext());
        init(aGPUFormatConvert);
    }

    /**
     * Null before init and after release, and it is what most calls check.
     */
    private GLVideoRender mVideoRender = null;
    /** The renderer given to setRenderer: GLSurfaceView takes one only once per view. */
    private GLVideoRender mViewRender = null;

    PlayNotify playNotify = null;

    /**
     * Set by release, cleared at the end of init.
     */
    boolean mIsReleased = false;
    /**
     * Guards stopRender so it acts once per renderer.
     */
    boolean mStopRender = false;

    public void linkToStream(long userGroupId, long streamId)
    {
        // Stored so that the no-argument unLinkFromStream can unlink the same stream later.
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        if (null != mVideoRender)
        {
            mVideoRender.linkToStream(userGroupId, streamId);
        }

        if (null != playNotify)
        {
            // The current play is ended before the notifier takes the new ids.
            playNotify.EndPlay(false);
            playNotify.setVideoIds(userGroupId, streamId);
        }

        // Both notifications are sent even when no renderer exists.
        StateMonitor.instance().NotifyAddView(streamId, 0, VideoConstant.ViewType.GL_VIDEO_VIEW, "YGLVideoViewExt");
        ViewLiveStatManager.getInstace().notifyEventTime(0, 4);
    }

    @Override
    public void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex) {
        // videoIndex is ignored; this view handles one stream.
        unLinkFromStream(userGroupId, streamId);
    }

    public void unLinkFromStream(long userGroupId, long streamId)
    {
        if (null != mVideoRender)
        {
            mVideoRender.unLinkFromStream(userGroupId, streamId);
        }

        if (null != playNotify)
        {
            playNotify.EndPlay(true);
        }

        StateMonitor.instance().NotifyRemoveView(streamId);
        ViewLiveStatManager.getInstace().notifyEventTime(4, 4);
    }

    private long mUserGroupId;

    private long mStreamId;

    /**
     * Uses the ids from the last linkToStream, which are 0 if it was never called.
     */
    public void unLinkFromStream()
    {
        if (null != mVideoRender)
        {
            mVideoRender.unLinkFromStream(mUserGroupId, mStreamId);
        }

        if (null != playNotify)
        {
            playNotify.EndPlay(true);
        }

        StateMonitor.instance().NotifyRemoveView(mStreamId);
        ViewLiveStatManager.getInstace().notifyEventTime(4, 4);
    }

    public void init()
    {
        init(true);
    }

    public void release()
    {
        mIsReleased = true;

        // This must run while mVideoRender is still set, because stopRender does nothing once it
        // is null.
        stopRender();

        if (null != mVideoRender)
        {
            mVideoRender.release();
            // Only this reference is cleared. mViewRender still holds the renderer so that init
            // can take it back.
            mVideoRender = null;
        }

        if (null != playNotify)
        {
            playNotify.Release();
            playNotify = null;
        }

        YMFLog.info(this, "[Render  ]", "YGLVideoView release");
    }

    public void onPause()
    {
        super.onPause();
    }

    public void setOrientation(OrientationType orientationType, int aRotation, boolean aAdjustImmediately)
    {
        if (null != mVideoRender)
        {
            // Without a renderer the orientation request is dropped and not remembered.
            mVideoRender.setOrientation(orientationType,aRotation, aAdjustImmediately);
        }
    }

    public void onParentSizeChanged(int aWidth, int aHeight)
    {

    }

    @Override
    public boolean isReleased()
    {
        return mIsReleased;
    }

    @Override
    public ViewType getViewType()
    {
        return ViewType.GLView;
    }

    @Override
    public boolean setScaleMode(VideoConstant.ScaleMode aScaleMode)
    {
        if (null == mVideoRender)
        {
            YMFLog.error(this, "[Render  ]", "not init yet, cannot set scale mode now.");
            return false;
        }
        return mVideoRender.setScaleMode(aScaleMode);

    }

    /**
     * 获取ScaleMode
     */
    public VideoConstant.ScaleMode getScaleMode()
    {
        return mVideoRender.getScaleMode();
    }

    @Override
    public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode aScaleMode) {
        // videoIndex is ignored; the single renderer's mode is set.
        if (null == mVideoRender)
        {
            YMFLog.error(this, "[Render  ]", "not init yet, cannot set scale mode now.");
            return false;
        }
        return mVideoRender.setScaleMode(aScaleMode);
    }

    @Override
    public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {
        return mVideoRender.getScaleMode();
    }

    @Override
    public Bitmap getVideoScreenshotExt(int videoIndex) {
        return getVideoScreenshot();
    }

    public Bitmap getVideoScreenshot()
    {
        return mVideoRender.getBitmap();
    }

    public void setPlayListner(PlayNotify.PlayListner pl) {
        // After release this does nothing. init does not copy a listener to the new PlayNotify it
        // creates, so it must be set again after each init.
        if (null != playNotify) playNotify.setPlayListner(pl);
    }

    /**
     * 初始化
     */
    private void init(boolean GPUFormatConvert)
    {
        YMFLog.info(this, "[Render  ]", "YGLVideoView init");

        // A new PlayNotify is made on every init, the one an earlier init made released first. An
        // existing renderer receives it through init below.
        if (null != playNotify)
        {
            playNotify.Release();
        }
        playNotify = new PlayNotify();
        playNotify.Init();

        // GLSurfaceView accepts setRenderer only once per view, and the client version must be set
        // before it. A second init therefore reuses the renderer, also one that release let go:
        // the GL thread that release ended starts again with it when the view is next attached.
        if (null == mViewRender)
        {
            setEGLContextClientVersion(2);
            mVideoRender = new GLVideoRender(playNotify, GPUFormatConvert);
            mViewRender = mVideoRender;
            setRenderer(mVideoRender);
            // A newly created renderer has not been stopped, so the flag is cleared for stopRender
            // to act.
            mStopRender = false;
        }
        else
        {
            if (null == mVideoRender)
            {
                mVideoRender = mViewRender;
                mStopRender = false;
            }
            mVideoRender.init(playNotify, GPUFormatConvert);
        }
        // Cleared only after the renderer is in place, so isReleased turns false once the view can
        // render again.
        mIsReleased = false;
    }

    @Override
    public void stopRender()
    {
        YMFLog.info(this, "[Render  ]", "stopRender:" + mStopRender + " VideoRender:" + mVideoRender);
        // This runs at most once per renderer. mStopRender is reset only when init creates the
        // renderer or takes it back after release.
        if (!mStopRender && null != mVideoRender)
        {
            // The flag is set before the renderer is stopped, so a repeated call does not stop or
            // detach again.
            mStopRender = true;
            mVideoRender.stopRender();

            // Calling the detach hook directly ends GLSurfaceView's GL thread while the view stays
            // in its parent. A later attach starts it again with the kept renderer.
            onDetachedFromWindow();
        }
    }

    @Override
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        if (null != mVideoRender)
        {
            // Null once release has cleared the renderer.
            return mVideoRender.getRenderFrameBuffer();
        }
        return null;
    }

    @Override
    public YspVideoViewInfo getVideoViewInfo(long streamId) {
        // This view keeps no per-stream info and returns null for any id.
        return null;
    }

    @Override
    public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
        // The callback is only stored here.
        mVideoInfoCallback = iVideoInfoCallback;
    }

    private IVideoInfoCallback mVideoInfoCallback = null;

    @Override
    public void setVrStream(boolean isVRVideo) {

    }

    @Override
    public void linkToStreamExt(long userGroupId, long streamId, int videoIndex) {

    }
}
