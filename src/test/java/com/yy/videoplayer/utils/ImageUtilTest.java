package com.yy.videoplayer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageUtilTest {

    @Test
    public void formatCodesHaveTheirNames() {
        assertEquals("NV21", ImageUtil.getImageFormatName(0));
        assertEquals("NV12", ImageUtil.getImageFormatName(1));
        assertEquals("I420", ImageUtil.getImageFormatName(2));
        assertEquals("YV12", ImageUtil.getImageFormatName(3));
        assertEquals("RGBA", ImageUtil.getImageFormatName(36));
        assertEquals("", ImageUtil.getImageFormatName(4));
        assertEquals("", ImageUtil.getImageFormatName(-1));
    }
}
