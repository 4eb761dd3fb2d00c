// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: writes and reads tags as gzip-compressed binary NBT.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, (DataOutput) data);
        data.flush();
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ByteArrayTag t -> {
                out.writeInt(t.getAsArray().length);
                out.write(t.getAsArray());
            }
            case IntArrayTag t -> {
                out.writeInt(t.getAsArray().length);
                for (int v : t.getAsArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.getAsArray().length);
                for (long v : t.getAsArray()) out.writeLong(v);
            }
            case ListTag t -> {
                byte elementType = t.isEmpty() ? 0 : t.get(0).getId();
                out.writeByte(elementType);
                out.writeInt(t.size());
                for (Tag element : t) {
                    if (element.getId() != elementType) throw new IOException("Mixed list element types");
                    writePayload(element, out);
                }
            }
            case CompoundTag t -> {
                for (String key : t.keySet()) {
                    Tag value = t.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(0);
            }
            default -> throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        // The depth limit throws IOException here, while Minecraft tracks depth in NbtAccounter
        // and throws NbtAccounterException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        switch (type) {
            case 1: accounter.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case 2: accounter.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case 3: accounter.accountBytes(12); return IntTag.valueOf(in.readInt());
            case 4: accounter.accountBytes(16); return LongTag.valueOf(in.readLong());
            case 5: accounter.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case 6: accounter.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case 8: {
                String s = in.readUTF();
                accounter.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case 7: {
                int n = in.readInt();
                accounter.accountBytes(24 + (long) n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case 11: {
                int n = in.readInt();
                accounter.accountBytes(24 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case 12: {
                int n = in.readInt();
                accounter.accountBytes(24 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case 9: {
                byte elementType = in.readByte();
                int n = in.readInt();
                accounter.accountBytes(37 + 4L * n);
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, accounter, depth + 1));
                return new ListTag(list);
            }
            case 10: {
                accounter.accountBytes(48);
                CompoundTag tag = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String key = in.readUTF();
                    accounter.accountBytes(36 + 2L * key.length());
                    tag.put(key, readPayload(t, in, accounter, depth + 1));
                }
                return tag;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
