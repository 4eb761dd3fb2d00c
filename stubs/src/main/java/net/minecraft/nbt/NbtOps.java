// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps that build and read NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // Keeps the boxed type, so a Byte gives a ByteTag and an Integer an IntTag, unlike
        // Minecraft's NbtOps, which turns every number into a DoubleTag.
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(p -> tag.put(p.getFirst().asString().orElseGet(() -> String.valueOf(p.getFirst())), p.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input == null ? DataResult.error(() -> "Not a number: null")
                : input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input == null ? DataResult.error(() -> "Not a string: null")
                : input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(new ArrayList<>(list).stream());
        List<Tag> out = new ArrayList<>();
        if (input instanceof IntArrayTag a) for (int v : a.getAsArray()) out.add(IntTag.valueOf(v));
        else if (input instanceof LongArrayTag a) for (long v : a.getAsArray()) out.add(LongTag.valueOf(v));
        else if (input instanceof ByteArrayTag a) for (byte v : a.getAsArray()) out.add(ByteTag.valueOf(v));
        else return DataResult.error(() -> "Not a list: " + input);
        return DataResult.success(out.stream());
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        List<Pair<Tag, Tag>> out = new ArrayList<>();
        for (String key : compound.keySet()) out.add(Pair.of(StringTag.valueOf(key), compound.get(key)));
        return DataResult.success(out.stream());
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
