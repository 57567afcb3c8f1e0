/*
 * Connects an Android SurfaceView to a hardware decoder fetched from VideoDecoderCenterExt for the
 * linked stream, and keeps that decoder up to date with the surface and its layout. The holder
 * callbacks and the scale, orientation and parent-size setters store their values in fields. They
 * then push the whole set through notifySurfaceToDecoderStaff. The decoder is held only through a
 * WeakReference, so each decoder call first checks for a missing or collected decoder and does
 * nothing in that case. Settings made before linkToStream are only stored; HoldDecoderStaff sends
 * them once a decoder is held and a surface exists.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.HardDecodeWay;
import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;

/**
 * Implements SurfaceHolder.Callback2, so the surface lifecycle drives the decoder notifications,
 * including surfaceRedrawNeeded.
 */
public class YSurfaceVideoViewExt extends SurfaceView implements SurfaceHolder.Callback2, YSpVideoView, YLightweightVideoViewExt {
    private static final String TAG = "YSurfaceVideoViewExt";

    /**
     * Stays 64 by 64 until the first surfaceChanged, so a push before that sends these sizes to
     * the decoder.
     */
    private int mWidth = 64;
    private int mHeight = 64;
    /**
     * Updated only by onParentSizeChanged and passed to the decoder with the surface size.
     */
    private int mParentWidth = 64;
    private int mParentHeight = 64;

    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
    private OrientationType mOrientationType = OrientationType.Normal;
    private int mRotateAngle = 0;

    private long mUserGroupId;
    private long mStreamId;
    private SurfaceHolder mSurfaceHolder;
    private PlayNotify mPlayNotify;
    /**
     * A weak reference, so this view does not keep the decoder alive; once it is collected,
     * decoder-bound calls become no-ops or return null.
     */
    private WeakReference<HardDecodeWay> mWeakHard;
    /**
     * Set only by init and release and read by isReleased; release does not unlink the stream.
     */
    private boolean mIsReleased = false;
    private boolean mIsVrStream = false;

    /**
     * Kept so that HoldDecoderStaff can attach the callback to a decoder acquired after
     * setVideoInfoCallback was called.
     */
    private IVideoInfoCallback mVideoInfoCallback = null;

    // guards release and link/unlink
    private Object mLockObject = new Object();

    @Override
    public void stopRender() {
    }

    public YSurfaceVideoViewExt(Context context) {
        // Each constructor builds on the application context and then calls init to register the
        // holder callback.
        super(context.getApplicationContext());
        init();
    }

    public YSurfaceVideoViewExt(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        init();
    }

