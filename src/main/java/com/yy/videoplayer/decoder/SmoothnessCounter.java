package com.yy.videoplayer.decoder;

import java.util.ArrayList;

/**
 * Smoothness of rendering: the coefficient of variation of the gaps between render times, over
 * windows of a fixed length.
 */
public class SmoothnessCounter {
    private final long mIntervalMs;
    private final ArrayList<Long> mRenderTimes = new ArrayList<Long>();
    private long mStreamId = -1;

    public SmoothnessCounter(long intervalMs) {
        mIntervalMs = intervalMs;
    }

    /**
     * Records a render time; true once the times recorded span the whole window. A new stream id
     * starts a new window.
     */
    public boolean RenderOneFrame(long streamId, long ts) {
        if (streamId != mStreamId) {
            mStreamId = streamId;
            mRenderTimes.clear();
        }
        mRenderTimes.add(ts);
        return ts - mRenderTimes.get(0) >= mIntervalMs;
    }

    /**
     * Standard deviation over mean of the gaps between the recorded times, 0 with no gap; the
     * next window starts at the last time recorded.
     */
    public double ComputeCoefficientOfVariationAndReset() {
        int gaps = mRenderTimes.size() - 1;
        double cv = 0;
        if (gaps > 0) {
            double mean = (double) (mRenderTimes.get(gaps) - mRenderTimes.get(0)) / gaps;
            double sum = 0;
            for (int i = 1; i <= gaps; i++) {
                double d = mRenderTimes.get(i) - mRenderTimes.get(i - 1) - mean;
                sum += d * d;
            }
            cv = mean > 0 ? Math.sqrt(sum / gaps) / mean : 0;
        }
        long last = mRenderTimes.isEmpty() ? 0 : mRenderTimes.get(mRenderTimes.size() - 1);
        mRenderTimes.clear();
        if (gaps >= 0) {
            mRenderTimes.add(last);
        }
        return cv;
    }

    public long GetIntervalMilliTs() {
        return mIntervalMs;
    }

    public void ResetToInitialState() {
        mRenderTimes.clear();
        mStreamId = -1;
    }
}
