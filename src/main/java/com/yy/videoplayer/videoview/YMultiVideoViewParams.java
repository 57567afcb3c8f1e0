package com.yy.videoplayer.videoview;

import android.graphics.Bitmap;

/**
 * The layout of a multi-video view: its slots, and a background picture with its rectangle.
 */
public class YMultiVideoViewParams {
    public int mTotalVideoCnt;
    public VideoPosition[] mDrawPosition;
    public Bitmap background;
    public VideoPosition backgroudPosition = new VideoPosition();

    public static void clonePosition(VideoPosition src, VideoPosition dst) {
        dst.mIndex = src.mIndex;
        dst.mX = src.mX;
        dst.mY = src.mY;
        dst.mWidth = src.mWidth;
        dst.mHeight = src.mHeight;
    }
}