    public YSurfaceVideoViewExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context.getApplicationContext(), attrs, defStyleAttr);
        init();
    }

    public YSurfaceVideoViewExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context.getApplicationContext(), attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Sends the play notify, the VR flag, OnSurfaceCreated and then OnSurfaceChanged with all
     * current geometry, in that order. It returns early while no decoder or surface is held.
     * Exceptions are logged, not rethrown. It locks on this rather than mLockObject.
     */
    private void notifySurfaceToDecoderStaff(boolean isSurfaceChanged) {
        synchronized (this) {
            if (mWeakHard == null || mSurfaceHolder == null) {
                return;
            }
            HardDecodeWay hardDecodeWay = mWeakHard.get();
            if(hardDecodeWay == null) {
                return;
            }
            try {
                // A local copy is re-checked before the surface is read from it.
                SurfaceHolder tmpSurfaceHolder = mSurfaceHolder;
                if (tmpSurfaceHolder == null) {
                    return;
                }
                hardDecodeWay.SetPlayNotify(mPlayNotify);
                hardDecodeWay.setVrStream(this.mIsVrStream);
                hardDecodeWay.OnSurfaceCreated();
                hardDecodeWay.OnSurfaceChanged(this, tmpSurfaceHolder.getSurface(),
                        mWidth, mHeight, mParentWidth, mParentHeight, mRotateAngle, mOrientationType, mScaleMode);
            } catch (Exception e) {
                YMFLog.error(this, "[Render  ]", "notifySurfaceToDecoderStaff exception:" + YMFLog.stackTraceOf(e));
            }
        }
    }

    /**
     * Only announces creation; sizes reach the decoder when surfaceChanged runs the full push.
     */
    private void notifySurfaceCreatedToDecoderStaff() {
        if (mWeakHard == null) {
            return;
        }

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null) {
            return;
        }
        hardDecodeWay.OnSurfaceCreated();
    }

    private void notifySurfaceRedrawToDecoderStaff() {
        if (mWeakHard == null) {
            return;
        }

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null) {
            return;
        }
        hardDecodeWay.OnSurfaceRedraw();
    }

    /**
     * Detaches the play notify first, then hands over the surface being destroyed. The video info
     * callback is cleared only when a holder is present.
     */
    private void notifyDecoderStaffToReleaseSurface() {
        if (mWeakHard == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return;
        }

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            return;
        }

        hardDecodeWay.SetPlayNotify(null);
        if (mSurfaceHolder != null) {
            hardDecodeWay.OnSurfaceDestroyed(mSurfaceHolder.getSurface());
            hardDecodeWay.setVideoInfoCallback(null);
        } else {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface mSurfaceHolder == null");
        }
    }

    @Override
    public void HoldDecoderStaff() {
        // If no decoder is registered for the stream yet, none is held until one is added.
        HardDecodeWay hardDecodeWay = VideoDecoderCenterExt.getDecoderStaff(mStreamId);
        YMFLog.info(this, "[Render  ]", "HoldDecoderStaff mStreamId:" + mStreamId + " hardDecodeWay:" + (hardDecodeWay != null));

        // With no registered decoder, mWeakHard keeps its old value, which linkToStream has
        // already cleared.
        if (hardDecodeWay != null) {
            mWeakHard = new WeakReference<HardDecodeWay>(hardDecodeWay);
            // The surface and geometry are pushed before the stored video info callback is
            // attached.
            notifySurfaceToDecoderStaff(false);
            hardDecodeWay.setVideoInfoCallback(this.mVideoInfoCallback);
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        notifySurfaceRedrawToDecoderStaff();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored so that later pushes can pass holder.getSurface() to the decoder.
        mSurfaceHolder = holder;
        notifySurfaceCreatedToDecoderStaff();
        YMFLog.info(this, "[Render  ]", "surfaceCreated streamId:" + mStreamId + ", userGroupId:" + mUserGroupId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        YMFLog.info(this, "[Render  ]", "surfaceChanged streamId:" + mStreamId + " userGroupId:" + mUserGroupId + " width:" + width + " height:" + height);
        mSurfaceHolder = holder;
        mWidth = width;
        mHeight = height;
        // Pushes the new size first, then asks the decoder to redraw on the resized surface.
        notifySurfaceToDecoderStaff(true);
        notifySurfaceRedrawToDecoderStaff();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YMFLog.info(this, "[Render  ]", "surfaceDestroyed streamId:" + mStreamId + ", userGroupId:" + mUserGroupId);
        // Reassigned so the release step can pass this surface to OnSurfaceDestroyed. Nulling it
        // afterwards makes later pushes return early until the next surfaceCreated.
        mSurfaceHolder = holder;
        notifyDecoderStaffToReleaseSurface();
        mSurfaceHolder = null;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.SFHardView;
    }

    @Override
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        YMFLog.info(this, "[Render  ]", "setScaleMode:" + scaleMode);
        mScaleMode = scaleMode;
        notifySurfaceToDecoderStaff(false);
        return true;
    }

    @Override
    public VideoConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public boolean setScaleModeEx(int extractIndex, VideoConstant.ScaleMode scaleMode) {
        YMFLog.info(this, "[Render  ]", "setScaleMode:" + scaleMode);
        mScaleMode = scaleMode;
        notifySurfaceToDecoderStaff(false);
        return true;
    }

    @Override
    public VideoConstant.ScaleMode getScaleModeEx(int extractIndex) {
        return mScaleMode;
    }

    @Override
    public Bitmap getVideoScreenshotExt(int mediaIndex) { return getVideoScreenshot();}

    @Override
    public Bitmap getVideoScreenshot() {
        // Returns null when no decoder has been held or it has been collected.
        if(mWeakHard == null) return null;
        YMFLog.info(this, "[Render  ]", "getVideoScreenshot");
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null) return null;
        return hardDecodeWay.GetScreenShot();
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner pl) {
        // After release, mPlayNotify is null and the listener is dropped.
        if (mPlayNotify != null) mPlayNotify.setPlayListner(pl);
    }

    @Override
    public void linkToStreamExt(long userGroupId, long streamId, int extractIndex) {
    }

    @Override
    public void linkToStream(long userGroupId, long streamId) {
        YMFLog.info(this, "[Render  ]", "linktostream streamId:" + streamId + ", userGroupId:" + userGroupId);
        // Holding mLockObject keeps link, unlink and release from interleaving.
        synchronized (mLockObject) {
            // A decoder held for an earlier stream lets go of the surface before the new one is held.
            if (mWeakHard != null) {
                // A decoder held for an earlier stream gives up the surface before the new stream
                // is linked.
                notifyDecoderStaffToReleaseSurface();
                mWeakHard = null;
            }
            mUserGroupId = userGroupId;
            mStreamId = streamId;
            if (mPlayNotify != null) {
                // The existing PlayNotify ends its current session before it is tagged with the
                // new ids.
                mPlayNotify.EndPlay(false);
                mPlayNotify.setVideoIds(mUserGroupId, mStreamId);
            }
            // The view is registered with the decoder center before HoldDecoderStaff looks the
            // decoder up.
            VideoDecoderCenterExt.Link(mStreamId, this);
            HoldDecoderStaff();
            StateMonitor.instance().NotifyAddView(mStreamId, 0, VideoConstant.ViewType.SURFACE_VIDEO_VIEW, "YSurfaceVideoViewExt");
            ViewLiveStatManager.getInstace().notifyEventTime(0, 0);
        }
    }

    @Override
    public void unLinkFromStreamExt(long userGroupId, long streamId, int extractIndex) {
        unLinkFromStream(userGroupId, streamId);
    }

    @Override
    public void unLinkFromStream() {
        YMFLog.info(this, "[Render  ]", "unlinktostream no param, mStreamId:" + mStreamId);
        synchronized (mLockObject) {
            // Uses the stored mStreamId, which linkToStream set.
            notifyDecoderStaffToReleaseSurface();
            VideoDecoderCenterExt.Unlink(mStreamId);
            // Unlike linkToStream, which passes false, both unlink paths pass true to EndPlay.
            if(mPlayNotify != null) mPlayNotify.EndPlay(true);
            // Cleared so that later setters only store values until a new link.
            mWeakHard = null;
            StateMonitor.instance().NotifyRemoveView(mStreamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 0);
        }

    }

    @Override
    public void unLinkFromStream(long userGroupId, long streamId) {
        YMFLog.info(this, "[Render  ]", "unlinktostream streamId:" + streamId + ", userGroupId:" + userGroupId);
        synchronized (mLockObject) {
            notifyDecoderStaffToReleaseSurface();
            // Unlink gets the caller's streamId, but NotifyRemoveView below reports the stored
            // mStreamId.
            VideoDecoderCenterExt.Unlink(streamId);
            if(mPlayNotify != null) mPlayNotify.EndPlay(true);
            mWeakHard = null;
            StateMonitor.instance().NotifyRemoveView(mStreamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 0);
        }
    }

    @Override
    public void init() {
        try {
            YMFLog.info(this, "[Render  ]", "YSurfaceVideoView init");
            this.setFocusable(true);
            getHolder().addCallback(this);
            setBackgroundColor(Color.TRANSPARENT);
            mPlayNotify = new PlayNotify();
            mPlayNotify.Init();

            mIsReleased = false;
        } catch (Exception e) {
            YMFLog.error(this, "[Render  ]", "YSurfaceVideoView failed init, exception:" + e.toString());
        }
    }

    @Override
    public void release() {
        YMFLog.info(this, "[Render  ]", "YSurfaceVideoView release");
        synchronized (mLockObject) {
            try {
                mIsReleased = true;
                if (mPlayNotify != null) {
                    mPlayNotify.Release();
                    mPlayNotify = null;
                }
            } catch (Exception e) {
                if(e != null){
                    YMFLog.error(this, "[Render  ]", "release playNotify exception:" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onResume() {
        //nothing to do
    }

    @Override
    public void onPause() {
        //nothing to do
    }

    @Override
    public void setOrientation(OrientationType type, int angle, boolean adjustImmediately) {
        YMFLog.info(this, "[Render  ]", "setOrientation orientationType:" + type + " rotateAngle:" + angle);
        mOrientationType = type;
        mRotateAngle = angle;
        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public void onParentSizeChanged(int width, int height) {
        YMFLog.info(this, "[Render  ]", "onParentSizeChanged width:" + width + " height:" + height);
        // The parent size is stored and pushed together with the surface size.
        mParentWidth = width;
        mParentHeight = height;
        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public boolean isReleased() {
        return this.mIsReleased;
    }

    @Override
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return null;
    }

    @Override
    public void setVrStream(boolean isVrStream) {
        this.mIsVrStream = isVrStream;
    }

    @Override
    public void setVideoInfoCallback(IVideoInfoCallback videoInfoCallback) {
        // Stored before the decoder check, so it survives when no decoder is held yet.
        this.mVideoInfoCallback = videoInfoCallback;
        if (mWeakHard == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return;
        }

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            return;
        }
        hardDecodeWay.setVideoInfoCallback(videoInfoCallback);
    }

    @Override
    public YspVideoViewInfo getVideoViewInfo (long streamId){
        // Returns null when no decoder is held; otherwise the decoder answers for the given
        // streamId.
        if (mWeakHard == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return null;
        }

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null) {
            YMFLog.error(this, "[Render  ]", "notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            return null;
        }
        return hardDecodeWay.getVideoViewInfo(streamId);
    }
}
