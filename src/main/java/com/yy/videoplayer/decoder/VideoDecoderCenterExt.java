package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.YLightweightVideoViewExt;

import java.util.HashMap;
import java.util.Map;

/**
 * Where hardware-decoded streams meet their views: the engine adds and removes a decoder staff per
 * stream, the views link and unlink. A staff added for a stream whose view is linked is handed to
 * that view at once.
 */
public class VideoDecoderCenterExt {
    private static final Map<Long, HardDecodeWay> sDecoderStaffs = new HashMap<Long, HardDecodeWay>();
    private static final Map<Long, YLightweightVideoViewExt> sViews = new HashMap<Long, YLightweightVideoViewExt>();

    public static synchronized void Link(long streamId, YLightweightVideoViewExt view) {
        YMFLog.info(null, "[Decoder ]", "VideoDecoderCenterExt Link streamId:" + streamId);
        sViews.put(streamId, view);
    }

    public static synchronized void Unlink(long streamId) {
        YMFLog.info(null, "[Decoder ]", "VideoDecoderCenterExt Unlink streamId:" + streamId);
        sViews.remove(streamId);
    }

    public static synchronized HardDecodeWay getDecoderStaff(long streamId) {
        return sDecoderStaffs.get(streamId);
    }

    public static void AddDecoderStaff(long streamId, HardDecodeWay decoderStaff) {
        YLightweightVideoViewExt view;
        synchronized (VideoDecoderCenterExt.class) {
            sDecoderStaffs.put(streamId, decoderStaff);
            view = sViews.get(streamId);
        }
        YMFLog.info(null, "[Decoder ]", "VideoDecoderCenterExt AddDecoderStaff streamId:" + streamId + " linked:" + (view != null));
        // Outside the lock: the view calls back into getDecoderStaff.
        if (view != null) {
            view.HoldDecoderStaff();
        }
    }

    public static synchronized void RemoveDecoderStaff(long streamId) {
        YMFLog.info(null, "[Decoder ]", "VideoDecoderCenterExt RemoveDecoderStaff streamId:" + streamId);
        sDecoderStaffs.remove(streamId);
    }
}
