package com.yy.videoplayer.utils;

public class VideoEntities {

    /**
     * Sizes of one video: the view region it is drawn in, the picture and the surface.
     */
    public static class VideoSizes {
        public int mViewX;
        public int mViewY;
        public int mViewWidth;
        public int mViewHeight;
        public int mVideoWidth;
        public int mVideoHeight;
        public int mVideoSurfaceWidth;
        public int mVideoSurfaceHeight;
    }
}
