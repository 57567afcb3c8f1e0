package com.yy.videoplayer.videoview;

/**
 * Where the video is drawn in its view.
 */
public class YspVideoViewInfo {
    public int viewX;
    public int viewY;
}
