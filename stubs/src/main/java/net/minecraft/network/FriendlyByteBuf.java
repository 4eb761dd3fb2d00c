// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty ByteBuf that passes every call to its source buffer, with game value helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf asByteBuf() {
        ByteBuf r = source.asByteBuf();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf asReadOnly() {
        ByteBuf r = source.asReadOnly();
        return r == source ? this : r;
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int a0) {
        ByteBuf r = source.capacity(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf clear() {
        ByteBuf r = source.clear();
        return r == source ? this : r;
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public ByteBuf copy() {
        ByteBuf r = source.copy();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf copy(int a0, int a1) {
        ByteBuf r = source.copy(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf discardReadBytes() {
        ByteBuf r = source.discardReadBytes();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        ByteBuf r = source.discardSomeReadBytes();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf duplicate() {
        ByteBuf r = source.duplicate();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf ensureWritable(int a0) {
        ByteBuf r = source.ensureWritable(a0);
        return r == source ? this : r;
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public boolean equals(Object a0) {
        return source.equals(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1) {
        ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) {
        ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public double getDoubleLE(int a0) {
        return source.getDoubleLE(a0);
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public float getFloatLE(int a0) {
        return source.getFloatLE(a0);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public boolean isContiguous() {
        return source.isContiguous();
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public ByteBuf markReaderIndex() {
        ByteBuf r = source.markReaderIndex();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf markWriterIndex() {
        ByteBuf r = source.markWriterIndex();
        return r == source ? this : r;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxFastWritableBytes() {
        return source.maxFastWritableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        ByteBuf r = source.order(a0);
        return r == source ? this : r;
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public ByteBuf readBytes(byte[] a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) {
        ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf readBytes(int a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf readBytes(io.netty.buffer.ByteBuf a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) {
        ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public double readDoubleLE() {
        return source.readDoubleLE();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public float readFloatLE() {
        return source.readFloatLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public ByteBuf readRetainedSlice(int a0) {
        ByteBuf r = source.readRetainedSlice(a0);
        return r == source ? this : r;
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public ByteBuf readSlice(int a0) {
        ByteBuf r = source.readSlice(a0);
        return r == source ? this : r;
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int a0) {
        ByteBuf r = source.readerIndex(a0);
        return r == source ? this : r;
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }

    @Override
    public ByteBuf resetReaderIndex() {
        ByteBuf r = source.resetReaderIndex();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf resetWriterIndex() {
        ByteBuf r = source.resetWriterIndex();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf retain() {
        ByteBuf r = source.retain();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf retain(int a0) {
        ByteBuf r = source.retain(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        ByteBuf r = source.retainedDuplicate();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf retainedSlice() {
        ByteBuf r = source.retainedSlice();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        ByteBuf r = source.retainedSlice(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setBoolean(int a0, boolean a1) {
        ByteBuf r = source.setBoolean(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setByte(int a0, int a1) {
        ByteBuf r = source.setByte(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1) {
        ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) {
        ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        ByteBuf r = source.setBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf setChar(int a0, int a1) {
        ByteBuf r = source.setChar(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public ByteBuf setDouble(int a0, double a1) {
        ByteBuf r = source.setDouble(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setDoubleLE(int a0, double a1) {
        ByteBuf r = source.setDoubleLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setFloat(int a0, float a1) {
        ByteBuf r = source.setFloat(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setFloatLE(int a0, float a1) {
        ByteBuf r = source.setFloatLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setIndex(int a0, int a1) {
        ByteBuf r = source.setIndex(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setInt(int a0, int a1) {
        ByteBuf r = source.setInt(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setIntLE(int a0, int a1) {
        ByteBuf r = source.setIntLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setLong(int a0, long a1) {
        ByteBuf r = source.setLong(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setLongLE(int a0, long a1) {
        ByteBuf r = source.setLongLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setMedium(int a0, int a1) {
        ByteBuf r = source.setMedium(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setMediumLE(int a0, int a1) {
        ByteBuf r = source.setMediumLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setShort(int a0, int a1) {
        ByteBuf r = source.setShort(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setShortLE(int a0, int a1) {
        ByteBuf r = source.setShortLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf setZero(int a0, int a1) {
        ByteBuf r = source.setZero(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf skipBytes(int a0) {
        ByteBuf r = source.skipBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf slice() {
        ByteBuf r = source.slice();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf slice(int a0, int a1) {
        ByteBuf r = source.slice(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public ByteBuf touch() {
        ByteBuf r = source.touch();
        return r == source ? this : r;
    }

    @Override
    public ByteBuf touch(Object a0) {
        ByteBuf r = source.touch(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf unwrap() {
        ByteBuf r = source.unwrap();
        return r == source ? this : r;
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public ByteBuf writeBoolean(boolean a0) {
        ByteBuf r = source.writeBoolean(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeByte(int a0) {
        ByteBuf r = source.writeByte(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeBytes(byte[] a0) {
        ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) {
        ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) {
        ByteBuf r = source.writeBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public ByteBuf writeChar(int a0) {
        ByteBuf r = source.writeChar(a0);
        return r == source ? this : r;
    }

    @Override
    public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public ByteBuf writeDouble(double a0) {
        ByteBuf r = source.writeDouble(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeDoubleLE(double a0) {
        ByteBuf r = source.writeDoubleLE(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeFloat(float a0) {
        ByteBuf r = source.writeFloat(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeFloatLE(float a0) {
        ByteBuf r = source.writeFloatLE(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeInt(int a0) {
        ByteBuf r = source.writeInt(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeIntLE(int a0) {
        ByteBuf r = source.writeIntLE(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeLong(long a0) {
        ByteBuf r = source.writeLong(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeLongLE(long a0) {
        ByteBuf r = source.writeLongLE(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeMedium(int a0) {
        ByteBuf r = source.writeMedium(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeMediumLE(int a0) {
        ByteBuf r = source.writeMediumLE(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeShort(int a0) {
        ByteBuf r = source.writeShort(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeShortLE(int a0) {
        ByteBuf r = source.writeShortLE(a0);
        return r == source ? this : r;
    }

    @Override
    public ByteBuf writeZero(int a0) {
        ByteBuf r = source.writeZero(a0);
        return r == source ? this : r;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int a0) {
        ByteBuf r = source.writerIndex(a0);
        return r == source ? this : r;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(this);
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    /**
     * Reads the count with no upper bound, unlike Minecraft, which rejects a count larger than the
     * readable bytes with a DecoderException.
     */
    public int[] readVarIntArray() {
        int n = readVarInt();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    /**
     * An over-size count throws a plain RuntimeException here, where Minecraft throws netty's
     * DecoderException.
     */
    public byte[] readByteArray(int max) {
        int n = readVarInt();
        if (n > max) throw new RuntimeException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] bytes = new byte[n];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, 32767);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        writeUtf(this, text, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    public String readUtf(int maxLength) {
        return readUtf(this, maxLength);
    }

    /**
     * Only the character count is checked, and the error is a plain RuntimeException; Minecraft
     * throws netty's EncoderException and also checks the encoded byte length.
     */
    static void writeUtf(ByteBuf buf, String text, int maxLength) {
        if (text.length() > maxLength) throw new RuntimeException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * Bad lengths throw a plain RuntimeException here, where Minecraft throws netty's
     * DecoderException.
     */
    static String readUtf(ByteBuf buf, int maxLength) {
        int n = VarInt.read(buf);
        if (n > maxLength * 3 || n < 0) throw new RuntimeException("The received encoded string buffer length is invalid: " + n);
        byte[] bytes = new byte[n];
        buf.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new RuntimeException("The received string is longer than allowed " + maxLength);
        return text;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public <T> void writeCollection(Collection<T> values, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T value : values) writer.accept(this, value);
    }

    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    /**
     * Marks a present or null tag with a leading boolean; Minecraft writes no flag and sends a
     * null tag as an end tag, so these bytes differ from the game's format.
     */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        writeBoolean(tag != null);
        if (tag != null) {
            try {
                NbtIo.write(tag, new ByteBufOutputStream(this));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /**
     * Expects the boolean flag that writeNbt writes here, not the tag type byte that Minecraft
     * reads first.
     */
    public CompoundTag readNbt() {
        if (!readBoolean()) return null;
        try {
            return NbtIo.read(new ByteBufInputStream(this), NbtAccounter.create(2097152L));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
