package com.yy.videoplayer.utils;

/**
 * A byte array that grows on demand and is reused between frames.
 */
public class ByteVector {
    private byte[] mBytes;

    public ByteVector(int capacity) {
        mBytes = new byte[capacity];
    }

    public void reserve(int capacity) {
        if (mBytes == null || mBytes.length < capacity) {
            mBytes = new byte[capacity];
        }
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public void release() {
        mBytes = null;
    }
}
