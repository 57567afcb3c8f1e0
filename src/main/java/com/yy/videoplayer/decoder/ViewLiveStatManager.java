/*
 * Collects process-wide playback counters and the tick of each view event for each view type, all
 * through the one instance from getInstace(). The views report frames and decode errors, which
 * only raise counters, and report events with an optional video size. When a first-frame event
 * comes for a view type that already has a link time, one log line gives the time from link to
 * first frame together with the current counters and size.
 */
package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Live statistics of the views: frame counts, decode errors, and the time of each event per view
 * type. Events: 0 link, 2 first data, 3 first frame drawn, 4 unlink.
 */
public class ViewLiveStatManager {
    private static final int EVENT_LINK = 0;
    private static final int EVENT_FIRST_FRAME = 3;

    public static class StatVideoHeaderInfo {
        public int mWidth;
        public int mHeight;

        public StatVideoHeaderInfo(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * Created when the class loads, so getInstace() never returns null.
     */
    private static final ViewLiveStatManager sInstance = new ViewLiveStatManager();

    private long mFrameCount = 0;
    private long mRenderedCount = 0;
    private long mDecErrorCount = 0;
    /**
     * View type maps to a table of event codes, which maps to the tick of that event's latest
     * report.
     */
    private final Map<Integer, Map<Integer, Long>> mEventTimes = new HashMap<Integer, Map<Integer, Long>>();
    private StatVideoHeaderInfo mHeaderInfo = null;

    public static ViewLiveStatManager getInstace() {
        return sInstance;
    }

    /**
     * 0: a frame was there to draw; 1: a frame was rendered.
     */
    public synchronized void reportFrameEvent(int event) {
        // Any other event value is ignored.
        if (event == 0) {
            mFrameCount++;
        } else if (event == 1) {
            mRenderedCount++;
        }
    }

    /**
     * Only the count is kept; the error value plays no part.
     */
    public synchronized void reportDecError(int error) {
        mDecErrorCount++;
    }

    public void notifyEventTime(int event, int viewType) {
        notifyEventTime(event, viewType, null);
    }

    public synchronized void notifyEventTime(int event, int viewType, StatVideoHeaderInfo info) {
        Map<Integer, Long> times = mEventTimes.get(viewType);
        if (times == null) {
            times = new HashMap<Integer, Long>();
            mEventTimes.put(viewType, times);
        }
        long now = TimeUtil.getTickCountLong();
        // A repeated event overwrites the earlier tick, so the link-to-first-frame time is
        // measured from the most recent link.
        times.put(event, now);
        if (info != null) {
            // Only a non-null size replaces the stored one, and it is shared by all view types, so
            // the log shows the last size given by any view.
            mHeaderInfo = info;
        }
        if (event == EVENT_FIRST_FRAME && times.containsKey(EVENT_LINK)) {
            YMFLog.info(this, "[Render  ]", "viewType:" + viewType + " link to first frame:" + (now - times.get(EVENT_LINK))
                    + "ms, frames:" + mFrameCount + " rendered:" + mRenderedCount + " decErrors:" + mDecErrorCount
                    + (mHeaderInfo != null ? " size:" + mHeaderInfo.mWidth + "x" + mHeaderInfo.mHeight : ""));
        }
    }
}
