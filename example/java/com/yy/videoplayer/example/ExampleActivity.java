/*
 * Shows one video view as the whole screen, prints each play start and end it hears, and links the
 * view to group 1, stream 1001. On destroy it unlinks and releases the view before the activity's
 * own teardown. getVideoView lets a test driver reach the view to feed it surface calls.
 */
package com.yy.videoplayer.example;

import android.app.Activity;
import android.os.Bundle;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.videoview.YVideoViewExt;

/**
 * The library as its users use it: one video view on screen, linked to a stream, with a play
 * listener.
 */
public class ExampleActivity extends Activity {
    public static final long GROUP_ID = 1;
    public static final long STREAM_ID = 1001;

    private YVideoViewExt mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoView = new YVideoViewExt(this);
        setContentView(mVideoView);
        // The listener is set before linking, so it is already in place when the linked stream's
        // first frame is drawn.
        mVideoView.setPlayListner(new PlayNotify.PlayListner() {
            @Override
            public void onPlayStart(long userGroupId, long streamId) {
                System.out.println("listener: play start, group " + userGroupId + " stream " + streamId);
            }

            @Override
            public void onPlayEnd(long userGroupId, long streamId) {
                System.out.println("listener: play end, group " + userGroupId + " stream " + streamId);
            }
        });
        mVideoView.linkToStream(GROUP_ID, STREAM_ID);
    }

    @Override
    protected void onDestroy() {
        mVideoView.unLinkFromStream();
        mVideoView.release();
        super.onDestroy();
    }

    public YVideoViewExt getVideoView() {
        return mVideoView;
    }
}
