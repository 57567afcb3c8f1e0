package com.yy.videoplayer.stat;

public class VideoPlayerDataStat {
    private static final VideoPlayerDataStat sInstance = new VideoPlayerDataStat();

    public static VideoPlayerDataStat getInstance() {
        return sInstance;
    }

    /**
     * Drops the stream's frame-time samples, so its next jitter window starts afresh.
     */
    public void clearVideoRenderPtsStatistics(long streamId) {
        VideoDataStatHelper.clearPtsTimes(streamId);
    }
}
