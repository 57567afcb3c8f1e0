/*
 * Holds one rendered frame's user group and stream ids with three timestamps: the presentation
 * pts, the render time and the decode time, all set once by the constructor.
 */
package com.yy.videoplayer.render;

/**
 * One rendered frame, as reported to the host.
 */
public class VideoRenderNotify {
    public long mUserGroupId;
    public long mStreamId;
    public long mPts;
    public long mRenderTimeStamp;
    public long mDecodeTimeStamp;

    public VideoRenderNotify(long userGroupId, long streamId, long pts, long renderTimeStamp, long decodeTimeStamp) {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        mPts = pts;
        mRenderTimeStamp = renderTimeStamp;
        mDecodeTimeStamp = decodeTimeStamp;
    }
}
