package com.yy.videoplayer.decoder;

public class VideoConstant {

    public enum ScaleMode {
        FillParent, AspectFit, ClipToBounds
    }

    /**
     * The kinds of view reported to StateMonitor.
     */
    public enum ViewType {
        GL_VIDEO_VIEW, NO_GL_VIDEO_VIEW, SURFACE_VIDEO_VIEW, NO_GL_VIDEO_VIEW_MULTIVIDEO, CUSTOM_GL_VIDEO_VIEW_HIGH_MULTIVIDEO
    }
}
