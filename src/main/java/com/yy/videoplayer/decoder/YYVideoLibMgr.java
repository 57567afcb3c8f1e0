/*
 * Loads the native engine library once, on demand, and passes each renderer or decoder event on to
 * the single listener the host registers. Each forwarding method reads the volatile listener into
 * a local, does nothing if none is set, and some log the event first. Callbacks run on whatever
 * thread calls them.
 */
package com.yy.videoplayer.decoder;

import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.utils.YMFLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the native video engine, and hands the renderers' events to the one listener the host
 * sets.
 */
public class YYVideoLibMgr {

    /**
     * Implemented by the host.
     */
    public interface VideoLibListener {
        void onFirstFrameSeeNotify(long userGroupId, long streamId, long costMs);

        void onCoefficientOfVariationOfRenderInterval(long userGroupId, long streamId, long intervalMs, double coefficient);

        void onVideoRenderNotify(List<VideoRenderNotify> notifies);

        void onFirstDecodedFrame(long streamId, long pts, long tick);

        void onDecodedFrameData(long streamId, int width, int height, byte[] data, int length, int pts);

        void onFirstFrameRenderNotify(long userGroupId, long streamId, long ts, long costMs, int frames);
    }

    /**
     * The name given to System.loadLibrary, which resolves the platform file name from it.
     */
    private static final String ENGINE_LIBRARY = "videoengine";
    private static final YYVideoLibMgr sInstance = new YYVideoLibMgr();

    /**
     * Volatile so callbacks arriving on other threads see the latest listener, or null after it is
     * cleared.
     */
    private volatile VideoLibListener mListener = null;
    /**
     * Three states: null means no load has been tried yet, and true or false is the cached result.
     */
    private Boolean mLoaded = null;

    public static YYVideoLibMgr instance() {
        return sInstance;
    }

    public void setVideoLibListener(VideoLibListener listener) {
        mListener = listener;
    }

    /**
     * Loads the engine's library on the first call; false when it cannot be loaded.
     */
    public synchronized boolean isLibraryLoaded() {
        // Only the first call tries to load, so a failure is remembered and later calls return
        // false without retrying.
        if (mLoaded == null) {
            try {
                System.loadLibrary(ENGINE_LIBRARY);
                mLoaded = true;
            } catch (Throwable t) {
                YMFLog.error(this, "[Decoder ]", "load " + ENGINE_LIBRARY + " failed:" + t.getMessage());
                mLoaded = false;
            }
        }
        return mLoaded;
    }

    public void onFirstFrameSeeNotify(long userGroupId, long streamId, long costMs) {
        YMFLog.info(this, "[Render  ]", "first frame see, streamId:" + streamId + " cost:" + costMs);
        // Reading the field once keeps a listener cleared between the check and the call from
        // causing a NullPointerException.
        VideoLibListener listener = mListener;
        if (listener != null) {
            listener.onFirstFrameSeeNotify(userGroupId, streamId, costMs);
        }
    }

    public void onCoefficientOfVariationOfRenderInterval(long userGroupId, long streamId, long intervalMs, double coefficient) {
        VideoLibListener listener = mListener;
        if (listener != null) {
            listener.onCoefficientOfVariationOfRenderInterval(userGroupId, streamId, intervalMs, coefficient);
        }
    }

    /**
     * The caller clears its list after this returns, so the listener gets a copy.
     */
    public void onVideoRenderNotify(List<VideoRenderNotify> notifies) {
        VideoLibListener listener = mListener;
        if (listener != null) {
            // The copy is shallow: the listener gets its own list, but the VideoRenderNotify
            // elements are the same objects.
            listener.onVideoRenderNotify(new ArrayList<VideoRenderNotify>(notifies));
        }
    }

    public void onFirstDecodedFrame(long streamId, long pts, long tick) {
        YMFLog.info(this, "[Decoder ]", "first decoded frame, streamId:" + streamId + " pts:" + pts);
        VideoLibListener listener = mListener;
        if (listener != null) {
            listener.onFirstDecodedFrame(streamId, pts, tick);
        }
    }

    public void onDecodedFrameData(long streamId, int width, int height, byte[] data, int length, int pts) {
        VideoLibListener listener = mListener;
        if (listener != null) {
            // The frame buffer is passed through as is, so the listener sees exactly the array the
            // caller gave.
            listener.onDecodedFrameData(streamId, width, height, data, length, pts);
        }
    }

    public void onFirstFrameRenderNotify(long userGroupId, long streamId, long ts, long costMs, int frames) {
        YMFLog.info(this, "[Render  ]", "first frame render, streamId:" + streamId + " cost:" + costMs);
        VideoLibListener listener = mListener;
        if (listener != null) {
            listener.onFirstFrameRenderNotify(userGroupId, streamId, ts, costMs, frames);
        }
    }
}
