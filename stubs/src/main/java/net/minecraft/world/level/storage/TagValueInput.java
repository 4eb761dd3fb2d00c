// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: a ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final HolderLookup.Provider registries;
    private final CompoundTag tag;

    protected TagValueInput(ProblemReporter problems, HolderLookup.Provider registries, CompoundTag tag) {
        this.problems = problems;
        this.registries = registries;
        this.tag = tag;
    }

    // Values are read through the registries' ops where the input has them, so a value naming a registry entry finds it.
    private com.mojang.serialization.DynamicOps<Tag> ops() {
        return ops(registries);
    }

    /** NbtOps, or the registries' ops when there are registries; TagValueOutput writes through the same. */
    static com.mojang.serialization.DynamicOps<Tag> ops(HolderLookup.Provider registries) {
        return registries == null ? NbtOps.INSTANCE : net.minecraft.resources.RegistryOps.create(NbtOps.INSTANCE, registries);
    }

    public static TagValueInput create(ProblemReporter problems, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(problems, registries, tag == null ? new CompoundTag() : tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        // A value that fails to decode gives an empty Optional with no report; Minecraft's
        // TagValueInput also reports the error to its ProblemReporter.
        return value == null ? Optional.empty() : codec.parse(ops(), value).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(child -> new TagValueInput(problems, registries, child));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(problems, registries, tag.getCompoundOrEmpty(key));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typed(List.of()));
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        if (!(tag.get(key) instanceof ListTag list)) return Optional.empty();
        List<T> values = new ArrayList<>();
        // Elements that fail to decode are dropped silently here, while Minecraft reports each
        // failure to the ProblemReporter.
        for (Tag element : list) codec.parse(ops(), element).result().ifPresent(values::add);
        return Optional.of(typed(values));
    }

    private static <T> TypedInputList<T> typed(List<T> values) {
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return values.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return values.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.getBooleanOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return tag.getByteOr(key, fallback);
    }

    @Override
    public int getShortOr(String key, short fallback) {
        return tag.getShortOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return tag.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return tag.getLongOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return tag.getLong(key);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return tag.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return tag.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return tag.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return tag.getIntArray(key);
    }
}
