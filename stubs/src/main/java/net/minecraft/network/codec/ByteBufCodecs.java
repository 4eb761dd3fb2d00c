// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: stream codecs for common values on a netty ByteBuf.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((buf, v) -> buf.writeBoolean(v), ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of((buf, v) -> buf.writeInt(v), ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of((buf, v) -> buf.writeLong(v), ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of((buf, v) -> buf.writeFloat(v), ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of((buf, v) -> buf.writeDouble(v), ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> {
        try {
            NbtIo.write(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }, buf -> {
        try {
            return NbtIo.read(new ByteBufInputStream(buf), NbtAccounter.create(2097152L));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, text) -> {
            // This writer and the reader below throw a plain RuntimeException. Minecraft throws
            // netty's EncoderException when writing and DecoderException when reading.
            if (text.length() > maxLength) throw new RuntimeException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
            byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            VarInt.write(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n < 0 || n > maxLength * 3) throw new RuntimeException("The received encoded string buffer length is invalid: " + n);
            byte[] bytes = new byte[n];
            buf.readBytes(bytes);
            String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            if (text.length() > maxLength) throw new RuntimeException("The received string is longer than allowed " + maxLength);
            return text;
        });
    }

    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // This stub wraps the encoded tag in a compound under "value" and reads it back from
        // there. Minecraft's fromCodec writes the encoded tag itself, so the bytes on the wire
        // differ.
        return COMPOUND_TAG.map(tag -> codec.parse(NbtOps.INSTANCE, tag.get("value")).getOrThrow(), value -> {
            Tag encoded = codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow();
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("value", encoded);
            return wrapper;
        });
    }

    /**
     * Here the registries are ignored and the plain fromCodec is used. Minecraft's version works
     * on a RegistryFriendlyByteBuf and encodes with that buffer's registry access.
     */
    static <T> StreamCodec<ByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return fromCodec(codec);
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            if (values.size() > maxSize) throw new RuntimeException(values.size() + " elements exceeded max size of: " + maxSize);
            VarInt.write(buf, values.size());
            for (V v : values) codec.encode(buf, v);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > maxSize) throw new RuntimeException(n + " elements exceeded max size of: " + maxSize);
            C out = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) out.add(codec.decode(buf));
            return out;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }
}
