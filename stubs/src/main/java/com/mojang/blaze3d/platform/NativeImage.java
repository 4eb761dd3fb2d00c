// Stand-in for Minecraft's NativeImage: keeps the PNG bytes it was read from and reads the size from the header.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private final byte[] data;

    public NativeImage(byte[] data) {
        this.data = data;
    }

    public static NativeImage read(InputStream in) throws IOException {
        return new NativeImage(in.readAllBytes());
    }

    public byte[] data() {
        return data;
    }

    public int getWidth() {
        return data.length >= 24 ? readInt(16) : 0;
    }

    public int getHeight() {
        return data.length >= 24 ? readInt(20) : 0;
    }

    private int readInt(int at) {
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }

    @Override
    public void close() {
    }
}
