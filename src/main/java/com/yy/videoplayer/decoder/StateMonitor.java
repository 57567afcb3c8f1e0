/*
 * Forwards playback notices to at most one host listener, kept in a static field that the static
 * and the instance notify methods share alike. Each method reads the listener once; with none set,
 * the notice is only logged, pts at debug level and the rest at info. The position notices pass
 * the listener new arrays of new VideoPosition objects filled by
 * YMultiVideoViewParams.clonePosition, not the caller's own.
 */
package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.VideoPosition;
import com.yy.videoplayer.videoview.YMultiVideoViewParams;

/**
 * The playback state that the host watches: each notice goes to the one listener the host sets,
 * and is only logged while there is none.
 */
public class StateMonitor {

    /**
     * Implemented by the host.
     */
    public interface StateListener {
        void onRenderLostRate(long streamId, float lostPerSecond);

        void onMultiVideoOriginPosition(VideoPosition[] positions, VideoPosition background);

        void onMultiVideoSurfaceChangePosition(VideoPosition[] positions, VideoPosition background);

        void onPts(long streamId, int pts);

        void onFirstFrameRendered(long streamId, long tick);

        void onClearPts(long streamId);

        void onRenderFrameRate(long streamId, int frames);

        void onAddView(long streamId, int index, VideoConstant.ViewType viewType, String name);

        void onRemoveView(long streamId);
    }

    private static final StateMonitor sInstance = new StateMonitor();
    /**
     * Volatile, so a listener set on one thread is seen by notifiers running on other threads.
     */
    private static volatile StateListener sListener = null;

    public static StateMonitor instance() {
        return sInstance;
    }

    /**
     * Writes the shared static field although called on the instance; passing null sends every
     * notice back to logging.
     */
    public void setStateListener(StateListener listener) {
        sListener = listener;
    }

    public static void NotifyRenderLostRate(long streamId, float lostPerSecond) {
        // Read into a local once, so a concurrent reset to null between the check and the call
        // cannot leave a null to call through.
        StateListener listener = sListener;
        if (listener == null) {
            YMFLog.info(sInstance, "[Render  ]", "render lost rate, streamId:" + streamId + " rate:" + lostPerSecond);
            return;
        }
        listener.onRenderLostRate(streamId, lostPerSecond);
    }

    public static void NotifyMultiVideoOriginPosition(VideoPosition[] positions, VideoPosition background) {
        StateListener listener = sListener;
        if (listener == null) {
            // A null array logs its count as null.
            YMFLog.info(sInstance, "[Render  ]", "multi video origin position, count:" + (positions == null ? null : positions.length));
            return;
        }
        // Each listener call gets its own copies, so changes the listener makes to the arrays or
        // their entries do not reach the caller's.
        listener.onMultiVideoOriginPosition(copyOf(positions), copyOf(background));
    }

    public static void NotifyMultiVideoSurfaceChangePosition(VideoPosition[] positions, VideoPosition background) {
        StateListener listener = sListener;
        if (listener == null) {
            YMFLog.info(sInstance, "[Render  ]", "multi video surface change position, count:" + (positions == null ? null : positions.length));
            return;
        }
        listener.onMultiVideoSurfaceChangePosition(copyOf(positions), copyOf(background));
    }

    public static void NotifyPts(long streamId, int pts) {
        StateListener listener = sListener;
        if (listener == null) {
            // Pts goes to debug level, while every other notice logs at info.
            YMFLog.debug(sInstance, "[Render  ]", "pts, streamId:" + streamId + " pts:" + pts);
            return;
        }
        listener.onPts(streamId, pts);
    }

    public static void NotifyFirstFrameRendered(long streamId, long tick) {
        StateListener listener = sListener;
        if (listener == null) {
            YMFLog.info(sInstance, "[Render  ]", "first frame rendered, streamId:" + streamId + " tick:" + tick);
            return;
        }
        listener.onFirstFrameRendered(streamId, tick);
    }

    public static void NotifyClearPts(long streamId) {
        StateListener listener = sListener;
        if (listener == null) {
            YMFLog.info(sInstance, "[Render  ]", "clear pts, streamId:" + streamId);
            return;
        }
        listener.onClearPts(streamId);
    }

    /**
     * Instance methods from here on, but they read the same static listener as the static ones
     * above.
     */
    public void NotifyRenderFrameRate(long streamId, int frames) {
        StateListener listener = sListener;
        if (listener == null) {
            YMFLog.info(this, "[Render  ]", "render frame rate, streamId:" + streamId + " frames:" + frames);
            return;
        }
        listener.onRenderFrameRate(streamId, frames);
    }

    public void NotifyAddView(long streamId, int index, VideoConstant.ViewType viewType, String name) {
        StateListener listener = sListener;
        if (listener == null) {
            YMFLog.info(this, "[Render  ]", "add view, streamId:" + streamId + " index:" + index + " " + viewType + " " + name);
            return;
        }
        listener.onAddView(streamId, index, viewType, name);
    }

    public void NotifyRemoveView(long streamId) {
        StateListener listener = sListener;
        if (listener == null) {
            YMFLog.info(this, "[Render  ]", "remove view, streamId:" + streamId);
            return;
        }
        listener.onRemoveView(streamId);
    }

    /**
     * A null array stays null, and null entries stay null in the copy.
     */
    private static VideoPosition[] copyOf(VideoPosition[] positions) {
        if (positions == null) {
            return null;
        }
        VideoPosition[] copies = new VideoPosition[positions.length];
        for (int i = 0; i < positions.length; i++) {
            copies[i] = copyOf(positions[i]);
        }
        return copies;
    }

    private static VideoPosition copyOf(VideoPosition position) {
        if (position == null) {
            return null;
        }
        VideoPosition copy = new VideoPosition();
        // The copy is a new object, filled from the original through clonePosition.
        YMultiVideoViewParams.clonePosition(position, copy);
        return copy;
    }
}
