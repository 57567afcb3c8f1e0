/*
 * Keeps a process-wide record, per view type, of the latest alive and on-surface flags each view
 * reports, and of the stream ids currently linked, logging every report. All notify methods are
 * synchronized on the single instance, so views on different threads can report at the same time.
 * A later report for a view type overwrites the earlier flag.
 */
package com.yy.videoplayer.stat;

import com.yy.videoplayer.utils.YMFLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the views report of their life, per view type: the latest GL manager, view and surface
 * states, and the streams linked.
 */
public class YMFPlayerUsrBehaviorStat {
    private static final YMFPlayerUsrBehaviorStat sInstance = new YMFPlayerUsrBehaviorStat();

    private final Map<Integer, Boolean> mGlManagerState = new HashMap<Integer, Boolean>();
    private final Map<Integer, Boolean> mViewState = new HashMap<Integer, Boolean>();
    private final Map<Integer, Boolean> mSurfaceState = new HashMap<Integer, Boolean>();
    /**
     * A set is created the first time a view type reports a link or unlink and is never removed,
     * so after all of its streams unlink it stays as an empty set.
     */
    private final Map<Integer, Set<Long>> mLinkedStreams = new HashMap<Integer, Set<Long>>();

    public static YMFPlayerUsrBehaviorStat getInstance() {
        return sInstance;
    }

    public synchronized void notifyGlManagerState(int viewType, boolean alive) {
        mGlManagerState.put(viewType, alive);
        YMFLog.info(this, "[Stat    ]", "viewType:" + viewType + " glManager:" + alive);
    }

    public synchronized void notifyVideoPlayerViewState(int viewType, boolean alive) {
        mViewState.put(viewType, alive);
        YMFLog.info(this, "[Stat    ]", "viewType:" + viewType + " view:" + alive);
    }

    public synchronized void notifyPlayerViewOnSurface(int viewType, boolean onSurface) {
        mSurfaceState.put(viewType, onSurface);
        YMFLog.info(this, "[Stat    ]", "viewType:" + viewType + " surface:" + onSurface);
    }

    public synchronized void notifyPlayerViewLinkStream(int viewType, long streamId, boolean link) {
        Set<Long> streams = mLinkedStreams.get(viewType);
        if (streams == null) {
            streams = new HashSet<Long>();
            mLinkedStreams.put(viewType, streams);
        }
        // These are HashSet operations: linking the same id twice keeps one entry, and unlinking
        // an id that was never linked changes nothing.
        if (link) {
            streams.add(streamId);
        } else {
            streams.remove(streamId);
        }
        YMFLog.info(this, "[Stat    ]", "viewType:" + viewType + " streamId:" + streamId + " link:" + link
                + " linked:" + streams);
    }
}
