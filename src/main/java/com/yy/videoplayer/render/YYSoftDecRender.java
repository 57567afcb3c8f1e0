package com.yy.videoplayer.render;

/**
 * A renderer of software-decoded frames, linked to a stream of the engine.
 */
public interface YYSoftDecRender {
    boolean linkToStream(long userGroupId, long streamId);

    boolean unLinkFromStream(long userGroupId, long streamId);

    long getContext();
}
