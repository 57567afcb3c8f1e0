/*
 * Maps integer image format codes to display names and declares three native conversions that take
 * image planes as byte arrays plus width, height and, for the stride variants, a line size.
 */
package com.yy.videoplayer.utils;

public class ImageUtil {
    /**
     * 转换fmt为字符串表示
     * 
     * @param fmt
     * @return 根据不同fmt转移不同的字符串
     */
    public static String getImageFormatName(int fmt) {
        // Only codes 0, 1, 2, 3 and 36 have names. Any other code breaks out of the switch and
        // gets the empty string rather than an exception.
        switch (fmt) {
        case 1: {
            return "NV12";
        }
        case 0: {
            return "NV21";
        }
        case 2: {
            return "I420";
        }
        case 3: {
            return "YV12";
        }
        case 36: {
            return "RGBA";
        }

        default:
            break;
        }

        return "";
    }

    public static native void NV12ToYUV420(byte[] y, byte[] uv, int width, int height);

    // NV12 strid->YUV420: I420
    public static native void NV12ToYUV420WithStride(byte[] y, byte[] uv, int width, int height, int linesize);

    // YUV420 strid->YUV420: I420
    public static native void YUV420ToYUV420WithStride(byte[] uv, byte[] uv_out, int width, int height, int linesize);

}
