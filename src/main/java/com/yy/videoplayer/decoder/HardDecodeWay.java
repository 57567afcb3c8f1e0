package com.yy.videoplayer.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Surface;
import android.view.View;

import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;
import com.yy.videoplayer.videoview.YspVideoViewInfo;

/**
 * The decoder staff of one hardware-decoded stream. The decoder hands it each picture with its
 * pts; it draws the latest picture into the surface its view gave, in the region the scale mode
 * gives within the surface, and tells the view's listeners.
 */
public class HardDecodeWay {
    private final long mStreamId;

    private PlayNotify mPlayNotify = null;
    private IVideoInfoCallback mVideoInfoCallback = null;
    private boolean mIsVrStream = false;

    private Surface mSurface = null;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    private int mRotateAngle = 0;
    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;

    private Bitmap mPicture = null;
    private int mPts = 0;
    private VideoSizeUtils.Size mRegion = new VideoSizeUtils.Size();

    public HardDecodeWay(long streamId) {
        mStreamId = streamId;
    }

    public synchronized void SetPlayNotify(PlayNotify playNotify) {
        mPlayNotify = playNotify;
    }

    public synchronized void setVrStream(boolean isVrStream) {
        mIsVrStream = isVrStream;
    }

    public void OnSurfaceCreated() {
        YMFLog.info(this, "[Decoder ]", "OnSurfaceCreated streamId:" + mStreamId);
    }

    public void OnSurfaceChanged(View view, Surface surface, int width, int height, int parentWidth, int parentHeight,
                                 int rotate, OrientationType orientationType, VideoConstant.ScaleMode scaleMode) {
        YMFLog.info(this, "[Decoder ]", "OnSurfaceChanged streamId:" + mStreamId + " " + width + "x" + height
                + " rotate:" + rotate + " " + orientationType + " " + scaleMode + " vr:" + mIsVrStream);
        synchronized (this) {
            mSurface = surface;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            mRotateAngle = rotate;
            mScaleMode = scaleMode;
            updateRegion();
        }
        OnSurfaceRedraw();
    }

    public void OnSurfaceRedraw() {
        synchronized (this) {
            if (mPicture == null) {
                return;
            }
            draw();
        }
    }

    public synchronized void OnSurfaceDestroyed(Surface surface) {
        YMFLog.info(this, "[Decoder ]", "OnSurfaceDestroyed streamId:" + mStreamId);
        if (mSurface == surface) {
            mSurface = null;
        }
    }

    public synchronized void setVideoInfoCallback(IVideoInfoCallback callback) {
        mVideoInfoCallback = callback;
    }

    /**
     * A copy of the latest picture, or null before the first one.
     */
    public synchronized Bitmap GetScreenShot() {
        return mPicture == null ? null : mPicture.copy(mPicture.getConfig(), false);
    }

    public synchronized YspVideoViewInfo getVideoViewInfo(long streamId) {
        YspVideoViewInfo info = new YspVideoViewInfo();
        info.viewX = mRegion.x;
        info.viewY = mRegion.y;
        return info;
    }

    /**
     * A decoded picture: released to the view's surface at once, as a hardware decoder releases
     * each output buffer to its surface, then the play notifier and the info callback hear of it.
     * The play notifier is set only while the view has given its surface, so the play starts at
     * the first picture released to a surface, whether or not the canvas draw below succeeds.
     */
    public void OnDecodedPicture(Bitmap picture, int pts) {
        boolean sizeChanged;
        PlayNotify playNotify;
        IVideoInfoCallback callback;
        synchronized (this) {
            sizeChanged = mPicture == null || mPicture.getWidth() != picture.getWidth()
                    || mPicture.getHeight() != picture.getHeight();
            mPicture = picture;
            mPts = pts;
            if (sizeChanged) {
                updateRegion();
            }
            draw();
            playNotify = mPlayNotify;
            callback = mVideoInfoCallback;
        }
        if (playNotify != null) {
            playNotify.DrawNotify();
        }
        if (callback != null) {
            if (sizeChanged) {
                callback.onUpdateVideoSizeChanged(mStreamId, picture.getWidth(), picture.getHeight());
            }
            callback.onUpdatePts(mStreamId, pts);
        }
    }

    private void updateRegion() {
        if (mPicture == null) {
            return;
        }
        // A picture turned a quarter shows its height across.
        boolean quarter = mRotateAngle == 90 || mRotateAngle == 270;
        mRegion = VideoSizeUtils.CalcFitSize(quarter ? mPicture.getHeight() : mPicture.getWidth(),
                quarter ? mPicture.getWidth() : mPicture.getHeight(), mSurfaceWidth, mSurfaceHeight, mScaleMode);
    }

    private void draw() {
        if (mSurface == null || !mSurface.isValid()) {
            return;
        }
        try {
            Canvas canvas = mSurface.lockCanvas(null);
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
            float centerX = mRegion.x + mRegion.width / 2f;
            float centerY = mRegion.y + mRegion.height / 2f;
            canvas.rotate(mRotateAngle, centerX, centerY);
            // Drawn unturned at the picture's own shape, then turned about the region's centre.
            boolean quarter = mRotateAngle == 90 || mRotateAngle == 270;
            int w = quarter ? mRegion.height : mRegion.width;
            int h = quarter ? mRegion.width : mRegion.height;
            Rect dst = new Rect((int) (centerX - w / 2f), (int) (centerY - h / 2f),
                    (int) (centerX + w / 2f), (int) (centerY + h / 2f));
            canvas.drawBitmap(mPicture, null, dst, null);
            mSurface.unlockCanvasAndPost(canvas);
        } catch (Throwable t) {
            YMFLog.error(this, "[Decoder ]", "draw picture exception:" + t.getMessage() + " pts:" + mPts);
        }
    }
}
