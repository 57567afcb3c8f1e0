/*
 * A TextureView that draws nothing itself: it hands its Surface and layout settings (size, parent
 * size, rotation, orientation, scale mode) to a hardware decoder object looked up by stream id in
 * VideoDecoderCenterExt, and that decoder draws onto it. linkToStream registers the view and holds
 * the decoder; surface callbacks and every setter then resend the full settings through
 * notifySurfaceToDecoderStaff, which does nothing until both a decoder and a Surface exist.
 * Linking and surface creation can come in either order, since whichever happens second pushes the
 * surface. Surface destruction and unlinking detach the decoder from the notifier and the surface.
 * A PlayNotify made in init follows the linked ids and is dropped in release.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.yy.videoplayer.decoder.HardDecodeWay;
import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;

/**
 * 接入硬解码的TextureView，画面由VideoDecoderCenterExt中对应流的解码staff渲染
 */

public class YTextureVideoViewExt extends TextureView implements
        YSpVideoView, TextureView.SurfaceTextureListener, YLightweightVideoViewExt {

    private Surface mSurface;
    /**
     * Weak, so this view does not keep the decoder alive. Null means no decoder is held, and get()
     * can also return null later, so every use checks both cases.
     */
    private WeakReference<HardDecodeWay> mWeakHard;
    /**
     * Texture size in pixels. It is overwritten in onSurfaceTextureAvailable before mSurface
     * exists, so 64 is never sent to a decoder.
     */
    private int mWidth = 64;
    private int mHeight = 64;
    /**
     * Parent container size, sent with every push. It stays 64x64 until onParentSizeChanged is
     * called.
     */
    private int mParentWidth = 64;
    private int mParentHeight = 64;
    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
    private OrientationType mOrientationType = OrientationType.Normal;
    private int mRotateAngle = 0;


    private long mUserGroupId;
    private long mStreamId;
    private PlayNotify mPlayNotify;
    /**
     * Package-private. Set true by release and reset by init.
     */
    boolean mIsReleased = false;
    /**
     * Kept so HoldDecoderStaff can pass it to a decoder obtained after setVideoInfoCallback was
     * called.
     */
    private IVideoInfoCallback mVideoInfoCallback = null;
    public YTextureVideoViewExt(Context context) {
        // Every constructor passes the application context to the superclass, whatever Context the
        // caller gives.
        super(context.getApplicationContext());
        init();
    }
    @Override
    public void stopRender() {
    }

    public YTextureVideoViewExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context.getApplicationContext(), attrs, defStyleAttr, defStyleRes);
        init();
    }

    public YTextureVideoViewExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context.getApplicationContext(), attrs, defStyleAttr);
        init();
    }

    public YTextureVideoViewExt(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        init();
    }

    /**
     * Needs both a held decoder and a live Surface. It reattaches the notifier, announces the
     * surface, then sends all current settings, so the decoder always ends up with the latest
     * values.
     */
    private void notifySurfaceToDecoderStaff(boolean needRedraw) {
        if (mWeakHard == null || mSurface == null) return;
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (hardDecodeWay == null) {
            return;
        }
        hardDecodeWay.SetPlayNotify(mPlayNotify);
        notifySurfaceCreatedToDecoderStaff();
        hardDecodeWay.OnSurfaceChanged(this,
                mSurface, mWidth, mHeight, mParentWidth, mParentHeight, mRotateAngle, mOrientationType, mScaleMode);
    }

    private void notifySurfaceRedrawToDecoderStaff() {
        if (mWeakHard == null) return;
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (hardDecodeWay == null) {
            return;
        }
        hardDecodeWay.OnSurfaceRedraw();
    }

    /**
     * Detaches the notifier first. OnSurfaceDestroyed and clearing the callback run only when a
     * Surface exists, so with no surface this just detaches the notifier. mWeakHard is left as is,
     * and callers clear it.
     */
    private void notifyDecoderStaffToReleaseSurface() {
        if (mWeakHard == null) return;
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (hardDecodeWay == null) {
            return;
        }
        hardDecodeWay.SetPlayNotify(null);
        if (mSurface != null) {
            hardDecodeWay.OnSurfaceDestroyed(mSurface);
            hardDecodeWay.setVideoInfoCallback(null);
        }

    }

    private void notifySurfaceCreatedToDecoderStaff() {

        if (mWeakHard == null) return;
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (hardDecodeWay == null) {
            return;
        }
        hardDecodeWay.OnSurfaceCreated();
    }

    @Override
    public void HoldDecoderStaff() {
        // Looks up by the current mStreamId. If no decoder exists, mWeakHard is left unchanged,
        // which is null after linkToStream.
        HardDecodeWay hardDecodeWay = VideoDecoderCenterExt.getDecoderStaff(mStreamId);
        if (hardDecodeWay == null) {
            return;
        }
        mWeakHard = new WeakReference<>(hardDecodeWay);
        // Pushes only if the texture is already available; otherwise onSurfaceTextureAvailable
        // pushes later.
        notifySurfaceToDecoderStaff(false);
        hardDecodeWay.setVideoInfoCallback(mVideoInfoCallback);
    }


    //For TextureView getSurface ready
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the texture. This Surface is released in onSurfaceTextureDestroyed.
        mSurface = new Surface(surface);
        YMFLog.info(this, "[Render  ]", "SurfaceTextureAvailable streamId:" + mStreamId + ", userGroupId:" + mUserGroupId + ",width:" + width + ",height:" + height);
        this.mWidth = width;
        this.mHeight = height;
        // Covers the case where the decoder was held before the texture became available.
        notifySurfaceToDecoderStaff(true);
        notifySurfaceRedrawToDecoderStaff();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        YMFLog.info(this, "[Render  ]", "Texture width:" + width + ",height:" + height);
        this.mWidth = width;
        this.mHeight = height;
        notifySurfaceToDecoderStaff(true);
        notifySurfaceRedrawToDecoderStaff();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        YMFLog.info(this, "[Render  ]", "SurfaceTextureDestroyed streamId:" + mStreamId + ", userGroupId:" + mUserGroupId);
        // The decoder is told first, while the Surface is still valid, and only then is the
        // Surface released.
        notifyDecoderStaffToReleaseSurface();

        mSurface.release();
        mSurface = null;

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // do nothing
    }



    @Override
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
        notifySurfaceToDecoderStaff(false);
        return true;
    }

    @Override
    public VideoConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {
        // videoIndex is ignored, so the whole view shares one scale mode.
        mScaleMode = scaleMode;
        notifySurfaceToDecoderStaff(false);
        return true;
    }

    @Override
    public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {
        return mScaleMode;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.TXHardView;
    }

    @Override
    public Bitmap getVideoScreenshotExt(int videoIndex) {
        return getVideoScreenshot();
    }

    @Override
    public Bitmap getVideoScreenshot() {
        // Returns null when no decoder is held or it has been collected.
        if (mWeakHard == null) return null;
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (hardDecodeWay == null) {
            return null;
        }
        return hardDecodeWay.GetScreenShot();
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner pl) {
        // Does nothing if init failed or release has run, because mPlayNotify is null then.
        if (mPlayNotify != null) mPlayNotify.setPlayListner(pl);
    }

    @Override
    public void linkToStream(long userGroupId, long streamId) {
        YMFLog.info(this, "[Render  ]", "linktostream streamId:" + streamId + ", userGroupId:" + userGroupId);
        // A decoder held for an earlier stream lets go of the surface before the new one is held.
        notifyDecoderStaffToReleaseSurface();
        // Cleared before the lookup, so if the new stream has no decoder, no old decoder stays
        // held.
        mWeakHard = null;
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        if (mPlayNotify != null) {
            // Ends play for the old ids with false (unlinking passes true), then retags the
            // notifier with the new ids.
            mPlayNotify.EndPlay(false);
            mPlayNotify.setVideoIds(userGroupId, streamId);
        }

        // The view is registered with the stream before HoldDecoderStaff fetches that stream's
        // decoder.
        VideoDecoderCenterExt.Link(streamId, YTextureVideoViewExt.this);
        HoldDecoderStaff();
        // Reports event 0 on linking; both unlink methods report 4.
        ViewLiveStatManager.getInstace().notifyEventTime(0, 1);
    }

    @Override
    public void linkToStreamExt(long userGroupId, long streamId, int videoIndex) {

    }

    @Override
    public void unLinkFromStream(long userGroupId, long streamId) {
        notifyDecoderStaffToReleaseSurface();

        // Uses the streamId argument rather than mStreamId, and leaves mStreamId unchanged.
        VideoDecoderCenterExt.Unlink(streamId);
        if (mPlayNotify != null) {
            mPlayNotify.EndPlay(true);
        }
        mWeakHard = null;
        ViewLiveStatManager.getInstace().notifyEventTime(4, 1);
        YMFLog.info(this, "[Render  ]", "unlinktostream streamId:" + streamId + ", userGroupId:" + userGroupId);
    }

    @Override
    public void unLinkFromStream() {
        YMFLog.info(this, "[Render  ]", "unlinktostream no param,streamId:" + mStreamId);
        notifyDecoderStaffToReleaseSurface();

        // Uses the stored mStreamId from the last linkToStream.
        VideoDecoderCenterExt.Unlink(mStreamId);
        if (mPlayNotify != null) {
            mPlayNotify.EndPlay(true);
        }
        mWeakHard = null;
        ViewLiveStatManager.getInstace().notifyEventTime(4, 1);
    }

    @Override
    public void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex) {
        // videoIndex is dropped.
        unLinkFromStream(userGroupId, streamId);
    }


    @Override
    public void init() {
        // Registered outside the try, so surface callbacks still arrive if PlayNotify setup
        // throws. mPlayNotify is then null, which every user of it checks.
        setSurfaceTextureListener(this);

        try {
            this.setFocusable(true);

            mPlayNotify = new PlayNotify();
            mPlayNotify.Init();
            mIsReleased = false;
        } catch (Exception e) {
            YMFLog.error(this, "[Render  ]", "failed to init notifier, exception:" + e.toString());
        }
    }

    @Override
    public void onPause() {
        // do nothing
    }

    @Override
    public void onResume() {
        // do nothing
    }

    @Override
    public void release() {
        try {
            // Set first, so isReleased reports true even if PlayNotify.Release throws. Neither the
            // decoder nor the Surface is touched here.
            mIsReleased = true;

            if (mPlayNotify != null) {
                mPlayNotify.Release();
                mPlayNotify = null;
            }
        } catch (Exception e) {
            if (e != null) {
                YMFLog.error(this, "[Render  ]", "release exception:" + e.getMessage());
            }
        }
    }

    @Override
    public void setOrientation(OrientationType orientationType, int rotate, boolean reDraw) {
        // Stores both values and pushes them. The reDraw flag is not read and no redraw is
        // requested.
        mOrientationType = orientationType;
        mRotateAngle = rotate;
        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public void onParentSizeChanged(int w, int h) {
        // Stored and pushed right away if a decoder and a surface are present.
        this.mParentWidth = w;
        this.mParentHeight = h;
        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public boolean isReleased() {
        return mIsReleased;
    }

    @Override
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return null;
    }

    @Override
    public void setVrStream(boolean isVrStream) {
        // do nothing
    }

    @Override
    public void setVideoInfoCallback(IVideoInfoCallback infoCallback) {
        // Stored before the checks, so a decoder held later through HoldDecoderStaff still
        // receives it.
        mVideoInfoCallback = infoCallback;
        if (mWeakHard == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (hardDecodeWay == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            return ;
        }
        hardDecodeWay.setVideoInfoCallback(infoCallback);
    }


    @Override
    public YspVideoViewInfo getVideoViewInfo(long streamid){
        // Delegates to the held decoder. Returns null when none is held or it has been collected.
        if (mWeakHard == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return null;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (hardDecodeWay == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            return null;
        }
        return hardDecodeWay.getVideoViewInfo(streamid);
    }

}
