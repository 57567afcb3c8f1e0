package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.YMFLog;

/**
 * Tells the host when a view's play starts and ends. A play starts at the first drawn frame after
 * the ids are set and ends at EndPlay, which also drops the ids.
 */
public class PlayNotify {

    /**
     * Implemented by the host.
     */
    public interface PlayListner {
        void onPlayStart(long userGroupId, long streamId);

        void onPlayEnd(long userGroupId, long streamId);
    }

    private PlayListner mPlayListner = null;
    private long mUserGroupId = -1;
    private long mStreamId = -1;
    private boolean mHasIds = false;
    private boolean mPlaying = false;

    public synchronized void Init() {
        mUserGroupId = -1;
        mStreamId = -1;
        mHasIds = false;
        mPlaying = false;
    }

    public void Release() {
        EndPlay(false);
        synchronized (this) {
            mPlayListner = null;
        }
    }

    public synchronized void setPlayListner(PlayListner listner) {
        mPlayListner = listner;
    }

    public synchronized void setVideoIds(long userGroupId, long streamId) {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        mHasIds = true;
    }

    public void DrawNotify() {
        PlayListner listner;
        long userGroupId;
        long streamId;
        synchronized (this) {
            if (!mHasIds || mPlaying) {
                return;
            }
            mPlaying = true;
            listner = mPlayListner;
            userGroupId = mUserGroupId;
            streamId = mStreamId;
        }
        YMFLog.info(this, "[Render  ]", "play start, streamId:" + streamId);
        // Heard outside the lock, since the host may call back into the view.
        if (listner != null) {
            listner.onPlayStart(userGroupId, streamId);
        }
    }

    public void EndPlay(boolean isUnlink) {
        PlayListner listner;
        long userGroupId;
        long streamId;
        synchronized (this) {
            // A new play needs new ids.
            mHasIds = false;
            if (!mPlaying) {
                return;
            }
            mPlaying = false;
            listner = mPlayListner;
            userGroupId = mUserGroupId;
            streamId = mStreamId;
        }
        YMFLog.info(this, "[Render  ]", "play end, streamId:" + streamId + " unlink:" + isUnlink);
        if (listner != null) {
            listner.onPlayEnd(userGroupId, streamId);
        }
    }
}
