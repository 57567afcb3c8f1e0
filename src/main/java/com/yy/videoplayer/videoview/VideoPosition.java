package com.yy.videoplayer.videoview;

/**
 * A video slot's rectangle in the view, and its index.
 */
public class VideoPosition {
    public int mIndex;
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;
}
