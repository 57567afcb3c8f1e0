package com.yy.videoplayer.decoder;

public class VideoSizeUtils {

    public static class Size {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * The region the video takes in the surface: FillParent stretches it over the whole surface,
     * AspectFit shows all of it, centred, and ClipToBounds covers the surface, centred, with the
     * overflow cut (x or y then negative). A 640x360 video fitted in 720x1280 gives 0, 437,
     * 720x405.
     */
    public static Size CalcFitSize(int videoW, int videoH, int surfaceW, int surfaceH, VideoConstant.ScaleMode mode) {
        Size size = new Size();
        size.width = surfaceW;
        size.height = surfaceH;
        if (mode == VideoConstant.ScaleMode.FillParent || videoW <= 0 || videoH <= 0) {
            return size;
        }
        // Compare videoW/videoH with surfaceW/surfaceH without dividing.
        boolean videoWider = (long) videoW * surfaceH > (long) surfaceW * videoH;
        if (videoWider == (mode == VideoConstant.ScaleMode.AspectFit)) {
            size.height = (int) ((long) surfaceW * videoH / videoW);
        } else {
            size.width = (int) ((long) surfaceH * videoW / videoH);
        }
        size.x = (surfaceW - size.width) / 2;
        size.y = (surfaceH - size.height) / 2;
        return size;
    }
}
