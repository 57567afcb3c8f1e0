/*
 * A stand-in for the product's native video engine, which cannot be had here: small, with
 * called members only. This class is its one entry for the stream source: decoded I420 frames
 * reach the render contexts linked to a stream (libvideoengine, stubs/native/videoengine.c),
 * or, while the stream is hardware decoded, its HardDecodeWay as a Bitmap.
 */
package com.yy.videoplayer.engine;

import android.graphics.Bitmap;

import com.yy.videoplayer.decoder.HardDecodeWay;
import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.decoder.YYVideoLibMgr;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class StreamSource {
    private static final Map<Long, HardDecodeWay> sWays = new HashMap<Long, HardDecodeWay>();

    private StreamSource() {
    }

    /**
     * Delivers one I420 picture (Y, then U, then V, each chroma plane ((width+1)/2) x
     * ((height+1)/2), rows packed) to every context linked to the stream, or to its
     * HardDecodeWay while the stream is hardware decoded. The first exception thrown by a
     * context's callback is rethrown once every context has had the frame.
     */
    public static void deliverFrame(long streamId, int width, int height, byte[] i420, int pts) {
        long chroma = (long) ((width + 1) / 2) * ((height + 1) / 2);
        if (width <= 0 || height <= 0 || (long) width * height > 0x1FFFFFFF || i420 == null
                || i420.length < (long) width * height + 2 * chroma) {
            throw new IllegalArgumentException("bad I420 frame " + width + "x" + height);
        }
        loadEngine();
        HardDecodeWay way;
        synchronized (sWays) {
            way = sWays.get(streamId);
        }
        if (way == null) {
            nativeDeliverFrame(streamId, width, height, i420, pts);
            return;
        }
        int[] argb = new int[width * height];
        i420ToArgb(i420, width, height, argb);
        way.OnDecodedPicture(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), pts);
    }

    /**
     * On: the stream gets a new HardDecodeWay, registered with VideoDecoderCenterExt, and its
     * frames go to it. Off: the way is removed. Turning on a stream that is on, or off one that
     * is off, changes nothing.
     */
    public static void setHardwareDecoded(long streamId, boolean on) {
        HardDecodeWay way = null;
        synchronized (sWays) {
            if (on == sWays.containsKey(streamId)) {
                return;
            }
            if (on) {
                way = new HardDecodeWay(streamId);
                sWays.put(streamId, way);
            } else {
                sWays.remove(streamId);
            }
        }
        // Outside the lock: the decoder centre calls back into views.
        if (on) {
            VideoDecoderCenterExt.AddDecoderStaff(streamId, way);
        } else {
            VideoDecoderCenterExt.RemoveDecoderStaff(streamId);
        }
    }

    private static void loadEngine() {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            throw new IllegalStateException("the videoengine library could not be loaded");
        }
        if (!sOrderKnown) {
            // The engine writes ARGB_8888 pixels in the bitmaps' memory order, which is R, G, B, A
            // on a device and may be B, G, R, A where the graphics library runs on a desktop.
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(0xFFFF0000);
            ByteBuffer pixel = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(pixel);
            setBgraOrder(pixel.get(0) == 0);
            sOrderKnown = true;
        }
    }

    private static boolean sOrderKnown = false;

    private static native void setBgraOrder(boolean bgra);

    private static native void nativeDeliverFrame(long streamId, int width, int height, byte[] i420, int pts);

    private static native void i420ToArgb(byte[] i420, int width, int height, int[] argbOut);
}
